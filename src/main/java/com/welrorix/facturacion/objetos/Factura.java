/*
 * Holds one billing document's data in memory and derives payment, profit and commission figures
 * from it. Most members are plain getters and setters. The derived getters read total, costo,
 * partepagada, the tax amounts and the pagada flag, so those must be set before the derived values
 * are read. The pagada flag steers the payment getters: once it is true, the paid amount is
 * reported as the whole total and the pending and partial amounts as zero. Dates are parsed from
 * and formatted as dd/MM/yyyy text.
 */
package com.welrorix.facturacion.objetos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Factura {
	private int id, numFac, numPre;
	private int TipoCalculo, RegimenEspecial1;
	private float RecargoTot1, BaseImp0, PorcDescTot;
	private float retencion, equivalencia, descuento, iva;
	/**
	 * Three parallel slots, numbered 1 to 3, each keep a rate, a taxable base, a tax total and a
	 * surcharge percentage and total. Nothing in this class links the slots to each other or to
	 * total.
	 */
	private float porcRecargo1, porciva1, BaseImp1, IvaTot1;
	private float porcRecargo2, porciva2, BaseImp2, IvaTot2;
	private float porcRecargo3, porciva3, BaseImp3, IvaTot3;
	private float RecargoTot2, RecargoTot3;
	private float total;
	private float partepagada;
	private String descripcion, nifCli, MailCli;
	private int idCli;
	private float descuentoFac;
	private float porcentajecomision;
	private int tipo;
	private int idfacturarectificada;
	private float TotalAntesImpuestos, subtotal;
	private String nombrevend, nombrecli;
	/**
	 * These stay null until they are parsed or set, and the *Show formatters need them set.
	 */
	private Date fechaEmision, fechaVencim;
	private float costo;
	/**
	 * Both flags start false; pagada changes what the payment getters below return.
	 */
	private boolean pagada=false, enviada=false;
	private boolean ocultarPrecios=false;
	
	/**
	 * Only the id is set; every other number stays 0, every string and date null and every flag
	 * false until the setters run.
	 */
	public Factura(int id){
		this.id=id;
	}
	
	/**
	 * Fills the header fields from the given values. total, costo, descripcion, fechaVencim and
	 * the tax slots keep their defaults and need their setters.
	 */
	public Factura(int id, int numfac, int numpre, float retencion, float equivalencia, String fecha, float iva, int tipo, int idfacturarectificada, String nombrecli, float comision){
		this.id=id;
		this.numFac=numfac;
		this.numPre=numpre;
		this.retencion=retencion;
		this.equivalencia=equivalencia;
		this.iva=iva;
		this.tipo=tipo;
		this.idfacturarectificada=idfacturarectificada;
		this.nombrecli=nombrecli;
		this.porcentajecomision=comision;
		// fecha must be dd/MM/yyyy. When it cannot be parsed the date becomes null instead of
		// failing construction, so callers must check getFechaEmision for null before formatting
		// it.
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
		try {
			fechaEmision=formateador.parse(fecha);
		} catch (ParseException e) {
			fechaEmision=null;
		}
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getNumFac() {
		return numFac;
	}
	public void setNumFac(int numFac) {
		this.numFac = numFac;
	}
	public int getNumPre() {
		return numPre;
	}
	public void setNumPre(int numPre) {
		this.numPre = numPre;
	}
	public void setIdFacRectificada(int idfacturarectificada) {
		this.idfacturarectificada = idfacturarectificada;
	}
	public int getIdFacRectificada() {
		return idfacturarectificada;
	}
	/**
	 * Picks the number to show. tipo 1 always shows numFac; other types show numPre when it is
	 * non-zero and otherwise fall back to numFac. For example, tipo 2 with numPre 0 and numFac 15
	 * gives 15.
	 */
	public int getNumero(){
		if(tipo==1){
			return numFac;
		} else {
			if (numPre!=0){
				return numPre;
			} else {
				return numFac;
			}
		}
	}
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	public float getRetencion() {
		return retencion;
	}
	public void setRetencion(float retencion) {
		this.retencion = retencion;
	}
	public float getEquivalencia() {
		return equivalencia;
	}
	public void setEquivalencia(float equivalencia) {
		this.equivalencia = equivalencia;
	}
	public float getDescuento() {
		return descuento;
	}
	public void setDescuento(float descuento) {
		this.descuento = descuento;
	}
	public float getTotal() {
		return total;
	}
	public void setTotal(float total) {
		this.total = total;
	}
	/**
	 * Reports the stored partial amount only while unpaid; a paid document yields 0 here, whereas
	 * getImportePagado yields the full total.
	 */
	public float getTotalImpPartePagada() {
		if (isPagada()) return 0;
		return partepagada;
	}
	/**
	 * Amount already received: the full total when pagada is true, otherwise the stored partial
	 * amount.
	 */
	public float getImportePagado(){
		if (isPagada()) return getTotal();
		return partepagada;
	}
	/**
	 * While pagada is true the argument is discarded and the stored partial amount is cleared to
	 * 0, so setPagada must run before this call when both are loaded. If pagada becomes true
	 * afterwards, the old partial value stays stored but the getters hide it until pagada turns
	 * false again.
	 */
	public void setTotalImpPartePagada(float imp) {
		if (isPagada()) {
			partepagada = 0;
		} else {
			this.partepagada = imp;
		}
	}
	/**
	 * Outstanding balance. For example, total 100 with 30 received and pagada false gives 70; a
	 * paid document returns 0.
	 */
	public float getTotalImpImpagado() {
		if(isPagada()) return 0;
		return getTotal()-getImportePagado();
	}
	public Date getFechaEmision() {
		return fechaEmision;
	}
	/**
	 * Builds a fresh dd/MM/yyyy formatter on each call; fechaEmision must be non-null.
	 */
	public String getFechaEmisionShow() {
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
		return formateador.format(fechaEmision);
	}
	public void setFechaEmision(Date fechaEmision) {
		this.fechaEmision = fechaEmision;
	}
	/**
	 * On a parse failure the stack trace is printed and the previous date is kept, unlike the
	 * constructor, which sets the date to null.
	 */
	public void setFechaEmision(String fechaEmision){
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
		try {
			this.fechaEmision = formateador.parse(fechaEmision);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public Date getFechaVencim() {
		return fechaVencim;
	}
	public String getFechaVencimShow() {
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
		return formateador.format(fechaVencim);
	}
	public void setFechaVencim(Date fechaVencim) {
		this.fechaVencim = fechaVencim;
	}
	/**
	 * Same parse rule as setFechaEmision(String): a string that cannot be parsed leaves
	 * fechaVencim unchanged.
	 */
	public void setFechaVencim(String fechaVencim){
		SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
		try {
			this.fechaVencim = formateador.parse(fechaVencim);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public void setIva(float iva) {
		this.iva = iva;
	}
	public float getIva() {
		return iva;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setPagada(boolean pagada) {
		this.pagada = pagada;
	}
	public boolean isPagada() {
		return pagada;
	}	
	
	/**
	 * Profit is total minus cost minus the equivalencia and iva values, which are subtracted as
	 * amounts rather than rates. For example, total 121, costo 60, equivalencia 0 and iva 21 give
	 * 40. The float result is widened to double.
	 */
	public double getBeneficio(){
		
		return total - costo - equivalencia - iva;
	}
	
	/**
	 * Splits profit by the paid fraction. With total 121 and 60.5 received the fraction is 0.5, so
	 * a profit of 40 gives 20 paid.
	 */
	public double getBeneficioPagado(){
		double benef = getBeneficio();
		return getPorcentajePagado() * benef;
	}
	
	/**
	 * Complement of getBeneficioPagado: the same figures also give 20 here, and the two add up to
	 * getBeneficio apart from rounding.
	 */
	public double getBeneficioPendiente(){
		double benef = getBeneficio();
		return (1-getPorcentajePagado()) * benef;
	}
	
	/**
	 * Received amount minus the profit share it carries; with the figures above, 60.5 - 20 = 40.5.
	 */
	public double getCostoPagado(){
		return getImportePagado() - getBeneficioPagado();
	}
	
	/**
	 * Fraction of the total received, which is 1 when pagada is true. A total of 0 makes the float
	 * division give NaN or Infinity instead of throwing, and that value spreads into the profit
	 * figures.
	 */
	private float getPorcentajePagado(){
		
		return getImportePagado()/getTotal();
	}
	
	public void setCosto(float costo) {
		this.costo = costo;
	}
	public float getCosto() {
		return costo;
	}
	/**
	 * This value is the base for both commission getters.
	 */
	public void setTotalAntesImpuestos(float totalAntesImpuestos) {
		TotalAntesImpuestos = totalAntesImpuestos;
	}
	public float getTotalAntesImpuestos() {
		return TotalAntesImpuestos;
	}
	/**
	 * A null name is stored as an empty string, so after any call getNombreVend returns non-null;
	 * before the first call it is still null.
	 */
	public void setNombreVend(String nombreVend) {
		if (nombreVend==null){
			this.nombrevend="";
		} else {
			this.nombrevend=nombreVend;
		}
	}
	public String getNombreVend() {
		return nombrevend;
	}
	public void setNombrecli(String nombrecli) {
		this.nombrecli = nombrecli;
	}
	public String getNombrecli() {
		return nombrecli;
	}
	public boolean isOcultarPrecios() {
		return ocultarPrecios;
	}
	public void setOcultarPrecios(boolean ocultarPrecios) {
		this.ocultarPrecios = ocultarPrecios;
	}
	public void setComision(float porcentajecomision) {
		this.porcentajecomision = porcentajecomision;
	}
	public float getComision() {
		return porcentajecomision;
	}
	
	/**
	 * Commission is the pre-tax total times the percentage divided by 100; for example, 200 at 5
	 * gives 10. It counts only for paid documents. getImporteComisionFacImpag is the counterpart
	 * for unpaid ones, so at most one of the two is non-zero.
	 */
	public float getImporteComisionFacPagada(){
		if(!isPagada()) return 0;
		return (getTotalAntesImpuestos()*getComision()/100);
	}
	
	public float getImporteComisionFacImpag(){
		if(isPagada()) return 0;
		return (getTotalAntesImpuestos()*getComision()/100);
	}
	public int getIdCli() {
		return idCli;
	}

	public void setIdCli(int idCli) {
		this.idCli = idCli;
	}

	public String getNifCli() {
		return nifCli;
	}

	public void setNifCli(String nifCli) {
		this.nifCli = nifCli;
	}

	public boolean isEnviada() {
		return enviada;
	}

	public void setEnviada(boolean enviada) {
		this.enviada = enviada;
	}

	public float getDescuentoFac() {
		return descuentoFac;
	}

	public void setDescuentoFac(float descuentoFac) {
		this.descuentoFac = descuentoFac;
	}

	public float getPorciva1() {
		return porciva1;
	}

	public void setPorciva1(float porciva1) {
		this.porciva1 = porciva1;
	}

	public float getPorciva2() {
		return porciva2;
	}

	public void setPorciva2(float porciva2) {
		this.porciva2 = porciva2;
	}

	public float getPorciva3() {
		return porciva3;
	}

	public void setPorciva3(float porciva3) {
		this.porciva3 = porciva3;
	}

	public float getPorcRecargo1() {
		return porcRecargo1;
	}

	public void setPorcRecargo1(float porcRecargo1) {
		this.porcRecargo1 = porcRecargo1;
	}

	public float getPorcRecargo2() {
		return porcRecargo2;
	}

	public void setPorcRecargo2(float porcRecargo2) {
		this.porcRecargo2 = porcRecargo2;
	}

	public float getPorcRecargo3() {
		return porcRecargo3;
	}

	public void setPorcRecargo3(float porcRecargo3) {
		this.porcRecargo3 = porcRecargo3;
	}

	public float getBaseImp1() {
		return BaseImp1;
	}

	public void setBaseImp1(float baseImp1) {
		BaseImp1 = baseImp1;
	}

	public float getBaseImp2() {
		return BaseImp2;
	}

	public void setBaseImp2(float baseImp2) {
		BaseImp2 = baseImp2;
	}

	public float getBaseImp3() {
		return BaseImp3;
	}

	public void setBaseImp3(float baseImp3) {
		BaseImp3 = baseImp3;
	}

	public float getIvaTot1() {
		return IvaTot1;
	}

	public void setIvaTot1(float ivaTot1) {
		IvaTot1 = ivaTot1;
	}

	public float getIvaTot2() {
		return IvaTot2;
	}

	public void setIvaTot2(float ivaTot2) {
		IvaTot2 = ivaTot2;
	}

	public float getIvaTot3() {
		return IvaTot3;
	}

	public void setIvaTot3(float ivaTot3) {
		IvaTot3 = ivaTot3;
	}

	public float getRecargoTot1() {
		return RecargoTot1;
	}

	public void setRecargoTot1(float recargoTot1) {
		RecargoTot1 = recargoTot1;
	}

	public float getRecargoTot2() {
		return RecargoTot2;
	}

	public void setRecargoTot2(float recargoTot2) {
		RecargoTot2 = recargoTot2;
	}

	public float getRecargoTot3() {
		return RecargoTot3;
	}

	public void setRecargoTot3(float recargoTot3) {
		RecargoTot3 = recargoTot3;
	}

	public float getBaseImp0() {
		return BaseImp0;
	}

	public void setBaseImp0(float baseImp0) {
		BaseImp0 = baseImp0;
	}

	public float getPorcDescTot() {
		return PorcDescTot;
	}

	public void setPorcDescTot(float porcDescTot) {
		PorcDescTot = porcDescTot;
	}

	public int getTipoCalculo() {
		return TipoCalculo;
	}

	public void setTipoCalculo(int tipoCalculo) {
		TipoCalculo = tipoCalculo;
	}

	public int getRegimenEspecial1() {
		return RegimenEspecial1;
	}

	public void setRegimenEspecial1(int regimenEspecial1) {
		RegimenEspecial1 = regimenEspecial1;
	}

	public String getMailCli() {
		return MailCli;
	}

	public void setMailCli(String mailCli) {
		MailCli = mailCli;
	}

	public float getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(float subtotal) {
		this.subtotal = subtotal;
	}
}
