package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.welrorix.facturacion.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Para mostrar un adaptador con imagenes, emplearemos el siguiente procedimiento, debemos de crear alguna manera de dar nombres
 * a las imagenes. Vamos a asumir que existen varias imagenes en formato raw (res\raw) y queremos mostrarlas todas.
 * Al constructor del adapatador personalizado pasaremos un arreglo con los nombres de las imagenes.
 * Empleamos la función getIdentifier para obtener un id del recurso a través del nombre de la imagen.
 * ctx.getResources().getIdentifier (nombreDeLaImag,"ruta\donde\está",ctx.getPackageName());
 */
//Implementación del adapter para mostrar como spinner las imágenes posibles de cabecera como imagenes en un dropdown
public class AdaptadorSpinnerImagen extends ArrayAdapter<String>{

	private Activity ctx;
	private String[] nombresImag;
	
	public AdaptadorSpinnerImagen(Activity ctx,String[] arregloImag){
		// Both getView and getDropDownView are overridden, so the base adapter never inflates a
		// view from the id passed here.
		super(ctx, R.id.imagenCabecera,arregloImag);
		this.ctx = ctx;
		nombresImag = arregloImag;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}
	
	public View getCustomView(int pos, View convertView, ViewGroup parent){
		//esto para que siempre retorne una nueva instancia
		Resources res = ctx.getResources();
		// The name must match a file in res/raw. If it does not, getIdentifier returns 0 and
		// openRawResource throws Resources.NotFoundException.
		InputStream is = res.openRawResource(res.getIdentifier(nombresImag[pos], "raw", ctx.getPackageName()));
		//decodificamos la imagen y la metemos en un Bitmap
		BufferedInputStream bis = new BufferedInputStream(is);
		// A new bitmap and a new ImageView are made on every call, for both the closed spinner and
		// its dropdown.
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(bis);
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				// nada que hacer
			}
		}
		//ahora, creamos un ImageView para mostrar el mapa de bits obtenido
		ImageView iv = new ImageView(ctx);
		iv.setImageBitmap(bitmap);
		//retornamos el elemento
		return iv;
	}
	
	public int getPos(String nombre){
		// Returns the first matching index, or -1 when the name is absent or null.
		int pos = -1;
		for(int i=0;i<nombresImag.length;i++){
			if(nombresImag[i].equals(nombre)){
				pos = i;
				i = nombresImag.length;
			}
		}
		return pos;
	}
}
