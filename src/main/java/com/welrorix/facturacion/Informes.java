/*
 * Lets the user pick a report kind, then a year, then shows a report built from invoices read from
 * the local database on a background thread. configurarListaTiposInformes fills the kind list; a
 * tap stores the position in tipoInforme and calls elegirAnio, which swaps in the year list; a
 * year tap stores anio and calls generarInforme, which queries, sorts into factInforme and renders
 * on the UI thread. The person and date filter dialogs write the shared fields idCli, idVend,
 * nombrePers, fechaDesde and fechaHasta, then actualizarFiltro relabels and rebuilds the report if
 * shown. Back steps through the screens in reverse, and Excel export needs a report built first.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorInforme;
import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.adaptadores.AdaptadorMenu;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.ElementoMenu;
import com.welrorix.facturacion.objetos.Factura;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.servidor.DropboxSync;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.ArrayFacturasInformes;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ExcelHandler;
import com.welrorix.facturacion.utiles.ListViewExpandible;
import com.welrorix.facturacion.utiles.ThemeUtils;
import com.welrorix.facturacion.utiles.Utiles;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen state lives in fields shared by the listeners, the worker threads and the dialogs, so
 * every stage reads whatever the last step wrote.
 */
public class Informes extends Activity 
{
    /**
     * Report kinds 0 to 6 equal positions in the menu built by configurarListaTiposInformes,
     * because a tapped position is stored straight into tipoInforme; COMISIONES is the seventh
     * entry, present only when the user has vendors.
     */
    public final static int IMPUESTOS_REPERCUTIDOS = 0;
    public final static int IMPUESTOS_SOPORTADOS = 1;
    public final static int VENTAS = 2;
    public final static int BENEFICIOS = 3;
    public final static int IMPAGADOS = 4;
    public final static int COMPRAS = 5;
    public final static int COMISIONES = 6;
    public final static int COSTOS = 10;
    /**
     * Request code checked in onActivityResult; it shares the value 1 with IMPUESTOS_SOPORTADOS,
     * but the two are never compared with each other.
     */
    public final static int VER_FACTURA = 1;
    
    private DbAdapter db;
    /**
     * Stays -1 until a menu entry is tapped, then holds that entry's position.
     */
    private int tipoInforme = -1;
    /**
     * Year text taken from the year list; cargarClientes turns a non-empty value into "12/"
     * followed by the year, and generarInforme passes it unchanged to getFacturas.
     */
    private String anio = "";
    /**
     * Person id handed to getFacturas: the client "see all" button and the back button put back 0,
     * while both vendor filter choices set -2.
     */
    private int idCli = 0;
    /**
     * Vendor id for commission reports; -1 when no vendor is chosen.
     */
    private int idVend = -1;
    /**
     * Last report built by generarInforme, assigned on its worker thread; generarExcel refuses to
     * export while this is still null.
     */
    private ArrayFacturasInformes factInforme;
    /**
     * Null means no date range; dialogoFiltroFecha sets or clears this and fechaHasta together,
     * and its pickers change these Date objects in place.
     */
    private Date fechaDesde = null;
    private Date fechaHasta = null;
    /**
     * Name shown in the filter label; null when no person filter applies.
     */
    private String nombrePers = null;
    
