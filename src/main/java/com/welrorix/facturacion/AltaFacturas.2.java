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

public class AltaFacturas extends Activity
{
	private Intent intent1;
	private int nroFactura = 0;
	private int nroPresupuesto = 0;
	private int IDFactura = 0;
	private Bundle param;
	private AdaptadorCajon productos = null;
	private float montoPagado = 0;
	private float montoPagosSinPagar = 0;
	private DecimalFormat formateador;
	private DecimalFormat formateadorPrecio;
	private DecimalFormat formatConDec;
	private Spinner spinnerDIAS;
	private DecimalFormatter df;
	private String textoAyuda = "";
	private ToggleButton pagadototal;
	private CheckBox mcbPagada = null;
	private CheckBox mcbEnviada;
	private boolean enviar = false;
	private boolean modificar = false;
	private boolean borrandoPago = false;
	private boolean editandoMontoPago = false;
	private boolean cargando = false;
	private boolean editandoDescuentos = false;
	private int tipoDocumento;
	private String archivoPreferencias;
	private CheckBox cbEquiv;
	private Dialog dialog;
	DatePicker.OnDateChangedListener listDate;
	private boolean redondearTotales;
	private int auxNum;
	private CheckBox cbRetencionEspecial;
	private CheckBox cbIva;
	private boolean mostrarRegimenEspecial1;
	private boolean numeracionseparada;
	private boolean ComprobacionInicialEnAlta;
	private float porcRet;
	boolean TipoDeCalculo0;
	Activity actividad;
	public DbAdapter mDbHelper;
	ImageView calculadora;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.altafacturas);
		df = new DecimalFormatter(this);
		setTitle(getString(R.string.txcfnuevafactura));

		formateador = ConfiguracionFactura.getDecimalFormatter(this);
		formateadorPrecio = ConfiguracionFactura.getDecimalFormatterPrecio(this);
		formatConDec = ConfiguracionFactura.getDecimalFormatEditText(this);

		// recuperar base de datos
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		actividad = this;
		redondearTotales = ConfiguracionFactura.redondearTotales(actividad);

		param = this.getIntent().getExtras();
		tipoDocumento = param.getInt("TipoDocumento");
		// tipoDocumento 0 reads invoice preferences; any other value reads purchase-order
		// preferences. Most later keys come from this file.
		archivoPreferencias = tipoDocumento == 0 ? "PreferenciasFactura" : "PreferenciasOrdenCompra";

		Anuncios.cargarAnuncios(this);

		if (param != null) {
			IDFactura = param.getInt("IDFactura", 0);
		}

		SharedPreferences preferenciasreten;
		// Retention settings are always read from the invoice preferences, whatever tipoDocumento
		// is.
		preferenciasreten = getSharedPreferences("PreferenciasFactura", 0);
		mostrarRegimenEspecial1 = preferenciasreten.getBoolean("mostrarregimenespecial1", false);
		porcRet = preferenciasreten.getFloat("retencion", 0);

		cargarClientes();
		cargarCategs();
		cargarProductos();
		cargardiasven();
		cargarVendedores();
		configurarBusquedaCliente();
		configurarBusquedaProducto();

		cargarTextosPers();

		if (tipoDocumento == 1) {
			cargarInterfazOrdenCompra();
		}

		ListaExpandible listaProd;
		listaProd = (ListaExpandible) findViewById(
				R.id.listaProductos);
		listaProd.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int pos, long id)
			{
				dialogoElimProducto(id);
			}
		});

		final View btBuscar = findViewById(R.id.botonBuscarCliente);
		// Focus goes to the search button so that no text field starts focused.
		btBuscar.setFocusableInTouchMode(true);
		btBuscar.requestFocus();

		Spinner spinner = (Spinner) findViewById(R.id.spVendedor);
		EditText txtDesc = (EditText) findViewById(R.id.editDescuento);
		// Defaults: discount 0 and quantity 1.
		txtDesc.setText("0");
		EditText edit;
		edit = (EditText) findViewById(R.id.editCantidad);
		edit.setText("1");

		ListaExpandible lista = (ListaExpandible) findViewById(
				R.id.listaProductos);
		lista.setAdapter(productos);

		SharedPreferences preferencias = this.getSharedPreferences(
				"PreferenciasUsuarios", 0);

		TextView txt;
		txt = (TextView) findViewById(R.id.textDivisas1);
		// Currency defaults to "EUR", followed by a space before the amount.
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas2);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas3);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas4);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas5);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas6);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas7);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas8);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas9);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas10);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas11);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas12);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas13);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas14);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas15);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisas16);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.textDivisaPago);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");
		txt = (TextView) findViewById(R.id.txDivisaPrecio);
		txt.setText(preferencias.getString("divisa", "EUR") + " ");

		preferencias = this.getSharedPreferences(archivoPreferencias, 0);

		txt = (TextView) findViewById(R.id.textPorcentajeIva);
		txt.setText(ConfiguracionFactura.getImpuesto(this) + ": ");
		txt = (TextView) findViewById(R.id.textPorcentajeIva2);
		txt.setText(ConfiguracionFactura.getImpuesto(this) + ": ");
		txt = (TextView) findViewById(R.id.textPorcentajeIva3);
		txt.setText(ConfiguracionFactura.getImpuesto(this) + ": ");

		cbEquiv = (CheckBox) findViewById(R.id.checkBoxEquiv);
		pagadototal = (ToggleButton) findViewById(R.id.imagenPago);

		// The document number can be typed by hand only when controlarNumeracion is set.
		if (preferencias.getBoolean("controlarNumeracion", false)) {
			((EditText) findViewById(R.id.editNumero)).setEnabled(true);
		}

		Spinner spinnerTipo = (Spinner) findViewById(R.id.spTipoAnadido);

		spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int pos, long id)
			{
				// Positions 0, 1 and 2 select fixed products, editable products and multi-product
				// entry.
				switch (pos) {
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
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// desactivar los descuentos si no los usa
		if (!preferencias.getBoolean("descuentoProducto", true)) {
			((TextView) findViewById(R.id.textViewDescuento)).setVisibility(View.GONE);
			findViewById(R.id.layoutDescuento).setVisibility(View.GONE);
			findViewById(R.id.layoutDescuento2).setVisibility(View.GONE);
		}

		ImageView btnNuevoCli = (ImageView) findViewById(R.id.botonclientenuevo);
		btnNuevoCli.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new client can be created only while the client spinner is enabled. The result
				// returns with request code 2.
				if (findViewById(R.id.spinnerCliente).isEnabled()) {
					intent1 = new Intent(AltaFacturas.this,
							FormularioClienteProv.class);
					intent1.putExtra("Tipo", 0);
					intent1.putExtra("TipoPersona", tipoDocumento);
					startActivityForResult(intent1, 2);
				}
			}
		});


		Spinner spinnerCliente = (Spinner) findViewById(R.id.spinnerCliente);

		spinnerCliente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int pos, long id)
			{
				ActivarImpuestosPorDefectoCliente();
				// The first selection callback only sets the flag. ComprobarRetencionEspecial runs
				// from the second selection onwards. For a new document it is already called once
				// at 594.
				if (!ComprobacionInicialEnAlta) {
					ComprobacionInicialEnAlta = true;
				} else {
					ComprobarRetencionEspecial();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		LinearLayout layout;
		layout = (LinearLayout) findViewById(R.id.estadofactura);
		layout.setVisibility(View.VISIBLE);
		layout = (LinearLayout) findViewById(R.id.controlfactura);
		layout.setVisibility(View.VISIBLE);
		mcbEnviada = (CheckBox) findViewById(R.id.cb_enviada);
		mcbPagada = (CheckBox) findViewById(R.id.cb_pagada);
		mcbEnviada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				if (valorarsihaycliente()) {
					if (isChecked) {
						// Each toggle is written immediately, keyed by IDFactura as a string.
						mDbHelper.actualizaEnviada(IDFactura + "", "1");
					} else {
						mDbHelper.actualizaEnviada(IDFactura + "", "0");
					}
				}
			}
		});
		// The click listener writes the paid state to the database. The checked-change listener
		// below only refreshes the amount labels. setChecked from code fires only the latter.
		mcbPagada.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mcbPagada.isChecked()) {
					mDbHelper.actualizaPagada(IDFactura + "", "1",
											  String.valueOf(getSharedPreferences(
													  "PreferenciasUsuarios",
													  0).getInt("idUsuario", 1)));
					((ToggleButton) findViewById(R.id.togglePagadoParcial)).setEnabled(
							false);
					pagadototal.setChecked(true);
				} else {
					mDbHelper.actualizaPagada(IDFactura + "", "0",
											  String.valueOf(getSharedPreferences(
													  "PreferenciasUsuarios",
													  0).getInt("idUsuario", 1)));
					((ToggleButton) findViewById(R.id.togglePagadoParcial)).setEnabled(
							true);
					pagadototal.setChecked(false);
				}
			}
		});
		mcbPagada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				// Labels change only while the checkbox is enabled. It is disabled while partial
				// payments are being entered.
				if (mcbPagada.isEnabled()) {
					if (isChecked) {
						((TextView) findViewById(R.id.textMontoPorPagar)).setText(
								"0");
						((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(
								getTotal()));
					} else {
						((TextView) findViewById(R.id.textMontoPagado)).setText(
								"0");
						((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(
								getTotal()));
					}
				}
			}
		});
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroupDocumento);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				int usuario = getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0);
				if (((RadioButton) findViewById(R.id.radioPresupuesto)).isChecked()) {
					desactivarPagos();
					findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
					// cargando keeps stored numbers from being replaced while the form is filled
					// from a saved document. A new quote takes numPreInicial, falling back to
					// numFacInicial and then 1.
					if (nroPresupuesto == 0 && !cargando) {
						final SharedPreferences pref =
								getSharedPreferences(archivoPreferencias, 0);
						nroPresupuesto = pref.getInt("numPreInicial", pref.getInt("numFacInicial", 1));
					}
					setNumeroInterfaz(nroPresupuesto);
				} else {
					if (((RadioButton) findViewById(
							R.id.radioFactura)).isChecked()) {
						findViewById(R.id.btImportarAlbaran).setVisibility(View.VISIBLE);
						final SharedPreferences pref =
								getSharedPreferences(archivoPreferencias, 0);
						numeracionseparada =
								(getSharedPreferences(archivoPreferencias, 0).getBoolean("numSeparada", false));
						// With separate numbering, or no quote number yet, the invoice takes its
						// starting number: numFacInicial for tipoDocumento 0, the user's
						// purchase-order start otherwise. If not, it reuses the quote number.
						if (numeracionseparada || nroPresupuesto == 0) {
							if (tipoDocumento == 0) {
								nroFactura =
										pref.getInt("numFacInicial", 1);
							} else {
								nroFactura = ConfiguracionFactura.getNumOrdenCompraInicial(actividad, usuario);
							}
						} else {
							nroFactura = nroPresupuesto;
						}
						activarPagos();
					} else {
						desactivarPagos();
						findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
						if (!cargando) {
							nroFactura = 0;
							// For the remaining document type, a stored document of tipo 4 keeps
							// its own number. Otherwise the number comes from
							// getNumAlbaranInicial.
							if (IDFactura > 0) {
								Factura fac = mDbHelper.getFactura(IDFactura);
								if (fac.getTipo() == 4) {
									nroFactura = fac.getNumero();
								}
							}
							if (nroFactura == 0) {
								nroFactura = ConfiguracionFactura.getNumAlbaranInicial(actividad, usuario);
							}
						}
					}
					setNumeroInterfaz(nroFactura);
				}
			}
		});

		// Modifica el valor de la variable 'mcbPagada' (pagada de la factura)
		// al clicar sobre la imagen de este control.
		pagadototal.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// The fully-paid toggle acts only while mcbPagada is enabled. It writes to the
				// database only when modificar is set; otherwise the state lives in the checkbox
				// until the document is stored.
				if (mcbPagada.isEnabled()) {
					if (mcbPagada.isChecked() == false) {
						if (modificar == true) {
							mDbHelper.actualizaPagada(IDFactura + "", "1",
													  String.valueOf(getSharedPreferences(
															  "PreferenciasUsuarios",
															  0).getInt("idUsuario", 1)));
						}
						Toast.makeText(AltaFacturas.this,
									   getString(R.string.marcado_pagado), 0)
								.show();
						mcbPagada.setChecked(true);
						pagadototal.setChecked(true);
						((ToggleButton) findViewById(
								R.id.togglePagadoParcial)).setEnabled(false);
						((Button) findViewById(R.id.botonAnadirPago)).setEnabled(false);
					} else {
						pagadototal.setChecked(false);
						if (modificar == true) {
							mDbHelper.actualizaPagada(IDFactura + "", "0",
													  String.valueOf(getSharedPreferences(
															  "PreferenciasUsuarios",
															  0).getInt("idUsuario", 1)));
						}
						Toast.makeText(AltaFacturas.this,
									   getString(R.string.marcado_no_pagado),
									   0)
								.show();
						mcbPagada.setChecked(false);
						((ToggleButton) findViewById(
								R.id.togglePagadoParcial)).setEnabled(true);
						((Button) findViewById(R.id.botonAnadirPago)).setEnabled(true);
					}
					if (modificar == true) {
					}
				} else {
					Toast.makeText(AltaFacturas.this,
								   getString(R.string.marcar_pagado_no_permitido),
								   1).show();
				}
			}
		});


		ImageView imagen = (ImageView) findViewById(R.id.imagenVerFactura);
		imagen.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (valorarsihaycliente()) {

					AdaptadorCajon adap = (AdaptadorCajon) ((ListaExpandible) findViewById(R.id.listaProductos)).getAdapter();
					if (adap != null) {
						CajonProducto[] cajn;
						cajn = adap.getListaCajones();
						if (cajn != null) {
							if (cajn.length == 0) {
								Toast.makeText(getApplicationContext(),
											   getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
							} else if (cajn[0].getCodigo() == 0 && cajn[0].getNumAux() == 0) {
								Toast.makeText(getApplicationContext(),
											   getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
							} else {
								// Outer step: an existing document is saved by modificarFactura, a
								// new one goes through generarPdf. The inner step then stores a
								// new document first, clears the adapter and reloads the form.
								// From then on modificar is true, so later actions update rather
								// than insert.
								Runnable run = new Runnable()
								{
									public void run()
									{
										Runnable run = new Runnable()
										{
											public void run()
											{

												ListaExpandible l = (ListaExpandible) findViewById
														(R.id.listaProductos);
												productos = null;
												l.setAdapter(null);
												((ListaExpandible) findViewById(R.id.listaProductos)).setAdapter(null);
												cargarFormulario();
												modificar = true;
											}
										};
										if (!modificar) {
											almacenarFactura(run);
										} else {
											run.run();
										}
									}
								};
								if (modificar) {
									modificarFactura(run);
								} else {
									generarPdf(run);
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
				}
			}
		});


		ImageView imagenGenerar = (ImageView) findViewById(R.id.imagenGenerar);
		imagenGenerar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (valorarsihaycliente()) {
					borrandoPago = true;
					preguntasalir(getString(
							(tipoDocumento == 0 ? R.string.alerta_cerrar_factura : R.string.alerta_cerrar_orden)));
				}
			}
		});

		calculadora = (ImageView) findViewById(R.id.calculadora);
		calculadora.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				Utiles.lanzaCalculadora(actividad);

			}
		});


		SharedPreferences pref;
		ComprobacionInicialEnAlta = false;

		// Both numbers zero in the extras means a new document. Any other value opens an existing
		// one, with modificar set.
		if (param.getInt("nroFactura") == 0 && param.getInt("nroPresupuesto") == 0) {
			textoAyuda = getString(R.string.ayudaAltaFac);
			pref = getSharedPreferences(archivoPreferencias, 0);
			int usuario = getSharedPreferences(
					"PreferenciasUsuarios", 0).getInt("idUsuario", 0);
			if (tipoDocumento == 0) {
				nroFactura = pref.getInt("numFacInicial", 1);
			} else {
				nroFactura = ConfiguracionFactura.getNumOrdenCompraInicial(this, usuario);
			}
			// With controlarNumeracion the shown number is the user's last stored one plus 1.
			// nroFactura still holds the preference value.
			if (pref.getBoolean("controlarNumeracion", false)) {
				setNumeroInterfaz(tipoDocumento == 0 ? mDbHelper.getUltimaFactura(usuario) + 1 : mDbHelper.getUltimaOrden(usuario) + 1);
			} else {
				setNumeroInterfaz(nroFactura);
			}
			nroPresupuesto = 0;
			cargarCliente();
			ComprobarRetencionEspecial();
			if (getSharedPreferences(archivoPreferencias, 0).getInt("tipocalculo", 0) == 0) {
				TipoDeCalculo0 = true;
			} else {
				TipoDeCalculo0 = false;
			}
		} else {
			modificar = true;
			nroFactura = param.getInt("nroFactura");
			nroPresupuesto = param.getInt("nroPresupuesto");
			// controlo que si es distinto no queden los dos huecos
			numeracionseparada = getSharedPreferences(archivoPreferencias, 0).getBoolean("numSeparada", false);
			if (!numeracionseparada) {
				if (nroFactura == 0) {
					nroFactura = nroPresupuesto;
				} else {
					nroPresupuesto = nroFactura;
				}
			} else {
				if (nroPresupuesto == 0) {
					nroPresupuesto = nroFactura;
				}
			}
			if (nroFactura != 0) {
				setNumeroInterfaz(nroFactura);
			} else {
				setNumeroInterfaz(nroPresupuesto);
			}
			textoAyuda = getString(R.string.ayudaFormModFac);
			int TipoCalculoOriginal = 0;
			if (abrirBaseDatos()) {
				// Calculation type and seller are read for this document and the current user. A
				// seller of 0 means none is stored.
				Cursor cur = mDbHelper.getmDb().rawQuery("SELECT tipocalculo,Vendedor FROM Facturas WHERE id=" + IDFactura + " AND Idusuario=" + GestionUsuarios.getIdUsuario(this), null);
				if (cur.moveToFirst()) {
					TipoCalculoOriginal = cur.getInt(0);
					int Vendedor = cur.getInt(1);
					if (Vendedor != 0) {
						elegirVendedor(Vendedor);
					} else {
						elegirVendedor(0);
					}
				}
				cur.close();
			} else {
				elegirVendedor(0);
			}
			// If the calculation type configured now matches the one stored with the document, the
			// form loads straight away. Otherwise the user chooses one, and each button sets
			// TipoDeCalculo0 before cargarFormulario runs.
			if (getSharedPreferences(archivoPreferencias, 0).getInt("tipocalculo", 0) == TipoCalculoOriginal) {
				if (TipoCalculoOriginal == 0) {
					TipoDeCalculo0 = true;
				} else {
					TipoDeCalculo0 = false;
				}
				cargarFormulario();
			} else {
				String textoalert;
				if (getSharedPreferences(archivoPreferencias, 0).getInt("tipocalculo", 0) == 0) {
					textoalert = getString(R.string.txmsg24, getString(R.string.txmsg24A), getString(R.string.txmsg24B));
				} else {
					textoalert = getString(R.string.txmsg24, getString(R.string.txmsg24B), getString(R.string.txmsg24A));
				}
				AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
				constructorDialogo.setTitle(getString(R.string.ChooseCalculation))
						.setMessage(textoalert)
						.setCancelable(true)
						.setPositiveButton(getString(R.string.opcion1), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								TipoDeCalculo0 = true;
								cargarFormulario();
							}
						})
						.setNegativeButton(getString(R.string.opcion2), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								TipoDeCalculo0 = false;
								cargarFormulario();
							}
						});
				final AlertDialog dialogo = constructorDialogo.create();
				dialogo.show();
				final int finalTipoCalculoOriginal = TipoCalculoOriginal;
				// Cancelling the choice keeps the calculation type stored with the document. The
				// listener is attached after show(), and dialog buttons only fire on user input.
				dialogo.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (finalTipoCalculoOriginal == 0) {
							TipoDeCalculo0 = true;
						} else {
							TipoDeCalculo0 = false;
						}
						cargarFormulario();
						dialog.dismiss();
					}
				});
			}
		}

		/*El usuario selecciona enviar un mail a un cliente con la factura*/
		ImageView imagenMail = (ImageView) findViewById(R.id.imagenMail);
		imagenMail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				//  click sobre el icono de enviar mail
				if (valorarsihaycliente()) {
					AdaptadorCajon adap = (AdaptadorCajon) ((ListaExpandible) findViewById(R.id.listaProductos)).getAdapter();
					if (adap != null) {
						CajonProducto[] cajn;
						cajn = adap.getListaCajones();
						// Here a first box with code 0 and numAux of 0 or less counts as no
						// articles.
						if (cajn == null || cajn.length == 0 || (cajn[0].getCodigo() == 0 && cajn[0].getNumAux() <= 0)) {
							Toast.makeText(getApplicationContext(),
										   getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();

						} else {
							// enviar stays true for the whole save, reload and send chain, and is
							// cleared only after enviarFactura.
							enviar = true;
							Runnable run = new Runnable()
							{
								public void run()
								{
									Runnable run = new Runnable()
									{
										public void run()
										{
											if (!modificar) {
												modificar = true;
											}
											((ToggleButton) findViewById(R.id.togglePagadoParcial)).setChecked(false);
											ListaExpandible l = (ListaExpandible) findViewById(R.id.listaProductos);
											productos = null;
											l.setAdapter(null);

											cargarFormulario();
											enviarFactura();
											enviar = false;
										}
									};
									if (!modificar) {
										almacenarFactura(run);
										modificar = true;
									} else {
										run.run();
									}
								}
							};
							if (modificar) {
								modificarFactura(run);
							} else {
								((RadioButton) findViewById(R.id.radioFactura)).isChecked();
								generarPdf(run);
							}
						}
					} else {
						Toast.makeText(getApplicationContext(),
									   getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});


		final LinearLayout expandirFactura = (LinearLayout) findViewById(R.id.textoDatosFactura);
		expandirFactura.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinearLayout layoutDatosFact = (LinearLayout) findViewById(R.id.layoutDatosFactura);
				if (layoutDatosFact.getVisibility() == View.VISIBLE) {
					layoutDatosFact.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imagenExpandirFact)).setImageResource(R.drawable.ic_mas);
				} else {
					layoutDatosFact.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imagenExpandirFact)).setImageResource(R.drawable.ic_exp_derecha);
				}
			}
		});


		final LinearLayout contraerFactura = (LinearLayout) findViewById(R.id.textoContraerFactura);
		contraerFactura.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((LinearLayout) findViewById(R.id.layoutDatosFactura)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.layoutDatosFactura)).requestFocus();
				((ImageView) findViewById(R.id.imagenExpandirFact)).setImageResource(R.drawable.ic_mas);
			}
		});


		final LinearLayout expandirProducto = (LinearLayout) findViewById(R.id.textoAgregarProducto);
		expandirProducto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinearLayout layoutProd = (LinearLayout) findViewById(R.id.layoutAgregarProducto);
				if (layoutProd.getVisibility() == View.VISIBLE) {
					layoutProd.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imagenExpandirProd)).setImageResource(R.drawable.ic_mas);
				} else {
					layoutProd.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imagenExpandirProd)).setImageResource(R.drawable.ic_exp_derecha);
				}
			}
		});


		final LinearLayout contraerProducto = (LinearLayout) findViewById(R.id.textoContraerProducto);
		contraerProducto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((LinearLayout) findViewById(R.id.layoutAgregarProducto)).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.imagenExpandirProd)).setImageResource(R.drawable.ic_mas);
			}
		});


		final LinearLayout expandirPagosParciales = (LinearLayout) findViewById(R.id.layoutTitParciales);
		expandirPagosParciales.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LinearLayout layoutPagosParciales = (LinearLayout) findViewById(R.id.layoutPagosParciales);
				if (layoutPagosParciales.getVisibility() == View.GONE) {
					layoutPagosParciales.setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imageexpandirpagosparciales)).setImageResource(R.drawable.ic_exp_derecha);
				} else {
					layoutPagosParciales.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.imageexpandirpagosparciales)).setImageResource(R.drawable.ic_mas);
				}
			}
		});


		ImageView imagenAyuda = (ImageView) findViewById(R.id.imagenAyuda);
		imagenAyuda.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				DialogoResultado dR = new DialogoResultado(AltaFacturas.this);
				dR.mostrarResultado(textoAyuda);
				dR.show();
			}
		});

		ImageView btn;

		btn = (ImageView) findViewById(R.id.botonNuevoProducto);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				agregarArticulo();
			}
		});

		final EditText edMontoPago = (EditText) findViewById(R.id.editMontoPago);
		edMontoPago.addTextChangedListener(new NumberTextWatcher(edMontoPago, this));
		((ToggleButton) findViewById(R.id.togglePagadoParcial)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Turning partial payment on disables the fully-paid controls. It then clamps the
				// typed amount to the range from 0 to what remains, with the total rounded to
				// whole units if redondearTotales.
				if (((ToggleButton) v).isChecked()) {
					if (mcbPagada != null) {
						mcbPagada.setEnabled(false);
						pagadototal.setEnabled(false);
					}
					float total = getTotal();
					if (redondearTotales) {
						total = Math.round(total);
					}
					total -= montoPagado;
					String txMonto = ((EditText) findViewById(R.id.editMontoPago)).getText().toString();
					if (txMonto.length() == 0) {
						txMonto = "0";
					}
					float pago = 0;
					try {
						pago = formateador.parse(txMonto).floatValue();
					}
					catch (ParseException e) {
						e.printStackTrace();
					}
					if (pago > total) {
						pago = total;
					}
					if (pago < 0) {
						pago = 0;
					}
					int porc = (int) ((pago * 100) / total);
					((SeekBar) findViewById(R.id.seekPago)).setProgress(porc);
					txMonto = formateador.format(pago);
					((EditText) findViewById(R.id.editMontoPago)).setText(txMonto);
					((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado + pago - montoPagosSinPagar));
					((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total - pago + montoPagosSinPagar));
					findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
				} else {
					// The fully-paid controls are re-enabled only if no partial payment has been
					// recorded yet.
					if (montoPagado == 0) {
						if (mcbPagada != null) {
							mcbPagada.setEnabled(true);
							pagadototal.setEnabled(true);
						}
						findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
					}
					float total = getTotal();
					if (redondearTotales) {
						total = Math.round(total);
					}
					total = total - montoPagado + montoPagosSinPagar;
					((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado - montoPagosSinPagar));
					((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));
				}
			}
		});

		final EditText editCant = (EditText) findViewById(R.id.editCantidad);
		editCant.addTextChangedListener(new NumberTextWatcher(editCant, this));

		Button btn1 = (Button) findViewById(R.id.botonArriba);
		btn1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (editCant.getText().toString().length() == 0) {
					editCant.setText("1");
				}
				// An empty field counts as 1, so pressing up gives 2. A trailing ".0" or ",0" is
				// stripped for either decimal separator, so "3,0" shows as "3".
				float cant = 1;
				try {
					cant += formateador.parse(editCant.getText().toString()).floatValue();
				}
				catch (ParseException e1) {
					e1.printStackTrace();
				}
				String cantS = String.valueOf(formateador.format(cant));
				if (cantS.endsWith(".0")) {
					cantS = cantS.substring(0, cantS.indexOf('.'));
				}
				if (cantS.endsWith(",0")) {
					cantS = cantS.substring(0, cantS.indexOf(','));
				}
				editCant.setText(String.valueOf(cantS));
			}
		});


		Button btn2 = (Button) findViewById(R.id.botonAbajo);
		btn2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (editCant.getText().toString().length() == 0) {
					editCant.setText("1");
				}
				float cant = -1;
				try {
					cant += formateador.parse(editCant.getText().toString()).floatValue();
				}
				catch (ParseException e1) {
					e1.printStackTrace();
				}
				String cantS = String.valueOf(formateador.format(cant));
				if (cantS.endsWith(".0")) {
					cantS = cantS.substring(0, cantS.indexOf('.'));
				}
				if (cantS.endsWith(",0")) {
					cantS = cantS.substring(0, cantS.indexOf(','));
				}
				// The down button never sets 0 or less; from 1 the field stays at 1.
				if (cant > 0) {
					editCant.setText(cantS);
				}

			}
		});

		CheckBox cbRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
		cbRet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// Totals are recomputed before the partial-payment totals whenever retention
				// changes.
				if (cbRet.isChecked()) {
					ComprobarRetencionEspecial(); //Compruebo si el cliente es de Retencion Especial
				}
				actualizarTotales(0);
				// ... ACTUALIZO LOS TOTALES DE PAGOS PARCIALES
				actualizarTotalesPagos();
			}
		});
		cbRetencionEspecial = (CheckBox) findViewById(R.id.checkBoxRetencionEspecial);
		cbRetencionEspecial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				// ACTUALIZO LOS TOTALES
				actualizarTotales(0);
				// ... ACTUALIZO LOS TOTALES DE PAGOS PARCIALES
				actualizarTotalesPagos();
			}
		});

		Button btnAgregArt = (Button) findViewById(R.id.botonAnadir);
		btnAgregArt.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				listarProducto();
			}
		});

		listaProd.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										   int pos, long arg3)
			{
				// eliminar
				auxNum = pos;
				AlertDialog.Builder constructorDialogo;

				constructorDialogo = new AlertDialog.Builder(AltaFacturas.this);
				constructorDialogo.setTitle(getString(R.string.txmsg11))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.si),
										   new DialogInterface.OnClickListener()
										   {
											   @Override
											   public void onClick(DialogInterface dialog, int id)
											   {
												   eliminarProducto();
											   }
										   })
						.setNegativeButton(getString(R.string.no),
										   new DialogInterface.OnClickListener()
										   {
											   @Override
											   public void onClick(DialogInterface dialog, int id)
											   {
												   dialog.cancel();
											   }
										   });
				final AlertDialog dialogo = constructorDialogo.create();
				dialogo.show();

				return true;
			}


		});


		EditText editMontoPago = (EditText) findViewById(R.id.editMontoPago);
		editMontoPago.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				// editandoMontoPago stops the text watcher and the seekPago listener from driving
				// each other in a loop. Each one skips its work while the other is writing.
				if (!editandoMontoPago) {
					float monto = getTotal();
					if (redondearTotales) {
						monto = Math.round(monto);
					}
					monto -= montoPagado;
					String valor = s.toString();
					boolean editar = false;
					// Input ending in "." or "," is skipped so a partial decimal such as "12," can
					// still be typed without being reformatted.
					if (valor.length() != 0 && !valor.endsWith(".") && !valor.endsWith(",")) {
						float pago = 0;
						try {
							pago = formateador.parse((valor)).floatValue();
						}
						catch (ParseException e) {
							e.printStackTrace();
						}
						// The payment is clamped to the range from 0 to what remains (total minus
						// montoPagado). Any corrected value is written back with the caret moved
						// to the end.
						if (pago > monto) {
							pago = monto;
							valor = formateador.format(monto);
							editar = true;
						}
						if (pago < 0) {
							pago = 0;
							valor = "0";
							editar = true;
						}

						// The seek bar shows whole percent. For example, 150 remaining and 75
						// typed gives 50; the fraction is truncated by the int cast.
						int porc = (int) ((pago * 100) / monto);
						editandoMontoPago = true;
						((SeekBar) findViewById(R.id.seekPago)).setProgress(porc);
						if (editar) {
							((EditText) findViewById(R.id.editMontoPago)).setText(valor);
							try {
								((EditText) findViewById(R.id.editMontoPago)).setSelection(s.length());
							} catch (IndexOutOfBoundsException e) {
								// Do nothing;
							}
						}
						editandoMontoPago = false;
						((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(monto - pago + montoPagosSinPagar));
						((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado + pago - montoPagosSinPagar));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
			}

		});

		// Gestión de porcentaje de descuento
		EditText descuentotot = (EditText) AltaFacturas.this.findViewById(R.id.editDescuento);

		descuentotot.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				// The watcher unregisters itself while it rewrites the field, so its own setText
				// calls do not re-enter it. It registers again at the end.
				descuentotot.removeTextChangedListener(this);
				if (!editandoDescuentos) {
					String sNum = s.toString();
					int oldSel = descuentotot.getSelectionEnd();
					if (sNum.length() > 0) {
						int origLength = sNum.length();
						// A caret at the end stays at the end. Otherwise it shifts by the change
						// in length, so "1|5" keeps its place relative to the digits.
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
							// Comprobar que no excede 100
							String DescuentoString = (descuentotot).getText().toString();
							if ("".equals(DescuentoString)) {
								DescuentoString = "0";
							}
							// Discounts are integer percentages, capped at 100.
							if (Integer.parseInt(DescuentoString) > 100) {
								descuentotot.setText("100");
							}
						}
						catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}

					} else {
						descuentotot.setText("0");
					}
					String DescuentoString = (descuentotot).getText().toString();
					int porc = Integer.parseInt(DescuentoString);
					// The flag is raised around setProgress. The seekDescFac listener's setText
					// back into this field is then ignored by this watcher.
					editandoDescuentos = true;
					((SeekBar) findViewById(R.id.seekDescFac)).setProgress(porc);
					editandoDescuentos = false;
				}
				descuentotot.addTextChangedListener(this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
			}
		});

		((SeekBar) findViewById(R.id.seekDescFac)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The flag marks this text change as coming from the bar, so the text watcher does
				// not push it back. The discount is then applied to the product adapter and all
				// totals.
				editandoDescuentos = true;
				((EditText) findViewById(R.id.editDescuento)).setText(String.valueOf(progress));
				((EditText) findViewById(R.id.editDescuento)).setSelection(((EditText) findViewById(R.id.editDescuento)).getText().length());
				// productos may be null before the product list is loaded; the discount is applied
				// to it only when present.
				if (productos != null) {
					productos.setPorcDescuento(progress);
					productos.notifyDataSetChanged();
				}
				actualizarTotales(0);
				//... ACTUALIZO LOS TOTALES DE PAGOS PARCIALES
				actualizarTotalesPagos();
				((ListaExpandible) findViewById(R.id.listaProductos)).updateSize();
				editandoDescuentos = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});


		EditText descuentoprod = (EditText) AltaFacturas.this.findViewById(R.id.editDescuentoProd);
		descuentoprod.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				descuentoprod.removeTextChangedListener(this);
				if (!editandoDescuentos) {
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
							// Comprobar que no excede 100
							String DescuentoString = (descuentoprod).getText().toString();
							if ("".equals(DescuentoString)) {
								DescuentoString = "0";
							}
							if (Integer.parseInt(DescuentoString) > 100) {
								descuentoprod.setText("100");
							}
						}
						catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}

					} else {
						descuentoprod.setText("0");
					}
					String DescuentoString = (descuentoprod).getText().toString();
					int porc = Integer.parseInt(DescuentoString);
					editandoDescuentos = true;
					((SeekBar) findViewById(R.id.seekDescProd)).setProgress(porc);
					editandoDescuentos = false;
				}
				descuentoprod.addTextChangedListener(this);

			}
		});


		((SeekBar) findViewById(R.id.seekDescProd)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The product discount bar only mirrors its value into the text field; totals are
				// not recomputed here.
				editandoDescuentos = true;
				((EditText) findViewById(R.id.editDescuentoProd)).setText(String.valueOf(progress));
				((EditText) findViewById(R.id.editDescuentoProd)).setSelection(((EditText) findViewById(R.id.editDescuentoProd)).getText().length());
				editandoDescuentos = false;
			}

			@Override
			public void onStartTrackingTouch (SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch (SeekBar seekBar)
			{

			}
		});


		((SeekBar) findViewById(R.id.seekPago)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				((TextView) findViewById(R.id.porcPago)).setText((String.valueOf(progress)));
				if (!editandoMontoPago) {
					editandoMontoPago = true;
					float total = getTotal();
					if (redondearTotales) {
						total = Math.round(total);
					}
					total -= montoPagado;
					// What remains to pay is never negative. The amount is progress percent of it:
					// 40 on a remaining 150 gives 60.
					if (total < 0) {
						total = 0;
					}
					float monto = ((float) progress * total) / 100;
					((EditText) findViewById(R.id.editMontoPago)).setText(formateador.format(monto));
					if (((ToggleButton) findViewById(R.id.togglePagadoParcial)).isChecked()) {
						((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado + monto - montoPagosSinPagar));
						float aux = total - monto + montoPagosSinPagar;
						((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total - monto + montoPagosSinPagar));
					}
					// When the computed amount is 0, for example with nothing left to pay, the bar
					// snaps back to 0.
					if (monto == 0) {
						seekBar.setProgress(0);
					}
					editandoMontoPago = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});


		final ImageView imgExpFechaEm = (ImageView) findViewById(R.id.imgExpFechaEm);
		imgExpFechaEm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaEm();
			}
		});


		final TextView textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaEm();
			}
		});


		final TextView tFechaEmision = (TextView) findViewById(R.id.tFechaEmision);
		tFechaEmision.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaEm();
			}
		});


		final ImageView imgExpFechaVen = (ImageView) findViewById(R.id.imgExpFechaVen);
		imgExpFechaVen.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaVen();
				// Choosing a due date by hand resets the days-to-due spinner to its first entry.
				spinnerDIAS.setSelection(0);
			}
		});


		final TextView TextView01 = (TextView) findViewById(R.id.TextView01);
		TextView01.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaVen();
				spinnerDIAS.setSelection(0);
			}
		});


		final TextView tFechaVencimiento = (TextView) findViewById(R.id.tFechaVencimiento);
		tFechaVencimiento.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaVen();
				spinnerDIAS.setSelection(0);
			}
		});


		final ImageView imgExpFechaEmPago = (ImageView) findViewById(R.id.imgExpFechaEmPago);
		imgExpFechaEmPago.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaEmPago();
			}
		});


		final TextView textEmiparc = (TextView) findViewById(R.id.textEmiparc);
		textEmiparc.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaEmPago();
			}
		});


		final TextView tFechaEmisionPago = (TextView) findViewById(R.id.tFechaEmisionPago);
		tFechaEmisionPago.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaEmPago();
			}
		});


		final ImageView imgExpFechaVenPago = (ImageView) findViewById(R.id.imgExpFechaVenPago);
		imgExpFechaVenPago.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaVenPago();
			}
		});


		final TextView TextFechaVencParc = (TextView) findViewById(R.id.TextFechaVencParc);
		TextFechaVencParc.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaVenPago();
			}
		});


		final TextView tFechaVencimientoPago = (TextView) findViewById(R.id.tFechaVencimientoPago);
		tFechaVencimientoPago.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				abrirDialogoFechaVenPago();
			}
		});


		DatePicker pkFecha;
		pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);
		int year = pkFecha.getYear();
		int month = pkFecha.getMonth();
		int dayOfMonth = pkFecha.getDayOfMonth();
		((TextView) findViewById(R.id.tFechaVencimiento)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
		((TextView) findViewById(R.id.tFechaVencimientoPago)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
		String FormatoFecha = this.getSharedPreferences("PreferenciasUsuarios", 0).getString("formatofecha", "DD/MM/AAAA");
		// The date is day-month-year unless the user format is month first. DatePicker months
		// start at 0, hence month + 1. The payment pickers start from the same dates as the main
		// pickers.
		if ("MM/DD/AAAA".equals(FormatoFecha) || "MM/DD/YYYY".equals(FormatoFecha)) {
			((TextView) findViewById(R.id.tFechaVencimiento)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
			((TextView) findViewById(R.id.tFechaVencimientoPago)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
		}
		DatePicker pkFecha1;
		pkFecha1 = (DatePicker) findViewById(R.id.fechaVencimientoPago);
		pkFecha1.updateDate(year, month, dayOfMonth);
		DatePicker pkFecha2;
		pkFecha2 = (DatePicker) findViewById(R.id.fechaEmision);
		year = pkFecha2.getYear();
		month = pkFecha2.getMonth();
		dayOfMonth = pkFecha2.getDayOfMonth();
		((TextView) findViewById(R.id.tFechaEmision)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
		((TextView) findViewById(R.id.tFechaEmisionPago)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
		if ("MM/DD/AAAA".equals(FormatoFecha) || "MM/DD/YYYY".equals(FormatoFecha)) {
			((TextView) findViewById(R.id.tFechaEmision)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
			((TextView) findViewById(R.id.tFechaEmisionPago)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
		}
		DatePicker pkFecha3;
		pkFecha3 = (DatePicker) findViewById(R.id.fechaEmisionPago);
		pkFecha3.updateDate(year, month, dayOfMonth);

		// Mantiene la fecha elegida entre la de emisión y la de vencimiento
		listDate = new DatePicker.OnDateChangedListener()
		{

			@Override
			public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
			{
				DatePicker pkFecha;
				pkFecha = (DatePicker) findViewById(R.id.fechaEmision);
				int minYear = pkFecha.getYear();
				int minMonth = pkFecha.getMonth();
				int minDay = pkFecha.getDayOfMonth();
				pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);
				int maxYear = pkFecha.getYear();
				int maxMonth = pkFecha.getMonth();
				int maxDay = pkFecha.getDayOfMonth();
				// The picked date is clamped between emission and due date, compared year, then
				// month, then day. The upper bound is applied first, so if emission is after due
				// the emission date wins.
				if (year > maxYear || (monthOfYear > maxMonth && year == maxYear) || dayOfMonth > maxDay && year == maxYear && monthOfYear == maxMonth) {
					datePicker.updateDate(maxYear, maxMonth, maxDay);
				}
				if (year < minYear || (monthOfYear < minMonth && year == minYear) || dayOfMonth < minDay && year == minYear && monthOfYear == minMonth) {
					datePicker.updateDate(minYear, minMonth, minDay);
				}
			}
		};


		ListView listaPagos = (ListView) findViewById(R.id.listaPagosParciales);
		listaPagos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// A long press removes a partial payment directly. A tap offers modify or delete.
				eliminarPagoParcial(pos);
				return true;
			}
		});

		listaPagos.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				ModificarOEliminar(pos);
			}
		});

		((Button) this.findViewById(R.id.botonAnadirPago)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View vista)
			{
				if (valorarsihaycliente()) {
					agregarPagoParcial();
					// After a payment is added, the fully-paid controls stay disabled and the
					// partial toggle is reset.
					mcbPagada.setEnabled(false);
					pagadototal.setEnabled(false);
					((ToggleButton) findViewById(R.id.togglePagadoParcial)).setChecked(false);
				}
			}
		});


		// mcbEnviada has two listeners. The checked-change one writes the sent flag to the
		// database, and this click one marks every partial payment in the adapter.
		mcbEnviada.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AdaptadorPagoParcial adap = (AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
				if (valorarsihaycliente()) {
					if (adap != null) {
						if (mcbEnviada.isChecked()) {
							adap.setTodosEnviados(true);
						} else {
							adap.setTodosEnviados(false);
						}
					}
				}
			}
		});

		((ImageView) findViewById(R.id.icEditPrecio)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				editarPrecio();
			}
		});
		((ImageView) findViewById(R.id.icCancelEditPrecio)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.txPrecio).setVisibility(View.VISIBLE);
				findViewById(R.id.icEditPrecio).setVisibility(View.VISIBLE);
				findViewById(R.id.editPrecioUnit).setVisibility(View.GONE);
				findViewById(R.id.icCancelEditPrecio).setVisibility(View.GONE);
				findViewById(R.id.txMensPrecio).setVisibility(View.GONE);
			}
		});

		((ImageView) findViewById(R.id.icScanner)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IntentIntegrator integrator = new IntentIntegrator(AltaFacturas.this);
				integrator.initiateScan();
			}
		});
		confDiasVenc();

		EditText editPrecUnit = (EditText) findViewById(R.id.editPrecioUnit);
		editPrecUnit.addTextChangedListener(new NumberTextWatcher(editPrecUnit, this));

		int tipoFac = preferencias.getInt("formatoFactura", 1);
		// Formats 3, 4, 7 and 8 carry no taxes. Tax, equivalence and retention are unchecked and
		// disabled, porcRet is zeroed and the tax layouts hidden.
		if (tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8) {
			cbIva = (CheckBox) findViewById(R.id.checkBoxIva);
			cbIva.setText(getString(R.string.sinimpuestos));
			cbIva.setChecked(false);
			cbIva.setEnabled(false);
			cbEquiv.setEnabled(false);
			cbRet.setEnabled(false);
			cbEquiv.setChecked(false);
			cbRet.setChecked(false);
			cbRetencionEspecial = (CheckBox) findViewById(R.id.checkBoxRetencionEspecial);
			if (!mostrarRegimenEspecial1) {
				cbRetencionEspecial.setVisibility(View.GONE);
				cbRetencionEspecial.setEnabled(false);
				cbRetencionEspecial.setChecked(false);
			} else {
				cbRetencionEspecial.setEnabled(false);
				cbRetencionEspecial.setChecked(false);
			}
			porcRet = 0;
			findViewById(R.id.layIva).setVisibility(View.GONE);
			findViewById(R.id.layBaseImponible).setVisibility(View.GONE);
			findViewById(R.id.layEquivalencia).setVisibility(View.GONE);
		}
		confMostrarRetencion();
		// Equivalence implies tax: checking equivalence checks the tax box, and unchecking tax
		// unchecks equivalence.
		cbEquiv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (cbEquiv.isChecked()) {
					cbIva = (CheckBox) findViewById(R.id.checkBoxIva);
					cbIva.setChecked(true);
				}
			}
		});
		cbIva.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!cbIva.isChecked()) {
					cbEquiv = (CheckBox) findViewById(R.id.checkBoxEquiv);
					cbEquiv.setChecked(false);
				}
			}
		});
		configurarImportFacturas();
		configurarImport();
		ActivarImpuestosPorDefectoCliente();
	}
}
