/*
 * Static helpers that check connectivity and talk to the app's server. hayInternet and
 * isWifiConnected read the active network from ConnectivityManager. getMensajeActualizado and
 * eliminarArchTemporal post form fields through Post to scripts under Servidor.URL_SERVIDOR, and
 * downloadFile copies a URL into a local file. None of these methods throws: failures are printed
 * and become false, null or nothing. The three network methods block, and Android refuses network
 * access on the main thread, so callers must run them in the background.
 */
package com.welrorix.facturacion.servidor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.utiles.Utiles;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Conectividad y llamadas al servidor de la app: mensaje de los desarrolladores, descarga de las
 * imagenes de una factura convertida y borrado de esas imagenes temporales en el servidor.
 */
public class GestorServidor {

	private static final String MENSAJE = "mensaje.php";
	private static final String ELIMINAR_TEMPORAL = "eliminartemporal.php";

	/**
	 * A null ConnectivityManager and no active network both count as offline.
	 */
	public static boolean hayInternet(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True only for a connected active network of type Wi-Fi; a mobile connection returns
		// false even when it is online.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Pide el mensaje de los desarrolladores. Si su version es mayor que la ya vista, lo guarda
	 * (setVersionMens lo marca para mostrar) y devuelve true.
	 */
	public static boolean getMensajeActualizado(Context ctx) {
		ArrayList<String> parametros = new ArrayList<>();
		parametros.add("version");
		// The version already seen is sent as the form field "version".
		parametros.add(String.valueOf(Utiles.getVersionMens(ctx)));
		try {
			JSONArray datos = new Post().getServerData(parametros, Servidor.URL_SERVIDOR + MENSAJE);
			// Post returns null for an empty reply or the text "null"; only the first element of
			// the array is read.
			if (datos != null && datos.length() > 0) {
				JSONObject json = datos.getJSONObject(0);
				int version = json.getInt("version");
				String mensaje = json.getString("mensaje");
				// Both checks must hold. A message with the same or a lower version, or with empty
				// text, leaves the stored one untouched and returns false.
				if (version > Utiles.getVersionMens(ctx) && mensaje.length() > 0) {
					Utiles.setMensDesarrolladores(ctx, mensaje);
					Utiles.setVersionMens(ctx, version);
					return true;
				}
			}
		} catch (Exception e) {
			// Network errors, HTTP errors and JSON errors, such as a missing "version" or
			// "mensaje" key, all end here and give false.
			e.printStackTrace();
		}
		return false;
	}

	public static File downloadFile(String url, String dirDestino, String nombreArchivo) {
		HttpURLConnection conn = null;
		File archivo = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 30 s between reads; a timeout surfaces as an IOException and is
			// handled below.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 returns null before the destination directory or file is
			// touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			File dir = new File(dirDestino);
			// The result of mkdirs is ignored. If the directory cannot be made, the
			// FileOutputStream below fails and the catch handles it.
			dir.mkdirs();
			archivo = new File(dir, nombreArchivo);
			InputStream in = conn.getInputStream();
			// An existing file with the same name is overwritten.
			OutputStream out = new FileOutputStream(archivo);
			try {
				byte[] buffer = new byte[8192];
				int leidos;
				while ((leidos = in.read(buffer)) != -1)
					out.write(buffer, 0, leidos);
			} finally {
				out.close();
				in.close();
			}
			return archivo;
		} catch (IOException e) {
			e.printStackTrace();
			// Deletes whatever was partly written, so a failed download leaves no file behind.
			if (archivo != null)
				archivo.delete();
			return null;
		} finally {
			// Runs on every path, including the early null return for a non-200 status.
			if (conn != null)
				conn.disconnect();
		}
	}

	public static void eliminarArchTemporal(String url) {
		ArrayList<String> parametros = new ArrayList<>();
		parametros.add("archivo");
		// Only the last path segment is sent, so ".../tmp/abc.jpg" sends "abc.jpg". A URL without
		// '/' is sent whole, because lastIndexOf gives -1 and substring(0) keeps everything.
		parametros.add(url.substring(url.lastIndexOf('/') + 1));
		try {
			new Post().getServerData(parametros, Servidor.URL_SERVIDOR + ELIMINAR_TEMPORAL);
		} catch (Exception e) {
			// Errors are only printed; the caller gets no sign that the server copy was left in
			// place.
			e.printStackTrace();
		}
	}
}
