package com.welrorix.facturacion;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.Utiles;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Activity for creating and editing invoices, delivery notes and quotes.
 */
public class AltaFacturas extends Activity {

    /*
     * Forma de calcular: por item o por cantidad al final.
     */
    boolean TipoDeCalculo0;

    public DbAdapter mDbHelper;
    private int nroPresupuesto = 0;
    private int IDFactura = 0;
    private AdaptadorCajon productos = null;
    private float subtotal = 0, retencion = 0, descuento = 0, descProd = 0;
    private float baseImp = 0;
    private float montoPagado = 0, montoPagosSinPagar = 0;
    private String ruta = null;
    private CheckBox mcbPagada = null;
    private CheckBox mcbEnviada;
    private ToggleButton pagadototal;

    /* <regimen_especial_1> */
    private boolean RegimenEspecial1_tablaFactura = false;

    private boolean mostrarRegimenEspecial1;
    /* </regimen_especial_1> */

    private DecimalFormat formateador;
    private boolean cargando = false;
    private boolean radfacInicial = false;
    private boolean radAlbInicial = false;
    private DecimalFormatter df;
    private int tipoDocumento;
    private boolean mostrarPrecio;
    private Spinner spinnerDIAS;
    private String archivoPreferencias;
    Activity actividad;
    private boolean redondearTotales;
    private float porcRet;

