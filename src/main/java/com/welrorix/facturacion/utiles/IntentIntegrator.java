package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

/**
 * Lectura de codigos de barras con la aplicacion Barcode Scanner (ZXing). Pasa el trabajo a
 * com.google.zxing.integration.android.IntentIntegrator (android-integration). El resultado llega
 * a onActivityResult con el requestCode 0xC0DE (49374).
 */
public class IntentIntegrator {

	private static final int REQUEST_CODE = com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE;

	private com.google.zxing.integration.android.IntentIntegrator integrador;
	
	public IntentIntegrator(Activity actividad){
		integrador = new com.google.zxing.integration.android.IntentIntegrator(actividad);
	}
	
	/** Abre el lector; si no esta instalado, devuelve el dialogo que ofrece instalarlo. */
	public AlertDialog initiateScan(){
		return integrador.initiateScan();
	}
	
	/**
	 * null si el requestCode no es el del lector. Si se ha cancelado, el resultado tiene
	 * getContents() null.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent){
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		com.google.zxing.integration.android.IntentResult res =
				com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		return new IntentResult(res == null ? null : res.getContents());
	}
}
