/*
 * Gathers helpers for the business-directory features: tier checks, login session, country and
 * minimum-version settings, and intents for calling, mailing and browsing. The purchased tier is
 * kept in the "Pref" preferences file as an MD5 hash of a tier string joined with the device id.
 * Session data, the configuration flag, country and required version live in "SyncPref".
 * dialogoLogin logs in on a worker thread, stores the tier and the Base64-encoded credentials,
 * then returns control on the UI thread; configUserName and validarFuncion read that state back.
 * validarVersion compares cached and server minimum versions with the installed version code and
 * finishes the activity when it cannot continue.
 */
package com.welrorix.facturacion.directorioempresas.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.Registrarse;
import com.welrorix.facturacion.directorioempresas.objetos.Compra;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.Md5Encrip;
import com.welrorix.facturacion.utiles.ToastSender;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class DirectorioUtils {
	
	private static final String PAQUETE_DIRECTORIO_EMPRESAS = "com.welrorix.directorioempresas";
	
	/**
	 * Tier codes are ordered bronze < plata < oro so validarFuncion can use >= comparisons; 0
	 * means no tier.
	 */
	public static final int PAQUETE_BRONZE = 3;
	public static final int PAQUETE_PLATA = 4;
	public static final int PAQUETE_ORO = 5;
	
	/**
	 * Feature codes passed to validarFuncion. Some share a value: PORTADA and SIN_ANUNCIOS are
	 * both 2, and CATEGS_DIRS_ILIMITADAS and PUJA are both 1. Each pair therefore lands in the
	 * same switch branch and needs the same tier.
	 */
	public static final int PUJA = 1;
	public static final int SIN_ANUNCIOS = 2;
	public static final int PORTADA = 2;
	public static final int OFERTAS = 3;
	public static final int BONIFICACION_SUBASTAS = 4;
	public static final int CATEGS_DIRS_ILIMITADAS = 1;
	public static final int MAS_DE_1_NEGOCIO = 5;
	public static final int MAS_DE_2_NEGOCIOS = 6;
	
	/**
	 * Request code used when dialogoLogin starts Registrarse for a result; the calling activity's
	 * onActivityResult must match against it.
	 */
	public static final int REGISTER_CALL = 1502;
	
	/**
	 * Preferences file and key holding the hashed tier, separate from the "SyncPref" file used by
	 * the session methods below.
	 */
	private static final String NOMBRE_ARCH_PREF = "Pref";
	private static final String PAQUETE = "Package_data";
	
	/**
	 * Returns whether the active tier unlocks the feature, reading the tier from preferences on
	 * each call. Example: with Plata (4), OFERTAS needs >= 4 and passes, while MAS_DE_2_NEGOCIOS
	 * needs exactly 5 and fails. When the check fails and dialogo is true, an install prompt is
	 * also shown; the result is returned at once, not after the user answers.
	 */
	public static boolean validarFuncion(final Activity ctx,int funcion, boolean dialogo){
		
		boolean valida;
		final int paquete = getPaqueteActivo(ctx);
		
		switch (funcion) {
		case PUJA:
			valida = (paquete>=PAQUETE_BRONZE);//A partir de bronze, tiene activa la función
			break;
		case SIN_ANUNCIOS:
		case OFERTAS:
		case MAS_DE_1_NEGOCIO:
			valida = (paquete>=PAQUETE_PLATA);//A partir de Plata, tiene activa la función
			break;
		case BONIFICACION_SUBASTAS:
		case MAS_DE_2_NEGOCIOS:
			valida = (paquete==PAQUETE_ORO);
			break;
		// Unknown feature codes are always denied.
		default:
			valida=false;
		}
		
		if(!valida && dialogo){
			AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
			dialog.setTitle(R.string.instalar_directorio_empresas);
			dialog.setMessage(R.string.instalar_directorio_empresas_mens_pro);
			dialog.setPositiveButton(R.string.instalar, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utiles.abrirGooglePlay(PAQUETE_DIRECTORIO_EMPRESAS, ctx);				
				}
			});
			dialog.setNegativeButton(R.string.cancelar, null);
			dialog.create().show();
		}
		
		return valida;
		
	}
	
	/**
	 * Derives the tier by rebuilding each tier's hash with the current device id and comparing it
	 * with the stored string, oro first. A missing key, an empty value or a value matching none of
	 * the three yields 0.
	 */
	public static int getPaqueteActivo(Context ctx){
		
		int paqueteActivo=0;
		
		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF, Context.MODE_PRIVATE);
		
		String res = pref.getString(PAQUETE, "");
		
		if(res.length()!=0){			
			if(res.equals(Md5Encrip.encriptaEnMD5("sotogold21"+Anuncios.getDeviceId(ctx)+"5"))){
				paqueteActivo=PAQUETE_ORO;
			}
			else if(res.equals(Md5Encrip.encriptaEnMD5("soto43silver"+Anuncios.getDeviceId(ctx)+"4"))){
				paqueteActivo=PAQUETE_PLATA;
			}
			else if(res.equals(Md5Encrip.encriptaEnMD5("bronzesoto22"+Anuncios.getDeviceId(ctx)+"3"))){
				paqueteActivo=PAQUETE_BRONZE;
			}
		}
		
		return paqueteActivo;		
	}
	
	/**
	 * Maps a tier code to its localized name; any other code, including 0, gives an empty string.
	 */
	public static String getNombrePaquete(Context ctx, int tipo){
		
		String nombre;
		
		switch (tipo) {
		case PAQUETE_BRONZE:
			nombre = ctx.getString(R.string.bronze);
			break;
			
		case PAQUETE_PLATA:
			nombre = ctx.getString(R.string.plata);
			break;
		
		case PAQUETE_ORO:
			nombre = ctx.getString(R.string.oro);
			break;

		default:
			nombre="";
		}
			
		return nombre;
	}
	
	/**
	 * Stores the MD5 hash of the same tier strings getPaqueteActivo rebuilds, so the two methods
	 * must change together. Any code other than 3, 4 or 5 leaves paq empty. cerrarSesion and the
	 * login flow pass 0 this way to clear the tier, after which getPaqueteActivo finds no match
	 * and returns 0.
	 */
	public static void setPaqueteAdquirido(Context ctx, int paquete){	

		SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor p = pref.edit();
		
		String paq="";
		
		switch (paquete) {
		case PAQUETE_BRONZE:
			paq="bronzesoto22"+Anuncios.getDeviceId(ctx)+"3";
			break;
		case PAQUETE_PLATA:
			paq="soto43silver"+Anuncios.getDeviceId(ctx)+"4";
			break;
		case PAQUETE_ORO:
			paq = "sotogold21"+Anuncios.getDeviceId(ctx)+"5";
			break;

		default:
			break;
		}
		
		p.putString(PAQUETE, Md5Encrip.encriptaEnMD5(paq)).commit();
	}
	
	/**
	 * Tries to launch the directory app by package name. Any exception, such as when no launch
	 * intent exists because the package is absent, is swallowed and reported as false.
	 */
	public static boolean abrirAppDirectorio(Activity ctx){
		
		boolean lanzada=false;
		try {
			Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(PAQUETE_DIRECTORIO_EMPRESAS);
			ctx.startActivity(launchIntent);
			lanzada=true;
		} catch (Exception e) { }	
		return lanzada;
	}
	
	/**
	 * When the directory app can't be launched, it either asks before opening its Play Store page
	 * (showMessage true) or opens the page directly. When the app does launch, a toast is shown
	 * only if showMessage is true.
	 */
	public static void dialogoAbrirInstalarApp(final Activity ctx, boolean showMessage){
		
		if(!abrirAppDirectorio(ctx)){
			
			if(showMessage){
			
				AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
				dialog.setTitle(R.string.instalar_directorio_empresas);
				dialog.setMessage(R.string.instalar_directorio_empresas_mens);
				dialog.setPositiveButton(R.string.instalar, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utiles.abrirGooglePlay(PAQUETE_DIRECTORIO_EMPRESAS, ctx);				
					}
				});
				dialog.setNegativeButton(R.string.cancelar, null);
				dialog.create().show();
			}
			else{
				Utiles.abrirGooglePlay(PAQUETE_DIRECTORIO_EMPRESAS, ctx);
			}
		}
		else{
			if(showMessage)
				new ToastSender(ctx, ctx.getString(R.string.mens_app_directorio_abierto), true);
		}
	}	
	
	/**
	 * Loads the flag for a country code from flags/<code>.png under the app's files directory. If
	 * the file is missing or BitmapFactory returns null for it, the bundled flagdef drawable is
	 * decoded instead.
	 */
	public static Bitmap getBandera(Context ctx, String codPais){
		
		File file = new File(new ContextWrapper(ctx).getFilesDir()+"/flags/"+codPais+".png");
		
		Bitmap bitmap;
		
		if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getPath());
		}else{
			bitmap=null;
		}
		
		if(bitmap==null)
			bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.flagdef);
		
		return bitmap;
	}
	
	/**
	 * Keys in the "SyncPref" file shared by the session, configuration, country and version
	 * methods.
	 */
	private static final String APP_CONFIG = "AppConfig";
	private static final String USER = "user";
	private static final String ID_USUARIO = "idUser";
	private static final String PASS = "pass";
	
	/**
	 * Saves id, user and pass, each Base64-encoded with encriptarString, in one commit.
	 * dialogoLogin passes the MD5 of the typed password here, so getPass later returns that hash
	 * rather than the typed text.
	 */
	public static void guardarLogin(Context ctx, int id, String user, String pass){
		SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		String iduser = encriptarString(String.valueOf(id));
		
		editor.putString(ID_USUARIO, iduser);
		editor.putString(USER, encriptarString(user));
		editor.putString(PASS, encriptarString(pass));
		editor.commit();
	}
	
	/**
	 * Overwrites only the stored user id, leaving user and pass untouched.
	 */
	public static void guardarId(Context ctx, int id){
		SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		String iduser = encriptarString(String.valueOf(id));
		
		editor.putString(ID_USUARIO, iduser);
		editor.commit();
	}
	
	/**
	 * Ends the session. The id is written as the plain string "-1", not Base64, and user and pass
	 * become encoded empty strings. The tier is also reset through setPaqueteAdquirido with 0, so
	 * tier-gated checks in validarFuncion fail afterwards.
	 */
	public static void cerrarSesion(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(ID_USUARIO, "-1");
		editor.putString(USER, encriptarString(""));
		editor.putString(PASS, encriptarString(""));
		editor.commit();
		
		setPaqueteAdquirido(ctx, 0);
	}
	
	/**
	 * Returns the decoded stored password, or "" when nothing is stored or decoding fails.
	 */
	public static String getPass(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		String pass = "";
		String passS = pref.getString(PASS, "");
		if(!passS.equals(""))
			pass = desencriptarString(passS);
		
		return pass;
	}
	
	/**
	 * Same pattern as getPass, for the user name that configUserName displays.
	 */
	public static String getUser(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		String user = "";
		String userS = pref.getString(USER, "");
		if(!userS.equals(""))
			user = desencriptarString(userS);
		
		return user;
	}
	
	/**
	 * Returns the logged-in user id, or 0 when the key is missing or holds "0". A failed decode
	 * gives "", and a non-numeric result makes Integer.valueOf throw NumberFormatException; the
	 * exception is printed and 0 is returned.
	 */
	public static int getIdUser(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		int id = 0;
		String ids = pref.getString(ID_USUARIO, "0");
		if(!ids.equals("0")){
			try {
				id = Integer.valueOf(desencriptarString(ids));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return id;
	}
	
	/**
	 * Stores the flag read by isAppConfigurada, which reads false until this has been called.
	 */
	public static void setAppConfig(Context ctx, boolean config){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);	
		pref.edit().putBoolean(APP_CONFIG, config).commit();
		
	}
	
	public static boolean isAppConfigurada(Context ctx){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		return pref.getBoolean(APP_CONFIG, false);
	}
	
	/**
	 * Parses like getIdUser but returns -1 for an empty input or a non-numeric decoded value.
	 */
	@SuppressWarnings("unused")
	private static int desencriptarInt(String encriptado){
		int res=-1;
		if(encriptado.length()>0){
			try {
				res = Integer.valueOf(desencriptarString(encriptado));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	/**
	 * Base64-decodes and builds a String with the platform default charset. Malformed input makes
	 * Base64.decode throw IllegalArgumentException, which is swallowed so "" comes back.
	 */
	private static String desencriptarString(String encriptado) {
		
		String resultado = "";
			
		try {
			resultado = new String(Base64.decode(encriptado, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {	}
		
		
		
		return resultado;
	}
	
	/**
	 * Counterpart of desencriptarString: the string's default-charset bytes, Base64-encoded with
	 * DEFAULT flags.
	 */
	private static String encriptarString(String orig){
				
		return Base64.encodeToString(orig.getBytes(), Base64.DEFAULT);
	}
	
	/**
	 * The first pattern accepts letters, digits, dot, underscore and hyphen before @, then one
	 * domain label, a dot, and lowercase letters or dots. A two-level suffix such as co.uk
	 * therefore passes, while an uppercase suffix fails. The second check rejects any backslash,
	 * pipe, slash, asterisk or whitespace.
	 */
	public static boolean emailValido(String email){
		
		return email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9_-]+\\.[a-z.]+")&&
				!Pattern.compile("[\\\\|\\/|\\*|\\s]").matcher(email).find();
	}
	
	/**
	 * Builds the custom login dialog and wires its four buttons. Accept checks lengths and hashes
	 * the password with MD5. On a new thread it calls Servidor.login, and for a positive id also
	 * Servidor.getCurrentPackage, storing the tier before switching to the UI thread. The dialog
	 * closes and onLoginCompleted runs only on success; failures leave it open for another try.
	 */
	public static void dialogoLogin(final Activity ctx, final Runnable onLoginCompleted){
		final Dialog dialogo = new Dialog(ctx, R.style.customDialog);
		ctx.getWindow();		
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialogo_login, (ViewGroup) ctx.findViewById(R.id.layoutDialogo));
		layout.findViewById(R.id.btAceptar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final String user = ((EditText)layout.findViewById(R.id.edUsuario)).getText().toString();
				final String pass = ((EditText)layout.findViewById(R.id.edContrasena)).getText().toString();
				
				// Both fields need at least 4 characters before any network call; shorter input
				// gets the same wrong-data toast as rejected credentials.
				if(user.length()>=4 && pass.length()>=4){
					
					final String pass1 = Md5Encrip.encriptaEnMD5(pass);
					final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
							
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// As the switch below reads it, login returns -1 for a connection
							// failure, 0 for wrong credentials and otherwise the user id.
							final int id = Servidor.login(user, pass1);
							if(id>0){
								Compra currentPackage = Servidor.getCurrentPackage(id);
								if(currentPackage != null){
									// The tier is written on the worker thread before the UI
									// callback, so onLoginCompleted already sees it; with no
									// current package it is reset to 0.
									setPaqueteAdquirido(ctx, currentPackage.getTipo());
								}
								else{
									setPaqueteAdquirido(ctx, 0);
								}
							}
							ctx.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									pDialog.dismiss();
									switch (id) {
									case -1:
										Utiles.toastCustom(ctx, R.string.error_conexion);
										break;
										
									case 0: //DATOS ERRONEOS
										
										Utiles.toastCustom(ctx, R.string.datos_erroneos);
										
										break;

									default:
										
										// pass1, the MD5 hash, is stored, not the typed password.
										DirectorioUtils.guardarLogin(ctx, id, user, pass1);
										Utiles.toastCustom(ctx, R.string.login_correcto);
										dialogo.dismiss();
										
										if(onLoginCompleted!=null){
											onLoginCompleted.run();
										}
										
										break;
									}
								}
							});							
						}
					}).start();			
				}
				else{
					Utiles.toastCustom(ctx, R.string.datos_erroneos);
				}
			}
		});
		
		layout.findViewById(R.id.btOlvidePass).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogoRecuperarPass(ctx);
				
			}
		});
		
		layout.findViewById(R.id.btCancelar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialogo.dismiss();

			}
		});
		
		layout.findViewById(R.id.btRegistrarse).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
				// The registration result arrives in the calling activity's onActivityResult under
				// REGISTER_CALL, not here.
				ctx.startActivityForResult(new Intent(ctx, Registrarse.class), REGISTER_CALL);
			}
		});
		
		dialogo.setContentView(layout);
		dialogo.show();
	}
	
	/**
	 * Sends the text typed into a bare EditText to Servidor.recuperarContrasena on a worker
	 * thread. Results -1, 0 and 1 map to connection-error, wrong-data and check-your-mail toasts;
	 * any other code shows nothing.
	 */
	private static void dialogoRecuperarPass(final Activity ctx){

		AlertDialog.Builder dial = new AlertDialog.Builder(ctx);
		dial.setTitle(ctx.getString(R.string.recuperar_contrasena));
		dial.setMessage(ctx.getString(R.string.mens_recuperar_pass));
		final EditText editText = new EditText(ctx);
		editText.setPadding(5, 0, 5, 0);
		dial.setView(editText);
		dial.setPositiveButton(ctx.getString(R.string.enviar),new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));					
				new Thread(new Runnable() {					
					@Override
					public void run() {
						final int res = Servidor.recuperarContrasena(editText.getText().toString());						
						ctx.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								pDialog.dismiss();
								switch (res) {
								case -1: //ERROR CONEXION
									Utiles.toastCustom(ctx, R.string.error_conexion);
									break;
									
								case 0: //AVISO DATOS INCORRECTOS
	
									Utiles.toastCustom(ctx, R.string.email_user_erroneo);
	
									break;
									
								case 1:
	
									Utiles.toastCustom(ctx, R.string.revise_mail_reset_pass);
									break;
								}								
							}
						});						
					}
				}).start();
			}
		})
		.setNegativeButton(ctx.getString(R.string.cancelar), null).create().show();
	}
	
	/**
	 * Sets the dir_textUsuario label from the session state, so the activity must contain that
	 * view. When logged in (id > 0), it shows the user name, and a tap offers logout, which calls
	 * cerrarSesion and then runOnLogOff. When logged out, it shows an italic sign-in prompt that
	 * opens dialogoLogin. That dialog's completion callback calls configUserName again, so the
	 * label and its listener switch to the logged-in form.
	 */
	public static void configUserName(final Activity ctx, final Runnable runOnLogOff){
		
		final TextView txView = (TextView)ctx.findViewById(R.id.dir_textUsuario);
		
		if(getIdUser(ctx)>0){ //Usuario identificado			
			txView.setText(DirectorioUtils.getUser(ctx));	
			txView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					new AlertDialog.Builder(ctx).setMessage(R.string.cerrar_sesion_mens).setPositiveButton(R.string.si,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DirectorioUtils.cerrarSesion(ctx);
									
									if(runOnLogOff!=null){
										runOnLogOff.run();
									}
								}
							}).setNegativeButton(R.string.no, null).create().show();	
					
				}
			});
		}
		else{ //Usuario sin identificar
			txView.setText(Html.fromHtml("<i>"+ctx.getString(R.string.ingresar)+"</i>"));
			txView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DirectorioUtils.dialogoLogin(ctx, new Runnable() {
						
						@Override
						public void run() {
							DirectorioUtils.configUserName(ctx, runOnLogOff);
						}
					});
				}
			});
		}		
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number prefilled from a tel: URI rather than placing
	 * the call; if no dialer exists a toast is shown.
	 */
	public static void callNumber(Activity ctx, String numero){
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:"+numero));
		try {
			ctx.startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			Utiles.toastCustom(ctx, R.string.no_se_encontro_app_llamada);
		}
	}
	
	/**
	 * Opens a chooser for mail apps (message/rfc822) with the recipient, an empty subject and the
	 * signature text after three line breaks. An ActivityNotFoundException becomes a toast.
	 */
	public static void sendEmail(Activity ctx, String email2){

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email2});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n"+ctx.getString(R.string.pie_email));
		emailIntent.setType("message/rfc822");
		try {
			ctx.startActivity(Intent.createChooser(emailIntent, null));
		} catch (ActivityNotFoundException e) {
			Utiles.toastCustom(ctx, R.string.no_app_email);
		}
	}
	
	public static void openWeb(Activity ctx, String web){
	
		Intent  intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse( (!web.contains("http")?"http://"+web:web)));
		
		ctx.startActivity(intent );	
	}
	
	private static final String PAIS = "Pais";
	
	public static void setPaisDefecto(Context ctx, String pais){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		
		pref.edit().putString(PAIS, pais).commit();
	}
	
	/**
	 * Falls back to the device locale's country code when no country was saved; that code can be
	 * empty.
	 */
	public static String getPaisDefecto(Context ctx){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		
		return pref.getString(PAIS, Locale.getDefault().getCountry());
	}
	
	private static final String ID_PAIS = "idPais";

	public static void setIdPaisDefecto(Context ctx, int pais){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		
		pref.edit().putInt(ID_PAIS, pais).commit();
	}
	
	/**
	 * Returns 0 when no country id was saved.
	 */
	public static int getIdPaisDefecto(Context ctx){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		
		return pref.getInt(ID_PAIS, 0);
	}
	
	/**
	 * Cached minimum version code; persisting it lets validarVersion stop an outdated install
	 * without a server call.
	 */
	private static final String VERSION_NECESARIA = "verNecesaria";
	
	public static void setVersionNecesaria(Context ctx, int version){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		
		pref.edit().putInt(VERSION_NECESARIA, version).commit();
	}
	
	public static int getVersionNecesaria(Context ctx){
		
		final SharedPreferences pref = ctx.getSharedPreferences("SyncPref", Context.MODE_PRIVATE);
		
		return pref.getInt(VERSION_NECESARIA, 0);
	}
	
	/**
	 * The cached minimum from preferences is checked first, so a version already known to be too
	 * old shows the update dialog with no network. Otherwise a worker thread asks the server. A
	 * result of -1 shows an error toast and finishes the activity. A higher value is cached and
	 * shows the dialog. Anything else runs onFinishValid on the UI thread. Example: installed 12,
	 * server 14, so 14 is saved and the next launch stops at the cached check.
	 */
	public static void validarVersion(final Activity ctx, final Runnable onFinishValid){
		
		if(getVersionNecesaria(ctx)>Utiles.getVersionCode(ctx)){
			dialogoVersionNecesaria(ctx);
		}
		else{
			// Consulta en segundo plano la versión mínima exigida por el servidor
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					final int versionServ = Servidor.getVersionNecesaria();
					
					if(versionServ==-1){
						ctx.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								new ToastSender(ctx, ctx.getString(R.string.error_conexion), false).sendToast();
								ctx.finish();
							}
						});
					}
					else if(versionServ>Utiles.getVersionCode(ctx)){
						// Runs on the worker thread; dialogoVersionNecesaria posts itself to the
						// UI thread, so calling it from here works.
						setVersionNecesaria(ctx, versionServ);
						dialogoVersionNecesaria(ctx);
					}
					else if(onFinishValid!=null){
						ctx.runOnUiThread(onFinishValid);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Every way out of this dialog finishes the activity. Update first opens the Play Store page
	 * for the package named by R.string.facturacionpackage, while cancel and back only close it.
	 */
	private static void dialogoVersionNecesaria(final Activity ctx){
		ctx.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(ctx)
				.setMessage(R.string.mens_version_necesaria_directorio)
				.setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Utiles.abrirGooglePlay(ctx.getString(R.string.facturacionpackage), ctx);
						ctx.finish();						
					}
				})
				.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ctx.finish();						
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						ctx.finish();
					}
				})
				.create().show();
			}
		});
	}
}
