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

/**
 * Activity de alta de albaranes, presupuestos, facturas y ordenes de compra.
 */
public class AltaFacturas extends Activity  {
	/** Numero de factura que se asignara al documento. */
	private int nroFactura = 0;
	/** Numero de presupuesto que se asignara al documento. */
	private int nroPresupuesto = 0;
	/** La ID de la factura que se seleccione mediante el flujo de la app */
	private int IDFactura = 0;
	/** Productos del documento */
	private AdaptadorCajon productos = null;
	/** Subtotal, retencion y descuento de factura. */
	private float subtotal = 0, retencion = 0, descuento = 0;
	/** La ruta pdf que tendra el documento */
	private String ruta = null;
	/**CheckBox con el check de pagada*/
	private CheckBox mcbPagada = null;
	/** En qué archivo se guardan las configuraciones */
	private String archivoPreferencias;
	/** Instancia de la clase que generara el PDF */
	private GestorPdf pdf = null;
	/** tipocalculo0 o 1 */
	boolean TipoDeCalculo0;
	/** Instancia de esta clase */
	Activity actividad;
	/** Recargo Total equivalencia para los distintos tipos de IVA */
	private float Recargo_TOT1, Recargo_TOT2, Recargo_TOT3;
	/** 0 = factura, 1 = orden de compra */
	private int tipoDocumento;
	private DecimalFormat formateador;
	private CheckBox mcbEnviada;
	/** Acceso a la base de datos */
	public DbAdapter mDbHelper;
	/** Si presupuestos y facturas llevan numeracion separada */
	private boolean numeracionseparada;
	/** Porcentaje de retencion */
	private float porcRet;
	/** Si se muestran los precios en el documento */
	private boolean mostrarPrecio;

