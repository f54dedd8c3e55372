/*
 * Keeps the Dropbox access token and the sync and Wi-Fi-only flags in the PrefDropBox shared
 * preferences, and uploads files from the app's external storage directory. Paths waiting for
 * upload are queued in the database through DbAdapter. queueFile, queueFiles and subirTodo add to
 * that queue. startSync and subirTodo then check connectivity, the Wi-Fi-only flag and, for
 * startSync, the token before calling subirArchivos. subirArchivos empties the queue on a
 * background thread, maps each local path to a Dropbox folder and passes the file to
 * DropboxUploadTask, while a single notification shows progress.
 */
package com.welrorix.facturacion.servidor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.welrorix.facturacion.R;
import com.welrorix.facturacion.db.DbAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DropboxSync {
    /**
     * Every notification uses this one id, so each enviarNotif call replaces the previous
     * notification and eliminarNotif removes it.
     */
    private final static int ID_NOTIF = 10;

    private final static String APP_KEY = "YOUR_APP_KEY";
    private final static String APP_SECRET = "YOUR_APP_SECRET";


    /**
     * Starts the OAuth2 flow and reads the token the SDK currently holds; the token is saved under
     * access-token only when it is non-null, and null is returned as is.
     */
    public static String guardarAccessToken(Activity ctx){
        Auth.startOAuth2Authentication(ctx, APP_KEY);
        String accessToken = Auth.getOAuth2Token();

        if (accessToken != null) {
            Log.w("accesstoken", "Token stored");
            SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
            prefs.edit().putString("access-token", accessToken).apply();
        }

        return accessToken;
    }

    /**
     * Returns true only for a stored non-empty token, because eliminarTokens clears the token by
     * writing an empty string rather than removing the key.
     */
    public static boolean tokenExists(Activity ctx){
        String access_token1 = "token1";
        Log.e(access_token1, access_token1);
        SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", "");

        String access_token2 = "token2";
        Log.e(access_token2, String.valueOf(!"".equals(accessToken)));

        if (accessToken == null || "".equals(accessToken)) return false;
        else return true;

    }


    public static void eliminarTokens(Activity ctx){
        // commit writes synchronously, so the cleared values are stored before the method returns.
        SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
        //eliminar key y secret viejos
        prefs.edit().putString("key", "").putString("secret", "").commit();
        //eliminar accessToken
        prefs.edit().putString("access-token", "").commit();
        //olvidar el último inicio de sesión, para que onResume no lo vuelva a guardar
        AuthActivity.result = null;
    }

    /**
     * Read by ConectionReceiver, queueFile and queueFiles before they do anything; it defaults to
     * false.
     */
    public static boolean isSyncActive(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
        return prefs.getBoolean("syncActive", false);
    }

    public static void setSync(Activity ctx, boolean active)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("syncActive", active).commit();
    }

    /**
     * When true, startSync and subirTodo upload only while Wi-Fi is connected; it defaults to
     * false.
     */
    public static boolean onlyWifi(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
        return prefs.getBoolean("onlyWifi", false);
    }

    public static void setOnlyWifi(Activity ctx, boolean only)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("onlyWifi", only).commit();
    }

    private static void enviarNotif(Context ctx, String text, String subtText, boolean ongoing)
    {
        NotificationManager notManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later build through Notification.Builder, with the title text also passed
        // as the channel id; earlier versions use the support NotificationCompat.Builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification.Builder notif = new Notification.Builder(ctx, text );
            notif.setContentTitle(text)
                    .setContentText(subtText)
                    .setSmallIcon(R.drawable.ic_sync);
            // An ongoing notification cannot be swiped away while the uploads run.
            if(ongoing) notif.setOngoing(true);

            notManager.notify(ID_NOTIF, notif.build());

        }
        else
        {
            NotificationCompat.Builder notif = new NotificationCompat.Builder(ctx);
            notif.setContentTitle(text)
                    .setContentText(subtText)
                    .setSmallIcon(R.drawable.ic_sync)
                    .setDefaults(Notification.FLAG_NO_CLEAR);
            if(ongoing){
                notif.setDefaults(Notification.FLAG_NO_CLEAR);
                notif.setOngoing(true);
            }
            notManager.notify(ID_NOTIF, notif.build());
        }
    }

    private static void eliminarNotif(Context ctx)
    {
        NotificationManager notManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notManager.cancel(ID_NOTIF);
    }

    /**
     * Queues every file under the app directory and uploads right away only with internet and, if
     * onlyWifi is set, Wi-Fi; otherwise the database is closed and the entries wait in the queue.
     */
    public static void subirTodo(Activity ctx) {
        File sd = Environment.getExternalStorageDirectory();
        File arch = new File(sd, ctx.getString(R.string.app_directoryname));
        // mkdirs ensures the directory exists before getLocalFilesPath lists it.
        arch.mkdirs();
        String path = arch.getPath();

        ArrayList<String> archs = getLocalFilesPath(path);
        // db stays open only when subirArchivos is called, because its worker thread keeps using
        // it.
        final DbAdapter db = new DbAdapter(ctx);
        db.open();
        db.addPendUploads(archs);
        if (GestorServidor.hayInternet(ctx)) {
            if (!onlyWifi(ctx) || GestorServidor.isWifiConnected(ctx))
                subirArchivos(db, ctx, true);
            else db.close();
        } else db.close();
    }

    /**
     * Reads the queue on the calling thread and processes it on a new thread; keepNotifAfterFinish
     * chooses between showing a finished notification and removing it.
     */
    public static void subirArchivos(final DbAdapter db, final Context ctx, final boolean keepNotifAfterFinish) {
        final String ACCESS_TOKEN = retrieveAccessToken(ctx);
        final ArrayList<String> archs = db.getPendUploads();
        // A null or empty queue does nothing: no notification is posted and no thread is started.
        if (archs != null && archs.size() > 0)  {
            enviarNotif(ctx,ctx.getString(R.string.subiendo_archs), "" , true);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    File sd = Environment.getExternalStorageDirectory();
                    File arch = new File(sd, ctx.getString(R.string.app_directoryname));
                    String pathAPP = arch.getPath();
                    String pathArch = "";
                    int UltimaBarra = 0;

                    for (int i = 0; i < archs.size(); i++) {
                        try {
                            pathArch = archs.get(i);
                            // Maps a local path to its Dropbox folder: with pathAPP P and file
                            // P/facturas/a.pdf this gives /facturas/a.pdf, the last slash is at
                            // index 9 and the folder becomes /facturas/; a file at the top level
                            // maps to /.
                            String pathDropbox = pathArch.replace(pathAPP + "/", "/");
                            Log.e("pathDropbox0", pathDropbox);
                            UltimaBarra = pathDropbox.lastIndexOf("/");
                            pathDropbox = pathDropbox.substring(0,UltimaBarra + 1);
                            Log.e("pathDropbox1", pathDropbox + UltimaBarra);
                            File file = new File(pathArch);
                            // lanza FileNotFoundException si el archivo ya no existe
                            FileInputStream inputStream = new FileInputStream(file);
                            // The stream is opened only to test that the file is there and is
                            // closed at once.
                            inputStream.close();
                            enviarNotif(ctx, ctx.getString(R.string.subiendo_archs), file.getName(), true);

                            Log.e("pathDropbox", pathDropbox);
                            new DropboxUploadTask(DropboxClient.getClient(ACCESS_TOKEN), file, ctx,pathDropbox).execute();
                            // The entry is removed from the queue as soon as execute returns.
                            db.deletePendUpload(pathArch);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // A file that no longer exists is dropped from the queue so it is not
                            // retried.
                            db.deletePendUpload(pathArch);
                        } catch (IOException e) {
                            // Any other I/O error leaves the entry queued for a later pass.
                            e.printStackTrace();
                        }
                    }

                    if (keepNotifAfterFinish) enviarNotif(ctx, ctx.getString(R.string.sinc_finalizada), null, false);
                    else eliminarNotif(ctx);
                }
            }); t.start();
        }
    }


    /**
     * Walks the tree breadth first by appending each directory's children to the list being
     * iterated; size() is read again on every pass, so the new entries are visited, and only file
     * paths are returned.
     */
    public static ArrayList<String> getLocalFilesPath(String path){
            ArrayList<String> archs = new ArrayList<String>();
        File f = new File(path);
        if(f != null){
            ArrayList<File> files = new ArrayList<File>(Arrays.asList(f.listFiles()));
            for(int i = 0; i < files.size(); i++){
                File inFile = files.get(i);
                if (inFile.isFile()) archs.add(inFile.getPath());
                else if (inFile.isDirectory()) files.addAll(Arrays.asList(inFile.listFiles()));
            }
        }
        return archs;
    }

    public static void queueFile(Context ctx, String path, DbAdapter db) {
        if(isSyncActive(ctx))
        {
            // Sync starts only when addPendUpload returns true.
            if(db.addPendUpload(path)) startSync(ctx, db);
        }
    }

    public static void queueFiles(Context ctx, ArrayList<String> paths, DbAdapter db) {
        if(isSyncActive(ctx))
        {
            // An empty list neither queues anything nor starts a sync.
            if(paths.size() > 0)
            {
                db.addPendUploads(paths);
                startSync(ctx, db);
            }

        }
    }

    /**
     * Uploads only with internet, Wi-Fi when onlyWifi is set, and a non-empty token. Otherwise the
     * queue stays for a later call.
     */
    public static void startSync(Context ctx, DbAdapter db){
        if(GestorServidor.hayInternet(ctx))
        {
            // Both branches repeat the same token check; the Wi-Fi branch also requires
            // isWifiConnected first.
            if(onlyWifi(ctx))
            {
                if(GestorServidor.isWifiConnected(ctx))
                {
                    SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
                    String ACCESS_TOKEN = prefs.getString("access-token", null);
                    if (ACCESS_TOKEN != null && !"".equals(ACCESS_TOKEN)) {
                        Log.d("AccessToken Status", "Token exists");
                        // Passing false removes the notification when the pass ends, whereas
                        // subirTodo leaves a finished notification.
                        subirArchivos(db, ctx, false);
                    }
                }
            }
            else
            {
                SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
                String ACCESS_TOKEN = prefs.getString("access-token", null);
                if (ACCESS_TOKEN != null && !"".equals(ACCESS_TOKEN)) {
                    Log.d("AccessToken Status", "Token exists");
                    subirArchivos(db, ctx, false);
                }
            }
        }
    }

    /**
     * Here only null counts as absent; an empty stored string is returned unchanged.
     */
    private static String retrieveAccessToken(Context ctx) {
        // check if ACCESS_TOKEN is stored on previous app launches
        SharedPreferences prefs = ctx.getSharedPreferences("PrefDropBox", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null) {
            Log.d("AccessToken Status", "No token found");
            return null;
        } else {
            Log.d("AccessToken Status", "Token exists");
            return accessToken;
        }
    }

}
