/*
 * Robolectric tests that drive the app's first screens through Anfitrion as a user would, pressing
 * dialog buttons and list rows, then check the outcome by reading SharedPreferences and the
 * DBFacturacion database directly. Private mode is switched on by writing the parametros table
 * before ActividadPrincipal is opened again, so that the next start shows DialogoLogin. The static
 * admin flag of DialogoLogin and the stub server are reset after every test. The database helpers
 * at the end open a new connection for each call and close it before returning.
 */
package com.welrorix.facturacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.directorioempresas.DirectorioEmpresas;
import com.welrorix.facturacion.objetos.ElementoMenu;
import com.welrorix.facturacion.utiles.Strings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Base64;

import stubserver.ServidorStub;

/**
 * Start-up and access: the first run, the private-mode login (admin and seller), the main
 * menu's rows, the catalogue's rows, the tools pop-up, the options menu and the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	/**
	 * A new empty folder for each test; here it only serves as the stub server's root in
	 * cadaFilaDelMenuAbreSuPantalla.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void limpiar() {
		// AccesoConAdmin is a static field set by a successful admin login, so it is put back to
		// false here rather than left set for the next test.
		DialogoLogin.setAccesoConAdmin(false);
		// Stops the server that cadaFilaDelMenuAbreSuPantalla starts; this runs after every test,
		// including those that never start it.
		ServidorStub.stop();
	}

	/** The app demands the invoice settings, then the company; cancelling closes it. */
	@Test
	public void primeraEjecucion() {
		Anfitrion.preparar();
		// The first start opens with a dialog asking for the invoice settings; its negative button
		// finishes the activity.
		ActividadPrincipal cerrada = Anfitrion.abrir(ActividadPrincipal.class);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cerrada.isFinishing());

		// Nothing was saved, so a new start shows the same dialog again; this time the positive
		// button leads to ConfiguracionFactura.
		ActividadPrincipal principal = Anfitrion.abrir(ActividadPrincipal.class);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		ConfiguracionFactura factura = Anfitrion.siguiente(principal);
		Spinner formatos = (Spinner) factura.findViewById(R.id.spinnerFacturas);
		assertTrue(formatos.getAdapter().getCount() >= 10);
		// Picks position 2 of the format spinner; the check further down shows it stored as
		// formatoFactura 3.
		formatos.setSelection(2);
		factura.findViewById(R.id.botonGuardar).performClick();
		// ConfiguracionFactura finishes within the click itself, so no wait is needed here, unlike
		// the company form below.
		assertTrue(factura.isFinishing());
		// Handing the result back lets ActividadPrincipal go on to its second dialog, the one for
		// the company.
		Anfitrion.devolver(principal, factura);

		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		ConfiguracionUsuario usuario = Anfitrion.siguiente(principal);
		((EditText) usuario.findViewById(R.id.editNombre)).setText("Taller Sur");
		((EditText) usuario.findViewById(R.id.editNifCif)).setText("B12345678");
		usuario.findViewById(R.id.botonGuardar).performClick();
		// The company form finishes only after work that runs later, so the test polls isFinishing
		// for up to 5000 ms.
		assertTrue(Anfitrion.esperarHasta(usuario::isFinishing, 5000));
		Anfitrion.devolver(principal, usuario);

		SharedPreferences pf = principal.getSharedPreferences("PreferenciasFactura", 0);
		assertTrue(pf.getBoolean("creado", false));
		// Spinner position 2 was stored as 3, one more than the position.
		assertEquals(3, pf.getInt("formatoFactura", 0));
		SharedPreferences pu = principal.getSharedPreferences("PreferenciasUsuarios", 0);
		assertEquals("Taller Sur", pu.getString("nombre", ""));
		assertEquals("B12345678", pu.getString("nifcif", ""));
		// The first run leaves exactly one row in Usuarios, and the idUsuario kept in the
		// preferences is that row's id; valor returns text, so the int is compared as a string.
		assertEquals("1", valor("SELECT COUNT(*) FROM Usuarios"));
		assertEquals(String.valueOf(pu.getInt("idUsuario", 0)),
				valor("SELECT id FROM Usuarios WHERE nombre=?", "Taller Sur"));
		// The catalogue row in the main menu is the sign that the first run is over.
		assertTrue(Anfitrion.filas(principal.getListView()).contains(principal.getString(R.string.catalogodatos)));
	}

	/** With the admin password set, the start asks for it; a wrong one is refused, the right one opens the menu. */
	@Test
	public void loginAdministrador() throws Exception {
		Anfitrion.primeraEjecucion();
		// Admin password only: the null seller argument stores PRIVATE_MODE_SELLER "0" and an
		// empty seller password.
		modoPrivado("1234", null);

		ActividadPrincipal principal = Anfitrion.abrir(ActividadPrincipal.class);
		DialogoLogin login = dialogoLogin();
		assertTrue(login.isShowing());
		// With no seller mode the admin checkbox is hidden, and the menu has no adapter until a
		// password is accepted.
		assertEquals(View.GONE, login.findViewById(R.id.checkBoxlogin).getVisibility());
		assertNull(principal.getListAdapter());

		// A wrong password keeps the dialog open and makes errorlogin visible.
		entrar(login, "4321", false);
		assertTrue(login.isShowing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.errorlogin).getVisibility());
		assertNull(principal.getListAdapter());

		entrar(login, "1234", false);
		assertFalse(login.isShowing());
		assertTrue(Anfitrion.filas(principal.getListView()).contains(principal.getString(R.string.catalogodatos)));
		assertTrue(DialogoLogin.AccesoConAdmin);
	}

	/**
	 * Seller mode: with the box unchecked only the seller password opens, and then saving the
	 * settings or the company is refused with errsoloadmin; with the box checked the admin one.
	 */
	@Test
	public void loginVendedorNoGuardaConfiguracion() throws Exception {
		Anfitrion.primeraEjecucion();
		// Both modes on: the checkbox shows, and while it is unchecked the password is checked
		// against the seller's, so the admin's 1234 is refused.
		modoPrivado("1234", "5678");

		ActividadPrincipal principal = Anfitrion.abrir(ActividadPrincipal.class);
		DialogoLogin login = dialogoLogin();
		assertEquals(View.VISIBLE, login.findViewById(R.id.checkBoxlogin).getVisibility());
		entrar(login, "1234", false);
		assertTrue(login.isShowing());
		entrar(login, "5678", false);
		assertFalse(login.isShowing());
		assertNotNull(principal.getListAdapter());
		assertFalse(DialogoLogin.AccesoConAdmin);

		String soloAdmin = principal.getString(R.string.errsoloadmin);
		ConfiguracionFactura factura = Anfitrion.abrir(ConfiguracionFactura.class);
		// In seller mode the password section of the invoice settings is hidden.
		assertEquals(View.GONE, factura.findViewById(R.id.llpwd).getVisibility());
		((EditText) factura.findViewById(R.id.editIva)).setText("30");
		factura.findViewById(R.id.botonGuardar).performClick();
		assertEquals(soloAdmin, ShadowToast.getTextOfLatestToast());
		assertFalse(factura.isFinishing());
		// The default of -1 tells a missing key from a stored one: iva still holds the 0 of the
		// first run, not the 30 typed here.
		assertEquals(0f, principal.getSharedPreferences("PreferenciasFactura", 0).getFloat("iva", -1f), 0f);

		// Both forms show the same errsoloadmin text, so the toast record is cleared to prove that
		// the second form showed it again.
		ShadowToast.reset();
		ConfiguracionUsuario usuario = Anfitrion.abrir(ConfiguracionUsuario.class);
		((EditText) usuario.findViewById(R.id.editNombre)).setText("Otro");
		usuario.findViewById(R.id.botonGuardar).performClick();
		// The company form refuses only after work the click posts, so the queue is drained first.
		Anfitrion.esperar();
		assertEquals(soloAdmin, ShadowToast.getTextOfLatestToast());
		assertFalse(usuario.isFinishing());
		assertEquals("0", valor("SELECT COUNT(*) FROM Usuarios WHERE nombre='Otro'"));

		// A new main screen asks again; with the box checked the seller's 5678 is refused and the
		// admin's 1234 is accepted.
		Anfitrion.abrir(ActividadPrincipal.class);
		login = dialogoLogin();
		entrar(login, "5678", true);
		assertTrue(login.isShowing());
		entrar(login, "1234", true);
		assertFalse(login.isShowing());
		assertTrue(DialogoLogin.AccesoConAdmin);
		factura = Anfitrion.abrir(ConfiguracionFactura.class);
		factura.findViewById(R.id.botonGuardar).performClick();
		assertTrue(factura.isFinishing());
	}

	/** Each main-menu row opens its screen (the Intent the app sends, started in turn). */
	@Test
	public void cadaFilaDelMenuAbreSuPantalla() throws Exception {
		// A stub server on port 18089, with a new folder as its root, is started before the first
		// run and stopped in limpiar.
		ServidorStub.start(18089, tmp.newFolder("servidor").getPath());
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		// Each main-menu row id paired with the Activity its Intent must name; ids 1 and 3 both
		// open AltaFacturas, and 2, 4 and 9 open ListaPersonas. Row 10 is checked on its own below
		// because it sends a view Intent instead of naming an app screen.
		Object[][] esperado = {{1, AltaFacturas.class}, {2, ListaPersonas.class}, {3, AltaFacturas.class},
				{4, ListaPersonas.class}, {5, CatalogoDatos.class}, {6, Historico.class}, {7, Informes.class},
				{8, Tienda.class}, {9, ListaPersonas.class}, {11, DirectorioEmpresas.class}};
		for (Object[] fila : esperado) {
			pulsarFila(principal.getListView(), (Integer) fila[0]);
			// Row 9 asks for confirmation before starting its screen.
			if ((Integer) fila[0] == 9)
				Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
			// peek leaves the Intent queued, so siguiente can still take it and start the
			// Activity.
			Intent intent = shadowOf(principal).peekNextStartedActivity();
			assertEquals("fila " + fila[0], ((Class<?>) fila[1]).getName(), intent.getComponent().getClassName());
			assertNotNull(Anfitrion.siguiente(principal));
		}
		pulsarFila(principal.getListView(), 10);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		Intent tablon = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tablon.getAction());
		// Row 10, once confirmed, opens the markettablon address with ACTION_VIEW.
		assertEquals(principal.getString(R.string.markettablon), tablon.getDataString());

		pulsarFila(principal.getListView(), 5);
		CatalogoDatos catalogo = Anfitrion.siguiente(principal);
		ListView lista = (ListView) catalogo.findViewById(R.id.listaCatalogo);
		// The catalogue's last row is the texts entry, conf_textos1.
		assertEquals(catalogo.getString(R.string.conf_textos1),
				((ElementoMenu) lista.getAdapter().getItem(lista.getAdapter().getCount() - 1)).getTitulo());
		// Catalogue row ids with the Activity each must start; 3, 4 and 5 all open ListaPersonas.
		Object[][] catalogoEsperado = {{0, GestionUsuarios.class}, {1, ConfiguracionFactura.class},
				{3, ListaPersonas.class}, {4, ListaPersonas.class}, {5, ListaPersonas.class}, {6, Productos.class},
				{7, CategoriasProductos.class}, {8, PersonalizacionTextos.class}};
		for (Object[] fila : catalogoEsperado) {
			pulsarFila(lista, (Integer) fila[0]);
			Intent intent = shadowOf(catalogo).peekNextStartedActivity();
			assertEquals("catálogo " + fila[0], ((Class<?>) fila[1]).getName(), intent.getComponent().getClassName());
			assertNotNull(Anfitrion.siguiente(catalogo));
		}
	}

	/** The tools pop-up (close year, tools, settings) and the options menu (backup, send, restore, exit) run. */
	@Test
	public void herramientasYMenuDeOpciones() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		// Tools entry 1 asks to close the year; with no year to close, confirming ends in the
		// no_hay_anios_por_cerrar toast.
		herramienta(principal, 1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals(principal.getString(R.string.no_hay_anios_por_cerrar), ShadowToast.getTextOfLatestToast());
		herramienta(principal, 2);
		assertNotNull((Herramientas) Anfitrion.siguiente(principal));
		herramienta(principal, 3);
		assertNotNull((ConfiguracionFactura) Anfitrion.siguiente(principal));

		// Menu.FIRST is the backup, confirmed here; the wait's condition never holds, so the app's
		// threads get the full 1000 ms before the zip is sent.
		shadowOf(principal).clickMenuItem(android.view.Menu.FIRST);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		Anfitrion.esperarHasta(() -> false, 1000);
		// Menu.FIRST + 3 shares the backup through a chooser that wraps an Intent of type
		// application/zip.
		shadowOf(principal).clickMenuItem(android.view.Menu.FIRST + 3);
		Intent envio = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, envio.getAction());
		assertEquals("application/zip", ((Intent) envio.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// Menu.FIRST + 1 is restore and Menu.FIRST + 2 is exit; each asks first, and confirming
		// exit finishes the main screen.
		shadowOf(principal).clickMenuItem(android.view.Menu.FIRST + 1);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		shadowOf(principal).clickMenuItem(android.view.Menu.FIRST + 2);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(principal.isFinishing());
	}

	/** The theme chosen from the tools pop-up is stored and the main screen restarts with it. */
	@Test
	public void elegirTema() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		// Tools entry 0 offers three themes; picking index 1 stores theme 1 and finishes the
		// screen, and the screen that replaces it runs with Theme_Blue.
		herramienta(principal, 0);
		AlertDialog temas = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, temas.getListView().getAdapter().getCount());
		shadowOf(temas).clickOnItem(1);
		Anfitrion.esperar();
		assertEquals(1, principal.getSharedPreferences("PreferenciasFactura", 0).getInt("theme", 0));
		assertTrue(principal.isFinishing());
		ActividadPrincipal nueva = Anfitrion.siguiente(principal);
		assertEquals(R.style.Theme_Blue, (int) shadowOf(nueva).callGetThemeResId());
	}

	/** The "no clients / suppliers / sellers" messages from strings.xml. */
	@Test
	public void mensajesSinPersonas() {
		Context ctx = RuntimeEnvironment.getApplication();
		// getTxNoHayCliProv picks the message by document type: invoices mean clients, purchase
		// orders mean suppliers.
		assertEquals("No hay clientes. Cree uno antes.", Strings.getTxNoHayCliProv(ctx, Strings.FACTURAS));
		assertEquals("No hay proveedores. Cree uno antes.", Strings.getTxNoHayCliProv(ctx, Strings.ORDENES_COMPRA));
		assertEquals("No hay vendedores.", Strings.getTxNoHayCliProv(ctx, Strings.VENDEDORES));
	}

	/** Turns private mode on as ConfiguracionFactura stores it: "1" and Base64(MD5(password)). */
	private static void modoPrivado(String admin, String vendedor) throws Exception {
		SQLiteDatabase db = abrirBd();
		// One row per key in parametros, written with INSERT OR REPLACE so that a row whose key
		// conflicts is replaced; the passwords are stored in the form md5Base64 gives.
		String[][] filas = {{"PRIVATE_MODE_ADMIN", "1"}, {"ADMIN_PASSWORD", md5Base64(admin)},
				{"PRIVATE_MODE_SELLER", vendedor == null ? "0" : "1"},
				{"SELLER_PASSWORD", vendedor == null ? "" : md5Base64(vendedor)}};
		for (String[] f : filas)
			db.execSQL("INSERT OR REPLACE INTO parametros (clave, valor) VALUES (?, ?)", new Object[]{f[0], f[1]});
		// Closed at once, before the test opens ActividadPrincipal, which reads these rows.
		db.close();
	}

	/**
	 * Base64 of the 16 raw MD5 bytes, 24 characters with padding, not the 32 hex characters that
	 * Md5Encrip produces.
	 */
	static String md5Base64(String clave) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(clave.getBytes("UTF-8")));
	}

	/**
	 * The last DialogoLogin among the dialogs shown so far, or null if there is none.
	 */
	private static DialogoLogin dialogoLogin() {
		DialogoLogin login = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof DialogoLogin)
				login = (DialogoLogin) d;
		return login;
	}

	/**
	 * Sets the checkbox before the password, presses accept and waits, so the dialog's state can
	 * be checked right after.
	 */
	private static void entrar(DialogoLogin login, String clave, boolean admin) {
		((CheckBox) login.findViewById(R.id.checkBoxlogin)).setChecked(admin);
		((EditText) login.findViewById(R.id.secretPwd)).setText(clave);
		login.findViewById(R.id.btn_aceptar).performClick();
		Anfitrion.esperar();
	}

	/** Clicks the menu row that carries the id, as the user taps it. */
	private static void pulsarFila(ListView lista, int id) {
		// Rows are found by their ElementoMenu id, not by position, so hidden or reordered rows do
		// not shift the test; a missing id fails at once.
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (((ElementoMenu) lista.getAdapter().getItem(i)).getId() == id) {
				shadowOf(lista).performItemClick(i);
				Anfitrion.esperar();
				return;
			}
		}
		throw new AssertionError("no row with id " + id);
	}

	/** Opens the tools pop-up from its icon and taps the entry at pos. */
	private static void herramienta(Activity principal, int pos) {
		principal.findViewById(R.id.tools).performClick();
		// The tools icon opens a pop-up window whose entries are the children of the tracks view,
		// picked by position.
		ViewGroup filas = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tracks);
		filas.getChildAt(pos).performClick();
		Anfitrion.esperar();
	}

	static SQLiteDatabase abrirBd() {
		// Opens the app's database file by its path in read-write mode; each caller closes it.
		return SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("DBFacturacion").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	static void abrirBdYEjecutar(String sql, Object... args) {
		SQLiteDatabase db = abrirBd();
		db.execSQL(sql, args);
		db.close();
	}

	/**
	 * The first column of the first row as text, or null when the query returns no row; the cursor
	 * and then the database are closed even if reading fails.
	 */
	static String valor(String sql, String... args) {
		SQLiteDatabase db = abrirBd();
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
			db.close();
		}
	}
}
