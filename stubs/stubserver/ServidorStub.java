package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * REPLACEMENT SERVER (stub) for the maker's server, which can't be had. Own code on the plain JDK
 * (com.sun.net.httpserver), plus Apache PDFBox to render PDF pages. It listens on 127.0.0.1 only.
 * Point the app at it with -Dfacturacion.servidor=http://127.0.0.1:PORT/android/ (read by
 * Servidor.URL_SERVIDOR); any path prefix works, endpoints are matched by their last path part.
 *
 * Run: java -cp CLASSES:pdfbox.jar:fontbox.jar:commons-logging.jar stubserver.ServidorStub [port] [dataFolder]
 * (defaults 8089 and ./stub-datos). Tests: String url = ServidorStub.start(port, folder); ... ServidorStub.stop();
 *
 * Endpoints (POST form fields -> JSON array reply), each computed from the data it keeps:
 *   directory users: registrar, login, existeuser, edituser, getemailuser, recpass (.php);
 *   categories (tipo 1 category, 2 subcategory, 3 country, 4 province, 5 city; parent in
 *   categsuperior): getcategspaises, enviarsugerencia, getsugerencias, getsugerencia, editsugerencia,
 *   dsugerencia; businesses: getnegocios, getnegocio, getcategsnegocio, existenegocio,
 *   guardarnegocionew, dnegocio, onegocio, getcantnegociosuser, getcurrpackage; version.php;
 *   app: mensaje.php (developers' message), convertirpdf.php (multipart PDF -> one JPG a page, reply
 *   the image URLs joined by ";"), eliminartemporal.php; subirimagen.php (multipart logo or cover,
 *   reply "1"). GET logos/NAME, portadas/NAME, temporales/NAME serve the stored files.
 *
 * Data folder: usuarios, negocios, categorias, categsnegocio, direcciones, sugerencias, compras
 * (.txt, tab-separated, editable while running; categorias.txt is seeded with a few countries, places
 * and categories on first start); logos/, portadas/, temporales/ (converted pages); correo/ (the
 * mails the real server would send, e.g. a new password). Set by the operator:
 *   mensaje.txt  first line the message's version (a number), the rest the message;
 *   version.txt  the app version the directory requires (version.php), 0 if missing;
 *   compras.txt  package purchases: idusuario, tipo (3 bronze, 4 silver, 5 gold), timecompra and
 *                vencimiento in epoch milliseconds (vencimiento 0 = no expiry);
 *   usuarios.txt column moderador = 1 lets that user moderate suggestions.
 */
public class ServidorStub {

	private static final String[] CARPETAS = {"logos", "portadas", "temporales"};
	private static final int MAX_CUERPO = 30 * 1024 * 1024;
	private static final SecureRandom AZAR = new SecureRandom();

	private static ServidorStub actual;

	private final File datos;
	private final HttpServer http;
	private final ExecutorService hilos;

	private final Tabla usuarios, negocios, categorias, categsNegocio, direcciones, sugerencias, compras;
	private final Tabla[] tablas;

