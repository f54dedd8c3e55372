/*
 * Static helpers used across the invoicing screens: reading stored preferences, day arithmetic,
 * and dialogs that let the user pick invoices, months or years. Other helpers pack the chosen PDFs
 * into a zip for an email chooser, locate and create per-user folders, copy the database and
 * preference files to and from a backup folder, and save or scale bitmaps. The user folder comes
 * from getCarpetaUsuario, which joins the storage subdirectory, the user id and the user's name
 * read through DbAdapter; the path helpers, the image savers and the zip sender all build on it.
 * Slow work runs on a new Thread while a ProgressDialog is shown, and results come back through
 * runOnUiThread, which dismisses the progress and touches views. The novelty-message state lives
 * in its own preferences file behind getter and setter pairs, apart from the
 * "PreferenciasUsuarios" file that holds the currency and the "idUsuario" key.
 */
package com.welrorix.facturacion.utiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.Historico;
import com.welrorix.facturacion.PersonalizacionTextos;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.Tienda;
import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.adaptadores.AdaptadorMeses;
import com.welrorix.facturacion.db.BaseDatos;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.ItemLista;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Silences the lint warning about SimpleDateFormat built without an explicit Locale;
 * getDateFormatShow and getDbDateFormat use the device's default locale.
 */
@SuppressLint("SimpleDateFormat")
public class Utiles {

    /**
     * Name of the subfolder inside the user folder that holds product images; fileToImageView and
     * eliminarImageProd resolve image files against it.
     */
    public static final String SUB_PATH_IMG_PRODS = "prodsimg";

    // Obtener la divisa (moneda) que se esta usando para asi identificar la divisa
    public static String getDivisa(Context ctx) {
        // The same preferences file that cerrarAnio and dialogoSelectFacturasSend read "idUsuario"
        // from.
        SharedPreferences preferencias = ctx.getSharedPreferences(
                "PreferenciasUsuarios", Context.MODE_PRIVATE);
        // Falls back to "EUR" until a currency has been stored under "divisa".
        return preferencias.getString("divisa", "EUR");
    }

