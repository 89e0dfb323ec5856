// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt: the host sets currentActivity,
// and each message sent to the game is kept in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;
	
	// each message as {gameObject, method, message}
	public static final List<String[]> messages = new ArrayList<String[]>();
	
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		messages.add(new String[] {gameObject, method, message});
	}
}
