/*
 * Carries one suggestion's id, the submitting user, a state, a category and an auxiliary id, all
 * filled by the constructor. The submitter's name and the parent category are set later through
 * setters. Only id, estado, idAux and categoria have getters.
 */
package com.welrorix.facturacion.directorioempresas.objetos;

/**
 * A category suggestion to moderate. Estado 2 means that only the state is sent back
 * (Servidor.actualizarSugerencia).
 */
public class Sugerencia {
    private int id, idUsuario, estado, idAux;
    private Categoria categoria;
    private Categoria categSuperior;
    private String usuario;

    public Sugerencia(int id, int idUsuario, int estado, Categoria categoria, int idAux) {
        this.id = id;
        this.idUsuario = idUsuario;
        this.estado = estado;
        this.categoria = categoria;
        this.idAux = idAux;
    }

    public int getId() {
        return id;
    }

    public int getEstado() {
        return estado;
    }

    public int getIdAux() {
        return idAux;
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public void setCategSuperior(Categoria categSuperior) {
        this.categSuperior = categSuperior;
    }
}
