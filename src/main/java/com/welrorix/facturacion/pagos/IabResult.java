package com.welrorix.facturacion.pagos;

/**
 * Billing stand-in (see IabHelper): the result of a billing call, a response code (0 is success)
 * and a message.
 */
public class IabResult {
	private int respuesta;
	private String mensaje;

	public IabResult(int respuesta, String mensaje) {
		this.respuesta = respuesta;
		this.mensaje = mensaje;
	}

	public boolean isSuccess() {
		return respuesta == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mensaje + " (" + respuesta + ")";
	}
}
