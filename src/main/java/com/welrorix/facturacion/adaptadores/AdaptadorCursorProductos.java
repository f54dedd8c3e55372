/*
 * Binds product rows from a database cursor into the spinner item layout, showing the description
 * and the product photo, or a default icon when the photo path is empty. An optional boolean array
 * indexed by cursor position drives multi-selection: setSelection installs it, setSelected toggles
 * one entry and redraws, and getSelection hands it back and clears it, which turns the checkboxes'
 * handling off.
 */
package com.welrorix.facturacion.adaptadores;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.utiles.Utiles;

public class AdaptadorCursorProductos extends SimpleCursorAdapter {

	private final LayoutInflater inflater;
	private int colDescripcion, colFoto;
	private Context ctx;
	/**
	 * A null array means selection mode is off and checkboxes keep their layout default.
	 */
	private boolean[] selection = null;

	public AdaptadorCursorProductos(Context context, Cursor c) {
		super(context, R.layout.itemspinner1, c, new String[] { "Descripcion" },
				new int[] { R.id.textTitulo });
		ctx = context;
		// Column indices are read once from the constructor's cursor and reused for every bound
		// row.
		colDescripcion = c.getColumnIndex("Descripcion");
		colFoto = c.getColumnIndex("Foto");
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		super.bindView(view, context, cursor);

		((TextView) view.findViewById(R.id.textTitulo)).setText(cursor
				.getString(colDescripcion));

		String foto = cursor.getString(colFoto);
		if (foto != null && foto.length() > 0) {
			Utiles.fileToImageView(ctx, foto,
					((ImageView) view.findViewById(R.id.imageItemSpinner)),
					false);
		} else {
			((ImageView) view.findViewById(R.id.imageItemSpinner))
					.setImageResource(R.drawable.ic_producto);
		}

		//Seleccion multiple de productos
		if (this.selection != null) {
			// The array must cover every cursor position; for example, a cursor of 5 rows needs at
			// least 5 entries.
			if (this.selection[cursor.getPosition()])
				view.findViewById(R.id.checkBox).setVisibility(View.VISIBLE);
			else
				view.findViewById(R.id.checkBox).setVisibility(View.GONE);
		}
	}

	public void setSelected(int pos) {
		// An out-of-range position is ignored without redrawing.
		try {
			boolean sel = this.selection[pos];
			this.selection[pos] = !sel;
			this.notifyDataSetChanged();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	public void setSelection(boolean[] selection) {
		this.selection = selection;
	}

	public boolean[] getSelection() {
		boolean[] sel = this.selection;
		// Clearing the field means a second call returns null and rows stop updating their
		// checkboxes.
		this.selection = null;
		return sel;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Rows are inflated without a parent, and the same layout serves the drop-down views.
		return inflater.inflate(R.layout.itemspinner1, null);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.itemspinner1, null);
		return view;
	}
}
