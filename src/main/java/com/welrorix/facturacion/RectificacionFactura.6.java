package com.welrorix.facturacion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;
import com.welrorix.facturacion.utiles.Utiles;
import java.util.Date;

/**
 * Activity where invoice and payment dates are edited through one shared date-picker dialog
 * layout. The dialogs keep this order: invoice emission <= invoice due date, invoice emission <=
 * payment emission <= payment due date <= invoice due date.
 */
public class RectificacionFactura extends Activity {
	private String archivoPreferencias;
	/**
	 * Each dialog opening replaces this field. The listeners read the field rather than a local
	 * copy, so they always act on the most recently opened dialog.
	 */
	private Dialog dialog;

	//Dialogo cuando se selecciona la fecha de vencimiento en la seccion de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaVen(){
		// Due-date dialog for the invoice. Its picker cannot go before the on-screen emission
		// date. requestWindowFeature has to run before setContentView, or Android rejects the
		// feature request.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_vencimiento);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
		// The dialog picker starts as a copy of the on-screen picker. DatePicker months are
		// 0-based (0 = January).
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		final DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		// Read once when the dialog opens, so changing the preference while the dialog is open has
		// no effect. This uses archivoPreferencias, not the "PreferenciasUsuarios" file that holds
		// the date format.
		final boolean showDays = ConfiguracionFactura.showVencimiento(this,archivoPreferencias);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha anterior a emision.
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
	    		int minYear = pkFecha.getYear();
	    		int minMonth = pkFecha.getMonth();
	    		int minDay = pkFecha.getDayOfMonth();
	    		
	    		// Compares year, then month within the same year, then day within the same year
	    		// and month. Any earlier date is pulled up to the emission date.
	    		if(year<minYear || (monthOfYear<minMonth && year==minYear) || (dayOfMonth<minDay && year==minYear && monthOfYear==minMonth)){
	    			datePicker.updateDate(minYear, minMonth, minDay);
	    		}
	    		
