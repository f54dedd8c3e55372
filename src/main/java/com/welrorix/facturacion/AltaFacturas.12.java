package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.utiles.DialogoResultado;

import java.io.File;
import java.text.DecimalFormat;

public class AltaFacturas extends Activity {

	public 	DbAdapter mDbHelper;
	private int 			IDFactura=0;
	private 	float 			montoPagado=0;
	private		float			montoPagosSinPagar=0;
	private     ToggleButton 	pagadototal;
	private 	String 			ruta=null;
	private 	ImageView 		helpimprimir;
	private  	Dialog 			dialog;
	private 	String 			textoAyuda="";
	private 	CheckBox 		mcbPagada=null;
	private 	boolean 		modificar=false;
	private 	boolean 		borrandoPago=false;
	Activity 					actividad;
	private		DecimalFormat 	formateador;

	
	 private void abrirDialogoImprimir() {
		
		final Dialog dialog = new Dialog(this);
		//setup the window
		 Window window = dialog.getWindow();
		 window.requestFeature(Window.FEATURE_NO_TITLE);
		 
		 //setup the soft keyboard
		window.setSoftInputMode (
		WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED|
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//sets the backgroung programmatically (the one that surrounds the dialog)
		window.setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialogoimpresion);
		
		TextView txRecordatorio=(TextView) dialog.findViewById(R.id.recordatorio);
		
		//set up text 
		
		ToggleButton toglePago=(ToggleButton) findViewById(R.id.togglePagadoParcial);
	
		// The reminder is shown only when the partial payment toggle is on and the seek bar is not
		// at 0.
		if (toglePago.isChecked()==true) { // toggle is enabled
			SeekBar pbPorCien=(SeekBar) findViewById(R.id.seekPago);
			if (pbPorCien.getProgress()!=0) { // sb!=0, we show the text
				txRecordatorio.setVisibility(View.VISIBLE); 
				}
			else { // sb==0, reset it to hide it
				txRecordatorio.setVisibility(View.GONE);
				}
		} else {
			txRecordatorio.setVisibility(View.GONE);
		}
		
		Button btn_ver = (Button) dialog.findViewById(R.id.btn_ver);
		btn_ver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // Comprobar que el pdf existe
			   File f = new File(ruta);
			   // The PDF must exist before it is handed to a viewer. The dialog closes in both
			   // cases.
			   if (f.exists()) {
				   AccederAlPdf();
				   dialog.dismiss(); }
			   else {
				   Toast.makeText(AltaFacturas.this, getString(R.string.txerrmsg3), Toast.LENGTH_SHORT).show();
				   dialog.dismiss();
			   }
			}
		});
		
		Button btn_imprimir = (Button) dialog.findViewById(R.id.btn_imprimir);
		btn_imprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // Comprobar que el pdf existe
			   File f = new File(ruta);
			   // Same existence check as the view button, but the file goes to the chosen printer
			   // app.
			   if (f.exists()) {
				   ImprimirPdf();
				   dialog.dismiss(); }
			   else {
				   Toast.makeText(AltaFacturas.this, getString(R.string.txerrmsg3), Toast.LENGTH_SHORT).show();
				   dialog.dismiss();
			   }
			}
		});

	   // Configurar boton para cancelar dialogo
	   Button btn_cancelar = (Button) dialog.findViewById(R.id.btn_cancelar);
	   btn_cancelar.setOnClickListener(new View.OnClickListener() {

	   @Override
	    public void onClick(View v) {
	        // Se cierra el dialogo
	        dialog.cancel();
	    }    	
	   });	   
  
	   helpimprimir = (ImageView) findViewById(R.id.imagenAyuda);
	   

	   ImageView ayuda = (ImageView) findViewById(R.id.imagenAyuda);
	   ayuda.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	    	DialogoResultado dR = new DialogoResultado(actividad);
			dR.mostrarResultado(textoAyuda);
			dR.show();
			dialog.dismiss();
	    }
	   });
	    
	   dialog.show();
	   
	 }
	 
	 private void AccederAlPdf() {
		   Intent intent = new Intent(Intent.ACTION_VIEW);
		   File file = new File(ruta);
		   // The authority must match the FileProvider declared for the app. getUriForFile throws
		   // IllegalArgumentException for a file outside its configured paths.
		   Uri path = FileProvider.getUriForFile(actividad, "com.welrorix.facturacion.provider", file);
		    intent.setDataAndType(path, "application/pdf");
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(intent);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.txerrmsg2), Toast.LENGTH_LONG).show();
			}

	 }
	 
	 private void ImprimirPdf() {
			try {
				
			   File file = new File(ruta);
			   Uri path = FileProvider.getUriForFile(actividad, "com.welrorix.facturacion.provider", file);

			   Intent imprimir = new Intent(Intent.ACTION_VIEW); 
			   // Limits the intent to the printer package picked in the settings. If that app is
			   // missing, the ActivityNotFoundException below shows a message.
			   imprimir.setPackage(ConfiguracionFactura.getPackageImpresoraElegida(actividad));
			   imprimir.setDataAndType(path, "application/pdf");
			   imprimir.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			   startActivity(imprimir);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.txerrmsg2B), Toast.LENGTH_LONG).show();
			}

	 }
	
	
	private void eliminarPagoParcial(final int orden) {
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		AdaptadorPagoParcial adap = (AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
		final CajonPagoParcial item=adap.getItem(orden);
		
		// An idPago of 0 marks a payment that was never stored, so it is only removed from the
		// list and the dialog shows just the title, with no message.
		if (item.getIdPago()==0) 
			build.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
						eliminarPagoParcialNoGuardado(orden);
						dialog.dismiss();
						
				   }
				   });
		else {
			build.setMessage(getString(R.string.mensaje_eliminar_pago));
			build.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
						eliminarPagoParcialGuardado(orden);
						dialog.dismiss();
						
				   }
				   }); 
		}

		build.setTitle(getString(R.string.titulo_eliminar_pago))
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
			     }
			   });
		 
		build.create().show();	
	}
	
	/**
	 * The positive button deletes and the negative button opens the editor for the payment at
	 * orden.
	 */
	private void ModificarOEliminar (final int orden) { // preguntar al usuario si desea modificar o eliminar
		
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.quedeseahacer));
		
		build.setPositiveButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
					// call delete code
					dialog.dismiss();
					eliminarPagoParcial(orden);
					
			   }
			   });
		
		build.setNegativeButton(getString(R.string.modificar), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
					abrirDialogoEditarPago(orden);
					dialog.cancel();
			     }
			   });
		
		
		build.create().show();
	}
	
	private void eliminarPagoParcialNoGuardado(int orden) {
		AdaptadorPagoParcial adap=(AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
		CajonPagoParcial[] cajones=adap.getListaCajones();
		// Only an unpaid installment counts toward montoPagosSinPagar, but montoPagado is reduced
		// for every removed payment.
		if (cajones[orden].isPagada() == false) montoPagosSinPagar-=cajones[orden].getImporte();
		montoPagado-=cajones[orden].getImporte();
		// Once the last unsaved payment is removed, the list is cleared and both paid controls are
		// enabled again.
		if ((cajones.length-1)!=0) {
		
			
			// Copies every entry except the one at orden. With 4 entries and orden 1, index 0 is
			// copied first, then indices 2 and 3 go to positions 1 and 2.
			CajonPagoParcial [] aux=new CajonPagoParcial[cajones.length-1];
			System.arraycopy(cajones, 0, aux, 0, orden);
			System.arraycopy(cajones, orden+1, aux, orden,cajones.length- orden-1);
			((ListView) findViewById(R.id.listaPagosParciales)).setAdapter(new AdaptadorPagoParcial(this, aux));
		} else { // no quedan pagos parciales sin guardar
			(((ListView) findViewById(R.id.listaPagosParciales))).setAdapter(null);
			if (mcbPagada!=null) mcbPagada.setEnabled(true);
			pagadototal.setEnabled(true);
		}
		actualizarTotalesPagos();
	}

	/**
	 * Deletes a payment already stored. It updates the totals, clears the partial toggle and saves
	 * the invoice again.
	 */
	private void eliminarPagoParcialGuardado(int orden) {
		AdaptadorCajon adap2=(AdaptadorCajon) ((ListaExpandible) findViewById(R.id.listaProductos)).getAdapter();
		if ( adap2!=null) {
				CajonProducto[] cajn=adap2.getListaCajones();
				// A first product whose code and numAux are both 0 counts as an empty product
				// list, so deleting a stored payment is refused.
				if (cajn==null || cajn.length<=0 || (cajn[0].getCodigo() == 0 && cajn[0].getNumAux() == 0)) { 
					Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
				}
				else {
						
					AdaptadorPagoParcial adap=(AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
					CajonPagoParcial[] cajones=adap.getListaCajones();
					
					if (cajones[orden].isPagada() == false) montoPagosSinPagar-=cajones[orden].getImporte();
					montoPagado-=cajones[orden].getImporte();
					// if this pago is the last

					if (cajones.length==1) { // es el ultimo pago
						// With no payments left, the paid amount is set to exactly 0 and the whole
						// total is shown as still to pay.
						montoPagado=0;
						ListView listPagos=(ListView) findViewById(R.id.listaPagosParciales);
						listPagos.setAdapter(null);
						TextView textMontoPagado=(TextView) findViewById(R.id.textMontoPagado);
						textMontoPagado.setText(formateador.format(0));
						TextView textMontoPorPagar=(TextView) findViewById(R.id.textMontoPorPagar);
						textMontoPorPagar.setText(formateador.format(this.getTotal()));
					} 
					
		        	TextView porpagar=(TextView) findViewById(R.id.textMontoPorPagar);
					String pp=porpagar.getText().toString();
					// The invoice is marked unpaid again only when the shown remaining amount is
					// the exact text "0".
					if (pp.equals("0")) { // ya se habia pagado todo
						Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id FROM Facturas WHERE id=" + IDFactura + " AND Idusuario=" +   
							getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE).getInt("idUsuario", 0), null); 
						// The invoice id is taken from the first row of the query, filtered by
						// both invoice id and the current user.
						cFac.moveToFirst();
						int idFac = cFac.getInt(0);  // record the ID
						mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada = 0 WHERE id = " + idFac);
					}
					// The stored payment row is deleted by its own idPago.
					mDbHelper.getmDb().execSQL("DELETE FROM PagosParciales WHERE idPago=" + cajones[orden].getIdPago());
					
					
					// borrar el pdf anexo
					File archivo = new File(cajones[orden].getUriPdf());
					// The PDF attached to this payment is deleted along with its row.
					archivo.delete();
					ToggleButton btpagadoparcial=(ToggleButton) findViewById(R.id.togglePagadoParcial);
					btpagadoparcial.setChecked(false);
					ListView listaPagos=(ListView) findViewById(R.id.listaPagosParciales);
					// Shifts the later entries down one place, then keeps the first length-1. With
					// 3 entries and orden 0, entries 1 and 2 move to 0 and 1 and aux holds those
					// two.
					System.arraycopy(cajones, orden+1, cajones, orden, cajones.length-orden-1);
					CajonPagoParcial [] aux=new CajonPagoParcial[cajones.length-1];
					System.arraycopy(cajones, 0,  aux, 0, cajones.length-1);
					listaPagos.setAdapter(new AdaptadorPagoParcial(this, aux));
					actualizarTotalesPagos();
					borrandoPago=true;
					// guardar la factura de nuevo:
					modificarFactura(null);

					
				}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
		}
	}
	
}
