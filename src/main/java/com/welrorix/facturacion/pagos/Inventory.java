package com.welrorix.facturacion.pagos;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in (see IabHelper): the purchases that the store reports. In the app it stays
 * empty (unpaid); only tests in this package add to it, with addPurchase. It reports no prices.
 */
public class Inventory {
	private Map<String, Purchase> compras = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return compras.containsKey(sku);
	}

	/** Siempre null: la tienda no da precios, y quien llama lo admite. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	void addPurchase(Purchase p) {
		compras.put(p.getSku(), p);
	}

	void clear() {
		compras.clear();
	}
}
