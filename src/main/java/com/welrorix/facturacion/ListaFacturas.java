/*
 * Lists one client's sales documents (invoices, budgets, delivery notes) or purchase orders, and
 * lets the user open, filter, export, email, duplicate, rectify or delete them. The client, year
 * and mode come from the launching intent. listarFacturas queries DbAdapter.getFacturas on a
 * worker thread using the filter fields as shared state: the filter dialog sets them,
 * restaurarLista clears them, and every refresh reads them. Long-pressing a row stores the
 * selected row in fields that the menu actions then read. Rectify and duplicate insert a new
 * Facturas row, copy its ArticulosPorFactura lines, then open the editor. Every child activity is
 * started with request code 1, so onActivityResult reloads the list.
 */
package com.welrorix.facturacion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.db.BaseDatos;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.popUpMenu.ActionItem;
import com.welrorix.facturacion.popUpMenu.QuickAction;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExcelHandler;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.NZipCompresser;
import com.welrorix.facturacion.utiles.NotificationSender;
import com.welrorix.facturacion.utiles.Strings;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.ToastSender;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** La clase cargará las facturas existentes fe un cliente determinado.
 * Desde esta clase se podrá lanzar la creación de una nueva factura
 * Además se podrán buscar o filtrar utilizando un cuadro o diálogo
 * de opciones de búsqueda
 */
public class ListaFacturas extends Activity {

	/**
	 * Second handle on "DBFacturacion", opened by abrirBaseDatos. Export, rectify, duplicate and
	 * delete each open it and close it when done. Inserts go through mDbHelper's own database
	 * instead.
	 */
	private SQLiteDatabase baseDatos;
	/**
	 * Opened in onCreate before the first listing and closed in onDestroy. The UI thread and the
	 * worker threads started by listarFacturas and exportarExcel both use it.
	 */
	private DbAdapter mDbHelper;
	
	/**
	 * Client id from the "idCliente" extra. -1 makes onCreate open the filter dialog instead of
	 * listing. restaurarLista finishes the activity whenever this is not positive.
	 */
	private int nroCli;
	/**
	 * Year from the "Anio" extra. Any non-empty value makes the list historic. The filter dialog
	 * splits it on "/", compares the first part with "12" and parses the second part as the year,
	 * so it needs two parts with a numeric second part.
	 */
	private String anio=null;
	private String descripcion="";
	/**
	 * Date range applied by getFacturas. Null means unset. Once the filter dialog is accepted with
	 * a range, these point at the dialog's Date objects.
	 */
	private Date fechaDesde=null,fechaHasta=null;
	/**
	 * Amount range. -1 on both ends means no amount filter.
	 */
	private float importeDesde=-1,importeHasta=-1;
	/**
	 * Quarter, taken as the position chosen in the quarter spinner. -1 means no quarter filter.
	 */
	private int trimestre=-1;
	/**
	 * IDFactura, nroFactura and TipoDeDocumento are set by the long-click handler for the row
	 * pressed, and the menu actions read them afterwards. Types are 1 invoice, 2 budget, 3
	 * purchase order and 4 delivery note. abrirFactura sets idfacturarectificada, and the next
	 * listing passes it on to getFacturas. InsertNewInvoice fills the two "Creada/Creado" numbers,
	 * which are then passed to the editor.
	 */
	private int nroFactura,IDFactura,TipoDeDocumento,idfacturarectificada,
			NumFacturaCreada,NumPresupuestoCreado;
	/**
	 * True only when the pressed row is type 1. CreateTotalRectification checks it.
	 */
	private boolean esfactura;
	/**
	 * From the "UsoFactura" extra. Only 1 enables Excel export, email and opening the document
	 * editor on tap. Any other value hides those icons and sends taps to ListaGastos. The value 2
	 * also picks the expense help text.
	 */
	private int usoFactura;
	/**
	 * filtrado is true only during the listarFacturas call made when the filter dialog is
	 * accepted. listarFacturas copies it before starting its thread, so an empty filtered result
	 * keeps the activity open while an unfiltered empty result closes it.
	 */
	boolean historico=false,filtrado=false;
	/**
	 * Any value other than 0 switches the title and archPref to purchase orders, and a value of 1
	 * also hides the document-type filter.
	 */
	private int tipoPersona = 0;//0-Factura de venta, 1-Orden de compra
	/**
	 * Preferences file holding the numbering counters (numFacInicial, numPreInicial,
	 * numAlbaranIni, numOrdInicial) and the controlInventario flag. Purchase orders read
	 * "PreferenciasOrdenCompra" instead.
	 */
	private String archPref = "PreferenciasFactura";
	/**
	 * Year chosen with the quarter filter, kept as text. listarFacturas passes it through
	 * Integer.valueOf, so it holds either "-1" or a year from the spinner.
	 */
	private String anioFiltro = "-1";
	/**
	 * Document type filter. 0 means all; otherwise it is 1, 2 or 4, because the fourth menu option
	 * is mapped from position 3 to type 4.
	 */
	private int filtroDocumento=0;
	/**
	 * Payment and sending filters share the value scheme below: 1 and 2 select a state, 3 disables
	 * the filter.
	 */
	private int filtroPagos = SIN_FILTRO;
	private int filtroEnvios = SIN_FILTRO;

	/**
	 * Cleared by finish(). The loading loop in listarFacturas checks it after each row and returns
	 * without touching the UI once the activity is closing.
	 */
	private boolean activityRunning = true;

	/**
	 * Documents from the last listing. The listing thread writes it and the export thread reads
	 * it, so an export contains exactly what the current filter shows.
	 */
	ArrayList<Factura> facts = null;

	/**
	 * PAGADAS and ENVIADA share the value 1, and IMPAGADAS and SIN_ENVIAR share 2, because they
	 * feed separate parameters of getFacturas.
	 */
	public static final int SIN_FILTRO = 3;
	public static final int PAGADAS = 1;
	public static final int IMPAGADAS = 2;
	public static final int ENVIADA = 1;
	public static final int SIN_ENVIAR = 2;

