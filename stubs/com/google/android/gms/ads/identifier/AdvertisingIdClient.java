// Stand-in for Google Play services' advertising id: the device's id is a random UUID, made on the
// first call and kept in the context's SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient
{
	public static Info getAdvertisingIdInfo(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("adid", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if(id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id);
	}
	
	public static class Info
	{
		private final String id;
		
		Info(String id)
		{
			this.id = id;
		}
		
		public String getId()
		{
			return id;
		}
	}
}
