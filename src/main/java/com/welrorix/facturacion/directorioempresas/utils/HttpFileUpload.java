package com.welrorix.facturacion.directorioempresas.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.welrorix.facturacion.directorioempresas.servidor.Servidor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sube el logo (png) o la portada (jpg) de un negocio al servidor del directorio. Bloquea: se llama
 * desde un hilo de trabajo. sendNow devuelve la respuesta del servidor ("1" = correcto) o null si
 * falla o se cancela. El envio multipart es el de servidor.HttpFileUpload.
 */
public class HttpFileUpload {

	private static final String SUBIR_IMAGEN = "subirimagen.php";

	private volatile HttpURLConnection conexion = null;
	private volatile boolean cancelado = false;

	public HttpFileUpload() {
	}

	public String sendNow(Activity ctx, Bitmap imagen, int idNegocio, boolean esLogo) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (esLogo)
			imagen.compress(Bitmap.CompressFormat.PNG, 100, bos);
		else
			imagen.compress(Bitmap.CompressFormat.JPEG, 85, bos);

		String[] campos = {"idNegocio", String.valueOf(idNegocio),
				"idUsuario", String.valueOf(DirectorioUtils.getIdUser(ctx)),
				"tipo", esLogo ? Servidor.CARPETA_LOGOS : Servidor.CARPETA_PORTADAS};
		String nombre = idNegocio + (esLogo ? ".png" : ".jpg");

		try {
			conexion = com.welrorix.facturacion.servidor.HttpFileUpload.abrirConexion(Servidor.URL_SERVIDOR + SUBIR_IMAGEN);
			if (cancelado)
				return null;
			String res = com.welrorix.facturacion.servidor.HttpFileUpload.enviar(conexion, campos,
					com.welrorix.facturacion.servidor.HttpFileUpload.CAMPO_ARCHIVO,
					nombre, esLogo ? "image/png" : "image/jpeg", new ByteArrayInputStream(bos.toByteArray()));
			return cancelado ? null : res;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			HttpURLConnection c = conexion;
			if (c != null)
				c.disconnect();
		}
	}

	public void cancelar() {
		cancelado = true;
		HttpURLConnection c = conexion;
		if (c != null)
			c.disconnect();
	}
}
