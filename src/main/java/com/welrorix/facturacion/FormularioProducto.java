/*
 * Shows a form that creates or edits a product row in the Articulos table, and the same form also
 * edits a "remesa": a row of its own that points to a main product through IdProdOriginal.
 * onCreate fills the category, supplier, tax and surcharge spinners. It wires watchers that derive
 * the sale price from cost and a percentage, then loads an existing row when the intent carries
 * ID_PRODUCTO or REMESA_ID_PROD_ORIG. The listeners leave their choices in fields such as
 * idTipoIva, idTipoEquivalencia, bitmap, uriImagen, imgEliminada and fechaCaducidad, which
 * guardarArticulo reads when it inserts or updates the row and returns the description and id as
 * the activity result. Remesas are added or edited by starting this same activity for result on
 * itself, and onActivityResult reloads the remesa list and can chain to the next remesa.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.dialogos.DialogoInformeProd;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.IntentIntegrator;
import com.welrorix.facturacion.utiles.IntentResult;
import com.welrorix.facturacion.utiles.NumberTextWatcher;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FormularioProducto extends Activity {

	/**
	 * Intent extra with the id of the row to edit; absent or 0 means a new row is inserted on
	 * save. The result intent reuses this same key text for the saved id.
	 */
	public static final String ID_PRODUCTO = "codigoArticulo";
	/**
	 * Intent extra flag; when true the cbGuardar checkbox is shown, and an unchecked cbGuardar
	 * makes the save store Temporal=1.
	 */
	public static final String ALTA_FACTURAS = "AltaFacturas";
	/**
	 * Intent extra with the id of the main product when this instance handles a remesa; any value
	 * above 0 puts the form in remesa mode (locked fields, generated IdRemesa, IdProdOriginal set,
	 * tinted background).
	 */
	public static final String REMESA_ID_PROD_ORIG = "remesaIdProdOrig";
	/**
	 * Result extra by which a child remesa instance asks its parent to open another remesa: the
	 * child finishes with this id and the parent's onActivityResult opens it.
	 */
	private static final String ID_REMESA = "IdRemesa";
	/**
	 * Request code used when this activity starts another instance of itself for a remesa.
	 */
	private static final int ADD_REMESA = 10;
	/**
	 * Id of the row being edited; 0 makes guardarArticulo insert, after which it holds the new row
	 * id, or -1 if the insert failed.
	 */
	int codArticulo = 0;
	SQLiteDatabase baseDatos;
	private DbAdapter mDbHelper;
	private int idTipoIva;
	private int idTipoEquivalencia;
	ArrayAdapter<String> adaptadorCateg;
	/**
	 * Request codes for camera, scanner and gallery; onActivityResult tells results apart by these
	 * values together with ADD_REMESA and the scanner's own code.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 225;
	private static final int SCAN = 150;
	private static final int PICKFILE_RESULT_CODE = 105;
	/**
	 * Image picked in this session; when non-null, copiarImagen writes it to a file on save.
	 */
	private Bitmap bitmap = null;
	/**
	 * Set only for gallery picks, so onSaveInstanceState can store the Uri instead of the bitmap;
	 * cleared by the camera and delete paths.
	 */
	private Uri uriImagen = null;
	/**
	 * Set by the delete button and cleared by any new pick; on save it removes the stored file and
	 * blanks the Foto column.
	 */
	private boolean imgEliminada = false;
	/**
	 * File name read from the loaded row's photo column; copiarImagen returns it when no new
	 * bitmap was picked.
	 */
	private String rutaFoto;
	private boolean fromAltaFac;
	/**
	 * Expiry date; null means none and is saved as an empty string.
	 */
	private Date fechaCaducidad = null;
	private int remesaProdOrig = 0;
	/**
	 * Set when a remesa was added or deleted, so onBackPressed returns RESULT_OK and the caller
	 * knows to refresh.
	 */
	private boolean modificado = false;
	/**
	 * Next page index handed to getRemesas by the load-more icon; cargarRemesas resets it on page
	 * 0 and increments it after each load.
	 */
	private int page = 0;
	/**
	 * Order matters here: the spinners get their adapters before cargarDatosFormulario selects
	 * positions in them, and the price watchers are attached before loading, so values written by
	 * the load pass through them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.formularioproducto);
		setTitle(getString(R.string.txcfagregarproducto));	
		// This preference file supplies the tax rates, surcharge rates, their labels and the
		// inventory switch used further down.
		SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", 0);

		TextView v = (TextView) findViewById(R.id.textUsuario);
		SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios", 0);
		v.setText(preferencias.getString("nombre", "Usuario"));

		mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		ImageView ay = (ImageView) findViewById(R.id.imagenAyuda);
		ay.setOnClickListener(new OnClickListener() {            
			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(FormularioProducto.this);
				dR.mostrarResultado(getString(R.string.ayudaFormProd));
				dR.show();
			}
		});

		// With no database handle the category and supplier spinners get no adapter;
		// cargarDatosFormulario and guardarArticulo check the handle the same way.
		if (abrirBaseDatos()) {

			// Categories of the current user plus the shared ones stored with Idusuario=0, sorted
			// by description. cargarDatosFormulario runs the same filter and order, so its row
			// index equals the spinner position.
			Cursor cur = baseDatos.rawQuery("SELECT Descripcion FROM CategoriasArticulo " +
					" WHERE Idusuario="+GestionUsuarios.getIdUsuario(FormularioProducto.this) +
					" OR Idusuario=0 ORDER BY Descripcion" , null);

			String listaCategorias[] = null;

			// The array is sized from the cursor count, so the loop below fills it exactly.
			listaCategorias = new String[cur.getCount()];
			int i=0;

			//Nos aseguramos de que existe al menos un registro
			if (cur.moveToFirst()) {
				//Recorremos el cursor hasta que no haya más registros
				do {			  
					listaCategorias[i] = cur.getString(0);
					i++;
				} while(cur.moveToNext());
			}
			cur.close();

			if (listaCategorias.length != 0){
				Spinner categorias;
				adaptadorCateg = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaCategorias);

				categorias = (Spinner) findViewById(R.id.spinnerCateg);
				adaptadorCateg.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				categorias.setAdapter(adaptadorCateg);

				// Preselects the category whose text equals the txotros string, the default for a
				// new product.
				categorias.setSelection(adaptadorCateg.getPosition(getString(R.string.txotros)));
			}

			// A blank Cliente with id 0 goes in position 0 so "no supplier" can be chosen; it
			// saves as IdProveedor 0, and cargarDatosFormulario treats any position above 0 as a
			// set supplier.
			ArrayList<Cliente> provs = mDbHelper.getClientesUsuario(GestionUsuarios.getIdUsuario(FormularioProducto.this), 1);
			provs.add(0, new Cliente(0, ""));
			ArrayAdapter<Cliente> adap = new ArrayAdapter<Cliente>(FormularioProducto.this, android.R.layout.simple_spinner_item, provs);
			adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			((Spinner)findViewById(R.id.spProveedores)).setAdapter(adap);

		}

		final TextView txLote = (TextView) findViewById(R.id.txPrecioLote);
		final TextView txCostoLote = (TextView) findViewById(R.id.txCostoLote);
		final EditText Porcent = (EditText) findViewById(R.id.editPorcent);
		final EditText PreciCompra = (EditText) findViewById(R.id.editPrecioCompra);
		// Locale-aware formatter used to parse and print every amount in the percentage listeners
		// below.
		final DecimalFormat MyFloat = ConfiguracionFactura.getDecimalFormatter(this);

		CheckBox cbp = (CheckBox) findViewById(R.id.cbPorcent);
		// Markup mode. This checkbox and cbPorcent2 exclude each other: checking one unchecks the
		// other. While either is checked the sale price field is disabled and filled by
		// calculation.
		cbp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {           // CREACION DEL LISTENER DE PORCENTAJE

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		// ESTA FUNCION ACTUA CUANDO CAMBIA EL ESTADO DEL CHECKBOX  
				if (isChecked==true){

					if (((CheckBox) findViewById(R.id.cbPorcent2)).isChecked()){
						((CheckBox) findViewById(R.id.cbPorcent2)).setChecked(false);
					}

					((EditText) findViewById(R.id.editPorcent)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.TextPorcent)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editPrecio)).setEnabled(false);

					try {
						// A parse failure skips the price update and only prints the stack trace.
						// Example: cost 50 and 20 percent give 50 + 50*0.2 = 60.
						float porcen=MyFloat.parse(Porcent.getText().toString()).floatValue();  	// OBTENEMOS EL NUMERO INTRODUCIDO
						float precio=MyFloat.parse(PreciCompra.getText().toString()).floatValue();  	// OBTENEMOS EL PRECIO DE COMPRA
						if (porcen>0) ((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio+precio*(porcen*0.01)));    // PRECIO DE VENTTA = AL NUMERO MAS LO ANTERIOR 
						else ((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					Toast.makeText(FormularioProducto.this, getString(R.string.Ventana_Porcentaje), Toast.LENGTH_SHORT).show();
				}

				else {
					((EditText) findViewById(R.id.editPorcent)).setVisibility(View.INVISIBLE);
					((TextView) findViewById(R.id.TextPorcent)).setVisibility(View.INVISIBLE);
					((EditText) findViewById(R.id.editPrecio)).setEnabled(true);

				}   
			}
		});


		CheckBox cbp2 = (CheckBox) findViewById(R.id.cbPorcent2);           // AL DAR CLIC AL CHECKBOX AGREGAMOS UN LISTENER
		// Margin mode: sale price = cost / (1 - p/100), so the percentage is the share of the sale
		// price that is profit.
		cbp2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {           // CREACION DEL LISTENER DE PORCENTAJE

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		// ESTA FUNCION ACTUA CUANDO CAMBIA EL ESTADO DEL CHECKBOX  
				if (isChecked==true){

					if (((CheckBox) findViewById(R.id.cbPorcent)).isChecked()){
						((CheckBox) findViewById(R.id.cbPorcent)).setChecked(false);
					}

					((EditText) findViewById(R.id.editPorcent)).setVisibility(View.VISIBLE);				// SI IsChecked = TRUE ENTONCES MOSTRAR EL EditText
					((TextView) findViewById(R.id.TextPorcent)).setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editPrecio)).setEnabled(false);					// DESHABILITAMOS EL PRECIO DE VENTA

					try {
						float porcen=MyFloat.parse(Porcent.getText().toString()).floatValue();  	// OBTENEMOS EL NUMERO INTRODUCIDO
						float precio=MyFloat.parse(PreciCompra.getText().toString()).floatValue();  	// OBTENEMOS EL PRECIO DE COMPRA

						// The percentage is capped at 99 because 100 would divide by zero and more
						// would give a negative price. Example: cost 60 and 25 percent give 60 /
						// 0.75 = 80. Writing "99" into the field fires its own watcher again.
						if (porcen>0) {
							if (porcen>=100) {
								Toast.makeText(FormularioProducto.this, getString(R.string.comomaximo), Toast.LENGTH_SHORT).show();
								porcen=99;
								((EditText) findViewById(R.id.editPorcent)).setText("99");
							}
							((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format((precio)/(1-(porcen*0.01))));   // PRECIO DE VENTA = AL NUMERO MENOS LO ANTERIOR 
						} else ((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio));
					}
					catch (ParseException e) {
						e.printStackTrace();
					}
					Toast.makeText(FormularioProducto.this, getString(R.string.Ventana_Porcentaje), Toast.LENGTH_SHORT).show();
				}
				else {
					((EditText) findViewById(R.id.editPorcent)).setVisibility(View.INVISIBLE);
					((TextView) findViewById(R.id.TextPorcent)).setVisibility(View.INVISIBLE);
					((EditText) findViewById(R.id.editPrecio)).setEnabled(true);
				}   
			}
		});

		// Recomputes the sale price on each change of the percentage, with the margin formula when
		// cbPorcent2 is checked and the markup formula in every other case.
		Porcent.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
					int before, int count) { 
			} 
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) { 
			} 
			@Override 
			public void afterTextChanged(Editable s) {

				float precio=0;
				float porcen=0;

				// An empty field is replaced with "0" so parsing succeeds; that setText runs this
				// watcher once more with "0".
				if(((EditText) findViewById(R.id.editPorcent)).getText().length()==0){
					((EditText) findViewById(R.id.editPorcent)).setText("0");
				}

				// On a parse failure the local value stays at 0, so an unreadable cost counts as
				// 0.
				try {
					precio = MyFloat.parse(PreciCompra.getText().toString()).floatValue();
				} catch (ParseException e1) {
					e1.printStackTrace();
				};
				try {
					porcen = MyFloat.parse(Porcent.getText().toString()).floatValue();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				if (((CheckBox) findViewById(R.id.cbPorcent2)).isChecked()){

					if (porcen>0){
						// Same 99 cap as in the checkbox listener, applied while typing.
						if (porcen>=100){
							Toast.makeText(FormularioProducto.this, getString(R.string.comomaximo), Toast.LENGTH_SHORT).show();
							porcen=99;
							((EditText) findViewById(R.id.editPorcent)).setText("99");
						}
						((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format((precio)/(1-(porcen*0.01))));   // PRECIO DE VENTA = AL NUMERO MENOS LO ANTERIOR
					} else ((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio));	 
				}

				else {
					if (porcen>0){
						((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio+precio*(porcen*0.01)));   // PRECIO DE VENTA = AL NUMERO MAS LO ANTERIOR
					} else ((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio));
				}
			}
		});

		// Recomputes the sale price when the cost changes; nothing is written here unless
		// cbPorcent is checked.
		PreciCompra.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
					int before, int count) { 
			} 
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) { 
			} 
			@Override 
			public void afterTextChanged(Editable s) {
				float precio=0;
				float porcen=0;

				// Same empty-to-"0" step as the percentage watcher, so both fields parse.
				if(((EditText) findViewById(R.id.editPorcent)).getText().length()==0){
					((EditText) findViewById(R.id.editPorcent)).setText("0");
				}

				try {
					precio = MyFloat.parse(PreciCompra.getText().toString()).floatValue();
				} catch (ParseException e1) {
					e1.printStackTrace();
				};
				try {
					porcen = MyFloat.parse(Porcent.getText().toString()).floatValue();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				if (porcen>0 && ((CheckBox) findViewById(R.id.cbPorcent)).isChecked()){
					if (porcen>=100){
						Toast.makeText(FormularioProducto.this, getString(R.string.comomaximo), Toast.LENGTH_SHORT).show();
						porcen=99;
						((EditText) findViewById(R.id.editPorcent)).setText("99");
					}
					((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format((precio)/(1-(porcen*0.01))));   // PRECIO DE VENTA = AL NUMERO MENOS LO ANTERIOR 
				}

				// Markup step: with cost 40 and 10 percent the sale price becomes 44; with
				// percentage 0 it equals the cost.
				if (((CheckBox) findViewById(R.id.cbPorcent)).isChecked()){
					((EditText) findViewById(R.id.editPrecio)).setText("0");

					if (porcen>0){
						if (porcen>=100){
							Toast.makeText(FormularioProducto.this, getString(R.string.comomaximo), Toast.LENGTH_SHORT).show();
							porcen=99;
							((EditText) findViewById(R.id.editPorcent)).setText("99");
						}

						((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio+precio*(porcen*0.01))); // PRECIO DE VENTA = AL NUMERO MAS LO ANTERIOR 
					}
					else ((EditText) findViewById(R.id.editPrecio)).setText(MyFloat.format(precio));
				}
			}
		});

		// Lot labels: txLote shows sale price times lot quantity and txCostoLote shows cost times
		// lot quantity, both recomputed when either of their fields changes.
		addTextWatcher(txLote, (EditText)findViewById(R.id.edCantLote), (EditText)findViewById(R.id.editPrecio), this);
		addTextWatcher(txCostoLote, (EditText)findViewById(R.id.edCantLote), (EditText)findViewById(R.id.editPrecioCompra), this);

		CheckBox cbLotes = ((CheckBox)findViewById(R.id.cbLote));
		// The lot block shows only while lots are on, and the inventory label then says stock is
		// counted in lots.
		cbLotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {           // CREACION DEL LISTENER DE LOTES

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		// ESTA FUNCION ACTUA CUANDO CAMBIA EL ESTADO DEL CHECKBOX  
				if (isChecked) {
					findViewById(R.id.layLote).setVisibility(View.VISIBLE);
					txLote.setVisibility(View.VISIBLE);
					txCostoLote.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.textInventario)).setText(getString(R.string.inventario_disponible) + " (" + getString(R.string.lotes) + ")");
				} else {
					txLote.setVisibility(View.GONE);
					txCostoLote.setVisibility(View.GONE);
					findViewById(R.id.layLote).setVisibility(View.GONE);
					((TextView)findViewById(R.id.textInventario)).setText(getString(R.string.inventario_disponible));
				}
			}
		});

		EditText edPrecio = (EditText) findViewById(R.id.editPrecio);
		// Each numeric field also gets a NumberTextWatcher; it is added after the percentage and
		// lot watchers, so on every edit those run first.
		edPrecio.addTextChangedListener(new NumberTextWatcher(edPrecio, this));

		EditText edCosto = (EditText) findViewById(R.id.editPrecioCompra);
		edCosto.addTextChangedListener(new NumberTextWatcher(edCosto, this));

		EditText edCantLote = (EditText) findViewById(R.id.edCantLote);
		edCantLote.addTextChangedListener(new NumberTextWatcher(edCantLote, this));

		EditText edInventario = (EditText) findViewById(R.id.editInventario);
		edInventario.addTextChangedListener(new NumberTextWatcher(edInventario, this));

		EditText edPorcent = (EditText) findViewById(R.id.editPorcent);
		edPorcent.addTextChangedListener(new NumberTextWatcher(edPorcent, this));

		TextView textorecargoprod= (TextView) findViewById (R.id.textoequiprod); 

		// Three surcharge rates, each 0 when unset; they only build the labels, and the product
		// stores the chosen index, not the rate.
		float equi = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
		float equi2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
		float equi3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));

		String[] Equivalencias = {getString(R.string.Tipoderecargo1)+" > "+(equi)+"%",
				getString(R.string.Tipoderecargo2)+" > "+(equi2)+"%" , getString(R.string.Tipoderecargo3)+" > "+(equi3)+"%"};

		final Spinner spinnerEQUI = (Spinner) findViewById(R.id.spinnerEQUI);
		((Spinner) findViewById(R.id.spinnerEQUI)).setEnabled(false);
		ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Equivalencias);
		spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spinnerEQUI.setAdapter(spinnerArrayAdapter2);

		// When all three surcharge rates are 0 the row is hidden and no listener is attached;
		// idTipoEquivalencia is then set only by the tax spinner.
		if (equi == 0 && equi2 == 0 && equi3 == 0){
			((Spinner) findViewById(R.id.spinnerEQUI)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.textoequiprod)).setVisibility(View.GONE);   
		} else {

			preferenciasFactura = getSharedPreferences("PreferenciasFactura", 0);
			String tipoequivalencia = String.valueOf(preferenciasFactura.getString("txequivalencia",getString(R.string.recargoequivalencia)));
			textorecargoprod.setText(tipoequivalencia);

			spinnerEQUI.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) 
				{
					// The position maps straight to index 0 to 2; anything else falls back to 0.
					switch (pos) {
					case 0:
						idTipoEquivalencia = 0; 					
						break;
					case 1:
						idTipoEquivalencia = 1; 
						break;
					case 2:
						idTipoEquivalencia = 2; 
						break;

					default:
						idTipoEquivalencia = 0; 
						break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {		
				}              

			});
		}

		TextView textoivaprod= (TextView) findViewById (R.id.textoivaprod); 
		preferenciasFactura = getSharedPreferences("PreferenciasFactura", 0);
		String tipoimpuesto = String.valueOf(preferenciasFactura.getString("tipoimpuesto",getString(R.string.iva4)));
		textoivaprod.setText(tipoimpuesto);

		float iva1 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva", 0)));
		float iva2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva2", 0)));
		float iva3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva3", 0)));

		String[] ivas= new String[3];
		ivas[0]=getString(R.string.Tipodeimpuesto1)+" > "+(iva1)+"%";
		ivas[1]=getString(R.string.Tipodeimpuesto2)+" > "+(iva2)+"%";
		ivas[2]=getString(R.string.Tipodeimpuesto3)+" > "+(iva3)+"%";

		Spinner spinnerIVA = (Spinner) findViewById(R.id.spinnerIVA);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ivas);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 

		spinnerIVA.setAdapter(spinnerArrayAdapter);
		// Choosing a tax index also sets the surcharge index to the same value and moves the
		// disabled surcharge spinner, so the two are saved as a matching pair.
		spinnerIVA.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) 
			{
				switch (pos) {
				case 0:
					idTipoIva = 0; 
					idTipoEquivalencia = 0;
					spinnerEQUI.setSelection(0);
					break;
				case 1:
					idTipoIva = 1; 
					idTipoEquivalencia = 1;
					spinnerEQUI.setSelection(1);
					break;
				case 2:
					idTipoIva = 2; 
					idTipoEquivalencia = 2;
					spinnerEQUI.setSelection(2);
					break;
				default:
					idTipoIva = 0; 
					idTipoEquivalencia = 0;
					spinnerEQUI.setSelection(0);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {		
			}               
		});

		// Inventory controls are hidden when stock control is off; guardarArticulo still reads the
		// hidden field and saves its value.
		final boolean controlInvent = preferenciasFactura.getBoolean("controlInventario", false);
		if (!controlInvent){
			((EditText) findViewById(R.id.editInventario)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.textInventario)).setVisibility(View.GONE);
		}

		// With codArticulo above 0 that row is edited. Otherwise, with remesaProdOrig above 0, the
		// main product's values are loaded as a template for a new remesa while codArticulo stays
		// 0, so the save inserts a new row.
		Bundle param = getIntent().getExtras();
		if (param!=null){
			codArticulo = param.getInt(ID_PRODUCTO, 0);
			remesaProdOrig = param.getInt(REMESA_ID_PROD_ORIG, 0);
			if (codArticulo>0){
				cargarDatosFormulario(codArticulo);
			} else if (remesaProdOrig > 0){
				cargarDatosFormulario(remesaProdOrig);
			}
			// Runs after loading and only changes anything in remesa mode.
			bloquearCamposRemesa();

			fromAltaFac = param.getBoolean(ALTA_FACTURAS, false);
			// When opened from invoice entry, unchecking cbGuardar hides inventory and the hide
			// checkbox and clears Ocultar. Checking it shows them again, and inventory only when
			// stock control is on.
			if (fromAltaFac){
				findViewById(R.id.cbGuardar).setVisibility(View.VISIBLE);
				((CheckBox)findViewById(R.id.cbGuardar)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		// ESTA FUNCION ACTUA CUANDO CAMBIA EL ESTADO DEL CHECKBOX  
						if (!isChecked) {
							((EditText) findViewById(R.id.editInventario)).setVisibility(View.GONE);
							((TextView)findViewById(R.id.textInventario)).setVisibility(View.GONE);
							findViewById(R.id.cbOcultar).setVisibility(View.GONE);
							((CheckBox)findViewById(R.id.cbOcultar)).setChecked(false);
						}
						else {
							if (controlInvent){
								((EditText) findViewById(R.id.editInventario)).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.textInventario)).setVisibility(View.VISIBLE);
							}
							findViewById(R.id.cbOcultar).setVisibility(View.VISIBLE);
						}
					}
				});
			}       
		}

		Button btnGuardar = (Button) findViewById(R.id.botonGuardar);
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving is allowed only when getAccesoConAdmin passes; otherwise an admin-only
				// message is shown.
				if (DialogoLogin.getAccesoConAdmin(mDbHelper))
				{						
					// false comes only from a description under 3 characters.
					if (!guardarArticulo()){
						Toast.makeText(FormularioProducto.this, getString(R.string.nombre_articulo_corto),Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(FormularioProducto.this, getString(R.string.errsoloadmin),Toast.LENGTH_LONG).show();
				}
			}
		});

		Button btnCancelar = (Button) findViewById(R.id.botonCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView editMoneda = (TextView) findViewById(R.id.editMoneda);

		SharedPreferences preferenciasUsuarios = getSharedPreferences("PreferenciasUsuarios", 0);
		editMoneda.setText(preferenciasUsuarios.getString("divisa", "EUR"));

		TextView editMoneda1 = (TextView) findViewById(R.id.txMoneda2);
		editMoneda1.setText(preferenciasUsuarios.getString("divisa", "EUR"));

		// The scan result comes back to onActivityResult in the branch that fills the barcode
		// field.
		final ImageView imScan = (ImageView)findViewById(R.id.icScanner); 
		imScan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(FormularioProducto.this);
				integrator.initiateScan();  
			}
		});

		findViewById(R.id.botonCambiarImagen).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				importarImagen();
			}
		});

		// Only the preview and flags change here; the stored file is deleted when the product is
		// saved.
		findViewById(R.id.btnElimImagen).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.imagenProducto)).setImageResource(R.drawable.no_prod_img);
				imgEliminada = true;
				bitmap = null;
				uriImagen = null;
			}
		});

		// Toggles the extra data section and swaps its expand icon.
		findViewById(R.id.btDatosAdic).setOnClickListener(new OnClickListener() {           
			@Override
			public void onClick(View v) {
				View lay = findViewById(R.id.layDatosAdic);
				if (lay.getVisibility() == View.VISIBLE){
					lay.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imDatosAdic)).setImageResource(R.drawable.ic_mas);
				} else {
					lay.setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.imDatosAdic)).setImageResource(R.drawable.ic_exp_abajo);
				}
			}
		});

		findViewById(R.id.icInformeProducto).setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				// Opens the product report with the current id, which is 0 for a product not yet
				// saved.
				new DialogoInformeProd(FormularioProducto.this, codArticulo, ((EditText) findViewById(R.id.editDescripcion)).getText().toString());
			}
		});

		configurarFechaCaduc();

		findViewById(R.id.cbOcultar).setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				if (((CheckBox)findViewById(R.id.cbOcultar)).isChecked())
					Toast.makeText(FormularioProducto.this, R.string.nosemostrara, Toast.LENGTH_SHORT).show();
			}
		});

		// Appends the next page of remesas below the ones already listed.
		findViewById(R.id.icLoadMore).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cargarRemesas(page);
			}
		});

		// The picked image is restored after recreation. onSaveInstanceState stores a camera
		// image under "image" and a gallery image's Uri under "imageUri".
		if (savedInstanceState != null){
			// A saved Uri wins: the image is decoded again from it. If neither key was saved, both
			// bitmap and preview become null.
			Bitmap bitmapaux = (Bitmap) savedInstanceState.getParcelable("image");
			uriImagen = (Uri) savedInstanceState.getParcelable("imageUri");
			if (uriImagen != null) bitmapaux = leerImagen(uriImagen);
			((ImageView)findViewById(R.id.imagenProducto)).setImageBitmap(bitmapaux);
			this.bitmap = bitmapaux;
		}
		// Runs after loading because it depends on remesaProdOrig read from the intent.
		configurarRemesa();

		Anuncios.cargarAnuncios(this);
	}

	/**
	 * In remesa mode the fields shared with the main product (lot, unit, tax, surcharge, category,
	 * specs) are locked, the save button is relabelled, and the add-remesa icon is hidden so a
	 * remesa cannot start another remesa from its form.
	 */
	private void bloquearCamposRemesa() {
		if (remesaProdOrig > 0){
			findViewById(R.id.cbLote).setEnabled(false);
			findViewById(R.id.edCantLote).setEnabled(false);
			findViewById(R.id.spUnidMed).setEnabled(false);
			findViewById(R.id.spinnerIVA).setEnabled(false);
			findViewById(R.id.spinnerEQUI).setEnabled(false);
			findViewById(R.id.spinnerCateg).setEnabled(false);
			findViewById(R.id.edEspecifTec).setEnabled(false);
			findViewById(R.id.txMensRemesa).setVisibility(View.VISIBLE);
			findViewById(R.id.icAddRemesa).setVisibility(View.GONE);
			((TextView)findViewById(R.id.botonGuardar)).setText(R.string.guardar_remesa);
		}
	}

	/**
	 * Adding a remesa needs a saved product (codArticulo above 0) or remesa mode; otherwise a
	 * dialog asks to save the product first.
	 */
	private void configurarRemesa() {
		findViewById(R.id.icAddRemesa).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (codArticulo > 0 || remesaProdOrig > 0){
					openActivityRemesa(0);
				} else {
					new AlertDialog.Builder(FormularioProducto.this)
					.setMessage(R.string.debe_guardar_prod_para_remesa)
					.setPositiveButton(R.string.aceptar, null)
					.create().show();
				}
			}
		});
		// In remesa mode a note appears while the description has focus, and the main layout takes
		// the theme's backgroundRemesa colour.
		if (remesaProdOrig > 0){
			((EditText)findViewById(R.id.editDescripcion)).setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					findViewById(R.id.txDescripRemesas).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				}
			});

			// resolveAttribute follows references because of the true flag, and typedValue.data
			// then holds the colour value.
			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(R.attr.backgroundRemesa, typedValue, true);
			int color = typedValue.data;
			findViewById(R.id.layPrincipal).setBackgroundColor(color);
		}
	}

	/**
	 * From a main product this starts a child instance with ID_PRODUCTO set to the remesa id (0
	 * for a new one) and REMESA_ID_PROD_ORIG set to this product. Inside a remesa form it instead
	 * asks to drop unsaved changes, returns the id to the parent under ID_REMESA and finishes.
	 * Example: editing remesa 12 and tapping remesa 15 closes 12, and the parent opens 15.
	 */
	private void openActivityRemesa(int idRemesaDb) {
		if (remesaProdOrig == 0){
			Intent intent = new Intent(FormularioProducto.this, FormularioProducto.class);
			intent.putExtra(ID_PRODUCTO, idRemesaDb);
			intent.putExtra(REMESA_ID_PROD_ORIG, codArticulo);
			startActivityForResult(intent, ADD_REMESA);
		} else {
			new AlertDialog.Builder(FormularioProducto.this)
			.setMessage(R.string.se_perderan_cambios_remesa)
			.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra(ID_REMESA, idRemesaDb);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}).setNegativeButton(R.string.no, null)
			.create().show();
		}
	}

	/**
	 * Lists the remesas of the main product, which is remesaProdOrig in remesa mode and
	 * codArticulo otherwise. Page 0 clears the list and puts the main product first.
	 */
	private void cargarRemesas(int pag) {
		ArrayList<Producto> prod = mDbHelper.getRemesas(remesaProdOrig > 0? remesaProdOrig : codArticulo, false, false, pag, false);
		LayoutInflater inflater = getLayoutInflater();
		final LinearLayout listaRemesas = (LinearLayout)findViewById(R.id.listaRemesas);
		final String divisa = ConfiguracionUsuario.getDivisa(FormularioProducto.this);
		DecimalFormat df = ConfiguracionFactura.getDecimalFormatter(FormularioProducto.this);
		boolean controlarInventario = ConfiguracionFactura.controlarInventario(FormularioProducto.this);
		SimpleDateFormat dateFormat = ConfiguracionUsuario.getDateFormatter(FormularioProducto.this);

		if (pag == 0){
			page = 0;
			listaRemesas.removeAllViews();
			findViewById(R.id.icLoadMore).setVisibility(View.VISIBLE);

			// The main product row has an empty IdRemesa, which the loop below uses to tell it
			// apart.
			Producto prodPrincipal = mDbHelper.getProducto(remesaProdOrig > 0? remesaProdOrig : codArticulo);
			if (prodPrincipal != null)
				prod.add(0, prodPrincipal);
		}

		for (int i = 0; i < prod.size(); i++) {
			final Producto p = prod.get(i);
			View item = inflater.inflate(R.layout.item_remesa, null);

			// The main product row gets no edit or delete buttons; it is highlighted when it is
			// the product this form has open.
			if (p.getIdRemesa() == null || p.getIdRemesa().length() <= 0){
				((TextView)item.findViewById(R.id.remesaId)).setText(R.string.producto_principal);
				item.findViewById(R.id.remesaEdit).setVisibility(View.GONE);
				item.findViewById(R.id.remesaDelete).setVisibility(View.GONE);
				if (p.getId() == codArticulo){
					item.findViewById(R.id.remesaLayBackground).setVisibility(View.VISIBLE);
				}
			} else {
				((TextView)item.findViewById(R.id.remesaId)).setText(p.getIdRemesa());
				// The row of the record this form has open is highlighted and cannot be opened or
				// deleted from its own list.
				if (p.getId() == codArticulo){
					item.findViewById(R.id.remesaLayBackground).setVisibility(View.VISIBLE);
					item.findViewById(R.id.remesaEdit).setVisibility(View.GONE);
					item.findViewById(R.id.remesaDelete).setVisibility(View.GONE);
				} else {
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							openActivityRemesa(p.getId());
						}
					};
					item.setOnClickListener(listener);
					item.findViewById(R.id.remesaEdit).setOnClickListener(listener);
					item.findViewById(R.id.remesaDelete).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(FormularioProducto.this)
							.setMessage(R.string.conf_eliminar_remesa)
							.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Success reloads from page 0 and marks modificado; a failure
									// shows the message that the remesa is in use.
									if (mDbHelper.eliminarRemesa(p.getId())){
										modificado = true;
										cargarRemesas(0);
									} else {
										new AlertDialog.Builder(FormularioProducto.this)
										.setMessage(R.string.remesa_usada)
										.setPositiveButton(R.string.aceptar, null).create().show();
									}
								}
							}).setNegativeButton(R.string.no, null)
							.create().show();
						}
					});
				}
			}
			((TextView)item.findViewById(R.id.remesaPrecios)).setText(divisa + " "
					+ df.format(p.getPrecioVenta()) + " (" + getString(R.string.prec_compra_abrev) + ": " + divisa + " " + df.format(p.getPrecioCompra()) + ")");

			if (controlarInventario)
				((TextView)item.findViewById(R.id.remesaStock)).setText(getString(R.string.inventario_disponible) + ": " + p.getInventarioDisponible());
			else
				item.findViewById(R.id.remesaStock).setVisibility(View.GONE);

			if (p.getVencimiento() != null){
				((TextView)item.findViewById(R.id.remesaVencim)).setText(getString(R.string.fecha_cad_abrev_pdf) + ": " + dateFormat.format(p.getVencimiento()));
			} else {
				item.findViewById(R.id.remesaVencim).setVisibility(View.GONE);
			}
			listaRemesas.addView(item);
			ImageView divider = new ImageView(this);
			divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			divider.setImageResource(R.drawable.list_divider_wh);
			listaRemesas.addView(divider);
		}
		// The load-more icon hides when the batch, including the main product on page 0, has fewer
		// than 3 items. Example: page 0 with one remesa gives 2 items, so the icon is hidden.
		if (prod.size() < 3){
			findViewById(R.id.icLoadMore).setVisibility(View.GONE);
		}
		// After page 0 this becomes 1, so the next load-more asks for the following page.
		page++;
	}

	/**
	 * The button and the date field both open a date dialog prefilled with the current expiry; the
	 * clear icon resets it to null.
	 */
	private void configurarFechaCaduc() {
		OnClickListener listener = new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Utiles.dialogGetFecha(FormularioProducto.this, fechaCaducidad, new Utiles.OnDateSelectedListener() {
					@Override
					public void dateSelected(Date fecha) {
						fechaCaducidad = fecha;
						actualizarFecha();
					}
				});
			}
		};
		findViewById(R.id.btnFecha).setOnClickListener(listener);
		findViewById(R.id.edFechaCaducidad).setOnClickListener(listener);
		findViewById(R.id.icClear).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				fechaCaducidad = null;
				actualizarFecha();
			}
		});
	}

	/**
	 * The camera option is offered only when the device reports a camera; otherwise the gallery
	 * opens directly.
	 */
	private void importarImagen() {	        
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			AlertDialog.Builder dialog = new AlertDialog.Builder(FormularioProducto.this);
			dialog.setItems(new CharSequence[]{getString(R.string.from_gallery),
					getString(R.string.desde_camara)},new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						importFromGallery();
						break;
					case 1:
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// With no app able to take the picture, resolveActivity returns null and a
						// toast is shown instead.
						if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
							startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
						} else {
							Toast.makeText(FormularioProducto.this, R.string.no_camera_app, Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
					}               
				}
			});
			AlertDialog alert = dialog.create();
			alert.show();
		} else {
			importFromGallery();
		}
	}

	private void importFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(intent, PICKFILE_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		switch (requestCode) {
		// A child remesa instance came back. The list is reloaded, and the description sent back
		// by the child's save is copied into this form. When the child returned through
		// onBackPressed with only a result code, data is null and the catch block absorbs the
		// failed getExtras call.
		case ADD_REMESA:
			if (resultCode == Activity.RESULT_OK){
				modificado = true;
				cargarRemesas(0);
				try {
					Bundle extras = data.getExtras();
					if (extras != null) {
						if (extras.getString("descripcion") != null)
							((TextView)findViewById(R.id.editDescripcion)).setText(extras.getString("descripcion"));
						// Only a child that asked to open another remesa sends ID_REMESA; after a
						// normal save the key is missing and getInt gives 0.
						int idRemesa = extras.getInt(ID_REMESA);
						if (idRemesa > 0){
							openActivityRemesa(idRemesa);
						}
					}
				} catch (Exception ex){}
			}
			break;
		// The camera sends back a small bitmap in the "data" extra; uriImagen is cleared so a
		// recreation stores the bitmap itself.
		case REQUEST_IMAGE_CAPTURE:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				bitmap = (Bitmap) extras.get("data");
				((ImageView)findViewById(R.id.imagenProducto)).setImageBitmap(bitmap);
				imgEliminada = false;
				uriImagen = null;
			}
			break;
		case PICKFILE_RESULT_CODE:
			// The gallery image is decoded from its Uri, and the Uri is kept so a recreation can
			// reload it.
			if (resultCode == RESULT_OK) {	            	
				Uri selectedImage = data.getData();
				Log.i("uri imagen", selectedImage.toString());
				try {
					InputStream is = getContentResolver().openInputStream(selectedImage);
					BufferedInputStream bis = new BufferedInputStream(is);
					bitmap = BitmapFactory.decodeStream(bis);
					bis.close();
					uriImagen = selectedImage;
					ImageView iv = (ImageView)findViewById(R.id.imagenProducto);
					iv.setImageBitmap(bitmap);
					imgEliminada = false;
					findViewById(R.id.botonCambiarImagen).requestFocus();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}                       
			break;
		// Scanner result: non-null contents go into the barcode field, which then takes focus.
		case 49374:
			//ZXING Barcode Scan 
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				if (scanResult.getContents() != null){
					EditText edTx = (EditText) findViewById(R.id.editCodigoBarra);
					edTx.setText(scanResult.getContents());
					edTx.requestFocus();
				}
			}
		}
	}	

	/**
	 * Shows "(precio_lote currency total)" where total = unit price × quantity, and an empty or
	 * unreadable field counts as 0. Example: unit 2,50 and quantity 12 give 30,00 in a
	 * comma-decimal format. The starting text has no parentheses; every update adds them. The
	 * watcher is attached to both fields, so either one triggers it.
	 */
	public static void addTextWatcher(final TextView txLote, final EditText edCant, final EditText edPrecUnit, Context ctx){
		final String preText = ctx.getString(R.string.precio_lote) + " " + Utiles.getDivisa(ctx) + " ";
		txLote.setText(preText + "0");
		final DecimalFormat df = ConfiguracionFactura.getDecimalFormatter(ctx);
		TextWatcher watcher = new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {          
			}

			public void afterTextChanged(Editable s) {
				String valor = edPrecUnit.getText().toString();
				float precLote = 0, cant = 0;
				if (valor.length()>0){
					try{
						try {
							precLote = df.parse(valor).floatValue();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
				valor = edCant.getText().toString();
				if (valor.length()>0){
					try{
						try {
							cant = df.parse(valor).floatValue();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
				precLote = precLote * cant;
				txLote.setText("(" + preText + df.format(precLote) + ")");
			}
		};

		edPrecUnit.addTextChangedListener(watcher);
		edCant.addTextChangedListener(watcher);
	}

	/**
	 * Refetches the handle from the helper on every call; returns false when the helper gives
	 * null.
	 */
	private boolean abrirBaseDatos(){
		baseDatos = mDbHelper.getmDb();
		return baseDatos!= null;
	}

	/**
	 * Reads the row by id, limited to the current user, and changes nothing when no row matches.
	 * Some columns are read by fixed index (1 description, 2 price, 3 category id, 4 code, 5
	 * stock, 7 cost, 8 barcode, 10 lot flag, 11 unit, 12 lot quantity, 18 photo), so the table's
	 * column order must not change.
	 */
	private void cargarDatosFormulario(int codArticulo) {

		if (abrirBaseDatos()){
			Cursor cur = baseDatos.rawQuery("SELECT * FROM Articulos WHERE Id=" + codArticulo + " AND Idusuario="+GestionUsuarios.getIdUsuario(FormularioProducto.this), null);
			// The edit-text formatter matches the one guardarArticulo parses with, so loaded
			// values save back unchanged.
			DecimalFormat format = ConfiguracionFactura.getDecimalFormatEditText(FormularioProducto.this);
			//Nos aseguramos de que existe al menos un registro
			if (cur.moveToFirst()) {
				findViewById(R.id.icInformeProducto).setVisibility(View.VISIBLE);
				((CheckBox)findViewById(R.id.cbLote)).setChecked(cur.getInt(10) == 1);
				EditText editTx = (EditText) findViewById (R.id.edCantLote);
				editTx.setText(format.format(cur.getFloat(12)));
				try {
					((Spinner)findViewById(R.id.spUnidMed)).setSelection(cur.getInt(11));
				} catch (IndexOutOfBoundsException ex){ex.printStackTrace();} 
				try {
					((Spinner)findViewById(R.id.spinnerEQUI)).setSelection( cur.getInt(cur.getColumnIndex("IvaProd")));
				} catch (IndexOutOfBoundsException ex){ex.printStackTrace();} 	
				try {
					((Spinner)findViewById(R.id.spinnerIVA)).setSelection( cur.getInt(cur.getColumnIndex("IvaProd")));
				} catch (IndexOutOfBoundsException ex){ex.printStackTrace();} 
				Spinner spProv = (Spinner)findViewById(R.id.spProveedores);
				// getPosition searches with a Cliente built from the stored IdProveedor alone, so
				// the match depends on how Cliente instances compare.
				int pos = ((ArrayAdapter<Cliente>)spProv.getAdapter()).getPosition(new Cliente(cur.getInt(cur.getColumnIndex("IdProveedor"))));
				spProv.setSelection(pos);

				EditText editTx1 = (EditText) findViewById (R.id.editDescripcion);
				editTx1.setText(cur.getString(1));
				EditText editTx2 = (EditText) findViewById (R.id.editPrecio);
				editTx2.setText(format.format(cur.getFloat(2)));
				EditText editTx3 = (EditText) findViewById (R.id.editCodigo);
				if (cur.getString(4) != null){
					editTx3.setText(cur.getString(4));
				}else{
					// A null code shows as a single space.
					editTx3.setText(" ");
				}
				EditText editTx4 = (EditText) findViewById (R.id.editInventario);
				String cantS = format.format(cur.getFloat(5));
				// A whole stock loses its decimal tail so it shows as an integer. Example: "12.0"
				// becomes "12" and "5,0" becomes "5".
				if (cantS.endsWith(".0")){			
					cantS = cantS.substring(0, cantS.indexOf('.'));
				}
				if (cantS.endsWith(",0")){			
					cantS = cantS.substring(0, cantS.indexOf(','));
				}
				editTx4.setText(cantS);
				EditText editTx5 = (EditText) findViewById (R.id.editPrecioCompra);
				editTx5.setText(format.format(cur.getFloat(7)));
				EditText editTx6 = (EditText) findViewById (R.id.editCodigoBarra);
				editTx6.setText(cur.getString(8));					

				String especif = cur.getString(cur.getColumnIndex("EspecifTecnicas"));
				((EditText)findViewById(R.id.edEspecifTec)).setText(especif);
				String campoLibre = cur.getString(cur.getColumnIndex("CampoLibre"));
				((TextView)findViewById(R.id.edCampoLibre)).setText(campoLibre);
				boolean oculto = cur.getInt(cur.getColumnIndex("Ocultar")) == 1;
				((CheckBox)findViewById(R.id.cbOcultar)).setChecked(oculto);
				String fechaCaduc = cur.getString(cur.getColumnIndex("FechaCaducidad"));
				if (fechaCaduc != null && fechaCaduc.length() > 0){
					try {
						fechaCaducidad = getDateFormatDb().parse(fechaCaduc);
						if (fechaCaducidad != null)
							actualizarFecha();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// The extra data section opens when any of its fields holds a value, including a
				// supplier other than the blank first entry.
				if (especif.length() > 0 || campoLibre.length() > 0 || oculto || (fechaCaduc != null && fechaCaduc.length() > 0) || spProv.getSelectedItemPosition() > 0){
					findViewById(R.id.layDatosAdic).setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.imDatosAdic)).setImageResource(R.drawable.ic_exp_abajo);
				}
				// Walks the categories in the same order as the spinner; at the matching
				// IdCategoria, i is the spinner position, and moveToLast makes the next moveToNext
				// end the loop.
				int i=0;
				Cursor curCat = baseDatos.rawQuery("SELECT * FROM CategoriasArticulo WHERE Idusuario="+GestionUsuarios.getIdUsuario(FormularioProducto.this) +" OR Idusuario=0 ORDER BY Descripcion" , null);
				if (curCat.moveToFirst()) {
					do {
						if (cur.getInt(3)==curCat.getInt(0)){
							Spinner spinCateg = (Spinner) findViewById(R.id.spinnerCateg);
							spinCateg.setSelection(i);
							curCat.moveToLast();
						}				  
						i++;
					} while(curCat.moveToNext());
				}
				curCat.close();
				// The photo file name shows in the preview, and the delete button appears only
				// when the file loads.
				rutaFoto = cur.getString(18);
				if (rutaFoto.length() > 0){
					if (Utiles.fileToImageView(this, rutaFoto, (ImageView)findViewById(R.id.imagenProducto), false)){
						findViewById(R.id.btnElimImagen).setVisibility(View.VISIBLE);
					}
				}

				// A remesa form hides the remesa list; a main product loads its first page.
				if (remesaProdOrig > 0)
					findViewById(R.id.layRemesa).setVisibility(View.GONE);
				else
					cargarRemesas(0);
			}
			cur.close();
		}
	}

	private void actualizarFecha() {
		if (fechaCaducidad != null){
			findViewById(R.id.icClear).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.edFechaCaducidad)).setText(Utiles.getDateFormatShow().format(fechaCaducidad));
		} else {
			findViewById(R.id.icClear).setVisibility(View.GONE);
			((TextView)findViewById(R.id.edFechaCaducidad)).setText("");
		}
	}

	/**
	 * The database keeps expiry dates as eight digits, year then month then day; the same pattern
	 * parses on load and formats on save.
	 */
	private SimpleDateFormat getDateFormatDb() {
		return new SimpleDateFormat("yyyyMMdd");
	}

	/**
	 * Returns false only for a description shorter than 3 characters; every other stop (lot
	 * quantity, duplicate remesa, no database) shows its own message and returns true. On success
	 * it inserts or updates, sends the result and finishes.
	 */
	private boolean guardarArticulo() {
		ContentValues nuevoRegistro = new ContentValues();
		CheckBox cb = (CheckBox)findViewById(R.id.cbGuardar);
		// Unchecked cbGuardar marks the row as temporary with Temporal=1.
		int temporales = cb.isChecked() ? 0 : 1;
		nuevoRegistro.put("Temporal",  temporales);		

		DecimalFormat format = ConfiguracionFactura.getDecimalFormatEditText(this);

		EditText editTx = (EditText)findViewById(R.id.editDescripcion);
		// The length is checked on the raw text, before trailing spaces are removed.
		if (editTx.getText().toString().length()<3) {
			return false;
		}	
		String descripcion = Utiles.quitarespaciodelfinal(editTx.getText().toString());
		descripcion = Utiles.eliminarCaracteresProhibidos(descripcion);
		nuevoRegistro.put("Descripcion", descripcion);

		editTx = (EditText)findViewById(R.id.editPrecio);
		// An empty price saves as 0, and a parse failure also leaves 0.
		if (editTx.length()==0) {
			nuevoRegistro.put("PrecioUnitario", 0);
		} else {
			float precio = 0;     
			try {
				precio = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}	

			nuevoRegistro.put("PrecioUnitario", precio);
		}
		editTx = (EditText)findViewById(R.id.editPrecioCompra);
		if (editTx.length()==0) {
			nuevoRegistro.put("PrecioCompra", 0);
		} else {	
			float precio = 0;     
			try {
				precio = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}	
			nuevoRegistro.put("PrecioCompra", precio);
		}
		editTx = (EditText)findViewById(R.id.editCodigoBarra);
		nuevoRegistro.put("CodigoBarra", editTx.getText().toString());		    

		nuevoRegistro.put("Lote",  ((CheckBox)findViewById(R.id.cbLote)).isChecked() ? 1 : 0);
		nuevoRegistro.put("UnMedida",  ((Spinner)findViewById(R.id.spUnidMed)).getSelectedItemPosition());	
		String s1 = ((EditText)findViewById (R.id.edCantLote)).getText().toString();
		if (((CheckBox)findViewById(R.id.cbLote)).isChecked()){
			// With lots enabled, an empty quantity or the literal "0" is rejected. The toast is
			// shown here and true is returned, so the caller shows no other toast.
			if (s1.length()==0 || s1.equals("0")){
				Toast.makeText(FormularioProducto.this, getString(R.string.cant_incorrecta),Toast.LENGTH_LONG).show();
				return true;
			}
		}
		// The default of 1 remains when the text does not parse, so with lots off and an empty
		// field the saved quantity is 1.
		float fcantLote = 1;
		try {
			fcantLote = format.parse(s1).floatValue();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}	
		nuevoRegistro.put("Cantidad", fcantLote);
		EditText cod = (EditText) findViewById(R.id.editCodigo);
		nuevoRegistro.put("Codigo", cod.getText().toString());

		editTx = (EditText)findViewById(R.id.editInventario);
		float invent = 0;
		if (editTx.length()>0){

			try {
				invent = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}	  
		}
		// A negative stock is saved as 0.
		if (invent < 0) nuevoRegistro.put("Inventario", 0);
		else nuevoRegistro.put("Inventario", invent);

		// Indices 0 to 2 into the three rate sets, not the rates themselves.
		nuevoRegistro.put("EquivalenciaProd", idTipoEquivalencia);
		nuevoRegistro.put("IvaProd", idTipoIva);
		Spinner spinProv = (Spinner)findViewById(R.id.spProveedores);
		Cliente prov = (Cliente) spinProv.getSelectedItem();
		nuevoRegistro.put("IdProveedor", prov.getId());
		// Main products store IdProdOriginal 0; a remesa stores its main product's id and gets a
		// new IdRemesa on every save, updates included.
		nuevoRegistro.put("IdProdOriginal", remesaProdOrig);
		if (remesaProdOrig > 0)
			nuevoRegistro.put("IdRemesa", generarIdRemesa(prov));

		// The stored file is removed only when the row has a photo name; Foto is then blanked and
		// rutaFoto cleared so copiarImagen does not return it.
		if (imgEliminada){
			String arch = mDbHelper.getImagenProducto(codArticulo);
			if (arch.length() > 0){
				Utiles.eliminarImageProd(this, arch);
				nuevoRegistro.put("Foto", "");
				rutaFoto = null;
			}
		}
		nuevoRegistro.put("EspecifTecnicas", ((EditText)findViewById(R.id.edEspecifTec)).getText().toString());
		nuevoRegistro.put("CampoLibre", ((EditText)findViewById(R.id.edCampoLibre)).getText().toString());
		String caducidad = "";
		if (fechaCaducidad != null)
			caducidad = getDateFormatDb().format(fechaCaducidad);
		nuevoRegistro.put("FechaCaducidad", caducidad);
		nuevoRegistro.put("Ocultar",  ((CheckBox)findViewById(R.id.cbOcultar)).isChecked() ? 1 : 0);
		Spinner spinCateg = (Spinner) findViewById(R.id.spinnerCateg);
		if (abrirBaseDatos() ) {
			// The category id is looked up from the selected text, with the text bound as a
			// parameter; with no match the Categoria key is left out.
			Cursor cur = baseDatos.rawQuery("SELECT IdCategoria FROM CategoriasArticulo " +
					"WHERE Descripcion=? AND " +
					"(Idusuario=" + GestionUsuarios.getIdUsuario(FormularioProducto.this) + " OR Idusuario=0)",
					new String[]{String.valueOf((String) spinCateg.getSelectedItem())});	

			if (cur.moveToFirst()) {
				nuevoRegistro.put("Categoria", cur.getInt(0));
			}
			cur.close();

			nuevoRegistro.put("Idusuario", GestionUsuarios.getIdUsuario(FormularioProducto.this));

			if (codArticulo==0) {

				// A new remesa with the same main product, supplier, sale price, cost and expiry
				// as an existing one is refused with a dialog, and nothing is saved.
				if (remesaProdOrig > 0 && mDbHelper.existeRemesaProd(remesaProdOrig, prov.getId(), nuevoRegistro.getAsFloat("PrecioUnitario"), nuevoRegistro.getAsFloat("PrecioCompra"), caducidad)){
					new AlertDialog.Builder(FormularioProducto.this)
					.setMessage(R.string.remesa_repetida)
					.setPositiveButton(R.string.txcerrar, null)
					.create().show();
					return true;
				}
				// insert returns the new row id, or -1 when it fails, which selects the toast
				// below.
				codArticulo =(int) baseDatos.insert("Articulos", null, nuevoRegistro);			

				if (codArticulo==-1) {
					Toast.makeText(this, getString(R.string.txerrmsg13), Toast.LENGTH_SHORT).show();	
				}else{ 
					Toast.makeText(this, getString(R.string.txmsg4), Toast.LENGTH_SHORT).show();  	 
				}
				// The image file is named after the row id, so it is written after the insert and
				// Foto is set in a separate update.
				if (bitmap!=null){
					String ruta = copiarImagen();
					mDbHelper.actualizarFotoProducto(ruta, codArticulo);
				}

			} else {
				// Foto is set on every update: the new image file if there is one, else the kept
				// rutaFoto, else an empty string.
				String ruta = copiarImagen();
				nuevoRegistro.put("Foto", ruta);
				baseDatos.update("Articulos", nuevoRegistro, "Id="+codArticulo, null);
				// On a main product the new values are also passed to updateRemesas with its id.
				if (remesaProdOrig==0) mDbHelper.updateRemesas(nuevoRegistro, codArticulo);
			}	

			// The description change is passed to updateDescripcionArticulos together with the row
			// id and the main product id.
			mDbHelper.updateDescripcionArticulos(descripcion, codArticulo, remesaProdOrig);
			// The caller gets the saved description and id; a parent remesa list copies the
			// description into its own field.
			Intent intent = new Intent();
			intent.putExtra("descripcion", nuevoRegistro.get("Descripcion").toString());
			intent.putExtra("codigoArticulo", codArticulo);
			setResult(Activity.RESULT_OK, intent);
			finish();

		} else {
			Toast.makeText(this, getString(R.string.txerrmsg8), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * Builds the remesa label from the first three letters of the supplier name, the supplier id,
	 * a dash and the current time as dd/MM/yyyy HH:mm. Example: supplier "Norte" with id 7 gives
	 * "Nor7-" followed by the time. With no supplier the three-letter string resource is used.
	 */
	private String generarIdRemesa(Cliente proveedor) {
		String provName;
		if (proveedor.getId() > 0){
			provName = proveedor.getNombre();
			if (provName.length()>3)
				provName = provName.substring(0, 3);

			provName += proveedor.getId();
		} else {
			provName = getString(R.string.remesa_tres_letras);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		return provName + "-" + sdf.format(new Date());
	}

	/**
	 * Writes a new bitmap through resizeAndSaveImage as "prod" plus the row id, so row 42 becomes
	 * "prod42.png". On failure it shows a toast and returns an empty string. Without a new bitmap
	 * it returns the existing rutaFoto, or an empty string.
	 */
	private String copiarImagen(){
		if (bitmap != null){

			String path = "prod" + codArticulo ;
			if (Utiles.resizeAndSaveImage(this, bitmap, 120, 100, 
					"prodsimg", path, 
					ConfiguracionUsuario.getIdUsuario(FormularioProducto.this), mDbHelper)){
				return path + ".png";
			} else
				Toast.makeText(this, getString(R.string.no_se_pudo_guardar_img), Toast.LENGTH_SHORT).show();        
		} else if (rutaFoto != null){
			return rutaFoto;
		}
		return "";
	}

	/**
	 * Returns null on any failure, so a lost Uri leaves an empty preview after recreation.
	 */
	private Bitmap leerImagen(Uri uri) {
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(new BufferedInputStream(is));
			is.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The Uri takes precedence; otherwise the bitmap is stored, even when it is null.
		if (uriImagen != null) outState.putParcelable("imageUri", uriImagen);
		else outState.putParcelable("image", bitmap);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Only the result code is set, with no data intent; the parent's ADD_REMESA branch reloads
		// its list on it.
		if (modificado)
			setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
}
