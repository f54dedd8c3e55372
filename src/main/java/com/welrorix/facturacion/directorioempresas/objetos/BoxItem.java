/*
 * Wraps any data object with an id, an optional display text and a type code, and can hold a list
 * of child BoxItems created on demand. Display text and equality both fall back on the wrapped
 * object: getTexto uses toString() when no text was set. Two BoxItems are equal when their data
 * objects are equal, whatever their ids, texts or types.
 */
package com.welrorix.facturacion.directorioempresas.objetos;

import java.util.ArrayList;

public class BoxItem {
    public static final int  CATEGORIA=1, NOTIFICACION=2, OTRO=3, SUGERENCIA=4;

    private int id;
    private String texto ;
    private Object itemDatos ;
    private int tipo;

    /**
     * Null until createSubitemsArray is called, so callers must call it before adding children.
     */
    private ArrayList<BoxItem> subItems = null;

    public BoxItem(int id, Object itemDatos, int tipo) {
        this.id = id;
        this.texto = null;
        this.itemDatos = itemDatos;
        this.tipo = tipo;
    }

    public BoxItem(int id, String texto, Object itemDatos, int tipo) {
        this.id = id;
        this.texto = texto;
        this.itemDatos = itemDatos;
        this.tipo = tipo;
    }

    public ArrayList<BoxItem> getSubItems() {
        return subItems;
    }

    /**
     * Replaces any existing children with an empty list and returns this so calls can be chained.
     */
    public BoxItem createSubitemsArray() {
        subItems = new ArrayList<BoxItem>();
        return this;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTexto() {
        // With texto null and a Categoria as data, this returns the category's nombre through
        // toString().
        return texto ==null ? toString() :  texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public Object getItemDatos() {
        return itemDatos;
    }

    public void setItemDatos(Object itemDatos) {
        this.itemDatos = itemDatos;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    @Override
    public String toString() {
        String s="";
        try {
            // Null data gives an empty string because the NullPointerException is caught.
            s = itemDatos.toString();
        }catch (NullPointerException e){
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoxItem boxItem = (BoxItem) o;

        // Only itemDatos decides equality, and two items with null data are equal.
        if (itemDatos != null ? !itemDatos.equals(boxItem.itemDatos) : boxItem.itemDatos != null)
            return false;

        return true;
    }

}