	private void almacenarFactura(final Runnable run){
		
			// If the database can't be opened, nothing is stored.
			if(abrirBaseDatos()){
				actualizarEnviada();
				final ProgressDialog pDialog = ProgressDialog.show(actividad, null, 
					getString(R.string.almacenando_factura) , true, false);
				new Thread(new Runnable() {
					public void run() {
						ArrayList<String> rutas = new ArrayList<String>();
						ContentValues nuevoRegistro = new ContentValues();
						// 1 = invoice, 2 = quote, 4 = delivery note. The delivery-note check runs
						// last, so it wins.
						int tipoDoc = 1;
						if(((RadioButton)findViewById(R.id.radioPresupuesto)).isChecked())
							tipoDoc = 2;
						if(((RadioButton)findViewById(R.id.radioAlbaran)).isChecked())
							tipoDoc = 4; // ALBARAN
						// The value is inverted: 1 means prices are hidden.
						nuevoRegistro.put("OcultarPrecios", mostrarPrecio ? 0 : 1);
						SharedPreferences preferencias = getSharedPreferences(archivoPreferencias, MODE_PRIVATE);
						int usuario = getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE).getInt("idUsuario", 0);
						
						// Invoices and delivery notes (tipoDocumento 0) each take their own
						// starting number. Purchase orders use the order counter.
						if(tipoDocumento == 0){
							if(tipoDoc == 4) nroFactura = ConfiguracionFactura.getNumAlbaranInicial(actividad, usuario);
							else nroFactura = preferencias.getInt("numFacInicial", 1);
						} else {
							nroFactura = ConfiguracionFactura.getNumOrdenCompraInicial(actividad, usuario);
						}
						SharedPreferences.Editor editor = preferencias.edit();
						// With controlarNumeracion on, the number typed by the user is stored, and
						// an empty field counts as 1. The saved counter still moves on from
						// nroFactura or nroPresupuesto, not from the typed number. Integer.valueOf
						// throws NumberFormatException on text that isn't a number.
						if(preferencias.getBoolean("controlarNumeracion", false)){
							String sNum = ((EditText)findViewById(R.id.editNumero)).getText().toString();
							if(sNum.length() == 0)
								sNum = "1";
							RadioButton radpres = (RadioButton)findViewById(R.id.radioPresupuesto);
							// Only one of Numero and Numeropre carries the number. Quotes use
							// Numeropre, and every other type stores 0 there.
							if(radpres.isChecked()) {
								nuevoRegistro.put("Numeropre", Integer.valueOf(sNum));
								nuevoRegistro.put("Numero", 0);
								editor.putInt("numPreInicial", nroPresupuesto + 1);
							} else {
								nuevoRegistro.put("Numeropre", 0);
								nuevoRegistro.put("Numero", Integer.valueOf(sNum));
								if(tipoDocumento == 1)
									editor.putInt("numOrdInicial", nroFactura + 1);
								else if(tipoDoc == 4){
									editor.putInt("numAlbaranIni", nroFactura + 1);
								} else
									editor.putInt("numFacInicial", nroFactura + 1);
							}
						} else {
							// If numPreInicial has never been saved, the quote counter starts from
							// the invoice counter, and then from 1.
							nroPresupuesto = preferencias.getInt("numPreInicial", preferencias.getInt("numFacInicial", 1));
							numeracionseparada = preferencias.getBoolean("numSeparada", false);
							RadioButton radpres = (RadioButton)findViewById(R.id.radioPresupuesto);
							if(tipoDocumento == 1){
								nuevoRegistro.put("Numero", nroFactura);
								nuevoRegistro.put("Numeropre", 0);
								editor.putInt("numOrdInicial", nroFactura + 1);
							} else if(numeracionseparada) {
								if(radpres.isChecked()) {
									nuevoRegistro.put("Numeropre", nroPresupuesto);
									nuevoRegistro.put("Numero", 0);
									editor.putInt("numPreInicial", nroPresupuesto + 1);
								} else {
									nuevoRegistro.put("Numero", nroFactura);
									nuevoRegistro.put("Numeropre", 0);
									if(tipoDoc == 4)
										editor.putInt("numAlbaranIni", nroFactura + 1);
									else
										editor.putInt("numFacInicial", nroFactura + 1);
								}
							} else {
								nuevoRegistro.put("Numero", nroFactura);
								nuevoRegistro.put("Numeropre", 0);
								if(tipoDoc == 4)
									editor.putInt("numAlbaranIni", nroFactura + 1);
								else
									editor.putInt("numFacInicial", nroFactura + 1);
							}
						}
						// The counter is committed before the insert, so a failed insert still
						// uses up the number.
						editor.commit();
						nuevoRegistro.put("Descripcion", ((EditText)findViewById(R.id.editDescripcion)).getText().toString());
						nuevoRegistro.put("Cliente", getIdClienteSeleccionado());
						RadioButton button = (RadioButton)findViewById(R.id.radioFactura);
						if(tipoDocumento == 1){
							// Purchase orders are always stored as Tipo 3, whatever radio button
							// is checked.
							nuevoRegistro.put("Tipo", 3);
							nuevoRegistro.put("ProdsRecibidos", ((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked() ? 1 : 0);
						} else
							nuevoRegistro.put("Tipo", tipoDoc);
						nuevoRegistro.put("Retencion", Float.valueOf(retencion));
						nuevoRegistro.put("Equivalencia", Recargo_TOT1+Recargo_TOT2+Recargo_TOT3);
						nuevoRegistro.put("Descuento", descuento);
						nuevoRegistro.put("Total", Float.valueOf(subtotal));
						nuevoRegistro.put("Pdf", ruta);
						rutas.add(ruta);
						DatePicker pickEm= (DatePicker)findViewById(R.id.fechaEmision);
						// DatePicker months are zero-based, hence the +1. Day and month have no
						// zero padding.
						String fechaEm = pickEm.getDayOfMonth()+"/"+(pickEm.getMonth()+1)+"/"+pickEm.getYear();
						nuevoRegistro.put("Fecha", fechaEm);
						if(mDbHelper.isGoingToHistory(fechaEm, GestionUsuarios.getIdUsuario(actividad)))
							nuevoRegistro.put("Historico", 1);
						DatePicker pickVencim= (DatePicker)findViewById(R.id.fechaVencimiento);
						String fechaVenc = pickVencim.getDayOfMonth()+"/"+(pickVencim.getMonth()+1)+"/"+pickVencim.getYear();
						nuevoRegistro.put("FechaVencimiento", fechaVenc);
						TextView edTx = (TextView)findViewById(R.id.editComentario);
						// Comments longer than 299 characters are cut to their first 298.
						if(edTx.getText().toString().length() > 299) edTx.setText(edTx.getText().toString().substring(0, 298));
						nuevoRegistro.put("Comentario", edTx.getText().toString());
						nuevoRegistro.put("Idusuario", GestionUsuarios.getIdUsuario(actividad));
						if(mcbPagada.isChecked()) nuevoRegistro.put("Pagada", 1);
						
						if(mcbEnviada.isChecked()) nuevoRegistro.put("Enviado", 1);
						else nuevoRegistro.put("Enviado", 0);
						
						TextView edDesc = (TextView)findViewById(R.id.editDescuento);
						float descuentofac = 0;
						// Discount text that can't be parsed leaves 0.
						try { descuentofac = formateador.parse(edDesc.getText().toString()).floatValue(); } catch(ParseException e){}
						nuevoRegistro.put("PorcDescTot", descuentofac);
						nuevoRegistro.put("PorcRet", porcRet);
						nuevoRegistro.put("PorcRec", 0);
						nuevoRegistro.put("IdFacRectificada", 0);
						if(TipoDeCalculo0)
							nuevoRegistro.put("TipoCalculo", 0);
						else nuevoRegistro.put("TipoCalculo", 1);
						Spinner spinVendedores = (Spinner)findViewById(R.id.spVendedor);
						SimpleCursorAdapter adapt2 = (SimpleCursorAdapter)spinVendedores.getAdapter();
						Cursor c2 = adapt2.getCursor();
						// This relies on the vendor cursor's column order: column 0 is the id and
						// column 2 is the commission.
						c2.moveToPosition(spinVendedores.getSelectedItemPosition());
						nuevoRegistro.put("Vendedor", c2.getInt(0));
						nuevoRegistro.put("porcentajecomision", c2.getInt(2));
						nuevoRegistro.put("RegimenEspecial1", ((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).isChecked() ? 1 : 0);
						// insert returns -1 on failure, and the long is narrowed to int.
						final int idFac = (int)mDbHelper.getmDb().insert("Facturas", null, nuevoRegistro);
						// almacenarArticulos reads IDFactura, so it must be set before that call.
						IDFactura = idFac;
						if(idFac == -1) {
							runOnUiThread(new Runnable() { public void run() {
								Toast.makeText(actividad, getString(R.string.txerrmsg4), Toast.LENGTH_SHORT).show();
							} });
						} else {
							// Total was stored above from subtotal as it stood before this call,
							// because almacenarArticulos recomputes the field afterwards.
							almacenarArticulos();
							ListView lvPagos = (ListView) findViewById(R.id.listaPagosParciales);
							AdaptadorPagoParcial adaptPagos = (AdaptadorPagoParcial)lvPagos.getAdapter();
							if(adaptPagos != null && adaptPagos.getCount() > 0){
								ContentValues registroPago;
								float pagado = 0;
								int nroPago = 1;
								CajonPagoParcial[] pagos = adaptPagos.getListaCajones();
								// This stays true only if every payment in the list is marked
								// sent, including ones already stored.
								boolean facturaEnviada = true;
								for(int i = 0 ; i < pagos.length ; i++){
									if(!pagos[i].isEnviada()) facturaEnviada = false;
									// Only payments with id 0, not yet in PagosParciales, are
									// inserted. pagado and nroPago count only these new payments.
									if(pagos[i].getIdPago() == 0){
										registroPago = new ContentValues();
										registroPago.put("fechaEm", pagos[i].getFechaEmision());
										registroPago.put("fechaVen", pagos[i].getFechaVencimiento());
										
										pdf.setFecha(pagos[i].getFechaEmision());
										pdf.setFechaVen(pagos[i].getFechaVencimiento());
										
										registroPago.put("idFactura", idFac);
										if(pagos[i].isPagada()) registroPago.put("pagada", 1);
										else registroPago.put("pagada", 0);
										if(pagos[i].isEnviada()) registroPago.put("enviada", 1);
										else registroPago.put("enviada", 0);
										registroPago.put("monto", Double.valueOf(pagos[i].getImporte()));
										// The PDF receives the amount already paid before this
										// payment. For example, payments of 100 and 50 give (100,
										// 0, 1) and then (50, 100, 2).
										pdf.configurarParcial((float)pagos[i].getImporte(), pagado, nroPago);
										pagado += pagos[i].getImporte();
										nroPago ++;
										String rutaPdfParcial = "";
										// Formats 9 and 10 both produce the same ticket. Any other
										// value leaves an empty path in rutas and in the record.
										switch(preferencias.getInt("formatoFactura", 1)){
											case 1: rutaPdfParcial = pdf.generarFactura1(); break;
											case 2: rutaPdfParcial = pdf.generarFactura2(); break;
											case 3: rutaPdfParcial = pdf.generarFactura3(); break;
											case 4: rutaPdfParcial = pdf.generarFactura4(); break;
											case 5: rutaPdfParcial = pdf.generarFactura1_F2(); break;
											case 6: rutaPdfParcial = pdf.generarFactura2_F2(); break;
											case 7: rutaPdfParcial = pdf.generarFactura3_F2(); break;
											case 8: rutaPdfParcial = pdf.generarFactura4_F2(); break;
											case 9: rutaPdfParcial = pdf.generarTicket(false); break;
											case 10: rutaPdfParcial = pdf.generarTicket(false); break;
										}
										rutas.add(rutaPdfParcial);
										registroPago.put("pdf", rutaPdfParcial);
										mDbHelper.getmDb().insert("PagosParciales", null, registroPago);
									}
								}
								// The invoice is marked paid only when the displayed remaining
								// amount is exactly "0".
								if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0"))
									mDbHelper.actualizaPagada(idFac, 1, GestionUsuarios.getIdUsuario(actividad));
								final boolean finalFacturaEnviada = facturaEnviada;
								runOnUiThread( new Runnable() { public void run() {
										if(finalFacturaEnviada){
											mDbHelper.actualizaEnviada(String.valueOf(idFac), "1");
											mcbEnviada.setChecked(true);
										} else {
											mDbHelper.actualizaEnviada(String.valueOf(idFac), "0");
											mcbEnviada.setChecked(false);
										}
									} });
							}
						}
						// The main PDF path is queued even when the insert failed.
						DropboxSync.queueFiles(actividad, rutas, mDbHelper);
						// The dialog is closed and the callback runs on every path once the
						// database opened. If it didn't, run is never called.
						runOnUiThread(new Runnable() { public void run() {
							if(pDialog.isShowing()) try { pDialog.dismiss(); } catch(Exception e){}
							if(run != null) run.run();
						} });
					}
				}).start();
			}
		}

	/**
	 * Column 0 of the selected client row is the client id.
	 */
	private int getIdClienteSeleccionado(){
		Spinner spinClientes = (Spinner)findViewById(R.id.spinnerCliente);
		SimpleCursorAdapter adapt = (SimpleCursorAdapter)spinClientes.getAdapter();
		Cursor c = adapt.getCursor();
		c.moveToPosition(spinClientes.getSelectedItemPosition());
		return c.getInt(0);
	}
	
	/**
	 * Almacena en la base de datos los articulos de la factura actual,
	 * sustituyendo los que tuviera, y recalcula el subtotal.
	 */
	private void almacenarArticulos(){
		
			if(abrirBaseDatos()){
				// Existing articles are deleted first, so saving again replaces them instead of
				// adding to them.
				mDbHelper.eliminarTodosArticulosFactura(GestionUsuarios.getIdUsuario(this), IDFactura);
				getSharedPreferences(archivoPreferencias,MODE_PRIVATE);
				CajonProducto[] cajones = productos.getListaCajones();
				subtotal = 0;
	
				for(int i = 0 ; i < cajones.length; i ++){
					// The subtotal is the sum of quantity × price, before IVA and line discount.
					// For example, 2×10 + 1×5 = 25.
					subtotal += cajones[i].getCantidad() * cajones[i].getPrecio();
					mDbHelper.agregarArticuloEnFactura(IDFactura, cajones[i].getCodigo(), 
							cajones[i].getCantidad(), (float)cajones[i].getIva(), (float)cajones[i].getPrecio(), cajones[i].getDescuento(),GestionUsuarios.getIdUsuario(this),cajones[i].getPorcRecargoEquivalencia(),cajones[i].getNumAux());
				}
			}
		
	}
}
