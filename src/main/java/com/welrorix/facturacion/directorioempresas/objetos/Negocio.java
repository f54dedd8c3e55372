/*
 * Holds one business record. The short constructor fills the list fields and the logo name, and
 * the long one fills the contact and detail fields. Image names, the hidden flag and the logo
 * bitmap are set afterwards through setters. VerEmpresa reads the contact getters to show or hide
 * rows and treats only an oculto of 1 as hidden.
 */
package com.welrorix.facturacion.directorioempresas.objetos;

import android.graphics.Bitmap;

/**
 * A business as served by getnegocios.php (list form) and getnegocio.php (full form), plus the
 * downloaded logo bitmap. sLogo and sPortada are the image names on the server; sLogo is never
 * null ("" when there is none).
 */
public class Negocio {
    private int id, idUsuario;
    private String nombre, slogan, descripcion, telefono, fax, email, web, oferta;
    /**
     * Starts as "", so the long constructor, which never sets it, still leaves a non-null name
     * that callers can test with length().
     */
    private String sLogo = "";
    private String sPortada = "";
    private long timefirst;
    /**
     * Defaults to 0. VerEmpresa treats only the value 1 as hidden.
     */
    private int oculto = 0;
    private Bitmap logo;

    public Negocio(int id, String nombre, String slogan, String sLogo, long timefirst, int idUsuario) {
        this.id = id;
        this.nombre = nombre;
        this.slogan = slogan;
        // Goes through the setter so that a null from the caller becomes "".
        setsLogo(sLogo);
        this.timefirst = timefirst;
        this.idUsuario = idUsuario;
    }

    public Negocio(int id, String nombre, String slogan, String descripcion, String telefono, String fax, String email,
                   String web, String oferta, long timefirst, int idUsuario) {
        this.id = id;
        this.nombre = nombre;
        this.slogan = slogan;
        this.descripcion = descripcion;
        this.telefono = telefono;
        this.fax = fax;
        this.email = email;
        this.web = web;
        this.oferta = oferta;
        this.timefirst = timefirst;
        this.idUsuario = idUsuario;
    }

    public int getId() {
        return id;
    }

    public int getIdUsuario() {
        return idUsuario;
    }

    public String getNombre() {
        return nombre;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getWeb() {
        return web;
    }

    public String getOferta() {
        return oferta;
    }

    public String getsLogo() {
        return sLogo;
    }

    public void setsLogo(String sLogo) {
        // null maps to "": after setsLogo(null), getsLogo().length() returns 0.
        this.sLogo = sLogo == null ? "" : sLogo;
    }

    public String getsPortada() {
        return sPortada;
    }

    public void setsPortada(String sPortada) {
        this.sPortada = sPortada;
    }

    public int getOculto() {
        return oculto;
    }

    public void setOculto(int oculto) {
        this.oculto = oculto;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }
}
