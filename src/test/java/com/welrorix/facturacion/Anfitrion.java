package com.welrorix.facturacion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.welrorix.facturacion.objetos.ElementoMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the tests and by Lanzador: the state a phone gives
 * the app (mounted external storage, granted permissions, a connected network), starting the
 * Activity an Intent names, handing a result back, and waiting for the app's worker threads.
 */
public final class Anfitrion {

	private Anfitrion() {
	}

	/**
	 * As on a phone, Environment.getDataDirectory()/data/<package> is the app's data folder, which
	 * the backup, restore and user-switch code name by that path. Registered for every run in
	 * robolectric.properties.
	 */
	@Implements(Environment.class)
	public static class DatosDelTelefono extends ShadowEnvironment {
		@Implementation
		protected static File getDataDirectory() {
			Application app = RuntimeEnvironment.getApplication();
			File datos = new File(app.getDataDir().getParentFile(), "data");
			File paquete = new File(datos, "data/" + app.getPackageName());
			if (!paquete.exists()) {
				paquete.getParentFile().mkdirs();
				try {
					Files.createSymbolicLink(paquete.toPath(), app.getDataDir().toPath());
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			return datos;
		}
	}

	/** A phone with its clock set to now, its card mounted, the app's permissions granted and Wi-Fi connected. */
	public static void preparar() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
		red(true);
		// A new process: the app's static database helper and the support library's provider
		// roots would otherwise outlive a test in Robolectric's class loader.
		try {
			java.lang.reflect.Field f = com.welrorix.facturacion.db.DbAdapter.class.getDeclaredField("mDbHelper");
			f.setAccessible(true);
			f.set(null, null);
			f = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
			f.setAccessible(true);
			((java.util.Map<?, ?>) f.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Connects the network, over Wi-Fi or over mobile data. */
	public static void red(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Starts, resumes and shows the Activity that the Intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T abrir(Intent intent) {
		try {
			Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(clase, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T extends Activity> T abrir(Class<T> clase) {
		return abrir(new Intent(RuntimeEnvironment.getApplication(), clase));
	}

	/** The Activity that the app started last from this one, started in turn, or null. */
	public static <T extends Activity> T siguiente(Activity desde) {
		Intent intent = shadowOf(desde).getNextStartedActivity();
		return intent == null ? null : Anfitrion.<T>abrir(intent);
	}

	/** Hands an Activity's result back to the one that started it for a result. */
	public static void devolver(Activity origen, Activity terminada) {
		Intent pedido = shadowOf(origen).peekNextStartedActivityForResult() != null
				? shadowOf(origen).getNextStartedActivityForResult().intent : terminada.getIntent();
		shadowOf(origen).receiveResult(pedido, shadowOf(terminada).getResultCode(),
				shadowOf(terminada).getResultIntent());
		esperar();
	}

	/** Runs what the app posted to the main thread, and what its worker threads post, until quiet. */
	public static void esperar() {
		esperarHasta(() -> false, 300);
	}

	/** Waits, letting the app's threads and the main thread run, until the condition holds (at most ms). */
	public static boolean esperarHasta(BooleanSupplier condicion, long ms) {
		long fin = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < fin);
		shadowOf(Looper.getMainLooper()).idle();
		return condicion.getAsBoolean();
	}

	/** Presses a button of the dialog on screen, as the user does. */
	public static void pulsarDialogo(int boton) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(boton).performClick();
		esperar();
	}

	/**
	 * The first run that ActividadPrincipal demands: its dialog, the invoice settings saved, its
	 * dialog again, the company and user saved; returns the main screen with its menu.
	 */
	public static ActividadPrincipal primeraEjecucion() {
		preparar();
		ActividadPrincipal principal = abrir(ActividadPrincipal.class);
		guardarPrimeraConfiguracion(principal);
		guardarPrimeraConfiguracion(principal);
		return principal;
	}

	private static void guardarPrimeraConfiguracion(ActividadPrincipal principal) {
		pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		Activity conf = siguiente(principal);
		conf.findViewById(R.id.botonGuardar).performClick();
		esperarHasta(conf::isFinishing, 5000);
		shadowOf(principal).receiveResult(conf.getIntent(), Activity.RESULT_CANCELED, null);
		esperar();
	}

	/** The titles of the rows that a menu list shows. */
	public static List<String> filas(ListView lista) {
		List<String> filas = new ArrayList<String>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			filas.add(((ElementoMenu) lista.getAdapter().getItem(i)).getTitulo().trim());
		return filas;
	}
}
