/*
 * Exercises the main screen's backup menu (copy to external storage, send by mail, restore) and
 * the Dropbox sync screen against an HTTP server started locally. A backup is made through
 * hacerCopia. The tests then check the files under Facturacion/backup and Facturacion/zip, the
 * send intent, or the restored database and preferences. The Dropbox tests first link an account
 * with cuentaDropbox, which returns the server folder for that token. They then create invoices
 * and poll until the invoice files appear in that folder, reading the SubidasPendientes queue to
 * see what is still waiting.
 */
package com.welrorix.facturacion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.welrorix.facturacion.db.DbAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import stubdropbox.DropboxStub;

/** Backup, e-mail and restore from the main screen's options menu; Dropbox sync. */
@RunWith(RobolectricTestRunner.class)
public class CopiasTest {

	/**
	 * Option-menu item ids; Menu.FIRST is 1, so they are 1, 2 and 4.
	 */
	private static final int BACKUP = Menu.FIRST, RESTAURAR = Menu.FIRST + 1, ENVIAR = Menu.FIRST + 3;
	private static final String TOKEN = "cuentaPrueba";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void fin() {
		// The server, the SDK's static sign-in result and the address property all live for the
		// whole process. Each one is reset so the next test does not inherit a linked account.
		DropboxStub.stop();
		AuthActivity.result = null;
		System.clearProperty("facturacion.dropbox");
	}

