/*
 * Holds one article with a getter and setter for each of its seven fields. Page carries these as
 * an array of related articles, and Cache keeps a list of them for the open issue.
 */
package fensatec.android.objects;

/**
 * One article printed on a page of an issue.
 */
public class Articles
{
	private int MaBaiViet;
	/**
	 * MaTrang and MaAnPham have the same names as fields of Page, so an article can be matched to
	 * a page and an issue by equal values.
	 */
	private int MaTrang;
	private String TieuDe;
	private String NoiDung;
	private int SoThuTu;
	private int UserID;
	private int MaAnPham;
	
	public int getMaBaiViet()
	{
		return MaBaiViet;
	}
	public void setMaBaiViet(int MaBaiViet)
	{
		this.MaBaiViet = MaBaiViet;
	}
	public int getMaTrang()
	{
		return MaTrang;
	}
	public void setMaTrang(int MaTrang)
	{
		this.MaTrang = MaTrang;
	}
	public String getTieuDe()
	{
		return TieuDe;
	}
	public void setTieuDe(String TieuDe)
	{
		this.TieuDe = TieuDe;
	}
	public String getNoiDung()
	{
		return NoiDung;
	}
	public void setNoiDung(String NoiDung)
	{
		this.NoiDung = NoiDung;
	}
	public int getSoThuTu()
	{
		return SoThuTu;
	}
	public void setSoThuTu(int SoThuTu)
	{
		this.SoThuTu = SoThuTu;
	}
	public int getUserID()
	{
		return UserID;
	}
	public void setUserID(int UserID)
	{
		this.UserID = UserID;
	}
	public int getMaAnPham()
	{
		return MaAnPham;
	}
	public void setMaAnPham(int MaAnPham)
	{
		this.MaAnPham = MaAnPham;
	}
}
