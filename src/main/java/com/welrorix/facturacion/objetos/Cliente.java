/*
 * Represents a client record as mutable fields, with identity based only on id. equals accepts any
 * Cliente with the same id and hashCode returns that id, so hashed collections treat two instances
 * with different names but the same id as one entry. toString returns the name, so widgets that
 * display an object through toString show the client's name. cursorToArray builds lightweight
 * instances from a database Cursor, filling only id and name. Any field a constructor does not set
 * stays null, false or 0.
 */
package com.welrorix.facturacion.objetos;

import android.database.Cursor;

import java.util.ArrayList;

public class Cliente {
	
	private int id;
	private String nombre;
	private String nombrecomercial;
	private String telefono;
	private String direccion;
	private String pais;
	private String provincia;
	private String codigoPostal;
	private String ciudad;
	private String nif;
	private String email;
	private String direccionLibre;
	private String taxRateId;
	private int numeroIdentificativo = 0;
	private boolean ocultar = false; 
	private String telefonomov;
	private String telefonoparticular;
	private String fax;
	private String personacontacto;
	private String cuentacorriente;
	private String horarios;
	private String notas;
	private String fechaalta;
	private boolean aplicarrecargo;
	private boolean aplicariva;
	private boolean regimenespecial1;
	

	/**
	 * An id-only client gets an empty name rather than null, so toString returns "" for it.
	 */
	public Cliente(int id) {
		this.setId(id);
		setNombre("");
	}

	/**
	 * Used by cursorToArray; every field except id and nombre stays at its default.
	 */
	public Cliente(int id, String nombre) {
		this.setId(id);
		setNombre(nombre);
	}
	
	/**
	 * Leaves the address, phone and contact fields null.
	 */
	public Cliente(int id, String nombre, String nombrecomercial, String nif) {
		this.id = id;
		this.nombre = nombre;
		this.nombrecomercial = nombrecomercial;
		this.nif=nif;
	}
	
	
	public Cliente(int id, String nombre, String direccion, String pais, String provincia, String codigoPostal, String ciudad, String nif, String telefono, String nombrecomercial) {
		this.id = id;
		this.nif=nif;
		this.telefono = telefono;
		this.nombre = nombre;
		this.nombrecomercial = nombrecomercial;
		this.direccion = direccion;
		this.pais = pais;
		this.provincia = provincia;
		this.codigoPostal = codigoPostal;
		this.ciudad = ciudad;
	}
	
	/**
	 * The only constructor that sets email, direccionLibre, taxRateId, ocultar, the extra phone
	 * and contact fields and the three flags. Here nombrecomercial comes after dirLibre instead of
	 * last as in the ten-argument form, so arguments must follow this order.
	 */
	public Cliente(int id, String nombre, String direccion, String pais, String provincia, String codigoPostal, String ciudad, String nif,
			String telefono, String mail, String dirLibre, String nombrecomercial, int numeroIdentificativo, String taxRateId,
			boolean ocultar, String telefonomov, String telefonoparticular, String fax, String personacontacto, String cuentacorriente, 
			String horarios,	String notas, String fechaalta, boolean aplicarrecargo, boolean aplicariva,	boolean regimenespecial1) {
		this.id = id;
		this.nif=nif;
		this.telefono = telefono;
		this.nombre = nombre;
		this.direccion = direccion;
		this.pais = pais;
		this.provincia = provincia;
		this.codigoPostal = codigoPostal;
		this.ciudad = ciudad;
		this.email = mail;
		this.direccionLibre = dirLibre;
		this.nombrecomercial = nombrecomercial;
		this.numeroIdentificativo = numeroIdentificativo;
		this.taxRateId = taxRateId;
		this.ocultar = ocultar;
		this.telefonomov=telefonomov;
		this.telefonoparticular=telefonoparticular;
		this.fax=fax;
		this.personacontacto=personacontacto;
		this.cuentacorriente=cuentacorriente;
		this.horarios=horarios;
		this.notas=notas;
		this.fechaalta=fechaalta;
		this.aplicarrecargo=aplicarrecargo;
		this.aplicariva=aplicariva;
		this.regimenespecial1=regimenespecial1;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}
	