    // Obtener la unidad de medida de la traduccion
    public static String getUnidadMedida(int pos, Activity ctx) {
        // pos indexes straight into the R.array.unidMedida resource, so callers must keep that
        // array's order.
        String[] medidas = ctx.getResources().getStringArray(R.array.unidMedida);
        String s;
        try {
            // Any pos outside the array, negatives included, raises
            // ArrayIndexOutOfBoundsException, a subclass of the caught type, so the method returns
            // "" instead of failing.
            s = medidas[pos];
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    // Obtener la diferencia en dias de entre dos fechas en formato numerico
    public static int julianDay(int year, int month, int day) {
        // Integer-only Julian Day Number, where month is 1 to 12 and not Calendar's 0-based value.
        // For January or February a is 1, so the year is counted from March and the leap day falls
        // at its end: month 1 gives a = 1 and m = 10, and month 3 gives a = 0 and m = 0. The (153
        // * m + 2) / 5 term adds the days of the preceding shifted months, so m = 1 adds 155 / 5 =
        // 31 for March. The y/4 - y/100 + y/400 terms add the Gregorian leap days.
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        int jdn = day + (153 * m + 2)/5 + (365 * y) + y/4 - y/100 + y/400 - 32045;
        return jdn;
    }

    /**
     * Returns the first date minus the second, so the result is positive when the first is later:
     * with equal year and month, days 10 and 3 give 7. Months are 1-based here as well, and spans
     * across month or year boundaries are handled by julianDay.
     */
    public static int daysBetween(int y1, int m1, int d1, int y2, int m2, int d2){
        return julianDay(y1, m1, d1)-julianDay(y2, m2, d2);
    }

    // Sumar una cantidad de dias a una fecha dada
    public static Date sumaDias(Date fecha, int dias) {
        // Uses the default time zone and locale, and the time of day of fecha is kept.
        Calendar calendario = Calendar.getInstance();
        calendario.setTime(fecha);
        // Adding to DAY_OF_YEAR carries into month and year, so 3 days after the last day of a
        // month lands in the next month; a negative dias moves backwards.
        calendario.add(Calendar.DAY_OF_YEAR, dias);
        return calendario.getTime();
    }

    // Proceso de cierre de año
    public static void cerrarAnio(final Activity ctx, final DbAdapter db){
// En este caso tomamos tanto las facturas pasadas como presentes
        SharedPreferences preferencias = ctx.getSharedPreferences(
                "PreferenciasUsuarios", Context.MODE_PRIVATE);
        // 0 is used when no user has been stored yet.
        final int idUsuario = preferencias.getInt("idUsuario", 0);

        // The two queries differ only in the second argument, 0 and 1. Their years are merged
        // below so that each year appears once, whichever source holds it.
        ArrayList<String> anios = db.getAniosUsuario(idUsuario, 0, false);
        ArrayList<String> aniosH = db.getAniosUsuario(idUsuario, 1, false);
        // indexOf makes the merge skip years that are already present; anios is the list the first
        // query returned and is extended in place.
        for (String anio: aniosH){
            if (anios.indexOf(anio) == -1) {
                anios.add(anio);
            }
        }
        // When neither query returns a year, only a toast is shown.
        if (anios.size() > 0){
            // Natural String order, which sorts four-digit years numerically.
            Collections.sort(anios);
            AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
            dialog.setTitle(ctx.getString(R.string.elegir_anio));
            // which is an index into the sorted list, so anios must keep this order between
            // building the items and reading the choice.
            dialog.setItems(anios.toArray(new CharSequence[anios.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // The year dialog is closed before the month dialog opens, so only one picker
                    // is on screen at a time.
                    dialog.dismiss();
//Obtenemos el año elegido y pedimos el mes de cierre
                    final String anio = anios.get(which);
                    AlertDialog.Builder dial = new AlertDialog.Builder(ctx);
                    dial.setTitle(R.string.elegir_mes_cierre);
                    // The month list always holds the twelve entries built by getCharSeqMeses.
                    dial.setItems(getCharSeqMeses(ctx), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dialog positions are 0-based, so the first entry becomes month 1 and
                            // the last becomes month 12.
                            final int mes = which + 1;
                            // Shown on the UI thread before the worker starts, and dismissed only
                            // from the runOnUiThread block below, after db.cerrarAnio returns.
                            final ProgressDialog progress = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
                            Runnable hilo = new Runnable() {
                                public void run() {
                                    // Runs on the worker thread so the database work doesn't block
                                    // the UI.
                                    db.cerrarAnio(anio, mes, idUsuario);

                                    // Dismissing the progress and refreshing the list touch views,
                                    // so both are posted back to the UI thread.
                                    ctx.runOnUiThread(new Runnable() {
                                        public void run() {
                                            progress.dismiss();
                                            // The list is refreshed only when ctx is a Historico;
                                            // from any other activity the cast fails, the
                                            // exception is swallowed, and only the progress is
                                            // dismissed.
                                            try {
                                                ((Historico)ctx).actualizarLista();
                                            } catch (ClassCastException e) {
                                            }
                                        }
                                    });
                                }
                            };
                            // The thread is neither kept nor joined; the dialog flow returns at
                            // once.
                            new Thread(hilo).start();
                        }
                    }).create().show();
                }
            });
            dialog.setNegativeButton(ctx.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // Reached only when at least one year exists.
            dialog.create().show();
        }else {
            Toast.makeText(ctx, ctx.getString(R.string.no_hay_anios_por_cerrar), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the first twelve entries of R.array.meses. The resource needs at least twelve entries
     * or the indexing throws, and any extra entries are dropped.
     */
    private static CharSequence[] getCharSeqMeses(Context ctx){
        CharSequence[] meses = new CharSequence[12];
        String[] meses2 = ctx.getResources().getStringArray(R.array.meses);
        for (int i = 0; i < meses.length; i++) {
            meses[i] = meses2[i];
        }
        return meses;
    }

    // Lanza la primera aplicacion instalada cuyo paquete contiene "calcul"
    public static void lanzaCalculadora(Activity actividad) {
        // Any exception during the package lookup or the launch ends here and is reported as a
        // notification instead of crashing the activity.
        try {
            ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
            PackageManager pm = actividad.getPackageManager();
            // Flags 0 asks for basic PackageInfo of every installed package.
            List<PackageInfo> packs = pm.getInstalledPackages(0);

            for (PackageInfo pi : packs) {
                // Case-insensitive substring test on the package name only, not on the visible
                // label.
                if (pi.packageName.toString().toLowerCase().contains("calcul")){
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("appName", pi.applicationInfo.loadLabel(pm));
                    map.put("packageName", pi.packageName);
                    items.add(map);
                }
            }
            // The first match in the order getInstalledPackages returned wins; with no match
            // nothing happens.
            if (items.size() >= 1){
                String packageName = (String) items.get(0).get("packageName");
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity; then nothing is started and nothing is reported.
                Intent i = pm.getLaunchIntentForPackage(packageName);
                if (i != null) {
                    actividad.startActivity(i);
                }
            }
        } catch (Exception ex)
        {
            // The exception message, which may be null, becomes the notification body.
            NotificationSender ns = new NotificationSender(actividad, "Error Calculadora", ex.getMessage());
            ns.sendNotification();
        }
    }

    // Inteface para devolver las facturas seleccioandas a traves de este interface
    public interface FacturasSelectedListener {
        /**
         * ids are the getNumero values of the checked rows, and the two flags are the states of
         * the two checkboxes when Accept is pressed.
         */
        void onFacturasSelected(int[] ids, boolean soloProds, boolean noVariarInventario);
    }

    // Método que muestra la lista de facturas en un dialogo y devuelve a traves del listener los ids de las
    // facturas seleccionadas
    public static void dialogoSelectFacturas(final Activity ctx,
                                             final int idCli,
                                             final DbAdapter db,
                                             final int historico,
                                             final String anio,
                                             final int tipoDoc,
                                             final FacturasSelectedListener listener) {

// Mostramos un progreso mientras se cargan las facturas en segundo plano
        final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.cargando1), false, true);
       // The invoice query and the adapter build run on this worker thread so the progress spinner
       // stays responsive.
       new Thread(new Runnable() {
           @Override
           public void run() {
               // Filtering by client, historic flag, year and document type happens inside
               // DbAdapter.
               final ArrayList<ItemLista> facturas = db.getFacturasSeleccion(idCli, historico, anio, tipoDoc);
               final AdaptadorLista adap = new AdaptadorLista(ctx, facturas.toArray(new ItemLista[facturas.size()]),
                       2);
               // The progress was created cancelable. If the user dismissed it while loading, the
               // results are dropped and no dialog appears.
               if (pDialog.isShowing()){
                   ctx.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           pDialog.dismiss();
                           // A plain Dialog with a custom layout, so the title and background are
                           // set up by hand below.
                           final Dialog dialog = new Dialog(ctx);

                           // Must come before setContentView; Android throws once the window
                           // content exists.
                           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                           // A transparent window means only the layout's own background is drawn.
                           dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                           LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                           View layout = inflater.inflate(R.layout.dialogopickfacts,
                                   null);

                           // The layout is shared with dialogoSelectFacturasSend; the
                           // selection-type spinner and the subtitle are only used there.
                           layout.findViewById(R.id.spTipoSeleccion).setVisibility(View.GONE);

                           final ListView lista = (ListView) layout.findViewById(R.id.listaFacturas);
                           // Multiple choice mode lets several rows stay checked at once.
                           lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                           layout.findViewById(R.id.txSubtitulo).setVisibility(View.GONE);

                           // Check Soloprod
                           final CheckBox checkBox = (CheckBox)
                                   layout.findViewById(R.id.checkBox);
                           final CheckBox checkBoxinventario = (CheckBox)
                                   layout.findViewById(R.id.checkBoxInventario);
                           // For tipoDoc 4 the checkboxes keep whatever visibility the layout
                           // gives them and the title uses seleccione_albaranes. Every other type
                           // shows both checkboxes with their texts and the seleccione_facturas2
                           // title.
                           if (tipoDoc != 4){
                               checkBox.setText(R.string.importar_solo_prods);
                               checkBox.setVisibility(View.VISIBLE);
                               checkBoxinventario.setText(R.string.novariarinventario);
                               checkBoxinventario.setVisibility(View.VISIBLE);
                               ((TextView)layout.findViewById(R.id.txTitulo)).setText(ctx.getString(R.string.seleccione_facturas2));
                           }else {
                               ((TextView)layout.findViewById(R.id.txTitulo)).setText(ctx.getString(R.string.seleccione_albaranes));
                           }

                           // Selection is tracked by the adapter itself, and the click handler
                           // below toggles it.
                           adap.setAdapterMultiSelect(true);
                           lista.setAdapter(adap);

                           lista.setOnItemClickListener(new OnItemClickListener() {
                               @Override
                               public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                                       long arg3) {
                                   // Toggles the adapter's check for that row; getCheckedItems
                                   // reads the same state when Accept is pressed.
                                   adap.checkItem(pos);
                               }
                           });

                           ((Button)layout.findViewById(R.id.botonCancelar))
                                   .setOnClickListener(new OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           dialog.cancel();
                                       }
                                   });

                           ((Button)layout.findViewById(R.id.botonEnviar))
                                   .setText(ctx.getString(R.string.aceptar));
                           // The send button of the shared layout is relabelled with
                           // R.string.aceptar in this dialog only.
                           layout.findViewById(R.id.botonEnviar).setOnClickListener(
                                   new OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // The dialog is dismissed before the callback so the
                                           // listener can open further UI.
                                           dialog.dismiss();
                                           ArrayList<ItemLista> items = adap.getCheckedItems();
                                           // ids follow the order getCheckedItems returns. With
                                           // nothing checked the array is empty and the listener
                                           // is still called.
                                           int[] ids = new int[items.size()];
                                           for (int i = 0; i < items.size(); i++) {
                                               ids[i] = items.get(i).getNumero();
                                           }
                                           // Obtenemos el check ya que sera una variable que tambien utilzaremos
                                           boolean soloProds = checkBox.isChecked();
                                           boolean NoVariarInventario = checkBoxinventario.isChecked();
                                           // A null listener is allowed; the selection is then
                                           // discarded.
                                           if (listener != null) listener.onFacturasSelected(ids, soloProds, NoVariarInventario);
                                       }
                                   });

                           dialog.setContentView(layout);
                           dialog.show();
                       }
                   });
               }
           }
       }).start();
    }

    /**
     * Returns porcion as a percentage of total: total 200 and porcion 50 give 100 * 50 / 200 = 25.
     */
    public static float getPorcentaje(float total, float porcion){
        // A zero or negative total returns 0 instead of dividing by zero.
        if (total > 0){
            float por = 100;
            por *= porcion;
            por /= total;
            return por;
        }else {
            return 0;
        }
    }

    /**
     * Unlike dialogoSelectFacturas, this method queries the invoice, year and month lists on the
     * calling thread before the dialog appears. The chosen PDFs are zipped and mailed to the
     * client instead of being returned through a listener.
     */
    public static void dialogoSelectFacturasSend(final Activity ctx,
                                                 final int idCli,
                                                 final DbAdapter db,
                                                 final int historico,
                                                 final String anio,
                                                 final int tipoDoc) {
        final Dialog dialog = new Dialog(ctx);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialogopickfacts,
                null);

        // Its position decides what the list shows and what gets sent: 0 for single invoices, 1
        // for months, 2 for years.
        final Spinner spTipoSel = (Spinner) layout.findViewById(R.id.spTipoSeleccion);

        final ListView lista = (ListView) layout.findViewById(R.id.listaFacturas);
        lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Loaded once; switching the spinner only swaps adapters over these prebuilt lists.
        final ArrayList<ItemLista> facturas = db.getFacturasSeleccion(idCli, historico, anio, tipoDoc);
        final AdaptadorLista adap = new AdaptadorLista(ctx, facturas.toArray(new ItemLista[facturas.size()]),
                2);

        // For historic data the year list holds one entry, the text between the first and second
        // "/" of anio, and an anio without "/" throws ArrayIndexOutOfBoundsException here.
        // Otherwise the years come from the database for this client and document type.
        final ArrayAdapter anios = historico == 1 ?
                new ArrayAdapter<String>(ctx,
                        R.layout.checkedtext,
                        new String[]{anio.split("/")[1]}) :
                db.getAniosAdapter(idCli, tipoDoc);

        // Each month row exposes a period value through getValue, which is used later as the query
        // key.
        final AdaptadorMeses meses = db.getMeses(idCli, historico, anio);

        // Ponemos las cosas que se deben de realizar dependiendo de la opcion seleccionada
        spTipoSel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Each case installs a different adapter on the same ListView.
                switch (pos) {
                    case 0:
                        adap.setAdapterMultiSelect(true);
                        lista.setAdapter(adap);

                        lista.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                                    long arg3) {
                                adap.checkItem(pos);
                            }
                        });
                        break;
                    // Months and years rely on the ListView's own checked positions rather than on
                    // adapter state.
                    case 1:
                        lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        lista.setAdapter(meses);
                        break;
                    case 2:
                        lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        lista.setAdapter(anios);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ((Button)layout.findViewById(R.id.botonCancelar)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ((Button)layout.findViewById(R.id.botonEnviar)).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // This progress is not cancelable, so it stays up until one of the three
                        // dismiss paths below runs.
                        final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
                        final ArrayList<String> rutas = new ArrayList<String>();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner position and the list's checked positions are read
                                // from this worker thread when Accept is pressed.
                                switch (spTipoSel.getSelectedItemPosition()) {
                                    case 0:
                                        // Each checked invoice that has a stored PDF path adds
                                        // that path and is marked as sent.
                                        rutas.addAll(getRutasSelecteds(adap.getCheckedItems(), db));
                                        break;
                                    case 1:
                                        // Positions that were never set read as false, so only
                                        // checked rows add periods.
                                        SparseBooleanArray checkeds = lista.getCheckedItemPositions();
                                        for (int i = 0; i < meses.getCount(); i++) {
                                            if (checkeds.get(i)){
                                                // Every invoice in a checked month is collected and
                                                // passed through getRutasSelecteds, which also marks
                                                // each one that has a PDF as sent.
                                                rutas.addAll(getRutasSelecteds(
                                                        db.getFacturasPeriodo(meses.getValue(i), tipoDoc, idCli), db)
                                                );
                                            }
                                        }
                                        break;
                                    case 2:
                                        // Same pattern for years, using the year text itself as
                                        // the period.
                                        SparseBooleanArray checkedsA = lista.getCheckedItemPositions();
                                        for (int i = 0; i < anios.getCount(); i++) {
                                            if (checkedsA.get(i)){
                                                rutas.addAll(getRutasSelecteds(
                                                        db.getFacturasPeriodo((String) anios.getItem(i), tipoDoc, idCli), db)
                                                );
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // With no PDF path at all, no zip is built and only the progress
                                // is closed.
                                if (rutas.size() > 0){
                                    SharedPreferences preferencias = ctx.getSharedPreferences(
                                            "PreferenciasUsuarios", Context.MODE_PRIVATE);
                                    final int idUsuario = preferencias.getInt("idUsuario", 0);
                                    // The zip goes in the user's "zip" subfolder, which
                                    // getRutaArchivosRutaPrin creates when missing, under the
                                    // R.string.zip_file_name name.
                                    final String zipPath = getRutaArchivosRutaPrin(ctx,
                                            idUsuario,
                                            "zip",
                                            db).getAbsolutePath() + "/" + ctx.getString(R.string.zip_file_name);
                                    // Packs every collected path into a single archive at zipPath.
                                    final ZipCompressSelect ziper = new ZipCompressSelect(rutas.toArray(new String[rutas.size()]),
                                            zipPath);
                                    // Only a successful zip opens the mail chooser; either way the
                                    // progress is dismissed on the UI thread.
                                    if (ziper.zip()){
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pDialog.dismiss();
                                                enviarZip(db, ctx, idCli, zipPath, tipoDoc);
                                            }
                                        });
                                    }else {
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pDialog.dismiss();
                                            }
                                        });
                                    }
                                }else {
                                    ctx.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });

        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Looks up each item's PDF path by its number. Only non-empty paths are returned, and those
     * invoices are flagged as sent with "1"; items without a PDF are skipped and left unflagged.
     */
    private static ArrayList<String> getRutasSelecteds(ArrayList<ItemLista> items, DbAdapter db){
        ArrayList<String> rutas = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++){
            String aux = db.getRutaPdfFactura(items.get(i).getNumero());
            if (aux != null && aux.length() > 0){
                rutas.add(aux);
                db.actualizaEnviada(items.get(i).getNumero() + "", "1");
            }
        }
        return rutas;
    }

    /**
     * Same as the list version but takes raw invoice ids; a null array yields an empty list.
     */
    private static ArrayList<String> getRutasSelecteds(int[] idsFact, DbAdapter db){
        ArrayList<String> rutas = new ArrayList<String>();
        if (idsFact != null) {
            for (int i = 0; i < idsFact.length; i++) {
                String aux = db.getRutaPdfFactura(idsFact[i]);
                if (aux != null && aux.length() > 0) {
                    rutas.add(aux);
                    db.actualizaEnviada(idsFact[i] + "", "1");
                }
            }
        }
        return rutas;
    }


    private static void enviarZip(DbAdapter db, Activity ctx, int nroCli, String zipPath, int tipodoc) {
        Intent emailIntent = createEmailIntent(db, ctx, nroCli, tipodoc);
        // The leading "//" is collapsed by java.io.File path normalization, so the File points at
        // zipPath itself.
        String uri = "//" + zipPath;
        //El fichero será el zip con las facturas.
        File file = new File(uri);
        // FileProvider throws IllegalArgumentException when the file lies outside the paths the
        // provider declares.
        Uri path = FileProvider.getUriForFile(ctx, "com.welrorix.facturacion.provider", file);
        //Añadimos la ruta donde se encuentra
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);

        // Marcamos el flag de lectura de manera que el fichero se volverá a leer
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The receiving app gets read access to the URI through FLAG_GRANT_READ_URI_PERMISSION,
        // and the zip MIME type limits the chooser to apps that accept it.
        emailIntent.setType("application/zip");

        // With a null chooser title, the user picks the mail app each time.
        ctx.startActivity(Intent.createChooser(emailIntent, null));
    }

    /**
     * The recipient is the client's stored mail, while CC and BCC each carry a single empty
     * string.
     */
    public static Intent createEmailIntent(DbAdapter mDbHelper, Activity actividad, int nroCli, int tipodoc) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // DbAdapter builds the SQL for the client's mail, and the MailCli column is read from its
        // result.
        String mailCliente = mDbHelper.ejecutaQueryRecuperaCampo(mDbHelper.dameSqlMailCliente(nroCli +""),"MailCli");
        final String[] aEmailList = {mailCliente};
        final String[] aEmailCCList = {""};
        final String[] aEmailBCCList = {""};

        emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(Intent.EXTRA_CC, aEmailCCList);
        emailIntent.putExtra(Intent.EXTRA_BCC, aEmailBCCList);

        // Opcion simple del mensaje y asunto en el caso de no haber hecho el upgrade
        String asunto = "AsuntoMultFac";
        // asunto is a key for customized texts, while asuntoPorDefecto and mensajegen are resource
        // texts. tipodoc 0 keeps the invoice versions, and any other value switches all three to
        // the order versions.
        String asuntoPorDefecto = actividad.getString(R.string.txsubjecttotalfac);
        String mensajegen = actividad.getString(R.string.txbodyfac);
        if (tipodoc != 0){
            asunto = "AsuntoMultOrd";
            asuntoPorDefecto = actividad.getString(R.string.txsubjecttotalord);
            mensajegen = actividad.getString(R.string.txbodyord);
        }
        // When personalizarEmailAdquirido is true, subject and body come from
        // PersonalizacionTextos by key; otherwise the resource texts are used.
        boolean plus = Tienda.personalizarEmailAdquirido(actividad);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, plus ? PersonalizacionTextos.getTextoEmail(actividad, asunto) : asuntoPorDefecto);

        // The customized body always uses the MensMultFac key, whatever tipodoc is. The default
        // body is HTML: the bold message, a run of line breaks, then R.string.txbodyB in small
        // type, turned into styled text by Html.fromHtml.
        CharSequence textoEmail = plus ?
                PersonalizacionTextos.getTextoEmail(actividad, "MensMultFac") :
                Html.fromHtml("<p><b>" + mensajegen + "</b></p>"
                        + "<p></p><br></br><br></br><br></br><br></br><br></br><br></br>" +
                        "<br></br><small><p>"+actividad.getString(R.string.txbodyB)+"</p></small>");

        emailIntent.putExtra(Intent.EXTRA_TEXT, textoEmail);

        return emailIntent;
    }

    // Obtener el nombre a partir del tipo
    public static String getNombreTipo(int tipo, Context ctx){
        // Types 1 to 4 map to document names; type 4 comes from PersonalizacionTextos.getAlbaran
        // rather than from a string resource.
        String s;
        switch (tipo) {
            case 1:
                s = ctx.getString(R.string.factura);
                break;
            case 2:
                s =  ctx.getString(R.string.presup);
                break;
            case 3:
                s =  ctx.getString(R.string.orden_de_compra);
                break;
            case 4:
                s =  PersonalizacionTextos.getAlbaran(ctx);
                break;
            // Any other type returns null, so callers must check before using the text.
            default:
                s = null;
                break;
        }

        return s;
    }

    // Obtener el icono a partir del tipo
    public static int getIcono(int tipo){
        // Types 1 and 3 share ic_factura, and types 2 and 4 share ic_presup.
        int i;
        switch (tipo) {
            case 1:
            case 3:
                i = R.drawable.ic_factura;
                break;
            case 2:
                i = R.drawable.ic_presup;
                break;
            case 4:
                i = R.drawable.ic_presup;
                break;
            // 0 is returned for unknown types, and 0 is not a valid resource id.
            default:
                i = 0;
                break;
        }

        return i;
    }

    // Obtener el directorio donde guardar los pdfs
    public static File getRutaArchivos(Context contexto, int idUsuario,
                                       String subPathUser, int subPathAnio){
        // The path is the user folder F, then subPathUser, then a folder named after subPathAnio
        // when it is positive: "pdf" with year N gives F + "/pdf/N/", and 0 or less gives F +
        // "/pdf/". Each call opens a new DbAdapter for the lookup.
        File ruta = new File(getCarpetaUsuario(contexto, idUsuario, new DbAdapter(contexto).open()) + "/" +
                subPathUser + "/" + (subPathAnio > 0 ? (subPathAnio + "/") : "" )
        );

        // Inicializamos el db por si no se habia inicializado. Si la carpeta esta vacia obviamente todo falla
        if (!"".equals(getCarpetaUsuario(contexto, idUsuario, new DbAdapter(contexto).open()))){
            if (!ruta.exists()){
                ruta.mkdirs();
            }
        }

        return ruta;
    }

    public static String getCarpetaUsuario(Context ctx, int idUsuario, DbAdapter dbAdapter){
        ExternalStorageState eSs = new ExternalStorageState(
                ctx.getString(R.string.app_directoryname));
        String subdirectorio = eSs.getPathWithoutCreate(
                ctx.getString(R.string.app_subdirectoryuser));

        // Spaces become underscores and the name is cut to 15 characters, so "Tienda Norte Sur
        // Oeste" becomes "Tienda_Norte_Su".
        String nombreUser = dbAdapter.getNombreUsuario(idUsuario).replace(" ", "_");
        if (nombreUser.length() > 15){
            nombreUser = nombreUser.substring(0,15);
        }
        // An empty name yields "", which getRutaArchivos checks for. Otherwise the id, "_" and the
        // name are appended to subdirectorio with no separator added, giving subdirectorio +
        // "7_Tienda_Norte_Su" for user 7.
        return "".equals(nombreUser) ? "" : subdirectorio + idUsuario + "_" + nombreUser;
    }

    public static File getRutaArchivosRutaPrin(Context contexto, int idUsuario,
                                       String subPathUser, DbAdapter dbAdapter){
        // A null subPathUser gives just the user folder with a trailing "/".
        File ruta = new File(getCarpetaUsuario(contexto, idUsuario, dbAdapter) + "/" +
                (subPathUser != null ? (subPathUser + "/") : "" )
        );
        // mkdirs also creates any missing parents.
        if (!ruta.exists()){
            ruta.mkdirs();
        }
        return ruta;
    }

    public static File getRutaArchivosRutaPrinOld(Context contexto, int idUsuario,
                                       String subPathUser){
        ExternalStorageState eSs = new ExternalStorageState(
                contexto.getString(R.string.app_directoryname));
        String subdirectorio = eSs.getPathWithoutCreate(
                contexto.getString(R.string.app_subdirectoryuser));

        // Builds subdirectorio, a space, the id and subPathUser without creating anything: user 7
        // with "zip" gives subdirectorio + " 7/zip/".
        File ruta = new File(subdirectorio + " " + idUsuario + "/" +
                (subPathUser != null ? (subPathUser + "/") : "" )
        );
        return ruta;
    }

    // Preguntar si se desea abrir el excel creado o no a la sez que advertir al usuario de la posibilidad
