package com.welrorix.facturacion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import java.text.DecimalFormat;

/**
 * Screen that accumulates the bases, IVA, equivalence surcharge and IRPF withholding of an invoice
 * in three rate slots plus one without tax, and shows them.
 */
public class AltaFacturas extends Activity {

	private int IDFactura = 0;
	private float retencion = 0F; //Importe de retención IRPF
	
	/**
	 * Used to mark the invoice as paid or unpaid in the Facturas table.
	 */
	public DbAdapter mDbHelper;
	
	private float baseImp = 0F; //Base imponible total
	private DecimalFormatter df; //Redondeo de importes
	 
	//Facilita el manejo de los dígitos decimales
	private DecimalFormat formateador;
	 
	//bi > Base imponible / iva > IVA / ri > Recargo Impuesto / porc > Porcentaje
	private float BI_TOT1, IVA_TOT1, Recargo_TOT1, porc_IVA_TOT1;
	private float BI_TOT2, IVA_TOT2, Recargo_TOT2, porc_IVA_TOT2;
	private float BI_TOT3, IVA_TOT3, Recargo_TOT3, porc_IVA_TOT3;
	private float porc_EQUI_TOT1;
	private float porc_EQUI_TOT2;
	private float porc_EQUI_TOT3;
		
	private float BI_TOT0_SINIVA;
	/**
	 * True: round the amount per unit and multiply by the quantity. False: round the whole line.
	 */
	boolean TipoDeCalculo0;
	Activity actividad;
	//Indican si cada tramo de IVA / recargo ya se ha asignado a un porcentaje que no está en las preferencias
	boolean iva1Cambiado, iva2Cambiado, iva3Cambiado;
	boolean equi1Cambiado, equi2Cambiado, equi3Cambiado;


	
	/**
	 * Inicializa las variables de importes,%iva y base imponible para iva de las 3 tarifas y la que no tiene impuesto.
	 * Además de la retención de IRPF
	 */
	private void InicializarImportesImpuestos()
	{		
		IVA_TOT1 = 0;
		IVA_TOT2 = 0;
		IVA_TOT3 = 0;
		
		Recargo_TOT1 = 0;
		Recargo_TOT2 = 0;
		Recargo_TOT3 = 0;
		
		retencion = 0F;
		
		BI_TOT1 = 0;
		BI_TOT2 = 0;
		BI_TOT3 = 0;
		BI_TOT0_SINIVA = 0;
		
		porc_IVA_TOT1 = 0;
		porc_IVA_TOT2 = 0;
		porc_IVA_TOT3 = 0;
		
		porc_EQUI_TOT1 = 0;
		porc_EQUI_TOT2 = 0;
		porc_EQUI_TOT3 = 0;
		
		//Para saber si ya se han usado el iva 1, el 2, 
		//y así sucesivamente sino están dentro de la configuración de impuestos en Preferencias
		iva1Cambiado = false;
		iva2Cambiado = false;
		iva3Cambiado = false;
		equi1Cambiado = false;
		equi2Cambiado = false;
		equi3Cambiado = false;
	}
	
