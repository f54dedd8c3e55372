package com.welrorix.facturacion.objetos;

/**
 * Un id con su texto (filtro de categorias) o con una cantidad (cambio de stock pendiente).
 * toString() devuelve el texto, porque llena un ArrayAdapter<Item>.
 */
public class Item {
	private int id;
	private String texto;
	private float valor;
	
	public Item(int id, String texto){
		this.id=id;
		this.texto=texto;
	}
	
	public Item(int id, float valor){
		this.id=id;
		this.valor=valor;
	}

	public int getId() {
		return id;
	}

	public float getValor() {
		return valor;
	}

	@Override
	public String toString() {
		return texto;
	}
}
