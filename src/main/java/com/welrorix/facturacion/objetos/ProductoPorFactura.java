/*
 * Models one product line of an invoice and works out its money amounts from unit price, quantity,
 * product discount %, invoice discount %, tax % (impuesto) and surcharge % (equivalencia).
 * Discounts cascade: the invoice discount is taken from the price already reduced by the product
 * discount, and tax and surcharge are charged on what remains. Two calculation modes exist. Type 0
 * rounds each per-unit figure through df.redondeo and then multiplies by cantidad. Type 1 works on
 * whole-line amounts and rounds them once. Tax and surcharge values of -1 are read as 0, and
 * equality depends only on idProd and idAux.
 */
package com.welrorix.facturacion.objetos;

import com.welrorix.facturacion.utiles.DecimalFormatter;

public class ProductoPorFactura {
	private int idProd;
	private int idAux;//identificador auxiliar para distinguir registros de productos por factura
	private String nombre;
	private float precioUn;
	private float cantidad;
	private float precioCompra;
	private int idFactura;
	private float impuesto;
    private float descuento;
    private float descFactura;
    private float equivalencia;
    private String CodigoProd;
    private String CodigoBarras;
    /**
     * ImporteIvaAlbaran and ImporteRecargoAlbaran are only stored; no method here computes them,
     * and they are set only by the fifteen-argument constructor or their setters.
     */
    private float ImporteIvaAlbaran;
	private float ImporteRecargoAlbaran;


    //variable para definir categoria del producto
    private String categoria;

    /**
     * Each instance has its own formatter, and every rounding in the amount methods goes through
     * its redondeo.
     */
    private DecimalFormatter df = new DecimalFormatter();
	
	public ProductoPorFactura(int idProd, int idAux){
		this.idProd = idProd;
		this.idAux = idAux;
	}
	
	public ProductoPorFactura(int idProd, int idAux, String nombre, float precioUn, float cantidad, float precioCompra){
		this.idProd = idProd;
		this.idAux = idAux;
		this.nombre = nombre;
		this.precioUn = precioUn;
		this.cantidad = cantidad;
		this.precioCompra = precioCompra;
	}
	
    /**
     * idFactura is stored here but equals ignores it, so lines of different invoices with the same
     * idProd and idAux compare equal.
     */
    public ProductoPorFactura(int idProd, int idFactura, String nombre, float precioUn, float cantidad, float impuesto, float descuento, float precioCompra, float descFactura, float equivalencia, String codigoprod, String codigobarras, int idAux){
		this.idProd = idProd;
		this.idFactura = idFactura;
		this.nombre = nombre;
		this.precioUn = precioUn;
		this.cantidad = cantidad;
		this.impuesto = impuesto;
		this.descuento = descuento;
		this.precioCompra = precioCompra;
		this.descFactura = descFactura;
        this.equivalencia = equivalencia;
        this.CodigoProd = codigoprod;
        this.CodigoBarras = codigobarras;
        this.idAux = idAux;
    }

    public ProductoPorFactura(int idProd, int idFactura, String nombre, float precioUn, float cantidad, float impuesto, float descuento, float precioCompra, float descFactura, float equivalencia, String codigoprod, String codigobarras, int idAux, float ImporteIvaAlbaran, float ImporteRecargoAlbaran){
        this.idProd = idProd;
        this.idFactura = idFactura;
        this.nombre = nombre;
        this.precioUn = precioUn;
        this.cantidad = cantidad;
        this.impuesto = impuesto;
        this.descuento = descuento;
        this.precioCompra = precioCompra;
        this.descFactura = descFactura;
        this.equivalencia = equivalencia;
        this.CodigoProd = codigoprod;
        this.CodigoBarras = codigobarras;
        this.idAux = idAux;
        this.ImporteIvaAlbaran = ImporteIvaAlbaran;
        this.ImporteRecargoAlbaran = ImporteRecargoAlbaran ;
    }

    /**
     * Leaves idProd and idAux at 0, so any two objects built this way are equal under equals.
     */
    public ProductoPorFactura(String nombre, float cantidad, String codigoProd, String codigoBarras, String categoria){
        this.nombre = nombre;
        this.cantidad = cantidad;
        this.CodigoProd = codigoProd;
        this.CodigoBarras = codigoBarras;
        this.categoria = categoria;

    }

	

	public int getIdProd() {
		return idProd;
	}



	public void setIdProd(int idProd) {
		this.idProd = idProd;
	}
	
	

	public int getIdFactura() {
		return idFactura;
	}



	public void setIdFactura(int idFactura) {
		this.idFactura = idFactura;
	}



