/*
 * Serializable holder for one AdMob ad unit, storing its unit id and whether it is a banner in
 * public fields with matching accessors.
 */
package fensatec.android.ads;

import java.io.Serializable;

public class AdmobAdUnitModel implements Serializable {

	public String AdUnitId;
	public boolean IsBannerAd;	
	
	public AdmobAdUnitModel() {
		
	}
	
	public String getAdUnitId() {
		return AdUnitId;
	}
	public void setAdUnitId(String adUnitId) {
		AdUnitId = adUnitId;
	}
	public boolean isIsBannerAd() {
		return IsBannerAd;
	}
	public void setIsBannerAd(boolean isBannerAd) {
		IsBannerAd = isBannerAd;
	}	
		
	
}
