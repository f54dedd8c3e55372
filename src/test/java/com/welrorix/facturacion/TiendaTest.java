/*
 * Checks the store and the main screen's extra actions by tapping through the UI under
 * Robolectric, then reading back started intents, dialogs and the purchase flags. No purchase ends
 * paid, so the flags read by assertBloqueados must all stay false. One test serves a developers'
 * message from a local ServidorStub on port 18089, whose files come from a JUnit temporary folder.
 * The @After stops that server after each test. Menu rows are found by their title text through
 * pulsarFila, and chooser intents are unwrapped with elegido.
 */
package com.welrorix.facturacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorix.facturacion.utiles.Anuncios;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.ServidorStub;

/**
 * The store and the main screen's side jobs: add-ons, the Tablón app, help and the
 * developers' message, the calculator, the tools screen; and the add-ons staying
 * locked while the billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class TiendaTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@After
	public void parar() {
		// Runs after each test so that the port is free for the next one.
		ServidorStub.stop();
	}

	/** The store opens from the menu, every purchase there ends unpaid, no flag is set. */
	@Test
	public void tiendaCompraQuedaSinPagar() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		pulsarFila(principal, R.string.plustools);
		Tienda tienda = Anfitrion.siguiente(principal);
		// The store loads asynchronously; the test waits up to 3 seconds for layCargando to hide.
		assertTrue(Anfitrion.esperarHasta(() -> tienda.findViewById(R.id.layCargando).getVisibility() == View.GONE, 3000));

		// Clearing toasts first lets the null check below show that none of the five buttons
		// raised a toast.
		ShadowToast.reset();
		for (int boton : new int[]{R.id.btnPublicidad, R.id.btnOcultarApps, R.id.btnPersEmail, R.id.btnJustificante,
				R.id.btnDonacion1}) {
			tienda.findViewById(boton).performClick();
			Anfitrion.esperar();
		}
		assertNull(ShadowToast.getTextOfLatestToast());
		assertBloqueados(tienda);
		// The app's own promotion stays visible in the store and on the main screen, since no
		// ad-free purchase is recorded.
		assertEquals(View.VISIBLE, tienda.findViewById(R.id.layPublicidadPropia).getVisibility());
		assertEquals(View.VISIBLE, principal.findViewById(R.id.layPublicidadPropia).getVisibility());
	}

	/** Unpaid: the menu cannot be customised, the receipt option stays off, every flag stays unset. */
	@Test
	public void complementosBloqueadosSinPagar() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		Activity conf = Anfitrion.abrir(ConfiguracionFactura.class);
		CheckBox tablon = conf.findViewById(R.id.cbTablon);
		tablon.performClick();
		Anfitrion.esperar();
		// The option stays ticked while a dialog asks the user to buy the function.
		assertTrue(tablon.isChecked());
		assertEquals(conf.getString(R.string.mens_adquirir_funcion),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// Accepting that dialog opens the store.
		assertEquals(Tienda.class.getName(), shadowOf(conf).getNextStartedActivity().getComponent().getClassName());
		// The receipt options stay disabled while unpaid.
		assertFalse(conf.findViewById(R.id.cbJustificante).isEnabled());
		assertFalse(conf.findViewById(R.id.cbJustificanteOrden).isEnabled());

		principal.cargarMenu();
		// After the menu reloads, the board row is still listed because menu customisation was not
		// bought.
		assertTrue(Anfitrion.filas(principal.getListView()).contains(principal.getString(R.string.accederatablon)));
		assertBloqueados(principal);
	}

	/** Tablón not installed -> its store page; installed -> its own screen with the app's extra. */
	@Test
	public void tablonDeAnuncios() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		pulsarFila(principal, R.string.accederatablon);
		// With the app missing, a dialog offers its store page, and accepting starts ACTION_VIEW
		// on the markettablon link.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		Intent play = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(principal.getString(R.string.markettablon), play.getDataString());

		PackageInfo tablon = new PackageInfo();
		tablon.packageName = "com.gagosoto.tablon.anuncios";
		// Registering a package of that name with the shadow package manager makes the app count
		// as installed.
		shadowOf(principal.getPackageManager()).installPackage(tablon);
		pulsarFila(principal, R.string.accederatablon);
		Intent abierto = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, abierto.getAction());
		assertEquals(new ComponentName("com.gagosoto.tablon.anuncios", "com.gagosoto.tablon.anuncios.MainActivity"),
				abierto.getComponent());
		// The launch carries the boolean extra controlfacturas set to true.
		assertTrue(abierto.getBooleanExtra("controlfacturas", false));
	}

	/** The help dialog's rate, manual, recommend and question buttons; the developers' message at start. */
	@Test
	public void ayudaYMensajeDesarrolladores() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		principal.findViewById(R.id.imagenAyuda).performClick();
		Dialog ayuda = ShadowDialog.getLatestDialog();
		ayuda.findViewById(R.id.damecinco).performClick();
		assertEquals(principal.getString(R.string.marketfacturacion), shadowOf(principal).getNextStartedActivity().getDataString());
		ayuda.findViewById(R.id.btn_manual).performClick();
		assertEquals(principal.getString(R.string.manuallink), shadowOf(principal).getNextStartedActivity().getDataString());
		ayuda.findViewById(R.id.btn_recomendar).performClick();
		// Recommending goes through a chooser; elegido unwraps the inner ACTION_SEND intent.
		Intent recomendar = elegido(principal);
		assertEquals(Intent.ACTION_SEND, recomendar.getAction());
		assertTrue(recomendar.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains(principal.getString(R.string.marketwebfacturacion)));
		ayuda.findViewById(R.id.btn_pregunta).performClick();
		Intent pregunta = elegido(principal);
		// The question intent addresses the support address as its first EXTRA_EMAIL entry.
		assertEquals("soporte@facturacion.example", pregunta.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		File datos = carpeta.newFolder("servidor");
		// The message file holds a first line and then the text; only the text is expected on
		// screen.
		Files.write(new File(datos, "mensaje.txt").toPath(), "3\nNueva versión con recibos".getBytes(StandardCharsets.UTF_8));
		ServidorStub.start(18089, datos.getPath());
		// The dialog shown before is kept so that the wait can spot a newer one; a new
		// ActividadPrincipal fetches the message when it starts.
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		ActividadPrincipal otra = Anfitrion.abrir(ActividadPrincipal.class);
		assertTrue(Anfitrion.esperarHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != antes, 5000));
		assertEquals(otra.getString(R.string.mensaje_desarrolladores),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// Accepting the notice opens a second dialog whose TextViewResultado holds the text.
		TextView texto = ShadowDialog.getLatestDialog().findViewById(R.id.TextViewResultado);
		assertEquals("Nueva versión con recibos", texto.getText().toString());
	}

	/** The editor's calculator icon starts the installed calculator. */
	@Test
	public void calculadora() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		ComponentName calc = new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator");
		shadowOf(principal.getPackageManager()).addActivityIfNotPresent(calc);
		IntentFilter lanzador = new IntentFilter(Intent.ACTION_MAIN);
		lanzador.addCategory(Intent.CATEGORY_LAUNCHER);
		// A calculator activity with a MAIN/LAUNCHER filter is registered so that the editor's
		// lookup finds it.
		shadowOf(principal.getPackageManager()).addIntentFilterForActivity(calc, lanzador);

		pulsarFila(principal, R.string.altafacturas);
		Activity editor = Anfitrion.siguiente(principal);
		editor.findViewById(R.id.calculadora).performClick();
		assertEquals(calc, shadowOf(editor).getNextStartedActivity().getComponent());
	}

	/** The tools screen from the tools pop-up makes a backup, sends it and restores it. */
	@Test
	public void herramientasCopiaDeSeguridad() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		principal.findViewById(R.id.tools).performClick();
		// The tools icon opens a pop-up, and option 2 opens Herramientas.
		pulsarMenuEmergente(2);
		Herramientas herramientas = Anfitrion.siguiente(principal);

		herramientas.findViewById(R.id.guardarBackup).performClick();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// The backup lands on external storage, under the app's folder and its backup subfolder.
		File copia = new File(Environment.getExternalStorageDirectory(), herramientas.getString(R.string.app_directoryname)
				+ "/" + herramientas.getString(R.string.app_subdirectorybackup));
		// The wait lasts until the backup's ProgressDialog has closed.
		assertTrue(Anfitrion.esperarHasta(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing(), 5000));
		// A non-empty database copy shows that the backup actually wrote data.
		assertTrue(new File(copia, "DBFacturacion").length() > 0);
		assertTrue(new File(copia, "PreferenciasUsuarios.xml").exists());

		herramientas.findViewById(R.id.enviarBackup).performClick();
		Intent envio = elegido(herramientas);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("application/zip", envio.getType());
		// The attached URI must end with backup.zip.
		assertTrue(envio.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("backup.zip"));

		File prefs = new File(herramientas.getDataDir(), "shared_prefs/PreferenciasUsuarios.xml");
		String antes = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
		herramientas.getSharedPreferences("PreferenciasUsuarios", 0).edit().putString("nombre", "Tras la copia").commit();
		// A preference is changed after the backup, and the test checks that the file on disk
		// changed, so the restore has something to undo.
		assertFalse(antes.equals(new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8)));
		herramientas.findViewById(R.id.restaurarBackup).performClick();
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		// Restoring puts the preferences file back exactly as it was at backup time.
		assertEquals(antes, new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8));
	}

	/** Taps the option at that position of the pop-up menu on screen. */
	private static void pulsarMenuEmergente(int pos) {
		// The options are children of R.id.tracks inside the latest pop-up window, indexed from 0.
		ViewGroup opciones = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		opciones.getChildAt(pos).performClick();
		Anfitrion.esperar();
	}

	private static void assertBloqueados(Activity ctx) {
		assertFalse(Anuncios.isVersionPagoActivada(ctx));
		assertFalse(Tienda.personalizarMenuAdquirido(ctx));
		assertFalse(Tienda.personalizarEmailAdquirido(ctx));
		assertFalse(Tienda.JustificanteAdquirido(ctx));
	}

	/** The Intent inside the chooser that the Activity started last. */
	private static Intent elegido(Activity actividad) {
		Intent chooser = shadowOf(actividad).getNextStartedActivity();
		// Fails unless the last started intent is a chooser.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Taps the main menu's row with that title, as the user does. */
	private static void pulsarFila(ActividadPrincipal principal, int titulo) {
		ListView lista = principal.getListView();
		int pos = Anfitrion.filas(lista).indexOf(principal.getString(titulo));
		// Looking the row up by its title keeps the tap independent of the menu order; -1 means
		// the row is missing.
		assertTrue(pos >= 0);
		shadowOf(lista).performItemClick(pos);
		Anfitrion.esperar();
	}
}
