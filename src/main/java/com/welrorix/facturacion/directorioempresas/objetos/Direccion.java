package com.welrorix.facturacion.directorioempresas.objetos;

/**
 * Describes an address as a free-text street line plus country, province and city held as
 * Categoria objects, with an eliminar flag that defaults to false. toString prints it as a
 * multi-line block. Equality compares only idDireccion.
 */
public class Direccion {
    private int idNegocio, idDireccion;
    private Categoria pais;
    private Categoria provincia;
    private Categoria ciudad;
    private String direccion;
    private boolean eliminar = false ;

    public Direccion(int idNegocio, int idDireccion, Categoria pais, Categoria provincia, Categoria ciudad, String direccion) {
        this.idNegocio = idNegocio;
        this.idDireccion = idDireccion;
        this.pais = pais;
        this.provincia = provincia;
        this.ciudad = ciudad;
        this.direccion = direccion;
    }

    public boolean eliminar() {
        return eliminar;
    }

    public void setEliminar(boolean eliminar) {
        this.eliminar = eliminar;
    }

    public int getIdNegocio() {
        return idNegocio;
    }

    public void setIdNegocio(int idNegocio) {
        this.idNegocio = idNegocio;
    }

    public int getIdDireccion() {
        return idDireccion;
    }

    public void setIdDireccion(int idDireccion) {
        this.idDireccion = idDireccion;
    }

    public Categoria getPais() {
        return pais;
    }

    public void setPais(Categoria pais) {
        this.pais = pais;
    }

    public Categoria getProvincia() {
        return provincia;
    }

    public void setProvincia(Categoria provincia) {
        this.provincia = provincia;
    }

    public Categoria getCiudad() {
        return ciudad;
    }

    public void setCiudad(Categoria ciudad) {
        this.ciudad = ciudad;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    @Override
    public String toString() {
        String s = "";
        // An empty street line is left out. An address with no street prints three lines (city,
        // province, country), and one with a street prints four. The street line and all three
        // Categoria fields must be non-null.
        if(direccion.length()>0){
            s+=direccion+"\n";
        }
        s+=ciudad.getNombre() + "\n" + provincia.getNombre() + "\n" + pais.getNombre();
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Direccion direccion = (Direccion) o;

        // idNegocio is ignored, so the same idDireccion under different businesses counts as
        // equal.
        if (idDireccion != direccion.idDireccion) return false;

        return true;
    }
}
