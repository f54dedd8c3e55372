package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

/**
 * Screen for correcting an existing invoice. It keeps running totals of partial payments in
 * montoPagado and montoPagosSinPagar, and they must be adjusted whenever a payment row is removed.
 */
public class RectificacionFactura extends Activity {
	private int IDFactura=0;
	private float montoPagado=0;
	private float montoPagosSinPagar=0;
    private String ruta = null;
    private String textoAyuda="";
    Activity actividad;
    private ToggleButton pagadototal;
    private CheckBox mcbPagada = null;
    private ImageView helpimprimir;
	private DecimalFormat formateador;
	public DbAdapter mDbHelper;
	private Dialog dialog;
	private boolean modificar = false;
	private boolean borrandoPago = false;
	
	/**
	 * Builds a new dialog on every call. Every button path dismisses or cancels it, so a failed
	 * launch never leaves it open.
	 */
	private void abrirDialogoImprimir() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogoimpresion);
        
        TextView txRecordatorio=(TextView)dialog.findViewById(R.id.recordatorio);
        
        // The reminder appears only when partial payment is switched on and the seek bar is above
        // 0.
        if(((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked() && 
        		((SeekBar)findViewById(R.id.seekPago)).getProgress()!=0){
        	txRecordatorio.setVisibility(View.VISIBLE);
        }else{
        	txRecordatorio.setVisibility(View.GONE);
        }
		
        Button boton = (Button) dialog.findViewById(R.id.btn_ver);
                 boton.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v) {
                        File file = new File(ruta);
                        if (file.exists()) {
                                Uri path = Uri.fromFile(file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                  // No package is set, so any installed PDF viewer can handle
                                  // this. If none is installed, the catch shows txerrmsg2.
                                  intent.setDataAndType(path, "application/pdf");
                                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                        startActivity(intent);
                            dialog.dismiss();
                            }
               catch (ActivityNotFoundException e) {
                    Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg2),Toast.LENGTH_LONG).show();
                    dialog.dismiss();
               }
         } else{
             Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg3),Toast.LENGTH_SHORT).show();
             dialog.dismiss();
         }
        }
 });
                 
         Button btn_imprimir= (Button) dialog.findViewById(R.id.btn_imprimir);
         btn_imprimir.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                File file = new File(ruta);
                if (file.exists()) {
                	try {
                	    Intent intent = new Intent(Intent.ACTION_VIEW);
                        // This is limited to the configured printer package, so a missing or
                        // uninstalled app ends in txerrmsg2B.
                        intent.setPackage(ConfiguracionFactura.getPackageImpresoraElegida(actividad));
                        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                        startActivity(intent);
                        dialog.dismiss();
                    }catch(ActivityNotFoundException e)
                    {
                    	Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg2B),Toast.LENGTH_LONG).show(); 
                    	dialog.dismiss();
                    }
                } else{
                    Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg3),Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
 }});

       Button cancelar= (Button) dialog.findViewById(R.id.btn_cancelar);
       cancelar.setOnClickListener(new View.OnClickListener()
      {
              @Override
              public void onClick(View v) {
                dialog.cancel();
        }});
       
        // The help icon belongs to the activity layout, not the dialog. Its listener is replaced
        // on each call and dismisses only the dialog from that call.
        helpimprimir=(ImageView)findViewById(R.id.imagenAyuda);

        helpimprimir.setOnClickListener(new View.OnClickListener() {
			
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
	
	private void eliminarPagoParcial(final int orden){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		AdaptadorPagoParcial adap=(AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
		CajonPagoParcial cajon = (adap).getItem(orden);
		
		// An id of 0 means the payment is not stored yet. That branch sets no message and only
		// removes the row from the list.
		if(cajon.getIdPago()==0){//Si no tiene id de pago, el pago aun no se guardó
			builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					eliminarPagoParcialNoGuardado(orden);
					dialog.dismiss();
				}
			});
		}else{
			builder.setMessage(getString(R.string.mensaje_eliminar_pago));
			builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					eliminarPagoParcialGuardado(orden);
					dialog.dismiss();
				}
			});
		}
		builder.setTitle(getString(R.string.titulo_eliminar_pago))
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void ModificarOEliminar(final int orden){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.quedeseahacer));
		
		// The dialog is dismissed before the delete confirmation opens, so two dialogs are never
		// stacked.
		builder.setPositiveButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				eliminarPagoParcial(orden);
			}
		});
		
		builder.setNegativeButton(getString(R.string.modificar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				abrirDialogoEditarPago(orden);
				dialog.cancel();		
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void eliminarPagoParcialNoGuardado(int orden){
		AdaptadorPagoParcial adap = ((AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter());
		CajonPagoParcial[] cajones = adap.getListaCajones();
		// Only unpaid rows count toward montoPagosSinPagar, but every row counts toward
		// montoPagado.
		if(!cajones[orden].isPagada())
			montoPagosSinPagar-=cajones[orden].getImporte();
		montoPagado-=cajones[orden].getImporte();

		// This removes index orden by copying the parts before and after it. For example, with
		// length 3 and orden 1, aux gets [0] followed by [2].
		if(cajones.length-1!=0){
			CajonPagoParcial[] aux = new CajonPagoParcial[cajones.length-1];
			System.arraycopy(cajones, 0, aux, 0, orden);  
			System.arraycopy(cajones, orden+1, aux, orden, cajones.length-orden-1);  
			((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(new AdaptadorPagoParcial(this, aux));
		}else{
			((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(null);//Inicializo la lista a vacio			
			//Si se elimino el ultimo pago habilito los restantes metodos de pago
			if(mcbPagada!=null)
				mcbPagada.setEnabled(true);
			// Once no partial payments remain, the other payment options are enabled again.
			pagadototal.setEnabled(true);
		}

		actualizarTotalesPagos();
	}
	
	private void eliminarPagoParcialGuardado(int orden){
		AdaptadorCajon adap2 = ((AdaptadorCajon)((ListaExpandible) findViewById(R.id.listaProductos)).getAdapter());
		if(adap2!=null){
			CajonProducto[] cajn = adap2.getListaCajones();
			// This acts only when the product list has a first item whose codigo or numAux is not
			// 0. Otherwise nothing is deleted and a toast is shown.
			if(cajn != null && cajn.length > 0 && (cajn[0].getCodigo()!=0||cajn[0].getNumAux()!=0)){
				AdaptadorPagoParcial adap = ((AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter());
				CajonPagoParcial[] cajones = adap.getListaCajones();
				if(!cajones[orden].isPagada())
					montoPagosSinPagar-=cajones[orden].getImporte();
				montoPagado-=cajones[orden].getImporte();

				if(cajones.length==1){//Era el ultimo pago
					// Removing the last payment resets the paid amount. The amount still to pay
					// shows the full invoice total again.
					montoPagado=0;
					((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(null);  

					((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(0L));
					((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(getTotal()));
				}
				// This compares against the formatted text of the remaining amount, so only an
				// exact display of "0" clears the Pagada flag.
				if(((TextView) findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")){
					//Marco la factura como NO pagada
					Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id FROM Facturas WHERE " +
							"id=" + IDFactura + " AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios",MODE_PRIVATE).getInt("idUsuario", 0), null);
					// The lookup also filters by the stored idUsuario (default 0), and the update
					// uses the id read back from it.
					cFac.moveToFirst();
					int idFac=cFac.getInt(0);

					mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada = 0 WHERE id = " + idFac);
				}
				//Borro el pago de la base de datos
				mDbHelper.getmDb().execSQL("DELETE FROM PagosParciales WHERE idPago=" + cajones[orden].getIdPago());
				
				//Borro el pdf del pago
				File archivo = new File(cajones[orden].getUriPdf());
				archivo.delete();
				
				//Desactivo el toggle de pagado parcial
				((ToggleButton)findViewById(R.id.togglePagadoParcial)).setChecked(false);

				ListView listaPagos=(ListView)findViewById(R.id.listaPagosParciales);
				// The array is shifted left in place, then all but the last slot is copied. For
				// example, [a,b,c] with orden 0 becomes [b,c,c], and aux is [b,c].
				System.arraycopy(cajones, orden+1, cajones, orden, cajones.length-orden-1);
				CajonPagoParcial[] aux = new CajonPagoParcial[cajones.length-1];
				System.arraycopy(cajones, 0, aux, 0, cajones.length-1);
				listaPagos.setAdapter(new AdaptadorPagoParcial(this, aux));
				actualizarTotalesPagos();
				// The flag is set before modificarFactura runs, so it is already true during that
				// call.
				borrandoPago=true;
				modificarFactura(null);//Actualizo el registro de factura
			}
			else{
				Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
			}
		}
		else{
			Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
		}
	}
}
