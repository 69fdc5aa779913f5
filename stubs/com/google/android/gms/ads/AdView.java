// Stand-in for the ad service's banner: a plain view whose ad loads at once, with nothing fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		// Runs inside loadAd; the real banner calls back later, asynchronously.
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}
}
