/*
 * Android activity that lists the clients, suppliers or salespeople stored in the local database,
 * filtered by search text, by year and by a hidden flag. The "Tipo" extra selects the mode. With 0
 * it is a management screen: a tap opens the person's form, a long press offers create document,
 * delete or toggle hidden, and an icon offers Excel import and export. Any other value makes it a
 * selection screen: a tap opens ListaFacturas and a long press offers create document or edit.
 * Shared fields such as tipoPersona, busqueda, anio and idCliente connect the listeners to
 * listarPersonas, which rebuilds the adapter after every change. onActivityResult handles the file
 * picker result and refreshes the list when other screens return.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.db.InsertaMasivo;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.fileExplorer.FileExplorer;
import com.welrorix.facturacion.fileExplorer.SelectionMode;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExcelHandler;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.Strings;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

/*
 * ACTIVIDAD
 * 
 * La clase ListaPersonas muestra el conjunto de clientes, proveedores o vendedores registrados en el sistema
 */
public class ListaPersonas extends Activity {

	/**
	 * Opened in onCreate and closed in onDestroy; every query, update and delete in this activity
	 * goes through this helper.
	 */
	private DbAdapter mDbHelper;	
	/**
	 * Values of tipoPersona; the same number is forwarded as the "TipoPersona" extra and as
	 * "TipoDocumento" to AltaFacturas.
	 */
	public static final int 
			CLIENTE = 0,
			PROVEEDOR = 1,
			VENDEDOR = 2;
	/**
	 * Id of the person last long-pressed, set by the long-click listeners before their dialog is
	 * shown and read later by the dialog choices and by eliminarPersona, so every action targets
	 * the most recently pressed row.
	 */
	private int idCliente;
	/**
	 * Chosen in onCreate by mode and person type and shown when the help icon is pressed.
	 */
	private String textoAyuda = "";	
	/**
	 * Current search text with forbidden characters removed; passed to every adapter query, and
	 * empty means no text filter.
	 */
	private String busqueda = "";
	/**
	 * Year from the "Anio" extra, forwarded to the adapter queries and to ListaFacturas; when null
	 * or empty in selection mode, the global document filter icon is shown.
	 */
	private String anio = "";
	private Long ID_USUARIO;
	private SQLiteDatabase baseDatos ;
	/**
	 * Extras of the launching intent; onCreate reads them without a null check, so the activity
	 * must be started with extras, and a missing "Tipo" reads as 0, the management mode.
	 */
	Bundle param;
	/**
	 * One intent reused for every tap and for the new-record button; each putExtra replaces the
	 * previous value under the same key.
	 */
	private Intent intent1;
	/**
	 * Stays CLIENTE when the "TipoPersona" extra is absent.
	 */
	private int tipoPersona = CLIENTE;
	/**
	 * Both this and actividad refer to the activity itself and are used inside anonymous
	 * listeners, where this would be the listener.
	 */
	private Activity ctx;	
	private Activity actividad;
	/**
	 * Reassigned in onCreate to PreferenciasFactura for clients and PreferenciasOrdenCompra for
	 * any other type.
	 */
	private String archPref = "PreferenciasFactura";
	
	/**
	 * File extensions passed as the file explorer filter in RecuperarDeExcel.
	 */
	private static final String 
			EXT_XLS = ".xls",
			EXT_XLSX = ".xlsx";
	
