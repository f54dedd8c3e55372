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

public class RectificacionFactura extends Activity{
	
	private float baseImp = 0;
	private int IDFactura=0;
	public DbAdapter mDbHelper;
	private DecimalFormatter df;
	Activity actividad;
	private ToggleButton pagadototal;
	private CheckBox cbRetencionEspecial;
	private float IVA_TOT1,IVA_TOT2,IVA_TOT3,Recargo_TOT1,Recargo_TOT2,Recargo_TOT3;//TOTAL CALCULADO DE IVA Y RECARGO POR CADA TIPO
	boolean TipoDeCalculo0;
	private DecimalFormat formateador;
	private float porcRet;
	private CheckBox mcbEnviada;
	private CheckBox mcbPagada = null;
	boolean iva1Cambiado, iva2Cambiado, iva3Cambiado, equi1Cambiado, equi2Cambiado, equi3Cambiado;
	private String archivoPreferencias;
	private Dialog dialog;
	private AdaptadorCajon productos = null;
	private float subtotal = 0;
	private float retencion = 0;
	private float descuento = 0;
	private float descProd = 0;
	private int tipoDocumento;
	
	private boolean redondearTotales;
	
	private void agregarPagoParcial(){
		// An empty field becomes "0" so parsing succeeds. A parse failure leaves pago at 0, and
		// nothing is added.
		if("".equals(((EditText)findViewById(R.id.editMontoPago)).getText().toString())){
			((EditText)findViewById(R.id.editMontoPago)).setText("0");
		}
		float pago=0;
		try {
			pago = formateador.parse(((EditText)findViewById(R.id.editMontoPago)).getText().toString()).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// A payment is added only when both the amount and the slider are above zero.
		if(pago>0 && ((SeekBar)findViewById(R.id.seekPago)).getProgress()>0){
			DatePicker pickEm = (DatePicker) findViewById(R.id.fechaEmisionPago);
			// DatePicker months are zero-based. Dates are built as d/M/yyyy with no zero padding.
			String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" +pickEm.getYear() ;
			
			DatePicker pickVencim = (DatePicker) findViewById(R.id.fechaVencimientoPago);
			String fechaVenc = pickVencim.getDayOfMonth() + "/" + (pickVencim.getMonth() + 1) + "/" +pickVencim.getYear() ;
			
			boolean pagada = ((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked();

			ListView listaPagos = (ListView)findViewById(R.id.listaPagosParciales);
			if(listaPagos.getAdapter()!=null){
				AdaptadorPagoParcial adapter = (AdaptadorPagoParcial)listaPagos.getAdapter();
				CajonPagoParcial[] cajones = adapter.getListaCajones();
				// The array is grown by one and a new adapter is set, leaving the old adapter's
				// array untouched.
				CajonPagoParcial[] aux = new CajonPagoParcial[cajones.length+1];
				System.arraycopy(cajones, 0, aux, 0, cajones.length);
				aux[aux.length-1] = new CajonPagoParcial(fechaEm,fechaVenc,null,pago,0,pagada,false);
				AdaptadorPagoParcial adapter1= new AdaptadorPagoParcial(this, aux);
				listaPagos.setAdapter(adapter1);
			}else{
				AdaptadorPagoParcial adapter = new AdaptadorPagoParcial(this, new CajonPagoParcial[]{new CajonPagoParcial(fechaEm,fechaVenc,null,pago
						,0,pagada,false)});
				
				listaPagos.setAdapter(adapter);

			}
			// Unpaid installments are tracked on their own so they can be left out of the paid
			// amount.
			if(!pagada){
				montoPagosSinPagar += pago;
			}	
			
			
			montoPagado += pago;
			((EditText)findViewById(R.id.editMontoPago)).setText("0");
			((SeekBar)findViewById(R.id.seekPago)).setProgress(0);

			float total = getTotal();
			if(redondearTotales) total=Math.round(total);
			// montoPagado counts every installment, paid or not, so unpaid ones are added back.
			// Example: total 100, a paid 30 and an unpaid 20 give montoPagado 50 and
			// montoPagosSinPagar 20, so 70 is pending and 30 is shown as paid.
			float porPagar = total -montoPagado+montoPagosSinPagar;
			((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(porPagar));
			((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado-montoPagosSinPagar));
			if(porPagar>0){
				pagadototal.setChecked(false);
				if(mcbPagada != null){
					mcbPagada.setChecked(false);
				}
			}else{
				pagadototal.setChecked(true);
				if(mcbPagada != null){
					mcbPagada.setChecked(true);
				}
			}
		}
	}
	
	private float montoPagado = 0;
	private float montoPagosSinPagar = 0;
	public float getMontoPagosSinPagar() {
		return montoPagosSinPagar;
	}

	public void setMontoPagosSinPagar(float montoPagosSinPagar) {
		this.montoPagosSinPagar = montoPagosSinPagar;
	}

	public void actualizarTotales(float monto)
	{
		SharedPreferences PreferenciasConfApp = getSharedPreferences(archivoPreferencias, 0);
		SharedPreferences PreferenciasFactura = getSharedPreferences("PreferenciasFactura", 0);
		// Must be reset before LeerCajonesParaRecalcularTotales, which adds to retencion with +=.
		retencion=0;
		if (monto!=0){
			TextView txt=(TextView)findViewById(R.id.textSubTot);
			subtotal+=monto;
			txt.setText(formateador.format(subtotal));
			CheckBox ckBx=(CheckBox)findViewById(R.id.checkBoxIva);
			int tipoFac = PreferenciasConfApp.getInt("formatoFactura", 1);
			// Invoice formats 1, 2, 5 and 6 turn IVA on and apply the client's default taxes each
			// time a line is added.
			if(tipoFac==1 || tipoFac==2 || tipoFac==5 || tipoFac==6)
			{
				ckBx.setChecked(true);
				ActivarImpuestosPorDefectoCliente();
			}
			TextView txt1=(TextView)findViewById(R.id.editCantidad);
			txt1.setText("1");
		}
		
		// Taxes and discounts are recalculated before the flags are cleared and the bases are
		// shown, so the display uses fresh values.
		LeerCajonesParaRecalcularTotales();
		iva1Cambiado=false;
		iva2Cambiado=false;
		iva3Cambiado=false;
	    equi1Cambiado=false;
	    equi2Cambiado=false;
	    equi3Cambiado=false;
		MostrarBasesImponibles();
		
		TextView txt=(TextView)findViewById(R.id.textDescuento);
		txt.setText(formateador.format(descuento+descProd));
		
		CheckBox ckBx=(CheckBox)findViewById(R.id.checkBoxRetencion);
		
		if (ckBx.isChecked())
		{
			
			txt=(TextView)findViewById(R.id.textMontoRetencion);
			porcRet=PreferenciasFactura.getFloat("retencion", 0);
			txt.setText(formateador.format(retencion));
		}
		else
		{	txt=(TextView)findViewById(R.id.textMontoRetencion);
			txt.setText(formateador.format(0));
			retencion=0;
		}
		txt=(TextView)findViewById(R.id.textTotalDescProd);
		txt.setText(formateador.format(descProd));
		
		txt=(TextView)findViewById(R.id.textTotalDescGral);
		txt.setText(formateador.format(descuento));
		
		txt=(TextView)findViewById(R.id.textTotal);
		float total = getTotal();
		
		if(redondearTotales)
			txt.setText(new DecimalFormat("#").format(total));
		else
			txt.setText(formateador.format(total));
		
		// The rounded total is also used for the payment percentage below.
		if(redondearTotales) total = Math.round(total);
		
		total = total-montoPagado;
		
		String txMonto = ((EditText)findViewById(R.id.editMontoPago)).getText().toString();
		if(txMonto.length()==0)
			txMonto = "0";
		float pago=0;
		try {
			pago = formateador.parse(txMonto).floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The percentage is taken against the remaining amount. Example: total 200, already paid
		// 50, field 30 gives 30*100/150 = 20.
		int porcPago = (int)((pago*100)/total);
		((SeekBar)findViewById(R.id.seekPago)).setProgress(porcPago);
		((EditText)findViewById(R.id.editMontoPago)).setText(formateador.format(pago));

		// Only the formatted text is compared. The invoice counts as fully paid just when pending
		// reads exactly "0" and paid does not.
		if(((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString()
				.equals("0") && !((TextView)findViewById(R.id.textMontoPagado)).getText().toString().equals("0")){
			pagadototal.setChecked(true);
		}else{
			pagadototal.setChecked(false);
		}
	}
	
	//REALIZA EL RECALCULO DE LOS TOTALES DE IMPUESTOS Y SUMATORIA DE DESCUENTOS GENERALES Y POR PRODUCTOS CUANDO SE MODIFICA ALGUN ARTICULO
	private void LeerCajonesParaRecalcularTotales(){
		float descuentofactot = 0;
		float descuentoprodtot = 0;
		InicializarImportesImpuestos(); //POR CADA LECTURA DEL LISTVIEW INICIALIZA LOS IMPORTES A 0
		//LEO LA LISTA DE PRODUCTOS PARA RECALCULAR SUS VALORES
		if (productos!=null)
		{
			CajonProducto[] cajones = productos.getListaCajones();
			for (int i=0; i<cajones.length;i++)
			{
				float cantidadcajon =cajones[i].getCantidad();
				float preciocajon =(float) cajones[i].getPrecio();
				float porcdescuentoprodcajon=cajones[i].getDescuento();
				// The product discount is rounded per unit before it is multiplied by quantity,
				// and the general discount is then taken on the already discounted price.
				float descuentoprodUnitario = df.redondeo(preciocajon*porcdescuentoprodcajon/100);
				descuentoprodtot=descuentoprodtot+(cantidadcajon*descuentoprodUnitario);
				
				TextView edDesc= (TextView)findViewById(R.id.editDescuento);
				if(edDesc.getText().toString().length()==0) edDesc.setText("0");
				float descuentofacUnitario;
				// Mode 0 rounds each amount per unit and then multiplies by quantity. The other
				// mode rounds once on the line total, so the two modes can differ by rounding.
				if (TipoDeCalculo0==true)
				{
					descuentofacUnitario = df.redondeo((preciocajon-descuentoprodUnitario)*(Float.valueOf(edDesc.getText().toString())/(float)100));
					descuentofactot=descuentofactot+(cantidadcajon*descuentofacUnitario);
				}
				else{
					// In this mode descuentofacUnitario holds the discount for the whole line, not
					// for one unit, and lines 267 and 270 subtract it from the line total.
					descuentofacUnitario = df.redondeo((preciocajon-descuentoprodUnitario)*cantidadcajon*(Float.valueOf(edDesc.getText().toString())/(float)100));
					descuentofactot=descuentofactot+df.redondeo((preciocajon-descuentoprodUnitario)*cantidadcajon*(Float.valueOf(edDesc.getText().toString())/(float)100));
				}
				
				float ivaprod = 0;
				CheckBox cbRet=(CheckBox)findViewById(R.id.checkBoxRetencion);
				// This local copy hides the field of the same name.
				CheckBox cbRetencionEspecial=(CheckBox)findViewById(R.id.checkBoxRetencionEspecial);
				if (TipoDeCalculo0==true)
				{
					// The sum builds up whenever the line has IVA or recargo, even with the
					// retention box off. actualizarTotales then zeroes it at line 174 when the box
					// is unchecked.
					if((float)cajones[i].getIva()>0 || cajones[i].getPorcRecargoEquivalencia()>0 || cbRet.isChecked())
					{
						// With special retention the base for retention includes the line's IVA.
						if(cbRetencionEspecial.isChecked()){
							ivaprod = (float)(cantidadcajon*(df.redondeo((preciocajon-descuentoprodUnitario-descuentofacUnitario)*((float)cajones[i].getIva()/(float)100))));
							retencion+= df.redondeo((preciocajon-descuentoprodUnitario-descuentofacUnitario+ivaprod)*(porcRet/(float)100))*cantidadcajon;
						}else{
							retencion+= df.redondeo(((preciocajon-descuentoprodUnitario-descuentofacUnitario)*(porcRet/(float)100)))*cantidadcajon;
						}
						
					}
				}
				else
				{
					if((float)cajones[i].getIva()>0 || cajones[i].getPorcRecargoEquivalencia()>0 || cbRet.isChecked())
					{
						if(cbRetencionEspecial.isChecked()){
							ivaprod = (float)(df.redondeo(((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario)*((float)cajones[i].getIva()/(float)100)));
							retencion+= df.redondeo(((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario+ivaprod)*(porcRet/(float)100));
						}else{
							retencion+= df.redondeo(((preciocajon-descuentoprodUnitario)*cantidadcajon-descuentofacUnitario)*(porcRet/(float)100));
						}
					}
				}
					
				
				//CALCULO EL IMPORTE DE IVA POR CADA PRODUCTO
				
				CalcularImportesIvasYBasesImponibles(cantidadcajon, preciocajon, descuentoprodUnitario, descuentofacUnitario, (float)cajones[i].getIva(), cajones[i].getImporteIvaAlbaran());
				
				//RECALCULO LOS RECARGO DE EQUIVALENCIA EN CASO DE QUE LOS CAMPOS DE IMPUESTOS CAMBIEN.
				CalcularRecargosdeEquivalencia(cantidadcajon, preciocajon, descuentoprodUnitario, descuentofacUnitario, cajones[i].getPorcRecargoEquivalencia(), cajones[i].getImporteRecargoAlbaran());
			
			}
		}
		
	    //actualizo las variables de descuentos
		descProd = descuentoprodtot;
		descuento = descuentofactot;
	}
	
	public void actualizarTotalesPagos(){
		AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
		if(adap != null && adap.getCount()>0){
			CajonPagoParcial[] listaCajones = adap.getListaCajones();
			float totalPagado=0;
			float total = getTotal();
			if(redondearTotales) total=Math.round(total);
			for(int i=0;i<listaCajones.length;i++){
				
				// Only installments marked paid count toward the paid amount.
				if(listaCajones[i].isPagada())
					totalPagado += listaCajones[i].getImporte();
			}
			if(((ToggleButton)findViewById(R.id.togglePagadoParcial)).isChecked()){
				String txMonto = ((EditText)findViewById(R.id.editMontoPago)).getText().toString();
				if(txMonto.length()==0)
					txMonto = "0";
				float pago=0;
				try {
					pago = formateador.parse(txMonto).floatValue();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The amount typed but not yet added is counted as paid and clamped to the
				// remaining amount. Example: total 100, 80 paid, field 50 counts as 20.
				if(pago>(total-totalPagado)) pago = total-totalPagado;
				if(pago<0) pago = 0;
				
				totalPagado += pago;
			}

			((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total-totalPagado));
			((TextView)findViewById(R.id.textMontoPagado)).setText(formateador.format(totalPagado));
			
			if((total-totalPagado)>0){
				pagadototal.setChecked(false);
				if(mcbPagada != null){
					mcbPagada.setChecked(false);
				}
			}else{
				pagadototal.setChecked(true);
				if(mcbPagada != null){
					mcbPagada.setChecked(true);
				}
			}
		}else{
			Log.i("pagos","lista pagos vacia");
			
			float total = getTotal();
			// With no installments, a negative total is shown as 0 pending.
			if(total<0)
				total =0;
			((TextView)findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));
			((TextView)findViewById(R.id.textMontoPagado)).setText("0");
			pagadototal.setChecked(false);
			if(mcbPagada != null){
				mcbPagada.setChecked(false);
			}
		}
	}
	
	private float getTotal(){
		// Total is the taxable base plus the three recargos and three IVA amounts, minus
		// retention.
		return (baseImp+(Recargo_TOT1+Recargo_TOT2+Recargo_TOT3)-retencion+(IVA_TOT1+IVA_TOT2+IVA_TOT3));
	}
	
	private void enviarFactura(){
		AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
		constructorDialogo.setTitle( tipoDocumento==0?getString(R.string.txmsg13):getString(R.string.msg_enviar_orden));
		final Cursor curFac = mDbHelper.getmDb().rawQuery("SELECT f.id, f.Pdf, c.Nombre, c.IdCliente FROM Facturas f " +
				"INNER JOIN Clientes c ON f.Cliente = c.IdCliente  WHERE f.id="+
				IDFactura+" AND f.Idusuario="+this.getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0), null);
		if(curFac.moveToFirst()){
			final Cursor curPagos = mDbHelper.getmDb().rawQuery("SELECT monto, pdf, idPago FROM PagosParciales WHERE idFactura="+curFac.getInt(0)+" ORDER BY idPago ASC", null);
			// Row 0 holds the dialog labels and row 1 the file paths. Column 0 is "send all",
			// column 1 is the invoice, and columns from 2 on are the installments in idPago order.
			String[][] listaPdf = new String[2][curPagos.getCount()+2];
			this.getSharedPreferences("PreferenciasUsuarios", 0);
		    new ExternalStorageState(getString(R.string.app_directoryname));
		    String nombreCompleto = curFac.getString(2);
		    // The folder name is at most the first four characters of the client name, with spaces
		    // turned into underscores and accents removed, then the client id. Example: "Abc Def",
		    // id 7 gives "Abc_7".
		    String nombreCli = nombreCompleto.substring(0, Math.min(4, nombreCompleto.length()));
		    nombreCli = Utiles.removerAcentos(nombreCli.replace(' ', '_'));
		    String txFacActual = getString(tipoDocumento==0?R.string.txenviarfactura:R.string.txordenactual);
		    String DirectorioUsuario = Utiles.getRutaArchivosRutaPrin(actividad
					,actividad.getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0),"",mDbHelper).getAbsolutePath();
		    listaPdf[1][0] =  DirectorioUsuario+"/"+nombreCli+curFac.getInt(3);
		    listaPdf[0][0] = getString(R.string.txenviartodas);
		    listaPdf[0][1] = txFacActual;
		    listaPdf[1][1] = curFac.getString(1);
		    int i=2;
			final String divisa=Utiles.getDivisa(this);
		    if(curPagos.moveToFirst()){
		    	do{
		    		// Installments are numbered from 1, because column i holds installment i-1.
		    		listaPdf[0][i] = txFacActual+(i-1)+ ": " +divisa+" "+formateador.format(curPagos.getFloat(0));
					listaPdf[1][i] = curPagos.getString(1);
					i++;
		    	}while(curPagos.moveToNext());
		    }
			final String[] rutas = listaPdf[1];
			constructorDialogo.setItems(listaPdf[0],new DialogInterface.OnClickListener() {						
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// Only the invoice row is updated in the database here, while every
					// installment in the list is marked as sent.
					if(which==0){ // enviar todos
						enviarTodosPdf(rutas);
						mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id="+curFac.getInt(0));
						mcbEnviada.setChecked(true);
						AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
						if(adap != null){
							adap.setTodosEnviados(true);
						}
					}else{
						if(which==1){	 // enviar solo la factura actual
							mDbHelper.getmDb().execSQL("UPDATE Facturas SET Enviado=1 WHERE id="+curFac.getInt(0));
							mcbEnviada.setChecked(true);
						}else{
							// Columns from 2 on map to cursor row and adapter position which-2.
							// The cursor stays open so the listener can read the installment id.
							int pos = (which-2);
							if(curPagos.moveToPosition(pos)){
								mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET Enviada=1 WHERE idPago = "+(curPagos.getInt(2)+""));
							}else{
								// If the cursor has no such row, the installment is matched by its
								// pdf path instead.
								mDbHelper.getmDb().execSQL("UPDATE PagosParciales SET Enviada=1 WHERE pdf like ?", new Object[]{rutas[which]});
							}
							AdaptadorPagoParcial adap = (AdaptadorPagoParcial)((ListView)findViewById(R.id.listaPagosParciales)).getAdapter();
							if(adap != null){
								adap.getItem(pos).setEnviada(true);
								adap.notifyDataSetChanged();
							}
						}
						
						// Any single document goes through the format chooser, but "send all" does
						// not.
						elegirFormatoEnvio(rutas[which]);
					}
				}
			});
			AlertDialog opciones = constructorDialogo.create();
			opciones.show();
		}else{
			// If no invoice matches this id for the current user, the screen closes.
			finish();
		}
	}
	
	private boolean OchoLineas;
	
	private int getCantPaginas(){
		int cant = ((ListView)findViewById(R.id.listaProductos)).getAdapter().getCount();
		int ARTICULOS_POR_PAGINA = 16;
		// getCantPaginas also refreshes the OchoLineas field as a side effect.
		OchoLineas = ConfiguracionFactura.OchoLineas(actividad);
		if(OchoLineas)
			ARTICULOS_POR_PAGINA = 8;
		// Integer division plus one. Example: 20 items at 16 per page give 2 pages, and 3 in
		// eight-line mode. The annex adds one more.
		int cantPag = (cant/ARTICULOS_POR_PAGINA)+1;
		if(ConfiguracionFactura.MostrarAnexo(this, archivoPreferencias))
			cantPag ++;
		return cantPag;
	}
}
