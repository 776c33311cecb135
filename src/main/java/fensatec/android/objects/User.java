/*
 * Mutable account record; every getter and setter stores or returns its value unchanged, with no
 * check of the email format.
 */
package fensatec.android.objects;

/**
 * An account stored on the device; IsLogin and IsEndLogin are 0/1 flags.
 */
public class User
{
	private int UserID;
	private String Email;
	/**
	 * Password is kept exactly as passed to setPassword.
	 */
	private String Password;
	/**
	 * The flags are ints, so the setters accept any value and do not limit them to 0 or 1.
	 */
	private int IsLogin;
	private int IsEndLogin;
	
	public int getUserID()
	{
		return UserID;
	}
	public void setUserID(int UserID)
	{
		this.UserID = UserID;
	}
	public String getEmail()
	{
		return Email;
	}
	public void setEmail(String Email)
	{
		this.Email = Email;
	}
	public String getPassword()
	{
		return Password;
	}
	public void setPassword(String Password)
	{
		this.Password = Password;
	}
	public int getIsLogin()
	{
		return IsLogin;
	}
	public void setIsLogin(int IsLogin)
	{
		this.IsLogin = IsLogin;
	}
	public int getIsEndLogin()
	{
		return IsEndLogin;
	}
	public void setIsEndLogin(int IsEndLogin)
	{
		this.IsEndLogin = IsEndLogin;
	}
}
