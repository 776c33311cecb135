/*
 * Mutable record whose getters and setters store and return each value unchanged, with no
 * validation, so every field reads back exactly as it was last set.
 */
package fensatec.android.objects;

/**
 * One entry of an issue's table of contents, grouped by section.
 */
public class TOC
{
	/**
	 * The int fields default to 0, and Title and SectionName to null, until their setters run.
	 */
	private int TocID;
	private int MaAnPham;
	/**
	 * IsArticle is an int rather than a boolean, and any value passed to its setter is kept.
	 */
	private int IsArticle;
	private int ItemID;
	private String Title;
	private int PageNumber;
	private int SortNum;
	/**
	 * SectionID and SectionName are separate fields; setting one does not update the other, so
	 * callers set both to keep them matching.
	 */
	private int SectionID;
	private String SectionName;
	private int Ordinal;
	/**
	 * UserID is stored as given; nothing in this class checks it against a User record.
	 */
	private int UserID;
	
	public int getTocID()
	{
		return TocID;
	}
	public void setTocID(int TocID)
	{
		this.TocID = TocID;
	}
	public int getMaAnPham()
	{
		return MaAnPham;
	}
	public void setMaAnPham(int MaAnPham)
	{
		this.MaAnPham = MaAnPham;
	}
	public int getIsArticle()
	{
		return IsArticle;
	}
	public void setIsArticle(int IsArticle)
	{
		this.IsArticle = IsArticle;
	}
	public int getItemID()
	{
		return ItemID;
	}
	public void setItemID(int ItemID)
	{
		this.ItemID = ItemID;
	}
	public String getTitle()
	{
		return Title;
	}
	public void setTitle(String Title)
	{
		this.Title = Title;
	}
	public int getPageNumber()
	{
		return PageNumber;
	}
	public void setPageNumber(int PageNumber)
	{
		this.PageNumber = PageNumber;
	}
	public int getSortNum()
	{
		return SortNum;
	}
	public void setSortNum(int SortNum)
	{
		this.SortNum = SortNum;
	}
	public int getSectionID()
	{
		return SectionID;
	}
	public void setSectionID(int SectionID)
	{
		this.SectionID = SectionID;
	}
	public String getSectionName()
	{
		return SectionName;
	}
	public void setSectionName(String SectionName)
	{
		this.SectionName = SectionName;
	}
	public int getOrdinal()
	{
		return Ordinal;
	}
	public void setOrdinal(int Ordinal)
	{
		this.Ordinal = Ordinal;
	}
	public int getUserID()
	{
		return UserID;
	}
	public void setUserID(int UserID)
	{
		this.UserID = UserID;
	}
}
