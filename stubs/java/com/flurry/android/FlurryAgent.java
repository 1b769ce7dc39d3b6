package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK: keeps the open session's API key (null when none is
 * open) and logs each start and end. Nothing is sent anywhere.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	public static String sessionKey = null;

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
		Log.i(TAG, "session started, key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended, key " + sessionKey);
		sessionKey = null;
	}
}
