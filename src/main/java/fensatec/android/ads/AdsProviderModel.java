/*
 * Serializable description of an ad provider, holding its id, its name, the ads it serves and its
 * AdMob ad units.
 */
package fensatec.android.ads;

import java.io.Serializable;
import java.util.ArrayList;

public class AdsProviderModel implements Serializable {

	/**
	 * Values meant for ProviderId; nothing here enforces them.
	 */
	public static final int PROVIDER_FENSATEC = 1;
	public static final int PROVIDER_ADMOD = 2;
	
	/**
	 * Both lists start empty, so a freshly built object returns empty lists rather than null until
	 * a setter replaces them.
	 */
	public AdsProviderModel() {
		Ads = new ArrayList<AdsModel>();
		AdmobAdUnits = new ArrayList<AdmobAdUnitModel>();
	}
	
	public int ProviderId;
	public String ProviderName;
	public ArrayList<AdsModel> Ads;	
	public ArrayList<AdmobAdUnitModel> AdmobAdUnits;
	public int getProviderId() {
		return ProviderId;
	}
	public void setProviderId(int providerId) {
		ProviderId = providerId;
	}
	public String getProviderName() {
		return ProviderName;
	}
	public void setProviderName(String providerName) {
		ProviderName = providerName;
	}
	public ArrayList<AdsModel> getAds() {
		return Ads;
	}
	public void setAds(ArrayList<AdsModel> ads) {
		Ads = ads;
	}
	public ArrayList<AdmobAdUnitModel> getAdmobAdUnits() {
		return AdmobAdUnits;
	}
	public void setAdmobAdUnits(ArrayList<AdmobAdUnitModel> admobAdUnits) {
		AdmobAdUnits = admobAdUnits;
	}	
}
