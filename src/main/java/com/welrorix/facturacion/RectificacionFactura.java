package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdapBusquedaProducto;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorCursorProductos;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.adaptadores.DocumentoConPagos;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.servidor.GestorServidor;
import com.welrorix.facturacion.servidor.HttpFileUpload;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.GestorPdf;
import com.welrorix.facturacion.utiles.IntentIntegrator;
import com.welrorix.facturacion.utiles.IntentResult;
import com.welrorix.facturacion.utiles.NZipCompresser;
import com.welrorix.facturacion.utiles.NumberTextWatcher;
import com.welrorix.facturacion.utiles.Strings;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.ToastSender;
import com.welrorix.facturacion.utiles.Utiles;
import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoice-correction screen. It creates or edits a document: an invoice when the "TipoDocumento"
 * extra is 0, a purchase order for any other value, with imports from other documents, a
 * purchase-order mode and partial payments. Document type 0 is the only one that offers the file
 * import, and type 1 switches to the order wording. onCreate wires every widget and then takes the
 * "new" path when the extras carry neither nroFactura nor nroPresupuesto, or the "modify" path
 * otherwise.
 * <p>
 * Invoice and payment dates are edited through one shared date-picker dialog layout. The dialogs
 * keep this order: invoice emission <= invoice due date, invoice emission <= payment emission <=
 * payment due date <= invoice due date.
 * <p>
 * It keeps running totals of partial payments in montoPagado and montoPagosSinPagar, and they must
 * be adjusted whenever a payment row is removed.
 * <p>
 * The fields used for invoice rectification (totals, taxes, surcharges, payment
 * state and column indexes) are declared first, with their initial values.
 */
public class RectificacionFactura  extends android.app.Activity implements DocumentoConPagos {

    Activity actividad;
    
    private android.database.sqlite.SQLiteDatabase baseDatos;
    
    private String archivoPreferencias;
    
    public  DbAdapter mDbHelper;
    /**
     * nroFactura: 0 means no number has been assigned yet.
     * nroPresupuesto: sera igual a 0 cuando no hay ningun presupuesto asociado.
     * IDFactura: 0 means no existing invoice (esta factura se acaba de crear, asi que no tiene Id
     * asignado). A positive value keeps that invoice's hidden clients and products listed. It stays
     * 0 until an invoice id is assigned, and it also filters the query in actualizarEnviada.
     */
    private  int nroFactura=0, nroPresupuesto=0, IDFactura=0, idCategFiltro=0, idArtTemp=-1;
    private  int filaSeleccionada;
    private  DecimalFormat formateador;
    private  DecimalFormat formateadorPrecio;
    private  DecimalFormat formatConDec;
    private  DecimalFormatter df;
    private  Bundle param;
    private  AdaptadorCajon productos=null;
    /**
     * These amounts are float, so they carry binary rounding: for example, 0.1f is not exactly
     * 0.1, and sums can drift by small fractions.
     * descProd: total of per-line discount amounts added through CargaMultiProducto.
     * montoPagado: amount already paid through partial payments, compared against getTotal() to
     * decide whether partial payments must be removed. montoPagosSinPagar is the part of it that is
     * still unpaid.
     */
    private  float subtotal=0, porcRet, retencion=0, descuento=0, descProd=0, baseImp=0, montoPagado=0, montoPagosSinPagar=0;
    // ruta: la ruta donde se ha guardado esta nueva factura
    private  String ruta=null, textoAyuda="";
    private  CheckBox cbIva, cbEquiv, cbRetencionEspecial;
    private  CheckBox mcbEnviada, mcbPagada=null;
    private  boolean[] seleccion;
    boolean TipoDeCalculo0;
    /**
     * cargando (estoy cargando?): while true, the document type listener keeps the numbers it
     * already holds.
     */
    private  boolean RegimenEspecial1_tablaClientes=false, RegimenEspecial1_tablaFactura=false,
            enviar=false, modificar=false,
            borrandoPago=false, editandoMontoPago=false,
            cargando=false, editandoDescuentos=false;
    /**
     * Stays null until a stock-tracked line is added while modificar is true.
     */
    private  ArrayList<Item> modificaciones=null;
    private  ImageView calculadora, helpimprimir;
    // INICIALIZACION COMUN
    private  ToggleButton pagadototal;
    private  GestorPdf pdf=null;
    private  Intent intent1;
    /**
     * Variable para mostrar cualquier clase de aviso.
     * Each dialog opening replaces this field. The listeners read the field rather than a local
     * copy, so they always act on the most recently opened dialog.
     */
    private  Dialog dialog;

    private  boolean actualizar=false;

    /**
     * Values 1 to 5 are distinct so each option can be told apart; new options need unused values.
     */
    private static final   int MNU_OPC1=1, MNU_OPC2=2, MNU_OPC3=3, MNU_OPC4=4, MNU_OPC5=5;
    // radAlbInicial: si vengo de editar un albaran en vez de una factura
    private  boolean radfacInicial=false, radAlbInicial=false, codBarraDialogo=false;
    private  Spinner spinnerDIAS;
    /**
     * Suffixes 1 to 3 line up across the IVA, percentage, surcharge, base and equivalence fields,
     * and the change flags declared below.
     * IVA_TOTn and Recargo_TOTn: total calculado de IVA y recargo por cada tipo (lleva las sumas
     * de cada tipo).
     */
    private  float IVA_TOT1;
    private  float IVA_TOT2;
    private  float IVA_TOT3;
    //Lleva ese porcentaje
    private  float porc_IVA_TOT1;
    private  float porc_IVA_TOT2;
    private  float porc_IVA_TOT3;
    private  float Recargo_TOT1;
    private  float Recargo_TOT2;
    private  float Recargo_TOT3;
    private  float BI_TOT1;
    private  float BI_TOT2;
    private  float BI_TOT3;
    //Para el caso de 0% iva
    private  float BI_TOT0_SINIVA;//base imponible sin IVA
    private  float porc_EQUI_TOT1;
    private  float porc_EQUI_TOT2;
    private  float porc_EQUI_TOT3;
    private  boolean NoVariarInventarioImport;
    private  boolean numeracionseparada;
    DatePicker.OnDateChangedListener listDate;

    /**
     * Together with the next three lines these indexes cover 0 to 9, each used once. Two constants
     * with the same value would read or write the same position.
     */
    private  final int C_PRECIO_COMPRA=5, C_CODIGO_BARRA=6;
    private  final int C_PRECIO_UNITARIO=2, C_CODIGO=3, C_INVENTARIO=4;
    private  final int C_DESCRIPCION=1, C_ID=0;
    private  final int C_LOTE=7, C_CANTIDAD=8, C_UN_MEDIDA=9;

       
    /**
     * 25 and 30 differ from each other and from the option values 1 to 5.
     */
    private static final int IMPORTAR_LISTADO=25;
    private static final int AGREGAR_PRODUCTO=30;
    private  int tipoDocumento=0;
    

    /**
     * Every reader and writer of this value must use this exact key text.
     */
    public static final String ID_IMPORT="idImport";

    boolean iva1Cambiado=false, iva2Cambiado=false, iva3Cambiado=false, equi1Cambiado=false, equi2Cambiado=false, equi3Cambiado=false;


    //Si es 'false' estas ocultando los precios en el PDF
    private  boolean mostrarPrecio=true; //variable bandera para decidir si al imprimir muestro el precio o no 

    
    private  boolean redondearTotales=false;
    private  boolean mostrarRegimenEspecial1;

    private  boolean AplicarRecargo = false;

    private boolean AplicarIva = false;

    private  boolean ComprobacionInicialEnAlta=true;


