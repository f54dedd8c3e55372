/*
 * Renders an ArrayList of BoxItem entries as inflated rows inside a LinearLayout. The tipo
 * constant chosen at construction picks the row layout and which text is shown. cargarItems clears
 * the container and, for each entry, calls generarItem. generarItem inflates a row into the shared
 * item field, fills its text and wires the click handler, and cargarItems then adds that row.
 * Every mutator redraws all rows, and the static loaders fill the list from Servidor results and
 * trigger the redraw through runOnUiThread.
 */
package com.welrorix.facturacion.directorioempresas.utils;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.objetos.BoxItem;
import com.welrorix.facturacion.directorioempresas.objetos.CategPorNegocio;
import com.welrorix.facturacion.directorioempresas.objetos.Direccion;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;

import java.util.ArrayList;

public class ListLayout {
	/**
	 * List kinds passed as tipo; they choose the row layout in cargarItems and the text binding in
	 * generarItem.
	 */
	public static final int CATEG_SUPERIOR = 1;
	public static final int SUBCATEG = 2;
	public static final int OTROS = 3;
	public static final int DIRECCION = 4;
	public static final int SUGERENCIAS = 5;
	public static final int NOTIFICACIONES = 6;
	
	private Activity ctx=null;
	private LinearLayout layout=null;
	private ArrayList<BoxItem> items=null;

	private int tipo=OTROS;
	private final LayoutInflater inflater;
	/**
	 * Holds the row most recently inflated by generarItem; cargarItems reads it right after each
	 * generarItem call, so the two steps must stay in that order.
	 */
	private View item=null;
	/**
	 * listener handles taps on this list's rows; subItemListener is handed to the nested SUBCATEG
	 * lists built for CATEG_SUPERIOR rows.
	 */
	private OnItemClickListener listener=null, subItemListener=null;
	
	/**
	 * A single LayoutParams instance, full width with 5-pixel top and bottom margins, is shared by
	 * every row added to the container.
	 */
	private final android.widget.LinearLayout.LayoutParams params1;
	
