/*
 * Renders each invoice line (CajonProducto) as a row: optional code and description, gross amount
 * of quantity times price, remittance id and lot data. When prices are shown, it also renders the
 * product discount, general invoice discount, tax and equivalence surcharge. TipoDeCalculo0
 * selects how amounts are rounded: true rounds the per-unit amount and then multiplies by
 * quantity, false rounds once on the line total. A positive tax or surcharge amount stored on the
 * line replaces the computed one. porcDescuento, set from outside, applies to every row.
 */
package com.welrorix.facturacion.adaptadores;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.utiles.DecimalFormatter;

import java.text.DecimalFormat;

public class AdaptadorCajon extends ArrayAdapter<Object> {

	private DecimalFormat formateador, formatConDec;
	/**
	 * Placeholder only; the constructor replaces it with the caller's array.
	 */
	private CajonProducto[] listaCajones = new CajonProducto[1];
	private Activity contexto;
	private DecimalFormatter df;
	/**
	 * TipoDeCalculo0 true means per-unit rounding; editando swaps the row's delete icon for an
	 * edit icon.
	 */
	private boolean TipoDeCalculo0,editando = false, mostrarPrecios = true;

	/**
	 * General invoice discount as a whole-number percentage, applied after each line's own product
	 * discount.
	 */
	private int porcDescuento = 0;

	public int getPorcDescuento() {
		return porcDescuento;
	}

	/**
	 * Does not notify; rows show the new percentage only after the next redraw.
	 */
	public void setPorcDescuento(int porcDescuento) {
		this.porcDescuento = porcDescuento;
	}

