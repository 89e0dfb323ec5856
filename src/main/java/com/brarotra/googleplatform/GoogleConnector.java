package com.brarotra.googleplatform;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class GoogleConnector
{
	public static final GoogleConnector instance = new GoogleConnector();
	
	// true when Google Play services is installed on the device
	public boolean isGooglePlayAvailable()
	{
		try
		{
			UnityPlayer.currentActivity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
