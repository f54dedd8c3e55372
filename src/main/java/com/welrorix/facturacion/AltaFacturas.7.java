package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.utiles.NumberTextWatcher;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AltaFacturas extends Activity {

	public DbAdapter mDbHelper;

	private DecimalFormat formateador;

	private int IDFactura = 0;
	private AdaptadorCajon productos = null;

	// Pagos parciales
	private float montoPagado = 0;
	private float montoPagosSinPagar = 0;
	private boolean borrandoPago = false;
	private boolean editandoMontoPago = false;

	private boolean actualizar = false;
	private Dialog dialog;
	private boolean redondearTotales;

	/**
	 * Opens the dialog for editing the partial payment at list position pos, letting the amount be
	 * set by text or percentage and its issue and due dates be changed.
	 */
	private void abrirDialogoEditarPago(final int pos) {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialogoeditpago);

		// The four lookups read the same item of the partial payments list.
		final float montoPago = (float)((CajonPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getImporte();
		final int idPago = ((CajonPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getIdPago();
		String fcEm = ((CajonPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getFechaEmision();
		String fcVn = ((CajonPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getFechaVencimiento();

		// Se toma el total
		float aux = getTotal();
		// Si hay redondeo se redondea el total
		if (redondearTotales) {
			aux = Math.round(aux);
		}
		// The most this payment can take is the invoice total less every assigned payment, with
		// this payment's own amount added back. Total 100, montoPagado 60 of which this payment is
		// 20, gives 100 - 60 + 20 = 60.
		aux = aux - montoPagado + montoPago;
		if (aux < 0) {
			aux = 0;
		}
		final float total = aux;

		// Starting percentage of that maximum, truncated: 15 of 60 gives 25.
		final int porcPago = ((int)((100 * montoPago)/total));

		final SeekBar skPorc = (SeekBar)dialog.findViewById(R.id.seekPago);
		skPorc.setProgress(porcPago);

		final EditText edTx = (EditText)dialog.findViewById(R.id.editMontoPago);

		final TextView txPorc = (TextView)dialog.findViewById(R.id.porcPago); 

		txPorc.setText(porcPago + "");

		edTx.setText(formateador.format(montoPago));

		edTx.addTextChangedListener(new NumberTextWatcher(edTx, this));
		edTx.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// editandoMontoPago is set while one of the two listeners updates the other, so a
				// programmatic change to the text or the bar does not loop back.
				if(!editandoMontoPago) {
					String textoMonto = s.toString();
					boolean editar = false;

					// Text that is empty or ends in a decimal separator is left alone, so typing
					// "12," is not reformatted mid-entry.
					if (textoMonto.length() != 0 && !textoMonto.endsWith(".") && !textoMonto.endsWith(",")) {

						float monto = 0;
						try {
							monto = formateador.parse(textoMonto).floatValue();
						} catch (ParseException p) {
							p.printStackTrace();
						}

						// Keeps the amount within 0 and the maximum; editar marks that the field
						// text has to be replaced.
						if (monto > total) {
							monto = total;
							String montoDevolver = formateador.format(monto);
							editar = true;
						}

						if (monto < 0) {
							monto=0;
							editar = true;
						}

						editandoMontoPago = true;
						skPorc.setProgress((int)(monto * 100/total));
						txPorc.setText((int)(monto * 100/total) + "");

						if (editar) {
							edTx.setText(monto + "");
							try {
								// A failed cursor move is ignored.
								edTx.setSelection(s.length());
							} catch (IndexOutOfBoundsException e) {

							}
						}
						editandoMontoPago = false;

						// Actualizar el resto de datos
						((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total - monto + montoPagosSinPagar));
						((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado + monto - montoPagosSinPagar));

					}
				}
			}
		});

		skPorc.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (!editandoMontoPago) {
					editandoMontoPago = true;
					if (fromUser) {
						// Percentage back to amount: maximum 60 at 25 gives 15. Only user drags
						// are handled, so setProgress from the text watcher does not rewrite the
						// text.
						float monto = (total * progress)/100;
						edTx.setText(formateador.format(monto));
						txPorc.setText(progress + "");
					}
					editandoMontoPago = false;
				}
			}
		});






		// Stored dates use dd/MM/yyyy. A date that fails to parse stays at the current day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date fechaEmision = new Date();
		Date fecheVencimiento = new Date();

		try {
			fechaEmision = dateFormat.parse(fcEm);
			fecheVencimiento = dateFormat.parse(fcVn);
		} catch (Exception e) {

		}




		// Pulls the changed date back to no later than the due date picker and no earlier than the
		// issue date picker, comparing year, then month, then day.
		DatePicker.OnDateChangedListener listDate = new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker datePicker, int year,
					int monthOfYear, int dayOfMonth) {
				// Comprobar que f. emision sea menor o igual a f. vencimiento
				DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
				int minYear = pkFecha.getYear();
				int minMonth = pkFecha.getMonth();
				int minDay = pkFecha.getDayOfMonth();

				DatePicker pkFecha1 = (DatePicker)findViewById(R.id.fechaVencimiento);
				int maxYear = pkFecha1.getYear();
				int maxMonth = pkFecha1.getMonth();
				int maxDay = pkFecha1.getDayOfMonth();

				if (year > maxYear
						||
						(monthOfYear > maxMonth && year == maxYear)
						||
						(dayOfMonth > maxDay && year == maxYear && monthOfYear == maxMonth)
						) {
					datePicker.updateDate(maxYear, maxMonth, maxDay);
				}

				if (year < minYear
						||
						(monthOfYear < minMonth && year == minYear)
						||
						(dayOfMonth < minDay && year == minYear && monthOfYear == minMonth)
						) {
					datePicker.updateDate(minYear, minMonth, minDay);
				}
			}
		};

		((DatePicker)dialog.findViewById(R.id.fechaEmision)).init(fechaEmision.getYear()+1900,fechaEmision.getMonth(),fechaEmision.getDate(),listDate);
		((DatePicker)dialog.findViewById(R.id.fechaVencimiento)).init(fecheVencimiento.getYear()+1900,fecheVencimiento.getMonth(),fecheVencimiento.getDate(), listDate);

		// Mode 0 is private. The currency defaults to "EUR".
		SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios",0);
		TextView txt = (TextView)dialog.findViewById(R.id.textDivisa);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");

		((Button)dialog.findViewById(R.id.botonCancelar)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		// A payment with idPago 0 is only changed in memory. Any other is written to the database
		// after a confirmation.
		if (idPago == 0) {
			((Button)dialog.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String textoMonto = edTx.getText().toString();

					if (textoMonto.length()==0) {
						textoMonto = "0";
					}

					float monto = 0;
					try {
						monto = formateador.parse(textoMonto).floatValue();
					} catch (ParseException p) {
						p.printStackTrace();
					}

					// Only the upper limit is applied on accept.
					if (monto >= total) {
						monto = total;
					}
					DatePicker pickEm = (DatePicker)dialog.findViewById(R.id.fechaEmision);
					// DatePicker months start at 0, hence the +1. No zero padding is added.
					String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();
					DatePicker pickVencim = (DatePicker)dialog.findViewById(R.id.fechaVencimiento);
					String fechaVenc = pickVencim.getDayOfMonth() + "/" + (pickVencim.getMonth() + 1) + "/" + pickVencim.getYear();

					CajonPagoParcial cajon = ((CajonPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos));
					// Running totals move by the difference between the old and new amount.
					// montoPagosSinPagar counts only payments not marked paid.
					montoPagado -= cajon.getImporte();
					montoPagado += monto;

					if (!cajon.isPagada()) {
						montoPagosSinPagar -= cajon.getImporte();
						montoPagosSinPagar += monto;
					}

					cajon.setFechaEmision(fechaEm);
					cajon.setFechaVencimiento(fechaVenc);
					cajon.setImporte(monto);

					((AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter()).notifyDataSetChanged();
					actualizarTotales(0);
					actualizarTotalesPagos();
					dialog.dismiss();
				}
			});
		} else {
			((Button)dialog.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The edit dialog is dismissed first, but its pickers are still read in the
					// confirmation handler.
					dialog.dismiss();
					AlertDialog.Builder build = new AlertDialog.Builder(AltaFacturas.this);
					build.setMessage(getString(R.string.mensaje_editar_pago))
					.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialogo, int id) {
							String textoMonto = edTx.getText().toString();

							if (textoMonto.length()==0) {
								textoMonto = "0";
							}
							
							float monto = 0;
							try {
								monto = formateador.parse(textoMonto).floatValue();
							} catch (ParseException p) {
								p.printStackTrace();
							}

							if (monto >= total) {
								monto = total;
							}
							DatePicker pickEm = (DatePicker)dialog.findViewById(R.id.fechaEmision);
							String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();
							DatePicker pickVencim = (DatePicker)dialog.findViewById(R.id.fechaVencimiento);
							String fechaVenc = pickVencim.getDayOfMonth() + "/" + (pickVencim.getMonth() + 1) + "/" + pickVencim.getYear();

							mDbHelper.updatePagosParciales(monto, fechaEm, fechaVenc, idPago);
							dialogo.dismiss();

							CajonPagoParcial cajon = ((CajonPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos));
							cajon.setImporte(monto);
							actualizarTotalesPagos();

							// borrandoPago is set only around the generate click, so that handler
							// sees it during this reload alone.
							borrandoPago = true;
							actualizar = true;
							((ToggleButton)findViewById(R.id.togglePagadoParcial)).setChecked(false);
							((ImageView)findViewById(R.id.imagenGenerar)).performClick();
							borrandoPago = false;

							// Recargar el formulario
							ListaExpandible listaProd = (ListaExpandible)findViewById(R.id.listaProductos);
							// Clearing the product adapter and productos lets cargarFormulario
							// rebuild the list from scratch.
							productos = null;
							listaProd.setAdapter(null);
							cargarFormulario();

							// The invoice is marked paid only when this payment takes the whole
							// maximum, which the clamp above makes an exact match.
							if (monto == total) {
								mDbHelper.actualizaPagada(IDFactura, 1, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
							} else {
								mDbHelper.actualizaPagada(IDFactura, 0, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
							}
							actualizarTotalesPagos();
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogo, int id) {
							dialogo.cancel();
						}
					});
					build.create().show();
				}
			});
		}
		dialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
