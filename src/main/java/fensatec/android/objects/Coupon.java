package fensatec.android.objects;

/**
 * A coupon as the server checks it: Status 1 valid, -1 expired, -2 not yet valid; IsPercent 1
 * when Discount is a percentage.
 */
public class Coupon
{
	private int Status;
	private int IsPercent;
	private int Discount;
	
	public int getStatus()
	{
		return Status;
	}
	public void setStatus(int Status)
	{
		this.Status = Status;
	}
	public int getIsPercent()
	{
		return IsPercent;
	}
	public void setIsPercent(int IsPercent)
	{
		this.IsPercent = IsPercent;
	}
	public int getDiscount()
	{
		return Discount;
	}
	public void setDiscount(int Discount)
	{
		this.Discount = Discount;
	}
}