	@Test
	public void copiaDeSeguridadEnLaTarjeta() throws Exception {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		InformesTest.crearCliente("Cliente Uno");
		hacerCopia(p);
		File copia = carpeta("backup");
		// The backup folder holds a copy of the database file, read here directly, and the
		// preference files, including each user's copy under usuarios/.
		assertEquals(Collections.singletonList("Cliente Uno"), clientes(new File(copia, "DBFacturacion")));
		assertTrue(new File(copia, "PreferenciasFactura.xml").exists());
		assertTrue(new File(copia, "PreferenciasUsuarios.xml").exists());
		assertTrue(new File(copia, "usuarios/1/PreferenciasFactura.xml").exists());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "backupname.db").exists());
		// The same data is also packed into backup.zip, which is the file the send action
		// attaches.
		try (ZipFile zip = new ZipFile(new File(carpeta("zip"), "backup.zip"))) {
			assertNotNull(zip.getEntry("DBFacturacion"));
			assertNotNull(zip.getEntry("PreferenciasFactura.xml"));
		}
	}

	@Test
	public void enviarLaCopiaPorCorreo() throws Exception {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		shadowOf(p).clickMenuItem(ENVIAR);
		// With no backup yet, sending only shows a toast and starts nothing.
		assertEquals(p.getString(R.string.no_existe_backup), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(p).getNextStartedActivity());

		hacerCopia(p);
		shadowOf(p).clickMenuItem(ENVIAR);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does. The zip is
		// shared as a URI from the app's content provider with a read grant.
		Intent envio = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("application/zip", envio.getType());
		assertEquals(p.getString(R.string.txsubjectbackup), envio.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri zip = envio.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.welrorix.facturacion.provider", zip.getAuthority());
		assertTrue(zip.getPath().endsWith("Facturacion/zip/backup.zip"));
		assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void restaurarDevuelveLosDatosDeLaCopia() throws Exception {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		InformesTest.crearCliente("Cliente Uno");
		p.getSharedPreferences("PreferenciasFactura", 0).edit().putInt("numFacInicial", 3).commit();
		p.getSharedPreferences("PreferenciasOrdenCompra", 0).edit().putInt("numOrdInicial", 5).commit();
		hacerCopia(p);
		// The restore must undo the changes made after the backup: a second client and counters of
		// 40 and 50.
		InformesTest.crearCliente("Cliente Dos");
		File prefs = new File(p.getDataDir(), "shared_prefs/PreferenciasFactura.xml");
		p.getSharedPreferences("PreferenciasFactura", 0).edit().putInt("numFacInicial", 40).commit();
		p.getSharedPreferences("PreferenciasOrdenCompra", 0).edit().putInt("numOrdInicial", 50).commit();
		assertEquals(2, clientes(p.getDatabasePath("DBFacturacion")).size());

		shadowOf(p).clickMenuItem(RESTAURAR);
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("Cliente Uno"), clientes(p.getDatabasePath("DBFacturacion")));
		// The rows are checked both through a fresh read-only open of the file and through
		// DbAdapter's connection, so the app itself sees them. The preference file must match the
		// backup byte for byte, and SharedPreferences must return 3 and 5.
		assertEquals(Collections.singletonList("Cliente Uno"), nombres(new DbAdapter(p).open().getmDb()));
		assertArrayEquals(Files.readAllBytes(new File(carpeta("backup"), "PreferenciasFactura.xml").toPath()),
				Files.readAllBytes(prefs.toPath()));
		assertEquals(3, p.getSharedPreferences("PreferenciasFactura", 0).getInt("numFacInicial", 0));
		assertEquals(5, p.getSharedPreferences("PreferenciasOrdenCompra", 0).getInt("numOrdInicial", 0));
	}

	@Test
	public void sincronizaConDropbox() throws Exception {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		File cuenta = cuentaDropbox(p);
		InformesTest.prepararFacturas(p);
		String f1 = InformesTest.crearFactura(2024, 2, 1);

		DropboxConfig conf = abrirDropbox(p);
		conf.findViewById(R.id.btSincronizar).performClick();
		// Confirming the prompt uploads the invoice that already existed, and the wait polls for
		// its file under the account folder.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(() -> new File(cuenta, relativa(f1)).exists(), 10000));

		// An invoice made after linking is uploaded with no further action, with identical bytes,
		// and the queue then drains.
		String f2 = InformesTest.crearFactura(2024, 2, 1);
		assertTrue(Anfitrion.esperarHasta(() -> new File(cuenta, relativa(f2)).exists(), 10000));
		assertArrayEquals(Files.readAllBytes(new File(f2).toPath()),
				Files.readAllBytes(new File(cuenta, relativa(f2)).toPath()));
		assertTrue(Anfitrion.esperarHasta(() -> pendientes(p).isEmpty(), 5000));

		// Unlinking holds when the screen is opened again from the main screen.
		conf.findViewById(R.id.btVincular).performClick();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// Reopening from the main screen reads the stored state, which must show unlinked with an
		// empty token.
		conf = abrirDropbox(p);
		assertEquals(p.getString(R.string.desvinculado),
				((TextView) conf.findViewById(R.id.txVinculado)).getText().toString());
		assertEquals("", p.getSharedPreferences("PrefDropBox", 0).getString("access-token", ""));
	}

	@Test
	public void soloWifiSinWifiNoSubeYGuardaLaCola() throws Exception {
		ActividadPrincipal p = Anfitrion.primeraEjecucion();
		File cuenta = cuentaDropbox(p);
		InformesTest.prepararFacturas(p);
		DropboxConfig conf = abrirDropbox(p);
		conf.findViewById(R.id.btSincronizar).performClick();
		// Declining the initial sync leaves existing invoices alone. The Wi-Fi-only option is then
		// ticked.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_NEGATIVE);
		((CheckBox) conf.findViewById(R.id.cbSoloWifi)).performClick();

		Anfitrion.red(false);
		String f1 = InformesTest.crearFactura(2024, 2, 1);
		// With no network the new invoice is only queued in SubidasPendientes, and nothing reaches
		// the account folder.
		assertEquals(Collections.singletonList(f1), pendientes(p));
		assertFalse(new File(cuenta, relativa(f1)).exists());

		// The Wi-Fi comes back: the app's receiver sends what was waiting.
		Anfitrion.red(true);
		p.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Anfitrion.esperarHasta(() -> new File(cuenta, relativa(f1)).exists(), 10000));
		assertTrue(Anfitrion.esperarHasta(() -> pendientes(p).isEmpty(), 5000));
	}

	private static void hacerCopia(ActividadPrincipal p) {
		shadowOf(p).clickMenuItem(BACKUP);
		// The backup asks for confirmation first. The latest dialog after that is the progress
		// dialog, and the copy counts as done once it closes, within ten seconds.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		AlertDialog progreso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Anfitrion.esperarHasta(() -> !progreso.isShowing(), 10000));
	}

	private static File carpeta(String sub) {
		return new File(Environment.getExternalStorageDirectory(), "Facturacion/" + sub);
	}

	private static List<String> clientes(File db) {
		// The database is opened read-only and closed in finally, so the check neither holds nor
		// alters it.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return nombres(d);
		} finally {
			d.close();
		}
	}

	private static List<String> nombres(SQLiteDatabase d) {
		List<String> l = new ArrayList<String>();
		// Only clients with TipoPersona 0 are listed, sorted by name, so results compare as
		// ordered lists.
		Cursor c = d.rawQuery("SELECT Nombre FROM Clientes WHERE TipoPersona=0 ORDER BY Nombre", null);
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		return l;
	}

	/**
	 * Dropbox's stand-in running and the account linked once: "link" starts the SDK's sign-in, which
	 * finishes with TOKEN, and the screen shows it as linked on coming back.
	 */
	private File cuentaDropbox(ActividadPrincipal p) throws Exception {
		File raiz = tmp.newFolder("dropbox");
		// The app gets the server address from this property. Port 0 is passed to start, and the
		// port it returns goes into the address.
		System.setProperty("facturacion.dropbox", "http://127.0.0.1:" + DropboxStub.start(0, raiz));
		p.findViewById(R.id.ic_dropbox).performClick();
		ActivityController<DropboxConfig> pantalla = Robolectric.buildActivity(DropboxConfig.class,
				shadowOf(p).getNextStartedActivity()).setup();
		pantalla.get().findViewById(R.id.btVincular).performClick();
		assertEquals(AuthActivity.class.getName(), shadowOf(pantalla.get()).getNextStartedActivity().getComponent().getClassName());
		// With the token field set to "oauth2:", the Dropbox SDK takes the secret as the OAuth2
		// token, which is why TOKEN is stored as access-token.
		AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
				.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, TOKEN).putExtra(AuthActivity.EXTRA_UID, "1");
		// Pausing and resuming the screen makes it collect the sign-in result and show the account
		// as linked.
		pantalla.pause().resume();
		assertEquals(p.getString(R.string.vinculado),
				((TextView) pantalla.get().findViewById(R.id.txVinculado)).getText().toString());
		assertEquals(TOKEN, p.getSharedPreferences("PrefDropBox", 0).getString("access-token", ""));
		pantalla.pause().stop().destroy();
		// Uploads for this account land in a folder named after its token under the server root.
		return new File(raiz, TOKEN);
	}

	private static DropboxConfig abrirDropbox(ActividadPrincipal p) {
		p.findViewById(R.id.ic_dropbox).performClick();
		return Anfitrion.siguiente(p);
	}

	/** The file's path under the app's folder, as Dropbox keeps it. */
	private static String relativa(String ruta) {
		// Strips the Facturacion folder from the path and keeps the leading separator:
		// <storage>/Facturacion/a/b.pdf gives /a/b.pdf, which File resolves under the account
		// folder.
		return ruta.substring(carpeta("").getPath().length());
	}

	private static List<String> pendientes(Activity p) {
		List<String> l = new ArrayList<String>();
		// Lists the paths still waiting in the upload queue, read through the app's own database
		// connection.
		Cursor c = new DbAdapter(p).open().getmDb().rawQuery("SELECT ruta FROM SubidasPendientes", null);
		while (c.moveToNext())
			l.add(c.getString(0));
		c.close();
		return l;
	}

}
