package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

/**
 * Invoice entry screen. It keeps running totals (subtotal, product discounts, tax bases,
 * retention, payments) in fields that listarProducto, eliminarProducto and restarTotales must keep
 * consistent with the rows held in productos.
 */
public class AltaFacturas extends Activity{
	public DbAdapter mDbHelper;
	private Dialog dialog;
	private String archivoPreferencias;

	private AdaptadorCajon productos = null;
	/**
	 * Index of the row picked for editing or deletion. Values above -1 select a row in productos.
	 */
	private int auxNum;

	private int tipoDocumento;
	private boolean mostrarPrecio;
	private boolean redondearTotales;
	
	private DecimalFormat formateador;
	private DecimalFormat formatConDec;
	private DecimalFormatter df;  							// utilizado para redondear bases imponibles y otros
	private float montoPagado = 0;
	private float montoPagosSinPagar = 0;

	private boolean modificar = false;
	private ArrayList<Item> modificaciones=null;			// para guardar las modificaciones ocurridas en los productos y guardarlos en la bd

	private float descProd=0;   							// aquí guardo la suma de los descuentos de cada producto
	private float baseImp=0;

	private float subtotal = 0;
	private float retencion = 0;
	private float descuento = 0;
	boolean TipoDeCalculo0;
	boolean iva1Cambiado;			// estas variables son para determinar si debo recalcular los impuestos (ya que la modificacion de un producto se reflejan en los impuestos)
	boolean iva2Cambiado;
	boolean iva3Cambiado;
	boolean equi1Cambiado;			// estas variables son para determinar si debo recalcular los impuestos (ya que la modificacion de un producto se reflejan en los impuestos)
	boolean equi2Cambiado;
	boolean equi3Cambiado;


