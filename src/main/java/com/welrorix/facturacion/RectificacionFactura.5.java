package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorCursorProductos;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.utiles.DialogoResultado;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RectificacionFactura extends Activity {

	public DbAdapter mDbHelper;

	private boolean[] seleccion;

	private Dialog dialog;

	private DecimalFormat formateador;

	Activity actividad;

	private int auxNum, idArtTemp = -1;

	private AdaptadorCajon productos = null;

	private Intent intent1;

	private float descuento = 0;

	private int tipoDocumento;

	private boolean NoVariarInventarioImport;

	private CheckBox mcbEnviada;

	private String archivoPreferencias;

	// MULTI PRODUCTO
	protected void multiProducto() {

		// Leaves any edit mode first, so the multi-select always adds new lines.
		desactivarModificacionCajon();

		// si hay items en el spinner.
		if (valorarsihaycliente() && valorarsihayproductos()) {

			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.selec_prods_intro);

			// abrir base de datos
			if (abrirBaseDatos()) {

				// If the quantity field does not parse, the quantity stays 0 for every selected
				// product.
				float cantidad = 0;
				try {
					cantidad = formateador.parse(
							((EditText) findViewById(R.id.editCantidad))
									.getText().toString()).floatValue();
				} catch (ParseException e1) {

					e1.printStackTrace();
				}

				final AdaptadorCursorProductos adap = ((AdaptadorCursorProductos) ((Spinner) findViewById(R.id.spinnerProducto))
						.getAdapter());

				ListView lista = new ListView(actividad);
				lista.setAdapter(adap);
				lista.setClickable(true);
				// One flag per spinner row, shared with the adapter so that taps in the list mark
				// rows.
				seleccion = new boolean[adap.getCount()];
				adap.setSelection(seleccion);

				final Cursor cur = adap.getCursor();
				final float finalCantidad = cantidad;

				final boolean contInvent = getSharedPreferences(
						"PreferenciasFactura", MODE_PRIVATE)
						.getBoolean("controlInventario",
								false);

				final int posInvent = cur.getColumnIndex("Inventario"),
						posNombre = cur.getColumnIndex("Descripcion"),
						posCodigo = cur.getColumnIndex("Codigo"),
						posPrecio = cur.getColumnIndex("PrecioUnitario"),posIva=cur
						.getColumnIndex("IvaProd"),posEquiv=cur
						.getColumnIndex("EquivalenciaProd");

				lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						cur.moveToPosition(position);

						// With stock control on, a row whose inventory is below the requested
						// quantity cannot be selected; a toast names it instead.
						if (contInvent
								&& cur.getFloat(posInvent) < finalCantidad) {
							Toast.makeText(
									getApplicationContext(),
									cur.getString(posNombre)
											+ "\n"
											+ getString(R.string.inventario_no_suficiente),
									Toast.LENGTH_SHORT).show();
						} else {
							adap.setSelected(position);
						}

					}
				});
				lista.setCacheColorHint(Color.TRANSPARENT);
				lista.setBackgroundColor(Color.WHITE);

				build.setView(lista);

				build.setPositiveButton(getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								// guardamos seleccion
								dialog.dismiss();

								// The discount field must hold a whole number, since
								// Integer.valueOf throws on anything else.
								int descuento = Integer
										.valueOf(((TextView) findViewById(R.id.editDescuentoProd))
												.getText().toString());

								seleccion = adap.getSelection();

								// Every selected row is added with the same quantity and discount.
								// Column 0 is read as the article id, as in
								// seleccionarProdSpinner.
								for (int i = 0; i < seleccion.length; i++) {

									if (seleccion[i]) {

										cur.moveToPosition(i);

										CargaMultiProducto(
												cur.getString(posNombre),
												cur.getInt(0),
												finalCantidad,
												cur.getFloat(posPrecio),
												descuento,
												cur.getString(posCodigo),
												cur.getInt(posIva),
												cur.getInt(posEquiv),false,0,-1,-1,true,0,0);

									}
								}

								((TextView) findViewById(R.id.editDescuentoProd))
										.setText("0");
								((SeekBar) findViewById(R.id.seekDescProd))
										.setProgress(0);

							}
						});

				build.setNegativeButton(getString(R.string.cancelar),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
							}
						});

				build.create().show();
			}

		} else
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Adds imported JSON lines, reports the client outcome and the lines lacking stock, and offers
	 * to create the client when none was found.
	 */
	private void cargarDatosImportados(JSONArray productos, JSONObject cliente) {

		SharedPreferences preferenciasinvent = getSharedPreferences(
				"PreferenciasFactura", MODE_PRIVATE);

		// A TreeSet lists each short-stock name once, in sorted order.
		TreeSet<String> sinInventario = new TreeSet<String>();

		int descuento = Integer.valueOf(((TextView) findViewById(R.id.editDescuentoProd))
				.getText().toString());

		for (int i = 0; i < productos.length(); i++) {
			try {
				JSONObject json = productos.getJSONObject(i);
				Cursor c = mDbHelper
						.getmDb()
						.rawQuery(
								"SELECT Descripcion,Codigo,PrecioUnitario,IvaProd,Inventario,EquivalenciaProd FROM Articulos WHERE id="
										+ json.getInt("id"), null);
				// Ids missing from Articulos are skipped without a message.
				if (c.moveToFirst()) {
					if (preferenciasinvent.getBoolean(
							"controlInventario", false)
							&& c.getFloat(4) < json.getDouble("Cantidad")) {

						sinInventario.add(c.getString(0));

					} else
						CargaMultiProducto(c.getString(0), json.getInt("id"),
								(float) json.getDouble("Cantidad"),
								c.getFloat(2), descuento, c.getString(1),
								c.getInt(3), c.getInt(5),false,0,-1,-1,true,0,0);

				}
				c.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		findViewById(R.id.listaProductos).requestFocus();
		
		String mens = getString(R.string.importacion_finalizada) + "\n";

		boolean cliCargado = false;
		try {
			int idCliente = cliente.getInt("IdCliente");
			// Only a positive id selects a client; 0 or less is reported as not found.
			if (idCliente > 0) {
				seleccionarCliente(idCliente);
				mens += getString(R.string.se_selecciono_cliente_form) + " "
						+ cliente.getString("Nombre") + "\n";
				cliCargado = true;
			} else
				mens += getString(R.string.no_se_encontro_cliente) + "\n";

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (sinInventario.size() > 0) {
			mens += "\n" + getString(R.string.prods_importados_sin_stock)
					+ "\n";
			for (String m : sinInventario)
				mens += "- " + m + "\n";
		}

		DialogoResultado dial = new DialogoResultado(this)
				.mostrarResultado(mens);

		// The creation prompt waits until the result dialog is dismissed, so the two dialogs never
		// overlap.
		if (!cliCargado)
			dial.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					AlertDialog.Builder dial = new AlertDialog.Builder(
							actividad);
					dial.setMessage(getString(R.string.no_se_encontro_cliente)
							+ " "
							+ getString(R.string.dial_crear_cli_importado));
					dial.setPositiveButton(R.string.si,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									intent1 = new Intent(
											RectificacionFactura.this,
											FormularioClienteProv.class);
									intent1.putExtra("TipoPersona",
											tipoDocumento);
									// The imported client JSON is passed so the form can start
									// filled in; the result comes back with request code 2.
									intent1.putExtra("Cliente",
											cliente.toString());
									startActivityForResult(intent1, 2);
								}
							});

					dial.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});

					dial.create().show();

				}
			});

		dial.show();

	}


	private void cargarProductos(final ArrayList<ProductoPorFactura> prods) {
		
		// Indeterminate and not cancelable; it blocks input until the worker thread posts the
		// dismissal.
		final ProgressDialog pDialog=ProgressDialog.show(actividad, null,  getString(R.string.espere), true, false);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String mens = "";
				
				if(productos!=null){
					boolean eliminado=false;
					for (CajonProducto cajon:productos.getListaCajones()) {
						if (cajon.getNumAux()>0) {
							// indexOf compares with ProductoPorFactura.equals on the code and aux
							// number. Lines already in the invoice from the same delivery note are
							// dropped from prods, which means the caller's list is changed.
							int pos=prods.indexOf(new ProductoPorFactura(cajon.getCodigo(), cajon.getNumAux()));
							if (pos>-1){
							eliminado=true;
							prods.remove(pos);
							}
						}
						
					}
					if(eliminado){
						mens+=getString(R.string.importacion_finalizada)+"\n";
						mens+=getString(R.string.albaranes_repetidos,
								PersonalizacionTextos.getAlbaran(actividad));
					}
				}
				
				SharedPreferences preferenciasinvent = getSharedPreferences(
						"PreferenciasFactura", MODE_PRIVATE);

				TreeSet<String> sinInventario = new TreeSet<String>();

				boolean ControlarInventario = preferenciasinvent.getBoolean(
						"controlInventario", false);
				
				// When this flag is set the stock check is skipped for every imported line.
				if(NoVariarInventarioImport)
					ControlarInventario=false;

				for (int i = 0; i < prods.size(); i++) {
					
					final ProductoPorFactura prod = prods.get(i);
					
					// An aux id of 0 marks a catalogue article, whose tax codes are read from
					// Articulos. Other lines come from a delivery note and carry their own tax
					// amounts, with an empty code and tax id -1.
					if (prod.getIdAux() == 0) {
						final Cursor c = mDbHelper
								.getmDb()
								.rawQuery(
										"SELECT IvaProd,Inventario,EquivalenciaProd FROM Articulos WHERE id="
												+ prod.getIdProd(), null);
						if (c.moveToFirst()) {
							if (ControlarInventario
									&& c.getFloat(1) < prod.getCantidad()) {

								sinInventario.add(prod.getNombre());

							} else
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										CargaMultiProducto(prod.getNombre(),
												prod.getIdProd(),
												prod.getCantidad(),
												prod.getPrecioUn(),
												(int) prod.getDescuento(),
												prod.getCodigoProd(),
												c.getInt(0), c.getInt(2),false,0,prod.getEquivalencia(),
												prod.getImpuesto(), true, 0,0);
										
										// The cursor is closed here, not in the loop, because this
										// posted runnable still reads it after the loop has moved
										// on.
										c.close();
									}
								});
						}
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								CargaMultiProducto(prod.getNombre(), 0,
										prod.getCantidad(), prod.getPrecioUn(),
										(int) prod.getDescuento(), "", -1, 0,
										false, prod.getIdAux(), prod
												.getEquivalencia(), prod
												.getImpuesto(), false, prod
												.getImporteIvaAlbaran(), prod
												.getImporteRecargoAlbaran());
								
							}
						});

					}
				}

				if (sinInventario.size() > 0) {
					mens += getString(R.string.importacion_finalizada) + "\n";
					mens += "\n" + getString(R.string.prods_importados_sin_stock)
							+ "\n";
					for (String m : sinInventario)
						mens += "- " + m + "\n";
				}

				final String finalMens = mens;
				// Runnables posted with runOnUiThread run in order, so the progress dialog closes
				// only after every line posted above has been added.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pDialog.dismiss();
						// An empty message means no duplicates were removed and no stock was
						// short, so no result dialog is shown.
						if(!"".equals(finalMens)){
							DialogoResultado dial = new DialogoResultado(actividad)
							.mostrarResultado(finalMens);
							dial.show();
						}
						
					}
				});
			}
		}).start();
	}



	/**
	 * Returns to add mode. auxNum -1 means no line is being edited, and tapping a line now asks to
	 * delete it.
	 */
	protected void desactivarModificacionCajon() {

		((Spinner) findViewById(R.id.spinnerProducto)).setEnabled(true);
		((ImageView) findViewById(R.id.botonBuscarProducto)).setEnabled(true);
		((Spinner) findViewById(R.id.spTipoAnadido))
				.setSelection(0);
		((ImageView) findViewById(R.id.botonNuevoProducto)).setEnabled(true);

		((ImageView) findViewById(R.id.icCancelEditPrecio)).performClick();

		if(ConfiguracionFactura.filtrarProductosEnAltaFacturas(
				actividad, archivoPreferencias))findViewById(R.id.layCateg)
		.setVisibility(LinearLayout.VISIBLE);
		findViewById(R.id.LayScanner).setVisibility(LinearLayout.VISIBLE);
		auxNum = -1;

		if (productos != null) {
			productos.setEditando(false);
			productos.notifyDataSetChanged();
		}

		((Button) findViewById(R.id.botonAnadir)).setEnabled(true);

		((ListaExpandible) findViewById(R.id.listaProductos))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {

						dialogoElimProducto(id);
					}
				});

	}

	/**
	 * Edit mode: tapping a line loads it into the form and stores its position in auxNum, so the
	 * add button updates that line.
	 */
	protected void activarModificacionCajon() {

		if (productos != null) {
			productos.setEditando(true);
			productos.notifyDataSetChanged();
		}

		Spinner spCategs = (Spinner) findViewById(R.id.spinnerCateg);
		if(spCategs.getAdapter()!=null)spCategs.setSelection(0);
		
		((Button) findViewById(R.id.botonAnadir)).setEnabled(false);

		((ListaExpandible) findViewById(R.id.listaProductos)).requestFocus();

		Toast toast = Toast.makeText(this,
				getString(R.string.seleccione_producto_a_modificar),
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		auxNum = -1;

		((ListaExpandible) findViewById(R.id.listaProductos))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {


						if (productos != null) {

							auxNum = pos;

							CajonProducto prod = (CajonProducto) productos
									.getItem(pos);

							seleccionarProdSpinner(prod.getCodigo());
							((Spinner) findViewById(R.id.spinnerProducto))
									.setEnabled(false);

							((ImageView) findViewById(R.id.botonBuscarProducto))
							.setEnabled(false);

							((ImageView) findViewById(R.id.botonNuevoProducto))
									.setEnabled(false);
							
							// Category filter and scanner are hidden while editing so the product
							// cannot be changed.
							findViewById(R.id.layCateg)
							.setVisibility(LinearLayout.GONE);
							findViewById(R.id.LayScanner).setVisibility(LinearLayout.GONE);
							
							((EditText) findViewById(R.id.editCantidad))
									.setText(String.valueOf(formateador
											.format(prod.getCantidad())));
							// buscamos el precio del producto
							float precio;
							float ivaprod;
							float recargoprod;
							
							// obtenemos los datos del articulo seleccionado en el
							// Spinner
							Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
							SimpleCursorAdapter adapter = ((SimpleCursorAdapter) spinProducto
									.getAdapter());
							if (adapter != null) {
								// datos referentes al producto seleccionado
								Cursor cur = (Cursor) adapter.getCursor();
								if (cur.moveToPosition(spinProducto
										.getSelectedItemPosition())) {

									// seleccionamos la columna dependiendo si se
									// quiere precio de venta o compra
									precio = cur.getFloat(tipoDocumento == 0 ? 2
											: 5);

									// seleccionamos el porcentaje de iva dependiendo
									// del Tax id
									ivaprod = DameElPorcentajeDeIVA(cur.getInt(cur
											.getColumnIndex("IvaProd")));

									// seleccionamos el porcentaje dependiendo del R.E. 
									recargoprod = DameElPorcentajeDeRecargoDeEquivalencia(cur
											.getInt(cur
													.getColumnIndex("EquivalenciaProd")));

									// When column 7 equals 1 the price is scaled by column 8. For
									// example, 2.50 with a factor of 6 gives 15.00.
									if (cur.getInt(7) == 1)
										precio *= cur.getFloat(8);

									rellenarProdForm(precio, ivaprod, recargoprod,
											mDbHelper.getInventarioDisponible(cur.getInt(0)));

								}
							}

							((SeekBar) findViewById(R.id.seekDescProd))
									.setProgress(prod.getDescuento());

							((LinearLayout) findViewById(R.id.layoutAgregarProducto))
									.requestFocus();

							((Button) findViewById(R.id.botonAnadir))
									.setEnabled(true);

						}
					}
				});

	}

	/**
	 * Selects the product by id. Failing that, it selects the product it derives from and picks it
	 * in spRemesa. Failing both, it reloads the list.
	 */
	private void seleccionarProdSpinner(int id) {

		Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
		Spinner spRemesa = (Spinner) findViewById(R.id.spinnerRemesa);

		
		SimpleCursorAdapter adCur = (SimpleCursorAdapter) spinProducto.getAdapter();
		Cursor cur = adCur.getCursor();
		boolean encontrado=false;
		
			if (cur.moveToFirst()) {
				do {
					if (cur.getInt(0) == id) {
						spinProducto.setSelection(cur.getPosition());
						// Jumping to the last row makes the following moveToNext() return false,
						// so the loop stops at the first match.
						cur.moveToLast();
						encontrado=true;
						if (spRemesa.getAdapter() != null)
							spRemesa.setSelection(0);
					}
				} while (cur.moveToNext());
			}
			
			if(!encontrado){
				// se busca el producto original del que procede el id
				int idProdOriginal=mDbHelper.getIdProdOriginal(id);
				if(idProdOriginal>0){
					if (cur.moveToFirst()) {
						do {
							if (cur.getInt(0) == idProdOriginal) {
								spinProducto.setSelection(cur.getPosition());
								cur.moveToLast();
								encontrado=true;
							}
						} while (cur.moveToNext());
					}
					if(encontrado){
						ArrayAdapter<Producto> adapter=((ArrayAdapter<Producto>) spRemesa.getAdapter());
						if(adapter!=null){
							// getPosition relies on Producto.equals; if nothing matches it returns
							// -1.
							int pos=adapter.getPosition(new Producto(idProdOriginal));
							spRemesa.setSelection(pos);
						}
					}
				}
			}
			
			// Nothing matched, so idArtTemp is set and the product list reloaded before searching
			// again. The retry only ends once the reloaded cursor contains id or its original
			// product.
			if(!encontrado){
				idArtTemp = id;
				cargarProductos();
				seleccionarProdSpinner(id);
			}
		
	}

	private void setNumeroInterfaz(int nro) {
		((EditText) findViewById(R.id.editNumero)).setText(String.valueOf(nro));
	}

	public boolean valorarsihaycliente() {

		boolean result = true;

		Spinner spinCliente = (Spinner) findViewById(R.id.spinnerCliente);
		// An empty spinner blocks the caller; the message depends on tipoDocumento.
		if (spinCliente.getCount() == 0) {
			if (tipoDocumento == 0)
				Toast.makeText(this, getString(R.string.txenohayclientes),
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, getString(R.string.txenohayproveedores),
						Toast.LENGTH_LONG).show();

			result = false;
		}

		return result;

	}

	public void cuentaproducto(String MyProducto) {
		Toast.makeText(this, MyProducto,
				Toast.LENGTH_LONG).show();
	}

	public boolean valorarsihayproductos() {
		boolean result = true;

		Spinner spinProducto = (Spinner) findViewById(R.id.spinnerProducto);
		if (spinProducto.getCount() == 0) {
			Toast.makeText(this, getString(R.string.no_hay_articulos),
					Toast.LENGTH_LONG).show();
			result = false;
		}

		return result;
	}

	public void setEnviadaTotal() {

		AdaptadorPagoParcial adap = ((AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales))
				.getAdapter());

		if (adap != null) {
			CajonPagoParcial[] pagos = adap.getListaCajones();

			// With no payments the loop never runs, so the box is checked.
			boolean enviada = true;

			for (int i = 0; i < pagos.length; i++)

				if (!pagos[i].isEnviada()) {
					enviada = false;
					// Setting i past the end leaves the loop at the first unsent payment. One
					// unsent payment is enough to clear the flag.
					i = pagos.length;
				}

			mcbEnviada.setChecked(enviada);

		}

	}

}
