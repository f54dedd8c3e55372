/*
 * Acts as the client for a remote PHP backend of a business directory. Most public static methods
 * build a flat list of alternating parameter names and values, hand it with an endpoint
 * (URL_SERVIDOR plus a script name) to Post.getServerData, and turn the returned JSONArray into
 * ints, strings, booleans or domain objects such as Categoria, Negocio, Direccion, Sugerencia and
 * Compra. There is no instance state; the only shared state is the base URL and the two image
 * folder names, so the methods can be called in any order. Each request sits in a try block that
 * catches Exception, prints the stack trace and leaves a sentinel result (-1, null, false, or true
 * in showAdsNegocio). Images are fetched separately through a plain HttpURLConnection in
 * descargarImagen.
 */
package com.welrorix.facturacion.directorioempresas.servidor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrorix.facturacion.directorioempresas.objetos.CategPorNegocio;
import com.welrorix.facturacion.directorioempresas.objetos.Categoria;
import com.welrorix.facturacion.directorioempresas.objetos.Compra;
import com.welrorix.facturacion.directorioempresas.objetos.Direccion;
import com.welrorix.facturacion.directorioempresas.objetos.Negocio;
import com.welrorix.facturacion.directorioempresas.objetos.Sugerencia;
import com.welrorix.facturacion.servidor.Post;
import com.welrorix.facturacion.utiles.Md5Encrip;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servidor {
    /**
     * Base URL, read once from the system property facturacion.servidor with a built-in default.
     * Every endpoint and image path is formed by plain concatenation onto it, e.g. base +
     * "login.php", so a custom value must end with a slash.
     */
    public static final String URL_SERVIDOR = System.getProperty("facturacion.servidor", "http://servidor-app.example/android/");
    /**
     * Folder that the one-argument getLogo appends to the base URL. Both folder fields are
     * non-final statics, so reassigning one changes the image paths for every later caller.
     */
    public static String CARPETA_LOGOS = "logos";
    /**
     * Not read by any method here. Passing it as subcarpeta to getLogo(String, String) yields base
     * + "portadas/" + file.
     */
    public static String CARPETA_PORTADAS = "portadas";

    /**
     * Registers an account. Only the password goes through Md5Encrip.encriptaEnMD5; the other four
     * values are sent as given. The result is the id of the first returned row, or -1 when the
     * response is null or empty, lacks an integer id, or the request throws.
     */
    public static int registrar(String user, String pass, String pregSeguridad, String respuesta, String email){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("nombre");
        parametros.add(user);
        parametros.add("contrasena");
        parametros.add(Md5Encrip.encriptaEnMD5(pass));
        parametros.add("preguntaseguridad");
        parametros.add(pregSeguridad);
        parametros.add("respuestaseguridad");
        parametros.add(respuesta);
        parametros.add("email");
        parametros.add(email);

        int id = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "registrar.php");

            if(datos != null && datos.length() > 0){
                id = datos.getJSONObject(0).getInt("id");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Sends the new and previous passwords exactly as received. Returns the first row's id, or -1
     * on a null, empty or failed response.
     */
    public static int updateUser(int idUser, String email, String passAnt, String passNew) {

        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUser");
        parametros.add(String.valueOf(idUser));
        parametros.add("contrasena");
        parametros.add(passNew);
        parametros.add("passAnt");
        parametros.add(passAnt);
        parametros.add("email");
        parametros.add(email);

        int id = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "edituser.php");

            if(datos != null && datos.length() > 0){
                id = datos.getJSONObject(0).getInt("id");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Sends the user name and password exactly as passed. Returns the id of the first row, or -1
     * when nothing comes back or the call fails.
     */
    public static int login(String user, String pass){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("nombre");
        parametros.add(user);
        parametros.add("contrasena");
        parametros.add(pass);

        int id = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "login.php");

            if(datos != null && datos.length() > 0){
                id = datos.getJSONObject(0).getInt("id");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Asks existeuser.php about a name and returns the id from the first row. A result of -1
     * covers no row, a null response and an exception alike, so callers cannot tell a missing user
     * from a network failure.
     */
    public static int existeUsuario(String user){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("nombre");
        parametros.add(user);

        int id = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "existeuser.php");

            if(datos != null && datos.length() > 0){
                id = datos.getJSONObject(0).getInt("id");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Shortcut for an unpaged listing: no search text, pagina -1 so pag and cant are left out of
     * the request, and ocultar true.
     */
    public static ArrayList<Categoria> getCategs(int tipo, int categSup){
        return getCategs(tipo, null, categSup, -1, -1, true);
    }

    /**
     * Builds the category query from optional busqueda, tipo, optional paging, categSuperior and
     * ocultar. Paging is left out only when pagina is exactly -1; e.g. pagina 2 with cantPorPag 20
     * adds pag 2 and cant 20. Returns null on a null response or any exception, and an empty list
     * when the server sends no rows.
     */
    public static ArrayList<Categoria> getCategs(int tipo, String busqueda, int categSup, int pagina, int cantPorPag, boolean ocultar){
        ArrayList<String> parametros = new ArrayList<>();
        if(busqueda != null) {
            parametros.add("busqueda");
            parametros.add(busqueda);
        }
        parametros.add("tipo");
        parametros.add(String.valueOf(tipo));

        if(pagina != -1) {
            parametros.add("pag");
            parametros.add(String.valueOf(pagina));

            parametros.add("cant");
            parametros.add(String.valueOf(cantPorPag));
        }

        parametros.add("categSuperior");
        parametros.add(String.valueOf(categSup));

        parametros.add("ocultar");
        parametros.add(ocultar ? "1" : "0");


        ArrayList<Categoria> categs = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getcategspaises.php");

            // The list is created before the loop. A row with a missing or mistyped field
            // therefore stops parsing, but the rows already read are still returned rather than
            // null.
            if(datos != null){
                categs = new ArrayList<>();

                for(int i = 0; i < datos.length(); i++){
                    JSONObject json = datos.getJSONObject(i);
                    // The tipo stored in each Categoria is the requested one, not a value read
                    // from the row. ocultar becomes true only for the value 1.
                    categs.add(new Categoria(json.getInt("id"), json.getInt("categsuperior"), tipo, json.getString("nombre"), json.getString("idioma"), json.getInt("ocultar") == 1));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return categs;
    }

    /**
     * Fetches a business's category/subcategory pairs from getcategsnegocio.php with tipo 1;
     * getDireccionesNegocio calls the same script with tipo 2. soloPujas adds soloPujas=1 only
     * when true.
     */
    public static ArrayList<CategPorNegocio> getCategsNegocio(int idNegocio, boolean soloPujas){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idNegocio");
        parametros.add(String.valueOf(idNegocio));
        parametros.add("tipo");
        parametros.add("1");

        if(soloPujas) {
            parametros.add("soloPujas");
            parametros.add("1");
        }

        ArrayList<CategPorNegocio> categs = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getcategsnegocio.php");

            if(datos != null){
                categs = new ArrayList<>();

                for(int i = 0; i < datos.length(); i++){
                    JSONObject json = datos.getJSONObject(i);
                    // Each row carries both levels: the category is built with tipo 1 and the
                    // subcategory with tipo 2. Both are wrapped with the requested idNegocio
                    // rather than a value from the row.
                    categs.add(new CategPorNegocio(idNegocio, new Categoria(json.getInt("idcategoria"), json.getString("nombrecateg"), 1, json.getString("idiomacateg")),
                            new Categoria(json.getInt("idsubcategoria"), json.getString("nombresubcateg"), 2, json.getString("idiomasubcateg"))));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return categs;
    }

    /**
     * Same as getCategsNegocio(idNegocio, false), so soloPujas is never sent.
     */
    public static ArrayList<CategPorNegocio> getCategsNegocio(int idNegocio){
        return getCategsNegocio(idNegocio, false);
    }

    /**
     * Uses the same endpoint as getCategsNegocio but with tipo 2, so the rows have a different
     * layout: each describes one address with its country, province and city. Returns null on a
     * null response or failure; rows parsed before a bad row are kept.
     */
    public static ArrayList<Direccion> getDireccionesNegocio(int idNegocio){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idNegocio");
        parametros.add(String.valueOf(idNegocio));
        parametros.add("tipo");
        parametros.add("2");

        ArrayList<Direccion> dirs = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getcategsnegocio.php");

            if(datos != null){
                dirs = new ArrayList<>();

                for(int i = 0; i < datos.length(); i++){
                    JSONObject json = datos.getJSONObject(i);
                    // Country, province and city are stored as Categoria objects with tipo 3, 4
                    // and 5. Only the country gets a fourth value, codpais, in the slot that
                    // getCategsNegocio fills with a language.
                    dirs.add(new Direccion(idNegocio, json.getInt("iddireccion"), new Categoria(json.getInt("idpais"), json.getString("nombrepais"), 3, json.getString("codpais")),
                            new Categoria(json.getInt("idprovincia"), json.getString("nombreprovincia"), 4), new Categoria(json.getInt("idciudad"), json.getString("nombreciudad"), 5),
                            json.getString("direccion")));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return dirs;

    }

    /**
     * Sends the name together with idNegocio to existenegocio.php. Returns the first row's id, or
     * -1 when there is no row or the call fails.
     */
    public static int existeNegocio(String nombre, int idNegocio){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("nombre");
        parametros.add(nombre);
        parametros.add("idNegocio");
        parametros.add(String.valueOf(idNegocio));

        int id = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "existenegocio.php");

            if(datos != null && datos.length() > 0){
                id = datos.getJSONObject(0).getInt("id");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Saves a business in one request. The plain fields go as separate parameters, while the
     * categories and the addresses are each serialized into one JSON array string (categs and
     * direcciones). Returns the id from the first response row, or -1. A null negocio throws
     * before the try block. A null categs or dirs list throws inside it, ends as -1, and no
     * request is sent.
     */
    public static int guardarNegocio(Negocio negocio, ArrayList<CategPorNegocio> categs, ArrayList<Direccion> dirs){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("id");
        parametros.add(String.valueOf(negocio.getId()));
        parametros.add("nombre");
        parametros.add(negocio.getNombre());
        parametros.add("slogan");
        parametros.add(negocio.getSlogan());
        parametros.add("descripcion");
        parametros.add(negocio.getDescripcion());
        parametros.add("telefono");
        parametros.add(negocio.getTelefono());
        parametros.add("fax");
        parametros.add(negocio.getFax());
        parametros.add("email");
        parametros.add(negocio.getEmail());
        parametros.add("web");
        parametros.add(negocio.getWeb());
        parametros.add("oferta");
        parametros.add(negocio.getOferta());
        parametros.add("idusuario");
        parametros.add(String.valueOf(negocio.getIdUsuario()));

        int id = -1;

        try {
            // Each element holds idcategoria and idsubcateg, and suggestion ids are added only
            // when above zero. E.g. a category with idSugerencia 0 and a subcategory with
            // idSugerencia 7 gives idcategoria, idsubcateg and idsugerenciasubcat 7.
            JSONArray regsCategs = new JSONArray();

            for(CategPorNegocio c : categs){

                JSONObject jsonOb = new JSONObject();
                jsonOb.put("idcategoria", c.getCategoria().getId());
                jsonOb.put("idsubcateg", c.getSubcategoria().getId());

                if(c.getCategoria().getIdSugerencia() > 0) {
                    jsonOb.put("idsugerenciacat", c.getCategoria().getIdSugerencia());
                }

                if(c.getSubcategoria().getIdSugerencia() > 0) {
                    jsonOb.put("idsugerenciasubcat", c.getSubcategoria().getIdSugerencia());
                }
                regsCategs.put(jsonOb);
            }

            parametros.add("categs");
            parametros.add(regsCategs.toString());

            // Every address is serialized, including those whose eliminar() is true. That flag is
            // encoded as 1 or 0 next to idDireccion and the city id.
            JSONArray regsDirs = new JSONArray();

            for(Direccion d : dirs){

                JSONObject jsonOb = new JSONObject();
                jsonOb.put("idCiudad", d.getCiudad().getId());
                jsonOb.put("direccion", d.getDireccion());
                jsonOb.put("idDireccion", d.getIdDireccion());
                jsonOb.put("eliminar", d.eliminar() ? 1 : 0);

                //sugerencias
                int idSug = d.getPais().getIdSugerencia();
                // One variable is reused for the country, province and city suggestion ids. Each
                // key is written only when its id is above zero.
                if(idSug > 0) {
                    jsonOb.put("idsugerenciapais", idSug);
                }

                idSug = d.getProvincia().getIdSugerencia();
                if(idSug > 0) {
                    jsonOb.put("idsugerenciaprov", idSug);
                }

                idSug = d.getCiudad().getIdSugerencia();
                if(idSug > 0) {
                    jsonOb.put("idsugerenciaciud", idSug);
                }

                regsDirs.put(jsonOb);

            }

            parametros.add("direcciones");
            parametros.add(regsDirs.toString());

            // The request goes out only after both arrays are built, so an exception while
            // building them skips the network call entirely.
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "guardarnegocionew.php");

            if(datos != null && datos.length() > 0){
                id = datos.getJSONObject(0).getInt("id");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Updates a suggestion's state. For any estado other than 2 it also sends the category's id,
     * name, language, tipo, parent, idAux and ocultar flag. Returns true whenever the server
     * answers with a non-null array, whatever it contains, and false on a null response or an
     * exception.
     */
    public static boolean actualizarSugerencia(int idUser, Sugerencia sugerencia){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUser");
        parametros.add(String.valueOf(idUser));

        parametros.add("idSugerencia");
        parametros.add(String.valueOf(sugerencia.getId()));

        parametros.add("estado");
        parametros.add(String.valueOf(sugerencia.getEstado()));

        // en estado 2 solo se envia el estado, sin los datos de la categoria
        if(sugerencia.getEstado() != 2) {

            parametros.add("idCateg");
            parametros.add(String.valueOf(sugerencia.getCategoria().getId()));
            parametros.add("nombre");
            parametros.add(sugerencia.getCategoria().getNombreIdiomas());

            parametros.add("idioma");
            parametros.add(sugerencia.getCategoria().getIdioma());

            parametros.add("tipo");
            parametros.add(String.valueOf(sugerencia.getCategoria().getTipo()));

            parametros.add("categsuperior");
            parametros.add(String.valueOf(sugerencia.getCategoria().getIdCategSuperior()));

            parametros.add("idAux");
            parametros.add(String.valueOf(sugerencia.getIdAux()));

            parametros.add("ocultar");
            parametros.add(sugerencia.getCategoria().ocultar() ? "1" : "0");
        }


        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "editsugerencia.php");

            if(datos != null){
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lists a user's businesses without paging (pag -1), with ocultar, timefirst and soloPujas all
     * off.
     */
    public static ArrayList<Negocio> getNegociosUsuario(int idUser){
        return getNegocios(idUser, 0, 0, 0, 0, 0, null,-1, -1, false, false, false);
    }

    /**
     * As above, but forwards soloPujas, which adds soloPujas=1 to the request when true.
     */
    public static ArrayList<Negocio> getNegociosUsuario(int idUser, boolean soloPujas){
        return getNegocios(idUser, 0, 0, 0, 0, 0, null,-1, -1, false, false, soloPujas);
    }

    /**
     * Search entry point. Mind the argument order: categoria is passed in the idSubcateg position
     * and so goes out as idSubcateg, with ocultar and timefirst both on.
     */
    public static ArrayList<Negocio> buscarNegocios(String busqueda, int idPais, int categoria, int pag, int cant){
        return getNegocios(0, categoria, idPais, 0, 0, 0, busqueda, pag, cant, true, true, false);
    }

    /**
     * Each id filter is sent only when above zero, busqueda only when non-null and soloPujas only
     * when true, while ocultar and timefirst are always sent as 1 or 0. Paging is added when pag
     * is 0 or more, so any negative value disables it, unlike getCategs where only -1 does. E.g.
     * pag 0 with cant 10 sends pag 0 and cant 10.
     */
    public static ArrayList<Negocio> getNegocios(int idUser, int idSubcateg, int idPais, int idProv, int idCiudad, int idCateg, String busqueda, int pag, int cant, boolean ocultar, boolean orderTimeFirst, boolean soloPujas){
        ArrayList<String> parametros = new ArrayList<>();

        if(idUser > 0) {
            parametros.add("idUsuario");
            parametros.add(String.valueOf(idUser));
        }

        if(idSubcateg > 0) {
            parametros.add("idSubcateg");
            parametros.add(String.valueOf(idSubcateg));
        }


        if(idCateg > 0){
            parametros.add("idCateg");
            parametros.add(String.valueOf(idCateg));
        }

        if(idPais > 0){
            parametros.add("idPais");
            parametros.add(String.valueOf(idPais));
        }

        if(idProv > 0){
            parametros.add("idProv");
            parametros.add(String.valueOf(idProv));
        }

        if(idCiudad > 0){
            parametros.add("idCiudad");
            parametros.add(String.valueOf(idCiudad));
        }

        if(busqueda != null){
            parametros.add("busqueda");
            parametros.add(busqueda);
        }

        if(soloPujas){
            parametros.add("soloPujas");
            parametros.add("1");
        }

        parametros.add("ocultar");
        parametros.add(ocultar ? "1" : "0");

        parametros.add("timefirst");
        parametros.add(orderTimeFirst ? "1" : "0");

        if(pag >= 0) {
            parametros.add("pag");
            parametros.add(String.valueOf(pag));

            parametros.add("cant");
            parametros.add(String.valueOf(cant));
        }

        ArrayList<Negocio> negocios = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getnegocios.php");

            // Rows carry only summary fields (id, name, slogan, logo, timefirst, idusuario);
            // getNegocio returns the full record. A bad row ends parsing and leaves the rows
            // already read in the returned list.
            if(datos != null){
                negocios = new ArrayList<>();

                for(int i = 0; i < datos.length(); i++){
                    JSONObject json = datos.getJSONObject(i);
                    negocios.add(new Negocio(json.getInt("id"), json.getString("nombre"), json.getString("slogan"), json.getString("logo"), json.getLong("timefirst"), json.getInt("idusuario")));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return negocios;
    }

    /**
     * Lists suggestions, filtered by user only when idUser is above zero; 0 sends no parameters at
     * all. Each embedded Categoria gets id 0, with its parent, tipo, name and language taken from
     * the row.
     */
    public static ArrayList<Sugerencia> getSugerencias(int idUser){
        ArrayList<String> parametros = new ArrayList<>();
        if(idUser > 0) {
            parametros.add("idUsuario");
            parametros.add(String.valueOf(idUser));
        }

        ArrayList<Sugerencia> Sugerencias = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getsugerencias.php");

            if(datos != null){
                Sugerencias = new ArrayList<>();

                for(int i = 0; i < datos.length(); i++){
                    JSONObject json = datos.getJSONObject(i);
                    Sugerencias.add(new Sugerencia(json.getInt("id"), json.getInt("idusuario"), json.getInt("estado"),
                            new Categoria(0, json.getInt("categsuperior"), json.getInt("tipo"), json.getString("nombre"), json.getString("idioma")), json.getInt("idaux")));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Sugerencias;
    }

    /**
     * Sends idAnt and, when inversa is true, inversa=1. The loop overwrites the result on every
     * row, so with several rows the last one wins. Returns null when there is no row or the call
     * fails.
     */
    public static Sugerencia getSugerencia(int idAnt, boolean inversa){
        ArrayList<String> parametros = new ArrayList<>();

        parametros.add("idAnt");
        parametros.add(String.valueOf(idAnt));

        if(inversa){
            parametros.add("inversa");
            parametros.add("1");
        }

        Sugerencia sugerencia = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getsugerencia.php");

            if(datos != null){

                for(int i = 0; i < datos.length(); i++){
                    JSONObject json = datos.getJSONObject(i);
                    sugerencia = new Sugerencia(json.getInt("id"), json.getInt("idusuario"), json.getInt("estado"),
                            new Categoria(0, json.getInt("categsuperior"), json.getInt("tipo"), json.getString("nombre"), json.getString("idioma")), json.getInt("idaux"));
                    // Unlike getSugerencias, this also sets the user name. When categsuperior is
                    // above zero it adds a parent Categoria whose tipo is derived from the
                    // suggestion's tipo through Categoria.getCategSuperior.
                    sugerencia.setUsuario(json.getString("usuario"));

                    if(json.getInt("categsuperior") > 0) {
                        sugerencia.setCategSuperior(new Categoria(json.getInt("categsuperior"), json.getString("categnombre"),
                                Categoria.getCategSuperior(json.getInt("tipo")), json.getString("categidioma")));
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sugerencia;
    }


    /**
     * Downloads from the logos folder; e.g. logoUrl "a.png" gives URL_SERVIDOR + "logos/a.png".
     */
    public static Bitmap getLogo(String logoUrl){
        return getLogo(logoUrl, CARPETA_LOGOS);
    }

    /**
     * Joins base, folder, a slash and the file name without encoding logoUrl. Returns null when
     * the download or the decoding fails.
     */
    public static Bitmap getLogo(String logoUrl, String subcarpeta){
        return descargarImagen(URL_SERVIDOR + subcarpeta + "/" + logoUrl);
    }

    /**
     * Returns the email field of the first row, or null when there is no row or the call fails.
     */
    public static String getEmailUsuario(int id){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUser");
        parametros.add(String.valueOf(id));

        String email = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getemailuser.php");

            if(datos != null && datos.length() > 0){
                email = datos.getJSONObject(0).getString("email");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return email;
    }

    /**
     * Calls the same script as getEmailUsuario but reads two fields: index 0 holds email and index
     * 1 holds notificaciones, both as strings. The result is null or has length 2. The array is
     * created before the fields are read, so if notificaciones is missing, index 1 stays null.
     */
    public static String[] getEmailNotifs(int idUser){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUser");
        parametros.add(String.valueOf(idUser));

        String[] res = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getemailuser.php");

            if(datos != null && datos.length() > 0){
                JSONObject json = datos.getJSONObject(0);
                res = new String[2];
                res[0] = json.getString("email");
                res[1] = json.getString("notificaciones");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Sends the email and the device language as a three-letter code from Locale.getISO3Language,
     * e.g. "spa" for Spanish. String.valueOf turns a null email into the text "null" instead of
     * failing. Returns the res field of the first row, or -1.
     */
    public static int recuperarContrasena(String emailUser){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("emailUser");
        parametros.add(String.valueOf(emailUser));
        parametros.add("idioma");
        parametros.add(Locale.getDefault().getISO3Language());

        int res = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "recpass.php");

            if(datos != null && datos.length() > 0){
                res = datos.getJSONObject(0).getInt("res");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;

    }

    /**
     * Opens an HttpURLConnection on the calling thread and decodes the body with
     * BitmapFactory.decodeStream. Returns null when the body cannot be decoded or an IOException
     * occurs, including a malformed address or an error status. The nested finally blocks close
     * the stream before disconnecting and run even if decoding throws. Only IOException is caught,
     * so a RuntimeException from decoding reaches the caller.
     */
    private static Bitmap descargarImagen(String imageHttpAddress){
        URL imageUrl = null;
        Bitmap imagen = null;
        try{
            imageUrl = new URL(imageHttpAddress);
            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
            try {
                conn.connect();
                InputStream is = conn.getInputStream();
                try {
                    imagen = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } finally {
                conn.disconnect();
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }

        return imagen;
    }

    /**
     * Builds the full record of one business from the first response row. Logo, portada and the
     * hidden flag are set through setters after construction. Returns null when there is no row or
     * the call fails.
     */
    public static Negocio getNegocio(int idNegocio){
        ArrayList<String> parametros = new ArrayList<>();

        parametros.add("idNegocio");
        parametros.add(String.valueOf(idNegocio));

        Negocio negocio = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getnegocio.php");

            if(datos != null && datos.length() > 0){
                JSONObject json = datos.getJSONObject(0);
                negocio = new Negocio(json.getInt("id"), json.getString("nombre"), json.getString("slogan"), json.getString("descripcion"),
                        json.getString("telefono"), json.getString("fax"), json.getString("email"),
                        json.getString("web"), json.getString("oferta"), json.getLong("timefirst"), json.getInt("idusuario"));

                negocio.setsLogo(json.getString("logo"));
                negocio.setsPortada(json.getString("portada"));
                negocio.setOculto(json.getInt("ocultar"));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return negocio;
    }

    /**
     * Removal without feedback: the response is ignored and failures are only printed, so callers
     * learn nothing about success.
     */
    public static void eliminarSugerencia(int idSug, int idUsuario){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUser");
        parametros.add(String.valueOf(idUsuario));
        parametros.add("idSug");
        parametros.add(String.valueOf(idSug));

        try {
            Post post = new Post();
            post.getServerData(parametros, URL_SERVIDOR + "dsugerencia.php");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the first row's res is positive. A res of 0 or less, no row, or an
     * exception (which leaves -1) all give false.
     */
    public static boolean eliminarNegocio(int idNegocio, int idUsuario){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUser");
        parametros.add(String.valueOf(idUsuario));
        parametros.add("idNegocio");
        parametros.add(String.valueOf(idNegocio));

        int res = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "dnegocio.php");

            if(datos != null && datos.length() > 0){
                res = datos.getJSONObject(0).getInt("res");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res > 0;
    }

    /**
     * Sends an empty parameter list and reads version_facturas from the first row. A result of -1
     * means no version could be read and must not be treated as a real version number.
     */
    public static int getVersionNecesaria(){
        ArrayList<String> parametros = new ArrayList<>();


        int version = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "version.php");

            if(datos != null && datos.length() > 0){
                version = datos.getJSONObject(0).getInt("version_facturas");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Proposes a new category name. The name is upper-cased with a Spanish locale before sending,
     * e.g. "café" becomes "CAFÉ". The language is the device's ISO3 code, except for tipo 3 (the
     * country level in getDireccionesNegocio), which sends an empty value. A null nombre throws
     * NullPointerException here, outside the try block.
     */
    public static Categoria enviarSugerencia(int tipoCateg, int categSuperior, int categSupSug, String nombre, int idUsuario){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("tipo");
        parametros.add(String.valueOf(tipoCateg));
        parametros.add("categSuperior");
        parametros.add(String.valueOf(categSuperior));
        parametros.add("categSupSug");
        parametros.add(String.valueOf(categSupSug));
        parametros.add("idUsuario");
        parametros.add(String.valueOf(idUsuario));
        parametros.add("nombre");
        parametros.add(nombre.toUpperCase(new Locale("spa")));
        parametros.add("idioma");
        parametros.add(tipoCateg == 3 ? "" : Locale.getDefault().getISO3Language());


        Categoria categ = null;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "enviarsugerencia.php");

            // The returned Categoria takes id, parent, tipo, name and language from the row, and
            // gets idSugerencia only when idsugerencia is above zero. That positive id is what
            // guardarNegocio later forwards as a suggestion id.
            if(datos != null && datos.length() > 0){
                JSONObject json = datos.getJSONObject(0);
                categ = new Categoria(json.getInt("id"), json.getInt("categsuperior"), json.getInt("tipo"), json.getString("nombre"), json.getString("idioma"));
                int idSug = json.getInt("idsugerencia");
                if(idSug > 0){
                    categ.setIdSugerencia(idSug);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return categ;
    }

    /**
     * Sends oculto as 1 or 0. As in eliminarNegocio, success means a positive res in the first
     * row.
     */
    public static boolean ocultarNegocio(int idNegocio, int idUsuario, boolean oculto){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUser");
        parametros.add(String.valueOf(idUsuario));
        parametros.add("idNegocio");
        parametros.add(String.valueOf(idNegocio));
        parametros.add("oculto");
        parametros.add(oculto ? "1" : "0");

        int res = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "onegocio.php");

            if(datos != null && datos.length() > 0){
                res = datos.getJSONObject(0).getInt("res");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res > 0;
    }

    /**
     * Skips the request and returns null when idUser is 0 or negative. The two times go straight
     * into java.util.Date, which reads them as milliseconds since the epoch, so a value of 1000
     * means one second after it.
     */
    public static Compra getCurrentPackage(int idUser){
        Compra compra = null;

        if(idUser > 0){
            ArrayList<String> parametros = new ArrayList<>();
            parametros.add("idUsuario");
            parametros.add(String.valueOf(idUser));

            try {
                Post post = new Post();
                JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getcurrpackage.php");

                if(datos != null && datos.length() > 0){
                    JSONObject json = datos.getJSONObject(0);
                    compra = new Compra(json.getInt("id"), json.getInt("idusuario"), json.getInt("tipo"),
                            new Date(json.getLong("timecompra")), new Date(json.getLong("vencimiento")), json.getInt("idaux"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return compra;
    }

    /**
     * Returns the cant field of the first row. A result of -1 signals no row or a failure rather
     * than a count, so check it before using the value as a number of businesses.
     */
    public static int getCantNegocios(int idUser){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idUsuario");
        parametros.add(String.valueOf(idUser));

        int cant = -1;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getcantnegociosuser.php");

            if(datos != null && datos.length() > 0){
                cant = datos.getJSONObject(0).getInt("cant");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cant;

    }

    /**
     * Starts at true, so ads stay on when the request fails or returns nothing. Only a first row
     * with tipo exactly 5 turns them off; e.g. tipo 3 still returns true.
     */
    public static boolean showAdsNegocio(int idNegocio){
        ArrayList<String> parametros = new ArrayList<>();
        parametros.add("idNegocio");
        parametros.add(String.valueOf(idNegocio));

        boolean showAds = true;

        try {
            Post post = new Post();
            JSONArray datos = post.getServerData(parametros, URL_SERVIDOR + "getcurrpackage.php");

            if(datos != null && datos.length() > 0){
                // el paquete de tipo 5 quita la publicidad
                showAds = datos.getJSONObject(0).getInt("tipo") != 5;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return showAds;
    }

}
