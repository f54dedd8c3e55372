package com.welrorix.facturacion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.welrorix.facturacion.utiles.Strings;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Form for creating or editing a client (TipoPersona 0) or a supplier (TipoPersona 1) stored in
 * the Clientes table. Same extras as FormularioVendedor: idCliente (0 = new), TipoPersona and an
 * optional "Cliente" JSON string that prefills a new record.
 */
public class FormularioClienteProv extends Activity{

int idCliente=0;
String NombreNuevo,NombreNuevoComercial;
private int tipoPersona=0;

private static final int PERMISO_CONTACTOS=1;

//Base de datos
private DbAdapter mDbHelper;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
         ThemeUtils.onActivityCreateSetTheme(this);
         setContentView(R.layout.formularioclienteprov);
         
        mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        
        TextView textUsuario= (TextView) findViewById(R.id.textUsuario);
		SharedPreferences pref=getSharedPreferences("PreferenciasUsuarios", 0); // 0 - for private mode 
		textUsuario.setText(pref.getString("nombre", "Usuario"));
        
        ImageView ayuda= (ImageView) findViewById(R.id.imagenAyuda);
		
		ayuda.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				DialogoResultado dR= new DialogoResultado(FormularioClienteProv.this);
				dR.mostrarResultado(FormularioClienteProv.this.getString(R.string.ayudaFormCliente));
				dR.show();
			}
			 
		});
        
        // The extras are all optional: the invoice screen's new-client button sends only Tipo and
        // TipoPersona.
        Bundle param= this.getIntent().getExtras();
        if(param!=null){
        	tipoPersona=param.getInt("TipoPersona");
        	idCliente=param.getInt("idCliente");
        }
        
        if(idCliente!=0){//viene por editar
			cargarDatosFormulario();
			setTitle(Strings.getEditCliProv(this, tipoPersona));
        }else{
        	// A new record is offered the next free client number.
        	((EditText)findViewById(R.id.edNumCli)).setText(String.valueOf(
        			mDbHelper.getCodCliProvLibre(tipoPersona, GestionUsuarios.getIdUsuario(this))));
        	if(param!=null && param.containsKey("Cliente")){
        		cargarFormClienteNuevo(param.getString("Cliente"));
        	}
        	setTitle(getString(tipoPersona==0?R.string.txcfnuevocliente:R.string.txcfnuevoproveedor));//titulo de la actividad
		}
		
		//Asignar eventos a los botones
		Button btnGuardar=(Button) this.findViewById(R.id.botonGuardar);
		btnGuardar.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(!DialogoLogin.getAccesoConAdmin(mDbHelper)){
				//SI EL USUARIO NO TIENE PERMISOS PARA GUARDAR ENVIA MENSAJE Y CANCELA LA OPERACION
					Toast toast1= Toast.makeText(FormularioClienteProv.this, FormularioClienteProv.this.getString(R.string.errsoloadmin), Toast.LENGTH_LONG);
					toast1.show();
				}else{
					guardarCliente();
				}
			}
		});
		
		Button btnCancelar=(Button) this.findViewById(R.id.botonCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				FormularioClienteProv.this.finish();
			}
		});
		
		/*Numero de cliente libre*/
		findViewById(R.id.btGenerarNumCli).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				((EditText)findViewById(R.id.edNumCli)).setText(String.valueOf(
						mDbHelper.getCodCliProvLibre(tipoPersona, GestionUsuarios.getIdUsuario(FormularioClienteProv.this))));
			}
		});
		
		/*Agregar a los contactos del telefono*/
		findViewById(R.id.añadiracontactos).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				new AlertDialog.Builder(FormularioClienteProv.this)
				.setMessage(R.string.quieresguardarcontacto)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pedirPermisoContactos();
					}
				})
				.setNegativeButton(R.string.no, null)
				.create().show();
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
				 // Same limit as FormularioVendedor: Enter is swallowed once the text already has
				 // more than 3 line breaks.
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
		
		Anuncios.cargarAnuncios(this);
	}
	
	/***
	 * Toma los datos del cliente en formato JSON (claves de ImportarOrdenCompra) y los carga en el formulario
	 * @param cliString
	 */
	private void cargarFormClienteNuevo(String cliString) {
		try {
			JSONObject cliente= new JSONObject(cliString);
			((EditText)findViewById(R.id.editNombre)).setText(cliente.getString("Nombre"));
			((EditText)findViewById(R.id.editNombreComercial)).setText(cliente.getString("NombreComercial"));
			((EditText)findViewById(R.id.editNifCif)).setText(cliente.getString("ValorNifCif"));
			((EditText)findViewById(R.id.editCiudad)).setText(cliente.getString("Ciudad"));
			((EditText)findViewById(R.id.editCodigoPostal)).setText(cliente.getString("CodigoPostal"));
			((EditText)findViewById(R.id.editDireccion)).setText(cliente.getString("Direccion"));
			((EditText)findViewById(R.id.mailcli)).setText(cliente.getString("MailCli"));
			((EditText)findViewById(R.id.editPais)).setText(cliente.getString("Pais"));
			((EditText)findViewById(R.id.telefonocli)).setText(cliente.getString("TelefonoCli"));
			((EditText)findViewById(R.id.editEstado)).setText(cliente.getString("Estado"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same behaviour as FormularioVendedor.direccionLibre: checking copies the structured address
	 * into four lines of the free address; unchecking clears it.
	 */
	private void direccionLibre(boolean libre){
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
			findViewById(R.id.layDireccion).setVisibility(View.VISIBLE);
			findViewById(R.id.edDirLibre).setVisibility(View.GONE);
			/*Borrar campo dir libre*/
			((EditText)findViewById(R.id.edDirLibre)).setText("");
		}
	}
	
	private void setTexto(int idView, String valor){
		// Null columns keep the empty layout text.
		if(valor!=null)
			((TextView)findViewById(idView)).setText(valor);
	}
	
	private void cargarDatosFormulario() {
		if (abrirBaseDatos()){
			int idUsuario=GestionUsuarios.getIdUsuario(this);
			// The row must belong to both this id and the current user. Values are read by column
			// position with the DbAdapter.C_* constants.
			Cursor cur=mDbHelper.getmDb().rawQuery("SELECT * FROM Clientes WHERE IdCliente=? AND Idusuario=?",
					new String[]{String.valueOf(idCliente), String.valueOf(idUsuario)});
			if (cur.moveToFirst()){
				setTexto(R.id.editNombre, cur.getString(DbAdapter.C_NOMBRE));
				setTexto(R.id.editDireccion, cur.getString(DbAdapter.C_DIRECCION));
				setTexto(R.id.editCiudad, cur.getString(DbAdapter.C_CIUDAD));
				setTexto(R.id.editCodigoPostal, cur.getString(DbAdapter.C_CODIGO_POSTAL));
				setTexto(R.id.editEstado, cur.getString(DbAdapter.C_ESTADO));
				setTexto(R.id.editPais, cur.getString(DbAdapter.C_PAIS));
				setTexto(R.id.editNifCif, cur.getString(DbAdapter.C_NIFCIF));
				setTexto(R.id.telefonocli, cur.getString(DbAdapter.C_TELEFONO));
				setTexto(R.id.mailcli, cur.getString(DbAdapter.C_MAIL));
				setTexto(R.id.editNombreComercial, cur.getString(DbAdapter.C_NOMBRE_COMERCIAL));
				setTexto(R.id.edTaxRateId, cur.getString(DbAdapter.C_TAX_RATE_ID));
				setTexto(R.id.telefonoclimovil, cur.getString(DbAdapter.C_TELEFONOMOV));
				setTexto(R.id.telefonoparticular, cur.getString(DbAdapter.C_TELEFONO_PARTICULAR));
				setTexto(R.id.editFax, cur.getString(DbAdapter.C_FAX));
				setTexto(R.id.editPersonaContacto, cur.getString(DbAdapter.C_PERSONACONTACTO));
				setTexto(R.id.editCuentaCorriente, cur.getString(DbAdapter.C_CUENTACORRIENTE));
				setTexto(R.id.editHorarios, cur.getString(DbAdapter.C_HORARIOS));
				setTexto(R.id.editNotas, cur.getString(DbAdapter.C_NOTAS));
				String fechaAlta=cur.getString(DbAdapter.C_FECHAALTA);
				if(fechaAlta!=null)
					((TextView)findViewById(R.id.textViewFechaAlta)).setText(getString(R.string.fechadealta)+": "+fechaAlta);
				((CheckBox)findViewById(R.id.cbOcultar)).setChecked(cur.getInt(DbAdapter.C_OCULTAR)==1);
				((CheckBox)findViewById(R.id.cbAplicarRecargo)).setChecked(cur.getInt(DbAdapter.C_APLICARRECARGO)==1);
				((CheckBox)findViewById(R.id.cbAplicarIva)).setChecked(cur.getInt(DbAdapter.C_APLICARIVA)==1);
				((CheckBox)findViewById(R.id.cbAplicarRegimenEspecial1)).setChecked(cur.getInt(DbAdapter.C_REGIMEN_ESPECIAL1)==1);
			}
			cur.close();
			
			((EditText)findViewById(R.id.edNumCli)).setText(String.valueOf(mDbHelper.getCodigoCliProv(idCliente, idUsuario)));
			
			/*DIRECCION LIBRE*/
			//SI LA DIRECCION QUE TRAE ES DIFERENTE A CADENA VACIA LA IMPRIME EN EL CAMPO DE DIRECCIONLIBRE
			String dirLibre=mDbHelper.getDirLibreCli(idCliente);
			if(dirLibre!=null && dirLibre.length()>0){
				//VISIBILIZAR EDITTEXT Y AGREGAR EL TEXTO
				//OCULTAR LAYOUT DIRECCION
				((CheckBox)findViewById(R.id.cbDirLibre)).setChecked(true);
				findViewById(R.id.edDirLibre).setVisibility(View.VISIBLE);
				findViewById(R.id.layDireccion).setVisibility(View.GONE);
				((EditText)findViewById(R.id.edDirLibre)).setText(dirLibre);
			}
		}
	}
	
	private String getTexto(int idView){
		return ((EditText)findViewById(idView)).getText().toString();
	}

	/**
	 * The name needs at least 4 characters, and so does the trade name when the documents of
	 * this person type show trade names. The client number must not be used by another person of
	 * the same type (0 or empty means no number).
	 */
	private void guardarCliente() {//da la instruccion a la base para guardar los Clientes
		int idUsuario=GestionUsuarios.getIdUsuario(this);
		NombreNuevo=getTexto(R.id.editNombre);//Obtener Nombre Cliente
		NombreNuevoComercial=getTexto(R.id.editNombreComercial);
		if(NombreNuevo.length()<4){//evalua q el nombre del cliente tenga al menos cuatro caracteres
			Toast.makeText(this, getString(R.string.nombre_cliente_corto), Toast.LENGTH_SHORT).show();
			return;
		}
		if(NombreNuevoComercial.length()<4 && ConfiguracionFactura.VerNombreComercial(this,
				tipoPersona==0?"PreferenciasFactura":"PreferenciasOrdenCompra")){
			Toast.makeText(this, getString(R.string.nombrecomercial_cliente_corto), Toast.LENGTH_SHORT).show();
			return;
		}
		int numCli=0;
		try{
			numCli=Integer.parseInt(getTexto(R.id.edNumCli).trim());
		}catch(NumberFormatException e){ }
		if(!abrirBaseDatos()){
		//error, no se pudo abrir la base de datos
			Toast.makeText(this, this.getString(R.string.txerrmsg8), Toast.LENGTH_SHORT).show();
			return;
		}
		if(numCli>0 && mDbHelper.existeCodCli(idCliente, tipoPersona, numCli, idUsuario)){
			Toast.makeText(this, getString(R.string.num_identif_repetido), Toast.LENGTH_LONG).show();
			return;
		}
		
		//Crear el objeto data
		ContentValues nuevoRegistro=new ContentValues();
		nuevoRegistro.put("Idusuario",Integer.valueOf(idUsuario));
		nuevoRegistro.put("Nombre",Utiles.eliminarCaracteresProhibidos(NombreNuevo));
		nuevoRegistro.put("Direccion", getTexto(R.id.editDireccion));
		nuevoRegistro.put("Ciudad", getTexto(R.id.editCiudad));
		nuevoRegistro.put("CodigoPostal", getTexto(R.id.editCodigoPostal));
		nuevoRegistro.put("Estado", getTexto(R.id.editEstado));
		nuevoRegistro.put("Pais", getTexto(R.id.editPais));
		nuevoRegistro.put("ValorNifCif", getTexto(R.id.editNifCif));
		nuevoRegistro.put("TelefonoCli", getTexto(R.id.telefonocli));
		nuevoRegistro.put("MailCli", getTexto(R.id.mailcli));
		nuevoRegistro.put("DireccionLibre", getTexto(R.id.edDirLibre));
		nuevoRegistro.put("NombreComercial",Utiles.eliminarCaracteresProhibidos(NombreNuevoComercial));
		nuevoRegistro.put("TipoPersona",Integer.valueOf(tipoPersona));
		nuevoRegistro.put("NumCliente",Integer.valueOf(numCli));
		nuevoRegistro.put("TaxId", getTexto(R.id.edTaxRateId));
		nuevoRegistro.put("Ocultar", ((CheckBox)findViewById(R.id.cbOcultar)).isChecked()?1:0);
		nuevoRegistro.put("TelefonoMovCli", getTexto(R.id.telefonoclimovil));
		nuevoRegistro.put("TelefonoParCli", getTexto(R.id.telefonoparticular));
		nuevoRegistro.put("Fax", getTexto(R.id.editFax));
		nuevoRegistro.put("PersonaContacto", getTexto(R.id.editPersonaContacto));
		nuevoRegistro.put("CuentaCorriente", getTexto(R.id.editCuentaCorriente));
		nuevoRegistro.put("Horarios", getTexto(R.id.editHorarios));
		nuevoRegistro.put("Notas", getTexto(R.id.editNotas));
		nuevoRegistro.put("AplicarRecargo", ((CheckBox)findViewById(R.id.cbAplicarRecargo)).isChecked()?1:0);
		nuevoRegistro.put("AplicarIva", ((CheckBox)findViewById(R.id.cbAplicarIva)).isChecked()?1:0);
		nuevoRegistro.put("RegimenEspecial1", ((CheckBox)findViewById(R.id.cbAplicarRegimenEspecial1)).isChecked()?1:0);
		// FechaAlta is left to the column default (CURRENT_DATE) on insert and kept on update.
		
		//Insertar o actualizar el registro
		if(idCliente==0){
			// SQLiteDatabase.insert returns -1 on failure. The form stays open in that case.
			if (mDbHelper.getmDb().insert("Clientes", null, nuevoRegistro) == -1) {
			//error al insertar
				Toast.makeText(this, this.getString(R.string.txerrmsg12), Toast.LENGTH_SHORT).show();
			} else {//cuando el registro se inserta bien
				Toast.makeText(this, this.getString(R.string.txmsg3), Toast.LENGTH_SHORT).show();
				// RESULT_FIRST_USER tells the caller that a record was saved.
				this.setResult(RESULT_FIRST_USER);
				this.finish();
			}
		}else{
			mDbHelper.getmDb().update("Clientes",nuevoRegistro, "IdCliente=? AND Idusuario=?",
					new String[]{String.valueOf(idCliente), String.valueOf(idUsuario)});
			this.setResult(RESULT_FIRST_USER);
			this.finish(); 
		}
	}
	
	/**
	 * Asks for the contacts permissions when they are missing; guardarContacto runs once they
	 * are granted (here or in onRequestPermissionsResult).
	 */
	private void pedirPermisoContactos(){
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)!=PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, PERMISO_CONTACTOS);
		}else{
			guardarContacto();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==PERMISO_CONTACTOS){
			boolean concedido=grantResults.length>0;
			for(int r:grantResults){
				if(r!=PackageManager.PERMISSION_GRANTED)
					concedido=false;
			}
			if(concedido)
				guardarContacto();
			else
				Toast.makeText(this, getString(R.string.errorcontacto1), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Saves the form's name, phones and e-mail in the phone's contacts. A contact with the same
	 * display name is updated by adding the numbers and address it lacks; otherwise a new contact
	 * is created.
	 */
	private void guardarContacto(){
		String nombre=getTexto(R.id.editNombre).trim();
		if(nombre.length()==0){
			Toast.makeText(this, getString(R.string.nombre_cliente_corto), Toast.LENGTH_SHORT).show();
			return;
		}
		String[] telefonos={getTexto(R.id.telefonocli).trim(), getTexto(R.id.telefonoclimovil).trim(),
				getTexto(R.id.telefonoparticular).trim(), getTexto(R.id.editFax).trim()};
		int[] tiposTelef={ContactsContract.CommonDataKinds.Phone.TYPE_WORK, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
				ContactsContract.CommonDataKinds.Phone.TYPE_HOME, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK};
		String email=getTexto(R.id.mailcli).trim();
		
		try{
			ArrayList<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();
			long idRaw=-1;
			ArrayList<String> existentes=new ArrayList<String>();
			
			Cursor c=getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[]{ContactsContract.Data.RAW_CONTACT_ID},
					ContactsContract.Data.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME+"=?",
					new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, nombre}, null);
			if(c!=null){
				if(c.moveToFirst())
					idRaw=c.getLong(0);
				c.close();
			}
			
			if(idRaw!=-1){
				// Phones and e-mails already stored in that contact are not added twice.
				c=getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[]{ContactsContract.Data.DATA1},
						ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+" IN (?,?)",
						new String[]{String.valueOf(idRaw), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
				if(c!=null){
					while(c.moveToNext())
						existentes.add(c.getString(0));
					c.close();
				}
			}else{
				ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
						.build());
				ops.add(nuevaFilaContacto(idRaw)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nombre)
						.build());
			}
			
			for(int i=0; i<telefonos.length; i++){
				if(telefonos[i].length()>0 && !existentes.contains(telefonos[i])){
					ops.add(nuevaFilaContacto(idRaw)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, telefonos[i])
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, tiposTelef[i])
							.build());
				}
			}
			if(email.length()>0 && !existentes.contains(email)){
				ops.add(nuevaFilaContacto(idRaw)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
						.build());
			}
			
			if(ops.size()>0)
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			
			Toast.makeText(this, getString(idRaw!=-1?R.string.updatedcontact:R.string.CreatedContact), Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.errorcontacto1), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A Data row for an existing raw contact, or for the one inserted first in the same batch
	 * when idRaw is -1.
	 */
	private ContentProviderOperation.Builder nuevaFilaContacto(long idRaw){
		ContentProviderOperation.Builder b=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		if(idRaw!=-1)
			b.withValue(ContactsContract.Data.RAW_CONTACT_ID, idRaw);
		else
			b.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		return b;
	}

	/*
	indica si la base de datos esta abierta
	*/
	private boolean abrirBaseDatos(){
		// Only checks that a database handle exists; nothing is opened here.
		boolean sePudoAbrir=true;
		
		if (mDbHelper.getmDb()==null){
			sePudoAbrir=false;
		}
		return sePudoAbrir;
	}
	
	@Override
	protected void onDestroy() { //metodo que evita fuga de recursos
	    super.onDestroy();
	    // Errors while closing are ignored, so leaving the screen never fails here.
	    try{
	        if( mDbHelper !=null )
	            mDbHelper.close();
	    }catch(Exception ex) { }
    }
}
