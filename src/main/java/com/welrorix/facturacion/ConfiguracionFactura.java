/*
 * Settings screen for invoices and purchase orders. onCreate inflates the form and wires the
 * expand/collapse, checkbox, color-picker and store listeners. It then fills the controls from the
 * "PreferenciasFactura" and "PreferenciasOrdenCompra" preference files, the "Pref" menu file and
 * the parametros table. Save runs guardarPreferencias, guardarPreferencias2,
 * guardarPersonalizacionTextos and GuardarPasswordAdminSeller in that order and stops at the first
 * that returns false. Each step commits its own writes, so a later failure leaves the earlier
 * groups saved. The public static getters and setters read and write the same keys, so PDF, ticket
 * and list code can use these settings without opening this activity.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pdfjet.RGB;
import com.welrorix.facturacion.adaptadores.AdaptadorSpinner;
import com.welrorix.facturacion.adaptadores.AdaptadorSpinnerImagen;
import com.welrorix.facturacion.db.BaseDatos;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.CodificadorBase64;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.NotificationSender;
import com.welrorix.facturacion.utiles.NumberTextWatcher;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

/**
 * Most settings shown here are read from SharedPreferences or the database in onCreate and written
 * back only when save is pressed. The exceptions write at once: the menu-visibility checkboxes,
 * unchecking a private mode, and deleting the logo.
 */
public class ConfiguracionFactura extends Activity {

	/**
	 * Name of the preference file for purchase-order settings. Many keys exist in both files, and
	 * the static readers that take an archivoPref argument are passed either this name or
	 * ARCH_PREF_FACTURA.
	 */
	public static final String ARCH_PREF_ORDEN = "PreferenciasOrdenCompra";

	/**
	 * Name of the preference file for invoice settings. It also holds settings shared by both
	 * document types: decimal format, colors, customizable texts, e-mail templates, FIFO, text
	 * sizes and the chosen printer.
	 */
	public static final String ARCH_PREF_FACTURA = "PreferenciasFactura";

	/**
	 * Keys under which setTextoTitulos stores the four editable menu titles. getTextoTitulos
	 * returns "" for an unset key, and configurarPersMenus then shows the default title from
	 * resources.
	 */
	public static final String TITULO1 = "Titulo1";

	public static final String TITULO2 = "Titulo2";

	public static final String TITULO3 = "Titulo3";

	public static final String TITULO4 = "Titulo4";

	public static final int CAB_FACTURA = 0;

	public static final int CAB_ALBARAN = 1;

	public static final int CAB_REMISION = 2;

	/**
	 * Values stored under the "decimal" key. The formatter factories switch on them to choose the
	 * separators: comma decimal with dot grouping, or the reverse. getDecimalSeparatorDefault
	 * picks one from the device locale while the key is missing.
	 */
	public static final int DECIMAL_COMA = 0;

	public static final int DECIMAL_PUNTO = 1;

	/**
	 * Preference keys for e-mail subjects and bodies. The key string itself is the tipo argument
	 * to setTextoEmail and getTextoEmail, and these keys are written only while the e-mail
	 * customization purchase is present.
	 */
	public static final String ASUNTO_BACKUP = "AsuntoBackup";

	public static final String ASUNTO_FACTURA = "AsuntoFactura";

	public static final String MENS_BACKUP = "MensBackup";

	public static final String MENS_FACTURA = "MensFactura";

	public static final String ASUNTO_MULT_FACT = "AsuntoMultFac";

	public static final String MENS_MULT_FAC = "MensMultFac";

	public static final String ASUNTO_ORDEN = "AsuntoOrden";
	public static final String ASUNTO_MULT_ORD = "AsuntoMultOrd";
	public static final String MENS_ORDEN = "MensOrden";
	public static final String MENS_MULT_ORD = "MensMultOrd";

	/**
	 * Key for the purchase-order starting number in the orders file. While it is absent,
	 * getNumOrdenCompraInicial falls back to the user's last order number in the database plus
	 * one.
	 */
	public static final String NUM_ORDEN_INICIAL = "numOrdInicial";

	/**
	 * Key for the delivery-note starting number. guardarPreferencias writes it and
	 * getNumAlbaranInicial reads it, both in the invoice file.
	 */
	public static final String NUM_ALBARAN_INICIAL = "numAlbaranIni";

	/**
	 * Request code for the gallery pick. elegirImagen and onImageResult each declare a local 1 for
	 * the same purpose, so all three values must stay equal for onActivityResult to recognise the
	 * returned image.
	 */
	public static final int PICKFILE_RESULT_CODE = 1;

	/**
	 * Separate preference file for the main-menu visibility switches, read by mostrarTablon,
	 * mostrarGooglePlay, mostrarControlGastos and mostrarOrdenes and written by their setters.
	 */
	private static final String NOMBRE_ARCH_PREF_PERS_MENU = "Pref";

	private static final String PERMIT_IMPORT_FILE = "PermitirImportarArchivo";

	private static final String REDONDEAR_TOTALES = "RedondearTotales";

	private static final String TEXT_SIZE = "ProdTextSize";

	/**
	 * Header background colors that line up by index with R.array.nombresCabeceras.
	 * getColorCabecera finds the saved header name's position in that array and takes the color at
	 * the same position; white is used when the name is missing or its position is past these five
	 * entries.
	 */
	private static int[] coloresCabeceras = { Color.rgb(49, 164, 231),
			Color.rgb(236, 199, 73), Color.rgb(21, 231, 59),
			Color.rgb(242, 141, 228), Color.WHITE };

	private String archivoPref = "PreferenciasFactura";

	private static final String JUSTIFICANTE_PAGO = "JustificantePago";

	private static final String MOSTRAR_JUSTIFICANTE = "MostrarJustificante";

	private static final String TICKET_FACTURA = "TicketFactura";

	private static final String TICKET_PRESUP = "TicketPresup";

	private static final String TICKET_ORDEN = "TicketOrden";

	/**
	 * Zero-based positions in the two format spinners that select the ticket layouts.
	 * formatoFactura is stored one higher, so these positions are saved as 9 and 10.
	 */
	private static final int TICKET = 8;

	private static final int TICKET_SIN_IMP = 9;

	/**
	 * Handle to the invoice preference file, opened in onCreate before crearPreferencias and
	 * cargarInterfaz, which both read it through this field.
	 */
	private SharedPreferences prefFactura;

	/**
	 * Database handle set by abrirBaseDatos. Each query method opens it, reads one cursor and
	 * closes it before returning, so it is not usable between those calls.
	 */
	private SQLiteDatabase baseDatos;

	private Activity ctx;

	/**
	 * Logo picked from the gallery, kept only in memory until guardarPreferencias passes it to
	 * ConfiguracionUsuario.guardarImagen. While it is null, saving leaves the stored logo
	 * untouched.
	 */
	private Bitmap bitmap = null;

	/**
	 * Raised while the code changes checkboxes itself. It stops the two inventory checkboxes from
	 * echoing each other forever. It also keeps the menu-visibility listeners from writing or
	 * offering the store while ConfigurarPersonalizacionMenus refreshes them.
	 */
	private boolean flag = false;

	private CheckBox mcbprivatemodeadmin;

	/**
	 * Error text from the latest admin or seller validation. An empty string means that section
	 * passed, which is what the accept buttons and GuardarPasswordAdminSeller test.
	 */
	private String validacionesAdmin = "";
	private String validacionesSeller = "";
	private CheckBox mcbprivatemodeseller;
	/**
	 * Password texts captured by the validation methods and later encoded by
	 * GuardarPasswordAdminSeller. privateModeAdmin and privateModeSeller hold "1" or "0" for the
	 * PRIVATE_MODE_ADMIN and PRIVATE_MODE_SELLER parameters.
	 */
	private String pwd1 = "";
	private String pwdRepeat1 = "";
	private EditText pwdselect;
	private EditText pwdrepeat;
	private String privateModeAdmin = "0";
	private String pwd2 = "";
	private String pwdRepeat2 = "";
	private EditText pwdselect2;
	private EditText pwdrepeat2;
	private String privateModeSeller = "0";

	/**
	 * Snapshot of the private-mode checkboxes and first password fields, taken at the end of
	 * CargaDatosPasswords once the stored state has been loaded.
	 */
	private boolean password_admin_ant;

	private boolean password_seller_ant;

	private String pwdselect1_ant;

	private String pwdselect2_ant;

	private Button btn_aceptar1;

	private Button btn_aceptar2;

	public DbAdapter mDbHelper;

	private EditText piedepagina;

	private EditText marcadeagua;

	/**
	 * Request code for the store activity. It is 0, distinct from the gallery's 1 and the printer
	 * list's 2, so onActivityResult can tell the three results apart.
	 */
	private int Arraca_tienda = 0;

	private Spinner sptextsizemarcaagua;

	private Spinner sptextsizeanexo;

	/**
	 * Entries of R.array.textsize, filled by cargarFormularioPersonalizacionTextos. getPos
	 * searches this array, so it must not be called before that method has run.
	 */
	private String[] textsizes;

	private TextView ImpresoraElegida;

	private int Arraca_listaimpresoras = 2;

