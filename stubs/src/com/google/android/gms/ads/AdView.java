/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry), written for this
 * project's calls: an empty view of zero size. It requests and shows no ad, so loadAd does nothing
 * and the listener is never called (the code shows the ad container only on onAdLoaded).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
