/*
 * Builds documents through the real editors or direct inserts, opens them from ListaFacturas, and
 * drives RectificacionFactura to check partial payments, delivery-note lines and stock moves.
 * Clients and products are written straight to the database (cliente, producto), while documents
 * are made in AltaFacturas and saved with guardarYSalir, and their ids are read back with MAX(id).
 * abrirLista walks the main menu, the person list and the document list; rectificar long-presses a
 * document to open the rectification editor. Checks read the database through campo and db, each
 * call opening a new DbAdapter.
 */
package com.welrorix.facturacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.ElementoMenu;
import com.welrorix.facturacion.objetos.ItemLista;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
		cliente("Cliente Uno", 0);
		producto("Tornillo", 10f);
		AltaFacturas alta = Anfitrion.abrir(nuevoDocumento(0));
		((EditText) alta.findViewById(R.id.editCantidad)).setText("1");
		alta.findViewById(R.id.botonAnadir).performClick();
		guardarYSalir(alta);
		// MAX(id) is the document just saved, since documents are created one at a time.
		int fac = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));

		ListaFacturas lista = abrirLista(principal, 2);
		ListView docs = (ListView) lista.findViewById(R.id.listaFacturas);
		RectificacionFactura rect = rectificar(lista, fac);
		// The editor's IDFactura extra is the credit note's id; the payments and totals below are
		// checked against it, not against the original invoice.
		int idRect = rect.getIntent().getIntExtra("IDFactura", 0);

		((EditText) rect.findViewById(R.id.editCantidad)).setText("3");
		// Adding 3 units as replacement goods makes the credit note owe money; the stored Total
		// later reads 20, which matches 3 units at 10 less the original unit at 10.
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
		// Each stored payment carries a receipt PDF written to disk.
		assertTrue(new File(c.getString(2)).exists());
		c.close();
		assertEquals(20f, Float.parseFloat(campo("SELECT Total FROM Facturas WHERE id=" + idRect)), 0.001);
		// The document stays unpaid because its payment has not been ticked yet.
		assertEquals("0", campo("SELECT Pagada FROM Facturas WHERE id=" + idRect));

		// Returning the editor's result makes the list reload, so the test waits for layCargando
		// to hide before looking up the row.
		Anfitrion.devolver(lista, rect);
		assertTrue(Anfitrion.esperarHasta(() -> lista.findViewById(R.id.layCargando).getVisibility() == android.view.View.GONE,
				5000));
		shadowOf(docs).performItemClick(posicion(docs, idRect));
		// Tapping the credit note reopens it in RectificacionFactura rather than the plain editor.
		RectificacionFactura otraVez = Anfitrion.siguiente(lista);
		Anfitrion.esperar();
		ListView pagos = (ListView) otraVez.findViewById(R.id.listaPagosParciales);
		// populateItems lays out the rows so that getChildAt(0) exists.
		shadowOf(pagos).populateItems();
		((CheckBox) pagos.getChildAt(0).findViewById(R.id.cb_pagada)).performClick();
		Anfitrion.esperar();
		// Ticking the box stores the payment as paid at once, without saving the editor, and the
		// labels move the 20 from pending to paid.
		assertEquals("1", campo("SELECT pagada FROM PagosParciales WHERE idFactura=" + idRect));
		assertEquals(0f, importe(otraVez, R.id.textMontoPorPagar), 0.001);
		assertEquals(20f, importe(otraVez, R.id.textMontoPagado), 0.001);
	}

	/**
	 * An invoice that carries a delivery note as one line (product code 0) is rectified; in the
	 * editor's line-editing mode, tapping that line loads it into the form and the editor goes on.
	 */
	@Test
	public void editarLineaDeAlbaranEnRectificacion() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno", 0);
		producto("Tornillo", 10f);
		AltaFacturas alta = Anfitrion.abrir(nuevoDocumento(0));
		// radioAlbaran makes this first document a delivery note.
		alta.findViewById(R.id.radioAlbaran).performClick();
		((EditText) alta.findViewById(R.id.editCantidad)).setText("2");
		alta.findViewById(R.id.botonAnadir).performClick();
		guardarYSalir(alta);
		int albaran = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		AltaFacturas factura = Anfitrion.abrir(nuevoDocumento(0));
		factura.findViewById(R.id.btImportarAlbaran).performClick();
		// The import dialog is built asynchronously; the test waits for its botonEnviar before
		// using the list.
		assertTrue(Anfitrion.esperarHasta(() -> ShadowDialog.getLatestDialog().findViewById(R.id.botonEnviar) != null, 5000));
		Dialog elegir = ShadowDialog.getLatestDialog();
		ListView albaranes = (ListView) elegir.findViewById(R.id.listaFacturas);
		// The delivery note is found by matching its row number to the id read back above.
		shadowOf(albaranes).performItemClick(posicion(albaranes, albaran));
		elegir.findViewById(R.id.botonEnviar).performClick();
		guardarYSalir(factura);
		int fac = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));

		RectificacionFactura rect = rectificar(abrirLista(principal, 2), fac);
		((Spinner) rect.findViewById(R.id.spTipoAnadido)).setSelection(1);
		Anfitrion.esperar();
		ListView lineas = (ListView) rect.findViewById(R.id.listaProductos);
		assertEquals(1, lineas.getAdapter().getCount());
		CajonProducto linea = (CajonProducto) lineas.getAdapter().getItem(0);
		// The imported delivery note appears as a single line with product code 0.
		assertEquals(0, linea.getCodigo());
		shadowOf(lineas).performItemClick(0);
		Anfitrion.esperar();
		assertTrue(rect.findViewById(R.id.botonAnadir).isEnabled());
		// The quantity field shows the line's quantity; the comma is replaced so that text with a
		// decimal comma still parses.
		assertEquals(linea.getCantidad(), Float.parseFloat(((EditText) rect.findViewById(R.id.editCantidad)).getText().toString()
				.replace(',', '.')), 0.001);
		// The editor must still be open after the tap.
		assertFalse(rect.isFinishing());
	}

	/**
	 * A purchase order's rectification with stock control on: unticking and ticking "products
	 * received" moves the stock, and leaving without saving puts it back as it was on opening.
	 */
	@Test
	public void recibidosSinGuardarEnRectificacionDeOrden() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		Activity conf = Anfitrion.abrir(ConfiguracionFactura.class);
		((CheckBox) conf.findViewById(R.id.checkBoxInventario)).setChecked(true);
		// Stock control is turned on and saved before any document exists.
		conf.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.esperar();
		cliente("Proveedor Uno", 1);
		producto("Tornillo", 10f);
		// Document type 1 is the order here; it is later opened from menu row 4.
		AltaFacturas orden = Anfitrion.abrir(nuevoDocumento(1));
		((EditText) orden.findViewById(R.id.editCantidad)).setText("3");
		orden.findViewById(R.id.botonAnadir).performClick();
		guardarYSalir(orden);
		int ord = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));

		RectificacionFactura rect = rectificar(abrirLista(principal, 4), ord);
		String stock = "SELECT Inventario FROM Articulos";
		// The baseline is read after the editor opens, so it already includes whatever the saved
		// order did to the stock.
		float alAbrir = Float.parseFloat(campo(stock));
		CheckBox recibidos = (CheckBox) rect.findViewById(R.id.cbProdsRecibidos);
		assertTrue(recibidos.isChecked());
		recibidos.performClick();
		// Two clicks untick and then tick the box again, so the stock must be back at its opening
		// value.
		recibidos.performClick();
		Anfitrion.esperar();
		assertEquals(alAbrir, Float.parseFloat(campo(stock)), 0.001);
		rect.onBackPressed();
		// Back asks about leaving without saving; accepting finishes the editor, and the stock
		// must still equal the opening value.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rect.isFinishing());
		assertEquals(alAbrir, Float.parseFloat(campo(stock)), 0.001);
	}

	private static float importe(Activity a, int id) {
		// The comma is replaced with a point so that an amount shown with a decimal comma parses.
		return Float.parseFloat(((android.widget.TextView) a.findViewById(id)).getText().toString().replace(',', '.'));
	}

	private static SQLiteDatabase db() {
		// Each call opens a new DbAdapter on the application context.
		return new DbAdapter(RuntimeEnvironment.getApplication()).open().getmDb();
	}

	private static String campo(String sql) {
		Cursor c = db().rawQuery(sql, null);
		// Returns null when the query yields no row; callers that parse the value would then
		// throw.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** A client (0) or supplier (1) row with the columns FormularioClienteProv stores. */
	private static void cliente(String nombre, int tipoPersona) {
		ContentValues v = new ContentValues();
		v.put("Idusuario", GestionUsuarios.getIdUsuario(RuntimeEnvironment.getApplication()));
		v.put("Nombre", nombre);
		v.put("NombreComercial", nombre);
		v.put("TipoPersona", tipoPersona);
		// Inserting directly avoids driving FormularioClienteProv; only the columns it stores are
		// set.
		db().insert("Clientes", null, v);
	}

	private static void producto(String nombre, float precio) {
		new DbAdapter(RuntimeEnvironment.getApplication()).open().agregarArticulo(nombre, precio, "P1", 100f,
				GestionUsuarios.getIdUsuario(RuntimeEnvironment.getApplication()), "", 1, 0f, "", false, false, 0, 0, 0, 0);
	}

	private static Intent nuevoDocumento(int tipoDocumento) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AltaFacturas.class);
		i.putExtra("nroFactura", 0);
		i.putExtra("nroPresupuesto", 0);
		i.putExtra("TipoDocumento", tipoDocumento);
		return i;
	}

	private static void guardarYSalir(Activity editor) {
		// Waits first so pending loads finish; the positive press confirms the save, and finishing
		// within 10 seconds marks success.
		Anfitrion.esperar();
		editor.findViewById(R.id.imagenGenerar).performClick();
		Anfitrion.esperar();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(editor::isFinishing, 10000));
	}

	/** A main-menu documents row (2 invoices, 4 orders), the person, and its documents in ListaFacturas. */
	private static ListaFacturas abrirLista(ActividadPrincipal principal, int fila) {
		ListView menu = principal.getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((ElementoMenu) menu.getAdapter().getItem(i)).getId() == fila)
				shadowOf(menu).performItemClick(i);
		Activity personas = Anfitrion.siguiente(principal);
		// Position 0 is the first person, the only one that each test creates.
		shadowOf((ListView) personas.findViewById(R.id.listaPersonas)).performItemClick(0);
		ListaFacturas lista = Anfitrion.siguiente(personas);
		assertTrue(Anfitrion.esperarHasta(() -> lista.findViewById(R.id.layCargando).getVisibility() == android.view.View.GONE,
				5000));
		return lista;
	}

	/** Long-press on the document, "rectify", confirmed: the editor opened on the credit note. */
	private static RectificacionFactura rectificar(ListaFacturas lista, int id) {
		ListView docs = (ListView) lista.findViewById(R.id.listaFacturas);
		// The long-press listener is called directly with a null view.
		docs.getOnItemLongClickListener().onItemLongClick(docs, null, posicion(docs, id), 0);
		// Item 1 of the options dialog is rectify; the positive press confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		RectificacionFactura rect = Anfitrion.siguiente(lista);
		Anfitrion.esperar();
		return rect;
	}

	private static int posicion(ListView lv, int numero) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((ItemLista) lv.getAdapter().getItem(i)).getNumero() == numero)
				return i;
		// Returns -1 when no row has that number.
		return -1;
	}
}