	    		// The deprecated Date constructor takes year-1900 and a 0-based month, and the
	    		// getters undo that. Months are then shifted to 1-based: picker month 0 is passed
	    		// as 1, month 11 as 12.
	    		if(showDays){
	    			//Mostramos la diferencia de dias
	    			Date inicial = new Date(minYear-1900,minMonth,minDay);
					Date finall = new Date(year-1900,monthOfYear,dayOfMonth);
					int yearvenc = finall.getYear()+1900;
					int monthvenc = finall.getMonth()+1;
					int dayOfMonthvenc = finall. getDate();
					int yearemision = inicial.getYear()+1900;
					int monthemision = inicial.getMonth()+1;
					int dayOfMonthemision = inicial.getDate();
					// The due date is passed first and the emission date second.
					String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
					TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
					txDias.setText(getString(R.string.txdias,diferencia));
	    		}				
			}
		});
		// onDateChanged fires only when the date changes, so the count for the starting date is
		// computed here. The subtitle is made visible only in this branch.
		if(showDays){	
			dialog.findViewById(R.id.txSubtitulo).setVisibility(View.VISIBLE);
			DatePicker fechaEm = (DatePicker)findViewById(R.id.fechaEmision);
			Date inicial = new Date(fechaEm.getYear()-1900,fechaEm.getMonth(),fechaEm.getDayOfMonth());
			Date finall = new Date(pkFecha1.getYear()-1900,pkFecha1.getMonth(),pkFecha1.getDayOfMonth());
			int yearvenc = finall.getYear()+1900;
			int monthvenc = finall.getMonth()+1;
			int dayOfMonthvenc = finall. getDate();
			int yearemision = inicial.getYear()+1900;
			int monthemision = inicial.getMonth()+1;
			int dayOfMonthemision = inicial.getDate();
			String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
			TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
			txDias.setText(getString(R.string.txdias,diferencia));
		}
		
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		// Only Aceptar copies the dialog date to the screen. Cancelar leaves the on-screen picker
		// and label unchanged.
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos la factura con la fecha seleccionada en el dialogo
	    		actualizarFechaVencimiento(year, month, dayOfMonth);

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}
		
	//Metodo para actualizar con la fecha seleccionada
	private void actualizarFechaVencimiento(int y,int m, int d){
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
		pkFecha.updateDate(y, m, d);
		// A missing "formatofecha" value counts as day-first.
		SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
		String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
		
		// Both the Spanish and English month-first spellings give month-first output. Any other
		// value gives day-first. The separator is always "-" and there is no zero padding. For
		// example, month index 2 and day 5 show "3-5-year" or "5-3-year".
		if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
			((TextView) findViewById(R.id.tFechaVencimiento)).setText((m+1)+"-"+d+"-"+y);
    	}else{
    		((TextView) findViewById(R.id.tFechaVencimiento)).setText(d+"-"+(m+1)+"-"+y);
    	}
		// Runs after both the picker and the label hold the new date.
		actualizarVencDias();		
	}
	
	//Dialogo cuando se selecciona la fecha de emision en la seccion de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaEm(){
		// Emission-date dialog for the invoice. Its picker cannot go past the on-screen due date.
		// Unlike the due-date dialog, it shows no day count.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_emision);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha posterior a vencimiento.
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
	    		int maxYear = pkFecha.getYear();
	    		int maxMonth = pkFecha.getMonth();
	    		int maxDay = pkFecha.getDayOfMonth();
	    		
	    		// Mirror of the due-date check: any later date is pulled back to the due date.
	    		if(year>maxYear || (monthOfYear>maxMonth && year==maxYear) || (dayOfMonth>maxDay && year==maxYear && monthOfYear==maxMonth)){
	    			datePicker.updateDate(maxYear, maxMonth, maxDay);
	    		}
			}
		});
				
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos la factura con la fecha seleccionada en el dialogo
				actualizarFechaEmision(year, month, dayOfMonth);
	    		

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}
		
	//Metodo para actualizar con la fecha seleccionada
	private void actualizarFechaEmision(int y, int m, int d){
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
		pkFecha.updateDate(y, m, d);
		SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
		String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
		if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
			((TextView) findViewById(R.id.tFechaEmision)).setText((m+1)+"-"+d+"-"+y);
    	}else{
    		((TextView) findViewById(R.id.tFechaEmision)).setText(d+"-"+(m+1)+"-"+y);
    	}
		// Runs after both the picker and the label hold the new date.
		actualizarVencDias();
	}
	
