/*
 * Posts a system notification whose title and text come from the fields set through the
 * constructors or setters. sendNotification takes actividad or else context, wraps an empty intent
 * in a PendingIntent, and posts the built notification under this instance's id.
 */
package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welrorix.facturacion.R;

import java.util.Random;

public class NotificationSender {

	
	Activity actividad;
	String mensaje;
	String titulo;
	Context context;
	
	/**
	 * Shared by all instances; each new instance draws its notification id from it once.
	 */
	private static Random randomObj = new Random();

	private static int count = 0;
	/**
	 * Fixed for the life of the instance, so calling sendNotification again on the same object
	 * replaces its earlier notification, while separate instances normally post separate ones.
	 */
	private int NOTIFY_ME_ID = randomObj.nextInt();

	public NotificationSender() {

	}

	public NotificationSender(Activity actividad, String titulo) {
		this.actividad = actividad;
		this.titulo = titulo;		
	}
	
	public NotificationSender(Activity actividad, String titulo, String mensaje) {
		this.actividad = actividad;
		this.mensaje = mensaje;
		this.titulo = titulo;		
	}
	
	public NotificationSender(Context actividad, String titulo, String mensaje) {
		this.context = actividad;
		this.mensaje = mensaje;
		this.titulo = titulo;		
	}

	public void sendNotification() {
		// The Context constructor leaves actividad null and keeps its context instead.
		Context ctx = actividad != null ? actividad : context;
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(), 0);

		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// The channel id passed here is the app name string, so on platform versions that use
		// notification channels a channel with that id has to exist for the notification to be
		// shown.
		Notification.Builder notif = new Notification.Builder(ctx,ctx.getString(R.string.app_name));
		
		// Auto-cancel is off, so tapping the notification does not remove it.
		notif.setContentTitle(titulo)
				.setContentText(mensaje)
				.setSmallIcon(R.drawable.icon)
				.setAutoCancel(false)
				.setContentIntent(contentIntent);
				
		notificationManager.notify(NOTIFY_ME_ID, notif.build());
	}
	
	public Activity getActividad() {
		return actividad;
	}

	public void setActividad(Activity actividad) {
		this.actividad = actividad;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public static void setCount(int count) {
		NotificationSender.count = count;
	}

	public static int getCount() {
		return count;
	}

}
