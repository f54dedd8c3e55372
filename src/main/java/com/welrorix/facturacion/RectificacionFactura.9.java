package com.welrorix.facturacion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

public class RectificacionFactura extends Activity {

	private DecimalFormat formateador;
	private DecimalFormat formateadorPrecio;
	/**
	 * 0 means no existing invoice. A positive value keeps that invoice's hidden clients and
	 * products listed.
	 */
	private int IDFactura=0;
	public DbAdapter mDbHelper;
	private String archivoPreferencias;
	private CheckBox cbEquiv;
	private CheckBox cbIva;
	private int idCategFiltro=0;
	private int idArtTemp=-1;
	Activity actividad;
	private boolean codBarraDialogo=false;
	private Dialog dialog;
	private int tipoDocumento;
	
	

	/**
	 * Callers read columns by index, so keep this order: 0 _id, 2 PrecioUnitario, 5 PrecioCompra,
	 * 6 CodigoBarra, 7 Lote, 8 Cantidad. restoSelect goes between FROM and ORDER BY, so it must
	 * hold the whole WHERE clause.
	 */
	private String getQueryProds(String restoSelect){
		String querySelect = "SELECT Id AS _id"+
				", Descripcion"+ 
				", PrecioUnitario"+
				", Codigo"+
				", Inventario"+
				", PrecioCompra"+
				", CodigoBarra"+
				", Lote"+
				", Cantidad"+
				",UnMedida"+
				", IvaProd"+
				", EquivalenciaProd"+ 
				",Foto"+ 
				",EspecifTecnicas"+ 
				",CampoLibre"+ 
				",FechaCaducidad"+ 
				",Temporal"+ 
				",IdRemesa"+
				" FROM Articulos"
				+" "+restoSelect+" ORDER BY Descripcion";
		return querySelect;
	}
	
	private void cargarRemesas(int idProd){
		Spinner spRemesa=(Spinner)findViewById(R.id.spinnerRemesa);
		ArrayList<Producto> prods=mDbHelper.getRemesas(idProd, ConfiguracionFactura.ocultarRemesasVencidas(actividad), true,true);
		if (prods.size()>0){
			// Index 0 stands for the main product rather than a batch. It has id 0, carries idProd
			// as its original id, and holds its own available stock. The listener on spinnerRemesa
			// relies on id 0 to load the main product.
			prods.add(0, new Producto(0,getString(R.string.producto_principal),idProd).setInventarioDisponible(mDbHelper.getInventarioDisponible(idProd)));
			ArrayAdapter<Producto> adapRemesa=new ArrayAdapter<Producto>(actividad,android.R.layout.simple_spinner_item, prods);
			adapRemesa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spRemesa.setAdapter(adapRemesa);
			boolean controlInvent=ConfiguracionFactura.controlarInventario(actividad);
			// FIFO picks the first batch with stock, otherwise the last one
			if (ConfiguracionFactura.isFifo(actividad)){
				// If no entry has stock, the loop selects nothing and the spinner keeps its
				// current selection.
				if (controlInvent || prods.size()<=1){
					for (int i = 0; i < prods.size(); i++) {
						if (prods.get(i).getInventarioDisponible()>0){
							spRemesa.setSelection(i);
							break;
						}
					}
				}else{
					spRemesa.setSelection(0);
				}
			}else{
				if (controlInvent || prods.size()<=1){
					for (int i = prods.size()-1; i >=0; i--) {
						if (prods.get(i).getInventarioDisponible()>0){
							spRemesa.setSelection(i);
							break;
						}
					}
				}else{
					// Without inventory control, the newest entry is taken whatever its stock.
					spRemesa.setSelection(prods.size()-1);
				}
			}
			
			findViewById(R.id.layRemesa).setVisibility(View.VISIBLE);
		}else{
			spRemesa.setAdapter(null);
			findViewById(R.id.layRemesa).setVisibility(View.GONE);
		}
	}
	
