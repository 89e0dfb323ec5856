package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.util.LinkedList;

// The Play Store sends PURCHASES_UPDATED when a promo code is redeemed
public class GooglePromoCodeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// query the owned purchases, so that the new one reaches unity
		GoogleBridge.queryInventory(false, new LinkedList<String>());
	}
}
