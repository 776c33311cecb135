/*
 * Serializable data holder for one AnPhamSapBao record, with 31 private fields of int, String,
 * double and boolean type. Each field is reached only through its own getter and setter. None of
 * these methods validates, converts or touches another field, so the object carries values between
 * callers without enforcing any rule among them. Being Serializable, a whole instance can be
 * written out and read back as one object.
 */
package fensatec.android.objects;

import java.io.Serializable;

public class AnPhamSapBao implements Serializable
{
	/**
	 * Key strings whose values equal their own names. Nothing in this class reads them, so how
	 * they are used is up to callers.
	 */
	public static final String MAANPHAM = "MAANPHAM";
	public static final String ANPHAM = "ANPHAM";
	private int MaAnPham;
	private String TenAnPham;
	/**
	 * NgayPhatHanh, NgayMua and NgayDoc are kept as strings and never parsed here, so they hold
	 * whatever format the caller stored.
	 */
	private String NgayPhatHanh;
	private int SoTrang;
	private int MaLoaiAnPham;
	private String tenLoaiAnPham;
	private String HinhDaiDien;
	/**
	 * The int flags and prices from here down to InLibrary have no range check. Any value a setter
	 * receives is stored and returned unchanged.
	 */
	private int AllowFull;
	private int NeedLogin;
	private int AllowPreview;
	private int PreviewPageCount;
	private int SaleOnline;
	private int PriceOnline;
	private int SalePrint;
	private int PricePrint;
	private int SaleSMS;
	private int PriceSMS;
	private int InLibrary;
	private String TenHinh;
	private int isDownloaded;
	private int UserID;
	private String NgayMua;
	private String NgayDoc;
	private int unRead;
	private int IsRemove;
	/**
	 * soKy and giamGia start at 0, and usd and usdNhieuKy at 0.0, so a value that was never set
	 * reads as zero.
	 */
	private int soKy=0;
	private int giamGia=0;
	private String HinhBiaSizeLon;
	private double usd=0.0;
	private double usdNhieuKy=0.0;
	/**
	 * Selection state kept beside the record data; no other field depends on it.
	 */
	private boolean isCheckBox=false;
	
