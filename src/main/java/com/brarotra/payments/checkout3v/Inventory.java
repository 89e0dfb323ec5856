package com.brarotra.payments.checkout3v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The products queried and the purchases owned
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	List<Purchase> mPurchases = new ArrayList<Purchase>();
	
	// null for a product that was not queried
	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}
	
	public List<Purchase> getAllPurchases()
	{
		return mPurchases;
	}
}
