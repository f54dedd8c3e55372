/*
 * Main menu screen of the invoicing app. It builds the list of menu entries, whose integer ids
 * drive navigation in onListItemClick. Startup waits on configured preferences and on an optional
 * private-mode login. Purchases are checked in the background to switch ads, custom titles and
 * hidden sections. Changing the active user swaps three preference XML files between shared_prefs
 * and a per-user folder named after the user id. State shared across methods: the DbAdapter opened
 * in onCreate, the loged flag that onResume and onSaveInstanceState rely on, and isInFront, which
 * a background thread reads.
 */
package com.welrorix.facturacion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorMenu;
import com.welrorix.facturacion.db.BaseDatos;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.directorioempresas.DirectorioEmpresas;
import com.welrorix.facturacion.objetos.ElementoMenu;
import com.welrorix.facturacion.pagos.IabHelper;
import com.welrorix.facturacion.pagos.IabResult;
import com.welrorix.facturacion.pagos.Inventory;
import com.welrorix.facturacion.popUpMenu.ActionItem;
import com.welrorix.facturacion.popUpMenu.QuickAction;
import com.welrorix.facturacion.servidor.GestorServidor;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.NZipCompresser;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A ListActivity whose adapter is an AdaptadorMenu. Each list row carries an ElementoMenu whose
 * id, not its list position, selects the action on click.
 */
public class ActividadPrincipal extends ListActivity{
	
	ImageView tools;
	ImageView changeuser;
	
	/**
	 * Holds this activity so anonymous listeners and worker threads can pass it where a Context or
	 * Activity is required.
	 */
	Activity actividad;
	/**
	 * Opened in onCreate before anything queries it. It serves the private-mode lookup, the user
	 * list, the folder migration, backups and year closing. It is closed on the exit paths of
	 * onBackPressed and again in onDestroy.
	 */
	private DbAdapter mDbHelper;
	/**
	 * Raw database handle, filled by abrirBaseDatos and used only for the user-id lookup during a
	 * user switch. ImprimirPreferencias saves and restores this reference because it reopens the
	 * database itself.
	 */
	private SQLiteDatabase baseDatos;
	
	/**
	 * Written on the UI thread in onResume and onPause and read from the message-check thread.
	 * When it is false at check time, the developer-message dialog is not posted.
	 */
	private boolean isInFront =true;
	
	private static int ABRIRFICHERO_RESULT_CODE = 1346;
	
	/**
	 * Compared with the "version" int in PreferenciasUsuarios. For example, a stored 86 is below
	 * 87, so 87 is written and the new-version dialog appears. On the next launch 87 is not below
	 * 87, so nothing shows.
	 */
	private static final int VERSION = 87;
	
	/**
	 * Ids of the options-menu items; their numeric order differs from the order the items are
	 * added in onCreateOptionsMenu.
	 */
	private static final int MNU_OPC1 = Menu.FIRST;
	private static final int MNU_OPC2 = Menu.FIRST + 1;
	private static final int MNU_OPC3 = Menu.FIRST + 2;
	private static final int MNU_OPC4 = Menu.FIRST + 3;
	/**
	 * Request code for the store screen. onActivityResult does not branch on request codes, so it
	 * is handled like code 0.
	 */
	private static final int COD_PLUS =123;
	
	/**
	 * Becomes true whenever cargarMenu runs and is saved in the instance state. A recreated
	 * activity therefore skips the login check, and onResume rebuilds the menu only once this is
	 * true.
	 */
	boolean loged;
	
	/**
	 * These values must match the last argument passed to ElementoMenu in cargarMenu. Section
	 * headers use id 0, which matches no case in onListItemClick, so tapping a header does
	 * nothing.
	 */
	private final int ALTA_FAC = 1;
	private final int MODIF_FACTURA = 2;
	private final int ALTA_ORDEN =3;
	private final int MODIF_ORDEN =4;
	private final int CATALOGO = 5;
	private final int HISTORICO = 6;
	private final int INFORMES=7;
	private final int PLUS=8;
	private final int CONTROL_GASTOS=9;
	private final int TABLON=10;
	private final int DIRECTORIO_EMPRESAS=11;

