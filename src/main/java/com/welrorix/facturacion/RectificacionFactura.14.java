package com.welrorix.facturacion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import java.text.DecimalFormat;

public class RectificacionFactura extends Activity {

	private float baseImp = 0; 
	private float IVA_TOT1 = 0, IVA_TOT2 = 0, IVA_TOT3 = 0, Recargo_TOT1 = 0, Recargo_TOT2 = 0, Recargo_TOT3 = 0,
	BI_TOT1 = 0, BI_TOT2 = 0, BI_TOT3 = 0, BI_TOT0_SINIVA = 0;
	private float porc_IVA_TOT1 = 0, porc_IVA_TOT2 = 0, porc_IVA_TOT3 = 0, porc_EQUI_TOT1 = 0, porc_EQUI_TOT2 = 0, porc_EQUI_TOT3 = 0;
	private DecimalFormat formateador;
	private DecimalFormatter df;	
	
	private int IDFactura = 0;
	public DbAdapter mDbHelper;	
	
	boolean iva1Cambiado;
	boolean iva2Cambiado;
	boolean iva3Cambiado;
	boolean equi1Cambiado;
	boolean equi2Cambiado;
	boolean equi3Cambiado;
	
	boolean TipoDeCalculo0;
	
	Activity actividad;
	

/**
 * Adds one invoice line to the tax and base totals for its tax rate. Nothing here resets the
 * totals, so they must start at zero for each invoice.
 */
private void CalcularImportesIvasYBasesImponibles(float cantidad, float precio,float descuentoPorProducto, float descuentoFacturaPorProd, float porcIva, float importeIvaAlbaran) {
		
		SharedPreferences prefFactura = getSharedPreferences("PreferenciasFactura", 0);		
		
		float porcentajeiva1 = Float.parseFloat(String.valueOf(prefFactura.getFloat("iva",0.0f)));	
		float porcentajeiva2 = Float.parseFloat(String.valueOf(prefFactura.getFloat("iva2",0.0f)));
		float porcentajeiva3 = Float.parseFloat(String.valueOf(prefFactura.getFloat("iva3",0.0f)));
		
		// Un tipo que no coincide con ninguno de los configurados ocupa el primer hueco aún no cambiado
		if(porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva1Cambiado == false){
			iva1Cambiado=true;
			if(porcIva!=-1 && porcIva!=0){
				porcentajeiva1 = porcIva;
			}
		}
		else if(iva1Cambiado && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva2Cambiado == false){
			iva2Cambiado=true;
			if(porcIva!=-1 && porcIva!=0){
				porcentajeiva2 = porcIva;
			}
		}
		else if(iva1Cambiado && iva2Cambiado && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 && iva3Cambiado == false){
			iva3Cambiado=true;
			if(porcIva!=-1 && porcIva!=0){
				porcentajeiva3 = porcIva;
			}
		}
		
		// In this mode the invoice discount is taken off each unit and each unit is rounded before
		// multiplying. Price 10, discounts 1 and 0.5, quantity 3 and 21% give round(8.5 * 0.21) *
		// 3 tax and round(8.5) * 3 base.
		if(TipoDeCalculo0)
		{
			
			// Slots are checked before the no-tax branch. If a configured slot rate is 0, a 0%
			// line lands in that slot and not in BI_TOT0_SINIVA.
			if(porcentajeiva1==porcIva)
			{							
				// A positive amount from the delivery note replaces the computed tax. A zero or
				// negative amount falls back to computing it. The base is computed either way.
				if(importeIvaAlbaran > 0) IVA_TOT1 = IVA_TOT1 + importeIvaAlbaran;
				else IVA_TOT1 = IVA_TOT1 + df.redondeo(((precio - descuentoPorProducto - descuentoFacturaPorProd)) * porcIva / 100) * cantidad;
				
				porc_IVA_TOT1 = porcIva;
				BI_TOT1 = BI_TOT1 + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);				
			}
			else if(porcentajeiva2==porcIva)
			{								
				if(importeIvaAlbaran > 0) IVA_TOT2 = IVA_TOT2 + importeIvaAlbaran;
				else IVA_TOT2 = IVA_TOT2 + df.redondeo(((precio - descuentoPorProducto - descuentoFacturaPorProd)) * porcIva / 100) * cantidad;
				
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 = BI_TOT2 + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);			
			}
			else if(porcentajeiva3==porcIva)
			{								
				if(importeIvaAlbaran > 0) IVA_TOT3 = IVA_TOT3 + importeIvaAlbaran;
				else IVA_TOT3 = IVA_TOT3 + df.redondeo(((precio - descuentoPorProducto - descuentoFacturaPorProd)) * porcIva / 100) * cantidad;
				
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 = BI_TOT3 + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);			
			}else if(porcIva == 0 || porcIva == -1)
			{				
				BI_TOT0_SINIVA = BI_TOT0_SINIVA + (df.redondeo(precio - descuentoPorProducto - descuentoFacturaPorProd) * cantidad);			
			}
		}
		else
		{ 		
			
			// In this mode the invoice discount is taken once per line and the line is rounded
			// once. The same numbers give round(((10 - 1) * 3 - 0.5) * 0.21) = round(5.565) tax
			// and round(26.5) base.
			if(porcentajeiva1==porcIva)
			{							
				if(importeIvaAlbaran > 0) IVA_TOT1 = IVA_TOT1 + importeIvaAlbaran;
				else IVA_TOT1 = IVA_TOT1 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * (porcIva / 100)));
				
				porc_IVA_TOT1 = porcIva;
				BI_TOT1 = BI_TOT1 + df.redondeo((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));
			}
			else if(porcentajeiva2==porcIva)
			{				
				if(importeIvaAlbaran > 0) IVA_TOT2 = IVA_TOT2 + importeIvaAlbaran;
				else IVA_TOT2 = IVA_TOT2 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcIva / 100));
				
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 = BI_TOT2 + df.redondeo((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));
			}
			else if(porcentajeiva3==porcIva)
			{				
				if(importeIvaAlbaran > 0) IVA_TOT3 = IVA_TOT3 + importeIvaAlbaran;
				else IVA_TOT3 = IVA_TOT3 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcIva / 100));	
				
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 = BI_TOT3 + df.redondeo((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));
			}
			else if(porcIva == 0 || porcIva == -1)
			{
				BI_TOT0_SINIVA = BI_TOT0_SINIVA + (df.redondeo(((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd));			
			}			
		}
		// The total base includes the untaxed base. Equivalence surcharges never feed into it.
		baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;				
	}




