// Stand-in for the ad service's banner view (the ad SDK is not served): it fetches no ad; a
// loaded request shows the plain word "Ad" in its place.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This stub ignores the request and needs no ad size or ad unit ID, unlike the Google Mobile
	 * Ads AdView, which throws IllegalStateException when those are unset.
	 */
	public void loadAd(AdRequest adRequest) {
		setText("Ad");
	}
}
