package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdapBusquedaProducto;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.Producto;
import java.util.ArrayList;

public class RectificacionFactura extends Activity {

	// Variable para mostrar cualquier clase de aviso
	private Dialog dialog;
	private Intent intent1;

	/**
	 * Stays 0 until an invoice id is assigned, and it also filters the query in actualizarEnviada.
	 */
	private int IDFactura = 0;
	private CheckBox mcbEnviada;

	private AdaptadorCajon productos = null;

	/**
	 * Compared against getTotal() to decide whether partial payments must be removed.
	 */
	private float montoPagado = 0.0f;

	public DbAdapter mDbHelper;

	/**
	 * Muestra un cuadro de diálogo para salir del proceso; si la fecha de
	 * emisión hace que la factura pase al histórico, pide una segunda confirmación
	 */
	private void preguntasalirproceso(String msg) {
		AlertDialog.Builder preguntasalir = new AlertDialog.Builder(this);
		preguntasalir.setMessage(msg);
		preguntasalir.setPositiveButton(getString(R.string.si),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DatePicker pickEm = ((DatePicker) findViewById(R.id.fechaEmision));
				// DatePicker months are 0-based, hence the +1; day and month are not zero-padded,
				// giving the d/M/yyyy form passed to isGoingToHistory.
				String fechaEm = pickEm.getDayOfMonth()+"/"+
						(pickEm.getMonth()+1)+"/"+
						pickEm.getYear();
				// The second confirmation appears only when the date sends the invoice to the
				// history; answering no there leaves the activity open.
				if(mDbHelper.isGoingToHistory(fechaEm, GestionUsuarios.getIdUsuario(RectificacionFactura.this))){
					AlertDialog.Builder dial = new AlertDialog.Builder(RectificacionFactura.this);
					dial.setMessage(getString(R.string.se_va_a_historico));
					dial.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							salirProceso();
						}
					});
					dial.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dial.create().show(); 
				}else{
					salirProceso();
				}
			}
		});
		preguntasalir.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		preguntasalir.create().show();
	}

	/**
	 * The invoice is marked as sent (1) only when every partial payment has a non-zero enviada; a
	 * single 0 makes it 0. With no partial payments, or no invoice for this id and user, neither
	 * the database nor the checkbox changes.
	 */
	private void actualizarEnviada(){
		Cursor cFac = mDbHelper.getmDb().rawQuery("SELECT id FROM Facturas WHERE id="+IDFactura
				+" AND Idusuario="+getSharedPreferences("PreferenciasUsuarios", Activity.MODE_PRIVATE).getInt("idUsuario", 0), null);
		if(cFac.moveToFirst()){
			int idFac = cFac.getInt(0);
			Cursor cPagos = mDbHelper.getmDb().rawQuery("SELECT enviada FROM PagosParciales WHERE idFactura = "
					+idFac, null);
			if(cPagos.moveToFirst()){
				int env;
				boolean enviada = true;
				do {
					if(cPagos.getInt(0) == 0){
						enviada = false;
					}
				} while (cPagos.moveToNext());
				if(enviada){
					env = 1;
					mcbEnviada.setChecked(true);
				}else{
					env = 0;
					mcbEnviada.setChecked(false);
				}
				mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado="+env+" WHERE id = "+idFac);
			}
			cPagos.close();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any failure while closing the database is ignored so destruction finishes.
		try{
			if(mDbHelper != null){
				mDbHelper.close();
			}
		}catch(Exception ex){}
	}

	private void actualizarPagosMaximo(){
		// Totals are refreshed before comparing with montoPagado, and again at the end so the view
		// reflects any removed payments.
		actualizarTotalesPagos();
		AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
		if( (adap != null) && (getTotal() < montoPagado) ){
			CajonPagoParcial[] pagos = adap.getListaCajones();
			// Elimina pagos desde el último hasta que lo pagado no supere el total
			for(int pos = pagos.length-1; (getTotal() < montoPagado) && (pos >= 0); pos--){
				// A payment id of 0 takes the unsaved-removal path; any other id goes through
				// removal of a stored payment.
				if(pagos[pos].getIdPago() == 0){
					eliminarPagoParcialNoGuardado(pos);
				}else{
					eliminarPagoParcialGuardado(pos);
				}
			}
			Toast.makeText(this, getString(R.string.pagos_eliminados), Toast.LENGTH_SHORT).show();
		}
		actualizarTotalesPagos();
	}

	private void configurarBusquedaCliente(){
		final ImageView icBuscar = (ImageView) findViewById(R.id.botonBuscarCliente);
		final Spinner spCli = (Spinner)findViewById(R.id.spinnerCliente);
		final AutoCompleteTextView editBusqueda = (AutoCompleteTextView)findViewById(R.id.editBusqueda);
		SimpleCursorAdapter sca = ((SimpleCursorAdapter)spCli.getAdapter());
		Cursor c = sca.getCursor();
		final ArrayList<Cliente> clientes = Cliente.cursorToArray(c);
		ArrayAdapter<Cliente> adap = new ArrayAdapter<Cliente>(this, 
				android.R.layout.simple_dropdown_item_1line, clientes);
		adap.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		editBusqueda.setAdapter(adap);
		editBusqueda.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				Cliente item = (Cliente)adapter.getItemAtPosition(pos);
				// Selecting by index assumes the list built from the cursor keeps the spinner's
				// order; if the item is not found, the selection stays as it was, but the views
				// still switch back.
				int indexOf = clientes.indexOf(item);
				if(indexOf != -1){
					spCli.setSelection(indexOf);
				}

				//Cambiamos la visibilidad de las dos vistas
				spCli.setVisibility(Spinner.VISIBLE);
				editBusqueda.setVisibility(AutoCompleteTextView.GONE);
				icBuscar.setImageResource(R.drawable.ic_busq);
				editBusqueda.setText("");
			}
		});
		icBuscar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The client search only toggles while the spinner is enabled; the product search
				// has no such check.
				if(spCli.isEnabled()){
					if(spCli.getVisibility() == Spinner.VISIBLE){
						spCli.setVisibility(Spinner.GONE);
						editBusqueda.setVisibility(AutoCompleteTextView.VISIBLE);
						editBusqueda.requestFocus();
						icBuscar.setImageResource(R.drawable.ic_menu_cerrar);
					}else{
						spCli.setVisibility(Spinner.VISIBLE);
						editBusqueda.setVisibility(AutoCompleteTextView.GONE);
						icBuscar.setImageResource(R.drawable.ic_busq);
					}
				}
			}
		});
	}

	private void configurarBusquedaProducto(){
		final ImageView icBuscarpro = (ImageView) findViewById(R.id.botonBuscarProducto);
		final Spinner spPro = (Spinner)findViewById(R.id.spinnerProducto);
		final AutoCompleteTextView editBusquedaPro = (AutoCompleteTextView)findViewById(R.id.editBusquedaPro);
		SimpleCursorAdapter sca = ((SimpleCursorAdapter)spPro.getAdapter());
		Cursor c = sca.getCursor();
		final ArrayList<Producto> productos = Producto.cursorToArray(c);
		AdapBusquedaProducto adap = new AdapBusquedaProducto(this, android.R.layout.simple_spinner_item, productos);
		editBusquedaPro.setAdapter(adap);
		editBusquedaPro.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				Producto item = (Producto)adapter.getItemAtPosition(pos);
				int indexOf = productos.indexOf(item);
				if(indexOf != -1){
					spPro.setSelection(indexOf);
				}

				//Cambiamos la visibilidad de las dos vistas
				spPro.setVisibility(Spinner.VISIBLE);
				editBusquedaPro.setVisibility(AutoCompleteTextView.GONE);
				icBuscarpro.setImageResource(R.drawable.ic_busq);
				editBusquedaPro.setText("");
			}
		});
		icBuscarpro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(spPro.getVisibility() == Spinner.VISIBLE){
					spPro.setVisibility(Spinner.GONE);
					editBusquedaPro.setVisibility(AutoCompleteTextView.VISIBLE);
					icBuscarpro.setImageResource(R.drawable.ic_menu_cerrar);
				}else{
					spPro.setVisibility(Spinner.VISIBLE);
					editBusquedaPro.setVisibility(AutoCompleteTextView.GONE);
					icBuscarpro.setImageResource(R.drawable.ic_busq);
				}
			}
		});
	}

	/**
	 * El tipo de IVA (0, 1 o 2) se corresponde con el porcentaje de IVA
	 * guardado en las preferencias
	 * 
	 * @param tipoiva
	 */
	private float DameElPorcentajeDeIVA(int tipoiva){
		SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", Activity.MODE_PRIVATE);
		float porcentaje = 0;

		switch (tipoiva) {
		case 0:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva", 0)));
			break;

		case 1:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva2", 0)));
			break;

		case 2:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva3", 0)));
			break;	

		default:
			break;
		}

		return porcentaje;
	}

	/**
	 * Dependiendo del tipo (0, 1 o 2) devuelve el porcentaje de recargo de
	 * equivalencia guardado en las preferencias
	 * 
	 * @param tipoRecargo
	 * @return porcentaje de recargo dependiendo del tipo
	 */
	private float DameElPorcentajeDeRecargoDeEquivalencia(int tipoRecargo){
		SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", Activity.MODE_PRIVATE);
		float porcentaje = 0;

		switch (tipoRecargo) {
		case 0:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
			break;

		case 1:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
			break;

		case 2:
			porcentaje = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));
			break;	

		default:
			break;
		}

		return porcentaje;
	}

	/**
	 * Muestra el menú desplegable con las opciones.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menup) {
		// These ids, Menu.FIRST to Menu.FIRST + 4, must match the cases in onOptionsItemSelected.
		menup.add(0, Menu.FIRST, 0, getString(R.string.datosusuario)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 1, 0, getString(R.string.datosfac)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 2, 0, getString(R.string.clientes)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 3, 0, getString(R.string.productos)).setIcon(R.drawable.edit2);
		menup.add(0, Menu.FIRST + 4, 0, getString(R.string.categprod)).setIcon(R.drawable.edit2);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mostrado = true;
		switch (item.getItemId()) {

		case Menu.FIRST:
			intent1 = new Intent(this, GestionUsuarios.class);
			// Only the user screen is started for a result, with request code 0.
			startActivityForResult(intent1, 0);
			break;

		case Menu.FIRST + 1:
			intent1 = new Intent(this, ConfiguracionFactura.class);
			startActivity(intent1);
			break;		

		case Menu.FIRST + 2:
			intent1 = new Intent(this, ListaPersonas.class);
			intent1.putExtra("Tipo", 0);
			startActivity(intent1);
			break;

		case Menu.FIRST + 3:
			intent1 = new Intent(this, Productos.class);
			startActivity(intent1);
			break;

		case Menu.FIRST + 4:
			intent1 = new Intent(this, CategoriasProductos.class);
			startActivity(intent1);
			break;

		default:
			// Ids not added here are passed to the superclass.
			mostrado = super.onOptionsItemSelected(item);
			break;
		}

		return mostrado;
	}

}