    private  boolean OchoLineas=false;//8 lineas de Articulos en PDF

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView inflates the layout.
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.altafacturas);
		df=new DecimalFormatter(this);
		this.setTitle(getString(R.string.txcfnuevafactura));
		formateador=ConfiguracionFactura.getDecimalFormatter(this);
		formateadorPrecio=ConfiguracionFactura.getDecimalFormatterPrecio(this);
		formatConDec=ConfiguracionFactura.getDecimalFormatEditText(this);
		mDbHelper=new DbAdapter(this);
		mDbHelper.open();
		actividad=this;
		redondearTotales=ConfiguracionFactura.redondearTotales(actividad);
		param=getIntent().getExtras();
		tipoDocumento=param.getInt("TipoDocumento");
		archivoPreferencias=(tipoDocumento==0)?"PreferenciasFactura":"PreferenciasOrdenCompra";
		Anuncios.cargarAnuncios(this);
		if(param!=null){
			IDFactura=param.getInt("IDFactura",0);
		}
		// Retention settings always come from "PreferenciasFactura", even for purchase orders.
		SharedPreferences preferenciasreten=getSharedPreferences("PreferenciasFactura",0);
		mostrarRegimenEspecial1 = preferenciasreten.getBoolean("mostrarregimenespecial1",false);
		porcRet = preferenciasreten.getFloat("retencion", 0);
		cargarClientes();
		cargarCategs();
		cargarProductos();
		cargardiasven();
		cargarVendedores();
		configurarBusquedaCliente();
		configurarBusquedaProducto();
		cargarTextosPers();
		if(tipoDocumento==1)cargarInterfazOrdenCompra();

		ListaExpandible listaProd=(ListaExpandible)findViewById(R.id.listaProductos);
		listaProd.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				dialogoElimProducto(id);
			}

		});

		View btBuscar=findViewById(R.id.botonBuscarCliente);
		// Gives the client search button the initial focus so no text field starts focused.
		btBuscar.setFocusableInTouchMode(true);
		btBuscar.requestFocus();

		Spinner spinner=(Spinner)findViewById(R.id.spVendedor);

		EditText txtDesc=(EditText)findViewById(R.id.editDescuento);
		txtDesc.setText("0");

		EditText edit=(EditText)findViewById(R.id.editCantidad);
		edit.setText("1");

		ListaExpandible listaCajon=(ListaExpandible)findViewById(R.id.listaProductos);
		listaCajon.setAdapter(productos);

		SharedPreferences preferencias=getSharedPreferences("PreferenciasUsuarios",0);

		TextView txt=(TextView)findViewById(R.id.textDivisas1);
		txt.setText(preferencias.getString("divisa", "EUR")+" ");
		TextView txt1=(TextView)findViewById(R.id.textDivisas2);
		txt1.setText(preferencias.getString("divisa", "EUR")+" ");
		TextView txt2=(TextView)findViewById(R.id.textDivisas3);
		txt2.setText(preferencias.getString("divisa", "EUR")+ " ");

		TextView txt3=(TextView)findViewById(R.id.textDivisas4);
		txt3.setText(preferencias.getString("divisa", "EUR")+ " ");
		TextView txt4=(TextView)findViewById(R.id.textDivisas5);
		txt4.setText(preferencias.getString("divisa", "EUR")+" ");
		TextView txt5=(TextView)findViewById(R.id.textDivisas6);
		txt5.setText(preferencias.getString("divisa", "EUR") +" ");
		TextView txt6=(TextView)findViewById(R.id.textDivisas7);
		txt6.setText(preferencias.getString("divisa", "EUR")+ " ");
		TextView txt7=(TextView)findViewById(R.id.textDivisas8);
		txt7.setText(preferencias.getString("divisa", "EUR")+ " ");
		TextView txt8=(TextView)findViewById(R.id.textDivisas9);
		txt8.setText(preferencias.getString("divisa", "EUR")+" ");
		TextView txt9=(TextView)findViewById(R.id.textDivisas10);
		txt9.setText(preferencias.getString("divisa", "EUR") +" ");

		TextView txt10=(TextView)findViewById(R.id.textDivisas11);
		txt10.setText(preferencias.getString("divisa", "EUR")+ " ");
		TextView txt11=(TextView)findViewById(R.id.textDivisas12);
		txt11.setText(preferencias.getString("divisa", "EUR")+ " ");
		TextView txt12=(TextView)findViewById(R.id.textDivisas13);
		txt12.setText(preferencias.getString("divisa", "EUR")+" ");
		TextView txt13=(TextView)findViewById(R.id.textDivisas14);
		txt13.setText(preferencias.getString("divisa", "EUR") +" ");
		TextView txt14=(TextView)findViewById(R.id.textDivisas15);
		txt14.setText(preferencias.getString("divisa", "EUR")+ " ");
		TextView txt15=(TextView)findViewById(R.id.textDivisas16);
		txt15.setText(preferencias.getString("divisa", "EUR")+ " ");
		TextView txt16=(TextView)findViewById(R.id.textDivisaPago);
		txt16.setText(preferencias.getString("divisa", "EUR")+" ");
		TextView txt17=(TextView)findViewById(R.id.txDivisaPrecio);
		txt17.setText(preferencias.getString("divisa", "EUR") +" ");
		// From here, preferencias points at the file for the current document type.
		// controlarNumeracion, descuentoProducto and formatoFactura are read from it.
		preferencias=getSharedPreferences(archivoPreferencias,0);

		TextView txt18=(TextView)findViewById(R.id.textPorcentajeIva);
		txt18.setText(ConfiguracionFactura.getImpuesto(this)+": ");
		TextView txt19=(TextView)findViewById(R.id.textPorcentajeIva2);
		txt19.setText(ConfiguracionFactura.getImpuesto(this)+": ");
		TextView txt20=(TextView)findViewById(R.id.textPorcentajeIva3);
		txt20.setText(ConfiguracionFactura.getImpuesto(this)+": ");
		cbEquiv=(CheckBox)findViewById(R.id.checkBoxEquiv);

		pagadototal=(ToggleButton)findViewById(R.id.imagenPago);

		if(preferencias.getBoolean("controlarNumeracion", false)){
			((EditText)findViewById(R.id.editNumero)).setEnabled(true);
		}

		((Spinner)findViewById(R.id.spTipoAnadido)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Spinner positions: 0 locks box editing, 1 allows it, 2 switches to multi-product
				// entry.
				switch (pos){
					case 0:
						desactivarModificacionCajon();
						break;
					case 1:
						activarModificacionCajon();
						break;
					case 2:
						multiProducto();
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		if(!preferencias.getBoolean("descuentoProducto",true)){
			((TextView)findViewById(R.id.textViewDescuento)).setVisibility(View.GONE);
			findViewById(R.id.layoutDescuento).setVisibility(View.GONE);
			findViewById(R.id.layoutDescuento2).setVisibility(View.GONE);
		}

		ImageView btnNuevoCli=(ImageView)findViewById(R.id.botonclientenuevo);
		btnNuevoCli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(findViewById(R.id.spinnerCliente).isEnabled()){
					intent1= new Intent(RectificacionFactura.this,FormularioClienteProv.class);
					intent1.putExtra("Tipo", 0);
					intent1.putExtra("TipoPersona", tipoDocumento);
					startActivityForResult(intent1, 2);
				}
			}

		});

		((Spinner)findViewById(R.id.spinnerCliente)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				//Activar o desactivar los impuestos por defecto del cliente seleccionado
				ActivarImpuestosPorDefectoCliente();
				//La primera selección no comprueba la retención especial
				if(!ComprobacionInicialEnAlta){ComprobacionInicialEnAlta=true;}else{
				ComprobarRetencionEspecial();}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		((LinearLayout)findViewById(R.id.estadofactura)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.controlfactura)).setVisibility(View.VISIBLE);

		mcbEnviada=(CheckBox)findViewById(R.id.cb_enviada);
		mcbPagada=(CheckBox)findViewById(R.id.cb_pagada);

		mcbEnviada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The sent state is written only after valorarsihaycliente passes. It is stored as
				// "1" or "0" against IDFactura.
				if(valorarsihaycliente()){
					if(isChecked){
						mDbHelper.actualizaEnviada(""+IDFactura, "1");
					}else{
						mDbHelper.actualizaEnviada(""+IDFactura, "0");
					}
				}
			}
		});

		mcbPagada.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mcbPagada.isChecked()){
					// Falls back to user 1 when no user id is stored.
					mDbHelper.actualizaPagada(""+IDFactura, "1",String.valueOf(getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario", 1)));
					((ToggleButton)findViewById(R.id.togglePagadoParcial)).setEnabled(false);
					pagadototal.setChecked(true);
				}else{
					mDbHelper.actualizaPagada(""+IDFactura, "0",String.valueOf(getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario", 1)));
					((ToggleButton)findViewById(R.id.togglePagadoParcial)).setEnabled(true);
					pagadototal.setChecked(false);
				}

			}

		});

		// Runs on every check change, including the setChecked calls made from code below. The
		// click listener above runs only on a user tap. So a programmatic change refreshes the
		// totals shown here but never writes to the database through that listener.
		mcbPagada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(mcbPagada.isEnabled()){
					if(isChecked){
						((TextView)findViewById(R.id.textMontoPorPagar)).setText("0");
						((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(getTotal()));
					}else{
						((TextView)findViewById(R.id.textMontoPagado)).setText("0");
						((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(getTotal()));
					}
				}

			}

		});

		((RadioGroup)findViewById(R.id.radioGroupDocumento)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int usuario = getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario",0);
				if(((RadioButton)findViewById(R.id.radioPresupuesto)).isChecked()){
					desactivarPagos();
					findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
					// A budget number is taken from preferences only when none is held yet and no
					// load is in progress. If "numPreInicial" is missing, "numFacInicial" is used,
					// and then 1.
					if(nroPresupuesto == 0 && !cargando){
						SharedPreferences pref=getSharedPreferences(archivoPreferencias,0);
						nroPresupuesto=pref.getInt("numPreInicial", pref.getInt("numFacInicial", 1));
					}
					setNumeroInterfaz(nroPresupuesto);
				}else if(((RadioButton)findViewById(R.id.radioFactura)).isChecked()){
					findViewById(R.id.btImportarAlbaran).setVisibility(View.VISIBLE);
					SharedPreferences pref=getSharedPreferences(archivoPreferencias,0);
					numeracionseparada=getSharedPreferences(archivoPreferencias,0).getBoolean("numSeparada", false);
					// Without separate numbering, an invoice reuses an existing budget number.
					// Otherwise it starts from the configured initial number for the document
					// type.
					if(!numeracionseparada && nroPresupuesto != 0){
						nroFactura = nroPresupuesto;
					}else{
						if(tipoDocumento == 0){
							nroFactura=pref.getInt("numFacInicial", 1);
						}else{
							nroFactura=ConfiguracionFactura.getNumOrdenCompraInicial(actividad,usuario);
						}
					}
					activarPagos();
					setNumeroInterfaz(nroFactura);
				}else {
					desactivarPagos();
					findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
					// Third option: keeps the stored number when the saved document is already of
					// type 4. Otherwise, or when the result is 0, it uses the initial number for
					// that type for this user.
					if(!cargando){
						nroFactura = 0;
						if(IDFactura > 0){
							Factura fac = mDbHelper.getFactura(IDFactura);
							if(fac.getTipo()==4){nroFactura = fac.getNumero();}
						}
						if(nroFactura==0){nroFactura=ConfiguracionFactura.getNumAlbaranInicial(actividad, usuario);}
					}
					setNumeroInterfaz(nroFactura);
				}
			}
		});

		pagadototal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The paid toggle works only while mcbPagada is enabled. It flips mcbPagada to the
				// opposite state. The database is written only when modificar is set; for a new
				// document only the widgets change.
				if(mcbPagada.isEnabled()){
					if(mcbPagada.isChecked()){
						// The ToggleButton has already flipped itself before onClick runs, so both
						// branches set it explicitly to agree with mcbPagada.
						pagadototal.setChecked(false);
						if(modificar){
							mDbHelper.actualizaPagada(""+IDFactura, "0",String.valueOf(getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario", 1)));
						}
						Toast.makeText(RectificacionFactura.this, getString(R.string.marcado_no_pagado), Toast.LENGTH_SHORT).show();
						mcbPagada.setChecked(false);
						((ToggleButton)findViewById(R.id.togglePagadoParcial)).setEnabled(true);
						((Button)findViewById(R.id.botonAnadirPago)).setEnabled(true);
					}else{
						if(modificar){
							mDbHelper.actualizaPagada(""+IDFactura, "1",String.valueOf(getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario", 1)));
						}
						Toast.makeText(RectificacionFactura.this, getString(R.string.marcado_pagado), Toast.LENGTH_SHORT).show();

						mcbPagada.setChecked(true);
						pagadototal.setChecked(true);
						((ToggleButton)findViewById(R.id.togglePagadoParcial)).setEnabled(false);
						((Button)findViewById(R.id.botonAnadirPago)).setEnabled(false);
					}

					if(modificar){
					}
				}else{
					Toast.makeText(RectificacionFactura.this, getString(R.string.marcar_pagado_no_permitido), Toast.LENGTH_LONG).show();
				}
			}
		});


		((ImageView)findViewById(R.id.imagenVerFactura)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(valorarsihaycliente()){
					AdaptadorCajon adap=(AdaptadorCajon)((ListaExpandible)findViewById(R.id.listaProductos)).getAdapter();
					if(adap!=null){
						CajonProducto[] cajn=adap.getListaCajones();
						if(cajn!=null){
							if(cajn.length==0){
								Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
							}else{
								// A first row with code 0 and numAux 0 is treated the same as an
								// empty list.
								if(cajn[0].getCodigo()==0 && cajn[0].getNumAux()==0){
									Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
								}else{
									// Save chain. A new document runs generarPdf, then
									// almacenarFactura, then the reload below. An existing one
									// runs modificarFactura and then the reload.
									Runnable run=new Runnable(){
										@Override
										public void run(){
											Runnable run=new Runnable(){
												@Override
												public void run(){
													// The adapter is cleared before cargarFormulario so
													// the product list is rebuilt from the stored
													// document. Setting modificar afterwards makes later
													// saves update the document instead of storing it
													// again.
													ListaExpandible listaProd=(ListaExpandible)findViewById(R.id.listaProductos);
													productos=null;
													listaProd.setAdapter(null);
													((ListaExpandible)findViewById(R.id.listaProductos)).setAdapter(null);
													cargarFormulario();
													modificar=true;
												}
											};
											if(!modificar){
												almacenarFactura(run);
											}else{
												run.run();
											}
										}
									};
									if(modificar){
										modificarFactura(run);
									}else{
										generarPdf(run);
									}
								}
							}
						}else{
							Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});


		((ImageView)findViewById(R.id.imagenGenerar)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(valorarsihaycliente()){
					// Set before the exit prompt appears.
					borrandoPago=true;
					preguntasalir(getString((tipoDocumento==0)?R.string.alerta_cerrar_factura:R.string.alerta_cerrar_orden));
				}
			}
		});
		calculadora=(ImageView)findViewById(R.id.calculadora);

		calculadora.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utiles.lanzaCalculadora(actividad);
			}
		});


		ComprobacionInicialEnAlta=false;
		// Missing extras read as 0, so both being 0 means a new document.
		if(param.getInt("nroFactura")==0 && param.getInt("nroPresupuesto")==0){
			textoAyuda=getString(R.string.ayudaAltaFac);
			SharedPreferences pref=getSharedPreferences(archivoPreferencias,0);
			int usuario = getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario",0);
			if(tipoDocumento == 0){
				nroFactura=pref.getInt("numFacInicial", 1);
			}else{
				nroFactura=ConfiguracionFactura.getNumOrdenCompraInicial(this,usuario);
			}
			if(pref.getBoolean("controlarNumeracion", false)){
				// With controlarNumeracion on, the number shown is the database's last number plus
				// one. nroFactura still holds the start value read from preferences.
				setNumeroInterfaz(tipoDocumento == 0 ? mDbHelper.getUltimaFactura(usuario)+1 : mDbHelper.getUltimaOrden(usuario)+1);
			}else{
				setNumeroInterfaz(nroFactura);
			}
			nroPresupuesto=0;
			cargarCliente();
			ComprobarRetencionEspecial();
			if(getSharedPreferences(archivoPreferencias,0).getInt("tipocalculo", 0)==0){TipoDeCalculo0=true;}else{TipoDeCalculo0=false;}
		}else {
			modificar=true;

			//Modificación de factura
			nroFactura = param.getInt("nroFactura");
			nroPresupuesto=param.getInt("nroPresupuesto");
			numeracionseparada=getSharedPreferences(archivoPreferencias,0).getBoolean("numSeparada", false);
			// Shared numbering gives both numbers the same value. For example, nroFactura 0 and
			// nroPresupuesto 15 make both 15. With separate numbering only a missing budget number
			// is filled in from the invoice number.
			if(!numeracionseparada){
				if(nroFactura == 0){
					nroFactura=nroPresupuesto;
				}else{
					nroPresupuesto = nroFactura;
				}
			}else{
				if(nroPresupuesto == 0){
					nroPresupuesto=nroFactura;
				}
			}
			if(nroFactura!=0){
				setNumeroInterfaz(nroFactura);
			}else{
				setNumeroInterfaz(nroPresupuesto);
			}

			textoAyuda=getString(R.string.ayudaFormModFac);
			int TipoCalculoOriginal=0;
			if(abrirBaseDatos()){
				// Reads the stored calculation type and seller for this document and user. With no
				// matching row, TipoCalculoOriginal stays 0 and no seller is chosen. A seller of 0
				// and an unopened database both select seller 0.
				Cursor cur=mDbHelper.getmDb().rawQuery("SELECT tipocalculo,Vendedor FROM Facturas WHERE id="+IDFactura+ " AND Idusuario="+GestionUsuarios.getIdUsuario(this), null);
				if(cur.moveToFirst()){
					TipoCalculoOriginal=cur.getInt(0);
					int Vendedor=cur.getInt(1);
					if(Vendedor!=0){
						elegirVendedor(Vendedor);
					}else{ elegirVendedor(0);}
				}
				cur.close();
			}else{
				elegirVendedor(0);
			}
			// The stored calculation type is used directly when it matches the current preference.
			// Otherwise the user chooses: the positive button selects type 0 and the negative
			// button the other type. Cancelling keeps the stored type. Each path calls
			// cargarFormulario exactly once.
			if(getSharedPreferences(archivoPreferencias,0).getInt("tipocalculo", 0)==TipoCalculoOriginal){
				if(TipoCalculoOriginal==0){TipoDeCalculo0=true;}else{TipoDeCalculo0=false;}
				//aqui cargo la factura
				cargarFormulario();
			}else{
				//ELECCION DEL TIPO DE CALCULO
				String textoalert;
				if(getSharedPreferences(archivoPreferencias,0).getInt("tipocalculo", 0)==0){
					String titulo1 = getString(R.string.txmsg24A);
					String titulo2 = getString(R.string.txmsg24B);
					textoalert = getString(R.string.txmsg24, titulo1, titulo2);
				}else{
					String titulo1 = getString(R.string.txmsg24B);
					String titulo2 = getString(R.string.txmsg24A);
					textoalert = getString(R.string.txmsg24, titulo1, titulo2);
				}

				AlertDialog.Builder constructorDialogo=new AlertDialog.Builder(this);
				constructorDialogo.setTitle(getString(R.string.ChooseCalculation)).setMessage(textoalert).setCancelable(true)
				.setPositiveButton(getString(R.string.opcion1),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TipoDeCalculo0=true;
						cargarFormulario();
					}
				})
				.setNegativeButton(getString(R.string.opcion2),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TipoDeCalculo0=false;
						cargarFormulario();
					}
				});
				AlertDialog dialogo=constructorDialogo.create();
				dialogo.show();
				// Copied into a final local so the anonymous cancel listener can capture it.
				final int finalTipoCalculoOriginal = TipoCalculoOriginal;
				dialogo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(finalTipoCalculoOriginal ==0){TipoDeCalculo0 =true;}else{TipoDeCalculo0 =false;}
						cargarFormulario();
						dialog.dismiss();
					}
				});
			}
		}

		((ImageView)findViewById(R.id.imagenMail)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(valorarsihaycliente()){
					AdaptadorCajon adap=(AdaptadorCajon)((ListaExpandible)findViewById(R.id.listaProductos)).getAdapter();
					if(adap!=null){
						CajonProducto[] cajn=adap.getListaCajones();
						if(cajn!=null && cajn.length>0 && (cajn[0].getCodigo()!=0 || cajn[0].getNumAux()>0)){
							// enviar stays true through the whole save-then-send chain and is
							// cleared after enviarFactura.
							enviar=true;
							Runnable run=new Runnable(){
								@Override
								public void run(){
									Runnable run=new Runnable(){
										@Override
										public void run(){
											if (!modificar) {
												modificar=true;
											}
											((ToggleButton)findViewById(R.id.togglePagadoParcial)).setChecked(false);
											ListaExpandible listaProd=(ListaExpandible)findViewById(R.id.listaProductos);
											productos=null;
											listaProd.setAdapter(null);
											cargarFormulario();
											enviarFactura();
											enviar=false;
										}
									};
									if(!modificar){
										almacenarFactura(run);
										modificar=true;
									}else{
										run.run();
									}
								}
							};
							if(modificar){
								modificarFactura(run);
							}else{
								if(((RadioButton)findViewById(R.id.radioFactura)).isChecked()){
									generarPdf(run);
								}else{
									generarPdf(run);
								}
							}
						}else{
							Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		((LinearLayout)findViewById(R.id.textoDatosFactura)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LinearLayout layout=(LinearLayout)findViewById(R.id.layoutDatosFactura);
				if(layout.getVisibility()==View.VISIBLE){
					layout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imagenExpandirFact)).setImageResource(R.drawable.ic_mas);
				}else{
					layout.setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.imagenExpandirFact)).setImageResource(R.drawable.ic_exp_derecha);
				}
			}
		});

		((LinearLayout)findViewById(R.id.textoContraerFactura)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout)findViewById(R.id.layoutDatosFactura)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.layoutDatosFactura)).requestFocus();
				((ImageView)findViewById(R.id.imagenExpandirFact)).setImageResource(R.drawable.ic_mas);
			}
		});

		((LinearLayout)findViewById(R.id.textoAgregarProducto)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LinearLayout layout=(LinearLayout)findViewById(R.id.layoutAgregarProducto);
				if(layout.getVisibility()==View.VISIBLE){
					layout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imagenExpandirProd)).setImageResource(R.drawable.ic_mas);
				}else{
					layout.setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.imagenExpandirProd)).setImageResource(R.drawable.ic_exp_derecha);
				}
			}
		});

		((LinearLayout)findViewById(R.id.textoContraerProducto)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((LinearLayout)findViewById(R.id.layoutAgregarProducto)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imagenExpandirProd)).setImageResource(R.drawable.ic_mas);
			}
		});

		((LinearLayout)findViewById(R.id.layoutTitParciales)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LinearLayout layout=(LinearLayout)findViewById(R.id.layoutPagosParciales);
				if(layout.getVisibility()==View.GONE){
					layout.setVisibility(View.VISIBLE);
					((ImageView)findViewById(R.id.imageexpandirpagosparciales)).setImageResource(R.drawable.ic_exp_derecha);
				}else{
					layout.setVisibility(View.GONE);
					((ImageView)findViewById(R.id.imageexpandirpagosparciales)).setImageResource(R.drawable.ic_mas);
				}
			}
		});

		((ImageView)findViewById(R.id.imagenAyuda)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DialogoResultado dR=new DialogoResultado(RectificacionFactura.this);
				dR.mostrarResultado(textoAyuda);
				dR.show();
			}
		});

		ImageView btn=(ImageView)findViewById(R.id.botonNuevoProducto);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				agregarArticulo();

			}

		});

		final EditText edMontoPago=(EditText)findViewById(R.id.editMontoPago);
		edMontoPago.addTextChangedListener(new NumberTextWatcher(edMontoPago,this));

		((ToggleButton)findViewById(R.id.togglePagadoParcial)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(((ToggleButton)v).isChecked()){
					if(mcbPagada!=null){
						mcbPagada.setEnabled(false);
						pagadototal.setEnabled(false);
					}
					// Pending amount = total (rounded when redondearTotales is set) minus
					// montoPagado. The typed payment is clamped to [0, pending]. Example: total
					// 120, paid 20, so pending is 100. Typing 150 becomes 100 at 100%, and typing
					// 25 gives 25%. The percentage is truncated to an int.
					float total=getTotal();
					if(redondearTotales)total=Math.round(total);
					total-=montoPagado;
					String txMonto=((EditText)findViewById(R.id.editMontoPago)).getText().toString();
					if(txMonto.length()==0){txMonto="0";}
					float pago=0;
					try {
						pago=formateador.parse(txMonto).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if(pago>total){pago=total;}
					if(pago<0){pago=0;}
					int porc=(int) (100*pago/total);
					((SeekBar)findViewById(R.id.seekPago)).setProgress(porc);
					txMonto=formateador.format(pago);
					((EditText)findViewById(R.id.editMontoPago)).setText(txMonto);
					((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado+pago-montoPagosSinPagar));
					((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total-pago+montoPagosSinPagar));
					findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
				}else{
					// The full-paid controls come back only when no partial amount has been paid
					// yet.
					if(montoPagado==0){
						if(mcbPagada!=null){
							mcbPagada.setEnabled(true);
							pagadototal.setEnabled(true);
						}
						findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
					}
					float total=getTotal();
					if(redondearTotales)total=Math.round(total);
					total=total-montoPagado+montoPagosSinPagar;
					((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado-montoPagosSinPagar));
					((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));
				}
			}
		});

		final EditText editCant=(EditText)findViewById(R.id.editCantidad);
		editCant.addTextChangedListener(new NumberTextWatcher(editCant,this));

		Button btn1=(Button)findViewById(R.id.botonArriba);
		btn1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty quantity is treated as 1 before adding, so the up button then shows 2.
				// A trailing ".0" or ",0" is cut so 3.0 displays as 3.
				if(editCant.getText().toString().length()==0){editCant.setText("1");}
				float cant = 1;
				try {
					cant+=formateador.parse(editCant.getText().toString()).floatValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String cantS=String.valueOf(formateador.format(cant));
				if(cantS.endsWith(".0"))cantS=cantS.substring(0,cantS.indexOf('.'));
				if(cantS.endsWith(",0"))cantS=cantS.substring(0,cantS.indexOf(','));
				editCant.setText(String.valueOf(cantS));
			}
		});

		Button btn2=(Button)findViewById(R.id.botonAbajo);
		btn2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(editCant.getText().toString().length()==0){editCant.setText("1");}
				float cant = -1;
				try {
					cant+=formateador.parse(editCant.getText().toString()).floatValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String cantS=String.valueOf(formateador.format(cant));
				if(cantS.endsWith(".0"))cantS=cantS.substring(0,cantS.indexOf('.'));
				if(cantS.endsWith(",0"))cantS=cantS.substring(0,cantS.indexOf(','));
				// The down button never sets a quantity of 0 or below, so 1 stays 1.
				if(cant>0){editCant.setText(cantS);}
			}
		});

		final CheckBox cbRet=(CheckBox)findViewById(R.id.checkBoxRetencion);
		cbRet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The special retention check runs only when retention is switched on. Totals are
				// recalculated either way.
				if(cbRet.isChecked()) ComprobarRetencionEspecial();
				actualizarTotales(0);
				actualizarTotalesPagos();
			}
		});

		cbRetencionEspecial=(CheckBox)findViewById(R.id.checkBoxRetencionEspecial);
		cbRetencionEspecial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				actualizarTotales(0);
				actualizarTotalesPagos();
			}
		});

		Button btnAgregArt=(Button)findViewById(R.id.botonAnadir);
		btnAgregArt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				listarProducto();
			}
		});

		listaProd.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// eliminarProducto reads the long-pressed position from filaSeleccionada.
				filaSeleccionada=position;
				AlertDialog.Builder constructorDialogo=new AlertDialog.Builder(RectificacionFactura.this);
				constructorDialogo.setTitle(getString(R.string.txmsg11)).setCancelable(true)
				.setPositiveButton(getString(R.string.si),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						eliminarProducto();
					}
				})
				.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog dialogo=constructorDialogo.create();
				dialogo.show();
				return true;
			}

		});

		((EditText)findViewById(R.id.editMontoPago)).addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// editandoMontoPago stops the text field and the payment seek bar from updating
				// each other in a loop.
				if(!editandoMontoPago){
					float monto=getTotal();
					if(redondearTotales)monto=Math.round(monto);
					monto-=montoPagado;
					String valor=s.toString();
					boolean editar=false;
					// Values ending in "." or "," are skipped so a decimal can be typed part-way,
					// such as "12,".
					if(valor.length()!=0 && !valor.endsWith(".") && !valor.endsWith(",")){
						float pago = 0;
						try {
							pago=formateador.parse(valor).floatValue();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if(pago>monto){pago=monto;valor=formateador.format(monto);editar=true;}
						if(pago<0){pago=0;valor="0";editar=true;}
						int porc=(int)(pago*100/monto);
						editandoMontoPago=true;
						((SeekBar)findViewById(R.id.seekPago)).setProgress(porc);
						if(editar){
							((EditText)findViewById(R.id.editMontoPago)).setText(valor);
							// After setText the old Editable length may not fit the new text. An
							// out-of-range cursor is ignored.
							try{
								((EditText)findViewById(R.id.editMontoPago)).setSelection(s.length());
							}catch(IndexOutOfBoundsException e){}
						}
						editandoMontoPago=false;
						((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(monto-pago+montoPagosSinPagar));
						((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado+pago-montoPagosSinPagar));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		final EditText descuentotot=(EditText)findViewById(R.id.editDescuento);
		descuentotot.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// The watcher removes itself while it rewrites its own field and re-adds itself at
				// the end, so setText here does not call it again.
				descuentotot.removeTextChangedListener(this);
				if(!editandoDescuentos){
					String sNum = s.toString();
					int oldSel = descuentotot.getSelectionEnd();
					if (sNum.length() > 0) {
						int origLength = sNum.length();
						// When the caret was at the end, it stays at the end. Otherwise it is
						// shifted by the change in text length.
						if (oldSel == origLength) {
							oldSel = -1;
						}
						try {
							if (oldSel == -1) {
								descuentotot.setSelection(descuentotot.getText().length());
							} else {
								int dif = descuentotot.length() - origLength;
								descuentotot.setSelection(oldSel + dif);
							}
							String DescuentoString = descuentotot.getText().toString();
							if ("".equals(DescuentoString)) {
								DescuentoString = "0";
							}
							// Discounts above 100 are clamped to 100. An empty field becomes "0".
							if (Integer.parseInt(DescuentoString) > 100) {
								descuentotot.setText("100");
							}
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					} else {
						descuentotot.setText("0");
					}
					String DescuentoString = descuentotot.getText().toString();
					int porc = Integer.parseInt(DescuentoString);
					// The flag makes the seek bar's own setText pass through this watcher without
					// effect. The seek bar listener still runs and is the only place the invoice
					// discount reaches productos and the totals.
					editandoDescuentos = true;
					((SeekBar) findViewById(R.id.seekDescFac)).setProgress(porc);
					editandoDescuentos = false;
				}
				descuentotot.addTextChangedListener(this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		((SeekBar)findViewById(R.id.seekDescFac)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser0) {
				// This listener does not check editandoDescuentos, so typed and dragged discounts
				// both end here. It raises the flag while writing the text field so the text
				// watcher stays quiet.
				editandoDescuentos=true;
				((EditText)findViewById(R.id.editDescuento)).setText(String.valueOf(progress));
				((EditText)findViewById(R.id.editDescuento)).setSelection(((EditText)findViewById(R.id.editDescuento)).getText().length());
				if(productos!=null){
					productos.setPorcDescuento(progress);
					productos.notifyDataSetChanged();
				}
				actualizarTotales(0);
				actualizarTotalesPagos();
				((ListaExpandible)findViewById(R.id.listaProductos)).updateSize();
				editandoDescuentos=false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final EditText descuentoprod=(EditText)findViewById(R.id.editDescuentoProd);
		descuentoprod.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				descuentoprod.removeTextChangedListener(this);
				if(!editandoDescuentos){
					String sNum = s.toString();
					int oldSel = descuentoprod.getSelectionEnd();
					if (sNum.length() > 0) {
						int origLength = sNum.length();
						if (oldSel == origLength) {
							oldSel = -1;
						}
						try {
							if (oldSel == -1) {
								descuentoprod.setSelection(descuentoprod.getText().length());
							} else {
								int dif = descuentoprod.length() - origLength;
								descuentoprod.setSelection(oldSel + dif);
							}
							String DescuentoString = descuentoprod.getText().toString();
							if ("".equals(DescuentoString)) {
								DescuentoString = "0";
							}
							if (Integer.parseInt(DescuentoString) > 100) {
								descuentoprod.setText("100");
							}
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					} else {
						descuentoprod.setText("0");
					}
					String DescuentoString = descuentoprod.getText().toString();
					int porc = Integer.parseInt(DescuentoString);
					editandoDescuentos = true;
					((SeekBar) findViewById(R.id.seekDescProd)).setProgress(porc);
					editandoDescuentos = false;
				}
				descuentoprod.addTextChangedListener(this);
			}
		});

		((SeekBar)findViewById(R.id.seekDescProd)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The product discount bar only mirrors its value into the text field. It does not
				// recalculate totals.
				editandoDescuentos=true;
				((EditText)findViewById(R.id.editDescuentoProd)).setText(String.valueOf(progress));
				((EditText)findViewById(R.id.editDescuentoProd)).setSelection(((EditText)findViewById(R.id.editDescuentoProd)).getText().length());
				editandoDescuentos=false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		((SeekBar)findViewById(R.id.seekPago)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser0) {
				((TextView)findViewById(R.id.porcPago)).setText(String.valueOf(progress));
				// Percentage to amount, with pending floored at 0. Example: total 200, paid 50, so
				// pending is 150, and 40% gives 60. An amount of 0 forces the bar back to 0.
				if(!editandoMontoPago){
					editandoMontoPago=true;
					float total=getTotal();
					if(redondearTotales)total=Math.round(total);
					total-=montoPagado;
					if(total<0)total=0;
					float monto=(total*progress)/100;
					((EditText)findViewById(R.id.editMontoPago)).setText(formateador.format(monto));
					if(((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked()){
						((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado+monto-montoPagosSinPagar));
						float aux=total-monto+montoPagosSinPagar;
						((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total-monto+montoPagosSinPagar));
					}
					if(monto==0){
						seekBar.setProgress(0);
					}
					editandoMontoPago=false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		((ImageView)findViewById(R.id.imgExpFechaEm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaEm();
			}
		});
		((TextView)findViewById(R.id.textView1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaEm();
			}
		});
		((TextView)findViewById(R.id.tFechaEmision)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaEm();
			}
		});

		((ImageView)findViewById(R.id.imgExpFechaVen)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaVen();
				// Picking a due date by hand resets the days spinner to position 0.
				spinnerDIAS.setSelection(0);
			}
		});
		((TextView)findViewById(R.id.TextView01)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaVen();
				spinnerDIAS.setSelection(0);
			}
		});
		((TextView)findViewById(R.id.tFechaVencimiento)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaVen();
				spinnerDIAS.setSelection(0);
			}
		});

		((ImageView)findViewById(R.id.imgExpFechaEmPago)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaEmPago();
			}
		});
		((TextView)findViewById(R.id.textEmiparc)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaEmPago();
			}
		});
		((TextView)findViewById(R.id.tFechaEmisionPago)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaEmPago();
			}
		});

		((ImageView)findViewById(R.id.imgExpFechaVenPago)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaVenPago();
			}
		});
		((TextView)findViewById(R.id.TextFechaVencParc)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaVenPago();
			}
		});
		((TextView)findViewById(R.id.tFechaVencimientoPago)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDialogoFechaVenPago();
			}
		});

		final DatePicker pkFecha=(DatePicker)findViewById(R.id.fechaVencimiento);
		int año=pkFecha.getYear();
		int mes=pkFecha.getMonth();
		int dia=pkFecha.getDayOfMonth();
		((TextView)findViewById(R.id.tFechaVencimiento)).setText(dia+"-"+(mes+1)+"-"+año);
		((TextView)findViewById(R.id.tFechaVencimientoPago)).setText(dia+"-"+(mes+1)+"-"+año);
		String FormatoFecha=getSharedPreferences("PreferenciasUsuarios", 0).getString("formatofecha", "DD/MM/AAAA");
		if("MM/DD/AAAA".equals(FormatoFecha) || "MM/DD/YYYY".equals(FormatoFecha)){
			((TextView)findViewById(R.id.tFechaVencimiento)).setText((mes+1)+"-"+dia+"-"+año);
			((TextView)findViewById(R.id.tFechaVencimientoPago)).setText((mes+1)+"-"+dia+"-"+año);
		}
		final DatePicker pkFecha1=(DatePicker)findViewById(R.id.fechaVencimientoPago);
		// The payment due-date picker starts at the document's due date, and the payment emission
		// picker at the emission date.
		pkFecha1.updateDate(año,mes,dia);

		final DatePicker pkFecha2=(DatePicker)findViewById(R.id.fechaEmision);
		int año2=pkFecha2.getYear();
		int mes2=pkFecha2.getMonth();
		int dia2=pkFecha2.getDayOfMonth();
		((TextView)findViewById(R.id.tFechaEmision)).setText(dia2+"-"+(mes2+1)+"-"+año2);
		((TextView)findViewById(R.id.tFechaEmisionPago)).setText(dia2+"-"+(mes2+1)+"-"+año2);
		if("MM/DD/AAAA".equals(FormatoFecha) || "MM/DD/YYYY".equals(FormatoFecha)){
			((TextView)findViewById(R.id.tFechaEmision)).setText((mes2+1)+"-"+dia2+"-"+año2);
			((TextView)findViewById(R.id.tFechaEmisionPago)).setText((mes2+1)+"-"+dia2+"-"+año2);
		}
		final DatePicker pkFecha3=(DatePicker)findViewById(R.id.fechaEmisionPago);
		pkFecha3.updateDate(año2,mes2,dia2);

		// Clamps a picked date to the range from the emission date to the due date, comparing
		// year, then month, then day. The lower bound is applied last, so it wins if the two
		// bounds cross.
		listDate=new DatePicker.OnDateChangedListener(){
			public void onDateChanged(DatePicker datePicker,int year,int monthOfYear,int dayOfMonth) {
				DatePicker pkFecha=(DatePicker)findViewById(R.id.fechaEmision);
				int minYear=pkFecha.getYear();
				int minMonth=pkFecha.getMonth();
				int minDay=pkFecha.getDayOfMonth();
				DatePicker pkFecha1=(DatePicker)findViewById(R.id.fechaVencimiento);
				int maxYear=pkFecha1.getYear();
				int maxMonth=pkFecha1.getMonth();
				int maxDay=pkFecha1.getDayOfMonth();
				if(year>maxYear || (monthOfYear>maxMonth && year==maxYear) || (dayOfMonth>maxDay && year==maxYear && monthOfYear==maxMonth)){
					datePicker.updateDate(maxYear, maxMonth, maxDay);
				}
				if(year<minYear || (monthOfYear<minMonth && year==minYear) || (dayOfMonth<minDay && year==minYear && monthOfYear==minMonth)){
					datePicker.updateDate(minYear, minMonth, minDay);
				}

			}
		};

		ListView listaPagos=(ListView)findViewById(R.id.listaPagosParciales);
		listaPagos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				eliminarPagoParcial(pos);
				return true;
			}

		});

		listaPagos.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				ModificarOEliminar(pos);
			}

		});

		((Button)findViewById(R.id.botonAnadirPago)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(valorarsihaycliente()){
					agregarPagoParcial();
					// After a partial payment is added, full-paid marking stays disabled and the
					// partial toggle is cleared.
					mcbPagada.setEnabled(false);
					pagadototal.setEnabled(false);
					((ToggleButton)findViewById(R.id.togglePagadoParcial)).setChecked(false);
				}
			}
		});

		// A user tap fires this click listener as well as the checked-change listener above.
		// Together they persist the sent flag and set it on every partial payment.
		mcbEnviada.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AdaptadorPagoParcial adap=((AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter());
				if(valorarsihaycliente() && adap!=null){
					if(mcbEnviada.isChecked()){//marca o desmarca todos los pagos como enviados
						adap.setTodosEnviados(true);
					}else{
						adap.setTodosEnviados(false);
					}
				}
			}
		});

		((ImageView)findViewById(R.id.icEditPrecio)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				editarPrecio();
			}
		});

		((ImageView)findViewById(R.id.icCancelEditPrecio)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				findViewById(R.id.txPrecio).setVisibility(View.VISIBLE);
				findViewById(R.id.icEditPrecio).setVisibility(View.VISIBLE);
				findViewById(R.id.editPrecioUnit).setVisibility(View.GONE);
				findViewById(R.id.icCancelEditPrecio).setVisibility(View.GONE);
				findViewById(R.id.txMensPrecio).setVisibility(View.GONE);
			}
		});

		((ImageView)findViewById(R.id.icScanner)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(RectificacionFactura.this);
				integrator.initiateScan();
			}
		});
		confDiasVenc();
		EditText editPrecUnit=(EditText)findViewById(R.id.editPrecioUnit);
		editPrecUnit.addTextChangedListener(new NumberTextWatcher(editPrecUnit,this));
		//Formatos de factura sin impuestos
		int tipoFac=preferencias.getInt("formatoFactura",1);
		// porcRet is zeroed and the tax, equivalence and retention boxes are cleared and disabled,
		// so none of them can apply. The special retention box is also hidden unless
		// mostrarregimenespecial1 is set.
		if(tipoFac==3 ||tipoFac==4 || tipoFac==7|| tipoFac==8 ){
			cbIva=(CheckBox)findViewById(R.id.checkBoxIva);
			cbIva.setText(getString(R.string.sinimpuestos));
			cbIva.setChecked(false);
			cbIva.setEnabled(false);
			cbEquiv.setEnabled(false);
			cbRet.setEnabled(false);
			cbEquiv.setChecked(false);
			cbRet.setChecked(false);
			cbRetencionEspecial=(CheckBox)findViewById(R.id.checkBoxRetencionEspecial);
			if(!mostrarRegimenEspecial1){
				cbRetencionEspecial.setVisibility(View.GONE);
				cbRetencionEspecial.setEnabled(false);
				cbRetencionEspecial.setChecked(false);
			}else{
				cbRetencionEspecial.setEnabled(false);
				cbRetencionEspecial.setChecked(false);
			}
			porcRet=0;
			findViewById(R.id.layIva).setVisibility(View.GONE);
			findViewById(R.id.layBaseImponible).setVisibility(View.GONE);
			findViewById(R.id.layEquivalencia).setVisibility(View.GONE);
		}
		confMostrarRetencion();
		// Equivalence depends on tax: checking equivalence checks tax, and unchecking tax unchecks
		// equivalence.
		cbEquiv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(cbEquiv.isChecked()){cbIva=(CheckBox)findViewById(R.id.checkBoxIva);cbIva.setChecked(true);}
			}

		});
		cbIva.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!cbIva.isChecked()){cbEquiv=(CheckBox)findViewById(R.id.checkBoxEquiv);cbEquiv.setChecked(false);}
			}
		});

		configurarImportFacturas();
		configurarImport();
		// Runs last, after all listeners and the tax-free format setup are in place.
		ActivarImpuestosPorDefectoCliente();

	}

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
					startActivityForResult(new Intent(actividad, ImportarOrdenCompra.class),IMPORTAR_LISTADO);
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
							auxCant*=-1f;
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
						// returns. The +1 below gives daysBetween 1-based months.
						Date venc = new Date((pkFecha.getYear()-1900),pkFecha.getMonth(),pkFecha.getDayOfMonth() );
						
						DatePicker pkFecha1 = (DatePicker)findViewById(R.id.fechaEmision);
						Date emision = new Date((pkFecha1.getYear()-1900),pkFecha1.getMonth(),pkFecha1.getDayOfMonth());
						
						int yearvenc = venc.getYear() + 1900;
						int monthvenc = venc.getMonth() +1;
						int dayOfMonthvenc = venc.getDate();
						
						int yearemision = emision.getYear() + 1900;
						int monthemision = emision.getMonth() + 1;
						int dayOfMonthemision = emision.getDate();
						
						int diferencia = Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision);
						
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
		String FormatoFecha = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE).getString("formatofecha", "DD/MM/AAAA");
		if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
			((TextView)findViewById(R.id.tFechaVencimiento)).setText((month+1)+"-"+dayOfMonth+"-"+year);
		}else{
			((TextView)findViewById(R.id.tFechaVencimiento)).setText(dayOfMonth+"-"+(month+1)+"-"+year);
		}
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
		String diferencia = String.valueOf(Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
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
		// The id is truncated to int and kept in filaSeleccionada for eliminarProducto, which the confirm
		// button calls later.
		filaSeleccionada = (int) idProducto;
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
	 * @param MyDescripcion descripcion producto
	 * @param MyId Identificador
	 * @param MyCantidad cantidad
	 * @param MyPrecio precio por unidad 
	 * @param MyCodi codigo
	 * @param MyIva %IVA
	 * @param mostrarDialogoInventario si es false, no se muestra el diálogo de inventario
	 */
	protected void CargaMultiProducto(String MyDescripcion, int MyId, float MyCantidad, float MyPrecio,
			int MyDescuento, String MyCodi, int MyIva, int MyEquivProd, boolean mostrarDialogoInventario,
			int idAux, float porcEquiv, float porcIva, boolean actualizarPagos, float importeIvaAlbaran, float importeRecargoAlbaran) {
		
		if (valorarsihaycliente() &&  valorarsihayproductos()){
		
			Spinner spinProd = (Spinner)findViewById(R.id.spinnerProducto);
			SimpleCursorAdapter adap = (SimpleCursorAdapter) spinProd.getAdapter();
			Cursor cur = adap.getCursor();
			// Lot data is read later from the Articulos row of MyId, not from this row.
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
					Cursor curLote = mDbHelper.getmDb().rawQuery("SELECT Lote, Cantidad, UnMedida FROM Articulos WHERE id=?", new String[]{String.valueOf(MyId)});
					if (curLote.moveToFirst() && curLote.getInt(0) == 1)
						datosLote = getDatosLote(curLote.getFloat(1), MyPrecio, curLote.getInt(2));
					curLote.close();
					CajonProducto cajon = new CajonProducto(MyDescripcion, MyId, MyPrecio, MyCantidad, iva, MyCodi, MyDescuento, datosLote, PorcRecargoEquivalencia, 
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

	// MULTI PRODUCTO
	protected void multiProducto() {

		// Leaves any edit mode first, so the multi-select always adds new lines.
		desactivarModificacionCajon();

		// si hay items en el spinner.
		if (valorarsihaycliente() && valorarsihayproductos()) {

			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.selec_prods_intro);

			// abrir base de datos
			if (abrirBaseDatos()) {

				// If the quantity field does not parse, the quantity stays 0 for every selected
				// product.
				float cantidad = 0;
				try {
					cantidad = formateador.parse(
							((EditText) findViewById(R.id.editCantidad))
									.getText().toString()).floatValue();
				} catch (ParseException e1) {

					e1.printStackTrace();
				}

				final AdaptadorCursorProductos adap = ((AdaptadorCursorProductos) ((Spinner) findViewById(R.id.spinnerProducto))
						.getAdapter());

				ListView lista = new ListView(actividad);
				lista.setAdapter(adap);
				lista.setClickable(true);
				// One flag per spinner row, shared with the adapter so that taps in the list mark
				// rows.
				seleccion = new boolean[adap.getCount()];
				adap.setSelection(seleccion);

				final Cursor cur = adap.getCursor();
				final float finalCantidad = cantidad;

				final boolean contInvent = getSharedPreferences(
						"PreferenciasFactura", MODE_PRIVATE)
						.getBoolean("controlInventario",
								false);

				final int posInvent = cur.getColumnIndex("Inventario"),
						posNombre = cur.getColumnIndex("Descripcion"),
						posCodigo = cur.getColumnIndex("Codigo"),
						posPrecio = cur.getColumnIndex("PrecioUnitario"),posIva=cur
						.getColumnIndex("IvaProd"),posEquiv=cur
						.getColumnIndex("EquivalenciaProd");

				lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						cur.moveToPosition(position);

						// With stock control on, a row whose inventory is below the requested
						// quantity cannot be selected; a toast names it instead.
						if (contInvent
								&& cur.getFloat(posInvent) < finalCantidad) {
							Toast.makeText(
									getApplicationContext(),
									cur.getString(posNombre)
											+ "\n"
											+ getString(R.string.inventario_no_suficiente),
									Toast.LENGTH_SHORT).show();
						} else {
							adap.setSelected(position);
						}

					}
				});
				lista.setCacheColorHint(Color.TRANSPARENT);
				lista.setBackgroundColor(Color.WHITE);

				build.setView(lista);

				build.setPositiveButton(getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								// guardamos seleccion
								dialog.dismiss();

								// The discount field must hold a whole number, since
								// Integer.valueOf throws on anything else.
								int descuento = Integer
										.valueOf(((TextView) findViewById(R.id.editDescuentoProd))
												.getText().toString());

								seleccion = adap.getSelection();

								// Every selected row is added with the same quantity and discount.
								// Column 0 is read as the article id, as in
								// seleccionarProdSpinner.
								for (int i = 0; i < seleccion.length; i++) {

									if (seleccion[i]) {

										cur.moveToPosition(i);

										CargaMultiProducto(
												cur.getString(posNombre),
												cur.getInt(0),
												finalCantidad,
												cur.getFloat(posPrecio),
												descuento,
												cur.getString(posCodigo),
												cur.getInt(posIva),
												cur.getInt(posEquiv),false,0,-1,-1,true,0,0);

									}
								}

								((TextView) findViewById(R.id.editDescuentoProd))
										.setText("0");
								((SeekBar) findViewById(R.id.seekDescProd))
										.setProgress(0);

							}
						});

				build.setNegativeButton(getString(R.string.cancelar),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
							}
						});

				build.create().show();
			}

		} else
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Adds imported JSON lines, reports the client outcome and the lines lacking stock, and offers
	 * to create the client when none was found.
	 */
	private void cargarDatosImportados(JSONArray productos, JSONObject cliente) {

		SharedPreferences preferenciasinvent = getSharedPreferences(
				"PreferenciasFactura", MODE_PRIVATE);

		// A TreeSet lists each short-stock name once, in sorted order.
		TreeSet<String> sinInventario = new TreeSet<String>();

		int descuento = Integer.valueOf(((TextView) findViewById(R.id.editDescuentoProd))
				.getText().toString());

		for (int i = 0; i < productos.length(); i++) {
			try {
				JSONObject json = productos.getJSONObject(i);
				Cursor c = mDbHelper
						.getmDb()
						.rawQuery(
								"SELECT Descripcion,Codigo,PrecioUnitario,IvaProd,Inventario,EquivalenciaProd FROM Articulos WHERE id="
										+ json.getInt("id"), null);
				// Ids missing from Articulos are skipped without a message.
				if (c.moveToFirst()) {
					if (preferenciasinvent.getBoolean(
							"controlInventario", false)
							&& c.getFloat(4) < json.getDouble("Cantidad")) {

						sinInventario.add(c.getString(0));

					} else
						CargaMultiProducto(c.getString(0), json.getInt("id"),
								(float) json.getDouble("Cantidad"),
								c.getFloat(2), descuento, c.getString(1),
								c.getInt(3), c.getInt(5),false,0,-1,-1,true,0,0);

				}
				c.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		findViewById(R.id.listaProductos).requestFocus();
		
		String mens = getString(R.string.importacion_finalizada) + "\n";

		boolean cliCargado = false;
		try {
			int idCliente = cliente.getInt("IdCliente");
			// Only a positive id selects a client; 0 or less is reported as not found.
			if (idCliente > 0) {
				seleccionarCliente(idCliente);
				mens += getString(R.string.se_selecciono_cliente_form) + " "
						+ cliente.getString("Nombre") + "\n";
				cliCargado = true;
			} else
				mens += getString(R.string.no_se_encontro_cliente) + "\n";

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (sinInventario.size() > 0) {
			mens += "\n" + getString(R.string.prods_importados_sin_stock)
					+ "\n";
			for (String m : sinInventario)
				mens += "- " + m + "\n";
		}

		DialogoResultado dial = new DialogoResultado(this)
				.mostrarResultado(mens);

		// The creation prompt waits until the result dialog is dismissed, so the two dialogs never
		// overlap.
		if (!cliCargado)
			dial.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					AlertDialog.Builder dial = new AlertDialog.Builder(
							actividad);
					dial.setMessage(getString(R.string.no_se_encontro_cliente)
							+ " "
							+ getString(R.string.dial_crear_cli_importado));
					dial.setPositiveButton(R.string.si,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									intent1 = new Intent(
											RectificacionFactura.this,
											FormularioClienteProv.class);
									intent1.putExtra("TipoPersona",
											tipoDocumento);
									// The imported client JSON is passed so the form can start
									// filled in; the result comes back with request code 2.
									intent1.putExtra("Cliente",
											cliente.toString());
									startActivityForResult(intent1, 2);
								}
							});

					dial.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});

					dial.create().show();

				}
			});

		dial.show();

	}


	private void cargarProductos(final ArrayList<ProductoPorFactura> prods) {
		
		// Indeterminate and not cancelable; it blocks input until the worker thread posts the
		// dismissal.
		final ProgressDialog pDialog=ProgressDialog.show(actividad, null,  getString(R.string.espere), true, false);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String mens = "";
				
				if(productos!=null){
					boolean eliminado=false;
					for (CajonProducto cajon:productos.getListaCajones()) {
						if (cajon.getNumAux()>0) {
							// indexOf compares with ProductoPorFactura.equals on the code and aux
							// number. Lines already in the invoice from the same delivery note are
							// dropped from prods, which means the caller's list is changed.
							int pos=prods.indexOf(new ProductoPorFactura(cajon.getCodigo(), cajon.getNumAux()));
							if (pos>-1){
							eliminado=true;
							prods.remove(pos);
							}
						}
						
					}
					if(eliminado){
						mens+=getString(R.string.importacion_finalizada)+"\n";
						mens+=getString(R.string.albaranes_repetidos,
								PersonalizacionTextos.getAlbaran(actividad));
					}
				}
				
				SharedPreferences preferenciasinvent = getSharedPreferences(
						"PreferenciasFactura", MODE_PRIVATE);

				TreeSet<String> sinInventario = new TreeSet<String>();

				boolean ControlarInventario = preferenciasinvent.getBoolean(
						"controlInventario", false);
				
				// When this flag is set the stock check is skipped for every imported line.
				if(NoVariarInventarioImport)
					ControlarInventario=false;

				for (int i = 0; i < prods.size(); i++) {
					
					final ProductoPorFactura prod = prods.get(i);
					
					// An aux id of 0 marks a catalogue article, whose tax codes are read from
					// Articulos. Other lines come from a delivery note and carry their own tax
					// amounts, with an empty code and tax id -1.
					if (prod.getIdAux() == 0) {
						final Cursor c = mDbHelper
								.getmDb()
								.rawQuery(
										"SELECT IvaProd,Inventario,EquivalenciaProd FROM Articulos WHERE id="
												+ prod.getIdProd(), null);
						if (c.moveToFirst()) {
							if (ControlarInventario
									&& c.getFloat(1) < prod.getCantidad()) {

								sinInventario.add(prod.getNombre());
								c.close();

							} else
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										CargaMultiProducto(prod.getNombre(),
												prod.getIdProd(),
												prod.getCantidad(),
												prod.getPrecioUn(),
												(int) prod.getDescuento(),
												prod.getCodigoProd(),
												c.getInt(0), c.getInt(2),false,0,prod.getEquivalencia(),
												prod.getImpuesto(), true, 0,0);
										
										// The cursor is closed here, not in the loop, because this
										// posted runnable still reads it after the loop has moved
										// on.
										c.close();
									}
								});
						} else {
							c.close();
						}
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								CargaMultiProducto(prod.getNombre(), 0,
										prod.getCantidad(), prod.getPrecioUn(),
										(int) prod.getDescuento(), "", -1, 0,
										false, prod.getIdAux(), prod
												.getEquivalencia(), prod
												.getImpuesto(), false, prod
												.getImporteIvaAlbaran(), prod
												.getImporteRecargoAlbaran());
								
							}
						});

					}
				}

				if (sinInventario.size() > 0) {
					mens += getString(R.string.importacion_finalizada) + "\n";
					mens += "\n" + getString(R.string.prods_importados_sin_stock)
							+ "\n";
					for (String m : sinInventario)
						mens += "- " + m + "\n";
				}

				final String finalMens = mens;
				// Runnables posted with runOnUiThread run in order, so the progress dialog closes
				// only after every line posted above has been added.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pDialog.dismiss();
						// An empty message means no duplicates were removed and no stock was
						// short, so no result dialog is shown.
						if(!"".equals(finalMens)){
							DialogoResultado dial = new DialogoResultado(actividad)
							.mostrarResultado(finalMens);
							dial.show();
						}
						
					}
				});
			}
		}).start();
	}



	/**
	 * Returns to add mode. filaSeleccionada -1 means no line is being edited, and tapping a line now asks to
	 * delete it.
	 */
	protected void desactivarModificacionCajon() {

		((Spinner) findViewById(R.id.spinnerProducto)).setEnabled(true);
		((ImageView) findViewById(R.id.botonBuscarProducto)).setEnabled(true);
		((Spinner) findViewById(R.id.spTipoAnadido))
				.setSelection(0);
		((ImageView) findViewById(R.id.botonNuevoProducto)).setEnabled(true);

		((ImageView) findViewById(R.id.icCancelEditPrecio)).performClick();

		if(ConfiguracionFactura.filtrarProductosEnAltaFacturas(
				actividad, archivoPreferencias))findViewById(R.id.layCateg)
		.setVisibility(LinearLayout.VISIBLE);
		findViewById(R.id.LayScanner).setVisibility(LinearLayout.VISIBLE);
		filaSeleccionada = -1;

		if (productos != null) {
			productos.setEditando(false);
			productos.notifyDataSetChanged();
		}

		((Button) findViewById(R.id.botonAnadir)).setEnabled(true);

		((ListaExpandible) findViewById(R.id.listaProductos))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {

						dialogoElimProducto(id);
					}
				});

	}

	/**
	 * Edit mode: tapping a line loads it into the form and stores its position in filaSeleccionada, so the
	 * add button updates that line.
	 */
	protected void activarModificacionCajon() {

		if (productos != null) {
			productos.setEditando(true);
			productos.notifyDataSetChanged();
		}

		Spinner spCategs = (Spinner) findViewById(R.id.spinnerCateg);
		if(spCategs.getAdapter()!=null)spCategs.setSelection(0);
		
		((Button) findViewById(R.id.botonAnadir)).setEnabled(false);

		((ListaExpandible) findViewById(R.id.listaProductos)).requestFocus();

		Toast toast = Toast.makeText(this,
				getString(R.string.seleccione_producto_a_modificar),
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		filaSeleccionada = -1;

		((ListaExpandible) findViewById(R.id.listaProductos))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {


						if (productos != null) {

							filaSeleccionada = pos;

							CajonProducto prod = (CajonProducto) productos
									.getItem(pos);

							seleccionarProdSpinner(prod.getCodigo());
							((Spinner) findViewById(R.id.spinnerProducto))
									.setEnabled(false);

							((ImageView) findViewById(R.id.botonBuscarProducto))
							.setEnabled(false);

							((ImageView) findViewById(R.id.botonNuevoProducto))
									.setEnabled(false);
							
							// Category filter and scanner are hidden while editing so the product
							// cannot be changed.
							findViewById(R.id.layCateg)
							.setVisibility(LinearLayout.GONE);
							findViewById(R.id.LayScanner).setVisibility(LinearLayout.GONE);
							
							((EditText) findViewById(R.id.editCantidad))
									.setText(String.valueOf(formateador
											.format(prod.getCantidad())));
							// buscamos el precio del producto
							float precio;
							float ivaprod;
							float recargoprod;
							
							// obtenemos los datos del articulo seleccionado en el
							// Spinner
							Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
							SimpleCursorAdapter adapter = ((SimpleCursorAdapter) spinProducto
									.getAdapter());
							if (adapter != null) {
								// datos referentes al producto seleccionado
								Cursor cur = adapter.getCursor();
								if (cur.moveToPosition(spinProducto
										.getSelectedItemPosition())) {

									// seleccionamos la columna dependiendo si se
									// quiere precio de venta o compra
									precio = cur.getFloat(tipoDocumento == 0 ? 2
											: 5);

									// seleccionamos el porcentaje de iva dependiendo
									// del Tax id
									ivaprod = DameElPorcentajeDeIVA(cur.getInt(cur
											.getColumnIndex("IvaProd")));

									// seleccionamos el porcentaje dependiendo del R.E. 
									recargoprod = DameElPorcentajeDeRecargoDeEquivalencia(cur
											.getInt(cur
													.getColumnIndex("EquivalenciaProd")));

									// When column 7 equals 1 the price is scaled by column 8. For
									// example, 2.50 with a factor of 6 gives 15.00.
									if (cur.getInt(7) == 1)
										precio *= cur.getFloat(8);

									rellenarProdForm(precio, ivaprod, recargoprod,
											mDbHelper.getInventarioDisponible(cur.getInt(0)));

								}
							}

							((SeekBar) findViewById(R.id.seekDescProd))
									.setProgress(prod.getDescuento());

							((LinearLayout) findViewById(R.id.layoutAgregarProducto))
									.requestFocus();

							((Button) findViewById(R.id.botonAnadir))
									.setEnabled(true);

						}
					}
				});

	}

	/**
	 * Selects the product by id. Failing that, it selects the product it derives from and picks it
	 * in spRemesa. Failing both, it reloads the list.
	 */
	private void seleccionarProdSpinner(int id) {

		Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
		Spinner spRemesa = (Spinner) findViewById(R.id.spinnerRemesa);

		
		SimpleCursorAdapter adCur = (SimpleCursorAdapter) spinProducto.getAdapter();
		Cursor cur = adCur.getCursor();
		boolean encontrado=false;
		
			if (cur.moveToFirst()) {
				do {
					if (cur.getInt(0) == id) {
						spinProducto.setSelection(cur.getPosition());
						// Jumping to the last row makes the following moveToNext() return false,
						// so the loop stops at the first match.
						cur.moveToLast();
						encontrado=true;
						if (spRemesa.getAdapter() != null)
							spRemesa.setSelection(0);
					}
				} while (cur.moveToNext());
			}
			
			if(!encontrado){
				// se busca el producto original del que procede el id
				int idProdOriginal=mDbHelper.getIdProdOriginal(id);
				if(idProdOriginal>0){
					if (cur.moveToFirst()) {
						do {
							if (cur.getInt(0) == idProdOriginal) {
								spinProducto.setSelection(cur.getPosition());
								cur.moveToLast();
								encontrado=true;
							}
						} while (cur.moveToNext());
					}
					if(encontrado){
						ArrayAdapter<Producto> adapter=((ArrayAdapter<Producto>) spRemesa.getAdapter());
						if(adapter!=null){
							// getPosition relies on Producto.equals; if nothing matches it returns
							// -1.
							int pos=adapter.getPosition(new Producto(idProdOriginal));
							spRemesa.setSelection(pos);
						}
					}
				}
			}
			
			// Nothing matched, so idArtTemp is set and the product list reloaded before searching
			// again. The search is retried once per id; if the reloaded cursor holds neither id
			// nor its original product, the selection is left as it was.
			if(!encontrado && idArtTemp != id){
				idArtTemp = id;
				cargarProductos();
				seleccionarProdSpinner(id);
			}
		
	}

	private void setNumeroInterfaz(int nro) {
		((EditText) findViewById(R.id.editNumero)).setText(String.valueOf(nro));
	}

	public boolean valorarsihaycliente() {

		boolean result = true;

		Spinner spinCliente = (Spinner) findViewById(R.id.spinnerCliente);
		// An empty spinner blocks the caller; the message depends on tipoDocumento.
		if (spinCliente.getCount() == 0) {
			if (tipoDocumento == 0)
				Toast.makeText(this, getString(R.string.txenohayclientes),
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, getString(R.string.txenohayproveedores),
						Toast.LENGTH_LONG).show();

			result = false;
		}

		return result;

	}

	public void cuentaproducto(String MyProducto) {
		Toast.makeText(this, MyProducto,
				Toast.LENGTH_LONG).show();
	}

	public boolean valorarsihayproductos() {
		boolean result = true;

		Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
		if (spinProducto.getCount() == 0) {
			Toast.makeText(this, getString(R.string.no_hay_articulos),
					Toast.LENGTH_LONG).show();
			result = false;
		}

		return result;
	}

	public void setEnviadaTotal() {

		AdaptadorPagoParcial adap = ((AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales))
				.getAdapter());

		if (adap != null) {
			CajonPagoParcial[] pagos = adap.getListaCajones();

			// With no payments the loop never runs, so the box is checked.
			boolean enviada = true;

			for (int i = 0; i < pagos.length; i++)

				if (!pagos[i].isEnviada()) {
					enviada = false;
					// Setting i past the end leaves the loop at the first unsent payment. One
					// unsent payment is enough to clear the flag.
					i = pagos.length;
				}

			mcbEnviada.setChecked(enviada);

		}

	}

	//Dialogo cuando se selecciona la fecha de vencimiento en la seccion de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaVen(){
		// Due-date dialog for the invoice. Its picker cannot go before the on-screen emission
		// date. requestWindowFeature has to run before setContentView, or Android rejects the
		// feature request.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_vencimiento);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
		// The dialog picker starts as a copy of the on-screen picker. DatePicker months are
		// 0-based (0 = January).
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		final DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		// Read once when the dialog opens, so changing the preference while the dialog is open has
		// no effect. This uses archivoPreferencias, not the "PreferenciasUsuarios" file that holds
		// the date format.
		final boolean showDays = ConfiguracionFactura.showVencimiento(this,archivoPreferencias);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha anterior a emision.
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
	    		int minYear = pkFecha.getYear();
	    		int minMonth = pkFecha.getMonth();
	    		int minDay = pkFecha.getDayOfMonth();
	    		
	    		// Compares year, then month within the same year, then day within the same year
	    		// and month. Any earlier date is pulled up to the emission date.
	    		if(year<minYear || (monthOfYear<minMonth && year==minYear) || (dayOfMonth<minDay && year==minYear && monthOfYear==minMonth)){
	    			datePicker.updateDate(minYear, minMonth, minDay);
	    		}
	    		
	    		// The deprecated Date constructor takes year-1900 and a 0-based month, and the
	    		// getters undo that. Months are then shifted to 1-based: picker month 0 is passed
	    		// as 1, month 11 as 12.
	    		if(showDays){
	    			//Mostramos la diferencia de dias
	    			Date inicial = new Date(minYear-1900,minMonth,minDay);
					Date finall = new Date(year-1900,monthOfYear,dayOfMonth);
					int yearvenc = finall.getYear()+1900;
					int monthvenc = finall.getMonth()+1;
					int dayOfMonthvenc = finall. getDate();
					int yearemision = inicial.getYear()+1900;
					int monthemision = inicial.getMonth()+1;
					int dayOfMonthemision = inicial.getDate();
					// The due date is passed first and the emission date second.
					String diferencia = String.valueOf(Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
					TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
					txDias.setText(getString(R.string.txdias,diferencia));
	    		}				
			}
		});
		// onDateChanged fires only when the date changes, so the count for the starting date is
		// computed here. The subtitle is made visible only in this branch.
		if(showDays){	
			dialog.findViewById(R.id.txSubtitulo).setVisibility(View.VISIBLE);
			DatePicker fechaEm = (DatePicker)findViewById(R.id.fechaEmision);
			Date inicial = new Date(fechaEm.getYear()-1900,fechaEm.getMonth(),fechaEm.getDayOfMonth());
			Date finall = new Date(pkFecha1.getYear()-1900,pkFecha1.getMonth(),pkFecha1.getDayOfMonth());
			int yearvenc = finall.getYear()+1900;
			int monthvenc = finall.getMonth()+1;
			int dayOfMonthvenc = finall. getDate();
			int yearemision = inicial.getYear()+1900;
			int monthemision = inicial.getMonth()+1;
			int dayOfMonthemision = inicial.getDate();
			String diferencia = String.valueOf(Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
			TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
			txDias.setText(getString(R.string.txdias,diferencia));
		}
		
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		// Only Aceptar copies the dialog date to the screen. Cancelar leaves the on-screen picker
		// and label unchanged.
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos la factura con la fecha seleccionada en el dialogo
	    		actualizarFechaVencimiento(year, month, dayOfMonth);

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}

		
	//Metodo para actualizar con la fecha seleccionada
	private void actualizarFechaVencimiento(int y,int m, int d){
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
		pkFecha.updateDate(y, m, d);
		// A missing "formatofecha" value counts as day-first.
		SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
		String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
		
		// Both the Spanish and English month-first spellings give month-first output. Any other
		// value gives day-first. The separator is always "-" and there is no zero padding. For
		// example, month index 2 and day 5 show "3-5-year" or "5-3-year".
		if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
			((TextView) findViewById(R.id.tFechaVencimiento)).setText((m+1)+"-"+d+"-"+y);
    	}else{
    		((TextView) findViewById(R.id.tFechaVencimiento)).setText(d+"-"+(m+1)+"-"+y);
    	}
		// Runs after both the picker and the label hold the new date.
		actualizarVencDias();		
	}

	
	//Dialogo cuando se selecciona la fecha de emision en la seccion de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaEm(){
		// Emission-date dialog for the invoice. Its picker cannot go past the on-screen due date.
		// Unlike the due-date dialog, it shows no day count.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_emision);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha posterior a vencimiento.
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimiento);
	    		int maxYear = pkFecha.getYear();
	    		int maxMonth = pkFecha.getMonth();
	    		int maxDay = pkFecha.getDayOfMonth();
	    		
	    		// Mirror of the due-date check: any later date is pulled back to the due date.
	    		if(year>maxYear || (monthOfYear>maxMonth && year==maxYear) || (dayOfMonth>maxDay && year==maxYear && monthOfYear==maxMonth)){
	    			datePicker.updateDate(maxYear, maxMonth, maxDay);
	    		}
			}
		});
				
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos la factura con la fecha seleccionada en el dialogo
				actualizarFechaEmision(year, month, dayOfMonth);
	    		

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}

		
	//Metodo para actualizar con la fecha seleccionada
	private void actualizarFechaEmision(int y, int m, int d){
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
		pkFecha.updateDate(y, m, d);
		SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
		String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
		if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
			((TextView) findViewById(R.id.tFechaEmision)).setText((m+1)+"-"+d+"-"+y);
    	}else{
    		((TextView) findViewById(R.id.tFechaEmision)).setText(d+"-"+(m+1)+"-"+y);
    	}
		// Runs after both the picker and the label hold the new date.
		actualizarVencDias();
	}

	
