package com.welrorix.facturacion.utiles;

/**
 * Resultado de una lectura de IntentIntegrator: el codigo leido, o null si se ha cancelado.
 */
public class IntentResult {

	private String contents;
	
	IntentResult(String contents){
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
