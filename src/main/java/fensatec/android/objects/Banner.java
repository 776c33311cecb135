/*
 * Holds one shop banner. Each of its seven fields has a setter but no getter, so this class gives
 * no way to read a banner back once it is filled.
 */
package fensatec.android.objects;

/**
 * A banner of the shop.
 */
public class Banner
{
	private int BannerID;
	private String Title;
	private String ImageUrl;
	private String NavigateUrl;
	private int Ordinal;
	private int CategoryID;
	/**
	 * Sits beside CategoryID, as the pair of fields does in Category.
	 */
	private String CategoryName;
	
	public void setBannerID(int BannerID)
	{
		this.BannerID = BannerID;
	}
	public void setTitle(String Title)
	{
		this.Title = Title;
	}
	public void setImageUrl(String ImageUrl)
	{
		this.ImageUrl = ImageUrl;
	}
	public void setNavigateUrl(String NavigateUrl)
	{
		this.NavigateUrl = NavigateUrl;
	}
	public void setOrdinal(int Ordinal)
	{
		this.Ordinal = Ordinal;
	}
	public void setCategoryID(int CategoryID)
	{
		this.CategoryID = CategoryID;
	}
	public void setCategoryName(String CategoryName)
	{
		this.CategoryName = CategoryName;
	}
}
