package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.ElementoMenu;

/**
 * Menu adapter whose row look depends on each ElementoMenu's tipo: 2 is a title, 0 a normal row,
 * and 3 a normal row with a left margin.
 */
public class AdaptadorMenu extends ArrayAdapter{

	private Activity contexto;
	private ElementoMenu[] elementos;
	
	public AdaptadorMenu(Activity contexto,ElementoMenu[] items){
		super(contexto,R.layout.elementomenu,items);
		this.contexto = contexto;
		this.elementos = items;
	}
	
	
	public ElementoMenu[] getElementos() {
		return elementos;
	}


	public void setElementos(ElementoMenu[] elementos) {
		this.elementos = elementos;
	}

	@Override
	public int getCount() {
		return elementos.length;
	}


	/*Cada vez se hace el inflate del layout xml para crear una vista nueva del item*/
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		//Primero crear una instacia de LayoutInflater que es quien nos provee del compomente a partir de un layout
		LayoutInflater inflater = contexto.getLayoutInflater();
		// convertView is never reused, so every row starts from a freshly inflated layout. The
		// switch only switches parts on or off and never resets them.
		View item = inflater.inflate(R.layout.elementomenu, null);
		//sacamos el item de la posición pasada como parametro
		ElementoMenu elementoMenu = elementos[pos];
		//si el tipo no es titulo,entonces mostramos el layout dependiendo
		//si necesita una linea de separación o no
		switch(elementoMenu.getTipo()){
		// Any tipo other than 0, 2 or 3 matches no case and gets the inflated layout as it is.
		case 2:
			//configuramos la vista, si es de tipo titulo, escondemos el layoutNormal y cargamos los componentes para mostrar título
			item.findViewById(R.id.layoutNormal).setVisibility(View.GONE);
			item.findViewById(R.id.layoutTitulo).setVisibility(View.VISIBLE);
			((TextView)item.findViewById(R.id.txTitulo)).setText(elementoMenu.getTitulo());
			// Title rows are disabled and lose their listener, so they cannot be clicked like
			// options.
			item.setEnabled(false);
			item.setOnClickListener(null);
			break;
		// Case 3 falls through into case 0. It shows the margin and then fills the icon and text
		// like a normal row.
		case 3:
			item.findViewById(R.id.layMarginLeft).setVisibility(View.VISIBLE);
		case 0:
			//si es normal o tiene separación después, se realiza el mismo procedimiento
			//a través del item obtenido asignamos los atributos a cada view que forma el item
			((ImageView)item.findViewById(R.id.iconoMenu)).setImageResource(elementoMenu.getIcono());
			((TextView)item.findViewById(R.id.textoMenu)).setText(elementoMenu.getTitulo());
			break;
		}
		return item;
	}
	
	@Override
	public ElementoMenu getItem(int position) {
		ElementoMenu retorno;
		// Arrays throw ArrayIndexOutOfBoundsException, which is caught here, so an out-of-range
		// position gives null instead of a crash.
		try{
			retorno = elementos[position];
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
			retorno = null;
		}
		return retorno;
	}
}
