/*
 * Shows a business directory: a paged, searchable list of businesses and a two-level category
 * grid, switched by three tabs over a ViewFlipper. Network work runs on background threads that
 * call Servidor and post results back with runOnUiThread. A turn counter and a loading flag, both
 * guarded by the activity's monitor, let one business load run at a time and let only the newest
 * request publish its page. Setup runs configUser, then configure, then, once validarVersion calls
 * back, configurarListado before configurarTabs. The fields busqueda, idSubCategoria, pagina and
 * reset are shared state read by every cargarNegocios call.
 */
package com.welrorix.facturacion.directorioempresas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.adapters.AdaptadorCategs;
import com.welrorix.facturacion.directorioempresas.adapters.AdaptadorIconoTexto;
import com.welrorix.facturacion.directorioempresas.adapters.AdaptadorNegocios;
import com.welrorix.facturacion.directorioempresas.objetos.Categoria;
import com.welrorix.facturacion.directorioempresas.objetos.Compra;
import com.welrorix.facturacion.directorioempresas.objetos.ItemLista;
import com.welrorix.facturacion.directorioempresas.objetos.Negocio;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.directorioempresas.utils.Decompress;
import com.welrorix.facturacion.directorioempresas.utils.DialogSelectCateg;
import com.welrorix.facturacion.directorioempresas.utils.DialogSelectCateg.CategoryListener;
import com.welrorix.facturacion.directorioempresas.utils.DirectorioUtils;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.OnBottomScrollListener;
import com.welrorix.facturacion.utiles.OnBottomScrollListener.InformScrollChecker;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.InputStream;
import java.util.ArrayList;

public class DirectorioEmpresas extends Activity implements OnClickListener, InformScrollChecker
{

	/**
	 * The activity itself, kept so inner classes and the DirectorioUtils helpers can reach it.
	 */
	private Activity ctx;
	/**
	 * Created in configurarListado, so it is null until DirectorioUtils.validarVersion runs its
	 * callback.
	 */
	private AdaptadorNegocios adapNegocios;
	private OnBottomScrollListener scrollListener;
	/**
	 * Child 0 holds the category grid; the featured and search tabs move on to the next child.
	 */
	private ViewFlipper viewFlipper;
	private View footerView;
	
	//Variables para el hilo de busqueda de negocios
	private volatile int turno = 0;
	/**
	 * True while a load holds the loading slot; set only in the synchronized tomarCarga and
	 * cleared in a block synchronized on this activity.
	 */
	private boolean cargando = false;
	/**
	 * Reported through informScroll; it is false while a page is being fetched.
	 */
	private boolean scroll = true;
	/**
	 * Makes the next load that takes the slot restart at page 0 and clear the adapter first.
	 */
	private boolean reset = false;
	/**
	 * Search text after Utiles.eliminarCaracteresProhibidos; empty means no text filter.
	 */
	private String busqueda = "";
	/**
	 * A page with fewer results than this marks the end of the list.
	 */
	private static final int CANT_POR_PAG = 20;
	/**
	 * Starts at -1 so the first increment by the bottom-scroll runnable asks for page 0.
	 */
	private int pagina = -1;
	/**
	 * 1 while the grid shows top-level categories and 2 while it shows the subcategories of
	 * categoria.
	 */
	private int tipoCateg = 1;
	/**
	 * Top-level category picked in the grid, used to build the "category - subcategory" title.
	 */
	private Categoria categoria;
	/**
	 * categSuperior is the parent id for Servidor.getCategs, where 0 is replaced by the default
	 * country id; idSubCategoria filters the business search, with 0 meaning no filter.
	 */
	private int categSuperior = 0, idSubCategoria = 0;
	
	//Requests
	private static final int VER_NEGOCIO = 100;
	
