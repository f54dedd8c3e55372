/*
 * Builds one list row per invoice for a monthly report, choosing the title and the detail lines
 * from the report kind given to the constructor. getView inflates a row, sets the title in a first
 * switch and the amounts in a second, then attaches a click handler that passes the invoice's ids
 * to abrirFactura. abrirFactura opens either the rectification screen or the invoice editor. The
 * currency symbol and the decimal formatter are read once in the constructor and reused for every
 * row, and the rounding flag chooses between whole-number output and the formatter's decimals.
 */
package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.AltaFacturas;
import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.Informes;
import com.welrorix.facturacion.PersonalizacionTextos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.RectificacionFactura;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.utiles.DecimalFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AdaptadorInformeMes extends ArrayAdapter<Factura>{

	
	/**
	 * The same list handed to the superclass; getView reads rows from this reference by position,
	 * so it has to stay the list the superclass was given.
	 */
	private ArrayList<Factura> facturas;
	/**
	 * Kept as an Activity because getView needs its layout inflater to build each row.
	 */
	private Activity ctx;
	/**
	 * Report kind code: 0, 2, 3, 6 and 10 title rows as invoices, 1 and 5 as purchase orders, and
	 * 4 titles only unpaid invoices. Any other value leaves the row's texts as the layout defines
	 * them.
	 */
	private int tipoInforme;
	/**
	 * The pattern "#" prints no decimals, using DecimalFormat's default half-even rounding, so
	 * 12.5 prints as "12" and 13.5 as "14".
	 */
	private DecimalFormat dfRedondeo;
	/**
	 * Stays empty when the user has no "divisa" preference, in which case amounts show only a
	 * leading space before the number.
	 */
	private String divisa="";
	private DecimalFormatter df;
	/**
	 * Boolean que indica si debe redondear el total de la factura
	 */
	private boolean redondearTotales=false;

	/**
	 * 
	 * @param tipoInforme Indica el tipo de informe que se muestra
	 * @param redondearTotales Boolean que indica si debe redondear el total de la factura
	 */
	public AdaptadorInformeMes(Activity context, ArrayList<Factura> facts,int tipoInforme,boolean redondearTotales) {
		super(context, android.R.layout.simple_list_item_1,facts);
		this.facturas=facts;
		this.ctx=context;
		this.tipoInforme=tipoInforme;
		this.redondearTotales=redondearTotales;
		dfRedondeo = new DecimalFormat("#");	
		// Read once here rather than on every getView call, so a preference change only shows in a
		// newly created adapter.
		this.divisa=ctx.getSharedPreferences("PreferenciasUsuarios",Context.MODE_PRIVATE).getString("divisa", ""); 
		this.df=new DecimalFormatter(this.ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call instead of reusing convertView, so the visibility
		// changes below always start from the layout's defaults.
		View item=ctx.getLayoutInflater().inflate(R.layout.itemfactinforme, null);
		
		final Factura factura=this.facturas.get(position);	

		// The first row hides its top divider so the list does not begin with a line.
		if (position==0){
			((ImageView)item.findViewById(R.id.imDividerTop)).setVisibility(View.GONE);
		}
		
		switch (this.tipoInforme){
		case 0:
		case 2:
		case 3:
		case 6:
		case 10:
			
			((TextView)item.findViewById(R.id.txTitulo)).setText(ctx.getString(R.string.factura)+" "+factura.getNumero()+" ("+factura.getFechaEmisionShow()+")");
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
			break;
		// Ordenes de compra
		case 1:
		case 5:
			
			((TextView)item.findViewById(R.id.txTitulo)).setText(ctx.getString(R.string.orden_de_compra)+" "+factura.getNumero()+" ("+factura.getFechaEmisionShow()+")");
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
		break;
		case 4:
			
			// For kind 4 only unpaid invoices get a title here; a paid one keeps the layout's
			// title text.
			if (!factura.isPagada()){
				
				((TextView)item.findViewById(R.id.txTitulo)).setText(ctx.getString(R.string.factura)+" "+factura.getNumero()+" ("+factura.getFechaEmisionShow()+")");
				((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
			}

			break;
		}

		
		// The second switch fills the detail lines. Most kinds repeat the client name, and kind 6
		// overwrites it to append the seller.
		switch (this.tipoInforme){
		
		case 0:
		case 1:
			
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
			((TextView) item.findViewById(R.id.txLinea1)).setText(ConfiguracionFactura.getImpuesto(ctx)+": "+divisa+" "+df.formateaDecimal(factura.getIva()));
			((TextView) item.findViewById(R.id.txLinea2)).setText(PersonalizacionTextos.getRetencion(ctx)+": "+divisa+" "+df.formateaDecimal(factura.getRetencion()));
			((TextView) item.findViewById(R.id.txLinea3)).setText(PersonalizacionTextos.getEquivalencia(ctx)+": "+divisa+" "+df.formateaDecimal(factura.getEquivalencia()));
			
			break;
			
		case 5:
			
			// With prices hidden this break leaves the switch; without it, control would continue
			// into case 2 and print the amount.
			if (factura.isOcultarPrecios()){
				item.findViewById(R.id.txLinea1).setVisibility(View.GONE);
				item.findViewById(R.id.txLinea2).setVisibility(View.GONE);
				item.findViewById(R.id.txLinea3).setVisibility(View.GONE);
				break;
			}
			// si no se ocultan los precios se muestra el importe como en el caso 2
			
		case 2:
			
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
			
			
			((TextView) item.findViewById(R.id.txLinea1)).setText(this.ctx.getString(R.string.importe)+" "+divisa+" "+
							(this.redondearTotales?this.dfRedondeo.format(factura.getTotal()):this.df.formateaDecimal(factura.getTotal())));
			
			item.findViewById(R.id.txLinea2).setVisibility(View.GONE);
			item.findViewById(R.id.txLinea3).setVisibility(View.GONE);
			
			break;
		case 3:
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
			
			// For example, a paid profit of 40 with an unpaid total of 60 shows the profit plus
			// the pending profit in parentheses. With an unpaid total of 0 it shows the profit
			// alone. A paid profit of 0 or less shows only the pending profit.
			if (factura.getBeneficioPagado()>0){

					if(factura.getTotalImpImpagado()>0){
						((TextView) item.findViewById(R.id.txLinea1)).setText(this.ctx.getString(R.string.beneficio)+": "+divisa
								+" "+df.formateaDecimal(factura.getBeneficioPagado())+"\n("+this.ctx.getString(R.string.beneficio_pendiente)+": "+divisa+" "+df.formateaDecimal(factura.getBeneficioPendiente())+")");

					}
					else{
						((TextView) item.findViewById(R.id.txLinea1)).setText(this.ctx.getString(R.string.beneficio)+": "+divisa
								+" "+df.formateaDecimal(factura.getBeneficioPagado()));
	
					}
		
			}
			else{
				((TextView) item.findViewById(R.id.txLinea1)).setText(ctx.getString(R.string.beneficio_pendiente)+": "+divisa+" "+df.formateaDecimal(factura.getBeneficioPendiente()));
			}
			
	
			((TextView) item.findViewById(R.id.txLinea2)).setText(ctx.getString(R.string.costo)+": "+divisa+" "+df.formateaDecimal(factura.getCostoPagado()));
			((TextView) item.findViewById(R.id.txLinea3)).setText(this.ctx.getString(R.string.importe_pagado)+" "+
					divisa+" "+df.formateaDecimal(factura.getImportePagado()));
			
			final float importeImpagado=factura.getTotalImpImpagado();
			// txLinea4 is made visible only in this case, and only when something is still unpaid.
			if (importeImpagado>0){
				item.findViewById(R.id.txLinea4).setVisibility(View.VISIBLE);
				((TextView) item.findViewById(R.id.txLinea4)).setText(this.ctx.getString(R.string.importe_impagado)+" "+divisa+" "+df.formateaDecimal(importeImpagado));
			}
			
			
			break;
		case 4:
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
			
			// For example, a total of 100.6 with rounding on becomes 101, and with 30 already paid
			// the unpaid line shows 71.
			float total;
			if (this.redondearTotales)
				total=Math.round(factura.getTotal());
			else
				total=factura.getTotal();
				
			((TextView) item.findViewById(R.id.txLinea1)).setText(ctx.getString(R.string.importe_impagado)+" "+divisa+" "
					+df.formateaDecimal(total-factura.getTotalImpPartePagada()));
			
			// The paid line appears only when part of the invoice has been paid; otherwise it is
			// removed from the layout.
			if (factura.getTotalImpPartePagada()>0){
			
				((TextView) item.findViewById(R.id.txLinea2)).setText(ctx.getString(R.string.importe_pagado)+" "+divisa+" "+
				df.formateaDecimal(factura.getTotalImpPartePagada()));
				
			}
			else{
				item.findViewById(R.id.txLinea2).setVisibility(View.GONE);
			}
			
			item.findViewById(R.id.txLinea3).setVisibility(View.GONE);
			
			break;
		case 6:
			
			// The seller is placed on a second line under the client name, inside the same text
			// view.
			final String nombrevendedor="\n"+ctx.getString(R.string.vendedor)+" >> "+factura.getNombreVend();
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")"+nombrevendedor);
			((TextView) item.findViewById(R.id.txLinea1)).setText(ctx.getString(R.string.ComisionAntesImpuestos)+": "+divisa+" "
			+df.formateaDecimal(factura.getImporteComisionFacPagada()));
			
			((TextView) item.findViewById(R.id.txLinea2)).setText(ctx.getString(R.string.ComisionAntesImpuestosPendientes)+": "+divisa+" "
					+df.formateaDecimal(factura.getImporteComisionFacImpag()));

			item.findViewById(R.id.txLinea3).setVisibility(View.GONE);
			
			break;
		case 10:
			((TextView)item.findViewById(R.id.nombrecliente)).setText("("+factura.getNombrecli()+")");
			((TextView) item.findViewById(R.id.txLinea1)).setText(ctx.getString(R.string.costo)+": "+divisa+" "
					+df.formateaDecimal(factura.getCosto()));
			
			item.findViewById(R.id.txLinea2).setVisibility(View.GONE);
			item.findViewById(R.id.txLinea3).setVisibility(View.GONE);
			break;
		}
		
		
		// Rows are made clickable and enabled so the listener below receives taps.
		item.setClickable(true);
		item.setEnabled(true);
		

		item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Uses the final invoice captured when the row was built, so the tap opens the
				// document shown in that row.
				abrirFactura(factura.getId(),factura.getNumFac(),factura.getNumPre(),factura.getIdFacRectificada(),factura.getTipo());
				
			}
		});
			

		return item;
	}
	/**
	 * A positive idfacturarectificada marks a rectifying document and opens RectificacionFactura;
	 * zero or a negative value opens AltaFacturas. Both screens receive the same id and number
	 * extras.
	 */
	private void abrirFactura(int id,
			int NumFac,int NumPre,int idfacturarectificada,int tipo) {
		
		Intent intent;
		if (idfacturarectificada>0){
			intent=new Intent(ctx,RectificacionFactura.class);
		}
		else{
			intent=new Intent(ctx,AltaFacturas.class);	
		}
		
		intent.putExtra("IDFactura", id);
		intent.putExtra("nroFactura", NumFac);
		intent.putExtra("nroPresupuesto", NumPre);
		// Only type 3 documents carry the extra TipoDocumento, set to 1; other types get no such
		// extra.
		if (tipo==3){
			intent.putExtra("TipoDocumento", 1);
		}
		
		// Started for a result with request code VER_FACTURA, so the host Activity gets the result in
		// onActivityResult. This is why the constructor takes an Activity.
		ctx.startActivityForResult(intent, Informes.VER_FACTURA);
		
		
	}

}
