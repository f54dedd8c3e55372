/*
 * Holds a quarter's name, number and year as mutable fields; numero starts at 1 and anio at a
 * fixed default string until their setters are called.
 */
package com.welrorix.facturacion.objetos;

public class Trimestre {
	private String nombre;
    private int numero = 1;
	private String anio = "2013";
    public Trimestre()
    {

    }
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getNombre() {
		return nombre;
	}
	public void setAnio(String anio) {
		this.anio = anio;
	}
	public String getAnio() {
		return anio;
	}
    public void setNumero(int numero) {
        this.numero = numero;
    }
    public int getNumero() {
        return numero;
    }
}
