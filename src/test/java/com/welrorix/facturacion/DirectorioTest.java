/*
 * Drives the business-directory screens against a local server, whose tables are tab-separated
 * text files in a temporary folder. The tests walk through the country and category dialogs,
 * sign-up and login, and the business form with address, category and logo. They also cover the
 * business page with edit, hide and delete. Results are checked on screen and through Servidor's
 * accessors. Most steps run asynchronously, so actions are followed by Anfitrion.esperarHasta
 * polling a condition with a timeout. The package test writes purchase rows straight into the
 * server's files and reads DirectorioUtils.validarFuncion for each feature.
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
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorix.facturacion.directorioempresas.DirectorioEmpresas;
import com.welrorix.facturacion.directorioempresas.FormularioEmpresa;
import com.welrorix.facturacion.directorioempresas.Registrarse;
import com.welrorix.facturacion.directorioempresas.VerEmpresa;
import com.welrorix.facturacion.directorioempresas.objetos.Categoria;
import com.welrorix.facturacion.directorioempresas.objetos.Negocio;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.directorioempresas.utils.DirectorioUtils;
import com.welrorix.facturacion.utiles.Md5Encrip;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import stubserver.ServidorStub;

/**
 * The business directory against the maker's-server stand-in, and the package levels that
 * DirectorioUtils.validarFuncion checks.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorioTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@Before
	public void servidor() throws Exception {
		// Each test gets a fresh data folder, so it starts with no users, businesses or purchases.
		// The server is stopped afterwards so that port 18089 is free again.
		ServidorStub.start(18089, carpeta.newFolder("servidor").getPath());
	}

	@After
	public void parar() {
		ServidorStub.stop();
	}

	/** From the menu: country (flags unpack), categories and back to them, sign-up refused then made, log in, new business form. */
	@Test
	public void directorioCuenta() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		ListView menu = principal.getListView();
		// The menu row is found by its visible text rather than by a fixed position.
		shadowOf(menu).performItemClick(Anfitrion.filas(menu).indexOf(principal.getString(R.string.directorio_emp_menu)));
		DirectorioEmpresas dir = Anfitrion.siguiente(principal);

		// Nothing can be picked until the list is wired. Choosing Spain then unpacks its flag into
		// the app's files and makes ES the default country.
		assertTrue(Anfitrion.esperarHasta(() -> listadoListo(dir), 5000));
		elegir("ESPAÑA");
		assertTrue(new File(dir.getFilesDir(), "flags/ES.png").exists());
		assertEquals("ES", DirectorioUtils.getPaisDefecto(dir));
		// The featured-businesses tab being selected marks the directory as loaded for the chosen
		// country.
		assertTrue(Anfitrion.esperarHasta(dir.findViewById(R.id.dir_btNegociosDestacados)::isSelected, 5000));

		dir.findViewById(R.id.dir_btCategorias).performClick();
		elegir(dir.findViewById(R.id.dir_gridCategs), "RESTAURANTS");
		// Back from the subcategories shows Spain's categories again, its own RURAL TOURISM among them.
		dir.onBackPressed();
		elegir(dir.findViewById(R.id.dir_gridCategs), "RURAL TOURISM");
		dir.onBackPressed();
		elegir(dir.findViewById(R.id.dir_gridCategs), "RESTAURANTS");
		elegir(dir.findViewById(R.id.dir_gridCategs), "PIZZERIAS");
		// The header joins the category and subcategory with " - ".
		assertEquals("RESTAURANTS - PIZZERIAS", ((TextView) dir.findViewById(R.id.dir_txCateg)).getText().toString());

		dir.findViewById(R.id.dir_btnAddNegocio).performClick();
		// Adding a business while logged out opens a dialog with login fields and a sign-up
		// button, and the test takes the sign-up path.
		dialogoCon(R.id.btRegistrarse).findViewById(R.id.btRegistrarse).performClick();
		Registrarse alta = Anfitrion.siguiente(dir);
		escribir(alta, R.id.edUsuario, "pizzero");
		escribir(alta, R.id.edContrasena, "secreta1");
		escribir(alta, R.id.edContrasena2, "secreta2");
		escribir(alta, R.id.edEmail, "pizzero@correo.es");
		escribir(alta, R.id.edRespuesta, "Luna");
		alta.findViewById(R.id.btRegistrar).performClick();
		// Mismatched passwords get a toast and the form stays open. With matching ones the account
		// is created and the form closes.
		assertEquals(alta.getString(R.string.pass_distintos), ShadowToast.getTextOfLatestToast());
		assertFalse(alta.isFinishing());
		escribir(alta, R.id.edContrasena2, "secreta1");
		alta.findViewById(R.id.btRegistrar).performClick();
		assertTrue(Anfitrion.esperarHasta(alta::isFinishing, 5000));
		Anfitrion.devolver(dir, alta);
		// After sign-up the directory is logged in under the new name.
		assertEquals("pizzero", ((TextView) dir.findViewById(R.id.dir_textUsuario)).getText().toString());

		dir.findViewById(R.id.dir_textUsuario).performClick();
		// Tapping the user name and confirming logs out, which clears the stored user id to 0.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, DirectorioUtils.getIdUser(dir));
		dir.findViewById(R.id.dir_btnAddNegocio).performClick();
		Dialog login = dialogoCon(R.id.btAceptar);
		((EditText) login.findViewById(R.id.edUsuario)).setText("pizzero");
		((EditText) login.findViewById(R.id.edContrasena)).setText("secreta1");
		login.findViewById(R.id.btAceptar).performClick();
		// Logging in from the add-business dialog opens FormularioEmpresa, and the stored id
		// becomes positive.
		assertTrue(Anfitrion.esperarHasta(() -> shadowOf(dir).peekNextStartedActivity() != null, 5000));
		assertEquals(FormularioEmpresa.class.getName(), shadowOf(dir).getNextStartedActivity().getComponent().getClassName());
		assertTrue(DirectorioUtils.getIdUser(dir) > 0);
	}

	/** A business with a logo in a category, found in the list, its page; edited, hidden and deleted. */
	@Test
	public void directorioNegocio() {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		// The account is created on the server directly and the login is saved locally, skipping
		// the sign-up screens.
		int idUsuario = Servidor.registrar("pizzero", "secreta1", "0", "Luna", "pizzero@correo.es");
		DirectorioUtils.guardarLogin(principal, idUsuario, "pizzero", Md5Encrip.encriptaEnMD5("secreta1"));
		DirectorioEmpresas dir = Anfitrion.abrir(DirectorioEmpresas.class);
		assertTrue(Anfitrion.esperarHasta(() -> listadoListo(dir), 5000));
		elegir("ESPAÑA");

		dir.findViewById(R.id.dir_btnAddNegocio).performClick();
		assertTrue(Anfitrion.esperarHasta(() -> shadowOf(dir).peekNextStartedActivity() != null, 5000));
		FormularioEmpresa form = Anfitrion.siguiente(dir);
		escribir(form, R.id.edNegocio, "Pizzeria Luna");
		escribir(form, R.id.edSlogan, "La mejor pizza");
		escribir(form, R.id.edDescipcion, "Pizzas al horno de leña desde 1990 en el centro");
		escribir(form, R.id.edTelefono, "910000000");
		escribir(form, R.id.edEmail, "luna@correo.es");
		// The address is entered through a chain of choice dialogs: country, then province, then
		// city, then the street line.
		form.findViewById(R.id.btAgregarDireccion).performClick();
		pulsar(R.id.btPaisCateg);
		elegir("ESPAÑA");
		pulsar(R.id.btProvSubCat);
		elegir("MADRID");
		pulsar(R.id.btCiudad);
		elegir("MADRID");
		((EditText) dialogoCon(R.id.edDireccion).findViewById(R.id.edDireccion)).setText("Calle Mayor 1");
		pulsar(R.id.btAceptar);
		// The category dialog reuses the same buttons, first for the category and then for the
		// subcategory.
		form.findViewById(R.id.btAgregarCateg).performClick();
		pulsar(R.id.btPaisCateg);
		elegir("RESTAURANTS");
		pulsar(R.id.btProvSubCat);
		elegir("PIZZERIAS");
		pulsar(R.id.btAceptar);
		assertTrue(Anfitrion.esperarHasta(() -> ((ViewGroup) form.findViewById(R.id.layCategorias)).getChildCount() > 0, 5000));

		form.findViewById(R.id.btSelLogo).performClick();
		Uri imagen = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 80 by 80 PNG is served for a content URI and returned as the result of the image
		// pick.
		Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(form.getContentResolver()).registerInputStream(imagen, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(imagen));
		form.findViewById(R.id.btGuardar).performClick();
		assertTrue(Anfitrion.esperarHasta(form::isFinishing, 8000));
		Anfitrion.devolver(dir, form);
		// Saving uploads the logo, so the server's logos folder holds exactly one file.
		assertEquals(1, new File(carpeta.getRoot(), "servidor/logos").list().length);

		assertTrue(Anfitrion.esperarHasta(dir.findViewById(R.id.dir_btNegociosDestacados)::isSelected, 5000));
		dir.findViewById(R.id.dir_btSearch).performClick();
		escribir(dir, R.id.dir_editBusqueda, "Luna");
		ListView lista = dir.findViewById(R.id.dir_listaNegocios);
		// The search results must hold more than one entry, and the first is the new business.
		assertTrue(Anfitrion.esperarHasta(() -> lista.getAdapter().getCount() > 1, 5000));
		Negocio negocio = (Negocio) lista.getAdapter().getItem(0);
		assertEquals("Pizzeria Luna", negocio.getNombre());
		lista.performItemClick(null, 0, 0);
		VerEmpresa pagina = Anfitrion.siguiente(dir);
		assertTrue(Anfitrion.esperarHasta(() -> pagina.findViewById(R.id.layContent).getVisibility() == View.VISIBLE, 5000));
		assertEquals("Pizzeria Luna", texto(pagina, R.id.txNombre));
		// The place line reads city, then country.
		assertEquals("MADRID, ESPAÑA", texto(pagina, R.id.txCiudad));

		pagina.findViewById(R.id.icEditar).performClick();
		ActivityController<FormularioEmpresa> giro = Robolectric
				.buildActivity(FormularioEmpresa.class, shadowOf(pagina).getNextStartedActivity()).setup();
		FormularioEmpresa antesDeGirar = giro.get();
		// The wait covers both the loaded slogan and the finished logo load, so the edit typed
		// next is not overwritten by data still arriving.
		assertTrue(Anfitrion.esperarHasta(() -> texto(antesDeGirar, R.id.edSlogan).equals("La mejor pizza")
				&& antesDeGirar.findViewById(R.id.progressLogo).getVisibility() == View.GONE, 5000));
		escribir(antesDeGirar, R.id.edSlogan, "Masa madre y leña");
		// Turning the phone recreates the form; the reload from the server keeps the edit.
		FormularioEmpresa edicion = giro.recreate().get();
		assertTrue(Anfitrion.esperarHasta(() -> ((ViewGroup) edicion.findViewById(R.id.layCategorias)).getChildCount() > 0
				&& edicion.findViewById(R.id.progressLogo).getVisibility() == View.GONE, 5000));
		assertEquals("Masa madre y leña", texto(edicion, R.id.edSlogan));
		edicion.findViewById(R.id.btGuardar).performClick();
		assertTrue(Anfitrion.esperarHasta(edicion::isFinishing, 8000));
		// Returning the form's result to the page makes it reload and show the new slogan.
		Anfitrion.devolver(pagina, edicion);
		assertTrue(Anfitrion.esperarHasta(() -> texto(pagina, R.id.txSlogan).equals("Masa madre y leña"), 5000));

		pagina.findViewById(R.id.icOcultar).performClick();
		assertTrue(Anfitrion.esperarHasta(() -> pagina.findViewById(R.id.layNegocioOculto).getVisibility() == View.VISIBLE, 5000));
		// Hiding is stored on the server as oculto 1, and the page shows its hidden notice.
		assertEquals(1, Servidor.getNegocio(negocio.getId()).getOculto());

		pagina.findViewById(R.id.dir_icEliminar).performClick();
		// Deleting asks for confirmation. Afterwards the page closes and the server no longer
		// returns the business.
		Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Anfitrion.esperarHasta(pagina::isFinishing, 5000));
		Anfitrion.devolver(dir, pagina);
		assertNull(Servidor.getNegocio(negocio.getId()));
	}

	/**
	 * DirectorioUtils.validarFuncion as written: Bronze bids, Silver also no ads, offers and a second
	 * business, Gold everything; the level comes from the server's purchases when the directory starts.
	 * Below the level a second business is refused with the offer to install the directory app.
	 */
	@Test
	public void paquetesDelDirectorio() throws Exception {
		ActividadPrincipal principal = Anfitrion.primeraEjecucion();
		int idUsuario = Servidor.registrar("pizzero", "secreta1", "0", "Luna", "pizzero@correo.es");
		DirectorioUtils.guardarLogin(principal, idUsuario, "pizzero", Md5Encrip.encriptaEnMD5("secreta1"));
		File servidor = new File(carpeta.getRoot(), "servidor");
		// A business owned by the user is written straight into the negocios table, so the user
		// already has one business when each level is tried.
		anadirFila(servidor, "negocios", "1\tOtra\tEslogan\tDescripcion\t1\t\t\t\t\t" + idUsuario + "\t0\t\t\t0");
		int[] funciones = {DirectorioUtils.PUJA, DirectorioUtils.SIN_ANUNCIOS, DirectorioUtils.OFERTAS,
				DirectorioUtils.MAS_DE_1_NEGOCIO, DirectorioUtils.MAS_DE_2_NEGOCIOS, DirectorioUtils.BONIFICACION_SUBASTAS};
		int[] niveles = {0, DirectorioUtils.PAQUETE_BRONZE, DirectorioUtils.PAQUETE_PLATA, DirectorioUtils.PAQUETE_ORO};
		// Each string has one character per entry of funciones, in the same order, and a 1 means
		// validarFuncion allows that feature. For Silver, "111100" means bids, no ads, offers and
		// a second business pass, while a third business and the auction bonus do not.
		String[] validas = {"000000", "100000", "111100", "111111"};
		for (int n = 0; n < niveles.length; n++) {
			int nivel = niveles[n];
			// The first pass, level 0, adds no purchase. Each later pass appends one purchase row,
			// so the rows accumulate.
			if (nivel > 0)
				anadirFila(servidor, "compras", n + "\t" + idUsuario + "\t" + nivel + "\t" + (1000L * n) + "\t0\t0");
			// A new directory screen is opened on each pass, because the level is read from the
			// server's purchases when the directory starts.
			DirectorioEmpresas dir = Anfitrion.abrir(DirectorioEmpresas.class);
			Anfitrion.esperar();
			assertTrue(Anfitrion.esperarHasta(() -> DirectorioUtils.getPaqueteActivo(dir) == nivel, 5000));
			StringBuilder resultado = new StringBuilder();
			for (int f : funciones)
				resultado.append(DirectorioUtils.validarFuncion(dir, f, false) ? '1' : '0');
			assertEquals("nivel " + nivel, validas[n], resultado.toString());

			if (nivel == DirectorioUtils.PAQUETE_BRONZE) {
				AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
				dir.findViewById(R.id.dir_btnAddNegocio).performClick();
				// The wait skips the dialog already showing and any progress dialog, and ends on
				// the new message box.
				assertTrue(Anfitrion.esperarHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != antes
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
				assertEquals(dir.getString(R.string.instalar_directorio_empresas_mens_pro),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
				Anfitrion.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
				Intent play = shadowOf(dir).getNextStartedActivity();
				// Accepting the offer opens the store page of the separate directory app.
				assertEquals("market://details?id=com.welrorix.directorioempresas", play.getDataString());
			} else if (nivel == DirectorioUtils.PAQUETE_PLATA) {
				// At Silver a second business is allowed, so the form opens.
				dir.findViewById(R.id.dir_btnAddNegocio).performClick();
				assertTrue(Anfitrion.esperarHasta(() -> shadowOf(dir).peekNextStartedActivity() != null, 5000));
				assertEquals(FormularioEmpresa.class.getName(), shadowOf(dir).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	/** Adds a row to one of the server stand-in's tables (its tab-separated file, as its operator may). */
	private static void anadirFila(File servidor, String tabla, String fila) throws Exception {
		// Appends one line to <table>.txt in the server folder. Only APPEND is given, so the file
		// must already exist.
		Files.write(new File(servidor, tabla + ".txt").toPath(), (fila + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
	}

	private static String texto(Activity actividad, int id) {
		return ((TextView) actividad.findViewById(id)).getText().toString();
	}

	private static void escribir(Activity actividad, int id, String texto) {
		((EditText) actividad.findViewById(id)).setText(texto);
	}

	/** The latest dialog on screen that holds the view with that id. */
	private static Dialog dialogoCon(int id) {
		// A one-element array lets the lambda hand back the dialog it found.
		Dialog[] d = {null};
		Anfitrion.esperarHasta(() -> {
			List<Dialog> abiertos = ShadowDialog.getShownDialogs();
			// Scans from the newest shown dialog backwards and stops at the first one that is
			// still showing and holds the view.
			for (int i = abiertos.size() - 1; i >= 0 && d[0] == null; i--)
				if (abiertos.get(i).isShowing() && abiertos.get(i).findViewById(id) != null)
					d[0] = abiertos.get(i);
			return d[0] != null;
		}, 5000);
		// If no such dialog turned up within five seconds, the test fails here.
		assertNotNull(d[0]);
		return d[0];
	}

	/** Taps the button of the dialog on screen that holds it. */
	private static void pulsar(int boton) {
		dialogoCon(boton).findViewById(boton).performClick();
		// Lets background work started by the tap settle before the next step.
		Anfitrion.esperar();
	}

	/** The server's version check has answered and the business list is wired, as before a user can pick. */
	private static boolean listadoListo(DirectorioEmpresas dir) {
		return ((ListView) dir.findViewById(R.id.dir_listaNegocios)).getAdapter() != null;
	}

	/** Picks the category, country or place with that name in the choice dialog on screen. */
	private static void elegir(String nombre) {
		elegir((AdapterView<?>) dialogoCon(R.id.listaCategs).findViewById(R.id.listaCategs), nombre);
	}

	/** Waits until the list shows the category with that name, then taps it. */
	private static void elegir(AdapterView<?> lista, String nombre) {
		// A one-element array lets the lambda record the position. Matching ignores case, and
		// since the loop has no break, the last matching row is the one kept.
		int[] pos = {-1};
		Anfitrion.esperarHasta(() -> {
			// The adapter may still be null while the list loads, so it is checked on every pass.
			for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
				Object item = lista.getAdapter().getItem(i);
				if (item instanceof Categoria && ((Categoria) item).getNombre().equalsIgnoreCase(nombre))
					pos[0] = i;
			}
			return pos[0] >= 0;
		}, 5000);
		assertTrue(nombre, pos[0] >= 0);
		// performItemClick with no view calls the list's item listener for that position directly.
		lista.performItemClick(null, pos[0], pos[0]);
		Anfitrion.esperar();
	}
}