    /**
     * Same object as this, kept so anonymous listeners can reach the activity without qualifying
     * the outer class.
     */
    private Activity ctx;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views are created with it.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.informes);
        setTitle(getString(R.string.titulo_informes));
        ctx = this;
        
        db = new DbAdapter(this);
        // Every query in this class goes through this adapter, so it is opened before
        // configurarListaTiposInformes counts vendors; onDestroy closes it.
        db.open();     	 //apertura base de datos (necesario al empezar a usarla) 
        
        // Falls back to an empty name when the preference is missing.
        String user = getSharedPreferences("PreferenciasUsuarios", 0).getString("nombre", "");
        ((TextView)findViewById(R.id.textUsuario)).setText(user);
        
        // Must follow db.open(), since building the menu queries the vendor count.
        configurarListaTiposInformes();
        
        ((ImageView)findViewById(R.id.imagenAyuda)).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                DialogoResultado dR = new DialogoResultado(Informes.this);
                dR.mostrarResultado(getString(R.string.ayuda_informes));
                dR.show();
            }
        });
        
        // Export and filter icons stay hidden until they apply. elegirAnio shows the filter icons
        // and generarInforme shows the export icons.
        findViewById(R.id.icExcel).setVisibility(View.GONE);
        findViewById(R.id.icEmail).setVisibility(View.GONE);
        findViewById(R.id.icFiltrar).setVisibility(View.GONE);
        findViewById(R.id.icFiltroFecha).setVisibility(View.GONE);
        
        ((ImageView)findViewById(R.id.icExcel)).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                // false opens the spreadsheet locally; the e-mail icon below passes true to share
                // it instead.
                generarExcel(false);
            }
        });
        ((ImageView)findViewById(R.id.icEmail)).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                generarExcel(true);
            }
        });
        findViewById(R.id.icFiltrar).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                // The icon is shown for every kind, and the dialog depends on it: commission
                // reports filter by vendor, all other kinds by client or supplier.
                if (tipoInforme == Informes.COMISIONES)
                    dialogoFiltrarVendedores();
                else
                    dialogoFiltrar();
            }
        });
        findViewById(R.id.icFiltroFecha).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                dialogoFiltroFecha();
            }
        });
        
        Anuncios.cargarAnuncios(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == VER_FACTURA)
        {
            // resultCode and data are not checked, so any return from that request reloads the
            // report with the current filters.
            generarInforme();    //refresca el informe como por si se podria haber cambiado algo en la factura
        }
    }
    
    /**
     * Builds a searchable list of clients or suppliers from cargarClientes; a tap stores the
     * person's number and name, "see all" clears both, and either path calls actualizarFiltro,
     * which rebuilds the report only if it is on screen.
     */
    private void dialogoFiltrar()
    {
        final Dialog dialog=new Dialog(this);
        dialog.getWindow();
        // Window features must be requested before setContentView, which is why this comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A transparent window background lets the layout's own background show as the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogofiltrarcli);
        
        ((TextView)dialog.findViewById(R.id.txTitulo)).setText(String.format(getString(R.string.filtrar_cli_prov), 
                (tipoInforme == COMPRAS) ? getString(R.string.proveedores) : getString(R.string.clientes)));
        
        final ListView listaCli = (ListView)dialog.findViewById(R.id.listaPersonas);
        ((EditText)dialog.findViewById(R.id.editBusqueda)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke strips forbidden characters and reloads the list with the result.
                String busqueda = Utiles.eliminarCaracteresProhibidos(s.toString());
                cargarClientes(busqueda, listaCli);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        ((ImageView)dialog.findViewById(R.id.icClearSearch)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) 
            {
                ((EditText)dialog.findViewById(R.id.editBusqueda)).setText("");
            }
        });
        // An empty search term loads the unfiltered list when the dialog first opens.
        cargarClientes("", listaCli);
        
        listaCli.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) 
            {
                // pos indexes the adapter's own item array, so that array must be in the same
                // order as the rows shown.
                AdaptadorLista lista = (AdaptadorLista)parent.getAdapter();
                ItemLista[] cliente = lista.getItemsList();
                idCli = cliente[pos].getNumero();
                nombrePers = cliente[pos].getTitulo();
                // The dialog is dismissed before the refresh, so the report reload starts with the
                // dialog gone.
                dialog.dismiss();
                actualizarFiltro();
            }
        });
        dialog.findViewById(R.id.btVerTodo).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                idCli = 0;
                nombrePers = null;
                actualizarFiltro();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Same dialog layout as dialogoFiltrar, filled with vendors, because cargarClientes picks the
     * vendor adapter while tipoInforme is COMISIONES; both choices set idCli to -2 and differ only
     * in idVend.
     */
    private void dialogoFiltrarVendedores()
    {
        final Dialog dialog=new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogofiltrarcli);
        
        ((TextView)dialog.findViewById(R.id.txTitulo)).setText(String.format(getString(R.string.filtrar_cli_prov), getString(R.string.vendedores)));
        
        final ListView listaVen = (ListView)dialog.findViewById(R.id.listaPersonas);
        ((EditText)dialog.findViewById(R.id.editBusqueda)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String busqueda = Utiles.eliminarCaracteresProhibidos(s.toString());
                cargarClientes(busqueda, listaVen);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        ((ImageView)dialog.findViewById(R.id.icClearSearch)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) 
            {
                ((EditText)dialog.findViewById(R.id.editBusqueda)).setText("");
            }
        });
        cargarClientes("", listaVen);
        
        listaVen.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) 
            {
                AdaptadorLista lista = (AdaptadorLista)parent.getAdapter();
                ItemLista[] cliente = lista.getItemsList();
                // -2 matches the pair that generarInforme forces when no vendor is chosen, so
                // commission queries always carry the same client value.
                idCli = -2;
                idVend = cliente[pos].getNumero();
                nombrePers = cliente[pos].getTitulo();
                dialog.dismiss();
                actualizarFiltro();
            }
        });
        dialog.findViewById(R.id.btVerTodo).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                idCli = -2;
                idVend = -1;
                nombrePers = null;
                actualizarFiltro();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Chooses the person list for the current report kind and attaches it to listView; the local
     * anio shadows the field and stays null when no year has been chosen, otherwise it is "12/"
     * followed by the year.
     */
    private void cargarClientes(String busqueda, ListView listView)
    {
    	String anio = null;
    	if (this.anio != null && this.anio.length()>0)
    		anio = "12/"+this.anio;
    	
    	AdaptadorLista adapter;
        switch (tipoInforme)
        {
        case Informes.IMPUESTOS_SOPORTADOS:
        case Informes.COMPRAS:
            // A variable declared in one case stays in scope for the whole switch block, so the
            // later cases assign tipopersona without declaring it again.
            int tipopersona = 1;
            // Person type 1 is loaded for IMPUESTOS_SOPORTADOS and COMPRAS, 2 for COMISIONES, and
            // 0 for every other kind.
            adapter = db.getAdapterClientesProv(busqueda, anio, tipopersona, false, this);
            break;
        case Informes.COMISIONES:
            tipopersona = 2;
            DecimalFormat df = ConfiguracionFactura.getDecimalFormatter(this);
            adapter = db.getAdapterVendedores(busqueda, anio, tipopersona, df, this);
            break;
        default:
            tipopersona = 0;
            adapter = db.getAdapterClientesProv(busqueda, anio, tipopersona, false, this);
        }
        listView.setAdapter(adapter);
    }
    
    /**
     * Builds the spreadsheet off the UI thread behind a progress dialog, then back on the UI
     * thread dismisses it, queues the file for Dropbox sync and either opens or shares it; a null
     * or empty path ends after the dismiss with no message.
     */
    private void generarExcel(final boolean enviar)
    {
        if (factInforme == null)
        {
            Toast.makeText(this, getString(R.string.txerrmsg23), Toast.LENGTH_LONG).show();
        }
        else
        {
            final ProgressDialog pDialog = ProgressDialog.show(this, null, getString(R.string.generando_excel));
            new Thread(new Runnable() {
                @Override
                public void run() 
                {
                    // Runs on the worker thread and reads factInforme and tipoInforme as they are
                    // at that moment.
                    final String path = ExcelHandler.generarInformeExcel(Informes.this, factInforme, tipoInforme);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() 
                        {
                            pDialog.dismiss();
                            
                            if (path != null && path.length()>0)
                            {
                                DropboxSync.queueFile(Informes.this, path, db);
                                
                                if (!enviar)
                                    Utiles.abrirExcel(Informes.this, path);
                                else
                                    enviarExcel(path);
                            }
                        }
                    });
                }
            }).start();
            
        }
    }
    
    /**
     * Lets the user pick a start and end day; with no range yet it starts from today at midnight
     * to now, and it keeps copies of the previous range so that backing out restores it.
     */
    private void dialogoFiltroFecha()
    {
        final Dialog dialog=new Dialog(this);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialogofiltrofecha);
        // The same pattern formats the labels and parses the picker values, so both sides agree on
        // day, month and year order.
        final SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");
        
        boolean fechaNull = false;
        if (fechaDesde == null)
        {
            fechaNull = true;
            fechaDesde = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(fechaDesde);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            fechaDesde = cal.getTime();
            fechaHasta = new Date();
        }
        
        // Copies are needed because the pickers mutate fechaDesde and fechaHasta in place; when
        // there was no range, the saved values are null so backing out removes the default range
        // again.
        final Date fechaDesdePrev = (fechaNull) ? null : new Date(fechaDesde.getTime());
        final Date fechaHastaPrev = (fechaNull) ? null : new Date(fechaHasta.getTime());
        
        ((TextView)dialog.findViewById(R.id.txFechaDesde)).setText(dFormat.format(fechaDesde));
        ((TextView)dialog.findViewById(R.id.txFechaHasta)).setText(dFormat.format(fechaHasta));
        
        dialog.findViewById(R.id.icFechaDesde).setOnClickListener(new OnClickListener() {
            public void onClick(View v) 
            {
                // Date.getYear counts from 1900, hence the +1900, while getMonth and the picker's
                // month are both zero-based and pass straight through.
                DatePickerDialog dDialog = new DatePickerDialog(ctx, 
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
                            {
                                try 
                                {
                                    // The picker's zero-based month gets +1 for the text to parse,
                                    // so monthOfYear 0 is written as 1.
                                    Date aux = dFormat.parse(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
                                    // A start later than the end pushes the end to the same
                                    // instant, keeping the range ordered.
                                    if (fechaHasta != null && fechaHasta.before(aux))
                                    {
                                        fechaHasta.setTime(aux.getTime());
                                        ((TextView)dialog.findViewById(R.id.txFechaHasta)).setText(dFormat.format(fechaHasta));
                                    }
                                    // Setting day 1 before year and month stops a day such as 31
                                    // from rolling into the next month when the target month is
                                    // shorter; the real day is applied last, and the time of day
                                    // is kept.
                                    fechaDesde.setDate(1);
                                    fechaDesde.setYear(aux.getYear());
                                    fechaDesde.setMonth(aux.getMonth());
                                    fechaDesde.setDate(aux.getDate());
                                    ((TextView)dialog.findViewById(R.id.txFechaDesde)).setText(dFormat.format(fechaDesde));
                                } 
                                catch (ParseException e) 
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, fechaDesde.getYear()+1900, fechaDesde.getMonth(), fechaDesde.getDate());
                dDialog.show();
            }
        });
        ((ImageView)dialog.findViewById(R.id.icFechaHasta)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) 
            {
                DatePickerDialog dDialog = new DatePickerDialog(ctx, 
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
                            {
                                try 
                                {
                                    Date aux = dFormat.parse(dayOfMonth+"/"+(monthOfYear+1)+"/"+year);
                                    if (fechaDesde.after(aux))  //fecha hasta no puede ser antes de fecha desde
                                    {
                                        Toast.makeText(ctx, getString(R.string.rango_fecha_incorrecto), Toast.LENGTH_SHORT).show();
                                        // The end snaps to the start instead of keeping the
                                        // rejected day, so the range becomes a single day.
                                        fechaHasta.setTime(fechaDesde.getTime());
                                        ((TextView)dialog.findViewById(R.id.txFechaHasta)).setText(dFormat.format(fechaHasta));
                                    }
                                    else
                                    {
                                        // Same day-1 step as for the start date, to avoid month
                                        // rollover while changing year and month.
                                        fechaHasta.setDate(1);
                                        fechaHasta.setYear(aux.getYear());
                                        fechaHasta.setMonth(aux.getMonth());
                                        fechaHasta.setDate(aux.getDate());
                                        ((TextView)dialog.findViewById(R.id.txFechaHasta)).setText(dFormat.format(fechaHasta));
                                    }
                                } 
                                catch (ParseException e) 
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, fechaHasta.getYear()+1900, fechaHasta.getMonth(), fechaHasta.getDate());
                dDialog.show();
            }
        });
        
        dialog.findViewById(R.id.botonAceptar).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) 
            {
                // The chosen days are stretched to whole days before they are applied; the end's
                // seconds are left as they were.
                if (fechaDesde != null && fechaHasta != null)
                {
                    fechaDesde.setDate(fechaDesde.getDate());
                    fechaDesde.setHours(0);                     //0:00:00 (desde el inicio del dia)
                    fechaDesde.setMinutes(0);
                    fechaDesde.setSeconds(0);
                    
                    fechaHasta.setDate(fechaHasta.getDate());
                    fechaHasta.setHours(23);                    //23:59 (hasta el final del dia)
                    fechaHasta.setMinutes(59);
                }
                actualizarFiltro();
                dialog.dismiss();
            }
        });
        // Cancel clears the range completely, which differs from backing out of the dialog, which
        // restores the previous range.
        dialog.findViewById(R.id.botonCancelar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                dialog.dismiss();
                fechaDesde = null;
                fechaHasta = null;
                actualizarFiltro();
            }
        });
        
        // Fires on back or an outside touch, not on the button dismiss() calls; it puts back the
        // references saved when the dialog opened.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                fechaDesde = fechaDesdePrev;
                fechaHasta = fechaHastaPrev;
            }
        });
        
        dialog.show();
    }
    
    /**
     * Builds the label as the name, then ". ", then "start > end", and hides it when both parts
     * are empty; it relies on fechaHasta being set whenever fechaDesde is, which the date dialog
     * keeps.
     */
    private void actualizarFiltro()
    {
        String filtro = "";
        if (nombrePers != null)
            filtro += nombrePers;
        
        SimpleDateFormat format = Utiles.getDateFormatShow();
        if (fechaDesde != null)
        {
            if (filtro.length()>0)
                filtro += ". ";
            filtro += format.format(fechaDesde) +" > "+ format.format(fechaHasta);
        }
        
        TextView txFiltro = ((TextView)findViewById(R.id.txFiltro));
        if (filtro.length() > 0)
        {
            txFiltro.setText(Html.fromHtml("<b>"+getString(R.string.filtro)+": </b>" + filtro));
            txFiltro.setVisibility(View.VISIBLE);
        }
        else
        {
            txFiltro.setText("");
            txFiltro.setVisibility(View.GONE);
        }
        
        // On the year list nothing reloads; the new filter is used when a year is tapped.
        if (findViewById(R.id.layInforme).getVisibility() == View.VISIBLE)  //si está mostrado el informe, lo actualiza
            generarInforme();
    }
    
    /**
     * Shares the file through FileProvider with read permission granted to the receiving app; the
     * authority string must match the provider declared for the app, or getUriForFile throws.
     */
    private void enviarExcel(String path)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
        String uri = "//" + path;
        File file = new File(uri);
        Uri pathuri = FileProvider.getUriForFile(ctx, "com.welrorix.facturacion.provider", file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, pathuri);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("application/vnd.ms-excel");
        // The chooser gets an empty title.
        startActivity(Intent.createChooser(emailIntent, ""));
    }
    
    /**
     * Counts the current user's vendors (TipoPersona = 2) and adds the commissions entry only when
     * there is at least one; entry order must stay in step with the kind constants, since the
     * tapped position becomes tipoInforme.
     */
    private void configurarListaTiposInformes()
    {
        // -- ADAPTADOR TABLA
        int cuantosvendedores = db.selectCountVend("Clientes", "TipoPersona = 2  AND Idusuario="+GestionUsuarios.getIdUsuario(this));  
        ElementoMenu[] elms = {
                new ElementoMenu(getString(R.string.informe_impuestos_repercutidos), R.drawable.ic_informe_impuestos),
                new ElementoMenu(getString(R.string.informe_impuestos_soportados), R.drawable.ic_informe_impuestos),
                new ElementoMenu(getString(R.string.informe_ventas), R.drawable.ic_informe_ventas),
                new ElementoMenu(getString(R.string.informe_beneficios), R.drawable.ic_informe_benef),
                new ElementoMenu(getString(R.string.informe_impagados), R.drawable.ic_informe_impagados),
                new ElementoMenu(getString(R.string.informe_compras), R.drawable.ic_informe_ventas),
                };
        ElementoMenu[] elms2 = {
                new ElementoMenu(getString(R.string.informe_impuestos_repercutidos), R.drawable.ic_informe_impuestos),
                new ElementoMenu(getString(R.string.informe_impuestos_soportados), R.drawable.ic_informe_impuestos),
                new ElementoMenu(getString(R.string.informe_ventas), R.drawable.ic_informe_ventas),
                new ElementoMenu(getString(R.string.informe_beneficios), R.drawable.ic_informe_benef),
                new ElementoMenu(getString(R.string.informe_impagados), R.drawable.ic_informe_impagados),
                new ElementoMenu(getString(R.string.informe_compras), R.drawable.ic_informe_ventas),
                new ElementoMenu(getString(R.string.informe_comisiones), R.drawable.ic_informe_ventas) };
        
        AdaptadorMenu adap;
        if (cuantosvendedores > 0)
        {
            adap = new AdaptadorMenu(this, elms2); 
        }
        else
        {
            adap = new AdaptadorMenu(this, elms);
        }
        
        ListView listaTiposInf = (ListView)findViewById(R.id.listaTipoInforme);
        listaTiposInf.setAdapter(adap);
        
        listaTiposInf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
            {
                tipoInforme = pos;
                
                if (tipoInforme != -1) //si han elegido uno
                {
                    elegirAnio();
                }
            }
        });
    }
    
    /**
     * Hides the other panels, loads the user's years for the kind (a vendor-specific query for
     * commissions), shows them with the filter icons, and a year tap stores anio and calls
     * generarInforme; onBackPressed also calls it, so the years reload each time.
     */
    private void elegirAnio()
    {
        findViewById(R.id.listaTipoInforme).setVisibility(View.GONE);   //oculta lista de tipos de informes
        findViewById(R.id.layInforme).setVisibility(View.GONE);
        findViewById(R.id.layTotalInforme).setVisibility(View.GONE);
        findViewById(R.id.layCargando).setVisibility(View.GONE);
        
        int tipodoc = 0;
        // The year list uses 1 for input-tax and purchase reports and 0 for the rest.
        // generarInforme passes different codes (3 and 1) to getFacturas.
        if (tipoInforme == Informes.COMPRAS || tipoInforme == Informes.IMPUESTOS_SOPORTADOS)
            tipodoc = 1;
        
        ArrayList<String> anios;
        if (tipoInforme == Informes.COMISIONES)
        {
            // The user id defaults to 0 when the preference is missing; the same lookup is used in
            // generarInforme.
            anios = db.getAniosUsuarioVend(getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0), tipodoc);
        }
        else
        {
            anios = db.getAniosUsuario(getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0), tipodoc, true);
        }
            
        // getView is overridden so rows take the theme's text colour instead of the stock layout's
        // colour.
        final ArrayAdapter<String> adap = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, anios)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(getResources().getColor(ThemeUtils.getTextViewColor(Informes.this)));
                return textView;
            }
        };
        ListView lista = (ListView)findViewById(R.id.listaAnios);
        lista.setAdapter(adap);
        // A final copy is needed so the anonymous listener can capture the list.
        final ArrayList<String> list = anios;
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
            {
                anio = list.get(pos);
                generarInforme();
            }
        });
        findViewById(R.id.laySelectAnio).setVisibility(View.VISIBLE);
        findViewById(R.id.icFiltrar).setVisibility(View.VISIBLE);
        findViewById(R.id.icFiltroFecha).setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the loading panel, queries invoices with the current year, person and date filters on
     * a worker thread, stores the sorted result in factInforme, then renders the expandable list,
     * totals and export icons on the UI thread; it runs after a year tap, a filter change while
     * the report is shown, and a return from an invoice.
     */
    private void generarInforme()
    {
        findViewById(R.id.layInforme).setVisibility(View.GONE);
        findViewById(R.id.laySelectAnio).setVisibility(View.GONE);
        findViewById(R.id.layCargando).setVisibility(View.VISIBLE);
        int tipodoc = 1;
        // tipodoc is 3 for COMPRAS and IMPUESTOS_SOPORTADOS and 1 for every other kind, copied to
        // a final local so the thread can capture it.
        if (tipoInforme == Informes.COMPRAS  || tipoInforme == Informes.IMPUESTOS_SOPORTADOS)
            tipodoc = 3;
        
        final int finalTipodoc = tipodoc;
        new Thread(new Runnable() {
            
            @Override
            public void run() 
            {
                // Back resets idCli to 0, so a commission report with no vendor chosen is switched
                // here to the pair -1 and -2 that the vendor "see all" button uses.
                if (tipoInforme == Informes.COMISIONES && idVend <= 0)
                {
                    idVend = -1;
                    idCli = -2;
                }
                final String divisa = getSharedPreferences("PreferenciasUsuarios", 0).getString("divisa", "");
                final ArrayList<Factura> facturas = db.getFacturas(anio, getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0), 
                        finalTipodoc, idCli, idVend, fechaDesde, fechaHasta);
                final ArrayFacturasInformes nuevoInforme = new ArrayFacturasInformes(Informes.this);
                nuevoInforme.addAll(facturas);
                nuevoInforme.order();
                // Assigned on the worker thread before the UI post, so export sees the newest
                // report as soon as it is drawn.
                factInforme = nuevoInforme;
                final AdaptadorInforme informe = new AdaptadorInforme(Informes.this, nuevoInforme, 
                        tipoInforme);
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() 
                    {
                        findViewById(R.id.layCargando).setVisibility(View.GONE); //oculta progressbar
                        new ListViewExpandible(Informes.this, informe, (LinearLayout)findViewById(R.id.layInforme));
                        findViewById(R.id.layInforme).setVisibility(View.VISIBLE);   //muestra el informe
                        // Totals are computed from the unsorted query list; order does not matter
                        // for a total.
                        String content = AdaptadorInforme.cargarTotal(tipoInforme, facturas, divisa, Informes.this, 
                                ConfiguracionFactura.redondearTotales(Informes.this));
                        ((TextView)findViewById(R.id.txContentTotal)).setText(content);
                        findViewById(R.id.layTotalInforme).setVisibility(View.VISIBLE);
                        findViewById(R.id.icExcel).setVisibility(View.VISIBLE); //muestra iconos de exportacion a Excel
                        findViewById(R.id.icEmail).setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();    
    }
    
    /**
     * Walks back one stage: report to year list, year list to kind list, otherwise the usual back;
     * while only the loading panel shows, neither branch matches and the activity closes.
     */
    @Override
    public void onBackPressed()
    {
        if (findViewById(R.id.layInforme).getVisibility() == View.VISIBLE)  //si está mostrado el informe
        {
            elegirAnio();   //oculta el informe y muestra la lista de los anios
            // elegirAnio leaves the export icons untouched, so they are hidden here.
            findViewById(R.id.icExcel).setVisibility(View.GONE);
            findViewById(R.id.icEmail).setVisibility(View.GONE);
        }
        else if (findViewById(R.id.laySelectAnio).getVisibility() == View.VISIBLE)   //si esta mostrada la lista de los anios
        {
            // Leaving the year list clears every filter so the next report kind starts unfiltered;
            // actualizarFiltro then hides the label and, with the report hidden, does not reload.
            this.idCli = 0;
            this.idVend = -1;
            this.nombrePers = null;
            this.fechaDesde = null;
            this.fechaHasta = null;
            findViewById(R.id.laySelectAnio).setVisibility(View.GONE);   //los oculta
            findViewById(R.id.icFiltrar).setVisibility(View.GONE);
            findViewById(R.id.icFiltroFecha).setVisibility(View.GONE);
            findViewById(R.id.listaTipoInforme).setVisibility(View.VISIBLE); //y muestra la lista de tipos de informes
            actualizarFiltro();
        }
        else
            super.onBackPressed();
    }
    
    /**
     * Closes the database opened in onCreate, and any exception is ignored so the destroy still
     * completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try 
        {
            if (this.db != null)
                this.db.close();
        }
        catch (Exception e) {
        }
    }
}
