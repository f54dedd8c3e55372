package com.welrorix.facturacion.pagos;

/**
 * Billing stand-in (see IabHelper): a product's formatted price as the store gives it.
 */
public class SkuDetails {
	private String sku;
	private String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
