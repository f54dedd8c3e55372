package com.welrorix.facturacion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import com.welrorix.facturacion.utiles.Utiles;
import java.util.Date;

/**
 * Invoice entry screen. Each date opens in its own dialog, and the dialogs' bounds keep
 * fechaEmision <= fechaEmisionPago <= fechaVencimientoPago <= fechaVencimiento.
 */
public class AltaFacturas extends Activity {

    /**
     * Replaced on every opening. Button and date listeners read this field when they run, so it
     * must still hold the dialog they were attached to.
     */
    private Dialog dialog;
    private String archivoPreferencias;

    private void abrirDialogoFechaVen() {
        dialog = new Dialog(this);
        // Must be called before setContentView; Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogodatepicker);
        ((TextView)dialog.findViewById(R.id.txTitulo)).setText(R.string.fecha_vencimiento);
        // The dialog starts from the date currently held by the screen's own picker.
        DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);
        int inYear=pkFecha.getYear();
        int inMonth=pkFecha.getMonth();
        int inDay=pkFecha.getDayOfMonth();
        DatePicker pkFecha1 = (DatePicker) dialog.findViewById(R.id.datePicker);
        // Read once when the dialog opens. Changing the setting while the dialog is open does not
        // affect it.
        final boolean showDays=ConfiguracionFactura.showVencimiento(this,archivoPreferencias);
        pkFecha1.init(inYear,inMonth,inDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmision);
                int minYear=pkFecha.getYear();
                int minMonth=pkFecha.getMonth();
                int minDay=pkFecha.getDayOfMonth();
                // Compares year, then month, then day, with 0-based months. For example, with
                // emission (2024, 2, 15), picking (2024, 2, 10) fails on the day and resets to
                // (2024, 2, 15). A reset date passes this check, so no further reset follows from
                // it.
                if(year<minYear||((monthOfYear<minMonth)&&year==minYear)||(dayOfMonth<minDay &&year==minYear&&monthOfYear==minMonth)){
                    datePicker.updateDate(minYear,minMonth,minDay);
                }
                if(showDays) {
                    // The Date constructor takes the year minus 1900 and a 0-based month. Reading
                    // it back with +1900 and +1 gives 1-based months. For example, picker (2024,
                    // 2, 15) gives Date(124, 2, 15), which reads back as 2024, 3, 15.
                    Date fechaemision = new Date(minYear - 1900, minMonth, minDay);
                    Date fechaven = new Date(year - 1900, monthOfYear, dayOfMonth);
                    int yearvenc = fechaven.getYear() + 1900;
                    int monthvenc = fechaven.getMonth() + 1;
                    int dayOfMonthvenc = fechaven.getDate();

                    int yearemision = fechaemision.getYear() + 1900;
                    int monthemision = fechaemision.getMonth() + 1;
                    int dayOfMonthemision = fechaemision.getDate();

                    // Arguments go due date first, then emission, each as year, 1-based month,
                    // day.
                    String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));

                    TextView tx = (TextView) dialog.findViewById(R.id.txSubtitulo);
                    tx.setText(getString(R.string.txdias, diferencia));
                }
            }
        });
        // Fills the subtitle for the starting date. The listener only refreshes it on later
        // changes, and the subtitle is shown only when showDays is true.
        if(showDays){
            dialog.findViewById(R.id.txSubtitulo).setVisibility(View.VISIBLE);
            DatePicker fechaEm = (DatePicker) findViewById(R.id.fechaEmision);
            Date fechaemision = new Date(fechaEm.getYear() - 1900, fechaEm.getMonth(), fechaEm.getDayOfMonth());
            Date fechaven = new Date(pkFecha1.getYear() - 1900, pkFecha1.getMonth(), pkFecha1.getDayOfMonth());
            int yearvenc = fechaven.getYear() + 1900;
            int monthvenc = fechaven.getMonth() + 1;
            int dayOfMonthvenc = fechaven.getDate();

            int yearemision = fechaemision.getYear() + 1900;
            int monthemision = fechaemision.getMonth() + 1;
            int dayOfMonthemision = fechaemision.getDate();

            String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));

            TextView tx = (TextView) dialog.findViewById(R.id.txSubtitulo);
            tx.setText(getString(R.string.txdias, diferencia));
        }
        Button B1 = (Button) dialog.findViewById(R.id.botonAceptar);
        B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker pkFecha = (DatePicker) dialog.findViewById(R.id.datePicker);
                int year=pkFecha.getYear();
                int month=pkFecha.getMonth();
                int dayOfMonth=pkFecha.getDayOfMonth();
                // Copies the dialog's date to the screen before dismissing. Cancel skips this and
                // leaves the screen's picker and label unchanged.
                actualizarFechaVencimiento(year,month,dayOfMonth);
                dialog.dismiss();
            }
        });
        Button B2 = (Button) dialog.findViewById(R.id.botonCancelar);
        B2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling discards the dialog's picker state; nothing on the screen changes.
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void actualizarFechaVencimiento(int year, int month, int dayOfMonth) {
        DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);
        pkFecha.updateDate(year,month,dayOfMonth);
        SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE);
        // Missing preference falls back to day-first. Only "MM/DD/AAAA" and "MM/DD/YYYY" select
        // month-first; any other value is treated as day-first.
        String FormatoFecha=preferencias.getString("formatofecha", "DD/MM/AAAA");
        // The month is 0-based from the picker, hence +1. Output always uses "-" whatever
        // separator the pattern shows. For example, (2024, 0, 5) becomes "1-5-2024" month-first or
        // "5-1-2024" day-first.
        if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
            ((TextView)findViewById(R.id.tFechaVencimiento)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
        }
        else {
            ((TextView)findViewById(R.id.tFechaVencimiento)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
        }
        // Called after the picker and label are updated, so it sees the new due date.
        actualizarVencDias();
    }

    private void abrirDialogoFechaEm() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogodatepicker);
        ((TextView)dialog.findViewById(R.id.txTitulo)).setText(R.string.fecha_emision);
        DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmision);
        int inYear=pkFecha.getYear();
        int inMonth=pkFecha.getMonth();
        int inDay=pkFecha.getDayOfMonth();
        DatePicker pkFecha1 = (DatePicker) dialog.findViewById(R.id.datePicker);
        pkFecha1.init(inYear,inMonth,inDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);
                int maxYear=pkFecha.getYear();
                int maxMonth=pkFecha.getMonth();
                int maxDay=pkFecha.getDayOfMonth();
                // Emission is only capped from above. Its lower side is enforced by the due-date
                // dialog, which cannot go before emission.
                if(year>maxYear||((monthOfYear>maxMonth)&&year==maxYear)||(dayOfMonth > maxDay &&year==maxYear&&monthOfYear==maxMonth)){
                    datePicker.updateDate(maxYear,maxMonth,maxDay);
                }
            }
        });
        Button B1 = (Button) dialog.findViewById(R.id.botonAceptar);
        B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker pkFecha = (DatePicker) dialog.findViewById(R.id.datePicker);
                int year=pkFecha.getYear();
                int month=pkFecha.getMonth();
                int dayOfMonth=pkFecha.getDayOfMonth();
                actualizarFechaEmision(year,month,dayOfMonth);
                dialog.dismiss();
            }
        });
        Button B2 = (Button) dialog.findViewById(R.id.botonCancelar);
        B2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void actualizarFechaEmision(int year, int month, int dayOfMonth) {
        DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmision);
        pkFecha.updateDate(year,month,dayOfMonth);
        SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE);
        String FormatoFecha=preferencias.getString("formatofecha", "DD/MM/AAAA");
        if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
            ((TextView)findViewById(R.id.tFechaEmision)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
        }
        else {
            ((TextView)findViewById(R.id.tFechaEmision)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
        }
        // Same refresh as for the due date, since moving emission changes the interval too.
        actualizarVencDias();
    }

    private void abrirDialogoFechaVenPago() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogodatepicker);
        ((TextView)dialog.findViewById(R.id.txTitulo)).setText(R.string.fecha_vencimiento);
        DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaVencimientoPago);
        int inYear=pkFecha.getYear();
        int inMonth=pkFecha.getMonth();
        int inDay=pkFecha.getDayOfMonth();
        DatePicker pkFecha1 = (DatePicker) dialog.findViewById(R.id.datePicker);
        final boolean showDays=ConfiguracionFactura.showVencimiento(this,archivoPreferencias);
        pkFecha1.init(inYear,inMonth,inDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmisionPago);
                int minYear=pkFecha.getYear();
                int minMonth=pkFecha.getMonth();
                int minDay=pkFecha.getDayOfMonth();
                // Reuses the variable for the upper bound; the lower bound values are already
                // copied out.
                pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);
                int maxYear=pkFecha.getYear();
                int maxMonth=pkFecha.getMonth();
                int maxDay=pkFecha.getDayOfMonth();
                // The maximum is the invoice due date, so the payment due date can never pass it.
                if(year>maxYear||((monthOfYear>maxMonth)&&year==maxYear)||(dayOfMonth > maxDay &&year==maxYear&&monthOfYear==maxMonth)){
                    datePicker.updateDate(maxYear,maxMonth,maxDay);
                }
                // Runs after the maximum check. If the bounds cross (payment emission later than
                // invoice due), the minimum is applied last and wins.
                if(year<minYear||((monthOfYear<minMonth)&&year==minYear)||(dayOfMonth<minDay &&year==minYear&&monthOfYear==minMonth)){
                    datePicker.updateDate(minYear, minMonth, minDay);
                }
                if(showDays) {
                    // Uses the payment emission date as the start. The count shown is the distance
                    // from that date.
                    Date fechaemision = new Date(minYear - 1900, minMonth, minDay);
                    Date fechaven = new Date(year - 1900, monthOfYear, dayOfMonth);
                    int yearvenc = fechaven.getYear() + 1900;
                    int monthvenc = fechaven.getMonth() + 1;
                    int dayOfMonthvenc = fechaven.getDate();

                    int yearemision = fechaemision.getYear() + 1900;
                    int monthemision = fechaemision.getMonth() + 1;
                    int dayOfMonthemision = fechaemision.getDate();

                    String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));

                    TextView tx = (TextView) dialog.findViewById(R.id.txSubtitulo);
                    tx.setText(getString(R.string.txdias, diferencia));
                }
            }
        });
        if(showDays){
            dialog.findViewById(R.id.txSubtitulo).setVisibility(View.VISIBLE);
            DatePicker fechaEm = (DatePicker) findViewById(R.id.fechaEmisionPago);
            Date fechaemision = new Date(fechaEm.getYear() - 1900, fechaEm.getMonth(), fechaEm.getDayOfMonth());
            Date fechaven = new Date(pkFecha1.getYear() - 1900, pkFecha1.getMonth(), pkFecha1.getDayOfMonth());
            int yearvenc = fechaven.getYear() + 1900;
            int monthvenc = fechaven.getMonth() + 1;
            int dayOfMonthvenc = fechaven.getDate();

            int yearemision = fechaemision.getYear() + 1900;
            int monthemision = fechaemision.getMonth() + 1;
            int dayOfMonthemision = fechaemision.getDate();

            String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));

            TextView tx = (TextView) dialog.findViewById(R.id.txSubtitulo);
            tx.setText(getString(R.string.txdias, diferencia));
        }
        Button B1 = (Button) dialog.findViewById(R.id.botonAceptar);
        B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker pkFecha = (DatePicker) dialog.findViewById(R.id.datePicker);
                int year=pkFecha.getYear();
                int month=pkFecha.getMonth();
                int dayOfMonth=pkFecha.getDayOfMonth();
                pkFecha = (DatePicker) findViewById(R.id.fechaVencimientoPago);
                pkFecha.updateDate(year, month, dayOfMonth);
                ((TextView)findViewById(R.id.tFechaVencimientoPago)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE);
                String FormatoFecha=preferencias.getString("formatofecha", "DD/MM/AAAA");
                if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
                    ((TextView)findViewById(R.id.tFechaVencimientoPago)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
                }
                // Unlike the invoice dates, accepting here does not call actualizarVencDias.
                dialog.dismiss();
            }
        });
        Button B2 = (Button) dialog.findViewById(R.id.botonCancelar);
        B2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void abrirDialogoFechaEmPago() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogodatepicker);
        ((TextView)dialog.findViewById(R.id.txTitulo)).setText(R.string.fecha_emision);
        DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmisionPago);
        int inYear=pkFecha.getYear();
        int inMonth=pkFecha.getMonth();
        int inDay=pkFecha.getDayOfMonth();
        DatePicker pkFecha1 = (DatePicker) dialog.findViewById(R.id.datePicker);
        pkFecha1.init(inYear,inMonth,inDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // The lower bound is the invoice emission date and the upper bound is the payment
                // due date, so payment emission stays inside that window.
                DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmision);
                int minYear=pkFecha.getYear();
                int minMonth=pkFecha.getMonth();
                int minDay=pkFecha.getDayOfMonth();
                pkFecha = (DatePicker) findViewById(R.id.fechaVencimientoPago);
                int maxYear=pkFecha.getYear();
                int maxMonth=pkFecha.getMonth();
                int maxDay=pkFecha.getDayOfMonth();
                if(year>maxYear||((monthOfYear>maxMonth)&&year==maxYear)||(dayOfMonth>maxDay&&year==maxYear&&monthOfYear==maxMonth)){
                    datePicker.updateDate(maxYear,maxMonth,maxDay);
                }
                if(year<minYear||((monthOfYear<minMonth)&&year==minYear)||(dayOfMonth<minDay &&year==minYear&&monthOfYear==minMonth)){
                    datePicker.updateDate(minYear,minMonth,minDay);
                }
            }
        });
        Button B1 = (Button) dialog.findViewById(R.id.botonAceptar);
        B1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker pkFecha = (DatePicker) dialog.findViewById(R.id.datePicker);
                int year=pkFecha.getYear();
                int month=pkFecha.getMonth();
                int dayOfMonth=pkFecha.getDayOfMonth();
                pkFecha = (DatePicker) findViewById(R.id.fechaEmisionPago);
                pkFecha.updateDate(year,month,dayOfMonth);
                ((TextView)findViewById(R.id.tFechaEmisionPago)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                SharedPreferences preferencias = getSharedPreferences("PreferenciasUsuarios", Context.MODE_PRIVATE);
                String FormatoFecha=preferencias.getString("formatofecha", "DD/MM/AAAA");
                if("MM/DD/AAAA".equals(FormatoFecha)||"MM/DD/YYYY".equals(FormatoFecha)){
                    ((TextView)findViewById(R.id.tFechaEmisionPago)).setText((month + 1) + "-" + dayOfMonth + "-" + year);
                }
                dialog.dismiss();
            }
        });
        Button B2 = (Button) dialog.findViewById(R.id.botonCancelar);
        B2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }



}