	/**
	 * Bean-style naming: the getter reuses the field name isCheckBox, while the setter drops the
	 * is prefix.
	 */
	public boolean isCheckBox()
	{
		return isCheckBox;
	}
	public void setCheckBox(boolean isCheckBox)
	{
		this.isCheckBox = isCheckBox;
	}
	public double getUsd()
	{
		return usd;
	}
	public void setUsd(double usd)
	{
		this.usd = usd;
	}
	public double getUsdNhieuKy()
	{
		return usdNhieuKy;
	}
	public void setUsdNhieuKy(double usdNhieuKy)
	{
		this.usdNhieuKy = usdNhieuKy;
	}
	public int getIsRemove()
	{
		return IsRemove;
	}
	public void setIsRemove(int isRemove)
	{
		IsRemove = isRemove;
	}
	public int getUnRead()
	{
		return unRead;
	}
	public void setUnRead(int unRead)
	{
		this.unRead = unRead;
	}
	public int getMaAnPham()
	{
		return MaAnPham;
	}
	public void setMaAnPham(int maAnPham)
	{
		MaAnPham = maAnPham;
	}
	public String getTenAnPham()
	{
		return TenAnPham;
	}
	public void setTenAnPham(String tenAnPham)
	{
		TenAnPham = tenAnPham;
	}
	public String getNgayPhatHanh()
	{
		return NgayPhatHanh;
	}
	public void setNgayPhatHanh(String ngayPhatHanh)
	{
		NgayPhatHanh = ngayPhatHanh;
	}
	public int getSoTrang()
	{
		return SoTrang;
	}
	public void setSoTrang(int soTrang)
	{
		SoTrang = soTrang;
	}
	public int getMaLoaiAnPham()
	{
		return MaLoaiAnPham;
	}
	public void setMaLoaiAnPham(int maLoaiAnPham)
	{
		MaLoaiAnPham = maLoaiAnPham;
	}
	public String getTenLoaiAnPham()
	{
		return tenLoaiAnPham;
	}
	/**
	 * The parameter is named loaiAnPham but is stored in tenLoaiAnPham; no other field changes.
	 */
	public void setTenLoaiAnPham(String loaiAnPham)
	{
		tenLoaiAnPham = loaiAnPham;
	}
	public String getHinhDaiDien()
	{
		return HinhDaiDien;
	}
	public void setHinhDaiDien(String hinhDaiDien)
	{
		HinhDaiDien = hinhDaiDien;
	}
	public int getAllowFull()
	{
		return AllowFull;
	}
	public void setAllowFull(int allowFull)
	{
		AllowFull = allowFull;
	}
	public int getNeedLogin()
	{
		return NeedLogin;
	}
	public void setNeedLogin(int needLogin)
	{
		NeedLogin = needLogin;
	}
	public int getAllowPreview()
	{
		return AllowPreview;
	}
	public void setAllowPreview(int allowPreview)
	{
		AllowPreview = allowPreview;
	}
	public int getPreviewPageCount()
	{
		return PreviewPageCount;
	}
	public void setPreviewPageCount(int previewPageCount)
	{
		PreviewPageCount = previewPageCount;
	}
	public int getSaleOnline()
	{
		return SaleOnline;
	}
	public void setSaleOnline(int saleOnline)
	{
		SaleOnline = saleOnline;
	}
	public int getPriceOnline()
	{
		return PriceOnline;
	}
	public void setPriceOnline(int priceOnline)
	{
		PriceOnline = priceOnline;
	}
	public int getSalePrint()
	{
		return SalePrint;
	}
	public void setSalePrint(int salePrint)
	{
		SalePrint = salePrint;
	}
	public int getPricePrint()
	{
		return PricePrint;
	}
	public void setPricePrint(int pricePrint)
	{
		PricePrint = pricePrint;
	}
	public int getSaleSMS()
	{
		return SaleSMS;
	}
	public void setSaleSMS(int saleSMS)
	{
		SaleSMS = saleSMS;
	}
	public int getPriceSMS()
	{
		return PriceSMS;
	}
	public void setPriceSMS(int priceSMS)
	{
		PriceSMS = priceSMS;
	}
	public int getInLibrary()
	{
		return InLibrary;
	}
	public void setInLibrary(int inLibrary)
	{
		InLibrary = inLibrary;
	}
	public String getTenHinh()
	{
		return TenHinh;
	}
	public void setTenHinh(String tenHinh)
	{
		TenHinh = tenHinh;
	}
	public int getIsDownloaded()
	{
		return isDownloaded;
	}
	public void setIsDownloaded(int isDownloaded)
	{
		this.isDownloaded = isDownloaded;
	}
	public int getUserID()
	{
		return UserID;
	}
	public void setUserID(int userID)
	{
		UserID = userID;
	}
	public String getNgayMua()
	{
		return NgayMua;
	}
	public void setNgayMua(String ngayMua)
	{
		NgayMua = ngayMua;
	}
	public String getNgayDoc()
	{
		return NgayDoc;
	}
	public void setNgayDoc(String ngayDoc)
	{
		NgayDoc = ngayDoc;
	}
	public int getSoKy()
	{
		return soKy;
	}
	public void setSoKy(int soKy)
	{
		this.soKy = soKy;
	}
	public int getGiamGia()
	{
		return giamGia;
	}
	public void setGiamGia(int giamGia)
	{
		this.giamGia = giamGia;
	}
	public String getHinhBiaSizeLon()
	{
		return HinhBiaSizeLon;
	}
	public void setHinhBiaSizeLon(String hinhBiaSizeLon)
	{
		HinhBiaSizeLon = hinhBiaSizeLon;
	}
		
}
