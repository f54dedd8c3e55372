package com.welrorix.facturacion.servidor;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

/**
 * Builds the Dropbox API v2 client for an access token.
 * When the system property "facturacion.dropbox" holds a base URL (for example
 * http://127.0.0.1:8089), every request goes to that server instead of Dropbox's hosts
 * (stubs/stubdropbox/DropboxStub.java). Unset, the client talks to Dropbox.
 */
public class DropboxClient {

	private final static String PROP_SERVIDOR = "facturacion.dropbox";

	private final static String CLIENT_ID = "facturacion";

	public static DbxClientV2 getClient(String accessToken) {
		DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(CLIENT_ID);
		String servidor = System.getProperty(PROP_SERVIDOR);
		if (servidor != null && !"".equals(servidor))
			config.withHttpRequestor(new RequestorServidor(servidor));
		return new DbxClientV2(config.build(), accessToken);
	}

	/**
	 * Replaces "https://host" at the start of each URL the SDK builds with the given base URL and
	 * hands the request to the SDK's own requestor.
	 */
	private static class RequestorServidor extends HttpRequestor {

		private final StandardHttpRequestor requestor = StandardHttpRequestor.INSTANCE;
		private final String base;

		RequestorServidor(String base) {
			if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
			this.base = base;
		}

		private String cambiarHost(String url) {
			int barra = url.indexOf('/', "https://".length());
			return base + (barra < 0 ? "" : url.substring(barra));
		}

		@Override
		public Response doGet(String url, Iterable<Header> headers) throws IOException {
			return requestor.doGet(cambiarHost(url), headers);
		}

		@Override
		public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPost(cambiarHost(url), headers);
		}

		@Override
		public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPostInStreamingMode(cambiarHost(url), headers);
		}

		@Override
		public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPut(cambiarHost(url), headers);
		}
	}
}
