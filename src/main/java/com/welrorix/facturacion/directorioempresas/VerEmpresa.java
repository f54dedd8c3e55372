/*
 * Shows one business from the directory and, to its owner, the actions that change it. onCreate
 * reads the two ids, sets up the header, lists and buttons, then calls cargarNegocio.
 * cargarNegocio fetches on a worker thread and hands each result to the UI thread with
 * runOnUiThread. The negocio field stays null until the first load reaches the UI thread, so the
 * contact handlers check it first. esPropietario is run again on every owner click, because the
 * logged user can change while the page is open. Hide and delete also run on worker threads behind
 * a modal progress dialog.
 */
package com.welrorix.facturacion.directorioempresas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.objetos.BoxItem;
import com.welrorix.facturacion.directorioempresas.objetos.Direccion;
import com.welrorix.facturacion.directorioempresas.objetos.Negocio;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.directorioempresas.utils.DirectorioUtils;
import com.welrorix.facturacion.directorioempresas.utils.ListLayout;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.Utiles;

import java.util.ArrayList;

/**
 * A business's page. Extras: idNegocio and idUsuario (the owner). The owner can also edit, hide
 * or delete it; after any of those the result is 123, which makes DirectorioEmpresas reload its
 * list.
 */
public class VerEmpresa extends Activity {

	/**
	 * FormularioEmpresa returns the same value, and onActivityResult compares against this
	 * constant.
	 */
	private static final int RESULT_CAMBIOS = 123;
	private static final int EDITAR_NEGOCIO = 1;
	
