/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry), written for this
 * project's calls: a request that the stand-in AdView and InterstitialAd never send.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
