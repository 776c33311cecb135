/*
 * Mutable data holder whose setters store each value and whose getters return it unchanged, with
 * no checks or conversion, so what a caller sets is exactly what it later reads.
 */
package fensatec.android.objects;

/**
 * A featured article as the explore screens list it.
 */
public class SB_ArticleINFO
{
	/**
	 * The int ids default to 0 until their setters run, so 0 also stands for an id that was never
	 * set.
	 */
	private int ArticleID;
	private int PageID;
	private int PageNumber;
	private int NewsID;
	private int EditionID;
	/**
	 * The String fields start as null, so callers that read them must allow for null until the
	 * matching setter is called.
	 */
	private String ArticleTitle;
	private String ImageUrl;
	private String ThumbUrl;
	private String Contents;
	private String PublishNumber;
	private String EditionName;
	private String CategoryName;
	/**
	 * DoublePage and the two page URLs are stored independently; setting one neither clears nor
	 * checks the others, so a caller keeps them consistent itself.
	 */
	private boolean DoublePage;
	private String PageUrl1;
	private String PageUrl2;
	
	/**
	 * Like the other id setters, setArticleID keeps any int it is given, including 0 or negative
	 * values.
	 */
	public void setArticleID(int ArticleID)
	{
		this.ArticleID = ArticleID;
	}
	public void setPageID(int PageID)
	{
		this.PageID = PageID;
	}
	public void setPageNumber(int PageNumber)
	{
		this.PageNumber = PageNumber;
	}
	public int getNewsID()
	{
		return NewsID;
	}
	public void setNewsID(int NewsID)
	{
		this.NewsID = NewsID;
	}
	public int getEditionID()
	{
		return EditionID;
	}
	public void setEditionID(int EditionID)
	{
		this.EditionID = EditionID;
	}
	public String getArticleTitle()
	{
		return ArticleTitle;
	}
	public void setArticleTitle(String ArticleTitle)
	{
		this.ArticleTitle = ArticleTitle;
	}
	public void setImageUrl(String ImageUrl)
	{
		this.ImageUrl = ImageUrl;
	}
	public void setThumbUrl(String ThumbUrl)
	{
		this.ThumbUrl = ThumbUrl;
	}
	public void setContents(String Contents)
	{
		this.Contents = Contents;
	}
	public String getPublishNumber()
	{
		return PublishNumber;
	}
	public void setPublishNumber(String PublishNumber)
	{
		this.PublishNumber = PublishNumber;
	}
	public String getEditionName()
	{
		return EditionName;
	}
	public void setEditionName(String EditionName)
	{
		this.EditionName = EditionName;
	}
	public void setCategoryName(String CategoryName)
	{
		this.CategoryName = CategoryName;
	}
	public boolean getDoublePage()
	{
		return DoublePage;
	}
	public void setDoublePage(boolean DoublePage)
	{
		this.DoublePage = DoublePage;
	}
	public String getPageUrl1()
	{
		return PageUrl1;
	}
	public void setPageUrl1(String PageUrl1)
	{
		this.PageUrl1 = PageUrl1;
	}
	public String getPageUrl2()
	{
		return PageUrl2;
	}
	public void setPageUrl2(String PageUrl2)
	{
		this.PageUrl2 = PageUrl2;
	}
}
