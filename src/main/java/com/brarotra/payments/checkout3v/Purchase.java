/*
 * Parses one purchase JSON into its sku, payload and token, and keeps the exact JSON text and its
 * signature alongside. A key missing from the JSON reads as an empty string. Malformed JSON throws
 * JSONException.
 */
package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

// An owned product, from the service's purchase JSON and its signature
public class Purchase
{
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;
	
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}
	
	public String getToken()
	{
		return mToken;
	}
	
	public String getOriginalJson()
	{
		return mOriginalJson;
	}
	
	public String getSignature()
	{
		return mSignature;
	}
}
