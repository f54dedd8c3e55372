/*
 * Shows a modal dialog where the user picks either a two-level category (category and subcategory)
 * or a three-level address (country, province, city plus a typed street line), then passes the
 * picks to a callback. The constructor inflates the layout, wires the picker, accept and cancel
 * buttons, and shows the dialog. In address mode it then starts a background lookup that pre-fills
 * the user's stored location. Each picker button opens DialogSelectCateg under the parent picked
 * above it, and the select methods store the choice, clear the lower levels through
 * resetCiudadProvincia and reveal or enable the next step.
 */
package com.welrorix.facturacion.directorioempresas.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welrorix.facturacion.ConfiguracionUsuario;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.directorioempresas.objetos.Categoria;
import com.welrorix.facturacion.directorioempresas.servidor.Servidor;

import java.util.ArrayList;

public class DialogFormCategs {
    private final Dialog dialogo;
    private final View layout;
    /**
     * Mode constants given to openDialog; the mode chooses the labels, the codes passed to
     * DialogSelectCateg and whether a city is required before accepting.
     */
    public static final int CATEGORIAS = 1;
    public static final int DIRECCION = 2;
    private int tipo = CATEGORIAS;
    private Categoria categPais = null;
    private Categoria subCategProv = null;
    private Categoria ciudad = null;
    private String direccion;
    private Activity ctx;
    /**
     * Suggestion id taken from the last picked top-level entry that had a positive one; it is
     * passed to the second-level picker and is kept when a later pick has none.
     */
    private int sugPaisCateg = 0;
    private int sugProvSubCateg = 0;

    /**
     * Order matters here: the layout must be inflated and wired before it is shown, and the
     * stored-address lookup starts only after show() so its progress dialog opens over this one.
     */
    private DialogFormCategs(Activity ctx, final OnCategoriasSelected listener, int tipo){
        this.ctx = ctx;
        dialogo = new Dialog(ctx, R.style.customDialog);
        ctx.getWindow();
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.dialog_select_mult_categ, (ViewGroup) ctx.findViewById(R.id.layoutDialogo));

        this.tipo = tipo;
        // In address mode the two level labels keep whatever text the layout defines; only the
        // title changes.
        if(tipo == CATEGORIAS){
            ((TextView)layout.findViewById(R.id.txPaisCateg)).setText(R.string.categoria);
            ((TextView)layout.findViewById(R.id.txProvSubCateg)).setText(R.string.subcategoria);
            ((TextView)layout.findViewById(R.id.txTitulo)).setText(R.string.asignar_categoria);
        }else{
            ((TextView)layout.findViewById(R.id.txTitulo)).setText(R.string.agregar_dir);
        }
        // Hides the lower levels first, so a fresh dialog offers only the top-level button.
        configurarSpinners();

        configurarAceptar(listener);

