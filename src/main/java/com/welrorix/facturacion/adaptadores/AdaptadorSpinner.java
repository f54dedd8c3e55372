package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Spinner de formatos de factura: cada fila muestra el nombre del formato y su imagen de ejemplo,
 * el recurso raw cuyo nombre esta en ejemplos[pos] (cargado por nombre como en
 * AdaptadorSpinnerImagen).
 */
public class AdaptadorSpinner extends ArrayAdapter<String>{

	private Activity ctx;
	private String[] nombres;
	private String[] ejemplos;
	
	public AdaptadorSpinner(Activity ctx, String[] nombres, String[] ejemplos){
		super(ctx, R.layout.itemspinnerimagen, R.id.textTitulo, nombres);
		this.ctx = ctx;
		this.nombres = nombres;
		this.ejemplos = ejemplos;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
	
	private View getCustomView(int pos, View convertView, ViewGroup parent){
		View item = ctx.getLayoutInflater().inflate(R.layout.itemspinnerimagen, parent, false);
		((TextView) item.findViewById(R.id.textTitulo)).setText(nombres[pos]);
		
		ImageView iv = (ImageView) item.findViewById(R.id.imageItemSpinner);
		Resources res = ctx.getResources();
		// Sin ejemplo para esta posicion, o sin recurso con ese nombre: la fila queda sin imagen.
		int idImagen = pos < ejemplos.length ? res.getIdentifier(ejemplos[pos], "raw", ctx.getPackageName()) : 0;
		if (idImagen != 0) {
			InputStream is = res.openRawResource(idImagen);
			Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
			iv.setImageBitmap(bitmap);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return item;
	}
}
