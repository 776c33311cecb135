/*
 * Holds one page of an issue with a getter and setter for each field. Cache keeps the open issue's
 * pages as an ordered list, and its links map keys tap areas by the 0-based page index.
 */
package fensatec.android.objects;

/**
 * One page of an issue: its image addresses, download flags and the related articles
 * (null when the page has none).
 */
public class Page
{
	private int MaTrang;
	private int SoThuTu;
	private String FullUrl;
	private String ThumbUrl;
	/**
	 * These download flags are stored as int, not boolean.
	 */
	private int FullDownloaded;
	private int ThumbDownloaded;
	private int MaAnPham;
	private String TenHinhFull;
	private String TenHinhThumb;
	private int UserID;
	/**
	 * The getter returns this array itself, not a copy, so changes a caller makes to its elements
	 * show up in the page.
	 */
	private Articles[] BaiVietLienQuan;
	
	public int getMaTrang()
	{
		return MaTrang;
	}
	public void setMaTrang(int MaTrang)
	{
		this.MaTrang = MaTrang;
	}
	public int getSoThuTu()
	{
		return SoThuTu;
	}
	public void setSoThuTu(int SoThuTu)
	{
		this.SoThuTu = SoThuTu;
	}
	public String getFullUrl()
	{
		return FullUrl;
	}
	public void setFullUrl(String FullUrl)
	{
		this.FullUrl = FullUrl;
	}
	public String getThumbUrl()
	{
		return ThumbUrl;
	}
	public void setThumbUrl(String ThumbUrl)
	{
		this.ThumbUrl = ThumbUrl;
	}
	public int getFullDownloaded()
	{
		return FullDownloaded;
	}
	public void setFullDownloaded(int FullDownloaded)
	{
		this.FullDownloaded = FullDownloaded;
	}
	public int getThumbDownloaded()
	{
		return ThumbDownloaded;
	}
	public void setThumbDownloaded(int ThumbDownloaded)
	{
		this.ThumbDownloaded = ThumbDownloaded;
	}
	public int getMaAnPham()
	{
		return MaAnPham;
	}
	public void setMaAnPham(int MaAnPham)
	{
		this.MaAnPham = MaAnPham;
	}
	public String getTenHinhFull()
	{
		return TenHinhFull;
	}
	public void setTenHinhFull(String TenHinhFull)
	{
		this.TenHinhFull = TenHinhFull;
	}
	public String getTenHinhThumb()
	{
		return TenHinhThumb;
	}
	public void setTenHinhThumb(String TenHinhThumb)
	{
		this.TenHinhThumb = TenHinhThumb;
	}
	public int getUserID()
	{
		return UserID;
	}
	public void setUserID(int UserID)
	{
		this.UserID = UserID;
	}
	public Articles[] getBaiVietLienQuan()
	{
		return BaiVietLienQuan;
	}
	/**
	 * The array is stored as given; passing null marks the page as having no related articles.
	 */
	public void setBaiVietLienQuan(Articles[] BaiVietLienQuan)
	{
		this.BaiVietLienQuan = BaiVietLienQuan;
	}
}
