/*
 * Robolectric tests that drive the document screens by clicking through them as a user would, then
 * check the outcome in the SQLite tables, the "PreferenciasFactura" counters, toasts and the
 * intents started. Each test begins with Anfitrion.primeraEjecucion(), then seeds clients and
 * products straight into the database. It creates documents through the AltaFacturas editor with
 * crearDocumento and opens ListaFacturas through the main menu and the person list with
 * abrirLista. From there it works a document's long-press menu by item index. Where stock is
 * checked, controlInventario must run before products and documents exist.
 */
package com.welrorix.facturacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The document list (ListaFacturas) and the ways documents are made from other documents. */
@RunWith(RobolectricTestRunner.class)
public class DocumentosListaTest {

	/**
	 * Import from the editor, and stock control on import: the supplier's order file picked, its client
	 * found by tax id, the product in stock loaded (and taken from stock), the one short of stock left
	 * out and reported.
	 */
	@Test
	public void importarOrdenDesdeEditor() throws Exception {
		Anfitrion.primeraEjecucion();
		controlInventario();
		cliente("Cliente Uno");
		int sur = persona("Ferreteria Sur", 0, "B999");
		int tornillo = producto("Tornillo", 10f, 100f);
		int tuerca = producto("Tuerca", 1f, 2f);
		File fct = ordenDeCompra();

		// TipoDocumento 0 with both numbers 0 opens an empty new document in the editor.
		AltaFacturas alta = Anfitrion.abrir(nuevoDoc(0));
		alta.findViewById(R.id.btImportarListado).performClick();
		ImportarOrdenCompra importar = Anfitrion.siguiente(alta);
		// The import screen opens a system file picker for any MIME type; the result is fed back
		// by hand as the .fct file's URI.
		Intent selector = shadowOf(importar).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, selector.getAction());
		assertEquals("*/*", selector.getType());
		shadowOf(importar).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(fct)));
		// The file is read in the background, so the test polls up to 5 s until accepting is
		// possible.
		assertTrue(Anfitrion.esperarHasta(() -> importar.findViewById(R.id.btnAceptar).isEnabled(), 5000));
		// Both order lines are listed before any stock check; the shortfall only shows once
		// accepted.
		assertEquals(2, ((ListView) importar.findViewById(R.id.listaProds)).getAdapter().getCount());
		importar.findViewById(R.id.btnAceptar).performClick();
		Anfitrion.devolver(alta, importar);

		// The latest dialog is the import summary; the product that could not be loaded is named
		// in its result text.
		String aviso = ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
				.findViewById(R.id.TextViewResultado)).getText().toString();
		assertTrue(aviso, aviso.contains("Tuerca"));
		// Tornillo: 100 − 4 = 96 taken on import. Tuerca asks 5 with only 2 in stock, so nothing
		// is taken and it stays 2.
		assertEquals(96f, num("SELECT Inventario FROM Articulos WHERE Id=" + tornillo), 0.001);
		assertEquals(2f, num("SELECT Inventario FROM Articulos WHERE Id=" + tuerca), 0.001);
		guardarYSalir(alta);
		int fac = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		// Cliente Uno has tax id B123, so matching the file's B999 picks Ferreteria Sur as the
		// client.
		assertEquals(String.valueOf(sur), campo("SELECT Cliente FROM Facturas WHERE id=" + fac));
		// Only the Tornillo line was stored, with quantity 4.
		assertEquals(tornillo + "|4.0", campo("SELECT CodigoArticulo || '|' || Cantidad FROM ArticulosPorFactura WHERE NumeroFactura="
				+ fac));
		assertEquals("1", campo("SELECT COUNT(*) FROM ArticulosPorFactura WHERE NumeroFactura=" + fac));
	}

	/** Import "externo": another app opens the .fct file; the import starts a new invoice with its lines. */
	@Test
	public void importarOrdenExterna() throws Exception {
		Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		int sur = persona("Ferreteria Sur", 0, "B999");
		int tornillo = producto("Tornillo", 10f, 100f);
		producto("Tuerca", 1f, 2f);
		Intent ver = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(ordenDeCompra()));
		// The view intent is aimed explicitly at the import activity, as if another app had opened
		// the file with it.
		ver.setClass(RuntimeEnvironment.getApplication(), ImportarOrdenCompra.class);

		ImportarOrdenCompra importar = Anfitrion.abrir(ver);
		assertTrue(Anfitrion.esperarHasta(() -> importar.findViewById(R.id.btnAceptar).isEnabled(), 5000));
		importar.findViewById(R.id.btnAceptar).performClick();
		// Accepting finishes the import screen and starts the editor as its next activity.
		assertTrue(importar.isFinishing());
		AltaFacturas alta = Anfitrion.siguiente(importar);
		// Lets the editor load the imported client and lines before saving.
		Anfitrion.esperar();
		guardarYSalir(alta);
		int fac = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		assertEquals(String.valueOf(sur), campo("SELECT Cliente FROM Facturas WHERE id=" + fac));
		assertEquals("2", campo("SELECT COUNT(*) FROM ArticulosPorFactura WHERE NumeroFactura=" + fac));
		// The query is not limited to one invoice; it works because this is the only invoice with
		// lines.
		assertEquals(4f, num("SELECT Cantidad FROM ArticulosPorFactura WHERE CodigoArticulo=" + tornillo), 0.001);
	}

	/** A supplier's purchase-order file as the purchase-order send writes it: [its company, its lines]. */
	private static File ordenDeCompra() throws Exception {
		org.json.JSONObject empresa = new org.json.JSONObject().put("Nombre", "Ferreteria del Sur SL")
				.put("NombreComercial", "").put("ValorNifCif", "B999").put("Ciudad", "Sevilla").put("CodigoPostal", "41001")
				.put("Direccion", "Calle Mayor 1").put("MailCli", "sur@example.com").put("Pais", "ES").put("TelefonoCli", "")
				.put("Estado", "");
		org.json.JSONArray lineas = new org.json.JSONArray()
				.put(new org.json.JSONObject().put("Codigo", "Tor").put("Descripcion", "Tornillo").put("Categoria", "-")
						.put("CodigoBarra", "").put("Cantidad", "4"))
				.put(new org.json.JSONObject().put("Codigo", "Tue").put("Descripcion", "Tuerca").put("Categoria", "-")
						.put("CodigoBarra", "").put("Cantidad", "5"));
		File fct = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Orden 7.fct");
		java.nio.file.Files.write(fct.toPath(), new org.json.JSONArray().put(empresa).put(lineas).toString()
				.getBytes("UTF-8"));
		return fct;
	}

	/**
	 * Lines pulled from an earlier invoice and a delivery note pulled in as one "Albarán N" line;
	 * the invoiced delivery note can then no longer be deleted.
	 */
	@Test
	public void importarLineasDeDocumentos() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		int prod = producto("Tornillo", 10f, 100f);
		// An invoice of 3 × 10 = 30 and a delivery note of 2 × 10 = 20, both for the first client.
		int anterior = crearDocumento(0, R.id.radioFactura, "3");
		int albaran = crearDocumento(0, R.id.radioAlbaran, "2");

		AltaFacturas alta = Anfitrion.abrir(nuevoDoc(0));
		alta.findViewById(R.id.btImportarFac).performClick();
		// The earlier invoice's lines are copied in one by one.
		elegirEnDialogo(anterior);
		alta.findViewById(R.id.btImportarAlbaran).performClick();
		// The delivery note arrives as a single line rather than its own product lines.
		elegirEnDialogo(albaran);
		// Once lines are imported from documents, the client and the delivery-note type can no
		// longer be changed.
		assertFalse(alta.findViewById(R.id.spinnerCliente).isEnabled());
		assertFalse(alta.findViewById(R.id.radioAlbaran).isEnabled());
		guardarYSalir(alta);
		int fac = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		// The product line is the one copied from the earlier invoice: quantity 3.
		assertEquals(3f, num("SELECT Cantidad FROM ArticulosPorFactura WHERE NumeroFactura=" + fac + " AND CodigoArticulo="
				+ prod), 0.001);
		// The delivery note's line has its IdAux set to the note's id and carries the note's
		// total, 20, as its unit price.
		assertEquals(20f, num("SELECT PrecioUnitario FROM ArticulosPorFactura WHERE NumeroFactura=" + fac + " AND IdAux="
				+ albaran), 0.001);
		// 30 from the copied lines plus 20 from the delivery note gives 50.
		assertEquals(50f, num("SELECT Total FROM Facturas WHERE id=" + fac), 0.001);

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		// Item 0 of the long-press menu is deletion. Confirming it still leaves the invoiced
		// delivery note's row in place.
		menuDocumento(lista, albaran, 0);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", campo("SELECT COUNT(*) FROM Facturas WHERE id=" + albaran));
	}

	/**
	 * Stock control in the editor: a line takes its stock when added, more than the stock is refused,
	 * leaving with back gives it back, saving keeps it taken.
	 */
	@Test
	public void controlDeInventarioEnEditor() {
		Anfitrion.primeraEjecucion();
		controlInventario();
		cliente("Cliente Uno");
		int prod = producto("Tornillo", 10f, 5f);
		String stock = "SELECT Inventario FROM Articulos WHERE Id=" + prod;

		AltaFacturas alta = Anfitrion.abrir(nuevoDoc(0));
		anadir(alta, "3");
		// 5 − 3 = 2 left.
		assertEquals(2f, num(stock), 0.001);
		// 4 is more than the 2 left, so the line is refused: stock stays 2 and the list keeps one
		// line.
		anadir(alta, "4");
		assertEquals(2f, num(stock), 0.001);
		assertEquals(1, ((ListView) alta.findViewById(R.id.listaProductos)).getAdapter().getCount());
		// Dismisses the dialog the refused line raised.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// Leaving with back asks for confirmation; confirming hands the 3 back, so stock returns
		// to 5.
		alta.onBackPressed();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alta.isFinishing());
		assertEquals(5f, num(stock), 0.001);

		// Saved this time, so the 3 stays taken: 5 − 3 = 2.
		crearDocumento(0, R.id.radioFactura, "3");
		assertEquals(2f, num(stock), 0.001);
	}

	/** Ticks the document in the document-picking dialog on screen and accepts it. */
	private static void elegirEnDialogo(int idFactura) {
		// The dialog fills in the background; the test waits until its send button exists before
		// reading the list.
		assertTrue(Anfitrion.esperarHasta(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog()
				.findViewById(R.id.botonEnviar) != null, 5000));
		android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView lv = (ListView) dialogo.findViewById(R.id.listaFacturas);
		// Ticks the row whose ItemLista number is the document id.
		shadowOf(lv).performItemClick(posicion(lv, idFactura));
		dialogo.findViewById(R.id.botonEnviar).performClick();
		Anfitrion.esperar();
	}

	/**
	 * Deletion and the counter rule: deleting the last invoice, delivery note or budget hands its number
	 * back to its own counter; deleting an earlier one leaves a gap.
	 */
	@Test
	public void eliminarDocumento() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		int cli = cliente("Cliente Uno");
		producto("Tornillo", 10f, 100f);
		int fac1 = crearDocumento(0, R.id.radioFactura, "1");
		int fac2 = crearDocumento(0, R.id.radioFactura, "1");
		int albaran = crearDocumento(0, R.id.radioAlbaran, "1");
		int presupuesto = crearDocumento(0, R.id.radioPresupuesto, "1");
		String pdf = campo("SELECT Pdf FROM Facturas WHERE id=" + fac1);
		// Saving an invoice writes its PDF, and the row keeps that file's path.
		assertTrue(new File(pdf).exists());
		assertEquals(3, prefs().getInt("numFacInicial", 0));
		assertEquals(2, prefs().getInt("numAlbaranIni", 0));
		assertEquals(2, prefs().getInt("numPreInicial", 0));

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		// fac1 is not the last invoice. Its row, its lines and its PDF go, but the counter stays
		// at 3, leaving a gap.
		eliminar(lista, fac1);
		assertEquals("0", campo("SELECT COUNT(*) FROM Facturas WHERE id=" + fac1));
		assertEquals("0", campo("SELECT COUNT(*) FROM ArticulosPorFactura WHERE NumeroFactura=" + fac1));
		assertFalse(new File(pdf).exists());
		assertEquals(3, prefs().getInt("numFacInicial", 0));
		// fac2 held the last number, so the counter steps back from 3 to 2. It does not fall
		// further, even though fac1 is gone.
		eliminar(lista, fac2);
		assertEquals(2, prefs().getInt("numFacInicial", 0));
		// Deleting the delivery note moves only the delivery-note counter, 2 → 1; the invoice
		// counter stays at 2.
		eliminar(lista, albaran);
		assertEquals(1, prefs().getInt("numAlbaranIni", 0));
		assertEquals(2, prefs().getInt("numFacInicial", 0));
		eliminar(lista, presupuesto);
		assertEquals(1, prefs().getInt("numPreInicial", 0));
		assertEquals("0", campo("SELECT COUNT(*) FROM Facturas"));
	}

	/**
	 * Rectification and its rule: a credit note with the next number, the amounts and lines
	 * negated, linked to the original, and the stock taken by the original put back.
	 */
	@Test
	public void rectificarDocumento() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		controlInventario();
		int cli = cliente("Cliente Uno");
		int prod = producto("Tornillo", 10f, 100f);
		int fac = crearDocumento(0, R.id.radioFactura, "2");
		assertEquals(98.0f, num("SELECT Inventario FROM Articulos WHERE Id=" + prod), 0.001);
		// Sets withholding, surcharge and discount straight in the table so their negation can be
		// checked on the credit note.
		db().execSQL("UPDATE Facturas SET Retencion=3, Equivalencia=1.04, Descuento=2 WHERE id=" + fac);

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		menuDocumento(lista, fac, 1);
		java.util.List<android.app.Dialog> dialogos = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		// The confirmation is now the latest dialog, so the long-press menu is the one before it;
		// its item 1 reads "Rectificar".
		assertEquals("Rectificar", shadowOf((AlertDialog) dialogos.get(dialogos.size() - 2)).getItems()[1].toString());
		String pregunta = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(pregunta, pregunta.contains("factura rectificativa que anula"));
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// The credit note is the newest row. It takes invoice number 2, the one after the
		// original's 1, so the counter moves to 3.
		int rect = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		Cursor c = db().rawQuery("SELECT Numero, Tipo, Total, IdFacRectificada, Descripcion, Cliente, Retencion, Equivalencia,"
				+ " Descuento FROM Facturas WHERE id=" + rect, null);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(0));
		assertEquals(1, c.getInt(1));
		// The original total 20 is negated to −20, and its id is stored in IdFacRectificada.
		assertEquals(-20f, c.getFloat(2), 0.001);
		assertEquals(fac, c.getInt(3));
		assertTrue(c.getString(4).startsWith("(Devoluci"));
		assertEquals(cli, c.getInt(5));
		// Retencion 3, Equivalencia 1.04 and Descuento 2 come back as −3, −1.04 and −2.
		assertEquals(-3f, c.getFloat(6), 0.001);
		assertEquals(-1.04f, c.getFloat(7), 0.001);
		assertEquals(-2f, c.getFloat(8), 0.001);
		c.close();
		// The line quantity is negated: 2 becomes −2. The 2 taken by the original go back to
		// stock: 98 + 2 = 100.
		assertEquals(-2.0f, num("SELECT Cantidad FROM ArticulosPorFactura WHERE NumeroFactura=" + rect), 0.001);
		assertEquals(100.0f, num("SELECT Inventario FROM Articulos WHERE Id=" + prod), 0.001);
		assertEquals(3, prefs().getInt("numFacInicial", 0));
		// The credit note then opens in RectificacionFactura, given its id and its number 2.
		Intent editor = shadowOf(lista).getNextStartedActivity();
		assertEquals(RectificacionFactura.class.getName(), editor.getComponent().getClassName());
		assertEquals(rect, editor.getIntExtra("IDFactura", 0));
		assertEquals(2, editor.getIntExtra("nroFactura", 0));

		int presupuesto = crearDocumento(0, R.id.radioPresupuesto, "1");
		lista = abrirLista(principal, MENU_FACTURAS);
		menuDocumento(lista, presupuesto, 1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// A budget is refused with a toast after confirming, and no row is added: the newest id is
		// still the budget's.
		assertEquals("Los presupuestos no se pueden rectificar.", ShadowToast.getTextOfLatestToast());
		assertEquals(presupuesto, Integer.parseInt(campo("SELECT MAX(id) FROM Facturas")));
	}

	/** A copy with the next number and the same lines, opened in the editor. */
	@Test
	public void duplicarDocumento() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		producto("Tornillo", 10f, 100f);
		// An invoice of 3 × 10 = 30 numbered 1, and a delivery note numbered 1.
		int fac = crearDocumento(0, R.id.radioFactura, "3");
		int albaran = crearDocumento(0, R.id.radioAlbaran, "1");

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		// Item 2 of the long-press menu duplicates the document once confirmed.
		menuDocumento(lista, fac, 2);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		int copia = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		assertTrue(copia != fac);
		// The copy takes the next invoice number, 2, moving the counter to 3. It keeps the total
		// 30 and the line quantity 3.
		assertEquals("2", campo("SELECT Numero FROM Facturas WHERE id=" + copia));
		assertEquals(30.0f, num("SELECT Total FROM Facturas WHERE id=" + copia), 0.001);
		assertEquals(3.0f, num("SELECT Cantidad FROM ArticulosPorFactura WHERE NumeroFactura=" + copia), 0.001);
		assertEquals(3, prefs().getInt("numFacInicial", 0));
		Intent editor = shadowOf(lista).getNextStartedActivity();
		assertEquals(AltaFacturas.class.getName(), editor.getComponent().getClassName());
		assertEquals(copia, editor.getIntExtra("IDFactura", 0));

		// The delivery note's copy takes delivery-note number 2, moving only that counter to 3;
		// the invoice counter stays at 3.
		menuDocumento(lista, albaran, 2);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		int copiaAlbaran = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		assertEquals("2", campo("SELECT Numero FROM Facturas WHERE id=" + copiaAlbaran));
		assertEquals(3, prefs().getInt("numAlbaranIni", 0));
		assertEquals(3, prefs().getInt("numFacInicial", 0));
		assertEquals(2, shadowOf(lista).getNextStartedActivity().getIntExtra("nroFactura", 0));
	}

	/** The editor opens filled with the document's client and lines; only saving stores a new one. */
	@Test
	public void copiarDatosEnNuevoDocumento() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		int cli2 = cliente("Otro Cliente");
		producto("Tornillo", 10f, 100f);
		int fac = crearDocumento(0, R.id.radioFactura, "4");
		db().execSQL("UPDATE Facturas SET Cliente=" + cli2 + ", Descripcion='Obra norte' WHERE id=" + fac);

		// Passing cli2 selects that client's row in the person list, so its documents are shown.
		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS, cli2);
		// Item 4 opens the editor with the document's id in "idImport" instead of creating a row.
		menuDocumento(lista, fac, 4);
		AltaFacturas alta = Anfitrion.siguiente(lista);
		assertEquals(fac, alta.getIntent().getIntExtra("idImport", 0));
		Anfitrion.esperar();
		// Nothing is stored on opening; only the original row exists until the editor saves.
		assertEquals("1", campo("SELECT COUNT(*) FROM Facturas"));
		guardarYSalir(alta);
		int nueva = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		// The saved copy gets the next invoice number, 2. It keeps the client, the description and
		// the quantity 4 set on the original.
		assertEquals("2", campo("SELECT Numero FROM Facturas WHERE id=" + nueva));
		assertEquals(String.valueOf(cli2), campo("SELECT Cliente FROM Facturas WHERE id=" + nueva));
		assertEquals("Obra norte", campo("SELECT Descripcion FROM Facturas WHERE id=" + nueva));
		assertEquals(4.0f, num("SELECT Cantidad FROM ArticulosPorFactura WHERE NumeroFactura=" + nueva), 0.001);
	}

	/** Paid and unpaid toggled from the list; a purchase order marked received adds its stock. */
	@Test
	public void marcarPagadaYRecibida() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		controlInventario();
		cliente("Cliente Uno");
		proveedor("Proveedor Uno");
		int prod = producto("Tornillo", 10f, 100f);
		// The invoice takes 1 of 100, leaving 99.
		int fac = crearDocumento(0, R.id.radioFactura, "1");
		// TipoDocumento 1 opens a purchase order. Its products-received box is cleared, so saving
		// adds nothing to stock and it stays at 99.
		AltaFacturas orden = Anfitrion.abrir(nuevoDoc(1));
		((CheckBox) orden.findViewById(R.id.cbProdsRecibidos)).setChecked(false);
		anadir(orden, "5");
		guardarYSalir(orden);
		int ord = Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
		assertEquals("0", campo("SELECT ProdsRecibidos FROM Facturas WHERE id=" + ord));
		assertEquals(99.0f, num("SELECT Inventario FROM Articulos WHERE Id=" + prod), 0.001);

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		// Item 3 toggles Pagada: the first press sets it to 1, the second back to 0. The list
		// reloads in between and must finish before the row is pressed again.
		menuDocumento(lista, fac, 3);
		assertEquals("1", campo("SELECT Pagada FROM Facturas WHERE id=" + fac));
		esperarLista(lista);
		menuDocumento(lista, fac, 3);
		assertEquals("0", campo("SELECT Pagada FROM Facturas WHERE id=" + fac));

		ListaFacturas ordenes = abrirLista(principal, MENU_ORDENES);
		// On the order list item 3 marks the order received, which adds its 5 to stock: 99 + 5 =
		// 104.
		menuDocumento(ordenes, ord, 3);
		assertEquals("1", campo("SELECT ProdsRecibidos FROM Facturas WHERE id=" + ord));
		assertEquals(104.0f, num("SELECT Inventario FROM Articulos WHERE Id=" + prod), 0.001);
	}

	/** A filter that matches none of the client's documents leaves the list open and empty. */
	@Test
	public void filtroSinResultados() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		producto("Tornillo", 10f, 100f);
		// The one invoice totals 2 × 10 = 20, outside the 1000–2000 range set below.
		crearDocumento(0, R.id.radioFactura, "2");

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		lista.findViewById(R.id.imagenFiltrar).performClick();
		android.app.Dialog filtro = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((CheckBox) filtro.findViewById(R.id.cbImporte)).setChecked(true);
		((EditText) filtro.findViewById(R.id.editImporteDesde)).setText("1000");
		((EditText) filtro.findViewById(R.id.editImporteHasta)).setText("2000");
		filtro.findViewById(R.id.botonAceptar).performClick();
		esperarLista(lista);
		assertFalse(lista.isFinishing());
		// With no matching document the list stays open and no adapter is set at all.
		assertNull(((ListView) lista.findViewById(R.id.listaFacturas)).getAdapter());
	}

	/** The client's documents with their products in an .xls, offered to a spreadsheet viewer. */
	@Test
	public void exportarListaExcel() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		producto("Tornillo", 10f, 100f);
		crearDocumento(0, R.id.radioFactura, "2");
		// Invoice of 20 and budget of 5 × 10 = 50; the 50 must appear among the cells.
		crearDocumento(0, R.id.radioPresupuesto, "5");

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		lista.findViewById(R.id.imagenExcel).performClick();
		AlertDialog opciones = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(opciones).clickOnItem(0);
		// Waits for a new alert dialog that is not the progress dialog shown while the file is
		// built. That dialog's positive button then offers the file to a viewer.
		assertTrue(Anfitrion.esperarHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != opciones
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000));
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		Intent ver = shadowOf(lista).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ver.getAction());
		assertEquals("application/vnd.ms-excel", ver.getType());
		String celdas = celdas(archivo(ver.getData()));
		assertTrue(celdas, celdas.contains("Cliente Uno"));
		assertTrue(celdas, celdas.contains("Tornillo"));
		assertTrue(celdas, celdas.contains("50"));
	}

	/** All the client's PDFs zipped and mailed to the client, then a selection of them; both mark them sent. */
	@Test
	public void enviarZipDelCliente() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		producto("Tornillo", 10f, 100f);
		int fac1 = crearDocumento(0, R.id.radioFactura, "1");
		int fac2 = crearDocumento(0, R.id.radioFactura, "2");

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		lista.findViewById(R.id.imagenMail).performClick();
		// Row 1 of the pop-up mails every PDF of the client, addressed to the client's mail, and
		// marks each as sent: Enviado adds up to 2.
		opcionMenuEmergente(1);
		Intent correo = correo(lista);
		assertEquals("cliente@example.com", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(java.util.Arrays.asList("F1.pdf", "F2.pdf"), entradasZip(correo));
		assertEquals("2", campo("SELECT SUM(Enviado) FROM Facturas"));

		// Clears the sent flags so the second send's marking can be seen on its own.
		db().execSQL("UPDATE Facturas SET Enviado=0");
		esperarLista(lista);
		lista.findViewById(R.id.imagenMail).performClick();
		// Row 2 opens a picker of the client's documents; only fac2 is ticked, so only F2.pdf is
		// zipped and only fac2 is marked sent.
		opcionMenuEmergente(2);
		android.app.Dialog seleccion = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Anfitrion.esperar();
		ListView facturas = (ListView) seleccion.findViewById(R.id.listaFacturas);
		shadowOf(facturas).performItemClick(posicion(facturas, fac2));
		seleccion.findViewById(R.id.botonEnviar).performClick();
		assertTrue(Anfitrion.esperarHasta(() -> shadowOf(lista).peekNextStartedActivity() != null, 5000));
		correo = correo(lista);
		assertEquals(java.util.Arrays.asList("F2.pdf"), entradasZip(correo));
		assertEquals("0", campo("SELECT Enviado FROM Facturas WHERE id=" + fac1));
		assertEquals("1", campo("SELECT Enviado FROM Facturas WHERE id=" + fac2));
	}

	/** The zip send for a client whose name is shorter than the four letters its folder takes. */
	@Test
	public void enviarZipDeClienteNombreCorto() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Ana");
		producto("Tornillo", 10f, 100f);
		crearDocumento(0, R.id.radioFactura, "1");

		ListaFacturas lista = abrirLista(principal, MENU_FACTURAS);
		lista.findViewById(R.id.imagenMail).performClick();
		opcionMenuEmergente(1);
		assertEquals(java.util.Arrays.asList("F1.pdf"), entradasZip(correo(lista)));
	}

	/** From the expense-control menu, a document goes to a list of the companion app with its amount. */
	@Test
	public void mandarAControlDeGastos() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		cliente("Cliente Uno");
		producto("Tornillo", 10f, 100f);
		int fac = crearDocumento(0, R.id.radioFactura, "3");
		android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
		app.packageName = "es.proyecto.interes.gastossincro";
		// Registering the package makes the package manager report the companion app as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		// Serves the companion's lists from ListasDeGastos under the companion's authority.
		org.robolectric.Robolectric.setupContentProvider(ListasDeGastos.class, "es.proyecto.interes.gastossincro.db");

		// Clicks the main-menu row whose ElementoMenu id is 9, matched by id rather than position.
		for (int i = 0; i < principal.getListView().getAdapter().getCount(); i++)
			if (((ElementoMenu) principal.getListView().getAdapter().getItem(i)).getId() == 9)
				shadowOf(principal.getListView()).performItemClick(i);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		Activity personas = Anfitrion.siguiente(principal);
		shadowOf((ListView) personas.findViewById(R.id.listaPersonas)).performItemClick(0);
		ListaFacturas lista = Anfitrion.siguiente(personas);
		esperarLista(lista);
		ListView docs = (ListView) lista.findViewById(R.id.listaFacturas);
		shadowOf(docs).performItemClick(posicion(docs, fac));
		Activity gastos = Anfitrion.siguiente(lista);
		assertEquals(fac, gastos.getIntent().getIntExtra("IDFactura", 0));
		ListView listas = (ListView) gastos.findViewById(R.id.listasGastos);
		// The row numbered 7 is the provider's first list. Picking it sends the invoice to the
		// companion's MainActivity with list id 7, the total 3 × 10 = 30, the document's
		// description and its PDF path.
		shadowOf(listas).performItemClick(posicion(listas, 7));
		Intent envio = shadowOf(gastos).getNextStartedActivity();
		assertEquals("es.proyecto.interes.gastossincro", envio.getComponent().getPackageName());
		assertEquals("es.proyecto.interes.gastossincro.MainActivity", envio.getComponent().getClassName());
		assertEquals(7L, envio.getLongExtra("idlista", 0));
		assertEquals(30.0, envio.getDoubleExtra("montoFactura", 0), 0.001);
		assertEquals(1, envio.getIntExtra("recibimosgasto", 0));
		assertTrue(envio.getStringExtra("descripcionFactura").contains("-1:Cliente Uno"));
		assertEquals(campo("SELECT Pdf FROM Facturas WHERE id=" + fac), envio.getStringExtra("rutafact"));
	}

	/** The companion app's lists, as its content provider answers them. */
	public static class ListasDeGastos extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(android.net.Uri uri, String[] columnas, String sel, String[] args, String orden) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(columnas);
			c.addRow(new Object[] {7, "Obra norte", 500.0, 0});
			c.addRow(new Object[] {9, "Oficina", 100.0, 0});
			return c;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Item 0 of the long-press menu, confirmed, then waits for the list to reload so the next
	 * lookup sees the new rows.
	 */
	private static void eliminar(ListaFacturas lista, int id) {
		menuDocumento(lista, id, 0);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		esperarLista(lista);
	}

	// ---------------------------------------------------------------- helpers

	private static SQLiteDatabase db() {
		return new DbAdapter(RuntimeEnvironment.getApplication()).open().getmDb();
	}

	/**
	 * Returns the first column of the first row as text, or null when there is no row. An
	 * aggregate such as MAX on an empty table still gives one row, whose NULL comes back as null.
	 */
	private static String campo(String sql) {
		Cursor c = db().rawQuery(sql, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/**
	 * Parses campo's text, so a query with no value throws rather than returning 0.
	 */
	private static float num(String sql) {
		return Float.parseFloat(campo(sql));
	}

	private static android.content.SharedPreferences prefs() {
		// The preferences file holding the document counters and the stock-control switch; mode 0
		// is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PreferenciasFactura", 0);
	}

	private static int usuario() {
		return GestionUsuarios.getIdUsuario(RuntimeEnvironment.getApplication());
	}

	/**
	 * Clients have TipoPersona 0 and suppliers 1, both with tax id B123.
	 */
	private static int cliente(String nombre) {
		return persona(nombre, 0, "B123");
	}

	private static int proveedor(String nombre) {
		return persona(nombre, 1, "B123");
	}

	/** A client or supplier row with the columns FormularioClienteProv stores. */
	private static int persona(String nombre, int tipoPersona, String nif) {
		ContentValues v = new ContentValues();
		v.put("Idusuario", usuario());
		v.put("Nombre", nombre);
		v.put("NombreComercial", nombre);
		v.put("MailCli", "cliente@example.com");
		v.put("ValorNifCif", nif);
		v.put("TipoPersona", tipoPersona);
		return (int) db().insert("Clientes", null, v);
	}

	/**
	 * The product code is the name's first three letters, so "Tornillo" becomes "Tor"; a name
	 * under three letters would throw. The price's half is passed in the slot after the 1.
	 */
	private static int producto(String nombre, float precio, float stock) {
		return new DbAdapter(RuntimeEnvironment.getApplication()).open().agregarArticulo(nombre, precio, nombre.substring(0, 3),
				stock, usuario(), "", 1, precio / 2, "", false, false, 0, 0, 0, 0);
	}

	private static Intent nuevoDoc(int tipoDocumento) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AltaFacturas.class);
		i.putExtra("nroFactura", 0);
		i.putExtra("nroPresupuesto", 0);
		i.putExtra("TipoDocumento", tipoDocumento);
		return i;
	}

	/** Adds the selected product in the quantity given and closes the editor saving. */
	private static int crearDocumento(int tipoDocumento, int radio, String cantidad) {
		AltaFacturas alta = Anfitrion.abrir(nuevoDoc(tipoDocumento));
		alta.findViewById(radio).performClick();
		anadir(alta, cantidad);
		guardarYSalir(alta);
		return Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
	}

	/** Stock control switched on in the invoice settings, as the user does. */
	private static void controlInventario() {
		// Goes through the settings screen and its save button, then checks that
		// "controlInventario" is set.
		Activity conf = Anfitrion.abrir(ConfiguracionFactura.class);
		((CheckBox) conf.findViewById(R.id.checkBoxInventario)).setChecked(true);
		conf.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.esperar();
		assertTrue(prefs().getBoolean("controlInventario", false));
	}

	/**
	 * Types the quantity and presses add for the editor's current product, then lets the work it
	 * started finish.
	 */
	private static void anadir(Activity editor, String cantidad) {
		((EditText) editor.findViewById(R.id.editCantidad)).setText(cantidad);
		editor.findViewById(R.id.botonAnadir).performClick();
		Anfitrion.esperar();
	}

	/**
	 * Presses generate, confirms the dialog that follows, and allows up to 10 s for the editor to
	 * finish.
	 */
	private static void guardarYSalir(Activity editor) {
		editor.findViewById(R.id.imagenGenerar).performClick();
		Anfitrion.esperar();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(editor::isFinishing, 10000));
	}

	/**
	 * ElementoMenu ids of the main-menu rows for documents and for purchase orders, matched by id,
	 * not position.
	 */
	private static final int MENU_FACTURAS = 2, MENU_ORDENES = 4;

	private static ListaFacturas abrirLista(ActividadPrincipal principal, int fila) {
		// With −1 no row normally matches, so posicion gives −1 and the first person is taken.
		return abrirLista(principal, fila, -1);
	}

	/** A main-menu documents row, the person in ListaPersonas (or the first), and its documents in ListaFacturas. */
	private static ListaFacturas abrirLista(ActividadPrincipal principal, int fila, int persona) {
		// Clicks every main-menu row whose id equals fila, then follows each screen as it starts.
		ListView menu = principal.getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((ElementoMenu) menu.getAdapter().getItem(i)).getId() == fila)
				shadowOf(menu).performItemClick(i);
		Activity personas = Anfitrion.siguiente(principal);
		ListView lp = (ListView) personas.findViewById(R.id.listaPersonas);
		// Math.max turns a missing person (−1) into the first row.
		shadowOf(lp).performItemClick(Math.max(0, posicion(lp, persona)));
		ListaFacturas lista = Anfitrion.siguiente(personas);
		esperarLista(lista);
		return lista;
	}

	private static void esperarLista(ListaFacturas lista) {
		// The loading layout is hidden once the background load has filled the list; waits up to 5
		// s.
		assertTrue(Anfitrion.esperarHasta(() -> lista.findViewById(R.id.layCargando).getVisibility() == android.view.View.GONE,
				5000));
	}

	/** Long-presses the row of the document and picks an item of its menu. */
	private static void menuDocumento(ListaFacturas lista, int idFactura, int item) {
		ListView lv = (ListView) lista.findViewById(R.id.listaFacturas);
		int pos = posicion(lv, idFactura);
		// Calls the long-click listener directly with a null view and the position as id; the menu
		// it raises becomes the latest alert dialog.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		Anfitrion.esperar();
	}

	/** The row of a list of ItemLista whose number (the row's id) is the one given. */
	private static int posicion(ListView lv, int numero) {
		// Assumes every adapter item is an ItemLista. Returns the first matching row, or −1 when
		// none matches.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((ItemLista) lv.getAdapter().getItem(i)).getNumero() == numero)
				return i;
		return -1;
	}

	/** Clicks a row of the pop-up menu on screen (QuickAction). */
	private static void opcionMenuEmergente(int pos) {
		// The pop-up is a PopupWindow whose tracks container holds one child view per option, so
		// pos picks an option by its order.
		android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(pos).performClick();
		Anfitrion.esperar();
	}

	/** The ACTION_SEND inside the chooser the activity started, with its ZIP attached. */
	private static Intent correo(Activity desde) {
		// The send is wrapped in a chooser; the inner intent must be an ACTION_SEND of a zip.
		Intent chooser = shadowOf(desde).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent correo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertEquals("application/zip", correo.getType());
		return correo;
	}

	private static java.util.List<String> entradasZip(Intent correo) throws Exception {
		android.net.Uri zip = correo.getParcelableExtra(Intent.EXTRA_STREAM);
		java.util.List<String> nombres = new java.util.ArrayList<String>();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(archivo(zip)))) {
			// Keeps only each entry's file name, without folders. Sorting makes the comparison
			// independent of entry order.
			for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;)
				nombres.add(new File(e.getName()).getName());
		}
		java.util.Collections.sort(nombres);
		return nombres;
	}

	/** The file a FileProvider URI of the app stands for (root "external" = external storage). */
	private static File archivo(android.net.Uri uri) {
		// A URI whose path is /external/a/b.zip maps to a/b.zip under external storage. Any other
		// authority or root fails the test.
		assertEquals("com.welrorix.facturacion.provider", uri.getAuthority());
		assertEquals("external", uri.getPathSegments().get(0));
		return new File(android.os.Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length()));
	}

	/** Every cell of the workbook's first sheet as text. */
	private static String celdas(File xls) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (org.apache.poi.hssf.usermodel.HSSFWorkbook wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook(
				new java.io.FileInputStream(xls))) {
			// HSSF reads the binary .xls format; each cell's text is followed by '|', so values
			// can be found with contains.
			for (org.apache.poi.ss.usermodel.Row r : wb.getSheetAt(0))
				for (org.apache.poi.ss.usermodel.Cell c : r)
					sb.append(c.toString()).append('|');
		}
		return sb.toString();
	}
}
