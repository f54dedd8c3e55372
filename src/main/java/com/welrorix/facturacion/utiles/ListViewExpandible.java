/*
 * Lays out every item of an ArrayAdapter as a child of a given ViewGroup, so the list grows to fit
 * its content instead of scrolling on its own. The constructor and setAdapter both rebuild the
 * children at once. sinMargenes only changes the parameters used by the next dibujarLista call.
 */
package com.welrorix.facturacion.utiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class ListViewExpandible {

	private ArrayAdapter<?> items;	
	private ViewGroup layout;
	private boolean margenes = true;
	
	public ListViewExpandible(Context ctx, ArrayAdapter<?> items,ViewGroup linearLayout) {
	
		this.items=items;
		this.layout=linearLayout;
		dibujarLista();
	}

	public void sinMargenes(){
		margenes=false;
	}
	
	public int getCount() {
		return (items!=null? items.getCount() : 0);
	}

	
	public void setAdapter(ArrayAdapter<?> items){
		this.items=items;
		dibujarLista();
	}
	
	public ArrayAdapter<?> getAdapter(){
		return items;
	}
	
	/**
	 * Clears the old children first so a rebuild never duplicates rows; each row is created fresh
	 * through getView with no recycled view, and with margins on it gets 3 pixels above and below.
	 */
	public void dibujarLista(){
		layout.removeAllViews();
		LinearLayout.LayoutParams  params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		if(margenes)
			params.setMargins(0, 3, 0, 3);
		if(items!=null)
			for(int i=0;i<items.getCount();i++)
				layout.addView(items.getView(i, null, null), i, params);				
	}
	
	/**
	 * Returns false when pos has no child, such as a negative index or one past the last row.
	 */
	public boolean focusItem(int pos){
		
		View view = layout.getChildAt(pos);
		
		
		
		return (view==null?false:view.requestFocus());
	}
	
	
}