	private void cargarClientes(){

		if (abrirBaseDatos()){
			Spinner spinCliente=(Spinner)findViewById(R.id.spinnerCliente);
			
			// When an invoice is being edited, its own client stays listed even if it has since
			// been hidden, so the spinner can still select it.
			String oculto=" AND (Ocultar=0 "+(IDFactura>0?" OR _id = (SELECT Cliente FROM Facturas WHERE id="+IDFactura+")":"")+")";
			SimpleCursorAdapter adaptador;
			if (ConfiguracionFactura.VerNombreComercial(actividad, archivoPreferencias)){	
				Cursor cur =mDbHelper.getmDb().rawQuery("SELECT IdCliente AS _id" +
						", NombreComercial" +
						"  FROM Clientes" 
						+ " WHERE Idusuario="+ GestionUsuarios.getIdUsuario(this)+" AND TipoPersona="+tipoDocumento+
						oculto+" ORDER BY NombreComercial", null);
				
				adaptador =  new SimpleCursorAdapter(this,android.R.layout.simple_spinner_item,cur,
						new String[]{"NombreComercial"},new int[]{android.R.id.text1});
				
			}else{
				Cursor cur =mDbHelper.getmDb().rawQuery("SELECT IdCliente AS _id" +
						", Nombre" +
						"  FROM Clientes" 
						+ " WHERE Idusuario="+ GestionUsuarios.getIdUsuario(this)+" AND TipoPersona="+tipoDocumento+
						oculto+" ORDER BY Nombre", null);
			
				
				adaptador = new SimpleCursorAdapter(this,android.R.layout.simple_spinner_item,cur,
						new String[]{"Nombre"},new int[]{android.R.id.text1});
				
			}
			adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	    
			spinCliente.setAdapter(adaptador);

			if (spinCliente.getCount()==0){

				// TipoPersona matches tipoDocumento. 0 lists clients; any other value gets the
				// suppliers message.
				if (tipoDocumento==0){
					Toast.makeText(this, getString(R.string.txenohayclientes), Toast.LENGTH_LONG).show();

				}else{
					Toast.makeText(this, getString(R.string.txenohayproveedores), Toast.LENGTH_LONG).show();
				}

			}
			
		}
	}
	
