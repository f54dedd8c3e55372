package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.IntentIntegrator;
import com.welrorix.facturacion.utiles.NumberTextWatcher;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Screen for creating or editing a document: an invoice when the "TipoDocumento" extra is 0, a
 * purchase order for any other value. onCreate wires every widget and then takes the "new" path
 * when the extras carry neither nroFactura nor nroPresupuesto, or the "modify" path otherwise.
 */
public class RectificacionFactura extends Activity {
	private Intent intent1;
	Activity actividad;
	public DbAdapter mDbHelper;
	private String archivoPreferencias;
	private DecimalFormatter df;

	private AdaptadorCajon productos=null;

	private DecimalFormat formateador;
	private DecimalFormat formateadorPrecio;
	private DecimalFormat formatConDec;

	private Bundle param;

	private Dialog dialog;
	private ToggleButton pagadototal;
	private Spinner spinnerDIAS;

	private boolean mostrarRegimenEspecial1;
	private float porcRet;
	private CheckBox cbRetencionEspecial;
	private CheckBox cbEquiv;
	private CheckBox cbIva;
	private CheckBox mcbEnviada;
	private int tipoDocumento;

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

		View btBuscar=(View)findViewById(R.id.botonBuscarCliente);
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
				// eliminarProducto reads the long-pressed position from auxNum.
				auxNum=position;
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

	DatePicker.OnDateChangedListener listDate;
	private int auxNum;
	/**
	 * 0 means no number has been assigned yet.
	 */
	private int nroFactura=0;
	private int nroPresupuesto=0;
	private int IDFactura=0;
	private boolean numeracionseparada;

	/**
	 * Amount already paid through partial payments. montoPagosSinPagar is the part of it that is
	 * still unpaid.
	 */
	private float montoPagado=0;
	private float montoPagosSinPagar=0;
	private boolean ComprobacionInicialEnAlta;
	private String textoAyuda="";
	private CheckBox mcbPagada=null;
	private boolean enviar=false;
	private boolean modificar=false;
	private boolean borrandoPago=false;
	private boolean editandoMontoPago=false;
	boolean TipoDeCalculo0;
	/**
	 * While true, the document type listener keeps the numbers it already holds.
	 */
	private boolean cargando =false;
	private boolean editandoDescuentos=false;
	private boolean redondearTotales;
	ImageView calculadora;


}
