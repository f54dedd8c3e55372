/*
 * Shows the periods held in the active user's invoice history and lets the operator browse, close
 * or reopen them. One DbAdapter is opened in onCreate, shared by every handler including a
 * background thread, and closed in onDestroy. Tapping a period opens ListaPersonas for it, first
 * offering a choice between invoices and purchase orders unless the two checks in the click
 * handler send it straight there. A long press reopens the period through abrirAnio off the UI
 * thread and then refreshes the list on the UI thread. The list is also rebuilt whenever a
 * launched activity returns.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.util.ArrayList;

public class Historico extends Activity {

	private DbAdapter mDbHelper;
	private int tipoDocumento=0;
	/**
	 * Same object as this, kept so the anonymous listeners can pass it as a Context.
	 */
	private Activity ctx;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.listafacturas);
		
		ctx = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			tipoDocumento = extras.getInt("TipoDocumento");
		}

		mDbHelper = new DbAdapter(this);
		// Must be open before actualizarLista and the handlers query it.
		mDbHelper.open();
		
		((ImageView)findViewById(R.id.imagenAyuda)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(Historico.this);
				dR.mostrarResultado(getString(R.string.ayuda_historico));
				dR.show();
			}
		});
		
		//Se muestra el nombre del usuario seleccionado
		((TextView)findViewById(R.id.textUsuario)).setText(
				getSharedPreferences("PreferenciasUsuarios", 0).getString("nombre", "Usuario"));
		
		//Ocultamos el menu inferior y los demas iconos de arriba
		findViewById(R.id.Layoutfiltroabajo).setVisibility(View.GONE);
		// The listafacturas layout is shared, so controls this screen does not use are hidden and
		// the history icon is shown instead.
		findViewById(R.id.imagenMail).setVisibility(View.GONE);
		findViewById(R.id.imagenExcel).setVisibility(View.GONE);
		findViewById(R.id.imagenFiltrar).setVisibility(View.GONE);
		findViewById(R.id.icHistorico).setVisibility(View.VISIBLE);
		findViewById(R.id.icHistorico).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(Historico.this);
				dialog.setMessage(getString(R.string.quiere_cerrar_el_anio));
				dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Receives the same mDbHelper opened in onCreate.
						Utiles.cerrarAnio(Historico.this, mDbHelper);
					}
				});
				dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialog.create().show();
			}
		});
		
		actualizarLista();

		ListView lista = (ListView)findViewById(R.id.listaFacturas); 
		//Listener para los elementos
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The item is the raw "month/year" string from getAniosHistorico, not the
				// formatted text shown, and it is passed unchanged as the "Anio" extra.
				String anio = (String)parent.getAdapter().getItem(position);
				
				final Intent intent = new Intent(Historico.this, ListaPersonas.class);
				intent.putExtra("Tipo", 1);
				intent.putExtra("Anio", anio);

				// When both checks hold, ListaPersonas opens with no "TipoPersona" extra;
				// otherwise the chooser sets it to 0 for invoices or 1 for purchase orders, the
				// index of the tapped entry.
				if (Tienda.personalizarMenuAdquirido(ctx) 
						&& !ConfiguracionFactura.mostrarOrdenes(ctx))
				{
					startActivityForResult(intent, 0);
				}
				else{
					AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
					dialog.setItems(new CharSequence[]{getString(R.string.facturas),getString(R.string.ordenes_de_compra)}, 
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							intent.putExtra("TipoPersona", which);
							startActivityForResult(intent, 0);						}
					});
					dialog.create().show();
				}
			}
		});
		lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,	int position, long id) {
				
				// final so that the worker thread below can read it.
				final String anio = (String)parent.getAdapter().getItem(position);
				
				//Se pide confirmacion antes de sacar el año del historico
				AlertDialog.Builder dialog = new AlertDialog.Builder(Historico.this);
				dialog.setMessage(getString(R.string.conf_sacar_de_historico));
				dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						final ProgressDialog progressDialog = ProgressDialog.show(Historico.this, null, getString(R.string.espere));

						// abrirAnio runs off the UI thread while the progress dialog stays up;
						// views may only be changed on the UI thread, so the dismiss and the
						// refresh are posted through runOnUiThread.
						new Thread(new Runnable() {
							@Override
							public void run() {

								// The user id is read from preferences when the thread runs,
								// defaulting to 0.
								mDbHelper.abrirAnio(anio, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario",0));

								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										progressDialog.dismiss();
										actualizarLista();
									}
								});
							}
						}).start();
					}
				});
				dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialog.create().show();
				
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});

		Anuncios.cargarAnuncios(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes after any return, since closing or reopening periods elsewhere can change the
		// list.
		actualizarLista();
	}

	/**
	 * Método para actualizar la lista de facturas
	 */
	public void actualizarLista()
	{

		//Obtenemos la lista de meses para poder pasar los nuemros de mes a un nombre
		final String meses[] = getResources().getStringArray(R.array.meses);

		//Obtenemos la lista de periodos del historico
		ArrayList<String> anios = mDbHelper.getAniosHistorico(getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));

		//Creamos el adaptador
		ArrayAdapter<String> adap = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, anios) {

			public View getView(int position, View convertView, ViewGroup parent) {

				TextView textView = (TextView)super.getView(position, convertView, parent);
				String item[] = getItem(position).split("/");
				// Example: for "3/" followed by a year, mes is 2, so the row reads the year
				// followed by the third name in the meses array.
				int mes = Integer.valueOf(item[0])-1;
				textView.setText(item[1]+" "+meses[mes]);
				// The text color comes from the current theme rather than from the default of
				// simple_list_item_1.
				textView.setTextColor(
						Historico.this.getResources().getColor(
								ThemeUtils.getTextViewColor(Historico.this)));
				return(textView);
			}
		};

		//Asignamos el adaptador al listView
		ListView lista = (ListView)findViewById(R.id.listaFacturas); 

		// Each call builds a new adapter and replaces the old one.
		lista.setAdapter(adap);

	}


	protected void onDestroy() {
		// Closes the adapter opened in onCreate; a reopen thread still running at this point would
		// be using this same adapter.
		mDbHelper.close();
		super.onDestroy();
	}
}
