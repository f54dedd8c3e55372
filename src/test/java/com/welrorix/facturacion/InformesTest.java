/*
 * Drives the reports and history screens through the real UI under Robolectric, then checks the
 * results on screen and in the Facturas table. Each test starts from Anfitrion.primeraEjecucion,
 * adds one client and one product with prepararFacturas, and creates dated invoices through the
 * real editor with crearFactura. The helpers then walk the main menu (abrirMenu), pick a report
 * type and year (informe) or close a period (cerrar). historico reads each invoice's date and
 * history flag in id order, so list positions match creation order, and contador reopens
 * ListaPersonas to read the client's document count.
 */
package com.welrorix.facturacion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.ElementoMenu;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Business reports and their Excel; closing a period into history, browsing and reopening it. */
@RunWith(RobolectricTestRunner.class)
public class InformesTest {


	@Test
	public void informeDeVentasDelAnioElegido() {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		prepararFacturas(p);
		crearFactura(2023, 3, 15);
		crearFactura(2023, 9, 15);
		crearFactura(2024, 1, 10);
		Informes inf = informe(p, Informes.VENTAS, "2023");
		// The years list is newest first and still offers 2024 although 2023 was picked; the total
		// of 20.00 covers only the two 2023 invoices, so the 2024 one is left out.
		assertEquals(Arrays.asList("2024", "2023"), filas(inf.findViewById(R.id.listaAnios)));
		assertEquals("Importe EUR 20.00", ((TextView) inf.findViewById(R.id.txContentTotal)).getText().toString());
		assertEquals(View.VISIBLE, inf.findViewById(R.id.icExcel).getVisibility());
	}

