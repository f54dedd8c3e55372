/*
 * On every broadcast it receives, starts a Dropbox upload pass if sync is enabled, opening a fresh
 * DbAdapter that it hands to DropboxSync.startSync and does not close.
 */
package com.welrorix.facturacion.servidor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrorix.facturacion.db.DbAdapter;

public class ConectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {

        if(DropboxSync.isSyncActive(ctx))
        {
            DbAdapter db = new DbAdapter(ctx);
            db.open();
            DropboxSync.startSync(ctx, db);
        }

    }
}
