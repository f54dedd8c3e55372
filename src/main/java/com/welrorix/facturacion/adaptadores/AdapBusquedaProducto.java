/*
 * Supplies product suggestions to an autocomplete text view. The filter walks the full product
 * list on Android's filtering worker thread and keeps up to ten matches, by description substring,
 * code prefix or barcode prefix. publishResults then copies those matches into the suggestions
 * list, which is the only list getCount, getItem and getView read. The list passed to the
 * constructor is kept only for filtering and is not given to the superclass.
 */
package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.utiles.Utiles;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class AdapBusquedaProducto extends ArrayAdapter<Producto> {

	private ArrayList<Producto> productos;
	private ArrayList<Producto> suggestions;
	private Activity ctx;
	private Producto prod;
	/**
	 * Cap on matches per search: the loop still visits every product but stops adding once ten are
	 * collected.
	 */
	private int MAX_POR_BUSQUEDA=10;

	public AdapBusquedaProducto(Activity context, int textViewResourceId,
			ArrayList<Producto> prods) {
		super(context, textViewResourceId);
		this.productos = prods;
		suggestions = new ArrayList<Producto>();
		this.ctx = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused.
		View item = ctx.getLayoutInflater().inflate(R.layout.itemspinner1, null);
		
		try{
		// If suggestions shrank after the view asked for this position, get throws and the catch
		// leaves the title blank instead of failing.
		prod = suggestions.get(position);

		((TextView) item.findViewById(R.id.textTitulo)).setText(prod
				.getDescripcion());
		
		String foto=prod.getFoto();
		if(foto!=null && foto.length()>0){
		Utiles.fileToImageView(ctx, foto, ((ImageView)item.findViewById(R.id.imageItemSpinner)), false);
		}else{
			((ImageView)item.findViewById(R.id.imageItemSpinner)).setImageResource(R.drawable.ic_producto);
		}
		
		}catch(IndexOutOfBoundsException e){
			((TextView) item.findViewById(R.id.textTitulo)).setText("");
		}
		
		return item;
	}

	public int getCount() {
		return suggestions.size();
	}

	/**
	 * Empties only the suggestions list and does not notify; publishResults notifies once it has
	 * refilled the list.
	 */
	public void clear() {
		suggestions.clear();
	}

	@Override
	public void add(Producto object) {
		// Each add notifies at once, so refilling n products triggers n redraw requests.
		suggestions.add(object);
		notifyDataSetChanged();
	}

	@Override
	public Producto getItem(int position) {
		return suggestions.get(position);
	}

	private Filter filtro = new Filter() {

		@Override
		public String convertResultToString(Object resultValue) {

			return ((resultValue != null) ? ((Producto) resultValue)
					.getDescripcion() : "");
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// This local list shadows the field, so the worker-thread scan never touches the list
			// the UI is reading.
			ArrayList<Producto> suggestions=new ArrayList<Producto>();
			// A null constraint skips the scan and returns zero results, which publishResults
			// treats like no match.
			if (constraint != null) {
				
				for (Producto prod : productos) {
					// Checks run in order and a product is added at most once: "ab" matches
					// description "Tablas" by substring, or code "AB12" by prefix, but not code
					// "XAB".
					if(suggestions.size()<MAX_POR_BUSQUEDA){
					if (prod.getDescripcion().toLowerCase()
							.contains(constraint.toString().toLowerCase())) {
						suggestions.add(prod);
					} else {
						if (prod.getCodigo().toLowerCase()
								.startsWith(constraint.toString().toLowerCase())) {
							suggestions.add(prod);
						} else {
							if (prod.getCodigoBarra()
									.toLowerCase()
									.startsWith(constraint.toString().toLowerCase())) {
								suggestions.add(prod);
							}
						}
					}
					}
				}

			}
			FilterResults filterResults = new FilterResults();
			filterResults.values = suggestions;
			filterResults.count = suggestions.size();
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			try {

				// With zero matches the previous suggestions stay in place and the list is only
				// invalidated.
				if (results != null && results.count > 0) {

					clear();
					ArrayList<Producto> filteredList = new ArrayList<Producto>();
					filteredList.addAll((ArrayList<Producto>) results.values);

					clear();
					for (Producto c : filteredList) {

						add(c);
					}
					notifyDataSetChanged();
				} else {

					notifyDataSetInvalidated();
				}
			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
			}

		}

	};

	@Override
	public Filter getFilter() {
		return filtro;
	}
}
