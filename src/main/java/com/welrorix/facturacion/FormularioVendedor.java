/*
 * Form activity that creates or edits a seller row in the Clientes table for the current user. The
 * intent extras choose the mode: a non-zero idCliente loads the stored row for editing, otherwise
 * an optional Cliente JSON string prefills a new record. TipoPersona is kept and written with the
 * row. Saving requires admin access and a name and commercial name of at least four characters
 * each. guardarVendedor then inserts or updates and closes the activity with RESULT_FIRST_USER. A
 * checkbox swaps the structured address fields for one multi-line free address, saved separately
 * in DireccionLibre.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import org.json.JSONException;
import org.json.JSONObject;

public class FormularioVendedor extends Activity{

/**
 * Zero means a new record: guardarVendedor inserts when this is 0 and otherwise updates the row
 * with this id.
 */
int idCliente=0;
/**
 * NombreNuevo is filled by guardarVendedor and read afterwards by the save handler to choose which
 * length message to show.
 */
String NombreAnterior,NombreNuevo,NombreNuevoApodo;
/**
 * Copied from the TipoPersona extra and written unchanged into each saved row.
 */
private int tipoPersona=0;
private float Comision=0;
private int PersonaPorDefecto=0;

//Base de datos
public DbAdapter mDbHelper;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	
        super.onCreate(savedInstanceState);
         ThemeUtils.onActivityCreateSetTheme(this);
         setContentView(R.layout.formulariovendedor);
         
        // Opened here and closed in onDestroy; abrirBaseDatos only checks that this open left a
        // database handle.
        mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        
        TextView textUsuario= (TextView) findViewById(R.id.textUsuario);
		SharedPreferences pref=getSharedPreferences("PreferenciasUsuarios", 0); // 0 - for private mode 
		textUsuario.setText(pref.getString("nombre", "Usuario"));
        
        ImageView ayuda= (ImageView) findViewById(R.id.imagenAyuda);
		
		ayuda.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				

				DialogoResultado dR= new DialogoResultado(FormularioVendedor.this);
				dR.mostrarResultado(FormularioVendedor.this.getString(R.string.ayudaFormCliente));
				dR.show();
				
			}
			 
		});
        
        Bundle param= this.getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an intent without idCliente falls into the
        // new-record branches.
        if(param.getInt("idCliente")!=0){//viene por editat
        	idCliente=param.getInt("idCliente");
			// Runs before the free-address checkbox listener is registered further down, so
			// checking that box while loading does not trigger direccionLibre and overwrite the
			// stored text.
			cargarDatosFormulario();
        }else if(param.containsKey("Cliente")){
			cargarFormClienteNuevo(param.getString("Cliente"));
		}
        
        // A missing TipoPersona extra yields 0.
        tipoPersona=param.getInt("TipoPersona");
		
		setTitle(getString(R.string.txcfnuevovendedor));//titulo de la actividad
		
		//Asignar eventos a los botones
		Button btnGuardar=(Button) this.findViewById(R.id.botonGuardar);
		btnGuardar.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// The admin check comes first, so guardarVendedor is not called without
				// permission. guardarVendedor returns false only when a length check fails, and
				// the message then depends on NombreNuevo. For example, a name "Ana" (3
				// characters) gives the short-name message, while "Anabel" with commercial name
				// "Al" gives the short commercial-name message.
				if(!DialogoLogin.getAccesoConAdmin(mDbHelper)){
				//SI EL USUARIO NO TIENE PERMISOS PARA GUARDAR ENVIA MENSAJE Y CANCELA LA OPERACION
					Toast toast1= Toast.makeText(FormularioVendedor.this, FormularioVendedor.this.getString(R.string.errsoloadmin), Toast.LENGTH_LONG);
					toast1.show();
				}else if(!guardarVendedor()){
					//SEGUN EL ERROR MANDA MENSAJE 
					if(NombreNuevo.length()<4)
						Toast.makeText(FormularioVendedor.this, FormularioVendedor.this.getString(R.string.nombre_cliente_corto), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(FormularioVendedor.this, FormularioVendedor.this.getString(R.string.apodo_cliente_corto), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button btnCancelar=(Button) this.findViewById(R.id.botonCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				FormularioVendedor.this.finish();
			}
		});
		/*Personalizacion*/
		((TextView)findViewById(R.id.txNifCif)).setText(PersonalizacionTextos.getNif(this));//se pone el nombre a nif/cif de acuerdo a la configuracion
		/*Direccion Libre*/
		((CheckBox)findViewById(R.id.cbDirLibre)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				direccionLibre(isChecked);
			}
			
		});
		
		/*CONTROLAR LINEA EDITABLE DE LA DIRECCION*/

		((EditText)findViewById(R.id.edDirLibre)).setOnKeyListener(new View.OnKeyListener(){


			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 // Enter is consumed once the text already holds more than three line breaks. Text
				 // with three breaks still accepts Enter, but text with four does not.
				 if (keyCode == KeyEvent.KEYCODE_ENTER) {
					 String texto=( (EditText) findViewById(R.id.edDirLibre)).getText().toString();
					 int lineas=0;
					 for(int i=0; i<texto.length(); i++) {
	                    if(texto.charAt(i)=='\n')
	                        lineas++;
					 }
					 if(lineas>3){
						 return true;
					 }
				     	
				     }
				return false;
			}
			
		
		});
		( (EditText) findViewById(R.id.edDirLibre)).addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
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
		
		Anuncios.cargarAnuncios(this);
	}
	
	/***
	 * Toma los datos del cliente en formato JSON y los carga en el formulario
	 * @param cliString
	 */
	private void cargarFormClienteNuevo(String cliString) {
		try {
			// getString throws JSONException for a missing key, so the fields after the first
			// missing key stay empty and the exception is only printed. The default-person box is
			// checked only when its value reads true, ignoring case, so a value of 1 leaves it
			// unchecked.
			JSONObject cliente= new JSONObject(cliString);
			((EditText)findViewById(R.id.editNombre)).setText(cliente.getString("Nombre"));
			((EditText)findViewById(R.id.editapodo)).setText(cliente.getString("NombreComercial"));
			((EditText)findViewById(R.id.editComision)).setText(cliente.getString("comision"));
			((CheckBox)findViewById(R.id.cbvendedordef)).setChecked( Boolean.parseBoolean( cliente.getString("personapordefecto") ));
			((EditText)findViewById(R.id.editNifCif)).setText(cliente.getString("ValorNifCif"));
			((EditText)findViewById(R.id.editCiudad)).setText(cliente.getString("Ciudad"));
			((EditText)findViewById(R.id.editCodigoPostal)).setText(cliente.getString("CodigoPostal"));
			((EditText)findViewById(R.id.editDireccion)).setText(cliente.getString("Direccion"));
			((EditText)findViewById(R.id.mailcli)).setText(cliente.getString("MailCli"));
			((EditText)findViewById(R.id.editPais)).setText(cliente.getString("Pais"));
			((EditText)findViewById(R.id.telefonocli)).setText(cliente.getString("TelefonoCli"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void direccionLibre(boolean libre){
		// Builds four lines from the structured fields before hiding them: street, then city with
		// the postal code appended after a comma only if one was entered, then state, then
		// country. For example, Calle 1, Lima, 15001, an empty state and Peru give the lines
		// "Calle 1", "Lima, 15001", an empty line, then "Peru".
		if(libre){
			//OBTENER DATOS DE LA DIRECCION
			final String nl="\n";
			String direccion=((EditText)findViewById(R.id.editDireccion)).getText().toString()+nl;
			String codPos=((EditText)findViewById(R.id.editCodigoPostal)).getText().toString();
			direccion+=((EditText)findViewById(R.id.editCiudad)).getText().toString()+(codPos.length()>0?", "+codPos:"")+nl;
			direccion+=((EditText)findViewById(R.id.editEstado)).getText().toString()+nl;
			direccion+=((EditText)findViewById(R.id.editPais)).getText().toString();
		
			/*PASA LOS DATOS A LA DIRECCION LIBRE*/
			findViewById(R.id.layDireccion).setVisibility(View.GONE);
			
			findViewById(R.id.edDirLibre).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.edDirLibre)).setText(direccion);
			
		}else{
			// Unchecking clears the free text, so guardarVendedor saves an empty DireccionLibre
			// and a later load shows the structured fields again.
			findViewById(R.id.layDireccion).setVisibility(View.VISIBLE);
			findViewById(R.id.edDirLibre).setVisibility(View.GONE);
			/*Borrar campo dir libre*/
			((EditText)findViewById(R.id.edDirLibre)).setText("");
		}
	}
	
	private void cargarDatosFormulario() {
		if (abrirBaseDatos()){
			// Filters by both IdCliente and the current user id; if no row matches, the fields
			// keep their layout defaults.
			Cursor cur=mDbHelper.getmDb().rawQuery("SELECT * FROM Clientes WHERE IdCliente="+idCliente+"  AND Idusuario="+GestionUsuarios.getIdUsuario(this), null);
			if (cur.moveToFirst()){
				EditText editTx=(EditText) findViewById(R.id.editNombre);
				// SELECT * is read by column position, so each index in this block follows the
				// Clientes table's column order: 2 name, 3 street, 4 city, 5 postal code, 6 state,
				// 7 country, 8 NifCif value, 9 phone, 10 mail, 11 free address, 12 commercial
				// name, 14 commission, 15 default flag.
				editTx.setText(cur.getString(2));
				
				NombreAnterior=cur.getString(2);
				
				if(cur.getString(3)!=null){
				EditText editTx1=(EditText) findViewById(R.id.editDireccion);
				editTx1.setText(cur.getString(3));
				}
				
				if(cur.getString(4)!=null){
				EditText editTx1=(EditText) findViewById(R.id.editCiudad);
				editTx1.setText(cur.getString(4));
				}
				
				EditText editTx1=(EditText) findViewById(R.id.editCodigoPostal);
				editTx1.setText(String.valueOf(cur.getString(5)));
				
				if(cur.getString(6)!=null){
				EditText editTx2=(EditText) findViewById(R.id.editEstado);
				editTx2.setText(cur.getString(6));
				}
				
				if(cur.getString(7)!=null){
				EditText editTx2=(EditText) findViewById(R.id.editPais);
				editTx2.setText(cur.getString(7));
				}
				
				if(cur.getString(8)!=null){
				EditText editTx2=(EditText) findViewById(R.id.editNifCif);
				editTx2.setText(cur.getString(8));
				}
				
				if(cur.getString(9)!=null){
				EditText editTx2=(EditText) findViewById(R.id.telefonocli);
				editTx2.setText(cur.getString(9));
				}
				if(cur.getString(10)!=null){
				EditText editTx2=(EditText) findViewById(R.id.mailcli);
				editTx2.setText(cur.getString(10));
				}
				
				EditText editTx2=(EditText) findViewById(R.id.editapodo);
				editTx2.setText(cur.getString(12));
				
				EditText editTx3=(EditText) findViewById(R.id.editComision);
				editTx3.setText(String.valueOf(cur.getFloat(14)));
				
				// Only a value of exactly 1 checks the box; any other value leaves the layout's
				// default state.
				if (cur.getFloat(15)==1){ //si es persona por defecto marca la casilla
					((CheckBox)findViewById(R.id.cbvendedordef)).setChecked(true);
				}
				/*DIRECCION LIBRE*/
				//SI LA DIRECCION QUE TRAE ES DIFERENTE A CADENA VACIA LA IMPRIME EN EL CAMPO DE DIRECCIONLIBRE
				String dirLibre=cur.getString(11);
				// Visibility is set directly, mirroring direccionLibre(true) but keeping the
				// stored text instead of rebuilding it from the fields.
				if(dirLibre.length()>0){
					//VISIBILIZAR EDITTEXT Y AGREGAR EL TEXTO
					//OCULTAR LAYOUT DIRECCION
					((CheckBox)findViewById(R.id.cbDirLibre)).setChecked(true);
					findViewById(R.id.edDirLibre).setVisibility(View.VISIBLE);
					findViewById(R.id.layDireccion).setVisibility(View.GONE);
					((EditText)findViewById(R.id.edDirLibre)).setText(dirLibre);
				}
			}
			cur.close();
		}
	}

	private boolean guardarVendedor() {//da la instruccion a la base para guardar los Clientes
		boolean guardadoCorrectamente=false;
		//Crear el objeto data
		ContentValues nuevoRegistro=new ContentValues();
		EditText editTx=(EditText) findViewById(R.id.editNombre);
		NombreNuevo=editTx.getText().toString();//Obtener Nombre Cliente
		// guardadoCorrectamente turns true as soon as both names pass, before any database work. A
		// failed insert therefore still returns true and shows its own toast instead of a length
		// message.
		if(NombreNuevo.length()>=4){//evalua q el nombre del cliente tenga al menos cuatro caracteres
			EditText editTx1=(EditText) findViewById(R.id.editapodo);
			NombreNuevoApodo=editTx1.getText().toString();
			if(NombreNuevoApodo.length()>=4){
				guardadoCorrectamente=true;
				// Only the two names pass through eliminarCaracteresProhibidos; the other fields
				// are stored as typed, and the commission goes in as text.
				nuevoRegistro.put("Idusuario",Integer.valueOf(GestionUsuarios.getIdUsuario(this)));
				nuevoRegistro.put("Nombre",Utiles.eliminarCaracteresProhibidos(NombreNuevo));
				nuevoRegistro.put("Direccion", ((EditText)findViewById(R.id.editDireccion)).getText().toString());
				nuevoRegistro.put("Ciudad", ((EditText)findViewById(R.id.editCiudad)).getText().toString());
				nuevoRegistro.put("CodigoPostal", ((EditText)findViewById(R.id.editCodigoPostal)).getText().toString());
				nuevoRegistro.put("Estado", ((EditText)findViewById(R.id.editEstado)).getText().toString());
				nuevoRegistro.put("Pais", ((EditText)findViewById(R.id.editPais)).getText().toString());
				nuevoRegistro.put("ValorNifCif", ((EditText)findViewById(R.id.editNifCif)).getText().toString());
				nuevoRegistro.put("TelefonoCli", ((EditText)findViewById(R.id.telefonocli)).getText().toString());
				nuevoRegistro.put("MailCli", ((EditText)findViewById(R.id.mailcli)).getText().toString());
				nuevoRegistro.put("NombreComercial",Utiles.eliminarCaracteresProhibidos(NombreNuevoApodo));
				nuevoRegistro.put("DireccionLibre", ((EditText)findViewById(R.id.edDirLibre)).getText().toString());
				nuevoRegistro.put("TipoPersona",Integer.valueOf(tipoPersona));
				nuevoRegistro.put("comision", ((EditText)findViewById(R.id.editComision)).getText().toString());
				// Stored as 1 or 0, matching the ==1 test in cargarDatosFormulario.
				nuevoRegistro.put("personapordefecto", ((CheckBox)findViewById(R.id.cbvendedordef)).isChecked()?1:0);
				
				 
				//Insertar o actualizar el registro
				if (this.abrirBaseDatos()){
					if(idCliente==0){
						// SQLiteDatabase.insert returns -1 on failure; the form then stays open so
						// the user can try again.
						if (mDbHelper.getmDb().insert("Clientes", null, nuevoRegistro) == -1) {
						//error al insertar
							Toast.makeText(this, this.getString(R.string.txerrmsg12), Toast.LENGTH_SHORT).show();
						} else {//cuando el registro se inserta bien
							
							/**Si es persona por defecto actualiza las demas personas como no por defecto **/
							if(((CheckBox)findViewById(R.id.cbvendedordef)).isChecked()){
								// The returned row id of insert is not kept, so the new row's id
								// is fetched through the helper for the current user.
								mDbHelper.actualizaTodasNoPersonaDefecto(String.valueOf(mDbHelper.getIdClienteNuevo(GestionUsuarios.getIdUsuario(this))), GestionUsuarios.getIdUsuario(this));
							}
							Toast.makeText(this, this.getString(R.string.txmsg3), Toast.LENGTH_SHORT).show();
							this.setResult(RESULT_FIRST_USER);
							this.finish();
						}
					}else{
						// The update matches on IdCliente alone and its affected-row count is not
						// read, so this branch finishes the activity whatever the outcome.
						mDbHelper.getmDb().update("Clientes",nuevoRegistro, "IdCliente="+idCliente , null);
						
						/**Si es persona por defecto actualiza las demas personas como no por defecto **/
						if(((CheckBox)findViewById(R.id.cbvendedordef)).isChecked()){
							mDbHelper.actualizaTodasNoPersonaDefecto(String.valueOf(idCliente), GestionUsuarios.getIdUsuario(this));
						}
						
						this.setResult(RESULT_FIRST_USER);
						this.finish(); 
					}
				}else{
				//error, no se pudo abrir la base de datos
					Toast.makeText(this, this.getString(R.string.txerrmsg8), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		return guardadoCorrectamente;
	}

	/*
	indica si la base de datos esta abierta
	*/
	private boolean abrirBaseDatos(){
		// Reports whether the helper holds a database handle; it opens nothing itself.
		boolean sePudoAbrir=true;
		
		if (mDbHelper.getmDb()==null){
			sePudoAbrir=false;
		}
		return sePudoAbrir;
	}
	
	@Override
	protected void onDestroy() { //metodo que evita fuga de recursos
	    super.onDestroy();
	    // Any exception from close is swallowed so it cannot interrupt teardown.
	    try{
	        if( mDbHelper !=null )
	            mDbHelper.close();
	    }catch(Exception ex) { }
    }
}