	/**
	 * Calcula los acumuladores de los importes de iva en la actual factura
	 */
	private void CalcularImportesIvasYBasesImponibles(
			float cantidad, float precio, float descuentoPorProducto, float DescuentoFacturaPorProd, 
			float porcIva, float importeIvaAlbaran)
	{
		//Procedo a asignar los ivas del 1, el 2 y el 3 accediendo a las preferencias
		SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", 
			    android.content.Context.MODE_PRIVATE);
		// getFloat returns 0 when a rate has not been set, so an unset slot has rate 0.
		float porcentajeiva1 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva", 0)));
		float porcentajeiva2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva2", 0)));
		float porcentajeiva3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("iva3", 0)));
		
		// Rates come from preferences on every call, so the replacements below last only for this
		// call. The flags keep their state until InicializarImportesImpuestos. A rate found in
		// none of the three preference values takes the first slot whose flag is still false, and
		// that sets the flag.
		if(porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 
				&& iva1Cambiado == false)
		{
			//Se cambia el valor de porc iva para el agregador de iva1
			iva1Cambiado = true;
			
			// A rate of -1 or 0 still uses up the slot's flag but leaves the preference rate in
			// place. The line then reaches the no-tax branch below, unless some preference rate is
			// itself 0.
			if(porcIva != -1F && porcIva != 0F)
			{
				porcentajeiva1 = porcIva;
			}
		}
		//Si iva1 ya se uso (Y por lo tanto Iva1Cambiado es true) Pero "porcIva" no coincide con ninguno de los 3 porcentajes que estén en las preferencias
		//Es porque se está usando el iva 2
		else if(iva1Cambiado && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 
				&& iva2Cambiado == false)
		{
			iva2Cambiado = true;
			
			if(porcIva != -1F && porcIva != 0F) //-1 y 0 se tratan como productos sin impuesto
			{
				porcentajeiva2 = porcIva;
			}
		}
		//El mismo proceso se usará para el iva3
		else if(iva1Cambiado && iva2Cambiado && porcIva != porcentajeiva1 && porcIva != porcentajeiva2 && porcIva != porcentajeiva3 
				&& iva3Cambiado == false)
		{
			iva3Cambiado = true;
			
			if(porcIva != -1F && porcIva != 0F) //-1 y 0 se tratan como productos sin impuesto
			{
				porcentajeiva3 = porcIva;
			}
		}
		
		
		//Con TipoDeCalculo0 se redondea el importe por unidad de cada artículo y se multiplica por la cantidad;
		//si no, se redondea el importe total de la línea

		if(TipoDeCalculo0)
		{
			// Slots are tested in order 1, 2, 3, so a rate equal to two preference values always
			// lands in the lower slot. A preference left at its default 0 catches 0% lines here
			// before the no-tax branch.
			if(porcentajeiva1 == porcIva)
			{
				//Calculo el Iva por cada producto
				if(importeIvaAlbaran > 0F)
					IVA_TOT1+= importeIvaAlbaran;
				else
					IVA_TOT1+= (df.redondeo(((precio-descuentoPorProducto-DescuentoFacturaPorProd)*porcIva)/100F)) * cantidad;
				porc_IVA_TOT1 = porcIva;
				// The base is always calculated from price and discounts, even when the IVA came
				// from the delivery note.
				BI_TOT1+= (df.redondeo((precio - descuentoPorProducto - DescuentoFacturaPorProd)))* cantidad;
			}
			else if(porcentajeiva2 == porcIva)
			{
				//Calculo el Iva por cada producto
				if(importeIvaAlbaran > 0F)
					IVA_TOT2+= importeIvaAlbaran;
				else
					IVA_TOT2+= (df.redondeo(((precio-descuentoPorProducto-DescuentoFacturaPorProd)*porcIva)/100F)) * cantidad;
				porc_IVA_TOT2 = porcIva;			
				BI_TOT2+= ((df.redondeo((precio - descuentoPorProducto - DescuentoFacturaPorProd)))* cantidad);				
			}
			else if(porcentajeiva3 == porcIva)
			{
				//Calculo el Iva por cada producto
				if(importeIvaAlbaran > 0F)
					IVA_TOT3+= importeIvaAlbaran;
				else
					IVA_TOT3+= (df.redondeo(((precio-descuentoPorProducto-DescuentoFacturaPorProd)*porcIva)/100F)) * cantidad;
				porc_IVA_TOT3 = porcIva;
				BI_TOT3+= ((df.redondeo((precio - descuentoPorProducto - DescuentoFacturaPorProd)))* cantidad);
			}
			else if(porcIva == 0F || porcIva == -1F) //Productos sin iva, ya que el iva es cero o bien -1.00
			{
				BI_TOT0_SINIVA+= ((df.redondeo((precio - descuentoPorProducto - DescuentoFacturaPorProd)))* cantidad);
			}
		}
		else
		{
			if(porcentajeiva1 == porcIva)
			{
				if(importeIvaAlbaran > 0F)
					IVA_TOT1+= importeIvaAlbaran;
				else
					IVA_TOT1+= df.redondeo(((((precio - descuentoPorProducto)*cantidad)-DescuentoFacturaPorProd) *(porcIva/100F)));
				porc_IVA_TOT1 = porcIva;
				BI_TOT1+= (df.redondeo(((precio - descuentoPorProducto)*cantidad) - DescuentoFacturaPorProd));
			
			}
			else if(porcentajeiva2 == porcIva)
			{
				if(importeIvaAlbaran > 0F)
					IVA_TOT2+= importeIvaAlbaran;
				else
					IVA_TOT2+= df.redondeo((((((precio - descuentoPorProducto)*cantidad)-DescuentoFacturaPorProd) *porcIva)/100F));
				porc_IVA_TOT2 = porcIva;
				BI_TOT2+= (df.redondeo(((precio - descuentoPorProducto)*cantidad) - DescuentoFacturaPorProd));
			
			}			
			else if(porcentajeiva3 == porcIva)
			{
				if(importeIvaAlbaran > 0F)
					IVA_TOT3+= importeIvaAlbaran;
				else
					IVA_TOT3+= df.redondeo((((((precio - descuentoPorProducto)*cantidad)-DescuentoFacturaPorProd) *porcIva)/100F));
				porc_IVA_TOT3 = porcIva;
				BI_TOT3+= (df.redondeo(((precio - descuentoPorProducto)*cantidad) - DescuentoFacturaPorProd));
			}
			else if(porcIva == 0F || porcIva == -1F)
			{
				BI_TOT0_SINIVA+= (df.redondeo(((precio - descuentoPorProducto)*cantidad) - DescuentoFacturaPorProd));
			}
		}

		// Recomputed on every line, so it holds the running sum after each call.
		baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;
	}

	/**
	 * Por cada artículo/producto se calcula los acumuladores de impuestos de recargo de equivalencia para las facturas
	 */
	private void CalcularRecargosdeEquivalencia(float cantidad, float precio,
			float descuentoPorProducto, float DescuentoFacturaPorProd,
			float porcEquiv, float importeRecargoAlbaran) {
		
		//Procedo a asignar los recargos del 1, el 2 y el 3 accediendo a las preferencias
		SharedPreferences preferenciasFactura = getSharedPreferences("PreferenciasFactura", 
			    android.content.Context.MODE_PRIVATE);
		float porcentajeEqui1 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
		float porcentajeEqui2 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
		float porcentajeEqui3 = Float.parseFloat(String.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));
		
		// Same slot rule as for IVA, with the equivalencia preferences and their own flags.
		if(porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 
				&& equi1Cambiado == false)
		{
			//Se cambia el valor de porcEquiv  para el agregador de equivalencia1
			equi1Cambiado = true;
			
			if(porcEquiv != -1F && porcEquiv != 0F)
			{ //Para que evite porcentajes originales -1 y 0
				porcentajeEqui1 = porcEquiv;
			}
		}
		//Si equi1 ya se uso (Y por lo tanto equi1Cambiado es true) Pero "porcEquiv" no coincide con ninguno de los 3 porcentajes que estén en las preferencias
		//Es porque se está usando el recargo equivalencia 2
		else if(equi1Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 
				&& equi2Cambiado == false)
		{
			equi2Cambiado = true;
			
			if(porcEquiv != -1F && porcEquiv != 0F)
			{ //Para que evite porcentajes originales -1 y 0
					porcentajeEqui2 = porcEquiv;
			}
		}				
		//El mismo proceso se usará para el recargo de equivalencia 3
		else if(equi1Cambiado && equi2Cambiado && porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3 
				&& equi3Cambiado == false)
		{
			equi3Cambiado = true;
			
			if(porcEquiv != -1F && porcEquiv != 0F)
			{ //Para que evite porcentajes originales -1 y 0
				porcentajeEqui3 = porcEquiv;
			}
		}
		//Con TipoDeCalculo0 se redondea el importe por unidad de cada artículo y se multiplica por la cantidad;
		//si no, se redondea el importe total de la línea
		
		if(TipoDeCalculo0)
		{
			if(porcentajeEqui1 == porcEquiv)
			{
				//Calculo el Recargo por cada producto
				if(importeRecargoAlbaran > 0F)
					Recargo_TOT1+= (importeRecargoAlbaran);
				else
					Recargo_TOT1+= (df.redondeo(((precio-descuentoPorProducto-DescuentoFacturaPorProd)*porcEquiv)/100F)) * cantidad ;
				porc_EQUI_TOT1 = porcEquiv;
			}
			else if(porcentajeEqui2 == porcEquiv)
			{
				//Calculo el Recargo por cada producto
				if(importeRecargoAlbaran > 0F)
					Recargo_TOT2+= (importeRecargoAlbaran);
				else
					Recargo_TOT2+= (df.redondeo(((precio-descuentoPorProducto-DescuentoFacturaPorProd)*porcEquiv)/100F)) * cantidad ;
				porc_EQUI_TOT2 = porcEquiv;
			}
			else if(porcentajeEqui3 == porcEquiv)
			{
				//Calculo el Recargo por cada producto
				if(importeRecargoAlbaran > 0F)
					Recargo_TOT3+= (importeRecargoAlbaran);
				else
					Recargo_TOT3+= (df.redondeo(((precio-descuentoPorProducto-DescuentoFacturaPorProd)*porcEquiv)/100F)) * cantidad ;
				porc_EQUI_TOT3 = porcEquiv;
			}
		}
		else
		{
			if(porcentajeEqui1 == porcEquiv)
			{
				if(importeRecargoAlbaran > 0F)
					Recargo_TOT1+= (importeRecargoAlbaran);
				else
					Recargo_TOT1+=(df.redondeo((((precio - descuentoPorProducto)*cantidad)-DescuentoFacturaPorProd)*porcEquiv/100F));
				porc_EQUI_TOT1 = porcEquiv;
			}
			else if(porcentajeEqui2 == porcEquiv)
			{
				if(importeRecargoAlbaran > 0F)
					Recargo_TOT2+= (importeRecargoAlbaran);
				else
					Recargo_TOT2+=(df.redondeo((((precio - descuentoPorProducto)*cantidad)-DescuentoFacturaPorProd)*porcEquiv/100F));
				porc_EQUI_TOT2 = porcEquiv;
			
			}
			else if(porcentajeEqui3 == porcEquiv)
			{
				if(importeRecargoAlbaran > 0F)
					Recargo_TOT3+= (importeRecargoAlbaran);
				else
					Recargo_TOT3+=(df.redondeo((((precio - descuentoPorProducto)*cantidad)-DescuentoFacturaPorProd)*porcEquiv/100F));
				porc_EQUI_TOT3 = porcEquiv;
			}
		}
		
	}

	/**
	 * Calculo las bases imponibles reales a partir del IVA, de acuerdo con la fórmula matemática.
	 * Fórmula IVA = base imponible x porc iva % >>>>> Base imponible = IVA / (porc% iva /100)
	 */
	private void CalcularBasesImponiblesReales(float iva_tot1, float iva_tot2, float iva_tot3, 
											float porc_iva_tot1, float porc_iva_tot2, float  porc_iva_tot3)
	{
		// Rebuilds each base from its IVA. For example, 21.00 of IVA at 21% gives 21 / 0.21 =
		// 100.00. A zero or negative IVA sets the base to 0, which hides that row on screen.
		// BI_TOT0_SINIVA is kept as it is.
		if(iva_tot1 > 0F) //Sólo se divide si hay iva
		{
			BI_TOT1 = (iva_tot1) / (porc_iva_tot1 / 100F);
		}
		else
		{					
			BI_TOT1 = 0F;
		}
		if(iva_tot2 > 0F)
		{					
			BI_TOT2 = (iva_tot2) / (porc_iva_tot2 / 100F);
		}
		else
		{					
			BI_TOT2 = 0F;
		}
		if(iva_tot3 > 0F)
		{					
			BI_TOT3 = (iva_tot3) / (porc_iva_tot3 / 100F);
		}
		else
		{					
			BI_TOT3 = 0F;
		}
		//Como he cambiado las bases imponibles tengo que actualizar baseImp
		baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;
	}
	
	/**
	 * Muestro las bases imponibles, los porcentajes e importes de iva y recargo,
	 * ocultando las bases imponibles con importe 0.
	 */
	private void MostrarBasesImponibles()
	{
		// Views are only touched on the UI thread. The fields are read when the Runnable runs, not
		// when it is posted.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//Muestro los porcentajes
				TextView txt = (TextView)findViewById(R.id.textPorcentajeIva);
				txt.setText(ConfiguracionFactura.getImpuesto(actividad, String.valueOf(formateador.format(porc_IVA_TOT1))));

				TextView txt1 = (TextView)findViewById(R.id.textPorcentajeIva2);
				txt1.setText(ConfiguracionFactura.getImpuesto(actividad, String.valueOf(formateador.format(porc_IVA_TOT2))));

				TextView txt2 = (TextView)findViewById(R.id.textPorcentajeIva3);
				txt2.setText(ConfiguracionFactura.getImpuesto(actividad, String.valueOf(formateador.format(porc_IVA_TOT3))));

				TextView txt3 = (TextView)findViewById(R.id.textPorcentajeEquiv1);
				txt3.setText(ConfiguracionFactura.getRecargo(actividad, String.valueOf(formateador.format(porc_EQUI_TOT1))));

				TextView txt4 = (TextView)findViewById(R.id.textPorcentajeEquiv2);
				txt4.setText(ConfiguracionFactura.getRecargo(actividad, String.valueOf(formateador.format(porc_EQUI_TOT2))));
				
				TextView txtPorcentajeEquiv3 = (TextView)findViewById(R.id.textPorcentajeEquiv3);
				txtPorcentajeEquiv3.setText(ConfiguracionFactura.getRecargo(actividad, String.valueOf(formateador.format(porc_EQUI_TOT3))));
			
				((TextView) findViewById(R.id.textBaseImpSinImp)).setText(formateador.format(BI_TOT0_SINIVA));
				((TextView) findViewById(R.id.textBaseImp)).setText(formateador.format(BI_TOT1));
				((TextView) findViewById(R.id.textBaseImp2)).setText(formateador.format(BI_TOT2));
				((TextView) findViewById(R.id.textBaseImp3)).setText(formateador.format(BI_TOT3));
				
				((TextView) findViewById(R.id.textIva1)).setText(formateador.format(IVA_TOT1));
				((TextView) findViewById(R.id.textIva2)).setText(formateador.format(IVA_TOT2));
				((TextView) findViewById(R.id.textIva3)).setText(formateador.format(IVA_TOT3));
				
				((TextView) findViewById(R.id.textMontoRecargo)).setText(formateador.format(Recargo_TOT1));
				((TextView) findViewById(R.id.textMontoRecargo2)).setText(formateador.format(Recargo_TOT2));
				((TextView) findViewById(R.id.textMontoRecargo3)).setText(formateador.format(Recargo_TOT3));
			
				
				/*
				 * Desde aquí se ocultan las bases imponibles con importe 0.
				 * Si no es 0, en dicha base imponible se muestra su título personalizado, con " 2" o " 3"
				 * para la segunda y la tercera
				 */
				
				if(BI_TOT0_SINIVA == 0)
				{
					findViewById(R.id.layBaseImponibleSinImp).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.layBaseImponibleSinImp).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textTitBaseImpSinImp)).setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) +": ");
				}
				
				// A zero base hides the IVA and surcharge rows of the same slot too, even if their
				// amounts are not zero.
				if(BI_TOT1 == 0)
				{
					findViewById(R.id.layBaseImponible).setVisibility(View.GONE);
					findViewById(R.id.layIva).setVisibility(View.GONE);
					findViewById(R.id.layEquivalencia).setVisibility(View.GONE);
					findViewById(R.id.linea1).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.layBaseImponible).setVisibility(View.VISIBLE);
					findViewById(R.id.layIva).setVisibility(View.VISIBLE);
					findViewById(R.id.layEquivalencia).setVisibility(View.VISIBLE);
					findViewById(R.id.linea1).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textTitBaseImp)).setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) +": ");
				}

				if(BI_TOT2 == 0)
				{
					findViewById(R.id.layBaseImponible2).setVisibility(View.GONE);
					findViewById(R.id.layIva2).setVisibility(View.GONE);
					findViewById(R.id.layEquivalencia2).setVisibility(View.GONE);
					findViewById(R.id.linea2).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.layBaseImponible2).setVisibility(View.VISIBLE);
					findViewById(R.id.layIva2).setVisibility(View.VISIBLE);
					findViewById(R.id.layEquivalencia2).setVisibility(View.VISIBLE);
					findViewById(R.id.linea2).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textTitBaseImp2)).setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) +" 2: ");
				}
				if(BI_TOT3 == 0)
				{
					findViewById(R.id.layBaseImponible3).setVisibility(View.GONE);
					findViewById(R.id.layIva3).setVisibility(View.GONE);
					findViewById(R.id.layEquivalencia3).setVisibility(View.GONE);
					findViewById(R.id.linea3).setVisibility(View.GONE);
				}
				else
				{
					findViewById(R.id.layBaseImponible3).setVisibility(View.VISIBLE);
					findViewById(R.id.layIva3).setVisibility(View.VISIBLE);
					findViewById(R.id.layEquivalencia3).setVisibility(View.VISIBLE);
					findViewById(R.id.linea3).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textTitBaseImp3)).setText(PersonalizacionTextos.getPersTextoBaseImp(actividad) +" 3: ");
				}


			}
		});
	}

	

	/**
	 * Actualiza el campo de Pagada en la tabla de facturas de la actual factura mostrada en pantalla.
	 * Si el monto por pagar es "0" será Pagada (1). Sino al revés (0)
	 */
	public void actualizarFacturaPagada(){
		boolean pagada = false;
		// Only the exact text "0" marks the invoice as paid. Any other formatting of zero, such as
		// "0,00", leaves it unpaid.
		if(( ((TextView)findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0") )){
			pagada = true;
		}
		
		if(pagada){
			// Limited to the current user. If "idUsuario" is missing from the preferences, 0 is
			// used.
			mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada=1 WHERE id= "+IDFactura+" AND Idusuario="+
					(getSharedPreferences("PreferenciasUsuarios",MODE_PRIVATE).getInt("idUsuario", 0)));
		}else {
			mDbHelper.getmDb().execSQL("UPDATE Facturas SET Pagada=0 WHERE id = "+IDFactura+" AND Idusuario="+
					(getSharedPreferences("PreferenciasUsuarios",MODE_PRIVATE).getInt("idUsuario", 0)));
		}
	}

}
