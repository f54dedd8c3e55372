package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.servidor.GestorServidor;
import com.welrorix.facturacion.servidor.HttpFileUpload;
import com.welrorix.facturacion.utiles.GestorPdf;
import com.welrorix.facturacion.utiles.NZipCompresser;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.File;
import java.util.ArrayList;

public class RectificacionFactura extends Activity {
	
	private boolean mostrarRegimenEspecial1 = false,
	RegimenEspecial1_tablaClientes = false;
	private CheckBox cbRetencionEspecial,cbIva,cbEquiv;
	private int nroFactura = 0,nroPresupuesto=0,IDFactura = 0;
	public DbAdapter mDbHelper = null;

	private int tipoDocumento;
	private Dialog dialog;
	private AdaptadorCajon productos = null;
	private boolean AplicarRecargo,AplicarIva,modificar = false;
	private ArrayList<Item> modificaciones = null;

	private GestorPdf pdf = null;
	Activity actividad;
	private boolean actualizar = false;

	private void elegirFormatoEnvio(final String ruta) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.enviar_como);
		CharSequence[] items = new CharSequence[]{getString(R.string.pdf),getString(R.string.imagen)};
		// The order of items must match the case numbers below. The third choice, PDF plus the
		// generated file, is offered only for type 1 documents.
		if(tipoDocumento == 1){
			items = new CharSequence[]{getString(R.string.pdf),getString(R.string.imagen),getString(R.string.pdf_y_archivo)};
		}
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					enviarPdf(ruta);
					break;
				case 1:
					AlertDialog.Builder dial = new AlertDialog.Builder(
							RectificacionFactura.this);
					dial.setMessage(getString(R.string.conf_convertir_pdf));
					dial.setPositiveButton(getString(R.string.si),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									convertirPdf(ruta);
								}
					});
					dial.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
					dial.create().show();
					break;
				case 2: 
					enviarPdfImport(ruta);
					break;
				}
			}
		});
		dialog.create().show();
	}

	private void enviarPdfImport(final String rutaPdf){
		// A null path means the file could not be generated. In that case nothing is sent and a
		// toast is shown.
		String rutaFile = Utiles.crearArchivoOrdenCompra(IDFactura, mDbHelper, rutaPdf);
		if(rutaFile != null){
			ArrayList<String> archs = new ArrayList<String>();
			archs.add(rutaPdf);
			archs.add(rutaFile);
			enviarFac(archs);
		}else{
			Toast.makeText(this, getString(R.string.error_generando_arch_import),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void convertirPdf(final String ruta) {
		final File arch = new File(ruta);
		final ProgressDialog pDialog = ProgressDialog.show(this, null,
				getString(R.string.subiendo_pdf), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpFileUpload upload = new HttpFileUpload("pdf", "pdf",
						getCantPaginas());
				final String resp = upload.Send_Now(arch);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The upload runs off the UI thread, and its result is handled back on it.
						// Any exception from dismissing the dialog is ignored so the result is
						// still handled.
						if (pDialog.isShowing()) {
							try {
								pDialog.dismiss();
							} catch (Exception e) {
							}
						}
						// A null or empty reply means the conversion failed.
						if (resp != null && resp.length() > 0) {
							descargarImagenFac(resp, arch.getName());
						} else {
							Toast.makeText(RectificacionFactura.this,
									getString(R.string.error_conversion),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}

	private void descargarImagenFac(final String resp, final String fileName) {
		// The server answers with a semicolon-separated list of image URLs. Each one becomes "<pdf
		// name>-<index>.jpg"; a reply with two entries gives "-0.jpg" and "-1.jpg".
		final String[] files = resp.split(";");
		final ProgressDialog pDialog = ProgressDialog.show(this, null,
				files.length > 1 ? getString(R.string.descargando_imagen)
						: getString(R.string.descargando_imagenes));
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Uri> imagenes = new ArrayList<Uri>();
				for (int i = 0; i < files.length; i++) {
					// Spaces are encoded as %20 so the URL can be requested.
					String url = files[i].replaceAll(" ", "%20");
					File arch = GestorServidor.downloadFile(url,
							Utiles.getRutaArchivosRutaPrin(RectificacionFactura.this,
									GestionUsuarios.getIdUsuario(RectificacionFactura.this),
									"img", mDbHelper).getPath(), fileName + "-"
									+ i + ".jpg");
					if (arch != null) {
						imagenes.add(Uri.fromFile(arch));
					}
					// The server copy is removed even when its download failed.
					GestorServidor.eliminarArchTemporal(url);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pDialog.isShowing()) {
							try {
								pDialog.dismiss();
							} catch (Exception e) {
							}
						}
						// Failed downloads are skipped; the error appears only when none arrived.
						if (imagenes.size() == 0) {
							Toast.makeText(RectificacionFactura.this,
									getString(R.string.error_descarga_img),
									Toast.LENGTH_LONG).show();
						} else {
							enviarImagenes(imagenes);
						}
					}
				});
			}
		}).start();
	}

	private void enviarTodosPdf(String rutas[]) {
		// rutas[0] is the base folder, rutas[1] the invoice PDF and every later entry a partial
		// payment, numbered from 1: with four entries they become "Pago Parcial 1.pdf" and "Pago
		// Parcial 2.pdf".
		File dir = new File(rutas[0], "temp/");
		dir.mkdir();
		Utiles.copyFile(new File(rutas[1]), new File(dir, "/Factura.pdf"));
		for (int i = 2; i < rutas.length; i++) {
			Utiles.copyFile(new File(rutas[i]),
					new File(dir, "/Pago Parcial " + (i - 1) + ".pdf"));
		}
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] aEmailList = { ObtenerMailCliente() };
		String[] aEmailCCList = { "" };
		String[] aEmailBCCList = { "" };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
		emailIntent.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);
		String asunto = "AsuntoFactura";
		String mensajegen = getString(R.string.txsubjecttotalfac);
		String mensaje = "MensFactura";
		String mensajegen2 = getString(R.string.txbodyfac);
		if(tipoDocumento != 0){
			asunto = "AsuntoOrden";
			mensajegen = getString(R.string.txsubjecttotalord);
			mensaje = "MensOrden";
			mensajegen2 = getString(R.string.txbodyord);
		}
		boolean plus = Tienda.personalizarEmailAdquirido(actividad);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,plus ? PersonalizacionTextos.getTextoEmail(actividad, asunto) : mensajegen);
		emailIntent.putExtra(Intent.EXTRA_TEXT,plus ? PersonalizacionTextos.getTextoEmail(actividad, mensaje) : mensajegen2);
		String ficheroZipeado;
		if (((RadioButton) findViewById(R.id.radioFactura)).isChecked())
			ficheroZipeado = rutas[0] + "/Factura " + nroPresupuesto + ".zip";
		else
			ficheroZipeado = rutas[0] + "/Factura " + nroFactura + ".zip";
		NZipCompresser compresser = new NZipCompresser(dir, ficheroZipeado);
		// A compression failure is only logged, and the intent still points at the zip path.
		try {
			compresser.compress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		emailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + ficheroZipeado));
		emailIntent.setType("application/zip");
		startActivity(Intent.createChooser(emailIntent, ""));
		// The temp folder is removed as soon as the chooser is started. The zip is written beside
		// it in rutas[0], so it is not removed with it.
		deleteWithChildren(dir.getAbsolutePath());
	}

	/**
	 * The first column of the client spinner's cursor is the client id. Returns an empty string
	 * when nothing is selected, the database cannot be opened, or the client has no mail.
	 */
	private String ObtenerMailCliente() {
		Cursor c;
		String mail = "";
		Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
		SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes
				.getAdapter();
		c = adapt.getCursor();
		if (c.moveToPosition(spinClientes
				.getSelectedItemPosition())) {
			if (abrirBaseDatos()) {
				Cursor c2 = mDbHelper.getmDb().rawQuery(
						"SELECT MailCli FROM Clientes WHERE IdCliente="
								+ c.getInt(0) + " AND Idusuario="
								+ GestionUsuarios.getIdUsuario(this), null);
				if (c2.moveToFirst() && c2.getString(0) != null)
					mail = c2.getString(0);
				c2.close();
			}
		}
		return mail;
	}


	private void ActivarImpuestosPorDefectoCliente() {
		// When the preference is absent, IVA is checked for every client.
		boolean aplicarImpuestosTodosClientes = getSharedPreferences(
				"PreferenciasFactura", 0).getBoolean("impuestospordefecto",
				true);
		if (aplicarImpuestosTodosClientes) {
			cbIva.setChecked(true);
		} else {
			Cursor c;
			Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
			SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes.getAdapter();
			c = adapt.getCursor();
			if (c.moveToPosition(spinClientes.getSelectedItemPosition())) {
				if (abrirBaseDatos()) {
					Cursor c2 = mDbHelper.getmDb().rawQuery("SELECT AplicarRecargo,AplicarIva FROM Clientes WHERE IdCliente="+ c.getInt(0) + " AND Idusuario="+ GestionUsuarios.getIdUsuario(this), null);
					if (c2.moveToFirst()) {
						// A row whose AplicarRecargo is null leaves both boxes as they were.
						if(c2.getString(0) != null) {
							AplicarRecargo = c2.getInt(0) == 1;
							AplicarIva = c2.getInt(1) == 1;
							if (AplicarIva) {
								cbIva.setChecked(true);
							} else {
								cbIva.setChecked(false);
							}
							// Recargo is only applied together with IVA, so checking it forces IVA
							// on too.
							if (AplicarRecargo) {
								cbEquiv.setChecked(true);
								cbIva.setChecked(true);
							} else {
								cbEquiv.setChecked(false);
							}
						}
					}
					c2.close();
				}
			}
		}
	}

	public void ComprobarRetencionEspecial() {
		cbRetencionEspecial = (CheckBox) findViewById(R.id.checkBoxRetencionEspecial);
		CheckBox cbRet=(CheckBox)findViewById(R.id.checkBoxRetencion);
		if (mostrarRegimenEspecial1) {
			Cursor c;
			Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
			SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes.getAdapter();
			c = adapt.getCursor();
			if (c.moveToPosition(spinClientes.getSelectedItemPosition())) {
				if (abrirBaseDatos()) {
					Cursor c2 = mDbHelper.getmDb().rawQuery("SELECT RegimenEspecial1 FROM Clientes WHERE IdCliente="
											+ c.getInt(0)+ " AND Idusuario="+ GestionUsuarios.getIdUsuario(this), null);
					if (c2.moveToFirst()) {
						RegimenEspecial1_tablaClientes = c2.getInt(0) == 1 ? true: false;
						// Special retention is checked only when the client has RegimenEspecial1
						// and ordinary retention is already checked.
						if (RegimenEspecial1_tablaClientes && cbRet.isChecked()) {
							cbRetencionEspecial.setChecked(true);
						} else { 
							cbRetencionEspecial.setChecked(false); 
						}
					} 
					c2.close();
				}
			}
		} 
		else 
		{
			// When the special regime is not shown, the box is cleared as well as hidden, so a
			// stale check is not kept.
			cbRetencionEspecial.setChecked(false);
			cbRetencionEspecial.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when the path does not exist. A directory is removed only after every child was
	 * deleted.
	 */
	public boolean deleteWithChildren(String path) {
		File file = new File(path);
		boolean result = true;
		if (file.exists()) {
			if (file.isDirectory()) {
				result = deleteChildren(file);
				if (result) {
					result = file.delete();
				}
			} else {
				result = file.delete();
			}
		}
		return result;
	}

	private boolean deleteChildren(File dir) {
		File[] contents = dir.listFiles();
		boolean result = true;
		if (contents != null) {
			for (int x = 0; x < contents.length; x++) {
				File fil = contents[x];
				if (fil.isDirectory()) {
					// The recursive call sits before "&& result" so that children are still
					// deleted after an earlier failure; only the returned flag remembers the
					// failure.
					if (!(deleteChildren(fil) && result)) {
						result = false;
					}
				}
				// A subdirectory whose children could not all be removed is still tried, and that
				// failure clears result as well.
				if (fil.exists()) {
					if (!(fil.delete() && result)) {
						result = false;
					}
				}
			}
		}
		return result;
	}

	private void enviarImagenes(ArrayList<Uri> imageUris) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		shareIntent.setType("image/jpg");
		startActivity(Intent.createChooser(shareIntent, null));
	}

	private void enviarPdf(String ruta) {
		enviarFac(new File(ruta), true);
	}

	private void enviarFac(ArrayList<String> archs){
		enviarFac(null, archs, true);
	}

	private void enviarFac(File archivo, ArrayList<String> archs, boolean pdf) {
		// A null archivo selects the multi-attachment form, which takes its files from archs.
		boolean multiple = archivo == null;
		Intent emailIntent = new Intent(multiple ? android.content.Intent.ACTION_SEND_MULTIPLE : android.content.Intent.ACTION_SEND);
		String asunto = "AsuntoFactura";
		String mensaje = "MensFactura";
		String mensajegen = getString(R.string.txsubjectfacturagen);
		String mensajegen2 = getString(R.string.txbodyfac);
		if(tipoDocumento != 0){
			asunto = "AsuntoOrden";
			mensaje = "MensOrden";
			mensajegen = getString(R.string.txsubjectordengen);
			mensajegen2 = getString(R.string.txbodyord);
		}
		boolean plus = Tienda.personalizarEmailAdquirido(actividad);
		// Recipient and subject are filled only for PDFs. Images are sent with body text only.
		if (pdf) {
			String[] aEmailList = { ObtenerMailCliente() };
			String[] aEmailCCList = { "" };
			String[] aEmailBCCList = { "" };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					aEmailList);
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
			emailIntent
					.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, plus ? PersonalizacionTextos.getTextoEmail(actividad, asunto) : mensajegen);
		}
		CharSequence texto = plus ? PersonalizacionTextos.getTextoEmail(actividad, mensaje)
				:
				Html.fromHtml("<p><b>" + mensajegen2 + "</b></p>"
				+ "<p>"
				+ "</p>"
				+ "<br>"
				+ "</br>"
				+ "<br>"
				+ "</br>"
				+ "<br>"
				+ "</br>"
				+ "<br>"
				+ "</br>"
				+ "<br>"
				+ "</br>"
				+ "<br>"
				+ "</br>"
				+ "<br>"
				+ "</br>"
				+ "<small><p>"
				+ getString(R.string.txbodyB)
				+ "</p></small>");
		emailIntent.putExtra(Intent.EXTRA_TEXT, texto);
		if (!multiple) {
			if (archivo.exists()) {
				emailIntent
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(archivo));
				emailIntent.setType(pdf ? "application/pdf" : "image/png");
				startActivity(Intent.createChooser(emailIntent, ""));
			} else {
				Toast.makeText(this, getString(R.string.error_pdf),
						Toast.LENGTH_LONG).show();
			}
		} else {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// Paths whose files no longer exist are skipped; the error shows only when none are
			// left.
			for(String arch : archs){
				File fileIn = new File(arch);
				if(fileIn.exists()){
					uris.add(Uri.fromFile(fileIn));
				}
			}
			if(uris.size() > 0){
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				emailIntent.setType("text/plain");
				startActivity(Intent.createChooser(emailIntent, ""));
			}else{
				Toast.makeText(this, getString(R.string.error_pdf),
					Toast.LENGTH_LONG).show();
			}
		}
	}

	private void enviarFac(File archivo, boolean pdf) {
		enviarFac(archivo, null, pdf);
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(String.format(getString(R.string.alerta_cerrar_facturaonback),
						tipoDocumento == 1 ? getString(R.string.orden_de_compra) : getString(R.string.factura)));
		build.setPositiveButton(getString(R.string.si),	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				boolean ctrlInventario = getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE).getBoolean("controlInventario", false); 
				if (ctrlInventario) {
					// When the user confirms leaving, stock is put back. A new document reverses
					// each line's quantity; a modified one applies the deltas kept in
					// modificaciones instead.
					if (!modificar) {
						if (productos != null) {
							CajonProducto[] cajones = productos.getListaCajones();
							float cant;
							if (abrirBaseDatos()) {
								for (int i = 0; i < cajones.length; i++) {
									cant = cajones[i].getCantidad();
									// Type 1 documents move stock the opposite way, so their
									// quantities are negated; a line of 3 units adds 3 to
									// Inventario, or subtracts 3 when tipoDocumento is 1.
									if(tipoDocumento == 1) cant = cant * -1;
									mDbHelper.getmDb().execSQL(
											"UPDATE Articulos SET Inventario = Inventario + "+ cant +" WHERE Id="+ cajones[i].getCodigo());
								}
							}
						}
					} else {
						// Each Item holds an article id and the amount to add to its Inventario,
						// already signed.
						if(modificaciones != null){
							int id;
							float cant;
							if (abrirBaseDatos()) {
								for (int i = 0; i < modificaciones.size(); i++) {
									id = modificaciones.get(i).getId();
									cant = modificaciones.get(i).getValor();
									mDbHelper.getmDb().execSQL("UPDATE Articulos SET Inventario = Inventario + "+ cant +" WHERE Id="+ id);
								}
							}
						}
					}
				}

				// This runs whether or not inventory control is on, and before finish() so it
				// happens while the activity is still alive.
				actualizarEnviada();
				finish();
			}
		});
		build.setNegativeButton(getString(R.string.no),	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		build.create().show();
	}

	private void preguntasalir(String mensaje) {
		try {
			CajonProducto[] cajn = null;
			ListaExpandible lvparticulos = (ListaExpandible) findViewById(R.id.listaProductos);

			cajn = ((AdaptadorCajon) lvparticulos.getAdapter()).getListaCajones();

			if (cajn != null) {
				if (cajn.length != 0) {
					// A single line with code 0 and NumAux 0 is the empty placeholder row, so it
					// counts as having no items.
					if (cajn[0].getCodigo() == 0 && cajn[0].getNumAux() == 0) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.no_hay_articulos),
								Toast.LENGTH_SHORT).show();
					} else {
						// actualizar is cleared inside the callback, after the PDF or the
						// modification finishes. A new document is stored only after its PDF
						// exists.
						if (actualizar) {
							Runnable run = new Runnable() {
								public void run() {
									actualizar = false;
									if (!modificar) {
										almacenarFactura(null);
									}
								}
							};
							if (modificar) {
								modificarFactura(run);
							} else {
								generarPdf(run);
							}
						} else {
							preguntasalirproceso(mensaje);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_hay_articulos),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.no_hay_articulos),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_hay_articulos),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void salirProceso() {
		Runnable run = new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!modificar) {
					// For a new document, finish() waits until almacenarFactura calls back, so the
					// activity stays open while it is being stored.
					almacenarFactura(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				} else {
					finish();
				}
			}
		};
		if (modificar) {
			modificarFactura(run);
		} else {
			generarPdf(run);
		}
	}

}