	/**
	 * Key in the PreferenciasUsuarios file that stores the hidden-persons filter.
	 */
	private static final String
			OCULTAR_PERSONAS = "OcultarPersonas";
	/*
	 * Guarda el valor del filtro para oculta o no listar las personas
	 */
	public static void setOcultarPersonas(Context ctx, boolean ocultar){
		// commit writes the preference synchronously, so the listarPersonas call that follows a
		// toggle reads the new value.
		ctx.getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE).
		edit().
			putBoolean(OCULTAR_PERSONAS, ocultar).
			commit();
	}
	/*
	 * Obtiene el valor sobre mostrar u ocultar personas ocultas
	 */
	public static boolean ocultarPersonas(Context ctx){
		// Defaults to true, so persons marked hidden are left out until the user toggles the
		// filter.
		return ctx.
				getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE).
					getBoolean(OCULTAR_PERSONAS, true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.listapersonas);
		
		ctx = this;
		actividad = this;
		
		// Opened before listarPersonas runs below, because abrirBaseDatos only succeeds once the
		// helper holds a database handle.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		
		((TextView) findViewById(R.id.textUsuario)).setText(
				getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE)
				.getString("nombre", "Usuario"));
		
		/*
		 * Parametros recibidos por la actividad.
		 */
		param = getIntent().getExtras();
		anio = param.getString("Anio");
		
		if (param.containsKey("TipoPersona"))
			tipoPersona = param.getInt("TipoPersona");
		
		// Clients map to the invoice preferences file; suppliers and salespeople map to the
		// purchase order file.
		archPref = (tipoPersona==CLIENTE) ? "PreferenciasFactura" : "PreferenciasOrdenCompra";
		
		switch (tipoPersona){
			case CLIENTE: setTitle(getString(R.string.txcflistaclientes)); break;
			case PROVEEDOR: setTitle(getString(R.string.txcflistaproveedores)); break;
			case VENDEDOR: setTitle(getString(R.string.txcflistavendedores)); break;
		}
		
		// The first listing runs with an empty search, so it shows every person allowed by the
		// year and hidden filters.
		listarPersonas();
		
		ListView lista = (ListView) findViewById(R.id.listaPersonas);
		
		// Management mode: a tap edits the person and the new button stays visible.
		if (param.getInt("Tipo") == 0){			
			((ImageView) findViewById(R.id.imagenExcel)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imagenExcel2)).setVisibility(View.VISIBLE);
			// Salespeople get no Excel import/export icon.
			if (tipoPersona == VENDEDOR)
				((ImageView) findViewById(R.id.imagenExcel2)).setVisibility(View.GONE);
			switch(tipoPersona){
				case CLIENTE:
					/*
					 * Al pulsar una persona se abre su formulario.
					 */		
					textoAyuda = getString(R.string.ayudaListaClientes);
					// Clients and suppliers share one form; the "TipoPersona" extra added after
					// this block tells them apart.
					intent1 = new Intent(this, FormularioClienteProv.class);
					break;
				case PROVEEDOR:
					textoAyuda = getString(R.string.ayudaListaProveedores);
					intent1 = new Intent(this, FormularioClienteProv.class);
					break;
				case VENDEDOR:
					textoAyuda = getString(R.string.ayudaListaVendedores);
					intent1 = new Intent(this, FormularioVendedor.class);
					break;
			}
			/*
			 * Escuchador de eventos sobre el click largo en la lista.
			 */
			lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		      
				@Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					AdaptadorLista lista = (AdaptadorLista) parent.getAdapter();
					ItemLista[] cliente = lista.getItemsList();
					// position indexes the array held by the adapter, so the id matches the row
					// the user pressed.
					idCliente = cliente[position].getNumero();
					AlertDialog.Builder dialog = new AlertDialog.Builder(ListaPersonas.this);					
					// Three slots for clients and suppliers (create document, delete, toggle
					// hidden) and two for salespeople.
					CharSequence[] items = new CharSequence[
					                                        tipoPersona != VENDEDOR ? 3 : 2];					
					items[0] = Strings.getCrearFacOrd(ctx, tipoPersona);
					
					items[1] = Strings.getElimPersona(ctx, tipoPersona);
					
					// Final so the click handler can capture it; the toggle stores its negation.
					final boolean oculto = cliente[position].isOculto();
					if (tipoPersona != VENDEDOR){
						items[2] = ( oculto ) ? ctx.getString(R.string.desmarcar_oculto)
								: ctx.getString(R.string.marcar_oculto) ;						
					}
					
					if (tipoPersona != VENDEDOR){
						dialog.setItems(items, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int which) {
	                                   switch (which){
	                                           case 0:
	                                                   crearFactura(idCliente);
	                                                   break;
	                                           case 1:
	                                        	   dialogoEliminarPersona();
	                                                   break; 
	                                           case 2:
	                                        	   // Flips the hidden flag and reloads, so the row
	                                        	   // disappears or stays according to the current
	                                        	   // filter.
	                                        	   mDbHelper.marcarOcultoPersona(idCliente, !oculto);
	                                        	   listarPersonas();
	                                        	   break;
	                                           
	                                   }
	                           }
	                    });
					}else{
						// Salespeople are only offered deletion.
						dialog.setItems( new CharSequence[]{
								Strings.getElimPersona(ctx, tipoPersona)
						} , new DialogInterface.OnClickListener() {
	                          public void onClick(DialogInterface dialog, int which) {
	                                  switch (which){
	                                          case 0:
	                                        	  dialogoEliminarPersona();
	                                                  break;     
	                                  }
	                          }
	                   });
					}
					
					
					
	                dialog.create().show();
	                // Returning true consumes the long press, so the item click listener does not
	                // also fire.
	                return true;
			    }
			});			
		}
		else{
			/*
			 * Al pulsar una persona se abre la lista de sus facturas (ListaFacturas)
			 */
			if (anio == null || anio.length() == 0){
				// Without a fixed year, this icon opens ListaFacturas with idCliente -1 instead of
				// one person's id.
				findViewById(R.id.icFiltroFac).setVisibility(View.VISIBLE);
				findViewById(R.id.icFiltroFac).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent2 = new Intent(ListaPersonas.this, ListaFacturas.class);
						
						intent2.putExtra("idCliente", -1);
						
						// Tipo 1 maps to UsoFactura 1; any other non-zero Tipo maps to 2.
						if (param.getInt("Tipo") == 1)
							intent2.putExtra("UsoFactura", 1);
						else
							intent2.putExtra("UsoFactura", 2);
						intent2.putExtra("TipoPersona", tipoPersona);
						startActivityForResult(intent2, 2);
					}
				});
			}
			((ImageView) findViewById(R.id.imagenExcel)).setVisibility(View.GONE);
			if (tipoPersona == CLIENTE){
				textoAyuda = getString(R.string.ayudaListaClientesFactura);	
			}else{
				textoAyuda = getString(R.string.ayudaListaProveedoresOrdenes);
			}
			// In selection mode a tap opens the person's document list rather than the form.
			intent1 = new Intent(this, ListaFacturas.class);
			((Button) findViewById(R.id.button1)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.imagenExcel2)).setVisibility(View.GONE);
			if (param.getInt("Tipo") == 1)
				intent1.putExtra("UsoFactura", 1);
			else
				intent1.putExtra("UsoFactura", 2);
			
			/*
			 * Escuchador de eventos sobre el click largo en la lista.
			 */
			lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		      
				@Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					AdaptadorLista lista = (AdaptadorLista) parent.getAdapter();
					ItemLista[] cliente = lista.getItemsList();
					idCliente = cliente[position].getNumero();
					AlertDialog.Builder dialog = new AlertDialog.Builder(ListaPersonas.this);
					// Two choices: index 0 creates a document for the person and index 1 opens the
					// client/supplier form.
					dialog.setItems(new CharSequence[]{
							Strings.getCrearFacOrd(ctx, tipoPersona),
							Strings.getEditCliProv(ctx, tipoPersona)
						}, new DialogInterface.OnClickListener() {
	                          public void onClick(DialogInterface dialog, int which) {
	                                  switch (which){
	                                          case 0:
	                                                  crearFactura(idCliente);
	                                                  break;
	                                          case 1:
	                                        	  Intent intent2 = new Intent(ListaPersonas.this, FormularioClienteProv.class);
	                                        	  intent2.putExtra("idCliente", idCliente);
	                                        	  intent2.putExtra("TipoPersona", tipoPersona);
	                                              // Request code 2 makes onActivityResult reload the
	                                              // list when the form closes.
	                                              startActivityForResult(intent2, 2);	                                              
	                                              break;      
	                                  }
	                          }
	                   });
	                dialog.create().show();
	                return true;
			    }
			});
		}
		/*
		 * Al realizar un click se recibe el objeto adaptador asociado al listview.
		 * Sobre este adaptador se consegue el array de objetos ItemLista.		 
		 */	
		intent1.putExtra("TipoPersona", tipoPersona);
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      
			@Override
		      public void onItemClick(AdapterView<?> parent, View vista,  int position,  long id) {				   
				AdaptadorLista lista = (AdaptadorLista) parent.getAdapter();
				ItemLista[] cliente = lista.getItemsList();
				
				// Example: tapping the row at position 3 sends cliente[3].getNumero() as
				// idCliente.
				intent1.putExtra("idCliente", cliente[position].getNumero());
				intent1.putExtra("Anio", anio);
				startActivityForResult(intent1, 2);				
		    }
		});
		final Button btn = (Button) findViewById(R.id.button1);		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// idCliente 0 asks the form for a new record; the button is hidden in selection
				// mode, so this only runs in management mode.
				intent1.putExtra("idCliente", 0);
				startActivityForResult(intent1, 2);
		    }
		});
		
		((ImageView) findViewById(R.id.imagenExcel2)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dial = new AlertDialog.Builder(ctx);
				dial.setItems(new CharSequence[]{
						Strings.getImportCliProv(ctx, tipoPersona),
						Strings.getExportCliProv(ctx, tipoPersona)
				}, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Import first checks admin access; export runs directly.
							case 0: importarClientes(); break;
							case 1: exportarClientes(); break;
							default:
								break;
						}
					}
				});
				dial.create().show();
			}
		});
		
		((ImageView) findViewById(R.id.imagenAyuda)).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {		
				DialogoResultado dR = new DialogoResultado(ListaPersonas.this);
				
				dR.mostrarResultado(textoAyuda);
				dR.show();		
			}
		});
		
		// The search watcher is attached after the initial listing, so only user typing triggers
		// later queries.
		configurarBusqueda();
		
		findViewById(R.id.imagenAyuda).requestFocus();
		Anuncios.cargarAnuncios(this);
		configurarMostrarOcultar();
	}
	
	private void configurarMostrarOcultar(){
		findViewById(R.id.icOcultar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the old value, stores its opposite and reloads; for example, old true
				// means hidden persons are now shown, so the icon becomes ic_show.
				boolean ocultar_ant = ocultarPersonas(actividad);
				setOcultarPersonas(actividad, !ocultar_ant);
				listarPersonas();
				if (ocultar_ant){ // Ante estaba marcado para ocultar (ahora se muestra)
					((ImageView) findViewById(R.id.icOcultar)).setImageResource(R.drawable.ic_show);
				}
				else
					((ImageView) findViewById(R.id.icOcultar)).setImageResource(R.drawable.ic_not_show);
			}
		});
		
		((ImageView) findViewById(R.id.icOcultar)).setImageResource(
				ocultarPersonas(actividad) ? R.drawable.ic_not_show : R.drawable.ic_show);
	}
	
	private void exportarClientes(){
		// Indeterminate, non-cancelable progress dialog kept open while the export runs on a
		// background thread.
		final ProgressDialog pDialog =  ProgressDialog.show(ctx, null, getString(R.string.espere), true, false);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// File and database work runs off the main thread; results return through
				// runOnUiThread because views may only be touched on the main thread.
				File arch = Utiles.getRutaArchivosRutaPrin(ctx, ConfiguracionUsuario.getIdUsuario(ctx),
						getString(R.string.export_dir), mDbHelper);
				final String ruta = 
						ExcelHandler.exportarClientes(ctx, mDbHelper, arch, tipoPersona);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pDialog.dismiss();
						
						// A null path means the export failed; on success the file is opened and
						// queued for Dropbox sync.
						if (ruta != null){
							Utiles.abrirExcel(ctx, ruta);
							DropboxSync.queueFile(ctx, ruta, mDbHelper);
						}
						else
							Toast.makeText(ctx, getString(R.string.error_exp_excel), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	private void importarClientes(){
		// Only a session with admin access may import.
		if (!DialogoLogin.getAccesoConAdmin(mDbHelper)){
			Toast.makeText(this, getString(R.string.errsoloadmin), Toast.LENGTH_LONG).show();
		}
		else{
			AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
			constructorDialogo.setTitle(getString(R.string.txnormasimporttit));
			constructorDialogo.setMessage(getString(R.string.txnormasimportdetcli)).setCancelable(true)
					.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Confirming the import rules launches the file picker.
							RecuperarDeExcel();
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog dialogo = constructorDialogo.create();
			dialogo.show();
		}
	}
	
	private void configurarBusqueda(){
		final EditText ed = ((EditText) findViewById(R.id.editBusqueda));
		ed.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke requeries; the clear icon sets "" and this watcher then reloads
				// the unfiltered list.
				busqueda = Utiles.eliminarCaracteresProhibidos(s.toString());
				listarPersonas();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		((ImageView) findViewById(R.id.icClearSearch)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ed.setText("");
			}
		});
	}
	
	private void crearFactura(int idCliente){
		// Request code 4 makes onActivityResult reload the list when the document screen returns.
		Intent intent = new Intent(this, AltaFacturas.class);
		intent.putExtra("idCliente", idCliente);
		intent.putExtra("TipoDocumento", tipoPersona);
		startActivityForResult(intent, 4);
	}
	
	private void dialogoEliminarPersona(){
		// Crear constructor de alerta para dialogo
		AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		// Title and message both depend on the person type; only the positive answer calls
		// eliminarPersona.
		constructorDialogo.setTitle(Strings.getConfElimCliProvVend(ctx, tipoPersona))
				.setMessage(Strings.getTextoElimFacAsoc(ctx, tipoPersona))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						eliminarPersona();
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialogo = constructorDialogo.create();// Crear dialogo
		dialogo.show();
	}
	
	private void RecuperarDeExcel(){
		// Opens the file explorer at the base storage directory in open mode, limited to .xls and
		// .xlsx, under request code 0.
		Intent intent = new Intent(getBaseContext(), FileExplorer.class);
		intent.putExtra("START_PATH", new ExternalStorageState().dameDirectorioBase());

		intent.putExtra("CAN_SELECT_DIR", true);

		intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);

		intent.putExtra("FORMAT_FILTER", new String[] { EXT_XLS, EXT_XLSX });
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 0 is the file picker. Only RESULT_OK is handled. Exceptions while reading
		// or inserting are printed and the generic Excel error is shown.
		if (requestCode == 0 && resultCode == RESULT_OK){
			// Path of the chosen file as returned by the file explorer.
			String filePath = intent.getStringExtra("RESULT_PATH");
			// Datos obtenidos al leer el excel
			Vector<HashMap> datos;
			try{
				ExcelHandler fExcel = new ExcelHandler(actividad, filePath);
				// Columns expected in the sheet come from the Clientes table definition in the
				// database.
				datos = fExcel.read(
						true, mDbHelper.dameColumnasVectorExcel("Clientes"),
						"clientes");
				// A null result shows the same generic Excel error as a thrown exception.
				if (datos != null){
					ID_USUARIO = (long) GestionUsuarios.getIdUsuario(actividad);
					// Bulk insert is handed the parsed rows, the current user id and the person
					// type, so imported rows get the type of this list.
					new InsertaMasivo(actividad, mDbHelper, ID_USUARIO, datos, 0, tipoPersona, false);				
				}else{
					DialogoResultado dR = new DialogoResultado(actividad);
					dR.mostrarResultado(actividad.getString(R.string.txerrorExcelgen));
					dR.show();
				}
			}catch(Exception ex){
				ex.printStackTrace();				
				DialogoResultado dR = new DialogoResultado(actividad);
				dR.mostrarResultado(actividad.getString(R.string.txerrorExcelgen));
				dR.show();
			}			
		}
		// Forms (code 2) and document creation (code 4) trigger a refresh whatever their result
		// code.
		if (requestCode == 2 || requestCode == 4)
			listarPersonas();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors while closing are swallowed so that destruction always completes.
		try {
			if (mDbHelper != null)
				mDbHelper.close();
		} catch (Exception ex) {
		}
	}

	private boolean abrirBaseDatos() {
		// The database counts as open whenever the helper holds a non-null handle.
		return mDbHelper.getmDb() != null;
	}
	
	/*
	 * ---------------------------------------------------------------------
	 * FUNCION listarPersonas
	 * ---------------------------------------------------------------------
	 * Se consultan las personas contenidas en la BD y se muestra el resultado
	 * 
	 * 1. Se verifica si se puede abrir la BD
	 * 
	 * 1.2 Se obtiene el objeto adaptador con las personas segun su tipo
	 * 1.3 Se asigna el objeto adaptador al listview
	 * 
	 * 2. Si no se puede abrir la BD se muestra mensaje de error.
	 * 
	 */
	public void listarPersonas() {

		if (abrirBaseDatos()) {
			AdaptadorLista adapt = null;
			switch (tipoPersona){
				case CLIENTE:
				case PROVEEDOR:			
					// Clients and suppliers honour the hidden filter; salespeople are queried with
					// the configured decimal format and no hidden flag.
					adapt = mDbHelper.getAdapterClientesProv(busqueda, anio, tipoPersona, ocultarPersonas(this), this);
					break;
				case VENDEDOR:
					DecimalFormat df = ConfiguracionFactura.getDecimalFormatter(this);
					adapt = mDbHelper.getAdapterVendedores(busqueda, anio, tipoPersona, df, this);
					break;
			}

			ListView lista = (ListView) findViewById(R.id.listaPersonas);
			// The adapter is replaced on every call; a tipoPersona outside the three constants
			// leaves adapt null, which empties the list.
			lista.setAdapter(adapt);
		} else {
			Toast.makeText(this, getString(R.string.txerrmsg14),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * ---------------------------------------------------------------------
	 * FUNCION eliminarPersona
	 * ---------------------------------------------------------------------
	 * Elimina una persona. Si es un cliente o proveedor, elimina tambien sus
	 * facturas y articulos asociados; si es un vendedor, lo desvincula de sus facturas.
	 * 
	 * 1. Se verifica si la BD esta abierta
	 * 1.2 En una lista se obtienen las rutas de las facturas (PDF) que se encuentran asociadas al cliente
	 * 1.3 Se recorre la lista eliminando en cada iteracion el archivo PDF
	 * 1.4 Se procede a eliminar todos los articulos asociados a la factura que se elimina
	 * 1.5 Se procede a eliminar la factura
	 * 1.6 Se procede a eliminar la persona
	 * 1.7 Se actualiza la lista de personas visibles en pantalla.
	 * 
	 * 2. Ocurrio un error.
	 * 
	 */
	private void eliminarPersona(){
		boolean abrirBaseDatos = abrirBaseDatos();
		
		try{
			if (abrirBaseDatos){	
				if (tipoPersona == VENDEDOR){
					// Salespeople keep their documents; they are only unlinked from them for the
					// current user.
					mDbHelper.actualizarDesvincularVendedorDeFacturas(String.valueOf(idCliente), GestionUsuarios.getIdUsuario(this));
				}else{
					
					// One row per document of this person: column 0 is the PDF path and column 1
					// the document id.
					Cursor cur = mDbHelper.getmDb().rawQuery("SELECT Pdf, id " +
							"FROM Facturas WHERE Cliente=" + idCliente, null);
					try{
					if (cur.moveToFirst()){
						
						do{
							String rutaPdf = cur.getString(0);
							// A null path is skipped, and a path whose file no longer exists is
							// ignored.
							File pdf = (rutaPdf != null) ? new File(rutaPdf) : null;
							
							if (pdf != null && pdf.exists())
								pdf.delete();
							
							// Articles are deleted before their document row, both limited to the
							// current user's records.
							mDbHelper.getmDb().execSQL("DELETE FROM ArticulosPorFactura WHERE NumeroFactura=" + cur.getInt(1) +
									"  AND Idusuario=" + GestionUsuarios.getIdUsuario(this)
									);
							
							mDbHelper.getmDb().execSQL("DELETE FROM Facturas WHERE id=" + cur.getInt(1) +
									"  AND Idusuario=" + GestionUsuarios.getIdUsuario(this)
									);
						}while(cur.moveToNext());
						
					}
					
					} finally {
						// The cursor is closed even if a file or SQL step throws.
						cur.close();
					}
				}
				// The person row is deleted for all three types once linked documents are handled,
				// then the list is rebuilt.
				mDbHelper.getmDb().execSQL("DELETE FROM Clientes WHERE IdCliente=" + idCliente );
				listarPersonas();
			}
		} catch (Exception ex) {
			// Any exception in the deletion shows an error toast and prints the stack trace.
			Toast.makeText(this, getString(R.string.txerrmsg19), Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
	}

}
