/*
 * Pairs a business id with a category and a subcategory. toString shows the category's name.
 * Equality compares category and subcategory through Categoria.equals, which matches ids, and
 * ignores idNegocio, so the same pair under two businesses counts as equal.
 */
package com.welrorix.facturacion.directorioempresas.objetos;

public class CategPorNegocio {

    private int idNegocio;
    private Categoria categoria;
    private Categoria subcategoria;

    public CategPorNegocio(int idNegocio, Categoria categoria, Categoria subcategoria) {
        this.idNegocio = idNegocio;
        this.categoria = categoria;
        this.subcategoria = subcategoria;
    }

    @Override
    public String toString() {
        // Requires a non-null categoria, or this throws NullPointerException.
        return categoria.getNombre();
    }

    public int getIdNegocio() {
        return idNegocio;
    }

    public void setIdNegocio(int idNegocio) {
        this.idNegocio = idNegocio;
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public void setCategoria(Categoria categoria) {
        this.categoria = categoria;
    }

    public Categoria getSubcategoria() {
        return subcategoria;
    }

    public void setSubcategoria(Categoria subcategoria) {
        this.subcategoria = subcategoria;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategPorNegocio that = (CategPorNegocio) o;

        // Both null counts as a match. Null on only one side makes the objects unequal.
        if (categoria != null ? !categoria.equals(that.categoria) : that.categoria != null)
            return false;
        if (subcategoria != null ? !subcategoria.equals(that.subcategoria) : that.subcategoria != null)
            return false;

        return true;
    }
}