	/**
	 * Set just before a setText from code so the TextWatcher skips that one change and starts no
	 * search; the watcher clears it again.
	 */
	private boolean changedFromCode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_White);
		setContentView(R.layout.directorio_empresas_prin);
		
		ctx = this;
		findViewById(R.id.dir_btnAddNegocio).setOnClickListener(this);
		findViewById(R.id.dir_verNegociosPropios).setOnClickListener(this);
		findViewById(R.id.dir_btnFlag).setOnClickListener(this);
		
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		configUser();
		
		configure();
		
		Anuncios.cargarAnuncios(ctx);
		
		findViewById(R.id.imagenAyuda).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarAyuda();
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The footer is added here, before configurarListado sets the adapter, because older
		// ListView versions need footers added before setAdapter.
		footerView = inflater.inflate(R.layout.footer_cargando, null, false);
		((ListView) findViewById(R.id.dir_listaNegocios)).addFooterView(footerView);
		
		// The listing and tabs are built only after the version check invokes this runnable.
		DirectorioUtils.validarVersion(ctx, new Runnable() {
			
			@Override
			public void run() {
				configurarListado();
				configurarTabs();
			}
		});		
		
	}
	
	
	/**
	 * Selecting a tab deselects the other two, and clicking the tab already selected does nothing.
	 * Leaving the search tab hides and empties the search box; that text change reaches the
	 * TextWatcher and reloads the list with an empty query.
	 */
	private void configurarTabs()
	{
		findViewById(R.id.dir_btCategorias).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!v.isSelected())
				{
					if(findViewById(R.id.dir_btSearch).isSelected())
					{
						findViewById(R.id.dir_editBusqueda).setVisibility(View.GONE);
						((EditText) findViewById(R.id.dir_editBusqueda)).setText("");
					}
					v.setSelected(true);
					findViewById(R.id.dir_btNegociosDestacados).setSelected(false);
					findViewById(R.id.dir_btSearch).setSelected(false);
					viewFlipper.showPrevious();
				}
			}
		});
		
		findViewById(R.id.dir_btNegociosDestacados).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!v.isSelected())
				{
					if(findViewById(R.id.dir_btSearch).isSelected())
					{
						findViewById(R.id.dir_editBusqueda).setVisibility(View.GONE);
						((EditText) findViewById(R.id.dir_editBusqueda)).setText("");
					}
					v.setSelected(true);
					findViewById(R.id.dir_btCategorias).setSelected(false);
					findViewById(R.id.dir_btSearch).setSelected(false);
					if(viewFlipper.getDisplayedChild() == 0)
						viewFlipper.showNext();
				}
			}
		});
		
		findViewById(R.id.dir_btSearch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!v.isSelected())
				{
					// Entering search drops any subcategory filter and hides its title bar, but
					// reloads nothing until the user types.
					if(idSubCategoria > 0)
					{
						idSubCategoria = 0;
						findViewById(R.id.dir_layTitCateg).setVisibility(View.GONE);
					}
					v.setSelected(true);
					findViewById(R.id.dir_btNegociosDestacados).setSelected(false);
					findViewById(R.id.dir_btCategorias).setSelected(false);
					if(viewFlipper.getDisplayedChild() == 0)
						viewFlipper.showNext();
					findViewById(R.id.dir_editBusqueda).setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The screen opens on the featured-businesses tab.
		findViewById(R.id.dir_btNegociosDestacados).performClick();
	}
	
	/**
	 * At the subcategory level, back returns to the top-level categories. On the featured tab with
	 * a subcategory filter, it clears the filter, switches to the categories tab and reloads
	 * unfiltered from page 0. In every other case the activity closes.
	 */
	@Override
	public void onBackPressed()
	{
		if(findViewById(R.id.dir_btCategorias).isSelected())
		{
			if(tipoCateg == 2)
			{
				tipoCateg = 1;
				categSuperior = 0;
				cargarCategs();
			}
			else
				super.onBackPressed();
		}
		else if(findViewById(R.id.dir_btNegociosDestacados).isSelected())
		{
			if(idSubCategoria > 0)
			{
				idSubCategoria = 0;
				findViewById(R.id.dir_btCategorias).performClick();
				reset=true;
				adapNegocios.clear();
				findViewById(R.id.dir_layTitCateg).setVisibility(View.GONE);
				cargarNegocios();
			}
			else
				super.onBackPressed();
		}
		else if(findViewById(R.id.dir_btSearch).isSelected())
		{
			super.onBackPressed();
		}
	}
	
	private void mostrarAyuda()
	{
		DialogoResultado dR = new DialogoResultado(ctx);
		dR.mostrarResultado(getString(R.string.ayuda_directorio_empresas));
		dR.show();
	}
	
	private void configurarListado()
	{
		adapNegocios = new AdaptadorNegocios(ctx, new ArrayList<Negocio>());
		scrollListener = new OnBottomScrollListener(new Runnable() {
			@Override
			public void run() {
				// Each bottom-reached callback advances the page and then loads it; after a reset
				// sets pagina to 0, the next callback asks for page 1.
				pagina++;
				cargarNegocios();
			}
		}, this);
		
		ListView listaNegocios = (ListView) findViewById(R.id.dir_listaNegocios);
		listaNegocios.setAdapter(adapNegocios);
		listaNegocios.setOnScrollListener(scrollListener);
		
		listaNegocios.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Negocio negocio = (Negocio) parent.getAdapter().getItem(position);
				// The loading footer has no data, so a tap on it yields a null item and is
				// ignored.
				if(negocio == null)
					return;
				verNegocio(negocio.getId(), negocio.getIdUsuario());
			}
		});
		
		((EditText) findViewById(R.id.dir_editBusqueda)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit by the user replaces the query and reloads from page 0 with a cleared
				// list.
				if(!changedFromCode)
				{
					busqueda = Utiles.eliminarCaracteresProhibidos(s.toString());
					reset = true;
					adapNegocios.clear();
					cargarNegocios();
				}
				else
					changedFromCode = false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		((GridView) findViewById(R.id.dir_gridCategs)).setOnItemClickListener(new OnItemClickListener() {
					
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first tap drills into a top-level category; the second picks a subcategory,
				// filters the businesses by it and switches to the featured tab.
				if(tipoCateg == 1)
				{
					tipoCateg = 2;
					categoria = (Categoria) parent.getAdapter().getItem(position);
					categSuperior = categoria.getId();
					cargarCategs();
				}
				else
				{
					Categoria subCateg = (Categoria) parent.getAdapter().getItem(position);
					idSubCategoria = subCateg.getId();
					findViewById(R.id.dir_btNegociosDestacados).performClick();
					reset=true;
					adapNegocios.clear();
					cargarNegocios();
					
					((TextView) findViewById(R.id.dir_txCateg)).setText(categoria.getNombre() + " - " + subCateg.getNombre());
					findViewById(R.id.dir_layTitCateg).setVisibility(View.VISIBLE);
					EditText editBusq = (EditText) findViewById(R.id.dir_editBusqueda);
					editBusq.setVisibility(View.GONE);
					// Set before setText so clearing the box does not start a second reload.
					changedFromCode= true;
					editBusq.setText("");
				}
			}
		});
		
		cargarCategs();
		
		findViewById(R.id.dir_icClear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the subcategory filter and reloads with the current query from page 0,
				// showing the search tab and its separator again.
				findViewById(R.id.dir_layTitCateg).setVisibility(View.GONE);
				findViewById(R.id.dir_btSearch).setVisibility(View.VISIBLE);
				findViewById(R.id.dir_tabSeparator2).setVisibility(View.VISIBLE);
				reset=true;
				adapNegocios.clear();
				idSubCategoria = 0;
				cargarNegocios();
			}
		});
	}
	
	private void configUser()
	{
		// Passes itself as the callback, so the user setup runs again whenever DirectorioUtils
		// invokes it.
		DirectorioUtils.configUserName(ctx, new Runnable() {
			@Override
			public void run() {
				configUser();
			}
		});

		
		// The flag icon is set only when a default country id greater than 0 is stored.
		if(DirectorioUtils.getIdPaisDefecto(ctx) > 0)
		{
			((ImageView) findViewById(R.id.dir_iconFlag)).setImageBitmap(
					DirectorioUtils.getBandera(ctx, DirectorioUtils.getPaisDefecto(ctx)));
		}
	}
	
	private void configure()
	{
		// On first run, the R.raw.flags archive is unzipped into the app's files directory on a
		// worker thread while the help dialog shows.
		if(!DirectorioUtils.isAppConfigurada(ctx))
		{
			final ProgressDialog pDialog = ProgressDialog.show(ctx, null, getString(R.string.configurando_app));
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream zipFlags = getResources().openRawResource(R.raw.flags);
					boolean result = new Decompress(zipFlags, new ContextWrapper(ctx).getFilesDir().getPath()+"/").unzip();
					// The configured mark is stored only when the unzip succeeds, so a failed
					// unzip is tried again on the next launch.
					if(result)
						DirectorioUtils.setAppConfig(ctx, true);
					pDialog.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With no default country stored, the country dialog opens, and
							// cancelling it closes the activity.
							if(DirectorioUtils.getIdPaisDefecto(ctx) == 0)
							{
								Dialog dialog = dialogoSeleccionPais();
								dialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										finish();
									}
								});
							}
							pDialog.dismiss();
						}
					});
				}
			});
			t.start();
			mostrarAyuda();
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// With a stored user id, this logs in again and stores the type of the user's
				// current package, or 0 when there is none. Nothing is stored when login returns 0
				// or less.
				if(DirectorioUtils.getIdUser(ctx) > 0)
				{
					int idUser = Servidor.login(DirectorioUtils.getUser(ctx), DirectorioUtils.getPass(ctx));
					if(idUser > 0)
					{
						Compra currentPackage = Servidor.getCurrentPackage(idUser);
						if(currentPackage != null)
							DirectorioUtils.setPaqueteAdquirido(ctx, currentPackage.getTipo());
						else
							DirectorioUtils.setPaqueteAdquirido(ctx, 0);
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Picking a country stores its getIdioma value and id, reloads businesses from page 0, reloads
	 * the top-level categories for that country and updates the flag icon.
	 */
	private Dialog dialogoSeleccionPais()
	{
		return DialogSelectCateg.showDialog(ctx, 3, 0, new CategoryListener() {
			@Override
			public void onCategorySelected(Categoria categSelected) {
				DirectorioUtils.setPaisDefecto(ctx, categSelected.getIdioma());
				DirectorioUtils.setIdPaisDefecto(ctx, categSelected.getId());
				reset = true;
				adapNegocios.clear();
				cargarNegocios();
				// Reset to 0 before cargarCategs so that it substitutes the newly stored country
				// id.
				categSuperior = 0;
				tipoCateg = 1;
				cargarCategs();
				((ImageView) findViewById(R.id.dir_iconFlag)).setImageBitmap(
						DirectorioUtils.getBandera(ctx, DirectorioUtils.getPaisDefecto(ctx)));
			}
		}, 3, null, true);
	}	
	
	@Override
	public void onClick(final View v) 
	{
		// The flag button works without login; the other buttons need a stored user id.
		if(v.getId() == R.id.dir_btnFlag)
		{
			dialogoSeleccionPais();
		}
		else if(DirectorioUtils.getIdUser(ctx) > 0)
		{
			switch (v.getId()) 
			{
			case R.id.dir_btnAddNegocio:
				FormularioEmpresa.validarCantidad(ctx, new Runnable() {
					@Override
					public void run() {
						abrirActivityNuevoNegocio();
					}
				});
				break;
			case R.id.dir_verNegociosPropios:
				verNegociosPropios();
				break;
			default:
				break;
			}
		}
		else
		{
			Utiles.toastCustom(ctx, R.string.ingresar_para_usar);
			// After login, the callback refreshes the user views and replays onClick with the same
			// view, so the action the user asked for runs once a user id is stored.
			DirectorioUtils.dialogoLogin(ctx, new Runnable() {
				@Override
				public void run() {
					configUser();
					onClick(v);
				}
			});
		}
	}
	
	/**
	 * Shows the logged-in user's own businesses in a dialog with a loading panel, fetched on a
	 * worker thread. The dialog also offers logout, which clears the session, refreshes the user
	 * views and closes it.
	 */
	private void verNegociosPropios()
	{
		final Dialog dialogo = new Dialog(ctx, R.style.customDialog);
		ctx.getWindow();
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_negocios, null);
		
		layout.findViewById(R.id.dir_mensDirectEmpresas).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DirectorioUtils.dialogoAbrirInstalarApp(ctx, false);
			}
		});
		layout.findViewById(R.id.dir_cerrarSesion).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setMessage(R.string.cerrar_sesion_mens)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DirectorioUtils.cerrarSesion(ctx);
						configUser();
						dialogo.dismiss();
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();
				dialog.show();
			}
		});
		
		dialogo.setContentView(layout);
		dialogo.show();
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				final ArrayList<Negocio> negocios = Servidor.getNegociosUsuario(DirectorioUtils.getIdUser(ctx));
				// On a connection error only a toast is shown, and the loading panel stays
				// visible.
				if(negocios == null)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utiles.toastCustom(ctx, R.string.error_conexion);
						}
					});
				}
				else if(negocios.size() > 0)
				{
					// Items are built in the same order as negocios, so index i refers to the same
					// business in both lists.
					ArrayList<ItemLista> items = new ArrayList<ItemLista>();
					for(Negocio n : negocios)
					{
						items.add(new ItemLista(R.drawable.ic_default_emp, n.getNombre(), n.getId()));
					}
					final AdaptadorIconoTexto adap = new AdaptadorIconoTexto(ctx, items);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ListView listView = ((ListView) layout.findViewById(R.id.dir_listaNegocios));
							listView.setAdapter(adap);
							listView.setVisibility(View.VISIBLE);
							layout.findViewById(R.id.dir_layCargando).setVisibility(View.GONE);
							listView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// The position indexes negocios directly because this list has
									// no header or footer.
									verNegocio(negocios.get(position).getId(), negocios.get(position).getIdUsuario());
									dialogo.dismiss();
								}
							});
						}
					});
					String sLogo;
					Bitmap logo;
					// Logos are downloaded one at a time after the list is shown, and each one
					// triggers a redraw.
					for(int i = 0; i < items.size(); i++)
					{
						sLogo = negocios.get(i).getsLogo();
						if(sLogo != null && sLogo.length() > 0)
						{
							logo = Servidor.getLogo(sLogo);
							try 
							{
								items.get(i).setIconoB(logo);
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adap.notifyDataSetChanged();
								}
							});
						}
					}
				}
				else
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layout.findViewById(R.id.dir_layCargando).setVisibility(View.GONE);
							layout.findViewById(R.id.dir_txSinNegocios).setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Tells the OnBottomScrollListener whether scrolling may report; false while a fetch is
	 * running.
	 */
	@Override
	public boolean informScroll() {
		return scroll;
	}

	/**
	 * Each call starts a thread that takes a ticket by incrementing turno under the activity lock.
	 * It then polls tomarCarga every 500 ms and gives up once a newer call has taken a later
	 * ticket. For example, with A loading and B (ticket 2) waiting, a call C takes ticket 3; B
	 * sees turno 3 after its sleep and quits, and C waits until A frees the slot.
	 */
	private void cargarNegocios()
	{
		setProgressBarIndeterminateVisibility(true);
		findViewById(R.id.dir_layVacio).setVisibility(View.GONE);
		Thread t = new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				int miTurno;
				synchronized (DirectorioEmpresas.this)
				{
					turno ++ ;
					miTurno = turno;
				}
				
				while(true)
				{
					if(tomarCarga())
					{
						scroll = false;
						// Resetting here, under the slot, puts the page reset and the adapter
						// clear in order with the fetch that follows.
						if(reset)
						{
							reset = false;
							pagina = 0;
							scrollListener.bottomReached(false);
							ctx.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapNegocios.clear();
								}
							});
						}
						
						setCargando();
						
						// Reads the shared search state at fetch time, so it uses the query and
						// filter current at that moment.
						final ArrayList<Negocio> negocios = Servidor.buscarNegocios(busqueda, DirectorioUtils.getIdPaisDefecto(ctx), idSubCategoria, pagina, CANT_POR_PAG);
						
						// Results are published only if no newer call took a ticket during the
						// fetch; otherwise they are dropped and the waiting newer load fetches
						// fresh data.
						if(miTurno == turno)
						{
							if(negocios != null)
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										adapNegocios.addItems(negocios);
										// A short page means no more pages; if the adapter is
										// still empty after adding it, the empty-result view is
										// shown.
										if(negocios.size() < CANT_POR_PAG)
										{
											scrollListener.bottomReached(true);
											if(adapNegocios.getCount() == 0)
												findViewById(R.id.dir_layVacio).setVisibility(View.VISIBLE);
										}
										else
											scrollListener.bottomReached(false);
									}
								});
								
								// Logos load on another thread so the slot is freed without
								// waiting for image downloads.
								Thread t = new Thread(new Runnable() {
									@Override
									public void run() 
									{
										String sLogo;
										Bitmap logo;
										for(int i = 0; i < negocios.size(); i++)
										{
											sLogo = negocios.get(i).getsLogo();
											if(sLogo != null && sLogo.length() > 0)
											{
												logo = Servidor.getLogo(sLogo);
												negocios.get(i).setLogo(logo);
												
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														adapNegocios.notifyDataSetChanged();
													}
												});
											}
										}
									}
								});
								t.start();
							}
							else
							{
								ctx.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Utiles.toastCustom(ctx, R.string.error_conexion);
										// After a failed fetch, the list is marked as at its
										// bottom so scrolling stops asking for more pages.
										scrollListener.bottomReached(true);
									}
								});
							}
						}
						// The slot is freed after every fetch, whether its results were published
						// or dropped.
						setFinCarga();
						scroll = true;
						synchronized (DirectorioEmpresas.this)
						{
							cargando = false;
						}
						break;
					}
					else
					{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Only a call that has not taken the slot reaches this check, and it stops
					// waiting when it is no longer the newest.
					if(miTurno != turno)
						break;
				}
			}
		});
		t.start();
	}

	/**
	 * Loads the category level set by tipoCateg under categSuperior into the grid. With tipoCateg
	 * 1, categSuperior 0 and default country 5, it writes 5 into categSuperior and calls
	 * getCategs(1, 5).
	 */
	private void cargarCategs()
	{
		findViewById(R.id.dir_layCargandoCategs).setVisibility(View.VISIBLE);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if(categSuperior == 0)
					categSuperior = DirectorioUtils.getIdPaisDefecto(ctx);
				final ArrayList<Categoria> items = Servidor.getCategs(tipoCateg, categSuperior);
				if(items == null)
				{
					ctx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utiles.toastCustom(ctx, R.string.error_conexion);
							findViewById(R.id.dir_layCargandoCategs).setVisibility(View.INVISIBLE);
						}
					});
				}
				else
				{
					ctx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AdaptadorCategs adapSubCategs = new AdaptadorCategs(ctx, items, AdaptadorCategs.BOX_ITEMS);
							((GridView) findViewById(R.id.dir_gridCategs)).setAdapter(adapSubCategs);
							findViewById(R.id.dir_layCargandoCategs).setVisibility(View.GONE);
						}
					});
				}
			}
		});
		t.start();
	}
	
	/**
	 * Test-and-set of the loading slot, guarded by the same monitor as the turno increment.
	 */
	private synchronized boolean tomarCarga()
	{
		if(cargando)
			return false;
		cargando = true;
		return true;
	}
	
	/**
	 * Posted to the UI thread because the loader thread calls it.
	 */
	private void setCargando()
	{
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				footerView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void setFinCarga()
	{	
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				footerView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Opens the business viewer with its ids as the extras idNegocio and idUsuario.
	 */
	private void verNegocio(int idNegocio, int idUsuario)
	{
		Intent intent = new Intent(ctx, VerEmpresa.class);
		intent.putExtra("idNegocio", idNegocio);
		intent.putExtra("idUsuario", idUsuario);
		startActivityForResult(intent, VER_NEGOCIO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The user views are refreshed after any child activity returns.
		configUser();
		
		// When the business viewer returns result code 123, the list reloads from page 0; reset
		// makes the loader clear the adapter.
		if(requestCode == VER_NEGOCIO && resultCode == 123)
		{
			reset = true;
			cargarNegocios();
		}
	}
	
	private void abrirActivityNuevoNegocio()
	{
		// Started with request code 0, which onActivityResult does not match, so no reload follows
		// it.
		startActivityForResult(new Intent(ctx, FormularioEmpresa.class), 0);
	}
}
