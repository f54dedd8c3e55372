/*
 * Lists the users stored in the Usuarios table and lets the operator add, configure, switch to or
 * delete one. Each user's settings live in two shared-preference XML files, PreferenciasUsuarios
 * and PreferenciasFactura. Switching users copies the active pair into a folder named after the
 * previous user's id, deletes the originals, and copies the chosen user's saved pair back into
 * shared_prefs. The active user is identified by the "idUsuario" and "nombre" keys of
 * PreferenciasUsuarios: listarUsuarios reads them to mark the current row, and eliminarUsuario
 * reads them to refuse deleting it. Every database step opens through abrirBaseDatos and closes
 * the handle before it finishes, and the list is rebuilt after each change.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorMenu;
import com.welrorix.facturacion.db.BaseDatos;
import com.welrorix.facturacion.objetos.ElementoMenu;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class GestionUsuarios extends Activity{

	/**
	 * Holds the handle from the latest abrirBaseDatos call; each method that opens it also closes
	 * it, so it is only usable between those two steps.
	 */
	private SQLiteDatabase baseDatos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.gestionusuarios);

		// Built before the listeners are attached because eliminarUsuario and seleccionarUsuario
		// read the clicked user's name back out of this adapter by position.
		listarUsuarios();
		
		((ImageView)findViewById(R.id.imagenAyuda)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(GestionUsuarios.this);
				dR.mostrarResultado(getString(R.string.ayudaDatosUsuario));
				dR.show();
			}
		});
		
		((ImageView)findViewById(R.id.imagenAgregar)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(GestionUsuarios.this, ConfiguracionUsuario.class);
				// Unlike the config button below, this launch carries the "Alta" extra; either way
				// request code 0 returns control to onActivityResult, which rebuilds the list.
				intent.putExtra("Alta", true);
				startActivityForResult(intent, 0);
			}
		});
		
		((ImageView)findViewById(R.id.imagenConfig)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(GestionUsuarios.this, ConfiguracionUsuario.class);
				startActivityForResult(intent, 0);
			}
		});
		
		((ListView)findViewById(R.id.listaUsuarios)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// pos is final because the dialog callback uses it after this method returns; it
			// indexes the element array that listarUsuarios fills in the same name order as the
			// visible rows.
			public void onItemClick(AdapterView<?> adap, View arg1, final int pos, long id) {
				// Se muestra dialogo para editar, seleccionar o eliminar un usuario
				String[] items = getResources().getStringArray(R.array.menuGestionUsuarios);
				
				AlertDialog.Builder build = new AlertDialog.Builder(GestionUsuarios.this);
				
				build.setItems(items, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in the menuGestionUsuarios array:
						// entries 0 and 1 both end in seleccionarUsuario, and entry 2 deletes.
						switch (which) {
						case 0:
							Intent intent = new Intent(GestionUsuarios.this, ConfiguracionUsuario.class);
							startActivityForResult(intent, 0);
							// Falls through: the chosen user becomes the active one, which is the one edited.
							
						case 1:
							seleccionarUsuario(pos);
							break;
						
						case 2: 
							eliminarUsuario(pos);
							break;
						}
						
					}
				});
				
				build.create().show();
			}
		});
		
		Anuncios.cargarAnuncios(this);
	}
	
	/**
	 * Resolves the row to a user name and refuses if it is the active user's name; otherwise it
	 * asks for confirmation before deleting every row tied to that user's id.
	 */
	private void eliminarUsuario(int pos)
	{
		final String user = ((AdaptadorMenu)((ListView)findViewById(R.id.listaUsuarios)).getAdapter()).getElementos()[pos].getTitulo();
		
		// The active user is recognised by name, not id; when the key is absent the default
		// "Nombre" is what gets compared.
		if (getSharedPreferences("PreferenciasUsuarios", 0).getString("nombre", "Nombre").equals(user))
		{
			Toast.makeText(this, getString(R.string.no_se_puede_eliminar_usuario), Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.titulo_dialogo_eliminiar_usuario));
		build.setMessage(getString(R.string.mensaje_dial_elim_usuario));
		build.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				
				if (abrirBaseDatos())
				{
					//Obtenemos el id del usuario
					Cursor c = baseDatos.rawQuery("SELECT id FROM Usuarios WHERE nombre=?", new String[]{user});
					c.moveToFirst();
					// The name came from a list built from this same table, so the first matching
					// row supplies the id; that integer is concatenated into each DELETE below,
					// clearing dependent tables before the Usuarios row itself.
					int id = c.getInt(0);
					c.close();
					
					//Borramos de articulos por factura
					baseDatos.execSQL("DELETE FROM ArticulosPorFactura WHERE Idusuario="+id);
					
					//Borramos de las facturas
					baseDatos.execSQL("DELETE FROM Facturas WHERE Idusuario="+id);
					
					//Borramos los articulos
					baseDatos.execSQL("DELETE FROM Articulos WHERE Idusuario="+id);
					
					//Borramos los clientes
					baseDatos.execSQL("DELETE FROM Clientes WHERE Idusuario="+id);
					
					baseDatos.execSQL("DELETE FROM Articulos WHERE Idusuario="+id);
					
					//Borramos las categorias de articulos
					baseDatos.execSQL("DELETE FROM CategoriasArticulo WHERE Idusuario="+id);
					
					//Borramos el usuario
					baseDatos.execSQL("DELETE FROM Usuarios WHERE id="+id);
					
					// Closed before listarUsuarios reopens the database, because both use the same
					// baseDatos field.
					baseDatos.close();
					
					Toast.makeText(GestionUsuarios.this, getString(R.string.usuario_eliminado), 
							Toast.LENGTH_SHORT).show();
					listarUsuarios();
				}
			}
		});
		
		build.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.cancel();
			}
		});
		
		build.create().show();
	}
	
	/**
	 * Saving comes before restoring. Example: switching from id 3 to id 5 moves the live files
	 * into the users subdirectory's folder 3, then copies the files in folder 5 into shared_prefs.
	 */
	private void seleccionarUsuario(int pos)
	{
		SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		
		//Antes de cambiar de usuario hay que guardar las preferencias del anterior
		File data = Environment.getDataDirectory();
		String currentDBPath;
		String backupDBPath;

		// idAnt names the backup folder; with no stored id it is 0, so the current files are saved
		// under folder 0.
		int idAnt = pref.getInt("idUsuario", 0);

		//Copiamos el archivo con los datos del usuario
		currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasUsuarios.xml";
		// The path is built under Environment.getDataDirectory() with this package's private
		// directory written out literally, not obtained from the Context.
		File currentDB = new File(data, currentDBPath);
		
		if (currentDB.exists())
		{
			backupDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+idAnt;
			File backupDB = new File(data, backupDBPath);
			//Creamos la carpeta si no existe
			if (!backupDB.exists())
			{
				// mkdirs creates the users subdirectory and the id folder in one call; if it
				// fails, the FileOutputStream below throws FileNotFoundException, which is caught.
				backupDB.mkdirs();
			}
			backupDB = new File(data, backupDBPath + "/PreferenciasUsuarios.xml");

			//Copiamos el archiovo
			try {

				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				// Copies src.size() bytes into the destination starting at position 0;
				// FileOutputStream has already truncated any older backup of the same name.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				// Reached only after a successful copy; if an exception is thrown, the delete is
				// skipped and the live file stays in shared_prefs.
				currentDB.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//Copiamos el archivo con los datos de la factura
		currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasFactura.xml";
		// Same save sequence for the invoice settings, into the same id folder.
		currentDB = new File(data, currentDBPath);
		
		if (currentDB.exists())
		{
			backupDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+idAnt;
			File backupDB = new File(data, backupDBPath);
			//Creamos la carpeta si no existe
			if (!backupDB.exists())
			{
				backupDB.mkdirs();
			}
			backupDB = new File(data, backupDBPath + "/PreferenciasFactura.xml");

			//Copiamos el archiovo
			try {

				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				currentDB.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		//Obtenemos el nombre del usuario seleccionado
		String user = ((AdaptadorMenu)((ListView)findViewById(R.id.listaUsuarios)).getAdapter()).getElementos()[pos].getTitulo();
		
		//Obtenemos el id del usuario seleccionado
		if (abrirBaseDatos())
		{
			//Obtenemos el id del usuario
			Cursor c = baseDatos.rawQuery("SELECT id FROM Usuarios WHERE nombre=?", new String[]{user});
			// When no row matches the name, nothing is restored, and shared_prefs keeps neither
			// file removed above.
			if (c.moveToFirst())
			{
				int id = c.getInt(0);
				
				//Cargamos la configuracion del usuario al que hay que cambiar
				currentDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+id+"/PreferenciasUsuarios.xml";
				currentDB = new File(data, currentDBPath);
				// A user has a saved folder only after being switched away from once; otherwise
				// the copy is skipped and that user starts without this file.
				if (currentDB.exists())
				{
					Log.i("log_tag", "existe archivo");
					backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
					File backupDB = new File(data, backupDBPath);
					//Creamos la carpeta si no existe
					if (!backupDB.exists())
					{
						backupDB.mkdirs();
					}
					backupDB = new File(data, backupDBPath + "PreferenciasUsuarios.xml");

					//Copiamos el archiovo
					try {

						FileChannel src = new FileInputStream(currentDB).getChannel();
						FileChannel dst = new FileOutputStream(backupDB).getChannel();
						// This is a copy, not a move: the saved file stays in the user's folder
						// and is overwritten the next time this user is switched away from.
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();
					} catch (FileNotFoundException e) {
						Log.e("error_tag", "file not found");
						e.printStackTrace();
					} catch (IOException e) {
						Log.e("error_tag", "io exception");
						e.printStackTrace();
					}
				}
				
				//Copiamos el archivo con los datos de la factura
				currentDBPath = "/data/com.welrorix.facturacion/"+getString(R.string.app_subdirectoryusers)+"/"+id+"/PreferenciasFactura.xml";
				currentDB = new File(data, currentDBPath);
				
				// Same restore step for the invoice settings.
				if (currentDB.exists())
				{
					Log.i("log_tag", "existe archivo");
					backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
					File backupDB = new File(data, backupDBPath);
					//Creamos la carpeta si no existe
					if (!backupDB.exists())
					{
						backupDB.mkdirs();
					}
					backupDB = new File(data, backupDBPath + "PreferenciasFactura.xml");

					//Copiamos el archiovo
					try {

						FileChannel src = new FileInputStream(currentDB).getChannel();
						FileChannel dst = new FileOutputStream(backupDB).getChannel();
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();
					} catch (FileNotFoundException e) {
						Log.e("error_tag", "file not found");
						e.printStackTrace();
					} catch (IOException e) {
						Log.e("error_tag", "io exception");
						e.printStackTrace();
					}
				}
			}
			// Closed whether or not a row matched.
			c.close();
			baseDatos.close();
		}
		
		// The process keeps each preference file in memory: MODE_MULTI_PROCESS reads the swapped files again.
		getSharedPreferences("PreferenciasUsuarios", MODE_MULTI_PROCESS);
		getSharedPreferences("PreferenciasFactura", MODE_MULTI_PROCESS);
		Toast.makeText(this, getString(R.string.cambio_usuario), Toast.LENGTH_SHORT).show();
		// Rebuilds the list so the current-user icon and the header name follow the restored
		// preferences.
		listarUsuarios();
	}
	
	/**
	 * Lets other screens read the active user's id; it is 0 when none has been stored.
	 */
	public static int getIdUsuario(Context ctx)
	{
		return ctx.getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every return from ConfiguracionUsuario reloads the list, including a cancel, because
		// resultCode is not examined.
		listarUsuarios();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void listarUsuarios()
	{
		SharedPreferences pref = getSharedPreferences("PreferenciasUsuarios", 0);
		
		//Se muestra el nombre del usuario seleccionado
		((TextView)findViewById(R.id.textUsuario)).setText(
				pref.getString("nombre", "Nombre"));
		
		// idAct decides which row gets the current-user icon by comparing it with column 0 of each
		// Usuarios row.
		int idAct = pref.getInt("idUsuario", 0);
		
		if (abrirBaseDatos())
		{
			// SELECT * relies on column order: index 0 is compared with the id, and index 1 is
			// shown as the name and used later to look the user up.
			Cursor c = baseDatos.rawQuery("SELECT * FROM Usuarios ORDER BY nombre", null);
			
			//Creamos el array de elementos del menu
			ElementoMenu elms[] = new ElementoMenu[c.getCount()];
			
			if (c.moveToFirst())
			{
				do{
					
					// Example: with idAct 2 and rows with ids 1 and 2, only the second element
					// gets ic_usuario_actual.
					if (c.getInt(0)==idAct)
					{
						elms[c.getPosition()] = new ElementoMenu(c.getString(1), R.drawable.ic_usuario_actual);
					}
					else
					{
						elms[c.getPosition()] = new ElementoMenu(c.getString(1), R.drawable.ic_cliente);
					}
				}
				while (c.moveToNext());
			}
			
			c.close();
			
			//Hay que crear el adaptador personalizado
			AdaptadorMenu adap = new AdaptadorMenu(GestionUsuarios.this, elms);
			((ListView)findViewById(R.id.listaUsuarios)).setAdapter(adap);
			
			baseDatos.close();
		}
	}
	
	/**
	 * Creates a fresh BaseDatos helper for "DBFacturacion" version 1 on each call and stores the
	 * writable handle in baseDatos; callers go on only when this returns true, and they close the
	 * handle themselves.
	 */
	private boolean abrirBaseDatos() {
		BaseDatos baseDatosHelper = new BaseDatos(this,
				"DBFacturacion", null, 1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return baseDatos != null;
	}
}
