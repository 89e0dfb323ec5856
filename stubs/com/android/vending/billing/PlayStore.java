// Stand-in for the Play Store's billing service, bound as the device's by the example or a test,
// which fills its catalogue. Nothing is paid: the buy screen answers 'user cancelled' unless a
// test's own call to pay() has paid for the next purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub
{
	// price by sku
	public final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	
	// {purchase JSON, signature, token} by owned sku
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final Context context;
	private final KeyPair keys;
	private boolean paid = false;
	private int orders = 0;
	
	public PlayStore(Context context) throws GeneralSecurityException
	{
		this.context = context;
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}
	
	// a test's own call: the next purchase is paid
	public void pay()
	{
		paid = true;
	}
	
	// a test's own call: a redeemed promo code owns the product, with no payload
	public void redeem(String sku) throws Exception
	{
		own(sku, null);
	}
	
	private String[] own(String sku, String payload) throws Exception
	{
		orders++;
		String token = "token." + orders;
		String json = new JSONObject().put("orderId", "GPA." + orders).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
			.put("purchaseToken", token).put("developerPayload", payload).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes());
		String[] item = {json, Base64.getEncoder().encodeToString(signer.sign()), token};
		owned.put(sku, item);
		return item;
	}
	
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 ? 0 : 3;
	}
	
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if(catalogue.containsKey(sku))
			{
				details.add(new JSONObject(Map.of("productId", sku, "type", "inapp", "price", catalogue.get(sku))).toString());
			}
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}
	
	// the buy screen's Intent carries its answer: a paid purchase, or 'user cancelled'
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if(owned.containsKey(sku))
		{
			return answer(7);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", paid ? 0 : 1);
		if(paid)
		{
			try
			{
				String[] item = own(sku, developerPayload);
				screen.putExtra("INAPP_PURCHASE_DATA", item[0]).putExtra("INAPP_DATA_SIGNATURE", item[1]);
			}
			catch(Exception e)
			{
				return answer(6);
			}
			paid = false;
		}
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}
	
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for(String[] item : owned.values())
		{
			data.add(item[0]);
			signatures.add(item[1]);
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
	
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for(Map.Entry<String, String[]> entry : owned.entrySet())
		{
			if(entry.getValue()[2].equals(purchaseToken))
			{
				owned.remove(entry.getKey());
				return 0;
			}
		}
		return 8;
	}
	
	private static Bundle answer(int response)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}
}