// de que no se pueda abrir
    public static void abrirExcel(final Activity ctx, final String ruta) {
        // The file is opened only after the user answers yes.
        AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(ctx);

        constructorDialogo.setMessage(
                ctx.getString(R.string.txmsg17))
                .setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Existence is checked when the user answers, not when the dialog is
                        // built.
                        File file = new File(ruta);
                        if (file.exists()) {
                            // Exposed through a content URI so the viewer app can read it with the
                            // granted permission.
                            Uri path = FileProvider.getUriForFile(ctx, "com.welrorix.facturacion.provider", file);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, "application/vnd.ms-excel");
                            // setFlags replaces all flags and addFlags then adds the read grant,
                            // so both flags end up set.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Without an app for the Excel MIME type, startActivity throws and a
                            // toast is shown instead.
                            try {
                                ctx.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(ctx,
                                        "No se encontro una aplicacion instalada para abrir Excel",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(ctx, "Hubo un error al guardar el archivo", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialogo = constructorDialogo.create();
        dialogo.show();

    }

    // Convertir un color en formato numerico a un formato RGB
    public static int[] colorToRGB(int color) {
        // Splits an ARGB int into its red, green and blue bytes and drops alpha: 0xFF336699 gives
        // {51, 102, 153}.
        int[] rgb = new int[3];
        rgb[0] = Color.red(color);
        rgb[1] = Color.green(color);
        rgb[2] = Color.blue(color);

        return rgb;
    }

    // Elimina caracteres prohibidos en la creacion el nombre de una carpeta
    public static String eliminarCaracteresProhibidos(String s){
        // Apostrophes and double quotes become spaces, "/" becomes "-" and "\" becomes a space, so
        // "a/b'c" gives "a-b c". Both replaceAll patterns are plain characters to the regex
        // engine.
        return s.replaceAll("'", " ").replaceAll("/", "-").replace('\\', ' ')
                .replace('"', ' ');
    }

    // Eliminar acentos
    // Metodo para remplazar las letras con acentos por letras normales
    public static String removerAcentos(String s)
    {

        // El metodo replace lo que hace es buscar en el string el caracter que le que se ingrese (primer parametro)
        // y lo reemplaza por el caracter que deseemos (segundo parametro

        String conAcentos = "áéíóúàèìòùÁÉÍÓÚÀÈÌÒÚ";
        // The two strings are aligned by position, so each character at index x of conAcentos is
        // replaced by the one at x of sinAcentos: "canción" becomes "cancion". Characters not
        // listed, such as "ñ", stay unchanged.
        String sinAcentos = "aeiouaeiouAEIOUAEIOU";

        for(int x = 0; x < conAcentos.length(); x++){
            s = s.replace(conAcentos.charAt(x),sinAcentos.charAt(x));
        }
        return s;
    }

    // Quitar el espacio del final de un string en caso de tenerlo
    public static String quitarespaciodelfinal(String s) {
        String ultimocaracter;
        // Removes at most one trailing space: "ab  " becomes "ab ", "" is returned as is, and tabs
        // or other whitespace are kept. A null s throws NullPointerException.
        int longitud = s.length();

        if (longitud != 0){
            try {
                ultimocaracter = String.valueOf(s.charAt(longitud - 1));
            } catch (Exception e){
                ultimocaracter = "";
            }
            if (" ".equals(ultimocaracter)){
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    // Abrir la google play en caso de haberla. Sino mostrar un Toast avisando
    public static void abrirGooglePlay(String paquete, Activity ctx){
        // The market: URI needs an installed app that handles it; without one, startActivity
        // throws ActivityNotFoundException and the toast is shown.
        Uri uri = Uri.parse("market://details?id=" + paquete);
        Intent intentPlay = new Intent(Intent.ACTION_VIEW, uri);
        try {
            ctx.startActivity(intentPlay);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, ctx.getString(R.string.google_play_no_instalado), Toast.LENGTH_SHORT).show();
        }
    }

    //Método para realizar el Backup
    public static void backupDatos(final Activity ctx, final DbAdapter mDbHelper) {
        // The progress is shown on the calling thread and closed in the finally block below,
        // whatever happens during the copy.
        final ProgressDialog progreso = ProgressDialog.show(ctx , ctx.getString(R.string.txbackup), ctx.getString(R.string.txmsg10));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The live files are found under getDataDirectory(), and the backup goes to
                    // external storage.
                    File sd = Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();
                    ArrayList<String> rutas = new ArrayList<String>();

                    ExternalStorageState eSs = new ExternalStorageState(
                            ctx.getString(R.string.app_directoryname));

                    // Nothing is copied when external storage isn't writable, but the progress
                    // still closes.
                    if (sd.canWrite()) {

                        // Taken relative to the data directory, so this resolves to this app's
                        // database file inside it.
                        String currentDBPath = "/data/com.welrorix.facturacion/databases/DBFacturacion";

                        File currentDB = new File(data, currentDBPath);
                        if (currentDB.exists()){
                            // The backup folder path is resolved and created with mkdirs when
                            // missing.
                            String backupDBPath = eSs.getPathWithoutCreate(
                                    ctx.getString(R.string.app_subdirectorybackup));
                            //Se crea el directorio del backup si no existe
                            File backupDB = new File(backupDBPath);
                            if (!backupDB.exists()){
                                backupDB.mkdirs();
                            }

                            backupDB = new File(backupDBPath + "/" + "DBFacturacion");
                            FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel();

                            //Copiamos de SRC a DESTINO
                            exportDatabase();

                            // Streams the live file into the backup copy. An I/O error here
                            // becomes a RuntimeException caught by the outer handler, which ends
                            // the backup.
                            CopiarArchivos(currentDB, backupDB);
                            //Cerramos el uso de ambos ficheros
                            src.close();
                            dst.close();
                            rutas.add(backupDBPath + "/" + "DBFacturacion");
                        }

                        // Each preference file follows the same pattern, and a file that doesn't
                        // exist is skipped silently.
                        currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasFactura.xml";
                        currentDB = new File(data, currentDBPath);
                        if (currentDB.exists()){
                            String backupDBPath = eSs.getPathWithoutCreate(
                                    ctx.getString(R.string.app_subdirectorybackup));
                            //Se crea el directorio del backup si no existe
                            File backupDB = new File(backupDBPath);
                            if (!backupDB.exists()){
                                backupDB.mkdirs();
                            }

                            backupDB = new File(backupDBPath + "/" + "PreferenciasFactura.xml");
                            FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel();

                            //Copiamos de SRC a DESTINO
                            CopiarArchivos(currentDB, backupDB);
                            //Cerramos el uso de ambos ficheros
                            src.close();
                            dst.close();
                            rutas.add(backupDBPath + "/" + "PreferenciasFactura.xml");
                        }

                        currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasOrdenCompra.xml";
                        currentDB = new File(data, currentDBPath);
                        if (currentDB.exists()){
                            String backupDBPath = eSs.getPathWithoutCreate(
                                    ctx.getString(R.string.app_subdirectorybackup));
                            //Se crea el directorio del backup si no existe
                            File backupDB = new File(backupDBPath);
                            if (!backupDB.exists()){
                                backupDB.mkdirs();
                            }

                            backupDB = new File(backupDBPath + "/" + "PreferenciasOrdenCompra.xml");
                            FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel();

                            //Copiamos de SRC a DESTINO
                            CopiarArchivos(currentDB, backupDB);
                            //Cerramos el uso de ambos ficheros
                            src.close();
                            dst.close();
                            rutas.add(backupDBPath + "/" + "PreferenciasOrdenCompra.xml");
                        }

                        currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasUsuarios.xml";
                        currentDB = new File(data, currentDBPath);
                        if (currentDB.exists()){
                            String backupDBPath = eSs.getPathWithoutCreate(
                                    ctx.getString(R.string.app_subdirectorybackup));
                            //Se crea el directorio del backup si no existe
                            File backupDB = new File(backupDBPath);
                            if (!backupDB.exists()){
                                backupDB.mkdirs();
                            }

                            backupDB = new File(backupDBPath + "/" + "PreferenciasUsuarios.xml");
                            FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel();

                            //Copiamos de SRC a DESTINO
                            CopiarArchivos(currentDB, backupDB);
                            //Cerramos el uso de ambos ficheros
                            src.close();
                            dst.close();
                            rutas.add(backupDBPath + "/" + "PreferenciasUsuarios.xml");
                        }

                        currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasGlobales.xml";
                        currentDB = new File(data, currentDBPath);
                        if (currentDB.exists()){
                            String backupDBPath = eSs.getPathWithoutCreate(
                                    ctx.getString(R.string.app_subdirectorybackup));
                            //Se crea el directorio del backup si no existe
                            File backupDB = new File(backupDBPath);
                            if (!backupDB.exists()){
                                backupDB.mkdirs();
                            }

                            backupDB = new File(backupDBPath + "/" + "PreferenciasGlobales.xml");
                            FileChannel src = new FileInputStream(currentDB).getChannel();
                            FileChannel dst = new FileOutputStream(backupDB).getChannel();

                            //Copiamos de SRC a DESTINO
                            CopiarArchivos(currentDB, backupDB);
                            //Cerramos el uso de ambos ficheros
                            src.close();
                            dst.close();
                            rutas.add(backupDBPath + "/" + "PreferenciasGlobales.xml");
                        }


                        // Crear el zip al hacer el backup
                        String directorioStringToFind = eSs.getPathWithoutCreate("backup");
                        // The zip is built after the database and preference copies, so it
                        // contains the fresh files, and only when the "backup" folder is found. A
                        // zip failure is reported and the backup goes on.
                        if (eSs.isPresentString(directorioStringToFind)){
                            try {
                                File directorioToFind = new File(eSs.getPathWithoutCreate("backup"));
                                String ficheroZipeado = eSs.getPath("backup.zip", "zip");
                                NZipCompresser nZc = new NZipCompresser(directorioToFind, ficheroZipeado);
                                nZc.compress();
                                rutas.add(ficheroZipeado);
                            } catch (Exception e) {
                                NotificationSender nM = new NotificationSender(ctx, "Error en zip", "Error en zip," + e.getMessage());
                                nM.sendNotification();
                            }
                        }

                        // The users directory inside the data directory is copied recursively,
                        // after the zip is built.
                        currentDBPath = "/data/com.welrorix.facturacion/" + ctx.getString(R.string.app_subdirectoryusers);
                        currentDB = new File(data, currentDBPath);
                        if (currentDB.exists()){
                            String backupDBPath = eSs.getPathWithoutCreate(
                                    ctx.getString(R.string.app_subdirectorybackup));
                            //Se crea el directorio del backup si no existe
                            File backupDB = new File(backupDBPath);
                            if (!backupDB.exists()){
                                backupDB.mkdirs();
                            }

                            backupDB = new File(backupDBPath + "/" + ctx.getString(R.string.app_subdirectoryusers));
                            // copyDirectory returns the copied file paths, with null for any file
                            // that failed.
                            rutas.addAll(copyDirectory(currentDB, backupDB));
                        }

                    }
                } catch (Exception e) {
                    // Any failure stops the remaining copies and posts a notification with the
                    // exception message.
                    NotificationSender nM = new NotificationSender(ctx, "Error en backup", "Error en backup," + e.getMessage());
                    nM.sendNotification();
                } finally {
                    // The progress is dismissed on the UI thread after both success and failure.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progreso.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies src into dst in 1024-byte chunks and replaces any earlier dst content. Failures are
     * rethrown unchecked, so backupDatos' catch ends the backup and reports it.
     */
    private static void CopiarArchivos(File src, File dst) {
        try {
            Log.e("holacop", "aqui!!!");
            Log.e("holacop2", "aqui!!!");
            //Establecemos los ficheros de entrada y salida
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            Log.e("holacop2", "aqui!!!");

            //Crear el buffer
            byte[] buf = new byte[1024];

            int c;
            Log.e("holacopy0", "aqui!!!");
            // read returns -1 at end of file, and only the c bytes actually read are written.
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }
            Log.e("holacopy2", "aqui!!!");
            out.flush();

            // Cerrar los ficheros
            in.close();
            out.close();
            return;
        } catch (IOException e) {
            Log.e("holacopy", "Hubo un error de entrada/salida!!!");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the database to "backupname.db" at the external storage root in one transferFrom. It
     * does nothing when storage isn't writable or the database is missing, and every exception is
     * swallowed.
     */
    public static void exportDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // The doubled separators collapse under java.io.File normalization into the same
                // location backupDatos uses.
                String currentDBPath = "//data//com.welrorix.facturacion//databases//DBFacturacion";
                String backupDBPath = "backupname.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks srcDir depth-first, mirroring its folders into dstDir and returning the target path of
     * each copied file; a failed file adds a null entry.
     */
    public static ArrayList<String> copyDirectory(File srcDir, File dstDir) {
        ArrayList<String> rutas = new ArrayList<String>();
        try {
            if (srcDir.isDirectory()) {
                if (!dstDir.exists()) {
                    // mkdir creates a single level. The recursion creates each parent before its
                    // children, so only dstDir's own parent must already exist.
                    dstDir.mkdir();
                }

                // list() returns null when srcDir can't be read; the resulting exception is
                // printed and the paths gathered so far are returned.
                String[] children = srcDir.list();
                for (int i = 0; i < children.length; i++) {
                    rutas.addAll(copyDirectory(new File(srcDir, children[i]),
                            new File(dstDir, children[i])));
                }
            } else {
                // A plain file at the top level copies just that file.
                rutas.add(copyFile(srcDir,dstDir));
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return rutas;
    }

    /**
     * Returns t's path after a successful copy, or null when opening or copying fails; the error
     * is only printed.
     */
    public static String copyFile(File s, File t) {
        String ruta = null;
        try {
            FileChannel in = new FileInputStream(s).getChannel();
            FileChannel out = new FileOutputStream(t).getChannel();
            // A single transferTo of s.length() bytes, written over t from its start.
            in.transferTo(0, s.length(), out);
            in.close();
            out.close();
            ruta = t.getPath();
        } catch (Exception e) {
            System.out.println(e);
        }
        return ruta;
    }

    // Enviar el backup por email
    public static void enviarBackup(Activity actividad){

        // Recipients are left empty so the user fills them in the mail app.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        final String[] aEmailList = {""};
        final String[] aEmailCCList = {""};
        final String[] aEmailBCCList = {""};

        emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(Intent.EXTRA_CC, aEmailCCList);
        emailIntent.putExtra(Intent.EXTRA_BCC, aEmailBCCList);

        // The same customization switch as createEmailIntent, using the backup keys.
        boolean plus = Tienda.personalizarEmailAdquirido(actividad);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, plus ?
                PersonalizacionTextos.getTextoEmail(actividad, "AsuntoBackup") :
                actividad.getString(R.string.txsubjectbackup));

        CharSequence textoEmail = plus ?
                PersonalizacionTextos.getTextoEmail(actividad, "MensBackup") :
                actividad.getString(R.string.txbodybackup)
                ;
        emailIntent.putExtra(Intent.EXTRA_TEXT, textoEmail);


        //Obtenemos el backup a partir del ExternalStorage
        ExternalStorageState eSs = new ExternalStorageState(
                actividad.getString(R.string.app_directoryname));
        String directorioStringToFind = eSs.getPathWithoutCreate("backup");
        // Runs only when the backup folder exists. The zip is rebuilt from it on each send, so it
        // reflects the latest backup.
        if (eSs.isPresentString(directorioStringToFind)){
            // Crear el zip antes de enviar
            try {

                File directorioToFind = new File(eSs.getPathWithoutCreate("backup"));
                String ficheroZipeado = eSs.getPath("backup.zip", "zip");
                NZipCompresser nZc = new NZipCompresser(directorioToFind, ficheroZipeado);
                nZc.compress();
                // The "//" prefix is collapsed by File normalization, leaving ficheroZipeado.
                String uri = new StringBuilder("//").append(ficheroZipeado).toString();
                //El fichero será nuestr Backup.
                File file = new File(uri);

                Uri path = FileProvider.getUriForFile(actividad, "com.welrorix.facturacion.provider", file);
                //Añadimos la ruta donde se encuentra
                emailIntent.putExtra(Intent.EXTRA_STREAM, path);

                // Marcamos el flag de lectura de manera que el fichero se volverá a leer
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                emailIntent.setType("application/zip");
            } catch (Exception e) {
                // When zipping or building the URI fails, a notification is posted and the chooser
                // below still opens, without the attachment or the MIME type.
                NotificationSender nM = new NotificationSender(actividad, "Error en zip", "Error en zip," + e.getMessage());
                nM.sendNotification();
            }

            // The chooser is opened with an empty title.
            actividad.startActivity(Intent.createChooser(emailIntent, ""));
        }else {
            // Without a backup folder the user only sees a toast.
            Toast.makeText(actividad, actividad.getString(R.string.no_existe_backup), Toast.LENGTH_LONG).show();
        }

    }

    //Método para realizar el Restore
    public static void restaurarDatos(Activity ctx) {
        // Runs on the calling thread. It overwrites the live database, preference files and users
        // directory with their backup copies, then restarts the activity.
        try{

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Nothing is restored when external storage isn't writable, but the preference reload,
            // the database open and the recreate below still run.
            if (sd.canWrite()) {
                Log.e("hola1", "canwrite");

                ExternalStorageState eSs = new ExternalStorageState(
                        ctx.getString(R.string.app_directoryname));
                String backupDBPath = eSs.getPathWithoutCreate(
                        ctx.getString(R.string.app_subdirectorybackup)) + "/DBFacturacion";
                File backupDB = new File(backupDBPath);
                Log.e("hola2", backupDBPath);

                // Each backup file is restored only when it exists, replacing the live file; a
                // missing backup leaves the current file as it is.
                if (backupDB.exists()) {
                    Log.e("hola3", "existe");
                    String currentDBPath = "/data/com.welrorix.facturacion/databases/DBFacturacion";
                    File currentDB = new File(data, currentDBPath);

                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    // FileOutputStream truncated the target, so after this copy from offset 0 the
                    // live file matches the backup byte for byte.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                backupDBPath = eSs.getPathWithoutCreate(
                        ctx.getString(R.string.app_subdirectorybackup)) + "/PreferenciasFactura.xml";
                backupDB = new File(backupDBPath);
                if (backupDB.exists()) {
                    String currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasFactura.xml";
                    File currentDB = new File(data, currentDBPath);
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                backupDBPath = eSs.getPathWithoutCreate(
                        ctx.getString(R.string.app_subdirectorybackup)) + "/PreferenciasOrdenCompra.xml";
                backupDB = new File(backupDBPath);
                if (backupDB.exists()) {
                    String currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasOrdenCompra.xml";
                    File currentDB = new File(data, currentDBPath);
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                backupDBPath = eSs.getPathWithoutCreate(
                        ctx.getString(R.string.app_subdirectorybackup)) + "/PreferenciasUsuarios.xml";
                backupDB = new File(backupDBPath);
                if (backupDB.exists()) {
                    String currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasUsuarios.xml";
                    File currentDB = new File(data, currentDBPath);
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                backupDBPath = eSs.getPathWithoutCreate(
                        ctx.getString(R.string.app_subdirectorybackup)) + "/PreferenciasGlobales.xml";
                backupDB = new File(backupDBPath);
                if (backupDB.exists()) {
                    String currentDBPath = "/data/com.welrorix.facturacion/shared_prefs/PreferenciasGlobales.xml";
                    File currentDB = new File(data, currentDBPath);
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                // The users directory is restored recursively with copyDirectory, whose errors are
                // printed, not thrown.
                backupDBPath = eSs.getPathWithoutCreate(
                        ctx.getString(R.string.app_subdirectorybackup)) + "/" +
                        ctx.getString(R.string.app_subdirectoryusers);
                backupDB = new File(backupDBPath);
                if (backupDB.exists()) {
                    String currentDBPath = "/data/com.welrorix.facturacion/" +
                            ctx.getString(R.string.app_subdirectoryusers);
                    File currentDB = new File(data, currentDBPath);
                    copyDirectory(backupDB, currentDB);
                }

            }

            // The process keeps each preference file in memory: MODE_MULTI_PROCESS reads the restored files again.
            ctx.getSharedPreferences("PreferenciasFactura", Context.MODE_MULTI_PROCESS);
            ctx.getSharedPreferences("PreferenciasOrdenCompra", Context.MODE_MULTI_PROCESS);
            ctx.getSharedPreferences("PreferenciasUsuarios", Context.MODE_MULTI_PROCESS);
            ctx.getSharedPreferences("PreferenciasGlobales", Context.MODE_MULTI_PROCESS);
            // Opens the restored database file for writing through BaseDatos before the activity
            // restarts.
            BaseDatos dbHelper = new BaseDatos(ctx, "DBFacturacion", null, 1);
            dbHelper.getWritableDatabase();

            // recreate rebuilds the current activity, and finish is then called on it.
            restartFirstActivity(ctx);
            ctx.finish();

        } catch (IOException e) {
            // An IOException from a copy shows a toast; any other exception is only logged.
            Log.e("hola", "ERROR RESTORE1");
            Toast.makeText(ctx, "Hubo un error al restaurar los datos", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }catch (Exception e) {
            Log.e("hola", "ERROR RESTORE2");
            e.printStackTrace();
        }
    }

    /**
     * Copies origin over dest. From API 26 dest is deleted first, because Files.copy without
     * REPLACE_EXISTING throws FileAlreadyExistsException when the target exists; older versions
     * copy through channels, which truncate and overwrite.
     */
    public static void copy(File origin, File dest) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            eliminarFichero(dest);
            Files.copy(origin.toPath(), dest.toPath());
        }else {
            FileChannel src = new FileInputStream(origin).getChannel();
            FileChannel dst = new FileOutputStream(dest).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        }
    }

    /**
     * Deletes the file when present. The boolean from delete is ignored, so a failed delete goes
     * unreported.
     */
    public static void eliminarFichero(File fichero) {
        if (!fichero.exists()) {
            Log.e("hola", "ERROR borrado1");
            System.out.println("El archivo data no existe.");
        } else {
            fichero.delete();
            Log.e("hola", "ERROR borrado2");
            System.out.println("El archivo data fue eliminado.");
        }
    }

    private static void restartFirstActivity(Activity ctx)
    {
        // Recreates only the calling activity; no other activity is started.
        ctx.recreate();
    }

    // Genera el archivo para enviar una orden de compra
    public static String crearArchivoOrdenCompra(int idOrden, DbAdapter dbAdapter, String rutaPdf){
        // Fetches the order as a JSON array. A null array returns null without writing any file.
        JSONArray array = dbAdapter.getArrayEnviarOrden(idOrden);
        String s = null;
        if (array != null){

            // The path mirrors the PDF with ".fct" in place of every ".pdf": "/docs/orden12.pdf"
            // gives "/docs/orden12.fct".
            s = rutaPdf.replace(".pdf", ".fct");

            try {
                File gpxfile = new File(s);
                // Any previous file is removed so the writer starts from empty.
                if (gpxfile.exists()) gpxfile.delete();
                FileWriter writer = new FileWriter(gpxfile);
                writer.append(array.toString());
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A write error also returns null.
                s = null;
            }
        }
        return s;
    }

// Metodo que obtiene la version del app del versionCode
    public static int getVersionCode(Activity ctx){
        // Stays 0 when the package lookup fails.
        int versionNumber = 0;
        PackageInfo pinfo;
        try {
            pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionNumber = pinfo.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionNumber;
    }

// Archivo de preferencias de los mensajes de novedades para el usuario
    private final static String ARCH_PREF_MENS = "DatosMensDesarrolladores";

    // Metodo que obtiene la version en la que el usuario ha visualizado el mensaje
    public static int getVersionMens(Context ctx){
        SharedPreferences preferencias = ctx.getSharedPreferences(
                ARCH_PREF_MENS, Context.MODE_PRIVATE);
        // 0 until setVersionMens has stored a version.
        return preferencias.getInt("Version", 0);
    }

    // Metodo que establece la version
    public static void setVersionMens(Context ctx, int version){
        SharedPreferences preferencias = ctx.getSharedPreferences(
                ARCH_PREF_MENS, Context.MODE_PRIVATE);
        // Storing a version also sets Mostrar to true, so the message shows again for the new
        // version; commit writes synchronously.
        preferencias.edit()
                .putInt("Version", version)
                .putBoolean("Mostrar", true)
                .commit();
    }

    // Metodo que obtiene si debe mostrar el mensaje de las nuevas opciones
    public static boolean mostrarMensDesarrolladores(Context ctx) {
        SharedPreferences preferencias = ctx.getSharedPreferences(
                ARCH_PREF_MENS, Context.MODE_PRIVATE);
        // false until a version or an explicit flag has been stored.
        return preferencias.getBoolean("Mostrar", false);
    }

    // metodo para indicar si se debe mostrar el mensaje de las nuevas opciones
    public static void setMostrarMensDesarrolladores(Context ctx, boolean mostrar) {
        SharedPreferences preferencias = ctx.getSharedPreferences(
                ARCH_PREF_MENS, Context.MODE_PRIVATE);
        preferencias.edit()
                .putBoolean("Mostrar", mostrar)
                .commit();
    }

    public static String getMensDesarrolladores(Context ctx){
        SharedPreferences preferencias = ctx.getSharedPreferences(
                ARCH_PREF_MENS, Context.MODE_PRIVATE);
        // "" when no message has been stored.
        return preferencias.getString("Mens", "");
    }

    public static void setMensDesarrolladores(Context ctx, String mensaje){
        SharedPreferences preferencias = ctx.getSharedPreferences(
                ARCH_PREF_MENS, Context.MODE_PRIVATE);
        preferencias.edit()
                .putString("Mens", mensaje)
                .commit();
    }

    /**
     * Writes name + ".png" into subPath under the user folder, shrunk to fit maxWidth by maxHeight
     * with its proportions kept; an image already inside both limits is saved unscaled. Returns
     * false on any exception.
     */
    public static boolean resizeAndSaveImage(Activity ctx, Bitmap bitmap, int maxWidth, int maxHeight,
                                             String subPath, String name, int idUsuario, DbAdapter mDbHelper) {
        boolean resultado = false;
        try {
            String CarpetaUsuario = Utiles.getCarpetaUsuario(ctx,idUsuario, mDbHelper);

            File logo = new File(CarpetaUsuario+"/"+subPath);
            // mkdirs returns false when the folder already exists, and that result is ignored.
            logo.mkdirs();

            //Se prepara la salida del logo con el tamaño minimo necesario y se escribe en png
            OutputStream out = new FileOutputStream(new File(logo,name+".png"),false);
            // Height is checked first. A 1000 x 400 image with limits 400 x 300 gets width 300 *
            // 1000 / 400 = 750, which is still over 400, so height becomes 400 * 300 / 750 = 160
            // and width 400, keeping the 2.5 ratio.
            if (bitmap.getHeight()>maxHeight) {
                int width = bitmap.getWidth();
                width = maxHeight * width / bitmap.getHeight();
                int height = maxHeight;
                if (width > maxWidth) {
                    // Keeps the ratio because width was already derived from maxHeight; integer
                    // division truncates.
                    height = maxWidth * maxHeight / width;
                    width = maxWidth;
                }
                Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();
            }else if (bitmap.getWidth()>maxWidth) {
                int height = bitmap.getHeight();
                height = maxWidth * height / bitmap.getWidth();
                Bitmap.createScaledBitmap(bitmap, maxWidth, height, true).compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();
            }else {
                // PNG is lossless, so the quality argument 0 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();
            }

            resultado = true;
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
        return resultado;
    }

    /**
     * Writes the bitmap as name + ".png" at its original size, without applying the size limits.
     */
    public static boolean saveImageUnscaled(Activity ctx, Bitmap bitmap, int maxWidth, int maxHeight,
                                            String subPath, String name, int idUsuario, DbAdapter mDbHelper) {

        boolean resultado = false;
        try {
            String CarpetaUsuario = Utiles.getCarpetaUsuario(ctx,idUsuario, mDbHelper);

            File logo = new File(CarpetaUsuario+"/"+subPath);
            logo.mkdirs();

            //Se prepara la salida del logo y se escribe en png
            OutputStream out = new FileOutputStream(new File(logo,name+".png"),false);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            resultado = true;
        } catch (Exception e) {

            Log.e("error", e.toString());
        }
        return resultado;
    }

    /**
     * Stretches the bitmap to exactly maxWidth by maxHeight without keeping its proportions, so
     * 800 x 600 with limits 400 x 400 comes out 400 x 400.
     */
    public static boolean resizeAndSaveImageExactSize(Activity ctx, Bitmap bitmap, int maxWidth, int maxHeight,
                                                      String subPath, String name, int idUsuario, DbAdapter mDbHelper) {

        boolean resultado = false;
        try {
            String CarpetaUsuario = Utiles.getCarpetaUsuario(ctx,idUsuario, mDbHelper);

            File logo = new File(CarpetaUsuario+"/"+subPath);
            logo.mkdirs();

            //Se prepara la salida del logo con el tamaño minimo necesario y se escribe en png
            OutputStream out = new FileOutputStream(new File(logo,name+".png"),false);

            // Filtering, dithering and anti-aliasing smooth the scaled drawing.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
                    | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            int targetWidth = maxWidth, targetHeight = maxHeight;
            // ARGB_8888 keeps any transparency of the source.
            Bitmap bmp = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);

            RectF rectf = new RectF(0, 0, targetWidth, targetHeight);

            Canvas c = new Canvas(bmp);

            // Set Clip Path
            Path path = new Path();
            path.addRect(rectf, Path.Direction.CW);
            c.clipPath(path);

            // The whole source rectangle is drawn into the whole target rectangle, which is what
            // performs the stretch.
            c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap
                    .getHeight()), new Rect(0, 0, targetWidth, targetHeight),
                    paint);

            float scaleWidth2 = (float)1;
            float scaleHeight2 = (float)1;

            // A scale of 1 on both axes leaves the size unchanged, so the saved bitmap is
            // targetWidth x targetHeight.
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth2, scaleHeight2);

            // recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, targetWidth, targetHeight, matrix, true);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            resultado = true;
        } catch (Exception e) {

            Log.e("error", e.toString());
        }
        return resultado;
    }

    //Método para obtener la imagen de un File
    public static boolean fileToImageView(final Context ctx, final String nombImagen,
                                          final ImageView imView, boolean logo) {
        // Opens its own DbAdapter to resolve the user folder.
        DbAdapter dbAdapter = new DbAdapter(ctx).open();
        File imagen;
        // Logos are looked up directly in the user folder, and product images in
        // SUB_PATH_IMG_PRODS.
        if (logo){
            imagen = getRutaArchivosRutaPrin(ctx,
                    ConfiguracionUsuario.getIdUsuario(ctx),"",dbAdapter);
        }else {
            imagen = getRutaArchivosRutaPrin(ctx,
                    ConfiguracionUsuario.getIdUsuario(ctx), SUB_PATH_IMG_PRODS, dbAdapter);
        }
        File imagen1 = new File(imagen, nombImagen);
        // A missing file or an I/O error returns false and leaves the ImageView unchanged.
        if (imagen1.exists()){
            Uri selectedImage = Uri.fromFile(imagen1);

            Log.i("uri imagen encontrada", selectedImage.toString());


            try {
                InputStream is;
                is = ctx.getContentResolver().openInputStream(selectedImage);
                BufferedInputStream bis = new BufferedInputStream(is);
                // decodeStream returns null for data it can't decode; the view then gets null and
                // the method still returns true.
                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                imView.setImageBitmap(bitmap);

                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;

    }

    //Método para eliminar una imagen de un File
    public static boolean eliminarImageProd(Context ctx, String img) {
        DbAdapter dbAdapter = new DbAdapter(ctx).open();

        File imagen = new File(getRutaArchivosRutaPrin(ctx,
                ConfiguracionUsuario.getIdUsuario(ctx), SUB_PATH_IMG_PRODS, dbAdapter), img);
        // false when the file doesn't exist or can't be deleted.
        return imagen.delete();
    }

    // Obtiene el formato de archivo usado para mostrar la fecha
    public static SimpleDateFormat getDateFormatShow(){
        // Day, month and four-digit year separated by slashes. Each call returns a new instance,
        // since SimpleDateFormat is not thread-safe and shouldn't be shared across threads.
        return new SimpleDateFormat("dd/MM/yyyy");
    }

    // Obtiene el formato de archivo usado para almacenar la fecha en la base de datos
    public static SimpleDateFormat getDbDateFormat(){
        // Year, month and day packed into eight digits, so the stored strings sort in date order.
        return new SimpleDateFormat("yyyyMMdd");
    }

    /**
     * Receives the date picked in dialogGetFecha.
     */
    public interface OnDateSelectedListener {
        void dateSelected(Date fecha);
    }

    public static void dialogGetFecha(Context ctx, Date fecha, final OnDateSelectedListener listener){
        final Dialog dialog = new Dialog(ctx);
        dialog.getWindow();
        // Must come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogopickdate);

        // A null date opens the picker on today.
        if (fecha == null){
            fecha = new Date();
        }

        DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);

        // Date counts years from 1900, and Date and DatePicker both use 0-based months, so only
        // the year needs adjusting.
        datePicker.updateDate(fecha.getYear() + 1900, fecha.getMonth(), fecha.getDate());

        dialog.findViewById(R.id.btAceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current moment, so the time of day is taken from now.
                Date fecha = new Date();
                DatePicker dp = (DatePicker) dialog.findViewById(R.id.datePicker);
                // The day is set to 1 before year and month change. Otherwise a current day of 31
                // moved into a 30-day month would roll into the following month.
                fecha.setDate(1);
                fecha.setYear(dp.getYear() - 1900);
                fecha.setMonth(dp.getMonth());
                fecha.setDate(dp.getDayOfMonth());

                // The listener must not be null; it is called before the dialog closes.
                listener.dateSelected(fecha);

                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void toastCustom(Activity ctx, int text){
        // text is a string resource id, shown for a short duration.
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Scales to fit inside newWidth by newHeight while keeping proportions; a null bitmap is
     * returned as null.
     */
    public static Bitmap redimensionarImagen(Bitmap bitmap,
                                             int newWidth, int newHeight) {
        if (bitmap != null) {
            float scaleHeight = (float) newHeight
                    / bitmap.getHeight();
            float scaleWidth = (float) newWidth
                    / bitmap.getWidth();
            // The smaller ratio wins: 800 x 600 into 400 x 400 gives ratios 0.5 and about 0.667,
            // so 0.5 yields 400 x 300. Ratios above 1 enlarge the image.
            float scale;
            //Escalamos segun lado mas crítico
            scale = Math.min(scaleHeight, scaleWidth);

            // The int casts truncate fractional sizes.
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);
        }

        return bitmap;
    }

}