//////////////////////FECHAS DE PAGO///////////////////////
	
	//Dialogo cuando se selecciona la fecha de vencimiento en la seccion del pago de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaVenPago(){
		// Due-date dialog for the payment. Its picker is bounded below by the payment emission
		// date and above by the invoice due date.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_vencimiento);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaVencimientoPago);
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		final DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		final boolean showDays = ConfiguracionFactura.showVencimiento(this,archivoPreferencias);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha anterior a la emision del pago
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmisionPago);
	    		int minYear = pkFecha.getYear();
	    		int minMonth = pkFecha.getMonth();
	    		int minDay = pkFecha.getDayOfMonth();
	    		
	    		//Actualizamos para que no se pueda seleccionar una fecha posterior a vencimiento.
	    		DatePicker pkFecha2 = (DatePicker)findViewById(R.id.fechaVencimiento);
	    		int maxYear = pkFecha2.getYear();
	    		int maxMonth = pkFecha2.getMonth();
	    		int maxDay = pkFecha2.getDayOfMonth();
	    		
	    		// The upper clamp runs first and the lower clamp last. If the payment emission
	    		// date is later than the invoice due date, the result is the emission date.
	    		if(year>maxYear || (monthOfYear>maxMonth && year==maxYear) || (dayOfMonth>maxDay && year==maxYear && monthOfYear==maxMonth)){
	    			datePicker.updateDate(maxYear, maxMonth, maxDay);
	    		}
	    		
	    		if(year<minYear || (monthOfYear<minMonth && year==minYear) || (dayOfMonth<minDay && year==minYear && monthOfYear==minMonth)){
	    			datePicker.updateDate(minYear, minMonth, minDay);
	    		}
	    		
	    		// Same conversion as the invoice due-date dialog, with the payment emission date
	    		// as the starting point.
	    		if(showDays){
	    			//Mostramos la diferencia de dias
	    			Date inicial = new Date(minYear-1900,minMonth,minDay);
					Date finall = new Date(year-1900,monthOfYear,dayOfMonth);
					int yearvenc = finall.getYear()+1900;
					int monthvenc = finall.getMonth()+1;
					int dayOfMonthvenc = finall. getDate();
					int yearemision = inicial.getYear()+1900;
					int monthemision = inicial.getMonth()+1;
					int dayOfMonthemision = inicial.getDate();
					String diferencia = String.valueOf(Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
					TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
					txDias.setText(getString(R.string.txdias,diferencia));
	    		}	
			}
		});
		// Initial day count for the starting date, measured from the payment emission date.
		if(showDays){
			//Mostramos la diferencia de dias
			dialog.findViewById(R.id.txSubtitulo).setVisibility(View.VISIBLE);
			DatePicker fechaEm = (DatePicker)findViewById(R.id.fechaEmisionPago);
			Date inicial = new Date(fechaEm.getYear()-1900,fechaEm.getMonth(),fechaEm.getDayOfMonth());
			Date finall = new Date(pkFecha1.getYear()-1900,pkFecha1.getMonth(),pkFecha1.getDayOfMonth());
			int yearvenc = finall.getYear()+1900;
			int monthvenc = finall.getMonth()+1;
			int dayOfMonthvenc = finall. getDate();
			int yearemision = inicial.getYear()+1900;
			int monthemision = inicial.getMonth()+1;
			int dayOfMonthemision = inicial.getDate();
			String diferencia = String.valueOf(Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));
			TextView txDias = (TextView) dialog.findViewById(R.id.txSubtitulo);
			txDias.setText(getString(R.string.txdias,diferencia));
		}
		
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos el pago con la fecha seleccionada en el dialogo
				pkFecha = (DatePicker)findViewById(R.id.fechaVencimientoPago);
				pkFecha.updateDate(year, month, dayOfMonth);
				((TextView) findViewById(R.id.tFechaVencimientoPago)).setText(dayOfMonth+"-"+(month+1)+"-"+year);
				SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
				String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
				if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
					((TextView) findViewById(R.id.tFechaVencimientoPago)).setText((month+1)+"-"+dayOfMonth+"-"+year);
				}

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}

	
	//Dialogo cuando se selecciona la fecha de emision en la seccion del pago de la factura
	@SuppressWarnings("deprecation")
	private void abrirDialogoFechaEmPago(){
		// Emission-date dialog for the payment. Its picker is bounded below by the invoice
		// emission date and above by the payment due date.
		dialog = new Dialog(this);
		//Ocultamos el titulo
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Ponemos background transparente
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//Indicamos q vista buscar
		dialog.setContentView(R.layout.dialogodatepicker);
		
		//Cambiamos el texto del titulo
		TextView  text = (TextView)dialog.findViewById(R.id.txTitulo);
		text.setText(R.string.fecha_emision);
		
		//Actualizamos la fecha del dialogo con la que hay en pantalla
		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmisionPago);
		final int inYear = pkFecha.getYear();
		final int inMonth = pkFecha.getMonth();
		final int inDay = pkFecha.getDayOfMonth();
		DatePicker pkFecha1 = (DatePicker)dialog.findViewById(R.id.datePicker);
		pkFecha1.init(inYear, inMonth, inDay, new OnDateChangedListener() {			
			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear,
					int dayOfMonth) {
				//Actualizamos para que no se pueda seleccionar una fecha anterior a emision.
	    		DatePicker pkFecha = (DatePicker)findViewById(R.id.fechaEmision);
	    		int minYear = pkFecha.getYear();
	    		int minMonth = pkFecha.getMonth();
	    		int minDay = pkFecha.getDayOfMonth();
	    		
	    		//Actualizamos para que no se pueda seleccionar una fecha posterior a vencimiento de pago.
	    		DatePicker pkFecha1 = (DatePicker)findViewById(R.id.fechaVencimientoPago);
	    		int maxYear = pkFecha1.getYear();
	    		int maxMonth = pkFecha1.getMonth();
	    		int maxDay = pkFecha1.getDayOfMonth();
	    		
	    		// The upper clamp runs before the lower clamp. If the invoice emission date is
	    		// later than the payment due date, the lower bound wins.
	    		if(year>maxYear || (monthOfYear>maxMonth && year==maxYear) || (dayOfMonth>maxDay && year==maxYear && monthOfYear==maxMonth)){
	    			datePicker.updateDate(maxYear, maxMonth, maxDay);
	    		}
	    		
	    		if(year<minYear || (monthOfYear<minMonth && year==minYear) || (dayOfMonth<minDay && year==minYear && monthOfYear==minMonth)){
	    			datePicker.updateDate(minYear, minMonth, minDay);
	    		}
			}
		});
				
		//Ponemos evento al boton aceptar del dialogo
		Button aceptar = (Button)dialog.findViewById(R.id.botonAceptar);
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa aceptar en el dialogo:cogerFecha seleccionada y proces
				DatePicker pkFecha = (DatePicker)dialog.findViewById(R.id.datePicker);
	    		final int year = pkFecha.getYear();
	    		final int month = pkFecha.getMonth();
	    		final int dayOfMonth = pkFecha.getDayOfMonth();
				
				//Actualizamos el pago con la fecha seleccionada en el dialogo
				pkFecha = (DatePicker)findViewById(R.id.fechaEmisionPago);
				pkFecha.updateDate(year, month, dayOfMonth);
				((TextView) findViewById(R.id.tFechaEmisionPago)).setText(dayOfMonth+"-"+(month+1)+"-"+year);
				SharedPreferences valores = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE); //Leemos las preferencias del usuario
				String FormatoFecha = valores.getString("formatofecha", "DD/MM/AAAA");
				if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
					((TextView) findViewById(R.id.tFechaEmisionPago)).setText((month+1)+"-"+dayOfMonth+"-"+year);
				}

	    		//Quitamos el dialogo
				dialog.dismiss();
			}
		});
		//Ponemos evento al boton cancelar del dialogo
		Button cancelar = (Button)dialog.findViewById(R.id.botonCancelar);
		cancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//Hacemos algo cuando se pulsa cancelar en el dialogo
				//Quitamos el dialogo
				dialog.cancel();				
			}
		});
		//Mostramos el dialogo
		dialog.show();
	}

    // Dialog used to edit a partial payment: it fills the form with the payment's data, keeps the
    // amount, percentage and progress bar in sync, and saves the payment and the invoice totals.
    private void abrirDialogoEditarPago(int pos) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogoeditpago);

        final float montoPago = (float) ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getImporte();
        final int idPago = ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getIdPago();
        String fcEm = ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getFechaEmision();
        String fcVn = ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getFechaVencimiento();

        float aux = getTotal();

        if (redondearTotales) {
            aux = Math.round(aux);
        }

        // This is the most this payment can grow to: the invoice total, rounded first if that
        // setting is on, minus everything already paid, plus this payment's own amount. For
        // example, a total of 100 with 60 paid, 20 of it from this payment, gives a cap of 60.
        aux = (aux - montoPagado + montoPago);

        // If the payments already exceed the total, the cap is 0 instead of a negative amount.
        if (aux < 0) {
            aux = 0;
        }

        final float total = aux;

        // This is a truncated percentage of the cap. For example, 20 of 60 shows 33.
        int porcPago = (int) ((100 * montoPago / total));

        final SeekBar skPorc = (SeekBar) dialog.findViewById(R.id.seekPago);
        skPorc.setProgress(porcPago);

        final EditText edTx = (EditText) dialog.findViewById(R.id.editMontoPago);
        final TextView txPorc = (TextView) dialog.findViewById(R.id.porcPago);

        txPorc.setText(porcPago + "");

        edTx.setText(formateador.format(montoPago));

        edTx.addTextChangedListener(new NumberTextWatcher(edTx, RectificacionFactura.this));

        edTx.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The text watcher and the seek bar change each other. This flag stops each update
                // from triggering the other one again in a loop.
                if ((!editandoMontoPago)) {
                    String textoMonto = s.toString();
                    boolean editar = false;

                    // Input that is empty or still ends in a decimal separator is left alone, so
                    // the user can keep typing a value like "12," without it being reformatted.
                    if ((textoMonto.length() != 0) && (!textoMonto.endsWith(".")) && (!textoMonto.endsWith(","))) {
                        float monto = 0;

                        try {
                            monto = formateador.parse(textoMonto).floatValue();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // An amount over the cap is clamped and written back into the field. A
                        // negative amount becomes 0.
                        if (monto > total) {
                            monto = total;
                            textoMonto = formateador.format(monto);
                            editar = true;
                        }

                        if (monto < 0) {
                            monto = 0;
                            editar = true;
                        }

                        // The flag is raised before the seek bar and text are changed, so the seek
                        // bar listener ignores these programmatic changes.
                        editandoMontoPago = true;

                        skPorc.setProgress((int) (monto * 100 / total));
                        txPorc.setText((int) (monto * 100 / total) + "");

                        if (editar) {
                            edTx.setText(monto + "");
                            try {
                                // The cursor goes to the end. The length of the old text can
                                // exceed the new text, and that case is ignored.
                                edTx.setSelection(s.length());
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }

                        // The labels below show the amount still due as cap minus this amount plus
                        // unpaid payments. They show the amount paid as paid plus this amount
                        // minus unpaid payments.
                        editandoMontoPago = false;

                        ((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total - monto + montoPagosSinPagar));
                        ((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado + monto - montoPagosSinPagar));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        skPorc.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!editandoMontoPago) {
                    editandoMontoPago = true;

                    float monto;

                    // Only drags by the user change the amount. For example, a cap of 60 at 25%
                    // gives 15.
                    if (fromUser) {
                        monto = total * progress / 100;

                        edTx.setText(formateador.format(monto));

                        txPorc.setText(progress + "");
                    }

                    editandoMontoPago = false;
                }
            }
        });

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date fechaEmision = new Date();
        Date fecheVencimiento = new Date();

        // If either stored date is not in dd/MM/yyyy form, the picker starts at the current date.
        // Date.getYear() counts from 1900, and its zero-based month matches DatePicker.
        try {
            fechaEmision = dateFormat.parse(fcEm);
            fecheVencimiento = dateFormat.parse(fcVn);
        } catch (Exception e1) {
        }

        // Keeps a changed date between the emission and due dates. It compares year first, then
        // month within the same year, then day within the same month. It snaps to the limit it
        // crossed.
        DatePicker.OnDateChangedListener listDate = new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmision);

                int minYear = pkFecha.getYear();
                int minMonth = pkFecha.getMonth();
                int minDay = pkFecha.getDayOfMonth();

                pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);

                int maxYear = pkFecha.getYear();
                int maxMonth = pkFecha.getMonth();
                int maxDay = pkFecha.getDayOfMonth();

                if ((year > maxYear) || (monthOfYear > maxMonth) && (year == maxYear) || (dayOfMonth > maxDay) && (year == maxYear) && (monthOfYear == maxMonth)) {
                    datePicker.updateDate(maxYear, maxMonth, maxDay);
                }

                if ((year < minYear) || (monthOfYear < minMonth) && (year == minYear) || (dayOfMonth < minDay) && (year == minYear) && (monthOfYear == minMonth)) {
                    datePicker.updateDate(minYear, minMonth, minDay);
                }
            }
        };

        ((DatePicker) dialog.findViewById(R.id.fechaEmision)).init(fechaEmision.getYear() + 1900, fechaEmision.getMonth(), fechaEmision.getDate(), listDate);
        ((DatePicker) dialog.findViewById(R.id.fechaVencimiento)).init(fecheVencimiento.getYear() + 1900, fecheVencimiento.getMonth(), fecheVencimiento.getDate(), listDate);

        SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios", 0);

        final TextView txt = (TextView) dialog.findViewById(R.id.textDivisa);
        txt.setText(preferencias.getString("divisa", "EUR") + " ");

        ((Button) dialog.findViewById(R.id.botonCancelar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });

        // An id of 0 marks a payment not yet stored. Edits to it only change the in-memory list
        // and the totals. Stored payments are confirmed first and then written to the database.
        if (idPago == 0) {
            ((Button) dialog.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String textoMonto = edTx.getText().toString();

                    if (textoMonto.length() == 0) {
                        textoMonto = "0";
                    }

                    float monto = 0;
                    try {
                        monto = formateador.parse(textoMonto).floatValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    DatePicker pickEm;

                    // Amounts at or above the cap are stored as exactly the cap.
                    if (monto >= total) monto = total;

                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaEmision);

                    // DatePicker months are zero-based, so month index 2 is written as "3". The
                    // result has the form d/M/yyyy without zero padding.
                    String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaVencimiento);

                    String fechaVenc = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                    CajonPagoParcial cajon = (CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos);

                    // The old amount is swapped for the new one in the running paid total.
                    montoPagado -= cajon.getImporte();
                    montoPagado += monto;

                    // The unpaid total changes only for payments not marked as paid.
                    if (!cajon.isPagada()) {
                        montoPagosSinPagar -= cajon.getImporte();
                        montoPagosSinPagar += monto;
                    }

                    cajon.setFechaEmision(fechaEm);
                    cajon.setFechaVencimiento(fechaVenc);
                    cajon.setImporte(monto);

                    ((AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter()).notifyDataSetChanged();

                    actualizarTotales(0f);
                    actualizarTotalesPagos();

                    dialog.dismiss();
                }
            });
        } else {
            ((Button) dialog.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The edit dialog closes before the confirmation appears. Its pickers and
                    // field are still read when "yes" is chosen.
                    dialog.dismiss();

                    AlertDialog.Builder build = new AlertDialog.Builder(RectificacionFactura.this);

                    build.setMessage(getString(R.string.mensaje_editar_pago))
                            .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogo, int id) {

                                    String textoMonto = edTx.getText().toString();

                                    if (textoMonto.length() == 0) {
                                        textoMonto = "0";
                                    }

                                    float monto = 0;
                                    try {
                                        monto = formateador.parse(textoMonto).floatValue();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    DatePicker pickEm;

                                    if (monto >= total) monto = total;

                                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaEmision);

                                    String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaVencimiento);

                                    String fechaVenc = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                                    mDbHelper.updatePagosParciales(monto, fechaEm, fechaVenc, idPago);

                                    dialogo.dismiss();

                                    CajonPagoParcial cajon = (CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos);

                                    cajon.setImporte(monto);

                                    actualizarTotalesPagos();

                                    // These flags are set while the toggle is unchecked and the
                                    // generate image is clicked. Only borrandoPago is reset
                                    // afterwards.
                                    borrandoPago = true;
                                    actualizar = true;

                                    ((ToggleButton) findViewById(R.id.togglePagadoParcial)).setChecked(false);
                                    ((ImageView) findViewById(R.id.imagenGenerar)).performClick();

                                    borrandoPago = false;

                                    ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);

                                    // The product adapter is cleared so that cargarFormulario
                                    // loads the product list again.
                                    productos = null;
                                    listaProd.setAdapter(null);

                                    cargarFormulario();

                                    // The invoice is marked as paid only when this payment equals
                                    // the whole cap. Clamping at the cap makes over-entry count as
                                    // equal, but any smaller amount leaves it unpaid.
                                    if (monto == total) {
                                        mDbHelper.actualizaPagada(IDFactura, 1, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
                                    } else {
                                        mDbHelper.actualizaPagada(IDFactura, 0, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
                                    }

                                    actualizarTotalesPagos();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = build.create();
                    alert.show();
                }
            });
        }

        dialog.show();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Listar producto seleccionado
	 * 
	 * @return true si puede listar
	 */
	
	@SuppressWarnings("rawtypes")
	private boolean listarProducto() {
		boolean listado = false;
		if (valorarsihaycliente() && valorarsihayproductos()) {
			// Obtener el producto seleccionado en el spinner
			Spinner spinProd = (Spinner) findViewById(R.id.spinnerProducto);
			SimpleCursorAdapter adap = (SimpleCursorAdapter) spinProd.getAdapter();
			Cursor cur = adap.getCursor();
			cur.moveToPosition(spinProd.getSelectedItemPosition());
			
			//Reemplazar con datos si es una Remesa
			Spinner spRemesa = (Spinner) findViewById(R.id.spinnerRemesa);
			// If a remesa is selected (id > 0), the cursor is replaced by that row, so every later
			// column read comes from it.
			if (spRemesa.getAdapter() != null) {
				int idRemesa = ((Producto)spRemesa.getSelectedItem()).getId();
				if (idRemesa > 0) {
					cur = mDbHelper.getmDb().rawQuery(getQueryProds("WHERE id="+idRemesa),	null);
					cur.moveToFirst();
				}
			}
			String datosAdic = getDatosAdicionales(cur);
			
			// Cantidad a Vender
			EditText editCant = (EditText) findViewById(R.id.editCantidad);
			// An empty quantity becomes 1. A parse failure leaves 0, which is also forced to 1, so
			// the quantity is never 0.
			if (editCant.getText().toString().length() == 0)
				editCant.setText("1");
			float cant = 0;
			try {
				cant += formateador.parse(editCant.getText().toString()).floatValue();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			if (cant == 0) cant = 1;

			// Si hay que Modificar un producto o Añadir
			int tipoAnadido = ((Spinner) findViewById(R.id.spTipoAnadido)).getSelectedItemPosition();
			
			// Preferencias
			SharedPreferences preferenciasinvent = getSharedPreferences(
					"PreferenciasFactura", MODE_PRIVATE);
			SharedPreferences preferencias = getSharedPreferences(
					archivoPreferencias, MODE_PRIVATE);
			
			boolean hayStock = true;
			float invDisponible=0;
			//Modificar l'inventario si procede
			
			if (cur.getInt(cur.getColumnIndex("Temporal")) == 0
					&& preferenciasinvent.getBoolean("controlInventario",	false)) {
				if (abrirBaseDatos()) {
					// When editing an existing line, only the difference from its old quantity is
					// checked and moved. For example, going from 3 to 5 gives 2, and going from 3
					// to 1 gives -2.
					float auxCant = cant;
					if (tipoAnadido == 1 && filaSeleccionada > -1){
						CajonProducto prod = productos.getListaCajones()[filaSeleccionada];
						auxCant -= prod.getCantidad();
					}
					invDisponible = mDbHelper.getInventarioDisponible(cur.getInt(0));
					// A stock shortfall blocks only document type 0; other types reduce inventory
					// even below what is available.
					if (tipoDocumento == 0 && invDisponible < auxCant) {
						hayStock = false;
					} else {
						// Si es para recibir y están marcados
						if (tipoDocumento == 1) {
							if (((CheckBox) findViewById(R.id.cbProdsRecibidos)).isChecked())
									auxCant = 1 * auxCant;
							else
								auxCant = 0;
						}
						mDbHelper.reducirInventario(auxCant, cur.getInt(0));
					}
					// Comprobar si es un producto modificado
					if (modificar && hayStock) {
						if (modificaciones == null)
							modificaciones = new ArrayList<Item>();
						modificaciones.add(new Item(cur.getInt(0),auxCant));
					}
				}
			}

			//Crear el cajon producto
			if (hayStock) {
				// Descuento
				int descuento = Integer.valueOf(((TextView) findViewById(R.id.editDescuentoProd)).getText().toString());
				float precio = getPrecioIngresado();
				
				// IVA y Recargo Equivalencia
				float iva = -1,PorcRecargoEquivalencia=-1;
				CheckBox ckBx = (CheckBox) findViewById(R.id.checkBoxIva);
				if (ckBx.isChecked()) {
					iva = DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd")));
					int tipoFac = preferencias.getInt("formatoFactura",	1);
					//Para estos formatos de factura no hay IVA
					if ( tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8)
						iva = 0;
				}
				ckBx = (CheckBox) findViewById(R.id.checkBoxEquiv);
				if (ckBx.isChecked()) {
					PorcRecargoEquivalencia = DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd")));
					int tipoFac = preferencias.getInt("formatoFactura",	1);
					//Para estos formatos de factura no hay Recargo
					if ( tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8)
						PorcRecargoEquivalencia = 0;
				}
				float montoDescPorProd=0,montoDesc = 0;
				//Buscar si ya existe en la lista
				boolean existe = false;
				if (productos != null && tipoAnadido == 1) {
					CajonProducto[] cajones = productos.getListaCajones();
					if (filaSeleccionada > -1) {
						//Descontar de los totales
						int i=filaSeleccionada;
						
						try {
							// The old line's discount is rounded per unit and then multiplied by
							// quantity, or rounded on the line total, depending on the calculation
							// mode. For example, quantity 3, price 10 and 5% give 1.5 either way
							// before rounding.
							if(TipoDeCalculo0){
								descProd -= cajones[i].getCantidad()
										 * df.redondeo((float)(cajones[i].getPrecio() * (float)(cajones[i].getDescuento()) / 100.0)); 
							}
							else{
								descProd -= df.redondeo((float) (cajones[i].getCantidad() *(float) (cajones[i].getPrecio())))
																* (cajones[i].getDescuento() / 100.0F);
							}
							float f = (cajones[i].getDescuento()) / 100.0F;
							// The payment text is saved because restarTotales rewrites
							// editMontoPago, and it is put back once the old line is taken out.
							String auxPago = ((EditText)findViewById(R.id.editMontoPago)).getText().toString();
							restarTotales((cajones[i].getCantidad() * cajones[i].getPrecio()), cajones[i].getIva());
							((EditText)findViewById(R.id.editMontoPago)).setText(auxPago);
							//Añadir de los totales
							cajones[i].setCantidad(cant);
							cajones[i].setIva(iva);
							cajones[i].setPorcRecargoEquivalencia(PorcRecargoEquivalencia);
							cajones[i].setDescuento(descuento);
							cajones[i].setPrecio(precio);
							cajones[i].setDatosAdic(datosAdic);
							cajones[i].setIdRemesa(cur.getString(cur.getColumnIndex("IdRemesa")));
							
											
							productos.setListaCajones(cajones);
							// The new values are always re-added with the per-unit rounding,
							// whatever TipoDeCalculo0 says.
							montoDescPorProd = df.redondeo((float)(cajones[i].getPrecio() * ((float)descuento / 100)));
							montoDesc =	cajones[i].getCantidad() * montoDescPorProd;
							descProd += montoDesc;
							existe = true;
						}  catch (IndexOutOfBoundsException e) {
							Log.d("index Out of Bounds",e.getLocalizedMessage());
						}
					}
					desactivarModificacionCajon();
				}

				// No se encontró en la Lista
				if (!existe) {
					// For a new line, the discount is rounded per unit and then multiplied by
					// quantity. For example, 10% of 12.50 gives 1.25, and 4 units give 5.
					montoDescPorProd = df.redondeo(descuento * precio / 100.0F);
					montoDesc =  cant * montoDescPorProd;
					descProd += montoDesc;
										
					String codigo;
					// Columns 0, 1, 3, 7, 8 and 9 are read by position, so they depend on the
					// column order of the product query. A null code becomes a single space.
					if (cur.getString(3) == null)
						codigo = " ";
					else
						codigo = cur.getString(3);
					String datosLote = "";
					if (cur.getInt(7) == 1) {
						datosLote = getDatosLote(cur.getFloat(8), precio,cur.getInt(9));
					}
					CajonProducto cajon = new CajonProducto(cur.getString(1),cur.getInt(0), precio, cant, iva,codigo, descuento,datosLote,PorcRecargoEquivalencia);
					cajon.setDatosAdic(datosAdic);
					cajon.setIdRemesa(cur.getString(cur.getColumnIndex("IdRemesa")));
					
					//Si es el primer cajon
					if (productos == null)
						productos = new AdaptadorCajon(this,new CajonProducto[] { cajon }, TipoDeCalculo0, mostrarPrecio);
					else {
						// The array grows by one and a new adapter is built around it each time.
						CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length + 1];
						System.arraycopy(productos.getListaCajones(),0, cajones, 0,productos.getListaCajones().length);
						cajones[productos.getListaCajones().length] = cajon;
						productos = new AdaptadorCajon(this, cajones, TipoDeCalculo0,mostrarPrecio);
					}
					productos.setPorcDescuento(Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString()));
					productos.notifyDataSetChanged();
					
				}
				((TextView) findViewById(R.id.editDescuentoProd)).setText("0");
				((SeekBar) findViewById(R.id.seekDescProd)).setProgress(0);
				
				ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);
				listaProd.setAdapter(productos);
				listaProd.setVisibility(View.VISIBLE);
				listaProd.updateSize();
				TextView edDesc = (TextView) findViewById(R.id.editDescuento);
				float mDesc = 0;
				try {
					mDesc = df.redondeo(((precio - montoDescPorProd) * formateador.parse(edDesc.getText().toString()).floatValue()) / 100);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				actualizarTotales((cant * precio));
				listado = true;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						getString(R.string.inventario_insuficiente)
							  + "\n" + getString(R.string.inventario_disponible)
							  + ": "+invDisponible);
				builder.setPositiveButton(getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
			// This runs whether or not the product was added.
			actualizarPagosMaximo();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos),Toast.LENGTH_SHORT).show();
		}
		return listado;
	}

	/**
	 * This builds "(quantity unit - price per unit)". For example, 2.5 units at 10 gives 4 per
	 * unit.
	 */
	private String getDatosLote(float cant, float imp,int medida) {
		String unMed = Utiles.getUnidadMedida(medida, this);
		return "(" + formatConDec.format(cant) + unMed + " - "
				+ formateador.format((imp / cant)) + Utiles.getDivisa(this)+"/"+unMed+ ")";
	}

	/**
	 * Eliminar el producto del cajón
	 */
	
	@SuppressWarnings("deprecation")
	private void eliminarProducto() {
		ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);
		AdaptadorCajon adap = (AdaptadorCajon) listaProd.getAdapter();
		AdaptadorPagoParcial adap2 = (AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
		// The last line cannot be removed while partial payments exist.
		if (adap.getCount() == 1 && adap2 != null && adap2.getCount() > 0) {
			Toast.makeText(this,getString(R.string.pagos_mayor_a_total),Toast.LENGTH_LONG).show();
		} else {
			//Validar que la lista no sea el cajón vacío
			if ( adap.getListaCajones()[0].getCodigo()!=0 || adap.getListaCajones()[0].getNumAux() > 0){
			
				boolean isAlbaran=adap.getListaCajones()[filaSeleccionada].getNumAux() > 0; 
				CajonProducto[] cajones = productos.getListaCajones();
				//Crear una lista de los productos anteriores si se necesitara
				CajonProducto[] cajonesant = new CajonProducto[cajones.length];
				System.arraycopy(cajones, 0, cajonesant, 0, cajones.length);
				float monto = (float) (cajones[filaSeleccionada].getPrecio() * cajones[filaSeleccionada].getCantidad());
				float porciva = df.redondeo((float) (cajones[filaSeleccionada].getIva()));
				float desc =  cajones[filaSeleccionada].getCantidad() * df.redondeo((float) cajones[filaSeleccionada].getPrecio() * ((cajones[filaSeleccionada].getDescuento()) / 100.0F));
				descProd -= desc;				
				//Quitar el cajon del adaptador
				if (cajones.length == 1) {
					CajonProducto cajon = new CajonProducto("No hay productos", 0, 0.0, 0.0F);
					listaProd.setAdapter(new AdaptadorCajon(this,new CajonProducto[] { cajon }, TipoDeCalculo0, mostrarPrecio));
					listaProd.setVisibility(View.GONE);
					restarTotales(0, -2);
					productos = null;
				} else {
					// This removes the entry by shifting the tail left and dropping the last slot.
					// For example, [A,B,C] with filaSeleccionada 1 becomes [A,C,C], then [A,C].
					System.arraycopy(cajones, filaSeleccionada + 1, cajones, filaSeleccionada, cajones.length - filaSeleccionada - 1);
					CajonProducto[] aux = new CajonProducto[cajones.length - 1];
					System.arraycopy(cajones, 0, aux, 0, cajones.length - 1);
					productos = new AdaptadorCajon(this, aux, TipoDeCalculo0, mostrarPrecio);
					listaProd.setAdapter(productos);
					productos.setPorcDescuento(Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString()));
					productos.notifyDataSetChanged();
					restarTotales(monto, porciva);
					
				}
				listaProd.updateSize();
								
				SharedPreferences preferenciasinvent = getSharedPreferences(
						"PreferenciasFactura", MODE_PRIVATE);
				// This is the quantity returned to inventory, following the same rule for document
				// type 1 as when adding.
				float auxCant = cajonesant[filaSeleccionada].getCantidad();
				if (tipoDocumento == 1) {
					if (((CheckBox) findViewById(R.id.cbProdsRecibidos)).isChecked())
						auxCant = 1 * auxCant;
					else
						auxCant = 0;
				}
				//Aumentar la cantidad de producto a la base de datos si procede
				if (preferenciasinvent.getBoolean("controlInventario", false)
						&& abrirBaseDatos()) {
					mDbHelper.addInventario(auxCant,
							cajonesant[filaSeleccionada].getCodigo());

				}
				// Comprobar si es un producto modificado
				if (modificar) {
					if (modificaciones == null)
						modificaciones = new ArrayList<Item>();
					// A negative quantity in the change log records a removal.
					modificaciones.add(new Item(
							cajonesant[filaSeleccionada].getCodigo(), -auxCant));
				}
				actualizarPagosMaximo();
				//Quitar el flag de Remesa si no hay más Productos de un determinado Albarán
				if(isAlbaran){
					CajonProducto[] restantes = ((AdaptadorCajon) listaProd.getAdapter()).getListaCajones();
					int size = restantes.length;
					
					boolean hayAlbaranes = false;	
					// Setting i to size ends the loop at the first remaining albarán line.
					for (int i=0;i<size;i++){
						if(restantes[i].getNumAux() > 0){
							hayAlbaranes = true;
							i=size;
						}
					}
						
				
					// When no albarán lines remain, the client and document-type controls are
					// enabled again.
					if(!hayAlbaranes)
						habilitaFuncionesAlbaran();
				}
			}					
		}

	}

	private void habilitaFuncionesAlbaran() {
		findViewById(R.id.spinnerCliente).setEnabled(true);
		findViewById(R.id.txMensCliente).setVisibility(View.GONE);
		findViewById(R.id.radioGroupDocumento).setEnabled(true);
		findViewById(R.id.radioAlbaran).setEnabled(true);
		findViewById(R.id.radioPresupuesto).setEnabled(true);
	}

	/**
	 * Restar el monto pasado a los totales
	 */
	private void restarTotales(double monto, double porciva) {
		// -2 is a reset value: it zeroes every total and display. It is used when the last line is
		// removed.
		if (porciva == -2) {
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			txt.setText("0");
			subtotal = 0;
			descuento = 0;
			baseImp = 0;
			descProd = 0;

			InicializarImportesImpuestos();
			MostrarBasesImponibles();
			txt = (TextView) findViewById(R.id.textSubTot);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textDescuento);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textTotal);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textMontoRecargo);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textMontoRetencion);
			txt.setText("0");
		}
		
		// -1 marks a line without IVA. This path also refreshes the total and clamps negative
		// retention to 0.
		if(porciva == -1){
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			subtotal -= monto;
			txt.setText(formateador.format(subtotal));
			CheckBox ckRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
			float total;
			TextView edDesc = (TextView) findViewById(R.id.editDescuento);
			if(edDesc.getText().toString().length() == 0 )
				edDesc.setText("0");
			
			txt = (TextView) findViewById(R.id.textDescuento);
			float desc = descuento + descProd;
			txt.setText(formateador.format(desc));
			//Obtener todos los cajones
			LeerCajonesParaRecalcularTotales();
			// Se inicializan los boleanos para recalcular las bases
			iva1Cambiado = false;
			iva2Cambiado = false;
			iva3Cambiado = false;
			equi1Cambiado = false;
			equi2Cambiado = false;
			equi3Cambiado = false;
					
			//Mostrar las Bases imponibles
			MostrarBasesImponibles();
			//Calculo del total final de la fáctura
			txt = (TextView) findViewById(R.id.textTotal);
			total = getTotal();
			if (redondearTotales)
				txt.setText(new DecimalFormat("#").format(total));
			else
				txt.setText(formateador.format(total));

			//Mostrar el monto de la retención
			txt = (TextView) findViewById(R.id.textMontoRetencion);
			if (ckRet.isChecked()) {
				if (retencion < 0)
					retencion = 0;
				txt.setText(formateador.format(retencion));
			} else {
				retencion = 0;
				txt.setText("0");
			}
		}
		// This branch runs for every value except -1, including the -2 reset, so a reset also
		// recomputes bases, discount and retention after clearing.
		if( (porciva >= 0 ) || (porciva < 0 && porciva != -1 ) ){
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			subtotal -= monto;
			txt.setText(formateador.format(subtotal));
			
			//Obtener todos los cajones
			LeerCajonesParaRecalcularTotales();
			// Se inicializan los boleanos para recalcular las bases
			iva1Cambiado = false;
			iva2Cambiado = false;
			iva3Cambiado = false;
			equi1Cambiado = false;
			equi2Cambiado = false;
			equi3Cambiado = false;
		
			//Mostrar las Bases imponibles
			MostrarBasesImponibles();
		
			txt = (TextView) findViewById(R.id.textDescuento);
			txt.setText(formateador.format(descuento + descProd));
			CheckBox ckRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
			//Mostrar el monto de la retención
			txt = (TextView) findViewById(R.id.textMontoRetencion);
			if (ckRet.isChecked()) {
				txt.setText(formateador.format(retencion));
			} else {
				retencion = 0;
				txt.setText("0");
			}
		}
		
		TextView txt = (TextView) findViewById(R.id.textTotalDescProd);
		txt.setText(formateador.format(descProd));
		txt = (TextView) findViewById(R.id.textTotalDescGral);
		txt.setText(formateador.format(descuento));

		float total = getTotal();
		txt = (TextView) findViewById(R.id.textTotal);
		if (redondearTotales)
			txt.setText(new DecimalFormat("#").format(total));
		else
			txt.setText(formateador.format(total));
		
		float montoPago = 0;
		try {
			montoPago =  formateador.parse(((EditText) findViewById(R.id.editMontoPago)).getText().toString()).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The total is rounded to a whole number before payments already made are subtracted, so
		// the payment bar works on the rounded amount.
		if (redondearTotales) {
			total = Math.round(total);
		}
		total -= montoPagado;
		float montoApagar = total + montoPagosSinPagar;
		// A payment can never exceed what remains to be paid.
		if (montoPago > total)
			montoPago = total;
		// This is the percentage of the remainder being paid now. For example, total 200 with 50
		// already paid leaves 150, so a payment of 60 gives 40. A zero remainder gives NaN, which
		// casts to 0.
		int porc = (int) (100 * montoPago / total);
		
		//Actualiza la barra de pago
		((SeekBar) findViewById(R.id.seekPago)).setProgress(porc);
		montoApagar -= montoPago;
		((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador
				.format(montoApagar));
		((TextView) findViewById(R.id.textMontoPagado)).setText(formateador
				.format(montoPagado + montoPago - montoPagosSinPagar));
		((EditText) findViewById(R.id.editMontoPago)).setText(formateador
				.format(montoPago));
	}

	/**
	 * Saber si la Base de datos está abierta
	 */
	private boolean abrirBaseDatos() {
		// The database counts as open when getmDb returns non-null.
		return mDbHelper.getmDb() != null;
	}

	
	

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
		startActivityForResult(intent, AGREGAR_PRODUCTO);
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
		
		if (requestCode==IMPORTAR_LISTADO && resultCode == RESULT_OK) {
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

        if (resultCode == RESULT_OK && requestCode ==AGREGAR_PRODUCTO ) {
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

	/**
	 * Saves the document on a worker thread behind a non-cancelable dialog, then runs the callback
	 * on the UI thread. If abrirBaseDatos() fails, nothing is saved and the callback is never run.
	 */
	private void almacenarFactura(final Runnable run)
	{
		// Almacena la factura en la base de datos
		if(abrirBaseDatos()) {
			actualizarEnviada();
			final ProgressDialog pDialog = ProgressDialog.show(actividad, null, getString(R.string.almacenando_factura), true, false);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					ArrayList<String> rutas = new ArrayList<String>();
					
					ContentValues nuevoRegistro = new ContentValues();
					
					
					int tipoDoc = 1;
					if(((RadioButton)findViewById(R.id.radioPresupuesto)).isChecked())
						tipoDoc = 2;
					if(((RadioButton)findViewById(R.id.radioAlbaran)).isChecked())
					    tipoDoc = 4;
					
					nuevoRegistro.put("OcultarPrecios",(mostrarPrecio==true)? 0 : 1);
					
					SharedPreferences preferencias = getSharedPreferences(archivoPreferencias, 0);
					int usuario = getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE).getInt("idUsuario", 0);
					if(tipoDocumento == 0) {
					    if(tipoDoc == 4){
					        // es albaran
                            nroFactura = ConfiguracionFactura.getNumAlbaranInicial(actividad,usuario);
                        }else{
                            // es factura o presupuesto
                            nroFactura = preferencias.getInt("numFacInicial", 1);
                        }
                    } else {
                        nroFactura = ConfiguracionFactura.getNumOrdenCompraInicial(actividad, usuario);
                    }

					final SharedPreferences.Editor editor=preferencias.edit();
					
					if(preferencias.getBoolean("controlarNumeracion", false)) {
						// Si se controla personalmente la numeración
						String sNum = ((EditText)findViewById(R.id.editNumero)).getText().toString();
						// Si se deja vacío se pone 1
						if(sNum.length()==0)
							sNum = "1";
						RadioButton radpres = (RadioButton)findViewById(R.id.radioPresupuesto);

						if(radpres.isChecked()) {
							// Es un presupuesto
							nuevoRegistro.put("Numeropre", Integer.valueOf(sNum));
							nuevoRegistro.put("Numero", 0);
							// In this branch nroPresupuesto is not read from preferences; it keeps
							// whatever the field already holds.
							editor.putInt("numPreInicial", nroPresupuesto+1);
						}
						else {
							// Es factura
							nuevoRegistro.put("Numeropre", 0);
							nuevoRegistro.put("Numero", Integer.valueOf(sNum));
							if(tipoDocumento == 1) {
								// Counters advance from the stored value, not from the typed
								// number. With a stored 7 and a typed 20, the counter becomes 8.
								editor.putInt("numOrdInicial", nroFactura+1);
							} else if(tipoDoc == 4){
							    // es albaran
                                editor.putInt("numAlbaranIni", nroFactura+1);
                            } else {
								editor.putInt("numFacInicial", nroFactura+1);
							}
						}
					} else {
						// The quote counter falls back to the invoice counter, then to 1.
						nroPresupuesto = preferencias.getInt("numPreInicial", preferencias.getInt("numFacInicial", 1));
						numeracionseparada = preferencias.getBoolean("numSeparada", false);

						RadioButton radpres = (RadioButton)findViewById(R.id.radioPresupuesto);
										
						if(tipoDocumento == 1) {
							nuevoRegistro.put("Numero", nroFactura);
							nuevoRegistro.put("Numeropre", 0);
							editor.putInt("numOrdInicial", nroFactura+1);
						}
						else {
							if(numeracionseparada) {
								if(radpres.isChecked()){
									nuevoRegistro.put("Numeropre", nroPresupuesto);
									nuevoRegistro.put("Numero", 0);
									editor.putInt("numPreInicial", nroPresupuesto+1);
								} else {
									nuevoRegistro.put("Numero", nroFactura);
									nuevoRegistro.put("Numeropre", 0);
									if(tipoDoc == 4) {
										editor.putInt("numAlbaranIni", nroFactura+1);
									} else {
										editor.putInt("numFacInicial", nroFactura+1);
									}
								}
							} else {
								nuevoRegistro.put("Numero", nroFactura);
								nuevoRegistro.put("Numeropre", 0);
                                if(tipoDoc == 4) {
                                    editor.putInt("numAlbaranIni", nroFactura+1);
                                } else {
                                    editor.putInt("numFacInicial", nroFactura+1);
                                }
							}
						}
					}
					
					// The counters are saved before the insert, so a number is consumed even when
					// the insert fails.
					editor.commit();
					
					nuevoRegistro.put("Descripcion", ((EditText)findViewById(R.id.editDescripcion)).getText().toString());
					nuevoRegistro.put("Cliente", getIdClienteSeleccionado());

					RadioButton button = (RadioButton)findViewById(R.id.radioFactura);
					if(tipoDocumento == 1) {
						// Purchase orders are always stored as type 3, whatever radio button is
						// checked.
						nuevoRegistro.put("Tipo", 3);
						nuevoRegistro.put("ProdsRecibidos", (((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked())? 1 : 0);
					} else {
						nuevoRegistro.put("Tipo", tipoDoc);
					}
					nuevoRegistro.put("Retencion", retencion);
					nuevoRegistro.put("Equivalencia", (Recargo_TOT1+Recargo_TOT2+Recargo_TOT3));
					nuevoRegistro.put("Descuento", descuento);
					// Stores subtotal as it stands now; almacenarArticulos recomputes it only
					// after this insert.
					nuevoRegistro.put("Total", subtotal);
					nuevoRegistro.put("Pdf", ruta);
					rutas.add(ruta);
					DatePicker pickEm = ((DatePicker)findViewById(R.id.fechaEmision));

					// getMonth() is zero-based, so month index 2 is written as 3, with no zero
					// padding.
					String fechaEm = pickEm.getDayOfMonth()+"/"+(pickEm.getMonth()+1)+"/"+pickEm.getYear();

					nuevoRegistro.put("Fecha", fechaEm);
					// Historico is only set when true; otherwise the column keeps its default.
					if (mDbHelper.isGoingToHistory(fechaEm, GestionUsuarios.getIdUsuario(actividad))) {
						nuevoRegistro.put("Historico", 1);
					}
					DatePicker pickVencim = ((DatePicker)findViewById(R.id.fechaVencimiento));
					String fechaVenc = pickVencim.getDayOfMonth()+"/"+(pickVencim.getMonth()+1)+"/"+pickVencim.getYear();
					nuevoRegistro.put("FechaVencimiento", fechaVenc);

					final TextView edTx = (TextView)findViewById(R.id.editComentario);
					// Longer than 299 characters keeps the first 298; exactly 299 is kept whole.
					String comentario = edTx.getText().toString();
					if (comentario.length() > 299) {
						comentario = comentario.substring(0, 298);
						final String comentarioTruncado = comentario;
						// La vista solo se modifica desde el hilo principal
						runOnUiThread(new Runnable() {
							public void run() {
								edTx.setText(comentarioTruncado);
							}
						});
					}
					nuevoRegistro.put("Comentario", comentario);
					nuevoRegistro.put("Idusuario", GestionUsuarios.getIdUsuario(actividad));

					// Pagada is only written when checked.
					if(mcbPagada.isChecked())
						nuevoRegistro.put("Pagada", 1);
					if(mcbEnviada.isChecked())
						nuevoRegistro.put("Enviado", 1);
					else nuevoRegistro.put("Enviado", 0);
					TextView edDesc = (TextView)findViewById(R.id.editDescuento);
                    float descuentofac = 0;
                    // Unparseable discount text is stored as 0.
                    try {
                        descuentofac = formateador.parse(edDesc.getText().toString()).floatValue();
                    }
                    catch (ParseException e) {
                    }
					nuevoRegistro.put("PorcDescTot", descuentofac);
					nuevoRegistro.put("PorcRet", porcRet);
                    // PorcRec is always stored as 0.
                    nuevoRegistro.put("PorcRec", 0);
					if(TipoDeCalculo0)
						nuevoRegistro.put("TipoCalculo", 0);
					else nuevoRegistro.put("TipoCalculo", 1);
					// Se guarda el vendedor seleccionado y su porcentaje de comisión
					Spinner spinVendedores = (Spinner)findViewById(R.id.spVendedor);
					SimpleCursorAdapter adapt2 = (SimpleCursorAdapter)spinVendedores.getAdapter();
					Cursor c2 = adapt2.getCursor();
					// Vendor cursor column 0 is the id and column 2 is the commission, read as an
					// int.
					c2.moveToPosition(spinVendedores.getSelectedItemPosition());
					nuevoRegistro.put("Vendedor", c2.getInt(0));
					nuevoRegistro.put("porcentajecomision", c2.getInt(2));
					
					// Guarda la nueva factura
					int idFac = (int)mDbHelper.getmDb().insert("Facturas", null, nuevoRegistro);
					
					IDFactura = idFac;
					// A failed insert only shows a message. Articles and partial payments are
					// skipped, but the Dropbox queue and the callback below still run.
					if(idFac==-1) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(actividad, getString(R.string.txerrmsg4), Toast.LENGTH_SHORT).show();
								
							}
						});
					}
					else {
						
						// Relies on IDFactura having been set from this insert.
						almacenarArticulos();
						
						// Almacena los pagos parciales en la base de datos
						AdaptadorPagoParcial adaptPagos = (AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
						if(adaptPagos!=null && adaptPagos.getCount()>0) {
							float pagado=0;
							int nroPago=1;
							CajonPagoParcial []pagos = adaptPagos.getListaCajones();
							boolean facturaEnviada = true;

							// Only payments with idPago 0 are inserted and get a PDF. All payments
							// count toward facturaEnviada. For new amounts 100 and 50,
							// configurarParcial gets (100, 0, 1) and then (50, 100, 2).
							for(int i=0; i<pagos.length;i++) {
								if(!pagos[i].isEnviada())
									facturaEnviada=false;
								if(pagos[i].getIdPago()==0) {
									ContentValues registroPago = new ContentValues();
									registroPago.put("fechaEm", pagos[i].getFechaEmision());
									registroPago.put("fechaVen", pagos[i].getFechaVencimiento());
									// The shared pdf object takes each payment's dates before its
									// PDF is generated.
									pdf.setFecha(pagos[i].getFechaEmision());
									pdf.setFechaVen(pagos[i].getFechaVencimiento());
									registroPago.put("idFactura", idFac);
									if(pagos[i].isPagada())
										registroPago.put("pagada", 1);
									else registroPago.put("pagada", 0);
									if(pagos[i].isEnviada())
										registroPago.put("enviada", 1);
									else registroPago.put("enviada", 0);
									registroPago.put("monto", pagos[i].getImporte());
									// Genera el pdf del pago parcial
									pdf.configurarParcial((float)pagos[i].getImporte(), pagado, nroPago);
									pagado+=pagos[i].getImporte();
									nroPago++;
									String rutaPdfParcial = "";
									// Values 9 and 10 both produce a ticket. Any other value
									// leaves the path empty, and that empty path is still stored
									// and queued.
									switch(preferencias.getInt("formatoFactura", 1)) {
									case 1:
										rutaPdfParcial = pdf.generarFactura1();
										break;
									case 2:
										rutaPdfParcial = pdf.generarFactura2();
										break;
									case 3:
										rutaPdfParcial = pdf.generarFactura3();
										break;
									case 4:
										rutaPdfParcial = pdf.generarFactura4();
										break;
									case 5:
										rutaPdfParcial = pdf.generarFactura1_F2();
										break;
									case 6:
										rutaPdfParcial = pdf.generarFactura2_F2();
										break;
									case 7:
										rutaPdfParcial = pdf.generarFactura3_F2();
										break;
									case 8:
										rutaPdfParcial = pdf.generarFactura4_F2();
										break;
									case 9:
										rutaPdfParcial = pdf.generarTicket(false);
										break;
									case 10:
										rutaPdfParcial = pdf.generarTicket(false);
										break;
									}
									rutas.add(rutaPdfParcial);
									registroPago.put("pdf", rutaPdfParcial);
									// Almacena la info de los pagos en la db
									mDbHelper.getmDb().insert("PagosParciales", null, registroPago);
								}
							}
							// Si ya se han pagado
							if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")) {
								int usuarioId = GestionUsuarios.getIdUsuario(actividad);
								// Marca la factura como pagada
								mDbHelper.actualizaPagada(idFac, 1, usuarioId);
							}
							
							/**
							 * Actualiza el estado del marcador de 'enviada' dependiendo de los pagos parciales
							 */
								final boolean finalFacturaEnviada = facturaEnviada;
								// Both the database flag and the checkbox are updated on the UI
								// thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Si se han enviado todos los pagos parciales
										if(finalFacturaEnviada) {
											mDbHelper.actualizaEnviada(String.valueOf(idFac), "1");
											mcbEnviada.setChecked(true);
										}
										else {
											mDbHelper.actualizaEnviada(String.valueOf(idFac), "0");
											mcbEnviada.setChecked(false);
										}
									}
								});
						}
					}
					
					// Runs even when the insert failed. rutas always holds the main PDF path
					// first, even if it is null.
					DropboxSync.queueFiles(actividad, rutas, mDbHelper);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Dismiss errors are ignored so that the callback still runs.
							if(pDialog.isShowing()) {
								try{
									pDialog.dismiss();
								}
								catch(Exception ex) {
									
								}
							}
							if(run!=null) {
								run.run();
							}
						}
					});
				}
			}).start();
		
		}
	}

    /**
     * Column 0 of the client cursor is the client id.
     */
    private int getIdClienteSeleccionado() {
        // Obtiene el id del cliente seleccionado
        Spinner spinClientes = (Spinner)findViewById(R.id.spinnerCliente);
        SimpleCursorAdapter adapt = (SimpleCursorAdapter)spinClientes.getAdapter();
        Cursor c = adapt.getCursor();
        c.moveToPosition(spinClientes.getSelectedItemPosition());

        return c.getInt(0);
    }

    /**
     * Deletes this invoice's articles before reinserting them, so repeated calls don't duplicate
     * rows. The subtotal is the plain sum of quantity × price, without VAT or discount: 2 × 3.5 +
     * 1 × 10 = 17.
     */
    private void almacenarArticulos() {
		// Almacena la lista de artículos en la db
		if(abrirBaseDatos()) {

			// Borra los artículos de la factura primero
			mDbHelper.eliminarTodosArticulosFactura(GestionUsuarios.getIdUsuario(this),IDFactura);
			
			getSharedPreferences(archivoPreferencias, 0);
			
			CajonProducto []cajones = productos.getListaCajones();

			subtotal=0;
			for(int i=0; i<cajones.length; i++) {
				subtotal+=(cajones[i].getCantidad()*cajones[i].getPrecio());
				
				// Guarda cada artículo
				mDbHelper.agregarArticuloEnFactura(IDFactura, cajones[i].getCodigo(), cajones[i].getCantidad(), 
                        (float)cajones[i].getIva(), (float)cajones[i].getPrecio(), cajones[i].getDescuento(),
						GestionUsuarios.getIdUsuario(this), cajones[i].getPorcRecargoEquivalencia(), cajones[i].getNumAux());
			}
		}
	}

	
	public String generarPdf(final Runnable onGenerateFinished) {

		// Filled on the calling thread before the worker starts, so that Integer.valueOf below
		// does not get an empty string.
		final TextView edDesc = (TextView) findViewById(R.id.editDescuento);
		if (edDesc.getText().toString().length() == 0)
			edDesc.setText("0");

		// The dialog is cancelable, and cancelling it stops the work: the thread checks
		// isShowing() before building the GestorPdf and again before writing the file.
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null,getString(R.string.generando_pdf), true, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Abrir preferencias para saber que plantilla usar
				SharedPreferences pref = getSharedPreferences(	archivoPreferencias, 0);
				int tipoFac = pref.getInt("formatoFactura", 1); 

				// COMPROBAR DESCUENTOS POR PRODUCTO
				
				CajonProducto[] cajns = productos.getListaCajones();
				String[] nombArt = new String[cajns.length]; // NOMBRE
				String[] codArt = new String[cajns.length]; // REFERENCIAS
				float[] cantArt = new float[cajns.length]; // CANTIDAD
				float[] precArt = new float[cajns.length]; // PRECIO
				float[] porcIva = new float[cajns.length]; // IVA
				float[] porcEqui = new float[cajns.length]; 
				float[] importeIvaAlbaran = new float[cajns.length];//importe IVA asociado al albarán
				float[] importeRecargoAlbaran = new float[cajns.length];//importe IVA de Recargo asociado al albarán
				
				// PREFERENCIA MOSTRAR PVP EN PDF
				boolean MostrarPvp=pref.getBoolean("mostrarPVP", false);
				
				int porcDesc = (int) Integer.valueOf(edDesc.getText().toString());
				float[] BIcondescuentos = new float[cajns.length]; // BASE
																	// IMPOSITIVA
				float[] MontosUnitariosConDescuentos = new float[cajns.length]; // PRECIOS
																				// UNITARIOS
																				// CON DESCUENTOS

				int maxNombre = 60;
				int maxNombreFact1 = 165;
				int maxNombreFact2 = 125;
				int maxNombreFact3 = 190;
				int maxNombreFact4 = 157;
				
				/* PONEMOS 8 LINEAS ? (nueva factura de 8 lineas)*/
				OchoLineas=ConfiguracionFactura.OchoLineas(actividad);
				if(OchoLineas){maxNombreFact1=340; maxNombreFact2=260;  maxNombreFact3=390; maxNombreFact4=310;}
				
				
				// COMPROBAMOS SI HAY POR LO MENOS UNO CON DESCUENTOS
				boolean AlMenosUnDescuentoPorProducto = false;
				for (int j = 0; j < cajns.length; j++) {
					if (cajns[j].getDescuento() > 0 || porcDesc != 0) {
						AlMenosUnDescuentoPorProducto = true;
					}
				}

				boolean mostrarNumRemesa = ConfiguracionFactura.mostrarIdRemesa(actividad);
				
				// ESTABLECEMOS EL TAMAÑO MAXIMO DEL NOMBRE
				for (int i = 0; i < cajns.length; i++) {

					// maxNombre is reset from the format on each pass because the steps below
					// subtract from it.
					if (tipoFac == 1 || tipoFac==5) {maxNombre = maxNombreFact1;}
					if (tipoFac == 2 || tipoFac==6 ) {maxNombre = maxNombreFact2;}
					if (tipoFac == 3 || tipoFac==7 ) {maxNombre = maxNombreFact3;}
					if (tipoFac == 4 || tipoFac==8 ) {maxNombre = maxNombreFact4;}
					if (tipoFac == 9 || tipoFac==10) {maxNombre = 200;}

					// SIN PRECIOS, ampliamos la descripcion
					if(!mostrarPrecio){
						maxNombre +=165;
						if(OchoLineas)	maxNombre+=200;
					}
					
					nombArt[i] = cajns[i].getDescripcion();
					
					// COMPROBACIONES PARA ACORTAR NOMBRES
					String datosLote = cajns[i].getDatosLote();
					String datosAdic = cajns[i].getDatosAdic();

					if (AlMenosUnDescuentoPorProducto) {
						if (tipoFac == 1 || tipoFac==5) {if(OchoLineas)	maxNombre -= 98; else maxNombre -= 49;}
						if (tipoFac == 2 || tipoFac==6) {if(OchoLineas)	maxNombre -= 92; else maxNombre -= 47;}
						if (tipoFac == 3 || tipoFac==7) {if(OchoLineas)	maxNombre -= 90; else maxNombre -= 46;}
						if (tipoFac == 4 || tipoFac==8) {if(OchoLineas)	maxNombre -= 82; else maxNombre -= 52;}
					}	
					
					if (cajns[i].getDescuento() > 0 || porcDesc != 0) {
						if (cajns[i].getDescuento() > 0) {	maxNombre -= 10;}
						if (porcDesc != 0) {maxNombre -= 11;}
					}
					
					// The room left for the description once lot and extra data are counted. For
					// example, 165 − 10 − 5 = 150. It never goes below 3.
					int maximaCaracteres = maxNombre-datosLote.length()-datosAdic.length();
					if(maximaCaracteres<3)
						maximaCaracteres = 3;
					
					// The batch prefix is added before the length check, so it counts toward
					// truncation.
					if(mostrarNumRemesa && cajns[i].getIdRemesa().length()>0)
						nombArt[i] = "("+cajns[i].getIdRemesa()+") "+nombArt[i];
					if (cajns[i].getDescuento() > 0 && porcDesc != 0) {
						if (nombArt[i].length() + datosLote.length()+ datosAdic.length() > maxNombre) {
							nombArt[i] = nombArt[i].substring(0,maximaCaracteres) + "...";
						}

						nombArt[i] = nombArt[i] + " " + datosLote + " " + datosAdic + " ("+getString(R.string.dscprod)+""+ cajns[i].getDescuento()+ "%+"+getString(R.string.dscfac)+""+ porcDesc + "%)";
					} else { // uno u otro
						if (nombArt[i].length() + datosLote.length()+ datosAdic.length() > maxNombre) {
							nombArt[i] = nombArt[i].substring(0,maximaCaracteres) + "...";
						}
						if (porcDesc != 0) {
							nombArt[i] = nombArt[i] + " " + datosLote+ " " + datosAdic + " ("+getString(R.string.dscfac)+""+ porcDesc+"%)";
						} else {
							if (cajns[i].getDescuento() > 0) {
								nombArt[i] = nombArt[i] + " " + datosLote+ " " + datosAdic + " ("+getString(R.string.dscprod)+""+ cajns[i].getDescuento()+"%)";
							} else {
								if(cajns[i].getDescripcion().length() + datosLote.length()+ datosAdic.length() > maxNombre)
									nombArt[i] = nombArt[i].substring(0,maximaCaracteres) + "... " + datosLote + " "+ datosAdic;
								else
									nombArt[i] = nombArt[i] + " "+ datosLote + " " + datosAdic;
							}
						}
					}

					codArt[i] = cajns[i].getCodTx(); // CODIGO ORIGINAL

					// IMPORTE PROVENIENTE DE LA LISTA DE PRODUCTOS
					cantArt[i] = cajns[i].getCantidad();
					precArt[i] = (float) cajns[i].getPrecio();

					importeIvaAlbaran[i] = cajns[i].getImporteIvaAlbaran();
					importeRecargoAlbaran[i] = cajns[i].getImporteRecargoAlbaran();
					
					// NUEVO CALCULO CON DESCUENTOS Y SIN DESCUENTOS
					// PRODUCTO
					if (TipoDeCalculo0) {

						// precio del producto - %desc. producto
						float descuentoprodUni = df.redondeo((float) (cajns[i].getPrecio()* (float) cajns[i].getDescuento() / 100));
						// decuento total total uni con el desc. de la
						// factura aplicado encima
						float descuentofacUni = df.redondeo((float) (cajns[i].getPrecio() - descuentoprodUni)* porcDesc / 100);
						//
						BIcondescuentos[i] = (float) (cajns[i].getCantidad() * (cajns[i].getPrecio()- descuentoprodUni - descuentofacUni));

						// PARA CONSIDERAR DECUENTO DE FACTURA Y PRODUCTO
						// precio sin descuento del producto menos descuento
						// del producto menos el descuento de la factura
						float montoConDescuentoTotUni     = (float) cajns[i].getPrecio()-descuentoprodUni- descuentofacUni;
						// Per-unit mode applies both discounts to the unit price, rounded with
						// df.redondeo, and the line base is the quantity times that net unit
						// price.
						MontosUnitariosConDescuentos[i]   = montoConDescuentoTotUni;

						
					} else {

						// descuento por producto
						float descuentoprodUni  = df.redondeo((float) (cajns[i].getPrecio()* (float) cajns[i].getDescuento() / 100));
						// descuento total del descuento uni por
						// cantidad
						float descuentoprodTot  = (float) ((cajns[i].getCantidad() * descuentoprodUni));
						// descuento de la factura ((precio x cantidad -
						// desc total)*porc desc/100)
						float descuentofacTot   = (float) (((cajns[i].getCantidad() * cajns[i].getPrecio())- descuentoprodTot) * (float) porcDesc / 100);
						// base imponible sin descuentos de productos x
						// descuento factura
						BIcondescuentos[i]      = (float) ((cajns[i].getCantidad() * cajns[i].getPrecio())- descuentoprodTot - descuentofacTot);

						//descuento uni de la factura
						float descuentofacUni   = df.redondeo((float) (cajns[i].getPrecio()- descuentoprodUni) * porcDesc / 100);
						
						// PARA CONSIDERAR DECUENTO DE FACTURA Y PRODUCTO
						// MONTO UNI -(descuento del producto/100 + monto
						// uni * %desc. factura/100)
						float montoConDescuentoTotUni = (float) cajns[i].getPrecio()- descuentoprodUni - descuentofacUni;
						// Total mode takes the invoice discount on the unrounded line total, so
						// the base can differ from quantity × the unit price shown. For example, 3
						// × 10.05 at 5 % invoice discount gives a base of 28.6425.
						MontosUnitariosConDescuentos[i] = montoConDescuentoTotUni;

					}

					// Confirmar que tenemos valores de IVA
					if (cajns[i].getIva() == -1) {
						// An IVA of -1 means none, and the line then also gets no equivalence
						// surcharge.
						porcIva[i] = 0;
						porcEqui[i] = 0;
					} else {
						porcIva[i] = (float) cajns[i].getIva();
						if (cajns[i].getPorcRecargoEquivalencia() == -1)
							porcEqui[i] = 0;
						else
							porcEqui[i] = (float) cajns[i].getPorcRecargoEquivalencia();
						
						// con mas de una unidad y con IVA se muestra el PVP
						if (cantArt[i] > 1 && cajns[i].getIva() > 0 && TipoDeCalculo0) {
							// A single line with more than one unit and positive IVA in per-unit
							// mode turns the price column on for the whole document, even when the
							// preference is off.
							MostrarPvp=true;
						}
							
					}
				}

				// ACTUALIZAR DESCUENTO Y RETENCION DE LOS DATOS
				float montoDescBI = descuento + descProd;

				// 1 normal - 2 con retencion
				pref = getSharedPreferences("PreferenciasUsuarios", 0);

				// Document codes passed to GestorPdf are 1 normal, 2 retention, 3/4 presupuesto
				// without or with retention, and 5/6 albarán without or with retention.
				int tipo = 1;
				float porcRet = 0;

				// tipo 2 factura con retencion
				if (((CheckBox) findViewById(R.id.checkBoxRetencion)).isChecked()) {
					tipo = 2;
					// This local porcRet hides the field and stays 0 unless retention is checked.
					porcRet = RectificacionFactura.this.porcRet;
				}

				// Truco forzado al ser presupuesto (pendiente de cobro) es
				// modelo 3 si no tiene retencion o modo 4 si la tiene
				if (((RadioButton) findViewById(R.id.radioPresupuesto)).isChecked())
				{
					tipo = 3;
					// modelo 3 si no tiene retencion o modo 4 si la tiene
					if (((CheckBox) findViewById(R.id.checkBoxRetencion)).isChecked())
						{ tipo = 4; }
					
				} else if (((RadioButton) findViewById(R.id.radioAlbaran)).isChecked()) {
					
					tipo = 5; // albaran en vez de factura
					if (((CheckBox) findViewById(R.id.checkBoxRetencion)).isChecked()) { tipo = 6; }
				}

				// Fechas en formato dd/MM/yyyy
				DatePicker pickEm = (DatePicker) findViewById(R.id.fechaEmision);
				// Day and month are not zero-padded. DatePicker months start at 0, hence the +1.
				String fecha = pickEm.getDayOfMonth() + "/"
						+ (pickEm.getMonth() + 1) + "/" + pickEm.getYear();
				DatePicker pickVn = (DatePicker) findViewById(R.id.fechaVencimiento);
				String fechaVen = pickVn.getDayOfMonth() + "/"
						+ (pickVn.getMonth() + 1) + "/" + pickVn.getYear();
				String coment = ((EditText) findViewById(R.id.editComentario)).getText().toString();
				Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
				Cliente cliente = null;
				SimpleCursorAdapter adapt = (SimpleCursorAdapter) spinClientes.getAdapter();
				Cursor c = adapt.getCursor();
				// Comprobar si revisar indices de clientes que puedan dar
				// conflicto en vez de por id
				if (c.moveToPosition(spinClientes.getSelectedItemPosition())) {
					// Obtenemos la información del cliente
					if (abrirBaseDatos()) {
						String cliNom;
						String dir = "";
						// Columns below are read by position (2 name, 3 address, 4 city, 5
						// postcode, 6 province, 7 country, 8 NIF, 9 phone), so they depend on the
						// column order of Clientes.
						Cursor cn = mDbHelper.getmDb().rawQuery("SELECT * FROM Clientes WHERE IdCliente="+ c.getInt(0)+ " AND Idusuario="+ GestionUsuarios.getIdUsuario(actividad), null);
						if (cn.moveToFirst()) {
							int idCliente = cn.getInt(cn
									.getColumnIndex("NumCliente"));
							// Only a positive client number is shown in front of the name.
							if (idCliente > 0)
								cliNom = idCliente + " - ";
							else
								cliNom = "";				
							cliNom += cn.getString(2);
							// A null address stays as "".
							if(cn.getString(3)!=null)dir = cn.getString(3);
							String ciud = cn.getString(4);
							String cliprovin;
							String clipais;

							// NIF / CIF y ID FISCAL
							String cifnif = cn.getString(8);
							String taxRateId = cn.getString(cn.getColumnIndex("TaxId"));
							// TaxId is joined to the NIF with " / " only when both are non-empty.
							if(taxRateId.length()>0){
								if(cifnif.length()>0)
									cifnif += " / ";
								cifnif += taxRateId;
							}
							
							String clitelefono = cn.getString(9);
							
							cliprovin = cn.getString(6);
							clipais = cn.getString(7);

							// cliente stays null if nothing is selected, the database does not
							// open or no row matches.
							cliente = new Cliente(
									c.getInt(0),
									cliNom,
									dir,
									clipais,
									cliprovin,
									cn.getString(5), // Codigo Post
									ciud,
									cifnif,
									clitelefono,
									cn.getString(2)); // Razon Social ac-
														// tualizada

						}
						cn.close();
					}
				}
				
				String sNum = ((EditText) findViewById(R.id.editNumero)).getText().toString();
				// An empty number field is treated as invoice 0.
				if (sNum.length() == 0)
					sNum = "0";
				int num = (int) Integer.valueOf(sNum);

				if (pDialog.isShowing()){
					if (((RadioButton) findViewById(R.id.radioFactura)).isChecked()){
						// pref here is "PreferenciasUsuarios", reassigned above, not
						// archivoPreferencias.
						pdf = new GestorPdf(nombArt, codArt, cantArt,precArt, porcIva, BIcondescuentos, descuento,descProd, porcEqui, porcRet, montoDescBI, subtotal,coment, tipo, pref, num, fecha, fechaVen,actividad, mDbHelper, cliente,MontosUnitariosConDescuentos,
									retencion, baseImp, MostrarPvp,TipoDeCalculo0,IVA_TOT1,IVA_TOT2,IVA_TOT3,Recargo_TOT1,Recargo_TOT2,Recargo_TOT3,BI_TOT0_SINIVA,BI_TOT1,BI_TOT2,BI_TOT3,
									porc_IVA_TOT1,porc_IVA_TOT2,porc_IVA_TOT3,porc_EQUI_TOT1,porc_EQUI_TOT2,porc_EQUI_TOT3,true,tipoDocumento,redondearTotales,
									importeIvaAlbaran,importeRecargoAlbaran);
				} else {
					pdf = new GestorPdf(nombArt, codArt, cantArt,precArt, porcIva, BIcondescuentos, descuento,descProd, porcEqui, porcRet, montoDescBI, subtotal,coment, tipo, pref, num, fecha, fechaVen,actividad, mDbHelper, cliente,MontosUnitariosConDescuentos,
									retencion, baseImp, MostrarPvp,TipoDeCalculo0,IVA_TOT1,IVA_TOT2,IVA_TOT3,Recargo_TOT1,Recargo_TOT2,Recargo_TOT3,BI_TOT0_SINIVA,BI_TOT1,BI_TOT2,BI_TOT3,
									porc_IVA_TOT1,porc_IVA_TOT2,porc_IVA_TOT3,porc_EQUI_TOT1,porc_EQUI_TOT2,porc_EQUI_TOT3,true,tipoDocumento,redondearTotales,
									importeIvaAlbaran,importeRecargoAlbaran);
				}

					pdf.setMostrarPrecios(mostrarPrecio);

					// IDFactura 0 means the invoice has not been stored, so only the toggle can
					// mark it paid.
					if (pagadototal.isChecked() || (IDFactura > 0 && mDbHelper.isFacturaPagada(IDFactura)))
							pdf.setPagada(true);

					// Checked a second time so that a cancel during construction also skips
					// deleting the previous file and generating a new one.
					if (pDialog.isShowing()) {
						// The file from the previous generation is deleted before its path is
						// replaced.
						if (ruta != null) {
							File arch = new File(ruta);
							if (arch.exists()) {
								arch.delete();
							}
						}

						// Formats 1–4 and 5–8 use the same name widths but different generators; 9
						// and 10 produce tickets. Any other value generates nothing.
						switch (tipoFac) {
						case 1:
							ruta = pdf.generarFactura1();
							break;
						case 2:
							ruta = pdf.generarFactura2();
							break;
						case 3:
							ruta = pdf.generarFactura3();
							break;
						case 4:
							ruta = pdf.generarFactura4();
							break;
						case 5:
							ruta = pdf.generarFactura1_F2();
							break;
						case 6:
							ruta = pdf.generarFactura2_F2();
							break;
						case 7:
							ruta = pdf.generarFactura3_F2();
							break;
						case 8:
							ruta = pdf.generarFactura4_F2();
							break;
						case 9:
							ruta = pdf.generarTicket(true);								
							break;
						case 10:
							ruta = pdf.generarTicket(false);
							break;
						}
						// Dismissing the dialog and opening the print dialog touch the UI, so they
						// are posted to the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pDialog.isShowing()) {
									try {
										// Any exception from dismiss is ignored.
										pDialog.dismiss();
									} catch (Exception e) {

									}
								}

								// si no se esta borrando, actualizando ni enviando, preguntar por imprimir
								if (!borrandoPago && !actualizar && !enviar) {
									abrirDialogoImprimir();
								}
							}
						});
						// This is posted after the dismiss runnable, so it runs after it, and only
						// when a file was generated.
						runOnUiThread(onGenerateFinished);
					}
				}
			}
		}).start();

		// The generation runs on a background thread, so this returns the value ruta held before
		// the thread assigns the new path, which is null on the first call.
		return ruta;

	}

	
	/**
	 * Builds a new dialog on every call. Every button path dismisses or cancels it, so a failed
	 * launch never leaves it open.
	 */
	private void abrirDialogoImprimir() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogoimpresion);
        
        TextView txRecordatorio=(TextView)dialog.findViewById(R.id.recordatorio);
        
        // The reminder appears only when partial payment is switched on and the seek bar is above
        // 0.
        if(((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked() && 
        		((SeekBar)findViewById(R.id.seekPago)).getProgress()!=0){
        	txRecordatorio.setVisibility(View.VISIBLE);
        }else{
        	txRecordatorio.setVisibility(View.GONE);
        }
		
        Button boton = (Button) dialog.findViewById(R.id.btn_ver);
                 boton.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v) {
                        File file = new File(ruta);
                        if (file.exists()) {
                                Uri path = Uri.fromFile(file);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                  // No package is set, so any installed PDF viewer can handle
                                  // this. If none is installed, the catch shows txerrmsg2.
                                  intent.setDataAndType(path, "application/pdf");
                                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                        startActivity(intent);
                            dialog.dismiss();
                            }
               catch (ActivityNotFoundException e) {
                    Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg2),Toast.LENGTH_LONG).show();
                    dialog.dismiss();
               }
         } else{
             Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg3),Toast.LENGTH_SHORT).show();
             dialog.dismiss();
         }
        }
 });
                 
         Button btn_imprimir= (Button) dialog.findViewById(R.id.btn_imprimir);
         btn_imprimir.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                File file = new File(ruta);
                if (file.exists()) {
                	try {
                	    Intent intent = new Intent(Intent.ACTION_VIEW);
                        // This is limited to the configured printer package, so a missing or
                        // uninstalled app ends in txerrmsg2B.
                        intent.setPackage(ConfiguracionFactura.getPackageImpresoraElegida(actividad));
                        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                        startActivity(intent);
                        dialog.dismiss();
                    }catch(ActivityNotFoundException e)
                    {
                    	Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg2B),Toast.LENGTH_LONG).show(); 
                    	dialog.dismiss();
                    }
                } else{
                    Toast.makeText(RectificacionFactura.this, getString(R.string.txerrmsg3),Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
 }});

       Button cancelar= (Button) dialog.findViewById(R.id.btn_cancelar);
       cancelar.setOnClickListener(new View.OnClickListener()
      {
              @Override
              public void onClick(View v) {
                dialog.cancel();
        }});
       
        // The help icon belongs to the activity layout, not the dialog. Its listener is replaced
        // on each call and dismisses only the dialog from that call.
        helpimprimir=(ImageView)findViewById(R.id.imagenAyuda);

        helpimprimir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(actividad);
	    		dR.mostrarResultado(textoAyuda);
	    		dR.show();
                dialog.dismiss();
			}
		});
        dialog.show();
 }

	
	private void eliminarPagoParcial(final int orden){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		AdaptadorPagoParcial adap=(AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
		CajonPagoParcial cajon = (adap).getItem(orden);
		
		// An id of 0 means the payment is not stored yet. That branch sets no message and only
		// removes the row from the list.
		if(cajon.getIdPago()==0){//Si no tiene id de pago, el pago aun no se guardó
			builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					eliminarPagoParcialNoGuardado(orden);
					dialog.dismiss();
				}
			});
		}else{
			builder.setMessage(getString(R.string.mensaje_eliminar_pago));
			builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					eliminarPagoParcialGuardado(orden);
					dialog.dismiss();
				}
			});
		}
		builder.setTitle(getString(R.string.titulo_eliminar_pago))
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void ModificarOEliminar(final int orden){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.quedeseahacer));
		
		// The dialog is dismissed before the delete confirmation opens, so two dialogs are never
		// stacked.
		builder.setPositiveButton(getString(R.string.eliminar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				eliminarPagoParcial(orden);
			}
		});
		
		builder.setNegativeButton(getString(R.string.modificar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				abrirDialogoEditarPago(orden);
				dialog.cancel();		
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	private void eliminarPagoParcialNoGuardado(int orden){
		AdaptadorPagoParcial adap = ((AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter());
		CajonPagoParcial[] cajones = adap.getListaCajones();
		// Only unpaid rows count toward montoPagosSinPagar, but every row counts toward
		// montoPagado.
		if(!cajones[orden].isPagada())
			montoPagosSinPagar-=cajones[orden].getImporte();
		montoPagado-=cajones[orden].getImporte();

		// This removes index orden by copying the parts before and after it. For example, with
		// length 3 and orden 1, aux gets [0] followed by [2].
		if(cajones.length-1!=0){
			CajonPagoParcial[] aux = new CajonPagoParcial[cajones.length-1];
			System.arraycopy(cajones, 0, aux, 0, orden);  
			System.arraycopy(cajones, orden+1, aux, orden, cajones.length-orden-1);  
			((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(new AdaptadorPagoParcial(this, aux));
		}else{
			((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(null);//Inicializo la lista a vacio			
			//Si se elimino el ultimo pago habilito los restantes metodos de pago
			if(mcbPagada!=null)
				mcbPagada.setEnabled(true);
			// Once no partial payments remain, the other payment options are enabled again.
			pagadototal.setEnabled(true);
		}

		actualizarTotalesPagos();
	}

	
	private void eliminarPagoParcialGuardado(int orden){
		AdaptadorCajon adap2 = ((AdaptadorCajon)((ListaExpandible) findViewById(R.id.listaProductos)).getAdapter());
		if(adap2!=null){
			CajonProducto[] cajn = adap2.getListaCajones();
			// This acts only when the product list has a first item whose codigo or numAux is not
			// 0. Otherwise nothing is deleted and a toast is shown.
			if(cajn != null && cajn.length > 0 && (cajn[0].getCodigo()!=0||cajn[0].getNumAux()!=0)){
				AdaptadorPagoParcial adap = ((AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter());
				CajonPagoParcial[] cajones = adap.getListaCajones();
				if(!cajones[orden].isPagada())
					montoPagosSinPagar-=cajones[orden].getImporte();
				montoPagado-=cajones[orden].getImporte();

				if(cajones.length==1){//Era el ultimo pago
					// Removing the last payment resets the paid amount. The amount still to pay
					// shows the full invoice total again.
					montoPagado=0;
					((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(null);  

					((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(0L));
					((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(getTotal()));
				}
				// This compares against the formatted text of the remaining amount, so only an
				// exact display of "0" clears the Pagada flag.
				if(((TextView) findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")){
					//Marco la factura como NO pagada
					Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id FROM Facturas WHERE " +
							"id=" + IDFactura + " AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios",MODE_PRIVATE).getInt("idUsuario", 0), null);
					// The lookup also filters by the stored idUsuario (default 0), and the update
					// uses the id read back from it.
					cFac.moveToFirst();
					int idFac=cFac.getInt(0);

					mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada = 0 WHERE id = " + idFac);
				}
				//Borro el pago de la base de datos
				mDbHelper.getmDb().execSQL("DELETE FROM PagosParciales WHERE idPago=" + cajones[orden].getIdPago());
				
				//Borro el pdf del pago
				File archivo = new File(cajones[orden].getUriPdf());
				archivo.delete();
				
				//Desactivo el toggle de pagado parcial
				((ToggleButton)findViewById(R.id.togglePagadoParcial)).setChecked(false);

				ListView listaPagos=(ListView)findViewById(R.id.listaPagosParciales);
				// The array is shifted left in place, then all but the last slot is copied. For
				// example, [a,b,c] with orden 0 becomes [b,c,c], and aux is [b,c].
				System.arraycopy(cajones, orden+1, cajones, orden, cajones.length-orden-1);
				CajonPagoParcial[] aux = new CajonPagoParcial[cajones.length-1];
				System.arraycopy(cajones, 0, aux, 0, cajones.length-1);
				listaPagos.setAdapter(new AdaptadorPagoParcial(this, aux));
				actualizarTotalesPagos();
				// The flag is set before modificarFactura runs, so it is already true during that
				// call.
				borrandoPago=true;
				modificarFactura(null);//Actualizo el registro de factura
			}
			else{
				Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
			}
		}
		else{
			Toast.makeText(getApplicationContext(),getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
		}
	}

	/* CARGAR FACTURA */
	private void cargarFormulario(){
		
		// cargando stays true for the whole load and is only set back to false at the end of this
		// method.
		cargando = true;
		if(abrirBaseDatos()){
        	Cursor cur = mDbHelper.getmDb().rawQuery("SELECT * FROM Facturas WHERE id=" + IDFactura +
        			" AND Idusuario=" + GestionUsuarios.getIdUsuario(this),null);
        	// Tax and base accumulators start at zero before products add to them; this also
        	// clears retencion, which is read again below.
        	InicializarImportesImpuestos();
        	if (cur.moveToFirst()){

        		if(tipoDocumento==1){
        			mostrarPrecio = (cur.getInt(cur.getColumnIndex("OcultarPrecios")) == 0) ? true : false;
	        		if(mostrarPrecio == false)	{ //Se marco no mostrar precios
	        			((CheckBox)findViewById(R.id.cbSinPrecio)).setChecked(true);
	        		}
	
	        		((CheckBox) findViewById(R.id.cbProdsRecibidos)).setChecked(cur.getInt(
	        				cur.getColumnIndex("ProdsRecibidos")) == 1?true:false);
        		}

        		// The hidden-client clause keeps the invoice's own client in the list, otherwise
        		// the selection loop below could not find a client hidden after the invoice was
        		// made.
        		Cursor clientes;
        		Spinner spCli = (Spinner)findViewById(R.id.spinnerCliente);
        		//DATOS CLIENTES
        		String oculto = " AND (Ocultar=0 " + (IDFactura > 0?
        				(" OR IdCliente = (SELECT Cliente FROM Facturas WHERE id=" + IDFactura + ")" ) :"")
        				+ ")";		// Mostrar el cliente inicial aun que este oculto
        		if(ConfiguracionFactura.VerNombreComercial(actividad, archivoPreferencias)){
        			clientes = mDbHelper.getmDb().rawQuery("SELECT IdCliente, NombreComercial FROM " +
        					"Clientes WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this) + 
        					" AND " + "TipoPersona" + "=" + tipoDocumento +
        					oculto + " ORDER BY NombreComercial", null);
        		} else{
        			clientes = mDbHelper.getmDb().rawQuery("SELECT IdCliente, Nombre FROM Clientes " +
        					"WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this) + 
        					" AND " + "TipoPersona" + "=" + tipoDocumento +
        					oculto + " ORDER BY Nombre", null);
        		}
        		if (clientes.moveToFirst()){
        			do{
        				// Column 2 of the invoice holds its client id; when it matches, the cursor
        				// jumps to the last row so the loop ends after this pass.
        				if(cur.getInt(2) == clientes.getInt(0)){
        					spCli.setSelection(clientes.getPosition());
        					clientes.moveToLast();//Para terminar el ciclo
        				}
        			}while (clientes.moveToNext());
        		}
        		clientes.close();
        		//Guardo la ruta donde se guarda la factura
        		ruta = cur.getString(10);

        		//Ahora RadioButtons de Opciones -> 1 y 3 = Factura, 2 = Presupuesto, 4 = Albaran
        		if(cur.getInt(3) == 1 || cur.getInt(3) == 3){
        			// Invoices (type 1 or 3) cannot go back to budget or albaran.
        			radfacInicial = true;
        			((RadioButton)findViewById(R.id.radioFactura)).setChecked(true);
        			((RadioButton)findViewById(R.id.radioPresupuesto)).setEnabled(false);
        			((RadioButton)findViewById(R.id.radioAlbaran)).setEnabled(false);
        		} else if (cur.getInt(3) == 2){
        			radfacInicial = false;
        			((RadioButton)findViewById(R.id.radioPresupuesto)).setChecked(true);
        		} //Else, es cualquier otra cosa, no hago nada
        		else if(cur.getInt(3) == 4){
        			radAlbInicial = true;
        			((RadioButton)findViewById(R.id.radioAlbaran)).setChecked(true);
        			// An albaran already linked to an invoice cannot change type or client.
        			int facAsoc = mDbHelper.isAlbaranFacturado(IDFactura);
        			nroPresupuesto=0;
        			if(facAsoc > 0 ){
        				//Ya esta asociado a una factura, bloquear todas las opciones...
        				bloquearFuncionesAlbaran(R.string.cli_bloqueado_albaran_en_uso);
        				((RadioButton)findViewById(R.id.radioPresupuesto)).setEnabled(false);
        				((RadioButton)findViewById(R.id.radioFactura)).setEnabled(false);
        				spCli.setEnabled(false);
        				TextView txAsignado = (TextView) findViewById(R.id.txAsignadoA);
        				txAsignado.setVisibility(View.VISIBLE);
        				// facAsoc is reused: it goes from the linked invoice id to that invoice's
        				// number for display.
        				facAsoc = mDbHelper.getNumeroFactura(facAsoc);
        				txAsignado.setText(this.getString(R.string.asginado_a_factura) + " " + facAsoc);

        			}
        			// The import button is hidden for every albaran, linked or not.
        			findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
        		}

        		//FECHAS y MEDIO DE PAGO
        		String fecha;
        		DatePicker pickEmision = ((DatePicker)findViewById(R.id.fechaEmision));
        		int dia,mes,anio,i,j,yearemision=0,monthemision=0,dayOfMonthemision=0,yearvenc=0,monthvenc=0,dayOfMonthvenc=0;
        		fecha = cur.getString(8);
        		// Dates are stored as day/month/year split by "/"; without two slashes substring
        		// or valueOf throws. The month is cut by one because DatePicker months start at
        		// zero.
        		i = fecha.indexOf("/");
        		dia = Integer.valueOf(fecha.substring(0, i));
        		j = fecha.indexOf("/",i + 1);
        		mes = Integer.valueOf(fecha.substring(i+1,j)) - 1;
        		anio = Integer.valueOf(fecha.substring(j+1));
        		yearemision = anio;
        		// The month is raised back by one here so daysBetween gets calendar months.
        		monthemision = mes + 1;
        		dayOfMonthemision = dia;

        		pickEmision.updateDate(anio,mes,dia);

        		((DatePicker)findViewById(R.id.fechaEmisionPago)).updateDate(anio,mes,dia);

        		DatePicker pickVencim = ((DatePicker)findViewById(R.id.fechaVencimiento));

        		fecha = cur.getString(13);
        		i = fecha.indexOf("/");
        		dia = Integer.valueOf(fecha.substring(0, i));
        		j = fecha.indexOf("/",i + 1);
        		mes = Integer.valueOf(fecha.substring(i+1,j)) - 1;
        		anio = Integer.valueOf(fecha.substring(j+1));
        		yearvenc = anio;
        		monthvenc = mes + 1;
        		dayOfMonthvenc = dia;

        		pickVencim.updateDate(anio,mes,dia);
        		
        		((DatePicker)findViewById(R.id.fechaVencimientoPago)).updateDate(anio,mes,dia);

        		//Seleccionar los dias de vencimiento segun la diferencia entre las fechas
        		int diferencia = Utiles.daysBetween(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision);
        		spinnerDIAS = (Spinner)findViewById(R.id.spDiasVenc);
        		// Only 0, 15, 30, 45, 60 and 90 days map to spinner entries; any other gap leaves
        		// the spinner where it was.
        		switch(diferencia){
        		case 0:
        			spinnerDIAS.setSelection(0);
        			break;
        		case 15:
        			spinnerDIAS.setSelection(1);
        			break;
        		case 30:
        			spinnerDIAS.setSelection(2);
        			break;
        		case 45:
        			spinnerDIAS.setSelection(3);
        			break;
        		case 60:
        			spinnerDIAS.setSelection(4);
        			break;
        		case 90:
        			spinnerDIAS.setSelection(5);
        		}
        		// Runs after the spinner is set so the due date follows the selected term.
        		actualizarVencDias();	//Actualiza la fecha de vencimiento de la factura

        		/*MONTOS
				 * Averiguar el monto de la retencion */
        		if(cur.getFloat(4) != 0){
        			retencion = df.redondeo(cur.getFloat(4));
        			((CheckBox)findViewById(R.id.checkBoxRetencion)).setChecked(true);
        			((TextView)findViewById(R.id.textMontoRetencion)).setText(formateador.format(retencion));
        			// The special regime flag is only read when the invoice has a retention
        			// amount.
        			if(cur.getInt(cur.getColumnIndex("RegimenEspecial1")) != 0){
        				RegimenEspecial1_tablaFactura = 
        						(cur.getInt(cur.getColumnIndex("RegimenEspecial1")) == 1)?true:false;
        				if(RegimenEspecial1_tablaFactura){
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setChecked(true);
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setVisibility(View.VISIBLE);
        				} else{
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setChecked(false);
        				}
        			} else{
        				((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setChecked(false);
        				if(!mostrarRegimenEspecial1)
        					((CheckBox)findViewById(R.id.checkBoxRetencionEspecial)).setVisibility(View.GONE);
        			}
        		}

        		((EditText)findViewById(R.id.editDescripcion)).setText(cur.getString(16));

        		subtotal = df.redondeo(cur.getFloat(6));
        		((TextView)findViewById(R.id.textSubTot)).setText(formateador.format(subtotal));

        		descProd = 0;
        		Cursor curProd = mDbHelper.getmDb().rawQuery("SELECT * FROM ArticulosPorFactura " +
        				"WHERE NumeroFactura=" + IDFactura + " AND Idusuario=" +
        				this.getSharedPreferences("PreferenciasUsuarios",MODE_PRIVATE).getInt("idUsuario", 0),null);
        		baseImp = 0;
        		float cant,prec,descuentoPorProducto,DescuentoFacturaPorProd,porcIva,porcEquiv,porcdescuentofactura;
        		porcdescuentofactura = cur.getFloat(18);// porcentaje de descuento de la factura
        		
        		boolean hayAlbaranes = false; // Para bloquear funciones en la factura
        		// Each albaran is loaded once per run of consecutive rows with the same IdAux; the
        		// same IdAux further down after other rows is loaded again.
        		int idAux_anterior = 0; // Para no cargar varias veces los albaranes con productos multiplicados
        		
        		if (curProd.moveToFirst()){
        			int colAlbaran = curProd.getColumnIndex("IdAux"); // Si no -1
        			do {
        				
        				CajonProducto cajon = null;
        				int idAux = curProd.getInt(colAlbaran);
        				
        				// IdAux 0 marks a plain product row; any other value is the albaran the
        				// row belongs to.
        				if(idAux == 0){
        					// No es un albaran, sino un producto
	        				Cursor c1 = mDbHelper.getmDb().rawQuery("SELECT * FROM Articulos WHERE Id="
	        						+ curProd.getInt(0), null);
	        				if(c1.moveToFirst()){
	        					String codigo;
	                			//Un codigo nulo se muestra como " "
	                			if(c1.getString(4) == null)
	                				codigo = " ";
	                			else
	                				codigo = c1.getString(4);
	                			
	                			String datosLote = "";
	                			// The lot data is only built when column 10 of the article is 1.
	                			if(c1.getInt(10) == 1){
	                				// Habilitado el lote mas caduco
	                				datosLote = getDatosLote(c1.getFloat(12),curProd.getFloat(5),c1.getInt(11));
	                			}
	                			
	                			cajon = new CajonProducto(c1.getString(1),c1.getInt(0),curProd.getFloat(5),
	                					curProd.getFloat(2),curProd.getFloat(4),codigo,curProd.getInt(6),datosLote,curProd.getFloat(9));
	                			
	                			cajon.setDatosAdic(getDatosAdicionales(c1));
	                			cajon.setIdRemesa(c1.getString(c1.getColumnIndex("IdRemesa")));
	                			
	                			cant = curProd.getFloat(2);
	                			prec = curProd.getFloat(5);
		
	                			// Per-unit product discount, rounded: 10 percent of a 25.00 price
	                			// gives 2.50.
	                			descuentoPorProducto = df.redondeo(curProd.getInt(6) * prec / 100.0f);
		
	                			// Campo 'descuento general de factura'
	                			if(TipoDeCalculo0){// Descuento calculado por unidad
	                				DescuentoFacturaPorProd = df.redondeo((prec - descuentoPorProducto) 
	                						* porcdescuentofactura/100);
	                				df.redondeo((prec - descuentoPorProducto) 
	                						* (porcdescuentofactura/100) * cant);
	                			} else{
	                				DescuentoFacturaPorProd = df.redondeo((prec - descuentoPorProducto) 
	                						* cant * porcdescuentofactura/100);
	                				df.redondeo((prec - descuentoPorProducto) 
	                						* cant * (porcdescuentofactura/100));
	                			}
		
	                			porcIva = curProd.getFloat(curProd.getColumnIndex("Iva"));
	                			porcEquiv = curProd.getFloat(curProd.getColumnIndex("Equivalencia"));
	                			if (porcEquiv == -1) porcEquiv = 0; // -1 equivale a sin recargo
		
	                			//Calcular importe del Iva y BaseImponible
	                			CalcularImportesIvasYBasesImponibles(cant, prec, descuentoPorProducto,
	                					DescuentoFacturaPorProd, porcIva, 0);
		
	                			//actualizar el porcentaje de recargo de equivalencia y calcular el recargo
	                			CalcularRecargosdeEquivalencia(cant, prec, descuentoPorProducto, DescuentoFacturaPorProd, 
	                					porcEquiv, 0);
		
	                			// Per-product discount is rounded per unit and then multiplied by
	                			// quantity, so it matches the per-unit discount computed above.
	                			descProd = descProd + (df.redondeo(curProd.getInt(6)/100.0f*prec))*cant;
	        				}
	        				c1.close();
        				} else{
        					//Cargar productos del albaran
        					hayAlbaranes = true;
        					
        					if(idAux_anterior != idAux){
        						idAux_anterior = idAux;
        						CargarAlbaranes(idAux);
        					}
        				}
        				// The adapter is rebuilt on every product with an array one longer,
        				// keeping the order in which products are read.
        				if(cajon != null){
	        				if(productos == null){
	        					productos = 
	        							new AdaptadorCajon(this, new CajonProducto[]{cajon}
	        							,TipoDeCalculo0,mostrarPrecio);
	        				} else{
	        					CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length+1];
	        					System.arraycopy(productos.getListaCajones(), 0, cajones, 
	        							0, productos.getListaCajones().length);
	        					cajones[productos.getListaCajones().length] = cajon;
	        					productos = new AdaptadorCajon(this, cajones,TipoDeCalculo0,mostrarPrecio);
	        				}
	        			}
        			}while (curProd.moveToNext());
        			((ListaExpandible)findViewById(R.id.listaProductos)).setAdapter(productos);
        		}
        		curProd.close();
        		
        		// Any albaran row locks the albaran-related functions of this invoice.
        		if(hayAlbaranes)
        			bloquearFuncionesAlbaran(-1);

        		descuento = cur.getFloat(7);

				// Mostrar
        		DecimalFormat format = new DecimalFormat("0"); // El porcentaje en int, quito el nro. luego de la coma
				((TextView)findViewById(R.id.editDescuento)).setText(format.format(porcdescuentofactura));
				((SeekBar)findViewById(R.id.seekDescFac)).setProgress(Integer.valueOf
						(((TextView)findViewById(R.id.editDescuento)).getText().toString()));
				((TextView)findViewById(R.id.textDescuento)).setText(formateador.format(cur.getFloat(7) + descProd));
				//Actualizar ventana de productos
				if(productos != null) {
					productos.setPorcDescuento(Integer.valueOf
							(((TextView)findViewById(R.id.editDescuento)).getText().toString()));
					productos.notifyDataSetChanged();
				}

        		//Mostrar los Ivas, los Bases Imponibles y los Importes Totales
        		MostrarBasesImponibles();

        		float total = getTotal();
        		// The "#" pattern rounds the total to a whole number half to even, so 10.5 shows
        		// as 10.
        		if(redondearTotales)
        			((TextView)findViewById(R.id.textTotal)).setText((new DecimalFormat("#")).format(total));
				else
					((TextView)findViewById(R.id.textTotal)).setText(formateador.format(total));

        		((EditText)findViewById(R.id.editComentario)).setText(cur.getString(9));

        		// porcRet is only replaced when there is a retention; otherwise it keeps its
        		// earlier value, and NaN becomes 0.
        		if(cur.getFloat(4) != 0){
        			//Averiguar el Porcentaha de Retencion de la factura
        			porcRet = cur.getFloat(19);
        		}if(Float.isNaN(porcRet)) porcRet = 0;

        		((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));
        		if(cur.getInt(11)==1)
        			mcbEnviada.setChecked(true);
        		else
        			mcbEnviada.setChecked(false);
        		// A paid invoice shows "0" left to pay; the partial payment branch below may
        		// overwrite it.
        		if(cur.getInt(12)==1){
        			mcbPagada.setChecked(true);
        			((TextView)findViewById(R.id.textMontoPorPagar)).setText("0");
        		} else {
        			mcbPagada.setChecked(false);
        		}
        	}
        	
        	montoPagado = 0;
        	montoPagosSinPagar = 0;
        	// Payments are read in idPago order and their cursor position is used as the array
        	// index, so each slot is filled once.
        	Cursor curPagos = mDbHelper.getmDb().rawQuery("SELECT * FROM PagosParciales WHERE " +
        			"idFactura" + " =" + cur.getInt(0) + " ORDER BY " +
        			"idPago" + " ASC",null);
        	if(curPagos.moveToFirst()){
        		CajonPagoParcial[] cajones = new CajonPagoParcial[curPagos.getCount()];
        		do{
        			boolean pagada = (curPagos.getInt(6) == 1)?true:false;
        			// Unpaid payments still count in montoPagado on the next line; they are kept
        			// apart here so they can be added back to the amount owed.
        			if(!pagada) montoPagosSinPagar += curPagos.getFloat(2);
        			boolean enviada = (curPagos.getInt(7) == 1)?true:false;
        			montoPagado += curPagos.getFloat(2);
        			cajones[curPagos.getPosition()] = new CajonPagoParcial(
        					curPagos.getString(3),
        					curPagos.getString(4),
        					curPagos.getString(5),
        					curPagos.getFloat(2),
        					curPagos.getInt(0),
        					pagada,
        					enviada);
        		}while(curPagos.moveToNext());
        		
        		AdaptadorPagoParcial adapt = new AdaptadorPagoParcial(this, cajones);
				((ListView)findViewById(R.id.listaPagosParciales)).setAdapter(adapt);
				// Payments already marked paid decide the balance: montoPagado counts every
				// payment and montoPagosSinPagar adds unpaid ones back. Total 100, payments of 30
				// paid and 20 unpaid: montoPagado 50, sinPagar 20, shown paid 30, left to pay 70.
				float montoPorPagar = getTotal()-montoPagado+montoPagosSinPagar;
				if(mostrarPrecio)
					findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado-montoPagosSinPagar));
				((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(montoPorPagar));
				// Once partial payments exist, the paid checkbox and toggle are locked and follow
				// the payment balance instead of user input.
				mcbPagada.setEnabled(false);
				pagadototal.setEnabled(false);
				// Exact float comparison: only a balance that comes out exactly zero marks the
				// invoice as fully paid.
				if(montoPorPagar == 0){
					pagadototal.setChecked(true);
					mcbPagada.setChecked(true);
				}
        	} else if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")){
        		pagadototal.setChecked(true);
				mcbPagada.setChecked(true);
        	} else{
        		mcbPagada.setChecked(false);
        		pagadototal.setChecked(false);
        	}
        	curPagos.close();

        	cur.close();
        }
		TextView txt2 = (TextView)findViewById(R.id.textTotalDescProd);
		txt2.setText(formateador.format(descProd));

		TextView txt21 = (TextView)findViewById(R.id.textTotalDescGral);
		txt21.setText(formateador.format(descuento));

		cargando = false;
	}

	/**
	 * Builds the extra text for a product from expiry date, technical specs and free field; empty
	 * fields are skipped.
	 */
	private String getDatosAdicionales(Cursor cur){
		String datosAdic = "";

		if (ConfiguracionFactura.mostrarDatosAdic(this, archivoPreferencias)){
			String aux = cur.getString(cur.getColumnIndex("FechaCaducidad"));
			// Fecha de caducidad
			if(aux.length()>0){
				// Expiry is stored as yyyyMMdd; if it cannot be parsed it is left out and the
				// other fields are still added.
				try{
					datosAdic += getString(R.string.fecha_cad_abrev_pdf) + ": " 
							+ Utiles.getDateFormatShow().format((new SimpleDateFormat("yyyyMMdd")).parse(aux)) + ". ";
				} catch (ParseException e) {e.printStackTrace();}
			}
			// Especificaciones tecnicas
			aux = cur.getString(cur.getColumnIndex("EspecifTecnicas"));
			if(aux.length()>0)
				datosAdic += getString(R.string.espec_tec_abrev_pdf) + ": " + aux + ". ";
			// Campo libre
			aux = cur.getString(cur.getColumnIndex("CampoLibre"));
			if(aux.length()>0)
				datosAdic += aux;
		}
		return datosAdic;
	}

	/**
	 * Resets the three tax rates, their equivalence surcharges, the bases, the 0 percent base, the
	 * retention and the changed flags before totals are added up again.
	 */
	private void InicializarImportesImpuestos(){
		IVA_TOT1 = 0;
		IVA_TOT2 = 0;
		IVA_TOT3 = 0;
		Recargo_TOT1 = 0;
		Recargo_TOT2 = 0;
		Recargo_TOT3 = 0;
		retencion = 0;
		BI_TOT1 = 0;
		BI_TOT2 = 0;
		BI_TOT3 = 0;// Tipo impositivo 3
		BI_TOT0_SINIVA = 0;	// 0% o exentos
		porc_IVA_TOT1 = 0;
		porc_IVA_TOT2 = 0;
		porc_IVA_TOT3 = 0;
		porc_EQUI_TOT1 = 0;
		porc_EQUI_TOT2 = 0;
		porc_EQUI_TOT3 = 0;
		iva1Cambiado = false;
		iva2Cambiado = false;
		iva3Cambiado = false;
		equi1Cambiado = false;
		equi2Cambiado = false;
		equi3Cambiado = false;
	}

	

/**
 * Adds one invoice line to the tax and base totals for its tax rate. Nothing here resets the
 * totals, so they must start at zero for each invoice.
 */
private void CalcularImportesIvasYBasesImponibles(float cantidad, float precio,float descuentoPorProducto, float descuentoFacturaPorProd, float porcIva, float importeIvaAlbaran) {
		
		SharedPreferences prefFactura = getSharedPreferences("PreferenciasFactura", 0);		
		
		float porcentajeiva1 = Float.parseFloat(String.valueOf(prefFactura.getFloat("iva",0.0f)));	
		float porcentajeiva2 = Float.parseFloat(String.valueOf(prefFactura.getFloat("iva2",0.0f)));
		float porcentajeiva3 = Float.parseFloat(String.valueOf(prefFactura.getFloat("iva3",0.0f)));
		
		// Un tipo que no coincide con ninguno de los configurados ocupa el primer hueco aún no cambiado
		if(porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva1Cambiado == false){
			iva1Cambiado=true;
			if(porcIva!=-1 && porcIva!=0){
				porcentajeiva1 = porcIva;
			}
		}
		else if(iva1Cambiado && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva2Cambiado == false){
			iva2Cambiado=true;
			if(porcIva!=-1 && porcIva!=0){
				porcentajeiva2 = porcIva;
			}
		}
		else if(iva1Cambiado && iva2Cambiado && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva3Cambiado == false){
			iva3Cambiado=true;
			if(porcIva!=-1 && porcIva!=0){
				porcentajeiva3 = porcIva;
			}
		}
		
		// In this mode the invoice discount is taken off each unit and each unit is rounded before
		// multiplying. Price 10, discounts 1 and 0.5, quantity 3 and 21% give round(8.5 * 0.21) *
		// 3 tax and round(8.5) * 3 base.
		if(TipoDeCalculo0)
		{
			
			// Slots are checked before the no-tax branch. If a configured slot rate is 0, a 0%
			// line lands in that slot and not in BI_TOT0_SINIVA.
			if(porcentajeiva1==porcIva)
			{							
				// A positive amount from the delivery note replaces the computed tax. A zero or
				// negative amount falls back to computing it. The base is computed either way.
				if(importeIvaAlbaran > 0) IVA_TOT1 = IVA_TOT1 + importeIvaAlbaran;
				else IVA_TOT1 = IVA_TOT1 + df.redondeo(((precio - descuentoPorProducto - descuentoFacturaPorProd)) * porcIva / 100) * cantidad;
				
				porc_IVA_TOT1 = porcIva;
				BI_TOT1 = BI_TOT1 + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);				
			}
			else if(porcentajeiva2==porcIva)
			{								
				if(importeIvaAlbaran > 0) IVA_TOT2 = IVA_TOT2 + importeIvaAlbaran;
				else IVA_TOT2 = IVA_TOT2 + df.redondeo(((precio - descuentoPorProducto - descuentoFacturaPorProd)) * porcIva / 100) * cantidad;
				
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 = BI_TOT2 + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);			
			}
			else if(porcentajeiva3==porcIva)
			{								
				if(importeIvaAlbaran > 0) IVA_TOT3 = IVA_TOT3 + importeIvaAlbaran;
				else IVA_TOT3 = IVA_TOT3 + df.redondeo(((precio - descuentoPorProducto - descuentoFacturaPorProd)) * porcIva / 100) * cantidad;
				
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 = BI_TOT3 + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);			
			}else if(porcIva == 0 || porcIva == -1)
			{				
				BI_TOT0_SINIVA = BI_TOT0_SINIVA + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);			
			}
		}
		else
		{ 		
			
			// In this mode the invoice discount is taken once per line and the line is rounded
			// once. The same numbers give round(((10 - 1) * 3 - 0.5) * 0.21) = round(5.565) tax
			// and round(26.5) base.
			if(porcentajeiva1==porcIva)
			{							
				if(importeIvaAlbaran > 0) IVA_TOT1 = IVA_TOT1 + importeIvaAlbaran;
				else IVA_TOT1 = IVA_TOT1 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * (porcIva / 100)));
				
				porc_IVA_TOT1 = porcIva;
				BI_TOT1 = BI_TOT1 + df.redondeo((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));
			}
			else if(porcentajeiva2==porcIva)
			{				
				if(importeIvaAlbaran > 0) IVA_TOT2 = IVA_TOT2 + importeIvaAlbaran;
				else IVA_TOT2 = IVA_TOT2 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcIva / 100));
				
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 = BI_TOT2 + df.redondeo((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));
			}
			else if(porcentajeiva3==porcIva)
			{				
				if(importeIvaAlbaran > 0) IVA_TOT3 = IVA_TOT3 + importeIvaAlbaran;
				else IVA_TOT3 = IVA_TOT3 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcIva / 100));	
				
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 = BI_TOT3 + df.redondeo((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));
			}
			else if(porcIva == 0 || porcIva == -1)
			{
				BI_TOT0_SINIVA = BI_TOT0_SINIVA + (df.redondeo(((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));			
			}			
		}
		// The total base includes the untaxed base. Equivalence surcharges never feed into it.
		baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;				
	}




/**
 * This is the surcharge counterpart of the tax method, with the same slot rules and the same two
 * calculation modes. A rate matching no slot adds nothing, and there is no separate bucket for
 * rate 0 or -1.
 */
private void CalcularRecargosdeEquivalencia(float cantidad, float precio,float descuentoPorProducto, float descuentoFacturaPorProd, float porcEquiv, float importeRecargoAlbaran) {
	
	SharedPreferences prefFactura = getSharedPreferences("PreferenciasFactura", 0);	
	
	float porcentajeEqui1 = Float.parseFloat(String.valueOf(prefFactura.getFloat("equivalencia",0.0f)));	
	float porcentajeEqui2 = Float.parseFloat(String.valueOf(prefFactura.getFloat("equivalencia2",0.0f)));
	float porcentajeEqui3 = Float.parseFloat(String.valueOf(prefFactura.getFloat("equivalencia3",0.0f)));
	
	if(porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi1Cambiado==false){
		equi1Cambiado=true;
		if(porcEquiv!=-1 && porcEquiv!=0){
			porcentajeEqui1 = porcEquiv;
		}
	}
	else if(equi1Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi2Cambiado==false){
		equi2Cambiado=true;
		if(porcEquiv!=-1 && porcEquiv!=0){
			porcentajeEqui2 = porcEquiv;
		}
	}
	else if(equi1Cambiado && equi2Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi3Cambiado==false){
		equi3Cambiado=true;
		if(porcEquiv!=-1 && porcEquiv!=0){
			porcentajeEqui3 = porcEquiv;
		}
	}
	
	if(TipoDeCalculo0)
	{
		if(porcentajeEqui1==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT1 = Recargo_TOT1 + importeRecargoAlbaran;
			else Recargo_TOT1 = Recargo_TOT1 + (df.redondeo((precio - descuentoPorProducto - descuentoFacturaPorProd) * porcEquiv / 100) * cantidad);
			porc_EQUI_TOT1=porcEquiv;
		}
		else if(porcentajeEqui2==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT2 = Recargo_TOT2 + importeRecargoAlbaran;
			else	Recargo_TOT2 = Recargo_TOT2 + (df.redondeo((precio - descuentoPorProducto - descuentoFacturaPorProd) * porcEquiv / 100) * cantidad);
			porc_EQUI_TOT2=porcEquiv;
		}
		else if(porcentajeEqui3==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT3 = Recargo_TOT3 + importeRecargoAlbaran;
			else Recargo_TOT3 = Recargo_TOT3 + (df.redondeo((precio - descuentoPorProducto - descuentoFacturaPorProd) * porcEquiv / 100) * cantidad);
			porc_EQUI_TOT3=porcEquiv;
		}
	}
	else
	{
		if(porcentajeEqui1==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT1 = Recargo_TOT1 + importeRecargoAlbaran;
			else Recargo_TOT1 = Recargo_TOT1 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcEquiv / 100));
			porc_EQUI_TOT1=porcEquiv;
		}
		else if(porcentajeEqui2==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT2 = Recargo_TOT2 + importeRecargoAlbaran;
			else Recargo_TOT2 = Recargo_TOT2 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcEquiv / 100));
			porc_EQUI_TOT2=porcEquiv;
		}
		else if(porcentajeEqui3==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT3 = Recargo_TOT3 + importeRecargoAlbaran;
			else Recargo_TOT3 = Recargo_TOT3 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcEquiv / 100));
			porc_EQUI_TOT3=porcEquiv;
		}
	}
	
}

