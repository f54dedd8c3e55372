/*
 * Shows a centred toast of the stored message as soon as it is constructed. The two-argument
 * constructor always uses the long duration, while the three-argument one picks long or short by
 * its flag.
 */
package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public  class ToastSender {

	/**
	 * Read each time a toast is built, so setMensaje changes only toasts sent by later sendToast
	 * or sendToastShort calls.
	 */
	String mensaje;
	Activity actividad;

	public ToastSender(Activity actividad, String mensaje){
	this.mensaje= mensaje;
	this.actividad= actividad;
	sendToast();
		
	}
	
	public ToastSender(Activity actividad, String mensaje, boolean longDuration){
		this.mensaje= mensaje;
		this.actividad= actividad;

		if(longDuration){
			sendToast();
		}else{
			sendToastShort();
		}

	}
	
	
	public void sendToast(){
	    // Needs a non-null actividad; a null one throws here.
	    Context context = actividad.getApplicationContext();
		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(context, mensaje, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	
	/**
	 * Matches sendToast except that it uses LENGTH_SHORT.
	 */
	public void sendToastShort(){
	    Context context = actividad.getApplicationContext();
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, mensaje, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	public void setMensaje(String mensaje){
		this.mensaje = mensaje;
		
	}
	
	
}