	/**
	 * Rows are built immediately, so a listener set later through the setters only reaches rows
	 * created by the next cargarItems call.
	 */
	public ListLayout(Activity ctx, LinearLayout layout, ArrayList<BoxItem> items, int tipo, OnItemClickListener listener) {
		this.ctx = ctx;
		this.layout = layout;
		this.items = items;
		this.tipo = tipo;
		this.listener = listener;
		inflater = ctx.getLayoutInflater();
		params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, 5, 0, 5);
		cargarItems();
	}
	
	public ListLayout(Activity ctx, int resIdLayout, ArrayList<BoxItem> items, int tipo) {
		this(ctx, (LinearLayout) ctx.findViewById(resIdLayout), items, tipo, null);
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}
	
	/**
	 * The nested sub-lists take this value when cargarItems builds them, so it has no effect until
	 * the list is redrawn by setItems, addItem, removeItem or eliminarVacios.
	 */
	public void setOnSubItemClickListener(OnItemClickListener listener){
		this.subItemListener = listener;
	}
	
	/**
	 * Removing all views first makes each call a full rebuild from items, so entries added or
	 * removed in the list show up on the next call.
	 */
	public void cargarItems() {
		layout.removeAllViews();
		for (int i=0; i<items.size(); i++){
			final BoxItem box = items.get(i);
			
			switch(tipo){
				case CATEG_SUPERIOR: {
					generarItem(i, box, R.layout.itembox2);
					
					// The nested list fills the row's layDerecha container from the entry's
					// sub-items, which must not be null here; the instance is not stored, only its
					// views stay in the row.
					new ListLayout(ctx, (LinearLayout) item.findViewById(R.id.layDerecha), box.getSubItems(), SUBCATEG, subItemListener);
					
					layout.addView(item, params1);
					
					break;
				}
				
				case SUBCATEG: {
					generarItem(i, box, R.layout.itembox);
					
					// Padding is saved and restored because setting a background drawable can
					// replace the view's padding with the drawable's own.
					int bottom = item.getPaddingBottom();
					int top = item.getPaddingTop();
					int right = item.getPaddingRight();
					int left = item.getPaddingLeft();
					
					item.setBackgroundResource(R.drawable.boxitem1b);
					item.setPadding(left, top, right, bottom);
					
					layout.addView(item, params1);
					break;
				}
				
				case DIRECCION: {
					Direccion dir = (Direccion) box.getItemDatos();
					
					// An address whose eliminar() returns true gets no row; this break leaves the
					// switch, not the loop, so the next entry still renders.
					if (dir.eliminar()){
						//No añadir la dirección
						break;
					}
					//No break, continuar con el siguiente caso
				}
				// OTROS, SUGERENCIAS and a kept DIRECCION entry fall through these empty blocks
				// into the default row.
				case OTROS: {
					
				}
				case SUGERENCIAS: {
					
				}
				case NOTIFICACIONES:
				default: {
					generarItem(i, box, R.layout.itembox);
					layout.addView(item, params1);
					break;
				}
			}
		}
	}
	
	private void generarItem(int i, final BoxItem boxItem, int layout){
		item = inflater.inflate(layout, null);
		
		switch(tipo){
			case ListLayout.OTROS:
			default: {
				String s = boxItem.getTexto();
				TextView tx = (TextView) item.findViewById(R.id.textView);
				
				tx.setText(s);
				break;
			}
			
			case ListLayout.CATEG_SUPERIOR: {
				String s = boxItem.getTexto();
				TextView tx = (TextView) item.findViewById(R.id.textView);
				
				tx.setText(s);
				
				// If any space-separated word is longer than 15 characters the text drops to 10dp;
				// a single 18-letter word triggers it, two 8-letter words do not.
				String palabras[] = s.split(" ");
				
				boolean largo = false;
				for (String p: palabras){
					if (p.length() > 15){
						largo = true;
						break;
					}
				}
				
				if (largo){
				     tx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				}
				break;
			}
			
			case ListLayout.SUBCATEG: {
				// Sub-category rows require the item data to be a CategPorNegocio and show its
				// sub-category name instead of getTexto.
				CategPorNegocio cat = (CategPorNegocio) boxItem.getItemDatos();
				String s = cat.getSubcategoria().getNombre();
				
				((TextView) item.findViewById(R.id.textView)).setText(s);
				break;
			}
		}
		
		final int pos=i;
		
		// The handler goes on the row's R.id.item view, and only when a listener exists at build
		// time.
		if (pos>=0 && listener!=null){
			item.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onItemClick(pos, boxItem, ListLayout.this);
				}
			});
		}
	}
	
	public ArrayList<BoxItem> getItems() {
		return items;
	}
	
	public void setItems(ArrayList<BoxItem> items) {
		this.items = items;
		cargarItems();
	}
	
	public BoxItem getItem(int pos) {
		return items.get(pos);
	}
	
	public void addItem(BoxItem item) {
		items.add(item);
		cargarItems();
	}
	
	public int removeItem(int pos) {
		items.remove(pos);
		cargarItems();
		return items.size();
	}
	
	public int size(){
		return items.size();
	}
	
	/**
	 * Acts only on CATEG_SUPERIOR lists, dropping top entries with no sub-items and redrawing once
	 * at the end.
	 */
	public void eliminarVacios(){
		if (tipo == ListLayout.CATEG_SUPERIOR) {
			ArrayList<Integer> pos = new ArrayList<Integer>();
			int i;
			
			for (i=0; i<items.size(); i++) {
				if (items.get(i).getSubItems().size() == 0) {
					pos.add(i);
				}
			}
			
			for (i=0; i<pos.size(); i++) {
				// Each earlier removal shifts later entries down by one, so the stored index is
				// reduced by i: empties at 1 and 3 remove index 1, then index 2. The subtraction
				// yields an int, so remove works by index, not by object.
				items.remove(pos.get(i)-i);
			}
			
			cargarItems();
		}
	}
	
	/**
	 * Receives the row's index in this list, its BoxItem and the owning ListLayout, so a handler
	 * can act on the list, for example with removeItem.
	 */
	public static interface OnItemClickListener {
		void onItemClick(int position, BoxItem boxItem, ListLayout list);
	}
	
	/**
	 * Returns true only when Servidor yields null. Otherwise each result goes under the top entry
	 * whose category is equal, or under a new top entry made for it. For example, A/x, A/y and B/z
	 * on an empty list give A with two sub-items and B with one.
	 */
	public static boolean cargarCategs(Activity ctx, ListLayout listaCategs, int idNegocio) {
		boolean errorConexion = false;
		
		ArrayList<CategPorNegocio> categs = Servidor.getCategsNegocio(idNegocio);
		
		if (categs == null) {
			errorConexion = true;
		} else {
			// Entries are added on the calling thread to the list object the ListLayout already
			// holds; only the redraw is sent to the UI thread, where views must be changed.
			final ArrayList<BoxItem> items = listaCategs.getItems();
			for (CategPorNegocio c : categs){
				boolean categoriaEncontrada = false;
				
				for (int i = 0; i < items.size(); i++){
					BoxItem box = items.get(i);
					CategPorNegocio cat2 = (CategPorNegocio) box.getItemDatos();
					
					if (cat2.getCategoria().equals(c.getCategoria())){
						box.getSubItems().add(new BoxItem(0, c, 1));
						categoriaEncontrada = true;
						break;
					}
				}
				
				if (!categoriaEncontrada) {
					BoxItem boxItem = new BoxItem(0, c, 1).createSubitemsArray();
					boxItem.getSubItems().add(new BoxItem(0, c, 1));
					items.add(boxItem);
				}
			}
			
			ctx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listaCategs.setItems(items);
				}
			});
		}
		
		return errorConexion;
	}
	
	/**
	 * Works like cargarCategs, with true meaning a null response; addresses are appended flat, and
	 * those flagged by eliminar are skipped later when rows are drawn.
	 */
	public static boolean cargarDirecciones(Activity ctx, ListLayout listaDirecciones, int idNegocio){
		boolean errorConexion = false;
		
		ArrayList<Direccion> dirs = Servidor.getDireccionesNegocio(idNegocio);
		
		if (dirs == null) {
			errorConexion = true;
		} else {
			final ArrayList<BoxItem> items = listaDirecciones.getItems();
			for (Direccion c : dirs){
				items.add(new BoxItem(0, c, 1));
			}
			
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listaDirecciones.setItems(items);
				}
			});
		}
		
		return errorConexion;
	}
}
