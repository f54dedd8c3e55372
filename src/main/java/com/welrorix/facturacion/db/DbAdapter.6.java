package com.welrorix.facturacion.db;

import android.content.Context;
import android.content.SharedPreferences;
import com.welrorix.facturacion.utiles.DecimalFormatter;

/**
 * Accumulates invoice totals for up to three IVA rates, their equivalence surcharges, and a base
 * without IVA. Totals only grow here. Nothing in this class resets them.
 */
public class DbAdapter {

	private float BI_TOT1 = 0;

	private float BI_TOT2 = 0;

	private float BI_TOT3 = 0;

	private float BI_TOT0_SINIVA = 0;

	private float IVA_TOT1 = 0;

	private float IVA_TOT2 = 0;

	private float IVA_TOT3 = 0;

	private float Recargo_TOT1 = 0;

	private float Recargo_TOT2 = 0;

	private float Recargo_TOT3 = 0;

	private float porc_IVA_TOT1 = 0;

	private float porc_IVA_TOT2 = 0;

	private float porc_IVA_TOT3 = 0;

	private float baseImp = 0;

	private float porc_EQUI_TOT1 = 0;

	private float porc_EQUI_TOT2 = 0;

	private float porc_EQUI_TOT3 = 0;

	boolean iva1Cambiado = false;

	boolean iva2Cambiado = false;

	boolean iva3Cambiado = false;

	boolean equi1Cambiado = false;

	boolean equi2Cambiado = false;

	boolean equi3Cambiado = false;

	/**
	  Database context.
	*/
	private final Context mCtx;

