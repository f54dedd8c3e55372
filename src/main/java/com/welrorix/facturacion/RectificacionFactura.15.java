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

public class RectificacionFactura extends Activity {

    private int IDFactura = 0;
    private float subtotal = 0;
    private float retencion = 0;
    private float descuento = 0;
    
    private String ruta = null;    
    
    private float Recargo_TOT1;
    private float Recargo_TOT2;
    private float Recargo_TOT3;
    
    private float porcRet;
    
    boolean TipoDeCalculo0;
    
    private DecimalFormat formateador;
    
    private ArrayList<Item> modificaciones = null;
    private GestorPdf pdf = null;
    
	Activity actividad;
	public DbAdapter mDbHelper;
	boolean iva1Cambiado,iva2Cambiado,iva3Cambiado,equi1Cambiado,equi2Cambiado,equi3Cambiado;
    private int tipoDocumento;	

    private String archivoPreferencias;
    private CheckBox mcbEnviada;
    private CheckBox mcbPagada = null;
    private boolean numeracionseparada;
    private int nroFactura = 0;
    private int nroPresupuesto = 0;
    private boolean borrandoPago = false;
    private boolean radfacInicial = false;
    private boolean mostrarPrecio;

    /**
     * Recalculates totals, shows a blocking wait dialog, then hands the save sequence to
     * generarPdf. The database writes run on a separate thread. Whether or not the database opens,
     * that thread then posts one final step to the UI thread, which closes the dialog, queues the
     * files and calls run1 if it is not null.
     */
    private void modificarFactura(final Runnable run1) {

    	actualizarTotales(0);
    	//Mostramos un mensaje de espera
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null, getString(R.string.espere), true, false);

