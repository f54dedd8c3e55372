package com.welrorix.facturacion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorCursorProductos;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.utiles.IntentIntegrator;
import com.welrorix.facturacion.utiles.IntentResult;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla destinada a la insercion/edicion de Facturas
 * 
 */
public class AltaFacturas extends Activity {

    private String archivoPreferencias;
    /**
     * 0 for a new invoice; a positive id marks editing and widens the hidden client and article
     * filters.
     */
    private int IDFactura = 0;
    private int tipoDocumento;
    private Dialog dialog;
    private DecimalFormat formateador;
    private DecimalFormat formateadorPrecio;
    private CheckBox cbIva;
    private CheckBox cbEquiv;
    public DbAdapter mDbHelper; // Acceso a la base de datos
    /**
     * 0 means no category filter.
     */
    private int idCategFiltro = 0;
    /**
     * -1 until an article is created from this screen; see onActivityResult request 30.
     */
    private int idArtTemp = -1;
    private boolean codBarraDialogo = false;
    Activity actividad;
  
    // Carga el spinner de clientes (o proveedores) segun el tipo de documento
    private void cargarClientes() {
        if (abrirBaseDatos()) {
            Spinner spinCliente = (Spinner) findViewById(R.id.spinnerCliente);

            SimpleCursorAdapter adaptador;
            // Hidden clients are left out, except the one already on the invoice being edited
            // (IDFactura > 0). Without this, editing an invoice could not show its own client once
            // that client is hidden.
            String oculto = " AND (Ocultar=0 " + (IDFactura > 0 ? " OR _id = (SELECT Cliente FROM Facturas WHERE id=" + IDFactura + ")" : "") + ")";
            if (ConfiguracionFactura.VerNombreComercial(actividad, archivoPreferencias) == true) {
                Cursor cur = mDbHelper.getmDb().rawQuery(
                        "SELECT IdCliente AS _id, NombreComercial  FROM Clientes WHERE Idusuario="
                                + GestionUsuarios.getIdUsuario(this) + " AND TipoPersona=" + tipoDocumento + oculto + " ORDER BY NombreComercial",
                        null);
                adaptador = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cur, new String[] { "NombreComercial" },
                        new int[] { android.R.id.text1 });
            } else {
                Cursor cur = mDbHelper.getmDb().rawQuery(
                        "SELECT IdCliente AS _id, Nombre  FROM Clientes WHERE Idusuario="
                                + GestionUsuarios.getIdUsuario(this) + " AND TipoPersona=" + tipoDocumento +oculto+ " ORDER BY Nombre",
                        null);
                adaptador = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cur, new String[] { "Nombre" }, new int[] { android.R.id.text1 });
            }
            adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinCliente.setAdapter(adaptador);
            // Type 0 lists clients; any other type lists suppliers, hence the two messages.
            if (spinCliente.getCount()==0){
                if(tipoDocumento==0)
                    Toast.makeText(this, getString(R.string.txenohayclientes), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getString(R.string.txenohayproveedores), Toast.LENGTH_LONG).show(); 
            }
        }
    }

    private void cargarVendedores() {
        if (abrirBaseDatos()) {
            Spinner spinVendedor = (Spinner) findViewById(R.id.spVendedor);

            
            Cursor cur = mDbHelper.getmDb().rawQuery(
                    "SELECT IdCliente AS _id, NombreComercial, comision  FROM Clientes WHERE Idusuario="
                            + GestionUsuarios.getIdUsuario(this) + " AND TipoPersona=2 ORDER BY personapordefecto DESC, NombreComercial ASC"
                    ,null);


            // A fake first row with _id 0 is placed before the real sellers. The query puts
            // personapordefecto first, so position 1 is the default seller when one exists. A
            // count of 1 means there are no sellers at all.
            MatrixCursor extras = new MatrixCursor(new String[] {"_id", "NombreComercial", "comision"} );
            extras.addRow(new String[] { "0", "Elegir vendedor", "0"} );
            Cursor[] cursors = { extras, cur };
            Cursor extendedCursor = new MergeCursor(cursors);

            SimpleCursorAdapter adaptador;
            adaptador = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, new String[] { "NombreComercial" },
                            new int[] { android.R.id.text1 });

            adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinVendedor.setAdapter(adaptador);
            
            //cuando sólo está la opción inicial, o con tipo de documento 1, se oculta la selección de vendedor
            if(spinVendedor.getCount()==1 || tipoDocumento==1)
            {
                findViewById(R.id.layVendedores).setVisibility(View.GONE);
                findViewById(R.id.vendedor).setVisibility(View.GONE);
            }
            else{
                //si hay un vendedor por defecto, se selecciona (es el primero tras la opción inicial)
                int idVendedorDef=mDbHelper.damePersonaPorDef(GestionUsuarios.getIdUsuario(this), 2);
                // -1 means the user has no default seller, so the placeholder stays selected.
                if(idVendedorDef==-1)
                    spinVendedor.setSelection(0);
                    
                else
                    spinVendedor.setSelection(1);
            }
            
        }
    }

    private void cargarProductos() {
    	if (!ConfiguracionFactura.permitirImportarArchivo(this))
    		findViewById(R.id.layImportArts).setVisibility(View.GONE);
    	
    	
    	Spinner spRemesa = (Spinner) findViewById(R.id.spinnerRemesa);
    	spRemesa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Producto remesa = (Producto)parent.getSelectedItem();
				if (remesa!=null){
					
					// Remesas with a real id are reloaded by id. The principal entry added in
					// cargarRemesas has id 0, so it is looked up by its original product id
					// instead.
					if (remesa.getId()>0)
						remesa = mDbHelper.getProducto(remesa.getId());
					else
						remesa = mDbHelper.getProducto(remesa.getIdProductoOriginal());
					float precioVenta;
					
					if (tipoDocumento == 0)
						precioVenta = remesa.getPrecioVenta();
					else
						precioVenta = remesa.getPrecioCompra();
					
					float ivaprod = DameElPorcentajeDeIVA(remesa.getIva());
					float recargoprod = DameElPorcentajeDeRecargoDeEquivalencia(remesa.getRecargo());
					
					// A lot is priced as unit price times lot quantity, e.g. 2.50 with a lot of 12
					// gives 30.00.
					if (remesa.isLote()){
						precioVenta = precioVenta * remesa.getCantLote();
					}
					rellenarProdForm(precioVenta, ivaprod, recargoprod, remesa.getInventarioDisponible());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        
        Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
        if (abrirBaseDatos()) {
            // Temporary articles are excluded except idArtTemp, the one just created from this
            // screen. IdProdOriginal=0 keeps remesas out of the main list. Hidden articles still
            // appear when they are already lines of the invoice being edited.
            Cursor cur = mDbHelper.getmDb().rawQuery(
                    getQueryProds("WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this) + " AND (Temporal=0 OR _id = " + idArtTemp +") "
                    		+(idCategFiltro>0?" AND Categoria=" + idCategFiltro:"")
                    		+ " AND IdProdOriginal=0 " 
                    		+ " AND (Ocultar=0 " + (IDFactura > 0 ? " OR _id IN (SELECT CodigoArticulo FROM ArticulosPorFactura WHERE NumeroFactura=" + IDFactura + ")" : "") + ") "),
                    null);

            AdaptadorCursorProductos adaptador = new AdaptadorCursorProductos(this, cur);
            adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinProducto.setAdapter(adaptador);
            if (spinProducto.getCount() == 0) {
                (((Button) findViewById(R.id.botonAnadir))).setEnabled(false);
                findViewById(R.id.layPrecioUnitario).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layPrecioUnitario).setVisibility(View.VISIBLE);
                (((Button) findViewById(R.id.botonAnadir))).setEnabled(true);
                // Fills the form for the initially selected product, since the listener is
                // attached only afterwards.
                if (cur.moveToPosition(spinProducto.getSelectedItemPosition())) {
                    // precio
                    rellenarProdForm(cur.getFloat(tipoDocumento == 0 ? 2 : 5), DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd"))),
                            DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd"))),
                            mDbHelper.getInventarioDisponible(cur.getInt(0)));
                    cargarRemesas(cur.getInt(0));
                }
            }
        }

        spinProducto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) spinProducto.getAdapter();
                if (adapter != null) {
                    Cursor cur = adapter.getCursor();
                    if (cur.moveToPosition(spinProducto.getSelectedItemPosition())) {
                        // precio
                        float precio = cur.getFloat(tipoDocumento == 0 ? 2 : 5);
                        // iva
                        float ivaprod = DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd")));
                        float recargoprod = DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd")));
                        if (cur.getInt(7) == 1){ //es lote
                        	precio = precio * cur.getFloat(8);
                        }
                        rellenarProdForm(precio, ivaprod, recargoprod, mDbHelper.getInventarioDisponible(cur.getInt(0)));
                        cargarRemesas(cur.getInt(0));

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void cargarRemesas(int idProd){
    	Spinner spRemesa = (Spinner) findViewById(R.id.spinnerRemesa);
    	//cargar remesas
        ArrayList<Producto> prods = mDbHelper.getRemesas(idProd, ConfiguracionFactura.ocultarRemesasVencidas(actividad), true, true);
        // With no remesas the spinner is emptied and hidden, so no stale remesa can stay selected.
        if (prods.size()>0){

        	// The principal product goes at index 0, so once there are remesas the list always has
        	// at least two entries.
        	prods.add(0, new Producto(0, getString(R.string.producto_principal),idProd) //agregamos como primera remesa al producto principal
        	.setInventarioDisponible(
                			mDbHelper.getInventarioDisponible(idProd)));
        	
        	ArrayAdapter<Producto> adapRemesa = new ArrayAdapter<Producto>(actividad, android.R.layout.simple_spinner_item, prods);
        	adapRemesa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	spRemesa.setAdapter(adapRemesa);
        	
        	boolean controlInvent = ConfiguracionFactura.controlarInventario(actividad);
        	
        	// With FIFO the first entry that has stock is chosen; otherwise the last one that has
        	// stock. If no entry has stock, the adapter's default selection stays. Without
        	// inventory control, FIFO takes the principal entry and non-FIFO takes the last
        	// remesa.
        	if (ConfiguracionFactura.isFifo(actividad)){
        		if ((controlInvent) || prods.size()<=1){
	        		//seleccionar la primera remesa importada, o el primero en general
	        		for (int i=0; i<prods.size();  i++)
				    	if (prods.get(i).getInventarioDisponible()>0){
				    		spRemesa.setSelection(i);
				    		break;
				    	}
        		}else
        			spRemesa.setSelection(0); //seleccionar la principal
        	}else{
        		if ((controlInvent) || prods.size()<=1){
	        		//seleccionar la ultima remesa importada, o el ultimo disponible
	        		for (int i=prods.size()-1; i>=0; i--)
				    	if (prods.get(i).getInventarioDisponible()>0){
				    		spRemesa.setSelection(i);
				    		break;
				    	}
        		}else
        			spRemesa.setSelection(prods.size()-1); // la ultima remesa
        	}
        	
        		
        	findViewById(R.id.layRemesa).setVisibility(View.VISIBLE);
        		
        }else{
        		spRemesa.setAdapter(null);
        		findViewById(R.id.layRemesa).setVisibility(View.GONE);
        	}
    }
    
    /**
     * Callers read this row by position: 0 _id, 2 PrecioUnitario, 5 PrecioCompra, 6 CodigoBarra, 7
     * Lote, 8 Cantidad. Reordering or inserting columns here shifts those indices in
     * cargarProductos, buscarCodigoBarra and the listeners.
     */
    private String getQueryProds(String extraWhere){
		String query = "SELECT Id AS _id, Descripcion, PrecioUnitario, Codigo, Inventario, PrecioCompra, CodigoBarra, Lote, Cantidad,UnMedida, IvaProd, EquivalenciaProd,Foto,EspecifTecnicas,CampoLibre,FechaCaducidad,Temporal,IdRemesa FROM Articulos "
		        + extraWhere
		        + " ORDER BY Descripcion"; 
		return query;
    }
    
    /**
     * Asigna los campos del formulario de producto 
     * para mostrar los datos recibidos por params
     * @param precio
     * @param ivaprod
     * @param recargoprod
     * @param cantidad
     */
    private void rellenarProdForm(float precio, float ivaprod, float recargoprod, float cantidad){
    	//Actualizo los precios en la interfaz de AÑADIR PRODUCTO
        ((TextView) findViewById(R.id.txPrecio)).setText(formateadorPrecio.format(precio));
        cbIva = (CheckBox) findViewById(R.id.checkBoxIva);
        cbIva.setText(ConfiguracionFactura.getImpuesto(this, String.valueOf(formateador.format(ivaprod))));
        
        //oculto el edittext para editar el precio dejando el precio en el textview
        findViewById(R.id.txPrecio).setVisibility(View.VISIBLE);
        // Any price edit in progress is dropped whenever a product is loaded, so
        // getPrecioIngresado falls back to the product price.
        findViewById(R.id.icEditPrecio).setVisibility(View.VISIBLE);
        findViewById(R.id.editPrecioUnit).setVisibility(View.GONE);
        findViewById(R.id.icCancelEditPrecio).setVisibility(View.GONE);
        
        //muestro u oculto los datos de las cantidades del articulo segun el control de inventario
        boolean controlInvent = getSharedPreferences("PreferenciasFactura", MODE_PRIVATE).getBoolean("controlInventario", false);
        if (controlInvent){
	        ((TextView) findViewById(R.id.TextViewCantidadPost)).setVisibility(View.VISIBLE);
	        ((TextView) findViewById(R.id.TextViewCantidadPrev)).setVisibility(View.VISIBLE);
	        ((TextView) findViewById(R.id.TextViewCantidad)).setVisibility(View.VISIBLE);
	        ((TextView) findViewById(R.id.TextViewCantidad)).setText(formateadorPrecio.format(cantidad));
        }else{
        	((TextView) findViewById(R.id.TextViewCantidadPost)).setVisibility(View.GONE);
	        ((TextView) findViewById(R.id.TextViewCantidadPrev)).setVisibility(View.GONE);
	        ((TextView) findViewById(R.id.TextViewCantidad)).setVisibility(View.GONE);
        }
        
        // Actualizo %Recargos.
        cbEquiv = (CheckBox) findViewById(R.id.checkBoxEquiv);
        cbEquiv.setText(ConfiguracionFactura.getRecargo(this, String.valueOf(formateador.format(recargoprod))));

        // The equivalence surcharge checkbox is shown only when the product has a non-zero rate.
        if (recargoprod == 0)
            findViewById(R.id.checkBoxEquiv).setVisibility(View.GONE);
        else
            findViewById(R.id.checkBoxEquiv).setVisibility(View.VISIBLE);

        // Runs last so the client's default tax settings apply after the checkbox labels are
        // updated.
        ActivarImpuestosPorDefectoCliente();
    }
    
    private void editarPrecio(){
    	String precio = ((TextView) findViewById(R.id.txPrecio)).getText().toString();
    	((EditText) findViewById(R.id.editPrecioUnit)).setText(precio);
    	
    	//oculto el textview del precio y muestro el edittext para editarlo
    	findViewById(R.id.txPrecio).setVisibility(View.GONE);
        findViewById(R.id.icEditPrecio).setVisibility(View.GONE);
        findViewById(R.id.txMensPrecio).setVisibility(View.VISIBLE);
        findViewById(R.id.editPrecioUnit).setVisibility(View.VISIBLE);
        findViewById(R.id.icCancelEditPrecio).setVisibility(View.VISIBLE);
    }
    
    /***
     * Obtiene el precio introducido o el precio del producto
     * @return
     */
    private float getPrecioIngresado(){
    	float precio = 0f;
    	// The edited price is used only while its field is visible; otherwise the displayed
    	// product price is parsed.
    	if(findViewById(R.id.editPrecioUnit).getVisibility()==View.VISIBLE){ //muestro el edittext con el nuevo precio introducido
    		String sPrecio = ((EditText) findViewById(R.id.editPrecioUnit)).getText().toString();
    		// An empty field counts as price 0.
    		if (sPrecio.length()==0)
        		sPrecio = "0";
        	// A trailing separator gets a zero appended, e.g. "12," becomes "12,0", so the user
        	// may leave the decimals unfinished.
        	if (sPrecio.endsWith(".") || sPrecio.endsWith(",")){ //por si se deja sin poner algún decimal...
        		sPrecio= sPrecio + "0";
        	}
        	DecimalFormat format = ConfiguracionFactura.getDecimalFormatEditText(this);
            try {
				// On a parse failure the trace is printed and the price stays 0.
				precio = format.parse(sPrecio).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }else{//dejo el hecho por defecto
        	String sPrecio = ((TextView) findViewById(R.id.txPrecio)).getText().toString();
            try {
				precio = formateador.parse(sPrecio).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }	
    	return precio;
    }

    private void agregarArticulo(){
    	Intent intent = new Intent (this, FormularioProducto.class);
    	intent.putExtra("codigoArticulo", 0);
    	intent.putExtra("AltaFacturas", true);
    	// The result comes back as request 30 in onActivityResult.
    	startActivityForResult(intent, 30);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request 2 returns from client creation. The newest client of the stored user (default 0)
    	// is selected after reloading the spinner.
    	if (requestCode == 2) {
    		cargarClientes(); // actualiza el spinner
    		SharedPreferences prefe = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE);
    		seleccionarCliente(mDbHelper.getIdClienteNuevo(prefe.getInt("idUsuario", 0))); //selecciona el nuevo cliente
    	}
    	if (requestCode==49374) {  
    	     IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    	     if (scanResult != null && scanResult.getContents()!=null){
    	    	 // While the barcode dialog is open, the scan fills its field instead of searching
    	    	 // the product list.
    	    	 if(codBarraDialogo){
    	    		 EditText edTx = (EditText) dialog.findViewById(R.id.editCodigoBarra);
    	    		 edTx.setText(scanResult.getContents());
    	    		 edTx.requestFocus();
    	    	 }
    	    	 else
    	    		 buscarCodigoBarra(scanResult.getContents());
    	     }
    	}
		if (requestCode==25 && resultCode==RESULT_OK){
			String arts = data.getExtras().getString("Articulos");
			// Anything of length 2 or less, such as "[]", carries no articles and is skipped.
			if (arts.length()>2){
    			try {
					cargarDatosImportados(new JSONArray(arts),new JSONObject(data.getExtras().getString("Cliente")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Request 30 is the one started by agregarArticulo. idArtTemp must be set before
		// cargarProductos so the new, still temporary article passes the Temporal filter.
		if (resultCode == RESULT_OK && requestCode == 30) {
			
			idArtTemp = data.getExtras().getInt("codigoArticulo");
			//actualizar el spinner
			cargarProductos();
			configurarBusquedaProducto();
			
			//seleccionar el producto creado
			Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
			SimpleCursorAdapter adCur = (SimpleCursorAdapter) spinProducto.getAdapter();
			Cursor cur = adCur.getCursor();
			int i=0;
			int pos=0;
			// Finds the spinner position of the created article. If it is not found, position 0 is
			// selected.
			if (cur.moveToFirst()) {
				do {
					if (cur.getInt(0) == idArtTemp) {
						pos = i;
						break;
					}
					i++;
				}while (cur.moveToNext());
			}
			spinProducto.setSelection(pos);
		}
    }
    
    private void buscarCodigoBarra(String codigoBarra){
    	Spinner spProd = (Spinner) findViewById(R.id.spinnerProducto);
    	Cursor cur = ((SimpleCursorAdapter) spProd.getAdapter()).getCursor();
    	boolean encontrado = false;
    	if (cur.moveToFirst()) {
			do {
				// Column 6 is CodigoBarra. Only the first matching article is used, because
				// encontrado ends the loop.
				if (codigoBarra.equals(cur.getString(6))) {
					spProd.setSelection(cur.getPosition());
					
					cargarRemesas(cur.getInt(0));

					// With automatic adding on, the form is refilled for the found article before
					// listarProducto so the line uses its price and taxes.
					if(((CheckBox) findViewById(R.id.cbAgregarAutom)).isChecked()){
						rellenarProdForm(cur.getFloat(tipoDocumento == 0 ? 2 : 5), DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd"))),
	                            DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd"))),
	                            mDbHelper.getInventarioDisponible(cur.getInt(0)));
						if (listarProducto()==true)
							Toast.makeText(this, getString(R.string.producto_listado), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(this, getString(R.string.producto_encontrado), Toast.LENGTH_LONG).show();
					}
					encontrado = true;
					
				}
			} while (cur.moveToNext() && !encontrado);
    	}
    	if(!encontrado){
    		Toast.makeText(this, getString(R.string.no_se_encontro_cod_barra), Toast.LENGTH_LONG).show();
    	}
    }


}