	private void cargarVendedores(){

		if (abrirBaseDatos()){
			Spinner spinVendedor=(Spinner)findViewById(R.id.spVendedor);
			
			Cursor cur =mDbHelper.getmDb().rawQuery("SELECT IdCliente AS _id" +
					", NombreComercial" +
					", comision" +
					"  FROM Clientes" 
					+ " WHERE Idusuario="+ GestionUsuarios.getIdUsuario(this)+" AND TipoPersona=2"+
					" ORDER BY personapordefecto DESC, NombreComercial ASC", null);
			
			String[] columns = new String[] { "_id", "NombreComercial" ,"comision"};
			MatrixCursor extras = new MatrixCursor(columns);
			// Placeholder row with _id 0. Merging it first shifts every seller down by one
			// position.
			extras.addRow(new String[] { "0", "Elegir vendedor","0" });

            // Put the placeholder row before the sellers
            Cursor[] cursors = {extras,cur};
            Cursor extendedCursor = new MergeCursor(cursors);

			SimpleCursorAdapter adaptador;
			adaptador = new SimpleCursorAdapter(this,android.R.layout.simple_spinner_item,extendedCursor,
					new String[]{"NombreComercial"},new int[]{android.R.id.text1});
			adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	    
			spinVendedor.setAdapter(adaptador);
			
			// A count of 1 means only the placeholder is present, so there are no sellers to show.
			if (spinVendedor.getCount()==1 || tipoDocumento==1){
				findViewById(R.id.layVendedores).setVisibility(View.GONE);
				findViewById(R.id.vendedor).setVisibility(View.GONE);
			}else{
				if (mDbHelper.damePersonaPorDef(GestionUsuarios.getIdUsuario(this), 2)==-1){
					spinVendedor.setSelection(0);
				}else{
					spinVendedor.setSelection(1);
				}
			}

		}
	}

	
	private void cargarProductos() {
		if (!ConfiguracionFactura.permitirImportarArchivo(this)){
			findViewById(R.id.layImportArts).setVisibility(View.GONE);
		}
		Spinner spRemesa=(Spinner)findViewById(R.id.spinnerRemesa);
		spRemesa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Producto remesa=(Producto)parent.getSelectedItem();
				if (remesa!=null){
					
					// A positive id is a batch. Id 0 is the main-product entry added in
					// cargarRemesas, so its original product is loaded instead.
					if (remesa.getId()>0){
						remesa=mDbHelper.getProducto(remesa.getId());
					}else{
						remesa=mDbHelper.getProducto(remesa.getIdProductoOriginal());
					}
					float precioVenta=0;
					// Document type 0 uses the sale price; any other type uses the purchase price.
					if (tipoDocumento==0){
						precioVenta=remesa.getPrecioVenta();
					}else{
						precioVenta=remesa.getPrecioCompra();
					}
					float ivaprod=DameElPorcentajeDeIVA(remesa.getIva());
					float recargoprod=DameElPorcentajeDeRecargoDeEquivalencia(remesa.getRecargo());
					if(remesa.isLote()){
						precioVenta=(precioVenta*remesa.getCantLote());
					}
					
					rellenarProdForm(precioVenta, ivaprod, recargoprod, remesa.getInventarioDisponible());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		Spinner spinProducto=(Spinner)findViewById(R.id.spinnerProducto);	
		if (abrirBaseDatos()){	
			Cursor cur =mDbHelper.getmDb().rawQuery(getQueryProds("WHERE Idusuario="
			+ GestionUsuarios.getIdUsuario(this)
			+" AND (Temporal=0 OR _id = "+idArtTemp+") "
			+(idCategFiltro>0?" AND Categoria="+idCategFiltro:"") 
			+" AND IdProdOriginal=0 "+" "
			+" AND (Ocultar=0 "
				+(IDFactura>0?" OR _id IN (SELECT CodigoArticulo FROM ArticulosPorFactura WHERE NumeroFactura="+IDFactura+")":"")
				+") "), null);			

			AdaptadorCursorProductos adaptador = new AdaptadorCursorProductos(this, cur);
			adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			spinProducto.setAdapter(adaptador);					

			if (spinProducto.getCount()==0){
				((Button)findViewById(R.id.botonAnadir)).setEnabled(false);
				findViewById(R.id.layPrecioUnitario).setVisibility(View.GONE);
			}else{
				findViewById(R.id.layPrecioUnitario).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.botonAnadir)).setEnabled(true);
				// The form is filled for the initially selected product here, without waiting for
				// the selection listener.
				if (cur.moveToPosition(spinProducto.getSelectedItemPosition())){
					rellenarProdForm(cur.getFloat(tipoDocumento==0?2:5), DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd"))), 
							DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd"))),
							
							mDbHelper.getInventarioDisponible(cur.getInt(0)));
					
					cargarRemesas(cur.getInt(0));
				}
			}
		}
		
