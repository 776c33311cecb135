/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry), written for this
 * project's calls. No ad is ever loaded or shown, so these callbacks are never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
