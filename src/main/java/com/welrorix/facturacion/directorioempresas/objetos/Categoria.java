/*
 * Models a named entry in a typed hierarchy of category, subcategory, country, province and city,
 * each with a parent id and a parent type given by getCategSuperior. Names arrive as a
 * ';'-separated list aligned with a ';'-separated list of language codes. Every constructor keeps
 * the full list in nombreIdiomas and sets nombre to the entry for the device language. Equality is
 * by id alone.
 */
package com.welrorix.facturacion.directorioempresas.objetos;

import android.content.Context;
import android.graphics.Bitmap;

import com.welrorix.facturacion.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Categoria {
    /**
     * OTRA has no label in getTipo and no parent type in getCategSuperior.
     */
    public final static int CATEGORIA=1, SUBCATEGORIA=2, PAIS=3, PROVINCIA=4, CIUDAD=5, OTRA=6;

    /**
     * Returns an empty string for OTRA or any unknown value.
     */
    public static String getTipo(Context ctx, int tipo){
        switch (tipo){
            case CATEGORIA : return ctx.getString(R.string.categoria);
            case SUBCATEGORIA : return ctx.getString(R.string.subcategoria);
            case PAIS : return  ctx.getString(R.string.pais);
            case PROVINCIA : return  ctx.getString(R.string.provincia);
            case CIUDAD : return  ctx.getString(R.string.ciudad);
        }
        return "";
    }

    /**
     * Chains go city to province to country, and subcategory to category to country. For example,
     * getCategSuperior(SUBCATEGORIA) gives 1, getCategSuperior(1) gives PAIS, and
     * getCategSuperior(PAIS) gives 0, meaning no parent.
     */
    public static int getCategSuperior(int tipo){
        switch (tipo){
            default: return 0;
            case CIUDAD: return PROVINCIA;
            case PROVINCIA : return PAIS;
            case SUBCATEGORIA: return CATEGORIA;
            case CATEGORIA : return PAIS;
        }
    }

    private int id = 0 , idCategSuperior = 0;
    private int tipo = CATEGORIA;
    /**
     * When no language list is given, the lookup in getNombreIdioma finds no match and falls back
     * to the first name.
     */
    private String idioma = "", nombre, nombreIdiomas ="";
    private Bitmap icono = null;
    private int idSugerencia=0;
    private boolean ocultar=false;

    public Categoria(int id, int idCategSuperior, int tipo, String nombre, String idioma, boolean ocultar) {
        this.id = id;
        this.idCategSuperior = idCategSuperior;
        this.tipo = tipo;
        this.nombre = nombre;
        this.idioma = idioma;
        this.ocultar = ocultar;
        // Must run after nombre and idioma are set, since it reads both. A later setNombre changes
        // only the shown name and leaves nombreIdiomas as it was.
        convertirIdioma();
    }

    public Categoria(int id, String nombre, int tipo) {
        this.id = id;
        this.nombre = nombre;
        this.tipo = tipo;
        convertirIdioma();
    }

    public Categoria(int id, String nombre, int tipo, String idioma){
        this.id = id;
        this.nombre = nombre;
        this.tipo = tipo;
        this.idioma = idioma;
        convertirIdioma();
    }

    public Categoria(int id, int idCategSuperior, int tipo, String nombre, String idioma) {
        // Delegates with ocultar left false.
        this(id, idCategSuperior, tipo, nombre, idioma, false);
    }

    public boolean ocultar() {
        return ocultar;
    }

    public void setOcultar(boolean ocultar) {
        this.ocultar = ocultar;
    }

    public String getNombreIdiomas() {
        return nombreIdiomas;
    }

    public void setNombreIdiomas(String nombreIdiomas) {
        this.nombreIdiomas = nombreIdiomas;
    }

    public int getIdSugerencia() {
        return idSugerencia;
    }

    public void setIdSugerencia(int idSugerencia) {
        this.idSugerencia = idSugerencia;
    }

    public Bitmap getIcono() {
        return icono;
    }

    public void setIcono(Bitmap icono) {
        this.icono = icono;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCategSuperior() {
        return idCategSuperior;
    }

    public void setIdCategSuperior(int idCategSuperior) {
        this.idCategSuperior = idCategSuperior;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getIdioma() {
        return idioma;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    @Override
    public String toString() {
        return nombre;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Categoria categoria = (Categoria) o;

        // Only id is compared, so two entries with different names or types but the same id are
        // equal.
        if (id != categoria.id) return false;

        return true;
    }

    // nombre holds ';'-separated names matching the languages in idioma; keep them all and show the device's one
    private void convertirIdioma() {
        // getISO3Language yields three-letter codes such as "spa" or "eng", so idioma must use the
        // same form to match.
        String idiomaLocal = Locale.getDefault().getISO3Language();
        nombreIdiomas = nombre;
        nombre = getNombreIdioma(idiomaLocal);

    }

    /**
     * With idioma "spa;eng" and nombreIdiomas "Comida;Food", asking for "eng" gives position 1,
     * "Food". Asking for "fra" finds nothing and falls back to position 0, "Comida". A match past
     * the last name throws ArrayIndexOutOfBoundsException.
     */
    public String getNombreIdioma(String idioma_deseado){
        List<String> idiomas = Arrays.asList(idioma.split(";"));
        String[] nombres = nombreIdiomas.split(";");
        int pos = idiomas.indexOf(idioma_deseado);
        if(pos==-1) pos=0;
        return nombres[pos];
    }

}
