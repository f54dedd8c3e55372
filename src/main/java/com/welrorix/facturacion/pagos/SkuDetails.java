package com.welrorix.facturacion.pagos;

/**
 * Billing stand-in (see IabHelper): a product's formatted price as the store gives it. The
 * stand-in store gives none (Inventory.getSkuDetails is always null).
 */
public class SkuDetails {
	private String price;

	public String getPrice() {
		return price;
	}
}
