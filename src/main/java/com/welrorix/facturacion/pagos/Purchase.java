package com.welrorix.facturacion.pagos;

/**
 * Billing stand-in (see IabHelper): a purchase of one product (sku).
 */
public class Purchase {
	private String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
