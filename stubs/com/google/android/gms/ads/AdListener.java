/*
 * STAND-IN FOR THE GOOGLE MOBILE ADS SDK's AdListener (not Google's code; the ad service is not available here).
 * An abstract class, as in the SDK, whose callbacks do nothing until overridden; AdView calls onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
