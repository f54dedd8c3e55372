package com.welrorix.facturacion.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DbAdapter {

	private SQLiteDatabase mDb;
	private final Context mCtx;

	//Almacenan los importes de impuestos y bases imponibles de la factura en curso
	private float BI_TOT0_SINIVA;
	private float BI_TOT1;
	private float BI_TOT2;
	private float BI_TOT3;
	private float IVA_TOT1;
	private float IVA_TOT2;
	private float IVA_TOT3;
	private float Recargo_TOT1;
	private float Recargo_TOT2;
	private float Recargo_TOT3;
	private float porc_IVA_TOT1;
	private float porc_IVA_TOT2;
	private float porc_IVA_TOT3;
	private float porc_EQUI_TOT1;
	private float porc_EQUI_TOT2;
	private float porc_EQUI_TOT3;

	public ArrayList<String> getAnios(int idCli, int idUser, int tipoDoc, boolean mostrarToast) {
		String wheretipodoc;
		// tipoDoc 0 lists every document except Tipo 3; any other value lists Tipo 3 only. A
		// positive idCli ignores user, historico and type.
		if (tipoDoc == 0) {
			wheretipodoc = " AND Tipo<>3 ";
		} else {
			wheretipodoc = " AND Tipo=3";
		}
		Cursor cur = mDb.rawQuery("SELECT Fecha AS anio FROM Facturas " + (idCli > 0 ? ("WHERE Cliente=" + idCli)
				: "WHERE Idusuario=" + idUser + " AND historico = 0 " + wheretipodoc)
				+ " GROUP BY anio", null);
		ArrayList<String> listaAnios = new ArrayList<>();
		if (cur.moveToFirst()) {
			do {
				// The last four characters of Fecha are taken as the year. Grouping is by the full
				// date, so repeated years are dropped here.
				String aux = cur.getString(0).substring(cur.getString(0).length() - 4);
				if (listaAnios.indexOf(aux) == -1)
					listaAnios.add(aux);
			} while (cur.moveToNext());
		} else {
			if (mostrarToast) {
				Toast toast = Toast.makeText(mCtx, mCtx.getString(R.string.noyears), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		cur.close();
		// This puts the newest year first. Plain string order is correct because every entry has
		// four digits.
		Comparator<String> comparador = Collections.reverseOrder();
		Collections.sort(listaAnios, comparador);
		return listaAnios;
	}

	public ArrayList<String> getAniosVend(int idCli, int idUser, int tipoDoc) {
		Cursor cur = mDb.rawQuery("SELECT Fecha AS anio FROM Facturas " + (idCli > 0 ? ("WHERE Cliente=" + idCli)
						: "WHERE Idusuario=" + idUser + " AND " + "historico" + " = 0 " + (tipoDoc == 0 ? " AND Tipo<>3 " : " AND Tipo=3") + "and vendedor > 0")
				+ " GROUP BY anio", null);
		ArrayList<String> listaAnios = new ArrayList<>();
		if (cur.moveToFirst()) {
			do {
				String aux = cur.getString(0).substring(cur.getString(0).length() - 4);
				if (listaAnios.indexOf(aux) == -1)
					listaAnios.add(aux);
			} while (cur.moveToNext());
		} else {
			Toast toast = Toast.makeText(mCtx, mCtx.getString(R.string.noyears), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		cur.close();
		return listaAnios;
	}

	public ArrayAdapter<String> getAniosAdapter(int idCli, int tipoDoc) {
		ArrayAdapter<String> listaAnios = new ArrayAdapter<>(mCtx, R.layout.checkedtext, getAnios(idCli, tipoDoc, false));
		listaAnios.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		return listaAnios;
	}

	public ArrayList<Factura> getFacturas(String periodo, int idUser, int tipo, int numCli, int numVend, Date fechaDesde, Date fechaHasta) {
		int historico = 0;
		// The -1 and 3 arguments switch filters off: no amount, year or quarter limit, and any
		// payment or sent state. The year is passed as "12/" plus periodo.
		return getFacturas(numCli, "12/" + periodo, new DecimalFormatter(), idUser, tipo, "", fechaDesde, fechaHasta, -1f, -1f, historico, -1, -1, 0, "", numVend, 0, 3, 3);
	}

	public ArrayList<Factura> getFacturas(int numCli, String anio, Date fechaDesde, Date fechaHasta, float importeDesde, float importeHasta, String descripcion, int anioFiltro, int trimestre, int idfacturarectificada, String nombrecli, int numVend, int tipo, int filtroPago, int filtroEnvio) {
		return getFacturas(numCli, anio, new DecimalFormatter(), 0, tipo, descripcion, fechaDesde, fechaHasta, importeDesde, importeHasta, 1, anioFiltro, trimestre, idfacturarectificada, nombrecli, numVend, 0, filtroPago, filtroEnvio);
	}

	// Devuelve la factura con el id indicado, o null si no existe
	public Factura getFactura(int id){
		// A positive id makes the query ignore the other filters, which are all passed disabled
		// here.
		ArrayList<Factura> facts=getFacturas(0, null, new DecimalFormatter(mCtx), 0,0, null, null, null, -1f, -1f, 0, -1, -1, 0, null, 0, id, 3, 3);
		return facts.size()>0 ? facts.get(0):null;
	}

	public Factura getFacturaAlbaran(int id){
		ArrayList<Factura> facts=getFacturasAlbaran(0, null, new DecimalFormatter(mCtx), 0,0, null, null, null, -1f, -1f, 0, -1, -1, 0, null, 0, id, 3, 3);
		return facts.size()>0 ? facts.get(0):null;
	}

	/**
	 * @param numCli -1 todos los clientes, de lo contrario cliente concreto
	 */
	public ArrayList<Factura> getFacturas(int numCli, String anio, DecimalFormatter df, int idUser, int tipo, String descripcion, Date fechaDesde, Date fechaHasta, float importeDesde, float importeHasta, int historico, int anioFiltro, int trimestre, int idfacturarectificada, String nombrecli, int numVend, int idFactura, int filtroPago, int filtroEnvio) {
		ArrayList<Factura> facts = new ArrayList<>();
		String filtroTot = "";
		String filtro1 = "";
		// numCli -1 selects the configured current user and a positive value selects one client.
		// With 0, the given vendor is used if numVend > 0, otherwise idUser. Any other negative
		// value gives idUser's invoices that have a vendor. Every branch adds a condition, so the
		// WHERE below is never empty.
		if (numCli != -1) {
			if (numCli > 0) {
				filtro1 = "Cliente=" + numCli;
				filtroTot = filtroTot+filtro1;
			}else{
				if (numVend > 0) {
					if (numCli>0) filtroTot += filtro1+" AND ";
					String filtro2 = "Vendedor=" + numVend;
					filtroTot = filtroTot + filtro2;
				} else {
					if (numCli==0) {
						filtroTot += "Idusuario=" + idUser;
					}else{
						filtroTot += "Idusuario=" + idUser + " and Vendedor > 0";
					}
				}
			}
		} else {
			filtroTot += "Idusuario=" + ConfiguracionUsuario.getIdUsuario(mCtx);
		}
		// filtroEnvio 3 means no filter on sent status, 1 means sent only, and any other value
		// means unsent only. filtroPago uses 3, 1 and 2 the same way for paid status.
		if (filtroEnvio!=3) {
			if (filtroTot.length()>0) filtroTot+=" AND ";
			if (filtroEnvio==1) {
				filtroTot += "Enviado=1";
			} else {
				filtroTot += "Enviado=0";
			}
		}
		filtroTot=" WHERE "+filtroTot;
		String columnas = "id, Tipo, Fecha, Total, Retencion, Equivalencia, Descuento, Pagada, FechaVencimiento, Numero, NumeroPre, Descripcion, PorcDescTot, IdFacRectificada, cliente, TipoCalculo,OcultarPrecios,Vendedor,porcentajecomision,Enviado,RegimenEspecial1";
		Cursor cur;
		// A positive id bypasses every SQL filter. The date, quarter, year, payment and amount
		// checks below still run, so callers fetching by id pass them disabled.
		if (idFactura>0){
			cur=mDb.rawQuery("SELECT " + columnas + " FROM Facturas WHERE id=" + idFactura, null);
		}else {
			if (anio==null || anio.length()==0){
				// Without a year, Historico is always 0 whatever the historico argument says. With
				// a year, historico -1 drops the Historico condition.
				cur = mDb.rawQuery("SELECT " + columnas + " FROM Facturas " + filtroTot + " " + (tipo > 0 ? ("AND Tipo=" + tipo) : "") + "   AND Descripcion like ? AND Historico = 0 ORDER BY Numero+NumeroPre desc, Fecha desc", new String[]{"%" + descripcion + "%"});
			} else {
				cur = mDb.rawQuery("SELECT " + columnas + " FROM Facturas " + filtroTot + " and " + getWhereAnio(anio) + " " + (tipo > 0 ? ("AND Tipo=" + tipo) : "") + (historico > -1 ? (" AND Historico=" + historico) : "") + "  AND Descripcion like ? ORDER BY Numero+NumeroPre desc, Fecha desc", new String[]{"%" + descripcion + "%"});
			}
		}
		if (cur.moveToFirst()) {
			int COL_ENVIADA=cur.getColumnIndex("Enviado");
			int COL_REGIMEN_ESPECIAL=cur.getColumnIndex("RegimenEspecial1");
			do {
				int TipoCalculoOriginal = cur.getInt(15);
				boolean TipoDeCalculo0;

				if (TipoCalculoOriginal == 0) TipoDeCalculo0 = true;
				else TipoDeCalculo0 = false;

				Factura factura = new Factura(cur.getInt(0));
				factura.setFechaEmision(cur.getString(2));
				factura.setFechaVencim(cur.getString(8));
				boolean valido=true;
				//se comprueba que esté dentro del rango de fechas pedidas
				if (valido && fechaDesde != null) {
					if (fechaHasta != null) {
						factura.getFechaEmision().setSeconds(1);
						if (fechaDesde.after(factura.getFechaEmision()) || fechaHasta.before(factura.getFechaEmision()))
							valido = false;
					} else if (!(factura.getFechaEmision().getYear()==fechaDesde.getYear() && factura.getFechaEmision().getMonth()==fechaDesde.getMonth() && factura.getFechaEmision().getDate()==fechaDesde.getDate())) {
						valido = false;
					}
				}
				if (valido && trimestre != -1) {
					// trimestre is zero-based against Date.getMonth, where January is 0. For
					// example, trimestre 1 gives months 3, 4 and 5, which are April to June.
					int mes = trimestre * 3;
					int mesFac=factura.getFechaEmision().getMonth();
					if (mesFac != mes && mesFac != mes + 1 && mesFac != mes + 2)
						valido = false;
				}
				if (valido && anioFiltro != -1) {
					// Date.getYear counts from 1900, so 2021 reads as 121.
					if (factura.getFechaEmision().getYear() + 1900 != anioFiltro)
						valido = false;
				}
				factura.setPagada(cur.getInt(7) == 1);
				if (filtroPago != 3) {
					if (filtroPago == 1 && !factura.isPagada()) valido=false;
					else if (filtroPago == 2 && factura.isPagada()) valido=false;
				}
				if (valido) {
					factura.setOcultarPrecios(cur.getInt(cur.getColumnIndex("OcultarPrecios"))==1);
					factura.setIdFacRectificada(cur.getInt(13));
					factura.setNumPre(cur.getInt(10));
					factura.setNumFac(cur.getInt(9));
					float totalIva = 0;
					float totalRecargoEquivalencia = 0;
					float totalDescProd = 0;
					factura.setTipo(cur.getInt(1));
					float costoTotal = 0;
					float TotalAntesDeImpuestos = 0;
					float totalDescPorFac = 0;

					float total1 = 0;
					float total2 = 0;
					float total3 = 0;

					// This must run before the line loop. The tax and base totals are instance
					// fields accumulated with +=, shared by every invoice in this loop and by any
					// call made during it that writes them.
					InicializarImportesImpuestos();

					float PorcDescTot = df.redondeo(cur.getFloat(12));

					Cursor curArt = mDb.rawQuery("SELECT Iva, Cantidad, PrecioUnitario, Descuento, PrecioCompra, CodigoArticulo, Equivalencia,idaux FROM ArticulosPorFactura WHERE NumeroFactura=" + cur.getInt(0), null);
					int idaux_anterior = 0;
					int idaux_albaran = 0;
					if (curArt.moveToFirst()) {
						do {
							idaux_albaran = curArt.getInt(7); //Es un albaran de una factura
							if (idaux_albaran != 0) {
								// A delivery note's totals are loaded only when idaux differs from
								// the previous line. A note whose lines are not adjacent is
								// therefore added once per run of lines.
								if (idaux_anterior != idaux_albaran) {
									idaux_anterior = idaux_albaran;
									Factura facAux = getFacturaAlbaran(idaux_albaran);
									float total0 = facAux.getBaseImp0();
									total1 = facAux.getBaseImp1();
									total2 = facAux.getBaseImp2();
									total3 = facAux.getBaseImp3();

									if (total0 != 0) BI_TOT0_SINIVA += total0;
									if (total1 != 0) {
										IVA_TOT1 = IVA_TOT1 + facAux.getIvaTot1();
										Recargo_TOT1 = Recargo_TOT1 + facAux.getRecargoTot1();
										BI_TOT1 += total1;
										totalIva += IVA_TOT1;
										totalRecargoEquivalencia += Recargo_TOT1;
									}
									if (total2 != 0) {
										IVA_TOT2 = IVA_TOT2 + facAux.getIvaTot2();
										Recargo_TOT2 += facAux.getRecargoTot2();
										BI_TOT2 += total2;
										totalIva += IVA_TOT2;
										totalRecargoEquivalencia += Recargo_TOT2;
									}
									if (total3 != 0) {
										IVA_TOT3 = IVA_TOT3 + facAux.getIvaTot3();
										Recargo_TOT3 += facAux.getRecargoTot3();
										BI_TOT3 += total3;
										totalIva += IVA_TOT3;
										totalRecargoEquivalencia += Recargo_TOT3;
									}
								}
							} else {
								// The discounts chain: the invoice-wide percentage applies to the
								// price already reduced by the line discount. A price of 10 with a
								// 5% line discount gives 0.5 per unit. With PorcDescTot 10, the
								// invoice discount is then 9.5 * 10% = 0.95 per unit.
								float descProdPorProdUni = df.redondeo(curArt.getFloat(2) * curArt.getFloat(3) / 100);
								float descFacPorProdUni = df.redondeo((curArt.getFloat(2) - descProdPorProdUni) * PorcDescTot / 100);
								float descuento = curArt.getFloat(1) * descProdPorProdUni;
								totalDescProd += descuento;
								float descuentofactot = df.redondeo(curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) * (PorcDescTot / 100));
								totalDescPorFac += descuentofactot;

								float porcIva = curArt.getFloat(0);

								// si el porcentaje es mayor cero calculo el iva
								if (porcIva > 0) {
									float totalIvaProd;
									if (TipoDeCalculo0) {
										// Calculation type 0 rounds the tax per unit and then
										// multiplies by quantity; other types round once on the
										// whole line. Take quantity 3, price 10, a 5% line
										// discount and a 10% invoice discount. The unit base is 10
										// - 0.5 - 0.95 = 8.55, and 21% of it is 1.7955 per unit
										// before rounding. The line branch instead takes 21% of
										// 28.5 - 2.85 = 25.65, which is 5.3865 before rounding.
										totalIvaProd = curArt.getFloat(1) * df.redondeo((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcIva / 100);
									} else {
										totalIvaProd = df.redondeo((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) - descuentofactot) * porcIva / 100);
									}
									totalIva += totalIvaProd;
								}

								//Codigo para la Equivalencia. se puede dar el caso que no cobre iva pero si el recargo de equivalencia
								float porcEqui = curArt.getFloat(6);
								if (curArt.getFloat(6) > 0) {
									float totalEquivalenciaProd;
									if (TipoDeCalculo0) {
										totalEquivalenciaProd = curArt.getFloat(1) * df.redondeo((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcEqui / 100);
									} else {
										totalEquivalenciaProd = df.redondeo((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) - descuentofactot) * porcEqui / 100);
									}
									totalRecargoEquivalencia += totalEquivalenciaProd;
								}

								//Se asigna el precio de compra original
								float costo = 0;
								float totalantesdeimpuestos = 0;
								// isLote returns -1 when the article is not a lot. Any other value
								// multiplies both purchase cost and unit price for each unit sold.
								float cant = isLote(curArt.getInt(5));
								//Esta en la tabla lotes
								if (cant != -1) {
									costo += df.redondeo(curArt.getFloat(4) * cant);
									// Hay que añadir el subtotal total del lote
									totalantesdeimpuestos += df.redondeo(curArt.getFloat(2) * cant);
								} else {
									//si no está en lotes todo normal
									costo += curArt.getFloat(4);
									totalantesdeimpuestos += curArt.getFloat(2);
								}
								costoTotal += df.redondeo(curArt.getFloat(1) * costo);
								TotalAntesDeImpuestos += df.redondeo(curArt.getFloat(1) * totalantesdeimpuestos);

								float cantidad = curArt.getFloat(1);
								float precio = curArt.getFloat(2);
								CalcularImpuestosYBasesImponibles(cantidad, precio, descProdPorProdUni, TipoDeCalculo0 ? descFacPorProdUni : descuentofactot, porcIva, porcEqui, df, 0, 0, TipoCalculoOriginal);
							}

						} while (curArt.moveToNext());
					}
					curArt.close();

					factura.setPorciva1(porc_IVA_TOT1);
					factura.setPorciva2(porc_IVA_TOT2);
					factura.setPorciva3(porc_IVA_TOT3);
					factura.setPorcRecargo1(porc_EQUI_TOT1);
					factura.setPorcRecargo2(porc_EQUI_TOT2);
					factura.setPorcRecargo3(porc_EQUI_TOT3);
					factura.setIvaTot1(IVA_TOT1);
					factura.setIvaTot2(IVA_TOT2);
					factura.setIvaTot3(IVA_TOT3);
					factura.setRecargoTot1(Recargo_TOT1);
					factura.setRecargoTot2(Recargo_TOT2);
					factura.setRecargoTot3(Recargo_TOT3);
					factura.setBaseImp1(BI_TOT1);
					factura.setBaseImp2(BI_TOT2);
					factura.setBaseImp3(BI_TOT3);
					factura.setBaseImp0(BI_TOT0_SINIVA);
					factura.setPorcDescTot(PorcDescTot);
					factura.setTipoCalculo(TipoCalculoOriginal);

					//En facturas normales, Si el total del desct es mayor q el total del valor bruto
					// el total del Iva y el Recargo no hay que restarlo pq sino se descuadra la factura
					//por lo que no es posible que se descuente más que el total bruto sino es en las facturas
					//rectificativas
					int idFacturaRectificada = cur.getInt(13);
					if (idFacturaRectificada == 0) {
						if (totalIva < 0) totalIva = 0;
						if (totalRecargoEquivalencia < 0)
							totalRecargoEquivalencia = 0;
					}
					// The total is summed from the per-rate fields, not from totalIva and
					// totalRecargoEquivalencia. The zero clamp above therefore changes only what
					// setIva and setEquivalencia store. The retention column is subtracted after
					// rounding.
					float total = BI_TOT0_SINIVA + BI_TOT1 + BI_TOT2 + BI_TOT3 + IVA_TOT1 + IVA_TOT2 + IVA_TOT3 + Recargo_TOT1 + Recargo_TOT2 + Recargo_TOT3 - df.redondeo(cur.getFloat(4));
					float subtotal = cur.getFloat(3);
					factura.setSubtotal(subtotal);
					if (idFacturaRectificada == 0) {
						//Este parche se hace para que no salgan totales negativos con facturas normales
						if (total < 0 || Float.isNaN(total)) total = 0;
					} else {
						if (Float.isNaN(total)) total = 0;
					}
					factura.setTotal(total);
					factura.setIva(totalIva);
					factura.setRetencion(df.redondeo(cur.getFloat(4)));
					factura.setEquivalencia(totalRecargoEquivalencia);
					factura.setDescuento(totalDescProd);
					//este campo es el descuento total aplicado a todos los productos
					factura.setDescuentoFac(totalDescPorFac);
					factura.setDescripcion(cur.getString(11));
					factura.setCosto(costoTotal);
					factura.setTotalAntesImpuestos(TotalAntesDeImpuestos);


					String nombreClienteCompleto="";
					String nif="";
					String mailcli = "";
					String cliNombCol;
					// Tipo 3 documents read the purchase order preferences; lower types read the
					// invoice ones.
					if (ConfiguracionFactura.VerNombreComercial(mCtx,factura.getTipo()<3 ? "PreferenciasFactura" : "PreferenciasOrdenCompra"))
						cliNombCol="NombreComercial";
					else
						cliNombCol="Nombre";

					Cursor c= mDb.rawQuery("SELECT "+cliNombCol+",ValorNifCif,MailCli FROM Clientes WHERE IdCliente="+cur.getInt(14),null);
					// An unknown client leaves name, NIF and mail as empty strings.
					if (c.moveToFirst()){
						nombreClienteCompleto=c.getString(0);
						nif=c.getString(1);
						mailcli = c.getString(2);
					}
					c.close();
					factura.setNombrecli(nombreClienteCompleto);
					factura.setNifCli(nif);
					factura.setMailCli(mailcli);
					factura.setComision(cur.getFloat(cur.getColumnIndex("porcentajecomision")));
					String nombreVendedor = ejecutaQueryRecuperaCampo(dameSqlNombreComercialCliente(String.valueOf(cur.getInt(cur.getColumnIndex("Vendedor")))),"NombreComercial");
					factura.setNombreVend(nombreVendedor);
					factura.setEnviada(cur.getInt(COL_ENVIADA)==1);
					factura.setRegimenEspecial1(cur.getInt(COL_REGIMEN_ESPECIAL));

					// The amount range is checked only now because it applies to the derived
					// total. importeDesde -1 disables both bounds.
					if (importeDesde != -1 && (factura.getTotal() < importeDesde || factura.getTotal() > importeHasta)) valido = false;
					if (valido) {
						Cursor curPagos = getmDb().rawQuery("SELECT SUM(monto) FROM PagosParciales WHERE idFactura=" + cur.getInt(0) + " AND pagada = 1", null);
						// SUM returns one row even when no payments match; its value is then NULL.
						if (curPagos.moveToFirst()) {
							factura.setTotalImpPartePagada(curPagos.getFloat(0));
						} else {
							if (!factura.isPagada()) total = 0;
							factura.setTotalImpPartePagada(total);
						}
						curPagos.close();
						facts.add(factura);
					}
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return facts;
	}

}
