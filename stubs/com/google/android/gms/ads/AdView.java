/*
 * STAND-IN FOR THE GOOGLE MOBILE ADS SDK's AdView (not Google's code; the ad service is not available here).
 * A plain, empty View that can sit in a layout. loadAd() never loads an ad: it reports a failed load
 * (onAdFailedToLoad(ERROR_CODE_NO_FILL)) to the AdListener set at that moment, posted on the main thread as the
 * SDK does, so a listener set right after loadAd() still hears it. Anuncios then shows the app's own banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	/** The SDK's code for "no ad to show". */
	private static final int ERROR_CODE_NO_FILL = 3;

	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}
}
