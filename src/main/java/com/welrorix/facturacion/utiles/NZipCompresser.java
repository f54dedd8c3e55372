package com.welrorix.facturacion.utiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Comprime un directorio entero, con sus subdirectorios, en un fichero zip. Los nombres dentro del
 * zip son relativos al directorio. El propio fichero zip no se incluye si esta dentro del arbol.
 */
public class NZipCompresser {

	private File directorio;
	private String ficheroZip;
	
	public NZipCompresser(File directorio, String ficheroZip){
		this.directorio = directorio;
		this.ficheroZip = ficheroZip;
	}
	
	public void compress() throws IOException {
		File zip = new File(ficheroZip);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try {
			agregarDirectorio(zos, directorio, "", zip.getCanonicalFile());
		} finally {
			zos.close();
		}
	}
	
	private void agregarDirectorio(ZipOutputStream zos, File dir, String prefijo, File zip) throws IOException {
		File[] archivos = dir.listFiles();
		if (archivos == null) {
			throw new IOException("No se puede leer " + dir.getAbsolutePath());
		}
		for (File f : archivos) {
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(prefijo + f.getName() + "/"));
				zos.closeEntry();
				agregarDirectorio(zos, f, prefijo + f.getName() + "/", zip);
			} else if (!f.getCanonicalFile().equals(zip)) {
				agregarArchivo(zos, f, prefijo + f.getName());
			}
		}
	}
	
	/** Escribe un fichero en el zip con el nombre dado. Tambien lo usa ZipCompressSelect. */
	static void agregarArchivo(ZipOutputStream zos, File archivo, String nombre) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(archivo));
		try {
			zos.putNextEntry(new ZipEntry(nombre));
			byte[] buffer = new byte[8192];
			int leidos;
			while ((leidos = in.read(buffer)) != -1) {
				zos.write(buffer, 0, leidos);
			}
			zos.closeEntry();
		} finally {
			in.close();
		}
	}
}
