/*
 * Builds a tools screen whose three buttons act on the app's data through Utiles. Backup and
 * restore each ask for a yes/no confirmation before running, while sending the backup starts at
 * once. onCreate opens a DbAdapter that stays open for the activity's lifetime and is handed to
 * the backup call; onDestroy closes it and ignores any error. The header shows the user name
 * stored under "nombre" in the "PreferenciasUsuarios" preferences, or "Usuario" when none is
 * saved.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

/**
 * Tools screen opened from the main screen's tools pop-up: backup, restore and send the backup,
 * with the same confirmations as the main screen's options menu.
 */
public class Herramientas extends Activity {

	/**
	 * Holds this activity so the anonymous listeners can pass it as Context and Activity, since
	 * inside them "this" is the listener.
	 */
	private Activity actividad;
	
	//Base de datos
	private DbAdapter mDbHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.herramientas);
		actividad = this;
		
		// Opened once here and kept until onDestroy, so each backup works on the same open handle.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		
		setTitle(getString(R.string.herramientasmay));
		
		TextView textUsuario= (TextView) findViewById(R.id.textUsuario);
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences pref=getSharedPreferences("PreferenciasUsuarios", 0);
		textUsuario.setText(pref.getString("nombre", "Usuario"));
		
		findViewById(R.id.imagenAyuda).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				DialogoResultado dR= new DialogoResultado(actividad);
				dR.mostrarResultado(getString(R.string.ayudaHerramientas));
				dR.show();
			}
		});
		
		findViewById(R.id.guardarBackup).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
				builder.setTitle(getString(R.string.txbackup));
				builder.setMessage(getString(R.string.txmsg8));
				// Only the positive button runs the backup; the null negative listener just
				// dismisses the dialog.
				builder.setPositiveButton(getString(R.string.si),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utiles.backupDatos(actividad, mDbHelper);
					}
				});
				builder.setNegativeButton(getString(R.string.no), null);
				builder.create().show();
			}
		});
		
		findViewById(R.id.restaurarBackup).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
				builder.setTitle(getString(R.string.txrestaurardatos));
				builder.setMessage(getString(R.string.txmsg9));
				// Restore receives only the activity, not mDbHelper.
				builder.setPositiveButton(getString(R.string.si),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// restaurarDatos restarts the first activity and finishes this one.
						Utiles.restaurarDatos(actividad);
					}
				});
				builder.setNegativeButton(getString(R.string.no), null);
				builder.create().show();
			}
		});
		
		// Sending has no confirmation dialog and receives only the activity.
		findViewById(R.id.enviarBackup).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Utiles.enviarBackup(actividad);
			}
		});
		
		Anuncios.cargarAnuncios(this);
	}
	
	@Override
	protected void onDestroy() { //metodo que evita fuga de recursos
		super.onDestroy();
		try{
			if( mDbHelper !=null )
				mDbHelper.close();
		}catch(Exception ex) { }
	}
}
