package com.welrorix.facturacion.objetos;

/**
 * One partial payment. Dates are kept as the strings given, with no parsing or ordering check
 * here.
 */
public class CajonPagoParcial {
	private String fechaEmision;
	private String fechaVencimiento;
	private String uriPdf;
	private double importe;
	private int idPago;
	private boolean pagada;
	private boolean enviada;
	
	/**
	 * fechaEmision comes before fechaVencimiento. Both are Strings, so swapped arguments still
	 * compile.
	 */
	public CajonPagoParcial(String fechaEmision, String fechaVencimiento, String uriPdf, double importe, int idPago, boolean pagada, boolean enviada) {
		super();
		this.fechaEmision = fechaEmision;
		this.fechaVencimiento = fechaVencimiento;
		this.uriPdf = uriPdf;
		this.importe = importe;
		this.idPago = idPago;
		this.pagada = pagada;
		this.enviada = enviada;
	}
	
	public boolean isPagada() {
		return pagada;
	}
	
	/**
	 * pagada and enviada are independent flags, and nothing here ties one to the other.
	 */
	public void setPagada(boolean pagada) {
		this.pagada = pagada;
	}

	public boolean isEnviada() {
		return enviada;
	}
	
	public void setEnviada(boolean enviada) {
		this.enviada = enviada;
	}

	public int getIdPago() {
		return idPago;
	}
	
	public void setIdPago(int idPago) {
		this.idPago = idPago;
	}

	/**
	 * @return the fechaEmision
	 */
	public String getFechaEmision() {
		return fechaEmision;
	}
	
	/**
	 * @param fechaEmision the fechaEmision to set
	 */
	public void setFechaEmision(String fechaEmision) {
		this.fechaEmision = fechaEmision;
	}
	
	/**
	 * @return the fechaVencimiento
	 */
	public String getFechaVencimiento() {
		return fechaVencimiento;
	}
	
	/**
	 * @param fechaVencimiento the fechaVencimiento to set
	 */
	public void setFechaVencimiento(String fechaVencimiento) {
		this.fechaVencimiento = fechaVencimiento;
	}
	
	/**
	 * @return the uriPdf
	 */
	public String getUriPdf() {
		return uriPdf;
	}
	
	/**
	 * @param uriPdf the uriPdf to set
	 */
	public void setUriPdf(String uriPdf) {
		this.uriPdf = uriPdf;
	}
	
	/**
	 * @return the importe
	 */
	public double getImporte() {
		return importe;
	}
	
	/**
	 * @param importe the importe to set
	 */
	public void setImporte(double importe) {
		this.importe = importe;
	}
	
}
