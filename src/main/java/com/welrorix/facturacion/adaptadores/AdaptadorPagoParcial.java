package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.CajonPagoParcial;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Rows of partial payments for an invoice. The Activity passed in must implement DocumentoConPagos
 * (AltaFacturas, RectificacionFactura), because the constructor casts it.
 */
public class AdaptadorPagoParcial extends ArrayAdapter<CajonPagoParcial>{
	
	private CajonPagoParcial[] listaCajones = new CajonPagoParcial[1];
	private DocumentoConPagos contexto;
	
	public AdaptadorPagoParcial(Activity context,CajonPagoParcial[] listaCajones){
		super(context,R.layout.cajonproducto,listaCajones);
		this.listaCajones = listaCajones;
		contexto = (DocumentoConPagos) context;
	}
	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		DecimalFormat formateador = new DecimalFormat("0.00");
		LayoutInflater inflater = contexto.getLayoutInflater();
		final View item = inflater.inflate(R.layout.cajonpagoparcial, null);
		final CajonPagoParcial cajon = getItem(pos);
		/*obtenemos la información de la divisa del usuario para mostrar todos los importes
		 * según la información que el usuario entró en "Aspecto" en la configuración de la app
		 */
		SharedPreferences preferencias = contexto.getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE);
		// "EUR" is shown when the user has not chosen a currency.
		String divisa = preferencias.getString("divisa", "EUR");
		//seteamos la divisa tomada de las preferencias
		((TextView)item.findViewById(R.id.textDivisa)).setText(divisa+" ");
		//seteamos el importe del cajon en uno de los editText
		((TextView)item.findViewById(R.id.importeParcial)).setText(formateador.format(cajon.getImporte()));
		
		//seteamos la fecha de emisión de acuerdo al formato que pide el usuario en las preferencias
		String fechaem = cajon.getFechaEmision();
		String fechaven = cajon.getFechaVencimiento();
		// Stored dates are DD/MM/AAAA. The day and month are swapped only for the MM/DD
		// preference, in either spelling. Parsing to int drops leading zeros, so "05/03/2021"
		// shows as "3/5/2021".
		String FormatoFecha = preferencias.getString("formatofecha", "DD/MM/AAAA");
		if("MM/DD/AAAA".equals(FormatoFecha) || "MM/DD/YYYY".equals(FormatoFecha)){
			//acomodamos el formato primero pasando a MM/DD/AAAA de acuerdo a nuestro formato por defecto DD/MM/AAAA
			int ifec = fechaem.indexOf("/");
			int dia =  Integer.valueOf(fechaem.substring(0, ifec));
			int jfec = fechaem.indexOf("/",ifec+1);
			int mes = Integer.valueOf(fechaem.substring(ifec+1, jfec));
			int anio =  Integer.valueOf(fechaem.substring(jfec+1));
			//armamos la fecha con formato MM/DD/AAAA
			fechaem = mes+"/"+dia+"/"+anio;
		}
		//acomodamos el formato primero pasando a MM/DD/AAAA de acuerdo a nuestro formato por defecto DD/MM/AAAA
		FormatoFecha = preferencias.getString("formatofecha", "DD/MM/AAAA");
		if("MM/DD/AAAA".equals(FormatoFecha) || "MM/DD/YYYY".equals(FormatoFecha)){
			int ifec = fechaven.indexOf("/");
			int dia =  Integer.valueOf(fechaven.substring(0, ifec));
			int jfec = fechaven.indexOf("/",ifec+1);
			int mes = Integer.valueOf(fechaven.substring(ifec+1, jfec));
			int anio =  Integer.valueOf(fechaven.substring(jfec+1));
			//armamos la fecha con formato MM/DD/AAAA
			fechaven = mes+"/"+dia+"/"+anio;
		}
		//mostramos la fecha ajustada de acuerdo a formato elegido por el usuario
		((TextView)item.findViewById(R.id.fechaEm)).setText(fechaem);
		((TextView)item.findViewById(R.id.fechaVen)).setText(fechaven);
		
		//verificamos si el cajon tiene pdf asociado, si no, quitamos el icono de pdf
		ImageView imgPdf = (ImageView) item.findViewById(R.id.imageItemSpinner);
		// A payment with no PDF path gets no icon, so the listener below never sees a null path.
		if(cajon.getUriPdf() == null){
			imgPdf.setVisibility(View.GONE);
		}else{
			imgPdf.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					File file = new File(cajon.getUriPdf());
					if(file.exists()){
						//uri del pdf a través del FileProvider para abrirlo con un visor externo
						Uri path = FileProvider.getUriForFile(getContext(),"com.welrorix.facturacion.provider",file);
						Intent imprimir = new Intent(Intent.ACTION_VIEW);
						imprimir = new Intent(Intent.ACTION_VIEW);
						imprimir.setDataAndType(path, "application/pdf");
						imprimir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						imprimir.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						try{
							contexto.startActivity(imprimir);
						}catch(ActivityNotFoundException e){
							Toast.makeText(getContext(), contexto.getString(R.string.txerrmsg2), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getContext(), contexto.getString(R.string.txerrmsg3), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		//check de pagada
		CheckBox cbPagada = (CheckBox) item.findViewById(R.id.cb_pagada);
		// The box is checked before the listener is attached, so the stored state does not fire
		// the listener or change the totals again.
		if(cajon.isPagada()){
			cbPagada.setChecked(true);
		}
		cbPagada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				//si se pasa a pagado, se debe restar la cantidad del total de los cajones que no se pagaron entonces
				if(isChecked){
					// Checking a payment removes its amount from the unpaid total before the
					// totals are redrawn. Unchecking adds it back, so the two branches must stay
					// symmetric.
					float aux = contexto.getMontoPagosSinPagar();
					aux = (float) (aux - cajon.getImporte());
					contexto.setMontoPagosSinPagar(aux);
					contexto.actualizarTotales(0.0F);
					cajon.setPagada(true);
					contexto.actualizarTotalesPagos();
					//actualizar tbm en la bd
					if(cajon.getIdPago()!=0){
						contexto.getDbHelper().getmDb().execSQL("UPDATE PagosParciales SET pagada=1 WHERE idPago=" + cajon.getIdPago());
						//analizarmos en que situación queda la factura, si todos los cajones están pagos, se marca pagada
						contexto.actualizarFacturaPagada();
					}
				}else{
					float aux = contexto.getMontoPagosSinPagar();
					aux = (float) (aux + cajon.getImporte());
					contexto.setMontoPagosSinPagar(aux);
					contexto.actualizarTotales(0.0F);
					cajon.setPagada(false);
					contexto.actualizarTotalesPagos();
					//actualizar tbm en la bd
					if(cajon.getIdPago()!=0){
						contexto.getDbHelper().getmDb().execSQL("UPDATE PagosParciales SET pagada=0 WHERE idPago=" + cajon.getIdPago());
						//como la factura queda NO pagada, debemos pasarla, no importan si el resto está pagado o no
						//si había alguno sin pagar posiblemente ya esté NO pagada, pero si todos estaban pagos, debemos pasarla
						//a no pagada
						contexto.actualizarFacturaPagada();
					}
				}
			}
		});
		
		//check de enviada
		CheckBox cbEnviada = (CheckBox) item.findViewById(R.id.cb_enviada);
		if(cajon.isEnviada()){
			cbEnviada.setChecked(true);
		}
		cbEnviada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				//se marca o desmarca el cajón como enviado
				if(isChecked){
					cajon.setEnviada(true);
					//actualizar tbm en la bd
					if(cajon.getIdPago()!=0){
						contexto.getDbHelper().getmDb().execSQL("UPDATE PagosParciales SET enviada=1 WHERE idPago=" + cajon.getIdPago());
					}
				}else{
					cajon.setEnviada(false);
					//actualizar tbm en la bd
					if(cajon.getIdPago()!=0){
						contexto.getDbHelper().getmDb().execSQL("UPDATE PagosParciales SET enviada=0 WHERE idPago=" + cajon.getIdPago());
					}
				}
				// Runs for both checking and unchecking, so the invoice's sent state follows every
				// change.
				contexto.setEnviadaTotal();
			}
		});
		
		return item;
	}
	
	/**
	 * Método para setear el atributo enviada del arreglo listaCajones y actualizar en la BD también este atributo
	 * @param seteado
	 */
	public void setTodosEnviados(boolean seteado){
		// Marks every payment and writes only the stored ones (idPago other than 0).
		// notifyDataSetChanged then rebuilds the rows, and their checkboxes are set before their
		// listeners are attached, so they do not fire.
		for(int i=0;i<listaCajones.length;i++){
			listaCajones[i].setEnviada(seteado);
			if(listaCajones[i].getIdPago()!=0){
				contexto.getDbHelper().getmDb().execSQL("UPDATE PagosParciales SET enviada="+(seteado?1:0)+" WHERE idPago=" + listaCajones[i].getIdPago());
			}
		}
		notifyDataSetChanged();
	}

	public void setListaCajones(CajonPagoParcial[] items){
		listaCajones = items;
	}

	@Override
	public int getCount() {
		return listaCajones.length;
	}

	@Override
	public CajonPagoParcial getItem(int position) {
		return listaCajones[position];
	}
	
	public CajonPagoParcial[] getListaCajones(){
		return listaCajones;
	}
}
