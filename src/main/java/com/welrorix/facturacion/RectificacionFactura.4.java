package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.Utiles;
import java.util.ArrayList;
import java.util.Date;

// Invoice-correction screen.
public class RectificacionFactura extends Activity{
	
	private CheckBox cbIva;
	
	private int tipoDocumento;
	private DecimalFormatter df;
	
	boolean TipoDeCalculo0;
	private boolean mostrarPrecio;
	
	private Spinner spinnerDIAS;
	

	private String archivoPreferencias;
	private int idCategFiltro = 0;
	
	private AdaptadorCajon productos = null;

	Activity actividad;
	private Bundle param;

	public DbAdapter mDbHelper;
	private int auxNum;
	
	private boolean NoVariarInventarioImport;
	
	private Dialog dialog;
	
	/**
	 * Total of per-line discount amounts added through CargaMultiProducto.
	 */
	private float descProd = 0;
	
	private boolean modificar = false;
	/**
	 * Stays null until a stock-tracked line is added while modificar is true.
	 */
	private ArrayList<Item> modificaciones = null;
	
	private void mostrarPrecios(){
		findViewById(R.id.layDatosProd).setVisibility(View.VISIBLE);
		findViewById(R.id.layTotales).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutAgregarPago).setVisibility(View.VISIBLE);
		findViewById(R.id.listaPagosParciales).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
		findViewById(R.id.txDescFac).setVisibility(View.VISIBLE);
		findViewById(R.id.layDescuentoFac).setVisibility(View.VISIBLE);
		findViewById(R.id.layDescuentoFac2).setVisibility(View.VISIBLE);


        ListAdapter adap = ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
        // The payment image and paid checkbox are enabled only while no partial payments are
        // listed.
        if (adap == null || adap.getCount()==0) {
            findViewById(R.id.imagenPago).setEnabled(true);
            findViewById(R.id.cb_pagada).setEnabled(true);
        }
		
