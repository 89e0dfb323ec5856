/*
 * Static bridge between a Unity game and in-app billing, advertising ID lookup and AppsFlyer
 * tracking. Every result goes back to Unity as a JSON string with "act" and "err" fields, sent
 * through UnityPlayer.UnitySendMessage to the class and method set by initSDK or
 * changeUnityListener. For billing, initProductList creates and sets up the shared mHelper.
 * syncProductPrice then registers a promo receiver and queries inventory for a comma-separated SKU
 * list. Prices found go to Unity, and owned purchases are kept in purchases by SKU. pay starts a
 * purchase, consumeProduct consumes a stored one, and quit tears the helper, receiver and state
 * down.
 */
package com.brarotra;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.googleplatform.GooglePromoCodeReceiver;
import com.brarotra.payments.checkout3v.IabHelper;
import com.brarotra.payments.checkout3v.IabResult;
import com.brarotra.payments.checkout3v.Inventory;
import com.brarotra.payments.checkout3v.Purchase;
import com.brarotra.payments.checkout3v.SkuDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge 
{
	/**
	 * Target object and method for unity3dSendMessage. They stay null until initSDK or
	 * changeUnityListener sets them.
	 */
	private static String U3DNotifyClass = null;
	private static String U3DNotifyMethod = null;
	
	/**
	 * Set only from the setup result in initProductList and cleared by quit. pay, syncProductPrice
	 * and handleActivityResult all require it to be true.
	 */
	static boolean billingSupported = false;
	
	/**
	 * Sent alongside the refer source. If it is still null, JSONObject.put drops the key, so that
	 * message has no appsflyerId field.
	 */
	public static String appsflyerId = null;
	
	/**
	 * Created lazily on the UI thread by initProductList and disposed and nulled by quit, so
	 * callers check it for null first.
	 */
	static IabHelper mHelper = null;
	
	/**
	 * Kept so that whichever of setReferSource or changeUnityListener runs second can deliver it.
	 * It is sent again on every later call to either method.
	 */
	private static String referSource = null;
	
	// Called when a consumption finishes; drops the consumed purchase
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		// On failure the purchase stays in purchases, so the next consumeAll reports it to Unity
		// again.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			if(result.isSuccess())
			{
				removePurchase(purchase);
			}
		}
	};
	
	/**
	 * Listener passed to launchPurchaseFlow by pay. On success it stores the purchase and reports
	 * every stored purchase, including the new one. On failure it sends act 4, err -200, with the
	 * result message in ext.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    {
			if (result.isSuccess()) 
	        {
				addPurchase(purchase);
				consumeAll();
	        }
	        else 
	        {
	        	JSONObject jo = new JSONObject();
	    		try 
	    		{
	    			jo.put("act", 4);
	    			jo.put("err", -200);
	    			jo.put("ext", result.getMessage());
	    			unity3dSendMessage(jo.toString());
	    		} 
	    		catch (JSONException e) 
	    		{
				}
	        }
	    }
	};
	
	// google play promo
	private static GooglePromoCodeReceiver promoReceiver = null;
	
	// owned purchases, by sku
	private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
	
	// init sdk
	public static void initSDK(String notifyClass, String notifyMethod)
	{
		// The listener is registered first so that both the referral message and this act 1 reply
		// have a target.
		changeUnityListener(notifyClass, notifyMethod);
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put("act", 1);
			jo.put("err", 1);
			// The ad ID lookup starts only when Play is available. It runs asynchronously and
			// sends its own act 102 message separately from this reply.
			boolean enableGP = GoogleConnector.instance.isGooglePlayAvailable();
			jo.put("supportGP", enableGP);
			if(enableGP)
			{
				getGoogleAdID();
			}
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) 
		{
		}
	}
	
	// change unity listener
	public static void changeUnityListener(String notifyClass, String notifyMethod)
	{
		U3DNotifyClass = notifyClass;
		U3DNotifyMethod = notifyMethod;
		sendReferSource();
	}
	
	// set refer source
	public static void setReferSource(String source)
	{
		referSource = source;
		sendReferSource();
	}
	
	private static void sendReferSource()
	{
		// Needs both a source and a registered class; otherwise nothing is sent and the source
		// waits for the next call.
		if(referSource != null && U3DNotifyClass != null)
		{
			// send refer source and appsflyer id to unity
			JSONObject jo = new JSONObject();
			try 
			{
				jo.put("act", 101);
				jo.put("err", 1);
				jo.put("ext", referSource);
				jo.put("appsflyerId", appsflyerId);
				unity3dSendMessage(jo.toString());
			} 
			catch (JSONException e) 
			{
			}
		}
	}
	
	/**
	 * Returns silently when no helper exists or the query fails or yields no inventory, so Unity
	 * gets no reply in those cases.
	 */
	public static void queryInventory(boolean querySkuDetails, final List<String> moreSkus)
	{
		if(mHelper == null)
			return;
		
		mHelper.queryInventoryAsync(querySkuDetails, moreSkus, new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
			{
				// Is it a failure?
				if (result.isFailure()) 
				{
					return;
				}
				if(inventory == null)
					return;
				
				JSONArray jarr = new JSONArray();
				try
				{
					// Only SKUs in moreSkus are priced, in their given order. SKUs without details
					// are skipped. An exception stops the loop but keeps the prices gathered so
					// far.
					for(String sku:moreSkus)
					{
						SkuDetails product = inventory.getSkuDetails(sku); 
						if(product != null)
						{
							JSONObject jo = new JSONObject();
							jo.put("sku", product.getSku());
							jo.put("pri", product.getPrice());
							jarr.put(jo);
						}
					}
				}
				catch(Exception e)
				{
					
				}
				// When no price is found, no act 100 message is sent, but owned purchases are
				// still handled below.
				if(jarr.length() > 0)
		        {
		        	// send message
		        	JSONObject jo = new JSONObject();
		    		try 
		    		{
		    			jo.put("act", 100);
		    			jo.put("err", 1);
		    			jo.put("products", jarr);
		    			unity3dSendMessage(jo.toString());
		    		} 
		    		catch (JSONException e) 
		    		{
					}
		        }
				
				// Purchases are stored by SKU after the prices are sent, and then all stored
				// purchases are reported to Unity.
				for(final Purchase purchase:inventory.getAllPurchases())
				{
					addPurchase(purchase);
				}
				consumeAll();
			}
		});
	}
	
	// init product price data
	static void syncProductPrice(final String productlist)
	{
		// Runs on the UI thread and does nothing unless setup succeeded and no helper operation is
		// running. A call that arrives while a query is running is dropped, not retried.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() 
			{
				Log.d("IabHelper","syncProductPrice billingSupported1:" + String.valueOf(billingSupported) + " mHelper:" + String.valueOf(mHelper) + " mHelper.asyncInProgress:" + String.valueOf(mHelper != null && mHelper.asyncInProgress()));
				if(!(billingSupported && mHelper != null && !mHelper.asyncInProgress()))
					return;
				Log.d("IabHelper","syncProductPrice billingSupported2:" + String.valueOf(promoReceiver));
				// register google play promo
				if(promoReceiver == null)
				{
					// Registered once only. promoReceiver stays non-null until quit unregisters
					// it.
					IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					promoReceiver = new GooglePromoCodeReceiver();
					UnityPlayer.currentActivity.registerReceiver(promoReceiver, promoFilter);
				}
				
				Log.d("IabHelper","syncProductPrice billingSupported3:" + productlist);
				// query the inventory
				List<String> moreSkus = new LinkedList<String>();
				if(productlist != null)
				{
					// For example, "a,b" yields [a, b] and "a,b," also yields [a, b], while "a,,b"
					// keeps an empty SKU in the middle and an empty string yields one empty entry.
					String[] temp = productlist.split(",");
					if(temp != null)
					{
						for(String t: temp)
						{
							moreSkus.add(t);
						}
					}
				}
				
				queryInventory(true, moreSkus);
			}});
	}
	
	// init product list
	public static void initProductList(final String productlist)
	{
		// Reuses an existing helper. If setup is already done it goes straight to
		// syncProductPrice; otherwise the startSetup callback records billingSupported and then
		// syncs. Exceptions thrown here are swallowed, which leaves billingSupported unchanged.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() 
			{
				if(mHelper == null)
				{
					mHelper = new IabHelper(UnityPlayer.currentActivity);
					mHelper.enableDebugLogging(true);
				}
		        try
		        {
		        	Log.d("IabHelper","initProductList1:" + mHelper.isSetupDone());
		        	if(mHelper.isSetupDone())
		        	{
		        		Log.d("IabHelper","initProductList1-1");
		        		syncProductPrice(productlist);
		        		
		        	}
		        	else
		        	{
		        		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
				        {
							@Override
							public void onIabSetupFinished(IabResult result)
							{
								// This is the only place billingSupported becomes true.
								billingSupported = result.isSuccess();
								Log.d("IabHelper","initProductList2 onIabSetupFinished result:" + billingSupported);
								syncProductPrice(productlist);
							}
				        });
		        	}
		        }
		        catch(Exception e)
		        {
		        	
		        }
	        }});
	}
	
	// pay for product
	public static void pay(final String orderId, final String packId)
	{
		// Stored purchases are reported first, before any check. Unity then gets act 4 with err
		// -100 when billing is unsupported, or err -200 when the helper is missing, not set up or
		// busy, or when launching throws. orderId goes to launchPurchaseFlow together with request
		// code 2222.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() 
			{
				// first consume all
				consumeAll();
				
				// start the purchase
				if(!billingSupported)
				{
					JSONObject jo = new JSONObject();
		    		try 
		    		{
		    			jo.put("act", 4);
		    			jo.put("err", -100);
		    			unity3dSendMessage(jo.toString());
		    		} 
		    		catch (JSONException e) 
		    		{
					}
					return;
				}
				if(mHelper == null || !mHelper.isSetupDone() || mHelper.asyncInProgress())
				{
					JSONObject jo = new JSONObject();
		    		try 
		    		{
		    			jo.put("act", 4);
		    			jo.put("err", -200);
		    			unity3dSendMessage(jo.toString());
		    		} 
		    		catch (JSONException e) 
		    		{
					}
					return;
				}
				try
				{
					mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, packId, 2222, mPurchaseFinishedListener, orderId);
				}
				catch(Exception e)
				{
					JSONObject jo = new JSONObject();
		    		try 
		    		{
		    			jo.put("act", 4);
		    			jo.put("err", -200);
		    			unity3dSendMessage(jo.toString());
		    		} 
		    		catch (JSONException e2) 
		    		{
					}
				}
			}});
	}
	
	// consume product
	public static void consumeProduct(final String productId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() 
			{
				// Only a stored purchase for that SKU is consumed, and unknown SKUs are ignored.
				// The entry is removed only when the consume callback reports success; an
				// IllegalStateException leaves it stored.
				if(!purchases.isEmpty())
				{
					Purchase purchase = purchases.get(productId);
					if(purchase != null)
					{
						try
						{
							if(mHelper != null)
				        	{
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				        	}
						}
						catch(IllegalStateException e)
						{
							
						}
					}
				}
			}});
	}
	
	// quit service, call this when game is quitting
	public static void quit()
	{
		// The receiver is unregistered before the helper is disposed. If either step throws, the
		// remaining teardown is skipped, but billingSupported and purchases are still reset.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() 
			{
				try
				{
					if(promoReceiver != null)
					{
						UnityPlayer.currentActivity.unregisterReceiver(promoReceiver);
						promoReceiver = null;
					}
					if (mHelper != null) 
					{
						mHelper.dispose();
						mHelper = null;
					}
				}
				catch(Exception e)
				{
					
				}
				billingSupported = false;
				purchases.clear();
			}});
	}
	
	// on activity result
	public static void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are forwarded only while billing is set up and supported; otherwise they are
		// dropped here.
		if(mHelper != null && mHelper.isSetupDone() && billingSupported)
		{
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/***************** helper function *****************/
	private static void addPurchase(final Purchase purchase)
	{
		// Keyed by SKU, so a second purchase of the same SKU replaces the first; null purchases
		// are ignored.
		if(purchase != null)
		{
			purchases.put(purchase.getSku(), purchase);
		}
	}
	
	private static void removePurchase(final Purchase purchase)
	{
		if(purchase != null)
		{
			purchases.remove(purchase.getSku());
		}
	}
	
	// send every owned purchase to unity for a server check
	private static void consumeAll()
	{
		// Nothing is removed here, so every stored purchase is reported again on each call until
		// consumeProduct succeeds for it.
		if(purchases.isEmpty())
			return;
		
		// The loop walks a snapshot array, so changes to the map during reporting cannot disturb
		// it.
		Purchase [] items = new Purchase[purchases.size()];
		purchases.values().toArray(items);
		for(Purchase purchase : items)
		{
			checkWithServer(purchase);
		}		
	}
	
	// check with server
	private static void checkWithServer(Purchase purchase)
	{
		// ext holds a nested JSON string, not an object, containing the raw purchase JSON and its
		// signature. orderid comes from the purchase's developer payload.
		JSONObject jo = new JSONObject();
		try 
		{
			jo.put("act", 4);
			jo.put("err", 1);
			jo.put("pt", "google");
			jo.put("orderid", purchase.getDeveloperPayload());
			
			JSONObject obj = new JSONObject();
			obj.put("d_rep", purchase.getOriginalJson());
			obj.put("d_sig", purchase.getSignature());
			jo.put("ext", obj.toString());
			unity3dSendMessage(jo.toString());
		} 
		catch (JSONException e) 
		{
			return;
		}
	}
	
	static void unity3dSendMessage(String json)
	{
		// If no listener has been registered yet, the class and method names passed here are null.
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, json);
	}
	
	// get the google ad id
	private static void getGoogleAdID()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				// The lookup runs in doInBackground, off the UI thread. A failure leaves an empty
				// string and a null ID stays null; onPostExecute drops both, so Unity gets no act
				// 102 message then.
				new AsyncTask<Void, Void, String>()
		        {
		        	@Override
		        	protected String doInBackground(Void... params) 
		        	{
		        		String id = "";
		        		try
		        		{
		        			AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
		        			id = idInfo.getId();
		        		}
		        		catch(Exception e)
		        		{
		        			Log.w("geid", "getAdInfo error");
		        		}
		                return id;
		        	}
		        	
		            @Override
		            protected void onPostExecute(String result) 
		            {
		            	if(result == null || result.length() == 0)
						{
		            		return;
						}
		            	// send ad id to unity
		            	JSONObject jsonobj = new JSONObject();
		        		try
		        		{
		        			jsonobj.put("act", 102);
		        			jsonobj.put("err", 0);
		        			jsonobj.put("adid", result);
		        			unity3dSendMessage(jsonobj.toString());
		        		}
		        		catch(JSONException e)
		        		{
		        			
		        		}
		            }
		        }.execute();	
			}});		
	}
	
	public static void sendTrackingWithEvent(final String eventName, final String eventValue)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				try
				{
					// The event value is stored under the event name as its only key.
					Map<String, Object> eventValues = new HashMap<String, Object>();
					eventValues.put(eventName, eventValue);
					AppsFlyerLib.getInstance().trackEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, eventValues);
				}
				catch(Exception e)
				{
					
				}
			}});
	}
	
	public static void setCustomUserId(final String uid)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				try
				{
					// Exceptions are swallowed, and the caller gets no result either way.
					AppsFlyerLib.getInstance().setAppUserId(uid);
				}
				catch(Exception e)
				{
					
				}
			}});
	}
}