    /**
     * Loads invoice IDFactura of the current user into the form. cargando is true until the end,
     * so an exception leaves it set.
     */
    private void cargarFormulario() {
        cargando = true;
        if (abrirBaseDatos()) {
            Cursor cur = mDbHelper.getmDb().rawQuery("SELECT * FROM Facturas WHERE id=" + IDFactura + " AND Idusuario=" + GestionUsuarios.getIdUsuario(this), null);

            InicializarImportesImpuestos();
            if (cur.moveToFirst()) {
                if (tipoDocumento == 1) {
                    mostrarPrecio = cur.getInt(cur.getColumnIndex("OcultarPrecios")) == 0;
                    if (!mostrarPrecio)
                        ((CheckBox) findViewById(R.id.cbSinPrecio)).setChecked(true);

                    ((CheckBox) findViewById(R.id.cbProdsRecibidos)).setChecked(cur.getInt(cur.getColumnIndex("ProdsRecibidos")) == 1);
                }

                Spinner spCli = (Spinner) findViewById(R.id.spinnerCliente);
                // Hidden clients are excluded, but the client already on this invoice is kept so
                // the spinner can still select it.
                String oculto = " AND (Ocultar=0 "
                        + (IDFactura > 0 ?
                        " OR IdCliente = (SELECT Cliente FROM Facturas WHERE id=" + IDFactura + ")"
                        : "") + ")";
                Cursor clientes;
                if (ConfiguracionFactura.VerNombreComercial(actividad, archivoPreferencias))
                    clientes = mDbHelper.getmDb().rawQuery("SELECT IdCliente, NombreComercial FROM Clientes WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this)
                                    + " AND TipoPersona=" + tipoDocumento + oculto
                                    + " ORDER BY NombreComercial"
                            , null);
                else
                    clientes = mDbHelper.getmDb().rawQuery("SELECT IdCliente, Nombre FROM Clientes WHERE Idusuario=" + GestionUsuarios.getIdUsuario(this)
                                    + " AND TipoPersona=" + tipoDocumento + oculto
                                    + " ORDER BY Nombre"
                            , null);

                if (clientes.moveToFirst()) {
                    do {
                        if (cur.getInt(2) == clientes.getInt(0)) {
                            spCli.setSelection(clientes.getPosition());
                            // After a match, the cursor jumps to the last row so the following
                            // moveToNext fails and the search stops.
                            clientes.moveToLast();
                        }
                    } while (clientes.moveToNext());

                }

                ruta = cur.getString(10);

                int tipoFactAlb = cur.getInt(3);
                // Types 1 and 3 load as an invoice and cannot be switched back to a quote or
                // delivery note.
                if (tipoFactAlb == 1 || tipoFactAlb == 3) {
                    radfacInicial = true;
                    ((RadioButton) findViewById(R.id.radioFactura)).setChecked(true);
                    ((RadioButton) findViewById(R.id.radioPresupuesto)).setEnabled(false);
                    ((RadioButton) findViewById(R.id.radioAlbaran)).setEnabled(false);
                } else if (tipoFactAlb == 2) {
                    radfacInicial = false;
                    ((RadioButton) findViewById(R.id.radioPresupuesto)).setChecked(true);
                } else if (tipoFactAlb == 4) {
                    radAlbInicial = true;
                    ((RadioButton) findViewById(R.id.radioAlbaran)).setChecked(true);
                    // A delivery note that is already invoiced is locked, and its client and type
                    // can no longer change.
                    int facAsoc = mDbHelper.isAlbaranFacturado(IDFactura);
                    nroPresupuesto = 0;

                    if (facAsoc > 0) {
                        bloquearFuncionesAlbaran(R.string.cli_bloqueado_albaran_en_uso);
                        ((RadioButton) findViewById(R.id.radioPresupuesto)).setEnabled(false);
                        ((RadioButton) findViewById(R.id.radioFactura)).setEnabled(false);
                        spCli.setEnabled(false);
                        TextView txAsignado = ((TextView) findViewById(R.id.txAsignadoA));
                        txAsignado.setVisibility(View.VISIBLE);
                        // The id of the linked invoice is replaced by its invoice number for
                        // display.
                        facAsoc = mDbHelper.getNumeroFactura(facAsoc);
                        txAsignado.setText(getString(R.string.asginado_a_factura) + " " + facAsoc);
                    }

                    findViewById(R.id.btImportarAlbaran).setVisibility(View.GONE);
                }

                DatePicker pickEmision = (DatePicker) findViewById(R.id.fechaEmision);

                // The date is stored as day/month/year separated by "/", and the month is lowered
                // by one because DatePicker months start at 0. For example, "5/3/Y" gives dia 5,
                // mes 2 and anio Y. A string with fewer than two slashes makes substring throw.
                String fecha = cur.getString(8);
                int i = fecha.indexOf("/");
                int dia = Integer.valueOf(fecha.substring(0, i));
                int j = fecha.indexOf("/", i + 1);
                int mes = Integer.valueOf(fecha.substring(i + 1, j)) - 1;
                int anio = Integer.valueOf(fecha.substring(j + 1));

                int yearemision, monthemision, dayOfMonthemision;
                yearemision = anio;
                // The month is kept 1-based for daysBetween2, while the pickers get the 0-based
                // value.
                monthemision = mes + 1;
                dayOfMonthemision = dia;

                pickEmision.updateDate(anio, mes, dia);
                ((DatePicker) findViewById(R.id.fechaEmisionPago)).updateDate(anio, mes, dia);

                DatePicker pickVencim = (DatePicker) findViewById(R.id.fechaVencimiento);

                fecha = cur.getString(13);
                i = fecha.indexOf("/");
                dia = Integer.valueOf(fecha.substring(0, i));
                j = fecha.indexOf("/", i + 1);
                mes = Integer.valueOf(fecha.substring(i + 1, j)) - 1;
                anio = Integer.valueOf(fecha.substring(j + 1));

                int yearvenc, monthvenc, dayOfMonthvenc;
                yearvenc = anio;
                monthvenc = mes + 1;
                dayOfMonthvenc = dia;

                pickVencim.updateDate(anio, mes, dia);
                ((DatePicker) findViewById(R.id.fechaVencimientoPago)).updateDate(anio, mes, dia);

                // Only differences of 0, 15, 30, 45, 60 or 90 days select a spinner entry. Any
                // other difference leaves the spinner where it was.
                int diferencia = Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision);

                spinnerDIAS = (Spinner) findViewById(R.id.spDiasVenc);
                switch (diferencia) {
                    case 0:
                        spinnerDIAS.setSelection(0);
                        break;
                    case 15:
                        spinnerDIAS.setSelection(1);
                        break;
                    case 30:
                        spinnerDIAS.setSelection(2);
                        break;
                    case 45:
                        spinnerDIAS.setSelection(3);
                        break;
                    case 60:
                        spinnerDIAS.setSelection(4);
                        break;
                    case 90:
                        spinnerDIAS.setSelection(5);
                        break;
                }
                actualizarVencDias();

                // Retention is restored only when the stored amount is non-zero. Otherwise the
                // checkbox and label keep their current state.
                if (cur.getFloat(4) != 0) {
                    retencion = df.redondeo(cur.getFloat(4));
                    ((CheckBox) findViewById(R.id.checkBoxRetencion)).setChecked(true);
                    ((TextView) findViewById(R.id.textMontoRetencion)).setText(formateador.format(retencion));

                    /* <regimen_especial_1> */
                    // If "RegimenEspecial1" is not 0, the stored value decides whether the box is checked
                    // (1 checks and shows it). Otherwise the box is unchecked, and hidden unless
                    // "mostrarRegimenEspecial1" is set.
                    if (cur.getInt(cur.getColumnIndex("RegimenEspecial1")) != 0) {
                        // Only the stored value 1 checks the box. Any other non-zero value
                        // unchecks it and leaves its visibility unchanged.
                        RegimenEspecial1_tablaFactura = cur.getInt(cur.getColumnIndex("RegimenEspecial1")) == 1;
                        if (RegimenEspecial1_tablaFactura) {
                            ((CheckBox) findViewById(R.id.checkBoxRetencionEspecial)).setChecked(true);
                            ((CheckBox) findViewById(R.id.checkBoxRetencionEspecial)).setVisibility(View.VISIBLE);
                        } else
                            ((CheckBox) findViewById(R.id.checkBoxRetencionEspecial)).setChecked(false);
                    } else {
                        ((CheckBox) findViewById(R.id.checkBoxRetencionEspecial)).setChecked(false);
                        if (!mostrarRegimenEspecial1)
                            ((CheckBox) findViewById(R.id.checkBoxRetencionEspecial)).setVisibility(View.GONE);
                    }
                    /* </regimen_especial_1> */
                }

                ((EditText) findViewById(R.id.editDescripcion)).setText(cur.getString(16));

                subtotal = df.redondeo(cur.getFloat(6));
                TextView textSubTot = (TextView) findViewById(R.id.textSubTot);
                textSubTot.setText(formateador.format(subtotal));

                descProd = 0;
                Cursor curProd = mDbHelper.getmDb().rawQuery("SELECT * FROM ArticulosPorFactura WHERE NumeroFactura=" + IDFactura + " AND Idusuario=" + getSharedPreferences("PreferenciasUsuarios", MODE_PRIVATE).getInt("idUsuario", 0), null);

                baseImp = 0;
                float porcdescuentofactura = cur.getFloat(18);
                boolean hayAlbaranes = false;
                if (curProd.moveToFirst()) {
                    // An IdAux of 0 marks an article line, and any other value is the delivery
                    // note it came from. A delivery note is loaded once per run of consecutive
                    // rows with the same IdAux. If the same note reappears after other rows, it is
                    // loaded again.
                    int colAlbaran = curProd.getColumnIndex("IdAux");
                    int idAux_anterior = 0;
                    do {
                        CajonProducto cajon = null;
                        //Es un articulo
                        int idAux = curProd.getInt(colAlbaran);
                        if (idAux == 0) {
                            // Buscar el Articulo
                            Cursor c1 = mDbHelper.getmDb().rawQuery("SELECT * FROM Articulos WHERE Id=" + curProd.getInt(0), null);
                            if (c1.moveToFirst()) {
                                String codigo;
                                // A null article code becomes a single space rather than null.
                                if (c1.getString(4) == null) {
                                    codigo = " ";
                                } else {
                                    codigo = c1.getString(4);
                                }

                                String datosLote = "";
                                if (c1.getInt(10) == 1) {
                                    datosLote = getDatosLote(c1.getFloat(12), curProd.getFloat(5), c1.getInt(11));
                                }
                                cajon = new CajonProducto(c1.getString(1), c1.getInt(0), curProd.getFloat(5), curProd.getFloat(2), curProd.getFloat(4), codigo, curProd.getInt(6), datosLote, curProd.getFloat(9));
                                cajon.setDatosAdic(getDatosAdicionales(c1));

                                cajon.setIdRemesa(c1.getString(c1.getColumnIndex("IdRemesa")));

                                float cantidad = curProd.getFloat(2);
                                float precio = curProd.getFloat(5);
                                // The product discount is an integer percentage of the unit price.
                                // For example, 10% on 25.00 is 2.50.
                                float descuentoPorProducto = df.redondeo(curProd.getInt(6) * precio / 100);
                                float DescuentoFacturaPorProd;
                                // With TipoDeCalculo0 the invoice discount is computed on one
                                // unit, otherwise on the whole line. For example, with price 10,
                                // no product discount, 5% invoice discount and quantity 3, this
                                // gives 0.50 in the first case and 1.50 in the second.
                                if (TipoDeCalculo0) {
                                    DescuentoFacturaPorProd = df.redondeo((precio - descuentoPorProducto) * porcdescuentofactura / 100);
                                    df.redondeo(((precio - descuentoPorProducto) * (porcdescuentofactura / 100)) * cantidad);
                                } else {
                                    DescuentoFacturaPorProd = df.redondeo((precio - descuentoPorProducto) * cantidad * porcdescuentofactura / 100);
                                    df.redondeo((precio - descuentoPorProducto) * cantidad * (porcdescuentofactura / 100));
                                }

                                float porcIva = curProd.getFloat(curProd.getColumnIndex("Iva"));

                                float porcEquiv = curProd.getFloat(curProd.getColumnIndex("Equivalencia"));
                                // An equivalence rate of -1 is treated as no surcharge.
                                if (porcEquiv == -1.0F)
                                    porcEquiv = 0.0F;

                                CalcularImportesIvasYBasesImponibles(cantidad, precio, descuentoPorProducto, DescuentoFacturaPorProd, porcIva, 0);
                                CalcularRecargosdeEquivalencia(cantidad, precio, descuentoPorProducto, DescuentoFacturaPorProd, porcEquiv, 0);

                                // The per-unit discount is rounded first and then multiplied by
                                // the quantity. The product is not rounded again.
                                descProd += df.redondeo(curProd.getInt(6) / 100.0f * precio) * cantidad;
                            }
                            c1.close();
                        }
                        //Es un albaran
                        else {
                            hayAlbaranes = true;
                            if (idAux_anterior != idAux) {
                                idAux_anterior = idAux;
                                CargarAlbaranes(idAux);
                            }
                        }

                        // Delivery note rows leave cajon null and are added by CargarAlbaranes
                        // instead. Each article grows the array by one and rebuilds the adapter.
                        if (cajon != null) {
                            if (productos == null) {
                                productos = new AdaptadorCajon(this, new CajonProducto[]{cajon}, TipoDeCalculo0, mostrarPrecio);
                            } else {
                                CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length + 1];
                                System.arraycopy(productos.getListaCajones(), 0, cajones, 0, productos.getListaCajones().length);
                                cajones[productos.getListaCajones().length] = cajon;
                                productos = new AdaptadorCajon(this, cajones, TipoDeCalculo0, mostrarPrecio);
                            }
                        }
                    } while (curProd.moveToNext());
                    ((ListaExpandible) findViewById(R.id.listaProductos)).setAdapter(productos);
                }
                curProd.close();
                if (hayAlbaranes)
                    bloquearFuncionesAlbaran(-1);

                descuento = cur.getFloat(7);
                DecimalFormat format = new DecimalFormat("0");
                ((TextView) findViewById(R.id.editDescuento)).setText(format.format(porcdescuentofactura));
                ((SeekBar) findViewById(R.id.seekDescFac)).setProgress(Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString()));
                TextView txtDescuento = (TextView) findViewById(R.id.textDescuento);
                // The displayed discount is the stored general discount plus the summed product
                // discounts.
                txtDescuento.setText(formateador.format(cur.getFloat(7) + descProd));

