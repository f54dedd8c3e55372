package com.welrorix.facturacion.utiles;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Comprime una lista de ficheros en un zip, sin directorios: cada uno con su nombre.
 */
public class ZipCompressSelect {

	private String[] archivos;
	private String ficheroZip;
	
	public ZipCompressSelect(String[] archivos, String ficheroZip){
		this.archivos = archivos;
		this.ficheroZip = ficheroZip;
	}
	
	/** Devuelve true si el zip se ha escrito entero. */
	public boolean zip(){
		try {
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(ficheroZip));
			try {
				for (String ruta : archivos) {
					File f = new File(ruta);
					NZipCompresser.agregarArchivo(zos, f, f.getName());
				}
			} finally {
				zos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
