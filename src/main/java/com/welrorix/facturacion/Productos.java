/*
 * Shows the current user's products from the SQLite Articulos table in a paged list, and lets the
 * user search, sort, filter, hide, edit, delete, import and export them. Changes to the search
 * text, order, filter or hide setting, and local edits, set reset and call listarProductos. That
 * method runs the query on a worker thread, forty rows per page, and posts the built ItemLista
 * rows to the shared AdaptadorLista. When the user scrolls to the bottom, the bottom-scroll
 * listener raises pagina to ask for the next page. The turno counter and the cargando flag let one
 * load run at a time, and older waiting loads give up. Results from other activities come back
 * through onActivityResult, which reloads after the product form and turns scanned barcodes into
 * search text.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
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
import com.welrorix.facturacion.dialogos.DialogoInformeProd;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.fileExplorer.FileExplorer;
import com.welrorix.facturacion.fileExplorer.SelectionMode;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.popUpMenu.ActionItem;
import com.welrorix.facturacion.popUpMenu.QuickAction;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExcelHandler;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.IntentIntegrator;
import com.welrorix.facturacion.utiles.IntentResult;
import com.welrorix.facturacion.utiles.OnBottomScrollListener;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Productos
 * Actividad de listado de productos
 */
public class Productos extends Activity implements OnBottomScrollListener.InformScrollChecker{
	private  static String[] mFileList;
	private  String mChosenFile;
	private DbAdapter mDbHelper;
	private SQLiteDatabase baseDatos;
	private Activity actividad; 
	/**
	 * Id of the product waiting for delete confirmation; set by dialogoElim and read by
	 * eliminarProducto.
	 */
	private int codArt;
	private static final String EXT_XLS = ".xls";
	private static final String EXT_XLSX = ".xlsx";
	// tipo denota imp normal o proveedor
	public static final int EXCEL_NORMAL=0;
	public static final int EXCEL_PROVEEDOR=1;
	/**
	 * Import mode chosen in dialogoImportacionProductos; it is kept in a field because the file
	 * path only arrives later, in onActivityResult.
	 */
	private int tipo;
	private String busqueda="";
	/**
	 * Sort codes match the item positions in dialogoOrdenar, whose chosen index is stored straight
	 * into orden.
	 */
	private final int ORDER_DESC=0;
	private final int ORDER_COD=1;
	private final int ORDER_COD_BARRA=2;
	private final int ORDER_CADUCIDAD=3;
	private int orden=ORDER_DESC;
	/**
	 * Zero-based page index; the query offset is pagina*CANTIDAD_POR_PAG, so pagina 2 reads rows
	 * 80 to 119.
	 */
	private int pagina=0;
	private Long ID_USUARIO;
	private int CANTIDAD_POR_PAG=40;
	/**
	 * Maps category id to description; filled in onCreate and used to label each row from column
	 * 3.
	 */
	private HashMap<String, String> mapacategorias;
	private OnBottomScrollListener scrollListener;
	/**
	 * Checked states of the multi-choice dialog that is currently open; each selection dialog
	 * replaces it with a new array sized to its cursor.
	 */
	private boolean[] seleccion;
	private AdaptadorLista adapt;
	/**
	 * When true, the next load starts again at page 0 and clears the adapter; listarProductos sets
	 * it back to false.
	 */
	private boolean reset=false;
	/**
	 * False while a load is running; informScroll returns it.
	 */
	private boolean scroll=true;
	private int filtro=0;
	/**
	 * Filter codes match the item positions in dialogoFiltrar, whose chosen index is stored
	 * straight into filtro.
	 */
	private final int FILTRO_TODOS=0;
	private final int FILTRO_CADUCADOS=1;
	private final int FILTRO_REMESAS=2;
	/**
	 * Counts load requests; each load keeps its own number and stops once a newer request has
	 * raised the counter.
	 */
	private volatile int turno=0;
	/**
	 * True while a load owns the query; other loads wait for it by polling every half second.
	 */
	private volatile boolean cargando=false;

    	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.productos);
		this.setTitle(getString(R.string.txlistaproductos));
		actividad=this;
		mDbHelper = new DbAdapter(this);
    	mDbHelper.open();
    	//componentes
    	TextView tit=(TextView)this.findViewById(R.id.textUsuario);
    	SharedPreferences preferenciasUsuario=getSharedPreferences("PreferenciasUsuarios" , 0);
        tit.setText(preferenciasUsuario.getString("nombre", "Usuario"));
    	adapt=new AdaptadorLista(this, new ArrayList<ItemLista>());
        final ListView lista=(ListView)findViewById(R.id.listaProductos);
        lista.setAdapter(adapt);
    	ImageView ayuda=(ImageView)this.findViewById(R.id.imagenAyuda);
    	ayuda.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			DialogoResultado dR=new DialogoResultado(Productos.this);
    			dR.mostrarResultado(getString(R.string.ayudaListaProductos));
    			dR.show();
    		}    		
    	});
    	// Created before the first listarProductos call, because loads call
    	// scrollListener.bottomReached. Reaching the bottom raises pagina and appends the next
    	// page without a reset.
    	scrollListener=new OnBottomScrollListener(new Runnable(){
			public void run() {
				pagina++;
				listarProductos();
				
			}    		
    	},this);
    	// Categories must be loaded before the first listing, which looks up each row's category
    	// in mapacategorias.
    	RecuperarListaDeCategorias();
    	listarProductos();
    	lista.setOnScrollListener(scrollListener);
    	Button btn=(Button)findViewById(R.id.boton1);
    	btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent1 = new Intent(Productos.this,FormularioProducto.class);
				// Code 0 asks the form for a new product; request code 3 makes onActivityResult
				// rebuild the list.
				intent1.putExtra("codigoArticulo", 0);
				startActivityForResult(intent1,3);
			}
    		
    	});
		//cuando el usuario pulsa, editar el producto
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the adapter's items array, and getNumero returns the
				// product id taken from column 0.
				AdaptadorLista lista=(AdaptadorLista)parent.getAdapter();
				ItemLista[] articulo=lista.getItemsList();
				Intent intent1 = new Intent(Productos.this,FormularioProducto.class);
				intent1.putExtra("codigoArticulo", articulo[position].getNumero());
				startActivityForResult(intent1,3);					
			}    		
    	});
		
		
		//cuando el usuario hace una pulsación larga, mostrar diálogo informe
		lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				AdaptadorLista lista=(AdaptadorLista)parent.getAdapter();
				final ItemLista articulo=lista.getItemsList()[position];
				// Captured before the dialog opens, so option 1 offers and applies the opposite of
				// the current hidden state.
				final boolean oculto=articulo.isOculto();
				//mostrar menú
				
				AlertDialog.Builder dial= new AlertDialog.Builder(actividad);
				// The option order decides which case runs: 0 opens the report, 1 toggles hidden,
				// 2 asks to delete.
				dial.setItems(new CharSequence[]{
						getString(R.string.informe_producto),
						getString(oculto?R.string.desmarcar_oculto:R.string.marcar_oculto),
						getString(R.string.eliminar2)
						}, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								switch (which){
									case 0:
										new DialogoInformeProd(Productos.this,
												articulo.getNumero(), 
												articulo.getTitulo());
										break;
									case 1:
										mDbHelper.marcarOcultoProd(
												articulo.getNumero(), !oculto);
										reset=true;
										listarProductos();
										break;
									case 2:
										dialogoElim(articulo.getNumero());
										break;
								}
							}
							
						}
				);
				dial.create().show();
				return true;
			}
    		
		});
		findViewById(R.id.icTools).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menuFlotante();
			}
		});
		configurarBusqueda();
		configurarMostrarOcultar();
		//carga de anuncios
		Anuncios.cargarAnuncios(this);
	}


	
	private void dialogoElim(int idArt){
		// Stored in a field because the confirmation callback runs later and eliminarProducto
		// reads codArt.
		codArt=idArt;
		AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		constructorDialogo.setTitle(getString(R.string.txmsg11))
		.setCancelable(true)
		 .setPositiveButton(getString(R.string.si),
		 	new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	eliminarProducto();
			    }
		  })
		  .setNegativeButton(getString(R.string.no),
				 new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  dialog.cancel();
			    }
		   });
		AlertDialog dialogo = constructorDialogo.create();
		dialogo.show();
	}
	
	private void configurarMostrarOcultar(){
		findViewById(R.id.icOcultar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ocultar_ant is the setting before the toggle. When it was true, hidden products
				// are now shown, so the show icon and a toast appear.
				boolean ocultar_ant=ocultarProductos(actividad);
				setOcultarProductos(actividad, !ocultar_ant );
				reset=true;
				listarProductos();
				if (ocultar_ant){
					((ImageView)findViewById(R.id.icOcultar)).setImageResource(R.drawable.ic_show);
					Toast.makeText(Productos.this, R.string.mostrarocultos, Toast.LENGTH_SHORT).show();
				}else{
					((ImageView)findViewById(R.id.icOcultar)).setImageResource(R.drawable.ic_not_show);
				}
			}
		});
		
		((ImageView)findViewById(R.id.icOcultar)).setImageResource(
				ocultarProductos(actividad)?R.drawable.ic_not_show:R.drawable.ic_show);
	}
	
	private void excelIconPressed(){
		AlertDialog.Builder dial= new AlertDialog.Builder(this);
		dial.setItems(new CharSequence[]{
				getString(R.string.importar_productos),
				getString(R.string.exportar_productos),
				getString(R.string.importar_productos_desde_proveedor),
				getString(R.string.exportar_prods_para_clientes)
				}, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog,	int which) {
						// Cases 0 and 1 use the normal layout; cases 2 and 3 use the provider
						// layout for both import and export.
						switch (which){
						case 0:
							dialogoImportacionProductos(EXCEL_NORMAL);
							break;
						case 1:
							// exportación normal
							exportarProductosExcel(EXCEL_NORMAL);
							break;
						case 2:
							dialogoImportacionProductos(EXCEL_PROVEEDOR);
							break;
						case 3:
							exportarProductosExcel(EXCEL_PROVEEDOR);
							break;
						}
					}
					
				}
		);
		dial.create().show();	
	}
	private void menuFlotante(){

		final QuickAction mQuickAction=new QuickAction(this);

		//Definir los ítems del menú
		ActionItem ordenarAction= new ActionItem();
		ordenarAction.setTitle(getString(R.string.ordenar));
		ordenarAction.setIcon(getResources().getDrawable(R.drawable.ic_order));	
		mQuickAction.addActionItem(ordenarAction);
		
		ActionItem filtrarAction= new ActionItem();
		filtrarAction.setTitle(getString(R.string.filtrar2));
		filtrarAction.setIcon(getResources().getDrawable(R.drawable.ic_filtrar));	
		mQuickAction.addActionItem(filtrarAction);
		
		ActionItem importExportAction= new ActionItem();
		importExportAction.setTitle(getString(R.string.item_import_export));
		importExportAction.setIcon(getResources().getDrawable(R.drawable.ic_leerexcel));	
		mQuickAction.addActionItem(importExportAction);
		
		
		
		// The delete entry is added only when the list has rows, and the inventory entry only when
		// inventory control is also on. So positions 3 and 4 in the click switch below exist only
		// in those cases.
		if(adapt.getCount()>0){
			ActionItem eliminarProdsAction= new ActionItem();
			eliminarProdsAction.setTitle(getString(R.string.eliminar_prods));
			eliminarProdsAction.setIcon(getResources().getDrawable(R.drawable.ic_trash));	
			mQuickAction.addActionItem(eliminarProdsAction);
			
			SharedPreferences preferenciasFactura=getSharedPreferences("PreferenciasFactura" , 0);
			boolean controlInventario=preferenciasFactura.getBoolean("controlInventario", false);
			
			if(controlInventario){
				ActionItem addInventarioAction= new ActionItem();
				addInventarioAction.setTitle(getString(R.string.add_inventario));
				addInventarioAction.setIcon(getResources().getDrawable( R.drawable.ic_inventario));
				mQuickAction.addActionItem(addInventarioAction);
			}
			
		}
		
		
		//establecer la acción a realizar cuando se seleccione un ítem
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				// Dispatch goes by position, so it depends on the order in which the items were
				// added above.
				switch (pos){
					case 0:
						dialogoOrdenar();
						break;
					case 1:
						dialogoFiltrar();
						break;
					case 2:
						excelIconPressed();
						break;
					case 3:
						abrirDialogoEliminacionSelectiva();
						break;
					case 4:
						abrirDialogoInventario();
						break;
				}
				//acción a realizar cuando se pulse el ítem. Finalmente se cierra el menú
				mQuickAction.dismiss();
			}
		});

		//Lanzar el menú sobre el icono de herramientas presionado
		mQuickAction.show(findViewById(R.id.icTools));
	}
	private void dialogoFiltrar(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.prods_a_mostrar)
			.setSingleChoiceItems(new CharSequence[]{
					getString(R.string.mostrar_todos),
					getString(R.string.caducados),
					getString(R.string.con_remesas)
					}, filtro, new DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					filtro=which;
					reset=true;
					listarProductos();
				}
			})
			.create().show();
	}
	private void dialogoOrdenar(){
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
    	dialog.setSingleChoiceItems(new CharSequence[]{
    			getString(R.string.descripcion),
    			getString(R.string.codigo),
    			getString(R.string.codigo_barra),
    			getString(R.string.fecha_caducidad)
    	}, orden, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				orden=which;
				reset=true;
				listarProductos();				
			}
		});
    	dialog.create().show();
	}
	
	
	// exporta un excel con los productos y su inventario
	private void exportarProductosExcel(final int tipoExport){
		// Export needs the open database handle; without one, nothing happens.
		if(abrirBaseDatos()){
			// This progress dialog cannot be cancelled; it stays until the worker posts back to
			// the UI thread.
			final ProgressDialog pDialog=ProgressDialog.show(this, null, getString(R.string.espere), true, false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					File arch= Utiles.getRutaArchivosRutaPrin(Productos.this,
							ConfiguracionUsuario.getIdUsuario(Productos.this),
							getString(R.string.export_dir),
							mDbHelper);
					// A null path means the export failed.
					final String ruta=ExcelHandler.exportarProductos(Productos.this, 
							baseDatos, arch,
							ConfiguracionUsuario.getIdUsuario(Productos.this),
							tipoExport);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pDialog.dismiss();
							// Normal exports are opened locally and provider exports are shared.
							// In both cases the file is then queued with DropboxSync.
							if(ruta!=null){
								if(tipoExport==EXCEL_NORMAL){
									Utiles.abrirExcel(Productos.this,ruta);
								}else{
									//compartir por email
									enviarExcel(ruta);
								}
								//sincronizar
								DropboxSync.queueFile(Productos.this, ruta, mDbHelper);
							}else{
								//error
								Toast.makeText(Productos.this, getString(R.string.error_exp_excel), Toast.LENGTH_SHORT).show();
							}
							
						}
					});
					
				}
				
			}).start();
			
		}
		
	}
	
	private void enviarExcel(String ruta) {
		  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		  // The file is exposed through FileProvider with a read grant. The authority string must
		  // match the provider declared for the app.
		  emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.welrorix.facturacion.provider", new File(ruta)));
		  emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		  emailIntent.setType("application/vnd.ms-excel");
		  startActivity(Intent.createChooser(emailIntent, ""));
	}
	
	// si se introduce un tipo entonces lo marca como proveedor
	private void dialogoImportacionProductos(int tipo){
		// Stored before the admin check, so the import that follows the file explorer knows which
		// mode to use.
		this.tipo=tipo;
		if (!DialogoLogin.getAccesoConAdmin(mDbHelper)){
			Toast.makeText(this, getString(R.string.errsoloadmin), Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
			constructorDialogo.setTitle(getString(R.string.txnormasimporttit));
			constructorDialogo.setMessage(getString(R.string.txnormasimportdetprod));
			constructorDialogo.setCancelable(true)
			 .setPositiveButton(getString(R.string.si),
			 	new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	RecuperarDeExcel();
				    }
			  })
			  .setNegativeButton(getString(R.string.no),
					 new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int id) {
					  dialog.cancel();
				    }
			   });
			AlertDialog dialogo = constructorDialogo.create();
			dialogo.show();
		}
	}
	
	private void configurarBusqueda(){
		final EditText ed=(EditText)findViewById(R.id.editBusqueda);
		ed.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke resets paging and starts a new load. The turno counter lets a
				// later keystroke make an earlier waiting load give up.
				busqueda=Utiles.eliminarCaracteresProhibidos(s.toString());
				reset=true;
				listarProductos();
				
				if(busqueda.length()>0){
					findViewById(R.id.icClearSearch).setVisibility(View.VISIBLE);
					findViewById(R.id.icLectorCodBarra).setVisibility(View.GONE);
				}else{
					findViewById(R.id.icClearSearch).setVisibility(View.GONE);
					findViewById(R.id.icLectorCodBarra).setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		((ImageView)this.findViewById(R.id.icClearSearch)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Setting empty text fires onTextChanged, which reloads the unfiltered list and
				// swaps the icons back.
				ed.setText("");
			}    		
    	});
		((ImageView)this.findViewById(R.id.imagenAyuda)).requestFocus();
		this.findViewById(R.id.icLectorCodBarra).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(Productos.this);
		        // The scan result returns through onActivityResult, which writes it into the
		        // search field.
		        integrator.initiateScan();
			}
		});
	}

	/*
	 * Abre el explorador de archivos para seleccionar el excel a importar
	 */
	private void RecuperarDeExcel(){		
		Intent intent = new Intent(getBaseContext(), FileExplorer.class);
		intent.putExtra("START_PATH",
				new ExternalStorageState().dameDirectorioBase());
		intent.putExtra("CAN_SELECT_DIR", true);
		intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		intent.putExtra("FORMAT_FILTER", new String[] {
				EXT_XLS, EXT_XLSX});
		// Request code 1 sends the chosen path to the import branch of onActivityResult.
		startActivityForResult(intent, 1);

	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1){
			if (resultCode == RESULT_OK) {
				final String filePath = intent.getStringExtra("RESULT_PATH");			
				final ProgressDialog pDialog=ProgressDialog.show(actividad, null, getString(R.string.leyendo_archivo), true, false);
				new ExternalStorageState(actividad.getString(R.string.app_directoryname));
				// The workbook is read on a worker thread. Both the result and any exception are
				// posted back to the UI thread so the progress dialog is dismissed.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try{
							// leer el excel
							ExcelHandler fExcel=new ExcelHandler(actividad,filePath);
					       	// recuperar columnas
					       	final Vector<HashMap> datos=fExcel.read(true,
					       			mDbHelper.dameColumnasVectorExcel("Articulos"),
					       			"productos");			       	
					       	runOnUiThread(new Runnable(){
					       		@Override
								public void run() {
									pDialog.dismiss();
									if(datos!=null){
										ID_USUARIO=(long) GestionUsuarios.getIdUsuario(actividad);
						        		// tipo, set when the import dialog opened, decides whether
						        		// the rows are inserted as provider products.
						        		new InsertaMasivo(actividad, mDbHelper, ID_USUARIO, datos, 
						        					1,0,tipo==EXCEL_PROVEEDOR); 
									}else{
										DialogoResultado dR=new DialogoResultado(actividad);
									    dR.mostrarResultado(actividad.getString(R.string.txerrorExcelgen));
									    dR.show();
									}
								}
					       	});
						}catch(Exception ex){
							  runOnUiThread(new Runnable(){
						       		@Override
									public void run() {
										pDialog.dismiss();
										DialogoResultado dR=new DialogoResultado(actividad);
										dR.mostrarResultado(actividad.getString(R.string.txerrorExcelgen));
										dR.show();
									}
						       	});
							
							ex.printStackTrace();
						}
						
					}
				}).start();
			}
		}
		// Request code 3 is the product form, for both new and edited products, so the list is
		// rebuilt from page 0.
		if(requestCode==3){
			reset=true;
			listarProductos();
		}
		// Every result, whatever its request code, is also offered to the barcode parser. Only a
		// scan with contents changes the search text, and setText triggers the TextWatcher search.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (scanResult != null && scanResult.getContents()!=null) {
	      //Buscar por código de barras
	    	EditText edTx=(EditText) findViewById(R.id.editBusqueda);
	    	edTx.setText(scanResult.getContents());
	    	edTx.requestFocus();
		    
	    }
	}


	private boolean abrirBaseDatos() {
		// Refreshes baseDatos from the helper on each call and reports whether a handle is
		// available.
		baseDatos=mDbHelper.getmDb();
		return baseDatos!=null;
	}


	/*
	 * Método rellena ListView con los Productos existentes.
	 */
	public void listarProductos()
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				
				//si hay dos peticiones, se ignora la anterior
				
				int miTurno;
				// The turn number is taken under the activity lock, so two requests cannot get the
				// same number.
				synchronized(Productos.this){
					turno++;
					miTurno=turno;
				}
				
				// Waits until the running load releases cargando. After each half-second sleep, a
				// waiting request drops out if a newer one has been made.
				while(true){
					synchronized(Productos.this){
						if(!cargando){
							cargando=true;
							break;
						}
					}//else espera
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(miTurno!=turno){
						// nueva consulta pendiente, abortar ejecución
						return;
					}
				}
				
				// Tells the scroll listener, through informScroll, that a load is under way.
				scroll=false;
				// reset is consumed inside the load. The clear is posted to the UI thread before
				// the new rows are, so the old rows go first.
				if(reset){
					reset=false;
					pagina=0;
					scrollListener.bottomReached(false);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapt.clear();
						}
					}); 
				
				}
				setCargando();
				SharedPreferences preferencias=getSharedPreferences("PreferenciasUsuarios" , 0);
				String divisa=preferencias.getString("divisa", "EUR");
				//leer configuración de control de inventario
			    preferencias=getSharedPreferences("PreferenciasFactura" , 0);
			    boolean controlInventario=preferencias.getBoolean("controlInventario", false);
			    
				DecimalFormat df=ConfiguracionFactura.getDecimalFormatter(actividad);
				if(abrirBaseDatos()){
					final String texto=busqueda;
					// The search text is read once, so the query and its arguments match. For
					// example, page 1 appends LIMIT 40,40.
					Cursor cur=baseDatos.rawQuery(getQueryProdsSinLimit(texto)+
							" LIMIT " + (pagina*CANTIDAD_POR_PAG) +"," + CANTIDAD_POR_PAG,
							getArgsBusqueda(texto));
					if(cur.moveToFirst()){
						final ArrayList<ItemLista> items=new ArrayList<ItemLista>();
						int numItems=0;
						do{
							// Column 3 holds the category id, looked up as text in mapacategorias.
							String categActual=mapacategorias.get(cur.getString(3));
							Float precio=cur.getFloat(2);
							// Column 10 equal to 1 marks a batch, whose shown price is column 2
							// times column 12; a price of 2.5 with 4 in column 12 shows 10.
							if(cur.getInt(10)==1){
								//es un batch
								precio=precio*cur.getFloat(12);
							}
							//ver si tiene fecha de caducidad y si ésta ya ha vencido
							String fechaCaduc=cur.getString(cur.getColumnIndex("FechaCaducidad"));
							boolean colorCaducado=false;
							// An empty date means no expiry. A date that fails to parse is shown
							// as stored and is not coloured.
							if(!"".equals(fechaCaduc)){
								try{
									Date fechaCaducidad= getDateFormatDb().parse(fechaCaduc);
									fechaCaduc=actividad.getString(R.string.txC) + 
											Utiles.getDateFormatShow().format(fechaCaducidad);
									Date before=fechaCaducidad;
									Date after=new Date();
									// Date.getYear counts from 1900 and getMonth from 0, so both
									// are converted to the calendar year and a 1-based month
									// before calling daysBetween.
									int yearvenc=after.getYear()+1900;
									int monthvenc=after.getMonth()+1;
									int dayOfMonthvenc=after.getDate();
									int yearemision=before.getYear()+1900;
									int monthemision=before.getMonth()+1;
									int dayOfMonthemision=before.getDate();
									int diferencia = Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc,
											yearemision, monthemision, dayOfMonthemision);
									
									// A positive result from daysBetween (today, expiry) colours
									// the item as expired.
									if(diferencia>0){
										colorCaducado=true;
									}
								}catch(ParseException e){
									e.printStackTrace();
								}
							}
							// conRemesas comes from the LEFT JOIN and is non-null only when other
							// rows point to this product through IdProdOriginal.
							boolean conRemesas=false;
							if(!cur.isNull(cur.getColumnIndex("conRemesas")))
								conRemesas=true;
							
							// The subtitle either says there are several batches, or, for a batch
							// row, shows the quantity with its unit and the price per unit.
							String subtitulobatch="";
							if(conRemesas){
								subtitulobatch=getString(R.string.varias_remesas);
							}else if(cur.getInt(10)==1){
								subtitulobatch=df.format(cur.getFloat(12)) +
										Utiles.getUnidadMedida(cur.getInt(11), actividad) +
										" - " + df.format(cur.getFloat(2))
										+ divisa + "/" + 
										Utiles.getUnidadMedida(cur.getInt(11), actividad);
							}
							
							
							ItemLista item;
							if(controlInventario){
								// The shown stock adds the summed stock of linked rows
								// (invRemesas) to the product's own column 5, while numAux keeps
								// only its own stock.
								float inventario=cur.getFloat(5);
								if(conRemesas){
									inventario+=cur.getFloat(cur.getColumnIndex("invRemesas"));
								}
								
								item=new ItemLista(
										cur.getString(1),
										divisa+" "+df.format(precio),
										fechaCaduc,
										(cur.getInt(10)==1?getString(R.string.lotes):getString(R.string.txuds))+": "+df.format(inventario),
										cur.getInt(0), 
										R.drawable.ic_producto, 
										categActual,
										subtitulobatch,
										colorCaducado
										);
								item.setNumAux(cur.getFloat(5));
							}else{
								item=new ItemLista(cur.getString(1),
										divisa+" "+df.format(precio),
										fechaCaduc,
										cur.getInt(0), 
										R.drawable.ic_producto, 
										categActual,
										colorCaducado
										);
								item.setSubtitulobatch(subtitulobatch);
							}
							// Column 19 equal to 1 is the hidden flag. The long-press menu reads
							// it back from the oculto flag to offer marking or unmarking.
							item.setOculto(cur.getInt(19)==1);
							// Column 18 is the image reference; an empty string leaves the item
							// without an image.
							String img=cur.getString(18);
							if(img.length()>0){
								item.setImagen(img);
							}
							items.add(item);
							numItems++;
							// Checked after each row, so a newer request stops this load. cargando
							// is released here so the waiting load can go on.
							if(miTurno!=turno){
								//nueva consulta, interrumpir la actual
								cur.close();
								cargando = false;
								return;
							}
						}while(cur.moveToNext());
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								adapt.addItems(items);
								// A page shorter than 40 rows means there are no more rows, so the
								// listener stops asking. A full page lets it ask for the next one.
								if(items.size()<CANTIDAD_POR_PAG){
									scrollListener.bottomReached(true);
								}else{
									scrollListener.bottomReached(false);
								}
								
							}
						});
						
					}else{
						//no hay resultados en la consulta
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
							}
						});
					}
					cur.close();
				}else{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(actividad, getString(R.string.txerrmsg8), Toast.LENGTH_LONG).show();	
						}
					});
				}
				// Hides the spinner, then reopens scrolling and releases the loading slot for the
				// next waiting load.
				setFinCarga();
				scroll=true;
				cargando = false;				
				
			}
		}).start();
	}

	private String getQueryProdsSinLimit(){
		return getQueryProdsSinLimit(busqueda);
	}

	/**
	 * Returns four arguments for the query's four placeholders. Description, code and category
	 * name use contains-matches, and the barcode uses a prefix match; for example, ab gives %ab%
	 * three times and then ab%. Empty text returns null, which matches the query that then has no
	 * placeholders.
	 */
	private String[] getArgsBusqueda(String texto){
		if(texto.length()>0){
			String contiene="%" + texto + "%";
			return new String[]{contiene, contiene, contiene, texto + "%"};
		}
		return null;
	}

	/**
	 * Builds the list query without LIMIT, so listarProductos can append paging while the
	 * selection dialogs read every match.
	 */
	private String getQueryProdsSinLimit(String busqueda){
		String order="Descripcion";
		switch (orden){
			case ORDER_COD:
				order="Codigo";
				break;
			case ORDER_COD_BARRA:
				order="CodigoBarra";
				break;
			case ORDER_CADUCIDAD:
				// Sorting by expiry date is the only descending order.
				order="FechaCaducidad DESC ";
				break;
		}
		// This local variable shadows the field of the same name, which is why the switch reads
		// this.filtro.
		String filtro="";
		switch (this.filtro){
			case FILTRO_CADUCADOS:
				// Expired means a non-empty expiry date stored as text that compares lower than
				// today's date formatted with Utiles.getDbDateFormat.
				filtro=" AND (a.FechaCaducidad"+
						"<'" + Utiles.getDbDateFormat().format(new Date())+ "') "
						+ " AND a.FechaCaducidad <> ''";
				break;
			case FILTRO_REMESAS:
				// Keeps products that at least one row names as its IdProdOriginal.
				filtro=" AND a.id IN (SELECT IdProdOriginal" + 
						" AS id FROM Articulos GROUP BY id) ";
				break;
		}
		// For each parent product, the LEFT JOIN adds the summed Inventario of the rows linked to
		// it (invRemesas) and the parent id (conRemesas); both are null when no such rows exist.
		// Only the current user's non-temporary parent rows (IdProdOriginal=0) are listed, and
		// hidden ones are dropped while the hide setting is on.
		return "SELECT a.*,r.inventario AS invRemesas,r.IdProdOriginal AS conRemesas" +
				" FROM Articulos a "
				+ " LEFT JOIN (SELECT SUM(Inventario) AS inventario,"
				+ "IdProdOriginal FROM Articulos WHERE " +
						"IdProdOriginal>0 GROUP BY IdProdOriginal) r " +
						" ON a.id=r.IdProdOriginal "+
				"WHERE a.Idusuario=" +
				GestionUsuarios.getIdUsuario(actividad) +
				(busqueda.length()>0?" AND (a.Descripcion LIKE ? OR a.Codigo LIKE ?" +
				" OR a.Categoria IN (SELECT IdCategoria FROM CategoriasArticulo WHERE Descripcion LIKE ?" +
				") OR a.CodigoBarra LIKE ?)":" ")+
				(ocultarProductos(actividad)?" AND a.Ocultar=0 ":"")+
						filtro+
						" AND a.Temporal=0 AND a.IdProdOriginal=0" +
				" ORDER BY a."+order;
	}
	
	/**
	 * Shows the spinner and hides both search-field icons while a load runs.
	 */
	private void setCargando(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				findViewById(R.id.icClearSearch).setVisibility(View.GONE);
				findViewById(R.id.icLectorCodBarra).setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Brings back the clear icon when there is search text, or else the scan icon.
	 */
	private void setFinCarga(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				findViewById(R.id.progressBar).setVisibility(View.GONE);
				if(busqueda.length()>0){
					findViewById(R.id.icClearSearch).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.icLectorCodBarra).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	
	/**
	 * Reads every category into a new map keyed by id as text; the map replaces mapacategorias for
	 * later loads.
	 */
	public HashMap RecuperarListaDeCategorias(){
		mapacategorias=new HashMap<String,String>();
		Cursor ListaCursor = mDbHelper.getmDb().rawQuery("SELECT idCategoria, Descripcion FROM CategoriasArticulo;", null); 
		startManagingCursor(ListaCursor);
		
		while (ListaCursor.moveToNext())
		{	
			String id=ListaCursor.getString(0);
			String categoria=ListaCursor.getString(1);
		    mapacategorias.put(id, categoria);
		}
		stopManagingCursor(ListaCursor);
		ListaCursor.close();
		return mapacategorias;
		
	}
	
    private void abrirDialogoEliminacionSelectiva() {
    	AlertDialog.Builder build=new AlertDialog.Builder(this);
    	build.setTitle(R.string.selec_prods_eliminar);
    	String texto=busqueda;
    	// Uses the same query and search arguments as the list but without paging, on the UI
    	// thread. The dialog therefore offers every match, not only the pages already loaded.
    	Cursor c=mDbHelper.getmDb().rawQuery(getQueryProdsSinLimit(texto),getArgsBusqueda(texto));
    	final int cant=c.getCount();
    	CharSequence[] prods=new CharSequence[cant];
    	final int[] ids=new int[cant];
    	int i=0;
    	int colNombre=c.getColumnIndex("Descripcion");
    	if(c.moveToFirst()){
	    	do{
	    		prods[i]=c.getString(colNombre);
	    		// Column 0 is the product id; ids, prods and seleccion share the same indices.
	    		ids[i]=c.getInt(0);
	    		i++;
	    	}while(c.moveToNext());
    	}
    	c.close();
    	seleccion=new boolean[cant];
    	build.setMultiChoiceItems(prods, seleccion, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				seleccion[which]=isChecked;
			}
		});
    	build.setPositiveButton(getString(R.string.eliminar2), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				int cantElim=0;
				boolean elimRestringida=false;
				for(int i=0;i<cant;i++){
					if(seleccion[i]){
						final int id=ids[i];
						// Products that still have references are skipped and flagged as
						// restricted; the toast reports how many were actually deleted.
						if(!mDbHelper.tieneReferenciasArticulo(id)){
							mDbHelper.eliminaRegistro(
									"Articulos",id);
							cantElim++;
						}else{
							elimRestringida=true;
						}
					}
				}
				String mens=getString(R.string.prods_eliminados, cantElim);
				if(elimRestringida){
					Toast.makeText(actividad, mens + 
							getString(R.string.elim_restringida_prod), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(actividad, mens, Toast.LENGTH_LONG).show();
				}
				reset=true;
				listarProductos();
			}
		});
    	build.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
    	build.create().show();
    }
    	

    private void abrirDialogoInventario() {
    	AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.titulo_dialogo_inventario));
		ConfiguracionFactura.getDecimalFormatter(actividad);
		String texto=busqueda;
		Cursor c=mDbHelper.getmDb().rawQuery(getQueryProdsSinLimit(texto),getArgsBusqueda(texto));
    	final int cant=c.getCount();
    	CharSequence[] prods=new CharSequence[cant];
    	final int[] ids=new int[cant];
    	int i=0;
    	int colNombre=c.getColumnIndex("Descripcion");
    	if(c.moveToFirst()){
	    	do{
	    		prods[i]=c.getString(colNombre);
	    		ids[i]=c.getInt(0);
	    		i++;
	    	}while(c.moveToNext());
    	}
    	c.close();
    	seleccion=new boolean[cant];
		build.setMultiChoiceItems(prods, seleccion, new DialogInterface.OnMultiChoiceClickListener() {				
			@Override
			public void onClick(DialogInterface arg0, int which, boolean isChecked) {
				if (isChecked) {
					seleccion[which] = true;
				} else
					seleccion[which] = false;
			}
		});
		
		build.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<Integer> arts = new ArrayList<Integer>();
				// Collects the ids of the checked rows in dialog order.
				for (int i = 0; i < seleccion.length; i++) {
					if (seleccion[i])
						arts.add(ids[i]);
				}
				dialog.dismiss();
				actualizarInventario(arts);
			}
		});
		build.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.create().show();		
	}
    
    
    
    private void actualizarInventario(final ArrayList<Integer> arts) {
    	    	
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.titulo_dialogo_cant_inventario));		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER|
        		InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setGravity(Gravity.CENTER);
		input.setText("1");
		build.setView(input);		
		build.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				float cant=0f;
				
				// Empty input counts as 0.
				if(input.getText().toString().length()==0){
					input.setText("0");
				}
				// Float.valueOf accepts only a dot as the decimal mark. The first attempt turns
				// dots into commas, so it succeeds only for input with no separator, such as 3.
				// Input like 1,5 or 1.5 fails there, and the second attempt turns commas into
				// dots, giving 1.5.
				try{
					cant+=Float.valueOf(input.getText().toString().replace('.', ','));
				}catch(Exception e){
					cant+=Float.valueOf(input.getText().toString().replace(',', '.'));
				}
				Log.i("log_tag","arts: "+arts.size()+" cantidad:"+cant);
				// Negative amounts are clamped to 0, so this dialog can only add stock.
				if(cant <0)cant=0;
				if(abrirBaseDatos()){
					for(int i=0;i<arts.size();i++){
						// Adds the amount to the stock of each chosen product, one UPDATE per id,
						// then rebuilds the list.
						baseDatos.execSQL("UPDATE Articulos SET Inventario= Inventario+" + cant +
								" WHERE Id="+arts.get(i));
					}
					reset=true;
					listarProductos();
				}
			}
		});
		build.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.create().show();

	}



	private void eliminarProducto(){		    
		if(abrirBaseDatos()){
			// Any invoice line that references the product blocks deletion; LIMIT 0,1 only checks
			// whether one exists.
			Cursor cur=baseDatos.rawQuery("SELECT IdRelacion FROM "+
					"ArticulosPorFactura WHERE CodigoArticulo"+
					"="+this.codArt+" LIMIT 0,1", null);
			if(cur.moveToFirst()){
				AlertDialog.Builder dial= new AlertDialog.Builder(this);
				dial.setMessage("No se puede eliminar el articulo porque posee facturas asociadas");
				dial.setPositiveButton("Cerrar", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dial.create().show();
			}else{
				baseDatos.execSQL("DELETE FROM Articulos WHERE Id"+
						"="+this.codArt);
				Toast.makeText(this, getString(R.string.txmsg5), Toast.LENGTH_SHORT).show();
				reset=true;
				listarProductos();		
			}
			cur.close();
		}else{
			Toast.makeText(this, getString(R.string.txerrmsg18), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Preference key in PreferenciasUsuarios for the hide-products setting.
	 */
	private static String OCULTAR_PRODS="OcultarProds";
	
	public static void setOcultarProductos(Context ctx,boolean ocultar){
		ctx.getSharedPreferences("PreferenciasUsuarios" , 0).edit()
			.putBoolean(OCULTAR_PRODS, ocultar).commit();
	}
	
	/**
	 * Defaults to true, so hidden products are filtered out until the user toggles the setting.
	 */
	public static boolean ocultarProductos(Context ctx){
		return ctx.getSharedPreferences("PreferenciasUsuarios" , 0)
			.getBoolean(OCULTAR_PRODS, true);
	}
	
	@Override
	public boolean informScroll(){
		return scroll;
	}

	/**
	 * Parses stored expiry dates written as year, month and day with no separators. A new instance
	 * on each call means loader threads never share a SimpleDateFormat, which is not thread-safe.
	 */
	private SimpleDateFormat getDateFormatDb(){
		return new SimpleDateFormat("yyyyMMdd");
	}
}
