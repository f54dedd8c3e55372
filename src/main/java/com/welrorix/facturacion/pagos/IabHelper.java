package com.welrorix.facturacion.pagos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Billing stand-in: the store's billing service is not available here, so this helper answers
 * UNPAID. Setup succeeds, the inventory holds no purchase and no price, and every purchase flow
 * ends with a failure result, so no purchase flag is ever set.
 *
 * Callbacks arrive on the main thread, as with the store's helper: at once when the call is made
 * on the main thread, posted to it otherwise (callers start it from worker threads).
 *
 * The account's purchases are the package-private {@link #compras}, empty in the app. Only tests in
 * this package fill it (Inventory.addPurchase) to show that a bought add-on unlocks its feature.
 */
public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** Lo que la tienda tiene comprado por esta cuenta: nada. */
	static final Inventory compras = new Inventory();

	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** La clave publica no se usa: no hay compras que verificar. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		entregar(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		entregar(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK),
						compras);
			}
		});
	}

	/** Nunca se llega a comprar: el resultado es un fallo y no hay compra. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		entregar(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
			}
		});
	}

	/** No hay flujo de compra pendiente, asi que ningun resultado es de este helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** No hay servicio al que desconectarse. */
	public void dispose() {
	}

	private void entregar(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
