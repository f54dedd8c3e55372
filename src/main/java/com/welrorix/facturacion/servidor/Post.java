/*
 * Sends a URL-encoded form POST and parses the reply as a JSON array. getServerData builds the
 * body from key/value pairs, writes it with a fixed length and turns any non-200 status into an
 * IOException. leerTexto reads a whole stream as UTF-8 and is also used by HttpFileUpload.enviar.
 */
package com.welrorix.facturacion.servidor;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * POST de formulario al servidor. Los parametros se leen por pares: clave, valor, clave, valor...
 * La respuesta es un JSONArray, o null si el servidor no devuelve nada.
 */
public class Post {

	public JSONArray getServerData(ArrayList<String> parametros, String url) throws IOException, JSONException {
		StringBuilder cuerpo = new StringBuilder();
		// Pairs are read two at a time. An odd last key is dropped, and a null value is sent as
		// "key=" with nothing after it.
		for (int i = 0; i + 1 < parametros.size(); i += 2) {
			if (cuerpo.length() > 0)
				cuerpo.append('&');
			cuerpo.append(URLEncoder.encode(parametros.get(i), "UTF-8")).append('=');
			String valor = parametros.get(i + 1);
			cuerpo.append(URLEncoder.encode(valor == null ? "" : valor, "UTF-8"));
		}
		byte[] datos = cuerpo.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The exact byte count is declared up front, so datos must be the complete body;
			// writing more or fewer bytes fails.
			conn.setFixedLengthStreamingMode(datos.length);
			OutputStream out = conn.getOutputStream();
			out.write(datos);
			out.close();

			// Non-200 statuses throw, unlike HttpFileUpload.enviar, which returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);

			String respuesta = leerTexto(conn.getInputStream()).trim();
			// An empty body and the literal text null both map to null. Any other text that is not
			// a JSON array throws JSONException.
			if (respuesta.length() == 0 || respuesta.equals("null"))
				return null;
			return new JSONArray(respuesta);
		} finally {
			// Disconnects on every path, including the throws above.
			conn.disconnect();
		}
	}

	static String leerTexto(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int leidos;
		try {
			while ((leidos = in.read(buffer)) != -1)
				bos.write(buffer, 0, leidos);
		} finally {
			// The stream is closed even if a read fails.
			in.close();
		}
		// Bytes are decoded only at the end, so a multibyte UTF-8 character split across two reads
		// is not broken.
		return new String(bos.toByteArray(), "UTF-8");
	}
}
