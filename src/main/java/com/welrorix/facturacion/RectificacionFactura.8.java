package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.objetos.Producto;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.Utiles;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class RectificacionFactura extends Activity {

	public DbAdapter mDbHelper;
	private Dialog dialog;
	private DecimalFormat formateador, formatConDec;
	private DecimalFormatter df;
	
	private AdaptadorCajon productos = null;
	private float subtotal = 0, retencion = 0, descuento = 0, descProd = 0,
			baseImp = 0, montoPagado = 0, montoPagosSinPagar = 0;
	private int auxNum;
	private boolean modificar = false;
	private ArrayList<Item> modificaciones = null;
	boolean iva1Cambiado, iva2Cambiado, iva3Cambiado,equi1Cambiado, equi2Cambiado, equi3Cambiado ;

	private String archivoPreferencias;
	
	private int tipoDocumento;
	private boolean redondearTotales, mostrarPrecio;
	boolean TipoDeCalculo0;

	/**
	 * Listar producto seleccionado
	 * 
	 * @return true si puede listar
	 */
	
	@SuppressWarnings("rawtypes")
	private boolean listarProducto() {
		boolean listado = false;
		if (valorarsihaycliente() && valorarsihayproductos()) {
			// Obtener el producto seleccionado en el spinner
			Spinner spinProd = (Spinner) findViewById(R.id.spinnerProducto);
			SimpleCursorAdapter adap = (SimpleCursorAdapter) spinProd.getAdapter();
			Cursor cur = adap.getCursor();
			cur.moveToPosition(spinProd.getSelectedItemPosition());
			
			//Reemplazar con datos si es una Remesa
			Spinner spRemesa = (Spinner) findViewById(R.id.spinnerRemesa);
			// If a remesa is selected (id > 0), the cursor is replaced by that row, so every later
			// column read comes from it.
			if (spRemesa.getAdapter() != null) {
				int idRemesa = ((Producto)spRemesa.getSelectedItem()).getId();
				if (idRemesa > 0) {
					cur = mDbHelper.getmDb().rawQuery(getQueryProds("WHERE id="+idRemesa),	null);
					cur.moveToFirst();
				}
			}
			String datosAdic = getDatosAdicionales(cur);
			
			// Cantidad a Vender
			EditText editCant = (EditText) findViewById(R.id.editCantidad);
			// An empty quantity becomes 1. A parse failure leaves 0, which is also forced to 1, so
			// the quantity is never 0.
			if (editCant.getText().toString().length() == 0)
				editCant.setText("1");
			float cant = 0;
			try {
				cant += formateador.parse(editCant.getText().toString()).floatValue();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			if (cant == 0) cant = 1;

			// Si hay que Modificar un producto o Añadir
			int tipoAnadido = ((Spinner) findViewById(R.id.spTipoAnadido)).getSelectedItemPosition();
			
			// Preferencias
			SharedPreferences preferenciasinvent = getSharedPreferences(
					"PreferenciasFactura", MODE_PRIVATE);
			SharedPreferences preferencias = getSharedPreferences(
					archivoPreferencias, MODE_PRIVATE);
			
			boolean hayStock = true;
			float invDisponible=0;
			//Modificar l'inventario si procede
			
			if (cur.getInt(cur.getColumnIndex("Temporal")) == 0
					&& preferenciasinvent.getBoolean("controlInventario",	false)) {
				if (abrirBaseDatos()) {
					// When editing an existing line, only the difference from its old quantity is
					// checked and moved. For example, going from 3 to 5 gives 2, and going from 3
					// to 1 gives -2.
					float auxCant = cant;
					if (tipoAnadido == 1 && auxNum > -1){
						CajonProducto prod = productos.getListaCajones()[auxNum];
						auxCant -= prod.getCantidad();
					}
					invDisponible = mDbHelper.getInventarioDisponible(cur.getInt(0));
					// A stock shortfall blocks only document type 0; other types reduce inventory
					// even below what is available.
					if (tipoDocumento == 0 && invDisponible < auxCant) {
						hayStock = false;
					} else {
						// Si es para recibir y están marcados
						if (tipoDocumento == 1) {
							if (((CheckBox) findViewById(R.id.cbProdsRecibidos)).isChecked())
									auxCant = 1 * auxCant;
							else
								auxCant = 0;
						}
						mDbHelper.reducirInventario(auxCant, cur.getInt(0));
					}
					// Comprobar si es un producto modificado
					if (modificar && hayStock) {
						if (modificaciones == null)
							modificaciones = new ArrayList<Item>();
						modificaciones.add(new Item(cur.getInt(0),auxCant));
					}
				}
			}

			//Crear el cajon producto
			if (hayStock) {
				// Descuento
				int descuento = Integer.valueOf(((TextView) findViewById(R.id.editDescuentoProd)).getText().toString());
				float precio = getPrecioIngresado();
				
				// IVA y Recargo Equivalencia
				float iva = -1,PorcRecargoEquivalencia=-1;
				CheckBox ckBx = (CheckBox) findViewById(R.id.checkBoxIva);
				if (ckBx.isChecked()) {
					iva = DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd")));
					int tipoFac = preferencias.getInt("formatoFactura",	1);
					//Para estos formatos de factura no hay IVA
					if ( tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8)
						iva = 0;
				}
				ckBx = (CheckBox) findViewById(R.id.checkBoxEquiv);
				if (ckBx.isChecked()) {
					PorcRecargoEquivalencia = DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd")));
					int tipoFac = preferencias.getInt("formatoFactura",	1);
					//Para estos formatos de factura no hay Recargo
					if ( tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8)
						PorcRecargoEquivalencia = 0;
				}
				float montoDescPorProd=0,montoDesc = 0;
				//Buscar si ya existe en la lista
				boolean existe = false;
				if (productos != null && tipoAnadido == 1) {
					CajonProducto[] cajones = productos.getListaCajones();
					if (auxNum > -1) {
						//Descontar de los totales
						int i=auxNum;
						
						try {
							// The old line's discount is rounded per unit and then multiplied by
							// quantity, or rounded on the line total, depending on the calculation
							// mode. For example, quantity 3, price 10 and 5% give 1.5 either way
							// before rounding.
							if(TipoDeCalculo0){
								descProd -= cajones[i].getCantidad()
										 * df.redondeo((float)(cajones[i].getPrecio() * (float)(cajones[i].getDescuento()) / 100.0)); 
							}
							else{
								descProd -= df.redondeo((float) (cajones[i].getCantidad() *(float) (cajones[i].getPrecio())))
																* (cajones[i].getDescuento() / 100.0F);
							}
							float f = (cajones[i].getDescuento()) / 100.0F;
							// The payment text is saved because restarTotales rewrites
							// editMontoPago, and it is put back once the old line is taken out.
							String auxPago = ((EditText)findViewById(R.id.editMontoPago)).getText().toString();
							restarTotales((cajones[i].getCantidad() * cajones[i].getPrecio()), cajones[i].getIva());
							((EditText)findViewById(R.id.editMontoPago)).setText(auxPago);
							//Añadir de los totales
							cajones[i].setCantidad(cant);
							cajones[i].setIva(iva);
							cajones[i].setPorcRecargoEquivalencia(PorcRecargoEquivalencia);
							cajones[i].setDescuento(descuento);
							cajones[i].setPrecio(precio);
							cajones[i].setDatosAdic(datosAdic);
							cajones[i].setIdRemesa(cur.getString(cur.getColumnIndex("IdRemesa")));
							
											
							productos.setListaCajones(cajones);
							// The new values are always re-added with the per-unit rounding,
							// whatever TipoDeCalculo0 says.
							montoDescPorProd = df.redondeo((float)(cajones[i].getPrecio() * ((float)descuento / 100)));
							montoDesc =	cajones[i].getCantidad() * montoDescPorProd;
							descProd += montoDesc;
							existe = true;
						}  catch (IndexOutOfBoundsException e) {
							Log.d("index Out of Bounds",e.getLocalizedMessage());
						}
					}
					desactivarModificacionCajon();
				}

				// No se encontró en la Lista
				if (!existe) {
					// For a new line, the discount is rounded per unit and then multiplied by
					// quantity. For example, 10% of 12.50 gives 1.25, and 4 units give 5.
					montoDescPorProd = df.redondeo(descuento * precio / 100.0F);
					montoDesc =  cant * montoDescPorProd;
					descProd += montoDesc;
										
					String codigo;
					// Columns 0, 1, 3, 7, 8 and 9 are read by position, so they depend on the
					// column order of the product query. A null code becomes a single space.
					if (cur.getString(3) == null)
						codigo = " ";
					else
						codigo = cur.getString(3);
					String datosLote = "";
					if (cur.getInt(7) == 1) {
						datosLote = getDatosLote(cur.getFloat(8), precio,cur.getInt(9));
					}
					CajonProducto cajon = new CajonProducto(cur.getString(1),cur.getInt(0), precio, cant, iva,codigo, descuento,datosLote,PorcRecargoEquivalencia);
					cajon.setDatosAdic(datosAdic);
					cajon.setIdRemesa(cur.getString(cur.getColumnIndex("IdRemesa")));
					
					//Si es el primer cajon
					if (productos == null)
						productos = new AdaptadorCajon(this,new CajonProducto[] { cajon }, TipoDeCalculo0, mostrarPrecio);
					else {
						// The array grows by one and a new adapter is built around it each time.
						CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length + 1];
						System.arraycopy(productos.getListaCajones(),0, cajones, 0,productos.getListaCajones().length);
						cajones[productos.getListaCajones().length] = cajon;
						productos = new AdaptadorCajon(this, cajones, TipoDeCalculo0,mostrarPrecio);
					}
					productos.setPorcDescuento(Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString()));
					productos.notifyDataSetChanged();
					
				}
				((TextView) findViewById(R.id.editDescuentoProd)).setText("0");
				((SeekBar) findViewById(R.id.seekDescProd)).setProgress(0);
				
				ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);
				listaProd.setAdapter(productos);
				listaProd.setVisibility(View.VISIBLE);
				listaProd.updateSize();
				TextView edDesc = (TextView) findViewById(R.id.editDescuento);
				float mDesc = 0;
				try {
					mDesc = df.redondeo(((precio - montoDescPorProd) * formateador.parse(edDesc.getText().toString()).floatValue()) / 100);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				actualizarTotales((cant * precio));
				listado = true;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						getString(R.string.inventario_insuficiente)
							  + "\n" + getString(R.string.inventario_disponible)
							  + ": "+invDisponible);
				builder.setPositiveButton(getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
			// This runs whether or not the product was added.
			actualizarPagosMaximo();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos),Toast.LENGTH_SHORT).show();
		}
		return listado;
	}

	/**
	 * This builds "(quantity unit - price per unit)". For example, 2.5 units at 10 gives 4 per
	 * unit.
	 */
	private String getDatosLote(float cant, float imp,int medida) {
		String unMed = Utiles.getUnidadMedida(medida, this);
		return "(" + formatConDec.format(cant) + unMed + " - "
				+ formateador.format((imp / cant)) + Utiles.getDivisa(this)+"/"+unMed+ ")";
	}

	/**
	 * Eliminar el producto del cajón
	 */
	
	@SuppressWarnings("deprecation")
	private void eliminarProducto() {
		ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);
		AdaptadorCajon adap = (AdaptadorCajon) listaProd.getAdapter();
		AdaptadorPagoParcial adap2 = (AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
		// The last line cannot be removed while partial payments exist.
		if (adap.getCount() == 1 && adap2 != null && adap2.getCount() > 0) {
			Toast.makeText(this,getString(R.string.pagos_mayor_a_total),Toast.LENGTH_LONG).show();
		} else {
			//Validar que la lista no sea el cajón vacío
			if ( adap.getListaCajones()[0].getCodigo()!=0 || adap.getListaCajones()[0].getNumAux() > 0){
			
				boolean isAlbaran=adap.getListaCajones()[auxNum].getNumAux() > 0; 
				CajonProducto[] cajones = productos.getListaCajones();
				//Crear una lista de los productos anteriores si se necesitara
				CajonProducto[] cajonesant = new CajonProducto[cajones.length];
				System.arraycopy(cajones, 0, cajonesant, 0, cajones.length);
				float monto = (float) (cajones[auxNum].getPrecio() * cajones[auxNum].getCantidad());
				float porciva = df.redondeo((float) (cajones[auxNum].getIva()));
				float desc =  cajones[auxNum].getCantidad() * df.redondeo((float) cajones[auxNum].getPrecio() * ((cajones[auxNum].getDescuento()) / 100.0F));
				descProd -= desc;				
				//Quitar el cajon del adaptador
				if (cajones.length == 1) {
					CajonProducto cajon = new CajonProducto("No hay productos", 0, 0.0, 0.0F);
					listaProd.setAdapter(new AdaptadorCajon(this,new CajonProducto[] { cajon }, TipoDeCalculo0, mostrarPrecio));
					listaProd.setVisibility(View.GONE);
					restarTotales(0, -2);
					productos = null;
				} else {
					// This removes the entry by shifting the tail left and dropping the last slot.
					// For example, [A,B,C] with auxNum 1 becomes [A,C,C], then [A,C].
					System.arraycopy(cajones, auxNum + 1, cajones, auxNum, cajones.length - auxNum - 1);
					CajonProducto[] aux = new CajonProducto[cajones.length - 1];
					System.arraycopy(cajones, 0, aux, 0, cajones.length - 1);
					productos = new AdaptadorCajon(this, aux, TipoDeCalculo0, mostrarPrecio);
					listaProd.setAdapter(productos);
					productos.setPorcDescuento(Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString()));
					productos.notifyDataSetChanged();
					restarTotales(monto, porciva);
					
				}
				listaProd.updateSize();
								
				SharedPreferences preferenciasinvent = getSharedPreferences(
						"PreferenciasFactura", MODE_PRIVATE);
				// This is the quantity returned to inventory, following the same rule for document
				// type 1 as when adding.
				float auxCant = cajonesant[auxNum].getCantidad();
				if (tipoDocumento == 1) {
					if (((CheckBox) findViewById(R.id.cbProdsRecibidos)).isChecked())
						auxCant = 1 * auxCant;
					else
						auxCant = 0;
				}
				//Aumentar la cantidad de producto a la base de datos si procede
				if (preferenciasinvent.getBoolean("controlInventario", false)
						&& abrirBaseDatos()) {
					mDbHelper.addInventario(auxCant,
							cajonesant[auxNum].getCodigo());

				}
				// Comprobar si es un producto modificado
				if (modificar) {
					if (modificaciones == null)
						modificaciones = new ArrayList<Item>();
					// A negative quantity in the change log records a removal.
					modificaciones.add(new Item(
							cajonesant[auxNum].getCodigo(), -auxCant));
				}
				actualizarPagosMaximo();
				//Quitar el flag de Remesa si no hay más Productos de un determinado Albarán
				if(isAlbaran){
					int size = adap.getListaCajones().length;
					
					boolean hayAlbaranes = false;	
					// Setting i to size ends the loop at the first remaining albarán line.
					for (int i=0;i<size;i++){
						if(adap.getListaCajones()[i].getNumAux() > 0 
								&& adap.getListaCajones()[i].getCodigo() > 0){
							hayAlbaranes = true;
							i=size;
						}
					}
						
				
					// When no albarán lines remain, the client and document-type controls are
					// enabled again.
					if(!hayAlbaranes)
						habilitaFuncionesAlbaran();
				}
			}					
		}

	}
	private void habilitaFuncionesAlbaran() {
		findViewById(R.id.spinnerCliente).setEnabled(true);
		findViewById(R.id.txMensCliente).setVisibility(View.GONE);
		findViewById(R.id.radioGroupDocumento).setEnabled(true);
		findViewById(R.id.radioAlbaran).setEnabled(true);
		findViewById(R.id.radioPresupuesto).setEnabled(true);
	}

	/**
	 * Restar el monto pasado a los totales
	 */
	private void restarTotales(double monto, double porciva) {
		// -2 is a reset value: it zeroes every total and display. It is used when the last line is
		// removed.
		if (porciva == -2) {
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			txt.setText("0");
			subtotal = 0;
			descuento = 0;
			baseImp = 0;
			descProd = 0;

			InicializarImportesImpuestos();
			MostrarBasesImponibles();
			txt = (TextView) findViewById(R.id.textSubTot);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textDescuento);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textTotal);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textMontoRecargo);
			txt.setText("0");
			txt = (TextView) findViewById(R.id.textMontoRetencion);
			txt.setText("0");
		}
		
		// -1 marks a line without IVA. This path also refreshes the total and clamps negative
		// retention to 0.
		if(porciva == -1){
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			subtotal -= monto;
			txt.setText(formateador.format(subtotal));
			CheckBox ckRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
			float total;
			TextView edDesc = (TextView) findViewById(R.id.editDescuento);
			if(edDesc.getText().toString().length() == 0 )
				edDesc.setText("0");
			
			txt = (TextView) findViewById(R.id.textDescuento);
			float desc = descuento + descProd;
			txt.setText(formateador.format(desc));
			//Obtener todos los cajones
			LeerCajonesParaRecalcularTotales();
			// Se inicializan los boleanos para recalcular las bases
			iva1Cambiado = false;
			iva2Cambiado = false;
			iva3Cambiado = false;
			equi1Cambiado = false;
			equi2Cambiado = false;
			equi3Cambiado = false;
					
			//Mostrar las Bases imponibles
			MostrarBasesImponibles();
			//Calculo del total final de la fáctura
			txt = (TextView) findViewById(R.id.textTotal);
			total = getTotal();
			if (redondearTotales)
				txt.setText(new DecimalFormat("#").format(total));
			else
				txt.setText(formateador.format(total));

			//Mostrar el monto de la retención
			txt = (TextView) findViewById(R.id.textMontoRetencion);
			if (ckRet.isChecked()) {
				if (retencion < 0)
					retencion = 0;
				txt.setText(formateador.format(retencion));
			} else {
				retencion = 0;
				txt.setText("0");
			}
		}
		// This branch runs for every value except -1, including the -2 reset, so a reset also
		// recomputes bases, discount and retention after clearing.
		if( (porciva >= 0 ) || (porciva < 0 && porciva != -1 ) ){
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			subtotal -= monto;
			txt.setText(formateador.format(subtotal));
			
			//Obtener todos los cajones
			LeerCajonesParaRecalcularTotales();
			// Se inicializan los boleanos para recalcular las bases
			iva1Cambiado = false;
			iva2Cambiado = false;
			iva3Cambiado = false;
			equi1Cambiado = false;
			equi2Cambiado = false;
			equi3Cambiado = false;
		
			//Mostrar las Bases imponibles
			MostrarBasesImponibles();
		
			txt = (TextView) findViewById(R.id.textDescuento);
			txt.setText(formateador.format(descuento + descProd));
			CheckBox ckRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
			//Mostrar el monto de la retención
			txt = (TextView) findViewById(R.id.textMontoRetencion);
			if (ckRet.isChecked()) {
				txt.setText(formateador.format(retencion));
			} else {
				retencion = 0;
				txt.setText("0");
			}
		}
		
		TextView txt = (TextView) findViewById(R.id.textTotalDescProd);
		txt.setText(formateador.format(descProd));
		txt = (TextView) findViewById(R.id.textTotalDescGral);
		txt.setText(formateador.format(descuento));

		float total = getTotal();
		txt = (TextView) findViewById(R.id.textTotal);
		if (redondearTotales)
			txt.setText(new DecimalFormat("#").format(total));
		else
			txt.setText(formateador.format(total));
		
		float montoPago = 0;
		try {
			montoPago =  formateador.parse(((EditText) findViewById(R.id.editMontoPago)).getText().toString()).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The total is rounded to a whole number before payments already made are subtracted, so
		// the payment bar works on the rounded amount.
		if (redondearTotales) {
			total = Math.round(total);
		}
		total -= montoPagado;
		float montoApagar = total + montoPagosSinPagar;
		// A payment can never exceed what remains to be paid.
		if (montoPago > total)
			montoPago = total;
		// This is the percentage of the remainder being paid now. For example, total 200 with 50
		// already paid leaves 150, so a payment of 60 gives 40. A zero remainder gives NaN, which
		// casts to 0.
		int porc = (int) (100 * montoPago / total);
		
		//Actualiza la barra de pago
		((SeekBar) findViewById(R.id.seekPago)).setProgress(porc);
		montoApagar += montoPago;
		((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador
				.format(montoApagar));
		((TextView) findViewById(R.id.textMontoPagado)).setText(formateador
				.format(montoPagado + montoPago - montoPagosSinPagar));
		((EditText) findViewById(R.id.editMontoPago)).setText(formateador
				.format(montoPago));
	}

	/**
	 * Saber si la Base de datos está abierta
	 */
	private boolean abrirBaseDatos() {
		// The database counts as open when getmDb returns non-null.
		return mDbHelper.getmDb() != null;
	}

}
