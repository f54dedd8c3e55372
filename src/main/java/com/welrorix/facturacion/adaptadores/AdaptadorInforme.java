/*
 * Builds the month-by-month rows of a report screen: each row shows a month's title, fills the
 * row's invoice list through a ListViewExpandible, and writes the totals that fit the report type.
 * After the last month of each quarter the row also gets a box with that quarter's combined
 * totals. The constructor picks the month list, unpaid months for the unpaid report and all months
 * otherwise, and both getCount and getView read from it, so row positions map to months, not to
 * invoices. getView fetches each month's invoices from the shared ArrayFacturasInformes, and
 * cargarTotal formats the totals text for any list of invoices.
 */
package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.Informes;
import com.welrorix.facturacion.PersonalizacionTextos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.utiles.ArrayFacturasInformes;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.ListViewExpandible;
import com.welrorix.facturacion.utiles.Utiles;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AdaptadorInforme extends ArrayAdapter<Factura> {

	/**
	 * Activity used to inflate rows and to read strings, preferences and settings.
	 */
	private Activity ctx;
	private ArrayFacturasInformes facturas;
	/**
	 * Month list that drives the row count and the month of each position; which list it is
	 * depends on the report type.
	 */
	private AdaptadorMeses meses;
	/**
	 * Currency prefix read once in the constructor, so a later change to the preference does not
	 * reach an adapter that already exists.
	 */
	private String divisa;
	private DecimalFormatter df;
	/**
	 * Report type, matched against the Informes constants in every switch below.
	 */
	private int tipoInforme;
	/**
	 * Month number that ends the current quarter (3, 6, 9, 12). getView sets it from the month of
	 * the row being built, so rows may be built in any order and more than once.
	 */
	private int proxFinTrim = 3;
	/**
	 * Formats with no decimals, using DecimalFormat's default half-even rounding, so 1234.5 gives
	 * "1234" and 1235.5 gives "1236".
	 */
	private DecimalFormat dfRedondeo;
	/**
	 * Read once from the settings and passed on to each month's nested adapter and to cargarTotal.
	 */
	private boolean redondearTotales = false;

	public AdaptadorInforme(Activity context, ArrayFacturasInformes facts, int tipoInforme) {
		// The layout given to super is never inflated here, since getView builds its own rows, and
		// getCount reports months rather than the size of facts.
		super(context, android.R.layout.simple_spinner_item, facts);

		this.ctx = context;
		this.facturas = facts;
		this.dfRedondeo = new DecimalFormat("#");
		this.redondearTotales = ConfiguracionFactura.redondearTotales(ctx);

		// Uses the parameter because the tipoInforme field is assigned only further down.
		if(tipoInforme!=Informes.IMPAGADOS)meses = facts.getMeses();
		else meses = facts.getMesesImpagadas();
		// Seeds proxFinTrim with the quarter end of the first month: for a first month of 5, 3 is
		// raised to 6; an empty month list makes getValue(0) throw, which is caught, leaving 3.
		try{
			int primerMes = AdaptadorMeses.getMes(meses.getValue(0));
			while(proxFinTrim<primerMes)proxFinTrim+=3;
		}catch(IndexOutOfBoundsException ioe){ioe.printStackTrace();}
		this.tipoInforme = tipoInforme;
		divisa = ctx.getSharedPreferences("PreferenciasUsuarios", Activity.MODE_PRIVATE).getString("divisa","");
		df = new DecimalFormatter(ctx);
	}

	@Override
	public int getCount() {
		// One row per month in the chosen list.
		return meses.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ctx.getLayoutInflater() ;
		// Inflates a new view on every call and ignores convertView, so nothing set on an earlier
		// row can carry over; the price is one inflation per row shown.
		View item = inflater.inflate(R.layout.lay_informe_mes, null);
		ArrayList<Factura> factsMes = null;
		ArrayList<Factura> factsMesImpagadas = null;

		// Only the list that matches the report type is filled and the other stays null, so each
		// case in the second switch must read the matching list.
		if(tipoInforme == Informes.IMPAGADOS){
			if(getCount()>0)factsMesImpagadas = facturas.getFacturasMesImpagadas(meses.getValue(position));
		}else factsMes = facturas.getFacturasMes(meses.getValue(position));


		switch(tipoInforme){
		case Informes.IMPUESTOS_REPERCUTIDOS:
		case Informes.IMPUESTOS_SOPORTADOS:
		case Informes.VENTAS:
		case Informes.BENEFICIOS:
		case Informes.COMPRAS:
		case Informes.COMISIONES:
		case Informes.COSTOS:
			((TextView)item.findViewById(R.id.txTitulo)).setText(meses.getItem(position));
			// Each month gets its own nested adapter, which the ListViewExpandible places into the
			// row's listaFacturas layout.
			AdaptadorInformeMes adapMes = new AdaptadorInformeMes(ctx,factsMes,tipoInforme,redondearTotales);
			@SuppressWarnings("unused")
			ListViewExpandible lvExp = new ListViewExpandible(ctx, adapMes, (LinearLayout)item.findViewById(R.id.listaFacturas));
			break;
		case Informes.IMPAGADOS:
			((TextView)item.findViewById(R.id.txTitulo)).setText(meses.getItem(position));
			AdaptadorInformeMes adapMesImpagadas = new AdaptadorInformeMes(ctx,factsMesImpagadas,tipoInforme,redondearTotales);
			@SuppressWarnings("unused")
			ListViewExpandible lvExpImpagadas = new ListViewExpandible(ctx, adapMesImpagadas, (LinearLayout)item.findViewById(R.id.listaFacturas));
			break;
		}

		switch(tipoInforme){
		case Informes.IMPUESTOS_REPERCUTIDOS:
		case Informes.IMPUESTOS_SOPORTADOS:
			((TextView)item.findViewById(R.id.txTotal)).setText(ConfiguracionFactura.getImpuesto(ctx)+": "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalIva(factsMes)));
			( (TextView) item.findViewById(R.id.txTotal2) ).setText(PersonalizacionTextos.getRetencion(ctx)+": "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalRetencion(factsMes)));
			( (TextView) item.findViewById(R.id.txTotal3) ).setText(PersonalizacionTextos.getEquivalencia(ctx)+": "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalEquivalencia(factsMes)));
			// The second and third total lines are made visible only for the tax reports,
			// beneficios and the cases below that need them.
			item.findViewById(R.id.txTotal2).setVisibility(View.VISIBLE);
			item.findViewById(R.id.txTotal3).setVisibility(View.VISIBLE);
			break;
		case Informes.VENTAS:
		case Informes.COMPRAS:
			( (TextView) item.findViewById(R.id.txTotal) ).setText(ctx.getString(R.string.importe)+" "+this.divisa+" "+(redondearTotales?dfRedondeo.format(ArrayFacturasInformes.getTotalVentas(factsMes)):df.formateaDecimal(ArrayFacturasInformes.getTotalVentas(factsMes))));
			break;
		case Informes.BENEFICIOS:
			// getTotalPagado returns a double that is narrowed to float so it matches the other
			// profit figures.
			float beneficioreal = ArrayFacturasInformes.getTotalBeneficioPagado(factsMes);
			float totalPag = (float)ArrayFacturasInformes.getTotalPagado(factsMes,false);
			float beneficiototal = ArrayFacturasInformes.getTotalBeneficio(factsMes);
			// When the month has unpaid invoices, the overall profit is added in brackets on a
			// second line after the paid profit and its percentage.
			if(ArrayFacturasInformes.getTotalImpagadas(factsMes,redondearTotales)>0){
				( (TextView) item.findViewById(R.id.txTotal) ).setText(ctx.getString(R.string.beneficio)+": "+this.divisa+" "+df.formateaDecimal(beneficioreal)+" ("+df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal))+"%)"+"\n("+ctx.getString(R.string.beneficio_total)+": "+this.divisa+" "+df.formateaDecimal(beneficiototal)+")");
			}else{
				( (TextView) item.findViewById(R.id.txTotal) ).setText(ctx.getString(R.string.beneficio)+": "+this.divisa+" "+df.formateaDecimal(beneficioreal)+" ("+df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal))+"%)");
			}
			( (TextView) item.findViewById(R.id.txTotal2) ).setText(ctx.getString(R.string.costo)+": "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalCostosPagado(factsMes)));
			( (TextView) item.findViewById(R.id.txTotal3) ).setText(ctx.getString(R.string.total_pagado)+" "+this.divisa+" "+df.formateaDecimal(totalPag));
			float impagado = (float)ArrayFacturasInformes.getTotalImpagadas(factsMes,redondearTotales);
			// The unpaid line is shown only when the unpaid total is positive.
			if(impagado>0){
				item.findViewById(R.id.txTotal4).setVisibility(View.VISIBLE);
				( (TextView) item.findViewById(R.id.txTotal4) ).setText(ctx.getString(R.string.total_impagado)+" "+this.divisa+" "+df.formateaDecimal(impagado));
			}
			break;
		case Informes.IMPAGADOS:
			if(getCount()>0){
				( (TextView) item.findViewById(R.id.txTotal) ).setText(ctx.getString(R.string.total_impagado)+" "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalImpagadas(factsMesImpagadas,redondearTotales)));

				// The paid-amount line is shown only when some of the month's unpaid invoices have
				// a payment above zero.
				double totalPagado = ArrayFacturasInformes.getTotalPagado(factsMesImpagadas,true);
				if(totalPagado>0){
					( (TextView) item.findViewById(R.id.txTotal2) ).setText(ctx.getString(R.string.total_pagado)+" "+this.divisa+" "+df.formateaDecimal(totalPagado));
					item.findViewById(R.id.txTotal2).setVisibility(View.VISIBLE);
				}
			}
			break;
		case Informes.COMISIONES:
			if(getCount()>0){
				( (TextView) item.findViewById(R.id.txTotal) ).setText(ctx.getString(R.string.ComisionAntesImpuestos)+" "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasPagadas(factsMes)));
				( (TextView) item.findViewById(R.id.txTotal2) ).setText(ctx.getString(R.string.ComisionAntesImpuestosPendientes)+" "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasNoPagadas(factsMes)));
				item.findViewById(R.id.txTotal2).setVisibility(View.VISIBLE);
			}
			break;
		case Informes.COSTOS:
			( (TextView) item.findViewById(R.id.txTotal) ).setText(ctx.getString(R.string.costo)+": "+this.divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalCostos(factsMes)));
			break;
		}
		// Tras el último mes de cada trimestre se muestra el total de sus tres meses
		int pos = position+1;
		// Quarter end of this row's month: month 5 gives (5+2)/3*3 = 6, month 3 gives 3, and month
		// 12 gives 12.
		proxFinTrim = ((AdaptadorMeses.getMes(meses.getValue(position))+2)/3)*3;
		int mes = 0;
		// The last row always closes its quarter, so it always gets a total box.
		if(pos!=getCount()){
			mes = AdaptadorMeses.getMes(meses.getValue(pos));
			// The next month still falls in the same quarter, so this row gets no total; this
			// treats months as listed in ascending order.
			if(mes<=proxFinTrim)return item;
		}
		// Gathers the invoices of all three months of the quarter, keyed only by month number,
		// from the same source list the rows use.
		ArrayList<Factura> facts = new ArrayList<Factura>();
		if(tipoInforme==Informes.IMPAGADOS){
			facts.addAll(facturas.getFacturasMesImpagadas(proxFinTrim));
			facts.addAll(facturas.getFacturasMesImpagadas(proxFinTrim-1));
			facts.addAll(facturas.getFacturasMesImpagadas(proxFinTrim-2));
		}else{
			facts.addAll(facturas.getFacturasMes(proxFinTrim));
			facts.addAll(facturas.getFacturasMes(proxFinTrim-1));
			facts.addAll(facturas.getFacturasMes(proxFinTrim-2));
		}
		((TextView) item.findViewById(R.id.txContent)).setText(cargarTotal(tipoInforme, facts, divisa, ctx,redondearTotales));
		item.findViewById(R.id.layTotal).setVisibility(View.VISIBLE);
		// Moves proxFinTrim up past the next month: an end of 3 with a next month of 8 becomes 6
		// and then 9. The next getView call recomputes the value from its own month anyway.
		while(proxFinTrim<mes){
			proxFinTrim+=3;

		}
		return item;
	}

	/**
	 * Builds the multi-line totals text for any list of invoices, creating a new formatter on each
	 * call; an unknown report type returns an empty string.
	 */
	public static String cargarTotal(int tipoInforme, ArrayList<Factura> facts, String divisa, Activity act,boolean redondearTotales){
		DecimalFormatter df = new DecimalFormatter(act);
		String content = "";
		switch (tipoInforme) {
		case Informes.IMPUESTOS_REPERCUTIDOS:
		case Informes.IMPUESTOS_SOPORTADOS:
			content+=ConfiguracionFactura.getImpuesto(act)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalIva(facts))+" \n";
			content+=PersonalizacionTextos.getRetencion(act)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalRetencion(facts))+" \n";
			content+=PersonalizacionTextos.getEquivalencia(act)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalEquivalencia(facts))+" \n";
			break;
		case Informes.VENTAS:
		case Informes.COMPRAS:
			// With rounding on, the total is shown as a whole number, e.g. 99.5 becomes "100".
			content+=act.getString(R.string.importe)+" "+divisa+" "+(redondearTotales?new DecimalFormat("#").format(ArrayFacturasInformes.getTotalVentas(facts)):df.formateaDecimal(ArrayFacturasInformes.getTotalVentas(facts)));
			break;
		case Informes.BENEFICIOS:
			float beneficioreal = ArrayFacturasInformes.getTotalBeneficioPagado(facts);
			float totalPag = (float)ArrayFacturasInformes.getTotalPagado(facts,false);
			float beneficiototal = ArrayFacturasInformes.getTotalBeneficio(facts);
			// Same rule as the row text: the overall-profit line is added only when part of the
			// amount is unpaid.
			if(ArrayFacturasInformes.getTotalImpagadas(facts,redondearTotales)>0){
				content+=act.getString(R.string.beneficio)+" "+divisa+" "+df.formateaDecimal(beneficioreal)+" ("+df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal))+"%)"+"\n";
				content+=act.getString(R.string.beneficio_total)+": "+divisa+" "+df.formateaDecimal(beneficiototal)+"\n";
			}else
				content+=act.getString(R.string.beneficio)+" "+divisa+" "+df.formateaDecimal(beneficioreal)+" ("+df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal))+"%)\n";
			content+=act.getString(R.string.costo)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalCostosPagado(facts))+" \n";
			content+=act.getString(R.string.total_pagado)+" "+divisa+" "+df.formateaDecimal(totalPag)+" \n";
			float impagado = (float)ArrayFacturasInformes.getTotalImpagadas(facts,redondearTotales);
			if(impagado>0)
				content+=act.getString(R.string.total_impagado)+" "+divisa+" "+df.formateaDecimal(impagado)+" \n";
			break;
		case Informes.IMPAGADOS:
			// Unlike a month row, the unpaid total also lists tax, retention and equivalence, each
			// computed over the unpaid part.
			content+=act.getString(R.string.total_impagado)+" "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalImpagadas(facts,redondearTotales))+" \n";
			double totalPagado = ArrayFacturasInformes.getTotalPagado(facts,true);
			if(totalPagado>0){
				content+=act.getString(R.string.total_pagado)+" "+divisa+" "+df.formateaDecimal(totalPagado)+"\n";
			}
			content+=ConfiguracionFactura.getImpuesto(act)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalIvaImpagadas(facts))+" \n";
			content+=PersonalizacionTextos.getRetencion(act)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalRetencionImpagadas(facts))+" \n";
			content+=PersonalizacionTextos.getEquivalencia(act)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalEquivalenciaImpagadas(facts))+" \n";
			break;
		case Informes.COMISIONES:
			content+=act.getString(R.string.ComisionAntesImpuestos)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasPagadas(facts))+" \n";
			// This line and the costs line carry no trailing newline, unlike the lines of the
			// other report types.
			content+=act.getString(R.string.ComisionAntesImpuestosPendientes)+": "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasNoPagadas(facts));
			break;
		case Informes.COSTOS:
			content+=act.getString(R.string.costo)+" "+divisa+" "+df.formateaDecimal(ArrayFacturasInformes.getTotalCostos(facts));
			break;
		}
		return content;
	}
}
