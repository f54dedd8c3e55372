package com.welrorix.facturacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.ElementoMenu;
import com.welrorix.facturacion.objetos.ItemLista;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The rectification editor (RectificacionFactura) with partial payments. */
@RunWith(RobolectricTestRunner.class)
public class RectificacionTest {

	/**
	 * A credit note that ends up owing (replacement goods added) takes a payment in the
	 * rectification editor (AdaptadorPagoParcial serving RectificacionFactura); it is stored with its
	 * receipt PDF, and ticking it paid later, in the payment list the editor shows on reopening,
	 * stores it paid and leaves nothing pending.
	 */
	@Test
	public void pagoParcialEnRectificacion() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		producto("Tornillo", 10f);
		AltaFacturas alta = Anfitrion.abrir(nuevaFactura());
		((EditText) alta.findViewById(R.id.editCantidad)).setText("1");
		alta.findViewById(R.id.botonAnadir).performClick();
		guardarYSalir(alta);
		int fac = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));

		ListaFacturas lista = abrirLista(principal);
		ListView docs = (ListView) lista.findViewById(R.id.listaFacturas);
		docs.getOnItemLongClickListener().onItemLongClick(docs, null, posicion(docs, fac), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		RectificacionFactura rect = Anfitrion.siguiente(lista);
		int idRect = rect.getIntent().getIntExtra("IDFactura", 0);
		Anfitrion.esperar();

		((EditText) rect.findViewById(R.id.editCantidad)).setText("3");
		rect.findViewById(R.id.botonAnadir).performClick();
		Anfitrion.esperar();
		((EditText) rect.findViewById(R.id.editMontoPago)).setText("20");
		rect.findViewById(R.id.botonAnadirPago).performClick();
		Anfitrion.esperar();
		assertEquals(1, ((ListView) rect.findViewById(R.id.listaPagosParciales)).getAdapter().getCount());
		guardarYSalir(rect);
		Cursor c = db().rawQuery("SELECT monto, pagada, pdf FROM PagosParciales WHERE idFactura=" + idRect, null);
		assertTrue(c.moveToFirst());
		assertEquals(20f, c.getFloat(0), 0.001);
		assertEquals(0, c.getInt(1));
		assertTrue(new File(c.getString(2)).exists());
		c.close();
		assertEquals(20f, Float.parseFloat(campo("SELECT Total FROM Facturas WHERE id=" + idRect)), 0.001);
		assertEquals("0", campo("SELECT Pagada FROM Facturas WHERE id=" + idRect));

		Anfitrion.devolver(lista, rect);
		assertTrue(Anfitrion.esperarHasta(() -> lista.findViewById(R.id.layCargando).getVisibility() == android.view.View.GONE,
				5000));
		shadowOf(docs).performItemClick(posicion(docs, idRect));
		RectificacionFactura otraVez = Anfitrion.siguiente(lista);
		Anfitrion.esperar();
		ListView pagos = (ListView) otraVez.findViewById(R.id.listaPagosParciales);
		shadowOf(pagos).populateItems();
		((CheckBox) pagos.getChildAt(0).findViewById(R.id.cb_pagada)).performClick();
		Anfitrion.esperar();
		assertEquals("1", campo("SELECT pagada FROM PagosParciales WHERE idFactura=" + idRect));
		assertEquals(0f, importe(otraVez, R.id.textMontoPorPagar), 0.001);
		assertEquals(20f, importe(otraVez, R.id.textMontoPagado), 0.001);
	}

	private static float importe(Activity a, int id) {
		return Float.parseFloat(((android.widget.TextView) a.findViewById(id)).getText().toString().replace(',', '.'));
	}

	private static SQLiteDatabase db() {
		return new DbAdapter(RuntimeEnvironment.getApplication()).open().getmDb();
	}

	private static String campo(String sql) {
		Cursor c = db().rawQuery(sql, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** A client row with the columns FormularioClienteProv stores. */
	private static void cliente(String nombre) {
		ContentValues v = new ContentValues();
		v.put("Idusuario", GestionUsuarios.getIdUsuario(RuntimeEnvironment.getApplication()));
		v.put("Nombre", nombre);
		v.put("NombreComercial", nombre);
		v.put("TipoPersona", 0);
		db().insert("Clientes", null, v);
	}

	private static void producto(String nombre, float precio) {
		new DbAdapter(RuntimeEnvironment.getApplication()).open().agregarArticulo(nombre, precio, "P1", 100f,
				GestionUsuarios.getIdUsuario(RuntimeEnvironment.getApplication()), "", 1, 0f, "", false, false, 0, 0, 0, 0);
	}

	private static Intent nuevaFactura() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AltaFacturas.class);
		i.putExtra("nroFactura", 0);
		i.putExtra("nroPresupuesto", 0);
		i.putExtra("TipoDocumento", 0);
		return i;
	}

	private static void guardarYSalir(Activity editor) {
		Anfitrion.esperar();
		editor.findViewById(R.id.imagenGenerar).performClick();
		Anfitrion.esperar();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(editor::isFinishing, 10000));
	}

	/** Main menu documents row, the client, and its documents in ListaFacturas. */
	private static ListaFacturas abrirLista(ActividadPrincipal principal) {
		ListView menu = principal.getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((ElementoMenu) menu.getAdapter().getItem(i)).getId() == 2)
				shadowOf(menu).performItemClick(i);
		Activity personas = Anfitrion.siguiente(principal);
		shadowOf((ListView) personas.findViewById(R.id.listaPersonas)).performItemClick(0);
		ListaFacturas lista = Anfitrion.siguiente(personas);
		assertTrue(Anfitrion.esperarHasta(() -> lista.findViewById(R.id.layCargando).getVisibility() == android.view.View.GONE,
				5000));
		return lista;
	}

	private static int posicion(ListView lv, int numero) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((ItemLista) lv.getAdapter().getItem(i)).getNumero() == numero)
				return i;
		return -1;
	}
}