                if (productos != null) {
                    productos.setPorcDescuento(Integer.valueOf(((TextView) findViewById(R.id.editDescuento)).getText().toString()));
                    productos.notifyDataSetChanged();
                }

                MostrarBasesImponibles();

                float total = getTotal();

                // A negative total is shown as "0". With redondearTotales, "#" drops the decimals
                // and rounds half-even, so 12.5 shows as "12".
                if (total < 0) {
                    ((TextView) findViewById(R.id.textTotal)).setText("0");
                } else if (redondearTotales) {
                    DecimalFormat formaterSinDecimales = new DecimalFormat("#");
                    ((TextView) findViewById(R.id.textTotal)).setText(formaterSinDecimales.format(total));
                } else
                    ((TextView) findViewById(R.id.textTotal)).setText(formateador.format(total));

                ((EditText) findViewById(R.id.editComentario)).setText(cur.getString(9));
                // The retention percentage is read only when there is a retention amount. A NaN
                // value is reset to 0.
                if (cur.getFloat(4) != 0)
                    porcRet = cur.getFloat(19);

                if (Float.isNaN(porcRet))
                    porcRet = 0;

                ((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total));

                if (cur.getInt(11) == 1)
                    mcbEnviada.setChecked(true);
                else
                    mcbEnviada.setChecked(false);

