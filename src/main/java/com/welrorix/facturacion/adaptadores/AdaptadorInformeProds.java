/*
 * Builds a monthly report list. Each row shows one month's invoices from ArrayFacturasInformes,
 * that month's totals for the chosen report type and, on the row that closes a calendar quarter,
 * the quarter's totals. The constructor picks the month list: only unpaid invoices for
 * Informes.IMPAGADOS, all invoices otherwise. It then places proxFinTrim on the first quarter end
 * at or after the first month. getView hands the invoice list to AdaptadorInformeMes inside a
 * ListViewExpandible and the quarter text to the static cargarTotal. It then moves proxFinTrim
 * forward, so rows must be rendered once each in ascending position order.
 */
package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.content.Context;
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

public class AdaptadorInformeProds extends ArrayAdapter<Factura> {

	private Activity ctx;
	private ArrayFacturasInformes facturas;
	/**
	 * Month list that sets the row count and order; its values feed both AdaptadorMeses.getMes and
	 * the ArrayFacturasInformes month lookups.
	 */
	private AdaptadorMeses meses;
	private int tipoInforme;
	private String divisa;
	private DecimalFormatter df;
	/**
	 * The pattern "#" prints no decimals, so a rounded total of 1234.56 shows as 1235.
	 */
	private DecimalFormat dfRedondeo;
	/**
	 * End month of the quarter whose total is still pending, always a multiple of 3. The
	 * constructor and getView only ever move it forward, so it is state shared across getView
	 * calls.
	 */
	private int proxFinTrim = 3;
	/**
	 * Copied from ConfiguracionFactura at construction and passed to AdaptadorInformeMes and
	 * getTotalImpagadas; when true, sales and purchase totals are printed through dfRedondeo.
	 */
	private boolean redondearTotales=false;

  
	public AdaptadorInformeProds(Activity context, ArrayFacturasInformes facts, int tipoInforme) {
		super(context, android.R.layout.simple_spinner_item, facts);
		ctx = context;
		facturas = facts;
		dfRedondeo = new DecimalFormat("#");
		redondearTotales = ConfiguracionFactura.redondearTotales(ctx);

		// 4: informe de facturas impagadas
		if (tipoInforme != Informes.IMPAGADOS)
			meses = facts.getMeses();
		else
			meses = facts.getMesesImpagadas();
		// Example: if the first month is 5, proxFinTrim goes from 3 to 6, so months 4 to 6 form
		// the first quarter. If getValue(0) throws IndexOutOfBoundsException on an empty list, it
		// is only logged and proxFinTrim stays 3.
		try {
			int primerMes = AdaptadorMeses.getMes(meses.getValue(0));

			while (proxFinTrim < primerMes)
				proxFinTrim += 3;

		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		this.tipoInforme = tipoInforme;
		// The currency prefix for every amount is read once here, so a later change to the
		// preference shows only in a new adapter.
		divisa = ctx.getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE).getString("divisa", "");

		df = new DecimalFormatter(ctx);
	}