	/**
	 * setNombreComercial and setNombrecomercial assign the same field.
	 */
	public void setNombreComercial(String nombrecomercial) {
		this.nombrecomercial = nombrecomercial;
	}

	public String getNombrecomercial() {
		return nombrecomercial;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Only id is compared. A failed cast, for example when o is a String, is caught and yields
	 * false. Null also yields false, because the cast succeeds but the null check fails.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		
		try {
			Cliente c = (Cliente) o;
			equals = (c != null && c.getId() == this.id);
		} catch (ClassCastException e) {
		}
		
		return equals;
	}
	
	@Override
	public int hashCode() {
		// Returning the id keeps hashing consistent with equals: two clients with id 7 hash alike
		// whatever their names.
		return this.id;
	}
	
	@Override
	public String toString() {
		return this.nombre;
	}
	
	/**
	 * Reads column 0 as the id and column 1 as the name for each row, starting from the first. An
	 * empty cursor gives an empty list. The cursor is left past its last row and is not closed
	 * here.
	 */
	public static ArrayList<Cliente> cursorToArray(Cursor c){
		ArrayList<Cliente> array = new ArrayList<Cliente>();
		
		if (c.moveToFirst()){
			do {
				array.add(new Cliente(c.getInt(0), c.getString(1)));
			} while (c.moveToNext());
		}
		
		return array;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getPais() {
		return pais;
	}

	public void setPais(String pais) {
		this.pais = pais;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getCodigoPostal() {
		return codigoPostal;
	}

	public void setCodigoPostal(String codigoPostal) {
		this.codigoPostal = codigoPostal;
	}

	public String getCiudad() {
		return ciudad;
	}

	public void setCiudad(String ciudad) {
		this.ciudad = ciudad;
	}

	public String getNif() {
		return nif;
	}
	
	public void setNif(String nif) {
		this.nif = nif;
	}

	public String getTelefono() {
		return telefono;
	}

	/**
	 * These fields and the three flags below have no setters, so only the full constructor gives
	 * them values; otherwise they stay null or false.
	 */
	public String getTelefonoMov(){
		return telefonomov;
	}
	
	public String getTelefonoparticular(){
		return telefonoparticular;
	}
	
	public String getFax(){
		return fax;
	}
	
	public String getPersonacontacto(){
		return personacontacto;
	}
	
	public String getCuentacorriente(){
		return cuentacorriente;
	}
	
	public String getHorarios(){
		return horarios;
	}
	
	public String getNotas(){
		return notas;
	}
	
	public String getFechaalta(){
		return fechaalta;
	}
	
	public boolean getAplicarRecargo(){
		return aplicarrecargo;
	}
	
	public boolean getAplicarIva(){
		return aplicariva;
	}
	
	public boolean getRegimenEspecial1(){
		return regimenespecial1;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDireccionLibre() {
		return direccionLibre;
	}

	public void setDireccionLibre(String direccionLibre) {
		this.direccionLibre = direccionLibre;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public void setNombrecomercial(String nombrecomercial) {
		this.nombrecomercial = nombrecomercial;
	}

	public String getTaxRateId() {
		return taxRateId;
	}

	public void setTaxRateId(String taxRateId) {
		this.taxRateId = taxRateId;
	}

	public int getNumeroIdentificativo() {
		return numeroIdentificativo;
	}

	public void setNumeroIdentificativo(int numeroIdentificativo) {
		this.numeroIdentificativo = numeroIdentificativo;
	}

	public boolean isOcultar() {
		return ocultar;
	}

	public void setOcultar(boolean ocultar) {
		this.ocultar = ocultar;
	}
}