        layout.findViewById(R.id.btCancelar)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogo.dismiss();
                    }
                });
        // Gives the title the initial focus instead of another view in the layout.
        layout.findViewById(R.id.txTitulo).requestFocus();
        dialogo.setContentView(layout);
        dialogo.show();

        if(tipo == DIRECCION){
            seleccionarDirUsuario();
        }
    }

    // Pre-selects the user's stored country, province, city and address while the progress dialog stays open
    private void seleccionarDirUsuario() {
        final ProgressDialog pDialog = new ProgressDialog(ctx);
        pDialog.setMessage(ctx.getString(R.string.seleccionando_direccion_usuario));
        // The button has no handler of its own; pressing it or cancelling closes the progress
        // dialog, and the isShowing() checks below then stop the remaining lookups so the user
        // picks by hand.
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.dejarme_elegir), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        pDialog.setCancelable(true);
        pDialog.show();
        // Server lookups run off the UI thread; each level searches the stored name under the
        // parent's id, takes the first match and posts the selection back with runOnUiThread, so
        // selections are applied on the UI thread in the order posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pais = ConfiguracionUsuario.getPaisUsuario(ctx);
                // An empty stored country skips every lookup and goes straight to closing the
                // progress dialog.
                if(pais.length() > 0){
                    final ArrayList<Categoria> paises =
                            Servidor.getCategs(3, pais, 0, 0, 1, true);
                    if(pDialog.isShowing() && paises.size() > 0){
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectPais(paises.get(0));
                            }
                        });
                        // If the country is found but the province is not, the country stays
                        // selected, the province button stays visible and the dialog waits for a
                        // manual pick.
                        String prov = ConfiguracionUsuario.getProvinciaUsuario(ctx);
                        if(prov.length() > 0){
                            final ArrayList<Categoria> provs =
                                    Servidor.getCategs(4, prov, paises.get(0).getId(),
                                            0, 1, true);
                            if(pDialog.isShowing() && provs.size() > 0){
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectProvincia(provs.get(0));
                                    }
                                });
                                String ciudad = ConfiguracionUsuario.getCiudadUsuario(ctx);
                                if(ciudad.length() > 0){
                                    final ArrayList<Categoria> ciudades =
                                            Servidor.getCategs(5, ciudad, provs.get(0).getId(),
                                                    0, 1, true);
                                    if(pDialog.isShowing() && ciudades.size() > 0){
                                        ctx.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                selectCiudad(ciudades.get(0));
                                                ((TextView)layout.findViewById(R.id.edDireccion))
                                                        .setText(ConfiguracionUsuario.getDireccionUsuario(ctx));
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                // Dismisses only if the user has not already closed the progress dialog.
                if(pDialog.isShowing()){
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

    /**
     * Public way to preset both levels on the returned dialog; it does not update the suggestion
     * ids. categPais must be non-null because its name is read right away.
     */
    public void setSeleccion(Categoria categPais, Categoria subCategProv){
        resetCiudadProvincia();
        this.categPais = categPais;
        ((TextView)layout.findViewById(R.id.btPaisCateg)).setText(categPais.getNombre());

        this.subCategProv = subCategProv;
        layout.findViewById(R.id.laySubCategProv).setVisibility(View.VISIBLE);
        if(subCategProv != null){
            ((TextView)layout.findViewById(R.id.btProvSubCat)).setText(subCategProv.getNombre());
            // In address mode Accept stays disabled here, because a city is still required.
            if(tipo == CATEGORIAS)
                layout.findViewById(R.id.btAceptar).setEnabled(true);
        }
    }

    /**
     * Accept does nothing until both upper levels are set, and in address mode until a city is set
     * too; the callback gets null for the city in category mode.
     */
    private void configurarAceptar(final OnCategoriasSelected listener) {
        layout.findViewById(R.id.btAceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(categPais != null && subCategProv != null){
                    if(tipo == DIRECCION && ciudad == null){
                        return;
                    }
                    // The typed address is read when Accept is clicked, not when it is typed.
                    String direccion = ((EditText)layout.findViewById(R.id.edDireccion)).getText().toString();
                    listener.categoriasSeleccionadas(categPais, subCategProv, ciudad, direccion);
                    dialogo.dismiss();
                }
            }
        });
    }

    private void configurarSpinners() {
        // Both lower sections start hidden; selectPais and selectProvincia reveal them.
        layout.findViewById(R.id.laySubCategProv).setVisibility(View.GONE);
        layout.findViewById(R.id.layDatosDireccion).setVisibility(View.GONE);

        layout.findViewById(R.id.btPaisCateg)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The current selection is passed so the picker can show it; the top level
                        // gets no suggestion id.
                        DialogSelectCateg.showDialog(ctx, (tipo == CATEGORIAS)?
                                        1: 3
                                , 0, new DialogSelectCateg.CategoryListener() {
                                    @Override
                                    public void onCategorySelected(Categoria categSelected) {
                                        if(categSelected != null)
                                            selectPais(categSelected);
                                    }
                        }, categPais, 0);
                    }
                });

        layout.findViewById(R.id.btProvSubCat)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Uses the selected top-level id as the parent, so this relies on a
                        // country or category being picked before the button is reachable.
                        DialogSelectCateg.showDialog(ctx, (tipo == CATEGORIAS)?
                                2: 4
                                , categPais.getId(), new DialogSelectCateg.CategoryListener() {
                                    @Override
                                    public void onCategorySelected(Categoria categSelected) {
                                        if(categSelected != null)
                                            selectProvincia(categSelected);
                                    }
                        }, subCategProv, sugPaisCateg);
                    }
                });
        layout.findViewById(R.id.btCiudad)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // City choices are listed under the selected province's id, with the
                        // province's suggestion id.
                        DialogSelectCateg.showDialog(ctx, 5
                                , subCategProv.getId(), new DialogSelectCateg.CategoryListener() {
                                    @Override
                                    public void onCategorySelected(Categoria categSelected) {
                                        if (categSelected != null)
                                            selectCiudad(categSelected);
                                    }
                                }, ciudad, sugProvSubCateg);
                    }
                });
    }

    /**
     * Picking a city clears nothing below it and enables Accept, since the city is the last
     * required level.
     */
    private void selectCiudad(Categoria categSelected) {
        ciudad = categSelected;
        ((TextView)layout.findViewById(R.id.btCiudad)).setText(ciudad.getNombre());
        layout.findViewById(R.id.btAceptar).setEnabled(true);
    }

    /**
     * The reset clears any city and disables Accept, so a city from another province cannot be
     * submitted. Example: Accept is enabled, then the province is changed, so Accept is disabled
     * until a new city is picked.
     */
    private void selectProvincia(Categoria categSelected) {
        resetCiudadProvincia();
        subCategProv = categSelected;
        ((TextView)layout.findViewById(R.id.btProvSubCat)).setText(subCategProv.getNombre());
        // In address mode the city and street section opens; in category mode the subcategory
        // completes the selection.
        if(tipo == DIRECCION){
            layout.findViewById(R.id.layDatosDireccion).setVisibility(View.VISIBLE);
        }else
            layout.findViewById(R.id.btAceptar).setEnabled(true);

        if(categSelected.getIdSugerencia() > 0){
            sugProvSubCateg = categSelected.getIdSugerencia();
        }
    }

    /**
     * Changing the top level drops both lower picks and disables Accept through the reset.
     */
    private void selectPais(Categoria categSelected) {
        resetCiudadProvincia();
        categPais = categSelected;
        ((TextView)layout.findViewById(R.id.btPaisCateg)).setText(categPais.getNombre());
        layout.findViewById(R.id.laySubCategProv).setVisibility(View.VISIBLE);

        if(categSelected.getIdSugerencia() > 0){
            sugPaisCateg = categSelected.getIdSugerencia();
        }
    }

    /**
     * Shared by every higher-level change so stale lower picks never survive. It also hides the
     * address section and disables Accept.
     */
    private void resetCiudadProvincia() {
        subCategProv = null;
        ciudad = null;
        ((Button)layout.findViewById(R.id.btCiudad))
                .setText(R.string.pulse_para_seleccionar);
        ((Button)layout.findViewById(R.id.btProvSubCat))
                .setText(R.string.pulse_para_seleccionar);
        layout.findViewById(R.id.layDatosDireccion).setVisibility(View.GONE);
        layout.findViewById(R.id.btAceptar).setEnabled(false);
    }

    private Dialog getDialogo(){
        return dialogo;
    }
    /**
     * Receives the final picks; in category mode ciudad is null.
     */
    public interface OnCategoriasSelected{
        void categoriasSeleccionadas(Categoria categ, Categoria subcateg, Categoria ciudad, String direccion);
    }

    /**
     * The only public way to create the dialog; it is shown at once, and the returned instance can
     * be passed to setSeleccion.
     */
    public static DialogFormCategs openDialog(Activity ctx, int tipo, final OnCategoriasSelected listener){
        return new DialogFormCategs(ctx, listener, tipo);
    }
}
