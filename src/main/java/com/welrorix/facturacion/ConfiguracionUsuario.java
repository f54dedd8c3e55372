/*
 * Activity that edits the current user's company data (names, address, tax id, contact data,
 * currency, date format and logo), kept in the PreferenciasUsuarios shared preferences, plus
 * static helpers that other screens call to read those values. onCreate either loads the stored
 * values into the form or, when the launching intent carries Alta=true, copies the outgoing user's
 * three preference files into a folder named by that user's id and resets invoice numbering so a
 * new user can be entered. After an admin check, saving runs guardarPreferencias on a worker
 * thread. It rejects a name already held by another Usuarios row, commits the form, updates or
 * inserts the Usuarios row, backs the preference files up under the user id and stores any picked
 * logo. In Alta mode, Cancel or Back copies the backed-up files back through restaurarUsuario.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.db.BaseDatos;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.dialogos.DialogoLogin;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.NotificationSender;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;

public class ConfiguracionUsuario extends Activity {
	// SharedPreferences
	private SharedPreferences preferencias;
	/**
	 * Name of a preferences file for app-wide flags; it is not among the three files that
	 * backupPrefUsuario and restaurarUsuario copy, so its values stay in place when the active
	 * user changes.
	 */
	private static final String PREF_GLOBALES = "PreferenciasGlobales";
	public static final String PREF_USUARIO = "PreferenciasUsuarios";
	/**
	 * Key in PREF_GLOBALES for the flag written by setNombresCarpetasActualizados and read by
	 * carpetasUsuariosRenombradas.
	 */
	private static final String CARPETAS_USUARIOS_RENOMBRADAS = "CarpetasUsRenomb";
	private SQLiteDatabase baseDatos;

	/**
	 * idAnt is nonzero only in Alta mode, where it holds the id of the user who was active before;
	 * Cancel, Back and the insert-or-update choice in guardarPreferencias test it. idAct is the id
	 * of the user being edited; it is set from the stored idUsuario or by crearPreferencias, and
	 * stays 0 in Alta mode otherwise.
	 */
	private int idAnt = 0, idAct = 0;
	// SHARED PREFERENCES USUARIO

	// propiedades de la Empresa
	public static final String NIFCIF = "nifcif";
	public static final String TELEFONO = "telefono";
	public static final String FAX = "fax";
	public static final String MAIL = "mail";
	public static final String CODPOSTAL = "codigoPostal";
	public static final String PROVINCIA = "provincia";
	public static final String PAIS = "pais";
	public static final String CIUDAD = "ciudad";
	public static final String DOMICILIO = "domicilio";
	public static final String DIVISA = "divisa";
	public static final int PICKFILE_RESULT_CODE = 1;
	/**
	 * Logo chosen in the picker and not yet saved; onActivityResult overwrites it on every result,
	 * so a cancelled pick leaves it null and guardarPreferencias then writes no image.
	 */
	private Bitmap bitmap = null;
	public DbAdapter mDbHelper;

	/**
	 * Name loaded into the form by cargarInterfaz; guardarPreferencias compares it with the new
	 * name to decide whether the user's folder must be renamed. It stays null in Alta mode, so a
	 * new user never triggers a rename.
	 */
	private String nombreAnterior = null;

	// Oncreate
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.configuracionusuario);
		this.setTitle(getString(R.string.txconfiguraciondatosusuario));

		// The header shows the stored name, or "Usuario" when the file has no name yet.
		SharedPreferences iPref = getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		TextView t = (TextView) this.findViewById(R.id.textUsuario);
		t.setText(iPref.getString("nombre", "Usuario"));

		preferencias = getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
				MODE_PRIVATE);

		// abre base de datos
		mDbHelper = new DbAdapter(this);
		// The adapter stays open for the activity's life, because the admin check, the folder
		// lookups and the path rename use it.
		mDbHelper.open();

		cargarCombosDivisasFechas(this);

		Bundle b = this.getIntent().getExtras();
		// Alta mode prepares the form for a new user instead of loading the current one.
		if (b != null && b.getBoolean("Alta")) {
			// nuevo usuario
			idAnt = getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
					MODE_PRIVATE).getInt("idUsuario", 0);
			// The copy has to be taken before the three commits below, because those commits
			// overwrite the outgoing user's numbering in PreferenciasFactura and Cancel or Back
			// must be able to restore it.
			backupPrefUsuario(idAnt);
			getSharedPreferences("PreferenciasFactura", MODE_PRIVATE).edit()
					.putInt("numFacInicial", 1).commit();
			getSharedPreferences("PreferenciasFactura", MODE_PRIVATE).edit()
					.putInt("numPreInicial", 1).commit();
			getSharedPreferences("PreferenciasFactura", MODE_PRIVATE).edit()
					.putBoolean("numSeparada", true).commit();

		} else {
			// Fills the form from the current user's preferences; when it reports failure, an
			// error toast is shown and the activity closes.
			if (!(this.cargarInterfaz())) {
				Toast.makeText(this, getString(R.string.txerrmsg9),
						Toast.LENGTH_SHORT).show();
				this.finish();
			}
			// The stored id marks this as an edit: guardarPreferencias excludes it from the
			// duplicate-name check and updates that Usuarios row.
			idAct = getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
					MODE_PRIVATE).getInt("idUsuario", 0);
			cargarLogo(this);
		}

		Button btnImagen = (Button) this
				.findViewById(R.id.botonCambiarImagen);
		btnImagen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				elegirImagen(ConfiguracionUsuario.this);
			}
		});

		ImageView trash = (ImageView) this.findViewById(R.id.trash);
		trash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(
						ConfiguracionUsuario.this);
				dialog.setMessage(R.string.eliminar_imagen);
				dialog.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				dialog.setPositiveButton(getString(R.string.si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								borrarImagen(ConfiguracionUsuario.this);
							}
						});
				dialog.create().show();
			}
		});

		ImageView imagen_ayuda = (ImageView) this
				.findViewById(R.id.imagenAyuda);
		imagen_ayuda.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(
						ConfiguracionUsuario.this);
				dR.mostrarResultado(getString(R.string.ayudaDatosUsuario2));
				dR.show();
			}
		});

		// The first run has no "creado" flag. crearPreferencias then inserts a default Usuarios
		// row and writes placeholder values for every field.
		if (!preferencias.getBoolean("creado", false)) {
			this.crearPreferencias();
		}

		// Al pulsar el boton acpetar, guardamos los datos en el fichero de
		// preferencias
		Button btnGuardar = (Button) this.findViewById(R.id.botonGuardar);
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an admin session may save; any other user gets a toast and nothing is
				// written.
				if (!DialogoLogin.getAccesoConAdmin(mDbHelper)) {
					Toast.makeText(ConfiguracionUsuario.this,
							getString(R.string.errsoloadmin),
							Toast.LENGTH_LONG).show();
				} else {
					// The indeterminate dialog is not cancelable, so the screen is blocked until
					// one of the two runnables below dismisses it.
					final ProgressDialog pDialog = ProgressDialog.show(
							ConfiguracionUsuario.this, null,
							getString(R.string.espere), true, false);

					// The save runs off the UI thread; both outcomes are posted back with
					// runOnUiThread, because dismissing the dialog, showing toasts and finishing
					// must happen on the UI thread.
					final Runnable aceptarpreferencias = new Runnable() {
						public void run() {
							final Runnable notmodpreferencias = new Runnable() {
								public void run() {
									pDialog.dismiss();
									Toast.makeText(
											ConfiguracionUsuario.this,
											getString(R.string.txerrmsg11),
											Toast.LENGTH_SHORT).show();
								}
							};
							final Runnable backpreferencias = new Runnable() {
								public void run() {
									pDialog.dismiss();
									Toast.makeText(ConfiguracionUsuario.this,
											getString(R.string.txmsg2),
											Toast.LENGTH_SHORT).show();
									ConfiguracionUsuario.this.finish();
								}
							};
							// A false result, from a duplicate name or a failed commit, keeps the
							// activity open with an error toast; success shows a confirmation and
							// closes the screen.
							if (!guardarPreferencias()) {
								runOnUiThread(notmodpreferencias);
							} else {
								runOnUiThread(backpreferencias);
							}
						}

					};

					Thread thread = new Thread(aceptarpreferencias);
					thread.start();
				}
			}
		});

		Button btnCancelar = (Button) this.findViewById(R.id.botonCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In Alta mode, cancel and back restore the outgoing user's saved files.
				if (idAnt != 0) {
					restaurarUsuario();
				}
				ConfiguracionUsuario.this.finish();

			}
		});

		// The tax-id label text comes from PersonalizacionTextos rather than from a fixed
		// resource.
		TextView txNifCif = (TextView) this.findViewById(R.id.txNifCif);
		txNifCif.setText(PersonalizacionTextos
				.getNif(ConfiguracionUsuario.this));
		//CargarPublicidad
		Anuncios.cargarAnuncios(this);

	}
	/**
	 * Binds the currency and date-format spinners to their array resources. It is static and takes
	 * the activity so another screen with the same view ids can reuse it, and it must run before
	 * cargarDivisa or cargarFormatoFecha select an entry.
	 */
	public static void cargarCombosDivisasFechas(Activity ctx) {
		Spinner comboDivisas = (Spinner) ctx.findViewById(R.id.spinnerDivisas);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				ctx, R.array.monedas, android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		comboDivisas.setAdapter(adapter);

		Spinner comboFormatoFecha = (Spinner) ctx
				.findViewById(R.id.spinnerformatofecha);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
				.createFromResource(ctx, R.array.formatofecha,
						android.R.layout.simple_spinner_item);
		adapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		comboFormatoFecha.setAdapter(adapter2);
	}

	/**
	 * Starts the system image picker; the answer comes back through onActivityResult under
	 * PICKFILE_RESULT_CODE.
	 */
	public static void elegirImagen(Activity ctx) {
		// The picker lists images from the external content store.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		ctx.startActivityForResult(intent, ConfiguracionUsuario.PICKFILE_RESULT_CODE);
	}

	/**
	 * Handles only the picker's own request code with RESULT_OK and returns null for anything
	 * else. The chosen content Uri is decoded with BitmapFactory, which yields null for data it
	 * cannot decode, and the result is shown at once in imagenLogo. A missing file or a read error
	 * is printed and also leaves the result null.
	 */
	public static Bitmap onImageResult(int requestCode,
			int resultCode, Intent data, Activity ctx) {
		Bitmap bitmap = null;
		if (requestCode == ConfiguracionUsuario.PICKFILE_RESULT_CODE
				&& resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();
			Log.i("uri imagen", selectedImage.toString());
			InputStream is;
			try {
				is = ctx.getContentResolver().openInputStream(
						selectedImage);
				BufferedInputStream bis = new BufferedInputStream(is);
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();
				ImageView iv = (ImageView) ctx.findViewById(R.id.imagenLogo);
				iv.setImageBitmap(bitmap);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return bitmap;
	};


	@Override
	public void onBackPressed() {
		// Back in Alta mode puts the outgoing user's files back first, just like Cancel.
		if (idAnt != 0) {
			restaurarUsuario();
		}
		super.onBackPressed();
	}

	/**
	 * Copies PreferenciasUsuarios, PreferenciasFactura and PreferenciasOrdenCompra from the app's
	 * shared_prefs directory into the users subdirectory under a folder named by id, creating that
	 * folder when needed. A source file that does not exist is skipped, and copy errors are only
	 * logged, so the method never throws for I/O problems. Copies of the same id are overwritten.
	 */
	public void backupPrefUsuario(int id) {
		File data = Environment.getDataDirectory();
		FileChannel src;
		FileChannel dst;
		String currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasUsuarios.xml";
		File currentDB = new File(data, currentDBPath);
		if (currentDB.exists()) {
			Log.i("tag", "archivo existe");
			String backupDBPath = "/data/com.welrorix.facturacion/"
					+ getString(R.string.app_subdirectoryusers)+"/" + id;
			File backupDB = new File(data, backupDBPath);
			if (!backupDB.exists()) {
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath
					+ "/PreferenciasUsuarios.xml");
			try {

				Log.i("tag", "1");
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				// transferFrom copies the whole file from position 0 up to src.size() in one call.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

			} catch (FileNotFoundException e) {
				Log.e("error", "file not found");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("error", "io exception");
				e.printStackTrace();
			}
		}
		currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasFactura.xml";
		currentDB = new File(data, currentDBPath);
		if (currentDB.exists()) {
			Log.i("tag", "archivo existe");
			String backupDBPath = "/data/com.welrorix.facturacion/"
					+ getString(R.string.app_subdirectoryusers)+"/" + id;
			File backupDB = new File(data, backupDBPath);
			if (!backupDB.exists()) {
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath
					+ "/PreferenciasFactura.xml");
			try {

				Log.i("tag", "1");
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

			} catch (FileNotFoundException e) {
				Log.e("error", "file not found");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("error", "io exception");
				e.printStackTrace();
			}
		}
		currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasOrdenCompra.xml";
		currentDB = new File(data, currentDBPath);
		if (currentDB.exists()) {
			Log.i("tag", "archivo existe");
			String backupDBPath = "/data/com.welrorix.facturacion/"
					+ getString(R.string.app_subdirectoryusers)+"/" + id;
			File backupDB = new File(data, backupDBPath);
			if (!backupDB.exists()) {
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath
					+ "/PreferenciasOrdenCompra.xml");
			try {

				Log.i("tag", "1");
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

			} catch (FileNotFoundException e) {
				Log.e("error", "file not found");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("error", "io exception");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reverse of backupPrefUsuario for idAnt: each of the three files saved under that id is
	 * copied back over the live file in shared_prefs. A missing backup file leaves the live file
	 * as it is, so with no backup at all the new user's values remain.
	 */
	private void restaurarUsuario() {
		File data = Environment.getDataDirectory();
		FileChannel src;
		FileChannel dst;
		String currentDBPath = "/data/com.welrorix.facturacion/"
				+ getString(R.string.app_subdirectoryusers) + "/"
				+ idAnt + "/PreferenciasUsuarios.xml";
		File currentDB = new File(data, currentDBPath);
		if (currentDB.exists()) {
			String backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
			File backupDB = new File(data, backupDBPath);
			if (!backupDB.exists()) {
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath
					+ "PreferenciasUsuarios.xml");
			try {
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}
		currentDBPath = "/data/com.welrorix.facturacion/"
				+ getString(R.string.app_subdirectoryusers) + "/"
				+ idAnt + "/PreferenciasFactura.xml";
		currentDB = new File(data, currentDBPath);
		if (currentDB.exists()) {
			String backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
			File backupDB = new File(data, backupDBPath);
			if (!backupDB.exists()) {
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath
					+ "PreferenciasFactura.xml");
			try {
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}
		currentDBPath = "/data/com.welrorix.facturacion/"
				+ getString(R.string.app_subdirectoryusers) + "/"
				+ idAnt + "/PreferenciasOrdenCompra.xml";
		currentDB = new File(data, currentDBPath);
		if (currentDB.exists()) {
			String backupDBPath = "/data/com.welrorix.facturacion/shared_prefs/";
			File backupDB = new File(data, backupDBPath);
			if (!backupDB.exists()) {
				backupDB.mkdirs();
			}
			File backupDB1 = new File(data, backupDBPath
					+ "PreferenciasOrdenCompra.xml");
			try {
				src = new FileInputStream(currentDB).getChannel();
				dst = new FileOutputStream(backupDB1).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		// The process keeps each preference file in memory: MODE_MULTI_PROCESS reads the restored files again.
		getSharedPreferences("PreferenciasUsuarios", MODE_MULTI_PROCESS);
		getSharedPreferences("PreferenciasFactura", MODE_MULTI_PROCESS);
		getSharedPreferences("PreferenciasOrdenCompra", MODE_MULTI_PROCESS);
	}

	/**
	 * Each call opens a new helper on DBFacturacion at version 1 and keeps the handle in
	 * baseDatos. Every caller closes it after use, so the field is valid only between an open and
	 * the matching close.
	 */
	private boolean abrirBaseDatos() {
		BaseDatos baseDatosHelper = new BaseDatos(this, "DBFacturacion", null,
				1);
		baseDatos = baseDatosHelper.getWritableDatabase();
		return baseDatos != null;

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.bitmap = ConfiguracionUsuario.onImageResult(requestCode, resultCode, data,
				this);

	}

	/**
	 * Shows the stored logo.png in imagenLogo through Utiles.fileToImageView.
	 */
	public static void cargarLogo(Activity ctx) {
		Utiles.fileToImageView(ctx, "logo.png", (ImageView) ctx
				.findViewById(R.id.imagenLogo), true);
	}

	/**
	 * Like the other getters below, this reads one key of PREF_USUARIO and returns an empty string
	 * when it is absent, unlike the "Usuario" default used in the screen header.
	 */
	public static String getNombreUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String nombre = iPref.getString("nombre", "");
		return nombre;
	}

	public static String getNombreComercialUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String nombrecomercial = iPref.getString("nombreCompleto", "");
		return nombrecomercial;
	}

	public static String getNifCifUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String nifcif = iPref.getString("nifcif", "");
		return nifcif;
	}
	public static String getTelefUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String telefono = iPref.getString("telefono", "");
		return telefono;
	}
	public static String getFaxUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String fax = iPref.getString("fax", "");
		return fax;
	}
	
	public static String getEmailUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String email = iPref.getString("mail", "");
		return email;
	}
	
	public static String getPaisUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String pais = iPref.getString("pais", "");
		return pais;
	}
	
	public static String getProvinciaUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String provincia = iPref.getString("provincia", "");
		return provincia;
	}
	
	public static String getCiudadUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String ciudad = iPref.getString("ciudad", "");
		return ciudad;
	}
	
	public static String getDireccionUsuario(Context ctx) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String direccion = iPref.getString("domicilio", "");
		return direccion;
	}

	// Crea el fichero de preferencias y el usuario por defecto

	private boolean crearPreferencias() {
		// Every value is written through one editor and committed together; the "creado" flag in
		// the same batch stops this from running again.
		SharedPreferences.Editor editor = preferencias.edit();
		long id = 0;
		// If the database opens, a Usuarios row with the default name resource is inserted and its
		// id becomes idAct; if it does not open, id stays 0 and 0 is stored. SQLiteDatabase.insert
		// returns -1 on failure, which would then be stored as the user id.
		if (this.abrirBaseDatos()) {
			ContentValues registro = new ContentValues();
			registro.put("nombre", this.getString(R.string.nombre));
			id = baseDatos.insert("Usuarios", null, registro);
			idAct = (int) id;
			baseDatos.close();
		}
		editor.putInt("idUsuario", (int) id);
		editor.putString("nombre", "Nombre");
		editor.putString("nombreCompleto", "Nombre");
		editor.putString("domicilio", "Calle 000");
		editor.putString("ciudad", "Ciudad");
		editor.putString(CODPOSTAL, "0000");
		editor.putString(PAIS, "Pais");
		editor.putString(ConfiguracionUsuario.NIFCIF, "");
		editor.putString("telefono", "0000-00000");
		editor.putString("fax", "0000-00000");
		editor.putString("mail", "usuario@email.com");
		editor.putString("campolibre", "campolibre");
		editor.putString(DIVISA, "EUR");
		editor.putBoolean("creado", true);
		editor.putString("formatofecha", "DD/MM/AAAA");
		editor.putString(PROVINCIA, "Provincia");
		return editor.commit();
	}

	/**
	 * Generic form of the getters above: any key of PREF_USUARIO, with an empty string when the
	 * key is absent.
	 */
	public static String getDato(Context ctx, String tipo) {
		SharedPreferences iPref = ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
		String dato = iPref.getString(tipo, "");

		return dato;
	}



	/**
	 * Copies each stored value into its field, with an empty default except the e-mail field, then
	 * selects the stored currency and date format in the spinners. As written, every path returns
	 * true.
	 */
	private boolean cargarInterfaz() {
		// Nombre
		EditText editTx = (EditText) this.findViewById(R.id.editNombre);
		this.nombreAnterior = preferencias.getString("nombre", "");
		editTx.setText(this.nombreAnterior);

		EditText editTx1 = (EditText) this.findViewById(R.id.editNombreCompleto);
		editTx1.setText(preferencias.getString("nombreCompleto", ""));

		// Domicilio
		EditText editTx2 = (EditText) this.findViewById(R.id.editDomicilio);
		editTx2.setText(preferencias.getString("domicilio", ""));

		// Ciudad
		EditText editTx3 = (EditText) this.findViewById(R.id.editCiudad);
		editTx3.setText(preferencias.getString("ciudad", ""));

		// Codigo Postal
		EditText editTx4 = (EditText) this.findViewById(R.id.editCodPostal);
		editTx4.setText(preferencias.getString(CODPOSTAL, ""));

		// Provincia
		EditText editTx5 = (EditText) this.findViewById(R.id.editProvincia);
		editTx5.setText(preferencias.getString(PROVINCIA, ""));

		// Pais
		EditText editTx6 = (EditText) this.findViewById(R.id.editPais);
		editTx6.setText(preferencias.getString(PAIS, ""));

		// nif cif
		EditText editTx7 = (EditText) this.findViewById(R.id.editNifCif);
		editTx7.setText(preferencias.getString(ConfiguracionUsuario.NIFCIF, ""));

		// Telefono
		EditText editTx8 = (EditText) this.findViewById(R.id.editTelef);
		editTx8.setText(preferencias.getString(TELEFONO, ""));

		// Fax
		EditText editTx9 = (EditText) this.findViewById(R.id.editFax);
		editTx9.setText(preferencias.getString(FAX, ""));

		// Mail
		EditText editTx10 = (EditText) this.findViewById(R.id.editEmail);
		editTx10.setText(preferencias.getString(MAIL, "usuario@mail.com"));

		// Campo libre
		EditText editTx11 = (EditText) this.findViewById(R.id.campolibre);
		editTx11.setText(preferencias.getString("campolibre", ""));

		// Divisa
		// se localizara el combo de las divisas y se recuperara la actual
		Spinner comboDivisas = (Spinner) this.findViewById(R.id.spinnerDivisas);
		cargarDivisa(this, comboDivisas);

		Spinner comboFormatoFecha = (Spinner) this
				.findViewById(R.id.spinnerformatofecha);
		cargarFormatoFecha(this, comboFormatoFecha);



		return true;
	}

	/**
	 * Selects the first spinner entry whose text contains the stored format, defaulting to
	 * "DD/MM/AAAA". Setting i2 to the count ends the loop after the first match; if nothing
	 * matches, the selection is left unchanged.
	 */
	public static void cargarFormatoFecha(Context ctx,
			Spinner comboFormatoFecha) {
		String FormatoFechaActual = ctx.getSharedPreferences(PREF_USUARIO,
				MODE_PRIVATE).getString("formatofecha", "DD/MM/AAAA");
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
				.createFromResource(ctx, R.array.formatofecha,
						android.R.layout.simple_spinner_item);
		for (int i2 = 0; i2 < adapter2.getCount(); i2++) {
			String FormatoFecha = adapter2.getItem(i2).toString();
			if (FormatoFecha.contains(FormatoFechaActual)) {
				comboFormatoFecha.setSelection(i2);
				i2 = adapter2.getCount();
			}

		}
	}

	/**
	 * Get the defined date formatter
	 */
	public static SimpleDateFormat getDateFormatter(Context ctx) {
		SimpleDateFormat formatter;
		String formatofecha = ctx.getSharedPreferences(PREF_USUARIO,
				MODE_PRIVATE).getString("formatofecha", "DD/MM/AAAA");
		// Only the first two characters decide: a stored "DD/MM/AAAA" gives dd/MM/yyyy, and any
		// value not starting with "DD" gives MM/dd/yyyy.
		if (formatofecha.startsWith("DD"))
			formatter = new SimpleDateFormat("dd/MM/yyyy");
		else
			formatter = new SimpleDateFormat("MM/dd/yyyy");
		return formatter;
	}

	/**
	 * Selects the first currency entry whose text contains the stored code, defaulting to "EUR". A
	 * stored "$" is replaced by "American dollar" before matching, so a dollar entry is found by
	 * its name. As in cargarFormatoFecha, setting i to the count stops at the first match.
	 */
	public static void cargarDivisa(Context ctx, Spinner comboDivisas) {
		String divisaActual = ctx.getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
				MODE_PRIVATE).getString(ConfiguracionUsuario.DIVISA, "EUR");
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				ctx, R.array.monedas, android.R.layout.simple_spinner_item);
		for (int i = 0; i < adapter.getCount(); i++) {
			String divisa = adapter.getItem(i).toString();
			// "$" se busca en la lista por su nombre
			if ("$".equals(divisaActual)) {
				divisaActual = "American dollar";
			}

			if (divisa.contains(divisaActual)) {
				comboDivisas.setSelection(i);
				i = adapter.getCount();
			}

		}
	}

	// Funcion que permite guardar los settings
	private boolean guardarPreferencias() {
		// Nombre
		EditText editTx = (EditText) this.findViewById(R.id.editNombre);
		// Forbidden characters are removed first; a name left empty is replaced by the default
		// name resource, so an empty name is never stored.
		String nombre = editTx.getText().toString();
		nombre = Utiles.eliminarCaracteresProhibidos(nombre);
		if ("".equals(nombre)) {
			nombre = this.getString(R.string.txnombre);
		}
		if (abrirBaseDatos()) {
			// Duplicate-name check against every other Usuarios row. For example, with idAct 5,
			// saving the name "Tienda" while row 3 is already called "Tienda" finds a row and
			// returns false before anything is written. In Alta mode idAct is 0, so every row with
			// that name counts.
			Cursor c = baseDatos
					.rawQuery(
							"SELECT id FROM Usuarios WHERE nombre=? AND id<>"
									+ this.idAct, new String[] { nombre });
			if (c.moveToFirst()) {
				c.close();
				baseDatos.close();
				return false;
			}
			c.close();
			baseDatos.close();
		}
		File rutaOld = null;
		// The old folder path is taken now, while the old name is still stored, so it can be
		// paired with the path computed after the commit.
		if (this.nombreAnterior != null
				&& !this.nombreAnterior.equals(nombre)) {
			rutaOld = new File(Utiles.getCarpetaUsuario(this, idAct, mDbHelper));
		}
		SharedPreferences.Editor editor = preferencias.edit();
		editor.putString("nombre", nombre);

		editTx = (EditText) this.findViewById(R.id.editNombreCompleto);
		editor.putString("nombreCompleto", editTx.getText().toString());
		// Direccion
		editTx = (EditText) this.findViewById(R.id.editDomicilio);
		editor.putString("domicilio", editTx.getText().toString());
		// Ciudad
		editTx = (EditText) this.findViewById(R.id.editCiudad);
		editor.putString("ciudad", editTx.getText().toString());
		// Cod postal
		editTx = (EditText) this.findViewById(R.id.editCodPostal);
		editor.putString(CODPOSTAL, editTx.getText().toString());
		// pais
		editTx = (EditText) this.findViewById(R.id.editPais);
		editor.putString(PAIS, editTx.getText().toString());
		// provincia
		editTx = (EditText) this.findViewById(R.id.editProvincia);
		editor.putString(PROVINCIA, editTx.getText().toString());
		// nif cif
		editTx = (EditText) this.findViewById(R.id.editNifCif);
		editor.putString(ConfiguracionUsuario.NIFCIF, editTx.getText().toString());

		// Telefonos
		editTx = (EditText) this.findViewById(R.id.editTelef);
		editor.putString(TELEFONO, editTx.getText().toString());
		editTx = (EditText) this.findViewById(R.id.editFax);
		editor.putString(FAX, editTx.getText().toString());

		// Email
		editTx = (EditText) this.findViewById(R.id.editEmail);
		editor.putString(MAIL, editTx.getText().toString());
		// Campo libre
		editTx = (EditText) this.findViewById(R.id.campolibre);
		editor.putString("campolibre", editTx.getText().toString());

		// Se obtiene el spinner de divisas y la opcion seleccionada
		Spinner comboDivisas = (Spinner) this.findViewById(R.id.spinnerDivisas);
		// se graba en el fichero de preferencias
		guardarDivisa(this, comboDivisas.getSelectedItemPosition());

		// Se obtiene el spinner de formatofechas y la opcion seleccionada
		Spinner comboFormatoFecha = (Spinner) this
				.findViewById(R.id.spinnerformatofecha);
		// se graba en el fichero de preferencias
		guardarFormatoFecha(this, comboFormatoFecha.getSelectedItemPosition());

		boolean retorno = false;
		if (this.abrirBaseDatos()) {
			// Before either branch, category 1 is reassigned to user 0 each time a save reaches
			// the database.
			baseDatos
					.execSQL("UPDATE CategoriasArticulo SET Idusuario=0 WHERE IdCategoria=1");
			// Edit of an existing user: commit, rename the Usuarios row, refresh that user's
			// backup and, if the name changed, move the user's folder and update the stored paths
			// that point into it.
			if (this.idAnt == 0 && this.idAct != 0) {
				retorno = editor.commit();
				ContentValues reg = new ContentValues();
				reg.put("nombre", nombre);
				baseDatos.update("Usuarios", reg, "id=" + this.idAct, null);
				baseDatos.close();
				backupPrefUsuario(idAct);
				if (rutaOld != null) {
					File rutaNew = new File(Utiles.getCarpetaUsuario(this,
							idAct, mDbHelper));
					ExternalStorageState.renameDirectorioFile(rutaOld, rutaNew);
					mDbHelper.renamePathUsuario(rutaOld.getPath(), rutaNew
							.getPath(), idAct);

				}
			} else {
				// Alta mode, or no known id: a new Usuarios row is inserted, and its id is stored
				// as idUsuario in the same commit and used for the backup folder.
				ContentValues reg = new ContentValues();
				reg.put("nombre", nombre);
				long id = baseDatos.insert("Usuarios", null, reg);
				editor.putInt("idUsuario", (int) id);
				retorno = editor.commit();
				baseDatos.close();
				backupPrefUsuario((int) id);
			}

		}
		// If the database could not be opened, or the first commit failed, the form is still
		// committed here, and that result is what the method returns.
		if (!retorno) {
			retorno = editor.commit();
		}
		// The logo is written only after the user id is committed, because guardarImagen looks the
		// id up from preferences.
		if (bitmap != null) {
			guardarImagen(this, this.bitmap, mDbHelper);

		}

		return retorno;
	}

	/**
	 * Hands the bitmap to Utiles.resizeAndSaveImage with the fixed arguments shown, under the id
	 * that getIdUsuario reads from preferences at call time.
	 */
	public static void guardarImagen(Activity ctx, Bitmap bitmap,
			DbAdapter mDbHelper) {
		Utiles.resizeAndSaveImage(ctx, bitmap, 350, 70, "", "logo",
				ConfiguracionUsuario.getIdUsuario(ctx), mDbHelper);
		return;
	}

	/**
	 * Builds the path of logo.png in the current user's folder. If the file is present, its
	 * media-store entry is removed and the file is deleted. The view is reset to the app icon in
	 * both cases, and any exception is reported as a notification instead of being thrown.
	 */
	public void borrarImagen(Activity ctx) {
		try {
			String nombreFichero = "logo.png";
			ExternalStorageState eSs = new ExternalStorageState(ctx
					.getString(R.string.app_directoryname));
			SharedPreferences preferencias = ctx.getSharedPreferences(
					ConfiguracionUsuario.PREF_USUARIO, MODE_PRIVATE);
			int idUsuario = preferencias.getInt("idUsuario", 0);
			String CarpetaUsuario = Utiles.getCarpetaUsuario(ctx, idUsuario,
					mDbHelper);
			String path = CarpetaUsuario + "/" + nombreFichero;
			if (eSs.isPresentString(path)) {
				this.BorrarUriMediaMounted(path);
				eSs.delDirectorio(path);

			}
			((ImageView) this.findViewById(R.id.imagenLogo))
					.setImageResource(R.drawable.icon);

		} catch (Exception ex) {
			NotificationSender nM = new NotificationSender(ctx,
					"Error", ex.getMessage());
			nM.sendNotification();
		}
	}

	private void BorrarUriMediaMounted(String path) {

		// Once the scan completes, the matching media store row is deleted and a media-mounted
		// broadcast is attempted for external storage.
		MediaScannerConnection.scanFile(this, new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						if (uri != null)
							getContentResolver().delete(uri, null, null);
						// The catch keeps a refused broadcast from escaping the scan callback; the
						// media-store delete above has already run by then.
						try {
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
									Uri.parse("file://"
											+ Environment
													.getExternalStorageDirectory())));
						} catch (SecurityException e) {
							e.printStackTrace();
						}
					}
				});

	}

	// Guarda formato en la preferencia
	public static void guardarFormatoFecha(Context ctx, int selPos) {
		// se obtiene el formato elegido
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
				.createFromResource(ctx, R.array.formatofecha,
						android.R.layout.simple_spinner_item);
		// The full entry text is stored; cargarFormatoFecha later matches it with contains and
		// getDateFormatter with startsWith.
		String formatofecha = adapter2.getItem(selPos).toString();
		// se graba en el fichero de preferencias
		ctx.getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
				MODE_PRIVATE).edit().putString("formatofecha", formatofecha)
				.commit();
	}

	// Guarda en la preferencia la divisa elegida
	public static void guardarDivisa(Context ctx, int selPos) {
		// se obtiene la divisa elegida
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				ctx, R.array.monedas, android.R.layout.simple_spinner_item);
		String divisa = adapter.getItem(selPos).toString();

		String divisaaux = "";

		// Only the first three characters of the entry are kept, with parentheses removed. For
		// example, an entry starting "EUR" is stored as "EUR", and one starting "($)" is stored as
		// "$", the value cargarDivisa maps back to its dollar entry.
		divisaaux = divisa.substring(0, 3).toString().replace("(", "");
		divisaaux = divisaaux.toString().replace(")", "");

		// se graba en el fichero de preferencias
		ctx.getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
				MODE_PRIVATE).edit().putString("divisa", divisaaux).commit();
	}

	/**
	 * 0 when no user has been stored yet.
	 */
	public static int getIdUsuario(Context ctx) {
		return ctx.getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
				MODE_PRIVATE).getInt("idUsuario", 0);
	}

	/**
	 * Stored in PREF_GLOBALES, so the flag is shared by all users and is neither saved nor
	 * restored with a user's files.
	 */
	public static void setNombresCarpetasActualizados(Context ctx,
			boolean actualizado) {
		ctx.getSharedPreferences(ConfiguracionUsuario.PREF_GLOBALES,
				MODE_PRIVATE).edit().putBoolean(
				ConfiguracionUsuario.CARPETAS_USUARIOS_RENOMBRADAS, actualizado)
				.commit();
	}

	public static boolean carpetasUsuariosRenombradas(Context ctx) {
		return ctx.getSharedPreferences(
				ConfiguracionUsuario.PREF_GLOBALES,
				MODE_PRIVATE).getBoolean(
				ConfiguracionUsuario.CARPETAS_USUARIOS_RENOMBRADAS, false);
	}

	/**
	 * Code saved by guardarDivisa, or "EUR" when none has been saved.
	 */
	public static String getDivisa(Context ctx) {
		return ctx.getSharedPreferences(ConfiguracionUsuario.PREF_USUARIO,
				MODE_PRIVATE).getString("divisa", "EUR");
	}
}
