package com.welrorix.facturacion.adaptadores;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import com.welrorix.facturacion.db.DbAdapter;

/**
 * Lo que AdaptadorPagoParcial usa de la pantalla que le pasa los pagos parciales (AltaFacturas y
 * RectificacionFactura). Los cuatro primeros métodos ya los da Activity.
 */
public interface DocumentoConPagos {
	LayoutInflater getLayoutInflater();
	SharedPreferences getSharedPreferences(String name, int mode);
	String getString(int resId);
	void startActivity(Intent intent);
	DbAdapter getDbHelper();
	float getMontoPagosSinPagar();
	void setMontoPagosSinPagar(float montoPagosSinPagar);
	void actualizarTotales(float monto);
	void actualizarTotalesPagos();
	void actualizarFacturaPagada();
	void setEnviadaTotal();
}
