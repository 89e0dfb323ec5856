// Stand-in for AppsFlyer's SDK, an attribution service: events are logged under the tag AppsFlyer
// with the user id set last, instead of being sent.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerLib
{
	private static final AppsFlyerLib instance = new AppsFlyerLib();
	
	private String userId = null;
	
	public static AppsFlyerLib getInstance()
	{
		return instance;
	}
	
	public void setAppUserId(String id)
	{
		userId = id;
	}
	
	public void trackEvent(Context context, String name, Map<String, Object> values)
	{
		Log.i("AppsFlyer", "event " + name + " " + new JSONObject(values) + " user " + userId);
	}
}
