package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdapBusquedaProducto;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.Producto;
import java.util.ArrayList;

public class AltaFacturas extends Activity {

	private int IDFactura = 0;	
	
	/*
	 * Dialog que se utilizara para mostrar mensaje de espera durante algunas
	 * operaciones de larga duración.
	 */
	private Dialog dialog;

	/* Intent usado para abrir las pantallas del menú de opciones. */
	private Intent intent1;

	/* Acceso a la base de datos. */
	public DbAdapter mDbHelper;

	/* Checkbox que indica si la factura ha sido enviada. */
	private CheckBox mcbEnviada;

	/* Cajón que contendrá los productos de la factura. */
	private AdaptadorCajon productos = null;

	/* Suma de los pagos realizados. */
	private float montoPagado = 0.0F;

	/* Indica si se está modificando una factura existente. */
	private boolean modificar = false;

	/* Es la función que se llama cuando pulsamos el botón salir.
	 * Realizará un Pdf o almacenará la información según proceda. */
	private void salirProceso() {
		// Continuation run once modificarFactura or generarPdf has done its work. It closes the
		// wait dialog first. For a new invoice it stores it and only then finishes; an edited
		// invoice just finishes.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
				if (!modificar)
					almacenarFactura(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				else
					finish();
			}
		};
		// An edited invoice is updated in place and gets no PDF here. A new one gets its PDF
		// before it is stored.
		if (modificar) {
			modificarFactura(run);
		} else {
			generarPdf(run);
		}
	}

	/* Es la función que se llama cuando se pulsa el botón salir o nos vamos  a la interfaz 
	 * de generar presupuesto/factura. Sirve para asegurarnos de que el usuario quiere realizar el proceso.
	 */
	private void preguntasalirproceso(String mensaje) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(mensaje);
		build.setPositiveButton(getString(R.string.si),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {					
						// Vemos si la factura, debido a su fecha, era una factura que se iba a historico.
						// Si era asi, pedimos confirmación antes de continuar.
						if (mDbHelper.isGoingToHistory(((DatePicker) findViewById(R.id.fechaEmision)).getDayOfMonth()+
								"/"+(((DatePicker) findViewById(R.id.fechaEmision)).getMonth()+1)+
								"/"+((DatePicker) findViewById(R.id.fechaEmision)).getYear(), GestionUsuarios.getIdUsuario(AltaFacturas.this))){
							AlertDialog.Builder dial = new AlertDialog.Builder(AltaFacturas.this);
							dial.setMessage(getString(R.string.se_va_a_historico));
							dial.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									 salirProceso();
								}
							});
							dial.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Declining only closes the dialog, and the invoice is neither
									// saved nor the screen closed.
									return;
								}
							});
							dial.create().show();
						}else{
							salirProceso();
						}
					}
				});
		build.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		build.create().show();
	}

	/* Esta función actualiza el checkbox de envio y el campo envio de la tabla Facturas
	 * en función de si todos los pagos parciales asociados han sido enviados o no. */
	private void actualizarEnviada() {
		Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id FROM Facturas WHERE id=" + IDFactura + 
				" AND Idusuario="+ getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario", 0), null);
		// The invoice is looked up only for the user stored in PreferenciasUsuarios, and that user
		// id defaults to 0. If no row is found, nothing changes.
		if (cFac.moveToFirst()) {
			int idFac = cFac.getInt(0);
			Cursor cPagos = mDbHelper.getmDb().rawQuery("SELECT enviada FROM PagosParciales WHERE idFactura = " + idFac, null);
			// With no partial payments, neither the checkbox nor the Enviado column is touched.
			if (cPagos.moveToFirst()) {
				boolean enviada = true;
				// The invoice counts as sent only if every payment has a nonzero enviada. One zero
				// is enough to clear it.
				do {
					if (cPagos.getInt(0) == 0) {
						enviada = false;
					}
				} while (cPagos.moveToNext());
				int env;
				if (enviada) {
					env = 1;
					mcbEnviada.setChecked(true);
				} else {
					env = 0;
					mcbEnviada.setChecked(false);
				}
				mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=" + env + " WHERE id = " + idFac);
			}
			cPagos.close();
		}
		cFac.close();
	}

	/* Cierre de la conexión a la base de datos. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// super.onDestroy runs first, and any error while closing the database is swallowed so
		// destruction goes on.
		try {
			if (mDbHelper != null)
				mDbHelper.close();
		} catch (Exception e) {
			return;
		}
	}

	/* Si actualizamos el precio del cajón de productos y automáticamente se dispara 
	* el precio por encima del pre-pago/pagos, notificamos de que se eliminan los últimos pagos hasta que se vuelve a poder. */
	private void actualizarPagosMaximo() {
		// Totals are refreshed first so that montoPagado matches the current list before it is
		// compared with the total.
		actualizarTotalesPagos();				
		AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
		// No trimming happens, and no toast is shown, while the payments list has no adapter or
		// the total still covers what has been paid.
		if (adap != null && getTotal() < montoPagado) {
			CajonPagoParcial[] pagos = adap.getListaCajones();
			// Payments are removed from the last to the first. The condition is checked again
			// after each removal, so the loop stops once the total covers the paid amount or the
			// first payment has been handled. A payment with idPago 0 takes the unsaved removal
			// path; any other id takes the saved one.
			for (int pos = pagos.length-1; getTotal() < montoPagado && pos >= 0; pos--) {
				if (pagos[pos].getIdPago() == 0)
					eliminarPagoParcialNoGuardado(pos);
				else
					eliminarPagoParcialGuardado(pos);
			}
			Toast.makeText(AltaFacturas.this, getString(R.string.pagos_eliminados), Toast.LENGTH_SHORT).show();
		}
		// Refreshed again so the totals reflect any payments just removed.
		actualizarTotalesPagos();
	}		
	
	private void configurarBusquedaCliente() {		
		final ImageView icBuscar = (ImageView)findViewById(R.id.botonBuscarCliente);
		final Spinner spCli = (Spinner)findViewById(R.id.spinnerCliente);
		final AutoCompleteTextView editBusqueda = (AutoCompleteTextView)findViewById(R.id.editBusqueda);
		// The client list comes from the spinner's own cursor, so a list index is also the spinner
		// position. A client matches by Cliente equality.
		final ArrayList<Cliente> clientes = Cliente.cursorToArray(((SimpleCursorAdapter)spCli.getAdapter()).getCursor());
		final ArrayAdapter<Cliente> adap = new ArrayAdapter<Cliente>(this, android.R.layout.simple_dropdown_item_1line, clientes);
		adap.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		editBusqueda.setAdapter(adap);
		editBusqueda.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				Cliente item = (Cliente)adapter.getItemAtPosition(pos);
				int indexOf = clientes.indexOf(item);
				// If the chosen client is not found, the spinner keeps its previous selection but
				// is still shown again.
				if (indexOf != -1)
					spCli.setSelection(indexOf);
				spCli.setVisibility(View.VISIBLE);
				editBusqueda.setVisibility(View.GONE);
				icBuscar.setImageResource(R.drawable.ic_busq);
				editBusqueda.setText("");
			}			
		});
		icBuscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search toggle does nothing while the client spinner is disabled.
				if(spCli.isEnabled()){
					if (spCli.getVisibility() == View.VISIBLE) {
						spCli.setVisibility(View.GONE);
						editBusqueda.setVisibility(View.VISIBLE);
						editBusqueda.requestFocus();
						icBuscar.setImageResource(R.drawable.ic_menu_cerrar);
					} else {
						spCli.setVisibility(View.VISIBLE);
						editBusqueda.setVisibility(View.GONE);
						icBuscar.setImageResource(R.drawable.ic_busq);
					}
				}
			}
		});
	}
	
	private void configurarBusquedaProducto() {		
		final ImageView icBuscarpro = (ImageView)findViewById(R.id.botonBuscarProducto);
		final Spinner spPro = (Spinner)findViewById(R.id.spinnerProducto);
		final AutoCompleteTextView editBusquedaPro = (AutoCompleteTextView)findViewById(R.id.editBusquedaPro);
		// Built from the product spinner's cursor, so indexOf positions line up with spinner
		// positions.
		final ArrayList<Producto> productos = Producto.cursorToArray(((SimpleCursorAdapter)spPro.getAdapter()).getCursor());
		final AdapBusquedaProducto adap = new AdapBusquedaProducto(this, android.R.layout.simple_spinner_item, productos);
		editBusquedaPro.setAdapter(adap);
		editBusquedaPro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				Producto item = (Producto)adapter.getItemAtPosition(pos);
				int indexOf = productos.indexOf(item);
				if (indexOf != -1)
					spPro.setSelection(indexOf);
				spPro.setVisibility(View.VISIBLE);
				editBusquedaPro.setVisibility(View.GONE);
				icBuscarpro.setImageResource(R.drawable.ic_busq);
				editBusquedaPro.setText("");
			}			
		});
		icBuscarpro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the client search, this toggle works even when the spinner is disabled
				// and does not request focus.
				if (spPro.getVisibility() == View.VISIBLE) {
					spPro.setVisibility(View.GONE);
					editBusquedaPro.setVisibility(View.VISIBLE);
					icBuscarpro.setImageResource(R.drawable.ic_menu_cerrar);
				} else {
					spPro.setVisibility(View.VISIBLE);
					editBusquedaPro.setVisibility(View.GONE);
					icBuscarpro.setImageResource(R.drawable.ic_busq);
				}
			}
		});
	}	

	 /* Sabiendo qué tipo de iva (0-normal, 1-reducido o 2-superreducido) necesitamos saber el porcentaje real
     * correspondiente que se nos ha guardado este tipo de IVA en nuestras preferencias de configuracion de factura. */
    private float DameElPorcentajeDeIVA (int tipoiva) {
        SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", 0);
        float porcentaje = 0;
        // An unknown type, or a missing preference key, yields 0 percent.
        switch (tipoiva) {
            case 0: porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva", 0))); break;
            case 1: porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva2", 0))); break;
            case 2: porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva3", 0))); break;
        }
        return porcentaje;
    }

    /* Sabiendo qué tipo de recargo de equivalencia (0-normal, 1-reducido o 2-superreducido) necesitamos saber el porcentaje real
     * correspondiente que se nos ha guardado este tipo de precargo en nuestras preferencias de configuracion de factura. */
    private float DameElPorcentajeDeRecargoDeEquivalencia (int tipoRecargo) {
        SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", 0);
        float porcentaje = 0;
        // An unknown type, or a missing preference key, yields 0 percent.
        switch (tipoRecargo) {
            case 0: porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia", 0))); break;
            case 1: porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia2", 0))); break;
            case 2: porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia3", 0))); break;
        }
        return porcentaje;
    }
    
    /* Configuración del botón de opciones */
    @Override
  	public boolean onCreateOptionsMenu(Menu menu) {

  		// Item ids 1 to 5 must match the cases in onOptionsItemSelected.
  		MenuItem item2 = menu.add(0, 1, 0, getString(R.string.datosusuario));
  		item2.setIcon(R.drawable.edit2);
  		 		
        MenuItem item = menu.add(0, 2, 0, getString(R.string.datosfac));
        item.setIcon(R.drawable.edit2);
        item = menu.add(0, 3, 0, getString(R.string.clientes));
        item.setIcon(R.drawable.edit2);
        item = menu.add(0, 4, 0, getString(R.string.productos));
        item.setIcon(R.drawable.edit2);
        item = menu.add(0, 5, 0, getString(R.string.categprod));
        item.setIcon(R.drawable.edit2);
	    return true;       
  	}

    /* Función para mostrar el menú emergente. Detecta qué iten se ha elegido y actúa en
   	 * función de ello. */	
   	 @Override
   	 public boolean onOptionsItemSelected(MenuItem item) {

   		 switch (item.getItemId()) {
   		 	case 1:
   		 		 intent1=new Intent(this,GestionUsuarios.class);
                 // User management is the only screen opened for a result, with request code 0.
                 startActivityForResult(intent1,0);
   		 		break; 
   	        case 2:
   	            intent1=new Intent(this,ConfiguracionFactura.class);
   	            startActivity(intent1);
   	            break;
   	        case 3:
   	            intent1=new Intent(this,ListaPersonas.class);
   	            // The Tipo extra set to 0 selects which kind of person the list shows.
   	            intent1.putExtra("Tipo",0);
   	            startActivity(intent1);
   	            break;
   	        case 4:
   	            intent1=new Intent(this,Productos.class);
   	            startActivity(intent1);
   	            break;
   	        case 5:
   	            intent1=new Intent(this,CategoriasProductos.class);
   	            startActivity(intent1);
   	            break;
   	     // Unknown item ids are passed to the default Activity handling.
   	     default:
             return super.onOptionsItemSelected(item);
         }
   		 
   		return true;
   	 }
}
