package com.welrorix.facturacion.pagos;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in (see IabHelper): the purchases and prices that the store reports. In the app it
 * stays empty (unpaid); only tests in this package add to it, with addPurchase.
 */
public class Inventory {
	private Map<String, Purchase> compras = new HashMap<String, Purchase>();
	private Map<String, SkuDetails> detalles = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return compras.containsKey(sku);
	}

	/** null si la tienda no ha dado el precio de ese producto. */
	public SkuDetails getSkuDetails(String sku) {
		return detalles.get(sku);
	}

	void addPurchase(Purchase p) {
		compras.put(p.getSku(), p);
	}

	void addSkuDetails(SkuDetails d) {
		detalles.put(d.getSku(), d);
	}

	void clear() {
		compras.clear();
		detalles.clear();
	}
}
