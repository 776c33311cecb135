/*
 * Holds one tap area: a target Href, and a position and size in the original page's pixels.
 * Cache.tyle divides these values to map them onto the shown bitmap. ViTri, Thumb and AutoPlay can
 * only be set, because they have no getters here.
 */
package fensatec.android.objects;

/**
 * A tap area on a page, read from the links XML. Type 0 is a link, 1 a video, 2 an audio.
 */
public class Link
{
	private int ViTri;
	private String Href;
	private int External;
	/**
	 * With tyle 2, an X of 400 on the original page lands at 200 on the shown bitmap.
	 */
	private int X;
	private int Y;
	private int Width;
	private int Height;
	/**
	 * Any other Type value falls outside the three kinds listed for this class.
	 */
	private int Type;
	private String Thumb;
	private boolean AutoPlay;
	
	public void setViTri(int ViTri)
	{
		this.ViTri = ViTri;
	}
	public String getHref()
	{
		return Href;
	}
	public void setHref(String Href)
	{
		this.Href = Href;
	}
	public int getExternal()
	{
		return External;
	}
	public void setExternal(int External)
	{
		this.External = External;
	}
	public int getX()
	{
		return X;
	}
	public void setX(int X)
	{
		this.X = X;
	}
	public int getY()
	{
		return Y;
	}
	public void setY(int Y)
	{
		this.Y = Y;
	}
	public int getWidth()
	{
		return Width;
	}
	public void setWidth(int Width)
	{
		this.Width = Width;
	}
	public int getHeight()
	{
		return Height;
	}
	public void setHeight(int Height)
	{
		this.Height = Height;
	}
	public int getType()
	{
		return Type;
	}
	public void setType(int Type)
	{
		this.Type = Type;
	}
	public void setThumb(String Thumb)
	{
		this.Thumb = Thumb;
	}
	public void setAutoPlay(boolean AutoPlay)
	{
		this.AutoPlay = AutoPlay;
	}
}
