/*
 * Wraps the Play Store billing service for one app. startSetup binds and checks API 3 support.
 * After that, purchase flows, inventory queries and consumes call the bound IInAppBillingService
 * and answer through listeners. flagStartAsync sets mAsyncInProgress, and the flag is cleared just
 * before each listener runs. A purchase flow keeps it set until handleActivityResult gets the buy
 * screen's result. dispose clears setup, so every operation throws until startSetup succeeds
 * again.
 */
package com.brarotra.payments.checkout3v;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Talks to the Play Store's in-app billing service, API 3. Queries and consumes run in the
// background and answer on the main thread; one operation runs at a time.
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Codes from -1001 down are made by this helper and are not returned by the service. 0 and 3
	 * are service codes, and IabResult counts only 0 as success.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	
	/**
	 * Every service call passes API version 3 and this item type, so only in-app products are
	 * handled, not subscriptions.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	
	Context mContext;
	boolean mDebugLog = false;
	/**
	 * Set only when the service answers isBillingSupported with 0, and checked by flagStartAsync.
	 */
	boolean mSetupDone = false;
	boolean mAsyncInProgress = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	
	// the purchase flow under way, ended by handleActivityResult
	int mRequestCode;
	/**
	 * Non-null only while a launched flow awaits its result. Clearing it makes
	 * handleActivityResult ignore any later result.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;
	
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	public IabHelper(Context ctx)
	{
		mContext = ctx.getApplicationContext();
	}
	
	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}
	
	public boolean isSetupDone()
	{
		return mSetupDone;
	}
	
	public boolean asyncInProgress()
	{
		return mAsyncInProgress;
	}
	
	// binds to the Play Store's billing service and asks whether it supports API 3
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch(RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any non-zero answer leaves setup undone, including -1001 from a RemoteException,
				// yet the listener is still told the code.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("In-app billing version 3 supported: " + mSetupDone);
				listener.onIabSetupFinished(new IabResult(response, "Setting up in-app billing version 3"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no callback will come. The listener is answered here at
		// once with 3, and the connection is dropped so that dispose does not unbind it.
		if(!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}
	
	// unbinds from the service; setup must then be done again
	public void dispose()
	{
		mSetupDone = false;
		if(mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener gone, a buy screen still open when dispose runs is ignored by
		// handleActivityResult.
		mPurchaseListener = null;
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Throws IllegalStateException before the service is touched if setup is not done or
		// another operation runs; the listener is then never called.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if(response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts, so that handleActivityResult can match its
				// result to this flow.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns with the operation still flagged; handleActivityResult clears the flag
				// when the result arrives.
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		}
		catch(RemoteException | IntentSender.SendIntentException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Unable to buy item: " + e);
		}
		// When the buy intent is refused or cannot be sent, the flag is cleared before the
		// listener runs, so the listener may start another operation.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}
	
	// ends the purchase flow started with this request code
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false for another request code, or when no flow is pending, and the caller keeps
		// the result.
		if(requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Cleared before the listener, which may then consume the new purchase straight away.
		flagEndAsync();
		
		// No data gives -1002, and data without RESPONSE_CODE counts as 0.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		logDebug("Purchase result: " + resultCode + ", response: " + response);
		IabResult result = new IabResult(response, "Problem purchasing item.");
		Purchase purchase = null;
		// The activity result decides first. RESULT_CANCELED with response 0 gives 'User canceled.
		// (response: -1005)'. RESULT_OK with response 7 keeps the 'Problem purchasing item.'
		// result and a null purchase.
		if(resultCode != Activity.RESULT_OK)
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else if(response == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(response, "Success");
			}
			// missing or unreadable purchase data
			catch(JSONException | NullPointerException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}
	
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		flagStartAsync("refresh inventory");
		// Captured by the task, so the listener gets this same object even on failure, possibly
		// holding purchases read before a later step failed.
		final Inventory inv = new Inventory();
		new AsyncTask<Void, Void, IabResult>()
		{
			@Override
			protected IabResult doInBackground(Void... params)
			{
				try
				{
					IabResult result = queryPurchases(inv);
					// Product details are queried only when the owned items were read successfully
					// and the caller asked for them.
					if(result.isSuccess() && querySkuDetails)
					{
						result = querySkuDetails(inv, moreSkus);
					}
					return result;
				}
				catch(RemoteException | JSONException e)
				{
					return new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
			}
			
			@Override
			protected void onPostExecute(IabResult result)
			{
				// Runs on the main thread; the flag is cleared first so the listener can start the
				// next operation.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			}
		}.execute();
	}
	
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		flagStartAsync("consume");
		new AsyncTask<Void, Void, IabResult>()
		{
			@Override
			protected IabResult doInBackground(Void... params)
			{
				int response;
				try
				{
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				}
				catch(RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				return new IabResult(response, "Consuming sku " + purchase.getSku());
			}
			
			@Override
			protected void onPostExecute(IabResult result)
			{
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}
	
	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if(response != BILLING_RESPONSE_RESULT_OK)
		{
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// Both lists are read at the same index, pairing each purchase with its signature.
		for(int i = 0; i < purchaseDataList.size(); i++)
		{
			inv.mPurchases.add(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
		}
		return new IabResult(response, "Inventory refresh successful.");
	}
	
	IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
	{
		Bundle querySkus = new Bundle();
		// The SKUs go as a copy. A SKU missing from DETAILS_LIST gets no entry in mSkuMap, and
		// getSkuDetails then returns null for it.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if(response != BILLING_RESPONSE_RESULT_OK)
		{
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		for(String json : skuDetails.getStringArrayList("DETAILS_LIST"))
		{
			SkuDetails d = new SkuDetails(json);
			inv.mSkuMap.put(d.getSku(), d);
		}
		return new IabResult(response, "Inventory refresh successful.");
	}
	
	// a query, a consume or a purchase flow needs setup and no other one running
	void flagStartAsync(String operation)
	{
		if(!mSetupDone)
		{
			throw new IllegalStateException("IAB helper is not set up. Can't start " + operation);
		}
		if(mAsyncInProgress)
		{
			throw new IllegalStateException("Can't start " + operation + " while another operation is in progress.");
		}
		// The flag is set on the calling thread before any background work, so a second call
		// throws at once.
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}
	
	void flagEndAsync()
	{
		mAsyncInProgress = false;
	}
	
	void logDebug(String msg)
	{
		if(mDebugLog)
		{
			Log.d("IabHelper", msg);
		}
	}
}
