/*
 * Reads productId and price from one product's JSON, each an empty string when absent. Malformed
 * JSON throws JSONException.
 */
package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

// One product, from the service's JSON
public class SkuDetails
{
	String mSku;
	String mPrice;
	
	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	public String getPrice()
	{
		return mPrice;
	}
}
