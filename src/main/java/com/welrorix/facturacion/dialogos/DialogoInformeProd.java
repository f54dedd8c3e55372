/*
 * Builds a product sales report inside a title-less dialog with a transparent background. The
 * constructor first shows a chooser with two entries. Entry 0 shows the total quantity sold in a
 * date range. Entry 1 shows up to five client rows whose sale date falls in that range. The range
 * fields desde and hasta are shared by both reports. They are changed by the date-picker buttons,
 * and loadInfClients also adjusts them, so each change redraws the report that is showing. The
 * database adapter is opened here and stays open for the whole dialog.
 */
package com.welrorix.facturacion.dialogos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.utiles.Utiles;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DialogoInformeProd {
	private final Dialog dialog;
	private final View layout;
	/**
	 * Start as the current moment (hasta) and thirty days earlier (desde). Each picker replaces
	 * one of them with the chosen day at the current clock time.
	 */
	private Date hasta, desde;
	private Activity ctx;
	private int idProd = 0;
	private DbAdapter dbAdapter;
	
	public DialogoInformeProd(Activity ctx, int idProd, String nombreProd) {
		dbAdapter = new DbAdapter(ctx);
		dbAdapter.open();
		this.ctx = ctx;
		this.idProd = idProd;
		dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		layout = ctx.getLayoutInflater().inflate(R.layout.dialog_informe_prod, null);
		dialog.setContentView(layout);
		((TextView)layout.findViewById(R.id.prodinf_txName)).setText(nombreProd);

		// Only the day changes, so desde keeps the same time of day as hasta.
		Calendar cal = Calendar.getInstance();
		hasta = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, -30);
		desde = cal.getTime();
		// The report dialog is not shown yet. Only choosing an item leads to dialog.show(), so
		// cancelling the chooser leaves nothing on screen.
		new AlertDialog.Builder(ctx).setItems(new CharSequence[] {ctx.getString(R.string.ventas_prod), ctx.getString(R.string.ventas_prod_cli)}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					informeCantVenta();
					break;
				case 1:
					informeComprasClientes();
					break;
				}
			}
		}).create().show();
	}
	
	/**
	 * The quantity is loaded once before the buttons are wired. Each date the user picks later
	 * reloads it.
	 */
	private void informeCantVenta() {
		((TextView)layout.findViewById(R.id.prodinf_txTipo)).setText(R.string.ventas_prod);
		loadCantProd();
		layout.findViewById(R.id.prodinf_btDesde).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Date.getYear counts from 1900, so 1900 is added. Date and the picker both use
				// zero-based months.
				new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(year, monthOfYear, dayOfMonth);
						desde = cal.getTime();
						loadCantProd();
					}
				}, desde.getYear()+1900, desde.getMonth(), desde.getDate()).show();
			}
		});
		layout.findViewById(R.id.prodinf_btHasta).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(year, monthOfYear, dayOfMonth);
						hasta = cal.getTime();
						loadCantProd();
					}
				}, hasta.getYear()+1900, hasta.getMonth(), hasta.getDate()).show();
			}
		});
		dialog.show();
	}
	
	/**
	 * Refreshes the range labels, then shows the total that getVentaProd returns for the product
	 * and range, using the configured decimal format.
	 */
	private void loadCantProd() {
		updateDates();
		float cant = dbAdapter.getVentaProd(idProd, desde, hasta);
		DecimalFormat decFormat = ConfiguracionFactura.getDecimalFormatter(ctx);
		((TextView)layout.findViewById(R.id.prodinf_txCant)).setText(decFormat.format(cant));
	}
	
	private void updateDates() {
		((TextView)layout.findViewById(R.id.prodinf_txHasta)).setText(Utiles.getDateFormatShow().format(hasta));
		((TextView)layout.findViewById(R.id.prodinf_txDesde)).setText(Utiles.getDateFormatShow().format(desde));
	}
	
	/**
	 * Swaps the quantity panel for the client list. These listeners take the place of any set for
	 * the other report, so date changes reload the client list.
	 */
	private void informeComprasClientes() {
		((TextView)layout.findViewById(R.id.prodinf_txTipo)).setText(R.string.ventas_prod_cli);
		layout.findViewById(R.id.prodinf_layCant).setVisibility(View.GONE);
		layout.findViewById(R.id.prodinf_scrollClients).setVisibility(View.VISIBLE);
		
		layout.findViewById(R.id.prodinf_btDesde).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(year, monthOfYear, dayOfMonth);
						desde = cal.getTime();
						loadInfClients();
					}
				}, desde.getYear()+1900, desde.getMonth(), desde.getDate()).show();
			}
		});
		layout.findViewById(R.id.prodinf_btHasta).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.set(year, monthOfYear, dayOfMonth);
						hasta = cal.getTime();
						loadInfClients();
					}
				}, hasta.getYear()+1900, hasta.getMonth(), hasta.getDate()).show();
			}
		});
		loadInfClients();
		dialog.show();
	}
	
	/**
	 * The cursor is not filtered by date. The range test is applied here, row by row, on the sale
	 * date text in column 3.
	 */
	private void loadInfClients() {
		updateDates();
		Cursor c = dbAdapter.getVentaProdClient(idProd);
		LayoutInflater inflater = ctx.getLayoutInflater();
		LinearLayout lista = (LinearLayout) layout.findViewById(R.id.prodinf_layClients);
		DecimalFormat decFormat = ConfiguracionFactura.getDecimalFormatter(ctx);
		
		// Clears rows from earlier loads so a date change does not pile up lists.
		lista.removeAllViews();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Widens the range to whole days by changing the shared fields in place: desde starts at
		// 00:00 and hasta ends at 23:59. Seconds are kept from the original time.
		desde.setHours(0);
		desde.setMinutes(0);
		hasta.setHours(23);
		hasta.setMinutes(59);
		// Rows outside the range do not count toward the limit. Once five rows are added, the loop
		// stops even if more cursor rows remain.
		int limit = 5, cant = 0;
		if(c.moveToFirst()) {
			// The preference chooses whether column 1 or column 0 is shown as the client name.
			boolean nombreComercial = ConfiguracionFactura.VerNombreComercial(ctx, "PreferenciasFactura");
			do {
				Date fecha;
				try {
					fecha = dateFormat.parse(c.getString(3));
					// Placing the sale at noon makes a sale dated on the first or last day of the
					// range pass both strict checks. For example, a sale on the same day as desde
					// gets noon, which is after 00:00 that day.
					fecha.setHours(12);
					if(fecha.after(desde) && fecha.before(hasta)) {
						View layout = inflater.inflate(R.layout.item_layout_text_number, null);
						((TextView)layout.findViewById(R.id.itemtext_tx1)).setText(nombreComercial?c.getString(1):c.getString(0));
						((TextView)layout.findViewById(R.id.itemtext_tx2)).setText("("+ctx.getString(R.string.cant_short)+": "+decFormat.format(c.getFloat(2))+")");
						lista.addView(layout);
						cant++;
					}
				} catch (ParseException e) {
					// A date that cannot be parsed only skips that row. The loop continues.
					e.printStackTrace();
				}
			} while(cant < limit && c.moveToNext());
		}
		c.close();
		// An empty list gets one placeholder row with the "no sales" text.
		if(lista.getChildCount() == 0) {
			View layout = inflater.inflate(R.layout.item_layout_text_number, null);
			((TextView)layout.findViewById(R.id.itemtext_tx1)).setText("");
			((TextView)layout.findViewById(R.id.itemtext_tx2)).setText(R.string.prod_venta_vacio);
			lista.addView(layout);
		}
	}
}
