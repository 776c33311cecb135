/*
 * Mutable holder of a section's id and name; the id stays 0 and the name null until they are set.
 */
package fensatec.android.objects;

/**
 * A section of the table of contents.
 */
public class Section
{
	private int SectionId;
	private String SectionName;
	
	public int getSectionId()
	{
		return SectionId;
	}
	public void setSectionId(int SectionId)
	{
		this.SectionId = SectionId;
	}
	public String getSectionName()
	{
		return SectionName;
	}
	public void setSectionName(String SectionName)
	{
		this.SectionName = SectionName;
	}
}