	/**
	 * Package and display name of the printer app chosen in ListaImpresoras. CargarImpresora loads
	 * them from preferences and guardarPersonalizacionTextos writes them back, so saving without a
	 * new choice keeps the old printer.
	 */
	private String AppPakage = "";
	private String AppName = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, so anything it sets on the activity applies to the layout
		// inflated next.
		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.configuracionfactura);
		ctx = this;
		Bundle extras = this.getIntent().getExtras();
		setTitle(R.string.configuracion);

		// Prepared ahead of cargarInterfaz, which selects the saved currency and date format in
		// these same spinners through ConfiguracionUsuario.
		ConfiguracionUsuario.cargarCombosDivisasFechas(this);

		TextView textUsuario = (TextView) findViewById(R.id.textUsuario);
		SharedPreferences preferenciasUsuario = this.getSharedPreferences(
				"PreferenciasUsuarios", Context.MODE_PRIVATE);
		// Shows the current user's name, or "Usuario" when none is stored.
		textUsuario.setText(preferenciasUsuario.getString("nombre", "Usuario"));

		// Opened once and used for the whole activity: the password section, order numbering, logo
		// deletion and save all call into it.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		// Mostrar dialogo con descripcion de campos
		ImageView icAyuda = (ImageView) findViewById(R.id.imagenAyuda);
		icAyuda.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(
						ConfiguracionFactura.this);
				dR.mostrarResultado(getString(R.string.ayudaDatosFacturas));
				dR.show();

			}
		});

		// One listener shared by the invoice and order tax help icons; both open the same
		// tax-calculation help text.
		OnClickListener listenerAyudaImpuestos = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(
						ConfiguracionFactura.this);
				dR.mostrarResultado(getString(R.string.AyudaCalculoimpuestos));
				dR.show();
			}
		};

		icAyuda = (ImageView) findViewById(R.id.imagenAyuda2);
		icAyuda.setOnClickListener(listenerAyudaImpuestos);
		icAyuda = (ImageView) findViewById(R.id.imagenAyuda2Orden);
		icAyuda.setOnClickListener(listenerAyudaImpuestos);

		// Checkbox de numeracion independiente
		CheckBox cb = (CheckBox) findViewById(R.id.checkBoxNumeracion);
		// Separate numbering for estimates. Checking shows the estimate starting-number field and
		// fills it with getUltimoPresupuesto plus one; unchecking hides it. cargarInterfaz
		// restores this box after the listener is attached, so the listener also runs then
		// whenever that restore changes the box's state.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					((EditText) findViewById(R.id.editNumPre))
							.setVisibility(View.VISIBLE);
					findViewById(R.id.txPresupInicial).setVisibility(
							View.VISIBLE);
					SharedPreferences preferenciasUsuario = ConfiguracionFactura.this
							.getSharedPreferences("PreferenciasUsuarios",
									Context.MODE_PRIVATE);
					// The user id from PreferenciasUsuarios, 0 when none is stored, limits the
					// number lookup to that user's documents.
					int usuario = preferenciasUsuario.getInt("idUsuario", 0);

					((EditText) findViewById(R.id.editNumPre))
							.setText(String
									.valueOf(getUltimoPresupuesto(usuario) + 1));

				} else {
					findViewById(R.id.txPresupInicial).setVisibility(View.GONE);
					((EditText) findViewById(R.id.editNumPre))
							.setVisibility(View.GONE);
				}
			}
		});

		// Checkbox de numeracion Ordenes.
		cb = (CheckBox) findViewById(R.id.cbControlarNumeracionOrden);
		// Unchecked means order numbers are set by hand. The starting-number row is shown and
		// filled with the user's last order number from DbAdapter plus one; for example, last
		// order 41 shows 42. Checked hides the row.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					findViewById(R.id.layConfNumOrden).setVisibility(
							View.VISIBLE);

					SharedPreferences preferenciasUsuario = ConfiguracionFactura.this
							.getSharedPreferences("PreferenciasUsuarios",
									Context.MODE_PRIVATE);
					int usuario = preferenciasUsuario.getInt("idUsuario", 0);
					((EditText) findViewById(R.id.edNumInOrden))
							.setText(String.valueOf((mDbHelper
									.getUltimaOrden(usuario) + 1)));
				} else
					findViewById(R.id.layConfNumOrden).setVisibility(View.GONE);
			}
		});

		// cargar spinner de facturas y configurar listener cuando se elige el
		// formato
		prefFactura = this.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);

		// Both format spinners use the same tiposFactura names and ejemplosFacturas previews, so a
		// position means the same format in both files.
		Spinner combo = (Spinner) findViewById(R.id.spinnerFacturas);
		Resources res = getResources();
		String[] tiposFac = res.getStringArray(R.array.tiposFactura);
		String[] ejemFac = res.getStringArray(R.array.ejemplosFacturas);

		AdaptadorSpinner adapter1 = new AdaptadorSpinner(this, tiposFac,
				ejemFac);
		combo.setAdapter(adapter1);
		combo.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Non-ticket formats show the header-style picker and the annex checkbox and hide
				// the customer-on-ticket option. Ticket formats reverse this and also uncheck the
				// annex box, so the hidden box does not keep an annex flag for guardarPreferencias
				// to save. For example, position 8 (saved as 9) is a ticket.
				if (position != TICKET & position != TICKET_SIN_IMP) {
					findViewById(R.id.layCabeceras).setVisibility(
							View.VISIBLE);
					findViewById(R.id.cbanexo).setVisibility(
							View.VISIBLE);
					findViewById(R.id.cbMostrarClienteEnTicket).setVisibility(
							View.GONE);
				} else {
					findViewById(R.id.layCabeceras).setVisibility(View.GONE);
					findViewById(R.id.cbanexo).setVisibility(
							View.GONE);
					((CheckBox) findViewById(R.id.cbanexo)).setChecked(false);
					findViewById(R.id.cbMostrarClienteEnTicket).setVisibility(
							View.VISIBLE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// No se selecciona nada
			}
		});

		// cargar spinner de ordenes compra y configurar listener cuando se
		// elige el
		// formato
		Spinner spinnerOrdenes = (Spinner) findViewById(R.id.spinnerFormatoOrden);
		AdaptadorSpinner adapterOrden = new AdaptadorSpinner(this, tiposFac,
				ejemFac);
		spinnerOrdenes.setAdapter(adapterOrden);
		spinnerOrdenes.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The same rule for the purchase-order format spinner, acting on the order-side
				// header, annex and customer-on-ticket controls.
				if (position != TICKET & position != TICKET_SIN_IMP) {
					findViewById(R.id.layCabecerasOrden).setVisibility(
							View.VISIBLE);
					findViewById(R.id.cbanexoOrden).setVisibility(
							View.VISIBLE);
					findViewById(R.id.cbMostrarClienteEnTicketOrdenes)
							.setVisibility(View.GONE);
				} else {
					findViewById(R.id.layCabecerasOrden).setVisibility(
							View.GONE);
					findViewById(R.id.cbanexoOrden).setVisibility(
							View.GONE);
					((CheckBox) findViewById(R.id.cbanexoOrden))
							.setChecked(false);
					findViewById(R.id.cbMostrarClienteEnTicketOrdenes)
							.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// No se selecciona nada
			}
		});
		// Header style names. The same list feeds both image spinners and the name-to-color lookup
		// in getColorCabecera.
		String[] cabeceras = res.getStringArray(R.array.nombresCabeceras);

		// Carga imagenes spinner cabeceras
		AdaptadorSpinnerImagen adapImag = new AdaptadorSpinnerImagen(this,
				cabeceras);
		((Spinner) findViewById(R.id.spinnerCabeceras)).setAdapter(adapImag);

		// The order spinner gets its own adapter over the same names, so the invoice and order
		// header choices are selected independently.
		AdaptadorSpinnerImagen adapImagOrden = new AdaptadorSpinnerImagen(this,
				cabeceras);
		((Spinner) findViewById(R.id.spinnerCabecerasOrden))
				.setAdapter(adapImagOrden);

		// Crear preferencias si no estaban creadas
		if (!prefFactura.getBoolean("creado", false))
			crearPreferencias();

		// Fills the controls from stored settings. It must run after the header spinners get their
		// adapters, because it casts those adapters to AdaptadorSpinnerImagen to look up positions
		// by name.
		if (!cargarInterfaz()) {
			Toast.makeText(this, getString(R.string.txerrmsg9),
					Toast.LENGTH_SHORT).show();
			finish();
		}

		((CheckBox) findViewById(R.id.cbVerNombreComercial))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// Warns, without unchecking the box, when trade names are turned on while some
					// invoice-side clients (TipoPersona 0) have a blank trade name.
					// guardarPreferencias repeats this check and refuses to save.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked && TieneNombresComercialesVacios(false))
							Toast.makeText(
									ConfiguracionFactura.this,
									getString(R.string.nombrescomercialesvacios),
									Toast.LENGTH_SHORT).show();
					}
				});

		((CheckBox) findViewById(R.id.cbVerNombreComercialOrden))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// The same warning for the order side, where the clients checked are those
					// with TipoPersona 1.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked && TieneNombresComercialesVacios(true))
							Toast.makeText(
									ConfiguracionFactura.this,
									getString(R.string.nombrescomercialesvacios),
									Toast.LENGTH_SHORT).show();
					}
				});

		// One shared watcher on all seven tax fields. It is registered in addition to the
		// per-field NumberTextWatcher instances added below, so both run on every edit.
		addTextWatcher((EditText) findViewById(R.id.editIva),
				(EditText) findViewById(R.id.editIva2),
				(EditText) findViewById(R.id.editIva3),
				(EditText) findViewById(R.id.editRetencion),
				(EditText) findViewById(R.id.editEquivalencia),
				(EditText) findViewById(R.id.editEquivalencia2),
				(EditText) findViewById(R.id.editEquivalencia3), this);

		// Numberformat Impuestos con text watcher
		EditText edIva = (EditText) this.findViewById(R.id.editIva);
		// Each rate field also gets its own NumberTextWatcher bound to that field and this
		// context.
		edIva.addTextChangedListener(new NumberTextWatcher(edIva, this));

		edIva = (EditText) this.findViewById(R.id.editIva2);
		edIva.addTextChangedListener(new NumberTextWatcher(edIva, this));

		edIva = (EditText) this.findViewById(R.id.editIva3);
		edIva.addTextChangedListener(new NumberTextWatcher(edIva, this));

		edIva = (EditText) this.findViewById(R.id.editEquivalencia);
		edIva.addTextChangedListener(new NumberTextWatcher(edIva, this));

		edIva = (EditText) this.findViewById(R.id.editEquivalencia2);
		edIva.addTextChangedListener(new NumberTextWatcher(edIva, this));

		edIva = (EditText) this.findViewById(R.id.editEquivalencia3);
		edIva.addTextChangedListener(new NumberTextWatcher(edIva, this));

		edIva = (EditText) this.findViewById(R.id.editRetencion);
		edIva.addTextChangedListener(new NumberTextWatcher(edIva, this));

		// Facturas y ordenes checkbox inventario

		OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Copies one inventory checkbox onto the other. Setting the second box fires this
				// listener again, but flag is already true, so the nested call does nothing and
				// the loop stops. guardarPreferencias then saves the single value to both files.
				if (!flag) {
					flag = true;
					((CheckBox) findViewById(R.id.checkBoxInventario))
							.setChecked(isChecked);
					((CheckBox) findViewById(R.id.checkBoxInventarioOrden))
							.setChecked(isChecked);
					flag = false;
				}
			}
		};

		((CheckBox) findViewById(R.id.checkBoxInventario))
				.setOnCheckedChangeListener(checkedChangeListener);
		((CheckBox) findViewById(R.id.checkBoxInventarioOrden))
				.setOnCheckedChangeListener(checkedChangeListener);

		// Configuraciones expandir para todos
		configurarExpandir();

		// The collapse icon closes every section at once through collapseAll.
		findViewById(R.id.icCollapse).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						collapseAll();
					}
				});

		// Boton cambiar imagen
		Button botonCambiarImg = (Button) this
				.findViewById(R.id.botonCambiarImagen);
		botonCambiarImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the gallery; the chosen image comes back to onActivityResult under
				// PICKFILE_RESULT_CODE.
				elegirImagen(ctx);

			}
		});

		// Dialogo eliminar imagen
		ImageView trash = (ImageView) findViewById(R.id.trash);
		// Asks for confirmation first, because borrarImagen deletes the logo file from storage at
		// once instead of waiting for save.
		trash.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Builder dialog = new AlertDialog.Builder(ctx);
				dialog.setMessage(R.string.eliminar_imagen);
				dialog.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				dialog.setPositiveButton(getString(R.string.si),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								borrarImagen(ctx);
							}
						});

				dialog.create().show();

			}
		});

		// Cargar anuncios
		Anuncios.cargarAnuncios(this);

		// Orders can only be hidden with the menu-customization purchase. With it, and with orders
		// switched off in the menu settings, the whole purchase-order section of this form is
		// hidden as well.
		if (!Tienda.personalizarMenuAdquirido(this))

		{
		} else if (!ConfiguracionFactura.mostrarOrdenes(this)) {
			findViewById(R.id.layOrdendeCompra).setVisibility(View.GONE);
		}

		// Every "acquire function" banner opens the store under Arraca_tienda. On return,
		// onActivityResult re-evaluates the purchases and refreshes the controls that depend on
		// them.
		findViewById(R.id.layAdquirirFuncion0).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(ctx, Tienda.class), Arraca_tienda);

					}
				});

		findViewById(R.id.layAdquirirFuncion).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(ctx, Tienda.class), Arraca_tienda);
					}
				});
		findViewById(R.id.layAdquirirFuncion2).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(ctx, Tienda.class), Arraca_tienda);
					}
				});

		findViewById(R.id.layAdquirirFuncion3).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(ctx, Tienda.class), Arraca_tienda);
					}
				});

		findViewById(R.id.layAdquirirFuncionModificarTitulos)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(ctx,
								Tienda.class), Arraca_tienda);
					}
				});

		// A click on the payment-receipt box sends the user to the store when the receipt function
		// has not been bought.
		findViewById(R.id.cbJustificante).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!Tienda.JustificanteAdquirido(ctx))
							startActivityForResult(new Intent(ctx,
									Tienda.class), Arraca_tienda);
					}
				});

		findViewById(R.id.cbJustificanteOrden).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!Tienda.JustificanteAdquirido(ctx))
							startActivityForResult(new Intent(ctx,
									Tienda.class), Arraca_tienda);
					}
				});

		// Enables or locks the receipt boxes according to the purchase; onActivityResult repeats
		// this after each store visit.
		ConfigurarJustificante();

		// Sets a new listener on the same help icon as the first one, replacing it, so this icon
		// ends up showing the customization help text.
		ImageView icAyudaInterfaz = (ImageView) findViewById(R.id.imagenAyuda);
		icAyudaInterfaz.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(
						ConfiguracionFactura.this);
				dR.mostrarResultado(getString(R.string.ayudaPersonalizacion));
				dR.show();

			}
		});

		findViewById(R.id.botonCancelar).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		((EditText) findViewById(R.id.cabecerafactura))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					// Copies the invoice header text into the header preview as it is typed, so
					// color choices are previewed on the real text.
					@Override
					public void afterTextChanged(Editable s) {
						((TextView) findViewById(R.id.txColorCabecera))
								.setText(s.toString());

					}
				});

		piedepagina = (EditText) this.findViewById(R.id.perstextopiedepagina);

		// Each color picker starts from the preview's current text color and changes only that
		// preview on OK. The color reaches preferences at save, when guardarPersonalizacionTextos
		// reads it back from the view.
		findViewById(R.id.imEditColorPie).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx,
								piedepagina.getCurrentTextColor(),
								new OnAmbilWarnaListener() {

									@Override
									public void onOk(AmbilWarnaDialog dialog,
											int color) {

										piedepagina.setTextColor(color);

									}

									@Override
									public void onCancel(AmbilWarnaDialog dialog) {
										// cancelar
									}
								});

						dialog.show();
					}
				});

		marcadeagua = (EditText) this.findViewById(R.id.perstextomarcadeagua);

		findViewById(R.id.imEditColorMarcaAgua).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx,
								marcadeagua.getCurrentTextColor(),
								new OnAmbilWarnaListener() {

									@Override
									public void onOk(AmbilWarnaDialog dialog,
											int color) {

										marcadeagua.setTextColor(color);

									}

									@Override
									public void onCancel(AmbilWarnaDialog dialog) {
										// cancelar
									}
								});

						dialog.show();
					}
				});

		// Requires piedepagina and marcadeagua to be assigned already, because it sets their text
		// colors from the stored values.
		cargarFormularioPersonalizacionTextos();

		findViewById(R.id.imEditColorDatos).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx,
								((TextView) findViewById(R.id.txColorDatosEmp))
										.getCurrentTextColor(),
								new OnAmbilWarnaListener() {

									@Override
									public void onOk(AmbilWarnaDialog dialog,
											int color) {

										((TextView) findViewById(R.id.txColorDatosEmp))
												.setTextColor(color);

									}

									@Override
									public void onCancel(AmbilWarnaDialog dialog) {
										// cancelar
									}
								});

						dialog.show();
					}
				});

		findViewById(R.id.imEditColorCab).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx,
								((TextView) findViewById(R.id.txColorCabecera))
										.getCurrentTextColor(),
								new OnAmbilWarnaListener() {

									@Override
									public void onOk(AmbilWarnaDialog dialog,
											int color) {

										((TextView) findViewById(R.id.txColorCabecera))
												.setTextColor(color);

									}

									@Override
									public void onCancel(AmbilWarnaDialog dialog) {
										// cancelar
									}
								});

						dialog.show();
					}
				});

		// Both the edit button and the size field open the same size chooser.
		findViewById(R.id.btEditarFontSize).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogoFontSize();
					}

				});

		findViewById(R.id.editTextSize).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogoFontSize();
					}

				});

		((CheckBox) findViewById(R.id.cbControlGastos))
				.setChecked(!Tienda
						.personalizarMenuAdquirido(ctx)
						|| ConfiguracionFactura
								.mostrarControlGastos(ctx));
		((CheckBox) findViewById(R.id.cbControlGastos))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// Without the menu-customization purchase, the box is shown checked, and any
					// uncheck is reverted with an offer to open the store. With the purchase, the
					// change is written to the "Pref" file at once. flag suppresses all of this
					// while ConfigurarPersonalizacionMenus sets the box itself.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!flag) {
							if (Tienda.personalizarMenuAdquirido(ctx))
								ConfiguracionFactura.setMostrarControlGastos(
										ctx, isChecked);
							else {
								buttonView.setChecked(true);
								dialogoAdquirirFuncionMenus();
							}
						}
					}
				});

		((CheckBox) findViewById(R.id.cbTablon))
				.setChecked(!Tienda
						.personalizarMenuAdquirido(ctx)
						|| ConfiguracionFactura.mostrarTablon(ctx));
		((CheckBox) findViewById(R.id.cbTablon))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// The same purchase rule and immediate write for the notice-board menu entry.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!flag) {
							if (Tienda.personalizarMenuAdquirido(ctx))
								ConfiguracionFactura.setMostrarTablon(ctx,
										isChecked);
							else {
								buttonView.setChecked(true);
								dialogoAdquirirFuncionMenus();
							}
						}
					}
				});

		((CheckBox) findViewById(R.id.cbGooglePlay))
				.setChecked(!Tienda
						.personalizarMenuAdquirido(ctx)
						|| ConfiguracionFactura.mostrarGooglePlay(ctx));
		((CheckBox) findViewById(R.id.cbGooglePlay))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// The same purchase rule and immediate write for the Google Play menu entry.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!flag) {
							if (Tienda.personalizarMenuAdquirido(ctx))
								ConfiguracionFactura.setMostrarGooglePlay(ctx,
										isChecked);
							else {
								buttonView.setChecked(true);
								dialogoAdquirirFuncionMenus();
							}
						}
					}
				});

		((CheckBox) findViewById(R.id.cbMostrarOrdenes))
				.setChecked(!Tienda.personalizarMenuAdquirido(ctx)
						|| ConfiguracionFactura.mostrarOrdenes(ctx));
		((CheckBox) findViewById(R.id.cbMostrarOrdenes))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// The same purchase rule and immediate write for the purchase-orders menu
					// entry.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!flag) {
							if (Tienda.personalizarMenuAdquirido(ctx))
								ConfiguracionFactura.setMostrarOrdenes(ctx,
										isChecked);
							else {
								buttonView.setChecked(true);
								dialogoAdquirirFuncionMenus();
							}
						}
					}
				});

		// Para las Passwords:
		mcbprivatemodeadmin = (CheckBox) findViewById(R.id.cb_privatemodeadmin);

		mcbprivatemodeseller = (CheckBox) findViewById(R.id.cb_privatemodeseller);

		// Password fields and accept buttons are looked up here because OcultarAdmin, MostrarAdmin
		// and the listeners below use them through fields.
		pwdselect = (EditText) findViewById(R.id.secretPwd);
		pwdrepeat = (EditText) findViewById(R.id.repeatsecretPwd);
		pwdselect2 = (EditText) findViewById(R.id.secretPwd2);
		pwdrepeat2 = (EditText) findViewById(R.id.repeatsecretPwd2);
		btn_aceptar1 = (Button) findViewById(R.id.btn_aceptar1);
		btn_aceptar2 = (Button) findViewById(R.id.btn_aceptar2);
		ImpresoraElegida = (TextView) findViewById(R.id.ImpresoraElegida);

		// Tapping a password field clears it, removing the placeholder text that
		// CargaDatosPasswords puts there when a password is already stored.
		pwdselect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pwdselect.setText("");
			}
		});

		pwdrepeat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pwdrepeat.setText("");
			}
		});

		// The admin password controls are shown only when DialogoLogin.getAccesoConAdmin is true.
		// Otherwise the admin rows and checkbox are hidden and the seller checkbox is disabled.
		if (DialogoLogin.getAccesoConAdmin(mDbHelper)) {
			mcbprivatemodeadmin.setVisibility(View.VISIBLE);

			LinearLayout llpwd = (LinearLayout) findViewById(R.id.llpwd);
			llpwd.setVisibility(View.VISIBLE);

			LinearLayout llrpwd = (LinearLayout) findViewById(R.id.llrpwd);
			llrpwd.setVisibility(View.VISIBLE);

			mcbprivatemodeseller.setVisibility(View.VISIBLE);

			LinearLayout llpwd2 = (LinearLayout) findViewById(R.id.llpwd2);
			llpwd2.setVisibility(View.VISIBLE);

			LinearLayout llrpwd2 = (LinearLayout) findViewById(R.id.llrpwd2);
			llrpwd2.setVisibility(View.VISIBLE);

			mcbprivatemodeseller.setVisibility(View.VISIBLE);
		} else {
			LinearLayout llpwd = (LinearLayout) findViewById(R.id.llpwd);
			llpwd.setVisibility(View.GONE);

			LinearLayout llrpwd = (LinearLayout) findViewById(R.id.llrpwd);
			llrpwd.setVisibility(View.GONE);

			mcbprivatemodeadmin.setVisibility(View.GONE);

			mcbprivatemodeseller.setEnabled(false);
		}

		// Checking admin private mode only reveals the password rows. Unchecking writes "0" for
		// both admin and seller straight to the parametros table, before save, and hides both
		// sections, since seller mode depends on admin mode.
		mcbprivatemodeadmin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mcbprivatemodeadmin.isChecked()) {
					MostrarAdmin();
				} else {
					String privateMode = "0";
					mDbHelper.actualizaTablaParametros("PRIVATE_MODE_ADMIN",
							privateMode);
					mDbHelper.actualizaTablaParametros("PRIVATE_MODE_SELLER",
							privateMode);
					OcultarAdmin();
					OcultarSeller();
				}
			}
		});

		pwdselect2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pwdselect2.setText("");
			}
		});

		pwdrepeat2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pwdrepeat2.setText("");
			}
		});

		mcbprivatemodeseller.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Seller mode needs admin mode checked first; otherwise the box is unchecked again
				// with a message. Unchecking writes "0" for the seller at once and hides the
				// seller rows.
				if (mcbprivatemodeseller.isChecked()) {
					if (!mcbprivatemodeadmin.isChecked()) {
						Toast.makeText(ctx,
								getString(R.string.txerrorpwd3),
								Toast.LENGTH_LONG).show();
						mcbprivatemodeseller.setChecked(false);
					} else {
						MostrarSeller();
					}
				} else {
					String privateMode = "0";
					mDbHelper.actualizaTablaParametros("PRIVATE_MODE_SELLER",
							privateMode);
					OcultarSeller();
				}
			}

		});

		// The accept buttons only validate and confirm. The password is stored when the whole form
		// is saved through GuardarPasswordAdminSeller.
		btn_aceptar1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ValidacionesPasswordAdmin();
				if ("".equals(validacionesAdmin)) {
					DialogoResultado dialogoResultado = new DialogoResultado(
							ctx);
					dialogoResultado.mostrarResultado(getString(R.string.ok));
					dialogoResultado.show();
				}
			}
		});

		btn_aceptar2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ValidacionesPasswordSeller();
				if ("".equals(validacionesSeller)) {
					DialogoResultado dialogoResultado = new DialogoResultado(
							ctx);
					dialogoResultado.mostrarResultado(getString(R.string.ok));
					dialogoResultado.show();
				}
			}

		});

		// Must come after the view lookups above, because it sets the private-mode checkboxes and
		// calls OcultarAdmin and OcultarSeller, which use btn_aceptar1 and btn_aceptar2.
		CargaDatosPasswords();

		// Syncs the store banner and the four menu checkboxes with the purchase state and the
		// stored menu flags.
		ConfigurarPersonalizacionMenus();

		// Configurar fin de actividad
		Button btnGuardar = (Button) this.findViewById(R.id.botonGuardar);
		btnGuardar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving requires admin access. The four steps run left to right and stop at the
				// first false, and the activity finishes only when all four succeed.
				if (!DialogoLogin.getAccesoConAdmin(mDbHelper))
					Toast.makeText(ConfiguracionFactura.this,
							getString(R.string.errsoloadmin),
							Toast.LENGTH_LONG).show();
				else if (guardarPreferencias() && guardarPreferencias2()
						&& guardarPersonalizacionTextos()
						&& GuardarPasswordAdminSeller()) {
					Toast.makeText(ConfiguracionFactura.this,
							getString(R.string.txmsg2), Toast.LENGTH_SHORT)
							.show();

					finish();
				}
			}
		});

		Button btnCancelar = (Button) this.findViewById(R.id.botonCancelar);
		btnCancelar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CheckBox cbControlarNum = ((CheckBox) findViewById(R.id.cbControlarNumeracion));
		// Checked means invoice numbering is automatic, which hides the manual rows and shows a
		// notice. Unchecked shows them prefilled with the next estimate and invoice numbers; for
		// example, last invoice 120 fills 121.
		cbControlarNum.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked) {
					SharedPreferences preferenciasUsuario = ConfiguracionFactura.this
							.getSharedPreferences("PreferenciasUsuarios",
									Context.MODE_PRIVATE);
					int usuario = preferenciasUsuario.getInt("idUsuario", 0);
					findViewById(R.id.layConfNumeracion).setVisibility(
							View.VISIBLE);

					((EditText) findViewById(R.id.editNumPre))
							.setText(String
									.valueOf(getUltimoPresupuesto(usuario) + 1));
					((EditText) findViewById(R.id.editNumFac))
							.setText(String.valueOf(getUltimaFactura(usuario) + 1));
				} else {
					findViewById(R.id.layConfNumeracion)
							.setVisibility(View.GONE);
					Toast.makeText(ConfiguracionFactura.this,
							getString(R.string.mens_controlar_numeracion),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		((ImageView) findViewById(R.id.icImpresoras))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The chosen printer returns to onActivityResult under
						// Arraca_listaimpresoras, with the same result when the label is tapped.
						startActivityForResult(new Intent(ctx,
								ListaImpresoras.class), Arraca_listaimpresoras);
					}
				});

		((TextView) findViewById(R.id.ImpresoraElegida))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(ctx,
								ListaImpresoras.class), Arraca_listaimpresoras);

					}
				});

		// Loads the saved printer into the label and into AppName and AppPakage.
		CargarImpresora();

	}

	/**
	 * Shown when a menu checkbox is unchecked without the purchase. Yes opens the store, and
	 * returning from it refreshes the menu controls through onActivityResult.
	 */
	private void dialogoAdquirirFuncionMenus() {
		Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.mens_adquirir_funcion);
		dialog.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		dialog.setPositiveButton(getString(R.string.si),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(
								new Intent(ctx, Tienda.class), Arraca_tienda);
					}
				});

		dialog.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Back from the store: the user may have bought a function, so the receipt and menu
		// controls are re-evaluated.
		if (requestCode == Arraca_tienda) {
			ConfigurarJustificante();
			ConfigurarPersonalizacionMenus();
		}

		// Keeps the picked logo in bitmap until save. onImageResult also shows it in the logo
		// view, and returns null when the pick was cancelled or failed.
		if (requestCode == PICKFILE_RESULT_CODE)
			bitmap = onImageResult(requestCode, resultCode, data, this);

		if (requestCode == Arraca_listaimpresoras)

		{
			// A cancelled printer choice comes back without an intent, so getStringExtra throws.
			// The empty catch leaves AppPakage and AppName at their earlier values, which the
			// label then shows again.
			try {
				AppPakage = data.getStringExtra("AppPakage");
				AppName = data.getStringExtra("AppName");

			} catch (Exception e) {
			}

			((TextView) findViewById(R.id.ImpresoraElegida))
					.setText(AppName);
			// Passes the printer data on as this activity's own result.
			setResult(RESULT_OK, data);

		}
	}

	/**
	 * The receipt checkboxes are enabled and the two store buttons hidden only when the receipt
	 * function has been bought.
	 */
	private void ConfigurarJustificante() {
		if (Tienda.JustificanteAdquirido(ctx)) {
			findViewById(R.id.cbJustificanteOrden).setEnabled(true);
			findViewById(R.id.cbJustificante).setEnabled(true);
			findViewById(R.id.btnTienda).setVisibility(View.GONE);
			findViewById(R.id.btnTienda2).setVisibility(View.GONE);

		} else {
			findViewById(R.id.cbJustificanteOrden).setEnabled(false);
			findViewById(R.id.cbJustificante).setEnabled(false);
			findViewById(R.id.btnTienda).setVisibility(View.VISIBLE);
			findViewById(R.id.btnTienda2).setVisibility(View.VISIBLE);
		}
	}

	private void ConfigurarPersonalizacionMenus() {
		if (Tienda.personalizarMenuAdquirido(ctx))
			findViewById(R.id.layAdquirirFuncion0).setVisibility(View.GONE);
		else
			findViewById(R.id.layAdquirirFuncion0).setVisibility(View.VISIBLE);

		// flag is raised so the setChecked calls below do not trigger the listeners' preference
		// writes or store dialog. Each box shows checked when the purchase is missing, and the
		// stored flag otherwise.
		flag = true;
		((CheckBox) findViewById(R.id.cbControlGastos))
				.setChecked(!Tienda
						.personalizarMenuAdquirido(ctx)
						|| ConfiguracionFactura
								.mostrarControlGastos(ctx));
		((CheckBox) findViewById(R.id.cbTablon))
				.setChecked(!Tienda
						.personalizarMenuAdquirido(ctx)
						|| ConfiguracionFactura.mostrarTablon(ctx));
		((CheckBox) findViewById(R.id.cbMostrarOrdenes)).setChecked(!Tienda
				.personalizarMenuAdquirido(ctx)
				|| ConfiguracionFactura.mostrarOrdenes(ctx));
		((CheckBox) findViewById(R.id.cbGooglePlay))
				.setChecked(!Tienda
						.personalizarMenuAdquirido(ctx)
						|| ConfiguracionFactura
								.mostrarGooglePlay(ctx));
		flag = false;
	}

	/**
	 * Pairs each section header with its icon and content layout. Only the first four sections
	 * also get a collapse control inside the section; the rest pass null.
	 */
	private void configurarExpandir() {
		configurarExpandir(findViewById(R.id.btnDatosGrales),
				(ImageView) findViewById(R.id.icDatosGenerales),
				findViewById(R.id.layDatosGenerales),
				findViewById(R.id.layContraerDatosGrales));
		configurarExpandir(findViewById(R.id.btnDatosFac),
				(ImageView) findViewById(R.id.icDatosFac),
				findViewById(R.id.layDatosFac),
				findViewById(R.id.layContraerDatosFac));
		configurarExpandir(findViewById(R.id.btnDatosOrden),
				(ImageView) findViewById(R.id.icDatosOrden),
				findViewById(R.id.layDatosOrden),
				findViewById(R.id.layContraerDatosOrden));
		configurarExpandir(findViewById(R.id.btnPersonalizaciontextos),
				(ImageView) findViewById(R.id.icPersonalizacionTextos),
				findViewById(R.id.layPersonalizacionTextos),
				findViewById(R.id.layContraerPersonalizacionTextos));
		configurarExpandir(findViewById(R.id.btnConfigImportes),
				(ImageView) findViewById(R.id.icConfigImportes),
				findViewById(R.id.layDecimales), null);
		configurarExpandir(findViewById(R.id.btnLogoUser),
				(ImageView) findViewById(R.id.icLogoUser),
				findViewById(R.id.layLogoUser), null);
		configurarExpandir(findViewById(R.id.btnvisualizacionmenus),
				(ImageView) findViewById(R.id.icVisualizacionMenus),
				findViewById(R.id.layVisualizacionMenus), null);
		configurarExpandir(findViewById(R.id.btnpasswords),
				(ImageView) findViewById(R.id.icPasswords),
				findViewById(R.id.layPasswords), null);
		configurarExpandir(findViewById(R.id.btnImpuestos),
				(ImageView) findViewById(R.id.icImpuestos),
				findViewById(R.id.layImpuestos), null);
		configurarExpandir(findViewById(R.id.btnRemesas),
				(ImageView) findViewById(R.id.icRemesas),
				findViewById(R.id.layRemesas), null);
		configurarExpandir(findViewById(R.id.btntipocalculo),
				(ImageView) findViewById(R.id.ictipocalculo),
				findViewById(R.id.layTipodeCalculo), null);
		configurarExpandir(findViewById(R.id.btnNumeracion),
				(ImageView) findViewById(R.id.icNumeracion),
				findViewById(R.id.layNumeracion), null);
		configurarExpandir(findViewById(R.id.btnPdf),
				(ImageView) findViewById(R.id.icPdf),
				findViewById(R.id.layPdf), null);
		configurarExpandir(findViewById(R.id.btnVisibilidad),
				(ImageView) findViewById(R.id.icVisibilidad),
				findViewById(R.id.layVisibilidad), null);
		configurarExpandir(findViewById(R.id.btnImpuestosOrden),
				(ImageView) findViewById(R.id.icImpuestosOrden),
				findViewById(R.id.layImpuestosOrden), null);
		configurarExpandir(findViewById(R.id.btnNumeracionOrden),
				(ImageView) findViewById(R.id.icNumeracionOrden),
				findViewById(R.id.layNumeracionOrden), null);
		configurarExpandir(findViewById(R.id.btnPdfOrden),
				(ImageView) findViewById(R.id.icPdfOrden),
				findViewById(R.id.layPdfOrden), null);
		configurarExpandir(findViewById(R.id.btnVisibilidadOrden),
				(ImageView) findViewById(R.id.icVisibilidadOrden),
				findViewById(R.id.layVisibilidadOrden), null);

		configurarExpandir(findViewById(R.id.btnPersTextPdf),
				(ImageView) findViewById(R.id.icPersoTextPdf),
				findViewById(R.id.layPersonalizaciontextospdf), null);

		configurarExpandir(findViewById(R.id.btnPersTexthojaanexa),
				(ImageView) findViewById(R.id.icPersoTexthojaanexa),
				findViewById(R.id.layPersonalizaciontextoshojaanexa), null);

		configurarExpandir(findViewById(R.id.btnPersTextmarcaagua),
				(ImageView) findViewById(R.id.icPersoTextmarcaagua),
				findViewById(R.id.layPersonalizaciontextosmarcaagua), null);

		configurarExpandir(findViewById(R.id.btnPersTextpersonalizacionmails),
				(ImageView) findViewById(R.id.icPersoTextpersonalizacionmails),
				findViewById(R.id.layPersonalizaciontextosemails), null);

		configurarExpandir(
				findViewById(R.id.btnPersTextpantallaprincipal),
				(ImageView) findViewById(R.id.icPersoTextpantallaprincipal),
				findViewById(R.id.layPersonalizaciontextospantallaprincipal),
				null);

		configurarExpandir(findViewById(R.id.btnPersTextformato),
				(ImageView) findViewById(R.id.icPersoTextformato),
				findViewById(R.id.layPersonalizaciontextosformato), null);

	}

	/**
	 * layouts and icons are parallel arrays in the same order, with layDecimales paired with
	 * icConfigImportes, so index i of each belongs to one section. A new section needs an entry in
	 * both arrays at the same index.
	 */
	private void collapseAll() {
		View[] layouts = { findViewById(R.id.layDatosGenerales),
				findViewById(R.id.layDatosFac),
				findViewById(R.id.layDecimales),
				findViewById(R.id.layImpuestos),
				findViewById(R.id.layTipodeCalculo),
				findViewById(R.id.layNumeracion), findViewById(R.id.layPdf),
				findViewById(R.id.layVisibilidad),
				findViewById(R.id.layLogoUser),
				findViewById(R.id.layDatosOrden),
				findViewById(R.id.layNumeracionOrden),
				findViewById(R.id.layPdfOrden),
				findViewById(R.id.layVisibilidadOrden),
				findViewById(R.id.layImpuestosOrden),
				findViewById(R.id.layPersonalizacionTextos),
				findViewById(R.id.layPersonalizaciontextosemails),
				findViewById(R.id.layPersonalizaciontextosmarcaagua),
				findViewById(R.id.layPersonalizaciontextoshojaanexa),
				findViewById(R.id.layPersonalizaciontextosformato),
				findViewById(R.id.layPersonalizaciontextospantallaprincipal),
				findViewById(R.id.layPersonalizaciontextospdf),
				findViewById(R.id.layVisualizacionMenus),
				findViewById(R.id.layPasswords),
				findViewById(R.id.layRemesas) };

		ImageView[] icons = {
				(ImageView) findViewById(R.id.icDatosGenerales),
				(ImageView) findViewById(R.id.icDatosFac),
				(ImageView) findViewById(R.id.icConfigImportes),
				(ImageView) findViewById(R.id.icImpuestos),
				(ImageView) findViewById(R.id.ictipocalculo),
				(ImageView) findViewById(R.id.icNumeracion),
				(ImageView) findViewById(R.id.icPdf),
				(ImageView) findViewById(R.id.icVisibilidad),
				(ImageView) findViewById(R.id.icLogoUser),
				(ImageView) findViewById(R.id.icDatosOrden),
				(ImageView) findViewById(R.id.icNumeracionOrden),
				(ImageView) findViewById(R.id.icPdfOrden),
				(ImageView) findViewById(R.id.icVisibilidadOrden),
				(ImageView) findViewById(R.id.icImpuestosOrden),
				(ImageView) findViewById(R.id.icPersonalizacionTextos),
				(ImageView) findViewById(R.id.icPersoTextpersonalizacionmails),
				(ImageView) findViewById(R.id.icPersoTextmarcaagua),
				(ImageView) findViewById(R.id.icPersoTexthojaanexa),
				(ImageView) findViewById(R.id.icPersoTextformato),
				(ImageView) findViewById(R.id.icPersoTextpantallaprincipal),
				(ImageView) findViewById(R.id.icPersoTextPdf),
				(ImageView) findViewById(R.id.icVisualizacionMenus),
				(ImageView) findViewById(R.id.icPasswords),
				(ImageView) findViewById(R.id.icRemesas) };

		for (int i = 0; i < layouts.length; i++) {
			icons[i].setImageResource(R.drawable.ic_mas);
			layouts[i].setVisibility(View.GONE);
		}

	}

	/**
	 * A header click toggles the section between GONE and VISIBLE and swaps the icon to match. The
	 * optional layContraer inside the section only closes it, and passing null skips that
	 * listener.
	 */
	private void configurarExpandir(View btnExpandir,
			final ImageView icExpandir, final View layOculto, View layContraer) {
		btnExpandir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (layOculto.getVisibility() == View.VISIBLE) {
					layOculto.setVisibility(View.GONE);
					icExpandir.setImageResource(R.drawable.ic_mas);
				} else {
					layOculto.setVisibility(View.VISIBLE);
					icExpandir.setImageResource(R.drawable.ic_exp_abajo);
				}
			}
		});

		if (layContraer != null)
			layContraer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					layOculto.setVisibility(View.GONE);
					icExpandir.setImageResource(R.drawable.ic_mas);

				}
			});
	}

	/**
	 * Sets privateModeSeller from the checkbox. If the field still holds the stored-password
	 * placeholder, no checks run and the saved password is kept. Otherwise it collects errors for
	 * a mismatch, an empty field and admin mode being off, joins them with line breaks and shows
	 * them. For example, "" and "x" produce both the mismatch and the empty-field messages.
	 */
	private void ValidacionesPasswordSeller() {
		validacionesSeller = "";
		if (mcbprivatemodeseller.isChecked()) {
			pwd2 = pwdselect2.getText().toString();
			pwdRepeat2 = pwdrepeat2.getText().toString();
			privateModeSeller = "1";
			if ("exis92!&".equals(pwd2)) {

			} else {
				validacionesSeller = "";
				if (pwd2.equals(pwdRepeat2)) {

				} else {
					validacionesSeller = ctx
							.getString(R.string.txerrorpwd);
				}
				if ("".equals(pwd2) || "".equals(pwdRepeat2)) {
					validacionesSeller = validacionesSeller
							+ "\n"
							+ ctx.getString(R.string.txerrorpwd2);
				}
				if (!mcbprivatemodeadmin.isChecked()) {
					validacionesSeller = validacionesSeller
							+ "\n"
							+ ctx.getString(R.string.txerrorpwd3);
				}
				if (!"".equals(validacionesSeller)) {
					DialogoResultado dialogoResultado = new DialogoResultado(
							ctx);
					dialogoResultado.mostrarResultado(validacionesSeller);
					dialogoResultado.show();

				}
			}
		} else {
			privateModeSeller = "0";
		}
	}

	/**
	 * Admin counterpart with the same placeholder rule and the mismatch and empty-field checks,
	 * but without the admin-mode requirement. Unchecked admin mode only sets privateModeAdmin to
	 * "0" and leaves validacionesAdmin empty.
	 */
	private void ValidacionesPasswordAdmin() {
		validacionesAdmin = "";
		if (mcbprivatemodeadmin.isChecked()) {
			pwd1 = pwdselect.getText().toString();
			pwdRepeat1 = pwdrepeat.getText().toString();
			privateModeAdmin = "1";
			if ("exis92!&".equals(pwd1)) {

			} else {
				validacionesAdmin = "";
				if (pwd1.equals(pwdRepeat1)) {

				} else {
					validacionesAdmin = ctx
							.getString(R.string.txerrorpwd);
				}
				if ("".equals(pwd1) || "".equals(pwdRepeat1)) {
					validacionesAdmin = validacionesAdmin
							+ "\n"
							+ ctx.getString(R.string.txerrorpwd2);
				}
				if (!"".equals(validacionesAdmin)) {
					DialogoResultado dialogoResultado = new DialogoResultado(
							ctx);
					dialogoResultado.mostrarResultado(validacionesAdmin);
					dialogoResultado.show();

				}
			}
		} else {
			privateModeAdmin = "0";
		}
	}

	private void configurarInterfazOrden() {
	}

	/**
	 * Returns true when the current user has at least one client of the given kind whose
	 * NombreComercial is exactly "" or a single space. confOrden selects TipoPersona 1 for orders
	 * and 0 for invoices. With no wildcard, LIKE acts as an equality test, so a name of two spaces
	 * is not matched.
	 */
	private boolean TieneNombresComercialesVacios(boolean confOrden) {
		String busqueda1 = "";
		String busqueda2 = " ";
		boolean flag = false;

		if (abrirBaseDatos()) {

			// Los clientes
			Cursor cur = baseDatos.rawQuery(
					"SELECT NombreComercial FROM Clientes WHERE Idusuario="
							+ GestionUsuarios
									.getIdUsuario(ConfiguracionFactura.this)
							+ " AND (NombreComercial LIKE '" + busqueda1
							+ "' OR  NombreComercial LIKE '" + busqueda2
							+ "')  AND " + "TipoPersona" + "="
							+ (confOrden ? 1 : 0), null);

			if (cur.moveToFirst()) {
				flag = true;
			}

			cur.close();

			baseDatos.close();
		}

		return flag;
	}

	/**
	 * Highest invoice number (Tipo 1) for the user, or 0 when the cursor has no row. Callers add
	 * one to suggest the next number.
	 */
	private int getUltimaFactura(int usuario) {
		int ret = 0;
		if (abrirBaseDatos()) {

			// Las facturas
			Cursor cur = baseDatos.rawQuery(
					"SELECT MAX(Numero) FROM Facturas WHERE Tipo=1"
							+ " and idusuario="+usuario, null);

			if (cur.moveToFirst()) {
				int maxNum = cur.getInt(0);
				ret = maxNum;
			}

			cur.close();

			baseDatos.close();
		}

		return ret;
	}

	/**
	 * Takes the larger of the highest NumeroPre and the highest Numero among the user's Tipo 2
	 * rows. For example, maxima 7 and 12 return 12, so the estimate field shows 13.
	 */
	private int getUltimoPresupuesto(int usuario) {

		int ret = 0;
		if (abrirBaseDatos()) {

			// presupuestos
			Cursor cur = baseDatos.rawQuery(
					"SELECT MAX(NumeroPre),MAX(Numero) FROM Facturas WHERE Tipo=2"
							+ " and idusuario="+usuario, null);

			if (cur.moveToFirst()) {
				int maxPre = cur.getInt(0);
				int maxNum = cur.getInt(1);

				if (maxPre >= maxNum)
					ret = maxPre;
				else
					ret = maxNum;
			}

			cur.close();

			baseDatos.close();
		}

		return ret;
	}

	/**
	 * Opens DBFacturacion, version 1, through a new BaseDatos helper on every call; the caller
	 * closes baseDatos when its query is done.
	 */
	private boolean abrirBaseDatos() {

		BaseDatos baseDatosHelper = new BaseDatos(this, "DBFacturacion",
				null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return baseDatos != null;
	}

	/**
	 * First-run defaults for the invoice file, committed synchronously; returns commit's success.
	 * The orders file is not initialised here, so its readers rely on their own defaults.
	 */
	private boolean crearPreferencias() {
		SharedPreferences.Editor editor = prefFactura.edit();

		editor.putFloat("iva", 0.0f);
		editor.putFloat("iva2", 0.0f);
		editor.putFloat("iva3", 0.0f);
		editor.putFloat("equivalencia", 0.0f);
		editor.putFloat("equivalencia2", 0.0f);
		editor.putFloat("equivalencia3", 0.0f);
		editor.putFloat("retencion", 0.0f);
		editor.putInt("numFacInicial", 1);
		editor.putInt("formatoFactura", 1);
		editor.putBoolean("creado", true);
		editor.putBoolean("descuentoProducto", true);
		editor.putBoolean("controlInventario", false);
		editor.putString("cabecera", "cabeceraazul");
		editor.putInt("theme", 0);
		editor.putInt("numPreInicial", 1);
		editor.putBoolean("numSeparada", true);
		editor.putString("tipoimpuesto", getString(R.string.iva4));
		editor.putBoolean("mostraranexo", false);
		editor.putBoolean("MostrarClienteEnTicket", true);
		editor.putBoolean("MostrarClienteEnTicketOrdenes", true);

		return editor.commit();
	}

	/**
	 * Reads both preference files into the form. Rates are shown through the display formatter and
	 * parsed back with getDecimalFormatEditText on save; for example, 21f shows as "21,00" with
	 * the comma setting and parses back to 21.
	 */
	private boolean cargarInterfaz() {

		SharedPreferences preferenciasfac = this.getSharedPreferences(
				ARCH_PREF_FACTURA, MODE_PRIVATE);

		SharedPreferences prefOrdenes = this.getSharedPreferences(
				ARCH_PREF_ORDEN, MODE_PRIVATE);
		
		
		
		DecimalFormat df = ConfiguracionFactura.getDecimalFormatter(this);
		
		// Fills the three tax-rate fields from the invoice file.
		EditText editTx = (EditText) findViewById(R.id.editIva);
		String iva = String.valueOf(df.format(preferenciasfac.getFloat("iva",
				0.0f)));
		editTx.setText(iva);

		editTx = (EditText) findViewById(R.id.editIva2);
		String iva2 = String.valueOf(df.format(preferenciasfac.getFloat("iva2",
				0.0f)));
		editTx.setText(iva2);

		editTx = (EditText) findViewById(R.id.editIva3);
		String iva3 = String.valueOf(df.format(preferenciasfac.getFloat("iva3",
				0.0f)));
		editTx.setText(iva3);
		

		// Fills the three equivalence-surcharge fields from the invoice file.
		editTx = (EditText) findViewById(R.id.editEquivalencia);
		String equiv = String.valueOf(df.format(preferenciasfac.getFloat(
				"equivalencia", 0.0f)));
		editTx.setText(equiv);

		editTx = (EditText) findViewById(R.id.editEquivalencia2);
		String equiv2 = String.valueOf(df.format(preferenciasfac.getFloat(
				"equivalencia2", 0.0f)));
		editTx.setText(equiv2);

		editTx = (EditText) findViewById(R.id.editEquivalencia3);
		String equiv3 = String.valueOf(df.format(preferenciasfac.getFloat(
				"equivalencia3", 0.0f)));
		editTx.setText(equiv3);

		((CheckBox) findViewById(R.id.cbMostrarDatosAdic))
				.setChecked(ConfiguracionFactura.mostrarDatosAdic(this,
						ConfiguracionFactura.ARCH_PREF_FACTURA));
		((CheckBox) findViewById(R.id.cbMostrarDatosAdicOrden))
				.setChecked(ConfiguracionFactura.mostrarDatosAdic(this,
						ConfiguracionFactura.ARCH_PREF_ORDEN));

		((CheckBox) findViewById(R.id.cbMostrarPVP))
				.setChecked(ConfiguracionFactura.mostrarPVP(this,
						ConfiguracionFactura.ARCH_PREF_FACTURA));
		((CheckBox) findViewById(R.id.cbMostrarPVPOrden))
				.setChecked(ConfiguracionFactura.mostrarPVP(this,
						ConfiguracionFactura.ARCH_PREF_ORDEN));

		// Invoice starting number defaults to 1.
		EditText editTx6 = (EditText) findViewById(R.id.editNumFac);
		String numFac = String.valueOf(prefFactura.getInt("numFacInicial", 1));
		editTx6.setText(numFac);

		// The estimate and delivery-note starting numbers fall back to the invoice starting number
		// when they were never saved separately.
		String numPre = String.valueOf(prefFactura.getInt("numPreInicial",
				prefFactura.getInt("numFacInicial", 1)));
		EditText editTx7 = (EditText) findViewById(R.id.editNumPre);
		editTx7.setText(numPre);

		((TextView) findViewById(R.id.txNumAlbaranInicial))
				.setText(getString(R.string.num_albaran_inic,
						PersonalizacionTextos.getAlbaran(this)));
		String numAlb = String.valueOf(prefFactura.getInt("numAlbaranIni",
				prefFactura.getInt("numFacInicial", 1)));
		EditText editTx8 = (EditText) findViewById(R.id.editNumAlbIni);
		editTx8.setText(numAlb);

		// With separate numbering, the estimate field is made visible here; the checkbox listener
		// may also run and refill it.
		boolean numSeparada = prefFactura.getBoolean("numSeparada", false);
		((CheckBox) findViewById(R.id.checkBoxNumeracion))
				.setChecked(numSeparada);
		if (numSeparada) {
			((EditText) findViewById(R.id.editNumPre))
					.setVisibility(View.VISIBLE);
			findViewById(R.id.txPresupInicial).setVisibility(View.VISIBLE);
		}

		((CheckBox) findViewById(R.id.cbImportarDesdeArchivo))
				.setChecked(prefFactura.getBoolean(PERMIT_IMPORT_FILE, true));

		((CheckBox) findViewById(R.id.cbRedondearTotal))
				.setChecked(prefFactura.getBoolean(REDONDEAR_TOTALES, false));

		boolean controlarNum = prefFactura
				.getBoolean("controlarNumeracion", false);
		((CheckBox) findViewById(R.id.cbControlarNumeracion))
				.setChecked(controlarNum);
		// Automatic invoice numbering hides the manual rows. For orders, the row is shown when
		// numbering is manual.
		if (controlarNum)
			findViewById(R.id.layConfNumeracion).setVisibility(View.GONE);

		boolean controlarNumOrden = prefOrdenes
				.getBoolean("controlarNumeracion", false);
		((CheckBox) findViewById(R.id.cbControlarNumeracionOrden))
				.setChecked(controlarNumOrden);
		if (controlarNumOrden == false)
			findViewById(R.id.layConfNumOrden).setVisibility(View.VISIBLE);

		SharedPreferences preferenciasUsuario = this.getSharedPreferences(
				"PreferenciasUsuarios", Context.MODE_PRIVATE);
		int usuario = preferenciasUsuario.getInt("idUsuario", 0);

		// Order starting number from the orders file, or the user's last order plus one when none
		// is stored.
		String numOrden = String.valueOf(getNumOrdenCompraInicial(this,
				usuario));

		EditText editTx9 = (EditText) findViewById(R.id.edNumInOrden);
		editTx9.setText(numOrden);

		editTx = (EditText) findViewById(R.id.editRetencion);
		String retenc = String.valueOf(df.format(preferenciasfac.getFloat(
				"retencion", 0.0f)));
		editTx.setText(retenc);

		Spinner spin = (Spinner) findViewById(R.id.spinnerFacturas);
		// formatoFactura is stored one-based and the spinners are zero-based: a stored 1 selects
		// the first entry, and a stored 9 selects the TICKET position.
		spin.setSelection(prefFactura.getInt("formatoFactura", 1) - 1);

		Spinner spinOrden = (Spinner) findViewById(R.id.spinnerFormatoOrden);
		spinOrden.setSelection(prefOrdenes.getInt("formatoFactura", 1) - 1);

		((CheckBox) findViewById(R.id.checkBoxDescuento))
				.setChecked(prefFactura.getBoolean("descuentoProducto", true));

		((CheckBox) findViewById(R.id.checkBoxInventario)).setChecked(prefFactura
				.getBoolean("controlInventario", false));

		((CheckBox) findViewById(R.id.cbMostrarFiltroProdAlta))
				.setChecked(prefFactura.getBoolean("filtrarProd", true));

		((CheckBox) findViewById(R.id.cbVerNombreComercial))
				.setChecked(prefFactura.getBoolean("vernombrecomercial", false));

		((CheckBox) findViewById(R.id.cbanexo)).setChecked(prefFactura.getBoolean(
				"mostraranexo", false));
		
		((CheckBox)findViewById(R.id.cbJustificante)).setChecked(prefFactura.getBoolean(MOSTRAR_JUSTIFICANTE, false));

		((CheckBox) findViewById(R.id.cbMostrarClienteEnTicket))
				.setChecked(prefFactura.getBoolean("MostrarClienteEnTicket",
						true));

		((CheckBox) findViewById(R.id.cbOcultarRemesasVencidasFac))
		.setChecked(prefFactura.getBoolean("OcultarRemesasVencidas",
				false));

		
		
		((CheckBox) findViewById(R.id.checkBoxDescuentoOrden))
				.setChecked(prefOrdenes.getBoolean("descuentoProducto", true));

		((CheckBox) findViewById(R.id.checkBoxInventarioOrden))
				.setChecked(prefOrdenes.getBoolean("controlInventario", false));


		((CheckBox) findViewById(R.id.cbMostrarFiltroProdAltaOrden))
				.setChecked(prefOrdenes.getBoolean("filtrarProd", true));

		((CheckBox) findViewById(R.id.cbVerNombreComercialOrden))
				.setChecked(prefOrdenes.getBoolean("vernombrecomercial", false));

		((CheckBox) findViewById(R.id.cbanexoOrden)).setChecked(prefOrdenes
				.getBoolean("mostraranexo", false));
		
		((CheckBox)findViewById(R.id.cbJustificanteOrden)).setChecked(prefOrdenes.getBoolean(MOSTRAR_JUSTIFICANTE, false));

		((CheckBox) findViewById(R.id.cbMostrarClienteEnTicketOrdenes))
				.setChecked(prefOrdenes.getBoolean("MostrarClienteEnTicketOrdenes",
						true));

		// Header styles are stored by name ("cabeceraazul" when none), and the adapter maps the
		// name back to a spinner position.
		Spinner spinner = (Spinner) findViewById(R.id.spinnerCabeceras);
		AdaptadorSpinnerImagen adap = (AdaptadorSpinnerImagen) spinner
				.getAdapter();

		int pos = adap.getPos(preferenciasfac.getString("cabecera",
				"cabeceraazul"));

		spinner.setSelection(pos);

		spinner = (Spinner) findViewById(R.id.spinnerCabecerasOrden);
		adap = (AdaptadorSpinnerImagen) spinner.getAdapter();

		pos = adap.getPos(prefOrdenes.getString("cabecera",
				"cabeceraazul"));

		spinner.setSelection(pos);

		// Configuracion formato numerico
		int tipoDecimal = preferenciasfac.getInt("decimal",
				getDecimalSeparatorDefault());
		// A missing "decimal" key falls back to the locale's separator, so a first run matches the
		// device.
		switch (tipoDecimal) {
		case DECIMAL_COMA:
			((RadioButton) findViewById(R.id.radDecimComa)).setChecked(true);
			break;
		case DECIMAL_PUNTO:
			((RadioButton) findViewById(R.id.radDecimPunto)).setChecked(true);
			break;
		}

		// true selects the 8-line radio; unset or false selects 16 lines.
		boolean Ocholineas = preferenciasfac.getBoolean("Ocholineas", false);
		if (Ocholineas == true)
			((RadioButton) findViewById(R.id.rad8lineas)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.rad16lineas)).setChecked(true);

		((CheckBox) findViewById(R.id.cbSepMiles)).setChecked(preferenciasfac
				.getBoolean("separadorMiles", false));

		((CheckBox) findViewById(R.id.cbOcultarDecimales))
				.setChecked(preferenciasfac
						.getBoolean("ocultarDecimales", false));

		((CheckBox) findViewById(R.id.cbVencDias)).setChecked(preferenciasfac
				.getBoolean("verVencDias", true));

		((CheckBox) findViewById(R.id.cbVencDiasOrden))
				.setChecked(prefOrdenes.getBoolean("verVencDias", true));

		((CheckBox) findViewById(R.id.cbactivarregimenespecialagrario))
				.setChecked(preferenciasfac
						.getBoolean("mostrarregimenespecial1", false));

		((CheckBox) findViewById(R.id.cbimpuestospordefecto))
				.setChecked(preferenciasfac
						.getBoolean("impuestospordefecto", true));

		((TextView) findViewById(R.id.txEquiv)).setText(PersonalizacionTextos
				.getEquivalencia(this) + "(%) " + getString(R.string.TipoderecargoB));
		((TextView) findViewById(R.id.txRetencion)).setText(PersonalizacionTextos
				.getRetencion(this) + " %");

		// Configurar Radiobuttons tipo de calculo
		if (preferenciasfac.getInt("tipocalculo", 0) == 0)
			((RadioButton) findViewById(R.id.Radiotipocalculo1)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.Radiotipocalculo2)).setChecked(true);

		if (prefOrdenes.getInt("tipocalculo", 0) == 0)
			((RadioButton) findViewById(R.id.Radiotipocalculo1Orden))
					.setChecked(true);
		else
			((RadioButton) findViewById(R.id.Radiotipocalculo2Orden))
					.setChecked(true);

		// Currency and date format are read and later saved through ConfiguracionUsuario rather
		// than these preference files.
		ConfiguracionUsuario.cargarDivisa(this,
				((Spinner) findViewById(R.id.spinnerDivisas)));

		ConfiguracionUsuario.cargarFormatoFecha(this,
				((Spinner) findViewById(R.id.spinnerformatofecha)));

		ConfiguracionUsuario.cargarLogo(this);
		
		// FIFO is selected unless false was stored.
		if (isFifo(ctx) == true)
			((RadioButton) findViewById(R.id.radFifo)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.radLifo)).setChecked(true);

		((CheckBox) findViewById(R.id.cbMostrarRemesas))
		.setChecked(mostrarIdRemesa(ctx));


		return true;
	}
	
	
	/**
	 * Stores the FIFO/LIFO choice in the invoice file and commits at once; isFifo reads it back
	 * with true as default.
	 */
	public static void setFifo(Context ctx, boolean isFifo) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		prefFactura.edit().putBoolean("fifo", isFifo).commit();

	}

	public static boolean isFifo(Context ctx) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		return prefFactura.getBoolean("fifo", true);

	}
	
	/**
	 * Remittance-id visibility, shared by both document types in the invoice file, off by default.
	 */
	public static void setMostrarIdRemesa(Context ctx, boolean mostrar) {
		SharedPreferences prefFactura = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		prefFactura.edit().putBoolean("mostrarIdRemesa", mostrar).commit();

	}

	public static boolean mostrarIdRemesa(Context ctx) {
		SharedPreferences prefFactura = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		return prefFactura.getBoolean("mostrarIdRemesa", false);

	}

	/**
	 * Per-file flag: callers pass ARCH_PREF_FACTURA or ARCH_PREF_ORDEN to choose the document
	 * type; off by default.
	 */
	public static boolean mostrarDatosAdic(Context ctx, String pref) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(pref,
				Context.MODE_PRIVATE);
		return prefFactura.getBoolean("mostrarDatosAdic", false);

	}

	public static void setMostrarDatosAdic(Context ctx, String pref,
			boolean mostrar) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(pref,
				Context.MODE_PRIVATE);
		prefFactura.edit().putBoolean("mostrarDatosAdic", mostrar).commit();

	}

	/**
	 * Per-file PVP display flag with the same file choice; off by default.
	 */
	public static boolean mostrarPVP(Context ctx, String pref) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(pref,
				Context.MODE_PRIVATE);
		return prefFactura.getBoolean("mostrarPVP", false);

	}

	public static void setMostrarPVP(Context ctx, String pref, boolean mostrar) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(pref,
				Context.MODE_PRIVATE);
		prefFactura.edit().putBoolean("mostrarPVP", mostrar).commit();

	}

	/**
	 * Whether totals are rounded, from the invoice file only, off by default.
	 */
	public static boolean redondearTotales(Context ctx) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		return prefFactura.getBoolean(REDONDEAR_TOTALES, false);

	}

	/**
	 * Due-date days are shown unless the chosen file stores false.
	 */
	public static boolean showVencimiento(Context ctx, String archivoPref) {
		SharedPreferences pref = ctx.getSharedPreferences(archivoPref,
				Context.MODE_PRIVATE);
		return pref.getBoolean("verVencDias", true);
	}

	/**
	 * Collects invoice and order settings from the form. The flags at the top are committed at
	 * once through static setters. The rest go into two editors that are committed together at the
	 * end, so an early false return from the trade-name checks drops the editor changes but keeps
	 * those first flags.
	 */
	private boolean guardarPreferencias() {

		setMostrarDatosAdic(this, ARCH_PREF_FACTURA,
				((CheckBox) findViewById(R.id.cbMostrarDatosAdic)).isChecked());
		setMostrarDatosAdic(this, ARCH_PREF_ORDEN,
				((CheckBox) findViewById(R.id.cbMostrarDatosAdicOrden))
						.isChecked());

		setMostrarPVP(this, ARCH_PREF_FACTURA,
				((CheckBox) findViewById(R.id.cbMostrarPVP)).isChecked());
		setMostrarPVP(this, ARCH_PREF_ORDEN,
				((CheckBox) findViewById(R.id.cbMostrarPVPOrden)).isChecked());

		setMostrarIdRemesa(ctx, ((CheckBox) findViewById(R.id.cbMostrarRemesas)).isChecked());
		
		setFifo(ctx, ((RadioButton) findViewById(R.id.radFifo)).isChecked());
		
		SharedPreferences.Editor editorFac = prefFactura.edit();
		SharedPreferences preferenciasPrefOr = this
				.getSharedPreferences(ARCH_PREF_ORDEN,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editorOrdenes = preferenciasPrefOr.edit();

		boolean controlarNumeracion = ((CheckBox) findViewById(R.id.cbControlarNumeracion))
				.isChecked();
		editorFac.putBoolean("controlarNumeracion",
				controlarNumeracion);

		boolean controlarNumeracionOrden = ((CheckBox) findViewById(R.id.cbControlarNumeracionOrden))
				.isChecked();
		editorOrdenes.putBoolean("controlarNumeracion",
				controlarNumeracionOrden);

		// Starting numbers are saved only while invoice numbering is manual; an empty field stores
		// 1.
		if (!controlarNumeracion) {
			Integer numInt, numIntPre, numInTAlb;
			EditText editTx2 = (EditText) findViewById(R.id.editNumPre);
			if (editTx2.getText().toString().length() == 0)
				numIntPre = 1;
			else
				numIntPre = Integer.valueOf(editTx2.getText().toString());

			EditText editTx = (EditText) findViewById(R.id.editNumFac);
			if (editTx.getText().toString().length() == 0)
				numInt = 1;
			else
				numInt = Integer.valueOf(editTx.getText().toString());

			editTx2 = (EditText) findViewById(R.id.editNumAlbIni);
			if (editTx2.getText().toString().length() == 0)
				numInTAlb = 1;
			else
				numInTAlb = Integer.valueOf(editTx2.getText().toString());

			editorFac.putInt("numFacInicial", numInt);
			editorFac.putInt("numPreInicial", numIntPre);
			editorFac.putInt(NUM_ALBARAN_INICIAL, numInTAlb);

			boolean tiponumeracion = ((CheckBox) findViewById(R.id.checkBoxNumeracion))
					.isChecked();
			editorFac.putBoolean("numSeparada", tiponumeracion);
		}
		// The same rule for the order starting number, written to the orders file.
		if (!controlarNumeracionOrden) {
			Integer numInt;
			EditText editTx = (EditText) findViewById(R.id.edNumInOrden);
			if (editTx.getText().toString().length() == 0)
				numInt = 1;
			else
				numInt = Integer.valueOf(editTx.getText().toString());

			editorOrdenes.putInt(NUM_ORDEN_INICIAL, numInt);
		}

		// Refuses to save while trade names are on and some matching clients have a blank trade
		// name.
		if (((CheckBox) findViewById(R.id.cbVerNombreComercial)).isChecked()
				&& TieneNombresComercialesVacios(false)) {
			Toast.makeText(this, getString(R.string.nombrescomercialesvacios),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		if (((CheckBox) findViewById(R.id.cbVerNombreComercialOrden))
				.isChecked() && TieneNombresComercialesVacios(true)) {
			Toast.makeText(this, getString(R.string.nombrescomercialesvacios),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		// Parses the rate fields with the input formatter, up to four decimals; an empty field
		// stores 0. num is reset before each field, so a ParseException stores 0 rather than the
		// previous field's value. For example, "21,5" with the comma setting stores 21.5.
		DecimalFormat format = ConfiguracionFactura.getDecimalFormatEditText(this);
		Float num = 0.0f;

		EditText editTx = (EditText) findViewById(R.id.editIva);
		if (editTx.getText().toString().length() == 0)
			editorFac.putFloat("iva", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editorFac.putFloat("iva", num);
		}
		num = 0.0f;

		editTx = (EditText) findViewById(R.id.editIva2);
		if (editTx.getText().toString().length() == 0)
			editorFac.putFloat("iva2", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editorFac.putFloat("iva2", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editIva3);
		if (editTx.getText().toString().length() == 0)
			editorFac.putFloat("iva3", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editorFac.putFloat("iva3", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editEquivalencia);
		if (editTx.getText().toString().length() == 0)
			editorFac.putFloat("equivalencia", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editorFac.putFloat("equivalencia", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editEquivalencia2);
		if (editTx.getText().toString().length() == 0)
			editorFac.putFloat("equivalencia2", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editorFac.putFloat("equivalencia2", num);
		}
		
		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editEquivalencia3);
		if (editTx.getText().toString().length() == 0)
			editorFac.putFloat("equivalencia3", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editorFac.putFloat("equivalencia3", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editRetencion);
		if (editTx.getText().toString().length() == 0)
			editorFac.putFloat("retencion", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			editorFac.putFloat("retencion", num);
		}

		Spinner spinner = (Spinner) findViewById(R.id.spinnerFacturas);
		// Converts the zero-based spinner position back to the one-based stored format number.
		int fac = spinner.getSelectedItemPosition() + 1;
		editorFac.putInt("formatoFactura", fac);

		spinner = (Spinner) findViewById(R.id.spinnerFormatoOrden);
		fac = spinner.getSelectedItemPosition() + 1;

		editorOrdenes.putInt("formatoFactura", fac);

		boolean desc = ((CheckBox) findViewById(R.id.checkBoxDescuento))
				.isChecked();
		editorFac.putBoolean("descuentoProducto", desc);

		desc = ((CheckBox) findViewById(R.id.checkBoxDescuentoOrden))
				.isChecked();
		editorOrdenes.putBoolean("descuentoProducto", desc);

		boolean inven = ((CheckBox) findViewById(R.id.checkBoxInventario))
				.isChecked();
		// A single inventory value is written to both files, since the two checkboxes are kept
		// equal.
		editorFac.putBoolean("controlInventario", inven);

		editorOrdenes.putBoolean("controlInventario", inven);

		boolean filtro = ((CheckBox) findViewById(R.id.cbMostrarFiltroProdAlta))
				.isChecked();
		editorFac.putBoolean("filtrarProd", filtro);

		filtro = ((CheckBox) findViewById(R.id.cbMostrarFiltroProdAltaOrden))
				.isChecked();
		editorOrdenes.putBoolean("filtrarProd", filtro);

		boolean vernombrecomercial = ((CheckBox) findViewById(R.id.cbVerNombreComercial))
				.isChecked();
		editorFac.putBoolean("vernombrecomercial", vernombrecomercial);

		vernombrecomercial = ((CheckBox) findViewById(R.id.cbVerNombreComercialOrden))
				.isChecked();
		editorOrdenes.putBoolean("vernombrecomercial", vernombrecomercial);

		boolean MostrarAnexo = ((CheckBox) findViewById(R.id.cbanexo)).isChecked();
		editorFac.putBoolean("mostraranexo", MostrarAnexo);

		MostrarAnexo = ((CheckBox) findViewById(R.id.cbanexoOrden)).isChecked();
		editorOrdenes.putBoolean("mostraranexo", MostrarAnexo);
		
		editorFac.putBoolean(MOSTRAR_JUSTIFICANTE, ((CheckBox) findViewById(R.id.cbJustificante)).isChecked());

		editorOrdenes.putBoolean(MOSTRAR_JUSTIFICANTE, ((CheckBox) findViewById(R.id.cbJustificanteOrden)).isChecked());
		
		spinner = (Spinner) findViewById(R.id.spinnerCabeceras);
		AdaptadorSpinnerImagen adap = (AdaptadorSpinnerImagen) spinner
				.getAdapter();
		// Saves the header by its name from the adapter rather than its position; cargarInterfaz
		// looks the name up again.
		String cabecera = adap.getItem(spinner.getSelectedItemPosition());
		editorFac.putString("cabecera", cabecera);

		spinner = (Spinner) findViewById(R.id.spinnerCabecerasOrden);
		adap = (AdaptadorSpinnerImagen) spinner.getAdapter();
		cabecera = adap.getItem(spinner.getSelectedItemPosition());
		editorOrdenes.putString("cabecera", cabecera);

		editorFac.putBoolean("verVencDias",
				((CheckBox) findViewById(R.id.cbVencDias)).isChecked());

		editorOrdenes.putBoolean("verVencDias",
				((CheckBox) findViewById(R.id.cbVencDiasOrden)).isChecked());

		// Guardar configuracion formato numerico
		if (((RadioButton) findViewById(R.id.radDecimComa)).isChecked())
			editorFac.putInt("decimal", DECIMAL_COMA);
		else if (((RadioButton) findViewById(R.id.radDecimPunto)).isChecked())
			editorFac.putInt("decimal", DECIMAL_PUNTO);

		if (((RadioButton) findViewById(R.id.rad8lineas)).isChecked())
			editorFac.putBoolean("Ocholineas", true);
		else
			editorFac.putBoolean("Ocholineas", false);

		editorFac.putBoolean("separadorMiles",
				((CheckBox) findViewById(R.id.cbSepMiles)).isChecked());

		editorFac.putBoolean("ocultarDecimales",
				((CheckBox) findViewById(R.id.cbOcultarDecimales)).isChecked());

		editorFac.putBoolean(PERMIT_IMPORT_FILE,
				((CheckBox) findViewById(R.id.cbImportarDesdeArchivo))
						.isChecked());

		editorFac.putBoolean(REDONDEAR_TOTALES,
				((CheckBox) findViewById(R.id.cbRedondearTotal)).isChecked());

		// Guardar configuracion tipo de calculo

		if (((RadioButton) findViewById(R.id.Radiotipocalculo1)).isChecked())
			editorFac.putInt("tipocalculo", 0);
		else if (((RadioButton) findViewById(R.id.Radiotipocalculo2))
				.isChecked())
			editorFac.putInt("tipocalculo", 1);

		if (((RadioButton) findViewById(R.id.Radiotipocalculo1Orden))
				.isChecked())
			editorOrdenes.putInt("tipocalculo", 0);
		else if (((RadioButton) findViewById(R.id.Radiotipocalculo2Orden))
				.isChecked())
			editorOrdenes.putInt("tipocalculo", 1);

		// Currency and date format are saved by spinner position through ConfiguracionUsuario.
		Spinner comboDivisas = (Spinner) findViewById(R.id.spinnerDivisas);
		ConfiguracionUsuario.guardarDivisa(this,
				comboDivisas.getSelectedItemPosition());

		Spinner comboFormatoFecha = (Spinner) findViewById(R.id.spinnerformatofecha);
		ConfiguracionUsuario.guardarFormatoFecha(this,
				comboFormatoFecha.getSelectedItemPosition());

		// The logo is saved only when a new one was picked during this visit.
		if (bitmap != null) {
			ConfiguracionUsuario.guardarImagen(this, bitmap, mDbHelper);
		}

		boolean MostrarClienteEnTicket = ((CheckBox) findViewById(R.id.cbMostrarClienteEnTicket))
				.isChecked();
		editorFac
				.putBoolean("MostrarClienteEnTicket", MostrarClienteEnTicket);

		boolean MostrarClienteEnTicketOrdenes = ((CheckBox) findViewById(R.id.cbMostrarClienteEnTicketOrdenes))
				.isChecked();
		editorOrdenes.putBoolean("MostrarClienteEnTicketOrdenes",
				MostrarClienteEnTicketOrdenes);

		editorFac.putBoolean("mostrarregimenespecial1",
				((CheckBox) findViewById(R.id.cbactivarregimenespecialagrario))
						.isChecked());

		editorFac.putBoolean("impuestospordefecto",
				((CheckBox) findViewById(R.id.cbimpuestospordefecto))
						.isChecked());

		editorFac.putBoolean("OcultarRemesasVencidas",
				((CheckBox) findViewById(R.id.cbOcultarRemesasVencidasFac))
						.isChecked());
		
		// The non-short-circuit & makes both commits run even if the first fails; the result is
		// true only when both succeed.
		return editorFac.commit() & editorOrdenes.commit();
	}

	/**
	 * Its result is fixed at true, so this step never stops the save chain.
	 */
	private boolean guardarPreferencias2() {

		guardarPreferenciasIVA();

		return true;
	}

	/**
	 * Writes the same tax and surcharge rates into the orders file with the same parsing rules as
	 * guardarPreferencias, so both document types use one set of rates.
	 */
	private void guardarPreferenciasIVA() {
		SharedPreferences preferencias3 = this.getSharedPreferences(
				ConfiguracionFactura.ARCH_PREF_ORDEN, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferencias3.edit();

		DecimalFormat format = ConfiguracionFactura.getDecimalFormatEditText(this);
		Float num = 0.0f;

		EditText editTx = (EditText) findViewById(R.id.editIva);
		if (editTx.getText().toString().length() == 0)
			editor.putFloat("iva", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editor.putFloat("iva", num);
		}
		num = 0.0f;

		editTx = (EditText) findViewById(R.id.editIva2);
		if (editTx.getText().toString().length() == 0)
			editor.putFloat("iva2", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editor.putFloat("iva2", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editIva3);
		if (editTx.getText().toString().length() == 0)
			editor.putFloat("iva3", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editor.putFloat("iva3", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editEquivalencia);
		if (editTx.getText().toString().length() == 0)
			editor.putFloat("equivalencia", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editor.putFloat("equivalencia", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editEquivalencia2);
		if (editTx.getText().toString().length() == 0)
			editor.putFloat("equivalencia2", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editor.putFloat("equivalencia2", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editEquivalencia3);
		if (editTx.getText().toString().length() == 0)
			editor.putFloat("equivalencia3", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			editor.putFloat("equivalencia3", num);
		}

		num = 0.0f;
		editTx = (EditText) findViewById(R.id.editRetencion);
		if (editTx.getText().toString().length() == 0)
			editor.putFloat("retencion", 0.0f);
		else {

			try {
				num = format.parse(editTx.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			editor.putFloat("retencion", num);
		}

		editor.commit();
	}

	/**
	 * Validates both sections again and writes to parametros only when both pass. A
	 * consultaParametro result of "-1" is treated as "row missing". New rows get an insert of the
	 * mode (updated instead if the insert raises SQLException) and the encoded password, or "" for
	 * an empty one. Existing rows get a mode update, and a password update only in private mode
	 * and when the field no longer holds the placeholder.
	 */
	private boolean GuardarPasswordAdminSeller() {
		ValidacionesPasswordAdmin();
		ValidacionesPasswordSeller();
		if ("".equals(validacionesSeller) && "".equals(validacionesAdmin)) {

			// No existe el registro, se crea
			if ("-1".equals(mDbHelper
					.consultaParametro("ADMIN_PASSWORD"))) {
				CodificadorBase64 cb64;
				cb64 = new CodificadorBase64(pwd1);
				try {
					mDbHelper.insertTablaParametros(
							"PRIVATE_MODE_ADMIN", privateModeAdmin);
				} catch (SQLException sqlException) {
					mDbHelper.actualizaTablaParametros(
							"PRIVATE_MODE_ADMIN", privateModeAdmin);
					sqlException.printStackTrace();
				}
				// An empty password is stored as "" instead of an encoded value.
				String pass = "";
				if (!"".equals(pwd1)) {
					pass = cb64.getEncodedPassword();
				}
				mDbHelper.insertTablaParametros("ADMIN_PASSWORD",
						pass);
			} else {
				// Ya existe solo hay que actualizar
				CodificadorBase64 cb64;
				cb64 = new CodificadorBase64(pwd1);
				mDbHelper.actualizaTablaParametros(
						"PRIVATE_MODE_ADMIN", privateModeAdmin);
				if ("1".equals(privateModeAdmin)) {
					// The placeholder in the field means the stored password was not retyped, so
					// the old encoded value is kept.
					if (!"exis92!&".equals(pwd1)) {// solo si la contraseña ha cambiado
						String pass = cb64.getEncodedPassword();
						mDbHelper.actualizaTablaParametros(
								"ADMIN_PASSWORD", pass);
					}
				}
			}

			// The seller rows follow the same insert-or-update rules with pwd2 and
			// privateModeSeller.
			if ("-1".equals(mDbHelper
					.consultaParametro("SELLER_PASSWORD"))) {
				CodificadorBase64 cb64;
				cb64 = new CodificadorBase64(pwd2);
				try {
					mDbHelper.insertTablaParametros(
							"PRIVATE_MODE_SELLER", privateModeSeller);
				} catch (SQLException sqlException) {
					mDbHelper.actualizaTablaParametros(
							"PRIVATE_MODE_SELLER", privateModeSeller);
					sqlException.printStackTrace();
				}
				String pass = "";
				if (!"".equals(pwd2)) {
					pass = cb64.getEncodedPassword();
				}
				mDbHelper.insertTablaParametros("SELLER_PASSWORD",
						pass);
			} else {
				// Ya existe solo hay que actualizar
				CodificadorBase64 cb64;
				cb64 = new CodificadorBase64(pwd2);
				mDbHelper.actualizaTablaParametros(
						"PRIVATE_MODE_SELLER", privateModeSeller);
				if ("1".equals(privateModeSeller)) {
					if (!"exis92!&".equals(pwd2)) {// solo si la contraseña ha cambiado
						String pass = cb64.getEncodedPassword();
						mDbHelper.actualizaTablaParametros(
								"SELLER_PASSWORD", pass);
					}
				}
			}

			// Sets RESULT_OK and confirms with a toast before returning true to the save chain.
			setResult(RESULT_OK);

			Toast.makeText(this,
					getString(R.string.txGuardada),
					Toast.LENGTH_LONG).show();

			return true;
		}
		return false;
	}

	/**
	 * Validates and saves the customizable labels. An empty required text stops the save with
	 * focus on that field, with or without a toast depending on the field. Optional texts store ""
	 * or a resource default. Nothing is committed unless every required check passes, apart from
	 * the colors, e-mail texts, titles and text size written through their own setters.
	 */
	private boolean guardarPersonalizacionTextos() {

		SharedPreferences.Editor editor = prefFactura.edit();

		EditText editTx = (EditText) findViewById(R.id.iva);
		String text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("tipoimpuesto", text);

		editTx = (EditText) findViewById(R.id.retencion);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("txretencion", text);

		editTx = (EditText) findViewById(R.id.equivalencia);
		text = editTx.getText().toString();

		// At least three characters are needed because getRecargoCorto takes substring(0, 3) of
		// the stored text and would throw on a shorter one.
		if (text.length() < 3) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txlongitud), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("txequivalencia", text);

		editTx = (EditText) findViewById(R.id.nif);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("txnifcif", text);

		editTx = (EditText) findViewById(R.id.cabecerafactura);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("cabeceraFactura", text);

		editTx = (EditText) findViewById(R.id.cabecerapresupuesto);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("cabeceraPresupuesto", text);

		editTx = (EditText) findViewById(R.id.cabeceraorden);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("cabeceraOrdenCompra", text);

		editTx = (EditText) findViewById(R.id.cabeceraalbaran);
		text = editTx.getText().toString();

		// These three required fields return false with focus only and no message.
		if (text.length() == 0) {
			editTx.requestFocus();
			return false;
		}

		editor.putString("cabeceraAlbaran", text);

		editTx = (EditText) findViewById(R.id.albaran_menus);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			return false;
		}

		editor.putString("Albaran", text);

		editTx = (EditText) findViewById(R.id.edTicketAlbaran);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			return false;
		}

		editor.putString("TicketAlbaran", text);

		editTx = (EditText) findViewById(R.id.edTicketFactura);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString(TICKET_FACTURA, text);

		editTx = (EditText) findViewById(R.id.edTicketPresup);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString(TICKET_PRESUP, text);

		editTx = (EditText) findViewById(R.id.edTicketOrden);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString(TICKET_ORDEN, text);

		editTx = (EditText) findViewById(R.id.perstextonumeracionfac);
		text = editTx.getText().toString();

		// Optional numbering text; empty stores "".
		if (text.length() == 0) {
			editor.putString("textoNumeracionFactura", "");
		} else {
			editor.putString("textoNumeracionFactura", text);
		}

		// The PDF font and company-color choices are saved as spinner positions;
		// getColorDatosEmpSpinner maps the color position back to a color.
		int tipoletraPdf = ((Spinner) findViewById(R.id.sptipoletrapdf))
				.getSelectedItemPosition();

		editor.putInt("tipoletraPdf", tipoletraPdf);

		// Text sizes are saved as the selected strings, such as the "22" default for the
		// watermark, not as positions.
		String textsizemarcaagua = (String) sptextsizemarcaagua
				.getSelectedItem();
		editor.putString("textsizemarcaagua", textsizemarcaagua);

		String textsizeanexo = (String) sptextsizeanexo.getSelectedItem();
		editor.putString("textsizeanexo", textsizeanexo);

		int colortextoempresaPdf = ((Spinner) findViewById(R.id.spcolortextoempresapdf))
				.getSelectedItemPosition();

		editor.putInt("colortextoempresaPdf", colortextoempresaPdf);

		editTx = (EditText) findViewById(R.id.persTextoComentario);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			editor.putString("perstextocomentario", "");
		} else {
			editor.putString("perstextocomentario", text);
		}

		editTx = (EditText) findViewById(R.id.perstextomarcadeagua);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			editor.putString("perstextomarcadeagua", "");
		} else {
			editor.putString("perstextomarcadeagua", text);
		}

		editTx = (EditText) findViewById(R.id.perstextopiedepagina);
		text = editTx.getText().toString();

		// An empty footer stores the default resource text rather than "", and an empty annex
		// title does the same below.
		if (text.length() == 0) {
			editTx.requestFocus();
			editor.putString("perstextopiedepagina",
					ctx.getString(R.string.perstextopiedepagina2));
		} else {
			editor.putString("perstextopiedepagina", text);
		}

		editTx = (EditText) findViewById(R.id.anexo);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			editor.putString("anexo", ctx.getString(R.string.Anexo));
		} else {
			editor.putString("anexo", text);
		}

		editTx = (EditText) findViewById(R.id.editBaseImponible);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}

		editor.putString("perstextobasimp", text);

		editTx = (EditText) findViewById(R.id.edJustificante);
		text = editTx.getText().toString();

		if (text.length() == 0) {
			editTx.requestFocus();
			Toast.makeText(ctx, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		editor.putString(JUSTIFICANTE_PAGO, text);

		// Colors come from the preview views and are committed at once by their own setters,
		// independently of this editor.
		setColorTxCabecera(
				ctx,
				((TextView) findViewById(R.id.txColorCabecera))
						.getCurrentTextColor());

		setColorDatosEmpresa(
				ctx,
				((TextView) findViewById(R.id.txColorDatosEmp))
						.getCurrentTextColor());

		setColorDatosPie(ctx, piedepagina.getCurrentTextColor());
		setColorDatosMarcaAgua(ctx, marcadeagua.getCurrentTextColor());

		// The watermark angle is stored as 45 or 0 degrees.
		if (((RadioButton) findViewById(R.id.radioSiInclinado)).isChecked())
			editor.putInt("gradodeinclinacionmarcaagua", 45);
		else
			editor.putInt("gradodeinclinacionmarcaagua", 0);

		// The e-mail texts are written only with the e-mail purchase; without it the fields hold
		// the store message, which must not be stored.
		if (Tienda.personalizarEmailAdquirido(ctx)) {
			setTextoEmail(this, ConfiguracionFactura.ASUNTO_BACKUP,
					((EditText) findViewById(R.id.editAsuntoBackups))
							.getText().toString());
			setTextoEmail(this, ConfiguracionFactura.ASUNTO_FACTURA,
					((EditText) findViewById(R.id.editAsuntoFactura))
							.getText().toString());
			setTextoEmail(
					this,
					ConfiguracionFactura.ASUNTO_MULT_FACT,
					((EditText) findViewById(R.id.editAsuntoMultFacturas))
							.getText().toString());
			setTextoEmail(this, ConfiguracionFactura.MENS_BACKUP,
					((EditText) findViewById(R.id.editMensBackups))
							.getText().toString());
			setTextoEmail(this, ConfiguracionFactura.MENS_FACTURA,
					((EditText) findViewById(R.id.editMensFacturas))
							.getText().toString());
			setTextoEmail(this, ConfiguracionFactura.MENS_MULT_FAC,
					((EditText) findViewById(R.id.editMensMultFac))
							.getText().toString());
			setTextoEmail(this, ConfiguracionFactura.ASUNTO_ORDEN,
					((EditText) findViewById(R.id.editAsuntoOrden))
							.getText().toString());
			setTextoEmail(
					this,
					ConfiguracionFactura.ASUNTO_MULT_ORD,
					((EditText) findViewById(R.id.editAsuntoMultOrdenes))
							.getText().toString());
			setTextoEmail(this, ConfiguracionFactura.MENS_ORDEN,
					((EditText) findViewById(R.id.editMensOrdenes))
							.getText().toString());
			setTextoEmail(this, ConfiguracionFactura.MENS_MULT_ORD,
					((EditText) findViewById(R.id.editMensMultOrd))
							.getText().toString());
		}

		// The menu titles are written only with the menu-customization purchase.
		if (Tienda.personalizarMenuAdquirido(ctx)) {
			setTextoTitulos(this, ConfiguracionFactura.TITULO1,
					((EditText) findViewById(R.id.editModificarTitulos1))
							.getText().toString());
			setTextoTitulos(this, ConfiguracionFactura.TITULO2,
					((EditText) findViewById(R.id.editModificarTitulos2))
							.getText().toString());
			setTextoTitulos(this, ConfiguracionFactura.TITULO3,
					((EditText) findViewById(R.id.editModificarTitulos3))
							.getText().toString());
			setTextoTitulos(this, ConfiguracionFactura.TITULO4,
					((EditText) findViewById(R.id.editModificarTitulos4))
							.getText().toString());
		}

		// editTextSize holds one of "8" to "12", set from getProdTextSize or by dialogoFontSize.
		String textSize = ((EditText) findViewById(R.id.editTextSize))
				.getText().toString();
		ConfiguracionFactura.setProdTextSize(ctx,
				Integer.valueOf(textSize));

		TextView Tview = (TextView) findViewById(R.id.ImpresoraElegida);
		text = Tview.getText().toString();

		// With no printer label, the resource defaults for the name and package are stored;
		// otherwise the label text and the package chosen with it are stored.
		if (text.length() == 0) {
			Tview.requestFocus();
			editor.putString("nombreappimpresoraelegida",
					ctx.getString(R.string.Brother_Print));
			editor.putString("packageappimpresoraelegida",
					ctx.getString(R.string.Brother_Print_Package));

		} else {
			editor.putString("nombreappimpresoraelegida", text);
			editor.putString("packageappimpresoraelegida",
					AppPakage);
		}

		return editor.commit();
	}

	/**
	 * Writes only the tax label, under the same key that guardarPersonalizacionTextos uses.
	 */
	private void setTipoImpuesto(Context ctx, String tipoimpuesto) {

		SharedPreferences prefFactura = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		prefFactura.edit().putString("tipoimpuesto", tipoimpuesto).commit();

	}

	/**
	 * Stored invoice header text, or the resource default when it was never saved.
	 */
	public static String getTextoCabeceraFacturaPdf(Context ctx) {
		SharedPreferences preferencias = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, MODE_PRIVATE);

		String resp = preferencias.getString("cabeceraFactura",
				ctx.getString(R.string.txfacturamayus));

		return resp;
	}

	public static String getTextoCabeceraPresupuestoPdf(Context ctx) {
		SharedPreferences preferencias = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, MODE_PRIVATE);

		String resp = preferencias.getString("cabeceraPresupuesto",
				ctx.getString(R.string.txpresupmayus));

		return resp;
	}

	/**
	 * Tax label, with the resource default when unset; the two-argument form appends the rate, so
	 * label X and "21" give "X (21%)".
	 */
	public static String getImpuesto(Context ctx) {
		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getString("tipoimpuesto", ctx.getString(R.string.iva4));
	}

	public static String getImpuesto(Context ctx, String porc) {
		return getImpuesto(ctx) + " (" + porc + "%)";
	}

	/**
	 * Surcharge label read from the same key as getEquivalencia.
	 */
	public static String getRecargo(Context ctx) {
		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getString("txequivalencia",
						ctx.getString(R.string.recargoequivalencia));
	}

	/**
	 * Short form built from the first three characters; relies on guardarPersonalizacionTextos
	 * rejecting shorter texts.
	 */
	public static String getRecargoCorto(Context ctx) {
		String textocorto = ctx
				.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getString("txequivalencia",
						ctx.getString(R.string.recargoequivalencia))
				.substring(0, 3);
		return textocorto;
	}

	public static String getRecargo(Context ctx, String porc) {
		return getRecargo(ctx) + " (" + porc + "%)";
	}

	/**
	 * Display formatter. Separators come from "decimal"; the pattern is "0.00", or "#" when
	 * decimals are hidden, with "#,##" prefixed for thousands. For example, with comma and
	 * thousands on, 1234.5 formats as "1.234,50"; with decimals also hidden, 1234.7 formats as
	 * "1.235".
	 */
	public static DecimalFormat getDecimalFormatter(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		switch (pref.getInt("decimal", getDecimalSeparatorDefault())) {
		case ConfiguracionFactura.DECIMAL_COMA:
			otherSymbols.setDecimalSeparator(',');
			otherSymbols.setGroupingSeparator('.');
			break;
		case ConfiguracionFactura.DECIMAL_PUNTO:
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			break;
		}

		String patron;
		if (pref.getBoolean("ocultarDecimales", false)) {
			patron = "#";
		} else {
			patron = "0.00";
		}

		if (pref.getBoolean("separadorMiles", false)) {
			patron = "#,##" + patron;
		}

		DecimalFormat format = new DecimalFormat(patron, otherSymbols);

		return format;
	}

	/**
	 * Formatter used to parse typed rates: up to four optional decimals and no forced zeros. For
	 * example, 21.5 reads "21,5" with the comma setting. It ignores ocultarDecimales, so hidden
	 * decimals in the display never truncate what is parsed.
	 */
	public static DecimalFormat getDecimalFormatEditText(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		switch (pref.getInt("decimal", getDecimalSeparatorDefault())) {
		case ConfiguracionFactura.DECIMAL_COMA:
			otherSymbols.setDecimalSeparator(',');
			otherSymbols.setGroupingSeparator('.');
			break;
		case ConfiguracionFactura.DECIMAL_PUNTO:
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			break;
		}

		String patron = "#.####";

		if (pref.getBoolean("separadorMiles", false)) {
			patron = "#,##" + patron;
		}

		DecimalFormat format = new DecimalFormat(patron, otherSymbols);

		return format;
	}

	public static DecimalFormat getDecimalFormatterPrecio(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());
		switch (pref.getInt("decimal", getDecimalSeparatorDefault())) {
		case ConfiguracionFactura.DECIMAL_COMA:
			otherSymbols.setDecimalSeparator(',');
			otherSymbols.setGroupingSeparator('.');
			break;
		case ConfiguracionFactura.DECIMAL_PUNTO:
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			break;
		}

		String patron;
		if (pref.getBoolean("ocultarDecimales", false)) {
			patron = "#";
		} else {
			patron = "0.00#";
		}

		if (pref.getBoolean("separadorMiles", false)) {
			patron = "#,##" + patron;
		}

		DecimalFormat format = new DecimalFormat(patron, otherSymbols);

		return format;
	}

	/**
	 * Maps the locale's decimal separator: '.' gives DECIMAL_PUNTO, and any other character gives
	 * DECIMAL_COMA.
	 */
	private static int getDecimalSeparatorDefault() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
				Locale.getDefault());

		return otherSymbols.getDecimalSeparator() == '.' ? ConfiguracionFactura.DECIMAL_PUNTO
				: ConfiguracionFactura.DECIMAL_COMA;
	}

	/**
	 * Registers one watcher on all seven fields. Each edit reparses every non-empty field with the
	 * display formatter and only logs a stack trace for text that fails; the text and stored
	 * values are left unchanged.
	 */
	public static void addTextWatcher(final EditText edIva,
			final EditText edIva2, final EditText edIva3,
			final EditText edReten, final EditText edEqui,
			final EditText edEqui2, final EditText edEqui3, Context ctx) {

		final DecimalFormat df = ConfiguracionFactura.getDecimalFormatter(ctx);

		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String valor = edIva.getText().toString();

				if (valor.length() > 0) {
					try {
						df.parse(valor).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				valor = edIva2.getText().toString();

				if (valor.length() > 0) {
					try {
						df.parse(valor).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				valor = edIva3.getText().toString();

				if (valor.length() > 0) {
					try {
						df.parse(valor).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				valor = edEqui.getText().toString();

				if (valor.length() > 0) {
					try {
						df.parse(valor).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				valor = edEqui2.getText().toString();

				if (valor.length() > 0) {
					try {
						df.parse(valor).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				valor = edEqui3.getText().toString();

				if (valor.length() > 0) {
					try {
						df.parse(valor).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				valor = edReten.getText().toString();

				if (valor.length() > 0) {
					try {
						df.parse(valor).floatValue();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			}
		};

		edIva.addTextChangedListener(watcher);
		edIva2.addTextChangedListener(watcher);
		edIva3.addTextChangedListener(watcher);
		edEqui.addTextChangedListener(watcher);
		edEqui2.addTextChangedListener(watcher);
		edEqui3.addTextChangedListener(watcher);
		edReten.addTextChangedListener(watcher);
	}

	/**
	 * Looks up the stored header name in R.array.nombresCabeceras and uses its position in
	 * coloresCabeceras. A name not found, or found beyond the fifth position, gives white.
	 */
	public static int getColorCabecera(Context ctx, String archivoPref) {

		SharedPreferences pref = ctx.getSharedPreferences(archivoPref,
				Context.MODE_PRIVATE);

		ArrayList<String> cabeceras = new ArrayList<String>(
				Arrays.asList(ctx.getResources().getStringArray(
						R.array.nombresCabeceras)));

		int index = cabeceras.indexOf(pref.getString("cabecera",
				"cabeceraazul"));

		int i = Color.WHITE;

		if (index != -1)
			try {
				i = coloresCabeceras[index];
			} catch (IndexOutOfBoundsException e) {
			}

		return i;
	}

	/**
	 * Fills the customization section from stored texts, sizes and colors. It also sets textsizes
	 * and the adapters of the two size spinners, which getPos and guardarPersonalizacionTextos
	 * rely on, so it must run before either.
	 */
	private void cargarFormularioPersonalizacionTextos() {
		EditText editTx = null;
		editTx = (EditText) findViewById(R.id.iva);
		String tipoimpuesto = String.valueOf(getImpuesto(this));
		editTx.setText(tipoimpuesto);

		editTx = (EditText) findViewById(R.id.retencion);
		editTx.setText(getRetencion(this));

		editTx = (EditText) findViewById(R.id.equivalencia);
		editTx.setText(getEquivalencia(this));

		editTx = (EditText) findViewById(R.id.nif);
		editTx.setText(getNif(this));

		editTx = (EditText) findViewById(R.id.cabecerafactura);
		editTx.setText(getCabeceraFactura(this));

		editTx = (EditText) findViewById(R.id.cabecerapresupuesto);
		editTx.setText(getCabeceraPresupuesto(this));

		editTx = (EditText) findViewById(R.id.cabeceraalbaran);
		editTx.setText(PersonalizacionTextos.getCabeceraAlbaran(this));

		editTx = (EditText) findViewById(R.id.albaran_menus);
		editTx.setText(PersonalizacionTextos.getAlbaran(this));

		((EditText) findViewById(R.id.edTicketAlbaran)).setText(PersonalizacionTextos
				.getTicketAlbaran(this));

		((EditText) findViewById(R.id.edTicketFactura))
				.setText(getTicketFactura(this));

		((EditText) findViewById(R.id.edTicketPresup))
				.setText(getTicketPresupuesto(this));

		((EditText) findViewById(R.id.edTicketOrden))
				.setText(getTicketOrdenCompra(this));

		((EditText) findViewById(R.id.edJustificante))
				.setText(getJustificante(this));
		
		
		// The order header text is hidden when orders are switched off in the menu settings, which
		// is possible only with the purchase.
		if (Tienda.personalizarMenuAdquirido(this)
				&& !ConfiguracionFactura.mostrarOrdenes(this)) {
			findViewById(R.id.cabeceraorden).setVisibility(View.GONE);
			findViewById(R.id.txTitCabeceraOrden).setVisibility(View.GONE);
		}

		editTx = (EditText) findViewById(R.id.cabeceraorden);
		editTx.setText(getCabeceraOrdenDeCompra(this));

		editTx = (EditText) findViewById(R.id.perstextonumeracionfac);
		editTx.setText(getTextoNumeracion(this));

		int tipoletraPdf = prefFactura.getInt("tipoletraPdf", 0);
		// A stored position outside the spinner's list is caught as IndexOutOfBoundsException and
		// logged, keeping the default selection.
		try {
			((Spinner) findViewById(R.id.sptipoletrapdf))
					.setSelection(tipoletraPdf);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		try {
			sptextsizemarcaagua = (Spinner) findViewById(R.id.sptextsizemarcaagua);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.textsize,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sptextsizemarcaagua.setAdapter(adapter);

			textsizes = getResources().getStringArray(R.array.textsize);

			String textsizeelegido = prefFactura.getString("textsizemarcaagua",
					"22");

			// getPos returns -1 when the saved size is not in R.array.textsize.
			int pos = getPos(textsizeelegido);
			sptextsizemarcaagua.setSelection(pos);

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		try {
			sptextsizeanexo = (Spinner) findViewById(R.id.sptextsizeanexo);

			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.textsize,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sptextsizeanexo.setAdapter(adapter);

			textsizes = getResources().getStringArray(R.array.textsize);

			String textsizeelegido = prefFactura.getString("textsizeanexo", "8");

			int pos = getPos(textsizeelegido);
			sptextsizeanexo.setSelection(pos);

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// A stored 45 selects the inclined watermark; any other value selects upright.
		if (prefFactura.getInt("gradodeinclinacionmarcaagua", 0) == 45)
			((RadioButton) findViewById(R.id.radioSiInclinado)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.radioNoInclinado)).setChecked(true);

		int colortextoempresaPdf = prefFactura
				.getInt("colortextoempresaPdf", 0);
		try {
			((Spinner) findViewById(R.id.spcolortextoempresapdf))
					.setSelection(colortextoempresaPdf);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		editTx = (EditText) findViewById(R.id.persTextoComentario);
		editTx.setText(getpersTextoComentario(this));

		editTx = (EditText) findViewById(R.id.perstextopiedepagina);
		editTx.setText(getpersTextoPieDePagina(this));

		editTx = (EditText) findViewById(R.id.perstextomarcadeagua);
		editTx.setText(getpersTextoMarcaDeAgua(this));

		editTx = (EditText) findViewById(R.id.anexo);
		editTx.setText(getpersTextoAnexo(this));

		editTx = (EditText) findViewById(R.id.editBaseImponible);
		editTx.setText(getPersTextoBaseImp(this));

		((TextView) findViewById(R.id.txColorCabecera))
				.setTextColor(getColorCabeceraInt(ctx));
		((TextView) findViewById(R.id.txColorCabecera))
				.setText(getCabeceraFactura(ctx));
		((TextView) findViewById(R.id.txColorCabecera))
				.setBackgroundColor(ConfiguracionFactura.getColorCabecera(this,
						ConfiguracionFactura.ARCH_PREF_FACTURA));

		((TextView) findViewById(R.id.txColorDatosEmp))
				.setTextColor(getColorDatosEmpresaInt(ctx));

		piedepagina.setTextColor(getColorDatosPieInt(ctx));

		marcadeagua.setTextColor(getColorDatosMarcaAguaInt(ctx));

		((TextView) findViewById(R.id.editTextSize))
				.setText(String.valueOf(getProdTextSize(ctx)));

		// The e-mail and menu-title parts depend on purchases and are filled by their own methods.
		configurarPersEmail();

		configurarPersMenus();

	}

	/**
	 * With the e-mail purchase, shows the editable templates, and the order ones only while orders
	 * are visible. Without it, the ten fields are disabled and filled with the store message,
	 * which guardarPersonalizacionTextos skips for the same reason.
	 */
	private void configurarPersEmail() {

		if (Tienda.personalizarEmailAdquirido(ctx)) {
			findViewById(R.id.layAdquirirFuncion3).setVisibility(View.GONE);
			findViewById(R.id.layoutTextEmails).setVisibility(View.VISIBLE);

			if (ConfiguracionFactura.mostrarOrdenes(this))
				findViewById(R.id.layoutTextEmailsordenes).setVisibility(
						View.VISIBLE);
			else
				findViewById(R.id.layoutTextEmailsordenes).setVisibility(
						View.GONE);

			((EditText) findViewById(R.id.editAsuntoBackups))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.ASUNTO_BACKUP));
			((EditText) findViewById(R.id.editAsuntoFactura))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.ASUNTO_FACTURA));
			((EditText) findViewById(R.id.editAsuntoMultFacturas))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.ASUNTO_MULT_FACT));
			((EditText) findViewById(R.id.editMensBackups))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.MENS_BACKUP));
			((EditText) findViewById(R.id.editMensFacturas))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.MENS_FACTURA));
			((EditText) findViewById(R.id.editMensMultFac))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.MENS_MULT_FAC));
			((EditText) findViewById(R.id.editAsuntoOrden))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.ASUNTO_ORDEN));
			((EditText) findViewById(R.id.editAsuntoMultOrdenes))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.ASUNTO_MULT_ORD));
			((EditText) findViewById(R.id.editMensOrdenes))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.MENS_ORDEN));
			((EditText) findViewById(R.id.editMensMultOrd))
					.setText(ConfiguracionFactura.getTextoEmail(this,
							ConfiguracionFactura.MENS_MULT_ORD));

		} else {
			findViewById(R.id.editAsuntoBackups).setEnabled(false);
			findViewById(R.id.editAsuntoFactura).setEnabled(false);
			findViewById(R.id.editAsuntoMultFacturas).setEnabled(false);
			findViewById(R.id.editMensBackups).setEnabled(false);
			findViewById(R.id.editMensFacturas).setEnabled(false);
			findViewById(R.id.editMensMultFac).setEnabled(false);
			findViewById(R.id.editAsuntoOrden).setEnabled(false);
			findViewById(R.id.editAsuntoMultOrdenes).setEnabled(false);
			findViewById(R.id.editMensOrdenes).setEnabled(false);
			findViewById(R.id.editMensMultOrd).setEnabled(false);

			String mens = getString(R.string.mens_adquirir_en_tienda);
			((EditText) findViewById(R.id.editAsuntoBackups)).setText(mens);
			((EditText) findViewById(R.id.editAsuntoFactura)).setText(mens);
			((EditText) findViewById(R.id.editAsuntoMultFacturas)).setText(mens);
			((EditText) findViewById(R.id.editMensBackups)).setText(mens);
			((EditText) findViewById(R.id.editMensFacturas)).setText(mens);
			((EditText) findViewById(R.id.editMensMultFac)).setText(mens);
			((EditText) findViewById(R.id.editAsuntoOrden)).setText(mens);
			((EditText) findViewById(R.id.editAsuntoMultOrdenes)).setText(mens);
			((EditText) findViewById(R.id.editMensOrdenes)).setText(mens);
			((EditText) findViewById(R.id.editMensMultOrd)).setText(mens);

		}

	}

	/**
	 * Titles 1 and 3 are shown in upper case. An empty stored title is replaced by its default
	 * resource text, even when the fields are disabled for lack of the purchase.
	 */
	private void configurarPersMenus() {
		if (Tienda.personalizarMenuAdquirido(ctx)) {
			findViewById(R.id.layAdquirirFuncionModificarTitulos)
					.setVisibility(View.GONE);
			findViewById(R.id.layoutModificarTitulos).setVisibility(
					View.VISIBLE);

			((EditText) findViewById(R.id.editModificarTitulos1))
					.setText(ConfiguracionFactura.getTextoTitulos(this,
							ConfiguracionFactura.TITULO1).toUpperCase());
			((EditText) findViewById(R.id.editModificarTitulos2))
					.setText(ConfiguracionFactura.getTextoTitulos(this,
							ConfiguracionFactura.TITULO2));
			((EditText) findViewById(R.id.editModificarTitulos3))
					.setText(ConfiguracionFactura.getTextoTitulos(this,
							ConfiguracionFactura.TITULO3).toUpperCase());
			((EditText) findViewById(R.id.editModificarTitulos4))
					.setText(ConfiguracionFactura.getTextoTitulos(this,
							ConfiguracionFactura.TITULO4));

		} else {
			findViewById(R.id.editModificarTitulos1).setEnabled(false);
			findViewById(R.id.editModificarTitulos2).setEnabled(false);
			findViewById(R.id.editModificarTitulos3).setEnabled(false);
			findViewById(R.id.editModificarTitulos4).setEnabled(false);
		}

		if ("".equals(ConfiguracionFactura.getTextoTitulos(this,
				ConfiguracionFactura.TITULO1)))
			((EditText) findViewById(R.id.editModificarTitulos1)).setText(getString(
					R.string.facturas).toUpperCase());
		if ("".equals(ConfiguracionFactura.getTextoTitulos(this,
				ConfiguracionFactura.TITULO2)))
			((EditText) findViewById(R.id.editModificarTitulos2)).setText(getString(
					R.string.altafacturas));
		if ("".equals(ConfiguracionFactura.getTextoTitulos(this,
				ConfiguracionFactura.TITULO3)))
			((EditText) findViewById(R.id.editModificarTitulos3))
					.setText(getString(R.string.ordenes_de_compra).toUpperCase());
		if ("".equals(ConfiguracionFactura.getTextoTitulos(this,
				ConfiguracionFactura.TITULO4)))
			((EditText) findViewById(R.id.editModificarTitulos4)).setText(getString(
					R.string.altaorden));

	}

	/**
	 * Preselects the current size: "9" maps to 1 through "12" to 4, and anything else to 0 ("8").
	 * Any size above 8 is applied only after the user accepts a warning; 8 is applied directly.
	 */
	private void dialogoFontSize() {
		String current = ((EditText) findViewById(R.id.editTextSize)).getText()
				.toString();

		Builder dialog = new AlertDialog.Builder(this);

		int sel = 0;

		if (current.equals("9"))
			sel = 1;
		else if (current.equals("10"))
			sel = 2;
		else if (current.equals("11"))
			sel = 3;
		else if (current.equals("12"))
			sel = 4;

		final CharSequence[] items = { "8", "9", "10", "11", "12" };

		dialog.setSingleChoiceItems(items, sel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String select = String.valueOf(items[which]);

						dialog.dismiss();

						if (which > 0) {
							Builder dial = new AlertDialog.Builder(ctx);

							dial.setTitle(R.string.atencion);
							dial.setMessage(R.string.advertencia_tam_letra);

							dial.setPositiveButton(R.string.aceptar,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											((TextView) findViewById(R.id.editTextSize))
													.setText(select);

										}
									});

							dial.create().show();
						} else {
							((TextView) findViewById(R.id.editTextSize))
									.setText(select);
						}

					}
				});

		dialog.create().show();

	}

	/**
	 * Loads the private modes and passwords from parametros. Mode "1" checks the box and shows its
	 * rows. A stored non-empty password is shown as the placeholder in both fields, never as the
	 * real value, and validation and save treat the placeholder as "unchanged".
	 */
	private void CargaDatosPasswords() {
		Cursor ListaCursor = mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "PRIVATE_MODE_ADMIN");
		startManagingCursor(ListaCursor);
		mcbprivatemodeadmin.setChecked(false);
		// Starts from unchecked and hidden, so a missing row means private mode is off.
		// OcultarAdmin also unchecks seller mode, so the seller state is loaded after the admin
		// one.
		OcultarAdmin();
		if (ListaCursor.moveToFirst()) {
			String pMode = ListaCursor.getString(ListaCursor.getColumnIndex("valor"));
			if (!"".equals(pMode) && pMode != null) {
				if ("1".equals(pMode)) {// modo privado
					mcbprivatemodeadmin.setChecked(true);
					MostrarAdmin();
				}

			}
			// The admin password is looked up only when the admin mode row exists.
			ListaCursor = mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "ADMIN_PASSWORD");
			if (ListaCursor.moveToFirst()) {
				String pwd = ListaCursor.getString(ListaCursor.getColumnIndex("valor"));
				if (!"".equals(pwd) && pwd != null) {
					// Texto de relleno que indica que ya hay una contraseña guardada
					pwdselect.setText("exis92!&");
					pwdrepeat.setText("exis92!&");
				}
			}

		}

		stopManagingCursor(ListaCursor);
		ListaCursor.close();
		Cursor ListaCursor2 = mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "PRIVATE_MODE_SELLER");
		startManagingCursor(ListaCursor2);
		mcbprivatemodeseller.setChecked(false);
		OcultarSeller();
		if (ListaCursor2.moveToFirst()) {
			String pMode = ListaCursor2.getString(ListaCursor2.getColumnIndex("valor"));
			if (!"".equals(pMode) && pMode != null) {
				if ("1".equals(pMode)) {// modo privado
					mcbprivatemodeseller.setChecked(true);
					MostrarSeller();
				}

			}
			// The same for the seller password, which is looked up only when the seller mode row
			// exists.
			Cursor ListaCursor3 = mDbHelper.RecuperaRegistrosEnCursorLike("parametros", "clave", "SELLER_PASSWORD");
			if (ListaCursor3.moveToFirst()) {
				String pwd = ListaCursor3.getString(ListaCursor3.getColumnIndex("valor"));
				if (!"".equals(pwd) && pwd != null) {
					pwdselect2.setText("exis92!&");
					pwdrepeat2.setText("exis92!&");
				}
			}
			ListaCursor3.close();
		}

		stopManagingCursor(ListaCursor2);
		ListaCursor2.close();
		password_admin_ant = mcbprivatemodeadmin.isChecked();
		password_seller_ant = mcbprivatemodeseller.isChecked() ? true : false;
		pwdselect1_ant = String.valueOf(pwdselect.getText());
		pwdselect2_ant = String.valueOf(pwdselect2.getText());
	}
	
	/**
	 * Label and fields come from the saved printer, with the resource defaults when none was
	 * saved.
	 */
	private void CargarImpresora() {
		TextView Tview = (TextView) findViewById(R.id.ImpresoraElegida);
		Tview.setText(getAppNameImpresora(this));
		AppName = getAppNameImpresora(this);
		AppPakage = getPackageImpresoraElegida(this);
	}

	/**
	 * Product filter in the add screens, on unless the chosen file stores false.
	 */
	static public boolean filtrarProductosEnAltaFacturas(Context ctx, String archivoPref) {
		SharedPreferences prefFactura = ctx.getSharedPreferences(archivoPref,
				Context.MODE_PRIVATE);
		return prefFactura.getBoolean("filtrarProd", true);
	}

	static public boolean VerNombreComercial(Context ctx, String archivoPref) {
		SharedPreferences prefFactura = ctx.getSharedPreferences(archivoPref,
				Context.MODE_PRIVATE);
		return prefFactura.getBoolean("vernombrecomercial", false);
	}

	static public boolean MostrarAnexo(Context ctx, String archivoPref) {
		SharedPreferences prefFactura = ctx.getSharedPreferences(archivoPref,
				Context.MODE_PRIVATE);
		return prefFactura.getBoolean("mostraranexo", false);
	}
	
	public static boolean mostrarJustificante(Context ctx,
			String archivoPref) {
		SharedPreferences preferencias = ctx.getSharedPreferences(archivoPref,
				MODE_PRIVATE);

		return preferencias.getBoolean(MOSTRAR_JUSTIFICANTE, false);
	}


	/**
	 * The default argument is evaluated before getInt, so the database is opened and queried even
	 * when a stored number exists. For example, with no stored value and last order 41, it returns
	 * 42.
	 */
	static public int getNumOrdenCompraInicial(Context ctx, int usuario) {
		DbAdapter dbAdapter = new DbAdapter(ctx);
		SharedPreferences prefOrdenes = ctx.getSharedPreferences(ARCH_PREF_ORDEN,
				Context.MODE_PRIVATE);
		return prefOrdenes.getInt(NUM_ORDEN_INICIAL,
				(dbAdapter.open().getUltimaOrden(usuario)) + 1);
	}

	/**
	 * The same fallback for delivery notes, using the invoice file and the last delivery note plus
	 * one.
	 */
	static public int getNumAlbaranInicial(Context ctx, int usuario) {
		DbAdapter dbAdapter = new DbAdapter(ctx);
		SharedPreferences prefOrdenes = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return prefOrdenes.getInt(NUM_ALBARAN_INICIAL,
				(dbAdapter.open().getUltimoAlbaran(usuario) + 1));
	}

	/**
	 * Importing from a file is allowed unless false was stored.
	 */
	static public boolean permitirImportarArchivo(Context ctx) {
		SharedPreferences prefFactura = ctx.getSharedPreferences(
				ARCH_PREF_FACTURA, Context.MODE_PRIVATE);
		return prefFactura.getBoolean(PERMIT_IMPORT_FILE, true);
	}

	/**
	 * These text getters read the invoice file and fall back to resource strings, except the
	 * numbering, comment and watermark texts, which fall back to "".
	 */
	static public String getRetencion(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("txretencion", ctx.getString(R.string.retencion));
	}

	static public String getEquivalencia(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("txequivalencia",
				ctx.getString(R.string.recargoequivalencia));
	}

	static public String getNif(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("txnifcif", ctx.getString(R.string.nifcif));
	}

	static public String getCabeceraFactura(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("cabeceraFactura",
				ctx.getString(R.string.txfacturamayus));
	}

	static public String getCabeceraPresupuesto(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("cabeceraPresupuesto",
				ctx.getString(R.string.txpresupmayus));
	}

	static public String getCabeceraOrdenDeCompra(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("cabeceraOrdenCompra",
				ctx.getString(R.string.txordenmayus));
	}

	static public String getTextoNumeracion(Context ctx) {

		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getString("textoNumeracionFactura", "");
	}

	static public String getpersTextoComentario(Context ctx) {
		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getString("perstextocomentario", "");
	}

	static public String getpersTextoAnexo(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("anexo", ctx.getString(R.string.Anexo));
	}
	
	static public String getpersTextoPieDePagina(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("perstextopiedepagina",
				ctx.getString(R.string.perstextopiedepagina2));
	}

	private static void setColorDatosPie(Context ctx, int color) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		pref.edit().putInt("colortxdatospie", color).commit();
	}

	/**
	 * Footer color, or the rojoclaro value when it was never saved; the RGB variant splits it with
	 * Utiles.colorToRGB.
	 */
	public static int getColorDatosPieInt(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);

		int rojoclaro = Color.argb(0xff, 0xf6, 0xa0, 0xa5);
		return pref.getInt("colortxdatospie", rojoclaro);
	}

	public static int[] getColorDatosPieRGB(Context ctx) {
		int color = getColorDatosPieInt(ctx);

		return Utiles.colorToRGB(color);

	}

	static public String getpersTextoMarcaDeAgua(Context ctx) {

		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getString("perstextomarcadeagua", "");
	}

	/**
	 * Printer name and package fall back to the resource defaults that
	 * guardarPersonalizacionTextos also stores for an empty label.
	 */
	static public String getAppNameImpresora(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("nombreappimpresoraelegida",
				ctx.getString(R.string.Brother_Print));
	}

	static public String getPackageImpresoraElegida(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("packageappimpresoraelegida",
				ctx.getString(R.string.Brother_Print_Package));
	}

	private static void setColorDatosMarcaAgua(Context ctx, int color) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		pref.edit().putInt("colortxdatosmarcaagua", color).commit();
	}

	/**
	 * Watermark color with the same rojoclaro default as the footer.
	 */
	public static int getColorDatosMarcaAguaInt(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);

		int rojoclaro = Color.argb(0xff, 0xf6, 0xa0, 0xa5);
		return pref.getInt("colortxdatosmarcaagua", rojoclaro);
	}

	public static int[] getColorDatosMarcaAguaRGB(Context ctx) {
		int color = getColorDatosMarcaAguaInt(ctx);

		return Utiles.colorToRGB(color);

	}

	/**
	 * Sizes are returned as the stored strings, "22" for the watermark and "8" for the annex by
	 * default.
	 */
	public static String getTextSizeMarcaAgua(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);

		return pref.getString("textsizemarcaagua", "22");
	}

	public static String getTextSizeAnexo(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);

		return pref.getString("textsizeanexo", "8");
	}

	/**
	 * Watermark angle in degrees, 0 or 45 as saved by guardarPersonalizacionTextos.
	 */
	public static int getgradoInclinacionMarcaAgua(Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);

		return pref.getInt("gradodeinclinacionmarcaagua", 0);

	}

	private static void setColorDatosEmpresa(Context ctx, int color) {

		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		pref.edit().putInt("colortxdatosemp", color).commit();
	}

	/**
	 * Company-data and header text colors default to black.
	 */
	public static int getColorDatosEmpresaInt(Context ctx) {
		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getInt("colortxdatosemp", Color.BLACK);
	}

	public static int[] getColorDatosEmpRGB(Context ctx) {
		int color = getColorDatosEmpresaInt(ctx);
		return Utiles.colorToRGB(color);

	}

	private static void setColorTxCabecera(Context ctx, int color) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		pref.edit().putInt("colortxcabecera", color).commit();
	}

	public static int getColorCabeceraInt(Context ctx) {

		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getInt("colortxcabecera", Color.BLACK);

	}
	
	public static String getPersTextoBaseImp(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString("perstextobasimp",
				ctx.getString(R.string.baseimp2));
 
	}

	public static int[] getColorCabeceraRGB(Context ctx) {
		int color = getColorCabeceraInt(ctx);
		return Utiles.colorToRGB(color);

	}

	/**
	 * Returns the index of the first textsizes entry equal to textsize, or -1 if there is none.
	 * Setting i to the array length ends the loop right after a match.
	 */
	public int getPos(String textsize) {
		int pos = -1;
		for (int i = 0; i < textsizes.length; i++) {
			if (textsizes[i].equals(textsize)) {
				pos = i;
				i = textsizes.length;
			}
		}
		return pos;
	}

	/**
	 * The tipo argument is the preference key itself, such as ASUNTO_FACTURA; getTextoEmail reads
	 * an unset key as "".
	 */
	public static void setTextoEmail(Context ctx, String tipo, String texto) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		pref.edit().putString(tipo, texto).commit();
	}

	public static String getTextoEmail(Context ctx, String tipo) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString(tipo, "");
	}

	public static void setTextoTitulos(Context ctx, String tipo, String texto) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		pref.edit().putString(tipo, texto).commit();
	}

	public static String getTextoTitulos(Context ctx, String tipo) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString(tipo, "");
	}

	/**
	 * Ticket titles, each with its own resource default.
	 */
	public static String getTicketFactura(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString(TICKET_FACTURA, ctx.getString(R.string.ticket_factura));
	}

	public static String getTicketPresupuesto(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString(TICKET_PRESUP, ctx.getString(R.string.ticket_presupuesto));
	}

	public static String getTicketOrdenCompra(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString(TICKET_ORDEN, ctx.getString(R.string.ticket_orden));
	}

	/**
	 * Text size stored under ProdTextSize, read back with 8 as default.
	 */
	public static void setProdTextSize(Context ctx, int size) {

		ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.edit().putInt(TEXT_SIZE, size).commit();

	}

	public static int getProdTextSize(Context ctx) {

		return ctx.getSharedPreferences(ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getInt(TEXT_SIZE, 8);

	}

	public static String getJustificante(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(ARCH_PREF_FACTURA,
				Context.MODE_PRIVATE);
		return pref.getString(JUSTIFICANTE_PAGO, ctx.getString(R.string.justificante));
	}

	/**
	 * The menu flags live in the "Pref" file and each reader defaults to shown.
	 */
	public static void setMostrarControlGastos(Context ctx, boolean mostrar) {
		SharedPreferences pref = ctx.getSharedPreferences(
				NOMBRE_ARCH_PREF_PERS_MENU, Context.MODE_PRIVATE);
		pref.edit().putBoolean("showControlGastos", mostrar).commit();
	}

	public static void setMostrarTablon(Context ctx, boolean mostrar) {
		SharedPreferences pref = ctx.getSharedPreferences(
				NOMBRE_ARCH_PREF_PERS_MENU, Context.MODE_PRIVATE);
		pref.edit().putBoolean("showTablon", mostrar).commit();
	}

	public static void setMostrarGooglePlay(Context ctx, boolean mostrar) {
		SharedPreferences pref = ctx.getSharedPreferences(
				NOMBRE_ARCH_PREF_PERS_MENU, Context.MODE_PRIVATE);
		pref.edit().putBoolean("showGooglePlay", mostrar).commit();
	}

	public static void setMostrarOrdenes(Context ctx, boolean mostrar) {
		SharedPreferences pref = ctx.getSharedPreferences(
				NOMBRE_ARCH_PREF_PERS_MENU, Context.MODE_PRIVATE);
		pref.edit().putBoolean("showOrdenes", mostrar).commit();
	}

	public static boolean mostrarTablon(Context ctx) {
		return ctx.getSharedPreferences(NOMBRE_ARCH_PREF_PERS_MENU,
				Context.MODE_PRIVATE).getBoolean("showTablon", true);
	}

	public static boolean mostrarGooglePlay(Context ctx) {
		return ctx.getSharedPreferences(NOMBRE_ARCH_PREF_PERS_MENU,
				Context.MODE_PRIVATE).getBoolean("showGooglePlay", true);
	}

	public static boolean mostrarControlGastos(Context ctx) {
		return ctx.getSharedPreferences(NOMBRE_ARCH_PREF_PERS_MENU,
				Context.MODE_PRIVATE).getBoolean("showControlGastos", true);
	}

	public static boolean mostrarOrdenes(Context ctx) {
		return ctx.getSharedPreferences(NOMBRE_ARCH_PREF_PERS_MENU,
				Context.MODE_PRIVATE).getBoolean("showOrdenes", true);
	}

	/**
	 * The inventory flag is read from the invoice file only; guardarPreferencias keeps the orders
	 * file equal.
	 */
	public static boolean controlarInventario(Context ctx) {
		return ctx.getSharedPreferences(
				ConfiguracionFactura.ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getBoolean("controlInventario", false);
	}

	/**
	 * The invoice and order variants use different keys; both default to true.
	 */
	public static boolean MostrarClienteEnTicket(Context ctx,
			String archivoPref) {

		return ctx.getSharedPreferences(archivoPref, Context.MODE_PRIVATE)
				.getBoolean("MostrarClienteEnTicket", true);
	}

	public static boolean MostrarClienteEnTicketOrdenes(Context ctx,
			String archivoPref) {

		return ctx.getSharedPreferences(archivoPref, Context.MODE_PRIVATE)
				.getBoolean("MostrarClienteEnTicketOrdenes", true);
	}

	/**
	 * Overdue remittances are shown unless this invoice-file flag is true.
	 */
	public static boolean ocultarRemesasVencidas(Context ctx) {
		return ctx.getSharedPreferences(
				ConfiguracionFactura.ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getBoolean("OcultarRemesasVencidas", false);
	}
	
	/**
	 * Hides the admin password rows and button and unchecks seller mode, since seller mode
	 * requires admin mode. The seller rows are hidden separately by OcultarSeller.
	 */
	private void OcultarAdmin() {
		LinearLayout llpwd = (LinearLayout) findViewById(R.id.llpwd);
		llpwd.setVisibility(View.GONE);
		LinearLayout llrpwd = (LinearLayout) findViewById(R.id.llrpwd);
		llrpwd.setVisibility(View.GONE);

		mcbprivatemodeseller.setChecked(false);
		btn_aceptar1.setVisibility(View.GONE);

	}

	/**
	 * Shows the admin rows only for a session where DialogoLogin.getAccesoConAdmin is true.
	 */
	private void MostrarAdmin() {
		if (DialogoLogin.getAccesoConAdmin(mDbHelper)) {
			LinearLayout llpwd = (LinearLayout) findViewById(R.id.llpwd);
			llpwd.setVisibility(View.VISIBLE);
			LinearLayout llrpwd = (LinearLayout) findViewById(R.id.llrpwd);
			llrpwd.setVisibility(View.VISIBLE);

			btn_aceptar1.setVisibility(View.VISIBLE);

		}
	}

	private void OcultarSeller() {

		LinearLayout llpwd = (LinearLayout) findViewById(R.id.llpwd2);
		llpwd.setVisibility(View.GONE);
		LinearLayout llrpwd = (LinearLayout) findViewById(R.id.llrpwd2);
		llrpwd.setVisibility(View.GONE);

		btn_aceptar2.setVisibility(View.GONE);

	}

	/**
	 * Shows the seller password rows and accept button; the callers have already checked that
	 * admin mode is on.
	 */
	private void MostrarSeller() {
		LinearLayout llpwd = (LinearLayout) findViewById(R.id.llpwd2);
		llpwd.setVisibility(View.VISIBLE);
		LinearLayout llrpwd = (LinearLayout) findViewById(R.id.llrpwd2);
		llrpwd.setVisibility(View.VISIBLE);

		btn_aceptar2.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Maps the stored company-color spinner position to a color. Positions 6 and 9 use fixed RGB
	 * values; the other listed positions take the pdfjet RGB components cast to int; any other
	 * value falls back to black.
	 */
	public static int getColorDatosEmpSpinner(Context ctx) {
		int colortextoempresaPdf = ctx.getSharedPreferences(
				ConfiguracionFactura.ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getInt("colortextoempresaPdf", 0);
		switch (colortextoempresaPdf) {

		case (0):// Color Negro
			return Color.rgb((int) RGB.BLACK[0], (int) RGB.BLACK[1],
					(int) RGB.BLACK[2]);
		case (1):// Color Rojo
			return Color.rgb((int) RGB.RED[0], (int) RGB.RED[1],
					(int) RGB.RED[2]);
		case (2):// Color Bandera Roja
			return Color.rgb((int) RGB.OLD_GLORY_RED[0],
					(int) RGB.OLD_GLORY_RED[1], (int) RGB.OLD_GLORY_RED[2]);
		case (3):// Color Azul
			return Color.rgb((int) RGB.BLUE[0], (int) RGB.BLUE[1],
					(int) RGB.BLUE[2]);
		case (4):// Color Bandera Azul
			return Color.rgb((int) RGB.OLD_GLORY_BLUE[0],
					(int) RGB.OLD_GLORY_BLUE[1], (int) RGB.OLD_GLORY_BLUE[2]);
		case (5):// Color Verde
			return Color.rgb((int) RGB.GREEN[0], (int) RGB.GREEN[1],
					(int) RGB.GREEN[2]);
		case (6):// Color Verde oscuro
			return Color.rgb(38, 115, 72);
		case (7):// Color Magenta
			return Color.rgb((int) RGB.MAGENTA[0], (int) RGB.MAGENTA[1],
					(int) RGB.MAGENTA[2]);
		case (8):// Color Gris
			return Color.rgb((int) RGB.GREY[0], (int) RGB.GREY[1],
					(int) RGB.GREY[2]);
		case (9):// Color Morado
			return Color.rgb(89, 33, 80);
		default:
			return Color.rgb((int) RGB.BLACK[0], (int) RGB.BLACK[1],
					(int) RGB.BLACK[2]);
		}

	}
	
	/**
	 * Starts the gallery picker on the given activity with request code 1, matching
	 * PICKFILE_RESULT_CODE.
	 */
	public static void elegirImagen(Activity ctx) {

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		int PICKFILE_RESULT_CODE = 1;

		ctx.startActivityForResult(intent, PICKFILE_RESULT_CODE);

	}

	/**
	 * Deletes logo.png from the user's folder at once, after removing its media-store entry, and
	 * shows the app icon in its place. Any exception is reported through a notification.
	 */
	public void borrarImagen(Activity ctx) {
		try {
			String nombreFichero = "logo.png";
			ExternalStorageState eSs = new ExternalStorageState(
					ctx.getString(R.string.app_directoryname));
			SharedPreferences preferenciasUsuario = ctx.getSharedPreferences(
					"PreferenciasUsuarios", Context.MODE_PRIVATE);
			int idUsuario = preferenciasUsuario.getInt("idUsuario", 0);

			String CarpetaUsuario = Utiles.getCarpetaUsuario(ctx,
					idUsuario, mDbHelper);

			String path = CarpetaUsuario + "/" + nombreFichero;

			if (eSs.isPresentString(path)) {
				BorrarUriMediaMounted(path);
				eSs.delDirectorio(path);
			}
			((ImageView) findViewById(R.id.imagenLogo))
					.setImageResource(R.drawable.icon);
		} catch (Exception ex) {
			NotificationSender nM = new NotificationSender(ctx, "Error",
					ex.getMessage());
			nM.sendNotification();
		}

	}

	/**
	 * Scans the path to obtain its media URI and deletes that entry. Below KitKat it also
	 * broadcasts ACTION_MEDIA_MOUNTED to trigger a rescan; newer releases do not let ordinary apps
	 * send that broadcast.
	 */
	private void BorrarUriMediaMounted(String path) {
		MediaScannerConnection.scanFile(this, new String[] { path }, null,
				new OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						if (uri != null)
							getContentResolver().delete(uri, null, null);

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
								Uri.parse("file://"
										+ Environment.getExternalStorageDirectory())));

					}
				});

	}

	/**
	 * Decodes the picked image with BitmapFactory and shows it in imagenLogo. It returns null for
	 * other request codes, a cancelled pick, a missing file or data that does not decode. The
	 * stream is closed in finally even when decoding fails.
	 */
	public static Bitmap onImageResult(int requestCode, int resultCode,
			Intent data, Activity ctx) {
		Bitmap bitmap = null;
		int PICKFILE_RESULT_CODE = 1;
		InputStream is;

		if (requestCode == PICKFILE_RESULT_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				Log.i("uri imagen", selectedImage.toString());

				try {
					is = ctx.getContentResolver().openInputStream(selectedImage);
					BufferedInputStream bis = new BufferedInputStream(is);
					try {
						bitmap = BitmapFactory.decodeStream(bis);
					} finally {
						bis.close();
					}

					ImageView iv = (ImageView) ctx.findViewById(R.id.imagenLogo);
					iv.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * true means the 8-line layout; unset or false means 16 lines.
	 */
	public static boolean OchoLineas(Context ctx) {

		return ctx.getSharedPreferences(
				ConfiguracionFactura.ARCH_PREF_FACTURA, Context.MODE_PRIVATE)
				.getBoolean("Ocholineas", false);
	}
}