	@Test
	public void exportarYEnviarElInformeEnExcel() throws Exception {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		prepararFacturas(p);
		crearFactura(2023, 3, 15);
		Informes inf = informe(p, Informes.VENTAS, "2023");

		inf.findViewById(R.id.icExcel).performClick();
		// The export first shows a ProgressDialog, which is itself an AlertDialog subclass, so a
		// plain non-null check could press the button of the progress dialog instead of the real
		// prompt.
		Anfitrion.esperarHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// Accepting the prompt starts an ACTION_VIEW intent on the spreadsheet; archivo maps its
		// content URI back to a file on external storage.
		Intent ver = shadowOf(inf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ver.getAction());
		assertEquals("application/vnd.ms-excel", ver.getType());
		File xls = archivo(ver.getData());
		assertTrue(xls.getPath().contains("/Facturacion/Usuario1_Nombre/"));
		try (HSSFWorkbook libro = new HSSFWorkbook(new FileInputStream(xls))) {
			// The first invoice is read from row index 1, with the client name in column 0 and the
			// date as dd/MM/yyyy in column 2, e.g. 15/03/2023.
			Row fila = libro.getSheetAt(0).getRow(1);
			assertEquals("Cliente Uno", fila.getCell(0).getStringCellValue());
			assertEquals("15/03/2023", fila.getCell(2).getStringCellValue());
		}

		inf.findViewById(R.id.icEmail).performClick();
		assertTrue(Anfitrion.esperarHasta(() -> shadowOf(inf).peekNextStartedActivity() != null, 5000));
		// The send intent arrives wrapped inside the started intent, so the ACTION_SEND intent is
		// read from its EXTRA_INTENT.
		Intent envio = shadowOf(inf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("application/vnd.ms-excel", envio.getType());
		// The attached stream resolves to the same path as the viewed file, so the mail carries
		// the exported sheet.
		assertEquals(xls, archivo(envio.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void cerrarUnMesPasaAlHistoricoLosDoceMesesHastaEl() {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		prepararFacturas(p);
		crearFactura(2022, 5, 15);
		crearFactura(2022, 8, 15);
		crearFactura(2023, 3, 15);
		crearFactura(2023, 9, 15);
		// The menu row with id 6 opens Historico, which Anfitrion.siguiente returns as the next
		// started activity.
		Historico h = Anfitrion.siguiente(abrirMenu(p, 6));
		cerrar(h, "2023", 6);
		assertEquals(Arrays.asList("6/2023"), filas(h.findViewById(R.id.listaFacturas)));
		// Closing 6/2023 flags the twelve months July 2022 to June 2023: 15/8/2022 and 15/3/2023
		// get 1, while 15/5/2022 (before) and 15/9/2023 (after) stay 0. Dates are stored as
		// d/m/yyyy without zero padding.
		assertEquals(Arrays.asList("15/5/2022=0", "15/8/2022=1", "15/3/2023=1", "15/9/2023=0"), historico(p));
		// A new document dated inside the closed period goes to the history too (after a warning).
		crearFactura(2023, 5, 10);
		// Index 4 is the fifth row by id, the invoice just created; crearFactura accepts the extra
		// warning that this save raises.
		assertEquals("10/5/2023=1", historico(p).get(4));
	}

	@Test
	public void verYReabrirUnPeriodoDevuelveSusDocumentos() {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		prepararFacturas(p);
		crearFactura(2023, 3, 15);
		crearFactura(2023, 9, 15);
		Historico h = Anfitrion.siguiente(abrirMenu(p, 6));
		cerrar(h, "2023", 6);
		// A second close adds a second period, and the list shows the newer close first.
		cerrar(h, "2023", 12);
		ListView periodos = h.findViewById(R.id.listaFacturas);
		assertEquals(Arrays.asList("12/2023", "6/2023"), filas(periodos));
		// Both invoices now sit in closed periods, so the live client list counts 0 documents for
		// Cliente Uno.
		assertEquals("0", contador(null));

		// Browsing a period lists its clients with the number of their documents in it.
		shadowOf(periodos).performItemClick(0);
		// Item 0 of the period's options dialog browses it, opening ListaPersonas with Tipo 1,
		// TipoPersona 0 and the period in the Anio extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent ver = shadowOf(h).getNextStartedActivity();
		assertEquals(ListaPersonas.class.getName(), ver.getComponent().getClassName());
		assertEquals(1, ver.getIntExtra("Tipo", 0));
		assertEquals(0, ver.getIntExtra("TipoPersona", -1));
		// The December period counts 1: only the September invoice, since the March one already
		// belongs to the June close.
		assertEquals("1", contador(ver.getStringExtra("Anio")));

		// Reopening December's close gives back July-December; the June close keeps the rest.
		periodos.getOnItemLongClickListener().onItemLongClick(periodos, null, 0, 0);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// The period list reloads asynchronously, so the test waits until only one period is left.
		assertTrue(Anfitrion.esperarHasta(() -> periodos.getAdapter().getCount() == 1, 5000));
		assertEquals(Arrays.asList("6/2023"), filas(periodos));
		assertEquals(Arrays.asList("15/3/2023=1", "15/9/2023=0"), historico(p));
		// Outside the history the client now counts the one reopened document.
		assertEquals("1", contador(null));
	}

	/** Opens Informes from the main menu, picks the report type and the year; waits for the report. */
	private static Informes informe(ActividadPrincipal p, int tipo, String anio) {
		// The menu row with id 7 opens Informes.
		Informes inf = Anfitrion.siguiente(abrirMenu(p, 7));
		shadowOf((ListView) inf.findViewById(R.id.listaTipoInforme)).performItemClick(tipo);
		ListView anios = inf.findViewById(R.id.listaAnios);
		// The year is found by its text, so its position does not depend on how many years have
		// invoices.
		shadowOf(anios).performItemClick(filas(anios).indexOf(anio));
		// layInforme turning visible marks the report as loaded; after 5 seconds the assertion
		// fails.
		assertTrue(Anfitrion.esperarHasta(() -> inf.findViewById(R.id.layInforme).getVisibility() == View.VISIBLE, 5000));
		return inf;
	}

	/** Historico's close: the icon, yes, the year, the closing month. */
	private static void cerrar(Historico h, String anio, int mes) {
		h.findViewById(R.id.icHistorico).performClick();
		// The positive button confirms the close before the year list appears.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		AlertDialog anios = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(anios).clickOnItem(filas(anios.getListView()).indexOf(anio));
		Anfitrion.esperar();
		// Anfitrion.esperar lets the month dialog open; months are listed from January, so month m
		// is item m - 1, e.g. June is item 5.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mes - 1);
		ListView periodos = h.findViewById(R.id.listaFacturas);
		// The new period is listed as month/year, e.g. 6/2023.
		assertTrue(Anfitrion.esperarHasta(() -> filas(periodos).contains(mes + "/" + anio), 5000));
	}

	/** The number of documents that the client list shows for the client, for a period or (null) outside the history. */
	private static String contador(String anio) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListaPersonas.class);
		i.putExtra("Tipo", 1);
		i.putExtra("TipoPersona", 0);
		i.putExtra("Anio", anio);
		ListaPersonas l = Anfitrion.abrir(i);
		AdaptadorLista a = (AdaptadorLista) ((ListView) l.findViewById(R.id.listaPersonas)).getAdapter();
		assertEquals("Cliente Uno", a.getItemsList()[0].getTitulo());
		// The left text holds the count followed by a space and more text; only the first token is
		// returned.
		return a.getItemsList()[0].getIzquierda().split(" ")[0];
	}

	private static List<String> historico(Activity p) {
		List<String> l = new ArrayList<String>();
		// Ordering by id keeps each list position equal to the invoice's creation order.
		Cursor c = new DbAdapter(p).open().getmDb().rawQuery("SELECT Fecha, Historico FROM Facturas ORDER BY id", null);
		while (c.moveToNext())
			l.add(c.getString(0) + "=" + c.getInt(1));
		c.close();
		return l;
	}

	private static List<String> filas(ListView l) {
		List<String> f = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			f.add(String.valueOf(l.getAdapter().getItem(i)));
		return f;
	}

	/** The file a FileProvider URI of the app stands for (root "external" = external storage). */
	private static File archivo(Uri uri) {
		assertEquals("com.welrorix.facturacion.provider", uri.getAuthority());
		// The /external root is stripped from the URI path, e.g. /external/Facturacion/x.xls
		// becomes Facturacion/x.xls under external storage.
		return new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external".length()));
	}

	/** Taps the main menu's row with that id; returns the main screen. */
	private static ActividadPrincipal abrirMenu(ActividadPrincipal p, int id) {
		ListView l = p.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((ElementoMenu) l.getAdapter().getItem(i)).getId() == id) {
				shadowOf(l).performItemClick(i);
				return p;
			}
		// No row has that id, so the test fails here rather than tapping the wrong row.
		throw new AssertionError("no row " + id);
	}

	static void crearCliente(String nombre) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FormularioClienteProv.class);
		i.putExtra("TipoPersona", 0);
		Activity f = Anfitrion.abrir(i);
		((EditText) f.findViewById(R.id.editNombre)).setText(nombre);
		f.findViewById(R.id.botonGuardar).performClick();
		// Saving the client is asynchronous; esperar lets it finish before the next step.
		Anfitrion.esperar();
	}

	static void prepararFacturas(Activity p) {
		crearCliente("Cliente Uno");
		// Adds the single product that the one line added by crearFactura uses.
		new DbAdapter(p).open().agregarArticulo("Tornillo", 10f, "T1", 0, GestionUsuarios.getIdUsuario(p), "", 1,
				4f, "", false, false, 0, 0, 0, 0);
	}

	/**
	 * A new invoice of the first product for the first client dated d/m/a, saved with the editor's
	 * save-and-close (accepting the history warning); returns its PDF.
	 */
	static String crearFactura(int a, int m, int d) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AltaFacturas.class);
		i.putExtra("nroFactura", 0);
		i.putExtra("nroPresupuesto", 0);
		i.putExtra("TipoDocumento", 0);
		Activity alta = Anfitrion.abrir(i);
		((DatePicker) alta.findViewById(R.id.fechaEmision)).updateDate(a, m - 1, d);
		alta.findViewById(R.id.botonAnadir).performClick();
		alta.findViewById(R.id.imagenGenerar).performClick();
		// The first positive press confirms the save. If the date lies in a closed period a second
		// warning is still showing and is accepted too; otherwise the editor is already finishing
		// and no second press is made.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		if (!alta.isFinishing() && ShadowAlertDialog.getLatestAlertDialog().isShowing())
			Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(alta::isFinishing, 10000));
		// Sorting by id descending puts the invoice just saved first.
		Cursor c = new DbAdapter(alta).open().getmDb().rawQuery("SELECT Pdf FROM Facturas ORDER BY id DESC", null);
		c.moveToFirst();
		String pdf = c.getString(0);
		c.close();
		assertTrue(new File(pdf).exists());
		return pdf;
	}
}
