/*
 * Imports a purchase order from a JSON file and turns it into product lines for an invoice.
 * leerArchivo takes a content URI from the launching intent, or from the picker started by
 * openFile, and reads and parses it on a worker thread. The worker matches the client and each
 * product against the database, then hands back to the UI thread through runOnUiThread to show a
 * summary and fill the list. The fields prods, cliente and clienteRecibido are written by that
 * worker and read afterwards on the UI thread. On Accept, enviarProductos packs the products and
 * the client as JSON strings and either starts AltaFacturas or returns them as the result,
 * depending on externo.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorProdsImport;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.Cliente;
import com.welrorix.facturacion.objetos.ProductoPorFactura;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportarOrdenCompra extends Activity {

    /**
     * Opened in onCreate and used from both threads: the worker uses it for client and product
     * matching, and the UI thread uses it for the adapter's product list.
     */
    private DbAdapter mDbHelper;
    private Cliente cliente;
    private Activity ctx;
    /**
     * Request code that ties the picker result in onActivityResult back to openFile.
     */
    private static final int ABRIRFICHERO_RESULT_CODE = 10;
    /**
     * Extra keys shared by both exits of enviarProductos, so the receiver reads the same names
     * whether it is started fresh or receives a result.
     */
    public static final String ARTICULOS = "Articulos";
    public static final String CLIENTE = "Cliente";
    /**
     * Products parsed from the last file. It is replaced with a new list on each parse and emptied
     * when the JSON can't be interpreted.
     */
    private ArrayList<ProductoPorFactura> prods;
    /**
     * Client as read from the file, plus IdCliente, which is the matched client's id or 0 when no
     * stored client matched.
     */
    private JSONObject clienteRecibido;
    /**
     * Stays true only when the activity was launched with a file URI. It is cleared once in
     * onCreate and not changed by later imports from the picker.
     */
    private boolean externo = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.importorden);

        ctx = this;
        mDbHelper = new DbAdapter(ctx);
        mDbHelper.open();

        // leerArchivo returns false only when the intent carries no URI, and in that case it has
        // already opened the file picker.
        if (!leerArchivo(getIntent()))
            externo = false;

        ImageView icHelp = (ImageView)findViewById(R.id.imagenAyuda);
        icHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoAyuda();
            }
        });

        findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.icOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile();
            }
        });

        SharedPreferences pref = getSharedPreferences(
                "PreferenciasUsuarios", Context.MODE_PRIVATE);
        ((TextView)findViewById(R.id.textUsuario)).
                setText(pref.getString("nombre", "Usuario"));

        Anuncios.cargarAnuncios(ctx);

        findViewById(R.id.btnAceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarProductos();
            }
        });
    }

    /**
     * Builds a JSONArray of {"id", "Cantidad"} objects from the list adapter's products, not from
     * the prods field. The Accept button that calls this is enabled only by actualizarInterfaz
     * when at least one product was read, so clienteRecibido has been set by a completed parse.
     */
    private void enviarProductos(){

        //Obtenemos los productos importados de la lista
        ListView lista = (ListView) findViewById(R.id.listaProds);
        AdaptadorProdsImport adaptador = (AdaptadorProdsImport) lista.getAdapter();
        ArrayList<ProductoPorFactura> prods = adaptador.getProdsImport();

        //Creamos el JSONArray a enviar
        JSONArray array = new JSONArray();
        //Añadimos los objetos JSON
        for (ProductoPorFactura p : prods){
            try {
                JSONObject json = new JSONObject();
                json.put("id", p.getIdProd());
                json.put("Cantidad", p.getCantidad());
                array.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When launched with a file, this opens the invoice editor directly with the data and
        // closes this screen. Otherwise the caller started this screen for a result and receives
        // the same two extras.
        if (externo){
            Intent i = new Intent(this, AltaFacturas.class);
            i.putExtra(ARTICULOS, array.toString());
            i.putExtra(CLIENTE, clienteRecibido.toString());
            startActivity(i);
            finish();
        }else {
            Intent result = new Intent();
            result.putExtra(ARTICULOS, array.toString());
            result.putExtra(CLIENTE, clienteRecibido.toString());
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    private void openFile(){
        try {
            // Any file type is accepted; the content is only checked when it is parsed as JSON.
            Intent intent_busqueda = new Intent("android.intent.action.GET_CONTENT");
            intent_busqueda.setType("*/*");

            startActivityForResult(intent_busqueda, ABRIRFICHERO_RESULT_CODE);
        }catch(Exception e){
            Toast.makeText(this, getString(R.string.errorexplorador), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ABRIRFICHERO_RESULT_CODE){
            // A cancelled picker leaves the current list and button state untouched.
            if (resultCode == RESULT_OK){
                leerArchivo(data);
            }
        }
    }

    /**
     * Returns true when a URI was present and reading started in the background, and false when
     * there was no URI and the picker was opened instead. The result says nothing about whether
     * parsing succeeded, since that finishes later on the worker thread.
     */
    private boolean leerArchivo(Intent intent){

        final Uri data = intent.getData();
        final boolean[] resultado = {true};

        // Hides the list and disables Accept before reading, so products from an earlier file
        // can't be submitted while the new one loads or after it fails.
        findViewById(R.id.listaProds).setVisibility(View.GONE);
        findViewById(R.id.btnAceptar).setEnabled(false);

        if (data != null) {
            // The non-cancelable, indeterminate dialog blocks the screen until one of the UI
            // callbacks below dismisses it.
            final ProgressDialog pDialog = ProgressDialog.show(ctx, null, getString(R.string.leyendo_archivo), true, false);
            new Thread(new Runnable() {
                public void run() {
                    // Clears the URI on the activity's intent, so getIntent() no longer carries it
                    // after this read.
                    getIntent().setData(null);
                    try {
                        ContentResolver cr = getContentResolver();
                        InputStream is = cr.openInputStream(data);

                        if (is == null) {
                            // A provider that returns no stream is routed to the outer catch,
                            // which shows the file-access error.
                            throw new Exception();
                        }
                        StringBuffer buf = new StringBuffer();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                        String str;
                        try {
                        if (is != null) {
                            while ((str = reader.readLine()) != null) {
                                // Lines are rejoined with a newline, so the JSON text keeps its
                                // content apart from line-ending style.
                                buf.append(str + "\n");
                            }
                        }
                        } finally {
                            is.close();
                        }

                        //Interpretamos el string del fichero
                        try {
                            //Objetos del cliente y los articulos recibidos
                            JSONObject json;

                            prods = new ArrayList<>();

                            // Expected layout: a top-level array whose element 0 is the client
                            // object and element 1 is the array of products. Any missing index or
                            // key, or a non-numeric Cantidad, throws JSONException and ends in the
                            // catch below.
                            JSONArray jsonArray = new JSONArray(buf.toString());

                            //Primero obtenemos el cliente del JSONObject
                            json = jsonArray.getJSONObject(0);
                            // Looks up a stored client by name, trade name and tax id; null means
                            // no match.
                            cliente = mDbHelper.encontrarCoincidenciaCliente(
                                    json.getString("Nombre"),
                                    json.getString("NombreComercial"),
                                    json.getString("ValorNifCif"));

                            //Creamos el objeto json del cliente recibido que acumula datos y lo enviaremos
                            clienteRecibido = new JSONObject();
                            clienteRecibido.put("Nombre", json.getString("Nombre"));
                            clienteRecibido.put("NombreComercial", json.getString("NombreComercial"));
                            clienteRecibido.put("ValorNifCif", json.getString("ValorNifCif"));
                            clienteRecibido.put("Ciudad", json.getString("Ciudad"));
                            clienteRecibido.put("CodigoPostal", json.getString("CodigoPostal"));
                            clienteRecibido.put("Direccion", json.getString("Direccion"));
                            clienteRecibido.put("MailCli", json.getString("MailCli"));
                            clienteRecibido.put("Pais", json.getString("Pais"));
                            clienteRecibido.put("TelefonoCli", json.getString("TelefonoCli"));
                            clienteRecibido.put("Estado", json.getString("Estado"));
                            // IdCliente 0 marks a client that was not found in the database.
                            if (cliente != null)
                                clienteRecibido.put("IdCliente", cliente.getId());
                            else
                                clienteRecibido.put("IdCliente", 0);

                            //Finalmente obtenemos los articulos
                            jsonArray = jsonArray.getJSONArray(1);

                            //Interpretamos los productos
                            for (int i = 0; i < jsonArray.length(); i++) {
                                json = jsonArray.getJSONObject(i);
                                // Cantidad is read as a double and narrowed to float.
                                prods.add(new ProductoPorFactura(
                                            json.getString("Descripcion"),
                                            (float) json.getDouble("Cantidad"),
                                            json.getString("Codigo"),
                                            json.getString("CodigoBarra"),
                                            json.getString("Categoria")
                                        )
                                );
                            }
                        }catch (JSONException e){
                            // After a parse error nothing partial is shown: the list is emptied,
                            // so actualizarInterfaz shows the empty message and keeps Accept
                            // disabled. The return then skips product matching and the summary
                            // dialog.
                            e.printStackTrace();
                            prods.clear();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pDialog.dismiss();
                                    actualizarInterfaz();
                                    new DialogoResultado(ctx).
                                            mostrarResultado(getString(R.string.error_interpretar_archivo)).
                                            show();
                                }
                            });
                            return;
                        }

                        //Si se encontró al menos un producto, lo buscamos en la db..
                        if (prods.size() > 0) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pDialog.setMessage(getString(R.string.buscando_coincidencias_prods));
                                }
                            });

                            // Each product is given the id returned by the database match.
                            for (ProductoPorFactura prod : prods){
                                //Asignamos el id del producto coincidente de la db
                                prod.setIdProd(mDbHelper.encontrarCoincidenciaProducto(prod));
                            }
                        }

                        // The summary and the list update run after the worker has finished
                        // writing prods and cliente, so both see the complete results.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pDialog.dismiss();
                                mostrarDialogoFinalizado();
                                actualizarInterfaz();
                            }
                        });
                    } catch (Exception e) {
                        // Stream and other non-JSON failures only dismiss the progress dialog and
                        // show an access error. actualizarInterfaz is not called, so the list
                        // stays hidden and Accept stays disabled.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                pDialog.dismiss();
                                new DialogoResultado(ctx).
                                        mostrarResultado(getString(R.string.error_acceso_archivo)).
                                        show();
                            }
                        });
                    }
                }
            }).start();
        }else {
            //Abre el exlorador de archivos
            openFile();
            // With no URI, the picker is opened and the caller learns that no file was read.
            resultado[0] = false;
        }

        return resultado[0];
    }

    /**
     * With products, a new adapter is built from them plus the database product list; the list is
     * shown and Accept is enabled. Otherwise only the empty message is shown, and the list stays
     * hidden as leerArchivo left it.
     */
    private void actualizarInterfaz(){

        if (prods != null && prods.size() > 0) {
            AdaptadorProdsImport adap =
                    new AdaptadorProdsImport(ctx, prods, mDbHelper.getProductos());
            ((ListView)findViewById(R.id.listaProds)).setAdapter(adap);
            findViewById(R.id.listaProds).setVisibility(View.VISIBLE);
            findViewById(R.id.txMensListaVacia).setVisibility(View.GONE);
            findViewById(R.id.btnAceptar).setEnabled(true);
        }else{
            findViewById(R.id.txMensListaVacia).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports an empty file only when there is neither a matched client nor any product. Otherwise
     * the message joins, separated by blank lines, the selected client (trade name or name, per
     * the invoice preference), the product count and a closing success text. For example, no
     * client match and 3 products gives the count line followed by the success text.
     */
    private void mostrarDialogoFinalizado(){

        if (cliente == null && (prods == null || prods.size() == 0)){
            new DialogoResultado(ctx).
                    mostrarResultado(getString(R.string.archivo_vacio)).show();
        }else {
            String mens = "";
            if (cliente != null)
                mens = mens.concat(String.format(getString(R.string.se_selecciono_cliente),
                        ConfiguracionFactura.VerNombreComercial(
                                ctx, "PreferenciasFactura") ?
                                cliente.getNombrecomercial() : cliente.getNombre())
                        + "\n\n");
            if (prods != null && prods.size() > 0)
                mens = mens.concat(String.format(
                        getString(R.string.productos_leidos_arch), prods.size()) + "\n\n");
            mens = mens.concat(getString(R.string.mens_archivo_orden_leido_correctamente));

            new DialogoResultado(ctx).
                    mostrarResultado(mens).
                    show();
        }
    }

    /**
     * Pantalla de ayuda acerca del proceso de importacion de ordenes de compra
     */
    private void dialogoAyuda(){
        DialogoResultado dR = new DialogoResultado(ctx);
        dR.mostrarResultado(getString(R.string.ayudaImportOrden) + "\n" +
                getString(R.string.help_boton_importar_desde_archivo));
        dR.show();
    }
}
