/*
 * Drives GoogleBridge as a Unity game would, against a PlayStore bound as the device's billing
 * service. It checks the JSON messages that reach UnityPlayer.messages and the lines logged under
 * the AppsFlyer tag. Each test idles the main looper after any call whose answer it checks. The
 * helpers build expected JSON and act out the buy screen.
 */
package com.brarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeTest
{
	static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
	
	Application app;
	Activity activity;
	PlayStore store;
	
	@Before
	public void setUp() throws Exception
	{
		// background work runs at once; what it posts runs when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		store = new PlayStore(app);
		store.catalogue.put("sku1", "$0.99");
		store.catalogue.put("sku2", "$1.99");
		// Bound before each test so that any setup finds this store; queriesThatSendNothing binds
		// another.
		bind(store);
		activity = Robolectric.setupActivity(Activity.class);
		// UnityPlayer's activity and message list are static, so each test resets them.
		UnityPlayer.currentActivity = activity;
		UnityPlayer.messages.clear();
	}
	
	@After
	public void tearDown()
	{
		// Quitting and clearing the refer source keep GoogleBridge's static state out of the next
		// test.
		GoogleBridge.quit();
		GoogleBridge.setReferSource(null);
		idle();
	}
	
	void bind(PlayStore playStore)
	{
		// The package matches the one startSetup puts on its bind intent. Because the Stub
		// attaches itself as its local interface, asInterface returns this PlayStore object
		// itself.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "PlayStore"), playStore);
	}
	
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// the message i, counted from the end when negative
	static String sent(int i)
	{
		// With three messages, sent(-1) reads index 2, the newest. Element 2 of each message is
		// its text, after the object and method names.
		return UnityPlayer.messages.get(i < 0 ? UnityPlayer.messages.size() + i : i)[2];
	}
	
	static String json(String quoted)
	{
		// Lets expected JSON be written with single quotes, as in {'act':1}.
		return quoted.replace('\'', '"');
	}
	
	// the purchase JSON inside an act 4 message
	static JSONObject receipt(String message) throws Exception
	{
		// The message's ext is itself a JSON string whose d_rep is the purchase JSON, so three
		// parses are needed.
		return new JSONObject(new JSONObject(new JSONObject(message).getString("ext")).getString("d_rep"));
	}
	
	static String lastEvent()
	{
		return ShadowLog.getLogsForTag("AppsFlyer").reverse().get(0).msg;
	}
	
	static void init(String productlist)
	{
		GoogleBridge.initProductList(productlist);
		idle();
	}
	
	// as a game: pay, then hand the buy screen's answer to handleActivityResult
	void buy(String orderId, String sku)
	{
		GoogleBridge.pay(orderId, sku);
		// Sending the PendingIntent starts the buy screen. PlayStore filled its Intent with
		// RESPONSE_CODE 0 when paid and 1 otherwise.
		shadowOf(activity).getLastIntentSenderRequest().send();
		Intent screen = shadowOf(app).getNextStartedActivity();
		// 0 maps to RESULT_OK; anything else, or a missing code, maps to RESULT_CANCELED.
		// IabHelper.handleActivityResult ignores any request code but the flow's.
		GoogleBridge.handleActivityResult(2222, screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, screen);
		idle();
	}
	
	@Test
	public void initSdkWithoutPlayServices()
	{
		GoogleBridge.initSDK("Shop", "OnMessage");
		idle();
		// No com.google.android.gms package is installed, so only the supportGP false message is
		// sent.
		assertEquals(1, UnityPlayer.messages.size());
		assertArrayEquals(new String[] {"Shop", "OnMessage", json("{'act':1,'err':1,'supportGP':false}")}, UnityPlayer.messages.get(0));
	}
	
	@Test
	public void initSdkSendsAdId() throws Exception
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing the package makes isGooglePlayAvailable true. The id compared below is stable
		// because AdvertisingIdClient keeps it in SharedPreferences.
		shadowOf(app.getPackageManager()).installPackage(gms);
		GoogleBridge.initSDK("Shop", "OnMessage");
		idle();
		assertEquals(json("{'act':1,'err':1,'supportGP':true}"), sent(0));
		assertEquals(json("{'act':102,'err':0,'adid':'" + AdvertisingIdClient.getAdvertisingIdInfo(app).getId() + "'}"), sent(1));
	}
	
	@Test
	public void referSourceGoesToTheLastListener()
	{
		GoogleBridge.setReferSource(null);
		GoogleBridge.changeUnityListener("A", "a");
		assertTrue(UnityPlayer.messages.isEmpty());
		GoogleBridge.setReferSource("campaign");
		GoogleBridge.changeUnityListener("B", "b");
		String message = json("{'act':101,'err':1,'ext':'campaign'}");
		// Setting the source sends act 101 to listener A, and switching to B sends it again to B.
		assertArrayEquals(new String[] {"A", "a", message}, UnityPlayer.messages.get(0));
		assertArrayEquals(new String[] {"B", "b", message}, UnityPlayer.messages.get(1));
	}
	
	@Test
	public void trackingEventCarriesItsValue()
	{
		GoogleBridge.sendTrackingWithEvent("level", "5");
		assertTrue(lastEvent().startsWith(json("event level {'level':'5'} ")));
	}
	
	@Test
	public void customUserIdGoesWithLaterEvents()
	{
		GoogleBridge.setCustomUserId("u7");
		GoogleBridge.sendTrackingWithEvent("win", "1");
		assertTrue(lastEvent().endsWith(" user u7"));
	}
	
	@Test
	public void initProductListSendsPricesThenOwned() throws Exception
	{
		store.redeem("sku2");
		// sku3 has no catalogue price, so only sku1 comes back priced. sku2, owned through the
		// redeem, follows as a purchase message.
		init("sku1,sku3");
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(PURCHASES_UPDATED)));
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals(json("{'act':100,'err':1,'products':[{'sku':'sku1','pri':'$0.99'}]}"), sent(0));
		assertEquals("sku2", receipt(sent(1)).getString("productId"));
	}
	
	@Test
	public void paidPurchaseReachesUnity() throws Exception
	{
		init("sku1");
		store.pay();
		buy("order1", "sku1");
		Bundle owned = store.getPurchases(3, "", "inapp", null);
		JSONObject ext = new JSONObject().put("d_rep", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0)).put("d_sig", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
		assertEquals(new JSONObject().put("act", 4).put("err", 1).put("pt", "google").put("orderid", "order1").put("ext", ext.toString()).toString(), sent(-1));
	}
	
	// before setup, unpaid, busy, and a result that can't be read
	@Test
	public void payFailures()
	{
		GoogleBridge.pay("o1", "sku1");
		assertEquals(json("{'act':4,'err':-100}"), sent(-1));
		init("sku1");
		buy("o2", "sku1");
		// Unpaid, the screen answers 1, which becomes RESULT_CANCELED and IabHelper's -1005.
		assertEquals(json("{'act':4,'err':-200,'ext':'User canceled. (response: -1005)'}"), sent(-1));
		GoogleBridge.pay("o3", "sku1");
		GoogleBridge.pay("o4", "sku1");
		// o3's flow is still open, so o4 is refused and gets -200 with no ext.
		assertEquals(json("{'act':4,'err':-200}"), sent(-1));
		// This ends o3's flow: the missing RESPONSE_CODE counts as 0, and 'not json' fails to
		// parse, giving -1002.
		GoogleBridge.handleActivityResult(2222, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
		assertEquals(json("{'act':4,'err':-200,'ext':'Failed to parse purchase data. (response: -1002)'}"), sent(-1));
	}
	
	@Test
	public void consumedPurchaseIsGone()
	{
		init("sku1");
		store.pay();
		buy("o1", "sku1");
		GoogleBridge.consumeProduct("sku1");
		idle();
		assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
		UnityPlayer.messages.clear();
		GoogleBridge.queryInventory(false, new ArrayList<String>());
		idle();
		// With sku1 no longer owned, the store returns a buy intent instead of 7, so pay sends
		// nothing straight away.
		GoogleBridge.pay("o2", "sku1");
		assertTrue(UnityPlayer.messages.isEmpty());
	}
	
	@Test
	public void failedConsumeKeepsThePurchase() throws Exception
	{
		init("sku1");
		store.pay();
		buy("o1", "sku1");
		// the store no longer has the token, so it answers 8
		store.consumePurchase(3, "", receipt(sent(-1)).getString("purchaseToken"));
		GoogleBridge.consumeProduct("sku1");
		idle();
		UnityPlayer.messages.clear();
		GoogleBridge.pay("o2", "sku2");
		// After the consume answers 8, the first message after the next pay is still order o1's
		// purchase.
		assertEquals("o1", new JSONObject(sent(0)).getString("orderid"));
	}
	
	@Test
	public void promoCodeReachesUnity() throws Exception
	{
		init("sku1");
		store.redeem("sku2");
		// The registered receiver queries owned purchases, which now include the redeemed sku2.
		activity.sendBroadcast(new Intent(PURCHASES_UPDATED));
		idle();
		assertEquals("sku2", receipt(sent(-1)).getString("productId"));
	}
	
	@Test
	public void quitTurnsBillingOffUntilInit()
	{
		init("sku1");
		GoogleBridge.quit();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(PURCHASES_UPDATED)));
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		GoogleBridge.pay("o1", "sku1");
		assertEquals(json("{'act':4,'err':-100}"), sent(-1));
		init("sku1");
		GoogleBridge.pay("o2", "sku1");
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		// setup ends after quit
		GoogleBridge.quit();
		GoogleBridge.initProductList("sku1");
		GoogleBridge.quit();
		// No assert follows; the test passes if finishing that setup throws nothing.
		idle();
	}
	
	@Test
	public void failedSetupLeavesBillingOff()
	{
		// bindService now returns false, so setup fails at once with response 3.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		init("sku1");
		GoogleBridge.pay("o1", "sku1");
		assertEquals(1, UnityPlayer.messages.size());
		assertEquals(json("{'act':4,'err':-100}"), sent(0));
	}
	
	// no SKU resolves, or the store answers the query with an error
	@Test
	public void queriesThatSendNothing() throws Exception
	{
		init("sku9");
		// sku9 has no catalogue price and nothing is owned, so no message is sent.
		assertTrue(UnityPlayer.messages.isEmpty());
		GoogleBridge.quit();
		PlayStore failing = new PlayStore(app)
		{
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			{
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", 6);
				return answer;
			}
		};
		failing.catalogue.put("sku1", "$0.99");
		bind(failing);
		init("sku1");
		assertTrue(UnityPlayer.messages.isEmpty());
		// onPostExecute ends the operation whatever the result, so the failed query leaves the
		// busy flag cleared.
		assertFalse(GoogleBridge.mHelper.asyncInProgress());
	}
}
