package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.ExternalStorageState;
import com.welrorix.facturacion.utiles.Utiles;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Esta activity nos sirve para crear o editar una Factura, que contendrá
 * varios productos (cajones) y pagos parciales.
 */

public class AltaFacturas extends Activity {

private float IVA_TOT1;
private float IVA_TOT2;
private float IVA_TOT3;
private float Recargo_TOT1;
private float Recargo_TOT2;
private float Recargo_TOT3;
boolean TipoDeCalculo0;
Activity actividad;
private String archivoPreferencias;
private CheckBox cbRetencionEspecial;
private DecimalFormatter df;
private Dialog dialog;
private DecimalFormat formateador;
private float porcRet;

public DbAdapter mDbHelper;

private int IDFactura = 0;
private AdaptadorCajon productos = null;
private float subtotal = 0;
private float retencion = 0;
private float descuento = 0;
private float descProd = 0;
private float baseImp = 0;
private float montoPagado=0;
private float montoPagosSinPagar=0;
private CheckBox mcbPagada=null;
private ToggleButton pagadototal;
private int tipoDocumento;
private CheckBox mcbEnviada;

private String[] rutasmail;

boolean iva1Cambiado;
boolean iva2Cambiado;
boolean iva3Cambiado;
boolean equi1Cambiado;
boolean equi2Cambiado;
boolean equi3Cambiado;

private boolean redondearTotales;
private boolean OchoLineas;



private void agregarPagoParcial(){
	if ("".equals(((EditText)findViewById(R.id.editMontoPago)).getText().toString()))
		((EditText)findViewById(R.id.editMontoPago)).setText("0");
	float pago=0;
	try {pago=formateador.parse(((EditText)findViewById(R.id.editMontoPago)).getText().toString()).floatValue();}
	catch (ParseException e) {e.printStackTrace();}
	// A payment is added only when both the typed amount and the seek bar are above zero.
	if (pago>0 && ((SeekBar)findViewById(R.id.seekPago)).getProgress()>0){
		DatePicker pickEm = (DatePicker) findViewById(R.id.fechaEmisionPago);
		// DatePicker months are zero-based, hence +1. The date is day/month/year without padding.
		String fechaEm=pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();
		DatePicker pickVencim =(DatePicker) findViewById(R.id.fechaVencimientoPago);
		String fechaVenc=pickVencim.getDayOfMonth() + "/" + (pickVencim.getMonth() + 1) + "/" + pickVencim.getYear();
		boolean pagada=((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked();
		ListView listaPagos= (ListView)findViewById(R.id.listaPagosParciales);
		if (listaPagos.getAdapter()!=null){
			AdaptadorPagoParcial adapter=(AdaptadorPagoParcial)listaPagos.getAdapter();
			CajonPagoParcial[] cajones=((AdaptadorPagoParcial) adapter).getListaCajones();
			// The adapter's array is copied one element longer and a new adapter replaces the old
			// one.
			CajonPagoParcial[] aux=new CajonPagoParcial[cajones.length+1];
			System.arraycopy(cajones, 0, aux, 0, cajones.length);
			aux[aux.length-1]=new CajonPagoParcial(fechaEm, fechaVenc, null, pago,0,pagada,false);
			AdaptadorPagoParcial adapter1=new AdaptadorPagoParcial(this, aux);
			listaPagos.setAdapter(adapter1);
		}else{
			AdaptadorPagoParcial adapter=new AdaptadorPagoParcial(this, new CajonPagoParcial[]{new CajonPagoParcial(fechaEm, fechaVenc, null, pago,0,pagada,false)});
			listaPagos.setAdapter(adapter);
		}
		if (!pagada)
			montoPagosSinPagar+=pago;
		montoPagado+=pago;
		((EditText)findViewById(R.id.editMontoPago)).setText("0");
		((SeekBar)findViewById(R.id.seekPago)).setProgress(0);
		float total=getTotal();
		if (redondearTotales)
			total=Math.round(total);
		// The running total counts every added payment, paid or not, so unpaid ones are added
		// back. For example, a total of 100 with 30 paid and 20 unpaid gives montoPagado 50,
		// montoPagosSinPagar 20 and porPagar 70, while 30 is shown as paid.
		float porPagar=total-montoPagado+montoPagosSinPagar;
		((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(porPagar));
		((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado-montoPagosSinPagar));
		if (porPagar>0){
			pagadototal.setChecked(false);
			if (mcbPagada!=null)
				mcbPagada.setChecked(false);
		}else{
			pagadototal.setChecked(true);
			if (mcbPagada!=null)
				mcbPagada.setChecked(true);
		}
	}
}

public float getMontoPagosSinPagar() {
	return montoPagosSinPagar;
}

public void setMontoPagosSinPagar(float montoPagosSinPagar) {
	this.montoPagosSinPagar = montoPagosSinPagar;
}




/**
 * Actualiza los valores de la factura con los datos leidos en la factura actual más
 * los montos proporcionados por parametros si proviene de agregar un producto
 * @param monto importe del producto recién agregado, o 0 si solo se recalcula
 */

public void actualizarTotales(float monto){
	SharedPreferences preferencias=getSharedPreferences(archivoPreferencias,MODE_PRIVATE);
	SharedPreferences preferenciasreten=getSharedPreferences("PreferenciasFactura",MODE_PRIVATE);
	// retencion is accumulated inside LeerCajonesParaRecalcularTotales, so it must be zeroed
	// before that call. descProd and descuento are overwritten there instead.
	retencion=0;
	// A non-zero monto means a product was just added. Zero only recalculates.
	if (monto!=0){ //Si acabamos de agregar un nuevo producto entraremos en este IF
		TextView txt=(TextView)findViewById(R.id.textSubTot);
		subtotal+=monto;
		txt.setText(formateador.format(subtotal));
		CheckBox ckBx=(CheckBox) findViewById(R.id.checkBoxIva);
		int tipoFac=preferencias.getInt("formatoFactura", 1);
		// Invoice formats 1, 2, 5 and 6 tick IVA and apply the client's default taxes on each new
		// product.
		if (tipoFac==1 || tipoFac==2 || tipoFac==5 || tipoFac==6){
			ckBx.setChecked(true);
			ActivarImpuestosPorDefectoCliente();
		}
		TextView txt1 = (TextView)findViewById(R.id.editCantidad);
		txt1.setText("1");
	}
	// Totals must be rebuilt from the products before the change flags are reset and the bases are
	// shown.
	LeerCajonesParaRecalcularTotales();
	iva1Cambiado=false;
	iva2Cambiado=false;
	iva3Cambiado=false;
	equi1Cambiado=false;
	equi2Cambiado=false;
	equi3Cambiado=false;
	MostrarBasesImponibles();
	TextView txt2=(TextView)findViewById(R.id.textDescuento);
	txt2.setText(formateador.format(descuento+descProd));
	CheckBox ckBx2=(CheckBox) findViewById(R.id.checkBoxRetencion);
	if (ckBx2.isChecked()){
		TextView txt2r=(TextView)findViewById(R.id.textMontoRetencion);
		porcRet=preferenciasreten.getFloat("retencion", 0);
		if (retencion<0) retencion=0;
		txt2r.setText(formateador.format(retencion));
	}else{
		TextView txt2r=(TextView)findViewById(R.id.textMontoRetencion);
		txt2r.setText(formateador.format(0));
		retencion=0;
	}
	TextView txDescProd=(TextView)findViewById(R.id.textTotalDescProd);
	txDescProd.setText(formateador.format(descProd));
	TextView txt2desc=(TextView)findViewById(R.id.textTotalDescGral);
	txt2desc.setText(formateador.format(descuento));
	TextView txt3=(TextView)findViewById(R.id.textTotal);
	float total=getTotal();
	// Only the display is clamped at 0. The negative value is still used below to subtract
	// payments.
	if (total<0){
		txt3.setText("0");
	}else{
		if (redondearTotales)
			txt3.setText(new DecimalFormat("#").format(total));
		else
			txt3.setText(formateador.format(total));
	}
	if (redondearTotales)
		total=Math.round(total);
	total=total-montoPagado;
	float montoAPagar=total+montoPagosSinPagar;
	if (total<0){
		total=0;
	}
	String txMonto=((EditText)findViewById(R.id.editMontoPago)).getText().toString();
	if (txMonto.length()==0)
		txMonto="0";
	float pago=0;
	try {pago=formateador.parse(txMonto).floatValue();}
	catch (ParseException e) {e.printStackTrace();}
	// Keeps the pending payment within 0 and the unpaid total. The seek bar shows it as a
	// percentage, so 25 of 100 gives 25.
	if (pago>total) pago=total;
	if (pago<0) (pago)=0;
	int porcPago=(int) (100*pago/total);
	((SeekBar)findViewById(R.id.seekPago)).setProgress(porcPago);
	((EditText)findViewById(R.id.editMontoPago)).setText(formateador.format(pago));
	// Compares the displayed texts against the literal "0". The toggle is checked only when
	// nothing is pending and something is shown as paid.
	if (((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0") && !((TextView)findViewById(R.id.textMontoPagado)).getText().toString().equals("0"))
		pagadototal.setChecked(true);
	else
		pagadototal.setChecked(false);
}



/**
 * Recorre los productos para recalcular descuentos, retenciones, IVAs y recargos
 */
private void LeerCajonesParaRecalcularTotales() {
	float descuentofactot = 0;
	float descuentoprodtot = 0;
	InicializarImportesImpuestos();
	if(productos != null){
		CajonProducto[] cajones = productos.getListaCajones();
		for (int i = 0; i<cajones.length; i++){		
			float cantidadcajon = cajones[i].getCantidad();
			float preciocajon = (float)cajones[i].getPrecio();
			float porcdescuentoprodcajon = cajones[i].getDescuento();
			float descuentoprodUnitario = df.redondeo(preciocajon * porcdescuentoprodcajon/100);
			descuentoprodtot += cantidadcajon * descuentoprodUnitario;
			TextView edDesc=(TextView)findViewById(R.id.editDescuento);
			// An empty discount field is set to "0" so Float.valueOf does not throw
			// NumberFormatException.
			if (edDesc.getText().toString().length()==0)
				edDesc.setText("0");
			float descuentofacUnitario = 0;
			// In mode 0 the discount is rounded per unit and then multiplied by quantity. For
			// example, price 10, a 15% product discount and 10% on the invoice give 1.5 and 0.85
			// per unit, so 2.55 for 3 units. The other mode rounds once over the whole line.
			if (TipoDeCalculo0){
				descuentofacUnitario = df.redondeo(
				(preciocajon-descuentoprodUnitario)*(Float.valueOf(edDesc.getText().toString())/100));
			descuentofactot += cantidadcajon*descuentofacUnitario;
			}else{
				// In this mode descuentofacUnitario holds the whole line's discount, not a unit
				// amount, so the line formulas below subtract it after multiplying by quantity.
				descuentofacUnitario = df.redondeo((preciocajon-descuentoprodUnitario)*cantidadcajon*
						(Float.valueOf(edDesc.getText().toString())/100));
				descuentofactot += df.redondeo((preciocajon-descuentoprodUnitario)*cantidadcajon*
						(Float.valueOf(edDesc.getText().toString())/100));
			}			
			CheckBox cbRet=(CheckBox) findViewById(R.id.checkBoxRetencion);
			CheckBox cbRetencionEspecial=(CheckBox) findViewById(R.id.checkBoxRetencionEspecial);
			if (TipoDeCalculo0){
				// A line adds retention if it has IVA, an equivalence surcharge, or the retention
				// box is ticked. The special retention also takes the line's IVA into its base.
				if ((float)cajones[i].getIva()>0 || cajones[i].getPorcRecargoEquivalencia()>0 || cbRet.isChecked()) {
					if (cbRetencionEspecial.isChecked()){
						float ivaprod=cantidadcajon*df.redondeo(((preciocajon-descuentoprodUnitario-descuentofacUnitario)*((float)cajones[i].getIva()/100)));
						retencion +=df.redondeo(((preciocajon-descuentoprodUnitario-descuentofacUnitario+ivaprod)*(porcRet/100)))*cantidadcajon;
					}else{
						retencion += df.redondeo(((preciocajon-descuentoprodUnitario-descuentofacUnitario)*(porcRet/100)))*cantidadcajon;
					}
				}
			}else{
				if ((float)cajones[i].getIva()>0 || cajones[i].getPorcRecargoEquivalencia()>0 || cbRet.isChecked()) {
					if (cbRetencionEspecial.isChecked()){
						float ivaprod=df.redondeo((((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario)*((float)cajones[i].getIva()/100)));
						retencion +=df.redondeo((((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario+ivaprod)*(porcRet/100)));
					}else{
						retencion += df.redondeo((((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario)*(porcRet/100)));
					}
				}
			}
			CalcularImportesIvasYBasesImponibles(cantidadcajon, preciocajon, descuentoprodUnitario, descuentofacUnitario, (float)cajones[i].getIva(),cajones[i].getImporteIvaAlbaran());
			CalcularRecargosdeEquivalencia(cantidadcajon, preciocajon, descuentoprodUnitario, descuentofacUnitario, cajones[i].getPorcRecargoEquivalencia(), cajones[i].getImporteRecargoAlbaran());
		}
	}
	descProd = descuentoprodtot;
	descuento = descuentofactot;
}



public void actualizarTotalesPagos(){
	AdaptadorPagoParcial adap=(AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
	if (adap!=null && adap.getCount()>0){
		CajonPagoParcial[] listaCajones=adap.getListaCajones();
		float totalPagado=0;
		float total=getTotal();
		if (redondearTotales)
			total=Math.round(total);
		for (int i=0; i<listaCajones.length; i++){
			if (listaCajones[i].isPagada()){
				totalPagado+=listaCajones[i].getImporte();
			}
		}
		// When the pending payment is marked paid, the typed amount also counts, capped at what is
		// still owed and never below 0.
		if (((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked()){
			String txMonto=((EditText)findViewById(R.id.editMontoPago)).getText().toString();
			if (txMonto.length()==0)
				txMonto="0";
			float pago=0;
			try {pago=formateador.parse(txMonto).floatValue();}
			catch (ParseException e) {e.printStackTrace();}
			if (pago>total-totalPagado){ 
				pago=total-totalPagado;
			}
			if (pago<0){
				pago=0;
			}
			totalPagado+=pago;
		}
		((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total-totalPagado));
		((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(totalPagado));
		if (total-totalPagado>0){ 
			pagadototal.setChecked(false);
			if (mcbPagada!=null)
				mcbPagada.setChecked(false);
		}else{
			pagadototal.setChecked(true);
			if (mcbPagada!=null)
				mcbPagada.setChecked(true);
		}
	}else{
		Log.i("pagos", "lista pagos vacia");
		float total=getTotal();
		if (total<0) total=0;
		((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));
		((TextView)findViewById(R.id.textMontoPagado)).setText("0");
		pagadototal.setChecked(false);
		if (mcbPagada!=null)
			mcbPagada.setChecked(false);
	}
	
	

}



/**
 * Uses the amounts left by the last recalculation, so it is current only after
 * LeerCajonesParaRecalcularTotales has run.
 */
private float getTotal(){
	return baseImp
	+(Recargo_TOT1+Recargo_TOT2+Recargo_TOT3)
	-retencion
	+(IVA_TOT1+IVA_TOT2+IVA_TOT3);
	
}



/**
 * Muestra un diálogo para elegir si se envía la factura, algún pago parcial o todos los pdf
 */
private void enviarFactura(){

	
	 AlertDialog.Builder constructorDialogo=new AlertDialog.Builder(this);
	 constructorDialogo.setTitle(tipoDocumento==0?getString(R.string.txmsg13):getString(R.string.msg_enviar_orden));
	 // The cursors stay open so the click listener can read them later.
	 final Cursor curFac=mDbHelper.getmDb().rawQuery("SELECT f.id, f.Pdf, c.Nombre, c.IdCliente FROM Facturas f INNER JOIN Clientes c ON f.Cliente = c.IdCliente " +
	 		" WHERE f.id="+IDFactura+ " AND f.Idusuario=" +
	 				getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE).getInt("idUsuario", 0), null);
	 
	 // If the invoice is not found for the current user, the activity closes.
	 if (curFac.moveToFirst()){
		 final Cursor curPagos=mDbHelper.getmDb().rawQuery("SELECT monto, pdf, idPago FROM PagosParciales WHERE idFactura=" + curFac.getInt(0) + " ORDER BY idPago ASC", null);
		 // Row 0 sends all, row 1 sends the current document, and rows from 2 hold partial
		 // payments in idPago order. listaPdf[1] holds the path matching each label.
		 String[][] listaPdf=new String[2][curPagos.getCount()+2];
		 SharedPreferences preferencias=getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE);
		 ExternalStorageState esdir=new ExternalStorageState(getString(R.string.app_directoryname));
		 String nombreCliCompleto=curFac.getString(2);
		 // Math.min keeps names shorter than four characters whole.
		 String nombreCli=nombreCliCompleto.substring(0, Math.min(4, nombreCliCompleto.length()));
		 nombreCli=Utiles.removerAcentos(nombreCli.replace(' ', '_'));
		 String txFacActual=getString(tipoDocumento==0?R.string.txenviarfactura:R.string.txordenactual);
		 
		 String DirectorioUsuario=Utiles.getRutaArchivosRutaPrin(actividad, actividad.getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE).getInt("idUsuario", 0), "", mDbHelper).getAbsolutePath();
		  // The "send all" path is the user directory plus the client name prefix and client id.
		  listaPdf[1][0]= DirectorioUsuario + "/" + nombreCli + curFac.getInt(3);
		  listaPdf[0][0]=getString(R.string.txenviartodas);
		  listaPdf[0][1]=txFacActual;
		  listaPdf[1][1]=curFac.getString(1);
		  int i=2;
		  String divisa=Utiles.getDivisa(this);
		  if (curPagos.moveToFirst()){
			  do{
				  // Payments are numbered from 1 in the labels.
				  listaPdf[0][i]=txFacActual+(i-1)+": "+ divisa + " " + formateador.format(curPagos.getFloat(0));
				  listaPdf[1][i]=curPagos.getString(1);
				  i++;
			  }while (curPagos.moveToNext());
		  }
		  final String[] rutas=listaPdf[1];
		  rutasmail=rutas;
		  constructorDialogo.setItems(listaPdf[0], new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which==0){
					 enviarTodosPdf(rutas);
					 mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id="+curFac.getInt(0));
					 mcbEnviada.setChecked(true);
					 AdaptadorPagoParcial adap=(AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
					 if (adap!=null) adap.setTodosEnviados(true);
				}else{
					if (which==1){
						mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id="+curFac.getInt(0));
						mcbEnviada.setChecked(true);
					}else{
						// Dialog rows from 2 map to cursor position which-2. If that position is
						// missing, the payment is matched by its pdf path instead.
						int pos=which-2;
						if (curPagos.moveToPosition(pos))
							mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET Enviada=1 WHERE idPago = "+ curPagos.getInt(2));
						else
							mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET Enviada=1 WHERE pdf like ?", new Object[]{rutas[which]});
						AdaptadorPagoParcial adap=(AdaptadorPagoParcial) ((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
						if (adap!=null) {
							adap.getItem(pos).setEnviada(true);
							adap.notifyDataSetChanged();
						}
					}
					elegirFormatoEnvio(rutas[which]);
				}
			}
		});
		  constructorDialogo.create().show();
	 }else{
		 finish();
	 }
}

/**
 * Calcula el número de páginas del pdf según los productos y si se muestra el anexo
 */
private int getCantPaginas(){
	int cant=((ListView)findViewById(R.id.listaProductos)).getAdapter().getCount();
	int ARTICULOS_POR_PAGINA=16;
	OchoLineas=ConfiguracionFactura.OchoLineas(actividad);
	if (OchoLineas)
		ARTICULOS_POR_PAGINA=8;
	// The formula is 16 items per page, or 8 with OchoLineas, plus one. So 15 items give 1 page
	// and 16 give 2. The annex adds another page.
	int cantPag=(cant/ARTICULOS_POR_PAGINA)+1;
	if (ConfiguracionFactura.MostrarAnexo(this, archivoPreferencias))
		cantPag++;
	return cantPag;
}

}
