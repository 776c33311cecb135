/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served by any registry), written for this
 * project's calls: the banner sizes the code names. The stand-in AdView ignores them.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
