package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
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

public class AltaFacturas extends Activity {

    Activity actividad;
    private CheckBox cbEquiv;
    private CheckBox cbIva;
    private CheckBox cbRetencionEspecial;
    private Dialog dialog;
	public DbAdapter mDbHelper;
    private boolean mostrarRegimenEspecial1;
	private int nroFactura = 0;
	private int nroPresupuesto = 0;
	private int IDFactura =0;
	private AdaptadorCajon productos=null;
    private boolean RegimenEspecial1_tablaClientes = false;
    private boolean modificar=false;
    private ArrayList<Item> modificaciones = null;
    private GestorPdf pdf = null;
    private boolean actualizar = false;
	private int tipoDocumento; // 0- factura, 1- orden compra
	private boolean AplicarRecargo;
	private boolean AplicarIva;
    
    private void elegirFormatoEnvio(final String ruta){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(R.string.enviar_como);
    	CharSequence[] items = { getString(R.string.pdf), getString(R.string.imagen) };
    	// The option order must match the switch cases: 0 is PDF, 1 is image, and 2 is PDF plus
    	// import file. Only purchase orders (tipoDocumento 1) get the third option.
    	if (tipoDocumento == 1){
    		items = new CharSequence[]{getString(R.string.pdf), getString(R.string.imagen), getString(R.string.pdf_y_archivo)};
    	}
    	dialog.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					enviarPdf(ruta);
					break;

				case 2:
					enviarPdfImport(ruta);
					break;
					
				// Sending as images needs confirmation first, because the PDF has to be uploaded
				// for conversion.
				case 1:
					AlertDialog.Builder dial = new AlertDialog.Builder(AltaFacturas.this);
					dial.setMessage(getString(R.string.conf_convertir_pdf));
					dial.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							convertirPdf(ruta);
						}
					});
					dial.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dial.create().show();
					break;

				default:
					break;
				}
			}
		});
    	dialog.create().show();
    }
    
    /**
     * A null path from crearArchivoOrdenCompra means the import file could not be created. Nothing
     * is sent in that case.
     */
    private void enviarPdfImport(String rutaPdf){
    	String rutaFile = Utiles.crearArchivoOrdenCompra(IDFactura, mDbHelper, rutaPdf);
    	if (rutaFile != null){
    		ArrayList<String> archs = new ArrayList<String>();
    		archs.add(rutaPdf);
			archs.add(rutaFile);
			enviarFac(archs);
    	} else {
    		Toast.makeText(this, getString(R.string.error_generando_arch_import), Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void convertirPdf(String ruta){
		final File arch = new File(ruta);
		final ProgressDialog pDialog = ProgressDialog.show(this, null,
				getString(R.string.subiendo_pdf), true);
		// The upload runs off the UI thread, and its result is handled back on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpFileUpload ho = new HttpFileUpload("pdf", "pdf", getCantPaginas());
				final String resp = ho.Send_Now(arch);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// An exception from dismiss is ignored, so the result is still handled.
						if (pDialog.isShowing()) {
							try {
								pDialog.dismiss();
							} catch (Exception e) {
							}
						}
						// A null or empty answer means the conversion failed.
						if (resp != null && resp.length() > 0) {
							// Descargo las imagenes convertidas
							 descargarImagenFac(resp, arch.getName());
						} else {
							Toast.makeText(
									AltaFacturas.this,
									getString(R.string.error_conversion),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();

	}
    
    private void descargarImagenFac(final String resp, final String fileName){
    	// The server answers with the image URLs joined by ";". Each one is saved as "<pdf
    	// name>-<i>.jpg", for example "F12.pdf-0.jpg" and "F12.pdf-1.jpg". Here i is the position
    	// in the answer, so a failed download leaves a gap in the numbering.
    	final String[] files = resp.split(";");
		final ProgressDialog pDialog = ProgressDialog.show(this, null,
				files.length > 1 ? getString(R.string.descargando_imagenes)
						: getString(R.string.descargando_imagen));
		new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<Uri> imagenes = new ArrayList<Uri>();
				for (int i = 0; i < files.length; i++) {
					String url = files[i].replaceAll(" ", "%20");
					File arch =  GestorServidor.downloadFile(
							url,
							Utiles.getRutaArchivosRutaPrin(AltaFacturas.this,
									GestionUsuarios.getIdUsuario(AltaFacturas.this),
									"img", mDbHelper).getPath(), fileName
									+ "-" + i + ".jpg");
					if (arch != null) {
						Uri path = FileProvider.getUriForFile(actividad, "com.welrorix.facturacion.provider", arch);
						imagenes.add(path);
					}

					// The temporary copy on the server is released for every URL, whether or not
					// its download succeeded.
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
						// The error shows only when no image arrived at all. With a partial
						// result, the images that did arrive are shared.
						if (imagenes.size() == 0) {
							Toast.makeText(
									AltaFacturas.this,
									getString(R.string.error_descarga_img),
									Toast.LENGTH_LONG).show();
						} else {
							// Envio las imagenes.
							enviarImagenes(imagenes);
						}
					}
				});
			}
		}).start();
    }
    
    /**
     * rutas[0] is the base folder, rutas[1] the invoice PDF, and rutas[2] onward the partial
     * payments. Payments are copied with i - 1 as their number, so rutas[2] becomes "Pago Parcial
     * 1.pdf" and rutas[3] becomes "Pago Parcial 2.pdf". At least two entries are required.
     */
    private void enviarTodosPdf(String[] rutas){
    	File dir = new File(rutas[0], "temp/");
		dir.mkdir();
		Utiles.copyFile(new File(rutas[1]), new File(dir, "/Factura.pdf"));
		for (int i=2; i < rutas.length; i++){
			Utiles.copyFile(new File(rutas[i]), new File(dir, "/Pago Parcial "+(i-1)+".pdf"));
		}
		
	    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    
	    // The client's address is the only recipient and may be "". CC and BCC each hold a single
	    // empty entry.
	    String aEmailList[] = { ObtenerMailCliente() };
	    String aEmailCCList[] = { "" };
	    String aEmailBCCList[] = { "" };
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
	    emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
	    emailIntent.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);

	    String tituloValor = "AsuntoFactura";
	    String titulo = getString(R.string.txsubjecttotalfac);
	    String mensValor = "MensFactura";
	    String mens = getString(R.string.txbodyfac);
	    if (tipoDocumento!= 0) {
	    	tituloValor = "AsuntoOrden";
		    titulo = getString(R.string.txsubjecttotalord);
		    mensValor = "MensOrden";
		    mens = getString(R.string.txbodyord);
	    }
	    
	    // When personalised emails have been purchased, the user's own subject and body replace
	    // the default strings.
	    boolean plus = Tienda.personalizarEmailAdquirido(actividad);
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, plus ? PersonalizacionTextos.getTextoEmail(actividad, tituloValor) : titulo);
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, plus ? PersonalizacionTextos.getTextoEmail(actividad, mensValor) : mens);
    
	    String ficheroZipeado = "";
	    if (((RadioButton)findViewById(R.id.radioFactura)).isChecked()){
	    	ficheroZipeado = rutas[0]+"/Factura " + nroPresupuesto + ".zip";
	    } else {
	    	ficheroZipeado = rutas[0]+"/Factura " + nroFactura + ".zip";
	    }
	       
	    // The zip is written in rutas[0], outside temp/, so deleting temp/ afterwards does not
	    // remove the attachment.
	    NZipCompresser compresser = new NZipCompresser(dir, ficheroZipeado);
		try {
			compresser.compress();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		String uri = "//"+ficheroZipeado;

		// los receptores necesitan permiso de lectura sobre la uri del FileProvider
		File file = new File(uri);
		Uri path = FileProvider.getUriForFile(actividad, "com.welrorix.facturacion.provider", file);
		emailIntent.putExtra(Intent.EXTRA_STREAM, path);
		emailIntent.setType("application/zip");
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(emailIntent, ""));
		
		// temp/ is removed as soon as the chooser is launched. Only the copies inside it are lost.
		deleteWithChildren(dir.getAbsolutePath());
    }
    
    // obtiene el mail ingresado en el campo de la tabla cliente
    private String ObtenerMailCliente(){
    	// Returns "" in four cases: no client row is selected, the database cannot be opened, the
    	// client row is missing, or its MailCli is null.
    	String mail="";
    	Spinner spinClientes = (Spinner)findViewById(R.id.spinnerCliente);
		SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes.getAdapter();
		Cursor c = adapt.getCursor();
		
		// Column 0 of the spinner cursor is the client id. The lookup is also restricted to the
		// current user.
		if (c.moveToPosition(spinClientes.getSelectedItemPosition())){ 
			if (abrirBaseDatos()) {
				
				// Obtengo los datos de MailCli en tabla Clientes
				String sql = "SELECT MailCli FROM Clientes WHERE IdCliente="+c.getInt(0)+" AND Idusuario="+ GestionUsuarios.getIdUsuario(this);
				Cursor c2 = mDbHelper.getmDb().rawQuery(sql, null);

				if(c2.moveToFirst()){
					if (c2.getString(0) != null)
						mail = c2.getString(0);
				}
				
				c2.close();
			}
		}
		
		return mail;
    }
    
    private void ActivarImpuestosPorDefectoCliente(){
    	boolean aplicarImpuestosTodosClientes=getSharedPreferences("PreferenciasFactura",0).getBoolean("impuestospordefecto", true);
    	// The preference defaults to true. In that case only IVA is forced on, and the surcharge
    	// checkbox keeps whatever state it had.
    	if (aplicarImpuestosTodosClientes){
    		cbIva.setChecked(true);
    	}
    	else {
	    	Spinner spinClientes = (Spinner)findViewById(R.id.spinnerCliente);
			SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes.getAdapter();
			Cursor c = adapt.getCursor();
			
			if (c.moveToPosition(spinClientes.getSelectedItemPosition())){ 
				if (abrirBaseDatos()) {
					
					// Obtengo los datos de Aplicar Recargo en tabla Clientes
					String sql = "SELECT AplicarRecargo,AplicarIva FROM Clientes WHERE IdCliente="+c.getInt(0)+" AND Idusuario="+ GestionUsuarios.getIdUsuario(this);
					Cursor c2 = mDbHelper.getmDb().rawQuery(sql, null);
	
					if(c2.moveToFirst()){
						// When the AplicarRecargo column is null, neither flag is read and both
						// checkboxes keep their previous state.
						if (c2.getString(0) != null){
							AplicarRecargo = c2.getInt(0)==1?true:false;
							AplicarIva = c2.getInt(1)==1?true:false;
							
							if (AplicarIva){
								cbIva.setChecked(true);
							}	
							else
								cbIva.setChecked(false);
							
							// Surcharge is checked after IVA, so a client with surcharge but no
							// IVA still ends up with IVA checked.
							if (AplicarRecargo){
								cbEquiv.setChecked(true);
								// si aplica recargo automaticamente se aplica IVA
								cbIva.setChecked(true);
							}	
							else
								cbEquiv.setChecked(false);
							
						}
					}
					
					c2.close();
				}
			}
    	}
    }
    
    /**
     * The special retention is checked only when the client has RegimenEspecial1 = 1 and the
     * normal retention box is already checked. With mostrarRegimenEspecial1 off, it is unchecked
     * and hidden.
     */
    public void ComprobarRetencionEspecial(){
    	cbRetencionEspecial = (CheckBox)findViewById(R.id.checkBoxRetencionEspecial);
    	final CheckBox cbRet = (CheckBox)findViewById(R.id.checkBoxRetencion);
    	if (mostrarRegimenEspecial1){
    		Spinner spinClientes = (Spinner)findViewById(R.id.spinnerCliente);
    		SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes.getAdapter();
    		Cursor c = adapt.getCursor();
    		
    		if (c.moveToPosition(spinClientes.getSelectedItemPosition())){ 
    			if (abrirBaseDatos()) {
    				
    				// Obtengo los datos de RegimenEspecial1 en tabla Clientes
    				String sql = "SELECT RegimenEspecial1 FROM Clientes WHERE IdCliente="+c.getInt(0)+" AND Idusuario="+ GestionUsuarios.getIdUsuario(this);
    				Cursor c2 = mDbHelper.getmDb().rawQuery(sql, null);
    				if(c2.moveToFirst()){
    					RegimenEspecial1_tablaClientes = c2.getInt(0)==1?true:false;
    					if (RegimenEspecial1_tablaClientes && cbRet.isChecked())
    						cbRetencionEspecial.setChecked(true);
    					else
    						cbRetencionEspecial.setChecked(false);
    				}	
    				c2.close();
    			}
    		}
    	} else {
    		cbRetencionEspecial.setChecked(false);
			cbRetencionEspecial.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Returns true when the path does not exist. Returns false if any file or folder could not be
     * removed, though deletion continues past failures.
     */
    public boolean deleteWithChildren(String path) {
        boolean result = true;
        File file = new File(path);
 
        if (file.exists()) {
            if (!file.isDirectory()) {
                result = file.delete();
            } else {
                if (!deleteChildren(file) || !file.delete()) {
                    result = false;
                }
            }
        }
 
        return result;
    }
 
    private boolean deleteChildren(File dir) {
        boolean result = true;
        File[] children = dir.listFiles();
 
        // A null listing is treated as having no children.
        for (int i = 0; (children != null) && (i < children.length); i++) {
            File child = children[i];
 
            if (child.isDirectory()) {
                if (!deleteChildren(child)) {
                    result = false;
                }
            }
 
            if (child.exists()) {
                if (!child.delete()) {
                    result = false;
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
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, null));
	}
	
	private void enviarPdf(String ruta){
		File pdf = new File(ruta);
		enviarFac(pdf, true);
	}
    
    private void enviarFac(ArrayList<String> archs){
    	enviarFac(null, archs, true);
    }
    
    /**
     * A null archivo selects multiple-attachment mode, which uses archs; otherwise archs is
     * ignored. The pdf flag decides whether the recipient and subject are filled in, and the MIME
     * type of a single file.
     */
    private void enviarFac(File archivo, ArrayList<String> archs, boolean pdf){
    	boolean multiple = archivo == null;
    	
    	Intent emailIntent = null;
		emailIntent = new Intent(multiple?Intent.ACTION_SEND_MULTIPLE:Intent.ACTION_SEND);
		
	    boolean plus = Tienda.personalizarEmailAdquirido(actividad);
		String tituloValor = "AsuntoFactura";
		String mensValor = "MensFactura";
		String titulo = getString(R.string.txsubjectfacturagen);
		String mensajegen = getString(R.string.txbodyfac);
	    if (tipoDocumento!= 0) {
	    	tituloValor = "AsuntoOrden";
		    mensValor = "MensOrden";
		    titulo = getString(R.string.txsubjectordengen);
		    mensajegen = getString(R.string.txbodyord);
	    }

	    if (pdf){
		    String aEmailList[] = { ObtenerMailCliente() };
		    String aEmailCCList[] = { "" };
		    String aEmailBCCList[] = { "" };
		    
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		    emailIntent.putExtra(android.content.Intent.EXTRA_CC, aEmailCCList);
		    emailIntent.putExtra(android.content.Intent.EXTRA_BCC, aEmailBCCList);
		    
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, plus ? PersonalizacionTextos.getTextoEmail(actividad, tituloValor) : titulo);
	    }
		// Without personalisation, the body is the bold document heading followed by blank lines
		// and the small footer text.
		String header="<p><b>"+mensajegen+"</b></p>";
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, plus ? (CharSequence) PersonalizacionTextos.getTextoEmail(actividad, mensValor) : (CharSequence) Html.fromHtml(header+"<p></p><br></br><br></br><br></br><br></br><br></br><br></br><br></br><small><p>"+getString(R.string.txbodyB)+"</p></small>"));
	    
	    if (!multiple){
			if (archivo.exists()){ 
			    Uri path = FileProvider.getUriForFile(actividad, "com.welrorix.facturacion.provider", archivo);
				emailIntent.putExtra(Intent.EXTRA_STREAM, path);
				emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    emailIntent.setType(pdf?"application/pdf":"image/png");
			    
			    startActivity(Intent.createChooser(emailIntent, ""));
			}
			else {
				Toast.makeText(this, getString(R.string.error_pdf), Toast.LENGTH_LONG).show();
			}
		    
	    } else {
	    	// Paths that no longer exist are skipped. The error appears only when none remain.
	    	ArrayList<Uri> uris = new ArrayList<Uri>();
	    	for (String arch : archs){
	    		File fileIn = new File(arch);
	    		if (fileIn.exists()){
	    			uris.add(FileProvider.getUriForFile(actividad, "com.welrorix.facturacion.provider", fileIn));
	    		}
	    	}
	    	if (uris.size() > 0){
		    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		    	// The PDF and the import file are sent together under one generic type.
		    	emailIntent.setType("text/plain");
		    	emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	startActivity(Intent.createChooser(emailIntent, ""));
	    	} else {
	    		Toast.makeText(this, getString(R.string.error_pdf), Toast.LENGTH_LONG).show();
	    	}
	    }
    }
    
    private void enviarFac(File archivo, boolean pdf){
    	enviarFac(archivo, null, pdf);
    }

    @Override
    public void onBackPressed() {
    	AlertDialog.Builder build = new AlertDialog.Builder(this);
    	build.setMessage(String.format(getString(R.string.alerta_cerrar_facturaonback),
    			tipoDocumento == 1 ? getString(R.string.orden_de_compra) : getString(R.string.factura)));
    	build.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// This preference defaults to false. Without it, closing the document touches no
				// stock.
				if (getSharedPreferences("PreferenciasFactura",0).getBoolean("controlInventario", false)){
					if (!modificar){
						// documento nuevo: devuelvo al inventario lo cargado
						if (productos!=null){
							// Each box's quantity is added back to Articulos.Inventario. If the
							// database cannot be opened, no stock is restored and the activity
							// still closes.
							CajonProducto[] cajones = productos.getListaCajones();
							if (abrirBaseDatos()){
								for (int i=0; i< cajones.length; i++){
									float cant = cajones[i].getCantidad();
									if (tipoDocumento == 1){
										// orden de compra: el signo es inverso
										cant = cant * (-1);
									}
									mDbHelper.getmDb().execSQL("UPDATE Articulos SET Inventario = Inventario + "+cant+" WHERE Id="+cajones[i].getCodigo());
								}
							}
						}
					} else if (modificaciones!=null && abrirBaseDatos()){
						// documento editado: deshago las modificaciones
						for (int i=0; i<modificaciones.size(); i++){
							// Each recorded modification is undone by adding its stored value, so
							// that value has to carry the sign that reverses the original change.
							int id = modificaciones.get(i).getId();
							float cant = modificaciones.get(i).getValor();
							mDbHelper.getmDb().execSQL("UPDATE Articulos SET Inventario = Inventario + "+cant+" WHERE Id="+id);
						}
					}
				}
				actualizarEnviada();
				AltaFacturas.this.finish();
			}
		});
    	build.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	build.create().show();
    }

    private void preguntasalir(String mensaje){
    	try {
    		CajonProducto[] cajones = ((AdaptadorCajon)((ListaExpandible)findViewById(R.id.listaProductos)).getAdapter()).getListaCajones();
    		if (cajones != null){
    			if (cajones.length != 0){
    				// A first box with code 0 and aux number 0 is the empty placeholder row, so
    				// the document counts as having no items.
    				if (cajones[0].getCodigo() == 0 && cajones[0].getNumAux() == 0){
    					Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
    				} else if (actualizar){
    					// The callback clears actualizar once the save or PDF step runs it. Only
    					// new documents are stored here; for an edited document it just clears the
    					// flag.
    					Runnable run = new Runnable() {

							@Override
							public void run() {
								actualizar = false;
								if (!modificar){
									almacenarFactura(null);
								}
							}
						};
    					if (modificar){
    						modificarFactura(run);
    					} else {
    						generarPdf(run);
    					}
    				} else {
    					preguntasalirproceso(mensaje);
    				}
    			} else {
    				Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
    			}
    		} else {
    			Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
    		}
    	} catch (Exception e1) {
    		// Any exception while reading the list, such as a different adapter type, is reported
    		// as "no items" too.
    		Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
    	}
    }
}