/**
 * Rebuilds each base from its tax amount and rate, so 21 of tax at 21% gives 21 / 0.21 = 100. A
 * zero tax amount gives base 0 without dividing. BI_TOT0_SINIVA is kept as accumulated.
 */
private void CalcularBasesImponiblesReales(float iva_tot1,float iva_tot2, float iva_tot3, float porc_iva_tot1,float porc_iva_tot2,float porc_iva_tot3)
{
	
	if(iva_tot1 > 0 || iva_tot1<0){
		BI_TOT1 = iva_tot1 / (porc_iva_tot1 / 100);	
	}
	else{
		BI_TOT1 = 0;
	}
	
	if(iva_tot2 > 0 || iva_tot2<0){
		BI_TOT2 = iva_tot2 / (porc_iva_tot2 / 100);		
	}
	else{
		BI_TOT2 = 0;
	}
	
	if(iva_tot3 > 0 || iva_tot3<0){
		BI_TOT3 = iva_tot3 / (porc_iva_tot3 / 100);		
	}
	else{
		BI_TOT3 = 0;
	}
	
	baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;
}

/**
 * Posted to the UI thread so the method can be called from a worker thread.
 */
private void MostrarBasesImponibles()
	{
		
		runOnUiThread(new Runnable() {
	        public void run() {
	        	
	        	TextView txt = (TextView)findViewById(R.id.textPorcentajeIva);
	    		txt.setText(ConfiguracionFactura.getImpuesto(actividad,String.valueOf(formateador.format(porc_IVA_TOT1))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeIva2);
	    		txt.setText(ConfiguracionFactura.getImpuesto(actividad,String.valueOf(formateador.format(porc_IVA_TOT2))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeIva3);
	    		txt.setText(ConfiguracionFactura.getImpuesto(actividad,String.valueOf(formateador.format(porc_IVA_TOT3))));
	    		
	    		
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeEquiv1);
	    		txt.setText(ConfiguracionFactura.getRecargo(actividad,String.valueOf(formateador.format(porc_EQUI_TOT1))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeEquiv2);
	    		txt.setText(ConfiguracionFactura.getRecargo(actividad,String.valueOf(formateador.format(porc_EQUI_TOT2))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeEquiv3);
	    		txt.setText(ConfiguracionFactura.getRecargo(actividad,String.valueOf(formateador.format(porc_EQUI_TOT3))));
	    		
	    		
	    		
	    		TextView bases = (TextView)findViewById(R.id.textBaseImpSinImp);		
	    		bases.setText(formateador.format(BI_TOT0_SINIVA));
	    		bases = (TextView)findViewById(R.id.textBaseImp);
	    		bases.setText(formateador.format(BI_TOT1));
	    		bases = (TextView)findViewById(R.id.textBaseImp2);
	    		bases.setText(formateador.format(BI_TOT2));
	    		bases = (TextView)findViewById(R.id.textBaseImp3);
	    		bases.setText(formateador.format(BI_TOT3));
	    		
	    		TextView ivas = (TextView)findViewById(R.id.textIva1);
	    		ivas.setText(formateador.format(IVA_TOT1));
	    		ivas = (TextView)findViewById(R.id.textIva2);
	    		ivas.setText(formateador.format(IVA_TOT2));
	    		ivas = (TextView)findViewById(R.id.textIva3);
	    		ivas.setText(formateador.format(IVA_TOT3));
	    		
	    		
	    		TextView equivs = (TextView)findViewById(R.id.textMontoRecargo);
	    		equivs.setText(formateador.format(Recargo_TOT1));
	    		equivs = (TextView)findViewById(R.id.textMontoRecargo2);
	    		equivs.setText(formateador.format(Recargo_TOT2));
	    		equivs = (TextView)findViewById(R.id.textMontoRecargo3);
	    		equivs.setText(formateador.format(Recargo_TOT3));
	    		
	    		
	    		// A row is hidden only when its base is exactly 0.
	    		if(BI_TOT0_SINIVA==0){
	    			findViewById(R.id.layBaseImponibleSinImp).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponibleSinImp).setVisibility(LinearLayout.VISIBLE);
    				TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImpSinImp);
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + ": ");
	    		}
	    		
	    		
	    		// The tax row, surcharge row and separator of a slot follow the visibility of that
	    		// slot's base. A slot with tax but a zero base is hidden entirely.
	    		if(BI_TOT1==0){
	    			findViewById(R.id.layBaseImponible).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layIva).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layEquivalencia).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.linea1).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponible).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layIva).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layEquivalencia).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.linea1).setVisibility(LinearLayout.VISIBLE);
	    			
	    			TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImp);
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + ": ");
	    		}
	    		if(BI_TOT2==0){
	    			findViewById(R.id.layBaseImponible2).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layIva2).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layEquivalencia2).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.linea2).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponible2).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layIva2).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layEquivalencia2).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.linea2).setVisibility(LinearLayout.VISIBLE);
	    			
	    			TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImp2);
    				// The second and third titles get a " 2" or " 3" suffix. The first title has
    				// none.
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + " 2: ");
	    		}
	    		if(BI_TOT3==0){
	    			findViewById(R.id.layBaseImponible3).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layIva3).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layEquivalencia3).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.linea3).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponible3).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layIva3).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layEquivalencia3).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.linea3).setVisibility(LinearLayout.VISIBLE);
	    			
	    			TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImp3);
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + " 3: ");
	    		}
	        }});					
		
	}

