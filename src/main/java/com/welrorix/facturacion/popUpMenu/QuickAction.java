package com.welrorix.facturacion.popUpMenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrorix.facturacion.R;

/**
 * Menu emergente junto a una vista: una lista de ActionItem en un PopupWindow. Al pulsar una
 * opcion se avisa al listener con su posicion (el orden de addActionItem) y se cierra el menu.
 * Layouts: R.layout.quickaction con el contenedor R.id.tracks, y una fila R.layout.action_item
 * por opcion con R.id.iv_icon y R.id.tv_title.
 */
public class QuickAction {

	private LayoutInflater inflater;
	private PopupWindow ventana;
	private ViewGroup tracks;
	private int numItems = 0;
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context contexto){
		inflater = LayoutInflater.from(contexto);
		View raiz = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) raiz.findViewById(R.id.tracks);
		ventana = new PopupWindow(raiz, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Con fondo, un toque fuera del menu lo cierra.
		ventana.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		ventana.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem accion){
		View fila = inflater.inflate(R.layout.action_item, tracks, false);
		ImageView icono = (ImageView) fila.findViewById(R.id.iv_icon);
		TextView titulo = (TextView) fila.findViewById(R.id.tv_title);
		if (accion.getIcon() != null) {
			icono.setImageDrawable(accion.getIcon());
		} else {
			icono.setVisibility(View.GONE);
		}
		if (accion.getTitle() != null) {
			titulo.setText(accion.getTitle());
		} else {
			titulo.setVisibility(View.GONE);
		}
		// La posicion es el orden de insercion; no hay otro id, asi que actionId es la misma.
		final int pos = numItems++;
		fila.setFocusable(true);
		fila.setClickable(true);
		fila.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, pos);
				}
				dismiss();
			}
		});
		tracks.addView(fila);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener){
		this.listener = listener;
	}

	/** Muestra el menu bajo la vista, o encima si no cabe debajo. */
	public void show(View anchor){
		ventana.showAsDropDown(anchor);
	}

	public void dismiss(){
		ventana.dismiss();
	}
}