//////////////////////FECHAS DE PAGO///////////////////////
	
	//Dialogo cuando se selecciona la fecha de vencimiento en la seccion del pago de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaVenPago(){
		// Due-date dialog for the payment. Its picker is bounded below by the payment emission
		// date and above by the invoice due date.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_vencimiento);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimientoPago);
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		final DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		final boolean showDays = ConfiguracionFactura.showVencimiento(this,archivoPreferencias);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha anterior a la emision del pago
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmisionPago);
	    		int minYear = pkFecha.getYear();
	    		int minMonth = pkFecha.getMonth();
	    		int minDay = pkFecha.getDayOfMonth();
	    		
	    		//Actualizamos para que no se pueda seleccionar una fecha posterior a vencimiento.
	    		DatePicker pkFecha2 = (DatePicker)findViewById(R.id.fechaVencimiento);
	    		int maxYear = pkFecha2.getYear();
	    		int maxMonth = pkFecha2.getMonth();
	    		int maxDay = pkFecha2.getDayOfMonth();
	    		
	    		// The upper clamp runs first and the lower clamp last. If the payment emission
	    		// date is later than the invoice due date, the result is the emission date.
	    		if(year>maxYear || (monthOfYear>maxMonth && year==maxYear) || (dayOfMonth>maxDay && year==maxYear && monthOfYear==maxMonth)){
	    			datePicker.updateDate(maxYear, maxMonth, maxDay);
	    		}
	    		
	    		if(year<minYear || (monthOfYear<minMonth && year==minYear) || (dayOfMonth<minDay && year==minYear && monthOfYear==minMonth)){
	    			datePicker.updateDate(minYear, minMonth, minDay);
	    		}
	    		
	    		// Same conversion as the invoice due-date dialog, with the payment emission date
	    		// as the starting point.
	    		if(showDays){
	    			//Mostramos la diferencia de dias
	    			Date inicial = new Date(minYear-1900,minMonth,minDay);
					Date finall = new Date(year-1900,monthOfYear,dayOfMonth);
					int yearvenc = finall.getYear()+1900;
					int monthvenc = finall.getMonth()+1;
					int dayOfMonthvenc = finall. getDate();
					int yearemision = inicial.getYear()+1900;
					int monthemision = inicial.getMonth()+1;
					int dayOfMonthemision = inicial.getDate();
					String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
					TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
					txDias.setText(getString(R.string.txdias,diferencia));
	    		}	
			}
		});
		// Initial day count for the starting date, measured from the payment emission date.
		if(showDays){
			//Mostramos la diferencia de dias
			dialog.findViewById(R.id.txSubtitulo).setVisibility(View.VISIBLE);
			DatePicker fechaEm = (DatePicker)findViewById(R.id.fechaEmisionPago);
			Date inicial = new Date(fechaEm.getYear()-1900,fechaEm.getMonth(),fechaEm.getDayOfMonth());
			Date finall = new Date(pkFecha1.getYear()-1900,pkFecha1.getMonth(),pkFecha1.getDayOfMonth());
			int yearvenc = finall.getYear()+1900;
			int monthvenc = finall.getMonth()+1;
			int dayOfMonthvenc = finall. getDate();
			int yearemision = inicial.getYear()+1900;
			int monthemision = inicial.getMonth()+1;
			int dayOfMonthemision = inicial.getDate();
			String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
			TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
			txDias.setText(getString(R.string.txdias,diferencia));
		}
		
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos el pago con la fecha seleccionada en el dialogo
				pkFecha = (DatePicker)findViewById(R.id.fechaVencimientoPago);
				pkFecha.updateDate(year, month, dayOfMonth);
				((TextView) findViewById(R.id.tFechaVencimientoPago)).setText(dayOfMonth+"-"+(month+1)+"-"+year);
				SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
				String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
				if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
					((TextView) findViewById(R.id.tFechaVencimientoPago)).setText((month+1)+"-"+dayOfMonth+"-"+year);
				}

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}
	
	//Dialogo cuando se selecciona la fecha de emision en la seccion del pago de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaEmPago(){
		// Emission-date dialog for the payment. Its picker is bounded below by the invoice
		// emission date and above by the payment due date.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_emision);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmisionPago);
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha anterior a emision.
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
	    		int minYear = pkFecha.getYear();
	    		int minMonth = pkFecha.getMonth();
	    		int minDay = pkFecha.getDayOfMonth();
	    		
	    		//Actualizamos para que no se pueda seleccionar una fecha posterior a vencimiento de pago.
	    		DatePicker pkFecha1 = (DatePicker)findViewById(R.id.fechaVencimientoPago);
	    		int maxYear = pkFecha1.getYear();
	    		int maxMonth = pkFecha1.getMonth();
	    		int maxDay = pkFecha1.getDayOfMonth();
	    		
	    		// The upper clamp runs before the lower clamp. If the invoice emission date is
	    		// later than the payment due date, the lower bound wins.
	    		if(year>maxYear || (monthOfYear>maxMonth && year==maxYear) || (dayOfMonth>maxDay && year==maxYear && monthOfYear==maxMonth)){
	    			datePicker.updateDate(maxYear, maxMonth, maxDay);
	    		}
	    		
	    		if(year<minYear || (monthOfYear<minMonth && year==minYear) || (dayOfMonth<minDay && year==minYear && monthOfYear==minMonth)){
	    			datePicker.updateDate(minYear, minMonth, minDay);
	    		}
			}
		});
				
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos el pago con la fecha seleccionada en el dialogo
				pkFecha = (DatePicker)findViewById(R.id.fechaEmisionPago);
				pkFecha.updateDate(year, month, dayOfMonth);
				((TextView) findViewById(R.id.tFechaEmisionPago)).setText(dayOfMonth+"-"+(month+1)+"-"+year);
				SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
				String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
				if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
					((TextView) findViewById(R.id.tFechaEmisionPago)).setText((month+1)+"-"+dayOfMonth+"-"+year);
				}

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}
}