	public String getNombre() {
		return nombre;
	}



	public void setNombre(String nombre) {
		this.nombre = nombre;
	}



	public float getPrecioUn() {
		return precioUn;
	}



	public void setPrecioUn(float precioUn) {
		this.precioUn = precioUn;
	}



	public float getCantidad() {
		return cantidad;
	}



	public void setCantidad(float cantidad) {
		this.cantidad = cantidad;
	}


    public float getImpuesto() {
        // Writes 0 back into the field, so the -1 marker is lost after the first read and later
        // checks against -1 see 0.
        if (impuesto == -1.0 ) // un valor de -1.0 se trata como 0
            impuesto = 0;
        return impuesto;
    }



	public void setImpuesto(float impuesto) {
		this.impuesto = impuesto;
	}

    /**
     * Applies the same -1 rule as getImpuesto, including the write-back into the field.
     */
    public float getEquivalencia() {
        if (equivalencia == -1.0 ) // un valor de -1.0 se trata como 0
            equivalencia = 0;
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



	/**
	 * Gross line amount before any discount, tax or surcharge.
	 */
	public float getSubtotal() {
		return (cantidad * precioUn);
	}




    //PVP=Precio unitario + MontoIva unitario + Monto Recargo unitario
    public float getPvP(){
        // Discounts play no part here: precioUn 100, impuesto 10 and equivalencia 5 give 100 + 10
        // + 5 = 115.
        float iva = df.redondeo(precioUn * this.getImpuesto() /100);
        float recargo = df.redondeo(precioUn * this.getEquivalencia()/100);
        float calculoPVP = precioUn + iva + recargo;
        return calculoPVP;
    }

    /**
     * Rounded product discount for one unit, the first step of the discount cascade used by the
     * tax, surcharge and total methods.
     */
    public float getMontoDescuentoPorProductoUnitario(){
        float descuentoUnitarioPorProducto = df.redondeo(precioUn * (this.getDescuento() /100));
        return descuentoUnitarioPorProducto;
    }

	/**
	 * Multiplies the already rounded unit discount, so 3 units of a rounded 20 give 60.
	 */
	public float getMontoDescuento(){
        return (cantidad * this.getMontoDescuentoPorProductoUnitario());
    }

	//monto impuesto para tipo de calculo 0
	public float getMontoImpuestoTipoCalculo0(){
		if(this.getImpuesto() == -1){
			return 0;
		} else {
			// Type 0 rounds the tax of one unit after both discounts and then scales it by
			// quantity.
			return (cantidad * df.redondeo((precioUn - this.getMontoDescuentoPorProductoUnitario() - this.getMontoDescuentoFacturaUnitario())* (this.getImpuesto() /100)));

		}

	}

	// Monto iva para tipo de calculo 1
	public float getMontoImpuestoTipocalculo1(){
		if(this.getImpuesto() == -1){
			return 0;
		} else {
			// Rounds the discounted line base and then applies the rate without rounding again,
			// whereas getIvaTotTipoCalculo1 rounds the tax itself.
			return (df.redondeo(cantidad * (precioUn-this.getMontoDescuentoPorProductoUnitario()) - this.getMontoDescuentoFacturaTipoCalculo1()) * (this.getImpuesto()/100));
		}
	}

	//Monto equivalencia para calculo tipo 0
	public float getMontoEquivalencia(){
		if (this.getEquivalencia() == -1){
			return 0;
		} else {
			return (cantidad * df.redondeo((precioUn - this.getMontoDescuentoPorProductoUnitario() - this.getMontoDescuentoFacturaUnitario())* (this.getEquivalencia() /100)));
		}
	}

	// Monto equivalencia para tipo de calculo 1
	public float getMontoEquivalenciaTipoCalculo1(){
		if(this.getEquivalencia() == -1 ){
			return 0;
		} else {
			// Same rounding order as getMontoImpuestoTipocalculo1, but with the surcharge rate.
			return (df.redondeo(cantidad * (precioUn-this.getMontoDescuentoPorProductoUnitario()) - this.getMontoDescuentoFacturaTipoCalculo1()) * (this.getEquivalencia()/100));
		}
	}

    public float getPrecioCompra() {
        return precioCompra;
    }

    public void setPrecioCompra(float precioCompra) {
        this.precioCompra = precioCompra;
    }

    //monto descuento factura para tipo de calculo 0
    public float getMontoDescuentoFacturaUnitario(){
        float descuentoUnitarioPorProducto = df.redondeo(precioUn * (this.getDescuento() /100));
        // The invoice discount applies to the price after the product discount: precioUn 100,
        // descuento 20 and descFactura 25 give (100 - 20) * 25 / 100 = 20 per unit.
        float descuentoUnitarioPorFactura = df.redondeo((precioUn-descuentoUnitarioPorProducto) * (descFactura /100));
        return descuentoUnitarioPorFactura;
    }

    public float getMontoDescuentoFacturaTipoCalculo0(){
        return cantidad * this.getMontoDescuentoFacturaUnitario();
    }

    //monto para descuento factura para tipo de calculo 1
    public float getMontoDescuentoFacturaTipoCalculo1(){
        float descuentoUnitarioPorProducto = df.redondeo(precioUn * (this.getDescuento() /100));
        // Computed over the whole line with no final rounding, so it can differ from cantidad
        // times the rounded unit figure used by type 0.
        return cantidad * (precioUn-descuentoUnitarioPorProducto) * descFactura / 100;

    }

    public float getDescFactura() {
        return descFactura;
    }

    public void setDescFactura(float descFactura) {
        this.descFactura = descFactura;
    }

	//Iva unitario para tipo de calculo 0
	public float getIvaUnitarioTipoCalculo0(){
		float ivaunitario = df.redondeo((precioUn - this.getMontoDescuentoPorProductoUnitario()-this.getMontoDescuentoFacturaUnitario() ) * (this.getImpuesto()/100));
		return ivaunitario;
	}

	// Iva total para tipo de calculo 1
	public float getIvaTotTipoCalculo1(){
		float ivatot = df.redondeo((cantidad * (precioUn-this.getMontoDescuentoPorProductoUnitario()) - this.getMontoDescuentoFacturaTipoCalculo1() )* (this.getImpuesto() /100));
		return ivatot;
	}

	// Equivalencia total para tipo de calculo 1
	public float getEquiTotTipoCalculo1(){
		float Equitot = df.redondeo((cantidad * (precioUn-this.getMontoDescuentoPorProductoUnitario()) - this.getMontoDescuentoFacturaTipoCalculo1() )* (this.getEquivalencia() /100));
		return Equitot;
	}

	// Equivalencia unitaria para tipo de calculo 0
	public float getEquiUnitario(){
		float Equiunitario = df.redondeo((precioUn - this.getMontoDescuentoPorProductoUnitario()-this.getMontoDescuentoFacturaUnitario() ) * (this.getEquivalencia()/100));
		return Equiunitario;
	}

	//Total para tipo de calculo 0
	public float getTotalTipoCalculo0(){
		// With precioUn 100, descuento 20, descFactura 25, impuesto 10, equivalencia 5 and
		// cantidad 3, the net unit price is 60 and the type 0 total is (60 + 6 + 3) * 3 = 207.
		float Total = (cantidad * (precioUn - this.getMontoDescuentoPorProductoUnitario()-this.getMontoDescuentoFacturaUnitario() + this.getIvaUnitarioTipoCalculo0() + this.getEquiUnitario()));
		return Total;
	}


	public float getTotalTipoCalculo1(){
		// For the same values type 1 gives 3 * 80 - 60 = 180, plus 18 tax and 9 surcharge, also
		// 207; the two modes diverge only when the intermediate figures need rounding.
		float Total = ((cantidad * (precioUn - this.getMontoDescuentoPorProductoUnitario())-this.getMontoDescuentoFacturaTipoCalculo1()) + this.getIvaTotTipoCalculo1() + this.getEquiTotTipoCalculo1());
		return Total;
	}





    public String getCodigoProd() {
        return CodigoProd;
    }

    public void setCodigoProd(String codigoProd) {
        CodigoProd = codigoProd;
    }

    public String getCodigoBarras() {
        return CodigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        CodigoBarras = codigoBarras;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public int getIdAux() {
        return idAux;
    }

    public void setIdAux(int idAux) {
        this.idAux = idAux;
    }

	@Override
	public boolean equals(Object o) {
		// Only idProd and idAux decide equality; name, amounts and idFactura are ignored.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ProductoPorFactura that = (ProductoPorFactura) o;

		if (idAux != that.idAux) return false;
		return idProd == that.idProd;

	}

	public float getImporteIvaAlbaran() {
		return ImporteIvaAlbaran;
	}

	public void setImporteIvaAlbaran(float importeIvaAlbaran) {
		ImporteIvaAlbaran = importeIvaAlbaran;
	}

	public float getImporteRecargoAlbaran() {
		return ImporteRecargoAlbaran;
	}

	public void setImporteRecargoAlbaran(float importeRecargoAlbaran) {
		ImporteRecargoAlbaran = importeRecargoAlbaran;
	}

}