		// productos stays null until the first line is added.
		if (productos!= null){
			productos.setMostrarPrecios(true);
			ListaExpandible listaProd = (ListaExpandible)findViewById(R.id.listaProductos);
		    listaProd.updateSize();
		}
	}
	
	private void cargardiasven() {

		//rellena el spinner de días
		spinnerDIAS = (Spinner) findViewById(R.id.spDiasVenc); 
		ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.diasvenc, android.R.layout.simple_spinner_item);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDIAS.setAdapter(spinnerArrayAdapter);
		spinnerDIAS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				switch (pos) {
	            
	                
	                case 0:
	                	DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
						// Date takes years offset from 1900 and 0-based months, as DatePicker
						// returns. The +1 below gives daysBetween2 1-based months.
						Date venc = new Date((pkFecha.getYear()-1900),pkFecha.getMonth(),pkFecha.getDayOfMonth() );
						
						DatePicker pkFecha1 = (DatePicker)findViewById(R.id.fechaEmision);
						Date emision = new Date((pkFecha1.getYear()-1900),pkFecha1.getMonth(),pkFecha1.getDayOfMonth());
						
						int yearvenc = venc.getYear() + 1900;
						int monthvenc = venc.getMonth() +1;
						int dayOfMonthvenc = venc.getDate();
						
						int yearemision = emision.getYear() + 1900;
						int monthemision = emision.getMonth() + 1;
						int dayOfMonthemision = emision.getDate();
						
						int diferencia = Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision);
						
						// Position 0 resets the due date to the issue date only when both already
						// match, so a hand-picked due date is kept.
						if (diferencia == 0)  //si la diferencia es cero(días) se cambia el día de vencimiento 
	                	SumarDiasAFechaVen(0);
	                	break;
	                case 1:
	                	SumarDiasAFechaVen(15);
	                	break;
	                case 2:
	                	SumarDiasAFechaVen(30);
	                	break;
	                case 3:
	                	SumarDiasAFechaVen(45);
	                	break;
	                case 4:
	                	SumarDiasAFechaVen(60);
	                	break;
	                case 5:
	                	SumarDiasAFechaVen(90);
	                	break;
	                default:
	                    
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
			
		});
		
		
	}
	
	/**
	 * Sets the due date to the issue date plus dias, then refreshes the picker, label and day
	 * counter.
	 */
	private void SumarDiasAFechaVen(int dias) {
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
		Date fechaEmision = new Date((pkFecha.getYear()-1900),pkFecha.getMonth(),pkFecha.getDayOfMonth());
		
		Date fechevenc = Utiles.sumaDias(fechaEmision, dias);
		
		int year = fechevenc.getYear() + 1900;
		// Month stays 0-based for updateDate, and the label adds 1. For example, 0 is shown as 1.
		int month = fechevenc.getMonth();
		int dayOfMonth = fechevenc.getDate();
		
		DatePicker pkFecha1 = (DatePicker)findViewById(R.id.fechaVencimiento);
		pkFecha1.updateDate(year, month, dayOfMonth);
		((TextView)findViewById(R.id.tFechaVencimiento)).setText(dayOfMonth+"-"+(month+1)+"-"+year);
		actualizarVencDias();
	}
	
	private void confMostrarRetencion() {
		
		// Retention is read from the fixed PreferenciasFactura file, not from archivoPreferencias.
		SharedPreferences preferencias = getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE);
        float valorRetencion = preferencias.getFloat("retencion", 0);
        // The retention rows are hidden only when the stored value is exactly 0, which is also the
        // default when the key is missing.
        if (valorRetencion==0) {
        	findViewById(R.id.layRetencion).setVisibility(View.GONE);
        	findViewById(R.id.checkBoxRetencionLayout).setVisibility(View.GONE);
        }
    }
	
	private void cargarTextosPers() {
		
		String txRetencion = PersonalizacionTextos.getRetencion(this);
		String txEquiv = PersonalizacionTextos.getEquivalencia(this);
		
		((TextView)findViewById(R.id.txViewRetencion)).setText(txRetencion + ": ");
		((TextView)findViewById(R.id.textPorcentajeEquiv1)).setText(txEquiv + ": ");
		((TextView)findViewById(R.id.textPorcentajeEquiv2)).setText(txEquiv + ": ");
		((TextView)findViewById(R.id.textPorcentajeEquiv3)).setText(txEquiv + ": ");
		
		((CheckBox)findViewById(R.id.checkBoxRetencion)).setText(txRetencion);
		((CheckBox)findViewById(R.id.checkBoxEquiv)).setText(txEquiv);
		
		cbIva = ((CheckBox)findViewById(R.id.checkBoxIva));
		cbIva.setText(ConfiguracionFactura.getImpuesto(this));
		
		String txComentariofijo = PersonalizacionTextos.getpersTextoComentario(this);
		((EditText)findViewById(R.id.editComentario)).setText(txComentariofijo);
		
		((RadioButton)findViewById(R.id.radioAlbaran)).setText(PersonalizacionTextos.getAlbaran(this));
		
		MostrarBasesImponibles();

	}
	

	private void actualizarVencDias() {
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
		Date venc = new Date((pkFecha.getYear()-1900),pkFecha.getMonth(),pkFecha.getDayOfMonth() );
		
		DatePicker pkFecha1 = (DatePicker)findViewById(R.id.fechaEmision);
		Date emision = new Date((pkFecha1.getYear()-1900),pkFecha1.getMonth(),pkFecha1.getDayOfMonth());
		
		int yearvenc = venc.getYear() + 1900;
		int monthvenc = venc.getMonth() +1;
		int dayOfMonthvenc = venc.getDate();
		
		int yearemision = emision.getYear() + 1900;
		int monthemision = emision.getMonth() + 1;
		int dayOfMonthemision = emision.getDate();
		
		// The difference is computed with the due date first and the issue date second.
		String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
		((TextView)findViewById(R.id.txDias)).setText(getString(R.string.txdias, diferencia));
	}
	
	private void confDiasVenc() {
		// The day counter is shown only when due dates are enabled in the preferences.
		if (ConfiguracionFactura.showVencimiento(this, archivoPreferencias)) {
			TextView txVencDias = (TextView)findViewById(R.id.txDias);
			actualizarVencDias();
			txVencDias.setVisibility(View.VISIBLE);
		}
	}
	
	private void cargarCategs() {
		
		if (ConfiguracionFactura.filtrarProductosEnAltaFacturas(actividad, archivoPreferencias)) {
			
			SharedPreferences userPreferencias = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE);
			int idUsuario = userPreferencias.getInt("idUsuario", 0);
			
			ArrayList<Item> categs = mDbHelper.getCategorias(idUsuario);
			// An entry with id 0 is placed first so it is the initial selection. Spinner reports
			// that initial selection, which triggers the first product load.
			categs.add(0, new Item(0, getString(R.string.todas)));
			
			ArrayAdapter<Item> adap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categs);
			adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spCategs = (Spinner)findViewById(R.id.spinnerCateg);
			spCategs.setAdapter(adap);
			spCategs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
					idCategFiltro = adap.getItem(pos).getId();
					cargarProductos();
					configurarBusquedaProducto();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					
				}
				
			});
		}
		else {
			findViewById(R.id.layCateg).setVisibility(View.GONE);
		}
	}
	
	private void cargarCliente() {
		// Bundle.getInt returns 0 for a missing key, so both an absent client and client 0 select
		// nothing.
		if (param.getInt("idCliente") != 0) {
			seleccionarCliente(param.getInt("idCliente"));
		}
	}
	
	private boolean seleccionarCliente(int idCliente) {
		//selecciona el cliente en el Spinner
		Spinner spCli =(Spinner) findViewById(R.id.spinnerCliente);
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) spCli.getAdapter();
		Cursor clientes = adapter.getCursor();
		
		boolean encontrado = false;
		
		// On a match the cursor is moved to the last row, so the next moveToNext fails and the
		// loop stops at the first match.
		if (clientes.moveToFirst())
			do{
				int idClienteSP = clientes.getInt(0);
				if (idCliente == idClienteSP){
					spCli.setSelection(clientes.getPosition());
					clientes.moveToLast();
					encontrado = true;
				}
			}while (clientes.moveToNext());
		
		//activar impuestos por defecto del cliente y de la comprobación de retención especial
		ActivarImpuestosPorDefectoCliente();
		ComprobarRetencionEspecial();
		
		return encontrado;
	}

	private void elegirVendedor(int idVendedor) {
		Spinner spinVendedor =(Spinner) findViewById(R.id.spVendedor);
		// An id of 0 selects position 0 without scanning the cursor.
		if (idVendedor == 0){
			spinVendedor.setSelection(0);
		}
		else {
			Cursor Vendedores;
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) spinVendedor.getAdapter();
			Vendedores = adapter.getCursor();
			if (Vendedores.moveToFirst())
				do{
					int idVen = Vendedores.getInt(0);
					if (idVendedor == idVen){
						spinVendedor.setSelection(Vendedores.getPosition());
						Vendedores.moveToLast();
					}
				}while (Vendedores.moveToNext());
		}
	}


	protected void dialogoElimProducto(long idProducto) {
		// The id is truncated to int and kept in auxNum for eliminarProducto, which the confirm
		// button calls later.
		auxNum = (int) idProducto;
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		// 2. Chain together various setter methods to set the dialog characteristics
		constructorDialogo.setTitle(getString(R.string.txmsg11)).setCancelable(true)
		           .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   eliminarProducto();
		               }
		           })
		           .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		// 3. Get the AlertDialog from create()
		AlertDialog dialogo = constructorDialogo.create();
		
		dialogo.show();
	}
	
	
	/**
	 * Agregar un producto a la lista de productos de la factura
	 * 
	 * @param MyCandena descripcion producto
	 * @param MyId Identificador
	 * @param MyCantidad cantidad
	 * @param MyPrecio precio por unidad 
	 * @param MyCodi codigo
	 * @param MyIva %IVA
	 * @param mostrarDialogoInventario si es false, no se muestra el diálogo de inventario
	 */
	protected void CargaMultiProducto(String MyCandena, int MyId, float MyCantidad, float MyPrecio,
			int MyDescuento, String MyCodi, int MyIva, int MyEquivProd, boolean mostrarDialogoInventario,
			int idAux, float porcEquiv, float porcIva, boolean actualizarPagos, float importeIvaAlbaran, float importeRecargoAlbaran) {
		
		if (valorarsihaycliente() &&  valorarsihayproductos()){
		
			Spinner spinProd = (Spinner)findViewById(R.id.spinnerProducto);
			SimpleCursorAdapter adap = (SimpleCursorAdapter) spinProd.getAdapter();
			Cursor cur = adap.getCursor();
			// Columns 7, 8 and 9 of this row are read later for lot data, so the cursor must sit
			// on the selected product.
			cur.moveToPosition(spinProd.getSelectedItemPosition());
			
			EditText editCant = (EditText) findViewById(R.id.editCantidad);
			if (editCant.getText().toString().length() == 0)  editCant.setText("1");
			// A quantity of 0 is treated as 1, and an empty quantity field is filled with "1".
			if (MyCantidad == 0) MyCantidad=1;
			
			// Inventory control comes from PreferenciasFactura, while the invoice format comes
			// from archivoPreferencias.
			SharedPreferences preferenciasinvent = getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE);
			SharedPreferences preferencias = getSharedPreferences(archivoPreferencias, Context.MODE_PRIVATE);
			
			boolean hayStock = true;
			float invDisponible = 0;
			boolean ControlarInventario = preferenciasinvent.getBoolean("controlInventario", false);
			
			// Imported documents skip inventory control regardless of the preference.
			if (NoVariarInventarioImport) ControlarInventario = false;
			
			// Stock is checked only for ids above 0 with control enabled. If the database does not
			// open, hayStock stays true and the line is added with no inventory change.
			if (MyId>0 && ControlarInventario){
				if (abrirBaseDatos()){
					float auxCant = MyCantidad;
	
					invDisponible = mDbHelper.getInventarioDisponible(MyId);
					// Only document type 0 rejects a line when stock is short. Type 1 takes the
					// full quantity only if the received box is checked, otherwise 0, and any
					// other type always takes the full quantity.
					if (tipoDocumento == 0 && invDisponible < auxCant){
						hayStock = false;
					}
					else {
						if (tipoDocumento == 1){
							boolean hayReal =  ((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked();
							if (hayReal) auxCant = auxCant * 1;   			
							else auxCant = 0; 
						}
						
						mDbHelper.reducirInventario(auxCant, MyId);
					}
					
					// Records the product id with the quantity actually taken from inventory,
					// which is 0 for unreceived type 1 lines, and only while modifying.
					if (modificar && hayStock){
				    	if (modificaciones == null)  modificaciones = new ArrayList<Item>();
				    	modificaciones.add(new Item(MyId,auxCant));
				    }

				}
			}
			
			
			if (hayStock){
				// existe is never set to true here, so a product already in the list is added
				// again as a separate line rather than merged.
				boolean existe = false;
				
				//si el producto no existe lo agrega
				if (!existe){
					float iva = -1;
					CheckBox ckBx = (CheckBox)findViewById(R.id.checkBoxIva);
					// A porcIva other than -1 overrides the checkbox, and -1 means no tax. Formats
					// 3, 4, 7 and 8 force 0 even over an explicit percentage.
					if (ckBx.isChecked() || porcIva != -1) {
						if (porcIva != -1) 
							iva = porcIva;
						else 
							iva = DameElPorcentajeDeIVA(MyIva);
						int tipoFac = preferencias.getInt("formatoFactura", 1);
						if (tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8) iva = 0;
					}
				
					float PorcRecargoEquivalencia = -1;
					CheckBox ckBxRecargo = (CheckBox)findViewById(R.id.checkBoxEquiv);
					// Same rule as the tax rate: -1 means no surcharge, an explicit porcEquiv
					// overrides the checkbox, and formats 3, 4, 7 and 8 force 0.
					if (ckBxRecargo.isChecked() || porcEquiv != -1) {
						if (porcEquiv != -1) 
							PorcRecargoEquivalencia = porcEquiv;
						else 
							PorcRecargoEquivalencia = DameElPorcentajeDeRecargoDeEquivalencia(MyEquivProd);
						int tipoFac = preferencias.getInt("formatoFactura", 1);
						if (tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8) PorcRecargoEquivalencia = 0;
					}
					
					// The per-unit discount is rounded before scaling by quantity. For example,
					// price 20 at 15% gives 3.00 per unit, and 4 units add 12 to descProd.
					float montoDescPorProd = df.redondeo((MyPrecio * MyDescuento) /100);
					float montoDesc = MyCantidad * montoDescPorProd; 
					// descProd accumulates across every added line and is not reset in this
					// method.
					descProd += montoDesc;
					String datosLote = "";
					if (cur.getInt(7) == 1)
						datosLote = getDatosLote(cur.getFloat(8), MyPrecio, cur.getInt(9));
					CajonProducto cajon = new CajonProducto(MyCandena, MyId, MyPrecio, MyCantidad, iva, MyCodi, MyDescuento, datosLote, PorcRecargoEquivalencia, 
							importeIvaAlbaran, importeRecargoAlbaran);
					if (idAux>0)
						cajon.setNumAux(idAux);
					
					if (productos == null)
						productos = new AdaptadorCajon(this, new CajonProducto[] { cajon }, TipoDeCalculo0, mostrarPrecio);
					else {
						// The list is an array, so each add copies it into one a slot longer and
						// builds a new adapter. That adapter must be re-set on the list below.
						CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length + 1];
						System.arraycopy(productos.getListaCajones(), 0, cajones, 0, productos.getListaCajones().length);
						cajones[productos.getListaCajones().length] = cajon;
						productos = new AdaptadorCajon(this, cajones, TipoDeCalculo0, mostrarPrecio);
					}
					// Integer.valueOf throws NumberFormatException if the invoice discount field
					// is empty or not a whole number.
					productos.setPorcDescuento(Integer.valueOf(((TextView)findViewById(R.id.editDescuento)).getText().toString()));
					
					productos.notifyDataSetChanged();
					
				}
				
				//Resetear descuento
				((TextView)findViewById(R.id.editDescuentoProd)).setText("0");
				((SeekBar)findViewById(R.id.seekDescProd)).setProgress(0);
				
				ListaExpandible listaProd = (ListaExpandible)findViewById(R.id.listaProductos);
				listaProd.setAdapter(productos);
				listaProd.setVisibility(View.VISIBLE);
				listaProd.updateSize();
				
				TextView view1 = ((TextView)findViewById(R.id.editDescuento));
				// Totals are passed the gross quantity times price, without the line discount.
				actualizarTotales(MyCantidad*MyPrecio);
			}
			else
			{
				// When the flag is false, a product with insufficient stock is dropped without any
				// message.
				if (mostrarDialogoInventario){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setMessage(getString(R.string.inventario_insuficiente) + "\n" + getString(R.string.inventario_disponible) + ": " + invDisponible);
                    builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                		   public void onClick(DialogInterface dialog, int which) {
                			   dialog.dismiss();
                		   }
                	   });
                    builder.create().show();
				}
			}
			
			// Runs whether or not the line was added.
			if (actualizarPagos) actualizarPagosMaximo();
		}else{
			//no hay cliente o productos seleccionados
			Toast toast1 = Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT);
			toast1.show();
		}
	}
}
