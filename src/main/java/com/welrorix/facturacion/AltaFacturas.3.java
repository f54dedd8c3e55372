package com.welrorix.facturacion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class AltaFacturas extends Activity 
{
    private boolean NoVariarInventarioImport;
	Activity actividad;
	public DbAdapter mDbHelper;
	private ToggleButton pagadototal;
	private AdaptadorCajon productos=null;
	private float subtotal=0;
	private CheckBox mcbPagada=null;
	private boolean modificar=false;
	private boolean cargando=false;
	private ArrayList<Item> modificaciones=null;
	private int tipoDocumento;
    private boolean mostrarPrecio;
	

	/**
	 * The payment totals are recomputed each time payments are shown again.
	 */
	private void activarPagos() {
		((ToggleButton)findViewById(R.id.imagenPago)).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
		findViewById(R.id.listaPagosParciales).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutAgregarPago).setVisibility(View.VISIBLE);
		mcbPagada.setEnabled(true);
		pagadototal.setEnabled(true);
		actualizarTotalesPagos();		
	}
	/**
	 * The checkboxes are unchecked before being disabled, so no payment state stays set while
	 * hidden.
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
	private void configurarImportFacturas()
	{
		if(tipoDocumento==1){
			((ImageView)findViewById(R.id.btImportarFac)).setImageResource(R.drawable.importarord);
		}
		findViewById(R.id.icHelpImportFac).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				new DialogoResultado(actividad).mostrarResultado(getString(R.string.help_importar_fac_orden,
						Strings.getFacturasOrdenes(actividad, tipoDocumento),Strings.getFacturaOrden(actividad, tipoDocumento))).show();			
			}
		});
		findViewById(R.id.btImportarFac).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				Utiles.dialogoSelectFacturas(actividad, 0, mDbHelper,0,null,tipoDocumento, new Utiles.FacturasSelectedListener() {
					
					@Override
					public void onFacturasSelected(int[] ids, boolean soloProds, boolean NoVariarInventario) {
						// The inventory flag is stored even when no document was selected.
						NoVariarInventarioImport=NoVariarInventario;
						// An empty selection shows a toast and imports nothing.
						if(ids.length>0)
							importarFacturas(ids,soloProds);
						else
							new ToastSender(actividad, getString(R.string.no_facturas_selec,Strings.getFacturasOrdenes(actividad, tipoDocumento)), false).sendToast();
					}
				});
			}
		});
		/*Importar albaranse en facturas*/
		if(tipoDocumento!=1) {
			findViewById(R.id.btImportarAlbaran).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utiles.dialogoSelectFacturas(actividad, getIdClienteSeleccionado(), mDbHelper, 0,null,4, new Utiles.FacturasSelectedListener() {
						
						@Override
						public void onFacturasSelected(int[] ids, boolean productos,boolean inventario) {
							if(ids.length>0)
								importarAlbaranes(ids);
						}
					});				
				}
			});
		}else{
			// The button is hidden rather than left without a listener.
			findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
		}
		//si nos trae un ID de una factura
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			// 0 is the default when the extra is absent, and only positive ids trigger an import.
			int id=extras.getInt("idImport",0);
			if(id>0){
				importarFacturas(new int[]{id},false);
			}
		}
	}
	
	private void importarAlbaranes(final int [] ids) {
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null, 
				getString(R.string.espere), true,false);
		// Database reads run off the UI thread. The results are applied through runOnUiThread, and
		// the dialog is indeterminate and not cancelable until then.
		new Thread( new Runnable() {	
			@Override
			public void run() {
				final ArrayList<ProductoPorFactura> prods = new ArrayList<ProductoPorFactura>();
				String albaran = PersonalizacionTextos.getAlbaran(actividad);
				for(int i=0;i<ids.length;i++){
					Factura fac = mDbHelper.getFactura(ids[i]);
					float total0 = fac.getBaseImp0();
					float total1 = fac.getBaseImp1();
					float total2 = fac.getBaseImp2();
					float total3 = fac.getBaseImp3();					
					// Each non-zero tax base becomes one line with quantity 1 and the base as its
					// price, described as the albaran text, a space and the document number. Base
					// 0 gets no tax or surcharge values; bases 1 to 3 carry their own rates and
					// amounts. For example, base0 100 and base2 50 give two lines.
					if(total0!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(), 
								total0, 1, fac.getCosto());
						prods.add(alb);
					}
					if(total1!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(), 
								total1, 1, fac.getCosto());
						alb.setImpuesto(fac.getPorciva1());
						alb.setEquivalencia(fac.getPorcRecargo1());
						alb.setImporteIvaAlbaran(fac.getIvaTot1());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot1());
						prods.add(alb);				
					}
					if(total2!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(), 
								total2, 1, fac.getCosto());
						alb.setImpuesto(fac.getPorciva2());
						alb.setEquivalencia(fac.getPorcRecargo2());
						alb.setImporteIvaAlbaran(fac.getIvaTot2());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot2());
						prods.add(alb);
					}
					if(total3!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(), 
								total3, 1, fac.getCosto());
						alb.setImpuesto(fac.getPorciva3());
						alb.setEquivalencia(fac.getPorcRecargo3());
						alb.setImporteIvaAlbaran(fac.getIvaTot3());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot3());
						prods.add(alb);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {				
						pDialog.dismiss();
						// Importing albaranes locks the document type radios and the client
						// choice. Unlike the single-id loaders, subtotal is not reset here.
						bloquearFuncionesAlbaran(-1);
						cargarProductos(prods);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Trae los datos del albarán y carga al cajón de productos 
	 * una unidad por cada base imponible con descripcion "Albarán x".
	 */
	private void CargarAlbaranes(final int id) {
				// Unlike importarAlbaranes, this runs on the calling thread with no progress
				// dialog and resets subtotal before loading.
				final ArrayList<ProductoPorFactura> prods = new ArrayList<ProductoPorFactura>();
				String albaran = PersonalizacionTextos.getAlbaran(actividad);

					Factura fac = mDbHelper.getFactura(id);
					float total0 = fac.getBaseImp0();
					float total1 = fac.getBaseImp1();
					float total2 = fac.getBaseImp2();
					float total3 = fac.getBaseImp3();
					if(total0!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
								total0, 1, fac.getCosto());
						prods.add(alb);
					}
					if(total1!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
								total1, 1, fac.getCosto());
						alb.setImpuesto(fac.getPorciva1());
						alb.setEquivalencia(fac.getPorcRecargo1());
						alb.setImporteIvaAlbaran(fac.getIvaTot1());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot1());
						prods.add(alb);
					}
					if(total2!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
								total2, 1, fac.getCosto());
						alb.setImpuesto(fac.getPorciva2());
						alb.setEquivalencia(fac.getPorcRecargo2());
						alb.setImporteIvaAlbaran(fac.getIvaTot2());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot2());
						prods.add(alb);
					}
					if(total3!=0){
						ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
								total3, 1, fac.getCosto());
						alb.setImpuesto(fac.getPorciva3());
						alb.setEquivalencia(fac.getPorcRecargo3());
						alb.setImporteIvaAlbaran(fac.getIvaTot3());
						alb.setImporteRecargoAlbaran(fac.getRecargoTot3());
						prods.add(alb);
					}
						bloquearFuncionesAlbaran(-1);
						// subtotal is cleared so the loaded lines start from zero.
						subtotal=0;
						cargarProductos(prods);
	}
	
	private void CargarAlbaranesANT(final int id) {
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null, 
				getString(R.string.espere), true,false);
		new Thread( new Runnable() {	
			@Override
			public void run() {
				final ArrayList<ProductoPorFactura> prods = new ArrayList<ProductoPorFactura>();
				String albaran = PersonalizacionTextos.getAlbaran(actividad);

				Factura fac = mDbHelper.getFactura(id);
				float total0 = fac.getBaseImp0();
				float total1 = fac.getBaseImp1();
				float total2 = fac.getBaseImp2();
				float total3 = fac.getBaseImp3();
				if(total0!=0){
					ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
							total0, 1, fac.getCosto());
					prods.add(alb);
				}
				if(total1!=0){
					ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
							total1, 1, fac.getCosto());
					alb.setImpuesto(fac.getPorciva1());
					alb.setEquivalencia(fac.getPorcRecargo1());
					alb.setImporteIvaAlbaran(fac.getIvaTot1());
					alb.setImporteRecargoAlbaran(fac.getRecargoTot1());
					prods.add(alb);
				}
				if(total2!=0){
					ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
							total2, 1, fac.getCosto());
					alb.setImpuesto(fac.getPorciva2());
					alb.setEquivalencia(fac.getPorcRecargo2());
					alb.setImporteIvaAlbaran(fac.getIvaTot2());
					alb.setImporteRecargoAlbaran(fac.getRecargoTot2());
					prods.add(alb);
				}
				if(total3!=0){
					ProductoPorFactura alb=new ProductoPorFactura(0, fac.getId(), albaran +" "+fac.getNumFac(),
							total3, 1, fac.getCosto());
					alb.setImpuesto(fac.getPorciva3());
					alb.setEquivalencia(fac.getPorcRecargo3());
					alb.setImporteIvaAlbaran(fac.getIvaTot3());
					alb.setImporteRecargoAlbaran(fac.getRecargoTot3());
					prods.add(alb);
				}
				runOnUiThread(new Runnable() {
					@Override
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
	 * -1 selects the default message and also disables the albaran and presupuesto radios. Any
	 * other value is used as a string resource, formatted with the albaran text.
	 */
	private void bloquearFuncionesAlbaran(int mensResId) {
		if(mensResId==-1){
			findViewById(R.id.radioAlbaran).setEnabled(false);
			findViewById(R.id.radioPresupuesto).setEnabled(false);
		}
		// The search button is clicked when the spinner is GONE, before the spinner is disabled.
		if (findViewById(R.id.spinnerCliente).getVisibility()==View.GONE){
			findViewById(R.id.botonBuscarCliente).performClick();
		}
		findViewById(R.id.spinnerCliente).setEnabled(false);
		((TextView) findViewById(R.id.txMensCliente)).
			setText(getString(mensResId==-1? R.string.cli_bloqueado_albaran : mensResId, 
					PersonalizacionTextos.getAlbaran(actividad)));
		findViewById(R.id.txMensCliente).setVisibility(View.VISIBLE);
		
	}
	
	private void importarFacturas(final int[] ids, boolean soloProds) {
		if(!soloProds){
			// Header data comes from the first id only, so ids must not be empty. Every caller
			// passes at least one id.
			Factura fac =  mDbHelper.getDatosFacturaOrden(ids[0]);
			cargarDatosFactura(fac);
		}
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null, 
				getString(R.string.espere), true,false);
		new Thread( new Runnable() {	
			@Override
			public void run() {
				final ArrayList<ProductoPorFactura> prods = new ArrayList<ProductoPorFactura>();
				for(int i=0;i<ids.length;i++){
					prods.addAll(mDbHelper.getProductosDeFactura(ids[i],false));
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {				
						pDialog.dismiss();
						cargarProductos(prods);
					}
				});
			}
		}).start();
	}
	
	
	private void cargarDatosFactura(Factura fac) 
	{
		// The client is only replaced while the spinner is enabled, so a client locked by
		// bloquearFuncionesAlbaran is kept.
		if(findViewById(R.id.spinnerCliente).isEnabled())
			seleccionarCliente(fac.getIdCli());
		((TextView)findViewById(R.id.editDescripcion)).setText(fac.getDescripcion());
		((CheckBox)findViewById(R.id.checkBoxRetencion)).setChecked(fac.getRetencion()>0);
		((SeekBar)findViewById(R.id.seekDescFac)).setProgress((int) fac.getDescuento());	
		
		// getYear counts from 1900, so 1900 is added to pass a full year. The month is passed as
		// getMonth returns it, zero-based, and getDate gives the day of the month.
		actualizarFechaEmision(fac.getFechaEmision().getYear()+1900,fac.getFechaEmision().getMonth(),
				fac.getFechaEmision().getDate());
		actualizarFechaVencimiento(fac.getFechaVencim().getYear()+1900,fac.getFechaVencim().getMonth(),
				fac.getFechaVencim().getDate());
		
	
	}
	

