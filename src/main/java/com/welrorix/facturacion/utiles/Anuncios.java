/*
 * Decides whether an Activity shows advertising, and runs the purchase that turns it off. The paid
 * state is a hash of the device's ANDROID_ID plus a fixed suffix, kept under "Key" in the "Pref"
 * preferences. Activating writes that hash, deactivating overwrites it, and the check recomputes
 * and compares it. cargarAnuncios runs that check first, then requests a Mobile Ads banner. When
 * the banner fails or the Ads classes are absent, it shows a randomly chosen in-house promotion
 * instead. comprarVersionPlus runs billing setup and purchase asynchronously and reports success
 * through a Runnable.
 */
package com.welrorix.facturacion.utiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.pagos.IabHelper;
import com.welrorix.facturacion.pagos.IabResult;
import com.welrorix.facturacion.pagos.Purchase;

import java.util.Random;

public class Anuncios {


    /**
     * Name of the private preferences file shared by the three paid-state methods below; each
     * reads or writes its single "Key" entry.
     */
    private static final String NOMBRE_ARCH_PREF = "Pref";

    public static String getPublicKey() {
        return "YOUR_PLAY_BILLING_PUBLIC_KEY";
    }

    /**
     * Product identifier a caller can pass as SKU_ITEM to comprarVersionPlus.
     */
    public static final String SKU_VERSION_PAGO = "quitarpublicidad_1";

