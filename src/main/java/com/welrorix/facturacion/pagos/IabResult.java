package com.welrorix.facturacion.pagos;

/**
 * Billing stand-in (see IabHelper): the result of a billing call, a response code (0 is success).
 */
public class IabResult {
	private int respuesta;

	IabResult(int respuesta) {
		this.respuesta = respuesta;
	}

	public boolean isSuccess() {
		return respuesta == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
