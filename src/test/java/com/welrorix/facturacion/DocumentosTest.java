package com.welrorix.facturacion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Factura;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.ServidorStub;

/**
 * The document editor, AltaFacturas, reached from the main menu, and the rules its
 * documents rest on: totals with discounts, VAT rates, surcharge and retention; each kind's number.
 * Data: VAT 21% and 10%, surcharge 5.2% and 1.4%, retention 15% (set in ConfiguracionFactura);
 * client "Ferreteria Lopez"; products Tornillos (10, cost 6, VAT 21%) and Tuercas (4, cost 2.5, VAT 10%).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentosTest {

	// Main-menu rows (ActividadPrincipal.cargarMenu)
	private static final int ALTA_FAC = 1, MODIF_FACTURA = 2, ALTA_ORDEN = 4;

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	/**
	 * An invoice, a budget and a delivery note, each with lines at two VAT rates,
	 * saved from the editor: the row, its lines and a PDF that holds the number, the client, the
	 * lines and the totals. Each kind takes its own number; a second invoice takes 2.
	 */
	@Test
	public void crearFacturaPresupuestoYAlbaran() throws Exception {
		ActividadPrincipal principal = inicio();
		int[] radios = { R.id.radioFactura, R.id.radioPresupuesto, R.id.radioAlbaran, R.id.radioFactura };
		int[] tipos = { 1, 2, 4, 1 };
		int[] numeros = { 1, 1, 1, 2 };
		String[] titulos = { "FACTURA", "PRESUPUESTO", "ALBARÁN", "FACTURA" };
		int[] etiquetas = { R.string.cabecera_pdf_fac, R.string.cabecera_pdf_pre, R.string.cabecera_pdf_albaran,
				R.string.cabecera_pdf_fac };
		for (int i = 0; i < tipos.length; i++) {
			AltaFacturas alta = nuevo(principal, ALTA_FAC);
			alta.findViewById(radios[i]).performClick();
			anadir(alta, 0, "2");
			anadir(alta, 1, "3");
			int id = guardar(alta);
			assertEquals(tipos[i] + "", campo("SELECT Tipo FROM Facturas WHERE id=" + id));
			assertEquals(numeros[i] + "", campo("SELECT " + (tipos[i] == 2 ? "NumeroPre" : "Numero")
					+ " FROM Facturas WHERE id=" + id));
			assertEquals("2", campo("SELECT COUNT(*) FROM ArticulosPorFactura WHERE NumeroFactura=" + id));
			String pdf = texto(campo("SELECT Pdf FROM Facturas WHERE id=" + id));
			for (String s : new String[] { titulos[i], alta.getString(etiquetas[i]) + " " + numeros[i],
					"Ferreteria Lopez", "T1 Tornillos 2 10.00 12.10 20.00", "T2 Tuercas 3 4.00 4.40 12.00",
					"IVA (21%) 4.20", "IVA (10%) 1.20", "Total (EUR) 37.40" })
				assertTrue(s + " in\n" + pdf, pdf.contains(s));
		}
		SharedPreferences pref = principal.getSharedPreferences("PreferenciasFactura", 0);
		assertEquals(3, pref.getInt("numFacInicial", 0));
		assertEquals(2, pref.getInt("numPreInicial", 0));
		assertEquals(2, pref.getInt("numAlbaranIni", 0));
	}

	/**
	 * The totals rule: a line discount (10%) and a document discount (5%) come off each unit before
	 * VAT; each VAT rate gets its own base; surcharge and retention (15%) apply per line.
	 * Tornillos 2 x (10 - 1 - 0.45) = 17.10, VAT 21% 3.60, surcharge 5.2% 0.88; Tuercas
	 * 3 x (4 - 0.20) = 11.40, VAT 10% 1.14, surcharge 1.4% 0.15; retention 4.27; total 30.00.
	 * With the other calculation type (rounding each line, not each unit): 3.59, 0.89, 0.16, 4.28.
	 */
	@Test
	public void totalesConDescuentosIvasRecargoYRetencion() throws Exception {
		ActividadPrincipal principal = inicio();
		String[][] porTipo = {
				{ "4.27|1.03|1.50|5|15", "IVA (21%) 3.60", "Recargo de equivalencia (5.2%) 0.88",
						"Recargo de equivalencia (1.4%) 0.15", "Retención (15%) -4.27" },
				{ "4.28|1.05|1.50|5|15", "IVA (21%) 3.59", "Recargo de equivalencia (5.2%) 0.89",
						"Recargo de equivalencia (1.4%) 0.16", "Retención (15%) -4.28" } };
		for (int tipo = 0; tipo < 2; tipo++) {
			if (tipo == 1) {
				Activity conf = Anfitrion.abrir(ConfiguracionFactura.class);
				conf.findViewById(R.id.Radiotipocalculo2).performClick();
				conf.findViewById(R.id.botonGuardar).performClick();
				Anfitrion.esperar();
			}
			AltaFacturas alta = nuevo(principal, ALTA_FAC);
			alta.findViewById(R.id.checkBoxRetencion).performClick();
			((EditText) alta.findViewById(R.id.editDescuento)).setText("5");
			((EditText) alta.findViewById(R.id.editDescuentoProd)).setText("10");
			((CheckBox) alta.findViewById(R.id.checkBoxEquiv)).setChecked(true);
			anadir(alta, 0, "2");
			((CheckBox) alta.findViewById(R.id.checkBoxEquiv)).setChecked(true);
			anadir(alta, 1, "3");
			assertEquals("30.00", ((TextView) alta.findViewById(R.id.textTotal)).getText().toString());
			int id = guardar(alta);
			assertEquals(porTipo[tipo][0], campo("SELECT printf('%.2f|%.2f|%.2f|%d|%d', Retencion, Equivalencia,"
					+ " Descuento, PorcDescTot, PorcRet) FROM Facturas WHERE id=" + id));
			assertEquals("21|5.2|10", campo("SELECT printf('%g|%g|%d', Iva, Equivalencia, Descuento)"
					+ " FROM ArticulosPorFactura WHERE NumeroFactura=" + id + " AND CodigoArticulo=1"));
			String pdf = texto(campo("SELECT Pdf FROM Facturas WHERE id=" + id));
			List<String> textos = new ArrayList<String>(Arrays.asList("Descuento de producto -2.00",
					"Descuento de factura -1.50", "Base imponible 17.10", "Base imponible 2 11.40", "IVA (10%) 1.14",
					"Total (EUR) 30.00"));
			textos.addAll(Arrays.asList(porTipo[tipo]).subList(1, 5));
			for (String s : textos)
				assertTrue(s + " in\n" + pdf, pdf.contains(s));
		}
	}

	/**
	 * Each invoice format of ConfiguracionFactura (1-10) writes the document's PDF: A4 for
	 * 1-8, the narrow ticket for 9 and 10; formats 3, 4, 7 and 8 carry no taxes.
	 */
	@Test
	public void cadaFormatoEscribeSuPdf() throws Exception {
		ActividadPrincipal principal = inicio();
		for (int formato = 1; formato <= 10; formato++) {
			impuestos(formato);
			AltaFacturas alta = nuevo(principal, ALTA_FAC);
			anadir(alta, 0, "2");
			anadir(alta, 1, "3");
			int id = guardar(alta);
			File pdf = new File(campo("SELECT Pdf FROM Facturas WHERE id=" + id));
			boolean ticket = formato >= 9, sinImpuestos = formato == 3 || formato == 4 || formato == 7 || formato == 8,
					desglose = !sinImpuestos && formato != 10;
			try (PDDocument d = PDDocument.load(pdf)) {
				String t = new PDFTextStripper().getText(d);
				assertEquals(t, ticket ? 226f : 595f, d.getPage(0).getMediaBox().getWidth(), 0.5f);
				for (String s : new String[] { alta.getString(R.string.cabecera_pdf_fac) + " " + formato,
						"Ferreteria Lopez", "Tornillos", "Tuercas", "Total (EUR) " + (sinImpuestos ? "32.00" : "37.40") })
					assertTrue(formato + ": " + s + " in\n" + t, t.contains(s));
				assertEquals(formato + ":\n" + t, desglose, t.contains("IVA (21%) 4.20"));
			}
		}
	}

	/** A purchase order to a supplier, without prices, saved on leaving; its own counter. */
	@Test
	public void ordenDeCompraAProveedor() throws Exception {
		ActividadPrincipal principal = inicio();
		cliente("Almacenes Ruiz", 1);
		AltaFacturas alta = nuevo(principal, ALTA_ORDEN);
		anadir(alta, 0, "5");
		anadir(alta, 1, "8");
		alta.findViewById(R.id.cbSinPrecio).performClick();
		alta.findViewById(R.id.imagenGenerar).performClick();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(alta::isFinishing, 10000));
		assertEquals("3|1|1|2", campo("SELECT Tipo||'|'||Numero||'|'||OcultarPrecios||'|'||Cliente FROM Facturas"));
		assertEquals(2, alta.getSharedPreferences("PreferenciasOrdenCompra", 0).getInt("numOrdInicial", 0));
		assertEquals(1, alta.getSharedPreferences("PreferenciasFactura", 0).getInt("numFacInicial", 0));
		String pdf = texto(campo("SELECT Pdf FROM Facturas"));
		for (String s : new String[] { "ORDEN DE COMPRA", alta.getString(R.string.cabecera_pdf_orden) + " 1",
				"Almacenes Ruiz", "T1 Tornillos 5\n", "T2 Tuercas 8\n" })
			assertTrue(s + " in\n" + pdf, pdf.contains(s));
		assertFalse(pdf, pdf.contains("6.00"));
	}

	/** Main menu, the client, its document; the editor opens it with its lines and saves the change. */
	@Test
	public void buscarAbrirYModificarDocumento() throws Exception {
		ActividadPrincipal principal = inicio();
		AltaFacturas alta = nuevo(principal, ALTA_FAC);
		anadir(alta, 0, "2");
		int id = guardar(alta);
		shadowOf(principal.getListView()).performItemClick(MODIF_FACTURA);
		Activity personas = Anfitrion.siguiente(principal);
		shadowOf((ListView) personas.findViewById(R.id.listaPersonas)).performItemClick(0);
		Activity lista = Anfitrion.siguiente(personas);
		ListView documentos = lista.findViewById(R.id.listaFacturas);
		Anfitrion.esperarHasta(() -> documentos.getAdapter() != null && documentos.getAdapter().getCount() == 1, 5000);
		shadowOf(documentos).performItemClick(0);
		AltaFacturas edicion = Anfitrion.siguiente(lista);
		Anfitrion.esperar();
		assertEquals(1, ((ListView) edicion.findViewById(R.id.listaProductos)).getAdapter().getCount());
		anadir(edicion, 1, "3");
		edicion.findViewById(R.id.imagenGenerar).performClick();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(edicion::isFinishing, 10000));
		assertEquals("1", campo("SELECT COUNT(*) FROM Facturas"));
		assertEquals("2", campo("SELECT COUNT(*) FROM ArticulosPorFactura WHERE NumeroFactura=" + id));
		String pdf = texto(campo("SELECT Pdf FROM Facturas WHERE id=" + id));
		assertTrue(pdf, pdf.contains("Tuercas") && pdf.contains("Total (EUR) 37.40"));
	}

	/** After saving, the print dialog opens the PDF in a viewer, or sends it to the chosen printer app. */
	@Test
	public void verEImprimirPdf() throws Exception {
		ActividadPrincipal principal = inicio();
		AltaFacturas alta = nuevo(principal, ALTA_FAC);
		anadir(alta, 0, "2");
		int id = guardar(alta);
		String pdf = new File(campo("SELECT Pdf FROM Facturas WHERE id=" + id)).getName();
		impresion().findViewById(R.id.btn_ver).performClick();
		Intent ver = shadowOf(alta).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ver.getAction());
		assertEquals("application/pdf", ver.getType());
		assertEquals("com.welrorix.facturacion.provider", ver.getData().getAuthority());
		assertTrue(ver.getData().getPath().endsWith(pdf));
		assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		guardar(alta);
		impresion().findViewById(R.id.btn_imprimir).performClick();
		Intent imprimir = shadowOf(alta).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, imprimir.getAction());
		assertEquals("com.brother.mfc.brprint", imprimir.getPackage());
		assertTrue(imprimir.getData().getPath().endsWith(pdf));
	}

	/**
	 * A partial payment gets its row and receipt PDF; the sent mark is stored; paying the rest
	 * marks the invoice paid; the fully-paid toggle marks a document without payments paid.
	 */
	@Test
	public void pagosParcialesYMarcasDePagadaYEnviada() throws Exception {
		ActividadPrincipal principal = inicio();
		AltaFacturas alta = nuevo(principal, ALTA_FAC);
		anadir(alta, 0, "2");
		pagoParcial(alta, "10");
		int id = guardar(alta);
		assertEquals("10.0|1|0", campo("SELECT monto||'|'||pagada||'|'||enviada FROM PagosParciales WHERE idFactura=" + id));
		String recibo = texto(campo("SELECT pdf FROM PagosParciales WHERE idFactura=" + id));
		assertTrue(recibo, recibo.contains("Importe parcial 10.00") && recibo.contains("Monto por pagar: 14.20"));
		assertEquals("0|0", campo("SELECT Pagada||'|'||Enviado FROM Facturas WHERE id=" + id));
		alta.findViewById(R.id.cb_enviada).performClick();
		assertEquals("1", campo("SELECT Enviado FROM Facturas WHERE id=" + id));
		pagoParcial(alta, "14.20");
		guardar(alta);
		assertEquals("2|2", campo("SELECT COUNT(*)||'|'||SUM(pagada) FROM PagosParciales WHERE idFactura=" + id));
		assertEquals("1", campo("SELECT Pagada FROM Facturas WHERE id=" + id));

		AltaFacturas otra = nuevo(principal, ALTA_FAC);
		anadir(otra, 1, "1");
		otra.findViewById(R.id.imagenPago).performClick();
		int id2 = guardar(otra);
		assertEquals("1", campo("SELECT Pagada FROM Facturas WHERE id=" + id2));
	}

	/**
	 * With stock control on, leaving a new document without saving gives back only the stock that
	 * it took: none for a purchase order whose products are not received, none for an invoice whose
	 * lines were imported without varying the stock.
	 */
	@Test
	public void salirSinGuardarSoloDevuelveElStockMovido() throws Exception {
		ActividadPrincipal principal = inicio();
		AltaFacturas vendida = nuevo(principal, ALTA_FAC);
		anadir(vendida, 0, "2");
		guardar(vendida);
		principal.getSharedPreferences("PreferenciasFactura", 0).edit().putBoolean("controlInventario", true).commit();
		cliente("Almacenes Ruiz", 1);
		String stock = "SELECT Inventario FROM Articulos WHERE Codigo='T1'";
		String antes = campo(stock);
		AltaFacturas orden = nuevo(principal, ALTA_ORDEN);
		((CheckBox) orden.findViewById(R.id.cbProdsRecibidos)).setChecked(false);
		anadir(orden, 0, "5");
		assertEquals(antes, campo(stock));
		salirSinGuardar(orden);
		assertEquals(antes, campo(stock));

		AltaFacturas copia = nuevo(principal, ALTA_FAC);
		copia.findViewById(R.id.btImportarFac).performClick();
		assertTrue(Anfitrion.esperarHasta(() -> ShadowDialog.getLatestDialog().findViewById(R.id.botonEnviar) != null, 5000));
		Dialog elegir = ShadowDialog.getLatestDialog();
		((CheckBox) elegir.findViewById(R.id.checkBoxInventario)).setChecked(true);
		shadowOf((ListView) elegir.findViewById(R.id.listaFacturas)).performItemClick(0);
		elegir.findViewById(R.id.botonEnviar).performClick();
		Anfitrion.esperar();
		assertEquals(1, ((ListView) copia.findViewById(R.id.listaProductos)).getAdapter().getCount());
		assertEquals(antes, campo(stock));
		salirSinGuardar(copia);
		assertEquals(antes, campo(stock));
	}

	/**
	 * An invoice with a product line and a delivery note at the same VAT rate, read back as the
	 * reports and the Excel read it, counts each line's VAT once.
	 */
	@Test
	public void ivaDeFacturaConLineaYAlbaran() throws Exception {
		ActividadPrincipal principal = inicio();
		AltaFacturas albaran = nuevo(principal, ALTA_FAC);
		albaran.findViewById(R.id.radioAlbaran).performClick();
		anadir(albaran, 0, "2");
		int idAlbaran = guardar(albaran);
		AltaFacturas factura = nuevo(principal, ALTA_FAC);
		anadir(factura, 0, "2");
		factura.findViewById(R.id.btImportarAlbaran).performClick();
		assertTrue(Anfitrion.esperarHasta(() -> ShadowDialog.getLatestDialog().findViewById(R.id.botonEnviar) != null, 5000));
		Dialog elegir = ShadowDialog.getLatestDialog();
		ListView albaranes = elegir.findViewById(R.id.listaFacturas);
		shadowOf(albaranes).performItemClick(0);
		elegir.findViewById(R.id.botonEnviar).performClick();
		Anfitrion.esperar();
		assertEquals("48.40", ((TextView) factura.findViewById(R.id.textTotal)).getText().toString());
		int id = guardar(factura);
		Factura leida = new DbAdapter(principal).open().getFactura(id);
		assertEquals(8.40f, leida.getIva(), 0.001f);
		assertEquals(idAlbaran, Integer.parseInt(campo("SELECT idaux FROM ArticulosPorFactura WHERE NumeroFactura=" + id + " AND idaux<>0")));
	}

	/** E-mail the document's PDF to the client, all its PDFs as a ZIP, or one payment's PDF. */
	@Test
	public void enviarPorCorreo() throws Exception {
		ActividadPrincipal principal = inicio();
		AltaFacturas alta = nuevo(principal, ALTA_FAC);
		anadir(alta, 0, "2");
		pagoParcial(alta, "10");
		Intent pdf = enviar(alta, 1, 0);
		assertEquals(Intent.ACTION_SEND, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertArrayEquals(new String[] { "compras@cliente.example" }, pdf.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(((Uri) pdf.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("F1.pdf"));
		assertEquals("1", campo("SELECT Enviado FROM Facturas"));

		Intent zip = enviar(alta, 0, -1);
		assertEquals("application/zip", zip.getType());
		File carpetaCliente = new File(campo("SELECT Pdf FROM Facturas")).getParentFile();
		File[] zips = carpetaCliente.listFiles((d, n) -> n.endsWith(".zip"));
		assertEquals(1, zips.length);
		assertTrue(((Uri) zip.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(zips[0].getName()));
		List<String> entradas = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entradas.add(new File(e.getName()).getName());
		}
		assertTrue(entradas.toString(), entradas.contains("Factura.pdf") && entradas.contains("Pago Parcial 1.pdf"));

		Intent pago = enviar(alta, 2, 0);
		assertTrue(((Uri) pago.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("F1_1.pdf"));
		assertEquals("1", campo("SELECT enviada FROM PagosParciales"));
	}

	/** The PDF goes to the maker's server stand-in, one JPG a page comes back and is shared. */
	@Test
	public void enviarComoImagenes() throws Exception {
		// The port of the server setting that surefire passes (127.0.0.1:18089)
		ServidorStub.start(URI.create(System.getProperty("facturacion.servidor")).getPort(),
				carpeta.newFolder().getPath());
		try {
			ActividadPrincipal principal = inicio();
			AltaFacturas alta = nuevo(principal, ALTA_FAC);
			anadir(alta, 0, "2");
			elegirEnvio(alta, 1, 1);
			Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
			assertTrue(Anfitrion.esperarHasta(() -> shadowOf(alta).peekNextStartedActivity() != null, 20000));
			Intent envio = compartido(alta);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, envio.getAction());
			assertEquals("image/jpg", envio.getType());
			ArrayList<Uri> imagenes = envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertEquals(1, imagenes.size());
			File jpg = new File(new File(campo("SELECT Pdf FROM Facturas")).getParentFile().getParentFile(),
					"img/F1.pdf-0.jpg");
			byte[] b = Files.readAllBytes(jpg.toPath());
			assertTrue(b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
		} finally {
			ServidorStub.stop();
		}
	}

	/** A purchase order sent with its .fct import file: company data and the order's products. */
	@Test
	public void enviarOrdenConArchivoDeImportacion() throws Exception {
		ActividadPrincipal principal = inicio();
		cliente("Almacenes Ruiz", 1);
		AltaFacturas alta = nuevo(principal, ALTA_ORDEN);
		anadir(alta, 0, "5");
		Intent envio = enviar(alta, 1, 2);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, envio.getAction());
		ArrayList<Uri> adjuntos = envio.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, adjuntos.size());
		assertTrue(adjuntos.get(0).getPath().endsWith("O1.pdf") && adjuntos.get(1).getPath().endsWith("O1.fct"));
		File fct = new File(campo("SELECT Pdf FROM Facturas").replace(".pdf", ".fct"));
		JSONArray json = new JSONArray(new String(Files.readAllBytes(fct.toPath()), "UTF-8"));
		assertEquals(principal.getSharedPreferences("PreferenciasUsuarios", 0).getString("nombre", null),
				json.getJSONObject(0).getString("Nombre"));
		assertTrue(json.getJSONArray(1).toString(), json.getJSONArray(1).toString().contains("Tornillos"));
	}

	// ---------------------------------------------------------------------------------------

	/** First run, taxes, a client and two products, through the app's own screens. */
	private static ActividadPrincipal inicio() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		impuestos(1);
		cliente("Ferreteria Lopez", 0);
		producto("Tornillos", "T1", "10", "6", 0);
		producto("Tuercas", "T2", "4", "2.5", 1);
		return principal;
	}

	/** Taxes and the invoice format, saved in the invoice settings screen as the user does. */
	private static void impuestos(int formato) {
		Activity conf = Anfitrion.abrir(ConfiguracionFactura.class);
		((EditText) conf.findViewById(R.id.editIva)).setText("21");
		((EditText) conf.findViewById(R.id.editIva2)).setText("10");
		((EditText) conf.findViewById(R.id.editEquivalencia)).setText("5.2");
		((EditText) conf.findViewById(R.id.editEquivalencia2)).setText("1.4");
		((EditText) conf.findViewById(R.id.editRetencion)).setText("15");
		((Spinner) conf.findViewById(R.id.spinnerFacturas)).setSelection(formato - 1);
		Anfitrion.esperar();
		conf.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.esperar();
	}

	private static void cliente(String nombre, int tipoPersona) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FormularioClienteProv.class);
		i.putExtra("idCliente", 0);
		i.putExtra("TipoPersona", tipoPersona);
		Activity f = Anfitrion.abrir(i);
		((EditText) f.findViewById(R.id.editNombre)).setText(nombre);
		((EditText) f.findViewById(R.id.mailcli)).setText("compras@cliente.example");
		f.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.esperar();
	}

	private static void producto(String desc, String cod, String precio, String coste, int tipoIva) {
		Activity f = Anfitrion.abrir(FormularioProducto.class);
		((EditText) f.findViewById(R.id.editDescripcion)).setText(desc);
		((EditText) f.findViewById(R.id.editCodigo)).setText(cod);
		((EditText) f.findViewById(R.id.editPrecioCompra)).setText(coste);
		((EditText) f.findViewById(R.id.editPrecio)).setText(precio);
		((Spinner) f.findViewById(R.id.spinnerIVA)).setSelection(tipoIva);
		Anfitrion.esperar();
		f.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.esperar();
	}

	/** Taps a main-menu row and returns the editor it opens. */
	private static AltaFacturas nuevo(ActividadPrincipal principal, int fila) {
		shadowOf(principal.getListView()).performItemClick(fila);
		AltaFacturas alta = Anfitrion.siguiente(principal);
		Anfitrion.esperar();
		return alta;
	}

	private static void anadir(AltaFacturas alta, int pos, String cant) {
		Spinner productos = alta.findViewById(R.id.spinnerProducto);
		productos.setSelection(pos);
		Anfitrion.esperar();
		assertEquals(pos, productos.getSelectedItemPosition());
		((EditText) alta.findViewById(R.id.editCantidad)).setText(cant);
		alta.findViewById(R.id.botonAnadir).performClick();
		Anfitrion.esperar();
	}

	private static void pagoParcial(AltaFacturas alta, String monto) {
		alta.findViewById(R.id.togglePagadoParcial).performClick();
		((EditText) alta.findViewById(R.id.editMontoPago)).setText(monto);
		alta.findViewById(R.id.botonAnadirPago).performClick();
		Anfitrion.esperar();
	}

	/** Back, and yes to leaving without saving. */
	private static void salirSinGuardar(AltaFacturas alta) {
		alta.onBackPressed();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alta.isFinishing());
	}

	/** The eye icon: saves the document and its PDF; returns its id once stored and reloaded. */
	private static int guardar(AltaFacturas alta) {
		long antes = impresiones();
		alta.findViewById(R.id.imagenVerFactura).performClick();
		assertTrue(Anfitrion.esperarHasta(() -> impresiones() > antes && !ocupado(), 10000));
		Anfitrion.esperar();
		return Integer.parseInt(campo("SELECT MAX(id) FROM Facturas"));
	}

	/** The print dialog shown last. */
	private static Dialog impresion() {
		Dialog d = null;
		for (Dialog x : ShadowDialog.getShownDialogs())
			if (x.findViewById(R.id.btn_ver) != null)
				d = x;
		return d;
	}

	/** How many print dialogs (dialogoimpresion) the app has shown. */
	private static long impresiones() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.btn_ver) != null).count();
	}

	/** Whether a progress dialog (the app saving or making a PDF) is on screen. */
	private static boolean ocupado() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The mail icon: saves, picks a row of the send list, then a format (-1: none asked); returns the share Intent. */
	private static Intent enviar(AltaFacturas alta, int fila, int formato) {
		elegirEnvio(alta, fila, formato);
		return compartido(alta);
	}

	private static void elegirEnvio(AltaFacturas alta, int fila, int formato) {
		alta.findViewById(R.id.imagenMail).performClick();
		elegir(fila);
		if (formato >= 0)
			elegir(formato);
	}

	/** Waits for the app's list dialog on screen and taps one of its rows. */
	private static void elegir(int fila) {
		assertTrue(Anfitrion.esperarHasta(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog) && d.getListView() != null;
		}, 10000));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(fila);
		Anfitrion.esperar();
	}

	/** The Intent inside the chooser the app started last. */
	private static Intent compartido(Activity desde) {
		Intent chooser = shadowOf(desde).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The first column of the first row, as text (null when there is none). */
	private static String campo(String sql) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		try (Cursor c = db.getmDb().rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static String texto(String pdf) throws Exception {
		try (PDDocument d = PDDocument.load(new File(pdf))) {
			return new PDFTextStripper().getText(d);
		}
	}
}
