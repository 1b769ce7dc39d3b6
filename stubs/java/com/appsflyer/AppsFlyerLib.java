package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppsFlyer tracking SDK: records the dev key, each launch tracked and each
 * event as {name, value, currency}, and logs them. Nothing is sent anywhere.
 */
public final class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";
	public static String devKey = null;
	public static int launches = 0;
	public static final List<String[]> events = new ArrayList<String[]>();
	private static String sCurrency = null;

	public static void setAppsFlyerKey(String key) {
		devKey = key;
	}

	public static void sendTracking(Context context) {
		launches++;
		Log.i(TAG, "launch tracked with key " + devKey);
	}

	public static void setCurrencyCode(String currency) {
		sCurrency = currency;
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		events.add(new String[] { eventName, eventValue, sCurrency });
		Log.i(TAG, "event " + eventName + " " + eventValue + " " + sCurrency);
	}
}