    /**
     * Titles for the invoice and order sections and their create entries. cargarMenu resets them
     * from string resources on every call, then RecuperarTitulos may replace them.
     */
    String Titulo1="";
    String Titulo2="";
    String Titulo3="";
    String Titulo4="";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout inflates with the chosen theme.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.main);
		setTitle(getString(R.string.txmsg6));
		actividad = this;
		
		mDbHelper = new DbAdapter(this);
		// The adapter must be open before the private-mode cursor query further down.
		mDbHelper.open();
		
		PermisosDeLectura();
		
		// Shows a setup dialog when preferences are missing. The returned flag later decides
		// whether the user-folder migration may run.
		boolean prefCreadas = verificarPreferencias();
		
		// A fresh launch starts logged out. A recreation keeps the saved value, which bypasses the
		// login check below.
		loged = savedInstanceState != null ? savedInstanceState.getBoolean("loged") : false;
		
		tools = (ImageView)findViewById(R.id.tools);
		tools.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View v) {
				try{
					menuFlotante(tools);
				}catch(Exception e){
					e.printStackTrace();
				}
			}			
		});
		ImageView imagenAyuda =(ImageView)findViewById(R.id.imagenAyuda);
		imagenAyuda.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View v) {
                DialogoResultado dR= new DialogoResultado(actividad);
                dR.mostrarResultado(actividad.getString(R.string.ayudaMenuPrin));
                dR.show();

			} 
		});

		changeuser = (ImageView)findViewById(R.id.ic_changeuser);
		changeuser.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View v) {
				generaDialogoCambioUsuario();
			}
		});
		
		SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		
		final TextView textUsuario = (TextView)findViewById(R.id.textUsuario);
		textUsuario.setText(pref.getString("nombre", "Usuario"));
		textUsuario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 0 routes the return through onActivityResult, which refreshes the
				// shown user name and rebuilds the menu.
				startActivityForResult(new Intent(ActividadPrincipal.this, GestionUsuarios.class), 0);
			}
		});

		if(pref.getInt("version", 0) < VERSION) {
			// The new version is stored before the dialog opens, so the dialog shows once per
			// upgrade even if it is never closed.
			pref.edit().putInt("version", VERSION).commit();
			mostrarDialogoVersion();
		}
		
		//Dropbox
		ImageView imDropbox = (ImageView) findViewById(R.id.ic_dropbox);
		imDropbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActividadPrincipal.this, DropboxConfig.class));
			}
		});

		//modo privado: pedir login si está activado
		Cursor ListaCursor = mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "PRIVATE_MODE_ADMIN");
		startManagingCursor(ListaCursor);
		// Checked only when a PRIVATE_MODE_ADMIN row exists and the user is not yet logged in. A
		// value of exactly "1" opens the login dialog, and the menu is not built in that branch.
		// Any other value, including null or empty, grants admin access and builds the menu at
		// once.
		if(ListaCursor.moveToFirst() && !loged){
			String pMode=ListaCursor.getString(ListaCursor.getColumnIndex("valor"));
			if(pMode== null || "".equals(pMode) || !"1".equals(pMode)){
				DialogoLogin.setAccesoConAdmin(true);
				cargarMenu();
			}else{
				DialogoLogin dLogin = new DialogoLogin(actividad, mDbHelper);
				dLogin.show();
			}
		}else{
			DialogoLogin.setAccesoConAdmin(true);
			cargarMenu();
		}
		// The cursor is released right after the single row is read, because only the first match
		// is used.
		stopManagingCursor(ListaCursor);
		ListaCursor.close();
		verificarVersionPlus();

		//anuncios
		Anuncios.cargarAnuncios(this);
		
		//carpetas usuarios
		if(prefCreadas && !ConfiguracionUsuario.carpetasUsuariosRenombradas(this)) {
			actualizarCarpetasUsuarios();
		}

		//mostrar mensaje desarrolladores
		if(Utiles.mostrarMensDesarrolladores(actividad)) {
			mostrarDialogoMensaje();
		} else {
			verificarMensajes();
		}

	}

	/**
	 * The progress dialog cannot be cancelled (last argument false), which keeps the user on this
	 * screen while folders move. For each user id, the old folder is renamed to the new one and
	 * the stored paths are rewritten. The done flag is set only when ids is non-null, so a null
	 * result retries on the next launch.
	 */
	private void actualizarCarpetasUsuarios() {
		final ProgressDialog pDialog = ProgressDialog.show(this, null, getString(R.string.actualizando_archivos), true, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int[] ids = mDbHelper.getIdsUsuarios();
				if(ids != null) {
					for(int i=0; i<ids.length; i++) {
						File old = Utiles.getRutaArchivosRutaPrinOld(actividad, ids[i], null);
						File nueva = new File(Utiles.getCarpetaUsuario(actividad, ids[i], mDbHelper));
						ExternalStorageState.renameDirectorioFile(old, nueva);
						mDbHelper.renamePathUsuario(old.getPath(), nueva.getPath(), ids[i]);
					}
					ConfiguracionUsuario.setNombresCarpetasActualizados(actividad, true);
				}
				// Dialogs must be touched on the UI thread, so the dismiss is posted back even
				// when ids is null.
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
	 * The server call runs off the UI thread. The dialog is posted only when the server reports a
	 * new message and the screen was in front when the answer arrived.
	 */
	private void verificarMensajes() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(GestorServidor.getMensajeActualizado(actividad) && isInFront) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mostrarDialogoMensaje();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Asks whether to read the developer message, and "yes" opens it in a result dialog. The show
	 * flag is cleared as soon as the question appears, whatever the answer, so neither onCreate
	 * nor onActivityResult shows it again.
	 */
	private void mostrarDialogoMensaje() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.mensaje_desarrolladores));
		dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new DialogoResultado(actividad).mostrarResultado(Utiles.getMensDesarrolladores(actividad)).show();
			}
		});
		dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.create().show();
		Utiles.setMostrarMensDesarrolladores(actividad, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		// The menu is rebuilt on every return to the screen, picking up purchases or settings
		// changed elsewhere. Before the first build it waits for login.
		if(loged)
			cargarMenu();
	}

	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
	}

	/**
	 * Skipped entirely when there is no connection. Setup and the inventory query are both
	 * asynchronous, and the helper is disposed on the failed-setup path and after the query
	 * finishes. Three purchases are synced to local flags in both directions, so a purchase
	 * missing from the inventory also switches its feature off.
	 */
	private void verificarVersionPlus() {
		if(GestorServidor.hayInternet(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
					final IabHelper pagosHelper = new IabHelper(actividad, Anuncios.getPublicKey());
					pagosHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							if(result.isSuccess()) {
								pagosHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
									@Override
									public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
										if(!result.isFailure()) {
											// A newly seen ad-removal purchase turns on the paid
											// version. Ads and menu are then reloaded on the UI
											// thread, since the listener may run elsewhere.
											if(inventory.hasPurchase("quitarpublicidad_1")) {
												if (!Anuncios.isVersionPagoActivada(actividad)) {
													Anuncios.activarVersionDePago(actividad);

													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Anuncios.cargarAnuncios(actividad);
															cargarMenu();
														}
													});
												}
											} else if (Anuncios.isVersionPagoActivada(actividad)) {
												Anuncios.desactivarVersionPago(actividad);
												cargarMenu();
												Anuncios.cargarAnuncios(actividad);
											}
											// The menu-customization purchase controls both the
											// custom titles and the per-section visibility in
											// cargarMenu.
											if(inventory.hasPurchase("ocultarapps_1")) {
												Tienda.setAdquiridoPersonalizarMenu(actividad, true);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														cargarMenu();
													}
												});
											} else if(Tienda.personalizarMenuAdquirido(actividad)) {
												Tienda.setAdquiridoPersonalizarMenu(actividad, false);
												cargarMenu();
											}
											// The email-customization flag is overwritten from the
											// inventory on every successful query, with no
											// comparison first.
											Tienda.setAdquiridopersonalizarEmail(actividad, inventory.hasPurchase("personalizarmail_1"));
										}
										pagosHelper.dispose();
									}
								});
							} else {
								pagosHelper.dispose();
							}
						}
					});	
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Rebuilds the entire list on each call and replaces the adapter, so it can be called
	 * repeatedly from onResume, onActivityResult and the purchase callbacks. Headers are the
	 * upper-cased title with two leading spaces and id 0.
	 */
	public void cargarMenu(){
		final int icono;
		// The sincro icon is used when that package is installed or when neither is. The plain
		// icon appears only when just the plain package is present.
		if(isInstalled("es.proyecto.interes.gastossincro")){
			icono=R.drawable.ic_controlgastossincro;
		}else if(isInstalled("es.proyecto.interes.gastos")){
			icono=R.drawable.ic_controlgastos;
		}else{
			icono=R.drawable.ic_controlgastossincro;
		}
		this.Titulo1 = getString(R.string.facturas);
		this.Titulo2 = getString(R.string.altafacturas);
		this.Titulo3 = getString(R.string.ordenes_de_compra);
		this.Titulo4=getString(R.string.altaorden);
				
		// Custom titles are read only with the customization purchase. Without it the resource
		// defaults set just above stay.
		if(Tienda.personalizarMenuAdquirido(this)) {
			RecuperarTitulos();
		}
		
		ElementoMenu[] elms={
                new ElementoMenu("  "+this.Titulo1.toUpperCase(), R.drawable.ic_altafacturas, 2, 0),
                new ElementoMenu(Titulo2, R.drawable.ic_altafacturas, 3,1),
				new ElementoMenu(getString(R.string.consultamodif),R.drawable.ic_consultafacturas,3,2)
		};
		ArrayList<ElementoMenu> elementos= new ArrayList<ElementoMenu>();
        elementos.addAll(Arrays.asList(elms));
		
		// Without the customization purchase every optional section shows. With it, each section
		// depends on its own setting in ConfiguracionFactura. The same rule applies to the
		// expense, notice-board and store entries below.
		if(!Tienda.personalizarMenuAdquirido(this) || ConfiguracionFactura.mostrarOrdenes(this)) {
            elementos.add( new ElementoMenu("  "+Titulo3.toUpperCase(), R.drawable.ic_altaordenes, 2,0));
            elementos.add( new ElementoMenu(Titulo4, R.drawable.ic_altaordenes, 3,3));
            elementos.add(new ElementoMenu(getString(R.string.consultamodif),R.drawable.ic_consultaordenes,3,4));
		}

		ElementoMenu[] elms2={
                new ElementoMenu("  "+getString(R.string.menutitgestion).toUpperCase(), R.drawable.ic_altafacturas, 2,0),
				new ElementoMenu(getString(R.string.catalogodatos),R.drawable.ic_catalogo,0,5),
				new ElementoMenu(getString(R.string.historico),R.drawable.ic_facs_historico,0,6),
				new ElementoMenu(getString(R.string.informes),R.drawable.informe,0,7)
		};
		elementos.addAll(Arrays.asList(elms2));

		if(!Tienda.personalizarMenuAdquirido(this) || ConfiguracionFactura.mostrarControlGastos(this))
			elementos.add( new ElementoMenu(getString(R.string.registrarfacturas),icono,0,9));
		if(!Tienda.personalizarMenuAdquirido(this) || ConfiguracionFactura.mostrarTablon(this))
			elementos.add(new ElementoMenu(getString(R.string.accederatablon),R.drawable.tablon,0,10));
		if(!Tienda.personalizarMenuAdquirido(this) || ConfiguracionFactura.mostrarGooglePlay(this))
			elementos.add(new ElementoMenu(getString(R.string.plustools),R.drawable.ic_gplay,0,8));
		// The company directory entry is added unconditionally, so it is the last row in every
		// build.
		elementos.add(new ElementoMenu(getString(R.string.directorio_emp_menu),R.drawable.ic_dir_emp,0,DIRECTORIO_EMPRESAS));

		AdaptadorMenu adap= new AdaptadorMenu(this, elementos.toArray(new ElementoMenu[0]));

		
		
		setListAdapter(adap);
		// Any menu build counts as logged in, both for onResume and for the state saved on
		// recreation.
		loged  = true;
	}


	/**
	 * An empty custom text falls back to the default resource. For example, a blank "Titulo3"
	 * becomes the ordenes_de_compra string while the other three keep their custom text.
	 */
	private void RecuperarTitulos() {
		Titulo1 = PersonalizacionTextos.getTextoTitulos(this, "Titulo1");
		Titulo2 = PersonalizacionTextos.getTextoTitulos(this, "Titulo2");
		Titulo3 = PersonalizacionTextos.getTextoTitulos(this, "Titulo3");
		Titulo4 = PersonalizacionTextos.getTextoTitulos(this, "Titulo4");
		
		if("".equals(Titulo1)) {
			Titulo1 = getString(R.string.facturas);
		}
		if("".equals(Titulo2)) {
			Titulo2 = getString(R.string.altafacturas);
		}
		if("".equals(Titulo3)) {
			Titulo3 = getString(R.string.ordenes_de_compra);
		}
		if("".equals(Titulo4)) {
			Titulo4 = getString(R.string.altaorden);
		}
	}
	
	/**
	 * Starts a specific activity of an external package with an extra that marks the caller. Any
	 * exception from that start shows a toast and opens the store page from markettablon. If
	 * nothing can handle that page either, a second toast is shown.
	 */
	private void abrirTablon() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("com.gagosoto.tablon.anuncios", "com.gagosoto.tablon.anuncios.MainActivity"));
		intent.putExtra("controlfacturas", true);
		try { 
            startActivity(intent); 
        }catch(Exception e) {
        	Toast.makeText(this, getString(R.string.tablon_no_actualizado), Toast.LENGTH_SHORT).show();
        	Uri uri = Uri.parse(getString(R.string.markettablon));
    		Intent intentPlay = new Intent(Intent.ACTION_VIEW, uri);
    		try {
    			startActivity(intentPlay);
    		} catch (ActivityNotFoundException e1) {// Google Play no instalado
    			Toast.makeText(this, getString(R.string.google_play_no_instalado), Toast.LENGTH_SHORT).show();
    		}
        }
	}
	
	/**
	 * requestWindowFeature must precede setContentView, and the transparent background lets the
	 * custom layout draw its own frame. The close image is the only control that dismisses the
	 * dialog.
	 */
	private void mostrarDialogoVersion() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialogonuevaversion);
		View viewCerrar = dialog.findViewById(R.id.imCerrar);
		viewCerrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onListItemClick(ListView arg0, View arg1, int pos, long arg3) {
		super.onListItemClick(arg0, arg1, pos, arg3);
		// The id comes from the adapter row. Hidden sections shift positions but do not change
		// which action a row triggers.
		int item_id=((AdaptadorMenu)arg0.getAdapter()).getItem(pos).getId();
		
		switch (item_id) {
		// Both create entries open the same editor with zero numbers. TipoDocumento is 0 for the
		// invoice entry and 1 for the order entry.
		case ALTA_FAC:
			Intent intent = new Intent(this, AltaFacturas.class);
			intent.putExtra("nroFactura", 0);
			intent.putExtra("nroPresupuesto", 0);
			intent.putExtra("TipoDocumento", 0);
			startActivity(intent);
			break;
		case ALTA_ORDEN:
			intent = new Intent(this, AltaFacturas.class);
			intent.putExtra("nroFactura", 0);
			intent.putExtra("nroPresupuesto", 0);
			intent.putExtra("TipoDocumento", 1);
			startActivity(intent);
			break;
		case MODIF_FACTURA:
			// Both browse entries open the same list with Tipo 1. TipoPersona is 0 for invoices
			// and 1 for orders.
			intent = new Intent(this, ListaPersonas.class);
			intent.putExtra("Tipo", 1);
			intent.putExtra("TipoPersona", 0);
			startActivity(intent);
			break;
		case MODIF_ORDEN:
			intent = new Intent(this, ListaPersonas.class);
			intent.putExtra("Tipo", 1);
			intent.putExtra("TipoPersona", 1);
			startActivity(intent);
			break;
		case CATALOGO:
			intent = new Intent(this, CatalogoDatos.class);
			// Started for a result so that returning runs onActivityResult and rebuilds the menu.
			startActivityForResult(intent, 0);
			break;
		case HISTORICO:
			intent = new Intent(this, Historico.class);
			startActivity(intent);
			break;
		case PLUS:
			startActivityForResult(new Intent(this, Tienda.class),COD_PLUS);
			break;
		case INFORMES:
			startActivity(new Intent(this, Informes.class));
			break;
		case CONTROL_GASTOS:
			DialogoAbrirControlDeGastos();
			break;
		case TABLON:
			// An installed app is launched directly. Otherwise the user is asked whether to
			// install it from the store page.
			if(isInstalled("com.gagosoto.tablon.anuncios")) {
				abrirTablon();
			} else {
				dialogoInstalarTablon();
			}
			break;
            case DIRECTORIO_EMPRESAS:
                startActivity(new Intent(this, DirectorioEmpresas.class));
                break;
		}
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for an absent package, and that exception is
	 * the only signal of "not installed". Other runtime exceptions are not caught here.
	 */
	public boolean isInstalled(String paquete) {
	    boolean installed = false;
	    try {
	        getPackageManager().getApplicationInfo(paquete, 0); 
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}
	
	/**
	 * "Install" opens the store URI from markettablon, with a toast if no app handles it. "Cancel"
	 * just closes the dialog.
	 */
	private void dialogoInstalarTablon() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setMessage(getString(R.string.mensaje_instalar_tablon));
    	dialog.setPositiveButton(getString(R.string.instalar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Uri uri = Uri.parse(getString(R.string.markettablon));
	    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		try {
	    			startActivity(intent);
	    		} catch (ActivityNotFoundException e) {// Google Play no instalado
	    			Toast.makeText(ActividadPrincipal.this, getString(R.string.google_play_no_instalado), Toast.LENGTH_SHORT).show();
	    		}
			}
		});
    	dialog.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		});
    	dialog.create().show();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request code and result code. verificarPreferencias runs again, so
		// backing out of a setup screen without saving shows the setup dialog again. The user
		// name, developer message, ads and menu are then refreshed.
		super.onActivityResult(requestCode, resultCode, data);
		verificarPreferencias();
		SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		TextView textUsuario = (TextView)findViewById(R.id.textUsuario);
		textUsuario.setText(pref.getString("nombre", "Usuario"));
		if(Utiles.mostrarMensDesarrolladores(actividad)) {
			mostrarDialogoMensaje();
		}
		if(Anuncios.isVersionPagoActivada(this)) {
			Anuncios.cargarAnuncios(this);
		}
		cargarMenu();
	}
	
	/**
	 * PreferenciasFactura is checked before PreferenciasUsuarios, so at most one dialog appears
	 * per call, and the second check runs on the next call once the first is satisfied. The
	 * invoice set needs the boolean "creado" to be true, while the user set only needs the key to
	 * exist. Closing or cancelling either dialog finishes the activity. The result is false
	 * whenever a dialog was shown.
	 */
	private boolean verificarPreferencias() {
		boolean creadas = true;
		SharedPreferences pref = getSharedPreferences("PreferenciasFactura", 0);
		if (!pref.getBoolean("creado", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.txparautilizardebeconfigurarprefdefactura));
			builder.setPositiveButton(getString(R.string.txcontinuar),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(ActividadPrincipal.this,ConfiguracionFactura.class);
					startActivityForResult(intent, 0);
				}
			});
			builder.setNegativeButton(getString(R.string.txcerrar),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			creadas = false;
		}else if(!getSharedPreferences("PreferenciasUsuarios", 0).contains("creado")){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.txparautilizardebeconfigurarprefdeusuario));
			builder.setPositiveButton(getString(R.string.txcontinuar),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(ActividadPrincipal.this,ConfiguracionUsuario.class);
					startActivityForResult(intent, 0);
				}
			});
			builder.setNegativeButton(getString(R.string.txcerrar),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			creadas = false;
		}
		return creadas;
	}
	
	@Override
	public void onBackPressed() {
		final SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		// When "preguntarSalir" is unset or true, the exit is confirmed. Ticking the checkbox
		// before "yes" stores false, so later exits skip the dialog.
		if(pref.getBoolean("preguntarSalir", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.txmsg7));
			View view = View.inflate(this, R.layout.checkbox, null);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbPreguntar);
			builder.setView(view);
			builder.setPositiveButton(getString(R.string.si),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(checkBox.isChecked()) {
						pref.edit().putBoolean("preguntarSalir", false).commit();
					}
					// The adapter is closed before finish on both exit paths; onDestroy closes it
					// again afterwards.
					mDbHelper.close();
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			mDbHelper.close();
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items appear in the order added (backup, send backup, restore, exit), not in id order,
		// because all share order value 0.
		menu.add(0, MNU_OPC1, 0, getString(R.string.txbackup))
		.setIcon(R.drawable.ic_menu_save);
		menu.add(0, MNU_OPC4, 0, getString(R.string.txenviarbackup))
		.setIcon(R.drawable.ic_menu_send);
		menu.add(0, MNU_OPC2, 0, getString(R.string.txrestaurardatos))
		.setIcon(R.drawable.ic_menu_restore);
		menu.add(0, MNU_OPC3, 0, getString(R.string.txsalir))
		.setIcon(R.drawable.ic_menu_cerrar);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true. Unknown ids go to the superclass and return its answer.
		boolean result = true;
		switch (item.getItemId()) {
		case MNU_OPC1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.txbackup));
			builder.setMessage(getString(R.string.txmsg8));
			builder.setPositiveButton(getString(R.string.si),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Utiles.backupDatos(actividad, mDbHelper);
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;
		case MNU_OPC2:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getString(R.string.txrestaurardatos));
			builder2.setMessage(getString(R.string.txmsg9));
			builder2.setPositiveButton(getString(R.string.si),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog2, int id) {
					Utiles.restaurarDatos(actividad);
				}
			});
			builder2.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog2 = builder2.create();
			alertDialog2.show();
			break;
		case MNU_OPC4:
			Utiles.enviarBackup(actividad);
			break;
		case MNU_OPC3:
			// Exiting from the options menu goes through onBackPressed, so the same confirmation
			// and database close apply.
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void solicitarArchivoBackup() {
		try {
			// Crea el intent
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("application/zip");			
			// y espera el resultado
			startActivityForResult(intent, ABRIRFICHERO_RESULT_CODE);
		} catch (Exception e) {
			Toast.makeText(this,getString(R.string.errorexplorador), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void backupBd() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			ArrayList<String> rutas = new ArrayList<String>();
			if (sd.canWrite()) {
				String currentDBPath = "/data/com.welrorix.facturacion/databases/DBFacturacion";
				File currentDB = new File(data, currentDBPath);
				if (currentDB.exists()) {
					ExternalStorageState eSs = new ExternalStorageState(getString(R.string.app_directoryname));
					String backupDBPath = eSs.getPathWithoutCreate("backuppru");
					File backupDB = new File(backupDBPath);
					if(!backupDB.exists()){
						backupDB.mkdirs();
					}
					File backupDB1 = new File(backupDBPath+"/DBFacturacion");
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB1).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					rutas.add(backupDBPath);					
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					File directorioToFind = new File(eSs.getPathWithoutCreate("backuppru"));
					String ficheroZipeado = eSs.getPath("backuppru.zip", "zip");
					NZipCompresser nZip = new NZipCompresser(directorioToFind, ficheroZipeado);
					nZip.compress();
					emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+ficheroZipeado));
					emailIntent.setType("application/zip");
					startActivity(Intent.createChooser(emailIntent, ""));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();	
		}
	}
	
	/**
	 * Builds a popup with four actions. The click handler switches on pos, the index in the order
	 * the items are added, so reordering the addActionItem calls changes which action each entry
	 * runs.
	 */
	public void menuFlotante(View item){
		ActionItem elegirTemaAction = new ActionItem();
		elegirTemaAction.setTitle(getString(R.string.elegirtema));
		elegirTemaAction.setIcon(getResources().getDrawable(R.drawable.edit2));
		ActionItem cerrarAnioAction = new ActionItem();
		cerrarAnioAction.setTitle(getString(R.string.cerrar_anio));
		cerrarAnioAction.setIcon(getResources().getDrawable(R.drawable.history2));
		ActionItem herramientasAction = new ActionItem();
		herramientasAction.setTitle(getString(R.string.herramientas));
		herramientasAction.setIcon(getResources().getDrawable(R.drawable.tools));
		ActionItem configuracionAction = new ActionItem();
		configuracionAction.setTitle(getString(R.string.configuracion));
		configuracionAction.setIcon(getResources().getDrawable(R.drawable.ic_carpeta));

		final QuickAction mQuickAction 	= new QuickAction(this);

		mQuickAction.addActionItem(elegirTemaAction);
		mQuickAction.addActionItem(cerrarAnioAction);
		mQuickAction.addActionItem(herramientasAction);
		mQuickAction.addActionItem(configuracionAction);

		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {					
				switch(pos){
				case 0:					
					elegirTema();
					break;
				case 1:					
					// Closing the year needs confirmation and runs on the UI thread with the
					// shared adapter.
					AlertDialog.Builder dialog = new AlertDialog.Builder(actividad);
					dialog.setMessage(getString(R.string.quiere_cerrar_el_anio));
					dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Utiles.cerrarAnio(actividad,mDbHelper);				
						}
					});
					dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					dialog.create().show();
					break;	
				case 2:
					// Both screens are started for a result, so their return refreshes preferences
					// and rebuilds the menu.
					startActivityForResult(new Intent(actividad, Herramientas.class), 0);
					break;				
				case 3:
					startActivityForResult(new Intent(actividad,ConfiguracionFactura.class), 0);
					break;
				}

			}
		});
		mQuickAction.show(item);		
	}
	
	
	/**
	 * The chosen index maps directly to theme number 0, 1 or 2, so the order of items must match
	 * the themes ThemeUtils expects.
	 */
	private void elegirTema () {
		AlertDialog.Builder dialog = new AlertDialog.Builder(actividad);
	    CharSequence[] items = {getString(R.string.eleganceTheme), getString(R.string.darkTheme), getString(R.string.calidoTheme)};

    	dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which){
				case 0:
					ThemeUtils.changeToTheme(actividad, 0);
				break;
				case 1:
					ThemeUtils.changeToTheme(actividad, 1);
				break;
				case 2:
					ThemeUtils.changeToTheme(actividad, 2);
				break;
				}
			}
			
		});
    	dialog.create().show();
	}
	
	/**
	 * Lists the users from the adapter and preselects the one whose name equals the stored
	 * "nombre". The loop stops at the first match. With no match, pos stays -1 and nothing is
	 * preselected. A null or empty list shows no dialog. Choosing a row swaps the preference files
	 * and then relaunches the app's entry activity.
	 */
	public void generaDialogoCambioUsuario(){
		final CharSequence[] items = mDbHelper.dameUsuariosParaListaDialog();
		
		if(items != null && items.length > 0) {
			String user;
			SharedPreferences pref1 = getSharedPreferences("PreferenciasUsuarios", 0);
			user=pref1.getString("nombre", "Usuario");
			int pos = -1;
			for(int i= 0;i<items.length && pos==-1;i++){
				if(user.contentEquals(items[i]))
					pos=i;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(actividad.getString(R.string.datosusuario));
			builder.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String usuario = (String) items[item];
					seleccionarUsuario(usuario);
					restartFirstActivity();
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	private void restartFirstActivity()
	{
	    // CLEAR_TOP with NEW_TASK brings up the launch activity from the application context, so
	    // the new user's preferences load from scratch.
	    Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage( getApplicationContext().getPackageName() );
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i);
	}
	/**
	 * Runs in three phases. The current user's three preference files are stored under
	 * users/<idAnt>. The chosen user's id is looked up by name, and any of that user's stored
	 * files are copied into shared_prefs. Finally the preferences are reopened. All paths sit
	 * under Environment.getDataDirectory() with the package folder written into the path.
	 */
	private void seleccionarUsuario(String usuario){
		SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		String currentDBPath="", backupDBPath="/";

		File data = Environment.getDataDirectory();
		FileChannel src, dst;
		
		// The outgoing user's id must be read before PreferenciasUsuarios.xml is moved, because it
		// names the folder the files go to. A missing id falls back to 0.
		int idAnt=pref.getInt("idUsuario", 0);

		Log.e("hola primera vezaa","imprimo aaaaaaaaaaaaaa");
		ImprimirPreferencias();
		
		
		//guardar preferencias
		currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasUsuarios.xml";
		File currentDB = new File(data, currentDBPath);
		// Each live file is copied into the user's folder and deleted only when the copy has the
		// same length. A file that does not exist is skipped.
		if(currentDB.exists()){
			Log.e("hola1 "+usuario,currentDB+" exists");
			// copia de las preferencias del usuario actual en su carpeta
			backupDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+idAnt;
			File backupDB = new File(data, backupDBPath);			
			if(!backupDB.exists()){
				Log.e("hola1","!backupDB.exists");
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath+"/PreferenciasUsuarios.xml");
			try {
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				CopiarArchivos(currentDB,backupDB1);				
			    src.close();
			    dst.close();
			    if(backupDB1.length() == currentDB.length()) currentDB.delete();
			    Log.e("hola borr","borrado");
			    if(currentDB.exists()){
			       Log.e("hola2","/data/com.welrorix.facturacion/shared_prefs/PreferenciasUsuarios.xml no borrado");
			    }
			    Log.e("hola despues de borrar","imprimo");
			    ImprimirPreferencias();
			} catch (FileNotFoundException e2) {
				Log.e("hola ","no existe excepcion");
				e2.printStackTrace();
			} catch (IOException e2) {
				Log.e("hola ","ioexception");
				e2.printStackTrace();
			}
		}

		
		// Same store step for the invoice preferences, into the same per-user folder.
		currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasFactura.xml";
		currentDB = new File(data, currentDBPath);
		if(currentDB.exists()){
			Log.e("hola3","/data/com.welrorix.facturacion/shared_prefs/PreferenciasFactura.xml exists");
			// copia de las preferencias del usuario actual en su carpeta
			backupDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+idAnt;
			File backupDB = new File(data, backupDBPath);			
			if(!backupDB.exists()){
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath+"/PreferenciasFactura.xml");
			try {
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				CopiarArchivos(currentDB,backupDB1);
		        src.close();
		        dst.close();
		        if(backupDB1.length() == currentDB.length()) currentDB.delete();
				if(currentDB.exists())Log.e("hola4","/data/com.welrorix.facturacion/shared_prefs/PreferenciasFactura.xml no borrado");
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		
		
		// Same store step for the order preferences.
		currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasOrdenCompra.xml";
		currentDB = new File(data, currentDBPath);
		if(currentDB.exists()){
			Log.e("hola5","/data/com.welrorix.facturacion/shared_prefs/PreferenciasOrdenCompra.xml exists");
			// copia de las preferencias del usuario actual en su carpeta
			backupDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+idAnt;
			File backupDB = new File(data, backupDBPath);			
			if(!backupDB.exists()){
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath+"/PreferenciasOrdenCompra.xml");
			try {
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				CopiarArchivos(currentDB,backupDB1);
		        src.close();
		        dst.close();
		        if(backupDB1.length() == currentDB.length()) currentDB.delete();
				if(currentDB.exists())Log.e("hola6","/data/com.welrorix.facturacion/shared_prefs/PreferenciasOrdenCompra.xml no borrado");
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		
		String user=usuario;
		
		if(abrirBaseDatos()){
			
			Log.e("hola","abrir base de datos");
			
			
			// The name is passed as a bound argument rather than built into the SQL. If no user
			// has that name, nothing is copied back, and the shared_prefs files removed above stay
			// absent.
			Cursor c = baseDatos.rawQuery("SELECT id FROM Usuarios WHERE nombre=?", new String[]{String.valueOf(user)});
			if(c.moveToFirst()) {
				int id2=c.getInt(0);
				currentDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+id2+"/PreferenciasUsuarios.xml";
				File currentDB2 = new File(data, currentDBPath);
				if(currentDB2.exists()){
					Log.i("hola7","existe archivo"+currentDBPath);					
					// shared_prefs is recreated if missing, since the store step may have emptied
					// it. The copy overwrites any file of the same name.
					backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
					File backupDB = new File(data, backupDBPath);
					if(!backupDB.exists()){
						backupDB.mkdirs();						
					}
					File backupDB1 = new File(data, backupDBPath+"PreferenciasUsuarios.xml");
					try {
						src = new FileInputStream(currentDB2).getChannel();
						Log.e("hola","src"+src);
						dst = new FileOutputStream(backupDB1).getChannel();
						Log.e("hola","antessssssssss");
						
						CopiarArchivos(currentDB2, backupDB1);						
						Log.e("hola","despues");
						
					Log.e("hola segunda vez","imprimo");
					    ImprimirPreferencias();
					    src.close();				    
					    dst.close();
					}catch (FileNotFoundException e) {
						Log.e("error_tag", "file not found");
						e.printStackTrace();
					} catch (IOException e) {					
						Log.e("error_tag", "io exception");
						e.printStackTrace();
					}
				}
				
				// Restores the chosen user's invoice preferences only if that user ever saved
				// them. Otherwise the live file stays deleted.
				currentDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+id2+"/PreferenciasFactura.xml";
				File currentDBFactura = new File(data, currentDBPath);
				if(currentDBFactura.exists()){
					Log.i("hola","existe archivo:"+currentDBPath);					
					backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
					File backupDB = new File(data, backupDBPath);
					if(!backupDB.exists()){
						backupDB.mkdirs();
					}
					File backupDB1 = new File(data, backupDBPath+"PreferenciasFactura.xml");
					try {
						src = new FileInputStream(currentDBFactura).getChannel();
						dst = new FileOutputStream(backupDB1).getChannel();
						CopiarArchivos(currentDBFactura,backupDB1);
						src.close();
				        dst.close();
					}catch (FileNotFoundException e) {
						Log.e("error_tag", "file not found");
						e.printStackTrace();
					} catch (IOException e) {					
						Log.e("error_tag", "io exception");
						e.printStackTrace();
					}
				}
				// Same restore step for the order preferences.
				currentDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+id2+"/PreferenciasOrdenCompra.xml";
				File currentDB22 = new File(data, currentDBPath);
				if(currentDB22.exists()){
					Log.i("log_tag","existe archivo");					
					backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
					File backupDB = new File(data, backupDBPath);
					if(!backupDB.exists()){
						backupDB.mkdirs();
					}
					File backupDB1 = new File(data, backupDBPath+"PreferenciasOrdenCompra.xml");
					try {
						src = new FileInputStream(currentDB22).getChannel();
						dst = new FileOutputStream(backupDB1).getChannel();
						CopiarArchivos(currentDB22,backupDB1);
						src.close();
				        dst.close();
					}catch (FileNotFoundException e) {
						Log.e("error_tag", "file not found");
						e.printStackTrace();
					} catch (IOException e) {					
						Log.e("error_tag", "io exception");
						e.printStackTrace();
					}
				}
				
				
			}
			Log.e("hola cuarta vez", "imprimo");
			ImprimirPreferencias();
			// The cursor and the raw database are closed only inside the branch that opened them.
			c.close();
			baseDatos.close();
		}
		
		// The process keeps each preference file in memory: MODE_MULTI_PROCESS reads the swapped files again.
		getSharedPreferences("PreferenciasUsuarios", MODE_MULTI_PROCESS);
		getSharedPreferences("PreferenciasFactura", MODE_MULTI_PROCESS);
		getSharedPreferences("PreferenciasOrdenCompra", MODE_MULTI_PROCESS);
		Toast.makeText(this, getString(R.string.cambio_usuario), Toast.LENGTH_SHORT).show();
		
	}
	
	private void RefrescarUsuario (){
		SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		final TextView textUsuario = (TextView)findViewById(R.id.textUsuario);
		textUsuario.setText(pref.getString("nombre", "Usuario"));
	}
	
	private void deletefile(File File)
	{
		try{
						
			Uri uri = FileProvider.getUriForFile(actividad, actividad.getApplicationContext().getPackageName() + ".provider", File);
			actividad.getContentResolver().delete(uri, null, null);
		}catch(Exception e){e.printStackTrace();  Log.e("holacopy", "Hubo un error de entrada/salida!!!");}
	}
	
	
		/**
		 * Byte-for-byte copy with a 1 KB buffer until read returns -1. An IOException is logged
		 * and swallowed, so callers compare file lengths to tell whether the copy completed. Opening the
		 * destination truncates it.
		 */
		private void CopiarArchivos(File src, File dst){
	        try {
	           Log.e("holacop","aqui!!!");
	            	Log.e("holacop2","aqui!!!");
	            FileInputStream in = new FileInputStream(src); 
	            	Log.e("holacop2","aqui!!!");
	                FileOutputStream out = new FileOutputStream(dst); 
	   	        byte[] buffer = new byte[1024];
	   	     Log.e("holacopy0","aqui!!!");
	   	        int read;

	   	        while((read = in.read(buffer)) != -1){
	   	          out.write(buffer, 0, read);
	   	        }
	   	     Log.e("holacopy2","aqui!!!");
	   	        out.flush();
	   	        
	            in.close();      
	            out.close();    
	            
	        } catch (IOException e) {
	        	 Log.e("holacopy", "Hubo un error de entrada/salida!!!");
	        	 e.printStackTrace();
	        }
	        return;
	    }
		
		/**
		 * Writes the current user fields, one invoice field and every id and name in Usuarios to
		 * the log. abrirBaseDatos overwrites baseDatos, so the previous reference is kept in
		 * anterior and put back after closing. The database seleccionarUsuario is still using
		 * therefore survives a call made between its own open and close.
		 */
		private void ImprimirPreferencias(){
			int idUsPre=0;
			String nombreUsPre="";
			SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
			idUsPre = pref.getInt("idUsuario", 0);
			Log.e("hola idus pref usu", idUsPre+"");
			nombreUsPre = pref.getString("nombre", "Usuario");
			Log.e("hola nombre pref usu:",nombreUsPre);
			nombreUsPre = pref.getString("nombreCompleto", "Usuario");
			Log.e("hola nombreco pref usu:",nombreUsPre);
			pref = getSharedPreferences("PreferenciasFactura", 0);
			nombreUsPre = pref.getString("perstextocomentario", "NADA");
			Log.e("hola perstext pref fac:",nombreUsPre);
			SQLiteDatabase anterior = baseDatos;
			
			if(abrirBaseDatos()){				
				Cursor ListaCursor = baseDatos.rawQuery("SELECT id,nombre FROM Usuarios", null);				
				Log.i("hola database", "");
				int id;
				String nombre;
				while(ListaCursor.moveToNext()) {
					id = ListaCursor.getInt(0);
					Log.e("hola id    :", id+"");
					nombre = ListaCursor.getString(1);
					Log.e("hola nombre:", nombre+"");					
					
				}
				ListaCursor.close();
				baseDatos.close();
			}
			baseDatos = anterior;
			
		}		
		/**
		 * Builds a new BaseDatos helper on "DBFacturacion" at version 1 on every call and stores
		 * the writable database in baseDatos. Any earlier handle held there is replaced.
		 */
		private boolean abrirBaseDatos() {
			BaseDatos baseDatosHelper = new BaseDatos(this, "DBFacturacion", null, 1);
			baseDatos = baseDatosHelper.getWritableDatabase();
			return baseDatos != null;
		}

    @Override
    public void onDestroy() {
        mDbHelper.close();
        super.onDestroy();
    }
	
    @Override
    protected void onSaveInstanceState(Bundle eSavedInstanceState) {
      // Saving loged lets a recreated activity, after a rotation for example, skip the
      // private-mode login.
      eSavedInstanceState.putBoolean("loged", loged);
      super.onSaveInstanceState(eSavedInstanceState);
    }
    /**
     * Asks which kind of documents to record. The positive button opens the list with Tipo 2. The
     * negative button opens it with Tipo 3 and TipoPersona 1.
     */
    private void  DialogoAbrirControlDeGastos(){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setMessage("\n   "+getString(R.string.registrarfacturas)+"\n");
    	dialog.setPositiveButton(getString(R.string.txRegistrarFacturasCG), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
				Intent intent= new Intent(ActividadPrincipal.this,ListaPersonas.class);
				intent.putExtra("Tipo", 2);
				startActivity(intent);
			}
		});
    	dialog.setNegativeButton(getString(R.string.txRegistrarOrdenesCG), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
					Intent intent= new Intent(ActividadPrincipal.this,ListaPersonas.class);
					intent.putExtra("Tipo", 3);
					intent.putExtra("TipoPersona", 1);
					startActivity(intent); 
			}
		});
    	dialog.create().show();
    }


    /**
     * Returns true only when write access is already granted; otherwise it starts a request and
     * returns false. The rationale dialog appears when the system reports an earlier denial.
     * Otherwise write and read are requested together under request code 1.
     */
    private boolean PermisosDeLectura(){
        boolean ret=false;
        if(ContextCompat.checkSelfPermission(actividad, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(actividad, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                mostrarMensajePermisos();
            }else{
                ActivityCompat.requestPermissions(actividad,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }
        }else{
            ret=true;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 1:{
                // An empty result array, or a denial of the first requested permission, leads to
                // the explanation dialog again.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){

                }else{
                    mostrarMensajePermisos();
                }
                break;
            }
        }
    }

    /**
     * "Yes" requests only write access, again with code 1, so each new denial reopens this dialog
     * through onRequestPermissionsResult. "No" just closes it.
     */
    private void mostrarMensajePermisos(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.mensaje_permisos));
        dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(actividad, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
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
}