	/**
	 * Adds the selected product as a new row, or overwrites row auxNum when spTipoAnadido is at
	 * position 1. Returns true only when a row was added or changed. The stock check can block it.
	 */
	private boolean listarProducto(){
		boolean listado=false;
		if (valorarsihaycliente() && valorarsihayproductos()) {
			Spinner spinProd = (Spinner) findViewById(R.id.spinnerProducto);

			SimpleCursorAdapter adap = (SimpleCursorAdapter)spinProd.getAdapter();
			Cursor cur = adap.getCursor();
			// Point the cursor at the selected product. A remesa above 0 then replaces this cursor
			// with the one read for that remesa id.
			cur.moveToPosition(spinProd.getSelectedItemPosition());

			Spinner spRemesa = (Spinner) findViewById(R.id.spinnerRemesa);
			if(spRemesa.getAdapter()!=null){
				int idRemesa = ((Producto)spRemesa.getSelectedItem()).getId();
				if(idRemesa>0){
					cur=mDbHelper.getmDb().rawQuery(getQueryProds("WHERE id="+idRemesa),null);
					cur.moveToFirst();
				}
			}

			String datosAdic = getDatosAdicionales(cur);

			EditText editCant = (EditText) findViewById(R.id.editCantidad);
			if(editCant.getText().toString().length()==0) editCant.setText("1");
			float cant = 0;
			try {
				cant += formateador.parse(editCant.getText().toString()).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// An empty field becomes "1", and a parse failure leaves 0, so the quantity is always
			// at least 1.
			if(cant==0) cant=1;

			Spinner sptipoAnadido = (Spinner) findViewById(R.id.spTipoAnadido);
			int tipoAnadido = sptipoAnadido.getSelectedItemPosition();

			SharedPreferences preferenciasinvent = getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE);
			SharedPreferences preferencias = getSharedPreferences(archivoPreferencias, Context.MODE_PRIVATE);

			boolean hayStock = true;
			float invDisponible=0;				//esta variable sirve para el caso que mi inventario es menor a la cantidad pedida, para que el usuario pueda estar al tanto del inventario
			//(si el tipo de documento es ALBARAN no importa el inventario)

			// solo los productos no temporales entran al bloque de codigo que controla el inventario
			if (cur.getInt(cur.getColumnIndex("Temporal")) == 0) {
				if (preferenciasinvent.getBoolean("controlInventario", false)) {	// si hay control de inventario
					// dame la cantidad en Inventario
					if(abrirBaseDatos()){

						// auxCant is the stock change. When editing, only the difference counts: a
						// row with 5 changed to 8 reduces inventory by 3, and changing it to 2
						// gives -3.
						float auxCant = cant;
						if(tipoAnadido == 1){
							if(auxNum>-1){
								//des-modifico el cajon que se modifico para los totales
								CajonProducto[] cajones = productos.getListaCajones();
								CajonProducto cajon = cajones[auxNum];
								auxCant=cant-cajon.getCantidad();
							}
						}

						invDisponible = mDbHelper.getInventarioDisponible(cur.getInt(0));
						// Only document type 0 is blocked by low stock. Type 1 ignores
						// availability.
						if(tipoDocumento==0 && invDisponible<auxCant) hayStock=false;
						else{
							// en un albaran el inventario solo cambia si los productos se recibieron
							if(tipoDocumento==1){
								// In type 1, received goods add stock (negative reduction). Goods
								// not yet received leave stock unchanged.
								if(((CheckBox) findViewById(R.id.cbProdsRecibidos)).isChecked()) auxCant=auxCant*-1;
								else auxCant=0;
							}
							//Si es albaran = consignacion el auxCant queda en 0 si no lo modifico
							mDbHelper.reducirInventario(auxCant, cur.getInt(0));
						}

						// These pending stock changes are recorded only while editing an existing
						// document and only when the row was accepted.
						if(modificar && hayStock){
							if(modificaciones==null) modificaciones=new ArrayList<Item>();
							modificaciones.add(new Item(cur.getInt(0), auxCant));
						}
					}
				}
			}

			// si hay stock
			if(hayStock){
				// crear el CajonProducto y luego ponerlo en el adaptador
				boolean existe=false;
				// The product discount field must hold an integer here.
				int descuento = Integer.valueOf(((TextView) findViewById(R.id.editDescuentoProd)).getText().toString());
				float precio = getPrecioIngresado();

				//verificar si seleccionaron iva o no
				float iva = -1;
				CheckBox ckBx = (CheckBox) findViewById(R.id.checkBoxIva);
				if(ckBx.isChecked()){
					iva = DameElPorcentajeDeIVA(cur.getInt(cur.getColumnIndex("IvaProd")));
					int tipoFac = preferencias.getInt("formatoFactura", 0x01);

					if (tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8)
						iva=0;
				}

				//verificar si seleccionaron recargo de equivalencia o no
				float PorcRecargoEquivalencia=-1;
				CheckBox ckBxRecargo = (CheckBox) findViewById(R.id.checkBoxEquiv);
				if(ckBxRecargo.isChecked()){
					PorcRecargoEquivalencia = DameElPorcentajeDeRecargoDeEquivalencia(cur.getInt(cur.getColumnIndex("EquivalenciaProd")));
					int tipoFac = preferencias.getInt("formatoFactura", 0x01);

					if (tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8)
						PorcRecargoEquivalencia=0;
				}

				float montoDesc=0;
				float montoDescPorProd=0;
				if(productos!=null && tipoAnadido==1){	// si no es la primera vez critera para ver si ya existe
					CajonProducto[] cajones = productos.getListaCajones();	//leo todos los cajones que ya estan en el adaptador

					//si selecciono una fila(producto) para editar(en la cual doy click) entra aqui y el auxNum tendra un numero mayor a -1 indicando que fila voy a editar
					if(auxNum>-1){
						int i = auxNum;
						try {
							boolean esta=TipoDeCalculo0;
							// Remove the old row's discount from descProd with the same rounding
							// rule used when it was added. Otherwise editing a row leaves the old
							// discount in the total.
							if(esta){
								float val=0;
								val= (float) (cajones[i].getPrecio() * cajones[i].getDescuento()/100);
								val = cajones[i].getCantidad() * df.redondeo(val);
								descProd=descProd-val;
							}else{
								descProd = descProd-df.redondeo(cajones[i].getCantidad()*((float)cajones[i].getPrecio()))*(cajones[i].getDescuento()/100f);	//al quitar el descuento siempre será con precios sin iva
							}
							float f = cajones[i].getDescuento()/100f;

							//en este punto resto los datos de la fila que estoy modificando para despues sobrescribir los datos de precio e iva y mostrarlo bien en Subtotal
							String auxPago = ((EditText) findViewById(R.id.editMontoPago)).getText().toString();
							restarTotales(cajones[i].getCantidad()*cajones[i].getPrecio(),cajones[i].getIva());
							((EditText) findViewById(R.id.editMontoPago)).setText(auxPago);

							cajones[i].setCantidad(cant);
							cajones[i].setIva(iva);
							cajones[i].setPorcRecargoEquivalencia(PorcRecargoEquivalencia);
							cajones[i].setDescuento(descuento);
							cajones[i].setPrecio(precio);
							cajones[i].setDatosAdic(datosAdic);
							cajones[i].setIdRemesa(cur.getString(cur.getColumnIndex("IdRemesa")));
							productos.setListaCajones(cajones);

							double aux = cajones[i].getPrecio();
							montoDescPorProd = df.redondeo((float) (aux*(descuento/100f)));
							// Discount is rounded per unit, then multiplied by quantity. Price 10,
							// 10% and quantity 3 gives 1 per unit and 3 in all.
							montoDesc = (cajones[i].getCantidad()) * montoDescPorProd;
							descProd += montoDesc;
							existe=true;
						} catch (IndexOutOfBoundsException e1) {
							Log.d("index Out of Bounds",e1.getLocalizedMessage());
						}
					}
					// Runs whenever productos exists and edit mode is selected, even if no row was
					// chosen.
					desactivarModificacionCajon();
				}


				// Also reached in edit mode when no row was selected or the index failed, so the
				// product is appended as a new row.
				if(existe==false){
					// calculo el descuento por producto sobre el precio ingresado
					montoDescPorProd = df.redondeo(descuento*precio/100f);
					montoDesc =  cant* montoDescPorProd;
					descProd += montoDesc;

					String codigo;
					// A null code is stored as a single space.
					if(cur.getString(3)==null) codigo=" "; else codigo=cur.getString(3);
					String datosLote="";
					if(cur.getInt(7)==1){// si es un lote
						datosLote= getDatosLote(cur.getFloat(8), precio, cur.getInt(9));
					}

					CajonProducto cajon = new CajonProducto(cur.getString(1),cur.getInt(0), precio, cant, iva,codigo,descuento,datosLote,PorcRecargoEquivalencia);
					cajon.setDatosAdic(datosAdic);
					cajon.setIdRemesa(cur.getString(cur.getColumnIndex("IdRemesa")));
					if (productos == null) {// si es el primero creo el arreglo
						CajonProducto[] cajones = new CajonProducto[1];
						cajones[0] = cajon; 							// Agrego el objeto al Array
						productos = new AdaptadorCajon(this, cajones,TipoDeCalculo0, mostrarPrecio);
					} else {// si no es la primera vez debo sumarlos al arreglo existente
						// The adapter is rebuilt around an array one element longer. The general
						// discount percentage must be set again on each new adapter.
						CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length + 1];
						System.arraycopy(productos.getListaCajones(), 0, cajones, 0, productos.getListaCajones().length);
						cajones[productos.getListaCajones().length] = cajon; // Agrego el objeto al Array
						productos = new AdaptadorCajon(this, cajones,TipoDeCalculo0, mostrarPrecio);
					}
					int desc = Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString());
					productos.setPorcDescuento(desc);
					productos.notifyDataSetChanged();
				}

				TextView edProd = (TextView) findViewById(R.id.editDescuentoProd);
				edProd.setText("0");
				SeekBar sbPorcProd = (SeekBar) findViewById(R.id.seekDescProd);
				sbPorcProd.setProgress(0);

				ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);
				listaProd.setAdapter(productos);
				listaProd.setVisibility(View.VISIBLE);
				listaProd.updateSize();

