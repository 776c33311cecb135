/*
 * Holds an int version, an alert message and a JSONObject, each through a plain getter and setter
 * with no validation or parsing between them.
 */
package fensatec.android.objects;

import org.json.JSONObject;

public class AppVersion
{
	private int AppVersion;
	private String AlertMessage;
	private JSONObject JsonObject;

	public int getAppVersion()
	{
		return AppVersion;
	}

	public void setAppVersion(int appVersion)
	{
		AppVersion = appVersion;
	}

	public String getAlertMessage()
	{
		return AlertMessage;
	}

	public void setAlertMessage(String alertMessage)
	{
		AlertMessage = alertMessage;
	}

	public JSONObject getJsonObject()
	{
		return JsonObject;
	}

	public void setJsonObject(JSONObject jsonObject)
	{
		// Stores the reference itself, so later changes to the passed JSONObject show through
		// getJsonObject.
		JsonObject = jsonObject;
	}
	
}
