/*
 * Edits the texts, colours and sizes used on generated documents and stores them in the
 * "PreferenciasFactura" shared preferences; the static getters let other code read each value,
 * falling back to a string resource or a fixed default when nothing is stored. In onCreate the
 * activity wires the listeners and then calls cargarFormulario, which fills every field from those
 * preferences. Pressing save runs guardar, but only after DialogoLogin.getAccesoConAdmin allows
 * it. The email texts and menu titles can only be edited once Tienda reports the matching
 * purchase. After the user returns from the Tienda screen, onActivityResult checks the purchases
 * again and unlocks the fields.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pdfjet.RGB;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class PersonalizacionTextos extends Activity {
	
	/**
	 * The "PreferenciasFactura" file, opened in onCreate; guardar builds its single batched editor
	 * from this instance.
	 */
	private SharedPreferences preferencias;
	/**
	 * Footer field; its current text colour is the colour being chosen, which guardar stores
	 * through setColorDatosPie.
	 */
	private EditText piedepagina;
	/**
	 * Watermark field; like the footer field, its text colour holds the chosen colour until
	 * guardar stores it with setColorDatosMarcaAgua.
	 */
	private EditText marcadeagua;
	/**
	 * Opened in onCreate and used only to ask DialogoLogin whether saving is allowed.
	 */
	private DbAdapter mDbHelper;
	
	/**
	 * Preference keys for the ticket titles; the getters below read them with a string-resource
	 * default, and guardar writes them only when non-empty.
	 */
	private static final String TICKET_PRESUP = "TicketPresup";
	private static final String TICKET_FACTURA = "TicketFactura";
	private static final String TICKET_ORDEN = "TicketOrden";
	public static final String TICKET_ALBARAN = "TicketAlbaran";
	
	/**
	 * Each email constant is used directly as a preference key in "PreferenciasFactura", read with
	 * an empty-string default by getTextoEmail.
	 */
	public static final String ASUNTO_BACKUP = "AsuntoBackup";
	public static final String ASUNTO_FACTURA = "AsuntoFactura";
	public static final String ASUNTO_MULT_FACT = "AsuntoMultFac";
	public static final String MENS_BACKUP = "MensBackup";
	public static final String MENS_FACTURA = "MensFactura";
	public static final String MENS_MULT_FAC = "MensMultFac";
	public static final String ASUNTO_ORDEN = "AsuntoOrden";
	public static final String ASUNTO_MULT_ORD = "AsuntoMultOrd";
	public static final String MENS_ORDEN = "MensOrden";
	public static final String MENS_MULT_ORD = "MensMultOrd";

	/**
	 * Keys for the four customisable titles; an empty stored value counts as unset, and
	 * configurarPersMenus shows a resource default in that case.
	 */
	public static final String TITULO1 = "Titulo1";
	public static final String TITULO2 = "Titulo2";
	public static final String TITULO3 = "Titulo3";
	public static final String TITULO4 = "Titulo4";

	private Spinner sptextsizemarcaagua;
	private Spinner sptextsizeanexo;
	/**
	 * Filled from R.array.textsize in cargarFormulario before getPos is called, because getPos
	 * searches this array.
	 */
	private String[] textsizes;

	/**
	 * Key for the product text size, stored as an int (not a string like the other sizes) with a
	 * default of 8.
	 */
	private static final String TEXT_SIZE = "ProdTextSize";
	public static final String ALBARAN ="Albaran";
	
	/**
	 * Set to this activity in onCreate; it is passed to the static helpers and used inside
	 * listeners and dialogs.
	 */
	private Activity ctx;
	private static final String JUSTIFICANTE_PAGO = "JustificantePago";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is applied before setContentView, so the inflated layout picks it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        
        setContentView(R.layout.perstextos);
    	setTitle(getString(R.string.conf_textos1));
    	// Mode 0 is Context.MODE_PRIVATE; every static getter below opens the same file by name,
    	// so they all see what guardar commits.
    	preferencias = getSharedPreferences("PreferenciasFactura",0);
    	mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		
		// The user name comes from a separate preferences file and shows "Usuario" when no name is
		// stored.
		SharedPreferences prefUser = getSharedPreferences("PreferenciasUsuarios",0);
        String nombreUsuario = prefUser.getString("nombre","Usuario");
        TextView textUsuario = (TextView) findViewById(R.id.textUsuario);
        textUsuario.setText(nombreUsuario);
        // Must be assigned before cargarFormulario runs, because it reads colours through ctx.
        ctx = this;
        
		findViewById(R.id.botonGuardar).setOnClickListener(new View.OnClickListener() {
            
			public void onClick(View v) {
            	// Saving is blocked with a long toast unless the access check returns true;
            	// nothing is written in that case.
            	if (DialogoLogin.getAccesoConAdmin(mDbHelper)) {
            		// guardar returns false either when a required field is empty or when the
            		// final commit fails; both show the same empty-text toast and keep the screen
            		// open.
            		if (guardar()) {
                		finish();
                	}
                	else {
                		Toast toast = Toast.makeText(PersonalizacionTextos.this, getString(R.string.error_txvacios_pers), Toast.LENGTH_SHORT);
                		toast.show();
                	}
            	}
            	else {
            		Toast toast = Toast.makeText(PersonalizacionTextos.this, getString(R.string.errsoloadmin), Toast.LENGTH_LONG);
            		toast.show();
            	}

            }
        });
		

        
        ImageView imAyuda = (ImageView) findViewById(R.id.imagenAyuda);
        imAyuda.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		DialogoResultado dR = new DialogoResultado(PersonalizacionTextos.this);
            	dR.mostrarResultado(getString(R.string.ayudaPersonalizacion));
            	dR.show();
        	}
        });
               
        findViewById(R.id.botonCancelar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        EditText etCabecera = (EditText) findViewById(R.id.cabecerafactura);
        // Copies the header text into the colour preview label on every change, so the preview
        // always shows the current header with its chosen colours.
        etCabecera.addTextChangedListener(new TextWatcher() {
        	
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
					TextView txColorCabecera = (TextView) findViewById(R.id.txColorCabecera);
					txColorCabecera.setText(s.toString());
				}
        });
		piedepagina = (EditText) findViewById(R.id.perstextopiedepagina);
		View imEditColorPie = findViewById(R.id.imEditColorPie);
		imEditColorPie.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The picker starts from the field's current text colour; onOk only recolours the
				// field, and nothing is stored until guardar reads that colour back.
				int initialColor = piedepagina.getCurrentTextColor();
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx, initialColor, new OnAmbilWarnaListener() {
					public void onOk(AmbilWarnaDialog dialog, int color) {
						piedepagina.setTextColor(color);
					}
					public void onCancel(AmbilWarnaDialog dialog) {}
				});		
				dialog.show();	
			}
		});
		
		marcadeagua = (EditText) findViewById(R.id.perstextomarcadeagua);
		View imEditColorMarcaAgua = findViewById(R.id.imEditColorMarcaAgua);
		imEditColorMarcaAgua.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int initialColor = marcadeagua.getCurrentTextColor();
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx, initialColor, new OnAmbilWarnaListener() {
					public void onOk(AmbilWarnaDialog dialog, int color) {
						marcadeagua.setTextColor(color);
					}
					public void onCancel(AmbilWarnaDialog dialog) {}
				});		
				dialog.show();	
			}
		});
		// Runs after piedepagina and marcadeagua are assigned, because it sets their text colours;
		// calling it earlier would hit null fields.
		cargarFormulario();
		
		// The company-data colour lives only as the text colour of txColorDatosEmp until guardar
		// stores it with setColorDatosEmpresa.
		View imEditColorDatos = findViewById(R.id.imEditColorDatos);
		imEditColorDatos.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView txColorDatosEmp = (TextView) findViewById(R.id.txColorDatosEmp);
				int currentTextColor = txColorDatosEmp.getCurrentTextColor();
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx, currentTextColor, new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						TextView txColorDatosEmp = (TextView) findViewById(R.id.txColorDatosEmp);
						txColorDatosEmp.setTextColor(color);
						
					}
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {}
				});
				dialog.show();
			}
		});
		
		// The header colour picker edits the preview label's text colour, the same label the
		// TextWatcher above keeps in sync with the header text.
		View imEditColorCab = findViewById(R.id.imEditColorCab);
		imEditColorCab.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView txColorCabecera = (TextView) findViewById(R.id.txColorCabecera);
				int currentTextColor = txColorCabecera.getCurrentTextColor();
				AmbilWarnaDialog dialog = new AmbilWarnaDialog(ctx, currentTextColor, new OnAmbilWarnaListener() {
					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						TextView txColorCabecera = (TextView) findViewById(R.id.txColorCabecera);
						txColorCabecera.setTextColor(color);
						
					}
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {}
				});
				dialog.show();
			}
		});
		
		// Both buy areas open Tienda with request code 0; onActivityResult ignores the code and
		// result and simply re-checks the purchases.
		findViewById(R.id.layAdquirirFuncion).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ctx, Tienda.class), 0);
			}
		});
		
		findViewById(R.id.layAdquirirFuncionModificarTitulos).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ctx, Tienda.class), 0);
			}
		});
		
		// The button and the size field itself open the same chooser, so the size field is only
		// changed through dialogoFontSize.
		findViewById(R.id.btEditarFontSize).setOnClickListener(new  OnClickListener() {
			public void onClick(View v) {
				dialogoFontSize();
			}
		});
		
		findViewById(R.id.editTextSize).setOnClickListener(new  OnClickListener() {
			public void onClick(View v) {
				dialogoFontSize();
			}
		});
		
		// Ads are loaded last, after the form is filled.
		Anuncios.cargarAnuncios(this);
    }
    
	// Sizes above the first one ask for confirmation before being applied
	private void dialogoFontSize() {
		// The chooser's preselected row comes from the text currently shown: "9" maps to index 1,
		// "10" to 2, "11" to 3 and "12" to 4, while "8" or any other text falls back to index 0.
		String current = ((EditText)findViewById(R.id.editTextSize)).getText().toString();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		int sel = 0;
		if (current.equals("9")) {
			sel = 1;
		}
		else if (current.equals("10")) {
			sel = 2;
		}
		else if (current.equals("11")) {
			sel = 3;
		}
		else if (current.equals("12")) {
			sel = 4;
		}
		// The row index matches the position in items, so for example which = 3 gives select =
		// "11".
		final CharSequence[] items = {"8", "9", "10", "11", "12" };
		dialog.setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String select = String.valueOf(items[which]);
				// The chooser closes first, so the warning dialog for larger sizes appears on its
				// own; if that warning is dismissed without accepting, the old size stays.
				dialog.dismiss();
				if (which > 0) {
					AlertDialog.Builder dial = new AlertDialog.Builder(ctx);
					dial.setTitle(R.string.atencion);
					dial.setMessage(R.string.advertencia_tam_letra);
					dial.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							((TextView)findViewById(R.id.editTextSize)).setText(select);
						}
					});
					dial.create().show();
				}
				else
				 ((TextView)findViewById(R.id.editTextSize)).setText(select);
			}
		});
		dialog.create().show();
	}
	/**
	 * Runs after Tienda returns, whatever the request or result code, so a purchase made there
	 * takes effect without reopening the screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Re-enables the email fields that configurarPersEmail disabled and then calls it again,
		// which replaces the purchase placeholder text with the stored email texts.
		if (Tienda.personalizarEmailAdquirido(ctx)) {
			findViewById(R.id.editAsuntoBackups).setEnabled(true);
			findViewById(R.id.editAsuntoFactura).setEnabled(true);
			findViewById(R.id.editAsuntoMultFacturas).setEnabled(true);
			findViewById(R.id.editMensBackups).setEnabled(true);
			findViewById(R.id.editMensFacturas).setEnabled(true);
			findViewById(R.id.editMensMultFac).setEnabled(true);
			
			findViewById(R.id.editAsuntoOrden).setEnabled(true);
			findViewById(R.id.editAsuntoMultOrdenes).setEnabled(true);
			findViewById(R.id.editMensOrdenes).setEnabled(true);
			findViewById(R.id.editMensMultOrd).setEnabled(true);
			
			configurarPersEmail();
		}
		// Same pattern for the titles: enable the four fields, then reload them through
		// configurarPersMenus.
		if (Tienda.personalizarMenuAdquirido(ctx)) {
			findViewById(R.id.editModificarTitulos1).setEnabled(true);
			findViewById(R.id.editModificarTitulos2).setEnabled(true);
			findViewById(R.id.editModificarTitulos3).setEnabled(true);
			findViewById(R.id.editModificarTitulos4).setEnabled(true);
			configurarPersMenus();
		}
	}

	/**
	 * Fills every control from stored values or their defaults. Text fields come first, then the
	 * spinners, the inclination radio buttons, colour previews and size, and finally the
	 * purchase-dependent email and title sections.
	 */
	private void cargarFormulario() {
    	EditText editTx = (EditText) findViewById(R.id.iva);
        // The tax value comes from ConfiguracionFactura and is shown as text; guardar stores the
        // edited text under "tipoimpuesto".
        String tipoimpuesto = String.valueOf(ConfiguracionFactura.getImpuesto(this));
        editTx.setText(tipoimpuesto);
        
        EditText editTx1 = (EditText) findViewById(R.id.retencion);
        editTx1.setText(getRetencion(this));
        
        EditText editTx2 = (EditText) findViewById(R.id.equivalencia);
        editTx2.setText(getEquivalencia(this));
        
        EditText editTx3 = (EditText) findViewById(R.id.nif);
        editTx3.setText(getNif(this));
        
        EditText editTx4 = (EditText) findViewById(R.id.cabecerafactura);
        editTx4.setText(getCabeceraFactura(this));
        EditText editTx5 = (EditText) findViewById(R.id.cabecerapresupuesto);
        editTx5.setText(getCabeceraPresupuesto(this));
        EditText editTx6 = (EditText) findViewById(R.id.cabeceraalbaran);
        editTx6.setText(getCabeceraAlbaran(this));
        EditText editTx7 = (EditText) findViewById(R.id.albaran_menus);
        editTx7.setText(getAlbaran(this));
        // Declared here but assigned after the orders check below.
        EditText editTx8;
        EditText editTx9;
        
        EditText editTx10 = (EditText) findViewById(R.id.edTicketAlbaran);
        editTx10.setText(getTicketAlbaran(this));
        
        EditText editTx11 = (EditText) findViewById(R.id.edTicketFactura);
        editTx11.setText(getTicketFactura(this));
        
        EditText editTx12 = (EditText) findViewById(R.id.edTicketPresup);
        editTx12.setText(getTicketPresupuesto(this));
        
        EditText editTx13 = (EditText) findViewById(R.id.edTicketOrden);
        editTx13.setText(getTicketOrdenCompra(this));
        
        EditText editTx14 = (EditText) findViewById(R.id.edJustificante);
        editTx14.setText(getJustificante(this));
        
        // The purchase-order header is hidden only when menu customisation is bought and orders
        // are turned off. The field is still filled below, so guardar's non-empty check on it sees
        // the stored value or the resource default.
        if (Tienda.personalizarMenuAdquirido(this) && !ConfiguracionFactura.mostrarOrdenes(this)) {
        	findViewById(R.id.cabeceraorden).setVisibility(View.GONE);
        	findViewById(R.id.txTitCabeceraOrden).setVisibility(View.GONE);
        }
        editTx8 = (EditText) findViewById(R.id.cabeceraorden);
        editTx8.setText(getCabeceraOrdenDeCompra(this));
        
        editTx9 = (EditText) findViewById(R.id.perstextonumeracionfac);
        editTx9.setText(getTextoNumeracion(this)); 
        
    	// The stored value is a spinner position; an IndexOutOfBoundsException from setSelection
    	// is caught and printed so loading continues.
    	int tipoletraPdf = preferencias.getInt("tipoletraPdf", 0);
    	try {
    	((Spinner)findViewById(R.id.sptipoletrapdf)).setSelection(tipoletraPdf);
    	} catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
    	try {
    		sptextsizemarcaagua = (Spinner) findViewById(R.id.sptextsizemarcaagua);
    		// The adapter and textsizes both come from R.array.textsize, so a position found by
    		// getPos lines up with the spinner rows; the stored size is a string with "22" as
    		// default.
    		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    				this, R.array.textsize, android.R.layout.simple_spinner_item);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sptextsizemarcaagua.setAdapter(adapter);
    		textsizes = getResources().getStringArray(R.array.textsize);
    		String textsizeelegido = preferencias.getString("textsizemarcaagua", "22");
    		int pos = getPos(textsizeelegido);
    		sptextsizemarcaagua.setSelection(pos);

    	}
    	catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
   	 try {
    		// Same setup as the watermark spinner, with "8" as the default annex size; getPos
    		// returns -1 when the stored text is not in the array.
    		sptextsizeanexo = (Spinner) findViewById(R.id.sptextsizeanexo);
    		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    				this, R.array.textsize, android.R.layout.simple_spinner_item);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sptextsizeanexo.setAdapter(adapter);
    		textsizes = getResources().getStringArray(R.array.textsize);
    		String textsizeelegido = preferencias.getString("textsizeanexo", "8");
    		int pos = getPos(textsizeelegido);
    		sptextsizeanexo.setSelection(pos);
    		
    	}
    	catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
   	 
   	 // Inclination is stored as either 45 or 0; only an exact 45 checks the "Si" radio button.
   	 if (preferencias.getInt("gradodeinclinacionmarcaagua", 0) == 45) {
   		 ((RadioButton)findViewById(R.id.radioSiInclinado)).setChecked(true);
   	 }
   	 else
   		 ((RadioButton)findViewById(R.id.radioNoInclinado)).setChecked(true);
   	// Company-text colour is kept as a spinner position, which getColorDatosEmpSpinner maps to a
   	// colour.
   	int colortextoempresaPdf = preferencias.getInt("colortextoempresaPdf", 0);
   	try {
   	((Spinner)findViewById(R.id.spcolortextoempresapdf)).setSelection(colortextoempresaPdf);
   	} catch (IndexOutOfBoundsException e) {
		e.printStackTrace();
	}
   	
   	EditText editComentario = (EditText) findViewById(R.id.persTextoComentario);
   	editComentario.setText(getpersTextoComentario(this));
   	EditText editPieDePagina = (EditText) findViewById(R.id.perstextopiedepagina);
   	editPieDePagina.setText(getpersTextoPieDePagina(this));
   	EditText editMarcaDeAgua = (EditText) findViewById(R.id.perstextomarcadeagua);
   	editMarcaDeAgua.setText(getpersTextoMarcaDeAgua(this));
   	EditText editAnexo = (EditText) findViewById(R.id.anexo);
   	editAnexo.setText(getpersTextoAnexo(this));
   	 EditText edBaseImp = (EditText) findViewById(R.id.editBaseImponible);
   	 edBaseImp.setText(getPersTextoBaseImp(this));
    	
  	
   	// The preview label combines the stored header text colour, the header text and the header
   	// background colour kept by ConfiguracionFactura.
   	TextView labelcolorcabecera = (TextView) findViewById(R.id.txColorCabecera);
    labelcolorcabecera.setTextColor(getColorCabeceraInt(ctx));
    labelcolorcabecera.setText(getCabeceraFactura(ctx));
	labelcolorcabecera.setBackgroundColor(ConfiguracionFactura.getColorCabecera(this, "PreferenciasFactura")); 
    TextView labelcolordatos = (TextView) findViewById(R.id.txColorDatosEmp);
    labelcolordatos.setTextColor(getColorDatosEmpresaInt(ctx));
    // Footer and watermark colours are shown as the fields' text colours, which guardar later
    // reads back to store them.
    piedepagina.setTextColor(getColorDatosPieInt(ctx));
    marcadeagua.setTextColor(getColorDatosMarcaAguaInt(ctx));
    
    TextView editTextSize = (TextView) findViewById(R.id.editTextSize);
    // getProdTextSize returns an int, so the field shows digits such as "8", which guardar later
    // parses.
    editTextSize.setText(String.valueOf(getProdTextSize(ctx)));
    
    // These run last, after all other fields are filled, since each one checks its Tienda purchase
    // state and may fill or disable its own fields.
    configurarPersEmail();
    configurarPersMenus();
	}
    
	
    /**
     * Returns the stored ALBARAN text, or the albaranMin resource when nothing is stored.
     */
    public static String getAlbaran(Context ctx) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
         return  preferencias.getString(ALBARAN, ctx.getString(R.string.albaranMin));
         
    }

	/**
	 * With the email feature bought, the buy area is hidden, the texts are shown and loaded, and
	 * the order email section appears only if orders are enabled. Otherwise every email field is
	 * disabled and shows the purchase message.
	 */
	private void configurarPersEmail() {
		if (Tienda.personalizarEmailAdquirido(ctx)) {
			findViewById(R.id.layAdquirirFuncion).setVisibility(View.GONE);
			findViewById(R.id.layoutTextEmails).setVisibility(View.VISIBLE);
			if (ConfiguracionFactura.mostrarOrdenes(this))
				findViewById(R.id.layoutTextEmailsordenes).setVisibility(View.VISIBLE);
			else findViewById(R.id.layoutTextEmailsordenes).setVisibility(View.GONE);
			((EditText)findViewById(R.id.editAsuntoBackups)).setText(getTextoEmail(this, ASUNTO_BACKUP));
			((EditText)findViewById(R.id.editAsuntoFactura)).setText(getTextoEmail(this, ASUNTO_FACTURA));
			((EditText)findViewById(R.id.editAsuntoMultFacturas)).setText(getTextoEmail(this, ASUNTO_MULT_FACT));
			((EditText)findViewById(R.id.editMensBackups)).setText(getTextoEmail(this, MENS_BACKUP));
			((EditText)findViewById(R.id.editMensFacturas)).setText(getTextoEmail(this, MENS_FACTURA));
			((EditText)findViewById(R.id.editMensMultFac)).setText(getTextoEmail(this, MENS_MULT_FAC));
			
			((EditText)findViewById(R.id.editAsuntoOrden)).setText(getTextoEmail(this, ASUNTO_ORDEN));
			((EditText)findViewById(R.id.editAsuntoMultOrdenes)).setText(getTextoEmail(this, ASUNTO_MULT_ORD));
			((EditText)findViewById(R.id.editMensOrdenes)).setText(getTextoEmail(this, MENS_ORDEN));
			((EditText)findViewById(R.id.editMensMultOrd)).setText(getTextoEmail(this, MENS_MULT_ORD));
		}
		
		else {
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
			// The placeholder is never stored, because guardar writes email texts only when the
			// purchase check passes.
			String mens = getString(R.string.mens_adquirir_en_tienda);
			((EditText)findViewById(R.id.editAsuntoBackups)).setText(mens);
			((EditText)findViewById(R.id.editAsuntoFactura)).setText(mens);
			((EditText)findViewById(R.id.editAsuntoMultFacturas)).setText(mens);
			((EditText)findViewById(R.id.editMensBackups)).setText(mens);
			((EditText)findViewById(R.id.editMensFacturas)).setText(mens);
			((EditText)findViewById(R.id.editMensMultFac)).setText(mens);
			
			((EditText)findViewById(R.id.editAsuntoOrden)).setText(mens);
			((EditText)findViewById(R.id.editAsuntoMultOrdenes)).setText(mens);
			((EditText)findViewById(R.id.editMensOrdenes)).setText(mens);
			((EditText)findViewById(R.id.editMensMultOrd)).setText(mens);
		}
	}
	/**
	 * With the feature bought, titles 1 and 3 are shown upper-cased, so saving stores them
	 * upper-cased; without it the four fields are only disabled.
	 */
	private void configurarPersMenus() {
		if (Tienda.personalizarMenuAdquirido(ctx)) {
			findViewById(R.id.layAdquirirFuncionModificarTitulos).setVisibility(View.GONE);
			findViewById(R.id.layoutModificarTitulos).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.editModificarTitulos1)).setText(getTextoTitulos(this, TITULO1).toUpperCase());
			((EditText)findViewById(R.id.editModificarTitulos2)).setText(getTextoTitulos(this, TITULO2));
			((EditText)findViewById(R.id.editModificarTitulos3)).setText(getTextoTitulos(this, TITULO3).toUpperCase());
			((EditText)findViewById(R.id.editModificarTitulos4)).setText(getTextoTitulos(this, TITULO4));
		}
		else {
			findViewById(R.id.editModificarTitulos1).setEnabled(false);
			findViewById(R.id.editModificarTitulos2).setEnabled(false);
			findViewById(R.id.editModificarTitulos3).setEnabled(false);
			findViewById(R.id.editModificarTitulos4).setEnabled(false);
		}
		// These run whatever the purchase state: any title stored as empty is shown with its
		// resource default. For example, an unset TITULO1 shows the facturas string upper-cased.
		if ("".equals(getTextoTitulos(this, TITULO1)))
			((EditText)findViewById(R.id.editModificarTitulos1)).setText(getString(R.string.facturas).toUpperCase());
		if ("".equals(getTextoTitulos(this, TITULO2)))
			((EditText)findViewById(R.id.editModificarTitulos2)).setText(getString(R.string.altafacturas));
		if ("".equals(getTextoTitulos(this, TITULO3)))
			((EditText)findViewById(R.id.editModificarTitulos3)).setText(getString(R.string.ordenes_de_compra).toUpperCase());
		if ("".equals(getTextoTitulos(this, TITULO4)))
			((EditText)findViewById(R.id.editModificarTitulos4)).setText(getString(R.string.altaorden));
	}
	
    /**
     * Checks the fields in a fixed order and puts each value into one editor. At the first empty
     * required field it focuses that field and returns false without committing, so nothing from
     * the editor is stored. It returns the commit result otherwise.
     */
    private boolean guardar(){
        String text;
        
        SharedPreferences.Editor editor = preferencias.edit();
        
        // The tax text is stored as a string, not parsed; only emptiness is checked.
        EditText editTx = (EditText) findViewById(R.id.iva);
        text = editTx.getText().toString();
        if (text.length() == 0) {
        	editTx.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("tipoimpuesto", text);
        }
        
        
        EditText editTx11 = (EditText) findViewById(R.id.retencion);
        text = editTx11.getText().toString();
        if (text.length() == 0) {
        	editTx11.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("txretencion", text);
        }
        
        EditText editTx1 = (EditText) findViewById(R.id.equivalencia);    
    	text = editTx1.getText().toString();
        if (text.length() == 0) {
        	editTx1.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("txequivalencia", text);
        }
        
        EditText editTx12 = (EditText) findViewById(R.id.nif);
        text = editTx12.getText().toString();
        if (text.length() == 0) {
        	editTx12.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("txnifcif", text);
        }
        
        EditText editTx13 = (EditText) findViewById(R.id.cabecerafactura);
        text = editTx13.getText().toString();
        if (text.length() == 0) {
        	editTx13.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("cabeceraFactura", text);
        }
        
        EditText editTx4 = (EditText) findViewById(R.id.cabecerapresupuesto);
        text = editTx4.getText().toString();
        if (text.length() == 0) {
        	editTx4.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("cabeceraPresupuesto", text);
        }
        
        EditText editTx5 = (EditText) findViewById(R.id.cabeceraalbaran);
        text = editTx5.getText().toString();
        if (text.length() == 0) {
        	editTx5.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("cabeceraAlbaran", text);
        }
        
        // The menu name for albaranes is required and stored under ALBARAN, the key getAlbaran
        // reads.
        EditText editTx6_2 = (EditText) findViewById(R.id.albaran_menus);
        text = editTx6_2.getText().toString();
        if (text.length() == 0) {
        	editTx6_2.requestFocus();
        	return false;
        }                
        else {
        	editor.putString(ALBARAN, text);
        }
        
        EditText editTx6 = (EditText) findViewById(R.id.edTicketAlbaran);
        text = editTx6.getText().toString();
        if (text.length() == 0) {
        	editTx6.requestFocus();
        	return false;
        }                
        else {
        	editor.putString(TICKET_ALBARAN, text);
        }
        
        // Still required even when cargarFormulario hid this field; the hidden field keeps the
        // text it was filled with.
        EditText editTx7 = (EditText) findViewById(R.id.cabeceraorden);
        text = editTx7.getText().toString();
        if (text.length() == 0) {
        	editTx7.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("cabeceraOrdenCompra", text);
        }
        
        
        
        EditText editTx8 = (EditText) findViewById(R.id.edTicketFactura);
        text = editTx8.getText().toString();
        if (text.length() == 0) {
        	editTx8.requestFocus();
        	return false;
        }                
        else {
        	editor.putString(TICKET_FACTURA, text);
        }
        
        EditText editTx9 = (EditText) findViewById(R.id.edTicketPresup);
        text = editTx9.getText().toString();
        if (text.length() == 0) {
        	editTx9.requestFocus();
        	return false;
        }                
        else {
        	editor.putString(TICKET_PRESUP, text);
        }
        
        EditText editTx10 = (EditText) findViewById(R.id.edTicketOrden);
        text = editTx10.getText().toString();
        if (text.length() == 0) {
        	editTx10.requestFocus();
        	return false;
        }                
        else {
        	editor.putString(TICKET_ORDEN, text);
        }
        
        // Invoice numbering text is optional; an empty field is stored as "" rather than stopping
        // the save.
        EditText editTx14 = (EditText) findViewById(R.id.perstextonumeracionfac);
        text = editTx14.getText().toString();
        if (text.length() == 0)
        	editor.putString("textoNumeracionFactura", "");                
        else {
        	editor.putString("textoNumeracionFactura", text);
        }
        
        // Spinner positions are stored as ints, matching how cargarFormulario restores them with
        // setSelection.
        int tipoletraPdf = ((Spinner)findViewById(R.id.sptipoletrapdf)).getSelectedItemPosition();
        editor.putInt("tipoletraPdf", tipoletraPdf);
        
        // The selected size strings from R.array.textsize are stored as they are, matching the
        // string getters getTextSizeMarcaAgua and getTextSizeAnexo.
        String textsizemarcaagua = (String) sptextsizemarcaagua.getSelectedItem();
        editor.putString("textsizemarcaagua", textsizemarcaagua);
        
        String textsizeanexo = (String) sptextsizeanexo.getSelectedItem();
        editor.putString("textsizeanexo", textsizeanexo);
        
        int colortextoempresaPdf = ((Spinner)findViewById(R.id.spcolortextoempresapdf)).getSelectedItemPosition();
        editor.putInt("colortextoempresaPdf", colortextoempresaPdf);
        // Optional: an empty comment still gets focus, but the save goes on and stores "".
        EditText editComentario = (EditText) findViewById(R.id.persTextoComentario);
        text = editComentario.getText().toString();
        if (text.length() == 0) {
        		editComentario.requestFocus();
        		editor.putString("perstextocomentario", "");
        	}
        else {
        	editor.putString("perstextocomentario", text);
        }
        
        // Optional: an empty watermark text is stored as "", which is also the getter's default.
        EditText editMarcaAgua = (EditText) findViewById(R.id.perstextomarcadeagua);
        text = editMarcaAgua.getText().toString();
        if (text.length() == 0) {
        	editMarcaAgua.requestFocus();
        	editor.putString("perstextomarcadeagua", "");
        }
        else {
        	editor.putString("perstextomarcadeagua", text);
        }
        
        // An empty footer is not stored as empty; the perstextopiedepagina2 resource is written
        // instead.
        EditText editPie = (EditText) findViewById(R.id.perstextopiedepagina);
        text = editPie.getText().toString();
        if (text.length() == 0)  {
        	editPie.requestFocus();
        	editor.putString("perstextopiedepagina", ctx.getString(R.string.perstextopiedepagina2));
        }
        else {
        	editor.putString("perstextopiedepagina", text);
        }
        
        // An empty annex text is replaced by the Anexo resource, the same default
        // getpersTextoAnexo uses.
        EditText editAnexo = (EditText) findViewById(R.id.anexo);
        text = editAnexo.getText().toString();
        if (text.length() == 0) {
        	editAnexo.requestFocus();
        	editor.putString("anexo", ctx.getString(R.string.Anexo));
        }
        else {
        	editor.putString("anexo", text);
        }
        // The taxable-base label is required, like the tax and header texts above.
        EditText editBaseImp = (EditText) findViewById(R.id.editBaseImponible);
        text = editBaseImp.getText().toString();
        if (text.length() == 0) {
        	editBaseImp.requestFocus();
        	return false;
        }                
        else {
        	editor.putString("perstextobasimp", text);
        }
        
        EditText editJustificante = (EditText) findViewById(R.id.edJustificante);
        text = editJustificante.getText().toString();
        if (text.length() == 0) {
        	editJustificante.requestFocus();
        	return false;
        }                
        else {
        	editor.putString(JUSTIFICANTE_PAGO, text);
        }
        
    	// Colours are written with their own immediate commits, not through the editor, and only
    	// after every required field has passed its check.
    	setColorTxCabecera(ctx, ((TextView)findViewById(R.id.txColorCabecera)).getCurrentTextColor());
    	setColorDatosEmpresa(ctx, ((TextView)findViewById(R.id.txColorDatosEmp)).getCurrentTextColor());
    	setColorDatosPie(ctx, piedepagina.getCurrentTextColor());
    	setColorDatosMarcaAgua(ctx, marcadeagua.getCurrentTextColor());
    	// The radio choice becomes 45 or 0, the only two values cargarFormulario and
    	// getgradoInclinacionMarcaAgua expect.
    	if (((RadioButton)findViewById(R.id.radioSiInclinado)).isChecked())
    		editor.putInt("gradodeinclinacionmarcaagua", 45);
    	else editor.putInt("gradodeinclinacionmarcaagua", 0);
    	 
        // Email texts are saved only when the feature is bought; each call commits on its own, and
        // empty texts are stored as "".
        if (Tienda.personalizarEmailAdquirido(ctx)) {
        	setTextoEmail(this, ASUNTO_BACKUP, ((EditText)findViewById(R.id.editAsuntoBackups)).getText().toString());
        	setTextoEmail(this, ASUNTO_FACTURA, ((EditText)findViewById(R.id.editAsuntoFactura)).getText().toString());
        	setTextoEmail(this, ASUNTO_MULT_FACT, ((EditText)findViewById(R.id.editAsuntoMultFacturas)).getText().toString());
        	setTextoEmail(this, MENS_BACKUP, ((EditText)findViewById(R.id.editMensBackups)).getText().toString());
        	setTextoEmail(this, MENS_FACTURA, ((EditText)findViewById(R.id.editMensFacturas)).getText().toString());
        	setTextoEmail(this, MENS_MULT_FAC, ((EditText)findViewById(R.id.editMensMultFac)).getText().toString());
        
        	setTextoEmail(this, ASUNTO_ORDEN, ((EditText)findViewById(R.id.editAsuntoOrden)).getText().toString());
        	setTextoEmail(this, ASUNTO_MULT_ORD, ((EditText)findViewById(R.id.editAsuntoMultOrdenes)).getText().toString());
        	setTextoEmail(this, MENS_ORDEN, ((EditText)findViewById(R.id.editMensOrdenes)).getText().toString());
        	setTextoEmail(this, MENS_MULT_ORD, ((EditText)findViewById(R.id.editMensMultOrd)).getText().toString());
        
        }
        // Titles are saved the same way; an empty title is stored as "" and configurarPersMenus
        // shows the resource default for it.
        if (Tienda.personalizarMenuAdquirido(ctx)) {
        	setTextoTitulos(this, TITULO1, ((EditText)findViewById(R.id.editModificarTitulos1)).getText().toString());
        	setTextoTitulos(this, TITULO2, ((EditText)findViewById(R.id.editModificarTitulos2)).getText().toString());
        	setTextoTitulos(this, TITULO3, ((EditText)findViewById(R.id.editModificarTitulos3)).getText().toString());
        	setTextoTitulos(this, TITULO4, ((EditText)findViewById(R.id.editModificarTitulos4)).getText().toString());
        }
        
        // The text only ever comes from the chooser items "8" to "12" or from getProdTextSize, so
        // it holds digits for Integer.valueOf.
        String textSize = ((EditText)findViewById(R.id.editTextSize)).getText().toString();
        setProdTextSize(ctx, Integer.valueOf(textSize));
        
    	// The editor's commit result becomes the method result, so a failed write is reported like
    	// an empty field.
    	return editor.commit();
    }

    
    /**
     * Each getter reads the same preferences file and returns the string-resource default when the
     * key is missing; the default is never written back.
     */
    public static String getRetencion(Context ctx){
     SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0); 
     return preferencias.getString("txretencion", ctx.getString(R.string.retencion));
    }
    
    public static String getEquivalencia(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("txequivalencia", ctx.getString(R.string.recargoequivalencia));
       }
   
    public static String getNif(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("txnifcif", ctx.getString(R.string.nifcif));
       }
    
    public static String getCabeceraFactura(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("cabeceraFactura", ctx.getString(R.string.txfacturamayus)); 
    }
    
    
    public static String getCabeceraAlbaran(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("cabeceraAlbaran", ctx.getString(R.string.albaran));
    }
    
    public static String getCabeceraPresupuesto(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("cabeceraPresupuesto", ctx.getString(R.string.txpresupmayus));
       }
    
    public static String getCabeceraOrdenDeCompra(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("cabeceraOrdenCompra", ctx.getString(R.string.txordenmayus));
       }
    
    /**
     * The numbering text defaults to "", which guardar also stores when the field is empty.
     */
    public static String getTextoNumeracion(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("textoNumeracionFactura", ""); 
       }
    
    /**
     * The comment defaults to "", the same value guardar stores for an empty field.
     */
    public static String getpersTextoComentario(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("perstextocomentario", "");
       }
    public static String getpersTextoAnexo(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("anexo", ctx.getString(R.string.Anexo));
       }
    
    public static String getpersTextoPieDePagina(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("perstextopiedepagina", ctx.getString(R.string.perstextopiedepagina2));
       }
    
    /**
     * Only guardar calls this; the colour is an ARGB int taken from the footer field's text
     * colour.
     */
    private static void setColorDatosPie(Context ctx, int color) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        preferencias.edit().putInt("colortxdatospie", color).commit();
    }
    
    /**
     * When no footer colour is stored, the rojoclaro constant is returned; the watermark getter
     * uses the same default.
     */
    public static int getColorDatosPieInt(Context ctx) {
    	int rojoclaro = -614235;
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        return preferencias.getInt("colortxdatospie", rojoclaro);
    }
    
    /**
     * Converts the stored footer colour int into components through Utiles.colorToRGB.
     */
    public static int[] getColorDatosPieRGB(Context ctx) {
    	 int color = getColorDatosPieInt(ctx);
         return Utiles.colorToRGB(color);
    }
    
    public static String getpersTextoMarcaDeAgua(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("perstextomarcadeagua", "");
       }
    
    private static void setColorDatosMarcaAgua(Context ctx, int color) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        preferencias.edit().putInt("colortxdatosmarcaagua", color).commit();
    }
    
    /**
     * Unset watermark colour falls back to the same rojoclaro constant as the footer colour.
     */
    public static int getColorDatosMarcaAguaInt(Context ctx) {
    	int rojoclaro = -614235;
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        return preferencias.getInt("colortxdatosmarcaagua", rojoclaro);
    }
    
    /**
     * Converts the stored watermark colour int into components through Utiles.colorToRGB.
     */
    public static int[] getColorDatosMarcaAguaRGB(Context ctx) {
    	 int color = getColorDatosMarcaAguaInt(ctx);
         return Utiles.colorToRGB(color);
    }
    
    /**
     * Both sizes are stored as strings, with defaults "22" and "8", the same defaults
     * cargarFormulario uses.
     */
    public static String getTextSizeMarcaAgua(Context ctx) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        return preferencias.getString("textsizemarcaagua", "22");
    }
    
    public static String getTextSizeAnexo(Context ctx) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        return preferencias.getString("textsizeanexo", "8");
    }
    
    /**
     * Returns 0 or 45 as written by guardar, or 0 when nothing is stored.
     */
    public static int getgradoInclinacionMarcaAgua(Context ctx) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        return preferencias.getInt("gradodeinclinacionmarcaagua", 0);
    }
    
    private static void setColorDatosEmpresa(Context ctx, int color) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        preferencias.edit().putInt("colortxdatosemp", color).commit();
    }
    
    /**
     * Company-data text colour defaults to Color.BLACK when unset.
     */
    public static int getColorDatosEmpresaInt(Context ctx) {
    	int colorNegro = Color.BLACK;
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        return preferencias.getInt("colortxdatosemp", colorNegro);
    }
    
    /**
     * Converts the stored company-data colour int into components through Utiles.colorToRGB.
     */
    public static int[] getColorDatosEmpRGB(Context ctx) {
    	 int color = getColorDatosEmpresaInt(ctx);
         return Utiles.colorToRGB(color);
    }
    
    private static void setColorTxCabecera(Context ctx, int color) {
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        preferencias.edit().putInt("colortxcabecera", color).commit();
    }
    
    /**
     * Header text colour defaults to Color.BLACK when unset, as used for the preview label.
     */
    public static int getColorCabeceraInt(Context ctx) {
    	int colorNegro = Color.BLACK;
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura",0);
        return preferencias.getInt("colortxcabecera", colorNegro);
    }
    /**
     * The taxable-base label falls back to the baseimp2 resource.
     */
    public static String getPersTextoBaseImp(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString("perstextobasimp", ctx.getString(R.string.baseimp2));
       }
    /**
     * Converts the stored header text colour int into components through Utiles.colorToRGB.
     */
    public static int[] getColorCabeceraRGB(Context ctx) {
    	 int color = getColorCabeceraInt(ctx);
         return Utiles.colorToRGB(color);
    }
    
    /**
     * Turns the stored spinner position into an Android colour. Positions 0 to 9 each map to a
     * colour; most take the components of a pdfjet RGB constant cast to int, while 6 and 9 use
     * fixed triplets. For example, a stored 3 gives the RGB.BLUE components. Unset or out-of-range
     * positions fall back to black.
     */
    public static int getColorDatosEmpSpinner(Context ctx) {
    	 int colortextoempresaPdf = ctx.getSharedPreferences("PreferenciasFactura", 0).getInt("colortextoempresaPdf", 0);
    	 int rgb;
         switch (colortextoempresaPdf) {
 		case 0:
 			rgb = Color.rgb((int)RGB.BLACK[0],(int)RGB.BLACK[1],(int)RGB.BLACK[2]);
 			break;
 		case 1:
 			rgb = Color.rgb((int)RGB.RED[0],(int)RGB.RED[1],(int)RGB.RED[2]);
 			break;
 		case 2:
 			rgb = Color.rgb((int)RGB.OLD_GLORY_RED[0],(int)RGB.OLD_GLORY_RED[1],(int)RGB.OLD_GLORY_RED[2]);
 			break;
 		case 3:
 			rgb = Color.rgb((int)RGB.BLUE[0],(int)RGB.BLUE[1],(int)RGB.BLUE[2]);
 			break;
 		case 4:
 			rgb = Color.rgb((int)RGB.OLD_GLORY_BLUE[0],(int)RGB.OLD_GLORY_BLUE[1],(int)RGB.OLD_GLORY_BLUE[2]);
 			break;
 		case 5:
 			rgb = Color.rgb((int)RGB.GREEN[0],(int)RGB.GREEN[1],(int)RGB.GREEN[2]);
 			break;
 		case 6:
 			rgb = Color.rgb(38,115,72);
 			break;
 		case 7:
 			rgb = Color.rgb((int)RGB.MAGENTA[0],(int)RGB.MAGENTA[1],(int)RGB.MAGENTA[2]);
 			break;
 		case 8:
 			rgb = Color.rgb((int)RGB.GREY[0],(int)RGB.GREY[1],(int)RGB.GREY[2]);
 			break;
 		case 9:
 			rgb = Color.rgb(89,33,80);
 			break;
 			
 		default:
 			rgb = Color.rgb((int)RGB.BLACK[0],(int)RGB.BLACK[1],(int)RGB.BLACK[2]);
 		break;
         }
         return rgb;
    }

	/**
	 * A linear search for an exact string match in textsizes: it returns the first matching index,
	 * or -1 when the text is not found. Setting i to the array length ends the loop after the
	 * first match.
	 */
	public int getPos(String textsize) {
		int pos = -1;
    	for (int i = 0; i < this.textsizes.length; i++) {
    		if (this.textsizes[i].equals(textsize)) {
    			pos = i;
    			i = this.textsizes.length;
    		}
    	}
		return pos;
	}

	/**
	 * The tipo argument is the preference key itself, one of the email constants, and the write
	 * commits at once.
	 */
	public static void setTextoEmail(Context ctx, String tipo, String texto) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura", 0);
		pref.edit().putString(tipo, texto).commit();
	}
	
	/**
	 * An email text that was never stored comes back as "".
	 */
	public static String getTextoEmail(Context ctx, String tipo) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura", 0);
		return pref.getString(tipo, "");
	}
	
	/**
	 * Stores a title under one of the TITULO keys with an immediate commit.
	 */
	public static void setTextoTitulos(Context ctx, String tipo, String texto) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura",0);
		pref.edit().putString(tipo, texto).commit();
	}
	
	/**
	 * An unset title comes back as "", which configurarPersMenus treats as missing.
	 */
	public static String getTextoTitulos(Context ctx, String tipo) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura", 0);
		return pref.getString(tipo, "");
	}
	
	/**
	 * Each ticket title falls back to its own ticket string resource.
	 */
	public static String getTicketFactura(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura", 0);
		return pref.getString(TICKET_FACTURA, ctx.getString(R.string.ticket_factura));
	}
	
	public static String getTicketAlbaran(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura", 0);
		return pref.getString(TICKET_ALBARAN, ctx.getString(R.string.ticket_albaran));
	}
	public static String getTicketPresupuesto(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura", 0);
		return pref.getString(TICKET_PRESUP, ctx.getString(R.string.ticket_presupuesto));
	}
	
	public static String getTicketOrdenCompra(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("PreferenciasFactura", 0);
		return pref.getString(TICKET_ORDEN, ctx.getString(R.string.ticket_orden));
	}
	
	/**
	 * Stored as an int under TEXT_SIZE; guardar passes the parsed chooser value.
	 */
	public static void setProdTextSize(Context ctx, int size) {
		ctx.getSharedPreferences("PreferenciasFactura", 0).edit().putInt(TEXT_SIZE, size).commit();
	}
	
	/**
	 * The default of 8 matches the first chooser item, the one size that needs no confirmation.
	 */
	public static int getProdTextSize(Context ctx) {
		return ctx.getSharedPreferences("PreferenciasFactura", 0).getInt(TEXT_SIZE, 8);
	}
	
	/**
	 * The payment-receipt text falls back to the justificante resource; guardar requires it to be
	 * non-empty.
	 */
	public static String getJustificante(Context ctx){
    	SharedPreferences preferencias =  ctx.getSharedPreferences("PreferenciasFactura", 0);
        return preferencias.getString(JUSTIFICANTE_PAGO, ctx.getString(R.string.justificante));
       }
}