	@Override
	protected void onDestroy() {
		// The helper is closed after the framework teardown. Any exception from closing is caught
		// and dropped, so destruction always completes.
		super.onDestroy();
		try {			
			if(mDbHelper != null)
				mDbHelper.close();
		} catch (Exception e) {
		}
	}
	/** {@inheritDoc} 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be applied before setContentView for the layout to pick it up.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.listafacturas);
		
		TextView user = (TextView) findViewById(R.id.textUsuario);
		// Shows the stored user name, or "Usuario" when none is saved.
		SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		user.setText(pref.getString("nombre", "Usuario"));
		
		// Assigned before any listener or listing runs, because the anonymous classes and the
		// worker threads use it as their Context.
		actividad= this;
		mDbHelper = new DbAdapter(this);
		// Opened here because listarFacturas, called a few lines below, queries through it
		// straight away.
		mDbHelper.open();
		mail = (ImageView) findViewById(R.id.imagenMail);

		mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionButtonClickMail(mail);
			}
		});
        
        // The extras are required. Missing int extras read as 0, so a missing "TipoPersona" means
        // sales documents and a missing "UsoFactura" hides export and mail.
        Bundle param = getIntent().getExtras();
        nroCli = param.getInt("idCliente");
        anio = param.getString("Anio");
        if (anio!=null && anio.length()>0) {
        	historico=true;
        }
        
        tipoPersona = param.getInt("TipoPersona");
        if (tipoPersona==0) {
        	this.setTitle(getString(R.string.txcflistafacturas));
        }
        else {
        	this.setTitle(getString(R.string.txcflistaordenes));
        	archPref = "PreferenciasOrdenCompra";
        }
        
        // With no client, nothing is listed until the filter dialog is accepted.
        if (nroCli==-1) {
			abrirDialogoFiltrar();
        }
        else if (listarFacturas(nroCli) && tipoPersona == 0)
        	Toast.makeText(actividad, getString(R.string.mantenpulsado), Toast.LENGTH_SHORT).show();
        
        usoFactura = param.getInt("UsoFactura");
        
        //Listener del botón de ayuda para lista de facturas
        ImageView imagenAyuda = (ImageView) findViewById(R.id.imagenAyuda);
		imagenAyuda.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(ListaFacturas.this);
				// Picks the expense help text only when usoFactura is 2.
				dR.mostrarResultado((usoFactura==2)?getString(R.string.ayudaListaFacturasGastos):getString(R.string.ayudaListaFacturas));
				dR.show();
			}
		});
        
        
      	//Listener para el click en items de la lista,
        // abre la factura seleccionada
        ListView lista = (ListView) findViewById(R.id.listaFacturas);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				abrirFactura(position);
			}
        	
        });
        
        
      	//Listener para el click largo de items de la lista
        // Lanza el diálogo con las opciones
        // a elegir con el contenido de cada factura
        lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's backing array is indexed by the list position. The values copied
				// into fields here remain after the handler returns, so the dialog actions act on
				// the last row that was long-pressed.
				final AdaptadorLista lista = ( AdaptadorLista )parent.getAdapter();
				final ItemLista facturas[] = lista.getItemsList();
				final int numfac = position;
				
				IDFactura = facturas[position].getNumero();
				nroFactura=facturas[position].getNumfac();
				TipoDeDocumento=facturas[position].getTipo();
				if (facturas[position].getTipo()==1)
					esfactura=true;
				else
					esfactura=false;
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(ListaFacturas.this);
				final CharSequence[] items;
				
				final boolean pagada;
				final boolean recibidaFinal;
				// Sales budgets (type 2) get a four-item menu with no paid toggle and no expense
				// entry. Every other document gets six items. The paid or received state is read
				// once here, and the toggle later writes its negation.
				if (tipoPersona==0) {
					boolean auxPagada = mDbHelper.isFacturaPagada(IDFactura);
					if (TipoDeDocumento==2) {
						items = new CharSequence[4];
						items[0] = getString(R.string.deleteinvoice);
						items[1] = getString(R.string.rectifyinvoiceComplete);
						items[2] = getString(R.string.duplicateinvoice);
						items[3] = getString(R.string.copiar_datos_nueva_fac, Strings.getFacturaOrden(actividad, tipoPersona));
					} else {
						items = new CharSequence[6];
						items[0] = getString(R.string.deleteinvoice);
						items[1] = getString(R.string.rectifyinvoiceComplete);
						items[2] = getString(R.string.duplicateinvoice);
						items[3] = (auxPagada)?getString(R.string.marcar_no_pagado):getString(R.string.marcar_pagado);
						items[4] = getString(R.string.copiar_datos_nueva_fac, Strings.getFacturaOrden(actividad, tipoPersona));
						items[5] = getString(R.string.registrarfacturas);
					}
					pagada = auxPagada;
					recibidaFinal = false;
				} else {
					// The received state is queried only for tipoPersona 1. Any other non-zero
					// value counts as not received.
					boolean auxRec = (tipoPersona==1) && mDbHelper.isOrdenRecibida(IDFactura);
					items = new CharSequence[6];
					items[0] = getString(R.string.deleteorden);
					items[1] = getString(R.string.rectifyOrderComplete);
					items[2] = getString(R.string.duplicateorder);
					items[3] = (auxRec)?getString(R.string.marcar_no_recibida):getString(R.string.marcar_recibida);
					items[4] = getString(R.string.copiar_datos_nueva_fac, Strings.getFacturaOrden(actividad, tipoPersona));
					items[5] = getString(R.string.registrarfacturas);
					recibidaFinal = auxRec;
					pagada = false;
				}
				
				// The switch indexes match the item arrays above. In the four-item budget menu,
				// position 3 is "copy data", which is why case 3 falls back to generarCopiaFactura
				// for type 2. Positions 4 and 5 exist only in the six-item menus.
				dialog.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which) {
						case 0: DialogoBorrarFactura();break;
						case 1: DialogoCreateTotalRectification();break;
						case 2: DialogoDuplicateInvoice();break;
						case 3: 
									if (tipoPersona == 1) {
										// Writes the opposite of the state captured when the menu
										// was built, then reloads so the label and icon follow.
										mDbHelper.marcarOrdenRecibida(!recibidaFinal,
												IDFactura);
										listarFacturas(nroCli);
									} else {
										if (TipoDeDocumento!=2) {
											// Pagada is stored as 1 or 0. Example: a paid invoice
											// (pagada true) is written as 0.
											mDbHelper.actualizaPagada(IDFactura, (pagada)?0:1,
												ConfiguracionUsuario.getIdUsuario(actividad));
											listarFacturas(nroCli);
										}
										else
											generarCopiaFactura(IDFactura);
									}
							break;
						case 4: generarCopiaFactura(IDFactura);break;
						case 5: MandarAControlDeGastos(numfac);break;
				        default:break;
				        }
				    }
				});
				dialog.create().show();
				
				return true;
			}
		});
        
        /*
         * Si la tipo es 1, donde tendremos factura, la peculiaridad será la de poder
         * exportar lista de facturas. Para la tipo 2, no tendría sentido poder
         * exportar.
         */
        