	public static void main(String[] args) throws IOException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String carpeta = args.length > 1 ? args[1] : "stub-datos";
		System.out.println("ServidorStub: " + start(puerto, carpeta) + "  data: " + new File(carpeta).getAbsolutePath());
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) and returns its base URL for facturacion.servidor. */
	public static synchronized String start(int puerto, String carpetaDatos) throws IOException {
		if (actual != null)
			stop();
		actual = new ServidorStub(puerto, new File(carpetaDatos));
		return getUrl();
	}

	public static synchronized void stop() {
		if (actual != null) {
			actual.http.stop(0);
			actual.hilos.shutdownNow();
			actual = null;
		}
	}

	private static synchronized String getUrl() {
		return actual == null ? null : "http://127.0.0.1:" + actual.http.getAddress().getPort() + "/android/";
	}

	private ServidorStub(int puerto, File datos) throws IOException {
		System.setProperty("java.awt.headless", "true");
		this.datos = datos;
		for (String c : new String[]{"logos", "portadas", "temporales", "correo"})
			new File(datos, c).mkdirs();

		usuarios = new Tabla(datos, "usuarios", "id", "nombre", "contrasena", "pregunta", "respuesta", "email", "notificaciones", "moderador");
		negocios = new Tabla(datos, "negocios", "id", "nombre", "slogan", "descripcion", "telefono", "fax", "email", "web", "oferta",
				"idusuario", "timefirst", "logo", "portada", "ocultar");
		categorias = new Tabla(datos, "categorias", "id", "tipo", "categsuperior", "nombre", "idioma", "ocultar");
		categsNegocio = new Tabla(datos, "categsnegocio", "id", "idnegocio", "idcategoria", "idsubcategoria");
		direcciones = new Tabla(datos, "direcciones", "id", "idnegocio", "idciudad", "direccion");
		sugerencias = new Tabla(datos, "sugerencias", "id", "idusuario", "estado", "tipo", "categsuperior", "categsupsug", "nombre", "idioma", "idaux");
		compras = new Tabla(datos, "compras", "id", "idusuario", "tipo", "timecompra", "vencimiento", "idaux");
		tablas = new Tabla[]{usuarios, negocios, categorias, categsNegocio, direcciones, sugerencias, compras};

		synchronized (this) {
			boolean sembrar = !categorias.existeArchivo();
			for (Tabla t : tablas)
				t.sincronizar();
			if (sembrar)
				sembrarLugaresYCategorias();
			for (Tabla t : tablas)
				t.guardar();
		}

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		hilos = Executors.newFixedThreadPool(4);
		http.setExecutor(hilos);
		http.createContext("/", this::atender);
		http.start();
	}

	// ---------------------------------------------------------------- HTTP

	private void atender(HttpExchange ex) throws IOException {
		int estado = 200;
		try {
			String ruta = ex.getRequestURI().getPath();
			int barra = ruta.lastIndexOf('/');
			String nombre = ruta.substring(barra + 1);
			String base = ruta.substring(0, barra + 1);
			String carpeta = base.length() > 1 ? base.substring(base.lastIndexOf('/', base.length() - 2) + 1, base.length() - 1) : "";

			if (ex.getRequestMethod().equals("GET") && Arrays.asList(CARPETAS).contains(carpeta)) {
				estado = servirArchivo(ex, carpeta, nombre);
			} else if (nombre.endsWith(".php")) {
				Map<String, String> p = new HashMap<>();
				Map<String, byte[]> archivos = new HashMap<>();
				leerParametros(ex, p, archivos);
				String respuesta;
				switch (nombre) {
					case "convertirpdf.php":
						respuesta = convertirPdf(archivos.get("uploadedfile"), "http://" + ex.getRequestHeaders().getFirst("Host") + base);
						break;
					case "subirimagen.php":
						synchronized (this) {
							respuesta = subirImagen(p, archivos.get("uploadedfile"));
						}
						break;
					default:
						synchronized (this) {
							for (Tabla t : tablas)
								t.sincronizar();
							respuesta = endpoint(nombre, p);
							for (Tabla t : tablas)
								t.guardar();
						}
				}
				if (respuesta == null) {
					estado = 404;
					responder(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					responder(ex, 200, respuesta.startsWith("[") || respuesta.equals("null") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8",
							respuesta.getBytes(StandardCharsets.UTF_8));
				}
			} else {
				estado = 404;
				responder(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			estado = 500;
			responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			System.out.println("ServidorStub " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + estado);
			ex.close();
		}
	}

	private static void responder(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		if (cuerpo.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(cuerpo);
			}
		}
	}

	private int servirArchivo(HttpExchange ex, String carpeta, String nombre) throws IOException {
		File f = new File(new File(datos, carpeta), nombre);
		if (!nombreValido(nombre) || !f.isFile()) {
			responder(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return 404;
		}
		String tipo = nombre.endsWith(".png") ? "image/png" : "image/jpeg";
		responder(ex, 200, tipo, Files.readAllBytes(f.toPath()));
		return 200;
	}

	private static boolean nombreValido(String nombre) {
		return nombre.matches("[A-Za-z0-9_.-]+") && !nombre.startsWith(".");
	}

	/** Form fields from the query and the body (url-encoded or multipart); files of a multipart body by field name. */
	private static void leerParametros(HttpExchange ex, Map<String, String> p, Map<String, byte[]> archivos) throws IOException {
		String consulta = ex.getRequestURI().getRawQuery();
		if (consulta != null)
			leerFormulario(consulta, p);
		byte[] cuerpo = leerCuerpo(ex.getRequestBody());
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo != null && tipo.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			String limite = null;
			for (String parte : tipo.split(";")) {
				parte = parte.trim();
				if (parte.toLowerCase(Locale.ROOT).startsWith("boundary="))
					limite = parte.substring(9).replace("\"", "");
			}
			if (limite != null)
				leerMultipart(cuerpo, limite, p, archivos);
		} else if (cuerpo.length > 0) {
			leerFormulario(new String(cuerpo, StandardCharsets.UTF_8), p);
		}
	}

	private static byte[] leerCuerpo(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int leidos;
		while ((leidos = in.read(buffer)) != -1) {
			bos.write(buffer, 0, leidos);
			if (bos.size() > MAX_CUERPO)
				throw new IOException("request body too large");
		}
		return bos.toByteArray();
	}

	private static void leerFormulario(String texto, Map<String, String> p) {
		for (String par : texto.split("&")) {
			if (par.isEmpty())
				continue;
			int igual = par.indexOf('=');
			String clave = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			p.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
		}
	}

	private static void leerMultipart(byte[] cuerpo, String limite, Map<String, String> p, Map<String, byte[]> archivos) {
		byte[] delim = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
		byte[] sepParte = ("\r\n--" + limite).getBytes(StandardCharsets.ISO_8859_1);
		byte[] finCabecera = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indice(cuerpo, delim, 0);
		while (pos >= 0) {
			int inicio = pos + delim.length;
			if (inicio + 1 >= cuerpo.length || (cuerpo[inicio] == '-' && cuerpo[inicio + 1] == '-'))
				return;
			inicio += 2;
			int siguiente = indice(cuerpo, sepParte, inicio);
			int cab = indice(cuerpo, finCabecera, inicio);
			if (siguiente < 0 || cab < 0 || cab > siguiente)
				return;
			String cabecera = new String(cuerpo, inicio, cab - inicio, StandardCharsets.UTF_8);
			byte[] contenido = Arrays.copyOfRange(cuerpo, cab + 4, siguiente);
			String nombre = atributo(cabecera, "name");
			if (nombre != null) {
				if (atributo(cabecera, "filename") != null)
					archivos.put(nombre, contenido);
				else
					p.put(nombre, new String(contenido, StandardCharsets.UTF_8));
			}
			pos = siguiente + 2;
		}
	}

	private static String atributo(String cabecera, String nombre) {
		for (String linea : cabecera.split("\r\n")) {
			if (!linea.toLowerCase(Locale.ROOT).startsWith("content-disposition"))
				continue;
			for (String parte : linea.split(";")) {
				parte = parte.trim();
				if (parte.startsWith(nombre + "="))
					return parte.substring(nombre.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indice(byte[] datos, byte[] buscado, int desde) {
		fuera:
		for (int i = desde; i <= datos.length - buscado.length; i++) {
			for (int j = 0; j < buscado.length; j++)
				if (datos[i + j] != buscado[j])
					continue fuera;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- endpoints

	private String endpoint(String nombre, Map<String, String> p) throws IOException {
		switch (nombre) {
			case "registrar.php": return registrar(p);
			case "login.php": return login(p);
			case "existeuser.php": return existeUsuario(p);
			case "edituser.php": return editarUsuario(p);
			case "getemailuser.php": return emailUsuario(p);
			case "recpass.php": return recuperarContrasena(p);
			case "getcategspaises.php": return getCategs(p);
			case "getcategsnegocio.php": return getCategsNegocio(p);
			case "existenegocio.php": return existeNegocio(p);
			case "guardarnegocionew.php": return guardarNegocio(p);
			case "getnegocios.php": return getNegocios(p);
			case "getnegocio.php": return getNegocio(p);
			case "dnegocio.php": return eliminarNegocio(p);
			case "onegocio.php": return ocultarNegocio(p);
			case "getcantnegociosuser.php": return cantNegocios(p);
			case "getcurrpackage.php": return paqueteActual(p);
			case "version.php": return version();
			case "enviarsugerencia.php": return enviarSugerencia(p);
			case "getsugerencias.php": return getSugerencias(p);
			case "getsugerencia.php": return getSugerencia(p);
			case "editsugerencia.php": return editarSugerencia(p);
			case "dsugerencia.php": return eliminarSugerencia(p);
			case "mensaje.php": return mensaje(p);
			case "eliminartemporal.php": return eliminarTemporal(p);
			default: return null;
		}
	}

	private static int ent(Map<String, String> p, String clave) {
		return Tabla.entero(p.get(clave));
	}

	private static String txt(Map<String, String> p, String clave) {
		String v = p.get(clave);
		return v == null ? "" : v;
	}

	private static String id(String clave, int valor) {
		return Json.array(Json.objeto(clave, valor));
	}

	// ---- users

	private Map<String, String> usuarioPorNombre(String nombre) {
		for (Map<String, String> u : usuarios.todas())
			if (u.get("nombre").equalsIgnoreCase(nombre.trim()))
				return u;
		return null;
	}

	private String registrar(Map<String, String> p) {
		String nombre = txt(p, "nombre").trim();
		String contrasena = txt(p, "contrasena").trim().toLowerCase(Locale.ROOT);
		if (nombre.isEmpty() || contrasena.isEmpty() || usuarioPorNombre(nombre) != null)
			return id("id", 0);
		Map<String, String> u = usuarios.insertar("nombre", nombre, "contrasena", contrasena, "pregunta", txt(p, "preguntaseguridad"),
				"respuesta", txt(p, "respuestaseguridad").trim(), "email", txt(p, "email").trim(), "notificaciones", 1, "moderador", 0);
		return id("id", Tabla.entero(u.get("id")));
	}

	private String login(Map<String, String> p) {
		Map<String, String> u = usuarioPorNombre(txt(p, "nombre"));
		boolean valido = u != null && u.get("contrasena").equalsIgnoreCase(txt(p, "contrasena").trim());
		return id("id", valido ? Tabla.entero(u.get("id")) : 0);
	}

	private String existeUsuario(Map<String, String> p) {
		Map<String, String> u = usuarioPorNombre(txt(p, "nombre"));
		return id("id", u != null ? Tabla.entero(u.get("id")) : 0);
	}

	private String editarUsuario(Map<String, String> p) {
		Map<String, String> u = usuarios.buscar(ent(p, "idUser"));
		if (u == null || !u.get("contrasena").equalsIgnoreCase(txt(p, "passAnt").trim()))
			return id("id", 0);
		String email = txt(p, "email").trim();
		String nueva = txt(p, "contrasena").trim().toLowerCase(Locale.ROOT);
		if (!email.isEmpty())
			usuarios.cambiar(u, "email", email);
		if (!nueva.isEmpty())
			usuarios.cambiar(u, "contrasena", nueva);
		return id("id", Tabla.entero(u.get("id")));
	}

	private String emailUsuario(Map<String, String> p) {
		Map<String, String> u = usuarios.buscar(ent(p, "idUser"));
		if (u == null)
			return "[]";
		return Json.array(Json.objeto("email", u.get("email"), "notificaciones", u.get("notificaciones")));
	}

	/** Makes a new password for the user (found by e-mail or name) and writes the mail to correo/. */
	private String recuperarContrasena(Map<String, String> p) throws IOException {
		String dato = txt(p, "emailUser").trim();
		Map<String, String> usuario = null;
		for (Map<String, String> u : usuarios.todas())
			if (!dato.isEmpty() && (u.get("email").equalsIgnoreCase(dato) || u.get("nombre").equalsIgnoreCase(dato)))
				usuario = u;
		if (usuario == null)
			return id("res", 0);
		StringBuilder nueva = new StringBuilder();
		while (nueva.length() < 8)
			nueva.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(AZAR.nextInt(32)));
		usuarios.cambiar(usuario, "contrasena", md5(nueva.toString()));
		boolean espanol = txt(p, "idioma").equals("spa");
		String correo = "To: " + usuario.get("email") + "\n"
				+ (espanol ? "Subject: Nueva contraseña\n\nUsuario: " : "Subject: New password\n\nUser: ") + usuario.get("nombre") + "\n"
				+ (espanol ? "Contraseña: " : "Password: ") + nueva + "\n";
		Files.write(new File(new File(datos, "correo"), System.currentTimeMillis() + "-" + usuario.get("id") + ".txt").toPath(),
				correo.getBytes(StandardCharsets.UTF_8));
		return id("res", 1);
	}

	static String md5(String s) {
		try {
			byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : h)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- categories and places

	private static String normalizar(String s) {
		return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	/** True if any of the ';'-separated names equals (exacto) or contains the search text, ignoring case and accents. */
	private static boolean nombreCoincide(String nombres, String busqueda, boolean exacto) {
		String b = normalizar(busqueda);
		for (String n : nombres.split(";")) {
			String nn = normalizar(n);
			if (exacto ? nn.equals(b) : nn.contains(b))
				return true;
		}
		return false;
	}

	private static String primerNombre(Map<String, String> c) {
		return c.get("nombre").split(";")[0];
	}

	private String getCategs(Map<String, String> p) {
		int tipo = ent(p, "tipo");
		int superior = ent(p, "categSuperior");
		String busqueda = txt(p, "busqueda").trim();
		boolean ocultar = txt(p, "ocultar").equals("1");
		List<Map<String, String>> lista = new ArrayList<>();
		for (Map<String, String> c : categorias.donde("tipo", tipo)) {
			int sup = Tabla.entero(c.get("categsuperior"));
			// A row without parent (categsuperior 0) belongs to every parent.
			if (superior > 0 && sup != superior && sup != 0)
				continue;
			if (ocultar && c.get("ocultar").equals("1"))
				continue;
			if (!busqueda.isEmpty() && !nombreCoincide(c.get("nombre"), busqueda, false))
				continue;
			lista.add(c);
		}
		lista.sort(Comparator.comparing((Map<String, String> c) -> busqueda.isEmpty() || !nombreCoincide(c.get("nombre"), busqueda, true))
				.thenComparing(c -> normalizar(primerNombre(c))));
		List<String> res = new ArrayList<>();
		for (Map<String, String> c : pagina(lista, p))
			res.add(Json.objeto("id", Tabla.entero(c.get("id")), "categsuperior", Tabla.entero(c.get("categsuperior")),
					"nombre", c.get("nombre"), "idioma", c.get("idioma"), "ocultar", Tabla.entero(c.get("ocultar"))));
		return Json.array(res);
	}

	private static <T> List<T> pagina(List<T> lista, Map<String, String> p) {
		if (!p.containsKey("pag"))
			return lista;
		int cant = Math.max(0, ent(p, "cant"));
		int desde = Math.max(0, ent(p, "pag")) * cant;
		if (desde >= lista.size())
			return new ArrayList<>();
		return lista.subList(desde, Math.min(lista.size(), desde + cant));
	}

	/** A suggested category while pending is a hidden category; an id 0 with a suggestion id is resolved to it. */
	private int resolverCategoria(int id, int idSugerencia) {
		if ((id > 0 && categorias.buscar(id) != null) || idSugerencia <= 0)
			return id;
		Map<String, String> s = sugerencias.buscar(idSugerencia);
		return s == null ? 0 : Tabla.entero(s.get("idaux"));
	}

	private String enviarSugerencia(Map<String, String> p) {
		int tipo = ent(p, "tipo");
		String nombre = txt(p, "nombre").trim();
		int idUsuario = ent(p, "idUsuario");
		if (nombre.isEmpty() || tipo < 1 || tipo > 5 || usuarios.buscar(idUsuario) == null)
			return "[]";
		int superior = resolverCategoria(ent(p, "categSuperior"), ent(p, "categSupSug"));
		for (Map<String, String> c : categorias.donde("tipo", tipo)) {
			if (Tabla.entero(c.get("categsuperior")) == superior && nombreCoincide(c.get("nombre"), nombre, true))
				return Json.array(Json.objeto("id", Tabla.entero(c.get("id")), "categsuperior", superior, "tipo", tipo,
						"nombre", c.get("nombre"), "idioma", c.get("idioma"), "idsugerencia", 0));
		}
		String idioma = txt(p, "idioma");
		Map<String, String> c = categorias.insertar("tipo", tipo, "categsuperior", superior, "nombre", nombre, "idioma", idioma, "ocultar", 1);
		Map<String, String> s = sugerencias.insertar("idusuario", idUsuario, "estado", 0, "tipo", tipo, "categsuperior", superior,
				"categsupsug", ent(p, "categSupSug"), "nombre", nombre, "idioma", idioma, "idaux", c.get("id"));
		return Json.array(Json.objeto("id", Tabla.entero(c.get("id")), "categsuperior", superior, "tipo", tipo,
				"nombre", nombre, "idioma", idioma, "idsugerencia", Tabla.entero(s.get("id"))));
	}

	private String objetoSugerencia(Map<String, String> s, boolean detalle) {
		List<Object> kv = new ArrayList<>(Arrays.asList("id", Tabla.entero(s.get("id")), "idusuario", Tabla.entero(s.get("idusuario")),
				"estado", Tabla.entero(s.get("estado")), "categsuperior", Tabla.entero(s.get("categsuperior")),
				"tipo", Tabla.entero(s.get("tipo")), "nombre", s.get("nombre"), "idioma", s.get("idioma"),
				"idaux", Tabla.entero(s.get("idaux"))));
		if (detalle) {
			Map<String, String> u = usuarios.buscar(Tabla.entero(s.get("idusuario")));
			Map<String, String> sup = categorias.buscar(Tabla.entero(s.get("categsuperior")));
			kv.addAll(Arrays.asList("usuario", u == null ? "" : u.get("nombre"),
					"categnombre", sup == null ? "" : sup.get("nombre"), "categidioma", sup == null ? "" : sup.get("idioma")));
		}
		return Json.objeto(kv.toArray());
	}

	private String getSugerencias(Map<String, String> p) {
		int idUsuario = ent(p, "idUsuario");
		List<String> res = new ArrayList<>();
		for (Map<String, String> s : sugerencias.todas()) {
			if (idUsuario > 0 ? Tabla.entero(s.get("idusuario")) == idUsuario : Tabla.entero(s.get("estado")) == 0)
				res.add(objetoSugerencia(s, false));
		}
		return Json.array(res);
	}

	/** The pending suggestion after idAnt (before it with inversa; from the last one if idAnt is 0). */
	private String getSugerencia(Map<String, String> p) {
		int idAnt = ent(p, "idAnt");
		boolean inversa = txt(p, "inversa").equals("1");
		Map<String, String> elegida = null;
		for (Map<String, String> s : sugerencias.todas()) {
			int id = Tabla.entero(s.get("id"));
			if (Tabla.entero(s.get("estado")) != 0 || (inversa ? idAnt > 0 && id >= idAnt : id <= idAnt))
				continue;
			if (elegida == null || (inversa ? id > Tabla.entero(elegida.get("id")) : id < Tabla.entero(elegida.get("id"))))
				elegida = s;
		}
		return elegida == null ? "[]" : Json.array(objetoSugerencia(elegida, true));
	}

	private boolean esModerador(int idUsuario) {
		Map<String, String> u = usuarios.buscar(idUsuario);
		return u != null && u.get("moderador").equals("1");
	}

	/**
	 * Moderation. Estado 2 only records the state (the category stays hidden). Otherwise the
	 * category takes the sent data; an idCateg other than the suggestion's own category merges the
	 * suggestion into that existing category.
	 */
	private String editarSugerencia(Map<String, String> p) {
		Map<String, String> s = sugerencias.buscar(ent(p, "idSugerencia"));
		if (s == null || !esModerador(ent(p, "idUser")))
			return "null";
		int estado = ent(p, "estado");
		if (estado != 2) {
			int propia = p.containsKey("idAux") && ent(p, "idAux") > 0 ? ent(p, "idAux") : Tabla.entero(s.get("idaux"));
			int destino = ent(p, "idCateg") > 0 ? ent(p, "idCateg") : propia;
			Map<String, String> c = categorias.buscar(destino);
			if (c == null)
				return "null";
			if (destino != propia)
				fusionarCategoria(propia, destino);
			categorias.cambiar(c, "nombre", txt(p, "nombre").isEmpty() ? c.get("nombre") : txt(p, "nombre"),
					"idioma", p.containsKey("idioma") ? txt(p, "idioma") : c.get("idioma"),
					"tipo", p.containsKey("tipo") ? ent(p, "tipo") : c.get("tipo"),
					"categsuperior", p.containsKey("categsuperior") ? ent(p, "categsuperior") : c.get("categsuperior"),
					"ocultar", txt(p, "ocultar").equals("1") ? 1 : 0);
			sugerencias.cambiar(s, "idaux", destino, "nombre", c.get("nombre"), "idioma", c.get("idioma"),
					"tipo", c.get("tipo"), "categsuperior", c.get("categsuperior"));
		}
		sugerencias.cambiar(s, "estado", estado);
		return id("res", 1);
	}

	/** Moves every use of category desde to category hacia and deletes desde. */
	private void fusionarCategoria(int desde, int hacia) {
		for (Map<String, String> cn : categsNegocio.todas()) {
			if (Tabla.entero(cn.get("idcategoria")) == desde)
				categsNegocio.cambiar(cn, "idcategoria", hacia);
			if (Tabla.entero(cn.get("idsubcategoria")) == desde)
				categsNegocio.cambiar(cn, "idsubcategoria", hacia);
		}
		for (Map<String, String> d : direcciones.donde("idciudad", desde))
			direcciones.cambiar(d, "idciudad", hacia);
		for (Map<String, String> c : categorias.donde("categsuperior", desde))
			categorias.cambiar(c, "categsuperior", hacia);
		for (Map<String, String> s : sugerencias.donde("idaux", desde))
			sugerencias.cambiar(s, "idaux", hacia);
		Map<String, String> c = categorias.buscar(desde);
		if (c != null)
			categorias.eliminar(c);
	}

	private boolean categoriaEnUso(int id) {
		for (Map<String, String> cn : categsNegocio.todas())
			if (Tabla.entero(cn.get("idcategoria")) == id || Tabla.entero(cn.get("idsubcategoria")) == id)
				return true;
		return !direcciones.donde("idciudad", id).isEmpty() || !categorias.donde("categsuperior", id).isEmpty();
	}

	/** Deletes a suggestion (its author or a moderator), and its hidden category if nothing uses it. */
	private String eliminarSugerencia(Map<String, String> p) {
		int idUsuario = ent(p, "idUser");
		Map<String, String> s = sugerencias.buscar(ent(p, "idSug"));
		if (s == null || (Tabla.entero(s.get("idusuario")) != idUsuario && !esModerador(idUsuario)))
			return id("res", 0);
		int idCat = Tabla.entero(s.get("idaux"));
		Map<String, String> c = categorias.buscar(idCat);
		if (Tabla.entero(s.get("estado")) == 0 && c != null && c.get("ocultar").equals("1") && !categoriaEnUso(idCat))
			categorias.eliminar(c);
		sugerencias.eliminar(s);
		return id("res", 1);
	}

	// ---- businesses

	private String getCategsNegocio(Map<String, String> p) {
		int idNegocio = ent(p, "idNegocio");
		Map<String, String> n = negocios.buscar(idNegocio);
		List<String> res = new ArrayList<>();
		if (n == null)
			return "[]";
		if (ent(p, "tipo") == 2) {
			for (Map<String, String> d : direcciones.donde("idnegocio", idNegocio)) {
				Map<String, String> ciudad = categorias.buscar(Tabla.entero(d.get("idciudad")));
				Map<String, String> prov = ciudad == null ? null : categorias.buscar(Tabla.entero(ciudad.get("categsuperior")));
				Map<String, String> pais = prov == null ? null : categorias.buscar(Tabla.entero(prov.get("categsuperior")));
				if (pais == null)
					continue;
				res.add(Json.objeto("iddireccion", Tabla.entero(d.get("id")),
						"idpais", Tabla.entero(pais.get("id")), "nombrepais", pais.get("nombre"), "codpais", pais.get("idioma"),
						"idprovincia", Tabla.entero(prov.get("id")), "nombreprovincia", prov.get("nombre"),
						"idciudad", Tabla.entero(ciudad.get("id")), "nombreciudad", ciudad.get("nombre"),
						"direccion", d.get("direccion")));
			}
		} else {
			// Bids (pujas) need the owner's package from bronze up.
			if (txt(p, "soloPujas").equals("1") && tipoPaquete(Tabla.entero(n.get("idusuario"))) < 3)
				return "[]";
			for (Map<String, String> cn : categsNegocio.donde("idnegocio", idNegocio)) {
				Map<String, String> c = categorias.buscar(Tabla.entero(cn.get("idcategoria")));
				Map<String, String> sc = categorias.buscar(Tabla.entero(cn.get("idsubcategoria")));
				if (c == null || sc == null)
					continue;
				res.add(Json.objeto("idcategoria", Tabla.entero(c.get("id")), "nombrecateg", c.get("nombre"), "idiomacateg", c.get("idioma"),
						"idsubcategoria", Tabla.entero(sc.get("id")), "nombresubcateg", sc.get("nombre"), "idiomasubcateg", sc.get("idioma")));
			}
		}
		return Json.array(res);
	}

	private Map<String, String> negocioPorNombre(String nombre, int excepto) {
		for (Map<String, String> n : negocios.todas())
			if (Tabla.entero(n.get("id")) != excepto && n.get("nombre").trim().equalsIgnoreCase(nombre.trim()))
				return n;
		return null;
	}

	private String existeNegocio(Map<String, String> p) {
		Map<String, String> n = negocioPorNombre(txt(p, "nombre"), ent(p, "idNegocio"));
		return id("id", n == null ? 0 : Tabla.entero(n.get("id")));
	}

	/** Creates or updates a business with its categories and addresses; replies its id, 0 if refused. */
	private String guardarNegocio(Map<String, String> p) {
		int id = ent(p, "id");
		int idUsuario = ent(p, "idusuario");
		String nombre = txt(p, "nombre").trim();
		Map<String, String> n = id > 0 ? negocios.buscar(id) : null;
		if (usuarios.buscar(idUsuario) == null || nombre.isEmpty() || negocioPorNombre(nombre, id) != null
				|| (id > 0 && (n == null || Tabla.entero(n.get("idusuario")) != idUsuario)))
			return id("id", 0);
		List<Map<String, String>> categs, dirs;
		try {
			categs = Json.leerArray(txt(p, "categs").isEmpty() ? "[]" : txt(p, "categs"));
			dirs = Json.leerArray(txt(p, "direcciones").isEmpty() ? "[]" : txt(p, "direcciones"));
		} catch (IllegalArgumentException e) {
			return id("id", 0);
		}
		Object[] campos = {"nombre", nombre, "slogan", txt(p, "slogan"), "descripcion", txt(p, "descripcion"), "telefono", txt(p, "telefono"),
				"fax", txt(p, "fax"), "email", txt(p, "email"), "web", txt(p, "web"), "oferta", txt(p, "oferta"), "idusuario", idUsuario};
		if (n == null) {
			n = negocios.insertar(campos);
			negocios.cambiar(n, "timefirst", System.currentTimeMillis(), "ocultar", 0);
			id = Tabla.entero(n.get("id"));
		} else {
			negocios.cambiar(n, campos);
		}

		categsNegocio.eliminarDonde("idnegocio", id);
		Set<String> vistas = new LinkedHashSet<>();
		for (Map<String, String> c : categs) {
			int cat = resolverCategoria(Tabla.entero(c.get("idcategoria")), Tabla.entero(c.get("idsugerenciacat")));
			int sub = resolverCategoria(Tabla.entero(c.get("idsubcateg")), Tabla.entero(c.get("idsugerenciasubcat")));
			if (categorias.buscar(cat) != null && categorias.buscar(sub) != null && vistas.add(cat + "/" + sub))
				categsNegocio.insertar("idnegocio", id, "idcategoria", cat, "idsubcategoria", sub);
		}

		for (Map<String, String> d : dirs) {
			int idDir = Tabla.entero(d.get("idDireccion"));
			Map<String, String> fila = idDir > 0 ? direcciones.buscar(idDir) : null;
			if (fila != null && Tabla.entero(fila.get("idnegocio")) != id)
				continue;
			if (Tabla.entero(d.get("eliminar")) == 1) {
				if (fila != null)
					direcciones.eliminar(fila);
				continue;
			}
			int ciudad = resolverCategoria(Tabla.entero(d.get("idCiudad")), Tabla.entero(d.get("idsugerenciaciud")));
			if (categorias.buscar(ciudad) == null)
				continue;
			if (fila == null)
				direcciones.insertar("idnegocio", id, "idciudad", ciudad, "direccion", d.get("direccion"));
			else
				direcciones.cambiar(fila, "idciudad", ciudad, "direccion", d.get("direccion"));
		}
		return id("id", id);
	}

	/** Country, province and city ids of the business's addresses. */
	private Set<Integer> lugaresNegocio(int idNegocio) {
		Set<Integer> lugares = new LinkedHashSet<>();
		for (Map<String, String> d : direcciones.donde("idnegocio", idNegocio)) {
			Map<String, String> c = categorias.buscar(Tabla.entero(d.get("idciudad")));
			while (c != null && lugares.add(Tabla.entero(c.get("id"))))
				c = categorias.buscar(Tabla.entero(c.get("categsuperior")));
		}
		return lugares;
	}

	private String getNegocios(Map<String, String> p) {
		int idUsuario = ent(p, "idUsuario"), idSubcateg = ent(p, "idSubcateg"), idCateg = ent(p, "idCateg");
		String busqueda = txt(p, "busqueda").trim();
		boolean ocultar = txt(p, "ocultar").equals("1");
		boolean soloPujas = txt(p, "soloPujas").equals("1");
		List<Map<String, String>> lista = new ArrayList<>();
		for (Map<String, String> n : negocios.todas()) {
			int id = Tabla.entero(n.get("id"));
			if (idUsuario > 0 && Tabla.entero(n.get("idusuario")) != idUsuario)
				continue;
			if (ocultar && n.get("ocultar").equals("1"))
				continue;
			if (soloPujas && tipoPaquete(Tabla.entero(n.get("idusuario"))) < 3)
				continue;
			if (!busqueda.isEmpty() && !(nombreCoincide(n.get("nombre"), busqueda, false) || nombreCoincide(n.get("slogan"), busqueda, false)
					|| normalizar(n.get("descripcion")).contains(normalizar(busqueda))))
				continue;
			if (idSubcateg > 0 || idCateg > 0) {
				boolean tiene = false;
				for (Map<String, String> cn : categsNegocio.donde("idnegocio", id))
					if ((idSubcateg <= 0 || Tabla.entero(cn.get("idsubcategoria")) == idSubcateg)
							&& (idCateg <= 0 || Tabla.entero(cn.get("idcategoria")) == idCateg))
						tiene = true;
				if (!tiene)
					continue;
			}
			Set<Integer> lugares = null;
			boolean fuera = false;
			for (String clave : new String[]{"idPais", "idProv", "idCiudad"}) {
				if (ent(p, clave) > 0) {
					if (lugares == null)
						lugares = lugaresNegocio(id);
					fuera |= !lugares.contains(ent(p, clave));
				}
			}
			if (!fuera)
				lista.add(n);
		}
		if (txt(p, "timefirst").equals("1"))
			lista.sort(Comparator.comparing((Map<String, String> n) -> Tabla.largo(n.get("timefirst"))).reversed()
					.thenComparing(n -> -Tabla.entero(n.get("id"))));
		else
			lista.sort(Comparator.comparing(n -> normalizar(n.get("nombre"))));
		List<String> res = new ArrayList<>();
		for (Map<String, String> n : pagina(lista, p))
			res.add(Json.objeto("id", Tabla.entero(n.get("id")), "nombre", n.get("nombre"), "slogan", n.get("slogan"),
					"logo", n.get("logo"), "timefirst", Tabla.largo(n.get("timefirst")), "idusuario", Tabla.entero(n.get("idusuario"))));
		return Json.array(res);
	}

	private String getNegocio(Map<String, String> p) {
		Map<String, String> n = negocios.buscar(ent(p, "idNegocio"));
		if (n == null)
			return "[]";
		return Json.array(Json.objeto("id", Tabla.entero(n.get("id")), "nombre", n.get("nombre"), "slogan", n.get("slogan"),
				"descripcion", n.get("descripcion"), "telefono", n.get("telefono"), "fax", n.get("fax"), "email", n.get("email"),
				"web", n.get("web"), "oferta", n.get("oferta"), "timefirst", Tabla.largo(n.get("timefirst")),
				"idusuario", Tabla.entero(n.get("idusuario")), "logo", n.get("logo"), "portada", n.get("portada"),
				"ocultar", Tabla.entero(n.get("ocultar"))));
	}

	private Map<String, String> negocioPropio(Map<String, String> p) {
		Map<String, String> n = negocios.buscar(ent(p, "idNegocio"));
		return n != null && Tabla.entero(n.get("idusuario")) == ent(p, "idUser") ? n : null;
	}

	private String eliminarNegocio(Map<String, String> p) {
		Map<String, String> n = negocioPropio(p);
		if (n == null)
			return id("res", 0);
		int id = Tabla.entero(n.get("id"));
		borrarImagen("logos", n.get("logo"));
		borrarImagen("portadas", n.get("portada"));
		categsNegocio.eliminarDonde("idnegocio", id);
		direcciones.eliminarDonde("idnegocio", id);
		negocios.eliminar(n);
		return id("res", 1);
	}

	private String ocultarNegocio(Map<String, String> p) {
		Map<String, String> n = negocioPropio(p);
		if (n == null)
			return id("res", 0);
		negocios.cambiar(n, "ocultar", txt(p, "oculto").equals("1") ? 1 : 0);
		return id("res", 1);
	}

	private String cantNegocios(Map<String, String> p) {
		return id("cant", negocios.donde("idusuario", ent(p, "idUsuario")).size());
	}

	/** The user's latest purchase still in force, or null. */
	private Map<String, String> compraVigente(int idUsuario) {
		Map<String, String> vigente = null;
		long ahora = System.currentTimeMillis();
		for (Map<String, String> c : compras.donde("idusuario", idUsuario)) {
			long vence = Tabla.largo(c.get("vencimiento"));
			if (idUsuario > 0 && (vence == 0 || vence > ahora)
					&& (vigente == null || Tabla.largo(c.get("timecompra")) >= Tabla.largo(vigente.get("timecompra"))))
				vigente = c;
		}
		return vigente;
	}

	private int tipoPaquete(int idUsuario) {
		Map<String, String> c = compraVigente(idUsuario);
		return c == null ? 0 : Tabla.entero(c.get("tipo"));
	}

	private String paqueteActual(Map<String, String> p) {
		int idUsuario = ent(p, "idUsuario");
		if (idUsuario <= 0) {
			Map<String, String> n = negocios.buscar(ent(p, "idNegocio"));
			idUsuario = n == null ? 0 : Tabla.entero(n.get("idusuario"));
		}
		Map<String, String> c = compraVigente(idUsuario);
		if (c == null)
			return "[]";
		return Json.array(Json.objeto("id", Tabla.entero(c.get("id")), "idusuario", Tabla.entero(c.get("idusuario")),
				"tipo", Tabla.entero(c.get("tipo")), "timecompra", Tabla.largo(c.get("timecompra")),
				"vencimiento", Tabla.largo(c.get("vencimiento")), "idaux", Tabla.entero(c.get("idaux"))));
	}

	// ---- operator files: version and developers' message

	private String leerArchivoOperador(String nombre) throws IOException {
		File f = new File(datos, nombre);
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	private String version() throws IOException {
		String v = leerArchivoOperador("version.txt");
		return id("version_facturas", v == null ? 0 : Tabla.entero(v.trim()));
	}

	/** mensaje.txt: first line the version, the rest the message. Replies it only if newer than the client's "version". */
	private String mensaje(Map<String, String> p) throws IOException {
		String texto = leerArchivoOperador("mensaje.txt");
		if (texto == null)
			return "[]";
		int salto = texto.indexOf('\n');
		int version = Tabla.entero(salto < 0 ? texto : texto.substring(0, salto));
		String mensaje = salto < 0 ? "" : texto.substring(salto + 1).trim();
		if (version <= 0 || mensaje.isEmpty() || version <= ent(p, "version"))
			return "[]";
		return Json.array(Json.objeto("version", version, "mensaje", mensaje));
	}

	// ---- images: logos and covers, converted invoice pages

	private void borrarImagen(String carpeta, String nombre) {
		if (nombre != null && nombreValido(nombre))
			new File(new File(datos, carpeta), nombre).delete();
	}

	/** Stores a business's logo (logos/) or cover (portadas/) sent by its owner; replies "1", or "0" if refused. */
	private String subirImagen(Map<String, String> p, byte[] imagen) throws IOException {
		for (Tabla t : tablas)
			t.sincronizar();
		String carpeta = txt(p, "tipo");
		Map<String, String> n = negocios.buscar(ent(p, "idNegocio"));
		if (n == null || Tabla.entero(n.get("idusuario")) != ent(p, "idUsuario") || imagen == null || imagen.length < 4
				|| !(carpeta.equals("logos") || carpeta.equals("portadas")))
			return "0";
		boolean png = (imagen[0] & 0xff) == 0x89 && imagen[1] == 'P' && imagen[2] == 'N' && imagen[3] == 'G';
		boolean jpg = (imagen[0] & 0xff) == 0xff && (imagen[1] & 0xff) == 0xd8;
		if (!png && !jpg)
			return "0";
		String campo = carpeta.equals("logos") ? "logo" : "portada";
		String nombre = n.get("id") + "_" + System.currentTimeMillis() + (png ? ".png" : ".jpg");
		Files.write(new File(new File(datos, carpeta), nombre).toPath(), imagen);
		borrarImagen(carpeta, n.get(campo));
		negocios.cambiar(n, campo, nombre);
		negocios.guardar();
		return "1";
	}

	/** Renders every page of the PDF to temporales/ as JPG and replies their URLs joined by ";" ("" on failure). */
	private String convertirPdf(byte[] pdf, String base) {
		if (pdf == null || pdf.length == 0)
			return "";
		String prefijo = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(AZAR.nextInt(1 << 30), 36);
		List<String> urls = new ArrayList<>();
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDFRenderer renderer = new PDFRenderer(doc);
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				BufferedImage img = renderer.renderImageWithDPI(i, 150, ImageType.RGB);
				String nombre = prefijo + "-" + (i + 1) + ".jpg";
				if (!ImageIO.write(img, "jpg", new File(new File(datos, "temporales"), nombre)))
					throw new IOException("no JPEG writer");
				urls.add(base + "temporales/" + nombre);
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (String u : urls)
				borrarImagen("temporales", u.substring(u.lastIndexOf('/') + 1));
			return "";
		}
		return String.join(";", urls);
	}

	private String eliminarTemporal(Map<String, String> p) {
		String nombre = txt(p, "archivo");
		File f = new File(new File(datos, "temporales"), nombre);
		return id("res", nombreValido(nombre) && f.isFile() && f.delete() ? 1 : 0);
	}

	// ---------------------------------------------------------------- first start

	/**
	 * Seeds categorias.txt with some countries, their provinces and cities, and categories: the
	 * general ones without parent (they show under every country) and a few of one country only.
	 */
	private void sembrarLugaresYCategorias() {
		String[][] paises = {
				{"ES", "ESPAÑA", "MADRID:MADRID,ALCALÁ DE HENARES,MÓSTOLES", "BARCELONA:BARCELONA,BADALONA", "VALENCIA:VALENCIA", "SEVILLA:SEVILLA"},
				{"MX", "MÉXICO", "CIUDAD DE MÉXICO:CIUDAD DE MÉXICO", "JALISCO:GUADALAJARA", "NUEVO LEÓN:MONTERREY"},
				{"AR", "ARGENTINA", "BUENOS AIRES:LA PLATA,MAR DEL PLATA", "CÓRDOBA:CÓRDOBA"},
				{"CO", "COLOMBIA", "CUNDINAMARCA:BOGOTÁ", "ANTIOQUIA:MEDELLÍN"},
				{"CL", "CHILE", "REGIÓN METROPOLITANA:SANTIAGO"},
				{"PE", "PERÚ", "LIMA:LIMA"},
				{"VE", "VENEZUELA", "DISTRITO CAPITAL:CARACAS"},
				{"EC", "ECUADOR", "PICHINCHA:QUITO"},
				{"UY", "URUGUAY", "MONTEVIDEO:MONTEVIDEO"},
				{"US", "ESTADOS UNIDOS", "FLORIDA:MIAMI"},
		};
		// First entry: the country code of a country-only category, "" for a general one.
		String[][] categs = {
				{"", "RESTAURANTES;RESTAURANTS", "CAFETERÍAS;CAFÉS", "COMIDA RÁPIDA;FAST FOOD", "PIZZERÍAS;PIZZERIAS"},
				{"", "TIENDAS;SHOPS", "ROPA;CLOTHING", "ELECTRÓNICA;ELECTRONICS", "ALIMENTACIÓN;GROCERIES"},
				{"", "SERVICIOS PROFESIONALES;PROFESSIONAL SERVICES", "ASESORÍAS;CONSULTING", "ABOGADOS;LAWYERS", "INFORMÁTICA;IT SERVICES"},
				{"", "SALUD;HEALTH", "CLÍNICAS;CLINICS", "FARMACIAS;PHARMACIES"},
				{"", "HOGAR;HOME", "FONTANEROS;PLUMBERS", "ELECTRICISTAS;ELECTRICIANS"},
				{"ES", "TURISMO RURAL;RURAL TOURISM", "CASAS RURALES;COUNTRY HOUSES", "BODEGAS;WINERIES"},
				{"MX", "TAQUERÍAS;TAQUERIAS", "TACOS AL PASTOR;TACOS AL PASTOR", "MARISCOS;SEAFOOD"},
		};
		Map<String, String> idPaises = new HashMap<>();
		idPaises.put("", "0");
		for (String[] pais : paises) {
			String idPais = categorias.insertar("tipo", 3, "categsuperior", 0, "nombre", pais[1], "idioma", pais[0], "ocultar", 0).get("id");
			idPaises.put(pais[0], idPais);
			for (int i = 2; i < pais.length; i++) {
				String[] prov = pais[i].split(":");
				String idProv = categorias.insertar("tipo", 4, "categsuperior", idPais, "nombre", prov[0], "idioma", "", "ocultar", 0).get("id");
				for (String ciudad : prov[1].split(","))
					categorias.insertar("tipo", 5, "categsuperior", idProv, "nombre", ciudad, "idioma", "", "ocultar", 0);
			}
		}
		for (String[] c : categs) {
			String idCat = categorias.insertar("tipo", 1, "categsuperior", idPaises.get(c[0]), "nombre", c[1], "idioma", "spa;eng", "ocultar", 0).get("id");
			for (int i = 2; i < c.length; i++)
				categorias.insertar("tipo", 2, "categsuperior", idCat, "nombre", c[i], "idioma", "spa;eng", "ocultar", 0);
		}
	}
}
