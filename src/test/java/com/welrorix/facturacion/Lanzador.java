package com.welrorix.facturacion;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import android.os.Environment;

/**
 * Starts the app the way its users start it, at ActividadPrincipal (the LAUNCHER activity), in its
 * host, Robolectric, with an app data folder of its own; goes through the first run that the app
 * demands and prints the main menu's rows. README: "Start".
 */
public class Lanzador {

	public static void main(String[] args) {
		// The same host settings as the tests' (pom.xml, surefire's argLine).
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Result r = JUnitCore.runClasses(Arranque.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Arranque {
		@Test
		public void arrancar() {
			ActividadPrincipal principal = Anfitrion.primeraEjecucion();
			System.out.println("App data: " + principal.getDataDir() + "  storage: "
					+ Environment.getExternalStorageDirectory());
			System.out.println(principal.getTitle());
			for (String fila : Anfitrion.filas(principal.getListView()))
				System.out.println("  " + fila);
		}
	}
}
