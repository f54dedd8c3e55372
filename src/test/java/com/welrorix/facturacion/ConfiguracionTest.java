/*
 * Drives the settings screens through Robolectric and checks what they persist.
 * ConfiguracionFactura writes invoice and order preferences, and it keeps private-mode flags and
 * password hashes in the parametros table. ConfiguracionUsuario edits or creates users, and
 * GestionUsuarios switches or deletes them. Each test starts from Anfitrion.primeraEjecucion,
 * fills views by id and presses save, then reads back SharedPreferences, SQL values through
 * ArranqueTest.valor, or files on the emulated storage. Reopening a screen after saving checks
 * that the stored values are loaded back into its widgets.
 */
package com.welrorix.facturacion;

import static com.welrorix.facturacion.ArranqueTest.md5Base64;
import static com.welrorix.facturacion.ArranqueTest.valor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.objetos.ElementoMenu;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

/**
 * Settings: invoice and order settings, private-mode passwords, printer app,
 * company data and logo, users, and the checks these forms make.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DialogoLogin keeps admin access in static state, which survives between tests in the same
	 * run. Resetting it after each test keeps one test's login from unlocking screens in the next.
	 */
	@After
	public void limpiar() {
		DialogoLogin.setAccesoConAdmin(false);
	}

	/** Taxes, numbering, PDF format and font, and stock control saved for invoices and orders. */
	@Test
	public void configurarFacturasYOrdenes() throws Exception {
		// The main activity returned here is needed later to create the clients, articles and
		// invoices used for the PDF check.
		Activity principal = Anfitrion.primeraEjecucion();
		ConfiguracionFactura conf = Anfitrion.abrir(ConfiguracionFactura.class);
		texto(conf, R.id.editIva, "21");
		texto(conf, R.id.editIva2, "10");
		texto(conf, R.id.editRetencion, "15");
		texto(conf, R.id.editNumFac, "7");
		((Spinner) conf.findViewById(R.id.spinnerFacturas)).setSelection(4);
		texto(conf, R.id.edNumInOrden, "3");
		((Spinner) conf.findViewById(R.id.spinnerFormatoOrden)).setSelection(1);
		((Spinner) conf.findViewById(R.id.sptipoletrapdf)).setSelection(1);
		((CheckBox) conf.findViewById(R.id.checkBoxInventario)).setChecked(true);
		// A finishing screen is how every test here tells that save accepted the form and wrote
		// both preference files.
		conf.findViewById(R.id.botonGuardar).performClick();
		assertTrue(conf.isFinishing());

		SharedPreferences fac = conf.getSharedPreferences("PreferenciasFactura", 0);
		assertEquals(21f, fac.getFloat("iva", 0), 0.001f);
		assertEquals(10f, fac.getFloat("iva2", 0), 0.001f);
		assertEquals(15f, fac.getFloat("retencion", 0), 0.001f);
		assertEquals(7, fac.getInt("numFacInicial", 0));
		// The spinner positions are stored one higher: invoice position 4 is saved as format 5,
		// and order position 1 as format 2.
		assertEquals(5, fac.getInt("formatoFactura", 0));
		assertTrue(fac.getBoolean("controlInventario", false));
		SharedPreferences ord = conf.getSharedPreferences("PreferenciasOrdenCompra", 0);
		assertEquals(3, ord.getInt("numOrdInicial", 0));
		assertEquals(2, ord.getInt("formatoFactura", 0));
		// The single stock checkbox ticked above turns stock control on in both preference files.
		// The reopened screen also shows it on its order checkbox.
		assertTrue(ord.getBoolean("controlInventario", false));

		// A fresh screen reads the saved values back, so the selection and checkbox asserted below
		// come from storage and not from the first screen's widgets.
		ConfiguracionFactura otra = Anfitrion.abrir(ConfiguracionFactura.class);
		assertEquals(4, ((Spinner) otra.findViewById(R.id.spinnerFacturas)).getSelectedItemPosition());
		assertTrue(((CheckBox) otra.findViewById(R.id.checkBoxInventarioOrden)).isChecked());

		InformesTest.prepararFacturas(principal);
		// Every article gets a stock of 5 before an invoice is issued with stock control turned
		// on.
		ArranqueTest.abrirBdYEjecutar("UPDATE Articulos SET Inventario=5");
		// The font choice at position 1 shows up in the generated PDF as the Times family.
		// Collecting the names in a TreeSet sorts them, so the expected string does not depend on
		// the order in which the page lists its fonts.
		try (PDDocument d = PDDocument.load(new File(InformesTest.crearFactura(2024, 2, 1)))) {
			PDResources r = d.getPage(0).getResources();
			Set<String> fuentes = new TreeSet<String>();
			for (COSName n : r.getFontNames())
				fuentes.add(r.getFont(n).getName());
			assertEquals("[Times-Bold, Times-Roman]", fuentes.toString());
		}
	}

	/** Admin and seller passwords stored as Base64(MD5); saving again unchanged keeps them. */
	@Test
	public void modoPrivadoGuardaClaves() throws Exception {
		Anfitrion.primeraEjecucion();
		ConfiguracionFactura conf = Anfitrion.abrir(ConfiguracionFactura.class);
		// performClick toggles the checkbox, and the following lines fill the matching password
		// pair. Both entries must be equal for the save to be accepted.
		conf.findViewById(R.id.cb_privatemodeadmin).performClick();
		texto(conf, R.id.secretPwd, "1234");
		texto(conf, R.id.repeatsecretPwd, "1234");
		conf.findViewById(R.id.cb_privatemodeseller).performClick();
		texto(conf, R.id.secretPwd2, "5678");
		texto(conf, R.id.repeatsecretPwd2, "5678");
		conf.findViewById(R.id.botonGuardar).performClick();
		assertTrue(conf.isFinishing());
		assertEquals("1", parametro("PRIVATE_MODE_ADMIN"));
		assertEquals("1", parametro("PRIVATE_MODE_SELLER"));
		// Passwords are not stored as typed: the expected value is md5Base64 of the text, computed
		// by the helper that the startup tests use.
		assertEquals(md5Base64("1234"), parametro("ADMIN_PASSWORD"));
		assertEquals(md5Base64("5678"), parametro("SELLER_PASSWORD"));

		// The second save leaves the password fields as the screen loaded them. The hashes
		// asserted afterwards show that saving again neither re-hashes nor clears them.
		ConfiguracionFactura otra = Anfitrion.abrir(ConfiguracionFactura.class);
		assertTrue(((CheckBox) otra.findViewById(R.id.cb_privatemodeseller)).isChecked());
		otra.findViewById(R.id.botonGuardar).performClick();
		assertTrue(otra.isFinishing());
		assertEquals(md5Base64("1234"), parametro("ADMIN_PASSWORD"));
		assertEquals(md5Base64("5678"), parametro("SELLER_PASSWORD"));
	}

	/** Only the installed printer apps are listed; the chosen one is saved with the settings. */
	@Test
	public void elegirImpresora() {
		Anfitrion.primeraEjecucion();
		// Three packages are registered with Robolectric's package manager, yet the list below
		// must hold exactly one row, so ListaImpresoras leaves the other two out.
		instalar("com.ejemplo.miprint", "Mi Impresora");
		instalar("com.android.printspooler", "Cola de impresión");
		instalar("com.ejemplo.notas", "Notas");
		ConfiguracionFactura conf = Anfitrion.abrir(ConfiguracionFactura.class);
		conf.findViewById(R.id.icImpresoras).performClick();
		ListaImpresoras lista = Anfitrion.siguiente(conf);
		ListView filas = (ListView) lista.findViewById(R.id.listasGastos);
		assertEquals(1, filas.getAdapter().getCount());
		// Tapping row 0 picks the printer and closes the list. Anfitrion.devolver then hands the
		// list's result back to the settings screen, which shows the chosen name.
		shadowOf(filas).performItemClick(0);
		assertTrue(lista.isFinishing());
		Anfitrion.devolver(conf, lista);
		assertEquals("Mi Impresora", ((TextView) conf.findViewById(R.id.ImpresoraElegida)).getText().toString());
		conf.findViewById(R.id.botonGuardar).performClick();
		SharedPreferences fac = conf.getSharedPreferences("PreferenciasFactura", 0);
		// Both the label and the package name are kept, each under its own key of the invoice
		// preferences.
		assertEquals("Mi Impresora", fac.getString("nombreappimpresoraelegida", ""));
		assertEquals("com.ejemplo.miprint", fac.getString("packageappimpresoraelegida", ""));
	}

	/**
	 * The company data are saved, the user renamed, its folder (with its files and the PDF
	 * paths stored) moved to the new name, the logo written there and the settings copied aside.
	 */
	@Test
	public void editarEmpresaYLogo() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		int id = principal.getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0);
		// The old folder is built with the user's current name, "Nombre". It gets a PDF and an
		// invoice row pointing at it, so the rename has both a file and a stored path to carry
		// along.
		File vieja = carpetaUsuario(id, "Nombre");
		vieja.mkdirs();
		Files.write(new File(vieja, "F1.pdf").toPath(), new byte[]{1});
		ArranqueTest.abrirBdYEjecutar("INSERT INTO Facturas (Cliente, Tipo, Total, Pdf, Idusuario) VALUES (1, 1, 10, ?, ?)",
				new File(vieja, "F1.pdf").getPath(), id);

		principal.findViewById(R.id.textUsuario).performClick();
		GestionUsuarios gestion = Anfitrion.siguiente(principal);
		gestion.findViewById(R.id.imagenConfig).performClick();
		ConfiguracionUsuario conf = Anfitrion.siguiente(gestion);
		texto(conf, R.id.editNombre, "Taller Norte");
		texto(conf, R.id.editDomicilio, "Calle Mayor 1");
		texto(conf, R.id.editEmail, "taller@norte.es");
		conf.findViewById(R.id.botonCambiarImagen).performClick();
		// Changing the image starts an ACTION_PICK for a result. The test answers it with a
		// content URI whose stream it registered with the content resolver.
		Intent pick = shadowOf(conf).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri imagen = Uri.parse("content://media/internal/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 700 by 140 PNG is supplied. The saved logo must be 350 by 70, which is half size with
		// the same 5:1 ratio.
		Bitmap.createBitmap(700, 140, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(conf.getContentResolver()).registerInputStream(imagen, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(conf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(imagen));
		conf.findViewById(R.id.botonGuardar).performClick();
		// Saving completes in the background, so the test polls isFinishing for up to five
		// seconds.
		assertTrue(Anfitrion.esperarHasta(conf::isFinishing, 5000));

		SharedPreferences pu = conf.getSharedPreferences("PreferenciasUsuarios", 0);
		assertEquals("Calle Mayor 1", pu.getString("domicilio", ""));
		assertEquals("taller@norte.es", pu.getString("mail", ""));
		assertEquals("Taller Norte", valor("SELECT nombre FROM Usuarios WHERE id=" + id));
		// A count of one shows that the edit renamed the existing user rather than adding a row.
		assertEquals("1", valor("SELECT COUNT(*) FROM Usuarios"));
		// The space in "Taller Norte" becomes an underscore in the folder name.
		File nueva = carpetaUsuario(id, "Taller_Norte");
		assertTrue(new File(nueva, "F1.pdf").exists());
		assertFalse(vieja.exists());
		assertEquals(new File(nueva, "F1.pdf").getPath(), valor("SELECT Pdf FROM Facturas"));
		Bitmap logo = BitmapFactory.decodeFile(new File(nueva, "logo.png").getPath());
		assertEquals(350, logo.getWidth());
		assertEquals(70, logo.getHeight());
		// A copy of the user preferences is kept under the app data directory in usuarios/<id>/,
		// and it must already hold the new name.
		String copia = leer(new File(Environment.getDataDirectory(),
				"data/com.welrorix.facturacion/usuarios/" + id + "/PreferenciasUsuarios.xml"));
		assertTrue(copia.contains("Taller Norte"));
	}

	/**
	 * A new user gets its own row and fresh counters; choosing another user (in GestionUsuarios,
	 * then from the main screen) swaps the settings; the active user cannot be deleted, another one
	 * is deleted with its data.
	 */
	@Test
	public void agregarCambiarYEliminarUsuarios() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		SharedPreferences pu = principal.getSharedPreferences("PreferenciasUsuarios", 0);
		int primero = pu.getInt("idUsuario", 0);
		// An invoice counter of 12 marks the first user's settings, so the test can see when they
		// are swapped out and brought back.
		principal.getSharedPreferences("PreferenciasFactura", 0).edit().putInt("numFacInicial", 12).commit();

		GestionUsuarios gestion = Anfitrion.abrir(GestionUsuarios.class);
		gestion.findViewById(R.id.imagenAgregar).performClick();
		// Cancelling the new-user form must leave the active settings untouched, so the counter
		// still reads 12.
		Anfitrion.<ConfiguracionUsuario>siguiente(gestion).findViewById(R.id.botonCancelar).performClick();
		assertEquals(12, principal.getSharedPreferences("PreferenciasFactura", 0).getInt("numFacInicial", 0));
		gestion.findViewById(R.id.imagenAgregar).performClick();
		// peekNextStartedActivity reads the intent without consuming it, so Anfitrion.siguiente
		// can still open the same screen.
		Intent alta = shadowOf(gestion).peekNextStartedActivity();
		assertTrue(alta.getBooleanExtra("Alta", false));
		ConfiguracionUsuario conf = Anfitrion.siguiente(gestion);
		texto(conf, R.id.editNombre, "Sucursal");
		conf.findViewById(R.id.botonGuardar).performClick();
		assertTrue(Anfitrion.esperarHasta(conf::isFinishing, 5000));
		Anfitrion.devolver(gestion, conf);

		// Once saved, the new user becomes the active one and starts with fresh counters, with
		// numFacInicial back at 1.
		int segundo = Integer.parseInt(valor("SELECT id FROM Usuarios WHERE nombre='Sucursal'"));
		assertEquals(segundo, pu.getInt("idUsuario", 0));
		assertEquals(1, principal.getSharedPreferences("PreferenciasFactura", 0).getInt("numFacInicial", 0));
		ListView lista = (ListView) gestion.findViewById(R.id.listaUsuarios);
		assertEquals(2, lista.getAdapter().getCount());

		// Menu entry 1 selects the first user. Before loading that user's preferences, the active
		// user's preferences are saved into usuarios/<segundo>/, which brings back the name
		// "Nombre" and the counter of 12.
		accionUsuario(lista, "Nombre", 1);
		assertEquals(principal.getString(R.string.cambio_usuario), ShadowToast.getTextOfLatestToast());
		assertTrue(leer(new File(principal.getDataDir(), "usuarios/" + segundo + "/PreferenciasUsuarios.xml")).contains("Sucursal"));
		assertEquals("Nombre", pu.getString("nombre", ""));
		assertEquals(12, principal.getSharedPreferences("PreferenciasFactura", 0).getInt("numFacInicial", 0));

		principal.findViewById(R.id.ic_changeuser).performClick();
		AlertDialog cambio = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the change-user dialog is the second user. Choosing it restarts the main
		// activity, whose header then shows "Sucursal".
		shadowOf(cambio).clickOnItem(1);
		ActividadPrincipal reiniciada = Anfitrion.siguiente(principal);
		assertEquals("Sucursal", ((TextView) reiniciada.findViewById(R.id.textUsuario)).getText().toString());
		assertEquals(segundo, pu.getInt("idUsuario", 0));

		// A client owned by the first user shows that the later delete removes the user's data and
		// not only its row.
		ArranqueTest.abrirBdYEjecutar("INSERT INTO Clientes (Nombre, NombreComercial, Idusuario) VALUES ('C', 'C', ?)", primero);
		// Sucursal is now the active user, so deleting it is refused with a toast and both rows
		// remain.
		accionUsuario(lista, "Sucursal", 2);
		assertEquals(principal.getString(R.string.no_se_puede_eliminar_usuario), ShadowToast.getTextOfLatestToast());
		assertEquals("2", valor("SELECT COUNT(*) FROM Usuarios"));
		accionUsuario(lista, "Nombre", 2);
		// Deleting the inactive first user needs confirming in a dialog. Afterwards its row, its
		// clients and its list entry are gone.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", valor("SELECT COUNT(*) FROM Usuarios"));
		assertEquals("0", valor("SELECT COUNT(*) FROM Clientes WHERE Idusuario=" + primero));
		assertEquals(1, lista.getAdapter().getCount());
	}

	/**
	 * The forms' checks on empty or repeated fields: a password left empty or not repeated alike,
	 * or seller mode without admin mode, is refused, and private mode turned off then saves; a user
	 * name that another user has is refused; empty numbering and tax fields are saved as 1 and 0.
	 */
	@Test
	public void camposVaciosORepetidos() throws Exception {
		Anfitrion.primeraEjecucion();
		ConfiguracionFactura conf = Anfitrion.abrir(ConfiguracionFactura.class);
		// Seller mode cannot be turned on while admin mode is off: the click is undone and a toast
		// is shown.
		conf.findViewById(R.id.cb_privatemodeseller).performClick();
		assertEquals(conf.getString(R.string.txerrorpwd3), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) conf.findViewById(R.id.cb_privatemodeseller)).isChecked());
		conf.findViewById(R.id.cb_privatemodeadmin).performClick();
		texto(conf, R.id.secretPwd, "1234");
		// The repeat differs from the password, so save is refused, the screen stays open and the
		// admin flag stays "0".
		texto(conf, R.id.repeatsecretPwd, "1243");
		conf.findViewById(R.id.botonGuardar).performClick();
		assertFalse(conf.isFinishing());
		assertEquals("0", parametro("PRIVATE_MODE_ADMIN"));
		texto(conf, R.id.secretPwd, "");
		texto(conf, R.id.repeatsecretPwd, "");
		conf.findViewById(R.id.botonGuardar).performClick();
		assertFalse(conf.isFinishing());
		assertEquals("", parametro("ADMIN_PASSWORD"));
		// Unticking admin mode drops the password requirement, so the same save now succeeds and
		// the flag is still "0".
		conf.findViewById(R.id.cb_privatemodeadmin).performClick();
		conf.findViewById(R.id.botonGuardar).performClick();
		assertTrue(conf.isFinishing());
		assertEquals("0", parametro("PRIVATE_MODE_ADMIN"));

		GestionUsuarios gestion = Anfitrion.abrir(GestionUsuarios.class);
		gestion.findViewById(R.id.imagenAgregar).performClick();
		ConfiguracionUsuario alta = Anfitrion.siguiente(gestion);
		texto(alta, R.id.editNombre, "Nombre");
		// Toasts are cleared first, so the wait below only ends on a toast raised by this save.
		ShadowToast.reset();
		alta.findViewById(R.id.botonGuardar).performClick();
		Anfitrion.esperarHasta(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		// "Nombre" is the first user's name, so a second user with that name is refused and no row
		// is added. A distinct name then saves.
		assertEquals(alta.getString(R.string.txerrmsg11), ShadowToast.getTextOfLatestToast());
		assertFalse(alta.isFinishing());
		assertEquals("1", valor("SELECT COUNT(*) FROM Usuarios"));
		texto(alta, R.id.editNombre, "Sucursal");
		alta.findViewById(R.id.botonGuardar).performClick();
		assertTrue(Anfitrion.esperarHasta(alta::isFinishing, 5000));
		assertEquals("2", valor("SELECT COUNT(*) FROM Usuarios"));

		ConfiguracionFactura numeros = Anfitrion.abrir(ConfiguracionFactura.class);
		texto(numeros, R.id.editNumFac, "");
		texto(numeros, R.id.editIva, "");
		numeros.findViewById(R.id.botonGuardar).performClick();
		assertTrue(numeros.isFinishing());
		SharedPreferences fac = numeros.getSharedPreferences("PreferenciasFactura", 0);
		assertEquals(1, fac.getInt("numFacInicial", 0));
		// The default of -1 passed to getFloat shows that 0 was actually written for the emptied
		// tax field. The emptied invoice number is saved as 1.
		assertEquals(0f, fac.getFloat("iva", -1f), 0f);
	}

	private static void texto(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	/**
	 * Reads one value by key from the parametros table, where the private-mode flags and password
	 * hashes are kept.
	 */
	private static String parametro(String clave) {
		return valor("SELECT valor FROM parametros WHERE clave=?", clave);
	}

	/** Taps the user's row in GestionUsuarios and the entry (0 edit, 1 select, 2 delete) of its menu. */
	private static void accionUsuario(ListView lista, String nombre, int accion) {
		// Toasts are reset so that a caller's toast assertion only sees what this action raised.
		// The loop opens the menu of the row whose ElementoMenu title equals the name, taps the
		// entry and waits for background work.
		ShadowToast.reset();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (((ElementoMenu) lista.getAdapter().getItem(i)).getTitulo().equals(nombre)) {
				shadowOf(lista).performItemClick(i);
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(menu).clickOnItem(accion);
				Anfitrion.esperar();
				return;
			}
		}
		// Reached only when no row carries the name, so the test fails instead of acting on the
		// wrong user.
		throw new AssertionError("no user " + nombre);
	}

	/** A user's folder, U: external storage / Facturacion / Usuario<id>_<name>. */
	private static File carpetaUsuario(int id, String nombre) {
		// For example, id 1 with "Taller_Norte" gives <external
		// storage>/Facturacion/Usuario1_Taller_Norte.
		return new File(Environment.getExternalStorageDirectory(), "Facturacion/Usuario" + id + "_" + nombre);
	}

	/**
	 * Registers an installed app with the given package and a non-localized label, which is what
	 * the printer list shows as its name.
	 */
	private static void instalar(String paquete, String nombre) {
		PackageInfo p = new PackageInfo();
		p.packageName = paquete;
		p.versionName = "1.0";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = paquete;
		p.applicationInfo.nonLocalizedLabel = nombre;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/**
	 * Reads a whole file as UTF-8 text, so the saved preference XML can be searched for a name.
	 */
	private static String leer(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