/**
 * This is the surcharge counterpart of the tax method, with the same slot rules and the same two
 * calculation modes. A rate matching no slot adds nothing, and there is no separate bucket for
 * rate 0 or -1.
 */
private void CalcularRecargosdeEquivalencia(float cantidad, float precio,float descuentoPorProducto, float descuentoFacturaPorProd, float porcEquiv, float importeRecargoAlbaran) {
	
	SharedPreferences prefFactura = getSharedPreferences("PreferenciasFactura", 0);	
	
	float porcentajeEqui1 = Float.parseFloat(String.valueOf(prefFactura.getFloat("equivalencia",0.0f)));	
	float porcentajeEqui2 = Float.parseFloat(String.valueOf(prefFactura.getFloat("equivalencia2",0.0f)));
	float porcentajeEqui3 = Float.parseFloat(String.valueOf(prefFactura.getFloat("equivalencia3",0.0f)));
	
	if(porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi1Cambiado==false){
		equi1Cambiado=true;
		if(porcEquiv!=-1 && porcEquiv!=0){
			porcentajeEqui1 = porcEquiv;
		}
	}
	else if(equi1Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi2Cambiado==false){
		equi2Cambiado=true;
		if(porcEquiv!=-1 && porcEquiv!=0){
			porcentajeEqui2 = porcEquiv;
		}
	}
	else if(equi1Cambiado && equi2Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 && equi3Cambiado==false){
		equi3Cambiado=true;
		if(porcEquiv!=-1 && porcEquiv!=0){
			porcentajeEqui3 = porcEquiv;
		}
	}
	
	if(TipoDeCalculo0)
	{
		if(porcentajeEqui1==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT1 = Recargo_TOT1 + importeRecargoAlbaran;
			else Recargo_TOT1 = Recargo_TOT1 + (df.redondeo((precio - descuentoPorProducto - descuentoFacturaPorProd) * porcEquiv / 100) * cantidad);
			porc_EQUI_TOT1=porcEquiv;
		}
		else if(porcentajeEqui2==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT2 = Recargo_TOT2 + importeRecargoAlbaran;
			else	Recargo_TOT2 = Recargo_TOT2 + (df.redondeo((precio - descuentoPorProducto - descuentoFacturaPorProd) * porcEquiv / 100) * cantidad);
			porc_EQUI_TOT2=porcEquiv;
		}
		else if(porcentajeEqui3==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT3 = Recargo_TOT3 + importeRecargoAlbaran;
			else Recargo_TOT3 = Recargo_TOT3 + (df.redondeo((precio - descuentoPorProducto - descuentoFacturaPorProd) * porcEquiv / 100) * cantidad);
			porc_EQUI_TOT3=porcEquiv;
		}
	}
	else
	{
		if(porcentajeEqui1==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT1 = Recargo_TOT1 + importeRecargoAlbaran;
			else Recargo_TOT1 = Recargo_TOT1 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcEquiv / 100));
			porc_EQUI_TOT1=porcEquiv;
		}
		else if(porcentajeEqui2==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT2 = Recargo_TOT2 + importeRecargoAlbaran;
			else Recargo_TOT2 = Recargo_TOT2 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcEquiv / 100));
			porc_EQUI_TOT2=porcEquiv;
		}
		else if(porcentajeEqui3==porcEquiv)
		{
			if(importeRecargoAlbaran > 0) Recargo_TOT3 = Recargo_TOT3 + importeRecargoAlbaran;
			else Recargo_TOT3 = Recargo_TOT3 + df.redondeo(((((precio - descuentoPorProducto) * cantidad) - descuentoFacturaPorProd) * porcEquiv / 100));
			porc_EQUI_TOT3=porcEquiv;
		}
	}
	
}