    /**
     * Writes the value isVersionPagoActivada expects for this device; commit() writes
     * synchronously, so the file is updated before the method returns.
     */
    public static void activarVersionDePago(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF, 0); //0 => MODE_PRIVATE
        pref.edit().putString("Key", Md5Encrip.encriptaEnMD5(getDeviceId(ctx) + "YOUR_SECRET_SALT")).commit();
    }

    /**
     * Overwrites "Key" with the hash of a fixed text that contains no device ID, so the comparison
     * in isVersionPagoActivada stops matching.
     */
    public static void desactivarVersionPago(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF, 0); //0 => MODE_PRIVATE
        pref.edit().putString("Key", Md5Encrip.encriptaEnMD5("notpurchased")).commit();
    }

    public static boolean isVersionPagoActivada(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(NOMBRE_ARCH_PREF, 0); //0 => MODE_PRIVATE
        // A missing entry falls back to the empty default. The paid state holds only when the
        // stored text equals the hash recomputed from this device's ID, so a value written under
        // another ID does not match.
        String key = pref.getString("Key", "");
        if (key.equals(Md5Encrip.encriptaEnMD5(getDeviceId(ctx) + "YOUR_SECRET_SALT"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, the input that ties the stored hash to this device.
     */
    public static String getDeviceId(Context ctx) {
        String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Returns false after hiding every ad view when the paid version is active. Otherwise returns
     * true once a banner request has started or the in-house fallback is shown.
     */
    public static boolean cargarAnuncios(final Activity ctx) {
        if (isVersionPagoActivada(ctx)) {
            ocultarAnuncios(ctx);
            return false;
        }
        // Resets the ad area before the request, so only textadsgen is visible while the banner
        // loads.
        ctx.findViewById(R.id.layouttextads).setVisibility(View.GONE);
        ctx.findViewById(R.id.layPublicidadPropia).setVisibility(View.GONE);
        ctx.findViewById(R.id.textadsgen).setVisibility(View.VISIBLE);
        ctx.findViewById(R.id.adView).setVisibility(View.GONE);
        final AdView adView = (AdView) ctx.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // If the Ads classes cannot be resolved inside this block, the NoClassDefFoundError is
        // caught and the in-house promotion is shown instead.
        try {
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed banner hides itself and textadsgen, then falls back to the in-house
                    // promotion.
                    adView.setVisibility(View.GONE);
                    ctx.findViewById(R.id.textadsgen).setVisibility(View.GONE);
                    cargarPublicidadPropia(ctx);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A loaded banner replaces both the in-house text area and textadsgen.
                    ctx.findViewById(R.id.layouttextads).setVisibility(View.GONE);
                    ctx.findViewById(R.id.textadsgen).setVisibility(View.GONE);
                    adView.setVisibility(View.VISIBLE);
                }
            });
        } catch (NoClassDefFoundError  e) {
            //Si falta el SDK de Play Services se muestra la publicidad propia
            cargarPublicidadPropia(ctx);
        }
        return true;
    }

    private static void cargarPublicidadPropia(final Activity ctx) {
        Random rand=new Random();
        // nextInt(3) yields 0, 1 or 2. Value 0 has no case in the switch, so the defaults assigned
        // below stay; 1 and 2 overwrite the icon, name, description and package.
        int app=rand.nextInt(3);
        int icon=R.drawable.ic_controlgastossincro;
        String nombre=ctx.getString(R.string.rad_control_gastos_sincro);
        String descrip=ctx.getString(R.string.desc_control_gastos);
        String paquete;
        paquete=ctx.getString(R.string.controlgastossincropackage);
        switch (app) {
            case 1:
                icon=R.drawable.tablon;
                nombre=ctx.getString(R.string.tablondeanuncios);
                descrip=ctx.getString(R.string.desc_tablondeanuncios);
                paquete=ctx.getString(R.string.tablonpackage);
                break;
            case 2:
                icon=R.drawable.ic_meetandgo;
                nombre=ctx.getString(R.string.meetandgo);
                descrip=ctx.getString(R.string.desc_meetandgo);
                paquete=ctx.getString(R.string.meetandgoPackage);
                break;
        }
        ((ImageView)ctx.findViewById(R.id.icAppPub)).setImageResource(icon);
        ((TextView)ctx.findViewById(R.id.txNombrePub)).setText(nombre);
        ((TextView)ctx.findViewById(R.id.txDescPub)).setText(descrip);
        ctx.findViewById(R.id.layouttextads).setVisibility(View.VISIBLE);
        ctx.findViewById(R.id.layPublicidadPropia).setVisibility(View.VISIBLE);

        // The click listener needs an effectively final variable, and paquete is reassigned in the
        // switch, so its final value is copied here.
        final String paqueteFinal = paquete;
        ctx.findViewById(R.id.layPublicidadPropia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utiles.abrirGooglePlay(paqueteFinal, ctx);
            }
        });
    }

    /**
     * Returns the helper at once; setup and purchase finish later on their listeners. The Runnable
     * runs only when the purchase does not fail and its SKU equals SKU_ITEM.
     */
    public static com.welrorix.facturacion.pagos.IabHelper comprarVersionPlus(final Activity ctx, final Runnable onPurchaseCompletedListener, String SKU_ITEM) {
        // The wait dialog covers only the setup phase and is dismissed as soon as setup reports,
        // whether it succeeded or not.
        final ProgressDialog pDialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.espere));
        final com.welrorix.facturacion.pagos.IabHelper pagosHelper = new com.welrorix.facturacion.pagos.IabHelper(ctx, getPublicKey());
        pagosHelper.startSetup(new com.welrorix.facturacion.pagos.IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(com.welrorix.facturacion.pagos.IabResult result) {
                pDialog.dismiss();
                // A failed setup shows the Play Store connection error and disposes the helper
                // without starting a purchase.
                if (!result.isSuccess()) {
                    DialogoResultado dial = new DialogoResultado(ctx);
                    dial.mostrarResultado(ctx.getString(R.string.error_conexion_play_store));
                    dial.show();
                    pagosHelper.dispose();
                } else {
                    pagosHelper.launchPurchaseFlow(ctx, SKU_ITEM, 1050, new com.welrorix.facturacion.pagos.IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            // The helper is disposed after any result that is not a failure, even
                            // when the SKU differs and the Runnable is skipped.
                            if (!result.isFailure()) {
                                if (purchase.getSku().equals(SKU_ITEM)) {
                                    onPurchaseCompletedListener.run();
                                }
                                pagosHelper.dispose();
                            }
                        }
                    }, "");

                }
            }
        });
        return pagosHelper;
    }

    /**
     * Hides all four ad views: the text-ad layout, the in-house promotion, textadsgen and the
     * banner.
     */
    public static void ocultarAnuncios(Activity ctx) {
        ctx.findViewById(R.id.layouttextads).setVisibility(View.GONE);
        ctx.findViewById(R.id.layPublicidadPropia).setVisibility(View.GONE);
        ctx.findViewById(R.id.textadsgen).setVisibility(View.GONE);
        ctx.findViewById(R.id.adView).setVisibility(View.GONE);
    }

}