		spinProducto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SimpleCursorAdapter adapter=((SimpleCursorAdapter)spinProducto.getAdapter());
				if (adapter!=null){
					Cursor cur = adapter.getCursor();
					if (cur.moveToPosition(spinProducto.getSelectedItemPosition())){
						float ivaprod, recargoprod;
						float precio = cur.getFloat(tipoDocumento==0?2:5);

						ivaprod=DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd")));
						recargoprod=DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd")));

						// Lot products are priced per lot (Lote / Cantidad columns)
						if (cur.getInt(7)==1)
							precio=precio*cur.getFloat(8);
						rellenarProdForm(precio, ivaprod, recargoprod, mDbHelper.getInventarioDisponible(cur.getInt(0)));
						
						cargarRemesas(cur.getInt(0));
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * Resets the price to display mode, so a price edited by hand for the previous product is
	 * discarded. The tax checkboxes are labelled before ActivarImpuestosPorDefectoCliente runs.
	 */
	private void rellenarProdForm(float precio,float ivaprod,float recargoprod,float cantidad){
		((TextView)findViewById(R.id.txPrecio)).setText(formateadorPrecio.format(precio));
		
		cbIva= (CheckBox) findViewById(R.id.checkBoxIva);			
		cbIva.setText(ConfiguracionFactura.getImpuesto(this, String.valueOf(formateador.format(ivaprod))));
		findViewById(R.id.txPrecio).setVisibility(View.VISIBLE);
		findViewById(R.id.icEditPrecio).setVisibility(View.VISIBLE);
		findViewById(R.id.editPrecioUnit).setVisibility(View.GONE);
		findViewById(R.id.icCancelEditPrecio).setVisibility(View.GONE);
		
		boolean controlInvent=getSharedPreferences("PreferenciasFactura", MODE_PRIVATE).getBoolean("controlInventario", false);
		if (controlInvent){
			findViewById(R.id.TextViewCantidadPost).setVisibility(View.VISIBLE);
			findViewById(R.id.TextViewCantidadPrev).setVisibility(View.VISIBLE);
			findViewById(R.id.TextViewCantidad).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TextViewCantidad)).setText(formateadorPrecio.format(cantidad));
		}else{
			findViewById(R.id.TextViewCantidadPost).setVisibility(View.GONE);
			findViewById(R.id.TextViewCantidadPrev).setVisibility(View.GONE);
			findViewById(R.id.TextViewCantidad).setVisibility(View.GONE);
		}
		
		cbEquiv= (CheckBox) findViewById(R.id.checkBoxEquiv);		
		cbEquiv.setText(ConfiguracionFactura.getRecargo(this, String.valueOf(formateador.format(recargoprod))));
		// Equivalence surcharge is offered only when the product has a non-zero rate.
		if (recargoprod==0){
			findViewById(R.id.checkBoxEquiv).setVisibility(View.GONE);
		}else{
			findViewById(R.id.checkBoxEquiv).setVisibility(View.VISIBLE);
		}
		
		ActivarImpuestosPorDefectoCliente();
	}
	
	private void editarPrecio(){
		String precio=((TextView)findViewById(R.id.txPrecio)).getText().toString();
		((EditText)findViewById(R.id.editPrecioUnit)).setText(precio);
		findViewById(R.id.txPrecio).setVisibility(View.GONE);
		findViewById(R.id.icEditPrecio).setVisibility(View.GONE);
		
		findViewById(R.id.txMensPrecio).setVisibility(View.VISIBLE);
		findViewById(R.id.editPrecioUnit).setVisibility(View.VISIBLE);
		findViewById(R.id.icCancelEditPrecio).setVisibility(View.VISIBLE);
	}
	
