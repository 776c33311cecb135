/*
 * Serializable record of one ad: its id, name, type as both a numeric id and a text label,
 * content, link URL, size and placement, each in a public field with a getter and setter.
 */
package fensatec.android.ads;

import java.io.Serializable;

public class AdsModel implements Serializable {

	/**
	 * Values meant for AdTypeId; nothing here checks that AdTypeId holds one of them.
	 */
	public static final int AD_TYPE_IMAGE = 1;
	public static final int AD_TYPE_VIDEO = 2;
	public static final int AD_TYPE_TEXT = 3;
	
	public long AdId;
	public String AdName;
	/**
	 * AdTypeId and AdType are set separately, so they match only if callers keep them in step.
	 */
	public int AdTypeId;
	public String AdType;
	public String Content;
	public String LinkUrl;
	public SizeModel Size;
	/**
	 * PlacementId and Placement are independent; setting one does not update the other.
	 */
	public int PlacementId;
	public PlacementModel Placement;
	public long getAdId() {
		return AdId;
	}
	public void setAdId(long adId) {
		AdId = adId;
	}
	public String getAdName() {
		return AdName;
	}
	public void setAdName(String adName) {
		AdName = adName;
	}
	public int getAdTypeId() {
		return AdTypeId;
	}
	public void setAdTypeId(int adTypeId) {
		AdTypeId = adTypeId;
	}
	public String getAdType() {
		return AdType;
	}
	public void setAdType(String adType) {
		AdType = adType;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public String getLinkUrl() {
		return LinkUrl;
	}
	public void setLinkUrl(String linkUrl) {
		LinkUrl = linkUrl;
	}
	public SizeModel getSize() {
		return Size;
	}
	public void setSize(SizeModel size) {
		Size = size;
	}
	public int getPlacementId() {
		return PlacementId;
	}
	public void setPlacementId(int placementId) {
		PlacementId = placementId;
	}
	public PlacementModel getPlacement() {
		return Placement;
	}
	public void setPlacement(PlacementModel placement) {
		Placement = placement;
	}	
	
}
