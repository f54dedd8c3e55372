package com.welrorix.facturacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.welrorix.facturacion.adaptadores.AdaptadorCajon;
import com.welrorix.facturacion.db.DbAdapter;
import com.welrorix.facturacion.objetos.CajonProducto;
import com.welrorix.facturacion.objetos.Item;
import com.welrorix.facturacion.utiles.DecimalFormatter;
import com.welrorix.facturacion.utiles.Utiles;
import java.util.ArrayList;
import java.util.Date;

public class AltaFacturas extends Activity {

    private int auxNum;
    private DecimalFormatter df;
    private int tipoDocumento;

    private int idCategFiltro = 0;

    private boolean mostrarPrecio;
    boolean TipoDeCalculo0;

    public DbAdapter mDbHelper;
    private Bundle param;

    private Spinner spinnerDIAS;
    private AdaptadorCajon productos = null;
    private CheckBox cbIva;
    private String archivoPreferencias;
    private float descProd = 0;
    private boolean NoVariarInventarioImport;//Si es true, no se actualiza el inventario de BD al añadir productos
    private boolean modificar = false;
    private ArrayList<Item> modificaciones = null;
    Activity actividad;
    private Dialog dialog;


    private void mostrarPrecios() {
        findViewById(R.id.layDatosProd).setVisibility(View.VISIBLE);
        findViewById(R.id.layTotales).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutAgregarPago).setVisibility(View.VISIBLE);
        findViewById(R.id.listaPagosParciales).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTotalesPagos).setVisibility(View.VISIBLE);
        findViewById(R.id.txDescFac).setVisibility(View.VISIBLE);
        findViewById(R.id.layDescuentoFac).setVisibility(View.VISIBLE);
        findViewById(R.id.layDescuentoFac2).setVisibility(View.VISIBLE);

        ListAdapter adap = ((ListView) findViewById(R.id.listaPagosParciales)).getAdapter();
        // Si es nulo o tiene 0 elementos
        if (adap == null || adap.getCount() == 0) {
            findViewById(R.id.imagenPago).setEnabled(true);
            findViewById(R.id.cb_pagada).setEnabled(true);
        }
        // productos stays null until the first product is added.
        if(productos != null){
            productos.setMostrarPrecios(true);
            final ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);
            listaProd.updateSize();
        }
    }


    private void cargardiasven() {
        spinnerDIAS = (Spinner) findViewById(R.id.spDiasVenc);
        final ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.diasvenc, android.R.layout.simple_spinner_item);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDIAS.setAdapter(spinnerArrayAdapter);

        spinnerDIAS.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                    switch (pos) {
                        case 0: {
                            DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaVencimiento);
                            // The deprecated Date constructor takes the year minus 1900 and a
                            // month from 0 to 11, as DatePicker does. A picker showing 2024, month
                            // 0, day 31 becomes Date(124, 0, 31).
                            Date venc = new Date(pkFecha.getYear() - 1900, pkFecha.getMonth(), pkFecha.getDayOfMonth());

                            DatePicker pkFecha1 = (DatePicker) findViewById(R.id.fechaEmision);
                            Date emision = new Date(pkFecha1.getYear() - 1900, pkFecha1.getMonth(), pkFecha1.getDayOfMonth());

                            // The values are converted back to a 1-based month and a full year
                            // before daysBetween2. The vencimiento date goes first and the emisión
                            // date second, the same order actualizarVencDias uses.
                            int yearvenc = venc.getYear() + 1900;
                            int monthvenc = venc.getMonth() + 1;
                            int dayOfMonthvenc = venc.getDate();

                            int yearemision = emision.getYear() + 1900;
                            int monthemision = emision.getMonth() + 1;
                            int dayOfMonthemision = emision.getDate();


                            int diferencia = Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision);
                            // Option 0 only rewrites the fields when both dates already coincide.
                            // A vencimiento date the user picked by hand is kept.
                            if (diferencia == 0) {
                                SumarDiasAFechaVen(0);
                            }

                            break;
                        }
                        case 1: {
                            SumarDiasAFechaVen(15);
                            break;
                        }
                        case 2: {//Sumar 30 días
                            SumarDiasAFechaVen(30);

                            break;
                        }
                        case 3: {
                            SumarDiasAFechaVen(45);

                            break;
                        }
                        case 4: {
                            SumarDiasAFechaVen(60);

                            break;
                        }
                        case 5: {
                            SumarDiasAFechaVen(90);
                            break;
                        }
                    }
                }


                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    return;
                }
            });

    }


    /**
     * Sets vencimiento to emisión plus dias, then refreshes the picker, the label and the day
     * count, so all three stay consistent.
     */
    private void SumarDiasAFechaVen(int dias) {
        DatePicker pkFecha = (DatePicker) findViewById(R.id.fechaEmision);
        Date fechaEmision = new Date(pkFecha.getYear() - 1900, pkFecha.getMonth(), pkFecha.getDayOfMonth());
        Date fechevenc = Utiles.sumaDias(fechaEmision, dias);

        int year = fechevenc.getYear() + 1900;
        // The month stays 0-based because updateDate expects that. Only the label text adds 1.
        int month = fechevenc.getMonth();
        int dayOfMonth = fechevenc.getDate();

        DatePicker pkFecha1 = (DatePicker) findViewById(R.id.fechaVencimiento);
        pkFecha1.updateDate(year, month, dayOfMonth);
        ((TextView) findViewById(R.id.tFechaVencimiento)).setText(dayOfMonth + "-" + (month + 1) + "-" + year);

        actualizarVencDias();
    }

    private void confMostrarRetencion () {
        // Layouts del checkbox
        View checkboxLayout = (findViewById(R.id.checkBoxRetencionLayout));
        // Layout del texto
        View textoLayout = (findViewById(R.id.layRetencion));

        // Ocultamos los LinearLayout de retencion si no hay retención
        boolean mostrarRetencion = getSharedPreferences("PreferenciasFactura", 0).getFloat("retencion", 0) != 0;
        // The layouts are only ever hidden here, never shown again. A stored retención of 0, or no
        // stored value, hides them.
        if (!mostrarRetencion) {
            textoLayout.setVisibility(View.GONE);
            checkboxLayout.setVisibility(View.GONE);
        }
    }

    private void cargarTextosPers() {
        String txRetencion = PersonalizacionTextos.getRetencion(this);
        String txEquiv = PersonalizacionTextos.getEquivalencia(this);

        ((TextView) findViewById(R.id.txViewRetencion)).setText(txRetencion + ": ");
        ((TextView) findViewById(R.id.textPorcentajeEquiv1)).setText(txEquiv + ": ");
        ((TextView) findViewById(R.id.textPorcentajeEquiv2)).setText(txEquiv + ": ");
        ((TextView) findViewById(R.id.textPorcentajeEquiv3)).setText(txEquiv + ": ");
        ((CheckBox) findViewById(R.id.checkBoxRetencion)).setText(txRetencion);
        ((CheckBox) findViewById(R.id.checkBoxEquiv)).setText(txEquiv);
        cbIva = (CheckBox) findViewById(R.id.checkBoxIva);
        cbIva.setText(ConfiguracionFactura.getImpuesto(this));
        String txComentariofijo = PersonalizacionTextos.getpersTextoComentario(this);
        ((EditText) findViewById(R.id.editComentario)).setText(txComentariofijo);

        ((RadioButton) findViewById(R.id.radioAlbaran)).setText(PersonalizacionTextos.getAlbaran(this));

        MostrarBasesImponibles();
    }

    private void actualizarVencDias() {
        DatePicker pkFecha1 = (DatePicker) findViewById(R.id.fechaVencimiento);
        Date venc = new Date(pkFecha1.getYear() - 1900, pkFecha1.getMonth(), pkFecha1.getDayOfMonth());

        DatePicker pkFecha2 = (DatePicker) findViewById(R.id.fechaEmision);
        Date emision = new Date(pkFecha2.getYear() - 1900, pkFecha2.getMonth(), pkFecha2.getDayOfMonth());

        int yearvenc = venc.getYear() + 1900;
        int monthvenc = venc.getMonth() + 1;
        int dayOfMonthvenc = venc.getDate();

        int yearemision = emision.getYear() + 1900;
        int monthemision = emision.getMonth() + 1;
        int dayOfMonthemision = emision.getDate();

        // Shows the day count between the two pickers, with vencimiento passed first.
        String diferencia = String.valueOf(Utiles.daysBetween2(yearvenc, monthvenc, dayOfMonthvenc, yearemision, monthemision, dayOfMonthemision));

        TextView txVencDias = ((TextView) findViewById(R.id.txDias));
        txVencDias.setText(getString(R.string.txdias, diferencia));
    }

    private void confDiasVenc() {
        if (ConfiguracionFactura.showVencimiento(this, archivoPreferencias)) {
            // TextView que muestra los días de vencimiento
            final TextView txVencDias = ((TextView) findViewById(R.id.txDias));

            actualizarVencDias();
            txVencDias.setVisibility(View.VISIBLE);
        }
    }

    private void cargarCategs() {
        if (ConfiguracionFactura.filtrarProductosEnAltaFacturas(actividad, archivoPreferencias)) {
            // Cargar los items que se mostrarán en el spinner
            ArrayList<Item> categs = mDbHelper.getCategorias(getSharedPreferences("PreferenciasUsuarios", 0).getInt("idUsuario", 0));
            // Inserts an entry with id 0 at position 0, so the first spinner choice sets
            // idCategFiltro back to 0.
            categs.add(0, new Item(0, getString(R.string.todas)));
            final ArrayAdapter<Item> adap = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categs);
            adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner spCategs = (Spinner) findViewById(R.id.spinnerCateg);
            // Ajustar el adaptador del spinner
            spCategs.setAdapter(adap);
            // Que haga algo cuando se selecciona uno
            spCategs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // Tomar el item seleccionado
                    Item aux = adap.getItem(pos);

                    // Y modificar la id
                    idCategFiltro = aux.getId();

                    // Llamamos a cargarProductos para actualizar el cursor del spinner de productos
                    cargarProductos();
                    configurarBusquedaProducto();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    return;
                }
            });
        } else {
            findViewById(R.id.layCateg).setVisibility(View.GONE);
        }
    }


    private void cargarCliente() {
        // getInt returns 0 for a missing key, so no idCliente in the extras means no client is
        // preselected.
        if (param.getInt("idCliente") != 0)//Si se ha recibido un cliente, se selecciona
            seleccionarCliente(param.getInt("idCliente"));
    }

    private boolean seleccionarCliente(int idCliente) {
        Spinner spCli = (Spinner) findViewById(R.id.spinnerCliente);
        SimpleCursorAdapter adap = (SimpleCursorAdapter) spCli.getAdapter();
        Cursor clientes = adap.getCursor();
        boolean encontrado = false;

        if (clientes.moveToFirst()) {
            do {
                if (idCliente == clientes.getInt(0)) {
                    spCli.setSelection(clientes.getPosition());
                    // Jumping to the last row makes the following moveToNext return false, which
                    // ends the loop at the first match. The cursor is left on the last row.
                    clientes.moveToLast();
                    encontrado = true;
                }

            } while (clientes.moveToNext());
        }

        // The client's default taxes and special retention are applied even when the id was not
        // found.
        ActivarImpuestosPorDefectoCliente();
        ComprobarRetencionEspecial();
        return encontrado;
    }

    private void elegirVendedor(int idVendedor) {
        Spinner spinVendedor=(Spinner) findViewById(R.id.spVendedor);
        // Id 0 selects the first entry of the spinner.
        if(idVendedor==0)
            spinVendedor.setSelection(0);
        else {
            SimpleCursorAdapter Vendedores=(SimpleCursorAdapter)spinVendedor.getAdapter();
            Cursor lasVendedores=Vendedores.getCursor();
            if(lasVendedores.moveToFirst()){
                do{
                    if(idVendedor==lasVendedores.getInt(0)){
                        spinVendedor.setSelection(lasVendedores.getPosition());
                        // Ends the loop after the first match, as in seleccionarCliente.
                        lasVendedores.moveToLast();
                    }
                }while(lasVendedores.moveToNext());
            }
        }
    }

    protected void dialogoElimProducto(long posicion) {
        //Le paso el producto que quiero eliminar
        auxNum = (int) posicion;
        AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(this);
        constructorDialogo.setTitle(getString(R.string.txmsg11))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.si),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            eliminarProducto();
                        }
                    })
            .setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
        AlertDialog dialogo = constructorDialogo.create();
        dialogo.show();
    }


    //Añade un producto a la lista de productos del documento
    protected void CargaMultiProducto(String MyCandena, int MyId, float MyCantidad, float MyPrecio, int MyDescuento, String MyCodi, int MyIva, int MyEquivProd, boolean mostrarDialogoInventario, int idAux, float porcEquiv, float porcIva, boolean actualizarPagos, float importeIvaAlbaran, float importeRecargoAlbaran) {
        if (valorarsihaycliente() && valorarsihayproductos()) {
            Spinner spinProd = (Spinner) findViewById(R.id.spinnerProducto);
            SimpleCursorAdapter adap = (SimpleCursorAdapter) spinProd.getAdapter();
            Cursor cur = adap.getCursor();

            // The cursor must sit on the selected product row, because columns 7 to 9 are read
            // from it further down.
            cur.moveToPosition(spinProd.getSelectedItemPosition());

            EditText editCant = (EditText) findViewById(R.id.editCantidad);
            // An empty quantity field is set to "1", and a MyCantidad of 0 is treated as 1. These
            // are two separate checks.
            if (editCant.getText().toString().length() == 0) {
                editCant.setText("1");
            }
            if (MyCantidad == 0) {
                MyCantidad = 1;
            }

            SharedPreferences preferenciasinvent = getSharedPreferences("PreferenciasFactura", 0);
            SharedPreferences preferencias = getSharedPreferences(archivoPreferencias, 0);

            // Si hay suficiente inventario para añadir este producto
            boolean hayStock = true;
            float invDisponible = 0;
            boolean ControlarInventario = preferenciasinvent.getBoolean("controlInventario", false);
            // When inventory is not to be varied, inventory control is switched off even if the
            // preference enables it.
            if (NoVariarInventarioImport) ControlarInventario = false;

            // abrirBaseDatos is evaluated last, so it is only called for real products (MyId > 0)
            // when control is on.
            if (MyId > 0 && ControlarInventario && abrirBaseDatos()) { //Si es un concepto personalizado, no controlamos el inventario

                // Se comprueba que no se vende más de lo que se tiene
                float auxCant = MyCantidad;

                invDisponible = mDbHelper.getInventarioDisponible(MyId);

                // Only tipoDocumento 0 is checked against stock. Other types always pass and still
                // call reducirInventario.
                if (tipoDocumento==0 && invDisponible < auxCant)
                    hayStock = false;
                else {
                    // For tipoDocumento 1, received units are passed as negative to increase stock
                    // (5 units become -5). Units not received are passed as 0.
                    if (tipoDocumento == 1) {
                        // Si se han recibido estos productos, se suman al inventario; si no, no se modifica
                        if (((CheckBox)findViewById(R.id.cbProdsRecibidos)).isChecked())
                            auxCant *= -1;
                        else  auxCant = 0;
                    }
                    mDbHelper.reducirInventario(auxCant, MyId);
                }
                // Solo se añade si se han podido modificar esas unidades del inventario
                if (modificar && hayStock) {
                    if (modificaciones==null) {
                        modificaciones = new ArrayList<>();
                    }
                    // Se guarda el producto y la cantidad en que se ha modificado su inventario
                    modificaciones.add(new Item(MyId, auxCant));
                }
            }
            // hayStock stays true whenever inventory is not controlled.
            if(hayStock){//Si hay stock, se añade el producto
                boolean existe = false;
                // -1 means no IVA applied, while 0 means applied at a zero rate. A porcIva above
                // -1 overrides the checkbox.
                float iva = -1;

                CheckBox ckBx = (CheckBox) findViewById(R.id.checkBoxIva);//CheckBox
                if (ckBx.isChecked() || porcIva > -1) { //Si está marcado o se le pasa un IVA por parámetro

                    if (porcIva > -1) // Si se le pasa un IVA por parámetro
                        iva = porcIva;
                    else                // Aplicar IVA por defecto
                        iva = DameElPorcentajeDeIVA(MyIva);

                    int tipoFac = preferencias.getInt("formatoFactura", 1);

                    // Formats 3, 4, 7 and 8 force the rate to 0, but only when IVA was going to be
                    // applied.
                    if ((tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8)) {   //Formatos sin IVA
                        iva = 0;  // Se anula el IVA
                    }
                }

                // Same rules as IVA: -1 means none, a parameter above -1 wins, and the same
                // formats force 0.
                float PorcRecargoEquivalencia = -1;
                CheckBox ckBxRecargo = (CheckBox) findViewById(R.id.checkBoxEquiv);//CheckBox
                if (ckBxRecargo.isChecked() || porcEquiv > -1) { //Si está marcado o se le pasa un Rec.Equiv por parámetro

                    if (porcEquiv > -1) // Si se le pasa un RecEquiv por parámetro
                        PorcRecargoEquivalencia = porcEquiv;
                    else                // Aplicar recargo por defecto
                        PorcRecargoEquivalencia = DameElPorcentajeDeRecargoDeEquivalencia(MyEquivProd);

                    int tipoFac = preferencias.getInt("formatoFactura", 1);

                    //Formatos sin IVA
                    if ((tipoFac == 3 || tipoFac == 4 || tipoFac == 7 || tipoFac == 8))
                        PorcRecargoEquivalencia = 0; // Se anula
                }


                if (!existe) {
                    // The per-unit discount is rounded before it is multiplied. For example, 10%
                    // of 25.5 is 2.55, and with 3 units 7.65 is added to descProd.
                    float montoDescPorProd = df.redondeo(MyDescuento * MyPrecio / 100);
                    float montoDesc = MyCantidad * montoDescPorProd;
                    descProd += montoDesc;

                    String datosLote="";
                    // Lot data is read from the product row selected in the spinner, not from
                    // MyId.
                    if (cur.getInt(7)==1) { // Si el producto tiene lotes
                        datosLote=getDatosLote(cur.getFloat(8), MyPrecio, cur.getInt(9));
                    }

                    CajonProducto cajon = new CajonProducto(MyCandena, MyId, MyPrecio, MyCantidad, iva, MyCodi, MyDescuento, datosLote, PorcRecargoEquivalencia, importeIvaAlbaran, importeRecargoAlbaran);
                    if (idAux > 0) {
                        cajon.setNumAux(idAux);
                    }
                    if (productos == null) {
                        productos = new AdaptadorCajon(this, new CajonProducto[] {cajon}, TipoDeCalculo0, mostrarPrecio);
                    } else {
                        // The adapter is rebuilt with an array one element longer, keeping the
                        // earlier lines in order.
                        CajonProducto[] cajones = new CajonProducto[productos.getListaCajones().length + 1];
                        System.arraycopy(productos.getListaCajones(), 0, cajones, 0, productos.getListaCajones().length);
                        cajones[productos.getListaCajones().length] = cajon;

                        productos = new AdaptadorCajon(this, cajones, TipoDeCalculo0, mostrarPrecio);
                    }
                    // This has to run after every rebuild, because a new adapter does not keep the
                    // previous discount. A field that is empty or not an integer makes
                    // Integer.valueOf throw NumberFormatException.
                    productos.setPorcDescuento(Integer.valueOf(((TextView)findViewById(R.id.editDescuento)).getText().toString()));
                    productos.notifyDataSetChanged();
                }

                ((TextView)findViewById(R.id.editDescuentoProd)).setText("0");
                ((SeekBar)findViewById(R.id.seekDescProd)).setProgress(0);

                final ListaExpandible listaProd = (ListaExpandible) findViewById(R.id.listaProductos);

                // The list has to be given the new adapter instance, otherwise it would keep
                // showing the old array.
                listaProd.setAdapter(productos);
                listaProd.setVisibility(View.VISIBLE);
                listaProd.updateSize();

                TextView view = (TextView) findViewById(R.id.editDescuento);

                // The gross amount is passed, for example 3 × 25.5 = 76.5. The per-line discount
                // was already added to descProd above.
                actualizarTotales(MyCantidad * MyPrecio);

            } else if(mostrarDialogoInventario){ // Si hay menos stock que la cantidad que se quiere vender y se quiere advertir al usuario

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getString(R.string.inventario_insuficiente) + "\n" + getString(R.string.inventario_disponible) + ": " + invDisponible);

                builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked OK button
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // This runs whether or not the product was added.
            if (actualizarPagos) {
                actualizarPagosMaximo(); // Para actualizar el máximo de los pagos parciales
            }
        } else{
            Toast.makeText(getApplicationContext(), getString(R.string.no_hay_articulos), Toast.LENGTH_SHORT).show();
        }
    }

}
