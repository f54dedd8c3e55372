package com.welrorix.facturacion.pagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrorix.facturacion.ActividadPrincipal;
import com.welrorix.facturacion.Anfitrion;
import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.Tienda;
import com.welrorix.facturacion.utiles.Anuncios;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A bought add-on unlocks its feature: the billing stand-in is set to paid here, by the tests alone
 * (IabHelper.compras), and emptied again after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class CompraTest {

	@After
	public void sinCompras() {
		IabHelper.compras.clear();
	}

	/** Menu customisation bought: recorded at start, the Tablón row can then be hidden; the other add-ons stay locked. */
	@Test
	public void personalizarMenuComprado() {
		IabHelper.compras.addPurchase(new Purchase(Tienda.SKU_OCULTAR_APPS));
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		assertTrue(Anfitrion.esperarHasta(() -> Tienda.personalizarMenuAdquirido(principal), 3000));
		assertFalse(Anuncios.isVersionPagoActivada(principal));
		assertFalse(Tienda.personalizarEmailAdquirido(principal));
		assertFalse(Tienda.JustificanteAdquirido(principal));

		Activity conf = Anfitrion.abrir(ConfiguracionFactura.class);
		CheckBox tablon = conf.findViewById(R.id.cbTablon);
		assertTrue(tablon.isChecked());
		tablon.performClick();
		assertFalse(tablon.isChecked());
		principal.cargarMenu();
		assertFalse(Anfitrion.filas(principal.getListView()).contains(principal.getString(R.string.accederatablon)));
	}

	/** No ads bought: the store shows it bought and no banner; once the account loses it, the next start locks it again. */
	@Test
	public void sinPublicidadComprado() {
		IabHelper.compras.addPurchase(new Purchase(Anuncios.SKU_VERSION_PAGO));
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		assertTrue(Anfitrion.esperarHasta(() -> Anuncios.isVersionPagoActivada(principal), 3000));

		Tienda tienda = Anfitrion.abrir(Tienda.class);
		Anfitrion.esperar();
		assertEquals(tienda.getString(R.string.adquirido_mayus), ((TextView) tienda.findViewById(R.id.txPrecioAnuncios)).getText().toString());
		for (int id : new int[]{R.id.adView, R.id.textadsgen, R.id.layouttextads, R.id.layPublicidadPropia})
			assertEquals(View.GONE, tienda.findViewById(id).getVisibility());

		IabHelper.compras.clear();
		ActividadPrincipal otra = Anfitrion.abrir(ActividadPrincipal.class);
		assertTrue(Anfitrion.esperarHasta(() -> !Anuncios.isVersionPagoActivada(otra)
				&& otra.findViewById(R.id.layPublicidadPropia).getVisibility() == View.VISIBLE, 3000));
	}
}
