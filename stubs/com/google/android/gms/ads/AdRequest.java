/*
 * STAND-IN FOR THE GOOGLE MOBILE ADS SDK's AdRequest (not Google's code; the ad service is not available here).
 * An empty request, made with new AdRequest.Builder().build(); AdView.loadAd() ignores it.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