	private Activity ctx;
	/**
	 * Both stay 0 when the extras are missing. An idUsuario of 0 can never give owner rights,
	 * because esPropietario requires a value above 0.
	 */
	private int idNegocio = 0, idUsuario = 0;
	/**
	 * Assigned only on the UI thread inside cargarNegocio, so handlers running on that thread see
	 * either null or a fully loaded business.
	 */
	private Negocio negocio = null;
	/**
	 * Mirrors the server's hidden flag. The hide icon sends the opposite of this value.
	 */
	private boolean oculto = false;
	private ListLayout listaCategs, listaDirecciones;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_White);
		setContentView(R.layout.dir_ver_negocio);
		ctx = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idNegocio = extras.getInt("idNegocio", 0);
			idUsuario = extras.getInt("idUsuario", 0);
		}
		
		// Runs before the lists and buttons are built, so the owner icons are already hidden or
		// shown from the first frame.
		configUser();
		
		findViewById(R.id.imagenAyuda).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(ctx);
				dR.mostrarResultado(getString(R.string.ayuda_ver_empresa));
				dR.show();
			}
		});
		
		// Both lists start empty. cargarNegocio clears them and fills them again from a worker
		// thread.
		listaCategs = new ListLayout(ctx, R.id.layCategorias, new ArrayList<BoxItem>(), ListLayout.CATEG_SUPERIOR);
		listaDirecciones = new ListLayout(ctx, R.id.layDirecciones, new ArrayList<BoxItem>(), ListLayout.DIRECCION);
		listaDirecciones.setOnItemClickListener(new ListLayout.OnItemClickListener() {
			@Override
			public void onItemClick(int position, BoxItem boxItem, ListLayout list) {
				// Items in the address list carry a Direccion as their data, which is why the cast
				// holds.
				ubicarEnMapa((Direccion) boxItem.getItemDatos());
			}
		});
		
		configurarBotones();
		// Must come last, because it uses both lists and shows the content the buttons act on.
		cargarNegocio();
	}
	
	/**
	 * The header shows the logged user; logging off there hides the owner's actions.
	 */
	private void configUser() {
		// The callback runs configUser again, which registers a new callback and applies
		// esPropietario again for whoever is now logged in.
		DirectorioUtils.configUserName(ctx, new Runnable() {
			@Override
			public void run() {
				configUser();
			}
		});
		esPropietario();
	}
	
	/**
	 * Shows the edit, hide and delete icons only to the owner of the business.
	 */
	private boolean esPropietario() {
		// Example: with idUsuario 7, a logged user 7 shows the icons and a logged user 3 hides
		// them. With idUsuario 0 the icons are always hidden.
		boolean propietario = idUsuario > 0 && DirectorioUtils.getIdUser(ctx) == idUsuario;
		int visible = propietario ? View.VISIBLE : View.GONE;
		findViewById(R.id.icEditar).setVisibility(visible);
		findViewById(R.id.icOcultar).setVisibility(visible);
		findViewById(R.id.dir_icEliminar).setVisibility(visible);
		// Click handlers use the return value to check ownership at click time, not at the moment
		// the icons were drawn.
		return propietario;
	}
	
	private void configurarBotones() {
		findViewById(R.id.Llamada1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons can be tapped before the first load finishes, when negocio is still
				// null.
				if (negocio != null)
					DirectorioUtils.callNumber(ctx, negocio.getTelefono());
			}
		});
		
		findViewById(R.id.Llamada2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (negocio != null)
					DirectorioUtils.callNumber(ctx, negocio.getFax());
			}
		});
		
		findViewById(R.id.Llamada3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (negocio != null)
					DirectorioUtils.sendEmail(ctx, negocio.getEmail());
			}
		});
		
		findViewById(R.id.layPagWeb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (negocio != null)
					DirectorioUtils.openWeb(ctx, negocio.getWeb());
			}
		});
		
		findViewById(R.id.icEditar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again so that a user who has since logged out cannot open the edit form.
				if (esPropietario()) {
					Intent intent = new Intent(ctx, FormularioEmpresa.class);
					intent.putExtra("idNegocio", idNegocio);
					startActivityForResult(intent, EDITAR_NEGOCIO);
				}
			}
		});
		
		findViewById(R.id.icOcultar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles: a visible business is sent to be hidden and a hidden one to be shown.
				if (esPropietario() && negocio != null)
					ocultarNegocio(!oculto);
			}
		});
		
		findViewById(R.id.dir_icEliminar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (esPropietario()) {
					// Deletion happens only after the user confirms in this dialog.
					new AlertDialog.Builder(ctx)
					.setMessage(R.string.confirmar_eliminar_negocio)
					.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							eliminarNegocio();
						}
					})
					.setNegativeButton(R.string.no, null)
					.create().show();
				}
			}
		});
	}
	
	/**
	 * Loads the business, its categories and addresses, then its logo and cover, on a worker
	 * thread. A connection error closes the page.
	 */
	private void cargarNegocio() {
		// Clearing the lists keeps a reload after an edit from adding duplicate rows.
		findViewById(R.id.layCargando).setVisibility(View.VISIBLE);
		findViewById(R.id.layContent).setVisibility(View.GONE);
		listaCategs.getItems().clear();
		listaDirecciones.getItems().clear();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Negocio n = Servidor.getNegocio(idNegocio);
				// The checks short-circuit in order: business, then categories, then addresses. A
				// null business, or a true return from either loader, counts as failure and closes
				// the page.
				if (n == null || ListLayout.cargarCategs(ctx, listaCategs, idNegocio)
						|| ListLayout.cargarDirecciones(ctx, listaDirecciones, idNegocio)) {
					errorConexion();
					return;
				}
				final boolean mostrarAnuncios = Servidor.showAdsNegocio(idNegocio);
				
				// The city line comes from the first address only. Example: city Lima in country
				// Peru gives "Lima, Peru". With no addresses the line stays empty.
				String ciudad = "";
				ArrayList<BoxItem> dirs = listaDirecciones.getItems();
				if (dirs.size() > 0) {
					Direccion d = (Direccion) dirs.get(0).getItemDatos();
					ciudad = d.getCiudad().getNombre() + ", " + d.getPais().getNombre();
				}
				// A final copy, because the UI-thread Runnable cannot capture the reassigned
				// local.
				final String ciudadFinal = ciudad;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// negocio is set right before mostrarNegocio reads it, and both run on the
						// UI thread.
						negocio = n;
						mostrarNegocio(ciudadFinal);
						if (mostrarAnuncios)
							Anuncios.cargarAnuncios(ctx);
						else
							Anuncios.ocultarAnuncios(ctx);
						findViewById(R.id.layCargando).setVisibility(View.GONE);
						findViewById(R.id.layContent).setVisibility(View.VISIBLE);
					}
				});
				
				// The logo is downloaded after the content is already visible. The spinner is
				// hidden whether or not a bitmap came back.
				if (n.getsLogo() != null && n.getsLogo().length() > 0) {
					final Bitmap logo = Servidor.getLogo(n.getsLogo());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.progressLogo).setVisibility(View.GONE);
							if (logo != null)
								((ImageView) findViewById(R.id.icLogo)).setImageBitmap(logo);
						}
					});
				}
				
				// layPortada is made visible only when a cover bitmap arrives. A failed download
				// posts nothing to the UI.
				if (n.getsPortada() != null && n.getsPortada().length() > 0) {
					final Bitmap portada = Servidor.getLogo(n.getsPortada(), Servidor.CARPETA_PORTADAS);
					if (portada != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ImageView) findViewById(R.id.imgPortada)).setImageBitmap(portada);
								findViewById(R.id.layPortada).setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Must run on the UI thread, with negocio already set.
	 */
	private void mostrarNegocio(String ciudad) {
		setTitle(negocio.getNombre());
		((TextView) findViewById(R.id.txNombre)).setText(negocio.getNombre());
		((TextView) findViewById(R.id.txSlogan)).setText(negocio.getSlogan());
		((TextView) findViewById(R.id.txCiudad)).setText(ciudad);
		((TextView) findViewById(R.id.txDescripcion)).setText(negocio.getDescripcion());
		// Each contact row is hidden when its value is empty, so its click handler cannot be
		// reached from the screen.
		mostrarCampo(R.id.Llamada1, R.id.txTelefono, negocio.getTelefono());
		mostrarCampo(R.id.Llamada2, R.id.txFax, negocio.getFax());
		mostrarCampo(R.id.Llamada3, R.id.txEmail, negocio.getEmail());
		mostrarCampo(R.id.layPagWeb, R.id.txWeb, negocio.getWeb());
		// The offer has no separate label, so the same view serves as both row and text.
		mostrarCampo(R.id.txOferta, R.id.txOferta, negocio.getOferta());
		
		// Uses the same condition as the logo download, so the spinner is shown only when a
		// download step will later hide it.
		findViewById(R.id.progressLogo).setVisibility(
				negocio.getsLogo() != null && negocio.getsLogo().length() > 0 ? View.VISIBLE : View.GONE);
		
		// Only a server value of 1 counts as hidden. Any other value shows the business as
		// visible.
		oculto = negocio.getOculto() == 1;
		mostrarOculto();
		// Applied again after loading, so the owner icons match the user who is logged in at that
		// moment.
		esPropietario();
	}
	
	/**
	 * Fills the text of a row and hides the row when the value is empty.
	 */
	private void mostrarCampo(int idFila, int idTexto, String valor) {
		// A value of only spaces counts as empty: "   " hides its row.
		boolean vacio = valor == null || valor.trim().length() == 0;
		findViewById(idFila).setVisibility(vacio ? View.GONE : View.VISIBLE);
		if (!vacio)
			((TextView) findViewById(idTexto)).setText(valor);
	}
	
	private void mostrarOculto() {
		findViewById(R.id.layNegocioOculto).setVisibility(oculto ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.txOculto)).setText(R.string.mens_negocio_oculto);
	}
	
	private void ocultarNegocio(final boolean ocultar) {
		// The modal dialog blocks further taps until the server answers.
		final ProgressDialog pDialog = ProgressDialog.show(ctx, null, getString(R.string.espere));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends the currently logged user's id, not the idUsuario extra.
				final boolean ok = Servidor.ocultarNegocio(idNegocio, DirectorioUtils.getIdUser(ctx), ocultar);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss();
						if (ok) {
							// oculto changes only on success, so a failed call leaves both the
							// banner and the next toggle direction as they were.
							oculto = ocultar;
							mostrarOculto();
							// Tells the calling list to reload, because the business's visibility
							// changed.
							setResult(RESULT_CAMBIOS);
						} else {
							Utiles.toastCustom(ctx, R.string.error_conexion);
						}
					}
				});
			}
		}).start();
	}
	
	private void eliminarNegocio() {
		final ProgressDialog pDialog = ProgressDialog.show(ctx, null, getString(R.string.espere));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = Servidor.eliminarNegocio(idNegocio, DirectorioUtils.getIdUser(ctx));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss();
						if (ok) {
							// The result is set before finish so that the caller receives it.
							setResult(RESULT_CAMBIOS);
							finish();
						} else {
							Utiles.toastCustom(ctx, R.string.error_eliminar_negocio);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Offers to show the address in a maps app.
	 */
	private void ubicarEnMapa(final Direccion dir) {
		new AlertDialog.Builder(ctx)
		.setMessage(R.string.ubicar_en_mapa)
		.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Example: an address whose text is "Av 1\nLima" becomes "Av 1, Lima". The geo URI
				// with 0,0 and a q query asks the maps app to search for that text.
				String lugar = dir.toString().replace("\n", ", ");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(lugar)));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Utiles.toastCustom(ctx, R.string.no_maps_app);
				}
			}
		})
		.setNegativeButton(R.string.no, null)
		.create().show();
	}
	
	/**
	 * Called from the worker thread, so the toast and finish are posted to the UI thread.
	 */
	private void errorConexion() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utiles.toastCustom(ctx, R.string.error_conexion);
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The user may have logged in or out inside the form, so the header and owner icons are
		// refreshed.
		configUser();
		
		// FormularioEmpresa returns 123 once the business has been saved.
		if (requestCode == EDITAR_NEGOCIO && resultCode == RESULT_CAMBIOS) {
			// Passes the change on to this page's own caller, then reloads what the form saved.
			setResult(RESULT_CAMBIOS);
			cargarNegocio();
		}
	}
}
