/*
 * Carries the texts, numbers and display flags for one row of a list. Each row is filled through
 * one of several constructors and then read or changed through getters and setters. It does no
 * formatting or computing of its own; the constructors differ only in which fields they fill.
 */
package com.welrorix.facturacion.objetos;

/**
 * Data for one list row. Fields not passed to a constructor keep their defaults: icono -1, numAux
 * 0, oculto false, strings null.
 */
public class ItemLista {
	/**
	 * Title plus left and right texts; every constructor sets these three.
	 */
	private String titulo;
	private String izquierda;
	private String derecha;
	private int numero;
	private String subtitulo = null;
	private String centro = null;
	private String subtituloChico = null;
	private int icono = -1;
	private float numAux = 0;
	private boolean oculto=false;
	/**
	 * Two separate fields differ only in case: tipo holds text and Tipo an integer. The overloaded
	 * setTipo picks the field by argument type, and getTipo reads only the integer one.
	 */
	private String tipo;
	/**
	 * Filled from the numero1 and numero2 arguments of the eleven-argument constructor, or through
	 * their setters.
	 */
	private int numfac;
	private int numpre;
	private int idFacturaRectificada;
	private int Tipo;
	private String subtitulobatch=null;
	private String imagen;
	/**
	 * Defaults to false; only the two constructors with a colorcaducado argument, or the setter,
	 * change it.
	 */
	private boolean colorcaducado=false;
	
	public ItemLista(String tit, String izq, String der){
		this.titulo=tit;
		this.izquierda=izq;
		this.derecha=der;
	}
	
	public ItemLista(String tit, String izq, String der, int num){
		this.titulo=tit;
		this.izquierda=izq;
		this.derecha=der;
		this.numero=num;
	}
	
	/**
	 * Same as the four-argument form plus an icon value that replaces the default of -1.
	 */
	public ItemLista(String tit, String izq, String der, int num, int icono){
		this.titulo=tit;
		this.izquierda=izq;
		this.derecha=der;
		this.numero=num;
		this.icono=icono;
	}
	
	/**
	 * Passes the last five arguments through the setters, so numero1 lands in numfac and numero2
	 * in numpre. centro, subtitulobatch and colorcaducado keep their defaults.
	 */
	public ItemLista(String tit, String izq, String der, int num, int icono, String subtitulo, int numero1, int numero2, String subtituloChico, int idFacturaRectificada, int Tipo){
		this.titulo=tit;
		this.izquierda=izq;
		this.derecha=der;
		this.numero=num;
		this.icono=icono;
		this.subtitulo=subtitulo;
		setSubtituloChico(subtituloChico);
		setNumfac(numero1);
		setNumpre(numero2);
		setIdFacturaRectificada(idFacturaRectificada);
		setTipo(Tipo);
	}
	
	/**
	 * Fills the subtitle and the colour flag but leaves numfac, numpre and Tipo at 0.
	 */
	public ItemLista(String tit, String izq, String der, int num, int icono, String subtitulo, boolean colorcaducado){
		this.titulo=tit;
		this.izquierda=izq;
		this.derecha=der;
		this.numero=num;
		this.icono=icono;
		this.subtitulo = subtitulo;
		this.colorcaducado = colorcaducado;
	}
	
	/**
	 * Unlike the other constructors, this one takes the centro text before num, so calls must keep
	 * that argument order.
	 */
	public ItemLista(String tit, String izq, String der, String centro, int num, int icono, String subtitulo, String subtitulobatch, boolean colorcaducado){
		this.titulo=tit;
		this.izquierda=izq;
		this.derecha=der;
		this.numero=num;
		this.icono=icono;
		this.centro = centro;
		this.subtitulo = subtitulo;
		this.subtitulobatch = subtitulobatch;
		this.colorcaducado = colorcaducado;
	}

	public boolean isOculto() {
		return oculto;
	}

	public void setOculto(boolean oculto) {
		this.oculto = oculto;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public float getNumAux() {
		return numAux;
	}

	public void setNumAux(float numAux) {
		this.numAux = numAux;
	}

	public String getCentro() {
		return centro;
	}

	public void setCentro(String centro) {
		this.centro = centro;
	}

	public String getSubtitulo() {
		return subtitulo;
	}

	public void setSubtitulo(String subtitulo) {
		this.subtitulo = subtitulo;
	}

	public int getIcono() {
		return icono;
	}

	public void setIcono(int icono) {
		this.icono = icono;
	}

	public int getNumero() {
		return numero;
	}
	
	public void setNumero(int num){
		numero=num;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getIzquierda() {
		return izquierda;
	}
	
	public void setIzquierda(String texto){
		this.izquierda=texto;
	}
	
	public String getDerecha() {
		return derecha;
	}
	
	public void setDerecha(String texto){
		this.derecha=texto;
	}

	public int getNumfac() {
		return numfac;
	}

	public void setNumfac(int numfac) {
		this.numfac = numfac;
	}

	public int getNumpre() {
		return numpre;
	}

	public void setNumpre(int numpre) {
		this.numpre = numpre;
	}

	public void setSubtituloChico(String subtituloChico) {
		this.subtituloChico = subtituloChico;
	}

	public String getSubtituloChico() {
		return subtituloChico;
	}

	public void setIdFacturaRectificada(int idFacturaRectificada) {
		this.idFacturaRectificada = idFacturaRectificada;
	}

	public int getIdFacturaRectificada() {
		return idFacturaRectificada;
	}

	public void setTipo(int Tipo) {
		this.Tipo = Tipo;
	}

	public int getTipo() {
		return Tipo;
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public String getSubtitulobatch() {
		return subtitulobatch;
	}

	public void setSubtitulobatch(String subtitulobatch) {
		this.subtitulobatch = subtitulobatch;
	}

	public boolean isColorcaducado() {
		return colorcaducado;
	}

	public void setColorcaducado(boolean colorcaducado) {
		this.colorcaducado = colorcaducado;
	}
	
}
