/*
 * Holds the name, package name, version code and icon of one printing app, with fields starting as
 * empty strings and 0. prettyPrint writes the three non-icon values, separated by tabs, to the
 * verbose log.
 */
package com.welrorix.facturacion.objetos;

import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Una aplicacion de impresion instalada, tal como la lista ListaImpresoras.
 */
public class ImpresorasInfo {
	private String appname = "";
	private String pname = "";
	private int versionCode = 0;
	private Drawable icon;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void prettyPrint() {
		Log.v("ImpresorasInfo", appname + "\t" + pname + "\t" + versionCode);
	}
}
