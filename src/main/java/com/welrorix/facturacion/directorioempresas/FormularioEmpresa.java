/*
 * Runs the create-or-edit form for one business entry in the directory. onCreate reads idNegocio
 * from the intent: when it is positive, cargarFormulario loads the business, its categories,
 * addresses, logo and cover from Servidor on a worker thread; otherwise the text fields are
 * prefilled from the user's invoicing settings. Images come back through onActivityResult, and the
 * shared `logo` flag decides whether a result becomes the logo or the cover. Saving runs
 * guardarNegocio (validation), then validarCantidadYGuardar (quota check for new entries), then
 * continuarGuardado (upload of data and changed images), which finishes with result 123.
 */
package com.welrorix.facturacion.directorioempresas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.objetos.BoxItem;
import com.welrorix.facturacion.directorioempresas.objetos.CategPorNegocio;
import com.welrorix.facturacion.directorioempresas.objetos.Categoria;
import com.welrorix.facturacion.directorioempresas.objetos.Direccion;
import com.welrorix.facturacion.directorioempresas.objetos.Negocio;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.directorioempresas.utils.DialogFormCategs;
import com.welrorix.facturacion.directorioempresas.utils.DirectorioUtils;
import com.welrorix.facturacion.directorioempresas.utils.HttpFileUpload;
import com.welrorix.facturacion.directorioempresas.utils.ListLayout;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Much of the work runs on plain threads, and each UI change made from one of them goes back
 * through runOnUiThread.
 */
public class FormularioEmpresa extends Activity {
	/**
	 * Byte limit for the PNG encoding of a cover image, checked by validarTamanoImag: a cover of
	 * 1,000,000 bytes or more is rejected.
	 */
	public static final int MAX_SIZE_IMG = 1000000;
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 100, PICKFILE_RESULT_CODE=200;
	/**
	 * Set to this activity in onCreate, so anonymous listeners and the static helpers can reach
	 * it.
	 */
	private Activity ctx;
	/**
	 * listaCategs holds one box per category, with the chosen CategPorNegocio entries as its
	 * subitems. listaDirecciones holds one box per Direccion, and a deleted address stays in the
	 * list with its eliminar flag set.
	 */
	private ListLayout listaCategs, listaDirecciones;

	/**
	 * The images currently chosen, where null means none. continuarGuardado uploads each one only
	 * when it differs from its *Ant counterpart.
	 */
	private Bitmap logoEmpresa = null, portadaEmpresa = null;
	/**
	 * 0 means a new business. The value comes from the "idNegocio" extra and is replaced by the id
	 * the server returns after a save.
	 */
	private int idNegocio = 0;

