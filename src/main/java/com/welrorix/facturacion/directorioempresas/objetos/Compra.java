/*
 * Holds a purchase record made of the record id, the user id, a type code, an auxiliary id, a
 * purchase date and an expiry date. The accessors store and return values with no checks. The Date
 * objects are kept as given, so a change made through any reference to them is seen by this object
 * too.
 */
package com.welrorix.facturacion.directorioempresas.objetos;

import java.util.Date;

public class Compra {
    private int id, idUser, tipo, idAux;
    private Date comprado, vencimiento;

    public Compra(int id, int idUser, int tipo, Date comprado, Date vencimiento, int idAux) {
        this.id = id;
        this.idUser = idUser;
        this.tipo = tipo;
        this.comprado = comprado;
        this.vencimiento = vencimiento;
        this.idAux = idAux;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public Date getComprado() {
        return comprado;
    }

    public void setComprado(Date comprado) {
        this.comprado = comprado;
    }

    public Date getVencimiento() {
        return vencimiento;
    }

    public void setVencimiento(Date vencimiento) {
        this.vencimiento = vencimiento;
    }

    public int getIdAux() {
        return idAux;
    }

    public void setIdAux(int idAux) {
        this.idAux = idAux;
    }
}