	private float getPrecioIngresado(){
		float precio=0;
		if (findViewById(R.id.editPrecioUnit).getVisibility()==View.VISIBLE){
			String sPrecio=((EditText)findViewById(R.id.editPrecioUnit)).getText().toString();			
			// Empty input counts as 0. A trailing separator gets a 0 appended, for example "12,"
			// becomes "12,0". On a parse error the price stays 0.
			if (sPrecio.length()==0) sPrecio="0";
			if (sPrecio.endsWith(".")|| sPrecio.endsWith(",")) sPrecio+="0";
			DecimalFormat format = ConfiguracionFactura.getDecimalFormatEditText(this);
			try {
				precio=format.parse(sPrecio).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			String sPrecio=((TextView)findViewById(R.id.txPrecio)).getText().toString();
			try {
				// The price is not being edited, so the displayed price text is parsed instead.
				precio=formateador.parse(sPrecio).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return precio;
	}

	
	private void agregarArticulo(){
		Intent intent=new Intent(this, FormularioProducto.class);		
		intent.putExtra("codigoArticulo", 0);
		intent.putExtra("AltaFacturas", true);
		// Request code 30 is handled in onActivityResult, which selects the new article.
		startActivityForResult(intent, 30);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==2){
			cargarClientes();
			// Selects the client just created by the form opened with request code 2.
			int idCliente=mDbHelper.getIdClienteNuevo(getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE).getInt("idUsuario",0));
			seleccionarCliente(idCliente);
		}
		
		// Barcode scanner result
		if (requestCode == 49374){
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				if (scanResult.getContents()!=null){
					// A scan started from the dialog fills the dialog's barcode field; otherwise
					// the product list is searched.
					if (codBarraDialogo){
						EditText edTx=(EditText) dialog.findViewById(R.id.editCodigoBarra);
						edTx.setText(scanResult.getContents());
						edTx.requestFocus();
					}else
						buscarCodigoBarra(scanResult.getContents());
				}
			}
		}
		
		if (requestCode==25 && resultCode == RESULT_OK) {
			String arts=data.getExtras().getString("Articulos");
			// An empty JSON array "[]" is 2 characters long, so only a non-empty list is imported.
			// A JSONException is only logged, and then nothing is imported.
			if (arts.length()>2){	
				try {
					JSONArray artsJS = new JSONArray(arts);
					JSONObject cliJS = new JSONObject(data.getExtras().getString("Cliente"));
					cargarDatosImportados(artsJS,cliJS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

        if (resultCode == RESULT_OK && requestCode ==30 ) {
            // Setting idArtTemp lets the temporary article pass the Temporal filter when the
            // products are reloaded.
            idArtTemp = data.getExtras().getInt("codigoArticulo");
        	cargarProductos();
			configurarBusquedaProducto();
			Spinner spinProducto=(Spinner)findViewById(R.id.spinnerProducto);
			SimpleCursorAdapter adCur=(SimpleCursorAdapter)spinProducto.getAdapter();
			Cursor cur=adCur.getCursor();
			int pos = 0;
			if(cur.moveToFirst()){
				int i=0;
				do{
					if(cur.getInt(0)==idArtTemp){
						pos=i;
						break;
					}
					i++;
				}while(cur.moveToNext());
			}
			// Falls back to position 0 if the new article is not in the list.
			spinProducto.setSelection(pos); 
        }
	}
	
	private void buscarCodigoBarra(String codigoBarra){
		Spinner spProd = (Spinner)findViewById(R.id.spinnerProducto);
		SimpleCursorAdapter adapter=((SimpleCursorAdapter)spProd.getAdapter());
		Cursor cur = adapter.getCursor();
		boolean encontrado=false;
		if (cur.moveToFirst()){						
			do{
				// Column 6 is CodigoBarra. The loop stops at the first match, so a duplicate
				// barcode always resolves to the earliest product by Descripcion.
				if (codigoBarra.equals(cur.getString(6))){
					spProd.setSelection(cur.getPosition());
					cargarRemesas(cur.getInt(0));
					if (((CheckBox)findViewById(R.id.cbAgregarAutom)).isChecked()){
						// The form is filled here so that listarProducto sees this product's price
						// and taxes.
						rellenarProdForm(cur.getFloat(tipoDocumento==0?2:5), DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd"))), 
								DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd"))),
								mDbHelper.getInventarioDisponible(cur.getInt(0)));
						if (listarProducto()){
							Toast.makeText(this, getString(R.string.producto_listado), Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(this, getString(R.string.producto_encontrado), Toast.LENGTH_LONG).show();
					}
					encontrado=true;
				}
			}while (cur.moveToNext() && !encontrado);
		}
		if (!encontrado){
			Toast.makeText(this, getString(R.string.no_se_encontro_cod_barra), Toast.LENGTH_LONG).show();
		}
	}
}