/**
 * Rebuilds each base from its tax amount and rate, so 21 of tax at 21% gives 21 / 0.21 = 100. A
 * zero tax amount gives base 0 without dividing. BI_TOT0_SINIVA is kept as accumulated.
 */
private void CalcularBasesImponiblesReales(float iva_tot1,float iva_tot2, float iva_tot3, float porc_iva_tot1,float porc_iva_tot2,float porc_iva_tot3)
{
	
	if(iva_tot1 > 0 || iva_tot1<0){
		BI_TOT1 = iva_tot1 / (porc_iva_tot1 / 100);	
	}
	else{
		BI_TOT1 = 0;
	}
	
	if(iva_tot2 > 0 || iva_tot2<0){
		BI_TOT2 = iva_tot2 / (porc_iva_tot2 / 100);		
	}
	else{
		BI_TOT2 = 0;
	}
	
	if(iva_tot3 > 0 || iva_tot3<0){
		BI_TOT3 = iva_tot3 / (porc_iva_tot3 / 100);		
	}
	else{
		BI_TOT3 = 0;
	}
	
	baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;
}

/**
 * Posted to the UI thread so the method can be called from a worker thread.
 */
private void MostrarBasesImponibles()
	{
		
		runOnUiThread(new Runnable() {
	        public void run() {
	        	
	        	TextView txt = (TextView)findViewById(R.id.textPorcentajeIva);
	    		txt.setText(ConfiguracionFactura.getImpuesto(actividad,String.valueOf(formateador.format(porc_IVA_TOT1))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeIva2);
	    		txt.setText(ConfiguracionFactura.getImpuesto(actividad,String.valueOf(formateador.format(porc_IVA_TOT2))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeIva3);
	    		txt.setText(ConfiguracionFactura.getImpuesto(actividad,String.valueOf(formateador.format(porc_IVA_TOT3))));
	    		
	    		
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeEquiv1);
	    		txt.setText(ConfiguracionFactura.getRecargo(actividad,String.valueOf(formateador.format(porc_EQUI_TOT1))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeEquiv2);
	    		txt.setText(ConfiguracionFactura.getRecargo(actividad,String.valueOf(formateador.format(porc_EQUI_TOT2))));
	    		
	    		txt = (TextView)findViewById(R.id.textPorcentajeEquiv3);
	    		txt.setText(ConfiguracionFactura.getRecargo(actividad,String.valueOf(formateador.format(porc_EQUI_TOT3))));
	    		
	    		
	    		
	    		TextView bases = (TextView)findViewById(R.id.textBaseImpSinImp);		
	    		bases.setText(formateador.format(BI_TOT0_SINIVA));
	    		bases = (TextView)findViewById(R.id.textBaseImp);
	    		bases.setText(formateador.format(BI_TOT1));
	    		bases = (TextView)findViewById(R.id.textBaseImp2);
	    		bases.setText(formateador.format(BI_TOT2));
	    		bases = (TextView)findViewById(R.id.textBaseImp3);
	    		bases.setText(formateador.format(BI_TOT3));
	    		
	    		TextView ivas = (TextView)findViewById(R.id.textIva1);
	    		ivas.setText(formateador.format(IVA_TOT1));
	    		ivas = (TextView)findViewById(R.id.textIva2);
	    		ivas.setText(formateador.format(IVA_TOT2));
	    		ivas = (TextView)findViewById(R.id.textIva3);
	    		ivas.setText(formateador.format(IVA_TOT3));
	    		
	    		
	    		TextView equivs = (TextView)findViewById(R.id.textMontoRecargo);
	    		equivs.setText(formateador.format(Recargo_TOT1));
	    		equivs = (TextView)findViewById(R.id.textMontoRecargo2);
	    		equivs.setText(formateador.format(Recargo_TOT2));
	    		equivs = (TextView)findViewById(R.id.textMontoRecargo3);
	    		equivs.setText(formateador.format(Recargo_TOT3));
	    		
	    		
	    		// A row is hidden only when its base is exactly 0.
	    		if(BI_TOT0_SINIVA==0){
	    			findViewById(R.id.layBaseImponibleSinImp).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponibleSinImp).setVisibility(LinearLayout.VISIBLE);
    				TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImpSinImp);
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + ": ");
	    		}
	    		
	    		
	    		// The tax row, surcharge row and separator of a slot follow the visibility of that
	    		// slot's base. A slot with tax but a zero base is hidden entirely.
	    		if(BI_TOT1==0){
	    			findViewById(R.id.layBaseImponible).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layIva).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layEquivalencia).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.linea1).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponible).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layIva).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layEquivalencia).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.linea1).setVisibility(LinearLayout.VISIBLE);
	    			
	    			TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImp);
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + ": ");
	    		}
	    		if(BI_TOT2==0){
	    			findViewById(R.id.layBaseImponible2).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layIva2).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layEquivalencia2).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.linea2).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponible2).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layIva2).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layEquivalencia2).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.linea2).setVisibility(LinearLayout.VISIBLE);
	    			
	    			TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImp2);
    				// The second and third titles get a " 2" or " 3" suffix. The first title has
    				// none.
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + " 2: ");
	    		}
	    		if(BI_TOT3==0){
	    			findViewById(R.id.layBaseImponible3).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layIva3).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.layEquivalencia3).setVisibility(LinearLayout.GONE);
	    			findViewById(R.id.linea3).setVisibility(LinearLayout.GONE);
	    		}else{
	    			findViewById(R.id.layBaseImponible3).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layIva3).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.layEquivalencia3).setVisibility(LinearLayout.VISIBLE);
	    			findViewById(R.id.linea3).setVisibility(LinearLayout.VISIBLE);
	    			
	    			TextView texto;
    				texto=(TextView) findViewById(R.id.textTitBaseImp3);
    				texto.setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) + " 3: ");
	    		}
	        }});					
		
	}

/**
* Si la factura está pagada, Pagada = 1; si no, Pagada = 0
*/
public void actualizarFacturaPagada(){
	
	// Only the exact text "0" in the amount-due field marks the invoice as paid. Any other text,
	// such as a formatted zero with decimals, sets Pagada to 0.
	if(((TextView) findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0"))
		mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada=1 WHERE id= "+IDFactura+" AND Idusuario="+getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
	else
		mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada=0 WHERE id = "+IDFactura+" AND Idusuario="+getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
	
	
}

}