	@Override
	public int getCount() {
		// One row per month, not per invoice, even though the adapter is typed on Factura.
		return meses.getCount();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = ctx.getLayoutInflater();
		// convertView is not reused; each call inflates a new row, so views made visible by an
		// earlier call, such as txTotal4 or layTotal, never carry over.
		View item = inflater.inflate(R.layout.lay_informe_mes, null);
		ArrayList<Factura> factsMes = null;
		ArrayList<Factura> factsMesImpagadas = null;

		// Only one of the two lists is filled, from the unpaid month index or the full one; the
		// other stays null and is never read by the matching cases below.
		if (tipoInforme == Informes.IMPAGADOS) {
			if (getCount() > 0)
				factsMesImpagadas = facturas.getFacturasMesImpagadas(meses.getValue(position));
		} else
			factsMes = facturas.getFacturasMes(meses.getValue(position));

		// Every report type shows the month name and an expandable list of that month's invoices;
		// for IMPAGADOS only the invoice list's source differs.
		switch (tipoInforme) {

		case Informes.IMPUESTOS_REPERCUTIDOS:
		case Informes.IMPUESTOS_SOPORTADOS:
		case Informes.VENTAS:
		case Informes.BENEFICIOS:
		case Informes.COMPRAS:
		case Informes.COMISIONES:
		case Informes.COSTOS:
			((TextView) item.findViewById(R.id.txTitulo)).setText(meses.getItem(position));
			AdaptadorInformeMes adapMes = new AdaptadorInformeMes(ctx, factsMes, tipoInforme, redondearTotales);
			new ListViewExpandible(ctx, adapMes, (LinearLayout) item.findViewById(R.id.listaFacturas));

			break;

		case Informes.IMPAGADOS:

			((TextView) item.findViewById(R.id.txTitulo)).setText(meses.getItem(position));
			AdaptadorInformeMes adapMesImpagadas = new AdaptadorInformeMes(ctx, factsMesImpagadas, tipoInforme, redondearTotales);
			new ListViewExpandible(ctx, adapMesImpagadas, (LinearLayout) item.findViewById(R.id.listaFacturas));
			break;

		}

		// Per-month totals; txTotal2 to txTotal4 are made visible only by the types that fill
		// them.
		switch (tipoInforme) {

		case Informes.IMPUESTOS_REPERCUTIDOS:
		case Informes.IMPUESTOS_SOPORTADOS:
			((TextView) item.findViewById(R.id.txTotal)).setText(ConfiguracionFactura.getImpuesto(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalIva(factsMes)));
			((TextView) item.findViewById(R.id.txTotal2)).setText(PersonalizacionTextos.getRetencion(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalRetencion(factsMes)));
			((TextView) item.findViewById(R.id.txTotal3)).setText(PersonalizacionTextos.getEquivalencia(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalEquivalencia(factsMes)));
			item.findViewById(R.id.txTotal2).setVisibility(View.VISIBLE);
			item.findViewById(R.id.txTotal3).setVisibility(View.VISIBLE);

			break;
		case Informes.VENTAS:
		case Informes.COMPRAS:
			((TextView) item.findViewById(R.id.txTotal))
					.setText(ctx.getString(R.string.importe) + " " + divisa
							+ " " + (redondearTotales ?

							dfRedondeo.format(ArrayFacturasInformes.getTotalVentas(factsMes))

									: df.formateaDecimal(ArrayFacturasInformes.getTotalVentas(factsMes))));

			break;

		case Informes.BENEFICIOS:
			// Realized profit counts paid invoices only; totalPag, from getTotalPagado with false,
			// is the base for both the profit percentage and the paid-total line.
			float beneficioreal = ArrayFacturasInformes.getTotalBeneficioPagado(factsMes);
			float totalPag = (float) ArrayFacturasInformes.getTotalPagado(factsMes, false);
			float beneficiototal = ArrayFacturasInformes.getTotalBeneficio(factsMes);

			// When the month has an unpaid amount, the overall profit from getTotalBeneficio is
			// added in parentheses on a second line.
			if (ArrayFacturasInformes.getTotalImpagadas(factsMes, redondearTotales) > 0)
				((TextView) item.findViewById(R.id.txTotal)).setText(ctx.getString(R.string.beneficio) + ": " + divisa + " "
						+ df.formateaDecimal(beneficioreal) + " (" + df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal)) + "%)\n"
						+ "(" + ctx.getString(R.string.beneficio_total) + ": " + (divisa + " " + df.formateaDecimal(beneficiototal)) + ")");
			else
				((TextView) item.findViewById(R.id.txTotal)).setText(ctx.getString(R.string.beneficio) + ": " + divisa + " "
						+ df.formateaDecimal(beneficioreal) + " (" + df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal)) + "%)");

			((TextView) item.findViewById(R.id.txTotal2)).setText(ctx.getString(R.string.costo) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalCostosPagado(factsMes)));
			((TextView) item.findViewById(R.id.txTotal3)).setText(ctx.getString(R.string.total_pagado) + " " + divisa + " "
					+ df.formateaDecimal(totalPag));
			// The unpaid amount gets its own line in txTotal4, shown only when it is positive.
			float impagado = (float) ArrayFacturasInformes.getTotalImpagadas(factsMes, redondearTotales);

			if (impagado > 0) {
				item.findViewById(R.id.txTotal4).setVisibility(View.VISIBLE);
				((TextView) item.findViewById(R.id.txTotal4)).setText(ctx.getString(R.string.total_impagado) + " " + divisa + " "
						+ df.formateaDecimal(impagado));
			}

			break;

		case Informes.IMPAGADOS:

			if (getCount() > 0) {
				((TextView) item.findViewById(R.id.txTotal)).setText(ctx.getString(R.string.total_impagado) + " " + divisa + " "
						+ df.formateaDecimal(ArrayFacturasInformes.getTotalImpagadas(factsMesImpagadas, redondearTotales)));

				// Called with true here, unlike the BENEFICIOS case; the paid line is shown only
				// when the result is positive.
				double totalPagado = ArrayFacturasInformes.getTotalPagado(factsMesImpagadas, true);
				
				if (totalPagado > 0) {

					((TextView) item.findViewById(R.id.txTotal2)).setText(ctx.getString(R.string.total_pagado) + " " + divisa + " "
							+ df.formateaDecimal(totalPagado));
					item.findViewById(R.id.txTotal2).setVisibility(View.VISIBLE);
				}

			}

			break;

		case Informes.COMISIONES:

			if (getCount() > 0) {
				((TextView) item.findViewById(R.id.txTotal)).setText(ctx.getString(R.string.ComisionAntesImpuestos) + ": " + divisa + " "
						+ df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasPagadas(factsMes)));

				((TextView) item.findViewById(R.id.txTotal2)).setText(ctx.getString(R.string.ComisionAntesImpuestosPendientes) + ": " + divisa
						+ " " + df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasNoPagadas(factsMes)));

				item.findViewById(R.id.txTotal2).setVisibility(View.VISIBLE);
			}

			break;

		case Informes.COSTOS:

			((TextView) item.findViewById(R.id.txTotal)).setText(ctx.getString(R.string.costo) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalCostos(factsMes)));

			break;

		}

		// mes siguiente; 0 si es el último elemento
		int mes = 0;
		// Example: months 1, 2, 4 with proxFinTrim 3. At position 1 the next month, 4, exceeds 3,
		// so the row for month 2 shows the total for months 1 to 3 and proxFinTrim moves to 6. At
		// the last position mes stays 0, the total for months 4 to 6 is shown and proxFinTrim is
		// not moved.
		if (position != getCount() - 1)
			mes = AdaptadorMeses.getMes(meses.getValue(position + 1));

		// al cerrar un trimestre se muestra su total
		if (position == getCount() - 1 || mes > proxFinTrim) {
			// The three months ending at proxFinTrim are merged from the same source as the rows,
			// unpaid or all.
			ArrayList<Factura> facts = new ArrayList<Factura>();
			if (tipoInforme == Informes.IMPAGADOS) {
				facts.addAll(facturas.getFacturasMesImpagadas(proxFinTrim));
				facts.addAll(facturas.getFacturasMesImpagadas(proxFinTrim - 1));
				facts.addAll(facturas.getFacturasMesImpagadas(proxFinTrim - 2));
			} else {
				facts.addAll(facturas.getFacturasMes(proxFinTrim));
				facts.addAll(facturas.getFacturasMes(proxFinTrim - 1));
				facts.addAll(facturas.getFacturasMes(proxFinTrim - 2));
			}

			((TextView) item.findViewById(R.id.txContent)).setText(cargarTotal(tipoInforme, facts, divisa, ctx, redondearTotales));

			item.findViewById(R.id.layTotal).setVisibility(View.VISIBLE);

			// Skips ahead to the quarter that holds the next month; for example, proxFinTrim 3
			// with next month 8 gives 9, so no total row appears for months 4 to 6.
			while (proxFinTrim < mes)
				proxFinTrim += 3;
		}

		return item;
	}

	/**
	 * Builds the multi-line quarter summary for txContent, taking context, currency and rounding
	 * as arguments because the method is static. Returns an empty string for a report type that no
	 * case matches.
	 */
	public static String cargarTotal(int tipoInforme, ArrayList<Factura> facts, String divisa, Activity ctx, boolean redondearTotales) {

		float beneficioreal = 0;
		float totalPag = 0;
		float beneficiototal = 0;
		DecimalFormatter df = new DecimalFormatter(ctx);
		String content = "";

		switch (tipoInforme) {

		case Informes.IMPUESTOS_REPERCUTIDOS:
		case Informes.IMPUESTOS_SOPORTADOS:

			content += ConfiguracionFactura.getImpuesto(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalIva(facts)) + " \n";
			content += PersonalizacionTextos.getRetencion(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalRetencion(facts)) + " \n";
			content += PersonalizacionTextos.getEquivalencia(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalEquivalencia(facts)) + " \n";

			break;
		case Informes.VENTAS:
		case Informes.COMPRAS:
			// Same whole-number rounding as dfRedondeo, with a new DecimalFormat per call since
			// there is no instance field here.
			content += ctx.getString(R.string.importe) + " " + divisa + " "
					+ (redondearTotales ? new DecimalFormat("#").format(ArrayFacturasInformes.getTotalVentas(facts)) : df.formateaDecimal(ArrayFacturasInformes.getTotalVentas(facts)));

			break;
		case Informes.BENEFICIOS:
			beneficioreal = ArrayFacturasInformes.getTotalBeneficioPagado(facts);
			totalPag = (float) ArrayFacturasInformes.getTotalPagado(facts, false);
			beneficiototal = ArrayFacturasInformes.getTotalBeneficio(facts);

			// Matches the per-month BENEFICIOS text, except that the overall profit goes on its
			// own line without parentheses.
			if (ArrayFacturasInformes.getTotalImpagadas(facts, redondearTotales) > 0)
				content += ctx.getString(R.string.beneficio) + " " + divisa + " " + df.formateaDecimal(beneficioreal) + " ("
						+ df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal)) + "%)\n"
						+ ctx.getString(R.string.beneficio_total) + ": " + (divisa + " " + df.formateaDecimal(beneficiototal)) + "\n";
			else
				content += ctx.getString(R.string.beneficio) + " " + divisa + " " + df.formateaDecimal(beneficioreal) + " ("
						+ df.formateaDecimal(Utiles.getPorcentaje(totalPag, beneficioreal)) + "%)\n";

			content += ctx.getString(R.string.costo) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalCostosPagado(facts)) + " \n";
			content += ctx.getString(R.string.total_pagado) + " " + divisa + " " + df.formateaDecimal(totalPag) + " \n";
			float impagado = (float) ArrayFacturasInformes.getTotalImpagadas(facts, redondearTotales);

			if (impagado > 0) {
				content += ctx.getString(R.string.total_impagado) + " " + divisa + " " + df.formateaDecimal(impagado) + " \n";

			}

			break;
		// Besides the unpaid and paid totals, the quarter summary adds tax, retention and
		// equivalence totals limited to unpaid invoices, which the per-month IMPAGADOS row does
		// not show.
		case Informes.IMPAGADOS:

			content += ctx.getString(R.string.total_impagado) + " " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalImpagadas(facts, redondearTotales)) + " \n";

			double totalPagado = ArrayFacturasInformes.getTotalPagado(facts, true);

			if (totalPagado > 0) {
				content += ctx.getString(R.string.total_pagado) + " " + divisa + " " + df.formateaDecimal(totalPagado) + "\n";

			}

			content += ConfiguracionFactura.getImpuesto(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalIvaImpagadas(facts)) + " \n";
			content += PersonalizacionTextos.getRetencion(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalRetencionImpagadas(facts)) + " \n";
			content += PersonalizacionTextos.getEquivalencia(ctx) + ": " + divisa + " "
					+ df.formateaDecimal(ArrayFacturasInformes.getTotalEquivalenciaImpagadas(facts)) + " \n";

			break;

		case Informes.COMISIONES:
			content += ctx.getString(R.string.ComisionAntesImpuestos) + ": " + divisa + " " + df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasPagadas(facts)) + " \n";

			content += ctx.getString(R.string.ComisionAntesImpuestosPendientes) + ": " + divisa
					+ " " + df.formateaDecimal(ArrayFacturasInformes.getTotalComisionesFacturasNoPagadas(facts));
			break;

		case Informes.COSTOS:

			content += ctx.getString(R.string.costo) + " " + divisa + " " + df.formateaDecimal(ArrayFacturasInformes.getTotalCostos(facts));

			break;

		}

		return content;

	}
}
