package com.welrorix.facturacion.objetos;

/**
 * Una fila del menu. tipo: 0 normal, 2 titulo, 3 normal con margen (ver AdaptadorMenu). id es la
 * accion que se busca en onItemClick.
 */
public class ElementoMenu {
	private String titulo;
	private int icono;
	private int tipo = 0;
	private int id;
	
	public ElementoMenu(String titulo, int icono, int tipo, int id){
		this.titulo=titulo;
		this.icono=icono;
		this.tipo=tipo;
		this.id=id;
	}
	
	public ElementoMenu(String titulo, int icono){
		this.titulo=titulo;
		this.icono=icono;
	}

	public String getTitulo() {
		return titulo;
	}

	public int getIcono() {
		return icono;
	}

	public int getTipo() {
		return tipo;
	}

	public int getId() {
		return id;
	}
}