    	Runnable run = new Runnable() {

			@Override
			public void run() {
				// The invoice PDF path comes first. Every regenerated or new partial PDF is
				// appended, and the whole list is queued for sync at the end.
				final ArrayList<String> rutas=new ArrayList<String>();
				rutas.add(ruta);

		    	// Both calls run before the background thread starts.
		    	almacenarArticulos();

		    	actualizarEnviada();
    			
				new Thread(new Runnable() {
				
					@Override
					public void run() {

		        		if(abrirBaseDatos()){
		
			    	    	ContentValues nuevoRegistro = new ContentValues();
			    	    	
			    	    	// The stored flag is the inverse of mostrarPrecio.
			    	    	nuevoRegistro.put("OcultarPrecios", (mostrarPrecio)?0:1);
			    	    	
			    	        // The views are only read on this thread. Every change to them is
			    	        // posted to the UI thread.
			    	        Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
			    	        
			    	        SimpleCursorAdapter adapt=(SimpleCursorAdapter)spinClientes.getAdapter();
			    			Cursor c=adapt.getCursor();
			    			int pos=spinClientes.getSelectedItemPosition();
			    			// If no row matches the selected position, Cliente is left out of the
			    			// update and the stored client stays unchanged. Only a toast is shown.
			    			if(c.moveToPosition(pos)){
			    				nuevoRegistro.put("Cliente",c.getInt(0));
			    			}else{
			    				//El Toast se muestra desde el hilo principal
			    				runOnUiThread(new Runnable(){
			    					@Override
			    					public void run() {
			    						Toast.makeText(actividad, getString(R.string.txerrmsg6), Toast.LENGTH_SHORT).show();
			    					}
			    				});
			    			}
			    			
			    			RadioButton radFac=(RadioButton) findViewById(R.id.radioFactura);

			    			// A tipoDocumento of 1 always stores Tipo 3, whatever the radio
			    			// buttons say. Otherwise invoice stores 1, quote 2 and proforma 4.
			    			if(tipoDocumento==1){
			    				nuevoRegistro.put("Tipo", 3);
			    				nuevoRegistro.put("ProdsRecibidos", ((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked()?1:0);
			    			}else if (radFac.isChecked()){
			    				nuevoRegistro.put("Tipo", 1);
			    			} else if (((RadioButton)findViewById(R.id.radioPresupuesto)).isChecked()){
			    				nuevoRegistro.put("Tipo", 2);
			    			} else /*Proforma*/{
			    				nuevoRegistro.put("Tipo", 4);
			    			}
			    			
			    			CheckBox ckRet=(CheckBox)findViewById(R.id.checkBoxRetencion);
			    			CheckBox ckEq=(CheckBox)findViewById(R.id.checkBoxEquiv);
			
			    			SharedPreferences preferencias = getSharedPreferences(archivoPreferencias,0);//Para leer los datos de configuración
			    			
			    			LeerCajonesParaRecalcularTotales();
			    			
			    			//Calcular subtotales y poner Retencion
			    			iva1Cambiado=iva2Cambiado=iva3Cambiado=equi1Cambiado=equi2Cambiado=equi3Cambiado=false;
			    			MostrarBasesImponibles();
			    			if (ckRet.isChecked()){
			    				//Volvemos a colocarle el importe de retencion
			    				nuevoRegistro.put("Retencion", retencion);
			    			} else {
			    				nuevoRegistro.put("Retencion", 0);
			    			}
			    			if (ckEq.isChecked()){
			    				// Stores the sum of the three surcharge totals, for example 2.10 +
			    				// 0.50 + 0 = 2.60.
			    				nuevoRegistro.put("Equivalencia", Recargo_TOT1 + Recargo_TOT2 + Recargo_TOT3);
			    			} else { 
			    				nuevoRegistro.put("Equivalencia", 0);
			    			}
			    		
			    			nuevoRegistro.put("Descripcion",((EditText)findViewById(R.id.editDescripcion)).getText().toString());
			
			    			nuevoRegistro.put("Descuento", descuento);
			    			TextView edDesc=(TextView) findViewById(R.id.editDescuento);
			    			float porcdescuentofac = 0;
			    			try { 
			    				// Text that cannot be parsed, including empty text, leaves the
			    				// discount percentage at 0.
			    				porcdescuentofac = formateador.parse(edDesc.getText().toString()).floatValue();
			    			} catch (ParseException pe){
			    				//Si no se puede leer, queda en 0
			    			}
			    			nuevoRegistro.put("PorcDescTot", porcdescuentofac);
			
			    			nuevoRegistro.put("PorcRet", porcRet);
			    			nuevoRegistro.put("PorcRec", 0);
			
			    			DatePicker pickEm=(DatePicker) findViewById(R.id.fechaEmision);
			    			// DatePicker months are zero-based, hence the +1. Day and month are
			    			// not zero-padded.
			    			String fechaEm=pickEm.getDayOfMonth()+"/"+(pickEm.getMonth()+1)+"/"+pickEm.getYear();
			    			//Chequeamos si es Fecha Historica
							if (mDbHelper.isGoingToHistory(fechaEm,GestionUsuarios.getIdUsuario(actividad))){
								nuevoRegistro.put("Historico", 1);
							} else { //Se quedara marcado como no Histórico
								nuevoRegistro.put("Historico", 0);
							}
			    			DatePicker pickVencim=(DatePicker) findViewById(R.id.fechaVencimiento);
			    			String fechaVenc=pickVencim.getDayOfMonth()+"/"+(pickVencim.getMonth()+1)+"/"+pickVencim.getYear();

			    			nuevoRegistro.put("Fecha", fechaEm);
			    			nuevoRegistro.put("FechaVencimiento", fechaVenc);
			    			
			    			nuevoRegistro.put("Total", subtotal);
			    			
			    			final TextView edTx=(TextView)findViewById(R.id.editComentario);
			    			String comentario=edTx.getText().toString();
			    			//Si contiene más de 299 caracteres, lo truncamos a 298
			    			if(comentario.length()>299){
			    				comentario=comentario.substring(0,298);
			    				final String comentarioTruncado=comentario;
			    				//La vista solo se modifica desde el hilo principal
			    				runOnUiThread(new Runnable(){
			    					@Override
			    					public void run() {
			    						edTx.setText(comentarioTruncado);
			    					}
			    				});
			    			}
			    			nuevoRegistro.put("Comentario",comentario);
			    			
			    			nuevoRegistro.put("Pdf", ruta);
			    			nuevoRegistro.put("Idusuario", GestionUsuarios.getIdUsuario(actividad));
			    			
			    			// This compares the displayed text, so only the literal "0" counts as
			    			// nothing left to pay.
			    			if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0") || mcbPagada.isChecked()){
					    		nuevoRegistro.put("Pagada", 1);
					    	}else{
				    			nuevoRegistro.put("Pagada", 0);
					    	}
			    			if(mcbEnviada.isChecked()){
					    		nuevoRegistro.put("Enviado", 1);
					    	}else{
				    			nuevoRegistro.put("Enviado", 0);
					    	}
		
							preferencias = getSharedPreferences(archivoPreferencias,0);//Para leer los datos de configuración
							if(preferencias.getBoolean("controlarNumeracion", false)){
								//Si se permite modificar el numero, se toma el numero escrito
								String sNum=((EditText)findViewById(R.id.editNumero)).getText().toString();
								if(sNum.length()==0){
									sNum="1";
								}
								RadioButton radpres=(RadioButton) findViewById(R.id.radioPresupuesto);
				    			if (radpres.isChecked()){
					    			nuevoRegistro.put("Numeropre", Integer.valueOf(sNum));
					    			nuevoRegistro.put("Numero", 0);	    				
				    			}else{
					    			nuevoRegistro.put("Numeropre", 0);
					    			nuevoRegistro.put("Numero", Integer.valueOf(sNum));
				    			}
								
							}else{//No permite editar el numero de facturas o presu, solo ponemos automaticamente
								numeracionseparada = preferencias.getBoolean("numSeparada",false);
								//Si la numeración de presupuestos es separada de la de facturas
				    			if(numeracionseparada){
				    				// The invoice counter is consumed only when the document
				    				// becomes an invoice and was not one at the start. For
				    				// example, a counter of 7 gives this invoice number 7 and
				    				// stores 8. commit writes synchronously before the number is
				    				// used.
				    				if(radFac.isChecked()&&!radfacInicial){
				    					SharedPreferences.Editor edit = preferencias.edit();
				    					nroFactura = preferencias.getInt("numFacInicial", 1);
				    					
									edit.putInt("numFacInicial", nroFactura + 1);

									edit.commit();
									
									// SQLite column names are case-insensitive, so "numero"
									// updates the same column as "Numero".
									nuevoRegistro.put("numero", nroFactura);
									nuevoRegistro.put("numeropre", "0");
				    				}
				    				if(radFac.isChecked()&&radfacInicial){
			    				}
				    			//Si la numeración de facturas y presupuestos es comun e igual
				    			}else if(radFac.isChecked()&&!radfacInicial){
				    				if(nroPresupuesto!=0){
				    					if(nroFactura!=0){//Ya tiene numero de factura
			    							nuevoRegistro.put("numero", nroFactura);
				    						nuevoRegistro.put("numeropre", "0");
				    					}else{//Se toma el siguiente numero de factura
				    						SharedPreferences.Editor edit = preferencias.edit();
				    						nroFactura = preferencias.getInt("numFacInicial", 1);
		    	        	    		
											edit.putInt("numFacInicial", nroFactura + 1);
											edit.commit();
											
											nuevoRegistro.put("numero", nroFactura);
											nuevoRegistro.put("numeropre", "0");
				    					}	    					
				    				}
			    			}
							}
		    	        	    	  	
			    	    	if (TipoDeCalculo0) nuevoRegistro.put("TipoCalculo", 0);
			    	    	else nuevoRegistro.put("TipoCalculo", 1);
			    	    	
			    	    	CheckBox ckRetE=(CheckBox)findViewById(R.id.checkBoxRetencionEspecial);
			    	    	nuevoRegistro.put("RegimenEspecial1", ckRetE.isChecked()?1:0);
			    	    	
							Spinner spinVendedor = (Spinner) findViewById(R.id.spVendedor);
			    	        
			    	        adapt=(SimpleCursorAdapter)spinVendedor.getAdapter();
			    			c=adapt.getCursor();
			    			pos=spinVendedor.getSelectedItemPosition();
			
			    			// Column 0 holds the seller id and column 2 the commission. With no
			    			// selection, both are stored as 0.
			    			if(c.moveToPosition(pos)){
			    				nuevoRegistro.put("Vendedor",c.getInt(0));
			    				nuevoRegistro.put("porcentajecomision",c.getInt(2));//Porcentaje de comisión
			    			}else{
			    				nuevoRegistro.put("Vendedor",0);
			    				nuevoRegistro.put("porcentajecomision",0);//Porcentaje de comisión
			    			}
			
			    			// The update matches the row by id and by the user id kept in
			    			// PreferenciasUsuarios, which defaults to 0.
			    			mDbHelper.getmDb().update("Facturas", 
			    	                nuevoRegistro, 
			    	                "id=" + IDFactura +
			    					" AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario",0), 
			    	                null);
			    			final Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id, Fecha, FechaVencimiento FROM Facturas WHERE id=" + IDFactura + " AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario",0), null);
			    						
			    			cFac.moveToFirst();
			    			// idFac, read back from the stored row, keys every partial-payment
			    			// query below.
			    			final int idFac=cFac.getInt(0);
			    			SharedPreferences pref = getSharedPreferences(archivoPreferencias,0);
			    			boolean facturaEnviada=true;//Se toma como enviada mientras ningun cajon este sin enviar
			    						
			    	    	ListView list=(ListView) findViewById(R.id.listaPagosParciales);
			    	    	AdaptadorPagoParcial adapPago=(AdaptadorPagoParcial) list.getAdapter();
			    	    	if(adapPago!=null && adapPago.getCount()>0){
			    	    		float montoPagar=0;
			    	    		Cursor cPagos = mDbHelper.getmDb().rawQuery("SELECT * FROM PagosParciales "+"WHERE idFactura="+ idFac + " ORDER BY idPago ASC", null);
				    							
			    	    		//Se regeneran los pdf de los pagos parciales ya almacenados
			    	    		if(cPagos.moveToFirst()){
			    	    			ContentValues registro = new ContentValues();
			    		    	    				
			    	    			do{
			    	    				// Each stored partial is rebuilt in idPago order. The
			    	    				// second argument is the sum of earlier partials. For
			    	    				// amounts 100 and 50 the calls are (100, 0, 1) and then
			    	    				// (50, 100, 2).
			    	    				pdf.configurarParcial(cPagos.getFloat(2), montoPagar, cPagos.getPosition()+1);
			    	    				//Fechas de emisión y vencimiento del pago parcial
			    	    				pdf.setFecha(cPagos.getString(3));
			    	    				pdf.setFechaVen(cPagos.getString(4));
			    		    	    		
			    	    				//Borro el parcial anterior
			    	    				File archivo = new File(cPagos.getString(5));
			    	    				archivo.delete();
			    	    				//Regenero, ahora que cambio la fecha
			    	    				String nombre="";
			    	    				int formato;
			    	    				formato=pref.getInt("formatoFactura", 1);
			    	    				// Formats 9 and 10 both produce a ticket. Any other value
			    	    				// leaves nombre empty, and that empty name is still stored
			    	    				// and queued.
			    	    				switch (formato) {
			    	    				case 1:
			    	    					nombre=pdf.generarFactura1();
			    	    					break;
			    	    				case 2:
			    	    					nombre=pdf.generarFactura2();
			    	    					break;
			    	    				case 3:
			    	    					nombre=pdf.generarFactura3();
			    	    					break;
			    	    				case 4:
			    	    					nombre=pdf.generarFactura4();
			    	    					break;
			    	    				case 5:
			    	    					nombre=pdf.generarFactura1_F2();
			    	    					break;
			    	    				case 6:
			    	    					nombre=pdf.generarFactura2_F2();
			    	    					break;
			    	    				case 7:
			    	    					nombre=pdf.generarFactura3_F2();
			    	    					break;
			    	    				case 8:
			    	    					nombre=pdf.generarFactura4_F2();
			    	    					break;
			    	    				case 9:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				case 10:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				}
			    	    				rutas.add(nombre);
			    	    				registro.put("pdf", nombre);
			    	    				mDbHelper.getmDb().update("PagosParciales", registro,"idPago="+cPagos.getInt(0), null);
			    	    				registro.clear();
			    	    				montoPagar+=cPagos.getFloat(2);//Para la siguiente lectura
			    	    			}while (cPagos.moveToNext());
			    	    		}
			    		    	    			
			    	    		//Numero del siguiente pago parcial
			    	    		int totalFacturas = 1;
			    	    		// New partials are numbered after the stored ones, and montoPagar
			    	    		// keeps accumulating from them. With 2 stored rows the first new
			    	    		// partial is number 3.
			    	    		cPagos = mDbHelper.getmDb().rawQuery("SELECT COUNT(*) FROM PagosParciales "+"WHERE idFactura="+ idFac,null);
			    	    		if(cPagos.moveToFirst()){
			    	    			totalFacturas = cPagos.getInt(0)+1;
			    	    		}
			    	    		cPagos.close();
			    			    				
			    	    		CajonPagoParcial[] cajones=adapPago.getListaCajones();
			    	    		for(int i=0;i<cajones.length;i++){
			    	    			// Any unsent slot, stored or new, makes the whole invoice
			    	    			// count as not sent.
			    	    			if(!cajones[i].isEnviada()) facturaEnviada=false;
			    	    			// An idPago of 0 marks a slot that is not yet stored. Only
			    	    			// those slots are inserted. Paid or sent flags of slots that
			    	    			// are already stored are not written here.
			    	    			if(cajones[i].getIdPago()==0){//No existe el id del parcial, se debe crear ahora
			    										
			    	    				ContentValues registroPago = new ContentValues();
		    										
			    	    				registroPago.put("fechaEm", cajones[i].getFechaEmision());
			    	    				registroPago.put("fechaVen", cajones[i].getFechaVencimiento());
						    			    	    	
			    	    				pdf.setFecha(cajones[i].getFechaEmision());
			    	    				pdf.setFechaVen(cajones[i].getFechaVencimiento());
						    					    	    
			    	    				registroPago.put("idFactura", idFac);
						    					    	
			    	    				if(cajones[i].isPagada()) registroPago.put("pagada", 1);
			    	    				else registroPago.put("pagada", 0);
			    	    				if(cajones[i].isEnviada()) registroPago.put("enviada", 1);
			    	    				else registroPago.put("enviada", 0);
			    	    				registroPago.put("monto",cajones[i].getImporte());
			    	    				pdf.configurarParcial((float)cajones[i].getImporte(), montoPagar,	totalFacturas);
			    							    		
			    	    				montoPagar+=cajones[i].getImporte();
			    	    				totalFacturas++;//Para el numero parcial que me aparezca y los fileNames distintos
			    									
			    	    				String nombre="";
			    	    				int formato;
			    	    				formato=pref.getInt("formatoFactura", 1);
			    	    				switch (formato) {
			    	    				case 1:
			    	    					nombre=pdf.generarFactura1();
			    	    					break;
			    	    				case 2:
			    	    					nombre=pdf.generarFactura2();
			    	    					break;
			    	    				case 3:
			    	    					nombre=pdf.generarFactura3();
			    	    					break;
			    	    				case 4:
			    	    					nombre=pdf.generarFactura4();
			    	    					break;
			    	    				case 5:
			    	    					nombre=pdf.generarFactura1_F2();
			    	    					break;
			    	    				case 6:
			    	    					nombre=pdf.generarFactura2_F2();
			    	    					break;
			    	    				case 7:
			    	    					nombre=pdf.generarFactura3_F2();
			    	    					break;
			    	    				case 8:
			    	    					nombre=pdf.generarFactura4_F2();
			    	    					break;
			    	    				case 9:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				case 10:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				default:
			    	    					break;
			    	    				}
			    	    				rutas.add(nombre);
			    	    				registroPago.put("pdf", nombre);
			    	    				mDbHelper.getmDb().insert("PagosParciales",null , registroPago);
			    	    			}
			    	    		}
			    	    		//Marcamos la factura como pagada si es el caso
			    	    		if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")){
			    	    			mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada = 1 WHERE id = "+ idFac);
			    	    		}
			    					    				
			    	    		final boolean finalFacturaEnviada=facturaEnviada;
			    	    		// This is posted before the final dismiss/run1 runnable, so
			    	    		// Enviado and the checkbox are updated before run1 runs. It
			    	    		// overwrites the Enviado value saved from mcbEnviada with the
			    	    		// state of the partial-payment slots.
			    	    		runOnUiThread(new Runnable(){

			    	    			@Override
			    	    			public void run() {
			    	    				if(finalFacturaEnviada){
			    	    					mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id = "+ idFac);
			    	    					mcbEnviada.setChecked(true);
			    	    				}else{
			    	    					mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=0 WHERE id = "+ idFac);
			    	    					mcbEnviada.setChecked(false);
			    	    				}				    						    	
			    	    			}
			    	    		});
			    	    	}
			    	    	// Pending changes are cleared only when the database opened.
			    	    	modificaciones = null;
		        		}

    				runOnUiThread(new Runnable(){
	    				@Override
	    				public void run() {

    				    // Any exception from dismiss is ignored, so the rest of this step still
    				    // runs.
    				    if(pDialog.isShowing())                              
    				        try { pDialog.dismiss(); } catch(Exception e) {}                              
    				  	
						DropboxSync.queueFiles(actividad,rutas,mDbHelper);
						// The flag is consumed once, so the deletion toast appears a single time.
						if(borrandoPago){
							borrandoPago=false;
							Toast.makeText(actividad, getString(R.string.pago_borrado), Toast.LENGTH_SHORT).show();
						}
						if (run1!=null)
							run1.run();
					}
		    			});
					}
    				}).start();
			}
		};
		generarPdf(run);	            
	}
}
