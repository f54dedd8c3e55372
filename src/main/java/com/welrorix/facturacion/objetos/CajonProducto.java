/*
 * Holds the values of one product line as mutable fields, with getters and setters and no
 * calculation or validation. The three constructors differ in how many fields they fill. The
 * four-argument form zeroes iva, PorcRecargoEquivalencia and descuento. The nine-argument form
 * sets those together with codTx and datosLote, and the eleven-argument form also sets
 * ImporteIvaAlbaran and ImporteRecargoAlbaran. Fields that no constructor sets keep their
 * initializers, so datosAdic and idRemesa start empty and numAux starts at 0.
 */
package com.welrorix.facturacion.objetos;

public class CajonProducto {
	private String descipcion;
	private int codigo;
	private int descuento;
	private double precio;
	private float cantidad;
	private double iva;
	private float PorcRecargoEquivalencia;
	/**
	 * These strings default to empty rather than null, but the longer constructors overwrite
	 * datosLote and codTx with whatever is passed, null included.
	 */
	private String datosLote = "";
	private int numAux = 0;
	private String codTx = "";
	private String datosAdic = "";
	/**
	 * These stay at 0 unless the eleven-argument constructor or their setters assign them.
	 */
	private float ImporteIvaAlbaran;
	private float ImporteRecargoAlbaran;
	private String idRemesa="";

	
	/**
	 * Leaves datosLote and codTx at their empty defaults and the two Albaran amounts at 0.
	 */
	public CajonProducto(String des, int cod, double prec, float cant) {
		descipcion = des;
		codigo = cod;
		precio = prec;
		cantidad = cant;
		iva = 0.00;
		PorcRecargoEquivalencia = 0;
		descuento = 0;
	}   
	
	
	public CajonProducto(String des, int cod, double prec, float cant,
			double iva, String codTx, int descuento, String datosLote, float PorcRecargoEquivalencia) {
		super();
		this.descipcion = des;
		this.codigo = cod;
		this.precio = prec;
		this.cantidad = cant;
		this.iva = iva;
		this.PorcRecargoEquivalencia = PorcRecargoEquivalencia;
		this.codTx = codTx;
		this.descuento = descuento;
		this.datosLote = datosLote;
	}
	
	public CajonProducto(String des, int cod, double prec, float cant,
			double iva, String codTx, int descuento, String datosLote, float PorcRecargoEquivalencia,
			float ImporteIvaAlbaran, float ImporteRecargoAlbaran) {
		super();
		this.descipcion = des;
		this.codigo = cod;
		this.precio = prec;
		this.cantidad = cant;
		this.iva = iva;
		this.PorcRecargoEquivalencia = PorcRecargoEquivalencia;
		this.codTx = codTx;
		this.descuento = descuento;
		this.datosLote = datosLote;
		this.ImporteIvaAlbaran = ImporteIvaAlbaran;
		this.ImporteRecargoAlbaran = ImporteRecargoAlbaran;
	}

	


	public String getDatosAdic() {
		return datosAdic;
	}

	public void setDatosAdic(String datosAdic) {
		this.datosAdic = datosAdic;
	}

	public int getDescuento() {
		return descuento;
	}

	public void setDescuento(int descuento) {
		this.descuento = descuento;
	}

	/**
	 * getDescipcion and getDescripcion, like their setters, read and write the same descipcion
	 * field, so either pair gives the same result.
	 */
	public String getDescipcion() {
		return descipcion;
	}

	public void setDescipcion(String descipcion) {
		this.descipcion = descipcion;
	}

	public String getCodTx() {
		return codTx;
	}

	public void setCodTx(String codTx) {
		this.codTx = codTx;
	}

	public String getDescripcion() {
		return descipcion;
	}

	public void setDescripcion(String des) {
		this.descipcion = des;
	}

	public float getCantidad() {
		return cantidad;
	}

	public void setCantidad(float cant) {
		this.cantidad = cant;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int cod) {
		this.codigo = cod;
	}

	public double getPrecio() {
		return precio;
	}

	public void setPrecio(double p) {
		this.precio = p;
	}

	public double getIva() {
		return iva;
	}

	public void setIva(double i) {
		this.iva = i;
	}
	
	public float getPorcRecargoEquivalencia() {
		return PorcRecargoEquivalencia;
	}

	public void setPorcRecargoEquivalencia(float i) {
		this.PorcRecargoEquivalencia = i;
	}



	public String getDatosLote() {
		return datosLote;
	}



	public void setDatosLote(String datosLote) {
		this.datosLote = datosLote;
	}



	public int getNumAux() {
		return numAux;
	}



	public void setNumAux(int numAux) {
		this.numAux = numAux;
	}


	/**
	 * @return the importeIvaAlbaran
	 */
	public float getImporteIvaAlbaran() {
		return ImporteIvaAlbaran;
	}


	/**
	 * @param importeIvaAlbaran the importeIvaAlbaran to set
	 */
	public void setImporteIvaAlbaran(float importeIvaAlbaran) {
		ImporteIvaAlbaran = importeIvaAlbaran;
	}


	/**
	 * @return the importeRecargoAlbaran
	 */
	public float getImporteRecargoAlbaran() {
		return ImporteRecargoAlbaran;
	}


	/**
	 * @param importeRecargoAlbaran the importeRecargoAlbaran to set
	 */
	public void setImporteRecargoAlbaran(float importeRecargoAlbaran) {
		ImporteRecargoAlbaran = importeRecargoAlbaran;
	}


	/**
	 * Starts as an empty string, and no constructor sets it, so this setter is the only way to
	 * change it.
	 */
	public String getIdRemesa() {
		return idRemesa;
	}


	public void setIdRemesa(String idRemesa) {
		this.idRemesa = idRemesa;
	}
	
	
}
