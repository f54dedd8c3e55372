/*
 * Sends a PDF to the server's conversion script as a multipart/form-data POST and reads back its
 * text reply. Send_Now opens the PDF and the connection and passes title, description and page
 * count as form fields to enviar. Afterwards it closes the stream and disconnects on every path.
 * abrirConexion and enviar are public and static so the same request can be built for other
 * uploads. abrirConexion must come first, because enviar sets headers and streaming mode, which
 * are only allowed on a connection that has not been written to.
 */
package com.welrorix.facturacion.servidor;

import com.welrorix.facturacion.directorioempresas.servidor.Servidor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sube el pdf de una factura al servidor para convertirlo en imagenes jpg (una por pagina).
 * Send_Now devuelve las direcciones de las imagenes separadas por ";", o null si falla.
 * Los metodos estaticos son el envio multipart que comparte directorioempresas.utils.HttpFileUpload.
 */
public class HttpFileUpload {

	private static final String CONVERTIR_PDF = "convertirpdf.php";
	/**
	 * Form field name under which the file part is sent.
	 */
	public static final String CAMPO_ARCHIVO = "uploadedfile";
	/**
	 * Multipart framing lines end in CRLF.
	 */
	private static final String FIN_LINEA = "\r\n";

	private String titulo, descripcion;
	private int cantPaginas;

	public HttpFileUpload(String titulo, String descripcion, int cantPaginas) {
		this.titulo = titulo;
		this.descripcion = descripcion;
		this.cantPaginas = cantPaginas;
	}

	public String Send_Now(File pdf) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			in = new FileInputStream(pdf);
			// The file is opened before the connection, so a missing PDF fails without any network
			// traffic.
			conn = abrirConexion(Servidor.URL_SERVIDOR + CONVERTIR_PDF);
			// Fields are alternating name and value; enviar sends a null titulo or descripcion as
			// an empty value.
			String[] campos = {"titulo", titulo, "descripcion", descripcion, "cantPaginas", String.valueOf(cantPaginas)};
			return enviar(conn, campos, CAMPO_ARCHIVO, pdf.getName(), "application/pdf", in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Errors on close are swallowed so they do not replace the result already returned.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	public static HttpURLConnection abrirConexion(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		// Reads may wait up to 120 s, four times the 30 s used in Post and in
		// GestorServidor.downloadFile.
		conn.setReadTimeout(120000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		return conn;
	}

	/**
	 * Envia un formulario multipart con los campos (clave, valor, clave, valor...) y un archivo.
	 * Devuelve el texto de la respuesta, o null si el servidor no responde 200.
	 */
	public static String enviar(HttpURLConnection conn, String[] campos, String campoArchivo, String nombreArchivo,
			String tipoContenido, InputStream datos) throws IOException {
		// The boundary includes the clock so it is unlikely to appear inside the fields or the
		// file bytes. If it does occur inside a part, the body is split there.
		String limite = "----facturacion" + System.currentTimeMillis();
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
		// Chunked mode streams the body in 8 KB chunks instead of buffering the whole file to
		// learn its length. It must be set before getOutputStream.
		conn.setChunkedStreamingMode(8192);

		OutputStream out = conn.getOutputStream();
		StringBuilder cab = new StringBuilder();
		// The condition i + 1 < length drops a trailing key that has no value: {"a","1","b"} sends
		// only a.
		for (int i = 0; i + 1 < campos.length; i += 2) {
			cab.append("--").append(limite).append(FIN_LINEA);
			cab.append("Content-Disposition: form-data; name=\"").append(campos[i]).append("\"").append(FIN_LINEA);
			cab.append(FIN_LINEA);
			// Each field part is a boundary line, a Content-Disposition line, a blank line, the
			// value and a CRLF.
			cab.append(campos[i + 1] == null ? "" : campos[i + 1]).append(FIN_LINEA);
		}
		cab.append("--").append(limite).append(FIN_LINEA);
		cab.append("Content-Disposition: form-data; name=\"").append(campoArchivo)
				.append("\"; filename=\"").append(nombreArchivo).append("\"").append(FIN_LINEA);
		cab.append("Content-Type: ").append(tipoContenido).append(FIN_LINEA);
		cab.append(FIN_LINEA);
		// Headers and field values are encoded as UTF-8.
		out.write(cab.toString().getBytes("UTF-8"));

		byte[] buffer = new byte[8192];
		int leidos;
		while ((leidos = datos.read(buffer)) != -1)
			out.write(buffer, 0, leidos);

		// The leading CRLF ends the file bytes; the closing boundary carries a trailing "--".
		out.write((FIN_LINEA + "--" + limite + "--" + FIN_LINEA).getBytes("UTF-8"));
		out.flush();
		out.close();

		// getResponseCode sends the request and waits for the reply. A non-200 status gives null,
		// while network errors throw.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			return null;
		// Whitespace and newlines around the reply are trimmed. This matters because Send_Now's
		// reply is split on ";".
		return Post.leerTexto(conn.getInputStream()).trim();
	}
}
