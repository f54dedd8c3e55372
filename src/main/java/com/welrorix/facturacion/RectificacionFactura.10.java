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
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.utiles.GestorPdf;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class RectificacionFactura extends Activity {
    private String archivoPreferencias;
    private GestorPdf pdf=null;
    private boolean mostrarPrecio;
    private int tipoDocumento;

    boolean TipoDeCalculo0;
    private float Recargo_TOT1,Recargo_TOT2,Recargo_TOT3;
    private float porcRet;
    private boolean numeracionseparada;
    private int nroFactura=0;
    private int nroPresupuesto=0;
    private int IDFactura=0;
	private AdaptadorCajon productos = null;
	public DbAdapter mDbHelper;
	Activity actividad;
	private float subtotal = 0;
	private float retencion = 0;
	private float descuento = 0;
	private CheckBox mcbEnviada;
	private String ruta=null;
	private CheckBox mcbPagada = null;
    private DecimalFormat formateador;

	/**
	 * Saves the document on a worker thread behind a non-cancelable dialog, then runs the callback
	 * on the UI thread. If abrirBaseDatos() fails, nothing is saved and the callback is never run.
	 */
	private void almacenarFactura(final Runnable run)
	{
		// Almacena la factura en la base de datos
		if(abrirBaseDatos()) {
			actualizarEnviada();
			final ProgressDialog pDialog = ProgressDialog.show(actividad, null, getString(R.string.almacenando_factura), true, false);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					ArrayList<String> rutas = new ArrayList<String>();
					
					ContentValues nuevoRegistro = new ContentValues();
					
					
					int tipoDoc = 1;
					if(((RadioButton)findViewById(R.id.radioPresupuesto)).isChecked())
						tipoDoc = 2;
					if(((RadioButton)findViewById(R.id.radioAlbaran)).isChecked())
					    tipoDoc = 4;
					
					nuevoRegistro.put("OcultarPrecios",(mostrarPrecio==true)? 0 : 1);
					
					SharedPreferences preferencias = getSharedPreferences(archivoPreferencias, 0);
					int usuario = getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE).getInt("idUsuario", 0);
					if(tipoDocumento == 0) {
					    if(tipoDoc == 4){
					        // es albaran
                            nroFactura = ConfiguracionFactura.getNumAlbaranInicial(actividad,usuario);
                        }else{
                            // es factura o presupuesto
                            nroFactura = preferencias.getInt("numFacInicial", 1);
                        }
                    } else {
                        nroFactura = ConfiguracionFactura.getNumOrdenCompraInicial(actividad, usuario);
                    }

					final SharedPreferences.Editor editor=preferencias.edit();
					
					if(preferencias.getBoolean("controlarNumeracion", false)) {
						// Si se controla personalmente la numeración
						String sNum = ((EditText)findViewById(R.id.editNumero)).getText().toString();
						// Si se deja vacío se pone 1
						if(sNum.length()==0)
							sNum = "1";
						RadioButton radpres = (RadioButton)findViewById(R.id.radioPresupuesto);

						if(radpres.isChecked()) {
							// Es un presupuesto
							nuevoRegistro.put("Numeropre", Integer.valueOf(sNum));
							nuevoRegistro.put("Numero", 0);
							// In this branch nroPresupuesto is not read from preferences; it keeps
							// whatever the field already holds.
							editor.putInt("numPreInicial", nroPresupuesto+1);
						}
						else {
							// Es factura
							nuevoRegistro.put("Numeropre", 0);
							nuevoRegistro.put("Numero", Integer.valueOf(sNum));
							if(tipoDocumento == 1) {
								// Counters advance from the stored value, not from the typed
								// number. With a stored 7 and a typed 20, the counter becomes 8.
								editor.putInt("numOrdInicial", nroFactura+1);
							} else if(tipoDoc == 4){
							    // es albaran
                                editor.putInt("numAlbaranIni", nroFactura+1);
                            } else {
								editor.putInt("numFacInicial", nroFactura+1);
							}
						}
					} else {
						// The quote counter falls back to the invoice counter, then to 1.
						nroPresupuesto = preferencias.getInt("numPreInicial", preferencias.getInt("numFacInicial", 1));
						numeracionseparada = preferencias.getBoolean("numSeparada", false);

						RadioButton radpres = (RadioButton)findViewById(R.id.radioPresupuesto);
										
						if(tipoDocumento == 1) {
							nuevoRegistro.put("Numero", nroFactura);
							nuevoRegistro.put("Numeropre", 0);
							editor.putInt("numOrdInicial", nroFactura+1);
						}
						else {
							if(numeracionseparada) {
								if(radpres.isChecked()){
									nuevoRegistro.put("Numeropre", nroPresupuesto);
									nuevoRegistro.put("Numero", 0);
									editor.putInt("numPreInicial", nroPresupuesto+1);
								} else {
									nuevoRegistro.put("Numero", nroFactura);
									nuevoRegistro.put("Numeropre", 0);
									if(tipoDoc == 4) {
										editor.putInt("numAlbaranIni", nroFactura+1);
									} else {
										editor.putInt("numFacInicial", nroFactura+1);
									}
								}
							} else {
								nuevoRegistro.put("Numero", nroFactura);
								nuevoRegistro.put("Numeropre", 0);
                                if(tipoDoc == 4) {
                                    editor.putInt("numAlbaranIni", nroFactura+1);
                                } else {
                                    editor.putInt("numFacInicial", nroFactura+1);
                                }
							}
						}
					}
					
					// The counters are saved before the insert, so a number is consumed even when
					// the insert fails.
					editor.commit();
					
					nuevoRegistro.put("Descripcion", ((EditText)findViewById(R.id.editDescripcion)).getText().toString());
					nuevoRegistro.put("Cliente", getIdClienteSeleccionado());

					RadioButton button = (RadioButton)findViewById(R.id.radioFactura);
					if(tipoDocumento == 1) {
						// Purchase orders are always stored as type 3, whatever radio button is
						// checked.
						nuevoRegistro.put("Tipo", 3);
						nuevoRegistro.put("ProdsRecibidos", (((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked())? 1 : 0);
					} else {
						nuevoRegistro.put("Tipo", tipoDoc);
					}
					nuevoRegistro.put("Retencion", retencion);
					nuevoRegistro.put("Equivalencia", (Recargo_TOT1+Recargo_TOT2+Recargo_TOT3));
					nuevoRegistro.put("Descuento", descuento);
					// Stores subtotal as it stands now; almacenarArticulos recomputes it only
					// after this insert.
					nuevoRegistro.put("Total", subtotal);
					nuevoRegistro.put("Pdf", ruta);
					rutas.add(ruta);
					DatePicker pickEm = ((DatePicker)findViewById(R.id.fechaEmision));

					// getMonth() is zero-based, so month index 2 is written as 3, with no zero
					// padding.
					String fechaEm = pickEm.getDayOfMonth()+"/"+(pickEm.getMonth()+1)+"/"+pickEm.getYear();

					nuevoRegistro.put("Fecha", fechaEm);
					// Historico is only set when true; otherwise the column keeps its default.
					if (mDbHelper.isGoingToHistory(fechaEm, GestionUsuarios.getIdUsuario(actividad))) {
						nuevoRegistro.put("Historico", 1);
					}
					DatePicker pickVencim = ((DatePicker)findViewById(R.id.fechaVencimiento));
					String fechaVenc = pickVencim.getDayOfMonth()+"/"+(pickVencim.getMonth()+1)+"/"+pickVencim.getYear();
					nuevoRegistro.put("FechaVencimiento", fechaVenc);

					TextView edTx = (TextView)findViewById(R.id.editComentario);
					// Longer than 299 characters keeps the first 298; exactly 299 is kept whole.
					if(edTx.getText().toString().length()>299)
						edTx.setText(edTx.getText().toString().substring(0,298));
					nuevoRegistro.put("Comentario", edTx.getText().toString());
					nuevoRegistro.put("Idusuario", GestionUsuarios.getIdUsuario(actividad));

					// Pagada is only written when checked.
					if(mcbPagada.isChecked())
						nuevoRegistro.put("Pagada", 1);
					if(mcbEnviada.isChecked())
						nuevoRegistro.put("Enviado", 1);
					else nuevoRegistro.put("Enviado", 0);
					TextView edDesc = (TextView)findViewById(R.id.editDescuento);
                    float descuentofac = 0;
                    // Unparseable discount text is stored as 0.
                    try {
                        descuentofac = formateador.parse(edDesc.getText().toString()).floatValue();
                    }
                    catch (ParseException e) {
                    }
					nuevoRegistro.put("PorcDescTot", descuentofac);
					nuevoRegistro.put("PorcRet", porcRet);
                    // PorcRec is always stored as 0.
                    nuevoRegistro.put("PorcRec", 0);
					if(TipoDeCalculo0)
						nuevoRegistro.put("TipoCalculo", 0);
					else nuevoRegistro.put("TipoCalculo", 1);
					// Se guarda el vendedor seleccionado y su porcentaje de comisión
					Spinner spinVendedores = (Spinner)findViewById(R.id.spVendedor);
					SimpleCursorAdapter adapt2 = (SimpleCursorAdapter)spinVendedores.getAdapter();
					Cursor c2 = adapt2.getCursor();
					// Vendor cursor column 0 is the id and column 2 is the commission, read as an
					// int.
					c2.moveToPosition(spinVendedores.getSelectedItemPosition());
					nuevoRegistro.put("Vendedor", c2.getInt(0));
					nuevoRegistro.put("porcentajecomision", c2.getInt(2));
					
					// Guarda la nueva factura
					int idFac = (int)mDbHelper.getmDb().insert("Facturas", null, nuevoRegistro);
					
					IDFactura = idFac;
					// A failed insert only shows a message. Articles and partial payments are
					// skipped, but the Dropbox queue and the callback below still run.
					if(idFac==-1) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(actividad, getString(R.string.txerrmsg4), Toast.LENGTH_SHORT).show();
								
							}
						});
					}
					else {
						
						// Relies on IDFactura having been set from this insert.
						almacenarArticulos();
						
						// Almacena los pagos parciales en la base de datos
						AdaptadorPagoParcial adaptPagos = (AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
						if(adaptPagos!=null && adaptPagos.getCount()>0) {
							float pagado=0;
							int nroPago=1;
							CajonPagoParcial []pagos = adaptPagos.getListaCajones();
							boolean facturaEnviada = true;

							// Only payments with idPago 0 are inserted and get a PDF. All payments
							// count toward facturaEnviada. For new amounts 100 and 50,
							// configurarParcial gets (100, 0, 1) and then (50, 100, 2).
							for(int i=0; i<pagos.length;i++) {
								if(!pagos[i].isEnviada())
									facturaEnviada=false;
								if(pagos[i].getIdPago()==0) {
									ContentValues registroPago = new ContentValues();
									registroPago.put("fechaEm", pagos[i].getFechaEmision());
									registroPago.put("fechaVen", pagos[i].getFechaVencimiento());
									// The shared pdf object takes each payment's dates before its
									// PDF is generated.
									pdf.setFecha(pagos[i].getFechaEmision());
									pdf.setFechaVen(pagos[i].getFechaVencimiento());
									registroPago.put("idFactura", idFac);
									if(pagos[i].isPagada())
										registroPago.put("pagada", 1);
									else registroPago.put("pagada", 0);
									if(pagos[i].isEnviada())
										registroPago.put("enviada", 1);
									else registroPago.put("enviada", 0);
									registroPago.put("monto", pagos[i].getImporte());
									// Genera el pdf del pago parcial
									pdf.configurarParcial((float)pagos[i].getImporte(), pagado, nroPago);
									pagado+=pagos[i].getImporte();
									nroPago++;
									String rutaPdfParcial = "";
									// Values 9 and 10 both produce a ticket. Any other value
									// leaves the path empty, and that empty path is still stored
									// and queued.
									switch(preferencias.getInt("formatoFactura", 1)) {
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
									// Almacena la info de los pagos en la db
									mDbHelper.getmDb().insert("PagosParciales", null, registroPago);
								}
							}
							// Si ya se han pagado
							if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")) {
								int usuarioId = GestionUsuarios.getIdUsuario(actividad);
								// Marca la factura como pagada
								mDbHelper.actualizaPagada(idFac, 1, usuarioId);
							}
							
							/**
							 * Actualiza el estado del marcador de 'enviada' dependiendo de los pagos parciales
							 */
								final boolean finalFacturaEnviada = facturaEnviada;
								// Both the database flag and the checkbox are updated on the UI
								// thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Si se han enviado todos los pagos parciales
										if(finalFacturaEnviada) {
											mDbHelper.actualizaEnviada(String.valueOf(idFac), "1");
											mcbEnviada.setChecked(true);
										}
										else {
											mDbHelper.actualizaEnviada(String.valueOf(idFac), "0");
											mcbEnviada.setChecked(false);
										}
									}
								});
						}
					}
					
					// Runs even when the insert failed. rutas always holds the main PDF path
					// first, even if it is null.
					DropboxSync.queueFiles(actividad, rutas, mDbHelper);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Dismiss errors are ignored so that the callback still runs.
							if(pDialog.isShowing()) {
								try{
									pDialog.dismiss();
								}
								catch(Exception ex) {
									
								}
							}
							if(run!=null) {
								run.run();
							}
						}
					});
				}
			}).start();
		
		}
	}

    /**
     * Column 0 of the client cursor is the client id.
     */
    private int getIdClienteSeleccionado() {
        // Obtiene el id del cliente seleccionado
        Spinner spinClientes = (Spinner)findViewById(R.id.spinnerCliente);
        SimpleCursorAdapter adapt = (SimpleCursorAdapter)spinClientes.getAdapter();
        Cursor c = adapt.getCursor();
        c.moveToPosition(spinClientes.getSelectedItemPosition());

        return c.getInt(0);
    }

    /**
     * Deletes this invoice's articles before reinserting them, so repeated calls don't duplicate
     * rows. The subtotal is the plain sum of quantity × price, without VAT or discount: 2 × 3.5 +
     * 1 × 10 = 17.
     */
    private void almacenarArticulos() {
		// Almacena la lista de artículos en la db
		if(abrirBaseDatos()) {

			// Borra los artículos de la factura primero
			mDbHelper.eliminarTodosArticulosFactura(GestionUsuarios.getIdUsuario(this),IDFactura);
			
			getSharedPreferences(archivoPreferencias, 0);
			
			CajonProducto []cajones = productos.getListaCajones();

			subtotal=0;
			for(int i=0; i<cajones.length; i++) {
				subtotal+=(cajones[i].getCantidad()*cajones[i].getPrecio());
				
				// Guarda cada artículo
				mDbHelper.agregarArticuloEnFactura(IDFactura, cajones[i].getCodigo(), cajones[i].getCantidad(), 
                        (float)cajones[i].getIva(), (float)cajones[i].getPrecio(), cajones[i].getDescuento(),
						GestionUsuarios.getIdUsuario(this), cajones[i].getPorcRecargoEquivalencia(), cajones[i].getNumAux());
			}
		}
	}

}
