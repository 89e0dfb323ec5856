package com.brarotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Plays the device and Unity, which calls GoogleBridge as a game does, and prints what reached
// Unity and what AppsFlyer recorded. Run with: mvn -q test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		// background work runs at once; what it posts runs when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		
		// the device
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		PlayStore store = new PlayStore(app);
		store.catalogue.put("gems_100", "$0.99");
		store.catalogue.put("gems_500", "$3.99");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), store);
		
		// unity
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		GoogleBridge.initSDK("Shop", "OnBridgeMessage");
		GoogleBridge.setReferSource("organic");
		GoogleBridge.initProductList("gems_100,gems_500");
		shadowOf(Looper.getMainLooper()).idle();
		GoogleBridge.pay("order-1", "gems_100");
		// the buy screen answers, and the game's onActivityResult hands that on
		shadowOf(activity).getLastIntentSenderRequest().send();
		Intent screen = shadowOf(app).getNextStartedActivity();
		GoogleBridge.handleActivityResult(2222, screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, screen);
		GoogleBridge.consumeProduct("gems_100");
		GoogleBridge.sendTrackingWithEvent("purchase", "gems_100");
		GoogleBridge.setCustomUserId("player-42");
		GoogleBridge.sendTrackingWithEvent("level", "5");
		GoogleBridge.quit();
		shadowOf(Looper.getMainLooper()).idle();
		
		for(String[] message : UnityPlayer.messages)
		{
			System.out.println("Unity " + message[0] + "." + message[1] + ": " + message[2]);
		}
		for(ShadowLog.LogItem event : ShadowLog.getLogsForTag("AppsFlyer"))
		{
			System.out.println("AppsFlyer " + event.msg);
		}
	}
}