/**
* Si la factura está pagada, Pagada = 1; si no, Pagada = 0
*/
public void actualizarFacturaPagada(){
	
	// Only the exact text "0" in the amount-due field marks the invoice as paid. Any other text,
	// such as a formatted zero with decimals, sets Pagada to 0.
	if(((TextView) findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0"))
		mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada=1 WHERE id= "+IDFactura+" AND Idusuario="+getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
	else
		mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada=0 WHERE id = "+IDFactura+" AND Idusuario="+getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
	
	
}

    /**
     * Recalculates totals, shows a blocking wait dialog, then hands the save sequence to
     * generarPdf. The database writes run on a separate thread. Whether or not the database opens,
     * that thread then posts one final step to the UI thread, which closes the dialog, queues the
     * files and calls run1 if it is not null.
     */
    private void modificarFactura(final Runnable run1) {

    	actualizarTotales(0);
    	//Mostramos un mensaje de espera
		final ProgressDialog pDialog = ProgressDialog.show(actividad, null, getString(R.string.espere), true, false);

    	Runnable run = new Runnable() {

			@Override
			public void run() {
				// The invoice PDF path comes first. Every regenerated or new partial PDF is
				// appended, and the whole list is queued for sync at the end.
				final ArrayList<String> rutas=new ArrayList<String>();
				rutas.add(ruta);

		    	// Both calls run before the background thread starts.
		    	almacenarArticulos();

		    	actualizarEnviada();
    			
				new Thread(new Runnable() {
				
					@Override
					public void run() {

		        		if(abrirBaseDatos()){
		
			    	    	ContentValues nuevoRegistro = new ContentValues();
			    	    	
			    	    	// The stored flag is the inverse of mostrarPrecio.
			    	    	nuevoRegistro.put("OcultarPrecios", (mostrarPrecio)?0:1);
			    	    	
			    	        // The views are only read on this thread. Every change to them is
			    	        // posted to the UI thread.
			    	        Spinner spinClientes = (Spinner) findViewById(R.id.spinnerCliente);
			    	        
			    	        SimpleCursorAdapter adapt=(SimpleCursorAdapter)spinClientes.getAdapter();
			    			Cursor c=adapt.getCursor();
			    			int pos=spinClientes.getSelectedItemPosition();
			    			// If no row matches the selected position, Cliente is left out of the
			    			// update and the stored client stays unchanged. Only a toast is shown.
			    			if(c.moveToPosition(pos)){
			    				nuevoRegistro.put("Cliente",c.getInt(0));
			    			}else{
			    				//El Toast se muestra desde el hilo principal
			    				runOnUiThread(new Runnable(){
			    					@Override
			    					public void run() {
			    						Toast.makeText(actividad, getString(R.string.txerrmsg6), Toast.LENGTH_SHORT).show();
			    					}
			    				});
			    			}
			    			
			    			RadioButton radFac=(RadioButton) findViewById(R.id.radioFactura);

			    			// A tipoDocumento of 1 always stores Tipo 3, whatever the radio
			    			// buttons say. Otherwise invoice stores 1, quote 2 and proforma 4.
			    			if(tipoDocumento==1){
			    				nuevoRegistro.put("Tipo", 3);
			    				nuevoRegistro.put("ProdsRecibidos", ((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked()?1:0);
			    			}else if (radFac.isChecked()){
			    				nuevoRegistro.put("Tipo", 1);
			    			} else if (((RadioButton)findViewById(R.id.radioPresupuesto)).isChecked()){
			    				nuevoRegistro.put("Tipo", 2);
			    			} else /*Proforma*/{
			    				nuevoRegistro.put("Tipo", 4);
			    			}
			    			
			    			CheckBox ckRet=(CheckBox)findViewById(R.id.checkBoxRetencion);
			    			CheckBox ckEq=(CheckBox)findViewById(R.id.checkBoxEquiv);
			
			    			SharedPreferences preferencias = getSharedPreferences(archivoPreferencias,0);//Para leer los datos de configuración
			    			
			    			LeerCajonesParaRecalcularTotales();
			    			
			    			//Calcular subtotales y poner Retencion
			    			iva1Cambiado=iva2Cambiado=iva3Cambiado=equi1Cambiado=equi2Cambiado=equi3Cambiado=false;
			    			MostrarBasesImponibles();
			    			if (ckRet.isChecked()){
			    				//Volvemos a colocarle el importe de retencion
			    				nuevoRegistro.put("Retencion", retencion);
			    			} else {
			    				nuevoRegistro.put("Retencion", 0);
			    			}
			    			if (ckEq.isChecked()){
			    				// Stores the sum of the three surcharge totals, for example 2.10 +
			    				// 0.50 + 0 = 2.60.
			    				nuevoRegistro.put("Equivalencia", Recargo_TOT1 + Recargo_TOT2 + Recargo_TOT3);
			    			} else { 
			    				nuevoRegistro.put("Equivalencia", 0);
			    			}
			    		
			    			nuevoRegistro.put("Descripcion",((EditText)findViewById(R.id.editDescripcion)).getText().toString());
			
			    			nuevoRegistro.put("Descuento", descuento);
			    			TextView edDesc=(TextView) findViewById(R.id.editDescuento);
			    			float porcdescuentofac = 0;
			    			try { 
			    				// Text that cannot be parsed, including empty text, leaves the
			    				// discount percentage at 0.
			    				porcdescuentofac = formateador.parse(edDesc.getText().toString()).floatValue();
			    			} catch (ParseException pe){
			    				//Si no se puede leer, queda en 0
			    			}
			    			nuevoRegistro.put("PorcDescTot", porcdescuentofac);
			
			    			nuevoRegistro.put("PorcRet", porcRet);
			    			nuevoRegistro.put("PorcRec", 0);
			
			    			DatePicker pickEm=(DatePicker) findViewById(R.id.fechaEmision);
			    			// DatePicker months are zero-based, hence the +1. Day and month are
			    			// not zero-padded.
			    			String fechaEm=pickEm.getDayOfMonth()+"/"+(pickEm.getMonth()+1)+"/"+pickEm.getYear();
			    			//Chequeamos si es Fecha Historica
							if (mDbHelper.isGoingToHistory(fechaEm,GestionUsuarios.getIdUsuario(actividad))){
								nuevoRegistro.put("Historico", 1);
							} else { //Se quedara marcado como no Histórico
								nuevoRegistro.put("Historico", 0);
							}
			    			DatePicker pickVencim=(DatePicker) findViewById(R.id.fechaVencimiento);
			    			String fechaVenc=pickVencim.getDayOfMonth()+"/"+(pickVencim.getMonth()+1)+"/"+pickVencim.getYear();

			    			nuevoRegistro.put("Fecha", fechaEm);
			    			nuevoRegistro.put("FechaVencimiento", fechaVenc);
			    			
			    			nuevoRegistro.put("Total", subtotal);
			    			
			    			final TextView edTx=(TextView)findViewById(R.id.editComentario);
			    			String comentario=edTx.getText().toString();
			    			//Si contiene más de 299 caracteres, lo truncamos a 298
			    			if(comentario.length()>299){
			    				comentario=comentario.substring(0,298);
			    				final String comentarioTruncado=comentario;
			    				//La vista solo se modifica desde el hilo principal
			    				runOnUiThread(new Runnable(){
			    					@Override
			    					public void run() {
			    						edTx.setText(comentarioTruncado);
			    					}
			    				});
			    			}
			    			nuevoRegistro.put("Comentario",comentario);
			    			
			    			nuevoRegistro.put("Pdf", ruta);
			    			nuevoRegistro.put("Idusuario", GestionUsuarios.getIdUsuario(actividad));
			    			
			    			// This compares the displayed text, so only the literal "0" counts as
			    			// nothing left to pay.
			    			if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0") || mcbPagada.isChecked()){
					    		nuevoRegistro.put("Pagada", 1);
					    	}else{
				    			nuevoRegistro.put("Pagada", 0);
					    	}
			    			if(mcbEnviada.isChecked()){
					    		nuevoRegistro.put("Enviado", 1);
					    	}else{
				    			nuevoRegistro.put("Enviado", 0);
					    	}
		
							preferencias = getSharedPreferences(archivoPreferencias,0);//Para leer los datos de configuración
							if(preferencias.getBoolean("controlarNumeracion", false)){
								//Si se permite modificar el numero, se toma el numero escrito
								String sNum=((EditText)findViewById(R.id.editNumero)).getText().toString();
								if(sNum.length()==0){
									sNum="1";
								}
								RadioButton radpres=(RadioButton) findViewById(R.id.radioPresupuesto);
				    			if (radpres.isChecked()){
					    			nuevoRegistro.put("Numeropre", Integer.valueOf(sNum));
					    			nuevoRegistro.put("Numero", 0);	    				
				    			}else{
					    			nuevoRegistro.put("Numeropre", 0);
					    			nuevoRegistro.put("Numero", Integer.valueOf(sNum));
				    			}
								
							}else{//No permite editar el numero de facturas o presu, solo ponemos automaticamente
								numeracionseparada = preferencias.getBoolean("numSeparada",false);
								//Si la numeración de presupuestos es separada de la de facturas
				    			if(numeracionseparada){
				    				// The invoice counter is consumed only when the document
				    				// becomes an invoice and was not one at the start. For
				    				// example, a counter of 7 gives this invoice number 7 and
				    				// stores 8. commit writes synchronously before the number is
				    				// used.
				    				if(radFac.isChecked()&&!radfacInicial){
				    					SharedPreferences.Editor edit = preferencias.edit();
				    					nroFactura = preferencias.getInt("numFacInicial", 1);
				    					
									edit.putInt("numFacInicial", nroFactura + 1);

									edit.commit();
									
									// SQLite column names are case-insensitive, so "numero"
									// updates the same column as "Numero".
									nuevoRegistro.put("numero", nroFactura);
									nuevoRegistro.put("numeropre", "0");
				    				}
				    				if(radFac.isChecked()&&radfacInicial){
			    				}
				    			//Si la numeración de facturas y presupuestos es comun e igual
				    			}else if(radFac.isChecked()&&!radfacInicial){
				    				if(nroPresupuesto!=0){
				    					if(nroFactura!=0){//Ya tiene numero de factura
			    							nuevoRegistro.put("numero", nroFactura);
				    						nuevoRegistro.put("numeropre", "0");
				    					}else{//Se toma el siguiente numero de factura
				    						SharedPreferences.Editor edit = preferencias.edit();
				    						nroFactura = preferencias.getInt("numFacInicial", 1);
		    	        	    		
											edit.putInt("numFacInicial", nroFactura + 1);
											edit.commit();
											
											nuevoRegistro.put("numero", nroFactura);
											nuevoRegistro.put("numeropre", "0");
				    					}	    					
				    				}
			    			}
							}
		    	        	    	  	
			    	    	if (TipoDeCalculo0) nuevoRegistro.put("TipoCalculo", 0);
			    	    	else nuevoRegistro.put("TipoCalculo", 1);
			    	    	
			    	    	CheckBox ckRetE=(CheckBox)findViewById(R.id.checkBoxRetencionEspecial);
			    	    	nuevoRegistro.put("RegimenEspecial1", ckRetE.isChecked()?1:0);
			    	    	
							Spinner spinVendedor = (Spinner) findViewById(R.id.spVendedor);
			    	        
			    	        adapt=(SimpleCursorAdapter)spinVendedor.getAdapter();
			    			c=adapt.getCursor();
			    			pos=spinVendedor.getSelectedItemPosition();
			
			    			// Column 0 holds the seller id and column 2 the commission. With no
			    			// selection, both are stored as 0.
			    			if(c.moveToPosition(pos)){
			    				nuevoRegistro.put("Vendedor",c.getInt(0));
			    				nuevoRegistro.put("porcentajecomision",c.getInt(2));//Porcentaje de comisión
			    			}else{
			    				nuevoRegistro.put("Vendedor",0);
			    				nuevoRegistro.put("porcentajecomision",0);//Porcentaje de comisión
			    			}
			
			    			// The update matches the row by id and by the user id kept in
			    			// PreferenciasUsuarios, which defaults to 0.
			    			mDbHelper.getmDb().update("Facturas", 
			    	                nuevoRegistro, 
			    	                "id=" + IDFactura +
			    					" AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario",0), 
			    	                null);
			    			final Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id, Fecha, FechaVencimiento FROM Facturas WHERE id=" + IDFactura + " AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios",0).getInt("idUsuario",0), null);
			    						
			    			cFac.moveToFirst();
			    			// idFac, read back from the stored row, keys every partial-payment
			    			// query below.
			    			final int idFac=cFac.getInt(0);
			    			cFac.close();
			    			SharedPreferences pref = getSharedPreferences(archivoPreferencias,0);
			    			boolean facturaEnviada=true;//Se toma como enviada mientras ningun cajon este sin enviar
			    						
			    	    	ListView list=(ListView) findViewById(R.id.listaPagosParciales);
			    	    	AdaptadorPagoParcial adapPago=(AdaptadorPagoParcial) list.getAdapter();
			    	    	if(adapPago!=null && adapPago.getCount()>0){
			    	    		float montoPagar=0;
			    	    		Cursor cPagos = mDbHelper.getmDb().rawQuery("SELECT * FROM PagosParciales "+"WHERE idFactura="+ idFac + " ORDER BY idPago ASC", null);
				    							
			    	    		//Se regeneran los pdf de los pagos parciales ya almacenados
			    	    		if(cPagos.moveToFirst()){
			    	    			ContentValues registro = new ContentValues();
			    		    	    				
			    	    			do{
			    	    				// Each stored partial is rebuilt in idPago order. The
			    	    				// second argument is the sum of earlier partials. For
			    	    				// amounts 100 and 50 the calls are (100, 0, 1) and then
			    	    				// (50, 100, 2).
			    	    				pdf.configurarParcial(cPagos.getFloat(2), montoPagar, cPagos.getPosition()+1);
			    	    				//Fechas de emisión y vencimiento del pago parcial
			    	    				pdf.setFecha(cPagos.getString(3));
			    	    				pdf.setFechaVen(cPagos.getString(4));
			    		    	    		
			    	    				//Borro el parcial anterior
			    	    				File archivo = new File(cPagos.getString(5));
			    	    				archivo.delete();
			    	    				//Regenero, ahora que cambio la fecha
			    	    				String nombre="";
			    	    				int formato;
			    	    				formato=pref.getInt("formatoFactura", 1);
			    	    				// Formats 9 and 10 both produce a ticket. Any other value
			    	    				// leaves nombre empty, and that empty name is still stored
			    	    				// and queued.
			    	    				switch (formato) {
			    	    				case 1:
			    	    					nombre=pdf.generarFactura1();
			    	    					break;
			    	    				case 2:
			    	    					nombre=pdf.generarFactura2();
			    	    					break;
			    	    				case 3:
			    	    					nombre=pdf.generarFactura3();
			    	    					break;
			    	    				case 4:
			    	    					nombre=pdf.generarFactura4();
			    	    					break;
			    	    				case 5:
			    	    					nombre=pdf.generarFactura1_F2();
			    	    					break;
			    	    				case 6:
			    	    					nombre=pdf.generarFactura2_F2();
			    	    					break;
			    	    				case 7:
			    	    					nombre=pdf.generarFactura3_F2();
			    	    					break;
			    	    				case 8:
			    	    					nombre=pdf.generarFactura4_F2();
			    	    					break;
			    	    				case 9:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				case 10:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				}
			    	    				rutas.add(nombre);
			    	    				registro.put("pdf", nombre);
			    	    				mDbHelper.getmDb().update("PagosParciales", registro,"idPago="+cPagos.getInt(0), null);
			    	    				registro.clear();
			    	    				montoPagar+=cPagos.getFloat(2);//Para la siguiente lectura
			    	    			}while (cPagos.moveToNext());
			    	    		}
			    		    	    			
			    	    		//Numero del siguiente pago parcial
			    	    		int totalFacturas = 1;
			    	    		// New partials are numbered after the stored ones, and montoPagar
			    	    		// keeps accumulating from them. With 2 stored rows the first new
			    	    		// partial is number 3.
			    	    		cPagos.close();
			    	    		cPagos = mDbHelper.getmDb().rawQuery("SELECT COUNT(*) FROM PagosParciales "+"WHERE idFactura="+ idFac,null);
			    	    		if(cPagos.moveToFirst()){
			    	    			totalFacturas = cPagos.getInt(0)+1;
			    	    		}
			    	    		cPagos.close();
			    			    				
			    	    		CajonPagoParcial[] cajones=adapPago.getListaCajones();
			    	    		for(int i=0;i<cajones.length;i++){
			    	    			// Any unsent slot, stored or new, makes the whole invoice
			    	    			// count as not sent.
			    	    			if(!cajones[i].isEnviada()) facturaEnviada=false;
			    	    			// An idPago of 0 marks a slot that is not yet stored. Only
			    	    			// those slots are inserted. Paid or sent flags of slots that
			    	    			// are already stored are not written here.
			    	    			if(cajones[i].getIdPago()==0){//No existe el id del parcial, se debe crear ahora
			    										
			    	    				ContentValues registroPago = new ContentValues();
		    										
			    	    				registroPago.put("fechaEm", cajones[i].getFechaEmision());
			    	    				registroPago.put("fechaVen", cajones[i].getFechaVencimiento());
						    			    	    	
			    	    				pdf.setFecha(cajones[i].getFechaEmision());
			    	    				pdf.setFechaVen(cajones[i].getFechaVencimiento());
						    					    	    
			    	    				registroPago.put("idFactura", idFac);
						    					    	
			    	    				if(cajones[i].isPagada()) registroPago.put("pagada", 1);
			    	    				else registroPago.put("pagada", 0);
			    	    				if(cajones[i].isEnviada()) registroPago.put("enviada", 1);
			    	    				else registroPago.put("enviada", 0);
			    	    				registroPago.put("monto",cajones[i].getImporte());
			    	    				pdf.configurarParcial((float)cajones[i].getImporte(), montoPagar,	totalFacturas);
			    							    		
			    	    				montoPagar+=cajones[i].getImporte();
			    	    				totalFacturas++;//Para el numero parcial que me aparezca y los fileNames distintos
			    									
			    	    				String nombre="";
			    	    				int formato;
			    	    				formato=pref.getInt("formatoFactura", 1);
			    	    				switch (formato) {
			    	    				case 1:
			    	    					nombre=pdf.generarFactura1();
			    	    					break;
			    	    				case 2:
			    	    					nombre=pdf.generarFactura2();
			    	    					break;
			    	    				case 3:
			    	    					nombre=pdf.generarFactura3();
			    	    					break;
			    	    				case 4:
			    	    					nombre=pdf.generarFactura4();
			    	    					break;
			    	    				case 5:
			    	    					nombre=pdf.generarFactura1_F2();
			    	    					break;
			    	    				case 6:
			    	    					nombre=pdf.generarFactura2_F2();
			    	    					break;
			    	    				case 7:
			    	    					nombre=pdf.generarFactura3_F2();
			    	    					break;
			    	    				case 8:
			    	    					nombre=pdf.generarFactura4_F2();
			    	    					break;
			    	    				case 9:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				case 10:
			    	    					nombre=pdf.generarTicket(false);
			    	    					break;
			    	    				default:
			    	    					break;
			    	    				}
			    	    				rutas.add(nombre);
			    	    				registroPago.put("pdf", nombre);
			    	    				mDbHelper.getmDb().insert("PagosParciales",null , registroPago);
			    	    			}
			    	    		}
			    	    		//Marcamos la factura como pagada si es el caso
			    	    		if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")){
			    	    			mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada = 1 WHERE id = "+ idFac);
			    	    		}
			    					    				
			    	    		final boolean finalFacturaEnviada=facturaEnviada;
			    	    		// This is posted before the final dismiss/run1 runnable, so
			    	    		// Enviado and the checkbox are updated before run1 runs. It
			    	    		// overwrites the Enviado value saved from mcbEnviada with the
			    	    		// state of the partial-payment slots.
			    	    		runOnUiThread(new Runnable(){

			    	    			@Override
			    	    			public void run() {
			    	    				if(finalFacturaEnviada){
			    	    					mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id = "+ idFac);
			    	    					mcbEnviada.setChecked(true);
			    	    				}else{
			    	    					mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=0 WHERE id = "+ idFac);
			    	    					mcbEnviada.setChecked(false);
			    	    				}				    						    	
			    	    			}
			    	    		});
			    	    	}
			    	    	// Pending changes are cleared only when the database opened.
			    	    	modificaciones = null;
		        		}

    				runOnUiThread(new Runnable(){
	    				@Override
	    				public void run() {

    				    // Any exception from dismiss is ignored, so the rest of this step still
    				    // runs.
    				    if(pDialog.isShowing())                              
    				        try { pDialog.dismiss(); } catch(Exception e) {}                              
    				  	
						DropboxSync.queueFiles(actividad,rutas,mDbHelper);
						// The flag is consumed once, so the deletion toast appears a single time.
						if(borrandoPago){
							borrandoPago=false;
							Toast.makeText(actividad, getString(R.string.pago_borrado), Toast.LENGTH_SHORT).show();
						}
						if (run1!=null)
							run1.run();
					}
		    			});
					}
    				}).start();
			}
		};
		generarPdf(run);	            
	}

	
	private void agregarPagoParcial(){
		// An empty field becomes "0" so parsing succeeds. A parse failure leaves pago at 0, and
		// nothing is added.
		if("".equals(((EditText)findViewById(R.id.editMontoPago)).getText().toString())){
			((EditText)findViewById(R.id.editMontoPago)).setText("0");
		}
		float pago=0;
		try {
			pago = formateador.parse(((EditText)findViewById(R.id.editMontoPago)).getText().toString()).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// A payment is added only when both the amount and the slider are above zero.
		if(pago>0 && ((SeekBar)findViewById(R.id.seekPago)).getProgress()>0){
			DatePicker pickEm = (DatePicker) findViewById(R.id.fechaEmisionPago);
			// DatePicker months are zero-based. Dates are built as d/M/yyyy with no zero padding.
			String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" +pickEm.getYear() ;
			
			DatePicker pickVencim = (DatePicker) findViewById(R.id.fechaVencimientoPago);
			String fechaVenc = pickVencim.getDayOfMonth() + "/" + (pickVencim.getMonth() + 1) + "/" +pickVencim.getYear() ;
			
			boolean pagada = ((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked();

			ListView listaPagos = (ListView)findViewById(R.id.listaPagosParciales);
			if(listaPagos.getAdapter()!=null){
				AdaptadorPagoParcial adapter = (AdaptadorPagoParcial)listaPagos.getAdapter();
				CajonPagoParcial[] cajones = adapter.getListaCajones();
				// The array is grown by one and a new adapter is set, leaving the old adapter's
				// array untouched.
				CajonPagoParcial[] aux = new CajonPagoParcial[cajones.length+1];
				System.arraycopy(cajones, 0, aux, 0, cajones.length);
				aux[aux.length-1] = new CajonPagoParcial(fechaEm,fechaVenc,null,pago,0,pagada,false);
				AdaptadorPagoParcial adapter1= new AdaptadorPagoParcial(this, aux);
				listaPagos.setAdapter(adapter1);
			}else{
				AdaptadorPagoParcial adapter = new AdaptadorPagoParcial(this, new CajonPagoParcial[]{new CajonPagoParcial(fechaEm,fechaVenc,null,pago
						,0,pagada,false)});
				
				listaPagos.setAdapter(adapter);

			}
			// Unpaid installments are tracked on their own so they can be left out of the paid
			// amount.
			if(!pagada){
				montoPagosSinPagar += pago;
			}	
			
			
			montoPagado += pago;
			((EditText)findViewById(R.id.editMontoPago)).setText("0");
			((SeekBar)findViewById(R.id.seekPago)).setProgress(0);

			float total = getTotal();
			if(redondearTotales) total=Math.round(total);
			// montoPagado counts every installment, paid or not, so unpaid ones are added back.
			// Example: total 100, a paid 30 and an unpaid 20 give montoPagado 50 and
			// montoPagosSinPagar 20, so 70 is pending and 30 is shown as paid.
			float porPagar = total -montoPagado+montoPagosSinPagar;
			((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(porPagar));
			((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado-montoPagosSinPagar));
			if(porPagar>0){
				pagadototal.setChecked(false);
				if(mcbPagada != null){
					mcbPagada.setChecked(false);
				}
			}else{
				pagadototal.setChecked(true);
				if(mcbPagada != null){
					mcbPagada.setChecked(true);
				}
			}
		}
	}

	public float getMontoPagosSinPagar() {
		return montoPagosSinPagar;
	}

	public DbAdapter getDbHelper() {
		return mDbHelper;
	}

	public void setMontoPagosSinPagar(float montoPagosSinPagar) {
		this.montoPagosSinPagar = montoPagosSinPagar;
	}

	public void actualizarTotales(float monto)
	{
		SharedPreferences PreferenciasConfApp = getSharedPreferences(archivoPreferencias, 0);
		SharedPreferences PreferenciasFactura = getSharedPreferences("PreferenciasFactura", 0);
		// Must be reset before LeerCajonesParaRecalcularTotales, which adds to retencion with +=.
		retencion=0;
		if (monto!=0){
			TextView txt=(TextView)findViewById(R.id.textSubTot);
			subtotal+=monto;
			txt.setText(formateador.format(subtotal));
			CheckBox ckBx=(CheckBox)findViewById(R.id.checkBoxIva);
			int tipoFac = PreferenciasConfApp.getInt("formatoFactura", 1);
			// Invoice formats 1, 2, 5 and 6 turn IVA on and apply the client's default taxes each
			// time a line is added.
			if(tipoFac==1 || tipoFac==2 || tipoFac==5 || tipoFac==6)
			{
				ckBx.setChecked(true);
				ActivarImpuestosPorDefectoCliente();
			}
			TextView txt1=(TextView)findViewById(R.id.editCantidad);
			txt1.setText("1");
		}
		
		// Taxes and discounts are recalculated before the flags are cleared and the bases are
		// shown, so the display uses fresh values.
		LeerCajonesParaRecalcularTotales();
		iva1Cambiado=false;
		iva2Cambiado=false;
		iva3Cambiado=false;
	    equi1Cambiado=false;
	    equi2Cambiado=false;
	    equi3Cambiado=false;
		MostrarBasesImponibles();
		
		TextView txt=(TextView)findViewById(R.id.textDescuento);
		txt.setText(formateador.format(descuento+descProd));
		
		CheckBox ckBx=(CheckBox)findViewById(R.id.checkBoxRetencion);
		
		if (ckBx.isChecked())
		{
			
			txt=(TextView)findViewById(R.id.textMontoRetencion);
			porcRet=PreferenciasFactura.getFloat("retencion", 0);
			txt.setText(formateador.format(retencion));
		}
		else
		{	txt=(TextView)findViewById(R.id.textMontoRetencion);
			txt.setText(formateador.format(0));
			retencion=0;
		}
		txt=(TextView)findViewById(R.id.textTotalDescProd);
		txt.setText(formateador.format(descProd));
		
		txt=(TextView)findViewById(R.id.textTotalDescGral);
		txt.setText(formateador.format(descuento));
		
		txt=(TextView)findViewById(R.id.textTotal);
		float total = getTotal();
		
		if(redondearTotales)
			txt.setText(new DecimalFormat("#").format(total));
		else
			txt.setText(formateador.format(total));
		
		// The rounded total is also used for the payment percentage below.
		if(redondearTotales) total = Math.round(total);
		
		total = total-montoPagado;
		
		String txMonto = ((EditText)findViewById(R.id.editMontoPago)).getText().toString();
		if(txMonto.length()==0)
			txMonto = "0";
		float pago=0;
		try {
			pago = formateador.parse(txMonto).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The percentage is taken against the remaining amount. Example: total 200, already paid
		// 50, field 30 gives 30*100/150 = 20.
		int porcPago = (int)((pago*100)/total);
		((SeekBar)findViewById(R.id.seekPago)).setProgress(porcPago);
		((EditText)findViewById(R.id.editMontoPago)).setText(formateador.format(pago));

		// Only the formatted text is compared. The invoice counts as fully paid just when pending
		// reads exactly "0" and paid does not.
		if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString()
				.equals("0") && !((TextView)findViewById(R.id.textMontoPagado)).getText().toString().equals("0")){
			pagadototal.setChecked(true);
		}else{
			pagadototal.setChecked(false);
		}
	}

	
	//REALIZA EL RECALCULO DE LOS TOTALES DE IMPUESTOS Y SUMATORIA DE DESCUENTOS GENERALES Y POR PRODUCTOS CUANDO SE MODIFICA ALGUN ARTICULO
	private void LeerCajonesParaRecalcularTotales(){
		float descuentofactot = 0;
		float descuentoprodtot = 0;
		InicializarImportesImpuestos(); //POR CADA LECTURA DEL LISTVIEW INICIALIZA LOS IMPORTES A 0
		//LEO LA LISTA DE PRODUCTOS PARA RECALCULAR SUS VALORES
		if (productos!=null)
		{
			CajonProducto[] cajones = productos.getListaCajones();
			for (int i=0; i<cajones.length;i++)
			{
				float cantidadcajon =cajones[i].getCantidad();
				float preciocajon =(float) cajones[i].getPrecio();
				float porcdescuentoprodcajon=cajones[i].getDescuento();
				// The product discount is rounded per unit before it is multiplied by quantity,
				// and the general discount is then taken on the already discounted price.
				float descuentoprodUnitario = df.redondeo(preciocajon*porcdescuentoprodcajon/100);
				descuentoprodtot=descuentoprodtot+(cantidadcajon*descuentoprodUnitario);
				
				TextView edDesc= (TextView)findViewById(R.id.editDescuento);
				if(edDesc.getText().toString().length()==0) edDesc.setText("0");
				float descuentofacUnitario;
				// Mode 0 rounds each amount per unit and then multiplies by quantity. The other
				// mode rounds once on the line total, so the two modes can differ by rounding.
				if (TipoDeCalculo0==true)
				{
					descuentofacUnitario = df.redondeo((preciocajon-descuentoprodUnitario)*(Float.valueOf(edDesc.getText().toString())/(float)100));
					descuentofactot=descuentofactot+(cantidadcajon*descuentofacUnitario);
				}
				else{
					// In this mode descuentofacUnitario holds the discount for the whole line, not
					// for one unit, and the line totals below subtract it whole.
					descuentofacUnitario = df.redondeo((preciocajon-descuentoprodUnitario)*cantidadcajon*(Float.valueOf(edDesc.getText().toString())/(float)100));
					descuentofactot=descuentofactot+df.redondeo((preciocajon-descuentoprodUnitario)*cantidadcajon*(Float.valueOf(edDesc.getText().toString())/(float)100));
				}
				
				float ivaprod = 0;
				CheckBox cbRet=(CheckBox)findViewById(R.id.checkBoxRetencion);
				// This local copy hides the field of the same name.
				CheckBox cbRetencionEspecial=(CheckBox)findViewById(R.id.checkBoxRetencionEspecial);
				if (TipoDeCalculo0==true)
				{
					// The sum builds up whenever the line has IVA or recargo, even with the
					// retention box off. actualizarTotales then zeroes it when the box
					// is unchecked.
					if((float)cajones[i].getIva()>0 || cajones[i].getPorcRecargoEquivalencia()>0 || cbRet.isChecked())
					{
						// With special retention the base for retention includes the line's IVA.
						if(cbRetencionEspecial.isChecked()){
							ivaprod = (float)(cantidadcajon*(df.redondeo((preciocajon-descuentoprodUnitario-descuentofacUnitario)*((float)cajones[i].getIva()/(float)100))));
							retencion+= df.redondeo((preciocajon-descuentoprodUnitario-descuentofacUnitario+ivaprod)*(porcRet/(float)100))*cantidadcajon;
						}else{
							retencion+= df.redondeo(((preciocajon-descuentoprodUnitario-descuentofacUnitario)*(porcRet/(float)100)))*cantidadcajon;
						}
						
					}
				}
				else
				{
					if((float)cajones[i].getIva()>0 || cajones[i].getPorcRecargoEquivalencia()>0 || cbRet.isChecked())
					{
						if(cbRetencionEspecial.isChecked()){
							ivaprod = (float)(df.redondeo(((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario)*((float)cajones[i].getIva()/(float)100)));
							retencion+= df.redondeo(((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario+ivaprod)*(porcRet/(float)100));
						}else{
							retencion+= df.redondeo(((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario)*(porcRet/(float)100));
						}
					}
				}
					
				
				//CALCULO EL IMPORTE DE IVA POR CADA PRODUCTO
				
				CalcularImportesIvasYBasesImponibles(cantidadcajon, preciocajon, descuentoprodUnitario, descuentofacUnitario, (float)cajones[i].getIva(), cajones[i].getImporteIvaAlbaran());
				
				//RECALCULO LOS RECARGO DE EQUIVALENCIA EN CASO DE QUE LOS CAMPOS DE IMPUESTOS CAMBIEN.
				CalcularRecargosdeEquivalencia(cantidadcajon, preciocajon, descuentoprodUnitario, descuentofacUnitario, cajones[i].getPorcRecargoEquivalencia(), cajones[i].getImporteRecargoAlbaran());
			
			}
		}
		
	    //actualizo las variables de descuentos
		descProd = descuentoprodtot;
		descuento = descuentofactot;
	}

	
	public void actualizarTotalesPagos(){
		AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
		if(adap != null && adap.getCount()>0){
			CajonPagoParcial[] listaCajones = adap.getListaCajones();
			float totalPagado=0;
			float total = getTotal();
			if(redondearTotales) total=Math.round(total);
			for(int i=0;i<listaCajones.length;i++){
				
				// Only installments marked paid count toward the paid amount.
				if(listaCajones[i].isPagada())
					totalPagado += listaCajones[i].getImporte();
			}
			if(((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked()){
				String txMonto = ((EditText)findViewById(R.id.editMontoPago)).getText().toString();
				if(txMonto.length()==0)
					txMonto = "0";
				float pago=0;
				try {
					pago = formateador.parse(txMonto).floatValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The amount typed but not yet added is counted as paid and clamped to the
				// remaining amount. Example: total 100, 80 paid, field 50 counts as 20.
				if(pago>(total-totalPagado)) pago = total-totalPagado;
				if(pago<0) pago = 0;
				
				totalPagado += pago;
			}

			((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total-totalPagado));
			((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(totalPagado));
			
			if((total-totalPagado)>0){
				pagadototal.setChecked(false);
				if(mcbPagada != null){
					mcbPagada.setChecked(false);
				}
			}else{
				pagadototal.setChecked(true);
				if(mcbPagada != null){
					mcbPagada.setChecked(true);
				}
			}
		}else{
			Log.i("pagos","lista pagos vacia");
			
			float total = getTotal();
			// With no installments, a negative total is shown as 0 pending.
			if(total<0)
				total =0;
			((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));
			((TextView)findViewById(R.id.textMontoPagado)).setText("0");
			pagadototal.setChecked(false);
			if(mcbPagada != null){
				mcbPagada.setChecked(false);
			}
		}
	}

	
	private float getTotal(){
		// Total is the taxable base plus the three recargos and three IVA amounts, minus
		// retention.
		return (baseImp+(Recargo_TOT1+Recargo_TOT2+Recargo_TOT3)-retencion+(IVA_TOT1+IVA_TOT2+IVA_TOT3));
	}

	
	private void enviarFactura(){
		AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		constructorDialogo.setTitle( tipoDocumento==0?getString(R.string.txmsg13):getString(R.string.msg_enviar_orden));
		final Cursor curFac = mDbHelper.getmDb().rawQuery("SELECT f.id, f.Pdf, c.Nombre, c.IdCliente FROM Facturas f " +
				"INNER JOIN Clientes c ON f.Cliente = c.IdCliente  WHERE f.id="+
				IDFactura+" AND f.Idusuario="+this.getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0), null);
		if(curFac.moveToFirst()){
			final Cursor curPagos = mDbHelper.getmDb().rawQuery("SELECT monto, pdf, idPago FROM PagosParciales WHERE idFactura="+curFac.getInt(0)+" ORDER BY idPago ASC", null);
			// Row 0 holds the dialog labels and row 1 the file paths. Column 0 is "send all",
			// column 1 is the invoice, and columns from 2 on are the installments in idPago order.
			String[][] listaPdf = new String[2][curPagos.getCount()+2];
			this.getSharedPreferences("PreferenciasUsuarios", 0);
		    new ExternalStorageState(getString(R.string.app_directoryname));
		    String nombreCompleto = curFac.getString(2);
		    // The folder name is at most the first four characters of the client name, with spaces
		    // turned into underscores and accents removed, then the client id. Example: "Abc Def",
		    // id 7 gives "Abc_7".
		    String nombreCli = nombreCompleto.substring(0, Math.min(4, nombreCompleto.length()));
		    nombreCli = Utiles.removerAcentos(nombreCli.replace(' ', '_'));
		    String txFacActual = getString(tipoDocumento==0?R.string.txenviarfactura:R.string.txordenactual);
		    String DirectorioUsuario = Utiles.getRutaArchivosRutaPrin(actividad
					,actividad.getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0),"",mDbHelper).getAbsolutePath();
		    listaPdf[1][0] =  DirectorioUsuario+"/"+nombreCli+curFac.getInt(3);
		    listaPdf[0][0] = getString(R.string.txenviartodas);
		    listaPdf[0][1] = txFacActual;
		    listaPdf[1][1] = curFac.getString(1);
		    int i=2;
			final String divisa=Utiles.getDivisa(this);
		    if(curPagos.moveToFirst()){
		    	do{
		    		// Installments are numbered from 1, because column i holds installment i-1.
		    		listaPdf[0][i] = txFacActual+(i-1)+ ": " +divisa+" "+formateador.format(curPagos.getFloat(0));
					listaPdf[1][i] = curPagos.getString(1);
					i++;
		    	}while(curPagos.moveToNext());
		    }
			final String[] rutas = listaPdf[1];
			constructorDialogo.setItems(listaPdf[0],new DialogInterface.OnClickListener() {						
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// Only the invoice row is updated in the database here, while every
					// installment in the list is marked as sent.
					if(which==0){ // enviar todos
						enviarTodosPdf(rutas);
						mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id="+curFac.getInt(0));
						mcbEnviada.setChecked(true);
						AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
						if(adap != null){
							adap.setTodosEnviados(true);
						}
					}else{
						if(which==1){	 // enviar solo la factura actual
							mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id="+curFac.getInt(0));
							mcbEnviada.setChecked(true);
						}else{
							// Columns from 2 on map to cursor row and adapter position which-2.
							// The cursor stays open so the listener can read the installment id.
							int pos = (which-2);
							if(curPagos.moveToPosition(pos)){
								mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET Enviada=1 WHERE idPago = "+(curPagos.getInt(2)+""));
							}else{
								// If the cursor has no such row, the installment is matched by its
								// pdf path instead.
								mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET Enviada=1 WHERE pdf like ?", new Object[]{rutas[which]});
							}
							AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
							if(adap != null){
								adap.getItem(pos).setEnviada(true);
								adap.notifyDataSetChanged();
							}
						}
						
						// Any single document goes through the format chooser, but "send all" does
						// not.
						elegirFormatoEnvio(rutas[which]);
					}
				}
			});
			AlertDialog opciones = constructorDialogo.create();
			opciones.show();
		}else{
			// If no invoice matches this id for the current user, the screen closes.
			finish();
		}
	}

	
	private int getCantPaginas(){
		int cant = ((ListView)findViewById(R.id.listaProductos)).getAdapter().getCount();
		int ARTICULOS_POR_PAGINA = 16;
		// getCantPaginas also refreshes the OchoLineas field as a side effect.
		OchoLineas = ConfiguracionFactura.OchoLineas(actividad);
		if(OchoLineas)
			ARTICULOS_POR_PAGINA = 8;
		// Integer division plus one. Example: 20 items at 16 per page give 2 pages, and 3 in
		// eight-line mode. The annex adds one more.
		int cantPag = (cant/ARTICULOS_POR_PAGINA)+1;
		if(ConfiguracionFactura.MostrarAnexo(this, archivoPreferencias))
			cantPag ++;
		return cantPag;
	}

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
				files.length > 1 ? getString(R.string.descargando_imagenes)
						: getString(R.string.descargando_imagen));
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
			ficheroZipeado = rutas[0] + "/Factura " + nroFactura + ".zip";
		else
			ficheroZipeado = rutas[0] + "/Factura " + nroPresupuesto + ".zip";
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
					// each line's quantity, unless it imported lines without varying stock; a
					// modified one applies the deltas kept in modificaciones instead.
					if (!modificar) {
						if (productos != null && !NoVariarInventarioImport) {
							CajonProducto[] cajones = productos.getListaCajones();
							float cant;
							if (abrirBaseDatos()) {
								for (int i = 0; i < cajones.length; i++) {
									cant = cajones[i].getCantidad();
									// Type 1 documents move stock the opposite way, so their
									// quantities are negated; a line of 3 units adds 3 to
									// Inventario, or subtracts 3 when tipoDocumento is 1 and its
									// products were received, and nothing when they were not.
									if(tipoDocumento == 1) cant = ((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked() ? cant * -1 : 0;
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

	/**
	 * Muestra un cuadro de diálogo para salir del proceso; si la fecha de
	 * emisión hace que la factura pase al histórico, pide una segunda confirmación
	 */
	private void preguntasalirproceso(String msg) {
		AlertDialog.Builder preguntasalir = new AlertDialog.Builder(this);
		preguntasalir.setMessage(msg);
		preguntasalir.setPositiveButton(getString(R.string.si),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DatePicker pickEm = ((DatePicker) findViewById(R.id.fechaEmision));
				// DatePicker months are 0-based, hence the +1; day and month are not zero-padded,
				// giving the d/M/yyyy form passed to isGoingToHistory.
				String fechaEm = pickEm.getDayOfMonth()+"/"+
						(pickEm.getMonth()+1)+"/"+
						pickEm.getYear();
				// The second confirmation appears only when the date sends the invoice to the
				// history; answering no there leaves the activity open.
				if(mDbHelper.isGoingToHistory(fechaEm, GestionUsuarios.getIdUsuario(RectificacionFactura.this))){
					AlertDialog.Builder dial = new AlertDialog.Builder(RectificacionFactura.this);
					dial.setMessage(getString(R.string.se_va_a_historico));
					dial.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							salirProceso();
						}
					});
					dial.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dial.create().show(); 
				}else{
					salirProceso();
				}
			}
		});
		preguntasalir.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		preguntasalir.create().show();
	}

	/**
	 * The invoice is marked as sent (1) only when every partial payment has a non-zero enviada; a
	 * single 0 makes it 0. With no partial payments, or no invoice for this id and user, neither
	 * the database nor the checkbox changes.
	 */
	private void actualizarEnviada(){
		Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id FROM Facturas WHERE id="+IDFactura
				+" AND Idusuario="+getSharedPreferences("PreferenciasUsuarios", Activity.MODE_PRIVATE).getInt("idUsuario", 0), null);
		if(cFac.moveToFirst()){
			int idFac = cFac.getInt(0);
			Cursor cPagos = mDbHelper.getmDb().rawQuery("SELECT enviada FROM PagosParciales WHERE idFactura = "
					+idFac, null);
			if(cPagos.moveToFirst()){
				int env;
				boolean enviada = true;
				do {
					if(cPagos.getInt(0) == 0){
						enviada = false;
					}
				} while (cPagos.moveToNext());
				if(enviada){
					env = 1;
					mcbEnviada.setChecked(true);
				}else{
					env = 0;
					mcbEnviada.setChecked(false);
				}
				mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado="+env+" WHERE id = "+idFac);
			}
			cPagos.close();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any failure while closing the database is ignored so destruction finishes.
		try{
			if(mDbHelper != null){
				mDbHelper.close();
			}
		}catch(Exception ex){}
	}

	private void actualizarPagosMaximo(){
		// Totals are refreshed before comparing with montoPagado, and again at the end so the view
		// reflects any removed payments.
		actualizarTotalesPagos();
		AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
		if( (adap != null) && (getTotal() < montoPagado) ){
			CajonPagoParcial[] pagos = adap.getListaCajones();
			// Elimina pagos desde el último hasta que lo pagado no supere el total
			for(int pos = pagos.length-1; (getTotal() < montoPagado) && (pos >= 0); pos--){
				// A payment id of 0 takes the unsaved-removal path; any other id goes through
				// removal of a stored payment.
				if(pagos[pos].getIdPago() == 0){
					eliminarPagoParcialNoGuardado(pos);
				}else{
					eliminarPagoParcialGuardado(pos);
				}
			}
			Toast.makeText(this, getString(R.string.pagos_eliminados), Toast.LENGTH_SHORT).show();
		}
		actualizarTotalesPagos();
	}

	private void configurarBusquedaCliente(){
		final ImageView icBuscar = (ImageView) findViewById(R.id.botonBuscarCliente);
		final Spinner spCli = (Spinner)findViewById(R.id.spinnerCliente);
		final AutoCompleteTextView editBusqueda = (AutoCompleteTextView)findViewById(R.id.editBusqueda);
		SimpleCursorAdapter sca = ((SimpleCursorAdapter)spCli.getAdapter());
		Cursor c = sca.getCursor();
		final ArrayList<Cliente> clientes = Cliente.cursorToArray(c);
		ArrayAdapter<Cliente> adap = new ArrayAdapter<Cliente>(this, 
				android.R.layout.simple_dropdown_item_1line, clientes);
		adap.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		editBusqueda.setAdapter(adap);
		editBusqueda.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				Cliente item = (Cliente)adapter.getItemAtPosition(pos);
				// Selecting by index assumes the list built from the cursor keeps the spinner's
				// order; if the item is not found, the selection stays as it was, but the views
				// still switch back.
				int indexOf = clientes.indexOf(item);
				if(indexOf != -1){
					spCli.setSelection(indexOf);
				}

				//Cambiamos la visibilidad de las dos vistas
				spCli.setVisibility(Spinner.VISIBLE);
				editBusqueda.setVisibility(AutoCompleteTextView.GONE);
				icBuscar.setImageResource(R.drawable.ic_busq);
				editBusqueda.setText("");
			}
		});
		icBuscar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The client search only toggles while the spinner is enabled; the product search
				// has no such check.
				if(spCli.isEnabled()){
					if(spCli.getVisibility() == Spinner.VISIBLE){
						spCli.setVisibility(Spinner.GONE);
						editBusqueda.setVisibility(AutoCompleteTextView.VISIBLE);
						editBusqueda.requestFocus();
						icBuscar.setImageResource(R.drawable.ic_menu_cerrar);
					}else{
						spCli.setVisibility(Spinner.VISIBLE);
						editBusqueda.setVisibility(AutoCompleteTextView.GONE);
						icBuscar.setImageResource(R.drawable.ic_busq);
					}
				}
			}
		});
	}

	private void configurarBusquedaProducto(){
		final ImageView icBuscarpro = (ImageView) findViewById(R.id.botonBuscarProducto);
		final Spinner spPro = (Spinner)findViewById(R.id.spinnerProducto);
		final AutoCompleteTextView editBusquedaPro = (AutoCompleteTextView)findViewById(R.id.editBusquedaPro);
		SimpleCursorAdapter sca = ((SimpleCursorAdapter)spPro.getAdapter());
		Cursor c = sca.getCursor();
		final ArrayList<Producto> productos = Producto.cursorToArray(c);
		AdapBusquedaProducto adap = new AdapBusquedaProducto(this, android.R.layout.simple_spinner_item, productos);
		editBusquedaPro.setAdapter(adap);
		editBusquedaPro.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				Producto item = (Producto)adapter.getItemAtPosition(pos);
				int indexOf = productos.indexOf(item);
				if(indexOf != -1){
					spPro.setSelection(indexOf);
				}

				//Cambiamos la visibilidad de las dos vistas
				spPro.setVisibility(Spinner.VISIBLE);
				editBusquedaPro.setVisibility(AutoCompleteTextView.GONE);
				icBuscarpro.setImageResource(R.drawable.ic_busq);
				editBusquedaPro.setText("");
			}
		});
		icBuscarpro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(spPro.getVisibility() == Spinner.VISIBLE){
					spPro.setVisibility(Spinner.GONE);
					editBusquedaPro.setVisibility(AutoCompleteTextView.VISIBLE);
					icBuscarpro.setImageResource(R.drawable.ic_menu_cerrar);
				}else{
					spPro.setVisibility(Spinner.VISIBLE);
					editBusquedaPro.setVisibility(AutoCompleteTextView.GONE);
					icBuscarpro.setImageResource(R.drawable.ic_busq);
				}
			}
		});
	}

	/**
	 * El tipo de IVA (0, 1 o 2) se corresponde con el porcentaje de IVA
	 * guardado en las preferencias
	 * 
	 * @param tipoiva
	 */
	private float DameElPorcentajeDeIVA(int tipoiva){
		SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", Activity.MODE_PRIVATE);
		float porcentaje = 0;

		switch (tipoiva) {
		case 0:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva", 0)));
			break;

		case 1:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva2", 0)));
			break;

		case 2:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva3", 0)));
			break;	

		default:
			break;
		}

		return porcentaje;
	}

	/**
	 * Dependiendo del tipo (0, 1 o 2) devuelve el porcentaje de recargo de
	 * equivalencia guardado en las preferencias
	 * 
	 * @param tipoRecargo
	 * @return porcentaje de recargo dependiendo del tipo
	 */
	private float DameElPorcentajeDeRecargoDeEquivalencia(int tipoRecargo){
		SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", Activity.MODE_PRIVATE);
		float porcentaje = 0;

		switch (tipoRecargo) {
		case 0:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
			break;

		case 1:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
			break;

		case 2:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));
			break;	

		default:
			break;
		}

		return porcentaje;
	}

	/**
	 * Muestra el menú desplegable con las opciones.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menup) {
		// These ids, Menu.FIRST to Menu.FIRST + 4, must match the cases in onOptionsItemSelected.
		menup.add(0, Menu.FIRST, 0, getString(R.string.datosusuario)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 1, 0, getString(R.string.datosfac)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 2, 0, getString(R.string.clientes)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 3, 0, getString(R.string.productos)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 4, 0, getString(R.string.categprod)).setIcon(R.drawable.edit2);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mostrado = true;
		switch (item.getItemId()) {

		case Menu.FIRST:
			intent1 = new Intent(this, GestionUsuarios.class);
			// Only the user screen is started for a result, with request code 0.
			startActivityForResult(intent1, 0);
			break;

		case Menu.FIRST + 1:
			intent1 = new Intent(this, ConfiguracionFactura.class);
			startActivity(intent1);
			break;		

		case Menu.FIRST + 2:
			intent1 = new Intent(this, ListaPersonas.class);
			intent1.putExtra("Tipo", 0);
			startActivity(intent1);
			break;

		case Menu.FIRST + 3:
			intent1 = new Intent(this, Productos.class);
			startActivity(intent1);
			break;

		case Menu.FIRST + 4:
			intent1 = new Intent(this, CategoriasProductos.class);
			startActivity(intent1);
			break;

		default:
			// Ids not added here are passed to the superclass.
			mostrado = super.onOptionsItemSelected(item);
			break;
		}

		return mostrado;
	}
}
