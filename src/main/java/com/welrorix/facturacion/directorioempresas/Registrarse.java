package com.welrorix.facturacion.directorioempresas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.directorioempresas.utils.DirectorioUtils;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.Md5Encrip;
import com.welrorix.facturacion.utiles.Utiles;

/**
 * Sign-up for the business directory, started by the login dialog with
 * DirectorioUtils.REGISTER_CALL. On success the login is stored as the login dialog stores it
 * (password as MD5) and the activity finishes with RESULT_OK.
 */
public class Registrarse extends Activity {

	/**
	 * Same minimum as the login dialog, which refuses shorter users and passwords.
	 */
	private static final int LONG_MINIMA = 4;
	
	private Activity ctx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_White);
		setContentView(R.layout.dir_registro);
		ctx = this;
		
		findViewById(R.id.imagenAyuda).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(ctx);
				dR.mostrarResultado(getString(R.string.ayuda_registrarse));
				dR.show();
			}
		});
		
		ArrayAdapter<CharSequence> adapPreguntas = ArrayAdapter.createFromResource(ctx, R.array.preguntas,
				android.R.layout.simple_spinner_item);
		adapPreguntas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) findViewById(R.id.spPreguntas)).setAdapter(adapPreguntas);
		
		findViewById(R.id.btRegistrar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registrar();
			}
		});
		
		findViewById(R.id.btCancelar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Anuncios.cargarAnuncios(ctx);
	}
	
	private String getTexto(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}
	
	/**
	 * Local checks first (user and password length, equal passwords, e-mail, answer); then, on a
	 * worker thread, the server checks that the user is free and registers it.
	 */
	private void registrar() {
		final String user = getTexto(R.id.edUsuario).trim();
		final String pass = getTexto(R.id.edContrasena);
		final String pass2 = getTexto(R.id.edContrasena2);
		final String email = getTexto(R.id.edEmail).trim();
		final String respuesta = getTexto(R.id.edRespuesta).trim();
		// The question is sent as its position in R.array.preguntas, so it does not depend on the
		// language of the device.
		final String pregunta = String.valueOf(((Spinner) findViewById(R.id.spPreguntas)).getSelectedItemPosition());
		
		if (user.length() < LONG_MINIMA) {
			Utiles.toastCustom(ctx, R.string.usuario_corto);
		} else if (pass.length() < LONG_MINIMA) {
			Utiles.toastCustom(ctx, R.string.pass_corto);
		} else if (!pass.equals(pass2)) {
			Utiles.toastCustom(ctx, R.string.pass_distintos);
		} else if (!DirectorioUtils.emailValido(email)) {
			Utiles.toastCustom(ctx, R.string.email_no_valido);
		} else if (respuesta.length() == 0) {
			Utiles.toastCustom(ctx, R.string.ingresar_resp_seg);
		} else {
			final ProgressDialog pDialog = ProgressDialog.show(ctx, null, getString(R.string.espere));
			new Thread(new Runnable() {
				@Override
				public void run() {
					// existeUsuario gives -1 on a connection error, the user's id when it is taken
					// and 0 when it is free.
					final int existe = Servidor.existeUsuario(user);
					final int id = (existe == 0) ? Servidor.registrar(user, pass, pregunta, respuesta, email) : -1;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pDialog.dismiss();
							if (existe < 0) {
								Utiles.toastCustom(ctx, R.string.error_conexion);
							} else if (existe > 0) {
								Utiles.toastCustom(ctx, R.string.usuario_existe);
							} else if (id <= 0) {
								Utiles.toastCustom(ctx, R.string.error_registrar);
							} else {
								// Servidor.login takes the MD5 of the password, as the login
								// dialog stores it.
								DirectorioUtils.guardarLogin(ctx, id, user, Md5Encrip.encriptaEnMD5(pass));
								// A new account has no package bought yet.
								DirectorioUtils.setPaqueteAdquirido(ctx, 0);
								Utiles.toastCustom(ctx, R.string.login_correcto);
								setResult(RESULT_OK);
								finish();
							}
						}
					});
				}
			}).start();
		}
	}
}