	//Realiza los calculos de Imponibles,IVAs,Recargos de equivalencia
	private void CalcularImpuestosYBasesImponibles(float TmpCantidad,
			float TmpPrecio, float Tmpdescuento,
			float TmpDescuentoGeneralPorProducto, float porcIva,
			float porcEquiv, DecimalFormatter df, float importeIvaAlbaran,
			float importeRecargoAlbaran, int TipoCalculoOriginal) {

		// Each call adds one line to the running totals. Slot rates are reread from preferences on
		// every call. A rate placed into a slot below lasts for this call only, while the Cambiado
		// flags stay set on the object.
		SharedPreferences preferenciasFactura;
		preferenciasFactura = mCtx.getSharedPreferences(
				"PreferenciasFactura", Context.MODE_PRIVATE);
		float porcentajeiva1, porcentajeiva2, porcentajeiva3, porcentajeEqui1, porcentajeEqui2, porcentajeEqui3;
        // Comprobacion de si se trata de un descuento porcentual o no, para conocer el tipo de calculo para la base imponible
		// 1 porcentual 0 descuento linea
		boolean TipoDeCalculo0;
		// Only 0 selects per-line discount mode. Any other value takes the percentage path.
		if (TipoCalculoOriginal == 0)
			TipoDeCalculo0 = true;
		else
			TipoDeCalculo0 = false;

		porcentajeiva1 = Float.parseFloat(String.valueOf(preferenciasFactura
				.getFloat("iva", 0)));
		porcentajeiva2 = Float.parseFloat(String.valueOf(preferenciasFactura
				.getFloat("iva2", 0)));
		porcentajeiva3 = Float.parseFloat(String.valueOf(preferenciasFactura
				.getFloat("iva3", 0)));

		porcentajeEqui1 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia", 0)));
		porcentajeEqui2 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia2", 0)));
		porcentajeEqui3 = Float.parseFloat(String
				.valueOf(preferenciasFactura.getFloat("equivalencia3", 0)));

		//Si els IVA no son iguals a los que he almacenado
		if (porcIva != porcentajeiva1 && porcIva != porcentajeiva2
				&& porcIva != porcentajeiva3 && !iva1Cambiado) {
			// A rate that matches none of the stored ones takes the first slot whose flag is still
			// clear. Once all three flags are set, an unknown nonzero rate matches no slot and
			// adds nothing. A rate of 0 or -1 sets the flag but leaves the slot unchanged.
			iva1Cambiado = true;
			if (porcIva != -1 && porcIva != 0)
				porcentajeiva1 = porcIva;
		} else if (iva1Cambiado && porcIva != porcentajeiva1
				&& porcIva != porcentajeiva2 && porcIva != porcentajeiva3
				&& !iva2Cambiado) {
			iva2Cambiado = true;
			if (porcIva != -1 && porcIva != 0)
				porcentajeiva2 = porcIva;
		} else if (iva1Cambiado && iva2Cambiado && porcIva != porcentajeiva1
				&& porcIva != porcentajeiva2 && porcIva != porcentajeiva3
				&& !iva3Cambiado) {
			iva3Cambiado = true;
			if (porcIva != -1 && porcIva != 0)
				porcentajeiva3 = porcIva;
		}

		//Si els Equi no son iguals a los que he almacenado
		if (porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2
				&& porcEquiv != porcentajeEqui3 && !equi1Cambiado) {
			// This uses the same slot assignment as IVA but with separate flags. A line's
			// surcharge slot need not match its IVA slot.
			equi1Cambiado = true;
			if (porcEquiv != -1 && porcEquiv != 0)
				porcentajeEqui1 = porcEquiv;
		} else if (equi1Cambiado && porcEquiv != porcentajeEqui1
				&& porcEquiv != porcentajeEqui2 && porcEquiv != porcentajeEqui3
				&& !equi2Cambiado) {
			equi2Cambiado = true;
			if (porcEquiv != -1 && porcEquiv != 0)
				porcentajeEqui2 = porcEquiv;
		} else if (equi1Cambiado && equi2Cambiado
				&& porcEquiv != porcentajeEqui1 && porcEquiv != porcentajeEqui2
				&& porcEquiv != porcentajeEqui3 && !equi3Cambiado) {
			equi3Cambiado = true;
			if (porcEquiv != -1 && porcEquiv != 0)
				porcentajeEqui3 = porcEquiv;
		}

		// CALCULO R. EQUI
		// Sistema por defecto (dto. lineas)
		if (TipoDeCalculo0) {
			if (porcentajeEqui1 == porcEquiv) {
				// A positive amount passed in is added as is. Zero or negative falls back to
				// computing it from the price.
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT1 += importeRecargoAlbaran;
				} else {
					// Line mode rounds the per-unit amount, then multiplies by quantity, so
					// rounding differences scale with quantity. Example: price 10, discount 1,
					// general discount 0.5 and rate 21 give a unit base of 8.5 and a unit tax of
					// 1.785 before rounding, times 3 units.
					Recargo_TOT1 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcEquiv
							/ 100)
							* TmpCantidad;
				}
				porc_EQUI_TOT1 = porcEquiv;
			} else if (porcentajeEqui2 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT2 += importeRecargoAlbaran;
				} else {
					Recargo_TOT2 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcEquiv
							/ 100)
							* TmpCantidad;

				}
				porc_EQUI_TOT2 = porcEquiv;
			} else if (porcentajeEqui3 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT3 += importeRecargoAlbaran;
				} else {
					Recargo_TOT3 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcEquiv
							/ 100)
							* TmpCantidad;
				}
				porc_EQUI_TOT3 = porcEquiv;
			}
		} else {
			// Porcentual
			if (porcentajeEqui1 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT1 += importeRecargoAlbaran;
				} else {
					// Percentage mode takes the general discount off the line total once and
					// rounds once. Example: (10 - 1) * 3 - 0.5 = 26.5 base, which at 21 gives
					// 5.565 before rounding.
					Recargo_TOT1 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcEquiv / 100);
				}
				porc_EQUI_TOT1 = porcEquiv;
			} else if (porcentajeEqui2 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT2 += importeRecargoAlbaran;
				} else {
					Recargo_TOT2 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcEquiv / 100);
				}
				porc_EQUI_TOT2 = porcEquiv;
			} else if (porcentajeEqui3 == porcEquiv) {
				if (importeRecargoAlbaran > 0) {
					Recargo_TOT3 += importeRecargoAlbaran;
				} else {
					Recargo_TOT3 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcEquiv / 100);
				}
				porc_EQUI_TOT3 = porcEquiv;
			}
		}
		//CALCULO IVA

		// Sistema por defecto (dto. lineas)
		if (TipoDeCalculo0) {
			if (porcentajeiva1 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT1 += importeIvaAlbaran;
				} else {
					IVA_TOT1 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcIva
							/ 100)
							* TmpCantidad;
				}
				porc_IVA_TOT1 = porcIva;

				// The base is added even when a passed-in IVA amount replaced the computed tax.
				BI_TOT1 += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;

			} else if (porcentajeiva2 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT2 += importeIvaAlbaran;
				} else {
					IVA_TOT2 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcIva
							/ 100)
							* TmpCantidad;
				}
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;
			} else if (porcentajeiva3 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT3 += importeIvaAlbaran;
				} else {
					IVA_TOT3 += df.redondeo((TmpPrecio - Tmpdescuento
							- TmpDescuentoGeneralPorProducto)
							* porcIva
							/ 100)
							* TmpCantidad;
				}
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;
			} else if (porcIva == 0 || porcIva == -1) {
				// Lines with rate 0 or -1 that match no slot go to the base without IVA and add no
				// tax.
				BI_TOT0_SINIVA += df.redondeo(TmpPrecio - Tmpdescuento
						- TmpDescuentoGeneralPorProducto)
						* TmpCantidad;
			}
		} else {
			// Porcentual
			if (porcentajeiva1 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT1 += importeIvaAlbaran;
				} else {
					IVA_TOT1 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* (porcIva / 100));
				}
				porc_IVA_TOT1 = porcIva;
				BI_TOT1 += df.redondeo((TmpPrecio - Tmpdescuento) * TmpCantidad
						- TmpDescuentoGeneralPorProducto);
			} else if (porcentajeiva2 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT2 += importeIvaAlbaran;
				} else {
					IVA_TOT2 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcIva / 100);
				}
				porc_IVA_TOT2 = porcIva;
				BI_TOT2 += df.redondeo((TmpPrecio - Tmpdescuento) * TmpCantidad
						- TmpDescuentoGeneralPorProducto);
			} else if (porcentajeiva3 == porcIva) {
				if (importeIvaAlbaran > 0) {
					IVA_TOT3 += importeIvaAlbaran;
				} else {
					IVA_TOT3 += df
							.redondeo(((TmpPrecio - Tmpdescuento) * TmpCantidad - TmpDescuentoGeneralPorProducto)
									* porcIva / 100);

				}
				porc_IVA_TOT3 = porcIva;
				BI_TOT3 += df.redondeo((TmpPrecio - Tmpdescuento) * TmpCantidad
						- TmpDescuentoGeneralPorProducto);
			} else if (porcIva == 0 || porcIva == -1) {
				BI_TOT0_SINIVA += df.redondeo((TmpPrecio - Tmpdescuento)
						* TmpCantidad - TmpDescuentoGeneralPorProducto);
			}
		}
		// This is recomputed from all four base accumulators on each call, so it always holds the
		// running total base.
		baseImp = BI_TOT1 + BI_TOT2 + BI_TOT3 + BI_TOT0_SINIVA;
	}

}
