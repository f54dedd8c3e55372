package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.adaptadores.AdaptadorPagoParcial;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonPagoParcial;
import com.welrorix.facturacion.utiles.NumberTextWatcher;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RectificacionFactura extends Activity {

    public DbAdapter mDbHelper;
    private DecimalFormat formateador;
    private int IDFactura = 0;
    private Dialog dialog;
    private boolean borrandoPago = false;
    private boolean editandoMontoPago = false;
    private boolean actualizar = false;

    private AdaptadorCajon productos = null;
    private float montoPagado = 0;
    private float montoPagosSinPagar = 0;
    private boolean redondearTotales;

    // Dialog used to edit a partial payment: it fills the form with the payment's data, keeps the
    // amount, percentage and progress bar in sync, and saves the payment and the invoice totals.
    private void abrirDialogoEditarPago(int pos) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogoeditpago);

        final float montoPago = (float) ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getImporte();
        final int idPago = ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getIdPago();
        String fcEm = ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getFechaEmision();
        String fcVn = ((CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos)).getFechaVencimiento();

        float aux = getTotal();

        if (redondearTotales) {
            aux = Math.round(aux);
        }

        // This is the most this payment can grow to: the invoice total, rounded first if that
        // setting is on, minus everything already paid, plus this payment's own amount. For
        // example, a total of 100 with 60 paid, 20 of it from this payment, gives a cap of 60.
        aux = (aux - montoPagado + montoPago);

        // If the payments already exceed the total, the cap is 0 instead of a negative amount.
        if (aux < 0) {
            aux = 0;
        }

        final float total = aux;

        // This is a truncated percentage of the cap. For example, 20 of 60 shows 33.
        int porcPago = (int) ((100 * montoPago / total));

        final SeekBar skPorc = (SeekBar) dialog.findViewById(R.id.seekPago);
        skPorc.setProgress(porcPago);

        final EditText edTx = (EditText) dialog.findViewById(R.id.editMontoPago);
        final TextView txPorc = (TextView) dialog.findViewById(R.id.porcPago);

        txPorc.setText(porcPago + "");

        edTx.setText(formateador.format(montoPago));

        edTx.addTextChangedListener(new NumberTextWatcher(edTx, RectificacionFactura.this));

        edTx.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The text watcher and the seek bar change each other. This flag stops each update
                // from triggering the other one again in a loop.
                if ((!editandoMontoPago)) {
                    String textoMonto = s.toString();
                    boolean editar = false;

                    // Input that is empty or still ends in a decimal separator is left alone, so
                    // the user can keep typing a value like "12," without it being reformatted.
                    if ((textoMonto.length() != 0) && (!textoMonto.endsWith(".")) && (!textoMonto.endsWith(","))) {
                        float monto = 0;

                        try {
                            monto = formateador.parse(textoMonto).floatValue();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // An amount over the cap is clamped and written back into the field. A
                        // negative amount becomes 0.
                        if (monto > total) {
                            monto = total;
                            textoMonto = formateador.format(monto);
                            editar = true;
                        }

                        if (monto < 0) {
                            monto = 0;
                            editar = true;
                        }

                        // The flag is raised before the seek bar and text are changed, so the seek
                        // bar listener ignores these programmatic changes.
                        editandoMontoPago = true;

                        skPorc.setProgress((int) (monto * 100 / total));
                        txPorc.setText((int) (monto * 100 / total) + "");

                        if (editar) {
                            edTx.setText(monto + "");
                            try {
                                // The cursor goes to the end. The length of the old text can
                                // exceed the new text, and that case is ignored.
                                edTx.setSelection(s.length());
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }

                        // The labels below show the amount still due as cap minus this amount plus
                        // unpaid payments. They show the amount paid as paid plus this amount
                        // minus unpaid payments.
                        editandoMontoPago = false;

                        ((TextView) findViewById(R.id.textMontoPorPagar)).setText(formateador.format(total - monto + montoPagosSinPagar));
                        ((TextView) findViewById(R.id.textMontoPagado)).setText(formateador.format(montoPagado + monto - montoPagosSinPagar));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        skPorc.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!editandoMontoPago) {
                    editandoMontoPago = true;

                    float monto;

                    // Only drags by the user change the amount. For example, a cap of 60 at 25%
                    // gives 15.
                    if (fromUser) {
                        monto = total * progress / 100;

                        edTx.setText(formateador.format(monto));

                        txPorc.setText(progress + "");
                    }

                    editandoMontoPago = false;
                }
            }
        });

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date fechaEmision = new Date();
        Date fecheVencimiento = new Date();

        // If either stored date is not in dd/MM/yyyy form, the picker starts at the current date.
        // Date.getYear() counts from 1900, and its zero-based month matches DatePicker.
        try {
            fechaEmision = dateFormat.parse(fcEm);
            fecheVencimiento = dateFormat.parse(fcVn);
        } catch (Exception e1) {
        }

        // Keeps a changed date between the emission and due dates. It compares year first, then
        // month within the same year, then day within the same month. It snaps to the limit it
        // crossed.
        DatePicker.OnDateChangedListener listDate = new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmision);

                int minYear = pkFecha.getYear();
                int minMonth = pkFecha.getMonth();
                int minDay = pkFecha.getDayOfMonth();

                pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);

                int maxYear = pkFecha.getYear();
                int maxMonth = pkFecha.getMonth();
                int maxDay = pkFecha.getDayOfMonth();

                if ((year > maxYear) || (monthOfYear > maxMonth) && (year == maxYear) || (dayOfMonth > maxDay) && (year == maxYear) && (monthOfYear == maxMonth)) {
                    datePicker.updateDate(maxYear, maxMonth, maxDay);
                }

                if ((year < minYear) || (monthOfYear < minMonth) && (year == minYear) || (dayOfMonth < minDay) && (year == minYear) && (monthOfYear == minMonth)) {
                    datePicker.updateDate(minYear, minMonth, minDay);
                }
            }
        };

        ((DatePicker) dialog.findViewById(R.id.fechaEmision)).init(fechaEmision.getYear() + 1900, fechaEmision.getMonth(), fechaEmision.getDate(), listDate);
        ((DatePicker) dialog.findViewById(R.id.fechaVencimiento)).init(fecheVencimiento.getYear() + 1900, fecheVencimiento.getMonth(), fecheVencimiento.getDate(), listDate);

        SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios", 0);

        final TextView txt = (TextView) dialog.findViewById(R.id.textDivisa);
        txt.setText(preferencias.getString("divisa", "EUR") + " ");

        ((Button) dialog.findViewById(R.id.botonCancelar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });

        // An id of 0 marks a payment not yet stored. Edits to it only change the in-memory list
        // and the totals. Stored payments are confirmed first and then written to the database.
        if (idPago == 0) {
            ((Button) dialog.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String textoMonto = edTx.getText().toString();

                    if (textoMonto.length() == 0) {
                        textoMonto = "0";
                    }

                    float monto = 0;
                    try {
                        monto = formateador.parse(textoMonto).floatValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    DatePicker pickEm;

                    // Amounts at or above the cap are stored as exactly the cap.
                    if (monto >= total) monto = total;

                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaEmision);

                    // DatePicker months are zero-based, so month index 2 is written as "3". The
                    // result has the form d/M/yyyy without zero padding.
                    String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaVencimiento);

                    String fechaVenc = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                    CajonPagoParcial cajon = (CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos);

                    // The old amount is swapped for the new one in the running paid total.
                    montoPagado -= cajon.getImporte();
                    montoPagado += monto;

                    // The unpaid total changes only for payments not marked as paid.
                    if (!cajon.isPagada()) {
                        montoPagosSinPagar -= cajon.getImporte();
                        montoPagosSinPagar += monto;
                    }

                    cajon.setFechaEmision(fechaEm);
                    cajon.setFechaVencimiento(fechaVenc);
                    cajon.setImporte(monto);

                    ((AdaptadorPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter()).notifyDataSetChanged();

                    actualizarTotales(0f);
                    actualizarTotalesPagos();

                    dialog.dismiss();
                }
            });
        } else {
            ((Button) dialog.findViewById(R.id.botonAceptar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The edit dialog closes before the confirmation appears. Its pickers and
                    // field are still read when "yes" is chosen.
                    dialog.dismiss();

                    AlertDialog.Builder build = new AlertDialog.Builder(RectificacionFactura.this);

                    build.setMessage(getString(R.string.mensaje_editar_pago))
                            .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogo, int id) {

                                    String textoMonto = edTx.getText().toString();

                                    if (textoMonto.length() == 0) {
                                        textoMonto = "0";
                                    }

                                    float monto = 0;
                                    try {
                                        monto = formateador.parse(textoMonto).floatValue();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    DatePicker pickEm;

                                    if (monto >= total) monto = total;

                                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaEmision);

                                    String fechaEm = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                                    pickEm = (DatePicker) dialog.findViewById(R.id.fechaVencimiento);

                                    String fechaVenc = pickEm.getDayOfMonth() + "/" + (pickEm.getMonth() + 1) + "/" + pickEm.getYear();

                                    mDbHelper.updatePagosParciales(monto, fechaEm, fechaVenc, idPago);

                                    dialogo.dismiss();

                                    CajonPagoParcial cajon = (CajonPagoParcial) ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter().getItem(pos);

                                    cajon.setImporte(monto);

                                    actualizarTotalesPagos();

                                    // These flags are set while the toggle is unchecked and the
                                    // generate image is clicked. Only borrandoPago is reset
                                    // afterwards.
                                    borrandoPago = true;
                                    actualizar = true;

                                    ((ToggleButton) findViewById(R.id.togglePagadoParcial)).setChecked(false);
                                    ((ImageView) findViewById(R.id.imagenGenerar)).performClick();

                                    borrandoPago = false;

                                    ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);

                                    // The product adapter is cleared so that cargarFormulario
                                    // loads the product list again.
                                    productos = null;
                                    listaProd.setAdapter(null);

                                    cargarFormulario();

                                    // The invoice is marked as paid only when this payment equals
                                    // the whole cap. Clamping at the cap makes over-entry count as
                                    // equal, but any smaller amount leaves it unpaid.
                                    if (monto == total) {
                                        mDbHelper.actualizaPagada(IDFactura, 1, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
                                    } else {
                                        mDbHelper.actualizaPagada(IDFactura, 0, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
                                    }

                                    actualizarTotalesPagos();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = build.create();
                    alert.show();
                }
            });
        }

        dialog.show();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
