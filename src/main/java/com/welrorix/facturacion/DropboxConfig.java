/*
 * Screen that links or unlinks a Dropbox account and turns file sync and its Wi-Fi-only option on
 * or off, storing each choice through DropboxSync. Two separate states drive the UI. Whether a
 * token exists sets the link button and whether the sync controls are enabled. Whether sync is
 * active sets the status text and the sync button. Each switch rewrites a button's label and
 * replaces its click listener, so one button always offers the opposite of the shown state.
 * onCreate sets both states once, and onResume stores any token the Dropbox sign-in returned and
 * moves the screen to the linked state.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;

public class DropboxConfig extends Activity{
	
	/**
	 * Holds this activity so the anonymous listeners below can pass it as a Context without
	 * qualifying the outer class.
	 */
	private Activity ctx;
	private final int LINK_ACOUNT_CODE=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.dropboxconfig);
		ctx=this;
		
ImageView ayuda= (ImageView) findViewById(R.id.imagenAyuda);
		
		ayuda.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				DialogoResultado dR= new DialogoResultado(ctx);
				dR.mostrarResultado(getString(R.string.ayuda_dropbox));
				dR.show();
			}
			
		});
		
		SharedPreferences pref=getSharedPreferences("PreferenciasUsuarios", 0); // 0 - for private mode 
		TextView textUsuario= (TextView) findViewById(R.id.textUsuario);
		textUsuario.setText(pref.getString("nombre", "Usuario"));
		
		// Runs before the sync check below. When no token exists, configVincular writes the sync
		// flag false, so isSyncActive is read after that write and the screen starts with sync
		// shown as off.
		configurarDropbox();
		
		if(DropboxSync.isSyncActive(ctx)){
			configDesactSinc();
		} else{
			configActSinc();
		}
		
		((CheckBox)findViewById(R.id.cbSoloWifi)).setChecked(DropboxSync.onlyWifi(ctx));
		//LISTENER
		((CheckBox)findViewById(R.id.cbSoloWifi)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DropboxSync.setOnlyWifi(ctx, isChecked);
				
			}
			
		});
		
		Anuncios.cargarAnuncios(this);
	}
	
	/**
	 * Shows sync as off and wires the sync button to activarSincronizacion. configDesactSinc is
	 * its mirror, and the dialogs below call one or the other so the label, the status text and
	 * the action stay in step.
	 */
	private void configActSinc(){
		
		//ACTUALIZAR TEXTOS;
		((TextView)findViewById(R.id.txEstadoSinc)).setText(R.string.sinc_desact);
		
		((Button)findViewById(R.id.btSincronizar)).setText(R.string.activar_sincronizacion);
		((Button)findViewById(R.id.btSincronizar)).setOnClickListener(new
				View.OnClickListener(){

					@Override
					public void onClick(View v) {
						activarSincronizacion();
					}
			
		});
	}
	
	private void configDesactSinc(){
		//ACTUALIZAR TEXTOS
		((TextView)findViewById(R.id.txEstadoSinc)).setText(R.string.sinc_activ);
		
		((Button)findViewById(R.id.btSincronizar)).setText(R.string.desactivar_sinc);
		((Button)findViewById(R.id.btSincronizar)).setOnClickListener(new
				View.OnClickListener(){

					@Override
					public void onClick(View v) {
						desacSincronizacion();
					}
			
		});
	}
	
	private void configurarDropbox(){
		Log.e("configurarDropbox","configurarDropbox");
		// A stored token selects the linked layout. Otherwise the unlinked layout is shown, which
		// also forces sync off.
		if (DropboxSync.tokenExists(ctx)){
			Log.e("configDesvincular","configDesvincular");
			configDesvincular();
		}else{
			Log.e("configVincular","configVincular");
			configVincular();
		}
	}
	
	/**
	 * Besides relabeling, this disables the Wi-Fi checkbox and the sync button, so sync cannot be
	 * turned on without an account; configDesvincular enables both again.
	 */
	private void configVincular(){
		//DESACTIVAR SINCRONIZACION
		DropboxSync.setSync(ctx, false);	
		configActSinc();
		
		((CheckBox)findViewById(R.id.cbSoloWifi)).setEnabled(false);
		((Button)findViewById(R.id.btSincronizar)).setEnabled(false);
		
		
		//ACTUALIZAR TEXTOS;
		((TextView)findViewById(R.id.txVinculado)).setText(R.string.desvinculado);
		((Button)findViewById(R.id.btVincular)).setText(R.string.vincular_cuenta);
		((Button)findViewById(R.id.btVincular)).setOnClickListener(new
				View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Linking is handed to DropboxSync. The screen switches to the linked
						// state only after onResume finds a token and calls configDesvincular.
						DropboxSync.guardarAccessToken(ctx);
					}
			
		});
		
	}
	
	private void configDesvincular(){
		((CheckBox)findViewById(R.id.cbSoloWifi)).setEnabled(true);
		((Button)findViewById(R.id.btSincronizar)).setEnabled(true);
			
		//ACTUALIZAR TEXTOS
        ((TextView)findViewById(R.id.txVinculado)).setText(R.string.vinculado);
        ((Button)findViewById(R.id.btVincular)).setText(R.string.desvincular_cuenta);
        ((Button)findViewById(R.id.btVincular)).setOnClickListener(new
				View.OnClickListener(){

					@Override
					public void onClick(View v) {
						final AlertDialog.Builder dialog= new AlertDialog.Builder(ctx);
						
						dialog.setMessage(R.string.conf_desvincular_dropbox);
						
				        //ACEPTAR
						dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            	// Tokens are deleted before configVincular, so the screen and its
				            	// forced sync-off match the unlinked state. Choosing no leaves
				            	// everything as it was.
				            	DropboxSync.eliminarTokens(ctx);
				            	configVincular();
				            }
				        });
						//CANCELAR
						dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	//no realiza ninguna operación
				            }
				        });
						
						dialog.create().show();
						
					}
			
		});
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every resume, including the return from the linking flow, whose finished
		// sign-in's token is stored first, so the toast shows each time a token is present. If
		// switching the UI throws IllegalStateException, it is only logged and the screen keeps
		// its previous state.
		String accessToken = Auth.getOAuth2Token();
		// Auth reports null when no sign-in has completed, and only a non-null token overwrites
		// the saved one, so an ordinary resume never erases an existing token.
		if (accessToken != null)
			getSharedPreferences("PrefDropBox", MODE_PRIVATE).edit().putString("access-token", accessToken).apply();
		if (DropboxSync.tokenExists(ctx)) {
            try {
                Toast.makeText(ctx, getString(R.string.se_vinculo_cuenta), Toast.LENGTH_SHORT).show();
                configDesvincular();
            } catch (IllegalStateException e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            }
        }
	}
	/**DIALOGS*/
	private void activarSincronizacion(){
		//CAMBIAR TEXTO BOTON Y ACTUALIZAR PREFERENCIAS
		DropboxSync.setSync(ctx,true);
		// Sync is switched on before the dialog appears, so answering no still leaves sync active;
		// yes additionally calls subirTodo.
		configDesactSinc();
		//preguntar subir todo los archivos
		AlertDialog.Builder dialog= new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.se_activo_sinc));
		dialog.setMessage(getString(R.string.subir_archivos));
		
		dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	DropboxSync.subirTodo(ctx);
            	
            }
        });
		dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            }
        });
		
		dialog.create().show();
		
	}
	
	private void desacSincronizacion(){
		AlertDialog.Builder dialog= new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.conf_desac_sinc));
		
		dialog.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Unlike activation, deactivation waits for confirmation: the flag and the button
            	// change only on yes.
            	DropboxSync.setSync(ctx, false);	
        		configActSinc();
            }
        });
		dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            }
        });
		
		dialog.create().show();
	}

}
