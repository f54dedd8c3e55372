package com.welrorix.facturacion.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welrorix.facturacion.ConfiguracionFactura;
import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import java.util.ArrayList;
import java.util.Date;

public class DbAdapter {

    private SQLiteDatabase mDb;

    private float BI_TOT1_ALB,BI_TOT0_SINIVA_ALB, BI_TOT2_ALB, BI_TOT3_ALB,
            IVA_TOT1_ALB, IVA_TOT2_ALB, IVA_TOT3_ALB,
            Recargo_TOT1_ALB, Recargo_TOT2_ALB, Recargo_TOT3_ALB,
            porc_IVA_TOT1_ALB, porc_IVA_TOT2_ALB,porc_IVA_TOT3_ALB,
            porc_EQUI_TOT1_ALB, porc_EQUI_TOT2_ALB,porc_EQUI_TOT3_ALB;
    private final Context mCtx;

    public ArrayList<Factura> getFacturasAlbaran(int numCli, String anio, DecimalFormatter df, int idUser, int tipo,String descripcion,Date fechaDesde,Date fechaHasta, float importeDesde,float importeHasta, int historico,int anioFiltro,int trimestre,int idfacturarectificada,String nombrecli, int numVend, int idFactura, int filtroPago,int filtroEnvio)
    {
        Cursor cur;
        ArrayList<Factura> facts = new ArrayList<Factura>();
        boolean valido;

        String filtro1="", filtro2 = "", filtroTot="";

        // numCli -1 takes the user from the configuration. A value above 0 filters by client, and
        // otherwise numVend above 0 filters by seller. A value of 0 filters by idUser, and any
        // other negative value filters by idUser restricted to rows with a seller.
        if(numCli != -1) {
            if(numCli > 0) {
                filtro1 = "Cliente=" + numCli;
                filtroTot +=filtro1;
            }else if(numVend>0) {
                if(numCli>0)filtroTot+=filtro1 + " AND ";
                filtro2 = "Vendedor=" + numVend;
                filtroTot += filtro2;
            }else if(numCli == 0){
                filtroTot += "Idusuario=" + idUser;
            }else{
                filtroTot += "Idusuario=" + idUser + " and Vendedor > 0";
            }
        }else{
            filtroTot +="Idusuario="+ConfiguracionUsuario.getIdUsuario(mCtx);
        }

        //3: todas, 1: enviadas, otro valor: no enviadas
        if(filtroEnvio != 3)
        {
            if(filtroTot.length()>0)filtroTot += " AND ";
            if(filtroEnvio==1) filtroTot += "Enviado=1";
            else filtroTot += "Enviado=0";
        }

        // Every branch above writes a condition, so the WHERE clause is never empty, and the later
        // fragments can safely start with AND.
        filtroTot = " WHERE "+filtroTot;

        String columnas = "id, Tipo, Fecha, Total, Retencion, Equivalencia, Descuento, Pagada, FechaVencimiento, Numero, NumeroPre, Descripcion, PorcDescTot, IdFacRectificada, cliente, TipoCalculo,OcultarPrecios,Vendedor,porcentajecomision,Enviado,RegimenEspecial1";

        //la descripcion se pasa como parametro de la consulta
        String[] argsDescripcion = new String[] { "%" + descripcion + "%" };

        // A specific id skips every SQL filter, but the date, trimester, year, payment and amount
        // checks below still apply to that row.
        if (idFactura > 0)
            cur = mDb.rawQuery("SELECT " + columnas +" FROM Facturas WHERE id=" + idFactura, null);
        else
        {
            // Without a year, only non-historic rows are returned and historico is ignored. A
            // historico of -1 with a year returns both kinds.
            if (anio == null || anio.length() == 0)
                cur = mDb.rawQuery("SELECT " + columnas +" FROM Facturas " + filtroTot + " " + ((tipo > 0) ? "AND Tipo=" + tipo : "")
                        + "   AND Descripcion like ? AND Historico = 0 " + "ORDER BY Numero+NumeroPre desc, Fecha desc", argsDescripcion);
            else
            {
                String historicoFiltro = "";
                if (historico > -1)
                    historicoFiltro = " AND Historico=" + historico;

                String query =  "SELECT " +columnas+" FROM Facturas "
                        + filtroTot + " and "
                        + getWhereAnio(anio) + " "
                        + ((tipo > 0) ? "AND Tipo=" + tipo : "") + historicoFiltro
                        + "  AND Descripcion like ? ORDER BY Numero+NumeroPre desc, Fecha desc";
                cur = mDb.rawQuery(query, argsDescripcion);
            }
        }

        if (cur.moveToFirst()) {
            // These indexes are looked up once per query rather than once per row.
            int COL_ENVIADA = cur.getColumnIndex("Enviado"),
                    COL_REGIMEN_ESPECIAL = cur.getColumnIndex("RegimenEspecial1");

            do {
                // Positional indexes follow the order of columnas. Column 15 is TipoCalculo, so
                // reordering that string breaks these reads.
                int TipoCalculoOriginal=cur.getInt(15);

                boolean TipoDeCalculo0;

                if(TipoCalculoOriginal==0)
                    TipoDeCalculo0=true;
                else
                    TipoDeCalculo0=false;

                //obtenemos los datos de la factura
                Factura f = new Factura(cur.getInt(0));
                f.setFechaEmision(cur.getString(2));
                f.setFechaVencim(cur.getString(8));

                valido = true;

                if (valido && fechaDesde != null) {
                    if (fechaHasta != null) {
                        // Forcing the seconds to 1 keeps an emission stamped exactly at fechaDesde
                        // from counting as before it, so the lower bound is inclusive. This relies
                        // on fechaDesde having zero seconds.
                        f.getFechaEmision().setSeconds(1);
                        if (fechaDesde.after(f.getFechaEmision()) || fechaHasta.before(f.getFechaEmision())) {
                            valido = false;
                        }
                    } else {
                        if (f.getFechaEmision().getYear() != fechaDesde.getYear()
                                || f.getFechaEmision().getMonth() != fechaDesde.getMonth()
                                || f.getFechaEmision().getDate() != fechaDesde.getDate()) {
                            valido = false;
                        }
                    }
                }

                if (valido && trimestre != -1) {
                    // trimestre counts from 0 and getMonth counts from 0, so trimestre 1 keeps
                    // months 3, 4 and 5 (April to June).
                    int mes = trimestre * 3;
                    int mesFac = f.getFechaEmision().getMonth();

                    if (mesFac != mes && mesFac != mes+1 && mesFac != mes+2)
                        valido = false;
                }

                if (valido && anioFiltro != -1) {
                    // getYear counts from 1900, so an emission in 2024 gives 124 and then 2024
                    // after the addition.
                    if (f.getFechaEmision().getYear()+1900 != anioFiltro)
                        valido = false;
                }

                f.setPagada(cur.getInt(7) == 1);

                // filtroPago 3 keeps all invoices, 1 keeps only paid ones and 2 keeps only unpaid
                // ones.
                if (filtroPago != 3) {
                    if (filtroPago == 1 && f.isPagada() == false)
                        valido = false;
                    else if (filtroPago == 2 && f.isPagada() == true)
                        valido = false;
                }

                if (valido) {

                    f.setOcultarPrecios(cur.getInt(cur.getColumnIndex("OcultarPrecios")) == 1);

                    f.setIdFacRectificada(cur.getInt(13));

                    f.setNumPre(cur.getInt(10));
                    f.setNumFac(cur.getInt(9));
                    float iva = 0;
                    float equivalencia = 0;
                    float descuento = 0;
                    float descuentofactot = 0;
                    f.setTipo(cur.getInt(1));

                    float costo = 0;
                    float totalantesdeimpuestos = 0;
                    float costo1 = 0;
                    float totalantesdeimpuestos1 = 0;

                    // The _ALB fields hold running per-invoice totals. They must be reset before
                    // each invoice's lines are processed and read into f right after the loop.
                    InicializarImportesImpuestosAlbaran();//inicializamos todos
                    float PorcDescTot = df.redondeo(cur.getFloat(12));

                    //CALCULAR ART
                    Cursor cur1 = mDb.rawQuery("SELECT Iva, Cantidad, PrecioUnitario, Descuento, PrecioCompra, CodigoArticulo, Equivalencia,idaux" +
                            " FROM ArticulosPorFactura WHERE NumeroFactura=" +
                            cur.getInt(0), null);
                    if (cur1.moveToFirst()) {
                        do {
                            //primero descontamos el descuento que viene del articulo
                            float desc = df.redondeo((cur1.getFloat(2) * cur1.getFloat(3)) / 100);
                            //despues le descontamos el descuento total de la factura
                            float desc1 = df.redondeo(((cur1.getFloat(2) - desc) * PorcDescTot) / 100);
                            float desc2 = cur1.getFloat(1) * desc;
                            descuento = descuento + desc2;
                            float desc4 = df.redondeo(cur1.getFloat(1) * ((cur1.getFloat(2) - desc)) * (PorcDescTot / 100));
                            descuentofactot += desc4;
                            float iva1 = cur1.getFloat(0);

                            if (iva1 > 0) {
                                float desc3;
                                // TipoCalculo 0 rounds the tax per unit and then multiplies by the
                                // quantity; any other value rounds the tax once on the discounted
                                // line total. For example, quantity 3, price 10, 10% line
                                // discount, 5% invoice discount and 21% IVA gives 3 *
                                // redondeo(8.55 * 0.21) in the first mode and redondeo(25.65 *
                                // 0.21) in the second, so the two can differ by a cent.
                                if (TipoDeCalculo0 == true)//Si es tipo calculo igual cero
                                    desc3 = cur1.getFloat(1) * df.redondeo((cur1.getFloat(2) - desc - desc1) * iva1 / 100);
                                else//si no lo es...
                                    desc3 = df.redondeo(((cur1.getFloat(1) * (cur1.getFloat(2) - desc)) - desc4) * iva1 / 100);
                                iva = iva + desc3;
                            }
                            float equi = cur1.getFloat(6);
                            if (cur1.getFloat(6) > 0) {
                                float desc3;
                                if (TipoDeCalculo0)//Si es tipo calculo igual cero
                                    desc3 = cur1.getFloat(1) * df.redondeo((cur1.getFloat(2) - desc - desc1) * equi / 100);
                                else
                                    desc3 = df.redondeo(((cur1.getFloat(1) * (cur1.getFloat(2) - desc)) - desc4) * equi / 100);
                                equivalencia = equivalencia + desc3;
                            }
                            costo1 = 0;
                            totalantesdeimpuestos1 = 0;
                            // When isLote returns -1, the article counts as one unit. Any other
                            // value multiplies its purchase and sale price before the quantity is
                            // applied.
                            float cant= isLote(cur1.getInt(5));

                            if(cant!=-1)
                            {
                                costo1 += df.redondeo(cur1.getFloat(4)*cant);
                                totalantesdeimpuestos1 += df.redondeo(cur1.getFloat(2)*cant);
                            }
                            else
                            {
                                costo1 += cur1.getFloat(4);
                                totalantesdeimpuestos1 += cur1.getFloat(2);
                            }

                            costo += df.redondeo(cur1.getFloat(1)*costo1);
                            totalantesdeimpuestos += df.redondeo(cur1.getFloat(1)*totalantesdeimpuestos1);

                            float CantidadArticulo=cur1.getFloat(1);
                            float PrecioArticulo=cur1.getFloat(2);

                            // Type 0 takes the per-unit invoice discount (desc1), while the other
                            // types take the line-level one (desc4). This matches how desc3 was
                            // computed above.
                            CalcularImpuestosYBasesImponiblesALB(CantidadArticulo,PrecioArticulo, desc,TipoDeCalculo0?desc1:desc4,iva1,equi,df,0, 0, TipoCalculoOriginal);

                        } while (cur1.moveToNext());
                    }
                    // Each invoice opens its own line cursor, which is closed here before the next
                    // row.
                    cur1.close();

                    f.setPorciva1(porc_IVA_TOT1_ALB);
                    f.setPorciva2(porc_IVA_TOT2_ALB);
                    f.setPorciva3(porc_IVA_TOT3_ALB);
                    f.setPorcRecargo1(porc_EQUI_TOT1_ALB);
                    f.setPorcRecargo2(porc_EQUI_TOT2_ALB);
                    f.setPorcRecargo3(porc_EQUI_TOT3_ALB);
                    f.setIvaTot1(IVA_TOT1_ALB);
                    f.setIvaTot2(IVA_TOT2_ALB);
                    f.setIvaTot3(IVA_TOT3_ALB);
                    f.setRecargoTot1(Recargo_TOT1_ALB);
                    f.setRecargoTot2(Recargo_TOT2_ALB);
                    f.setRecargoTot3(Recargo_TOT3_ALB);

                    f.setBaseImp1(BI_TOT1_ALB);
                    f.setBaseImp2(BI_TOT2_ALB);
                    f.setBaseImp3(BI_TOT3_ALB);
                    f.setBaseImp0(BI_TOT0_SINIVA_ALB);

                    f.setPorcDescTot(PorcDescTot);
                    f.setTipoCalculo(TipoCalculoOriginal);

                    int idFacturaRectificada = cur.getInt(13);

                    // Only ordinary invoices are clamped at zero. Rectifying invoices
                    // (IdFacRectificada other than 0) keep negative tax and totals.
                    if (idFacturaRectificada == 0) {
                        if (iva < 0) iva = 0;
                        if (equivalencia < 0) equivalencia = 0;
                    }

                    // The total is rebuilt from the accumulated bases, IVA and recargo minus the
                    // retention. The stored Total column is only used as the subtotal.
                    float total = BI_TOT0_SINIVA_ALB + BI_TOT1_ALB +BI_TOT2_ALB + BI_TOT3_ALB + IVA_TOT1_ALB + IVA_TOT2_ALB + IVA_TOT3_ALB
                            + Recargo_TOT1_ALB + Recargo_TOT2_ALB + Recargo_TOT3_ALB - df.redondeo(cur.getFloat(4));

                    float subtotal=cur.getFloat(3);
                    f.setSubtotal(subtotal);

                    if (idFacturaRectificada == 0) {
                        if (total < 0 || Float.isNaN(total)) {
                            total = 0;
                        }
                    } else {
                        if (Float.isNaN(total)) {
                            total = 0;
                        }
                    }

                    f.setTotal(total);
                    f.setIva(iva);
                    f.setRetencion(df.redondeo(cur.getFloat(4)));
                    f.setEquivalencia(equivalencia);
                    f.setDescuento(descuento);
                    f.setDescuentoFac(descuentofactot);
                    f.setDescripcion(cur.getString(11));
                    f.setCosto(costo);
                    f.setTotalAntesImpuestos(totalantesdeimpuestos);

                    String nombrecliente = "", nif = "", mailcli = "";
                    String cliNombCol = null;

                    // Types below 3 read the invoice preferences, and higher types read the
                    // purchase order preferences.
                    if (ConfiguracionFactura.VerNombreComercial(mCtx, f.getTipo() < 3 ? "PreferenciasFactura" : "PreferenciasOrdenCompra"))
                        cliNombCol = "NombreComercial";
                    else
                        cliNombCol = "Nombre";

                    // If the client row is missing, the name, NIF and mail stay as empty strings.
                    Cursor c = mDb.rawQuery("SELECT " + cliNombCol + ",ValorNifCif,MailCli FROM Clientes WHERE IdCliente=" + cur.getInt(14), null);

                    if (c.moveToFirst()) {
                        nombrecliente = c.getString(0);
                        nif = c.getString(1);
                        mailcli = c.getString(2);
                    }

                    c.close();

                    f.setNombrecli(nombrecliente);
                    f.setNifCli(nif);
                    f.setMailCli(mailcli);

                    f.setComision(cur.getFloat(cur.getColumnIndex("porcentajecomision")));

                    String nombreVendedor=ejecutaQueryRecuperaCampo(dameSqlNombreComercialCliente(String.valueOf(cur.getInt(cur.getColumnIndex("Vendedor")))),"NombreComercial");

                    f.setNombreVend(nombreVendedor);

                    f.setEnviada(cur.getInt(COL_ENVIADA) == 1);
                    f.setRegimenEspecial1(cur.getInt(COL_REGIMEN_ESPECIAL));

                    // The amount filter runs only after the total has been computed. It treats -1
                    // as "no filter" and then needs importeHasta as well.
                    if (importeDesde != -1) {
                        if (f.getTotal() < importeDesde || f.getTotal() > importeHasta)
                            valido = false;
                    }

                    if (valido) {
                        Cursor curPagos = getmDb().rawQuery("SELECT SUM(monto) FROM PagosParciales WHERE idFactura=" + cur.getInt(0) + " AND pagada = 1", null);

                        if (curPagos.moveToFirst()) {
                            f.setTotalImpPartePagada(curPagos.getFloat(0));
                        } else {
                            if (f.isPagada()) {
                                f.setTotalImpPartePagada(total);
                            } else {
                                f.setTotalImpPartePagada(0);
                            }
                        }

                        curPagos.close();

                        facts.add(f);
                    }
                }
            } while (cur.moveToNext());
        }

        cur.close();

        return facts;
    }

}
