/*
 * Describes a product record with prices, tax values, stock and codes, built either from given
 * values or from database rows. Products are compared by id alone. The static cursorToArray turns
 * a query result into a list: it takes id and description from the first two columns, and the
 * codes and photo only when a Codigo column exists. Text output falls back from the description to
 * the idRemesa value, so an object made only from that value still prints something.
 */
package com.welrorix.facturacion.objetos;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

public class Producto {
	private String Descripcion = null, idRemesa;
	/**
	 * idProveedor and idProductoOriginal default to 0; isLote is false and vencimiento null until
	 * a constructor or setter sets them.
	 */
	private int id, idProveedor = 0, idProductoOriginal = 0, iva, recargo;
	private float precioCompra, precioVenta, cantLote, inventarioDisponible;
	private boolean isLote = false;
	private Date vencimiento = null;
	private String codigo, codigoBarra, foto;
	
	/**
	 * Sets the description to an empty string, so toString returns "" rather than idRemesa, which
	 * stays null.
	 */
	public Producto(int id){
		setId(id);
		setDescripcion("");
	}
	
	/**
	 * Leaves the description null, so toString falls back to the remesa argument.
	 */
	public Producto(int id, String remesa, int idproducto){
		this.id=id;
		idRemesa=remesa;
		idProductoOriginal=idproducto;
	}
	
	public Producto(int id, String descripcion, String remesa, int idproveedor, int idproductooriginal, float preciocompra, float precioventa, int iva, int recargo, float cantlote, float disponible, boolean islote, Date vencimiento){
		this.id=id;
		this.Descripcion=descripcion;
		this.idRemesa=remesa;
		this.idProveedor=idproveedor;
		this.idProductoOriginal=idproductooriginal;
		this.precioCompra=preciocompra;
		this.precioVenta=precioventa;
		this.iva=iva;
		this.recargo=recargo;
		this.cantLote=cantlote;
		this.inventarioDisponible=disponible;
		this.isLote=islote;
		this.vencimiento=vencimiento;
	}
	
	public Producto(int id, String descripcion, String codigo, String codigoBarra, String foto){
		this.id=id;
		this.Descripcion=descripcion;
		this.codigo=codigo;
		this.codigoBarra=codigoBarra;
		this.foto=foto;
	}
	
	public String getFoto() {
		return foto;
	}

	public void setFoto(String foto) {
		this.foto = foto;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getCodigoBarra() {
		return codigoBarra;
	}

	public void setCodigoBarra(String codigoBarra) {
		this.codigoBarra = codigoBarra;
	}

	public void setDescripcion(String Descripcion){
		this.Descripcion=Descripcion;
	}
	
	public String getDescripcion(){
		return Descripcion;
	}
	
	public void setId(int id){
		this.id=id;
	}
	
	public int getId(){
		return id;
	}
	
	/**
	 * Two products are equal when their ids match, whatever their other fields hold. An argument
	 * of another class raises a ClassCastException, which is caught and answered with false.
	 */
	@Override
    public boolean equals (Object obj){
       boolean res=false;
       try{
            if((((Producto)obj).getId())==(this.id)){
                res=true;
            }           
       }catch(ClassCastException e){
            res=false;
       }
       return res;
    }
	
	@Override
	public String toString(){
		if (Descripcion!=null) return Descripcion;
		return idRemesa;
	}
	
	/**
	 * Walks the whole cursor from its first row, reading the id from column 0 and the description
	 * from column 1; an empty cursor gives an empty list. Only the presence of the Codigo column
	 * decides the branch, and CodigoBarra and Foto are then expected alongside it. Without Codigo,
	 * all three values become empty strings. The cursor is left open past its last row for its
	 * owner to close.
	 */
	public static ArrayList<Producto> cursorToArray(Cursor c){
		ArrayList<Producto> res = new ArrayList<Producto>();
		if(c.moveToFirst()){
			int col_cod=c.getColumnIndex("Codigo");
			int col_cod_barra=c.getColumnIndex("CodigoBarra");
			int col_foto=c.getColumnIndex("Foto");
			if (col_cod>-1){
				do{
					res.add(new Producto(c.getInt(0), c.getString(1), c.getString(col_cod), c.getString(col_cod_barra), c.getString(col_foto)));
				}while(c.moveToNext());
			} else {
				do{
					res.add(new Producto(c.getInt(0), c.getString(1), "", "", ""));
				}while(c.moveToNext());				
			}
		}
		return res;
	}

	public String getIdRemesa() {
		return idRemesa;
	}

	public void setIdRemesa(String idRemesa) {
		this.idRemesa = idRemesa;
	}

	public int getIdProveedor() {
		return idProveedor;
	}

	public void setIdProveedor(int idProveedor) {
		this.idProveedor = idProveedor;
	}

	public int getIdProductoOriginal() {
		return idProductoOriginal;
	}

	public void setIdProductoOriginal(int idProductoOriginal) {
		this.idProductoOriginal = idProductoOriginal;
	}

	public float getPrecioCompra() {
		return precioCompra;
	}

	public void setPrecioCompra(float precioCompra) {
		this.precioCompra = precioCompra;
	}

	public float getPrecioVenta() {
		return precioVenta;
	}

	public void setPrecioVenta(float precioVenta) {
		this.precioVenta = precioVenta;
	}

	public int getIva() {
		return iva;
	}

	public void setIva(int iva) {
		this.iva = iva;
	}

	public int getRecargo() {
		return recargo;
	}

	public void setRecargo(int recargo) {
		this.recargo = recargo;
	}

	public float getCantLote() {
		return cantLote;
	}

	public void setCantLote(float cantLote) {
		this.cantLote = cantLote;
	}

	public float getInventarioDisponible() {
		return inventarioDisponible;
	}

	/**
	 * Returns this so calls can be chained, unlike the other setters.
	 */
	public Producto setInventarioDisponible(float inventarioDisponible) {
		this.inventarioDisponible = inventarioDisponible;
		return this;
	}

	public boolean isLote() {
		return isLote;
	}

	public void setIsLote(boolean isLote) {
		this.isLote = isLote;
	}

	public Date getVencimiento() {
		return vencimiento;
	}

	public void setVencimiento(Date vencimiento) {
		this.vencimiento = vencimiento;
	}
}
