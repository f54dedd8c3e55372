/*
 * Shows a custom dialog with a searchable, paged list of Categoria items fetched from Servidor.
 * Every load runs on its own background thread and posts adapter and footer changes back with
 * runOnUiThread. Loads are serialized by the synchronized cargando flag, and the turno counter
 * lets a waiting request drop out once a newer one arrives. Picking a row, creating a suggestion,
 * or pressing the clear button reports through CategoryListener and closes the dialog.
 */
package com.welrorix.facturacion.directorioempresas.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.adapters.AdaptadorCategs;
import com.welrorix.facturacion.directorioempresas.objetos.Categoria;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.utiles.OnBottomScrollListener;
import com.welrorix.facturacion.utiles.Utiles;

import java.util.ArrayList;

public class DialogSelectCateg implements OnBottomScrollListener.InformScrollChecker {

	/**
	 * Modes for the icAgregar button, applied in the constructor: AGREGAR keeps the suggestion
	 * action, LIMPIAR turns it into a clear button, OCULTAR hides it.
	 */
	public static final int OCULTAR = 3, LIMPIAR = 2, AGREGAR = 1;
	
	private final View layout;
	private final Dialog dialogo;
	private final View footerView;
	/**
	 * Page size sent to the server; a page with fewer rows than this marks the end of the list.
	 */
	private final int ITEMS_POR_PAGINA = 20;
	
	private CategoryListener listener;
	/**
	 * tipoCateg picks the title and server list; pagina is the page requested next; turno counts
	 * load requests so that stale waiting threads can quit.
	 */
	private int tipoCateg, categSuperior = 0, categSuperiorSugerencia = 0, pagina = 0, 
			tipoBtn = AGREGAR, turno = 0;
	private String busqueda = "";
	/**
	 * cargando is read and written under this instance's lock; scroll is what informScroll
	 * reports; reset makes the next load clear the list and start again at page 0.
	 */
	private boolean ocultar = false, cargando = false, scroll = true, reset = false;
	private AdaptadorCategs adap;
	private OnBottomScrollListener scrollListener;
	
	private Activity ctx;
	
	/**
	 * Builds the views, starts the first load and shows the dialog before any factory method
	 * returns it.
	 */
	private DialogSelectCateg(Activity ctx, int tipo, int categSuperior, CategoryListener listener,
			int tipoBtn, Categoria categSelected, boolean ocultar, int categSuperiorSugerencia) {
		this.ctx = ctx;
		this.dialogo = new Dialog(ctx,R.style.customDialog);
		ctx.getWindow(); 
	    dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.dialogo_select_categ, (ViewGroup) ctx.findViewById(R.id.layoutDialogo));
		
		this.tipoCateg = tipo;
		this.ocultar = ocultar;
		this.tipoBtn = tipoBtn;
		this.listener = listener;
		this.categSuperior = categSuperior;
		this.categSuperiorSugerencia = categSuperiorSugerencia;
		
		String titulo = ctx.getString(R.string.seleccione) + " ";
		// Type values outside 1 to 5 leave the layout's own title text unchanged.
		switch(tipo) {
		case 1: ((TextView) layout.findViewById(R.id.txTitulo)).
			setText(titulo + ctx.getString(R.string.una_categ));break;
		case 2: ((TextView) layout.findViewById(R.id.txTitulo)).
			setText(titulo + ctx.getString(R.string.una_subcateg));break;
		case 3: ((TextView) layout.findViewById(R.id.txTitulo)).
			setText(titulo + ctx.getString(R.string.un_pais));break;
		case 4: ((TextView) layout.findViewById(R.id.txTitulo)).
			setText(titulo + ctx.getString(R.string.una_provincia));break;
		case 5: ((TextView) layout.findViewById(R.id.txTitulo)).
			setText(titulo + ctx.getString(R.string.una_ciudad));break;
		}
		
		adap = new AdaptadorCategs(ctx, new ArrayList<Categoria>(), AdaptadorCategs.LIST_VIEW);
		
		// Each time the list bottom is reached, the next page is requested with the current search
		// text.
		scrollListener = new OnBottomScrollListener(new Runnable() {
			@Override public void run() {
				pagina ++;
				cargarCategorias();
			}}, this);
		
