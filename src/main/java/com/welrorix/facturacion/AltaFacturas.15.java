package com.welrorix.facturacion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.utiles.GestorPdf;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class AltaFacturas extends Activity {

	Activity actividad;
	boolean TipoDeCalculo0;
	
	private String archivoPreferencias;
	private DecimalFormat formateador;

	public DbAdapter mDbHelper;
	
	private int nroFactura = 0;
	private int nroPresupuesto = 0;
	private int IDFactura = 0;
	private float subtotal = 0, retencion = 0, descuento = 0, Recargo_TOT1;
	private float Recargo_TOT2, Recargo_TOT3, porcRet;
	private String ruta = null;
	private boolean numeracionseparada;
	private CheckBox mcbPagada = null, mcbEnviada;
	private boolean borrandoPago = false;

	private ArrayList<Item> modificaciones = null;

	private GestorPdf pdf = null; 
	
	// variable para manegar y saber si se elige una factura inicial o de otro tipo.
	private boolean radfacInicial = false;
	
	boolean iva1Cambiado, iva2Cambiado, iva3Cambiado, equi1Cambiado, equi2Cambiado, equi3Cambiado;

	private int tipoDocumento;
	private boolean mostrarPrecio;

	/**
	 * Saves the invoice being edited. The main pdf is generated first. Its callback stores the
	 * items and then, on a background thread, updates the Facturas row and regenerates the partial
	 * payment pdfs. Finally, on the UI thread, it closes the dialog, queues every pdf and runs
	 * onFinished. onFinished therefore only runs after all database writes have been issued.
	 */
	private void modificarFactura(final Runnable onFinished){

		actualizarTotales(0);

		// The dialog is indeterminate and not cancelable, so the user cannot leave it while
		// saving. It is only dismissed by the last UI runnable.
		final ProgressDialog pDialog = ProgressDialog.show(
				actividad, null, getString(R.string.espere), true, false);

		// Se genera primero el pdf; al terminar se guardan los cambios de la
		// factura y de sus pagos parciales en un hilo aparte.
		Runnable generarYGuardar = new Runnable() {
			public void run() {

				// Holds the main pdf path first, followed by each partial pdf path in the order
				// generated. All of them are queued together at the end.
				final ArrayList<String> rutas = new ArrayList<String>();
				rutas.add(ruta);
				almacenarArticulos();
				actualizarEnviada();

				new Thread(new Runnable() {
					@Override
					public void run() {
						/* operacion fuera de UI */
						if (abrirBaseDatos()) {
							ContentValues registro = new ContentValues();
							// se guarda el inverso de mostrarPrecio
							registro.put("OcultarPrecios", mostrarPrecio ? 0 : 1);

							Spinner spinner = (Spinner) findViewById(R.id.spinnerCliente);
							SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinner.getAdapter();
							Cursor c = adapt.getCursor();
							int pos = spinner.getSelectedItemPosition();
							// With no client row at the selected position, Cliente is left out of
							// the update, so the stored client is kept.
							if (c.moveToPosition(pos)) {
								registro.put("Cliente", c.getInt(0));
							} else {
								Toast.makeText(actividad, getString(R.string.txerrmsg6), Toast.LENGTH_SHORT).show();
							}

							RadioButton radFac = (RadioButton) findViewById(R.id.radioFactura);
							// tipoDocumento 1 always stores Tipo 3, whatever the radio buttons
							// say. Otherwise factura is 1, presupuesto is 2 and any other choice
							// is 4.
							if(tipoDocumento == 1){
								registro.put("Tipo", 3);
								registro.put("ProdsRecibidos", ((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked() ? 1 : 0);
							} else {
								if(radFac.isChecked())
									registro.put("Tipo", 1);
								else if(((RadioButton) findViewById(R.id.radioPresupuesto)).isChecked())
									registro.put("Tipo", 2);
								else
									registro.put("Tipo", 4);
							}

							CheckBox ckRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
							CheckBox ckEq = (CheckBox) findViewById(R.id.checkBoxEquiv);

							getSharedPreferences(archivoPreferencias, MODE_PRIVATE);
							LeerCajonesParaRecalcularTotales();

							iva1Cambiado = iva2Cambiado = iva3Cambiado = equi1Cambiado = equi2Cambiado = equi3Cambiado = false;
							MostrarBasesImponibles();

							if (ckRet.isChecked())
								registro.put("Retencion", retencion);
							else
								registro.put("Retencion", 0);
							// Stores the sum of the three surcharges, for example 1.4 + 2.6 + 0.5
							// = 4.5.
							if (ckEq.isChecked())
								registro.put("Equivalencia", Recargo_TOT1 + Recargo_TOT2 + Recargo_TOT3);
							else
								registro.put("Equivalencia", 0);
							registro.put("Descripcion",((EditText) findViewById(R.id.editDescripcion)).getText().toString());
							registro.put("Descuento", descuento);

							TextView edDesc = (TextView) findViewById(R.id.editDescuento);
							float porcdescuentofac = 0;
							try {
								porcdescuentofac = formateador.parse(edDesc.getText().toString()).floatValue();
							} catch (ParseException e) {}
							registro.put("PorcDescTot", porcdescuentofac);
							registro.put("PorcRet", porcRet);
							registro.put("PorcRec", 0);
							DatePicker dpEm = (DatePicker) findViewById(R.id.fechaEmision);
							// DatePicker months start at 0, hence the +1. Day 5 with month index 2
							// is stored as "5/3/<year>", without zero padding.
							String feModificacion = dpEm.getDayOfMonth() + "/"+ (dpEm.getMonth() + 1) + "/" + dpEm.getYear();
							//Verificar si se guarda directamente en el historico o es una factura reciente
							if(mDbHelper.isGoingToHistory(feModificacion, GestionUsuarios.getIdUsuario(actividad)))
								registro.put("Historico", 1);
							else
								registro.put("Historico", 0);
							DatePicker dpVe = (DatePicker) findViewById(R.id.fechaVencimiento);
							String feVen = dpVe.getDayOfMonth() + "/" + (dpVe.getMonth() + 1) + "/"+ dpVe.getYear();
							registro.put("Fecha", feModificacion);
							registro.put("FechaVencimiento",feVen);
							registro.put("Total", subtotal);
							TextView edTx = (TextView) findViewById(R.id.editComentario);
							if (edTx.getText().toString().length() > 299)
								edTx.setText(edTx.getText().toString().substring(0, 298));
							registro.put("Comentario", edTx.getText().toString());
							registro.put("Pdf", ruta);
							registro.put("Idusuario",GestionUsuarios.getIdUsuario(actividad));

							TextView tvUltimo = (TextView) findViewById(R.id.textMontoPorPagar);
							// Only the exact text "0" counts as nothing left to pay. Any other
							// text leaves the invoice unpaid unless the checkbox is ticked.
							if (!tvUltimo.getText().toString().equals("0") && !mcbPagada.isChecked())
								registro.put("Pagada", 0);
							else
								registro.put("Pagada", 1);
							if(mcbEnviada.isChecked())
								registro.put("Enviado", 1);
							else
								registro.put("Enviado", 0);
							SharedPreferences preferencias = getSharedPreferences(archivoPreferencias, MODE_PRIVATE);

							boolean controlarnum = preferencias.getBoolean("controlarNumeracion", false);
							// With controlled numbering the typed number is used, and an empty
							// field becomes 1. Presupuestos store it in Numeropre and everything
							// else in Numero, with the other column set to 0.
							if (controlarnum) {
								String sNum = ((EditText) findViewById(R.id.editNumero)).getText().toString();
								if (sNum.length() == 0)
									sNum = "1";
								RadioButton radpres = (RadioButton) findViewById(R.id.radioPresupuesto);
								if (radpres.isChecked()) {
									registro.put("Numeropre", Integer.valueOf(sNum));
									registro.put("Numero", 0);
								} else {
									registro.put("Numeropre", 0);
									registro.put("Numero", Integer.valueOf(sNum));
								}
							} else {
								numeracionseparada = preferencias.getBoolean("numSeparada", false);
								if (numeracionseparada) {
									// Initial invoices keep their number, and presupuestos are not
									// renumbered here.
									if(radFac.isChecked() && radfacInicial) {
										// es una factura inicial, se respeta su numero
									} else {
										if (radFac.isChecked()) {
											if(!radfacInicial) {
												SharedPreferences.Editor editor = preferencias.edit();
												// Takes the next invoice number from the counter and
												// advances it. commit writes synchronously, so the
												// counter is persisted before the row update below.
												// SQLite matches column names case-insensitively, so
												// "numero" and "numeropre" are the same columns as
												// Numero and Numeropre.
												nroFactura = preferencias.getInt("numFacInicial", 1);
												editor.putInt("numFacInicial", nroFactura + 1);
												editor.commit();
												registro.put("numero", nroFactura);
												registro.put("numeropre", "0");
											}
										}
									}
								} else { // SIN NUMERACION SEPARADA
									if(radFac.isChecked() && !radfacInicial) {
										// Without separate numbering, a number is only assigned to
										// an invoice that came from a presupuesto. One that
										// already has a number reuses it; otherwise a new number
										// is taken from the counter.
										if(nroPresupuesto != 0) {
											if(nroFactura != 0) {
												registro.put("numero", nroFactura);
												registro.put("numeropre", "0");
											} else {
												SharedPreferences.Editor editor = preferencias.edit();
												nroFactura = preferencias.getInt("numFacInicial", 1);
												editor.putInt("numFacInicial", nroFactura + 1);
												editor.commit();
												registro.put("numero", nroFactura);
												registro.put("numeropre", "0");
											}
										}
									}
								}
							}
							if (TipoDeCalculo0)
								registro.put("TipoCalculo", 0);
							else
								registro.put("TipoCalculo", 1);
							//Se guarda el estado del regimen especial de retencion
							registro.put("RegimenEspecial1", ((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).isChecked()?1:0);


							Spinner spVendedor = (Spinner) findViewById(R.id.spVendedor);
							SimpleCursorAdapter adapt2 = (SimpleCursorAdapter) spVendedor.getAdapter();
							Cursor c2 = adapt2.getCursor();
							pos = spVendedor.getSelectedItemPosition();
							// Column 0 is the seller id and column 2 the commission percentage. No
							// selection stores 0 for both.
							if (c2.moveToPosition(pos)) {
								registro.put("Vendedor", c2.getInt(0));
								registro.put("porcentajecomision", c2.getInt(2));
							} else { // sin vendedor
								registro.put("Vendedor", 0);
								registro.put("porcentajecomision", 0);
							}
				
							// Restricted to the current user. A missing idUsuario preference falls
							// back to 0.
							mDbHelper.getmDb().update("Facturas", registro,"id=" + IDFactura + " AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0), null);
							// se recupera la factura ya guardada para generar los pdf de los pagos parciales

							Cursor cFac = mDbHelper
									    .getmDb()
									    .rawQuery(
									        "SELECT id, Fecha, FechaVencimiento FROM Facturas WHERE id="
									                + IDFactura + " AND Idusuario="
									                + getSharedPreferences(
									                        "PreferenciasUsuarios", 0)
									                        .getInt("idUsuario", 0),
									        null);

							cFac.moveToFirst();
							final int idFac = cFac.getInt(0);
							
							SharedPreferences pref = getSharedPreferences(archivoPreferencias, MODE_PRIVATE);
							boolean facturaEnviada = true;

							final AdaptadorPagoParcial adapPago = (AdaptadorPagoParcial)((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
							if(adapPago != null && adapPago.getCount() > 0){
								float pagado = 0;
								// Stored payments are walked in idPago order, so position + 1 is
								// the payment number and pagado is the sum of the earlier
								// payments. For amounts 100 and 50, the second pdf gets payment
								// number 2 with 100 already paid.
								Cursor curPagos = mDbHelper.getmDb().rawQuery("SELECT * FROM PagosParciales WHERE idFactura=" + idFac + " ORDER BY idPago ASC", null);
								if(curPagos.moveToFirst()) {
									ContentValues registroPago = new ContentValues();
									do { // borra el pdf anterior de cada pago ya guardado
										pdf.configurarParcial(curPagos.getFloat(2), pagado, curPagos.getPosition() + 1);
										pdf.setFecha(curPagos.getString(3));
										pdf.setFechaVen(curPagos.getString(4));
										File archivo = new File(curPagos.getString(5));
										// The old pdf is removed before regenerating it. The
										// result of delete is not checked.
										archivo.delete();
										// regenera el pdf parcial
										String rutaPdfParcial = "";
										// A formatoFactura outside 1 to 10 leaves the stored pdf
										// path as "".
										switch(pref.getInt("formatoFactura", 1)) {
											case 1:
												rutaPdfParcial = pdf.generarFactura1();
												break;

											case 2:
												rutaPdfParcial = pdf.generarFactura2();
												break;

											case 3:
												rutaPdfParcial = pdf.generarFactura3();
												break;

											case 4:
												rutaPdfParcial = pdf.generarFactura4();
												break;

											case 5:
												rutaPdfParcial = pdf.generarFactura1_F2();
												break;

											case 6:
												rutaPdfParcial = pdf.generarFactura2_F2();
												break;

											case 7:
												rutaPdfParcial = pdf.generarFactura3_F2();
												break;

											case 8:
												rutaPdfParcial = pdf.generarFactura4_F2();
												break;

											case 9:
												rutaPdfParcial = pdf.generarTicket(false);
												break;

											case 10:
												rutaPdfParcial = pdf.generarTicket(false);
												break;
										}

										rutas.add(rutaPdfParcial);
										registroPago.put("pdf", rutaPdfParcial);
										mDbHelper.getmDb().update("PagosParciales", registroPago, "idPago=" + curPagos.getInt(0), null);
										registroPago.clear();
										pagado += curPagos.getFloat(2);
									} while (curPagos.moveToNext());
								}

								// New payments continue the numbering after the stored ones. For
								// example, 2 stored rows make the first new payment number 3, and
								// pagado carries on from the stored total.
								int nroPago = 1;
								Cursor curPago = mDbHelper.getmDb().rawQuery("SELECT COUNT(*) FROM PagosParciales WHERE idFactura=" + idFac, null);
								if(curPago.moveToFirst())
									nroPago = curPago.getInt(0) + 1;
								curPago.close();

								CajonPagoParcial[] pagos = adapPago.getListaCajones();

								for(int i = 0; i < pagos.length; i++){
									if(!pagos[i].isEnviada())
										// si un solo pago no fue enviado la factura no estará completamente enviada
										facturaEnviada = false;
									// Only payments with idPago 0 are inserted. Payments already
									// stored just had their pdf regenerated above.
									if(pagos[i].getIdPago() == 0){ // es un nuevo pago
										ContentValues registroPago = new ContentValues();
										registroPago.put("fechaEm", pagos[i].getFechaEmision());
										registroPago.put("fechaVen", pagos[i].getFechaVencimiento());
										pdf.setFecha(pagos[i].getFechaEmision());
										pdf.setFechaVen(pagos[i].getFechaVencimiento());
										registroPago.put("idFactura", idFac);
										if(pagos[i].isPagada())
											registroPago.put("pagada", 1);
										else
											registroPago.put("pagada", 0);
										if(pagos[i].isEnviada())
											registroPago.put("enviada", 1);
										else
											registroPago.put("enviada", 0);
										registroPago.put("monto", pagos[i].getImporte());

										pdf.configurarParcial((float) pagos[i].getImporte(), pagado, nroPago);
										pagado += pagos[i].getImporte();
										nroPago++;
										String rutaPdfParcial = "";
										switch(pref.getInt("formatoFactura", 1)){
											case 1:
												rutaPdfParcial = pdf.generarFactura1();
												break;

											case 2:
												rutaPdfParcial = pdf.generarFactura2();
												break;

											case 3:
												rutaPdfParcial = pdf.generarFactura3();
												break;

											case 4:
												rutaPdfParcial = pdf.generarFactura4();
												break;

											case 5:
												rutaPdfParcial = pdf.generarFactura1_F2();
												break;

											case 6:
												rutaPdfParcial = pdf.generarFactura2_F2();
												break;

											case 7:
												rutaPdfParcial = pdf.generarFactura3_F2();
												break;

											case 8:
												rutaPdfParcial = pdf.generarFactura4_F2();
												break;

											case 9:
												rutaPdfParcial = pdf.generarTicket(false);
												break;

											case 10:
												rutaPdfParcial = pdf.generarTicket(false);
												break;
										}
										rutas.add(rutaPdfParcial);
										registroPago.put("pdf", rutaPdfParcial);
										mDbHelper.getmDb().insert("PagosParciales", null, registroPago);
									}
								}
								// si no queda monto por pagar se marca la factura como pagada
								if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0") ){
									mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada = 1 WHERE id = " + idFac);
								}

								// la factura queda enviada solo si todos sus pagos lo están
								final boolean finalFacturaEnviada = facturaEnviada;
								// When there are partial payments, this overwrites the Enviado
								// value written by the main update. The checkbox is kept in step
								// with it.
								runOnUiThread(new Runnable() {
									public void run() {
										if (finalFacturaEnviada) {
											mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id = " + idFac);
											mcbEnviada.setChecked(true);
										} else {
											mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=0 WHERE id = " + idFac);
											mcbEnviada.setChecked(false);
										}
									}
								});
							}
							modificaciones = null;
						}

						// This runs even when the database could not be opened, so the dialog is
						// always dismissed and onFinished is still called.
						runOnUiThread(new Runnable() {
							public void run() {
								if (pDialog.isShowing()) {
									try { pDialog.dismiss(); } catch (Exception ignored) {}
								}
								// Encola el pdf principal y los de pagos parciales
								// para sincronizarlos con Dropbox.
								DropboxSync.queueFiles(actividad, rutas, mDbHelper);
								if(borrandoPago) {
									// Reset first so the deleted-payment message shows only once.
									borrandoPago = false;
									Toast.makeText(actividad, getString(R.string.pago_borrado), Toast.LENGTH_SHORT).show();
								}
								// Ejecuta el callback recibido, si lo hay.
								if(onFinished != null)
									onFinished.run();
							}
						});
					}
				}).start();
					}
				};

				// generarPdf receives the save step as its callback. Nothing is written until the
				// main pdf has been generated and ruta holds its path.
				generarPdf(generarYGuardar);

					}
}
