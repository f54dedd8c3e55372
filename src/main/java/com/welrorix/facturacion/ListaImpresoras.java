/*
 * Lists installed apps whose package name contains "print", minus three excluded packages, and
 * returns the one the user taps to the calling activity. onCreate sets up the header and help
 * dialog, then cargarImpresoras asks getPackages, which calls getInstalledApps, for the matches
 * and wraps each in an ItemLista for the list adapter. A tap calls GuardarImpresora, which reads
 * the tapped item back from that adapter, sets the result and closes the screen.
 */
package com.welrorix.facturacion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorix.facturacion.adaptadores.AdaptadorLista;
import com.welrorix.facturacion.objetos.ImpresorasInfo;
import com.welrorix.facturacion.objetos.ItemLista;
import com.welrorix.facturacion.utiles.Anuncios;
import com.welrorix.facturacion.utiles.DialogoResultado;
import com.welrorix.facturacion.utiles.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @descripcion:Actividad para seleccionar la impresora de una lista de impresoras
 * <p/>
 * Actividad donde se muestra la lista de impresoras instaladas para elegir a
 * cual
 * imprimir
 */
public class ListaImpresoras extends Activity {

    private ListView lista;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so any theme it sets is in place when the layout is
        // inflated.
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.listasgastos);
        setTitle(getString(R.string.imprimir));
        // Obtenemos el nombre del usuario que está usando la aplicación de
        // las preferencia de usuario
        SharedPreferences settingsUsuario = getSharedPreferences(
                "PreferenciasUsuarios", Context.MODE_PRIVATE);
        // Falls back to "Usuario" when PreferenciasUsuarios has no "nombre" key.
        String UsuariodelTelefono = settingsUsuario.getString("nombre", "Usuario");

        TextView sDe;
        sDe = findViewById(R.id.textUsuario);
        sDe.setText(UsuariodelTelefono);

        ImageView ayuda = findViewById(R.id.imagenAyuda);
        ayuda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogoResultado dR = new DialogoResultado(
                        ListaImpresoras.this);
                dR
                        .mostrarResultado(getString(R.string.ayudaListasImpresoras));
                dR.show();

            }
        });

        // The adapter is filled before the click listener is attached; both use the listasGastos
        // list view from the shared layout.
        cargarImpresoras();

        ListView lista = (ListView) findViewById(R.id.listasGastos);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the tapped position and is used directly as the index into the adapter's
                // item array.
                GuardarImpresora(arg0, arg2);
                // Closing right after setResult hands the chosen printer back to the caller at
                // once.
                finish();
            }
        });
        Anuncios.cargarAnuncios(ListaImpresoras.this);

    }

    // Devolvemos como resultado de la actividad la impresora seleccionada
    public void GuardarImpresora(AdapterView<?> lista, int pos) {
        // The cast holds because cargarImpresoras is the only code here that sets this list's
        // adapter, and it sets an AdaptadorLista whose array order matches list positions.
        AdaptadorLista adaptador = (AdaptadorLista) lista.getAdapter();
        ItemLista[] items = adaptador.getItemsList();

        // In cargarImpresoras the title was filled with the app label and the izquierda field with
        // the package name.
        String AppName = new String(items[pos].getTitulo());
        String AppPakage = new String(items[pos].getIzquierda());

        Intent data = new Intent();
        data.putExtra("AppPakage", AppPakage);
        data.putExtra("AppName", AppName);
        // The caller reads the extras "AppPakage" and "AppName"; leaving with Back never reaches
        // this, so the activity returns RESULT_CANCELED with no data.
        setResult(RESULT_OK, data);
        Toast.makeText(this, "Elegida:" + AppName, Toast.LENGTH_SHORT).show();

    }

    // Función para cargar las impresoras disponibles y que se puedan usar para
    // imprimir
    private void cargarImpresoras() {

        try {

            ArrayList<ImpresorasInfo> Impresoras = getPackages();
            // An empty result only shows a toast; the empty adapter is still set, so the list
            // stays blank.
            if (Impresoras.size() == 0) {
                Toast.makeText(this, getString(R.string.txnoprinters),
                        Toast.LENGTH_SHORT).show();
            }
            // One item per matching package, in the order getInstalledApps found them; every row
            // uses the printer drawable, not the app's own icon.
            ItemLista[] items = new ItemLista[Impresoras.size()];

            int i = 0;
            for (ImpresorasInfo Impresora : Impresoras) {
                items[i] = new ItemLista(Impresora.getAppname(), // Nombre
                        // Printer
                        Impresora.getPname(), // Printer id
                        "", Impresora.getVersionCode(),
                        R.drawable.printer);
                i++;
            }

            // Cargar en el adaptador:
            AdaptadorLista adapt = new AdaptadorLista(this, items, 3);

            // Asignar la lista al objeto lista de la actividad
            ListView lista = (ListView) findViewById(R.id.listasGastos);
            lista.setAdapter(adapt);

        } catch (Exception e) {
            // Any exception while building the list shows as a toast and leaves the list without
            // an adapter.
            Toast.makeText(this, "ERROR" + e, Toast.LENGTH_SHORT).show();
        }
    }


    private ArrayList<ImpresorasInfo> getPackages() {
        ArrayList<ImpresorasInfo> apps = getInstalledApps(false); /*
         * false = no system packages
         */
        final int max = apps.size();
        for (int i = 0; i < max; i++) {
            apps.get(i).prettyPrint();
        }
        return apps;
    }

    private ArrayList<ImpresorasInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<ImpresorasInfo> impresorasrecuperadas = new ArrayList<>();
        // Flags 0 asks only for basic PackageInfo fields, which is enough for packageName,
        // versionName and applicationInfo.
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);

            // Matching is a lowercase substring test: "com.example.PrintApp" passes, while
            // "com.android.printspooler" passes here but is dropped by the next check.
            if (p.packageName.toString().toLowerCase().contains("print")) {
                if (!p.packageName.toString().toLowerCase().contains("com.google.android.apps.cloudprint")
                        && !p.packageName.toString().toLowerCase().contains("com.android.printspooler")
                        && !p.packageName.toString().toLowerCase().contains("com.hp.android.printservice")) {
                    // With getSysPackages false, as getPackages passes it, packages whose
                    // versionName is null are skipped.
                    if ((!getSysPackages) && (p.versionName == null)) {
                        continue;
                    }
                    ImpresorasInfo newInfo = new ImpresorasInfo();
                    // The label is resolved through the PackageManager, giving the name shown in
                    // the list and returned as AppName.
                    newInfo.setAppname(p.applicationInfo.loadLabel(
                            getPackageManager()).toString());
                    newInfo.setPname(p.packageName);
                    newInfo.setIcon(p.applicationInfo.loadIcon(getPackageManager()));
                    impresorasrecuperadas.add(newInfo);
                }
            }

        }
        return impresorasrecuperadas;
    }

}
