package com.welrorix.facturacion.servidor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads one file to carpetaDropbox + its name in the background, overwriting the file already
 * there. carpetaDropbox is relative to the app folder and ends in "/". The caller (DropboxSync)
 * removes the file from SubidasPendientes as soon as the task is started, so a failed upload is
 * only logged.
 */
public class DropboxUploadTask extends AsyncTask<Void, Void, Boolean> {

	private DbxClientV2 client;
	private File file;
	private String carpetaDropbox;

	/**
	 * ctx is not kept: the task needs nothing from it.
	 */
	public DropboxUploadTask(DbxClientV2 client, File file, Context ctx, String carpetaDropbox) {
		this.client = client;
		this.file = file;
		this.carpetaDropbox = carpetaDropbox;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		String pathDropbox = carpetaDropbox + file.getName();
		try {
			InputStream inputStream = new FileInputStream(file);
			try {
				client.files().uploadBuilder(pathDropbox)
						.withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(inputStream);
			} finally {
				inputStream.close();
			}
			return true;
		} catch (DbxException e) {
			Log.e("Upload Status", "Error " + pathDropbox, e);
		} catch (IOException e) {
			Log.e("Upload Status", "Error " + pathDropbox, e);
		}
		return false;
	}
}