                // A paid flag forces the pending amount to "0" before installments are considered.
                if (cur.getInt(12) == 1) {
                    mcbPagada.setChecked(true);
                    ((TextView) findViewById(R.id.textMontoPorPagar)).setText("0");
                } else
                    mcbPagada.setChecked(false);
            }

            montoPagado = 0;
            montoPagosSinPagar = 0;

            Cursor curPagos = mDbHelper.getmDb().rawQuery("SELECT * FROM PagosParciales WHERE idFactura =" + cur.getInt(0) + " ORDER BY idPago ASC", null);
            if (curPagos.moveToFirst()) {
                CajonPagoParcial[] cajones = new CajonPagoParcial[curPagos.getCount()];

                do {
                    boolean pagada, enviada;

                    if (curPagos.getInt(6) == 1)
                        pagada = true;
                    else {
                        pagada = false;
                        // An unpaid installment is added to both montoPagosSinPagar and
                        // montoPagado, so montoPagado minus montoPagosSinPagar is what has
                        // actually been paid. For example, with a total of 100 and installments of
                        // 30 paid and 20 unpaid, montoPagado is 50, sinPagar is 20, 30 is shown as
                        // paid and 70 as pending.
                        montoPagosSinPagar += curPagos.getFloat(2);
                    }
                    if (curPagos.getInt(7) == 1)
                        enviada = true;
                    else
                        enviada = false;

                    montoPagado += curPagos.getFloat(2);

                    // Installments fill the array in idPago order, indexed by cursor position.
                    cajones[curPagos.getPosition()] = new CajonPagoParcial(curPagos.getString(3), curPagos.getString(4), curPagos.getString(5), curPagos.getFloat(2), curPagos.getInt(0), pagada, enviada);
                } while (curPagos.moveToNext());

                AdaptadorPagoParcial adapt = new AdaptadorPagoParcial(this, cajones);
                ((ListView) findViewById(R.id.listaPagosParciales)).setAdapter(adapt);

                // The pending amount is clamped to 0 so that overpayment never shows a negative
                // balance. The clamp also lets the exact comparison with 0 below match.
                float montoPorPagar = getTotal() - montoPagado + montoPagosSinPagar;

                if (montoPorPagar < 0)
                    montoPorPagar = 0;

                if (mostrarPrecio)
                    findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado - montoPagosSinPagar));
                ((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(montoPorPagar));
                // When installments exist, the paid checkbox and the toggle are derived from the
                // amounts and cannot be edited.
                mcbPagada.setEnabled(false);
                pagadototal.setEnabled(false);
                if (montoPorPagar == 0) {
                    pagadototal.setChecked(true);
                    mcbPagada.setChecked(true);
                }
            } else if (((TextView) findViewById(R.id.textMontoPorPagar)).getText().toString().equals("0")) {
                pagadototal.setChecked(true);
                mcbPagada.setChecked(true);
            } else {
                mcbPagada.setChecked(false);
                pagadototal.setChecked(false);
            }

            cur.close();
        }

        // These totals are written even when the database did not open, using the current field
        // values.
        TextView txt2 = (TextView) findViewById(R.id.textTotalDescProd);
        txt2.setText(formateador.format(descProd));

        TextView txt21 = (TextView) findViewById(R.id.textTotalDescGral);
        txt21.setText(formateador.format(descuento));

        cargando = false;
    }

    /**
     * Builds the extra product text from the expiry date, technical specs and free field, each
     * added only when non-empty. The expiry date is stored as yyyyMMdd and reformatted for
     * display, and a parse failure drops only the date. The result is empty when the option is
     * off.
     */
    private String getDatosAdicionales(Cursor cur) {
        String datosAdic = "";

        if (ConfiguracionFactura.mostrarDatosAdic(this, archivoPreferencias)) {
            String aux = cur.getString(cur.getColumnIndex("FechaCaducidad"));
            if (aux.length() > 0) {
                try {
                    datosAdic += getString(R.string.fecha_cad_abrev_pdf) + ": " + Utiles.getDateFormatShow().format(new SimpleDateFormat("yyyyMMdd").parse(aux)) + ". ";
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            aux = cur.getString(cur.getColumnIndex("EspecifTecnicas"));
            if (aux.length() > 0) {
                datosAdic += getString(R.string.espec_tec_abrev_pdf) + ": " + aux + ". ";
            }
            aux = cur.getString(cur.getColumnIndex("CampoLibre"));
            if (aux.length() > 0) {
                datosAdic += aux;
            }
        }

        return datosAdic;
    }
}
