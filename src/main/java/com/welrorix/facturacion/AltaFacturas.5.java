package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorCursorProductos;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.utiles.DialogoResultado;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaFacturas extends Activity {
	
	Activity actividad;
	public DbAdapter mDbHelper;
	private int idArtTemp = -1;
	private AdaptadorCajon productos = null;
	private Intent intent1;
	private float descuento=0f;
	
	private boolean NoVariarInventarioImport;
	
	private DecimalFormat formateador;
	private String archivoPreferencias;
	
	private int tipoDocumento;
	
	private int auxNum;
	private CheckBox mcbEnviada;
	private Dialog dialog;
	private boolean[] seleccion;
	
	protected void multiProducto() {
		desactivarModificacionCajon();
		if (valorarsihaycliente() && valorarsihayproductos()) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.selec_prods_intro);
			
			if(abrirBaseDatos()){
				float cantidad = 0;
				try {
					// If the quantity cannot be parsed, it stays 0. With inventory control on, the
					// stock check then compares against 0.
					cantidad=(float)formateador.parse(((EditText)findViewById(R.id.editCantidad)).getText().toString()).floatValue();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				final AdaptadorCursorProductos adap = 
					(AdaptadorCursorProductos) ((Spinner)findViewById(R.id.spinnerProducto)).getAdapter();
				ListView lista = new ListView(actividad);
				lista.setAdapter(adap);
				lista.setClickable(true);
				// One flag per adapter row. Index i matches cursor position i, which the accept
				// button relies on.
				seleccion = new boolean[adap.getCount()];				
				adap.setSelection(seleccion);
				final Cursor cur = adap.getCursor();
				final float finalCantidad = cantidad;
				
				final boolean contInvent = getSharedPreferences("PreferenciasFactura", 0).getBoolean("controlInventario", false);
				final int posInvent = cur.getColumnIndex("Inventario");
				final int posNombre = cur.getColumnIndex("Descripcion");
				final int posCodigo = cur.getColumnIndex("Codigo");
				final int posPrecio = cur.getColumnIndex("PrecioUnitario");
				final int posIva = cur.getColumnIndex("IvaProd");
				final int posEquiv = cur.getColumnIndex("EquivalenciaProd");
				
				lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						cur.moveToPosition(position);
						// With inventory control on, a row whose stock is below the entered
						// quantity cannot be selected.
						if(contInvent && cur.getFloat(posInvent)<finalCantidad){
							Toast.makeText(getApplicationContext(), 
								cur.getString(posNombre)+"\n"+
								getString(R.string.inventario_no_suficiente), 
								Toast.LENGTH_SHORT).show();
						}
						else{
							adap.setSelected(position);
						}
					}
				});
				lista.setCacheColorHint(0);
				lista.setBackgroundColor(Color.WHITE);
				build.setView(lista);
				
				build.setPositiveButton(getString(R.string.aceptar),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						//tomamos los prods seleccionados
						dialog.dismiss();
						// The discount field must hold a plain integer, or Integer.valueOf throws.
						int descuento = Integer.valueOf(((TextView)findViewById(R.id.editDescuentoProd)).getText().toString());
						seleccion = adap.getSelection();
						for(int i=0;i<seleccion.length;i++){
							if(seleccion[i]){
								cur.moveToPosition(i);
								// Column 0 of the product cursor is taken as the product id.
								CargaMultiProducto(cur.getString(posNombre),
										cur.getInt(0),
										finalCantidad,
										cur.getFloat(posPrecio),
										descuento,
										cur.getString(posCodigo),
										cur.getInt(posIva),
										cur.getInt(posEquiv),
										false,0,-1,-1,true,0f,0f);
								
							}
						}
						((TextView)findViewById(R.id.editDescuentoProd)).setText("0");
						((SeekBar)findViewById(R.id.seekDescProd)).setProgress(
								0);
					}
				});
				build.setNegativeButton(getString(
						R.string.cancelar),
						new DialogInterface.OnClickListener() {
		   			   public void onClick(DialogInterface dialog, int which) {
		   				dialog.dismiss();
		   			   }
		   			});
				build.create().show();
			}
			
		}
		else Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each product entry needs "id" and "Cantidad". An entry missing either is skipped through the
	 * JSONException catch, and the rest still load.
	 */
	private void cargarDatosImportados(JSONArray productos, JSONObject cliente){
		SharedPreferences preferenciasinvent =
			getSharedPreferences("PreferenciasFactura", 0);
		// The TreeSet gives a sorted list of short-stock names with each name listed once.
		TreeSet<String> sinInventario = new TreeSet<String>();
		int descuento = Integer.valueOf(((TextView)findViewById(R.id.editDescuentoProd)).getText().toString());
		for(int i=0;i<productos.length();i++){
			try {
				JSONObject json = productos.getJSONObject(i);
				// Columns are read by position, in the order of this SELECT: 0 Descripcion, 1
				// Codigo, 2 PrecioUnitario, 3 IvaProd, 4 Inventario, 5 EquivalenciaProd.
				Cursor c = mDbHelper.getmDb().rawQuery("SELECT "+
						"Descripcion"+","+
						"Codigo"+","+
						"PrecioUnitario"+","+
						"IvaProd"+","+
						"Inventario"+","+
						"EquivalenciaProd"+
						" FROM Articulos"+
						" WHERE "+"id"+"="+json.getInt("id"), null);
				// Ids with no row in Articulos are skipped without being reported.
				if(c.moveToFirst()){
					if(preferenciasinvent.getBoolean("controlInventario", false) &&
							c.getFloat(4)<json.getDouble("Cantidad")){//mirar si hay inventario suficiente
						sinInventario.add(c.getString(0));
					}
					else{
						CargaMultiProducto(c.getString(0),
								json.getInt("id"),
								(float)json.getDouble("Cantidad"),
								c.getFloat(2),
								descuento,
								c.getString(1),
								c.getInt(3),
								c.getInt(5),
								false,0,-1,-1,true,0f,0f);
					}
				}
				c.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		findViewById(R.id.listaProductos).requestFocus();
		
		String mens=getString(R.string.importacion_finalizada)+"\n";
		boolean cliCargado=false;
		try {
			int idCliente = cliente.getInt("IdCliente");
			// Only a positive IdCliente is selected. Zero or negative leads to the offer to create
			// the client after the result dialog closes.
			if(idCliente>0){
				seleccionarCliente(idCliente);
				mens = mens+getString(R.string.se_selecciono_cliente_form)+" "+
					cliente.getString("Nombre")+"\n";
				cliCargado=true;
			}
			else{
				mens+=getString(R.string.no_se_encontro_cliente)+"\n";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(sinInventario.size()>0){
			mens=mens+"\n"+getString(R.string.prods_importados_sin_stock)+"\n";
			for(String m : sinInventario){
				mens+="- "+m+"\n";
			}
		}
		
		DialogoResultado dial=
			new DialogoResultado(this).mostrarResultado(mens);
		
		// The create-client question is chained to the dismissal of the result dialog, so the two
		// never show at once.
		if(!cliCargado){//si no se seleccionó el cliente
			dial.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					AlertDialog.Builder dial = new AlertDialog.Builder(actividad);
		 	    	dial.setMessage(getString(R.string.no_se_encontro_cliente)+" "+
		 	    			getString(R.string.dial_crear_cli_importado));
		 	    	dial.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
	 		    		 public void onClick(DialogInterface dialog, int id) {
		    			 	intent1 = new Intent(AltaFacturas.this, FormularioClienteProv.class);
		    			 	intent1.putExtra("TipoPersona", tipoDocumento);
		    			 	// The whole imported client JSON goes to the client form, started with
		    			 	// request code 2.
		    			 	intent1.putExtra("Cliente", cliente.toString());
							startActivityForResult(intent1,2);
		    		 	}
		 	    	});
		            dial.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    		   	   	   public void onClick(DialogInterface dialog, int which) {
		    		   	   		dialog.dismiss();
		    		   	   	   }
		            });
		            dial.create().show();
				}});
		}
		
		dial.show();
	}
	
	private void cargarProductos(final ArrayList<ProductoPorFactura> prods){
		
		// The progress dialog is indeterminate and cannot be cancelled. It is dismissed only by
		// the final runnable posted at the end of the thread.
		final ProgressDialog pDialog = ProgressDialog.show(actividad, 
				null, getString(R.string.espere), true, false);
		
		// Runs the database lookups off the UI thread. Every change to the product list is posted
		// back with runOnUiThread, so rows are added after this loop has moved on.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String mens="";
				
				// If the invoice already holds delivery-note lines (aux number above 0), the
				// incoming lines with the same code and aux number are removed first. This keeps a
				// repeated import from adding them twice.
				if(productos !=null){//Evitar productos albarán repetidos si se
					//hacen más importaciones estando la factura sin terminar.
					boolean eliminado=false;
					for(CajonProducto cajon : productos.getListaCajones()){
						if (cajon.getNumAux()>0){//si es un prodalbarán
							// The match uses indexOf with a ProductoPorFactura built only from the
							// code and aux number.
							int pos = prods.indexOf(
									new ProductoPorFactura(cajon.getCodigo(),
											cajon.getNumAux()));
							if(pos>-1) {
								prods.remove(pos);
								eliminado=true;
							}
						}
					}
					if(eliminado){
						mens=getString(R.string.importacion_finalizada)+"\n";
						mens+=getString(R.string.albaranes_repetidos,
								PersonalizacionTextos.getAlbaran(actividad));
					}
				}
				
				
				SharedPreferences preferenciasinvent =
					getSharedPreferences("PreferenciasFactura", 0);
				TreeSet<String> sinInventario = new TreeSet<String>();
				boolean ControlarInventario = 
					preferenciasinvent.getBoolean("controlInventario", false);
				// When this flag is set, imported lines skip the stock check even if inventory
				// control is on.
				if(NoVariarInventarioImport) ControlarInventario=false;
				for(int i=0;i<prods.size();i++){
					final ProductoPorFactura prod = prods.get(i);
					// An aux id of 0 means a catalogue product, whose tax and surcharge types are
					// read from Articulos. Any other value is a delivery-note line. It is loaded
					// with id 0, an empty code, tax type -1 and its already computed tax and
					// surcharge amounts.
					if(prod.getIdAux()==0){
						final Cursor c = mDbHelper.getmDb().rawQuery("SELECT "+
								"IvaProd"+","+
								"Inventario"+","+
								"EquivalenciaProd"+
								" FROM Articulos"+
								" WHERE "+"id"+"="+prod.getIdProd(), null);
						if(c.moveToFirst()){
							if(ControlarInventario && 
									c.getFloat(1)<prod.getCantidad()){//mirar si hay inventario suficiente
								sinInventario.add(prod.getNombre());
							}
							else{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CargaMultiProducto(
												prod.getNombre(), 
												prod.getIdProd(), 
												prod.getCantidad(), 
												prod.getPrecioUn(), 
												(int)prod.getDescuento(), 
												prod.getCodigoProd(), 
												c.getInt(0), 
												c.getInt(2), 
												false,0,
												prod.getEquivalencia(),
			   							        		prod.getImpuesto(),true,0f,0f);
										// The cursor stays open until the posted runnable has read
										// columns 0 and 2, so it is closed here rather than in the
										// loop.
										c.close();
									}
								});
							}
						}
					}
					else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CargaMultiProducto(
										prod.getNombre(), 
										0, 
										prod.getCantidad(), 
										prod.getPrecioUn(), 
										(int)prod.getDescuento(), 
										"", 
										-1, 
										0, 
										false,prod.getIdAux(),
										prod.getEquivalencia(),
		   							        		prod.getImpuesto(),false,
		   							        		prod.getImporteIvaAlbaran(),
		   							        		prod.getImporteRecargoAlbaran());
							}
						});
					}
				}
				
				if(sinInventario.size()>0){
					mens=mens+getString(R.string.importacion_finalizada)+"\n";
					mens=mens+"\n"+getString(R.string.prods_importados_sin_stock)+"\n";
					for(String m : sinInventario){
						mens+="- "+m+"\n";
					}
				}
				
				final String finalMens = mens;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pDialog.dismiss();
						// A result dialog appears only if repeated delivery notes were dropped or
						// some products lacked stock.
						if(!"".equals(finalMens)){
							DialogoResultado dial =
									new DialogoResultado(actividad).mostrarResultado(finalMens);
								dial.show();
						}
					}
				});
				
			}
		}).start();
	}
	
	/**
	 * Returns the form to add mode: product pickers are enabled again, and tapping a list row
	 * offers to delete it.
	 */
	protected void desactivarModificacionCajon(){
		((Spinner)findViewById(R.id.spinnerProducto)).setEnabled(true);
		((ImageView)findViewById(R.id.botonBuscarProducto)).setEnabled(true);
		((Spinner)findViewById(R.id.spTipoAnadido)).setSelection(0);
		((ImageView)findViewById(R.id.botonNuevoProducto)).setEnabled(true);
		((ImageView)findViewById(R.id.icCancelEditPrecio)).performClick();
		if(ConfiguracionFactura.filtrarProductosEnAltaFacturas(
				actividad, archivoPreferencias))
			findViewById(R.id.layCateg).setVisibility(View.VISIBLE);
		findViewById(R.id.LayScanner).setVisibility(View.VISIBLE);
		auxNum=-1;
		if(productos!=null){
			productos.setEditando(false);
			productos.notifyDataSetChanged();
		}
		((Button)findViewById(R.id.botonAnadir)).setEnabled(true);
		((ListaExpandible)findViewById(R.id.listaProductos)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {dialogoElimProducto(id);}
		});
	}
	
	/**
	 * Switches to edit mode: Add stays disabled until a row is tapped, and the tap loads that row
	 * into the form.
	 */
	protected void activarModificacionCajon() {
		if(productos!=null){
			productos.setEditando(true);
			productos.notifyDataSetChanged();
		}
		
		Spinner spCategs = (Spinner)findViewById(R.id.spinnerCateg);
		if(spCategs.getAdapter()!=null){
			spCategs.setSelection(0);
		}
		
		((Button)findViewById(R.id.botonAnadir)).setEnabled(false);
		((ListaExpandible)findViewById(R.id.listaProductos)).requestFocus();
		
		Toast toast = Toast.makeText(this, getString(R.string.seleccione_producto_a_modificar), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
		auxNum=-1;
		((ListaExpandible)findViewById(R.id.listaProductos)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(productos!=null){
					// auxNum records the list row being edited. -1 means no row is being edited.
					auxNum = position;
					CajonProducto prod = (CajonProducto) productos.getItem(position);
					seleccionarProdSpinner(prod.getCodigo());
					((Spinner)findViewById(R.id.spinnerProducto)).setEnabled(false);
					((ImageView)findViewById(R.id.botonBuscarProducto)).setEnabled(false);
					((ImageView)findViewById(R.id.botonNuevoProducto)).setEnabled(false);
					findViewById(R.id.layCateg).setVisibility(View.GONE);
					findViewById(R.id.LayScanner).setVisibility(View.GONE);
					((EditText)findViewById(R.id.editCantidad)).setText(String.valueOf(
							formateador.format(prod.getCantidad())));
					
					Spinner spinProducto = (Spinner)findViewById(R.id.spinnerProducto);
					
					SimpleCursorAdapter adapter = (SimpleCursorAdapter) spinProducto.getAdapter();
					float precio;
					float ivaprod;
					float recargoprod;
					if(adapter!=null){
						Cursor cur = adapter.getCursor();
						if(cur.moveToPosition(spinProducto.getSelectedItemPosition())){
							//Precio
							if(tipoDocumento==0){
								precio = cur.getFloat(2);//Precio un
							}
							else{
								precio = cur.getFloat(5);//precio prov
							}
							
							//IVA
							ivaprod=DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd")));
							
							//Recargo de equivalencia
					   		 recargoprod=DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd")));
					   		 
					   		 // When column 7 is 1, the price is multiplied by column 8. For
					   		 // example, 2.50 with 12 in column 8 gives 30.00.
					   		 if(cur.getInt(7)==1) precio*=cur.getFloat(8);//Pr. box
					   		
					   		 rellenarProdForm(precio,ivaprod,recargoprod,
									mDbHelper.getInventarioDisponible(cur.getInt(0)));
						}
					}

					((SeekBar)findViewById(R.id.seekDescProd)).setProgress(prod.getDescuento());
					((LinearLayout)findViewById(R.id.layoutAgregarProducto)).requestFocus();
					
					((Button)findViewById(R.id.botonAnadir)).setEnabled(true);
				}
				
			}
		});
	}

	private void seleccionarProdSpinner(int id) {
		Spinner spinProducto = (Spinner)findViewById(R.id.spinnerProducto);
		Spinner spRemesa = (Spinner)findViewById(R.id.spinnerRemesa);
		SimpleCursorAdapter adCur = (SimpleCursorAdapter) spinProducto.getAdapter();
		Cursor cur = adCur.getCursor();
		boolean encontrado=false;
		if(cur.moveToFirst()){
			do{
				if(cur.getInt(0)==id){
					spinProducto.setSelection(cur.getPosition());
					// Jumping to the last row ends the do/while after the first match.
					cur.moveToLast();
					encontrado=true;
					if(spRemesa.getAdapter()!=null){
						spRemesa.setSelection(0);
					}
				}
			}while(cur.moveToNext());
		}
		// A product not in the spinner may be a variant. Its parent is selected in the product
		// spinner, and the remesa spinner is then positioned with the parent id.
		if(!encontrado){ //Mirar si tiene un padre (id prod original)
			int idProdOriginal = mDbHelper.getIdProdOriginal(id);
			if(idProdOriginal>0 && cur.moveToFirst()){
				do{
					if(cur.getInt(0)==idProdOriginal){
						spinProducto.setSelection(cur.getPosition());
						cur.moveToLast();
						encontrado=true;
					}
				}while(cur.moveToNext());
			}
			if(encontrado){
				@SuppressWarnings("unchecked")
				ArrayAdapter<Producto> adapter = 
					(ArrayAdapter<Producto>) spRemesa.getAdapter();
				if(adapter!=null){
					int pos = adapter.getPosition(new Producto(idProdOriginal));
					spRemesa.setSelection(pos);
				}
			}
		}
		
		// Still not found, so the product is loaded and the search repeated. The recursion ends
		// only once the id appears in the spinner's cursor.
		if(!encontrado){
			idArtTemp=id;
			cargarProductos();
			/*Una vez se ha cargado el producto, volvemos a intentar
			 * seleccionarlo en el spinner de productos
			 */
			seleccionarProdSpinner(id);
		}
	}
	
	private void setNumeroInterfaz(int nro){
		((EditText)findViewById(R.id.editNumero)).setText(""+nro);
	}
	
	public boolean valorarsihaycliente(){
    	boolean resultado;
    	Spinner spinCliente = (Spinner) findViewById(R.id.spinnerCliente);
        if (spinCliente.getCount()==0) {
        	resultado=false;
        	// Type 0 documents use client wording, and any other type uses supplier wording.
        	if(tipoDocumento==0)
        		Toast.makeText(this, getString(R.string.txenohayclientes), Toast.LENGTH_LONG).show();
        	else
        		Toast.makeText(this, getString(R.string.txenohayproveedores), Toast.LENGTH_LONG).show();
        }
        else {
        	resultado=true;
        }
    return resultado;
    }

    public void cuentaproducto(String MyProducto){
    	Toast.makeText(this,MyProducto,Toast.LENGTH_LONG).show();
    }
    
    public boolean valorarsihayproductos(){
    	boolean resultado;
    	Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
        if (spinProducto.getCount()==0) {
        	resultado=false;
        	Toast.makeText(this, getString(R.string.no_hay_articulos),Toast.LENGTH_LONG).show();
        }
        else {
        	resultado=true;
        }
    return resultado;
    }
    
    /**
     * The checkbox is ticked only when every partial payment is sent. An empty list also ticks it.
     * Setting i to the length ends the loop at the first unsent payment.
     */
    public void setEnviadaTotal(){
    	AdaptadorPagoParcial adap = 
    		(AdaptadorPagoParcial) 
    			((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
    	if(adap!=null){
    		CajonPagoParcial[] pagos=adap.getListaCajones();
    		boolean enviada=true;
    		for(int i=0;i<pagos.length;i++){
    			if(!pagos[i].isEnviada()){
    				enviada=false;
    				i=pagos.length;
    			}
    		}
    		mcbEnviada.setChecked(enviada);
    	}
    }
}