	public AdaptadorCajon(Activity context, CajonProducto[] cajones,
			boolean tipodecalculo0, boolean mostrarPrecios) {
		// The superclass keeps this same array, so getCount follows its length, while
		// setListaCajones replaces only the field that getView reads.
		super(context, R.layout.cajonproducto, cajones);

		this.listaCajones = cajones;
		this.contexto = context;
		this.formateador = ConfiguracionFactura
				.getDecimalFormatter(context);
		this.formatConDec = ConfiguracionFactura
				.getDecimalFormatEditText(context);
		this.TipoDeCalculo0 = tipodecalculo0;
		this.mostrarPrecios = mostrarPrecios;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = null;
		this.df = new DecimalFormatter(contexto);
		LayoutInflater inflater = contexto.getLayoutInflater();
		// convertView is ignored and a new row is inflated on every call.
		item = inflater.inflate(R.layout.cajonproducto, null);

		TextView lbl1 = (TextView) item.findViewById(R.id.textDescrip);
		String descripcion = listaCajones[position].getDescripcion();

		// An empty code shows just the lower-cased description; otherwise it is shown as "code:
		// description".
		if (listaCajones[position].getCodTx().length() > 0) {
			lbl1.setText(listaCajones[position].getCodTx() + ": "
					+ descripcion.toLowerCase());
		} else {
			lbl1.setText(descripcion.toLowerCase());
		}

		// text Divisa.

		TextView lbl3 = (TextView) item.findViewById(R.id.textDivisa);
		SharedPreferences preferencias = contexto.getSharedPreferences(
				"PreferenciasUsuarios", Context.MODE_PRIVATE);
		// The currency label comes from the user preferences file, falling back to "EUR", and is
		// copied to every amount label in the row.
		String divisa = preferencias.getString("divisa", "EUR");
		lbl3.setText(divisa + " ");

		// text divisa 2
		TextView lbl31 = (TextView) item.findViewById(R.id.textDivisa2);
		lbl31.setText(divisa + " "); // descuentoGenral
		TextView lbl32 = (TextView) item.findViewById(R.id.textDivisa2b);
		lbl32.setText(divisa + " "); // descuentoLocal
		TextView lbl33 = (TextView) item.findViewById(R.id.textDivisa3);
		lbl33.setText(divisa + " "); // Iva
		TextView lbl34 = (TextView) item.findViewById(R.id.textDivisa4);
		lbl34.setText(divisa + " "); // Recargo

		// texto importe.
		TextView lbl4 = (TextView) item.findViewById(R.id.textImporte);
		// Gross amount before any discount, for example 3 × 2.50 = 7.50.
		lbl4.setText(formateador.format((listaCajones[position].getCantidad() * listaCajones[position]
				.getPrecio())));

		// Remesa
		if (listaCajones[position].getIdRemesa().length() > 0) {
			// The remittance block is shown only for a non-empty id; otherwise it keeps the
			// layout's default visibility.
			item.findViewById(R.id.layRemesaCajon).setVisibility(View.VISIBLE);
			((TextView) item.findViewById(R.id.txIdRemesa))
					.setText(listaCajones[position].getIdRemesa());
		}

		// cantidad.
		if (listaCajones[position].getNumAux() > 0) {
			// When getNumAux is positive, both the quantity text and the lot data are skipped.
			item.findViewById(R.id.textCantidad).setVisibility(View.GONE);
		} else {
			/* Datos lote */
			if (listaCajones[position].getDatosLote().length() > 0) {
				TextView txDatosLote = (TextView) item
						.findViewById(R.id.txDatosLote);
				txDatosLote.setText(listaCajones[position].getDatosLote());

				txDatosLote.setVisibility(View.VISIBLE);
			}

			TextView lbl2 = (TextView) item.findViewById(R.id.textCantidad);
			// Yields "(3 x 2.50)" with prices shown, or just "(3)" when they are hidden.
			lbl2.setText("("
					+ formatConDec.format(listaCajones[position].getCantidad())
					+ (this.mostrarPrecios ? " x " : "")
					+ (this.mostrarPrecios ? formateador.format(listaCajones[position].getPrecio())
							: "") + ")");

		}

		// With prices hidden, only the amount labels are hidden; the discount, tax and surcharge
		// blocks keep their layout default.
		if (!this.mostrarPrecios) {
			item.findViewById(R.id.txTitImporte).setVisibility(View.GONE);
			item.findViewById(R.id.textDivisa).setVisibility(View.GONE);
			item.findViewById(R.id.textImporte).setVisibility(View.GONE);
		} else {

			// General discount amount for this line; it is shown at the end only when nonzero.
			double montoDescFac = 0.0;

			if (listaCajones[position].getDescuento() > 0) {// Descuento de
															// producto
				item.findViewById(R.id.layoutDesc).setVisibility(View.VISIBLE);
				// Rounded per-unit product discount, for example price 10 with a 15% discount
				// gives 1.50, and quantity 2 gives a displayed total of 3.00.
				double precioDescuentoUnit = df
						.redondeo((float) listaCajones[position].getPrecio()
								* ((float) listaCajones[position]
										.getDescuento() / 100)),
						cantidad;
				double precioDescuentoUnitTot = listaCajones[position].getCantidad()
						* precioDescuentoUnit;
				// General discount per unit on the already-discounted price: (10 − 1.50) × 10 /
				// 100 = 0.85 when porcDescuento is 10.
				double montoDescFacPorProducto = df
						.redondeo((float) ((listaCajones[position].getPrecio() - precioDescuentoUnit) * porcDescuento / 100.0));
				// Per-unit mode gives 2 × 0.85 = 1.70. The other mode rounds once: 2 × 8.50 =
				// 17.00, times 10% = 1.70. The two differ only when rounding bites.
				if (TipoDeCalculo0) {
					montoDescFac = listaCajones[position].getCantidad() * montoDescFacPorProducto;
				} else {
					cantidad = listaCajones[position].getCantidad();
					double preciocondescuentounitariotot = (float) ((float) cantidad
							* ((float) listaCajones[position].getPrecio() - precioDescuentoUnit));
					montoDescFac = df
							.redondeo(((float) preciocondescuentounitariotot * (float) porcDescuento) / 100);

				}

				((TextView) item.findViewById(R.id.textMontoDescuento))
						.setText(formateador.format(precioDescuentoUnitTot));

				// A tax value of -1 marks a line without tax, and its tax block stays hidden.
				if (listaCajones[position].getIva() != -1) {
					item.findViewById(R.id.layoutIva).setVisibility(
							View.VISIBLE);
					double importeIva = 0.0;

					// A positive stored tax amount wins over the computed one in both modes.
					if (this.TipoDeCalculo0) {
						if (listaCajones[position].getImporteIvaAlbaran() > 0)
							importeIva = listaCajones[position]
									.getImporteIvaAlbaran();
						else {

							// Per-unit tax on the net unit price, (10 − 1.50 − 0.85) × 21% =
							// 1.6065, is rounded and then multiplied by quantity 2.
							importeIva = listaCajones[position].getCantidad()
									* df.redondeo((float) ((listaCajones[position]
											.getPrecio()
											- precioDescuentoUnit - montoDescFacPorProducto) * listaCajones[position]
											.getIva() / 100.0));
						}
					} else {
						if (listaCajones[position].getImporteIvaAlbaran() > 0)
							importeIva = listaCajones[position]
									.getImporteIvaAlbaran();
						else {

							cantidad = listaCajones[position].getCantidad();
							// Line-total mode taxes 2 × 8.50 − 1.70 = 15.30 at 21%, giving 3.213
							// before the single rounding.
							double preciocondescuentounitariotot1 = (float) (cantidad
									* (listaCajones[position].getPrecio() - precioDescuentoUnit)
									- montoDescFac);
							importeIva = df
									.redondeo((float) ((preciocondescuentounitariotot1) * (listaCajones[position]
											.getIva() / 100.0)));
						}
					}
					((TextView) item.findViewById(R.id.textMontoIva))
							.setText(formateador.format(importeIva)); // Iva
					((TextView) item.findViewById(R.id.textIva))
							.setText((ConfiguracionFactura
									.getImpuesto(contexto) + ": "));
				}
				// A surcharge of -1 means none; otherwise it follows the same two rounding modes
				// and the same stored-amount override as the tax.
				if (listaCajones[position].getPorcRecargoEquivalencia() != -1) {
					item.findViewById(R.id.layoutRec).setVisibility(
							View.VISIBLE);

					double importeRecargo = 0.0;

					if (this.TipoDeCalculo0) {
						if (listaCajones[position].getImporteRecargoAlbaran() > 0)
							importeRecargo = listaCajones[position]
									.getImporteRecargoAlbaran();
						else {

							importeRecargo = listaCajones[position]
									.getCantidad()
									* df.redondeo((float) ((listaCajones[position]
											.getPrecio()
											- precioDescuentoUnit - montoDescFacPorProducto) * listaCajones[position]
											.getPorcRecargoEquivalencia() / 100.0));
						}
					} else {
						if (listaCajones[position]
								.getImporteRecargoAlbaran() > 0)
							importeRecargo = listaCajones[position]
									.getImporteRecargoAlbaran();
						else {

							// Surcharge base is the line net of both discounts, for example 15.30
							// × 5.2% before rounding.
							double preciodescuentounitariotot = listaCajones[position]
									.getCantidad()
									* (listaCajones[position]
											.getPrecio() - precioDescuentoUnit)
									- montoDescFac;
							importeRecargo = df
									.redondeo((float) (preciodescuentounitariotot) * ((float) listaCajones[position]
											.getPorcRecargoEquivalencia() / 100));
						}
					}
					((TextView) item.findViewById(R.id.textMontoRecargocajon))
							.setText(formateador.format(importeRecargo)); // recargo
					((TextView) item.findViewById(R.id.textRecargo))
							.setText((ConfiguracionFactura
									.getRecargoCorto(contexto))
									+ ".: ");
				}

			} else {// Sin descuento de producto
				// This branch runs when the product discount is not positive; with 0,
				// precioDescuentoUnit is 0, so the same formulas run on the full price and the
				// product discount block stays hidden.
				double precioDescuentoUnit = df
						.redondeo((float) listaCajones[position].getPrecio()
								* ((float) listaCajones[position]
										.getDescuento() / 100)),
						cantidad;
				// With no product discount, price 10 and porcDescuento 10 give 1.00 general
				// discount per unit.
				double montoDescFacPorProducto = df
						.redondeo((float) ((listaCajones[position].getPrecio() - precioDescuentoUnit) * porcDescuento / 100.0));
				if (TipoDeCalculo0) {
					montoDescFac = listaCajones[position].getCantidad() * montoDescFacPorProducto;
				} else {
					cantidad = listaCajones[position].getCantidad();
					double preciocondescuentounitariotot = (float) ((float) cantidad
							* ((float) listaCajones[position].getPrecio() - precioDescuentoUnit));
					montoDescFac = df
							.redondeo(((float) preciocondescuentounitariotot * (float) porcDescuento) / 100);
				}

				// Same tax logic as the discounted branch, except that no product discount amount
				// is written.
				if (listaCajones[position].getIva() != -1) {
					item.findViewById(R.id.layoutIva).setVisibility(
							View.VISIBLE);

					double importeIva = 0.0;

					if (this.TipoDeCalculo0) {
						if (listaCajones[position].getImporteIvaAlbaran() > 0)
							importeIva = listaCajones[position]
									.getImporteIvaAlbaran();
						else {
							importeIva = listaCajones[position].getCantidad()
									* df.redondeo((float) ((listaCajones[position]
											.getPrecio()
											- precioDescuentoUnit - montoDescFacPorProducto) * listaCajones[position]
											.getIva() / 100.0));
						}
					} else {
						if (listaCajones[position].getImporteIvaAlbaran() > 0)
							importeIva = listaCajones[position]
									.getImporteIvaAlbaran();
						else {
							double preciocondescuentounitariotot = (float) (listaCajones[position]
									.getCantidad()
									* (listaCajones[position]
											.getPrecio() - precioDescuentoUnit)
									- montoDescFac);
							importeIva = df
									.redondeo((float) ((preciocondescuentounitariotot) * (listaCajones[position]
											.getIva() / 100.0)));
						}
					}
					((TextView) item.findViewById(R.id.textMontoIva))
							.setText(formateador.format(importeIva)); // Iva
					((TextView) item.findViewById(R.id.textIva))
							.setText((ConfiguracionFactura
									.getImpuesto(contexto) + ": "));
				}
				if (listaCajones[position].getPorcRecargoEquivalencia() != -1) {
					item.findViewById(R.id.layoutRec).setVisibility(
							View.VISIBLE);
					double importeRecargo = 0.0;

					if (this.TipoDeCalculo0) {
						if (listaCajones[position].getImporteRecargoAlbaran() > 0)
							importeRecargo = listaCajones[position]
									.getImporteRecargoAlbaran();
						else {
							importeRecargo = listaCajones[position]
									.getCantidad()
									* df.redondeo((float) ((listaCajones[position]
											.getPrecio()
											- precioDescuentoUnit - montoDescFacPorProducto) * listaCajones[position]
											.getPorcRecargoEquivalencia() / 100.0));
						}
					} else {
						if (listaCajones[position]
								.getImporteRecargoAlbaran() > 0)
							importeRecargo = listaCajones[position]
									.getImporteRecargoAlbaran();
						else {
							double preciodescuentounitariotot = listaCajones[position]
									.getCantidad()
									* (listaCajones[position]
											.getPrecio() - precioDescuentoUnit)
									- montoDescFac;
							importeRecargo = df
									.redondeo((float) (preciodescuentounitariotot) * ((float) listaCajones[position]
											.getPorcRecargoEquivalencia() / 100));
						}
					}
					((TextView) item.findViewById(R.id.textMontoRecargocajon))
							.setText(formateador.format(importeRecargo)); // recargo
					((TextView) item.findViewById(R.id.textRecargo))
							.setText((ConfiguracionFactura
									.getRecargoCorto(contexto))
									+ ".: ");
				}
			}
			// A porcDescuento of 0 makes montoDescFac 0, which keeps the general discount block
			// hidden.
			if (montoDescFac != 0) {
				item.findViewById(R.id.layoutDescGral).setVisibility(
						View.VISIBLE);
				((TextView) item.findViewById(R.id.textMontoDescGral))
						.setText(formateador.format(montoDescFac));
			}
		}
		// In editing mode the delete icon is replaced by an edit icon; otherwise the layout's icon
		// stays.
		if(isEditando())
			((ImageView)item.findViewById(R.id.imborrarprod)).setImageResource(R.drawable.edit2);
		return item;
	}

	/**
	 * Does not notify, so the caller must trigger a redraw.
	 */
	public void setListaCajones(CajonProducto[] items) {
		listaCajones = items;
	}

	public CajonProducto[] getListaCajones() {
		return listaCajones;
	}

	public void setEditando(boolean editando) {
		this.editando = editando;
	}

	public boolean isEditando() {
		return editando;
	}

	public boolean isMostrarPrecios() {
		return mostrarPrecios;
	}

	public void setMostrarPrecios(boolean mostrarPrecios) {
		this.mostrarPrecios = mostrarPrecios;
		// Notifies so every row redraws at once with amounts shown or hidden.
		this.notifyDataSetChanged();

	}

}
