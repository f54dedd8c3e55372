/*
 * Holds one list row: a title, an auxiliary id, and an icon given either as a drawable resource id
 * or as a Bitmap. AdaptadorIconoTexto shows the Bitmap when it is set and the resource id
 * otherwise.
 */
package com.welrorix.facturacion.directorioempresas.objetos;

import android.graphics.Bitmap;

public class ItemLista {
    private int icono, idAux;
    private String titulo;
    /**
     * Stays null until setIconoB is called, because the constructor takes only the resource id.
     */
    private Bitmap iconoB;

    public ItemLista(int icono, String titulo, int idAux) {
        this.icono = icono;
        this.titulo = titulo;
        this.idAux = idAux;
    }

    public int getIdAux() {
        return idAux;
    }

    public void setIdAux(int idAux) {
        this.idAux = idAux;
    }

    public Bitmap getIconoB() {
        return iconoB;
    }

    public void setIconoB(Bitmap iconoB) {
        this.iconoB = iconoB;
    }

    public int getIcono() {
        return icono;
    }

    public void setIcono(int icono) {
        this.icono = icono;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }
}
