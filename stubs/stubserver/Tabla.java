package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the replacement server (stubs/stubserver, see ServidorStub): one table of the stub's data,
 * held in memory and kept in a tab-separated text file of the data folder (first line: the column
 * names; one row a line; tab, newline and backslash escaped as \t, \n, \\). The operator may edit
 * the file: it is read again when its modification time changes. Column "id" is the key.
 */
class Tabla {

	final String nombre;
	private final String[] campos;
	private final File archivo;
	private final List<Map<String, String>> filas = new ArrayList<>();
	private int ultimoId = 0;
	private long modificado = -1;
	private boolean sucia = false;

	Tabla(File carpeta, String nombre, String... campos) {
		this.nombre = nombre;
		this.campos = campos;
		this.archivo = new File(carpeta, nombre + ".txt");
	}

	boolean existeArchivo() {
		return archivo.exists();
	}

	/** Reads the file again if somebody changed it since it was last read or written. */
	void sincronizar() throws IOException {
		if (!archivo.exists() || archivo.lastModified() == modificado)
			return;
		filas.clear();
		ultimoId = 0;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(archivo), StandardCharsets.UTF_8))) {
			String linea = in.readLine();
			if (linea != null) {
				String[] cabecera = linea.split("\t", -1);
				while ((linea = in.readLine()) != null) {
					if (linea.trim().isEmpty())
						continue;
					String[] valores = linea.split("\t", -1);
					Map<String, String> fila = nuevaFila();
					for (int i = 0; i < cabecera.length && i < valores.length; i++)
						fila.put(cabecera[i].trim(), desescapar(valores[i]));
					filas.add(fila);
					ultimoId = Math.max(ultimoId, entero(fila.get("id")));
				}
			}
		}
		modificado = archivo.lastModified();
		sucia = false;
	}

	/** Writes the table if it changed. */
	void guardar() throws IOException {
		if (!sucia && archivo.exists())
			return;
		File tmp = new File(archivo.getPath() + ".tmp");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
			out.write(String.join("\t", campos));
			out.write("\n");
			for (Map<String, String> fila : filas) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < campos.length; i++) {
					if (i > 0)
						sb.append('\t');
					sb.append(escapar(fila.get(campos[i])));
				}
				out.write(sb.append('\n').toString());
			}
		}
		if (!tmp.renameTo(archivo)) {
			archivo.delete();
			if (!tmp.renameTo(archivo))
				throw new IOException("cannot write " + archivo);
		}
		modificado = archivo.lastModified();
		sucia = false;
	}

	private Map<String, String> nuevaFila() {
		Map<String, String> fila = new LinkedHashMap<>();
		for (String c : campos)
			fila.put(c, "");
		return fila;
	}

	/** Adds a row with the next id; the values are given as column, value, column, value... */
	Map<String, String> insertar(Object... valores) {
		Map<String, String> fila = nuevaFila();
		for (int i = 0; i + 1 < valores.length; i += 2)
			fila.put((String) valores[i], valores[i + 1] == null ? "" : String.valueOf(valores[i + 1]));
		fila.put("id", String.valueOf(++ultimoId));
		filas.add(fila);
		sucia = true;
		return fila;
	}

	/** Changes a row; the values are given as column, value, column, value... */
	void cambiar(Map<String, String> fila, Object... valores) {
		for (int i = 0; i + 1 < valores.length; i += 2)
			fila.put((String) valores[i], valores[i + 1] == null ? "" : String.valueOf(valores[i + 1]));
		sucia = true;
	}

	Map<String, String> buscar(int id) {
		for (Map<String, String> fila : filas)
			if (entero(fila.get("id")) == id)
				return fila;
		return null;
	}

	List<Map<String, String>> todas() {
		return new ArrayList<>(filas);
	}

	List<Map<String, String>> donde(String campo, int valor) {
		List<Map<String, String>> res = new ArrayList<>();
		for (Map<String, String> fila : filas)
			if (entero(fila.get(campo)) == valor)
				res.add(fila);
		return res;
	}

	void eliminar(Map<String, String> fila) {
		if (filas.remove(fila))
			sucia = true;
	}

	void eliminarDonde(String campo, int valor) {
		for (Iterator<Map<String, String>> it = filas.iterator(); it.hasNext(); ) {
			if (entero(it.next().get(campo)) == valor) {
				it.remove();
				sucia = true;
			}
		}
	}

	static int entero(String s) {
		if (s == null)
			return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long largo(String s) {
		if (s == null)
			return 0;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String escapar(String s) {
		if (s == null)
			return "";
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}

	private static String desescapar(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				sb.append(d == 't' ? '\t' : d == 'n' ? '\n' : d == 'r' ? '\r' : d);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