        if (usoFactura == 1){
            
            ImageView imagenExcel = (ImageView)findViewById(R.id.imagenExcel);
            imagenExcel.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                	AlertDialog.Builder dial = new AlertDialog.Builder(actividad);
                	// The index of the chosen option (0 or 1) is passed unchanged as the export
                	// type.
                	dial.setItems(new CharSequence[]{
                		Strings.getExpOrdFacProd(actividad, tipoPersona), 
                		Strings.getExpOrdFac(actividad, tipoPersona)}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exportarExcel(which);
							
						}
					});
                	dial.create().show();
                    
                    }               
            });  
        } else {
        	//Si estamos en control de gastos, no permitiremos exportar a excel ni enviar por correo
        	((ImageView)findViewById(R.id.imagenExcel)).setVisibility(View.GONE);
    		findViewById(R.id.imagenMail).setVisibility(View.GONE);
        }
        
		//Listener para el botón filtrar y que lanza el Dialog de filtrado
		ImageView filtro = (ImageView) findViewById(R.id.imagenFiltrar);
		filtro.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				abrirDialogoFiltrar();
			}
		});
		
		//Listener para el botón de restauración, restaura todos los filtros a vacío.
		ImageView restaurar = (ImageView) findViewById(R.id.imagenRestaurar);
		restaurar.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				restaurarLista();
			}
		});

		Anuncios.cargarAnuncios(this);

		// Runs after tipoPersona is known, because that value decides whether the document-type
		// button is shown.
		configurarFiltroDoc();
    }

	/**
	 * For sales it opens a four-option type chooser. If the client has no documents of the chosen
	 * type, a toast is shown and the list is not reloaded. Otherwise the button label is updated
	 * and the list refreshed.
	 */
	private void configurarFiltroDoc() {
		if (tipoPersona == 1)
			findViewById(R.id.btTipoDoc).setVisibility(View.GONE);
		else {
			findViewById(R.id.btTipoDoc).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(actividad);
					dialog.setItems(
							new CharSequence[]{getString(R.string.todo),
									getString(R.string.factura),
									getString(R.string.presup),
									PersonalizacionTextos.getAlbaran(actividad)
							},
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//La cuarta opción corresponde al albarán (tipo 4)
									if (which == 3)
										which = 4;
									filtroDocumento = which;
									// Choosing "all" (0) skips the existence check.
									if (which != 0 &&
											!mDbHelper.tieneDocs(nroCli, which)) {
										new ToastSender(actividad, getString(R.string.cli_sin_doc))
												.sendToastShort();
									}else {
										switch (which) {
											case 0:((TextView)findViewById(R.id.txTipoDoc)).setText(getString(R.string.todo));break;
											case 1:((TextView)findViewById(R.id.txTipoDoc)).setText(getString(R.string.factura));break;
											case 2:((TextView)findViewById(R.id.txTipoDoc)).setText(getString(R.string.presup_abrev));break;
											case 4:
												String name = PersonalizacionTextos.getAlbaran(actividad);
												// Long delivery-note labels are cut to seven
												// characters plus a dot. Example: "Delivery note"
												// (13 characters) becomes "Deliver.".
												if (name.length() > 8)
													name = name.substring(0, 7)+".";
												((TextView)findViewById(R.id.txTipoDoc)).setText(name);break;
										}
										listarFacturas(nroCli);
									}
									dialog.dismiss();
								}
							});
					dialog.create().show();
				}
			});
		}
	}


	private void generarCopiaFactura(int idFactura) {
		// "idImport" tells AltaFacturas which document to copy data from. Request code 1 makes
		// onActivityResult reload the list on return.
		Intent intent = new Intent(this, AltaFacturas.class);
		intent.putExtra("idImport",idFactura );
		intent.putExtra("TipoDocumento",tipoPersona );
		this.startActivityForResult(intent,1);		
	}

	/**
	 * Muestra el Diálogo de borrado pidiendo confirmación
	 */
	private void DialogoBorrarFactura() {
		 AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		 // When the controlInventario flag is set, the prompt carries an extra inventory warning
		 // instead of the plain title.
		 SharedPreferences pref= getSharedPreferences(archPref, Activity.MODE_PRIVATE);
		 if(!pref.getBoolean("controlInventario", false))
			 constructorDialogo.setTitle(getString(R.string.txmsg18));
		 else
			 constructorDialogo.setTitle(getString(R.string.txmsg19))
					 .setMessage(getString(R.string.alerta_inventario_eliminar_factura));
		 constructorDialogo.setCancelable(true)
		 .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialogo1, int id) {
		         eliminarFactura();
		     }
		  }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialogo1, int id) {
		         dialogo1.cancel();
		     }
		  });
		 AlertDialog dialogo2 = constructorDialogo.create();
		 dialogo2.show();
	}
	
	/**
	 * Muestra el Diálogo de rectificación pidiendo confirmación
	 */
	private void DialogoCreateTotalRectification() {
		// Purchase orders (tipoPersona 1) get their own title and message. Any other value uses
		// the invoice texts.
		AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		boolean orden;
		if (tipoPersona==1)
			orden = true;
		else
			orden = false;
		constructorDialogo.setTitle((orden)?getString(R.string.titdialrectiforden):getString(R.string.txmsg22))
		.setMessage((orden)?getString(R.string.alert_actions_rectification_orden):
			getString(R.string.alert_actions_rectification));
		constructorDialogo.setCancelable(true)
		.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				CreateTotalRectification();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.cancel();
			}
		});
		AlertDialog dialogo2 = constructorDialogo.create();
		dialogo2.show();
	}
	
	/**
	 * Muestra el Diálogo de duplicado pidiendo confirmación
	 */
	private void DialogoDuplicateInvoice() {
		// On confirmation, DuplicateInvoice copies the document stored in IDFactura.
		AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		constructorDialogo.setTitle((tipoPersona==0)?getString(R.string.txmsg23):
			getString(R.string.duplicateorder))
		.setMessage((tipoPersona==0)?getString(R.string.alert_duplicate_invoice):
				getString(R.string.alert_duplicate_order));
		constructorDialogo.setCancelable(true)
		.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				DuplicateInvoice();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.cancel();
			}
		});
		AlertDialog dialogo2 = constructorDialogo.create();
		dialogo2.show();
	}
	
	/**
	 * Se restauran los valores de filtrado de la lista y se vuelven a listar
	 * todas las facturas del cliente seleccionado. Si no hay cliente, se cierra la actividad.
	 */
	private void restaurarLista() {
		// anio is kept in historic mode because it came from the intent, not from the filter. The
		// icons swap back so Filter is offered again.
		if (nroCli>0) {
			if (!historico)
				anio=null;
			fechaDesde = fechaHasta = null;
			importeDesde=importeHasta=-1;
			descripcion = "";
			trimestre = -1;
			anioFiltro = "-1";
			filtroEnvios = filtroPagos = SIN_FILTRO;
			listarFacturas(nroCli);
			((ImageView)findViewById(R.id.imagenRestaurar)).setVisibility(View.GONE);
			((ImageView)findViewById(R.id.imagenFiltrar)).setVisibility(View.VISIBLE);
		}
		else{
			this.finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	ImageView mail;
	Activity actividad;
	
	/**
	 * Path of the last generated Excel file. It is kept so that onRequestPermissionsResult
	 * (request 1) can open the file after the permission is granted.
	 */
	private String finalRutaAux;
	/**
	 * Runs on a worker thread behind a non-cancellable progress dialog. It builds the target path,
	 * generates the file from facts, and then opens and queues it on the UI thread. The file name
	 * combines the day, month, year and an unpadded time. Example: at 14:07:09 the time part is
	 * "1479".
	 */
	private void exportarExcel(final int tipo) {
		final ProgressDialog pDialog = ProgressDialog.show(
				this,null, getString(R.string.espere),true, false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (abrirBaseDatos()){
					Date fecha = new Date();
					int mes = fecha.getMonth()+1;
					String ruta="";
					// With no client, files go to a folder named "excel-1".
					if (nroCli==-1) {
						File file = Utiles.getRutaArchivos(actividad,
								ConfiguracionUsuario.getIdUsuario(actividad),
								"excel" + nroCli, -1);
						String nombreFichero=getString(R.string.facturas)+" _ "+fecha.getDate()+"_"+mes+"_"+(fecha.getYear()+1900)+" "+fecha.getHours()+fecha.getMinutes()+fecha.getSeconds()+".xls";
						ruta = file.getAbsolutePath()+"/"+nombreFichero;
						// This handle is only needed for the name lookup and is closed before the
						// export, which reads through mDbHelper.
						baseDatos.close();
					}
					else {
						Cursor cur = baseDatos.rawQuery("SELECT Nombre FROM Clientes "
								+ "WHERE IdCliente="+nroCli,null);
						// The folder is the first four characters of the client name plus the id.
						// Example: client "Mountain Shop" with id 12 gives "Moun12". If the client
						// row is missing, ruta stays empty.
						if (cur.moveToFirst()){
							String nombre=cur.getString(0).substring(0, Math.min(4, cur.getString(0).length()));
							File file = Utiles.getRutaArchivos(actividad,
									ConfiguracionUsuario.getIdUsuario(actividad),
									nombre + nroCli, -1);
							String nombreFichero=getString(R.string.facturas)+" _ "+fecha.getDate()+"_"+mes+"_"+(fecha.getYear()+1900)+" "+fecha.getHours()+fecha.getMinutes()+fecha.getSeconds()+".xls";
							ruta = file.getAbsolutePath()+"/"+nombreFichero;
						}
						cur.close();
						baseDatos.close();
					}
					boolean compras = (tipoPersona==1)?true:false;
					// Uses the list from the last refresh, so the export respects the active
					// filters.
					if (ExcelHandler.generarExcelFacturas(ListaFacturas.this,
							mDbHelper,
							facts,
							ruta,
							compras,
							tipo)){
						final String finalRuta = ruta;
						finalRutaAux=ruta;
				
						//Abrimos el archivo.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(PermisosDeLectura("lecturaexcel")){
									Utiles.abrirExcel(ListaFacturas.this, finalRuta);
								}
								DropboxSync.queueFile(actividad, finalRuta, mDbHelper);
							}
						});
					}
				}
				// Always posted, even when the database or the export failed, so the progress
				// dialog never stays up.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pDialog.dismiss();		
					}
				});
			}
		}).start();
	}
	
	/**
	 * Pop-up with three entries in positions 0 to 2. Position 0 has no title or icon and falls to
	 * the default branch. Position 1 zips and emails the whole client folder. Position 2 opens the
	 * selective sending dialog.
	 */
	public void onActionButtonClickMail(View button) {

        ActionItem mailAction = new ActionItem();
        
        ActionItem envioSelectivo = new ActionItem();
        envioSelectivo.setTitle(getString(R.string.envio_selectivo));
        envioSelectivo.setIcon(getResources().getDrawable(R.drawable.ic_factura_zip));
        
        ActionItem mailActionZip = new ActionItem();
        mailActionZip.setTitle(getString(R.string.txmodomailcompleto));
        mailActionZip.setIcon(getResources().getDrawable(R.drawable.zip));
  
        final QuickAction mQuickAction = new QuickAction(this);
       
        mQuickAction.addActionItem(mailAction);
        mQuickAction.addActionItem(mailActionZip);
        mQuickAction.addActionItem(envioSelectivo);
       
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override					
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (pos) {
				case 1: 
					// When the permission is missing, a request with code 3 is made and
					// onRequestPermissionsResult calls enviaModoTotal once it is granted.
					if(PermisosDeLectura("enviarTodosPdf")){
						enviaModoTotal();
					}
					break;
				case 2:
					if(PermisosDeLectura("enviarSelectivo")){
						// In historic mode it passes 1 and the year so that only that period is
						// offered. Otherwise it passes 0 and null.
						Utiles.dialogoSelectFacturasSend(actividad, nroCli,mDbHelper, historico?1:0, historico?anio:null, tipoPersona);
					}
					 
				default:
					break;
				}			
			}
		});
        mQuickAction.show(button);
    }
	
	/**
	 * Lanza el intent para el envío de una sola factura
	 * @param nombreFichero
	 */
	public void enviaModoFactura(String nombreFichero) {
		// Emails a single PDF from the client's folder. After the chooser is started, the document
		// whose Pdf column contains nombreFichero is marked as sent. If no document matches, the
		// partial payments with that PDF are marked instead. The list is then reloaded.
		SharedPreferences pref= getSharedPreferences("PreferenciasUsuarios", Activity.MODE_PRIVATE);
		ProgressDialog dialog = ProgressDialog.show(actividad, "", actividad.getString(R.string.txmailgenerando), true);
		// When personalised email texts are unlocked, subject and body come from
		// PersonalizacionTextos using the keys chosen below.
		boolean plus = Tienda.personalizarEmailAdquirido(actividad);
		
		String nombreClienteCompleto=mDbHelper.ejecutaQueryRecuperaCampo(mDbHelper.dameSqlNombreCliente(""+nroCli), "Nombre");
		// The folder prefix is the first four characters of the client name with spaces turned
		// into underscores. Example: "Al Bo" gives "Al_B".
		String nombre=nombreClienteCompleto.substring(0, Math.min(4, nombreClienteCompleto.length()));
		nombre = nombre.replace(' ', '_');
		
		//Creamos el correo
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		
		//Recuperamos parámetros
		String mailCliente= mDbHelper.ejecutaQueryRecuperaCampo(mDbHelper.dameSqlMailCliente("" + nroCli), "MailCli");
		// The client's stored address is the only recipient. CC and BCC each get a single empty
		// entry.
		String [] aEmailList = {mailCliente};
		String [] aEmailCCList = {""};
		String [] aEmailBCCList = {""};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
		emailIntent.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);
		String textoAsunto = 	"AsuntoFactura";
		String asunto = 	getString(R.string.txsubjecttotalfac);
		String textoMsg = 	"MensFactura";
		String msg = 	getString(R.string.txbodyfac);
		if (tipoPersona != 0) {
			textoAsunto = 	"AsuntoOrden";
			asunto = 	getString(R.string.txsubjecttotalord);
			textoMsg = 	"MensOrden";
			msg = 	getString(R.string.txbodyord);
		}
		// The full client name is appended to the subject in both branches. Example: a default
		// subject S becomes "S - Mountain Shop".
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (plus == true) ? PersonalizacionTextos
				.getTextoEmail(actividad,textoAsunto)
				+ " - " + nombreClienteCompleto : asunto
				+ " - " + nombreClienteCompleto);
		emailIntent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(""
						+ ("<p><b>" + ((plus == true) ? PersonalizacionTextos.getTextoEmail(
								actividad, textoMsg) : msg) + " "+ nombreClienteCompleto+ "</b></p>")
						+ ("<p></p><br></br>"
								+ "<br></br><br></br><br></br><br></br><br></br><br></br>"
								+ "<small><p>"
								+ actividad.getString(R.string.txbodyB)
								+ "</p></small>")));
		
		ExternalStorageState eSs = new ExternalStorageState(actividad.getString(R.string.app_directoryname));		
		// The file is attached only if it exists under "Usuario <id>/<prefix><clientId>/".
		// Otherwise the intent is sent as plain text with no attachment.
		if(eSs.isPresentString(eSs.getPathWithoutCreate("Usuario "+pref.getInt("idUsuario", 0)+"/"+nombre+nroCli+File.separator+nombreFichero))){
			try {
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+eSs.getPathWithoutCreate("Usuario "+pref.getInt("idUsuario", 0)+"/"+nombre+nroCli+File.separator+nombreFichero)));	
				emailIntent.setType("application/pdf");
			} catch (Exception e) {
				NotificationSender nS= new NotificationSender(actividad,"Error en zip", "Error en zip,"+e.getMessage());
				nS.sendNotification();
			}			
		} else {
			emailIntent.setType("plain/text");
			new ToastSender(actividad, actividad.getString(R.string.txexcelnodisponible));
		}	
		dialog.dismiss();
		// The chooser starts before the document is marked, so it is marked as sent even if the
		// user cancels.
		startActivity(Intent.createChooser(emailIntent, ""));
		
		//Marcamos la factura enviada
		Cursor c = mDbHelper
				.getmDb()
				.rawQuery(
						"SELECT id FROM Facturas WHERE Pdf like ? and Idusuario="+getSharedPreferences("PreferenciasUsuarios", 0)
						.getInt("idUsuario", 0), new String[]{"%" + nombreFichero + "%"});
		if (c.moveToFirst())
			mDbHelper.actualizaEnviada(String.valueOf(c.getInt(0)),"1");
		else {
			//Puede que sea un pago parcial enviado.
			mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET enviada=1 WHERE pdf like ?",
					new Object[]{"%" + nombreFichero + "%"});
		}
		c.close();
		listarFacturas(nroCli);
	}
	
	//Prepara el correo electrónico de tipo ZIP
	public void enviaModoTotal(){
	
			
			SharedPreferences pref= getSharedPreferences("PreferenciasUsuarios", Activity.MODE_PRIVATE);
			ProgressDialog dialog = ProgressDialog.show(actividad, "", actividad.getString(R.string.txmailgenerando), true);
			String nombreClienteCompleto=mDbHelper.ejecutaQueryRecuperaCampo(mDbHelper.dameSqlNombreCliente(""+nroCli), "Nombre");
			String nombre=nombreClienteCompleto.substring(0, Math.min(4, nombreClienteCompleto.length()));
			nombre = nombre.replace(' ', '_');
			
			Intent emailIntent = Utiles.createEmailIntent(mDbHelper, actividad, nroCli, this.tipoPersona);
			
			ExternalStorageState eSs = new ExternalStorageState(actividad.getString(R.string.app_directoryname));
			// Built exactly like the folder in enviaModoFactura (four-character prefix plus id),
			// so both methods find the same directory.
			String zipPath = Utiles.getRutaArchivosRutaPrin(ListaFacturas.this, pref.getInt("idUsuario", 0), "", mDbHelper)
					.getAbsolutePath() +
					"/"+nombre+nroCli;
			if(eSs.isPresentString(zipPath)){
				try {
					File directorioToFind= new File(zipPath);

					String ficheroZipeado = Utiles.getRutaArchivosRutaPrin(ListaFacturas.this, pref.getInt("idUsuario", 0), "zip", mDbHelper)
							.getAbsolutePath() +
							"/" +nombre+nroCli+
							".zip";
					NZipCompresser nZc= new NZipCompresser(directorioToFind, ficheroZipeado);
					nZc.compress();
					// java.io.File collapses the repeated leading slashes, so this resolves to the
					// zip path just built.
					String uri="//"+ficheroZipeado;
				
					File file= new File(uri);
					// A content URI is needed for the receiving app to read the file. The
					// authority must match the provider declared for the app.
					Uri path = FileProvider.getUriForFile(actividad,"com.welrorix.facturacion.provider" ,file);
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);	
					emailIntent.setType("application/zip");
					// setFlags replaces any flags already on the intent. The read grant lets the
					// chosen mail app open the zip.
					emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (Exception e) {
					NotificationSender nM = new NotificationSender(actividad,"Error en zip", "Error en zip,"+e.getMessage());
					nM.sendNotification();
				}
				
				
			}else {
				emailIntent.setType("plain/text");
				new ToastSender(actividad, actividad.getString(R.string.txexcelnodisponible));
			}	
			dialog.dismiss();
			startActivity(Intent.createChooser(emailIntent, ""));
			//Marcamos la factura enviada
			mDbHelper.actualizaTodasEnviada(""+nroCli);
			// Partial payments are matched through their parent document's client, because the
			// table stores only idFactura.
			mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET enviada=1 WHERE idFactura IN (SELECT id FROM Facturas WHERE Cliente="+nroCli+")");
			listarFacturas(nroCli);
	}
	
	
	/**
	 * Método que abre el diálogo del filtrado, donde se eligen los criterios
	 * (fechas, trimestre, importes, descripción, pagos y envíos) a aplicar
	 * a la lista de facturas del cliente seleccionado.
	 */
	private void abrirDialogoFiltrar() {
		
		final Dialog dialog = new Dialog(this);		
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.dialogofiltro);

		final Date fechaDesde = new Date();
		final Date fechaHasta = new Date();
		final SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");

		if (tipoPersona==1) {
			((TextView)dialog.findViewById(R.id.txTitulo)).setText(getString(R.string.filtrar_ordenes));	
		}
		((TextView)dialog.findViewById(R.id.txFechaDesde)).setText(dFormat.format(fechaDesde));
		((TextView)dialog.findViewById(R.id.txFechaHasta)).setText(dFormat.format(fechaHasta));
		
		((ImageView)dialog.findViewById(R.id.icFechaDesde)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatePickerDialog dDialog = new DatePickerDialog(actividad, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						try {
							// The picker's month is zero-based, hence +1. Building the string and
							// parsing it yields a Date at midnight of the chosen day.
							Date aux = dFormat.parse(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
							if (fechaHasta.before(aux))
								Toast.makeText(actividad, getString(R.string.rango_fecha_incorrecto), Toast.LENGTH_SHORT).show();
							else {
								// The day is first set to 1 so the month change cannot roll over.
								// Example: on the 31st, switching to a 30-day month would
								// otherwise land in the next month. The real day is applied last.
								fechaDesde.setDate(1);
								fechaDesde.setMonth(aux.getMonth());
								fechaDesde.setYear(aux.getYear());
								fechaDesde.setDate(aux.getDate());
								(((TextView)dialog.findViewById(R.id.txFechaDesde)))
										.setText(dFormat.format(fechaDesde));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				},fechaDesde.getYear()+1900, fechaDesde.getMonth(), fechaDesde.getDate());
				dDialog.show();
			}
		});
		
		((ImageView)dialog.findViewById(R.id.icFechaHasta)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same rebuilding as for the start date, but the check rejects end dates earlier
				// than the start.
				DatePickerDialog dDialog = new DatePickerDialog(actividad, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						try {
							Date aux = dFormat.parse(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
							if (fechaDesde.after(aux))
								Toast.makeText(actividad, getString(R.string.rango_fecha_incorrecto), Toast.LENGTH_SHORT).show();							
							else {
								fechaHasta.setDate(1);
								fechaHasta.setMonth(aux.getMonth());
								fechaHasta.setYear(aux.getYear());
								fechaHasta.setDate(aux.getDate());
								(((TextView)dialog.findViewById(R.id.txFechaHasta))).setText(dFormat.format(fechaHasta));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				},fechaHasta.getYear()+1900, fechaHasta.getMonth(), fechaHasta.getDate());
				dDialog.show();
			}
		});
		
		((CheckBox)dialog.findViewById(R.id.cbTrimestre)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dialog.findViewById(R.id.layTrimestre).setVisibility(View.VISIBLE);
					((CheckBox)dialog.findViewById(R.id.cbRangoFecha)).setChecked(false);
				}
				else {
					dialog.findViewById(R.id.layTrimestre).setVisibility(View.GONE);
				}
			}
		});
		
		((CheckBox)dialog.findViewById(R.id.cbRangoFecha)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dialog.findViewById(R.id.layFechas).setVisibility(View.VISIBLE);
					((CheckBox)dialog.findViewById(R.id.cbTrimestre)).setChecked(false);
				}
				else {
					dialog.findViewById(R.id.layFechas).setVisibility(View.GONE);
				}
			}
		});
		
		((CheckBox) dialog.findViewById(R.id.cbImporte)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dialog.findViewById(R.id.layImportes).setVisibility(View.VISIBLE);;
				}
				else {
					dialog.findViewById(R.id.layImportes).setVisibility(View.GONE);
				}
			}
		});
		
		((CheckBox)dialog.findViewById(R.id.cbPagos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dialog.findViewById(R.id.layPagos).setVisibility(View.VISIBLE);;
				}
				else {
					dialog.findViewById(R.id.layPagos).setVisibility(View.GONE);
				}
			}
		});
		
		((CheckBox)dialog.findViewById(R.id.cbEnviadas)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dialog.findViewById(R.id.layEnviadas).setVisibility(View.VISIBLE);;
				}
				else {
					dialog.findViewById(R.id.layEnviadas).setVisibility(View.GONE);
				}
			}
		});
		
		// In historic mode the spinner offers the historic year, and also the year before it
		// unless the first part is "12". Example: with first part "06" and year N, the choices are
		// N-1 and N. Otherwise the years come from the client's documents.
		ArrayList<String> listaAnios = new ArrayList<String>();
		if (historico){
			String[] aux = anio.split("/");
			// This local shadows the field anio only inside this block.
			int anio = Integer.valueOf(aux[1]);
			if (!aux[0].equals("12"))
				listaAnios.add(String.valueOf(anio-1));
			listaAnios.add(String.valueOf(anio));
		}
		else
			listaAnios.addAll(mDbHelper.getAnios(nroCli,tipoPersona, false));
		ArrayAdapter<String> adapAnios = new ArrayAdapter<String>(actividad, 
				android.R.layout.simple_spinner_item, listaAnios);
		adapAnios.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner)dialog.findViewById(R.id.spinnerAnio)).setAdapter(adapAnios);
		
		//Acepta el diálogo
		((Button)dialog.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Amounts apply only when their box is checked, and both fields are required with
				// "from" not above "to". When the box is unchecked, importeDesde and importeHasta
				// keep their previous values.
				boolean valido=true;
				if (((CheckBox) dialog.findViewById(R.id.cbImporte)).isChecked()) {
					float desde=-1,hasta=-1;
					String sDesd = ((EditText)dialog.findViewById(R.id.editImporteDesde)).getText().toString();
					String sHast = ((EditText)dialog.findViewById(R.id.editImporteHasta)).getText().toString();
					if (sDesd.length()==0 || sHast.length()==0)
						valido = false;
					else {
						// If "from" fails to parse, neither value is assigned and both stay -1. -1
						// > -1 is false, so the range is stored as -1/-1, which means no amount
						// filter.
						try {
							desde = Float.valueOf(sDesd);
							hasta = Float.valueOf(sHast);
						} catch (NumberFormatException e) {e.printStackTrace();}
						if (desde > hasta)
							valido = false;
						else {
							importeDesde = desde;
							importeHasta = hasta;
						}
					}
					if (!valido) {
						Toast.makeText(ListaFacturas.this, getString(R.string.rango_importes_invalido), Toast.LENGTH_SHORT).show();
					}
				}
				if (valido) {
			    	dialog.dismiss();
			    	// The start is moved to 00:00:00 and the end to 23:59, so documents on both
			    	// boundary days are included.
			    	if (((CheckBox)dialog.findViewById(R.id.cbRangoFecha)).isChecked()) {
				    	fechaDesde.setDate(fechaDesde.getDate());
						fechaDesde.setHours(0);
						fechaDesde.setMinutes(0);
						fechaDesde.setSeconds(0);
				    	ListaFacturas.this.fechaDesde = fechaDesde;

				    	fechaHasta.setDate(fechaHasta.getDate());
				    	fechaHasta.setHours(23);
				    	fechaHasta.setMinutes(59);
				    	ListaFacturas.this.fechaHasta = fechaHasta;
			    	}
			    	// anioFiltro holds the spinner text, which listarFacturas parses as an
			    	// integer. trimestre is the position chosen in the quarter spinner.
			    	if (((CheckBox) dialog.findViewById(R.id.cbTrimestre)).isChecked()) {
			    		anioFiltro = (String)((Spinner)dialog.findViewById(R.id.spinnerAnio)).getSelectedItem();
				    	trimestre = ((Spinner)dialog.findViewById(R.id.spinnerTrimestre)).getSelectedItemPosition();
			    	}
			    	// Taken even when empty. restaurarLista resets it to "".
			    	descripcion = ((EditText)dialog.findViewById(R.id.editDescripcion)).getText().toString();
			    	if (((CheckBox)dialog.findViewById(R.id.cbPagos)).isChecked()) {
				    	if (((RadioButton)dialog.findViewById(R.id.radPagadas)).isChecked())
				    		filtroPagos = PAGADAS;
				    	else
				    		filtroPagos = IMPAGADAS;
				    	
			    	}else
			    		filtroPagos = SIN_FILTRO;
			    	
			    	if (((CheckBox)dialog.findViewById(R.id.cbEnviadas)).isChecked()) {
				    	if (((RadioButton)dialog.findViewById(R.id.radEnviada)).isChecked())
				    		filtroEnvios = ENVIADA;
				    	else
				    		filtroEnvios = SIN_ENVIAR;
			    	}else
			    		filtroEnvios = SIN_FILTRO;
			    	
			    	// filtrado must be true only while listarFacturas captures it, which happens
			    	// synchronously before its thread starts.
			    	filtrado = true;
			    	listarFacturas(nroCli);
			    	filtrado = false;
			    	((ImageView)findViewById(R.id.imagenRestaurar)).setVisibility(View.VISIBLE);
			    	((ImageView)findViewById(R.id.imagenFiltrar)).setVisibility(View.GONE);
				}
			}
		});
		//Cancela el filtrado
		((Button)dialog.findViewById(R.id.botonCancelar)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * A new BaseDatos helper is created on each call. Callers close baseDatos when they finish
	 * with it.
	 */
	private boolean abrirBaseDatos(){
		BaseDatos baseDatosHelper =
                new BaseDatos(this, "DBFacturacion", null, 1);
        baseDatos = baseDatosHelper.getWritableDatabase();
        if (baseDatos == null)
        	return false;
		return true;
	}
	
	/**
	 * Shows the loading view, then queries on a worker thread. Each document becomes an ItemLista
	 * with a label, icon, dates, total and pending amount. Totals are summed and the adapter and
	 * unpaid figure are posted to the UI thread. The method always returns true; the real result
	 * arrives asynchronously.
	 */
	private boolean listarFacturas(final int numCli) {	
		findViewById(R.id.listaFacturas).setVisibility(View.GONE);
		findViewById(R.id.layCargando).setVisibility(View.VISIBLE);
		final boolean conFiltro = filtrado;
        new Thread(new Runnable() {

			@Override
			public void run() {
				// All current filter fields are read on the worker thread at the moment it runs.
				// anioFiltro must parse as an integer ("-1" when unset).
				facts = mDbHelper.getFacturas(numCli, anio, fechaDesde, fechaHasta, importeDesde, importeHasta,
						descripcion, Integer.valueOf(anioFiltro), trimestre, idfacturarectificada,
						"", 0, filtroDocumento, filtroPagos, filtroEnvios);

				final ListView lista = (ListView) findViewById(R.id.listaFacturas);
				float totalFacts = 0;
				float totalPagado = 0;
				// Currency prefix shown before every amount. "EUR$" is used when no divisa
				// preference is stored.
				final String divisa = getSharedPreferences("PreferenciasUsuarios",
						Activity.MODE_PRIVATE).getString("divisa", "EUR$");

				if (facts.size()>0){
					final DecimalFormat format;
					// With rounding on, the pattern "#" prints whole numbers. Example: 12.6 is
					// shown as "13".
					if (ConfiguracionFactura.redondearTotales(actividad))
						format = new DecimalFormat("#");
					else
						format = ConfiguracionFactura.getDecimalFormatter(actividad);
					int icono = -1;
					ItemLista[] items = new ItemLista[facts.size()];
					for (int i = 0; i < facts.size(); i++) {
						Factura factura = facts.get(i);
						String tipo = "";
						switch (factura.getTipo()) {
							case 1:
								tipo = getString(R.string.factura)+" "+factura.getNumFac();
								if (factura.isPagada())
									icono = R.drawable.ic_facturap;
								else 
									icono = R.drawable.ic_factura;
								break;
							case 2:
								icono = R.drawable.ic_presup;
								// A budget with Numeropre 0 shows its Numero instead. This matches
								// the shared numbering in InsertNewInvoice, which stores a
								// budget's number in Numero.
								int num = factura.getNumPre();
								if (num==0)
									num = factura.getNumFac();
								tipo = getString(R.string.presup) + " "+num;
								break;
							case 3:
								//Se muestra con el icono de factura
								if (factura.isPagada())
									icono = R.drawable.ic_facturap;
								else
									icono = R.drawable.ic_factura;
								tipo = getString(R.string.orden_de_compra)+" "+factura.getNumFac();
								break;
							case 4:
								if (mDbHelper.isAlbaranFacturado(factura.getId())>0)
									icono = R.drawable.ic_albaran_facturado;
								else
									icono = R.drawable.ic_albaran;
								 tipo = PersonalizacionTextos.getAlbaran(actividad) + " " +
										factura.getNumFac();
								break;
						}
						String fechaVenc=getString(R.string.fecha_vencim_abrev)+factura.getFechaVencimShow();
						String fechaEm = getString(R.string.fecha_emision_abrev)+factura.getFechaEmisionShow();
						String total=divisa+" "+format.format(factura.getTotal());
						String pendiente="";
						// Invoices and purchase orders show what is left to pay: the total minus
						// the partial payments. Example: total 100 with 30 paid shows "EUR$ -70".
						// Overpayment makes the difference negative, giving "--20", which the
						// replace turns into "-20". Paid documents show nothing.
						if (factura.getTipo()==1 || factura.getTipo()==3)
							pendiente=divisa+" -"+format.format(factura.getTotal()-factura.getTotalImpPartePagada());
						pendiente=pendiente.replace("--", "-");
						if (factura.isPagada())
							pendiente="";
						//Si es un pedido y está marcado para ocultar los precios, cancelamos el total
						if (factura.getTipo()==3 &&
								factura.isOcultarPrecios())
							total = "";
						items[i] = new ItemLista(tipo,pendiente,total,
								factura.getId(),icono,fechaEm+" - "+fechaVenc,
								factura.getNumFac(),factura.getNumPre(),factura.getDescripcion(),
								factura.getIdFacRectificada(), factura.getTipo());
						// Delivery notes for which isAlbaranFacturado is positive are left out of
						// both totals. A paid document counts its whole total as paid; an unpaid
						// one counts only its partial payments.
						if (mDbHelper.isAlbaranFacturado(factura.getId())<=0) {
							totalFacts+=factura.getTotal();
							if (factura.isPagada())
								totalPagado+=factura.getTotal();
							else
								totalPagado+=factura.getTotalImpPartePagada();
						}
						if (!activityRunning)
							return;
					}
					final AdaptadorLista adapt = new AdaptadorLista(actividad,
							items, R.layout.itemlista2,  mDbHelper);
					final float finalTotalFacts = totalFacts;
					final float finalTotalPagado = totalPagado;
					final DecimalFormat format1 = format;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.listaFacturas)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.layCargando).setVisibility(
									View.GONE);
							lista.setAdapter(adapt);
							// Unpaid is clamped at zero. Example: total 100 and paid 130 gives 0,
							// not -30.
							float impagado = finalTotalFacts-finalTotalPagado;
							if (impagado<0)
								impagado = 0;
							TextView aux = ((TextView) findViewById(R.id.txTotalImpagado));
							aux.setText(divisa + " "
									+ format1.format(impagado));
						}
					});

				}else{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.listaFacturas).setVisibility(
									View.VISIBLE);
							findViewById(R.id.layCargando).setVisibility(
									View.GONE);
							lista.setAdapter(null);
							// An empty result outside the filter dialog closes the activity. This
							// also happens after the last document is deleted.
							if (!conFiltro) {
								Toast.makeText(actividad,
										getString(R.string.txerrmsg15),
										Toast.LENGTH_SHORT).show();
								ListaFacturas.this.finish();
							}
							((TextView) findViewById(R.id.txTotalImpagado)).setText(divisa+" 0");
						}
					});
				}
			}
		}).start();
        
        return true;
	}
	
	///Abre la factura o su rectificación, o el control de gastos si no se usa como factura.
	private void abrirFactura(int numFact){
		if (usoFactura==1){
			ListView lista = (ListView) findViewById(R.id.listaFacturas);
			ItemLista item=(ItemLista)lista.getItemAtPosition(numFact);
			idfacturarectificada=item.getIdFacturaRectificada();
			Intent intent;
			if (idfacturarectificada!=0){
				intent = new Intent(this, RectificacionFactura.class);
				intent.putExtra("IDFactura", item.getNumero());
				intent.putExtra("nroFactura", item.getNumfac());
				intent.putExtra("nroPresupuesto",item.getNumpre());
				intent.putExtra("TipoDocumento", tipoPersona);
				this.startActivityForResult(intent,1);
				
			}
			else {
				intent = new Intent(this, AltaFacturas.class);
				intent.putExtra("IDFactura", item.getNumero());
				intent.putExtra("nroFactura", item.getNumfac());
				intent.putExtra("nroPresupuesto",item.getNumpre());
				intent.putExtra("TipoDocumento", tipoPersona);
				this.startActivityForResult(intent,1);
			}
		}else{
			MandarAControlDeGastos(numFact);
		}
	}
	
	/**
	 * Opens the expense screen for the row's document id. Request code 1 makes the list reload on
	 * return.
	 */
	private void MandarAControlDeGastos(int numFact){
		ListView lista = (ListView) findViewById(R.id.listaFacturas);
		ItemLista item=(ItemLista)lista.getItemAtPosition(numFact);
		Intent intent = new Intent(this, ListaGastos.class);
		intent.putExtra("IDFactura", item.getNumero());
		this.startActivityForResult(intent,1);
	}
	
	/**
	 * Creates a negated copy of the selected document and opens it in RectificacionFactura. Column
	 * 1 of the row supplies the previous number used in the new description. Sales budgets are
	 * refused unless the type is invoice or delivery note. InsertNewInvoice must run before
	 * InsertNewProducts because the lines are attached to idFacCreada.
	 */
	private void CreateTotalRectification() {
		if (abrirBaseDatos()){
			Cursor cursorfac = baseDatos.rawQuery("SELECT * FROM Facturas WHERE id="+IDFactura+" AND "
	        		+ "Idusuario="+GestionUsuarios.getIdUsuario(this),null);
			if (cursorfac.moveToFirst()){
				int NumeroFacAnt=Integer.parseInt(String.valueOf(cursorfac.getInt(1)));
				NumFacturaCreada=0;
				if (!esfactura && tipoPersona!=1 && TipoDeDocumento != 4){
					new ToastSender(actividad, actividad.getString(R.string.errorRectificacion));
				}
				else{
					InsertNewInvoice(cursorfac, NumeroFacAnt, true);
					InsertNewProducts(true);
					Intent intent = new Intent(this, RectificacionFactura.class);
					intent.putExtra("IDFactura", idFacCreada);
					intent.putExtra("nroFactura", NumFacturaCreada);
					intent.putExtra("nroPresupuesto",0);
					intent.putExtra("TipoDocumento", tipoPersona);
					this.startActivityForResult(intent,1);
				}
			}
			cursorfac.close();
			baseDatos.close();
		}		
	}
	
	/**
	 * Copies the selected document as a new one with the next number and opens it in AltaFacturas.
	 * Budgets pass their new budget number, and every other type passes the new document number.
	 * Types outside 1 to 4 do nothing.
	 */
	private void DuplicateInvoice() {		
		if (abrirBaseDatos()){
			Cursor cursorfac = baseDatos.rawQuery("SELECT * FROM Facturas WHERE id="+IDFactura+" AND "
	        		+ "Idusuario="+GestionUsuarios.getIdUsuario(this),null);
			if (cursorfac.moveToFirst()){
				if (TipoDeDocumento==1 || TipoDeDocumento==3
						|| TipoDeDocumento == 4){
					NumFacturaCreada=0;
					InsertNewInvoice(cursorfac, 0, false);
					InsertNewProducts(false);
					Intent intent = new Intent(this, AltaFacturas.class);
					intent.putExtra("IDFactura", idFacCreada);
					intent.putExtra("nroFactura", NumFacturaCreada);
					intent.putExtra("nroPresupuesto",0);
					intent.putExtra("TipoDocumento", tipoPersona);
					this.startActivityForResult(intent,1);
				}
				else if (TipoDeDocumento==2){
					NumPresupuestoCreado=0;
					InsertNewInvoice(cursorfac,0,false);					
					InsertNewProducts(false);					
					Intent intent = new Intent(this, AltaFacturas.class);
					intent.putExtra("IDFactura", idFacCreada);
					intent.putExtra("nroFactura", 0);
					intent.putExtra("nroPresupuesto",NumPresupuestoCreado);
					intent.putExtra("TipoDocumento", tipoPersona);
					this.startActivityForResult(intent,1);
				}
			}
			cursorfac.close();
			baseDatos.close();
		}
	}
	
	/**
	 * Row id returned by the last insert in InsertNewInvoice. InsertNewProducts uses it and so do
	 * the editor intents.
	 */
	private int idFacCreada;
	
	/**
	 * Inserts a copy of the row in cursorfac, reading columns by position from SELECT *, so it
	 * depends on the Facturas column order. It takes the next number from the preferences and
	 * advances the counter. A rectification negates the amounts, prefixes "(label:previous number)
	 * " to the description and comment, and links IdFacRectificada to IDFactura. The insert goes
	 * through mDbHelper's database.
	 */
	private void InsertNewInvoice(Cursor cursorfac,int NumeroFacAnt,Boolean rectificacion){
		if ((baseDatos != null && baseDatos.isOpen()) || abrirBaseDatos()){
			ContentValues nuevoRegistro = new ContentValues();
			SharedPreferences preferencias= getSharedPreferences(archPref, Activity.MODE_PRIVATE);
			int usuario = getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0);
			if(tipoPersona==0)
				NumFacturaCreada=preferencias.getInt("numFacInicial", 1);
			else
				NumFacturaCreada=ConfiguracionFactura.getNumOrdenCompraInicial(actividad, usuario);
			// The budget counter falls back to the invoice counter when it has never been stored.
			NumPresupuestoCreado=preferencias.getInt("numPreInicial", preferencias.getInt("numFacInicial", 1));
						
			Editor editor = preferencias.edit();
			if(rectificacion==false){
				if(tipoPersona == 0){
					boolean numeracionseparada = getSharedPreferences("PreferenciasFactura", 0).getBoolean("numSeparada", false);
					// With separate numbering, budgets consume numPreInicial and store Numero 0,
					// invoices consume numFacInicial, and every other type takes the delivery-note
					// counter numAlbaranIni.
					if (numeracionseparada)
					{
						if(TipoDeDocumento==2){
							nuevoRegistro.put("Numeropre", NumPresupuestoCreado);
							nuevoRegistro.put("Numero", 0);
							editor.putInt("numPreInicial", NumPresupuestoCreado+1);
						}						
						else if (TipoDeDocumento==1)
						{
							nuevoRegistro.put("Numero", NumFacturaCreada);
							nuevoRegistro.put("Numeropre", 0);
							editor.putInt("numFacInicial", NumFacturaCreada+1);
						}
						else {
							//Albarán
							NumFacturaCreada=ConfiguracionFactura.getNumAlbaranInicial(actividad, usuario);
							nuevoRegistro.put("Numero", NumFacturaCreada);
							editor.putInt("numAlbaranIni", NumFacturaCreada+1);
						}
					}
					else
					{
						// With shared numbering, invoices and budgets both consume numFacInicial.
						// NumPresupuestoCreado is copied from it so DuplicateInvoice passes the
						// same number. Example: a counter of 15 gives number 15 and stores 16.
						if (TipoDeDocumento==1 || TipoDeDocumento == 2){
							nuevoRegistro.put("Numero", NumFacturaCreada);
							nuevoRegistro.put("Numeropre", 0);
							editor.putInt("numFacInicial", NumFacturaCreada+1);						
							NumPresupuestoCreado =NumFacturaCreada;
						} else {
							//Albarán
							NumFacturaCreada=ConfiguracionFactura.getNumAlbaranInicial(actividad, usuario);
							nuevoRegistro.put("Numero", NumFacturaCreada);
							editor.putInt("numAlbaranIni", NumFacturaCreada+1);
						}
					}
				} else {
					//Orden de compra
					nuevoRegistro.put("Numero", NumFacturaCreada);
					nuevoRegistro.put("Numeropre", 0);
					editor.putInt("numOrdInicial", NumFacturaCreada+1);
				}
				
				editor.commit();
				nuevoRegistro.put("Descripcion", String.valueOf(cursorfac.getString(16)));
				if (tipoPersona==1){
					nuevoRegistro.put("Tipo", 3);
					nuevoRegistro.put("OcultarPrecios",
							cursorfac.getInt(cursorfac.getColumnIndex("OcultarPrecios")));
				}else
					nuevoRegistro.put("Tipo", TipoDeDocumento);
				nuevoRegistro.put("Retencion", Float.parseFloat(String.valueOf(cursorfac.getFloat(4))));
				nuevoRegistro.put("Equivalencia", Float.parseFloat(String.valueOf(cursorfac.getFloat(5))));
				nuevoRegistro.put("Descuento", Float.parseFloat(String.valueOf(cursorfac.getFloat(7))));
				nuevoRegistro.put("Total", Float.parseFloat(String.valueOf(cursorfac.getFloat(6))));
				nuevoRegistro.put("Comentario", String.valueOf(cursorfac.getString(9)));
				nuevoRegistro.put("IdFacRectificada", 0);
				nuevoRegistro.put("TipoCalculo", cursorfac.getInt(22));
			}
			else if(rectificacion==true){
				nuevoRegistro.put("Numero", NumFacturaCreada);
				nuevoRegistro.put("Numeropre", 0);
				if(tipoPersona==1)
					editor.putInt("numOrdInicial", NumFacturaCreada+1);
				else
					editor.putInt("numFacInicial", NumFacturaCreada+1);
				
				editor.commit();
				String devolucComent;
				if(tipoPersona==1)
					devolucComent = getString(R.string.devolucion_orden);
				else
					devolucComent = getString(R.string.devolucion_factura);
				nuevoRegistro.put("Descripcion", "("+devolucComent+":"+NumeroFacAnt+") "+cursorfac.getString(16));
				if (tipoPersona==1){
					nuevoRegistro.put("Tipo", 3);
					nuevoRegistro.put("OcultarPrecios",
							cursorfac.getInt(cursorfac.getColumnIndex("OcultarPrecios")));
				}else
					nuevoRegistro.put("Tipo", 1);
				// Each amount is negated. Example: a total of 121.0 becomes -121.0, so the
				// rectification cancels the original in the sums.
				nuevoRegistro.put("Retencion", -1*Float.parseFloat(String.valueOf(cursorfac.getFloat(4))));
				nuevoRegistro.put("Equivalencia", -1*Float.parseFloat(String.valueOf(cursorfac.getFloat(5))));
				nuevoRegistro.put("Descuento", -1*Float.parseFloat(String.valueOf(cursorfac.getFloat(7))));
				nuevoRegistro.put("Total", -1*Float.parseFloat(String.valueOf(cursorfac.getFloat(6))));
				String comentario = "("+devolucComent+":"+NumeroFacAnt+") "+cursorfac.getString(9);
				// Comments longer than 180 characters are cut to their first 179. Example: a
				// 200-character comment keeps 179.
				if (comentario.length()>180)
					comentario = comentario.substring(0, 179);
				nuevoRegistro.put("Comentario", comentario);
				nuevoRegistro.put("IdFacRectificada", IDFactura);
				nuevoRegistro.put("TipoCalculo", cursorfac.getInt(22));
			}
			// The copy starts unpaid, unsent and without a PDF, and keeps the client, dates,
			// historic flag and percentages of the original.
			nuevoRegistro.put("Cliente", Integer.parseInt(String.valueOf(cursorfac.getInt(2))));
			nuevoRegistro.put("Pdf", "");
			nuevoRegistro.put("Fecha", String.valueOf(cursorfac.getString(8)));
			nuevoRegistro.put("FechaVencimiento",String.valueOf(cursorfac.getString(13)));
			nuevoRegistro.put("Historico", Integer.parseInt(String.valueOf(cursorfac.getInt(17))));
			nuevoRegistro.put("Idusuario", GestionUsuarios.getIdUsuario(this));
			nuevoRegistro.put("Pagada", 0);
			nuevoRegistro.put("Enviado", 0);
			nuevoRegistro.put("PorcDescTot", Float.parseFloat(String.valueOf(cursorfac.getFloat(18))));
			nuevoRegistro.put("PorcRet", Float.parseFloat(String.valueOf(cursorfac.getFloat(19))));
			nuevoRegistro.put("PorcRec", Float.parseFloat(String.valueOf(cursorfac.getFloat(20))));
			idFacCreada=(int) mDbHelper.getmDb().insert("Facturas", null, nuevoRegistro);		
		}		
	}

	/**
	 * Copies every line of IDFactura onto idFacCreada, negating the quantity for rectifications.
	 * When controlInventario is set, it also adjusts stock. Example with quantity 3: a sales
	 * duplicate calls reducirInventario(3), a sales rectification calls addInventario(3), an order
	 * duplicate calls reducirInventario(-3), and an order rectification calls addInventario(-3).
	 */
	private void InsertNewProducts(boolean rectificacion){
		if ((baseDatos != null && baseDatos.isOpen()) || abrirBaseDatos()){
			Cursor cursorProd = baseDatos.rawQuery("SELECT * FROM ArticulosPorFactura WHERE NumeroFactura="+IDFactura+" AND "
            		+ "Idusuario="+GestionUsuarios.getIdUsuario(this),null);         
			if (cursorProd.moveToFirst()) {
				float Cantidad;
				int CodigoArticulo;
				float Iva,PrecioUnitario;
				//Equivalencia se inserta al final aunque se recupere antes
				float Equivalencia;
				int Descuento;
				// The IdAux column is looked up by name once, while the other values are read by
				// position.
				int colAlbaran = cursorProd.getColumnIndex("IdAux");

				do{
					if(rectificacion==false){
						Cantidad= Float.parseFloat(String.valueOf(cursorProd.getFloat(2)));
					}
					else{
						Cantidad=-1* Float.parseFloat(String.valueOf(cursorProd.getFloat(2)));
					}
					CodigoArticulo=Integer.parseInt(String.valueOf(cursorProd.getInt(0)));
					Iva=Float.parseFloat(String.valueOf(cursorProd.getFloat(4)));
					Equivalencia = Float.parseFloat(String.valueOf(cursorProd.getFloat(9)));
					PrecioUnitario=Float.parseFloat(String.valueOf(cursorProd.getFloat(5)));
					Descuento=Integer.parseInt(String.valueOf(cursorProd.getInt(6)));
					int idAlbaran = cursorProd.getInt(colAlbaran);
					mDbHelper.agregarArticuloEnFactura(idFacCreada, CodigoArticulo, Cantidad, Iva, PrecioUnitario, Descuento, GestionUsuarios.getIdUsuario(this), Equivalencia,idAlbaran);
					SharedPreferences pref= getSharedPreferences(archPref, Activity.MODE_PRIVATE);
					if (pref.getBoolean("controlInventario", false)) {
						if (tipoPersona == 1)
							Cantidad *= -1;
						if(rectificacion==false)
							mDbHelper.reducirInventario(Cantidad, CodigoArticulo);											
						else
							mDbHelper.addInventario(Cantidad*-1, CodigoArticulo);
					
					}
				}while (cursorProd.moveToNext());
			}
			cursorProd.close();						
		}		
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after every child activity, whatever the result, so edits, copies and deletions
		// made there show up.
		listarFacturas(nroCli);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Este método eliminará la factura seleccionada mediante el diálogo y
	 * además reorganiza la numeración de facturas.
	 */
	private void eliminarFactura() {

		if (abrirBaseDatos()){
		Cursor cur = baseDatos.rawQuery("SELECT Pdf, id, Numero,Numeropre,Tipo FROM Facturas "
			        		+ "WHERE id="+IDFactura+"  AND "
			        		+ "Idusuario="+GestionUsuarios.getIdUsuario(this), null);
		int numero=0,numeropre=0,tipo=0;
		if (cur.moveToFirst()) {
			//No se deberá permitir eliminar si está ligado a una factura.
			if (cur.getInt(4) == 4 && mDbHelper.isAlbaranFacturado(IDFactura) > 0) {
				new DialogoResultado(actividad).mostrarResultado(
						getString(R.string.albaran_referenciado,
								PersonalizacionTextos.getAlbaran(actividad))).show();
				cur.close();
				baseDatos.close();
				return;
			}
			//Borrado del archivo PDF en la memoria
        	File pdf=new File(cur.getString(0));
        	if (pdf.exists())
    		   pdf.delete();  
        	Cursor cPagos = baseDatos.rawQuery("SELECT pdf FROM PagosParciales WHERE idFactura="+cur.getInt(1), null);
        	if (cPagos.moveToFirst()) {
        		do{
        			File arch = new File(cPagos.getString(0));
        			arch.delete();
        		}while(cPagos.moveToNext());
        		baseDatos.execSQL("DELETE FROM PagosParciales WHERE idFactura="+cur.getInt(1));
        	}
        	cPagos.close();
        		
    		 numero=cur.getInt(2);
    		 numeropre=cur.getInt(3);
    		 tipo=cur.getInt(4);
        }
		cur.close();

		// Temporary articles are deleted first, because the subquery finds them through the
		// document's lines, which are deleted just after.
		baseDatos.execSQL("DELETE FROM Articulos WHERE Temporal=1 AND Id IN " +
				"(SELECT CodigoArticulo FROM ArticulosPorFactura WHERE NumeroFactura="+IDFactura+")");
		//Borrado de las facturas en la base de datos.
		baseDatos.execSQL("DELETE FROM Facturas WHERE id="+IDFactura+"  AND "
	        		+ "Idusuario="+GestionUsuarios.getIdUsuario(this));
		//Borrado de los artículos de las facturas en la base de datos.
		baseDatos.execSQL("DELETE FROM ArticulosPorFactura WHERE NumeroFactura="+IDFactura+"  AND "
        		+ "Idusuario="+GestionUsuarios.getIdUsuario(this));	        
		
		SharedPreferences pref=getSharedPreferences(archPref, Activity.MODE_PRIVATE);
		if (tipoPersona==0) {
			// A delivery note's number belongs to its own counter.
			String claveNumero = (tipo==4) ? "numAlbaranIni" : "numFacInicial";
			int nrofacturaenpreferences=pref.getInt(claveNumero, 1);
			int nropresupuestoenpreferences=pref.getInt("numPreInicial", 1);
			Editor editor = pref.edit();
			if (numero!=0){
				// The counter is stepped back only when the deleted number is the newest. Example:
				// counter 15 and deleted number 14 gives 14; deleting number 10 leaves 15.
				if (numero+1==nrofacturaenpreferences){
				  editor.putInt(claveNumero, nrofacturaenpreferences-1);
			    }
		    }
			else {
				if (numeropre+1==nropresupuestoenpreferences){
					editor.putInt("numPreInicial", nropresupuestoenpreferences-1);
			    }
			}
			editor.commit();
		} else {
			Editor editor = pref.edit();
			int usuario = getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0);
			int nroordenpref=ConfiguracionFactura.getNumOrdenCompraInicial(this, usuario);
			if (numero!=0){
				// Orders step back the order counter under the same newest-number rule.
				if (numero+1==nroordenpref){
					editor.putInt("numOrdInicial", nroordenpref-1);
				}
			}
			editor.commit();
		}
		baseDatos.close();
		listarFacturas(nroCli);
		}
	}


	@Override
	public void finish() {
		// Set before finishing so a listing still running stops posting to the UI.
		activityRunning =false;
		super.finish();
	}

	/**
	 * Returns true only if storage write permission is already granted. Otherwise it requests the
	 * permission with code 1, 3 or 4 depending on tipo, unless a rationale should be shown, and
	 * returns false. The caller's action then resumes in onRequestPermissionsResult.
	 */
	private boolean PermisosDeLectura(String tipo){

		boolean concedido=false;
		if (ContextCompat.checkSelfPermission(actividad,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.e("hola","check");
			if (!ActivityCompat.shouldShowRequestPermissionRationale(actividad,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				switch (tipo){
					case "lecturaexcel":
						ActivityCompat.requestPermissions(actividad,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								1);
						break;
					case "enviarTodosPdf":
						ActivityCompat.requestPermissions(actividad, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								3);
						break;
					case "enviarSelectivo":
						ActivityCompat.requestPermissions(actividad, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								4);
						break;
				}
			}
		}else{
			concedido=true;
		}
		return concedido;
	}

	/**
	 * Each request code re-runs the action that asked for the permission, but only if the first
	 * result is a grant. Code 1 opens the last Excel file, code 3 sends the full zip, and code 4
	 * opens the selective sending dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Utiles.abrirExcel(ListaFacturas.this, finalRutaAux);
				}
				return;
			}
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					enviaModoTotal();
				}
				return;

			case 4:{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Utiles.dialogoSelectFacturasSend(actividad, nroCli,mDbHelper, historico?1:0, historico?anio:null, tipoPersona);
				}
				return;
			}
		}
	}
}
