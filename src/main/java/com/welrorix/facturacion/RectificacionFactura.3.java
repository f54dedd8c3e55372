package com.welrorix.facturacion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.Strings;
import com.welrorix.facturacion.utiles.ToastSender;
import com.welrorix.facturacion.utiles.Utiles;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating or editing an invoice, order or delivery note, with imports from other
 * documents, a purchase-order mode and partial payments. Document type 0 is the only one that
 * offers the file import, and type 1 switches to the order wording.
 */
public class RectificacionFactura extends Activity{

	public DbAdapter mDbHelper;
	Activity actividad;
	private AdaptadorCajon productos = null;
	private float subtotal=0;
	private ToggleButton pagadototal; 
	private CheckBox mcbPagada = null;
	private boolean modificar=false;
	private boolean cargando=false;
	private ArrayList<Item> modificaciones=null;
	private int tipoDocumento;
	private boolean mostrarPrecio;
	private boolean NoVariarInventarioImport;
	private void activarPagos() {
		((ToggleButton)findViewById(R.id.imagenPago)).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
		findViewById(R.id.listaPagosParciales).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutAgregarPago).setVisibility(View.VISIBLE);
		mcbPagada.setEnabled(true);
		pagadototal.setEnabled(true);
		// Totals are recomputed each time payments are shown, because lines may have changed while
		// they were hidden.
		actualizarTotalesPagos();
		// poner los totales
	}
	/**
	 * The checkboxes are unchecked before they are disabled, so a document without payments cannot
	 * stay marked as paid.
	 */
	private void desactivarPagos() {
			mcbPagada.setEnabled(false);
			mcbPagada.setChecked(false);
			pagadototal.setChecked(false);
			pagadototal.setEnabled(false);
			((ToggleButton)findViewById(R.id.imagenPago)).setVisibility(View.GONE);
			findViewById(R.id.layoutTotalesPagos).setVisibility(View.GONE);
			findViewById(R.id.listaPagosParciales).setVisibility(View.GONE);
			findViewById(R.id.layoutAgregarPago).setVisibility(View.GONE);
	}
	private void configurarImportFacturas() {
		// Con tipo de documento 1 cambiar icono
		if(tipoDocumento==1)
			((ImageView)findViewById(R.id.btImportarFac)).setImageResource(R.drawable.importarord);

		findViewById(R.id.icHelpImportFac).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DialogoResultado(actividad).mostrarResultado(getString(R.string.help_importar_fac_orden,Strings.getFacturasOrdenes(actividad,tipoDocumento),
						Strings.getFacturaOrden(actividad,tipoDocumento))).show();
			}
		});
		// Click en el boton de importar facturas
		findViewById(R.id.btImportarFac).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utiles.dialogoSelectFacturas(actividad,0,mDbHelper, 0, null,tipoDocumento,new Utiles.FacturasSelectedListener() {					
					@Override
					public void onFacturasSelected(int[] ids, boolean soloProds,boolean NoVariarInventario) {
						// Stored before importing so the import can read it.
						NoVariarInventarioImport=NoVariarInventario;
						if(ids.length>0)
							importarFacturas(ids,soloProds);
						else
							new ToastSender(actividad, getString(R.string.no_facturas_selec,Strings.getFacturasOrdenes(actividad,tipoDocumento)), false).sendToast();
					}
				});			
			}			
		});
		// Click en el boton de importar albaranes
		if(tipoDocumento!=1)
			findViewById(R.id.btImportarAlbaran).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Delivery notes are listed with type 4 and filtered by the client currently
					// selected.
					Utiles.dialogoSelectFacturas(actividad, getIdClienteSeleccionado(), mDbHelper, 
							0, null,4, new Utiles.FacturasSelectedListener() {
						public void onFacturasSelected(int[] ids, boolean productos,boolean inventario) {
							if(ids.length>0)
								importarAlbaranes(ids);
						}
					});				
				}			
			});
		else
			findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);

		// Si me envian por el intent id de una factura para importarla
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			// A missing or zero idImport means nothing is imported.
			int id=extras.getInt("idImport", 0);
			if(id>0){
				importarFacturas(new int[]{id},false);
			}
		}
	}

	/**
	 * Every selected document becomes one line per non-zero tax base, with quantity 1 and the base
	 * as price. A document with base1 = 100 and base3 = 50 gives two lines. Base 0 gets no tax or
	 * surcharge set. Unlike the other loaders, this one does not reset subtotal.
	 */
	private void importarAlbaranes(final int[] ids) {
		// Not cancelable, so the user cannot act until the worker thread posts back.
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null,getString(R.string.espere), true, false);
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<ProductoPorFactura> prods=new ArrayList<ProductoPorFactura>();
				String albaran = PersonalizacionTextos.getAlbaran(actividad);
				for(int i=0;i<ids.length;i++) {
					Factura fac = mDbHelper.getFactura(ids[i]);
					// Crear una linea de albaran por cada tipo de IVA en la factura
					float total = fac.getBaseImp0();
					if(total!=0)
					{
						ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
						prods.add(alb);
					}
					total = fac.getBaseImp1();
					if(total!=0)
					{
						ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
						alb.setImpuesto(fac.getPorciva1());
						alb.setEquivalencia(fac.getPorcRecargo1());
						alb.setImporteIvaAlbaran(fac.getIvaTot1());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot1());
						prods.add(alb);
					}
					total = fac.getBaseImp2();
					if(total!=0)
					{
						ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
						alb.setImpuesto(fac.getPorciva2());
						alb.setEquivalencia(fac.getPorcRecargo2());
						alb.setImporteIvaAlbaran(fac.getIvaTot2());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot2());
						prods.add(alb);
					}
					total = fac.getBaseImp3();
					if(total!=0)
					{
						ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
						alb.setImpuesto(fac.getPorciva3());
						alb.setEquivalencia(fac.getPorcRecargo3());
						alb.setImporteIvaAlbaran(fac.getIvaTot3());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot3());
						prods.add(alb);
					}
				}
				// Views and the adapter are only touched on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						pDialog.dismiss();
						bloquearFuncionesAlbaran(-1);
						cargarProductos(prods);
					}
				});						
			}
		}).start();
	}

	/**
	 * Same line building as importarAlbaranes, but for a single id, run on the calling thread.
	 */
	private void CargarAlbaranes(int id) {
		final ArrayList<ProductoPorFactura> prods=new ArrayList<ProductoPorFactura>();
		String albaran = PersonalizacionTextos.getAlbaran(actividad);
		Factura fac = mDbHelper.getFactura(id);
		// Crear una linea de albaran por cada tipo de IVA en la factura
		float total = fac.getBaseImp0();
		if(total!=0)
		{
			ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
			prods.add(alb);
		}
		total = fac.getBaseImp1();
		if(total!=0)
		{
			ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
			alb.setImpuesto(fac.getPorciva1());
			alb.setEquivalencia(fac.getPorcRecargo1());
			alb.setImporteIvaAlbaran(fac.getIvaTot1());
			alb.setImporteRecargoAlbaran(fac.getRecargoTot1());
			prods.add(alb);
		}
		total = fac.getBaseImp2();
		if(total!=0)
		{
			ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
			alb.setImpuesto(fac.getPorciva2());
			alb.setEquivalencia(fac.getPorcRecargo2());
			alb.setImporteIvaAlbaran(fac.getIvaTot2());
			alb.setImporteRecargoAlbaran(fac.getRecargoTot2());
			prods.add(alb);
		}
		total = fac.getBaseImp3();
		if(total!=0)
		{
			ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
			alb.setImpuesto(fac.getPorciva3());
			alb.setEquivalencia(fac.getPorcRecargo3());
			alb.setImporteIvaAlbaran(fac.getIvaTot3());
			alb.setImporteRecargoAlbaran(fac.getRecargoTot3());
			prods.add(alb);
		}
		bloquearFuncionesAlbaran(-1);
		// subtotal is cleared first so the totals are rebuilt only from these lines.
		subtotal=0;
		cargarProductos(prods);
	}

	/**
	 * Background-thread version of CargarAlbaranes.
	 */
	private void CargarAlbaranesANT(final int id) {
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null,getString(R.string.espere), true, false);
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<ProductoPorFactura> prods=new ArrayList<ProductoPorFactura>();
				String albaran = PersonalizacionTextos.getAlbaran(actividad);
				Factura fac = mDbHelper.getFactura(id);
				// Crear una linea de albaran por cada tipo de IVA en la factura
				float total = fac.getBaseImp0();
				if(total!=0) {

					ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
					prods.add(alb);
				}
				total = fac.getBaseImp1();
				if(total!=0) {

					ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
					alb.setImpuesto(fac.getPorciva1());
					alb.setEquivalencia(fac.getPorcRecargo1());
					alb.setImporteIvaAlbaran(fac.getIvaTot1());
					alb.setImporteRecargoAlbaran(fac.getRecargoTot1());
					prods.add(alb);
				}
				total = fac.getBaseImp2();
				if(total!=0) {

					ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
					alb.setImpuesto(fac.getPorciva2());
					alb.setEquivalencia(fac.getPorcRecargo2());
					alb.setImporteIvaAlbaran(fac.getIvaTot2());
					alb.setImporteRecargoAlbaran(fac.getRecargoTot2());
					prods.add(alb);
				}
				total = fac.getBaseImp3();
				if(total!=0) {

					ProductoPorFactura alb = new ProductoPorFactura(0,fac.getId(),albaran + " " + fac.getNumFac(),total,1,fac.getCosto());
					alb.setImpuesto(fac.getPorciva3());
					alb.setEquivalencia(fac.getPorcRecargo3());
					alb.setImporteIvaAlbaran(fac.getIvaTot3());
					alb.setImporteRecargoAlbaran(fac.getRecargoTot3());
					prods.add(alb);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						pDialog.dismiss();
						bloquearFuncionesAlbaran(-1);
						subtotal=0;
						cargarProductos(prods);
					}
				});						
			}
		}).start();
	}

	/**
	 * -1 means a delivery note was imported. That disables the document type radios and uses the
	 * default message. Any other value is a string resource taking one argument, the delivery note
	 * label.
	 */
	private void bloquearFuncionesAlbaran(int mensResId) {
		if(mensResId==-1) {
			findViewById(R.id.radioAlbaran).setEnabled(false);
			findViewById(R.id.radioPresupuesto).setEnabled(false);
		}
		// Mostrar todo el formulario
		if(findViewById(R.id.spinnerCliente).getVisibility()==View.GONE)
			findViewById(R.id.botonBuscarCliente).performClick();

		findViewById(R.id.spinnerCliente).setEnabled(false);
		((TextView)findViewById(R.id.txMensCliente)).setText(getString((mensResId==-1?R.string.cli_bloqueado_albaran:mensResId),PersonalizacionTextos.getAlbaran(actividad)));
		findViewById(R.id.txMensCliente).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Callers pass at least one id: the dialog path checks the length and the intent path passes
	 * exactly one.
	 */
	private void importarFacturas(final int[] ids,boolean soloProds) {
		// Si es importacion de una factura entera
		if(!soloProds){
			Factura fac = mDbHelper.getDatosFacturaOrden(ids[0]);
			cargarDatosFactura(fac);
		}
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null,getString(R.string.espere), true, false);
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<ProductoPorFactura> prods=new ArrayList<ProductoPorFactura>();
				for(int i=0;i<ids.length;i++)
					prods.addAll(mDbHelper.getProductosDeFactura(ids[i],false));
				runOnUiThread(new Runnable() {
					public void run() {
						pDialog.dismiss();
						cargarProductos(prods);
					}
				});
			}
		}).start();
	}

	private void cargarDatosFactura(Factura fac) {
		// The client is only replaced when the spinner is still enabled. Once a delivery note
		// import has locked it, importing a whole invoice keeps the locked client.
		if(findViewById(R.id.spinnerCliente).isEnabled())
			seleccionarCliente(fac.getIdCli());
		((TextView)findViewById(R.id.editDescripcion)).setText(fac.getDescripcion());
		((CheckBox)findViewById(R.id.checkBoxRetencion)).setChecked(fac.getRetencion()>0);
		((SeekBar)findViewById(R.id.seekDescFac)).setProgress((int) fac.getDescuento());
		// The year gets 1900 added to getYear(), while the month from getMonth() is passed on
		// unchanged.
		actualizarFechaEmision(fac.getFechaEmision().getYear()+1900, fac.getFechaEmision().getMonth(), fac.getFechaEmision().getDate());
		actualizarFechaVencimiento(fac.getFechaVencim().getYear() + 1900, fac.getFechaVencim().getMonth(), fac.getFechaVencim().getDate());
	}
	
	private void configurarImport() {
		// Sin productos o con otro tipo de documento ocultar importar
		if(tipoDocumento!=0 || ((Spinner)findViewById(R.id.spinnerProducto)).getCount()<=0)
			findViewById(R.id.layImportArts).setVisibility(View.GONE);
		else{
			findViewById(R.id.btImportarListado).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The result arrives with request code 25.
					startActivityForResult(new Intent(actividad, ImportarOrdenCompra.class),25);
				}
			});
			// Explicacion del import
			findViewById(R.id.btHelpImport).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new DialogoResultado(actividad).mostrarResultado(
							getString(R.string.help_boton_importar_desde_archivo)).show();
				}
			});
		}
		// Si me envian por el intent articulos y cliente importados
		Bundle extras = getIntent().getExtras();
		if(extras!=null && extras.containsKey("Articulos")){
			String arts=extras.getString("Articulos");
			try {
				// Both extras are parsed together. If either is bad JSON, nothing is imported and
				// the error is only logged.
				cargarDatosImportados(new JSONArray(arts),new JSONObject(extras.getString("Cliente")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    /**
     *  Si es una orden de compra modificar textos y poner los checkbox
     */
	private void cargarInterfazOrdenCompra() {
		((TextView)findViewById(R.id.txCliente)).setText(getString(R.string.proveedor));
		((TextView)findViewById(R.id.txDatosFac)).setText(getString(R.string.datos_orden));
		((TextView)findViewById(R.id.txDescFac)).setText(getString(R.string.descuento_orden));
		((TextView)findViewById(R.id.txSituacionFactura)).setText(getString(R.string.situacion_orden));
		findViewById(R.id.layTipoDoc).setVisibility(View.GONE);
		findViewById(R.id.cbSinPrecio).setVisibility(View.VISIBLE);
    	findViewById(R.id.layProdsRecibidos).setVisibility(View.VISIBLE);
		findViewById(R.id.estadoorden).setVisibility(View.VISIBLE);
		((CheckBox)findViewById(R.id.cbSinPrecio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The checkbox reads "without price", so its state is inverted.
				mostrarPrecio=!isChecked;
				if(mostrarPrecio) mostrarPrecios();
				else ocultarPrecios();
				
			};
		});
		((CheckBox)findViewById(R.id.cbProdsRecibidos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Changes made while cargando is set are ignored, so filling the form does not
				// touch stock. Stock only moves when controlInventario is on: checked adds every
				// line's quantity and unchecked removes it.
				if(!cargando)
					if(getSharedPreferences("PreferenciasOrdenCompra", 0).getBoolean("controlInventario", false)){
						if(isChecked) modifInventarioTodosProdsOrden(true);
						else modifInventarioTodosProdsOrden(false);
					}				
			};
		});
		// Clic en la ayuda
		findViewById(R.id.icHelpProdsRecibidos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mostrar dialogo con explicacion
				new DialogoResultado(actividad).mostrarResultado(getString(R.string.ayudaCbProdsRecibidos)).show();
			}
		});
	}
	/**
	 * Applies a stock change for every product line. A line is skipped when abrirBaseDatos()
	 * returns false.
	 */
	private void modifInventarioTodosProdsOrden(boolean aumentar) {
		if(productos!=null) {
			CajonProducto[] prods=productos.getListaCajones();
			if(prods!=null) {
				for(CajonProducto cajon : prods) {
					float auxCant=cajon.getCantidad();
					if(abrirBaseDatos()) {
						if(!aumentar)
							mDbHelper.reducirInventario(auxCant, cajon.getCodigo());
						else {
							mDbHelper.addInventario(auxCant, cajon.getCodigo());
							auxCant*=1f;
						}
						// Si modificando almacenar los cambios que hago 
						if(modificar){
							if(modificaciones==null)
								modificaciones=new ArrayList<Item>();
							modificaciones.add(new Item(cajon.getCodigo(), auxCant));
						}
					}
				}
			}
		}
	}
	/**
	 *  Ocultar precios en la lista de productos
	 */
	private void ocultarPrecios() {
		findViewById(R.id.layDatosProd).setVisibility(View.GONE);
		findViewById(R.id.layTotales).setVisibility(View.GONE);
		findViewById(R.id.layoutAgregarPago).setVisibility(View.GONE);
		findViewById(R.id.listaPagosParciales).setVisibility(View.GONE);
		findViewById(R.id.layoutTotalesPagos).setVisibility(View.GONE);
		findViewById(R.id.txDescFac).setVisibility(View.GONE);
		findViewById(R.id.layDescuentoFac).setVisibility(View.GONE);
		findViewById(R.id.layDescuentoFac2).setVisibility(View.GONE);
		// Payment controls are disabled along with the hidden prices.
		findViewById(R.id.imagenPago).setEnabled(false);
		findViewById(R.id.cb_pagada).setEnabled(false);
		if(productos!=null){
			productos.setMostrarPrecios(false);
			// The list is resized once the adapter stops showing prices.
			ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos); 
			listaProd.updateSize();
		}
	}

}