private void configurarImport() 
{
	Bundle extras;
	// Importing articles from a file is offered only for tipoDocumento 0 with at least one product
	// in the spinner. Otherwise the whole section is hidden.
	if(tipoDocumento==0 && ((Spinner)findViewById(R.id.spinnerProducto)).getCount()>0)
	{
		//mandar a la ventana de importar articulos
		findViewById(R.id.btImportarListado).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intento = new Intent(actividad,ImportarOrdenCompra.class);
				// The result comes back with request code 25.
				startActivityForResult(intento, 25);
			}
		});
		findViewById(R.id.btHelpImport).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new DialogoResultado(actividad)
						.mostrarResultado(getString(R.string.help_boton_importar_desde_archivo)).show();
			}
		});
	}else{
		findViewById(R.id.layImportArts).setVisibility(View.GONE);
	}
	extras = getIntent().getExtras();
	if(extras!=null && extras.containsKey("Articulos"))
	{
		String arts = extras.getString("Articulos");
		try {
			// Both extras are parsed as JSON. If either fails to parse, the error is only printed
			// and nothing is loaded.
			cargarDatosImportados(new JSONArray(arts), new JSONObject(extras.getString("Cliente")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

private void cargarInterfazOrdenCompra()
{
	((TextView)findViewById(R.id.txCliente)).setText(getString(R.string.proveedor));
	((TextView)findViewById(R.id.txDatosFac)).setText(getString(R.string.datos_orden));
	((TextView)findViewById(R.id.txDescFac)).setText(getString(R.string.descuento_orden));
	((TextView)findViewById(R.id.txSituacionFactura)).setText(getString(R.string.situacion_orden));
	// Purchase orders hide the document type choice and show the no-price and received-products
	// options.
	findViewById(R.id.layTipoDoc).setVisibility(View.GONE);
	//mostrar elemento sin precio
	findViewById(R.id.cbSinPrecio).setVisibility(View.VISIBLE);
	//Check de productos recibidos
	findViewById(R.id.layProdsRecibidos).setVisibility(View.VISIBLE);
	findViewById(R.id.estadoorden).setVisibility(View.VISIBLE);
	((CheckBox)findViewById(R.id.cbSinPrecio)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean mostrar) 
		{
			// The checkbox is inverted: checked means prices are hidden.
			mostrarPrecio=!mostrar;
			if(mostrarPrecio)mostrarPrecios();
			else ocultarPrecios();
		}
	});
	
	((CheckBox)findViewById(R.id.cbProdsRecibidos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean check) 
		{
			// While cargando is true the checkbox never touches stock. Otherwise stock moves only
			// when the controlInventario preference is true, and it defaults to false.
			if(!cargando)
			{
				SharedPreferences sharedPref = getSharedPreferences("PreferenciasOrdenCompra", Context.MODE_PRIVATE);
				Boolean controlArts = sharedPref.getBoolean("controlInventario", false);
				if(controlArts)
				{
					if(check){
						modifInventarioTodosProdsOrden(true);
					}else{
						modifInventarioTodosProdsOrden(false);
					}
				}
			}
		}
	});
	
	findViewById(R.id.icHelpProdsRecibidos).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new DialogoResultado(actividad)
					.mostrarResultado(getString(R.string.ayudaCbProdsRecibidos)).show();
		}
	});
}

