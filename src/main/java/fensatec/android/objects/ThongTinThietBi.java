/*
 * Mutable holder of device details, each stored and returned unchanged by its accessors.
 */
package fensatec.android.objects;

/**
 * Device details sent to the server at login.
 */
public class ThongTinThietBi
{
	/**
	 * UserId stays 0 until setUserId is called.
	 */
	private int UserId;
	private String Model;
	private String Manufacture;
	private String FirmwareVersion;
	/**
	 * No method in this class assigns IpAdress, so getIpAdress returns null here.
	 */
	private String IpAdress;
	
	public int getUserId()
	{
		return UserId;
	}
	public void setUserId(int UserId)
	{
		this.UserId = UserId;
	}
	public String getModel()
	{
		return Model;
	}
	public void setModel(String Model)
	{
		this.Model = Model;
	}
	public String getManufacture()
	{
		return Manufacture;
	}
	public void setManufacture(String Manufacture)
	{
		this.Manufacture = Manufacture;
	}
	public String getFirmwareVersion()
	{
		return FirmwareVersion;
	}
	public void setFirmwareVersion(String FirmwareVersion)
	{
		this.FirmwareVersion = FirmwareVersion;
	}
	public String getIpAdress()
	{
		return IpAdress;
	}
}
