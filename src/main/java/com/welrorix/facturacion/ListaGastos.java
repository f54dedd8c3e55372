/*
 * Lets the user attach an invoice to a list in an external expense-control app, which can be
 * either of two package variants. onCreate reads the invoice id from the "IDFactura" extra. When
 * neither variant is installed it offers a market link; otherwise cargarListas queries the
 * installed variant's content provider and fills the list. Tapping a list calls
 * abrirControlGastos, which starts that app's activity with the invoice total, description, date
 * and PDF path, and onActivityResult closes this screen once the app returns.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;

public class ListaGastos extends Activity {
	
	/**
	 * Invoice id from the launching intent; Bundle.getInt gives 0 if the key is absent.
	 */
	private int numFac;
	public static final String CONTENT_PREFIX = "content://";
	public static final String AUTHORITY_PART = "es.proyecto.interes.gastos.db";
	public static final String AUTHORITY_PART_SINCRO = "es.proyecto.interes.gastossincro.db";
	public static final String LISTAS_URI = "listas";
	/**
	 * One provider URI per app variant; cargarListas copies the chosen one into CONTENT_URI_AUX.
	 */
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_PREFIX + AUTHORITY_PART + "/" + LISTAS_URI);
	public static final Uri CONTENT_URI_SINCRO = Uri.parse(CONTENT_PREFIX + AUTHORITY_PART_SINCRO + "/" + LISTAS_URI);
	/**
	 * Static, so the URI chosen by the last cargarListas call is shared by every instance.
	 */
	public static Uri CONTENT_URI_AUX = null;
	public DbAdapter mDbHelper;
	/**
	 * Package and activity names of the variant in use, plus the market link offered if its
	 * provider can't be read. They are set by cargarListas and abrirControlGastos.
	 */
	public String textogastos;
	public String textogastosfac;
	public String textomarket;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.listasgastos);
        setTitle(getString(R.string.txcflistagastos));

		SharedPreferences pref = getSharedPreferences(
				"PreferenciasUsuarios", Context.MODE_PRIVATE);
		((TextView)findViewById(R.id.textUsuario)).
				setText(pref.getString("nombre", "Usuario"));

		Bundle param = getIntent().getExtras();
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
		numFac = param.getInt("IDFactura");

		ImageView imAyuda = (ImageView)findViewById(R.id.imagenAyuda);
		imAyuda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogoResultado dR = new DialogoResultado(ListaGastos.this);
				dR.mostrarResultado(getString(R.string.ayudaListasGastos));
				dR.show();
			}
		});

		// The Yes button always opens the sincro variant's market link. In this branch no lists
		// are loaded.
		if (!(isInstalled(getString(R.string.controlgastospackage))) && !(isInstalled(getString(R.string.controlgastossincropackage)))){
            AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
            	constructorDialogo.setMessage(getString(R.string.control_gastos_no_econtrada)).setCancelable(true).setPositiveButton(getString(R.string.si),
            		new DialogInterface.OnClickListener(){
	            	public void onClick(DialogInterface dialog, int id){
	            		//Abrir navegador
	            		Uri uri = Uri.parse(getString(R.string.marketcontrolgastossincro));
	            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	            try {
	    			        startActivity(intent);
	    			        }
	    			        catch (ActivityNotFoundException e) {
	    			            Toast.makeText(ListaGastos.this, getString(R.string.txerrmsg16),
	    			                    Toast.LENGTH_LONG).show();
	    			        }
	            	}
	           	}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
	           		public void onClick(DialogInterface dialog, int id) {
	                	// Choosing No only closes the dialog, and the screen stays open.
	                	dialog.cancel();
            		}
	       		});
            	AlertDialog dialogo = constructorDialogo.create();
            	dialogo.show();
		}else{
			cargarListas();
		}

		ListView lista = (ListView)findViewById(R.id.listasGastos);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				abrirControlGastos(arg0, arg2);
			}
		});

		Anuncios.cargarAnuncios(this);
    }
	
	/**
	 * The sincro variant is preferred whenever it is installed, as in cargarListas.
	 */
	public void abrirControlGastos(AdapterView<?> lista, int pos) {

		//Obtenemos el ItemLista del adaptador
		ItemLista[] items = ((AdaptadorLista)lista.getAdapter()).getItemsList();
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		//Si es version sincro utilizamos su activity
		if (isInstalled(getString(R.string.controlgastossincropackage))){
			textogastos = getString(R.string.controlgastossincropackage);
			textogastosfac = getString(R.string.controlgastossincroFacPackage);
		}else{
			textogastos = getString(R.string.controlgastospackage);
			textogastosfac = getString(R.string.controlgastosFacPackage);
		}
		
		intent.setComponent(new ComponentName(textogastos, textogastosfac));
		// The list id sent is the provider _ID that cargarListas stored in the item, boxed as a
		// Long.
		intent.putExtra("idlista", new Long(items[pos].getNumero()));
		Factura fac = mDbHelper.getFactura(numFac);
		// The total is the sum of the four taxable bases, the three tax totals and the three
		// surcharge totals.
		double monto = fac.getBaseImp0() + fac.getBaseImp1() + fac.getBaseImp2() +
					   fac.getBaseImp3() + fac.getIvaTot1() + fac.getIvaTot2() +
					   fac.getIvaTot3() + fac.getRecargoTot1() + fac.getRecargoTot2() +
					   fac.getRecargoTot3();
		// Rounds to cents with ties going to even. For example, 121.456 becomes 12145.6, rint
		// gives 12146, so 121.46; and 0.125 becomes 12.5, rint gives 12, so 0.12.
		monto = Math.rint(monto * 100) / 100;

		intent.putExtra("montoFactura", monto);
		String tipo;
		// Type 1 is an invoice, 3 a purchase order, 4 a delivery note, and any other value a
		// quote. Each label ends with a space before the number.
		if (fac.getTipo() == 1)
			tipo = getString(R.string.factura) + " "; //"Factura ";
		else if (fac.getTipo() == 3)
			tipo = getString(R.string.ordenes_de_compra) + " "; //"Orden "
		else if (fac.getTipo() == 4)
			tipo = getString(R.string.albaran) + " ";
		else
			tipo = getString(R.string.presup) + " "; //"Presupuesto";
		// Only invoices set the recibimosgasto flag.
		if (fac.getTipo() == 1)
			intent.putExtra("recibimosgasto", 1);
		String descripcion = fac.getDescripcion();
		if (!"".equals(descripcion))
			descripcion = " (" + descripcion + ")";

		// When the invoice number is 0, the quote number is shown instead. For example, type 1
		// with number 12 gives the label, "-12:", the client name and the bracketed description.
		if (fac.getNumFac() == 0)
			intent.putExtra("descripcionFactura", tipo + "-" + fac.getNumPre()+":"
					   + fac.getNombrecli() + descripcion);
		else
			intent.putExtra("descripcionFactura", tipo + "-" + fac.getNumFac()+":"
						   + fac.getNombrecli() + descripcion);
		intent.putExtra("fechaFactura", fac.getFechaEmision());
		String ruta = mDbHelper.getRutaPdfFactura(numFac);
		intent.putExtra("rutafact", ruta);
		try {
		 // Request code 0 is not checked; onActivityResult reacts to any result.
		 startActivityForResult(intent, 0); 
		} catch (Exception e) {
			e.printStackTrace();
			// If the component can't be started, a toast is shown and this screen stays open.
			Toast.makeText(this, getString(R.string.txerrmsg17), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the expense app closes this screen whatever the result.
		finish();
	}

	/**
	 * Checks installation by asking PackageManager for the app info; NameNotFoundException means
	 * the package is not installed.
	 */
	public boolean isInstalled(String paquete) {   
        boolean instalado = false;   
        try {   
            getPackageManager().getApplicationInfo(paquete, 0);   
            instalado=true;   
        } catch (PackageManager.NameNotFoundException e) {   
            instalado=false;   
        }   
        return instalado;   
}
	
	private void cargarListas(){
		try{
		ContentResolver cnt = this.getContentResolver();
		// textomarket is set before the query, so the error dialog below can offer the matching
		// market link.
		if (isInstalled("es.proyecto.interes.gastossincro")){
			CONTENT_URI_AUX = CONTENT_URI_SINCRO;
			textomarket = getString(R.string.marketcontrolgastossincro);
			textogastos = getString(R.string.controlgastossincropackage);
		}
		else{
			CONTENT_URI_AUX = CONTENT_URI;
			textomarket = getString(R.string.marketcontrolgastos);
			textogastos = getString(R.string.controlgastospackage);
		}


		// Rows are sorted by list name. Each row becomes an item titled by LISTA, showing
		// PRESUPUESTO after "Presup: $" and keyed by _ID.
		Cursor cur = cnt.query(CONTENT_URI_AUX, new String[]{"_ID", "LISTA", "PRESUPUESTO","HISTORICA"}, null, null, "LISTA");
		ItemLista[] items = new ItemLista[cur.getCount()];
		int i = 0;
		// With no rows, the empty-lists text is shown and no adapter is set.
		if (cur.moveToFirst()){
			do{
				items[i] = new ItemLista(cur.getString(1), "Presup: $" + cur.getDouble(2),  
						"", cur.getInt(0), R.drawable.ic_envcontrolgastos);
				i++;
			}while(cur.moveToNext());
			
			AdaptadorLista adapt = new AdaptadorLista(this, items, 3);
			ListView lista = (ListView)findViewById(R.id.listasGastos);
			lista.setAdapter(adapt);
			TextView textoListasGastos = (TextView)findViewById(R.id.textoListasGastos);
			textoListasGastos.setVisibility(View.GONE);
		}else{
			TextView textoListasGastos = (TextView)findViewById(R.id.textoListasGastos);
			textoListasGastos.setVisibility(View.VISIBLE);
		}
		cur.close();
		}catch(Exception e)
		{
			// Any failure, such as a null cursor when the provider is absent or a column the app
			// lacks, is treated as an outdated app: Yes opens the market link, and No closes this
			// screen.
			AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
        	constructorDialogo.setMessage(getString(R.string.control_gastos_desactualizada)).setCancelable(true).setPositiveButton(getString(R.string.si),
        		new DialogInterface.OnClickListener(){
            	public void onClick(DialogInterface dialog, int id){
            		//Abrir navegador
            		Uri uri = Uri.parse(textomarket);
	            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			            try {
					        startActivity(intent);
					        }
					        catch (ActivityNotFoundException e) {
					            Toast.makeText(ListaGastos.this, getString(R.string.txerrmsg16),
					                    Toast.LENGTH_LONG).show();
					        }
            	}
           	}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
           		public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
                	finish();
        		}
   			});
        	AlertDialog dialogo = constructorDialogo.create();
        	dialogo.show();
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The database helper opened in onCreate is closed only here.
			if (mDbHelper != null){
				mDbHelper.close();
			}
		}catch (Exception e){
			/* Se ignoran los errores al cerrar la base de datos */
		}
	}

}
