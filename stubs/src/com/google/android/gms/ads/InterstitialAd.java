/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry), written for this
 * project's calls: a full-screen ad that never loads, so isLoaded() is false and the callers go on
 * without it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}

	public void setAdListener(AdListener listener) {
	}
}
