/*
 * Holds one category. Only the id and the name can be read back; Ordinal and ParentID have setters
 * alone.
 */
package fensatec.android.objects;

/**
 * An article category of the explore screen.
 */
public class Category
{
	private int CategoryID;
	private String CategoryName;
	private int Ordinal;
	private int ParentID;
	
	public int getCategoryID()
	{
		return CategoryID;
	}
	public void setCategoryID(int CategoryID)
	{
		this.CategoryID = CategoryID;
	}
	public String getCategoryName()
	{
		return CategoryName;
	}
	public void setCategoryName(String CategoryName)
	{
		this.CategoryName = CategoryName;
	}
	public void setOrdinal(int Ordinal)
	{
		this.Ordinal = Ordinal;
	}
	public void setParentID(int ParentID)
	{
		this.ParentID = ParentID;
	}
}
