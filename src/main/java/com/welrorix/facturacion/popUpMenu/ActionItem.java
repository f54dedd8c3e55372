package com.welrorix.facturacion.popUpMenu;

import android.graphics.drawable.Drawable;

/**
 * Una opcion de QuickAction: texto e icono, cualquiera de los dos puede faltar (null).
 */
public class ActionItem {
	private String title;
	private Drawable icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
