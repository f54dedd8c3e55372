package com.welrorix.facturacion.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.GestionUsuarios;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.adaptadores.AdaptadorMeses;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.Utiles;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DbAdapter {

	private SQLiteDatabase mDb;
    private final Context mCtx;

    public void updatePagosParciales(float monto, String fechaEm, String fechaVenc, int idPago) {
		mDb.execSQL("UPDATE PagosParciales SET monto = " + monto + ", fechaEm=?, fechaVen=? WHERE idPago=" + idPago,
				new Object[] {fechaEm, fechaVenc});
	}

    public float getInventarioDisponible(int idArticulo) {
		Cursor c1 = mDb.rawQuery("SELECT Inventario FROM Articulos WHERE Id=" + idArticulo, null);
		// Stays 0 when the article does not exist.
		float invDisponible = 0f;
    	if (c1.moveToFirst()) {
			invDisponible = c1.getFloat(0);
		}
		c1.close();
    	return invDisponible;
    }

    /**
     * Subtracts without any floor, so stock can drop below zero.
     */
    public void reducirInventario(float cant, int idArticulo) {
		mDb.execSQL("UPDATE Articulos SET Inventario = Inventario - " + cant + " WHERE Id=" + idArticulo);
	}

    public void addInventario(float cant, int idArticulo) {
        mDb.execSQL("UPDATE Articulos SET Inventario = Inventario + " + cant+ " WHERE Id=" + idArticulo);
    }

    public String[] getListaCategorias(int idUsuario) {

    	// Includes shared categories with Idusuario 0 and reads the second column of each row.
    	Cursor cur = mDb.rawQuery(
    								"SELECT * FROM CategoriasArticulo " +
    								"WHERE Idusuario=" + idUsuario + " OR Idusuario=0 ORDER BY Descripcion ",
    								null);
        // The array is sized from the row count, so an empty result gives an empty array.
        String[] listaCategorias = new String[cur.getCount()];
        if (cur.moveToFirst()) {
            int i=0;
            do {
                listaCategorias[i] = cur.getString(1);
                i++;
            } while (cur.moveToNext());
        }
		cur.close();
        return listaCategorias;
    }

    public int agregarArticulo(String descripcion, float precioUnitario, String codigo, float inventario, int idUsuario,
    						   String categ, int idCateg, float precioCompra, String codBarra, boolean temporal, boolean lote,
    						   float cantLote, int unidMedida, int ivaprod, int equivalenciaprod) {

        ContentValues nuevoRegistro = new ContentValues();
        nuevoRegistro.put("Descripcion", descripcion);
        nuevoRegistro.put("PrecioUnitario", precioUnitario);
        nuevoRegistro.put("Codigo", codigo);
        nuevoRegistro.put("Inventario", inventario);
        nuevoRegistro.put("Idusuario", idUsuario);
        
        // A non-empty category name takes precedence over idCateg; if the name is not found for
        // this user or the shared user 0, Categoria is left unset.
        if (categ != null && categ.length() > 0) {
	        Cursor cur = mDb.rawQuery( 
					  "SELECT IdCategoria FROM CategoriasArticulo " +
					  "WHERE Descripcion=?  AND (Idusuario=" + idUsuario + " OR Idusuario=0)",
					  new String[] {categ});
	    	
	    	if (cur.moveToFirst()) {
	        	nuevoRegistro.put("Categoria", cur.getInt(0));
	        }
        } else {
        	nuevoRegistro.put("Categoria", idCateg);
        }
        nuevoRegistro.put("PrecioCompra", precioCompra);
        nuevoRegistro.put("CodigoBarra", codBarra);
        nuevoRegistro.put("Temporal", temporal ? 1 : 0);
        nuevoRegistro.put("Lote", lote ? 1 : 0);
        nuevoRegistro.put("Cantidad", cantLote);
        nuevoRegistro.put("UnMedida", unidMedida);
        nuevoRegistro.put("ivaprod", ivaprod);
        nuevoRegistro.put("equivalenciaprod", equivalenciaprod);
        
        // Row id of the new article, or -1 if the insert fails.
        return (int) mDb.insert("Articulos", null, nuevoRegistro);
    }

    public void eliminarTodosArticulosFactura(int idUsuario, int idFactura) {

        mDb.execSQL("DELETE FROM ArticulosPorFactura WHERE Idusuario=" + idUsuario + " AND NumeroFactura=" + idFactura);
    }

    public void agregarArticuloEnFactura(int idFactura, int codigo, float cantidad, float iva, float precioUnitario,
                                         int descuento, int idUsuario, float Equivalencia, int idAux) {

        ContentValues nuevoRegistro = new ContentValues();
        nuevoRegistro.put("NumeroFactura", idFactura);
        nuevoRegistro.put("CodigoArticulo", codigo);
        nuevoRegistro.put("Cantidad", cantidad);
        if (iva == -1) {
            nuevoRegistro.put("Iva", -1);
        } else {
            nuevoRegistro.put("Iva", iva);
        }
        nuevoRegistro.put("PrecioUnitario", precioUnitario);
        // The purchase cost is copied at insertion, so later cost changes leave existing invoice
        // lines unchanged.
        nuevoRegistro.put("PrecioCompra", getPrecioCosto(codigo));
        nuevoRegistro.put("Descuento", descuento);
        nuevoRegistro.put("Idusuario", idUsuario);
        nuevoRegistro.put("Equivalencia", Equivalencia);
        nuevoRegistro.put("IdAux", idAux);

        mDb.insert("ArticulosPorFactura", null, nuevoRegistro);
    }

	public float getPrecioCosto(int idArticulo) {
    	float precio = 0.0f;
    	Cursor c = mDb.rawQuery("SELECT PrecioCompra FROM Articulos WHERE id=" + idArticulo, null);
    	if (c.moveToFirst()) {
    		precio = c.getFloat(0);
    	}
    	c.close();
    	return precio;
    }

	public String getRutaPdfFactura(int idFactura) {
        // Stays empty when the invoice does not exist.
        String ruta = "";
        Cursor c = mDb.rawQuery("SELECT Pdf FROM  Facturas WHERE id=" + idFactura, null);
        if (c.moveToFirst()) {
            ruta = c.getString(0);
        }
        c.close();
        return ruta;
    }

	/**
	 * tipoDoc 1 lists only Tipo 3; tipoDoc 4 lists Tipo 4 documents whose id is not an IdAux of
	 * any line of this user; any other value lists everything but Tipo 3. At most the 200 highest
	 * ids are returned.
	 */
	public ArrayList<ItemLista> getFacturasSeleccion(int idCli, int historico, String anio, int tipoDoc) {
    	ArrayList<ItemLista> facturas = new ArrayList<ItemLista>();
    	int idUser = ConfiguracionUsuario.getIdUsuario(mCtx);
    	String whereTipo;
        if (tipoDoc == 1) {
            whereTipo = " AND Tipo=3 ";
        } else if (tipoDoc == 4) {
            whereTipo = " AND Tipo=" + tipoDoc + " AND " + "id" + " NOT IN (SELECT " + "IdAux" +
                        " FROM " + "ArticulosPorFactura" + " WHERE " + "Idusuario" + "=" + idUser + ") ";
        } else {
            whereTipo = " AND (Tipo<>3)";
        }
    			
    	Cursor c = mDb.rawQuery(
    					"SELECT id,Tipo,Fecha,Numero,Numeropre,Descripcion,Total,Cliente,TipoCalculo,PorcDescTot,IdFacRectificada,Retencion,Descuento " +
    					"FROM facturas " +
    					"WHERE Historico = " + historico + " " +
    					(historico == 1 ? " AND " + this.getWhereAnio(anio) : "") +
    					((idCli > 0) ? " AND Cliente=" + idCli : " AND Idusuario=" + idUser) + 
    					whereTipo +
    					" ORDER  BY " + "id" + " DESC LIMIT 200 ", null);
    	String divisa = Utiles.getDivisa(mCtx);
    	DecimalFormatter df = new DecimalFormatter();

    	if (c.moveToFirst()) {
    		do {

				// Buscamos la cantidad total de esta factura
				int TipoCalculoOriginal = c.getInt(8);
				boolean TipoDeCalculo0 = false;
				if (TipoCalculoOriginal == 0) {
					TipoDeCalculo0 = true;
				}
				float totalIva = 0;
				float totalRecargoEquivalencia = 0;
				float totalDescProd = 0;
				float costo = 0;
				float totalantesdeimpuestos = 0;

				Cursor curArt = mDb.rawQuery("SELECT Iva, Cantidad, PrecioUnitario," +
								" Descuento, PrecioCompra, CodigoArticulo, Equivalencia FROM ArticulosPorFactura " +
								"WHERE NumeroFactura=" + c.getInt(0), null);

				if (curArt.moveToFirst()) {
					do {
						float PorcDescTot = df.redondeo(c.getFloat(9));
						// Line columns: 0 Iva, 1 Cantidad, 2 PrecioUnitario, 3 Descuento in
						// percent, 4 PrecioCompra, 5 CodigoArticulo, 6 Equivalencia. Example:
						// price 10 with 10% is 1 off per unit, and an invoice discount of 5% then
						// takes 0.45 per unit from the remaining 9.
						float descProdPorProdUni = df.redondeo(((curArt.getFloat(2) * curArt.getFloat(3)) / 100));
						float descFacPorProdUni = df.redondeo((((curArt.getFloat(2) - descProdPorProdUni) * PorcDescTot) / 100));
						float descuento = curArt.getFloat(1) * descProdPorProdUni;
						totalDescProd += descuento;
						float descuentofactot = df.redondeo(curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni) * (PorcDescTot / 100));
						// Only positive rates add tax; -1 is stored for lines without IVA.
						if (curArt.getFloat(0) > 0) {//existe iva
							float porcIva = curArt.getFloat(0);
							float totalIvaProd;
							// TipoCalculo 0 rounds tax per unit and multiplies by quantity; other
							// values round once on the discounted line total, so the two can
							// differ by rounding.
							if (TipoDeCalculo0) {
								totalIvaProd = curArt.getFloat(1) * df.redondeo((((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcIva) / 100));
							} else {
								totalIvaProd = df.redondeo((((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni)) - descuentofactot) * porcIva) / 100);
							}
							totalIva += totalIvaProd;
						}
						if (curArt.getFloat(6) > 0) {//existe equivalencia
							float porcEqui = curArt.getFloat(6);
							float totalEquivalenciaProd;
							if (TipoDeCalculo0) {
								totalEquivalenciaProd = curArt.getFloat(1) * df.redondeo((((curArt.getFloat(2) - descProdPorProdUni - descFacPorProdUni) * porcEqui) / 100));
							} else {
								totalEquivalenciaProd = df.redondeo((((curArt.getFloat(1) * (curArt.getFloat(2) - descProdPorProdUni)) - descuentofactot) * porcEqui) / 100);
							}
							totalRecargoEquivalencia += totalEquivalenciaProd;
						}

						float cant = isLote(curArt.getInt(5));
						if (cant != -1) {
							costo += df.redondeo(curArt.getFloat(4) * cant);
							totalantesdeimpuestos += df.redondeo(curArt.getFloat(2) * cant);
						} else {
							costo += curArt.getFloat(4);
							totalantesdeimpuestos += curArt.getFloat(2);
						}

					} while (curArt.moveToNext());
				}
				curArt.close();
				int idFacturaRectificada = c.getInt(10);
				// Ordinary invoices never show negative tax or totals; rectifying ones keep their
				// sign, only NaN is reset.
				if (idFacturaRectificada == 0) {
					if (totalIva < 0) {
						totalIva = 0;
					}
					if (totalRecargoEquivalencia < 0) {
						totalRecargoEquivalencia = 0;
					}
				}

				// Stored Total minus Retencion and Descuento, plus equivalence surcharge and IVA,
				// minus per-product discounts.
				float total =  df.redondeo(c.getFloat(6)) - df.redondeo(c.getFloat(11)) + totalRecargoEquivalencia - df.redondeo(c.getFloat(12)) + totalIva - totalDescProd;
				if (idFacturaRectificada == 0) {
					if (total < 0 || Float.isNaN(total)) {
						total = 0;
					}
				} else {
					if (Float.isNaN(total)) {
						total = 0;
					}
				}
    		
		    	DecimalFormat df2 = ConfiguracionFactura.getDecimalFormatter(mCtx);

            int idclienteaux = c.getInt(7);
			String Nombrecliente;
			Nombrecliente = ejecutaQueryRecuperaCampo(dameSqlNombreCliente(String.valueOf(idclienteaux)),
						"Nombre");

                ItemLista item = new ItemLista(
                            Utiles.getNombreTipo(c.getInt(1), mCtx) + " " + (c.getInt(1) == 1 ? c.getInt(3) : c.getInt(4) == 0 ? c.getInt(3) : c.getInt(4)) + " " + Nombrecliente,
                            mCtx.getString(R.string.fecha_emision_abrev) + c.getString(2),
                            divisa + " " + df2.format(total));
							item.setSubtituloChico(c.getString(5));
            item.setNumero(c.getInt(0));
    				int icon = Utiles.getIcono(c.getInt(1));
    				if (icon > 0) {
				        item.setIcono(icon);
				    }
    				facturas.add(item);
    		} while (c.moveToNext());
    	}

        c.close();
    	return facturas;
    }
    
    public AdaptadorMeses getMeses(int idCli, int historico, String anio) {
    	Cursor cur = mDb.rawQuery(
    			"SELECT Fecha " +
    			" FROM Facturas " +
    			"WHERE Cliente=" + idCli +
		    					" AND Historico=" + historico +
    			(historico == 1 ? " AND " + getWhereAnio(anio) : "") +
    			" GROUP BY Fecha " +
    			"ORDER BY Fecha DESC", null);

    	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
    	AdaptadorMeses listaMeses = new AdaptadorMeses(mCtx, R.layout.checkedtext);
    	if (cur.moveToFirst()) {
			do {
				Date fecha;
                try {
                    fecha = format.parse(cur.getString(0));
                    // Key is "M/yyyy": Date months are zero-based and years count from 1900.
                    // Repeated months are added once; unparseable dates are skipped.
                    String aux = (fecha.getMonth() + 1) + "/" + (fecha.getYear() + 1900);
		            if (listaMeses.getPosition(aux) == -1) {
		            	listaMeses.addItem(aux);
		            }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (cur.moveToNext());
    	}

        cur.close();
    	listaMeses.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    	return listaMeses;
    }

	public int[] getFacturasPeriodo(String periodo, int tipoDoc, int idCli) {
		String whereTipo;
		if (tipoDoc == 1) {
			whereTipo = " AND Tipo=3 ";
		} else {
			whereTipo = " AND Tipo<>3 ";
		}
		// periodo is "M/yyyy" matched as the date suffix. Returns null, not an empty array, when
		// nothing matches.
		Cursor c = mDb.rawQuery("SELECT id FROM Facturas WHERE Cliente=" + idCli + " AND Fecha LIKE '%/" + periodo + "'"+whereTipo, null);
		int[] facts = null;
    	if (c.moveToFirst()) {
    		facts = new int[c.getCount()];
    		do {
    			facts[c.getPosition()] = c.getInt(0);
    		} while (c.moveToNext());
    	}
    	c.close();
    	return facts;
	}

	/**
	 * fecha is "dd/MM/yyyy" and Historico holds "M/yyyy". True when a closed period covers the
	 * date: a same-year close at or after its month, or a next-year close at a month before it.
	 * Example: "3/2024" covers 15/06/2023, since 6 > 3. A date with fewer than three parts gives
	 * false.
	 */
	public boolean isGoingToHistory(String fecha, int idUsuario) {
		boolean resp = false;
		try {
			String fechaSplit[] = fecha.split("/");
			int mes = Integer.valueOf(fechaSplit[1]);
			int anio =  Integer.valueOf(fechaSplit[2]);
			String where = " (anio LIKE '%" + anio + "' OR anio LIKE '%" + (anio + 1) + "' )";

			Cursor cur = mDb.rawQuery("SELECT anio " +
                    "FROM Historico " +
                    "WHERE " + where + " AND idusuario=" + idUsuario, null);
			if (cur.moveToFirst()) {
				do {
					fechaSplit = cur.getString(0).split("/");
					int mes2 = Integer.valueOf(fechaSplit[0]);
					int anio2 =  Integer.valueOf(fechaSplit[1]);
					if (anio2 == anio) {
						if (mes <= mes2) {
							resp = true;
						}
					} else {
						if (anio < anio2) {
							if (mes > mes2) {
								resp = true;
							}
						}
					}
				} while (!resp && cur.moveToNext());
			}
			cur.close();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return resp;
	}
	
	public ArrayList<String> getAniosUsuario(int idUser, int tipoDoc, boolean mostrarToast) {
		return getAnios(0, idUser, tipoDoc, mostrarToast);
	}

    public ArrayList<String> getAniosUsuarioVend(int idUser, int tipoDoc) {
        return getAniosVend(0, idUser, tipoDoc);
    }

	/**
	 * Closing marks the twelve months ending at mes of anio as historic. The Historico row is
	 * inserted only if missing, so closing the same month twice never duplicates it.
	 */
	public void cerrarAnio(String anio, int mes, int idUsuario) {
		
		String where = getWhereAnio(anio, mes);
		Cursor c = mDb.rawQuery("SELECT anio FROM Historico WHERE anio='" + mes + "/" + anio + "' AND Idusuario=" + idUsuario, null);
				
		if (!c.moveToFirst()) {
			mDb.execSQL("INSERT INTO Historico (anio, idusuario) VALUES ('" + mes + "/" + anio + "'," + idUsuario + ");");
		}
		c.close();

		mDb.execSQL("UPDATE Facturas SET Historico = 1 WHERE " +
    				where +
    				"  AND Idusuario=" + idUsuario);
	}
	
	/**
	 * anioMes is "M/yyyy"; the window stops at the nearest earlier closed period of the current
	 * user.
	 */
	public String getWhereAnio(String anioMes) {
		int idUsuario = GestionUsuarios.getIdUsuario(mCtx);
		
		String max[] = getLimitAnio(anioMes, idUsuario);
		
		
		String item[] = anioMes.split("/");
		int mes = Integer.valueOf(item[0]);
				
		return getWhereAnio(item[1], mes, max[1], Integer.valueOf(max[0]));
	}
	
	public String getWhereAnio(String anio, int mes) {
		return getWhereAnio(anio, mes, "", -1);
	}
	
	/**
	 * Builds an OR of Fecha LIKE patterns covering up to twelve months that end at mes of anio,
	 * walking back to January and then from December of the previous year. The walk stops early,
	 * before reaching the month mesLim of anioLim, which is itself left out. Example: anio "2023",
	 * mes 3, limit "2022"/8 gives 3/2023, 2/2023, 1/2023, 12/2022, 11/2022, 10/2022 and 9/2022.
	 * Months are written as plain integers, so 3 never matches a stored "03".
	 */
	public String getWhereAnio(String anio, int mes, String anioLim, int mesLim) {
		String where = "(";
		int mesAux = mes;
		while (true) {
			where += " Fecha LIKE '%/" + mesAux + "/" + anio + "' OR ";
			if (--mesAux <= 0 || (anio.equals(anioLim) && mesAux == mesLim)) {
				break;
			}
		}

		if (mesAux == 0) {
			mesAux = 12;
			int anioAux = Integer.valueOf(anio) - 1;
			while (mesAux != mes && !(anioLim.equals("" + anioAux) && mesAux == mesLim)) {
				where += " Fecha LIKE '%/" + mesAux + "/" + anioAux + "' OR ";
				--mesAux;
			}
		}

		// Drops the trailing "OR " left by the last pattern before closing the parenthesis.
		return where.substring(0, where.length() - 3) + ")";
	}
	
	/**
	 * Finds the closed period nearest before anio ("M/yyyy") among the Historico rows of the same
	 * or previous year. A same-year month below mes always wins over a previous-year one;
	 * otherwise the largest previous-year month above mes is taken. Returns {month, year}, or
	 * {"-1", ""} when none applies.
	 */
	private String[] getLimitAnio(String anio, int idUsuario) {
		String item[] = anio.split("/");
		int mes = Integer.valueOf(item[0]);
		String anioAux = item[1];
		Cursor c = mDb.rawQuery(
				"SELECT anio " +
				"FROM Historico " +
				"WHERE  (anio LIKE '%" + anioAux + "' OR anio LIKE '%" + (Integer.valueOf(anioAux) - 1) + "') " +
				"  AND idusuario=" + idUsuario + ";", null);
				
		int maxMes = -1;
		String maxAnio = "";
		if (c.moveToFirst()) {
    		do {
    			item = c.getString(0).split("/");
    			
    			if (anioAux.equals(item[1])) {
    				int mesAux = Integer.valueOf(item[0]);
    				if (mesAux < mes) {
    					if (item[1].equals(maxAnio)) {
    						if (maxMes < mesAux) {
    							maxMes = mesAux;
    						}
    					} else {
    						maxAnio = item[1];
    						maxMes = mesAux;
    					}
    				}
    			} else if (maxAnio.length() == 0 || item[1].equals(maxAnio)) {
    				int mesAux = Integer.valueOf(item[0]);
    				if (mesAux > mes) {
    					if (maxAnio.length() == 0) {
    						maxAnio = item[1];
    						maxMes = mesAux;
    					} else {
    						if (maxMes < mesAux) {
    							maxMes = mesAux;
    						}
    					}
    				}
    			}
    		} while (c.moveToNext());
    	}
    	
    	c.close();
    	return new String [] {String.valueOf(maxMes), maxAnio};
	}
	
	/**
	 * Reopens the twelve months closed at anio, but stops at the previous closed period so those
	 * months keep Historico = 1.
	 */
	public void abrirAnio(String anio, int idUsuario) {
		String max[] = getLimitAnio(anio, idUsuario);
		
		String item[] = anio.split("/");
		int mes = Integer.valueOf(item[0]);
		String anioAux = item[1];
		String where = getWhereAnio(anioAux, mes, max[1], Integer.parseInt(max[0]));

		mDb.execSQL("DELETE FROM Historico " +
    				" WHERE anio='" + mes + "/" + anioAux + "' AND idusuario=" + idUsuario + ";");

		mDb.execSQL("UPDATE Facturas SET Historico = 0 WHERE " +
    				where + 
    				"  AND Idusuario=" + idUsuario);
	}
	
	public ArrayList<String> getAnios(int idCli, int tipoDoc, boolean mostrarToast) {
		return getAnios(idCli, ConfiguracionUsuario.getIdUsuario(mCtx), tipoDoc, mostrarToast);
	}

	public ArrayList<String> getAniosHistorico(int idUsuario) {
		Cursor cur = mDb.rawQuery("SELECT anio FROM Historico WHERE idusuario = " + idUsuario, null);
		ArrayList<String> anios = new ArrayList<String>();
		if (cur.moveToFirst()) {
			do {
				anios.add(cur.getString(0));
			} while (cur.moveToNext());
		}
		cur.close();
		// Most recent month/year first
		Collections.sort(anios, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String f1[] = lhs.split("/");
				String f2[] = rhs.split("/");
				if (f1[1].equals(f2[1])) {
					return Integer.valueOf(f1[0]) <= Integer.valueOf(f2[0]) 
								? Integer.valueOf(f1[0]) < Integer.valueOf(f2[0]) 
										? 1 : 0 : -1;
				}
				
				return Integer.valueOf(f1[1]) <= Integer.valueOf(f2[1]) ? 1 : -1;
			}
		});
		return anios;
	}
}