		ListView lista = (ListView) layout.findViewById(R.id.listaCategs);
		lista.setOnScrollListener(scrollListener);
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The loading footer sits after the adapter rows, so with 20 items a tap on
				// position 20 is ignored.
				if(position >= adap.getCount()) return;
				listener.onCategorySelected(adap.getItem(position));
				dialogo.dismiss();
			}});
		
		footerView =  ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.footer_cargando, null, false);
		lista.addFooterView(footerView);
		
		lista.setAdapter(adap);
		
		// The text is set before configurarBusqueda attaches the watcher, so it starts no load and
		// busqueda stays empty for the first load.
		if(categSelected != null) {
			EditText ed = (EditText) layout.findViewById(R.id.editBusqueda);
			ed.setText(categSelected.getNombre());
		}
		
		configurarBusqueda();
		layout.findViewById(R.id.txTitulo).requestFocus();

		// Must run after configurarBusqueda, because confBtnLimpiar replaces the click handler
		// that method put on the same button.
		switch(tipoBtn) {
		case LIMPIAR:confBtnLimpiar();break;
		case OCULTAR: ocultarBtn();break;
		}
		
		cargarCategorias();
		
		dialogo.setContentView(layout);
		dialogo.show();
	}
	
	private void cargarCategorias() {
		new Thread(new Runnable() {
			@Override public void run() {
				// Each request takes a ticket number; only the newest ticket keeps waiting once
				// the current load ends.
				turno ++;
				int miTurno = turno;
				// Waits for any load in progress; gives up if a newer request has been queued
				while(true) {
					if(tomarCarga()) {
						// informScroll returns false for the whole fetch.
						scroll = false;
						// The clear is posted before the results, and both go to the UI thread in
						// posting order, so new search results never mix with old rows.
						if(reset) {
							reset = false;
							pagina = 0;
							scrollListener.bottomReached(false);
							ctx.runOnUiThread(new Runnable() {
								@Override public void run() {adap.clear();}});
						}
						setCargando();
						final ArrayList<Categoria> items = Servidor.getCategs(tipoCateg, busqueda,
								categSuperior, pagina, ITEMS_POR_PAGINA, ocultar);
						// A null result is shown as a connection error, and the bottom is marked
						// as reached.
						if(items == null) {
							ctx.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Utiles.toastCustom(ctx, R.string.error_conexion);
									scrollListener.bottomReached(true);
								}});
						}
						else {
							// For type 3, each row gets an icon from DirectorioUtils.getBandera
							// keyed by its getIdioma value, computed here off the UI thread.
							if(tipoCateg == 3) {
								for(Categoria c : items) c.setIcono(DirectorioUtils.getBandera(ctx, c.getIdioma()));
							}
							ctx.runOnUiThread(new Runnable() {
								@Override public void run() {
									adap.addItems(items);
									// A full page of 20 leaves paging open; 7 items means no
									// further page exists.
									if(items.size() < ITEMS_POR_PAGINA) scrollListener.bottomReached(true);
									else scrollListener.bottomReached(false);
								}});
						}
						
						setFinCarga();
						scroll = true;
						// Released under the same lock tomarCarga uses, after scroll is restored,
						// so a waiting thread can take over.
						synchronized(DialogSelectCateg.this) {cargando = false;}
						break;
					}
					else {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {e.printStackTrace();}
						// If fast typing starts requests 1, 2 and 3, request 1 loads; after its
						// sleep, request 2 sees turno is 3 and exits, so only request 3 fetches.
						if(miTurno != turno) break;
					}
				}
			}}).start();
	}
	
	private void setFinCarga() {
		ctx.runOnUiThread(new Runnable() {
			@Override public void run() {footerView.setVisibility(View.GONE);}});
	}
	private void setCargando() {
		ctx.runOnUiThread(new Runnable() {
			@Override public void run() {footerView.setVisibility(View.VISIBLE);}});
	}

	/**
	 * Polled by OnBottomScrollListener before it asks for another page.
	 */
	@Override public boolean informScroll() {return scroll;}
	
	/**
	 * Atomic test-and-set on this instance's monitor; only one thread at a time gets true until
	 * cargando is cleared.
	 */
	private synchronized boolean tomarCarga() {
		if(cargando) return false;
		cargando = true;
		return true;
	}
	
	/**
	 * Reads the box without eliminarCaracteresProhibidos, unlike the text watcher, and forces a
	 * reset load with that text.
	 */
	private void buscar() {
		EditText edBusq = (EditText) layout.findViewById(R.id.editBusqueda);
		busqueda = edBusq.getText().toString();
		edBusq.requestFocus();
		reset = true;
		cargarCategorias();
	}
	
	private void configurarBusqueda() {
		EditText ed = (EditText) layout.findViewById(R.id.editBusqueda);
		ed.addTextChangedListener(new TextWatcher() {
			// Each keystroke restarts the list from page 0; turno keeps bursts of typing down to
			// the latest query.
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				busqueda = Utiles.eliminarCaracteresProhibidos(s.toString());
				reset = true;
				cargarCategorias();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		layout.findViewById(R.id.icAgregar).setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				String busq = ((EditText) layout.findViewById(R.id.editBusqueda)).getText().toString();
				// Needs at least 3 characters in the raw text before the suggestion dialog opens.
				if(busq.length() > 2) {
					dialogoAgregar(Utiles.eliminarCaracteresProhibidos(busq));
				}
				else {
					Utiles.toastCustom(ctx, R.string.mens_escrib_cat_nueva);
					((EditText) layout.findViewById(R.id.editBusqueda)).requestFocus();
				}
			}
		});
	}
	
	private void dialogoAgregar(final String nombre) {
		AlertDialog.Builder dialogCustom = new AlertDialog.Builder(ctx);
		dialogCustom.setTitle(ctx.getString(R.string.enviar_sugerencia));

		String tipo = ctx.getString(R.string.seleccione) + " ";
		// For types 1 to 5 the selection prefix is replaced by the type word alone, which fills
		// the mens_sugerencia message.
		switch(tipoCateg) {
		case 1: tipo = ctx.getString(R.string.una_categ);break;
		case 2: tipo = ctx.getString(R.string.una_subcateg);break;
		case 3: tipo = ctx.getString(R.string.un_pais);break;
		case 4: tipo = ctx.getString(R.string.una_provincia);break;
		case 5: tipo = ctx.getString(R.string.una_ciudad);break;
		}
		
		dialogCustom.setMessage(ctx.getString(R.string.mens_sugerencia, nombre, tipo));
		
		dialogCustom.setPositiveButton(ctx.getString(R.string.enviar), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
				new Thread(new Runnable() {
					@Override public void run() {
						// The server is contacted only if the progress dialog is still showing
						// when the thread starts.
						if(pDialog.isShowing()) {
							// A created suggestion comes back as a Categoria and is passed on as
							// if the user had picked it.
							final Categoria categ = Servidor.enviarSugerencia(tipoCateg, categSuperior,
								categSuperiorSugerencia, nombre, DirectorioUtils.getIdUser(ctx));
							if(categ != null) {
								ctx.runOnUiThread(new Runnable() {
									@Override public void run() {
										listener.onCategorySelected(categ);
										dialogo.dismiss();
										pDialog.dismiss();
									}});
							}
							else {
								ctx.runOnUiThread(new Runnable() {
									@Override public void run() {
										Utiles.toastCustom(ctx, R.string.error_conexion);
										pDialog.dismiss();
									}});
							}
						}
					}
				}).start();
			}
		}).setNegativeButton(ctx.getString(R.string.cancelar), null).create().show();
	}
	
	private Dialog getDialog() {return dialogo;}
	
	private void confBtnLimpiar() {
		Button btn = (Button) layout.findViewById(R.id.icAgregar);
		btn.setText("X");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Unlike the row-click path, this checks for a null listener before reporting null
				// as the choice.
				if(listener != null) listener.onCategorySelected(null);
				dialogo.dismiss();
			}
		});
		btn.setEnabled(true);
	}
	
	private void ocultarBtn() {layout.findViewById(R.id.icAgregar).setVisibility(View.GONE);}
	
	/**
	 * Always uses the AGREGAR button with ocultar true, and passes the parent id used for
	 * suggestions.
	 */
	public static Dialog showDialog(Activity ctx, int tipo, int categSuperior, CategoryListener listener, 
		Categoria categSelected, int categSuperiorSugerencia)
	{
		return new DialogSelectCateg(ctx, tipo, categSuperior, listener, AGREGAR, 
				categSelected, true, categSuperiorSugerencia).getDialog();
	}
	
	/**
	 * Passes 0 as the suggestion parent.
	 */
	public static Dialog showDialog(Activity ctx, int tipo, int categSuperior, CategoryListener listener,
			int tipoBtn, Categoria categSelected, boolean ocultar)
	{
		DialogSelectCateg dialog = new DialogSelectCateg(ctx, tipo, categSuperior, listener, tipoBtn, 
				categSelected, ocultar, 0);
		return dialog.getDialog();
	}
	
	/**
	 * When enviarBusq is set, buscar runs after the constructor has already started an
	 * empty-search load; reset makes the prefilled text's load replace it.
	 */
	public static Dialog showDialog(Activity ctx, int tipo, int categSuperior, CategoryListener listener,
			int tipoBtn, Categoria categSelected, boolean enviarBusq, boolean ocultar) {
		DialogSelectCateg dialog = new DialogSelectCateg(ctx, tipo, categSuperior, listener, tipoBtn, 
				categSelected, ocultar, 0);
		if(enviarBusq) dialog.buscar();
		return dialog.getDialog();
	}
	
	/**
	 * Receives a picked row, a server-created suggestion, or null from the clear button.
	 */
	public interface CategoryListener {public void onCategorySelected(Categoria categObj);};
	
}
