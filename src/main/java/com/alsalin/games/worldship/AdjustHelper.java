/*
 * Wraps the Adjust attribution SDK in static calls: init configures it for the production
 * environment from the Application, traceEvent and tracePurchaseEvent send events, and onResume
 * and onPause forward activity lifecycle changes to the SDK's session tracking.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

public class AdjustHelper
{
	public static void init(Application app)
	{
		Log.d("AdjustHelper", "init");
		
		String appToken = "YOUR_ADJUST_APP_TOKEN";
		String environment= AdjustConfig.ENVIRONMENT_PRODUCTION;
		AdjustConfig config = new AdjustConfig(app, appToken, environment);
        Adjust.onCreate(config);
	}
	
	public static void traceEvent(String eventName)
	{
		Log.d("AdjustHelper", "traceEvent:" + eventName);
		AdjustEvent event = new AdjustEvent(eventName);
        Adjust.trackEvent(event);
	}
	
	public static void tracePurchaseEvent(String amountStr, String orderId)
	{
		Log.d("AdjustHelper", "tracePurchaseEvent:" + amountStr + " " + orderId);
		AdjustEvent event = new AdjustEvent("gm38z8");
		// A non-numeric amount throws NumberFormatException here, before trackEvent, so no
		// purchase event is sent; the revenue currency is always USD.
		double amount = Double.parseDouble(amountStr);
        event.setRevenue(amount, "USD");
        event.setOrderId(orderId);
        Adjust.trackEvent(event);
	}
	
	public static void onResume(Activity activity)
	{
		Adjust.onResume();
	}
	
	public static void onPause(Activity activity)
	{
		Adjust.onPause();
	}
	
}