				TextView edDesc = (TextView) findViewById(R.id.editDescuento);
				try {
					montoDesc= (float) (((precio-montoDescPorProd) * formateador.parse(edDesc.getText()
							.toString()).floatValue()/100)*1);
					montoDesc = df.redondeo(montoDesc);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				actualizarTotales(cant*precio);
				listado=true;
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(""+getString(R.string.inventario_insuficiente)+"\n"+getString(R.string.inventario_disponible)+": "+invDisponible);
				builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				builder.create().show();
			}
			// Runs after both success and the stock warning, so the payment limit follows the
			// current total.
			actualizarPagosMaximo();
		}
		else 
			Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
		return listado;
	}

	/**
	 * Builds the lot label with the unit price. A cantidad of 2 and a precio of 5 show a price of
	 * 2.5 per unit of measure. A cantidad of 0 divides by zero.
	 */
	private String getDatosLote(float cantidad, float precio, int unidMedida) {
		String unMed = Utiles.getUnidadMedida(unidMedida, this);

		return "("+formatConDec.format(cantidad)+unMed+" - "+formateador.format(precio/cantidad)+Utiles.getDivisa(this)+"/"+unMed+")";
	}


	/**
	 * Removes row auxNum, reverses its stock change and updates totals. The last row cannot be
	 * removed while partial payments exist, because the total would drop below what was paid.
	 */
	private void eliminarProducto() {
		// leo el adaptador, elimino el producto seleccionado y actualizo los totales
		ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);
		AdaptadorCajon adap = (AdaptadorCajon) listaProd.getAdapter();

		AdaptadorPagoParcial adap2 =(AdaptadorPagoParcial)((ListView) findViewById(R.id.listaPagosParciales)).getAdapter(); 
		if (adap.getCount() == 1 && adap2!=null && adap2.getCount() > 0) {
			Toast.makeText(this,getString(R.string.pagos_mayor_a_total), Toast.LENGTH_LONG).show();
		}
		else
			// si TENGO 1 sola fila y codigo=0 ignora la eliminación, el layout sigue en blanco
			if (adap.getListaCajones()[0].getCodigo() != 0 || adap.getListaCajones()[0].getNumAux()>0)
			//auxNum indica la fila seleccionada que voy a eliminar
			{
				boolean isAlbaran;
				if(adap.getListaCajones()[auxNum].getNumAux()>0) isAlbaran=true; else isAlbaran=false;
				CajonProducto[] cajones=productos.getListaCajones();
				// Snapshot taken before the in-place shift below, so the deleted row's code and
				// quantity are still readable afterwards.
				CajonProducto[] cajonesant=new CajonProducto[cajones.length];
				System.arraycopy(cajones, 0, cajonesant, 0, cajones.length);
				//en este punto resto los datos de la fila a eliminar
				float monto= (float) (cajones[auxNum].getPrecio()*cajones[auxNum].getCantidad());
				float porciva=df.redondeo((float) cajones[auxNum].getIva());
				float desc = cajones[auxNum].getCantidad()*df.redondeo((float) cajones[auxNum].getPrecio()*(cajones[auxNum].getDescuento()/100f));
				descProd -= desc;	//al quitar el descuento siempre será con precios sin iva
				// Deleting the only row swaps in a placeholder adapter, hides the list and resets
				// every total with the -2 marker.
				if (cajones.length == 1) {// si es el último
					CajonProducto cajon = new CajonProducto("No hay productos", 0, 0.0, 0f);
					listaProd.setAdapter(new AdaptadorCajon(this, new CajonProducto[] { cajon },TipoDeCalculo0, mostrarPrecio));
					listaProd.setVisibility(View.GONE);
					restarTotales(0.0,-2);
					productos = null;
				} else {// si hay mas de un producto
					// Shift the following rows left over the deleted one, then drop the
					// now-duplicated last slot.
					System.arraycopy(cajones, auxNum+1, cajones, auxNum, cajones.length- auxNum -1);
					CajonProducto[] aux = new CajonProducto[cajones.length - 1];
					System.arraycopy(cajones, 0, aux, 0, cajones.length - 1);
					productos = new AdaptadorCajon(this, aux,TipoDeCalculo0, mostrarPrecio);
					listaProd.setAdapter(productos);
					int porcDesc = Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString());
					productos.setPorcDescuento(porcDesc);
					productos.notifyDataSetChanged();
					restarTotales(monto,porciva);
				}
				listaProd.updateSize();

				SharedPreferences preferenciasinvent = getSharedPreferences("PreferenciasFactura", Context.MODE_PRIVATE);
				// cajonesant conserva la fila eliminada (cajones ya fue desplazado)
				float auxCant = cajonesant[auxNum].getCantidad();
				// Type 1 mirrors the sign rule used when adding: received goods are taken back out
				// of stock, unreceived goods change nothing.
				if(tipoDocumento==1){
					if(((CheckBox) findViewById(R.id.cbProdsRecibidos)).isChecked()) auxCant=auxCant*-1;
					else auxCant=0;
				}
				if (preferenciasinvent.getBoolean("controlInventario", false)) {
					if (abrirBaseDatos()) {
						mDbHelper.addInventario(auxCant, cajonesant[auxNum].getCodigo());
					}
				}

				if(modificar){
					if(modificaciones==null) modificaciones=new ArrayList<Item>();
					// Stored with the opposite sign, as the stock change that undoes the original
					// row.
					modificaciones.add(new Item(cajonesant[auxNum].getCodigo(), auxCant*-1));
				}
				actualizarPagosMaximo();

				if(isAlbaran){
					int size = adap.getListaCajones().length;
					boolean hayAlbaranes=false;
					for(int i=0;i<size;i++){
						if(adap.getListaCajones()[i].getNumAux()>0 && adap.getListaCajones()[i].getCodigo()>0){
							hayAlbaranes=true;
							// Setting i to size ends the loop at the first remaining row that has
							// an aux number and a real code.
							i=size;
						}
					}
					// si no hay más albaranes puedo habilitar el spinner + tipo documento
					if(!hayAlbaranes){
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
	 * porciva works as a mode: -2 clears every total, -1 recalculates after an edit, and 0 or more
	 * subtracts monto from the subtotal. All modes then refresh the discount, total and payment
	 * fields.
	 */
	private void restarTotales(double monto, double porciva){
		if (porciva == -2){	//porciva=-2 indica que se eliminó la última fila, por eso se considera en 0 al subtotal + descuento + imptos. bases + recargo y total
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			txt.setText("0");
			subtotal=0;
			descuento=0;
			baseImp=0;
			descProd=0;
			InicializarImportesImpuestos();
			MostrarBasesImponibles();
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
		if(porciva==-1){// porciva=-1 indica que se esta modificando un valor ya existente
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			subtotal = (float) (subtotal - monto);

			txt.setText(formateador.format(subtotal));
			CheckBox ckRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
			TextView edDesc = (TextView) findViewById(R.id.editDescuento);
			if(edDesc.getText().toString().length()==0) edDesc.setText("0");
			txt = (TextView) findViewById(R.id.textDescuento);
			txt.setText(formateador.format(descuento+descProd));

			/* actualizo el arreglo de Cajones que seran usados de base para llenar el resto de los campos y que estaban con la info vieja
			 * y recalculo bases imponibles y total
			 */
			LeerCajonesParaRecalcularTotales();
			iva1Cambiado=false; iva2Cambiado=false;iva3Cambiado=false;
			equi1Cambiado=false; equi2Cambiado=false;equi3Cambiado=false;
			MostrarBasesImponibles();

			//calculo el total
			txt = (TextView) findViewById(R.id.textTotal);
			float total = getTotal();
			// With redondearTotales the total is shown with no decimals.
			if(redondearTotales) txt.setText(new DecimalFormat("#").format(total));
			else txt.setText(formateador.format(total));

			//actualizo el valor de la retencion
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

		if(porciva>=0){//si porciva es > o = a 0 se debe restar del subtotal
			TextView txt = (TextView) findViewById(R.id.textSubTot);
			subtotal = (float) (subtotal - monto);
			txt.setText(formateador.format(subtotal));
			LeerCajonesParaRecalcularTotales();
			iva1Cambiado=false; iva2Cambiado=false;iva3Cambiado=false;
			equi1Cambiado=false; equi2Cambiado=false;equi3Cambiado=false;
			MostrarBasesImponibles();

			txt = (TextView) findViewById(R.id.textDescuento);
			txt.setText(formateador.format(descuento+descProd));

			CheckBox ckRet = (CheckBox) findViewById(R.id.checkBoxRetencion);
			//actualizo el valor de la retencion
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
		if (total<0) 
			txt.setText("0");
		else 
			if(redondearTotales) txt.setText(new DecimalFormat("#").format(total));
			else txt.setText(formateador.format(total));

		//actualizo el monto a pagar
		float montoPago=0;
		try {
			montoPago = formateador.parse(((EditText)findViewById(R.id.editMontoPago)).getText().toString()).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Payments are worked against the same rounded total that is displayed.
		if(redondearTotales) total = Math.round(total);

		total = total - montoPagado;

		// Example: total 100, montoPagado 30 and montoPagosSinPagar 10 give 80 before the payment
		// being typed is added.
		float montoApagar = total + montoPagosSinPagar;
		if(total<0) total=0;
		// The payment being typed is capped at the remaining balance.
		if(montoPago>total) montoPago=total;


		SeekBar seekPago = (SeekBar)findViewById(R.id.seekPago);
		// When the remaining total is 0 the payment is also 0, so the ratio is NaN and the int
		// cast gives 0.
		int porc = (int) (100*montoPago/total);
		seekPago.setProgress(porc);

		montoApagar = montoApagar + montoPago;

		if(montoApagar<0) montoApagar=0;


		TextView textPagar =(TextView) findViewById(R.id.textMontoPorPagar); 
		textPagar.setText(formateador.format(montoApagar));

		TextView textPagado =(TextView) findViewById(R.id.textMontoPagado); 
		// The paid figure counts the typed payment but not the partial payments still marked
		// unpaid.
		textPagado.setText(formateador.format(montoPagado + montoPago - montoPagosSinPagar));

		//actualizo el monto a pagar
		EditText editPagar =(EditText) findViewById(R.id.editMontoPago); 
		editPagar.setText(formateador.format(montoPago));
	}

	/**
	 * Only checks that the database handle exists. Nothing is opened here.
	 */
	private boolean abrirBaseDatos() {
		return mDbHelper.getmDb()!=null;
	}
}