/**
 * Walks every product line and moves its quantity into or out of stock in one pass. It does
 * nothing when there is no adapter or no lines.
 */
private void modifInventarioTodosProdsOrden(boolean aumentar)
{
	if(productos!=null){
		CajonProducto [] prods = productos.getListaCajones();
		if(prods!=null)
		{
			for(CajonProducto cajon:prods)
			{
				float auxCant=cajon.getCantidad();
				// abrirBaseDatos is called once per line. A line for which it returns false
				// changes no stock and records no modification.
				if(abrirBaseDatos()){
					if(!aumentar){
						mDbHelper.reducirInventario(auxCant, cajon.getCodigo());
					}else{
						mDbHelper.addInventario(auxCant, cajon.getCodigo());
						// The recorded quantity has the opposite sign to the stock change.
						// Checking with quantity 3 adds 3 to stock and records -3. Unchecking
						// removes 3 and records +3.
						auxCant*=-1;
					}
					// Modifications are only recorded when editing an existing document. The list
					// is created on the first one.
					if(modificar){
						if(modificaciones==null)modificaciones = new ArrayList<>();
						modificaciones.add(new Item(cajon.getCodigo(), auxCant));
					}
				}
			}
		}
	}
}

private void ocultarPrecios()
{
	findViewById(R.id.layDatosProd).setVisibility(View.GONE);
	findViewById(R.id.layTotales).setVisibility(View.GONE);
	//ocultar partes de los pagos
	findViewById(R.id.layoutAgregarPago).setVisibility(View.GONE);
	findViewById(R.id.listaPagosParciales).setVisibility(View.GONE);
	findViewById(R.id.layoutTotalesPagos).setVisibility(View.GONE);
	findViewById(R.id.txDescFac).setVisibility(View.GONE);
	findViewById(R.id.layDescuentoFac).setVisibility(View.GONE);
	findViewById(R.id.layDescuentoFac2).setVisibility(View.GONE);
	findViewById(R.id.imagenPago).setEnabled(false);
	findViewById(R.id.cb_pagada).setEnabled(false);
	
	// The adapter is told to stop showing prices and the list is resized to its new content.
	if(productos!=null)
	{
		productos.setMostrarPrecios(false);
		ListaExpandible listaProd=(ListaExpandible) findViewById(R.id.listaProductos);
		listaProd.updateSize();
	}
}
}
