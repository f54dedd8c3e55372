/*
 * Writes each entry of a zip stream under destDir, creating folders as needed and copying file
 * contents through one 8 KB buffer. unzip is the only entry point. It returns false at the first
 * failure of any kind, and entries written before that failure stay on disk.
 */
package com.welrorix.facturacion.directorioempresas.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a directory (destDir ends with "/"), keeping the folders inside the
 * zip. The stream is closed at the end.
 */
public class Decompress {
    private InputStream zip;
    private String destDir;

    public Decompress(InputStream zip, String destDir) {
        this.zip = zip;
        this.destDir = destDir;
    }

    /** True when every entry has been written. */
    public boolean unzip() {
        try {
            ZipInputStream zis = new ZipInputStream(zip);
            try {
                byte[] buffer = new byte[8192];
                // The canonical form resolves dot segments and links, so the containment test
                // below compares real paths.
                String raiz = new File(destDir).getCanonicalPath();
                ZipEntry entrada;
                while ((entrada = zis.getNextEntry()) != null) {
                    File destino = new File(destDir, entrada.getName());
                    String ruta = destino.getCanonicalPath();
                    // An entry that resolves outside the root stops the whole unzip. With root
                    // /d/out, the entry ../x resolves to /d/x and fails. The added separator also
                    // rejects /d/outer/x, which shares the text prefix /d/out.
                    if (!ruta.equals(raiz) && !ruta.startsWith(raiz + File.separator)) {
                        throw new IOException("Entrada fuera del destino: " + entrada.getName());
                    }
                    if (entrada.isDirectory()) {
                        destino.mkdirs();
                    } else {
                        // A file entry can come before any directory entry for its folder, so its
                        // parents are created here.
                        destino.getParentFile().mkdirs();
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(destino));
                        try {
                            int leidos;
                            while ((leidos = zis.read(buffer)) != -1) {
                                out.write(buffer, 0, leidos);
                            }
                        } finally {
                            out.close();
                        }
                    }
                    zis.closeEntry();
                }
            } finally {
                zis.close();
            }
            return true;
        } catch (Exception e) {
            // Any exception, including the containment IOException, is printed and reported as
            // false.
            e.printStackTrace();
            return false;
        }
    }
}