	/**
	 * Images as downloaded from the server. continuarGuardado compares the current images against
	 * these with equals to skip re-uploading unchanged ones.
	 */
	private Bitmap logoEmpresaAnt = null, portadaEmpresaAnt = null;
	/**
	 * Set when the activity is recreated, so the reload from the server keeps the user's edits.
	 */
	private boolean restaurado = false;
	/**
	 * When categSel is non-null, the add-category dialog opens with this pair preselected.
	 */
	private Categoria categSel = null, subcategSel = null;
	/**
	 * Target of the next image result: true for the logo button, false for the cover button. It
	 * must be set before importarImagen, because the result only arrives later in
	 * onActivityResult.
	 */
	private boolean logo = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_White);
		setContentView(R.layout.dir_formnegocio);
		ctx = this;
		Anuncios.cargarAnuncios(this);

		// The runnable passed here closes the form, so whenever DirectorioUtils runs it the user
		// leaves without saving.
		DirectorioUtils.configUserName(ctx, new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});

		// Moves the initial focus onto the help image instead of onto one of the edit fields.
		findViewById(R.id.imagenAyuda).requestFocus();
		findViewById(R.id.imagenAyuda).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(ctx);
				dR.mostrarResultado(getString(R.string.ayuda_form_negocio));
				dR.show();
			}
		});

		// Without the extra, idNegocio stays 0 and the form opens as a new business.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			idNegocio = extras.getInt("idNegocio", 0);
		}

		// The lists must exist before cargarFormulario, because its worker thread loads categories
		// and addresses into them.
		configurarListados();
		configurarBotones();
		configurarOferta();
        
        // On recreation, the saved bitmaps are put back before the server reload starts. Because
        // logoEmpresa and portadaEmpresa are then non-null, cargarFormulario keeps them instead of
        // the downloaded images.
        if(savedInstanceState!=null) {
    		restaurado = true;
    		Bitmap bitmapaux = (Bitmap) savedInstanceState.getParcelable("image");
    		if(bitmapaux!=null) {
    			((ImageView)findViewById(R.id.icLogo)).setImageBitmap(bitmapaux);
    			logoEmpresa = bitmapaux;
    		}

    		bitmapaux = (Bitmap) savedInstanceState.getParcelable("imagePortada");
    		if(bitmapaux!=null) {
    			((ImageView)findViewById(R.id.icPortada)).setImageBitmap(bitmapaux);
    			portadaEmpresa = bitmapaux;
    		}
        }
		if (idNegocio > 0) {
			cargarFormulario();
		} else {
			cargarUsuarioFacturas();
            // The delete icon is hidden when there is no saved business yet.
            findViewById(R.id.dir_icDelete).setVisibility(View.GONE);
		}
		Anuncios.cargarAnuncios(ctx);
		// The runnable hides the loading panel and shows the form once DirectorioUtils runs it.
		DirectorioUtils.validarVersion(ctx, new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.layCargando).setVisibility(View.GONE);
				findViewById(R.id.layForm).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The offer field keeps its original KeyListener and toggles it on or off. When feature 3
	 * validates, typing is enabled; otherwise the listener is set to null, which makes the field
	 * read-only. The check runs both on click and when the field gains focus, while losing focus
	 * changes nothing.
	 */
	private void configurarOferta() {
		final EditText oferta = (EditText) findViewById(R.id.edOferta);
		final KeyListener keyListener = oferta.getKeyListener();
		oferta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DirectorioUtils.validarFuncion(ctx, 3, true)) {
					oferta.setKeyListener(keyListener);
				} else {
					oferta.setKeyListener(null);
				}
			}
		});
		oferta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (DirectorioUtils.validarFuncion(ctx, 3, true)) {
						oferta.setKeyListener(keyListener);
					} else {
						oferta.setKeyListener(null);
					}
				}
			}
		});
	}

	/**
	 * Prefills a new business with the name, phone, fax and email from the user's invoicing
	 * settings.
	 */
	private void cargarUsuarioFacturas() {
		((TextView) findViewById(R.id.edNegocio)).setText(ConfiguracionUsuario.getNombreComercialUsuario(ctx));
		((TextView) findViewById(R.id.edTelefono)).setText(ConfiguracionUsuario.getTelefUsuario(ctx));
		((TextView) findViewById(R.id.edFax)).setText(ConfiguracionUsuario.getFaxUsuario(ctx));
		((TextView) findViewById(R.id.edEmail)).setText(ConfiguracionUsuario.getEmailUsuario(ctx));
	}

	/**
	 * Shows the loading panel and then works on a worker thread. It fetches the Negocio (null
	 * means a connection error), fills the text fields on the UI thread, and then loads categories
	 * and addresses. Only when both lists load does it show the form and download the logo and
	 * then the cover, each blocking download followed by a UI update.
	 */
	private void cargarFormulario() {
		findViewById(R.id.layCargando).setVisibility(View.VISIBLE);
		findViewById(R.id.layForm).setVisibility(View.GONE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean errorConexion = false;
				final Negocio negocio = Servidor.getNegocio(idNegocio);
				if (negocio != null) {
					runOnUiThread(new Runnable() {
						@Override
							public void run() {
							// After recreation, the text fields already hold the user's edits, so
							// the server values are not written over them.
							if (!restaurado) {
								((TextView) findViewById(R.id.edNegocio)).setText(negocio.getNombre());
								((TextView) findViewById(R.id.edSlogan)).setText(negocio.getSlogan());
								((TextView) findViewById(R.id.edDescipcion)).setText(negocio.getDescripcion());
								((TextView) findViewById(R.id.edTelefono)).setText(negocio.getTelefono());
								((TextView) findViewById(R.id.edFax)).setText(negocio.getFax());
								((TextView) findViewById(R.id.edEmail)).setText(negocio.getEmail());
								((TextView) findViewById(R.id.edPaginaWeb)).setText(negocio.getWeb());
								((TextView) findViewById(R.id.edOferta)).setText(negocio.getOferta());
							}

							// A non-empty logo name blanks the logo view and shows its spinner
							// until the download below finishes.
							if (negocio.getsLogo() != null && negocio.getsLogo().length() > 0) {
								((ImageView) findViewById(R.id.icLogo)).setImageResource(R.color.white);
								findViewById(R.id.progressLogo).setVisibility(View.VISIBLE);
							}
						}

					});

					// A true result is treated as a failure. Both lists are always attempted
					// before errorConexion decides the outcome.
					if (ListLayout.cargarCategs(ctx, listaCategs, idNegocio))
						errorConexion = true;

					if (ListLayout.cargarDirecciones(ctx, listaDirecciones, idNegocio))
						errorConexion = true;
					if (!errorConexion) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.layForm).setVisibility(View.VISIBLE);
								findViewById(R.id.layCargando).setVisibility(View.GONE);
							}
						});

						if (negocio.getsLogo() != null && negocio.getsLogo().length() > 0) {
							// Blocking download on the worker thread. The null check before
							// display covers a download that yields no bitmap.
							logoEmpresaAnt = Servidor.getLogo(negocio.getsLogo());
							// A logo already chosen or restored is kept. Otherwise this points to
							// the same bitmap as the current logo, so an unchanged logo is never
							// uploaded again.
							if (logoEmpresa == null) logoEmpresa = logoEmpresaAnt;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progressLogo).setVisibility(View.GONE);
									if (logoEmpresa != null)
										((ImageView) findViewById(R.id.icLogo)).setImageBitmap(logoEmpresa);
								}
							});
						}

						// Handled the same way as the logo, but the cover is read from the
						// CARPETA_PORTADAS folder, and its spinner is shown only just before the
						// download.
						if (negocio.getsPortada() != null && negocio.getsPortada().length() > 0) {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progressPortada).setVisibility(View.VISIBLE);
								}
							});
							portadaEmpresaAnt = Servidor.getLogo(negocio.getsPortada(), Servidor.CARPETA_PORTADAS);
							if (portadaEmpresa == null) portadaEmpresa = portadaEmpresaAnt;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									findViewById(R.id.progressPortada).setVisibility(View.GONE);
									if (portadaEmpresa != null)
										((ImageView) findViewById(R.id.icPortada)).setImageBitmap(portadaEmpresa);
								}
							});
						}
					} else {
						errorConexion();
					}
				} else {
					errorConexion();
				}
			}
		}).start();
	}

	/**
	 * Must be called from a worker thread, since it sleeps 3 seconds so the error toast can be
	 * seen before the activity finishes. Called on the UI thread, it would freeze the screen for
	 * that time.
	 */
	private void errorConexion() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utiles.toastCustom(ctx, R.string.error_conexion);
			}
		});
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Both lists start empty; for an existing business, cargarFormulario fills them later.
	 */
	private void configurarListados() {
		listaDirecciones = new ListLayout(ctx, R.id.layDirecciones, new ArrayList<BoxItem>(), 4);
		listaDirecciones.setOnItemClickListener(new ListLayout.OnItemClickListener() {
			@Override
			public void onItemClick(int pos, final BoxItem item, ListLayout lista) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
				// Confirming only flags the address and redraws the list. The Direccion stays in
				// the list, so continuarGuardado still sends it along with its eliminar flag.
				dialog.setMessage(getString(R.string.mens_eliminar_direccion));
				dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Direccion d = (Direccion) item.getItemDatos();
						d.setEliminar(true);
						listaDirecciones.cargarItems();
					}
				}).setNegativeButton(getString(R.string.no), null).create().show();
			}
		});

		// A click on a category row removes the whole category, while a click on a subitem removes
		// only that subcategory.
		listaCategs = new ListLayout(ctx, R.id.layCategorias, new ArrayList<BoxItem>(), 1);
		listaCategs.setOnItemClickListener(new ListLayout.OnItemClickListener() {
			@Override
			public void onItemClick(int pos, final BoxItem item, ListLayout lista) {
				dialogoEliminarCateg(pos, R.string.mens_eliminar_categ, lista, false);
			}
		});

		listaCategs.setOnSubItemClickListener(new ListLayout.OnItemClickListener() {
			@Override
			public void onItemClick(int pos, final BoxItem item, ListLayout lista) {
				dialogoEliminarCateg(pos, R.string.mens_elim_sub_categ, lista, true);
			}
		});
	}

	/**
	 * Shared confirmation for both kinds of removal. When removing a subcategory returns 0,
	 * eliminarVacios is then run on the category list.
	 */
	private void dialogoEliminarCateg(final int pos, int mens, final ListLayout lista, final boolean subcateg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setMessage(getString(mens));
		dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (lista.removeItem(pos) == 0 && subcateg) {
					listaCategs.eliminarVacios();
				}
			}
		}).setNegativeButton(getString(R.string.no), null).create().show();

	}

	private void configurarBotones() {
		findViewById(R.id.btClearOferta).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.edOferta)).setText("");
			}
		});

		findViewById(R.id.btSelLogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before opening the picker, because onActivityResult reads it to know which
				// image it received.
				logo = true;

				importarImagen();
			}
		});

		findViewById(R.id.btSelPortada).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cover needs feature 2 to validate, while a logo has no such check.
				if (DirectorioUtils.validarFuncion(ctx, 2, true)) {

					logo = false;

					importarImagen();
				}
			}
		});

		findViewById(R.id.btCancelar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btGuardar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardarNegocio();
			}
		});

		findViewById(R.id.btAgregarDireccion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts only addresses not flagged for deletion. For example, a list whose single
				// address is flagged counts as empty, so the first live address is free and any
				// further one needs feature 1.
				boolean vacio = true;
				if (listaDirecciones != null) {
					for (int i = 0; i < listaDirecciones.getItems().size(); i++) {
						Direccion d = (Direccion) listaDirecciones.getItem(i).getItemDatos();
						if (!d.eliminar()) {
							vacio = false;
							break;
						}
					}
				}
				if (vacio || DirectorioUtils.validarFuncion(ctx, 1, true)) {
					DialogFormCategs.openDialog(ctx, 2, new DialogFormCategs.OnCategoriasSelected() {
						@Override
						public void categoriasSeleccionadas(Categoria paisCateg, Categoria provSubCat, Categoria ciudad, String direccion) {
							// Ids of 0 mark an address that is not yet saved on the server.
							Direccion dir = new Direccion(0, 0, paisCateg, provSubCat, ciudad, direccion);
							listaDirecciones.addItem(new BoxItem(0, dir, 1));
						}
					});
				}
			}
		});

		findViewById(R.id.btAgregarCateg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first category is free, and adding another one requires feature 1.
				if (listaCategs == null || listaCategs.size() == 0 || DirectorioUtils.validarFuncion(ctx, 1, true)) {
					DialogFormCategs dialogo = DialogFormCategs.openDialog(ctx, 1, new DialogFormCategs.OnCategoriasSelected() {
						@Override
						public void categoriasSeleccionadas(Categoria paisCateg, Categoria provSubCat, Categoria ciudad, String direccion) {
							// A worker thread scans the existing boxes for one whose category
							// equals the new one. There, an equal subitem means a duplicate: it
							// shows a toast and stops. Otherwise the new entry is appended as a
							// subitem and the list is redrawn. When no box matches, a new box is
							// created.
							final CategPorNegocio cat = new CategPorNegocio(0, paisCateg, provSubCat);
							final ProgressDialog pd = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
							new Thread(new Runnable() {
								@Override
								public void run() {
									ArrayList<BoxItem> items = listaCategs.getItems();
									boolean agregado = false;
									for (int i = 0; i < items.size(); i++) {
										final BoxItem box = items.get(i);
										CategPorNegocio cat2 = (CategPorNegocio) box.getItemDatos();
										if (cat2.getCategoria().equals(cat.getCategoria())) {
											ArrayList<BoxItem> subIt = box.getSubItems();
											for (int j = 0; j < subIt.size(); j++) {
												// The early return skips the final dismiss below, so
												// this runnable dismisses the progress dialog
												// itself.
												if (subIt.get(j).getItemDatos().equals(cat)) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															pd.dismiss();
															Utiles.toastCustom(ctx, R.string.categ_repetida);
														}
													});
													return;
												}
											}
											subIt.add(new BoxItem(0, cat, 1));
											agregado = true;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													listaCategs.cargarItems();
												}
											});
											break;
										}
									}
									if (!agregado) {
										// The new box and its first subitem hold the same
										// CategPorNegocio. continuarGuardado sends only subitems,
										// so the box itself is never sent on its own.
										BoxItem box = new BoxItem(0, cat, 1).createSubitemsArray();
										box.getSubItems().add(new BoxItem(0, cat, 1));

										final BoxItem finalBox = box;

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												listaCategs.addItem(finalBox);
											}
										});
									}

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pd.dismiss();
										}
									});
								}
							}).start();
						}
					});
					if (categSel != null)
						dialogo.setSeleccion(categSel, subcategSel);
				}
			}
		});
	}

	/**
	 * Reads and cleans the fields on a worker thread, runs every check, and only then returns to
	 * the UI thread to show either the list of errors or the save flow.
	 */
	private void guardarNegocio() {
		final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
		new Thread(new Runnable() {

			@Override
			public void run() {
				final String nombre = Utiles.eliminarCaracteresProhibidos(((EditText) findViewById(R.id.edNegocio)).getText().toString());
				final String slogan = Utiles.eliminarCaracteresProhibidos(((EditText) findViewById(R.id.edSlogan)).getText().toString());
				final String descip = Utiles.eliminarCaracteresProhibidos(((EditText) findViewById(R.id.edDescipcion)).getText().toString());
				final String telef = Utiles.eliminarCaracteresProhibidos(((EditText) findViewById(R.id.edTelefono)).getText().toString());
				final String fax = Utiles.eliminarCaracteresProhibidos(((EditText) findViewById(R.id.edFax)).getText().toString());
				final String email = Utiles.eliminarCaracteresProhibidos(((EditText) findViewById(R.id.edEmail)).getText().toString());
				final String web = Utiles.eliminarCaracteresProhibidos(((EditText) findViewById(R.id.edPaginaWeb)).getText().toString());
				final String oferta;

				// Unless feature 3 validates here, the offer is sent empty, even when the field
				// holds text.
				if (!DirectorioUtils.validarFuncion(ctx, 3, false)) {
					oferta = "";
				} else {
					oferta = ((EditText) findViewById(R.id.edOferta)).getText().toString();
				}

				// All errors are collected before any is shown, each as "-" plus the message plus
				// a newline. For example, the name "A" with the slogan "Hola" produces two lines.
				String mensError = "";

				if (nombre.length() < 2) {
					mensError += "-" + getString(R.string.no_ingreso_nombre) + "\n";
				} else {
					// The server name check runs only once the name has at least 2 characters, and
					// any result above 0 counts as a clash.
					if (Servidor.existeNegocio(nombre, idNegocio) > 0) {
						mensError += "-" + getString(R.string.negocio_existe) + "\n";
					}
				}

				// Minimum lengths: 8 characters for the slogan, 30 for the description and 2 for
				// the phone.
				if (slogan.length() < 8) {
					mensError += "-" + getString(R.string.slogan_corto) + "\n";
				}

				if (descip.length() < 30) {
					mensError += "-" + getString(R.string.descripcion_corta) + "\n";
				}

				if (telef.length() < 2) {
					mensError += "-" + getString(R.string.no_ingreso_telef) + "\n";
				}

				if (!DirectorioUtils.emailValido(email)) {
					mensError += "-" + getString(R.string.email_no_valido) + "\n";
				}

				// Same rule as the add-address button: only addresses not flagged for deletion
				// count.
				boolean vacio = true;
				for (int i = 0; i < listaDirecciones.getItems().size(); i++) {
					Direccion d = (Direccion) listaDirecciones.getItem(i).getItemDatos();
					if (!d.eliminar()) {
						vacio = false;
						break;
					}
				}

				if (vacio)
					mensError += "-" + getString(R.string.no_hay_direcciones) + "\n";

				// Counts category boxes, not subcategories.
				if (listaCategs.getItems().size() == 0)
					mensError += "-" + getString(R.string.no_hay_categs) + "\n";

				final String finalMensError = mensError;
				final String ofertaFinal = oferta;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss();
						if (finalMensError.length() > 0) {
							new AlertDialog.Builder(ctx).setTitle(R.string.datos_erroneos)
									.setMessage(finalMensError)
									.setPositiveButton(R.string.aceptar, null)
									.create().show();
						} else {
							// The Negocio is built only when there are no errors, with 0L and the
							// current user id.
							final Negocio negocio = new Negocio(idNegocio, nombre, slogan, descip, telef, fax, email, web, ofertaFinal, 0L, DirectorioUtils.getIdUser(ctx));
							// A missing logo is not an error, but the user must confirm before
							// saving without one.
							if (logoEmpresa == null) {
								new AlertDialog.Builder(ctx).setMessage(getString(R.string.no_sel_logo))
										.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												validarCantidadYGuardar(negocio);
											}
										}).setNegativeButton(R.string.no, null)
										.create().show();
							} else {
								validarCantidadYGuardar(negocio);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Only a new business (id 0) goes through the quota check in validarCantidad, while edits
	 * continue straight to the upload.
	 */
	private void validarCantidadYGuardar(final Negocio negocio) {
		if (negocio.getId() == 0) {
			validarCantidad(
					ctx,
					new Runnable() {
						@Override
						public void run() {
							continuarGuardado(negocio);
						}
					}
					);
		} else {
			continuarGuardado(negocio);
		}
	}

	/**
	 * Flattens the subcategories of every box and takes every address, flagged ones included, then
	 * sends them with the Negocio. The returned id picks the path: below 0 is a connection error,
	 * 0 is a processing error, and above 0 leads to uploading the changed images and finishing.
	 */
	private void continuarGuardado(final Negocio negocio) {
		final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CategPorNegocio> categs = new ArrayList<CategPorNegocio>();
				for (BoxItem b : listaCategs.getItems()) {
					for (int i = 0; i < b.getSubItems().size(); i++)
						categs.add((CategPorNegocio) b.getSubItems().get(i).getItemDatos());
				}

				ArrayList<Direccion> dirs = new ArrayList<Direccion>();
				for (BoxItem b : listaDirecciones.getItems())
					dirs.add((Direccion) b.getItemDatos());

				final int id = Servidor.guardarNegocio(negocio, categs, dirs);

				if (id > -1) {
					// The id is stored before the uploads. If an upload then fails and the user
					// saves again, the form sends this id, and validarCantidadYGuardar skips the
					// quota check.
					idNegocio = id;
					if (id == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pDialog.dismiss();
								Utiles.toastCustom(ctx, R.string.error_procesar_datos);
							}
						});
					} else {
						boolean canceled = false;
						// The upload is skipped if the dialog was cancelled, no logo is set, or
						// the logo equals the downloaded one. For a logo left unchanged, the
						// assignment in cargarFormulario makes both fields the same bitmap, so
						// equals holds. The logo is resized to 200x200 before sending.
						if (pDialog.isShowing() && logoEmpresa != null && (logoEmpresaAnt == null || !logoEmpresa.equals(logoEmpresaAnt))) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pDialog.setMessage(getString(R.string.subiendo_logo));
								}
							});
							logoEmpresa = Utiles.redimensionarImagen(logoEmpresa, 200, 200);

							final HttpFileUpload upload = new HttpFileUpload();

							// Cancelling the progress dialog cancels the upload in progress.
							pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									upload.cancelar();
								}
							});

							// Only the reply "1" counts as success. Anything else, null included,
							// marks the save as cancelled and closes the dialog with an error.
							final String res = upload.sendNow(ctx, logoEmpresa, id, true);
							if (res == null || !res.equals("1")) {
								canceled = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Utiles.toastCustom(ctx, R.string.error_subir_foto);
										pDialog.cancel();
									}
								});
							}
						}

						// The cover upload is skipped if the logo upload failed, and the cover is
						// sent without resizing.
						if (!canceled && pDialog.isShowing() && portadaEmpresa != null && (portadaEmpresaAnt == null || !portadaEmpresa.equals(portadaEmpresaAnt))) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pDialog.setMessage(getString(R.string.subiendo_portada));
								}
							});
							final HttpFileUpload upload = new HttpFileUpload();
							pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									upload.cancelar();
								}
							});
							final String res = upload.sendNow(ctx, portadaEmpresa, id, false);
							if (res == null || !res.equals("1")) {
								canceled = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Utiles.toastCustom(ctx, R.string.error_subir_foto);
										pDialog.cancel();
									}
								});
							}
						}

						// The form closes with result 123 only when the dialog is still open and
						// no upload failed.
						if (!canceled && pDialog.isShowing()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pDialog.dismiss();
									setResult(123);
									finish();
								}
							});
						}
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							Utiles.toastCustom(ctx, R.string.error_conexion);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * On devices with a camera, the user chooses between gallery and camera. Otherwise the gallery
	 * opens directly, and the camera is launched only if some app can handle the capture intent.
	 */
	private void importarImagen() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setItems(new CharSequence[]{getString(R.string.from_gallery), getString(R.string.desde_camara)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent,PICKFILE_RESULT_CODE);
							break;
						case 1:
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                            }else{
                                Utiles.toastCustom(ctx,R.string.no_camera_app);
                            }
							break;
					}
				}
			});
			dialog.create().show();
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent,PICKFILE_RESULT_CODE);
		}
	}

    /**
     * Only successful results for the two request codes are handled. A gallery pick is decoded
     * from its content Uri, and a camera result is read from the "data" extra, which Android fills
     * with a small bitmap. Exceptions, including a NullPointerException from missing data, are
     * printed and leave the view unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == PICKFILE_RESULT_CODE) && resultCode ==
                Activity.RESULT_OK) {
            if(requestCode==PICKFILE_RESULT_CODE) {
                try {
                    Uri selectedImage = data.getData();
                    Log.i("uri imagen", selectedImage.toString());
                    InputStream is;
                    is = getContentResolver().openInputStream(selectedImage);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    if (logo)
                        logoEmpresa = BitmapFactory.decodeStream(bis);
                    else
                        portadaEmpresa = BitmapFactory.decodeStream(bis);
                    bis.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    Bundle extras = data.getExtras();
                    if (logo)
                        logoEmpresa = (Bitmap) extras.get("data");
                    else portadaEmpresa = (Bitmap) extras.get("data");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
			if (logo) {
				if (logoEmpresa != null)
					((ImageView) findViewById(R.id.icLogo)).setImageBitmap(logoEmpresa);
			} else {
				// A cover whose PNG encoding reaches MAX_SIZE_IMG is dropped, and the user is told
				// why.
				if (portadaEmpresa != null) {
                    if(validarTamanoImag(ctx,portadaEmpresa)) {
                        ((ImageView) findViewById(R.id.icPortada)).setImageBitmap(portadaEmpresa);
                    }else{
                        portadaEmpresa = null;
                        Utiles.toastCustom(ctx,R.string.error_tamanio_img);
                    }
                }
			}
		}
	}

    /**
     * Encodes the bitmap as PNG, writes the bytes to "img.png" in the cache directory, and
     * compares the file length with MAX_SIZE_IMG. For example, a 1,200,000-byte encoding gives
     * false. An IOException also gives false.
     */
    private boolean validarTamanoImag(Activity context, Bitmap bitmap) {
        boolean valido = false;
        try {
            File f = new File(context.getCacheDir(), "img.png");
            f.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos = null;
            fos = new FileOutputStream(f);
            fos.write(bitmapdata);
            if(f.length()<MAX_SIZE_IMG)
                valido = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return valido;
    }

	/**
	 * The keys "image" and "imagePortada" must match those read in onCreate, and null bitmaps are
	 * stored as null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("image", logoEmpresa);
		outState.putParcelable("imagePortada", portadaEmpresa);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Public and static, so other screens can reuse the quota check. It asks the server how many
	 * businesses the user has, then decides on the UI thread. A count of -1 shows a connection
	 * error, 0 runs runOnSucess directly, 1 requires feature 5, 2 to 4 require feature 6, and 5
	 * shows the maximum message. Any other count does nothing; for example, a count of 3 runs
	 * runOnSucess only if feature 6 validates.
	 */
	public static void validarCantidad(final Activity ctx, final Runnable runOnSucess) {
		final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));

		new Thread(new Runnable() {
			@Override
			public void run() {
				final int cant = Servidor.getCantNegocios(DirectorioUtils.getIdUser(ctx));
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss();
						if (cant == -1) {
							Utiles.toastCustom(ctx, R.string.error_conexion);
						} else {
							switch (cant) {
							case 0:
								runOnSucess.run();
								break;
							case 1:
								if (DirectorioUtils.validarFuncion(ctx, 5, true)) {
									runOnSucess.run();
								}
								break;
							case 2:
							case 3:
							case 4:
								if (DirectorioUtils.validarFuncion(ctx, 6, true)) {
									runOnSucess.run();
								}
								break;
							case 5:
								Utiles.toastCustom(ctx, R.string.mens_negocios_maximo);
								break;
							}
						}
					}
				});
			}
		}).start();

	}
}
