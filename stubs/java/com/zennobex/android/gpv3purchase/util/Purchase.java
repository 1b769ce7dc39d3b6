/*
 * Parses only the token and payload, unlike the billing helper, which also reads product and order
 * fields.
 */
package com.zennobex.android.gpv3purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Google Play billing client's purchase: its original JSON and signature. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	final String mToken;
	private final String mDeveloperPayload;

	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		mOriginalJson = originalJson;
		mSignature = signature;
		mToken = json.getString("purchaseToken");
		mDeveloperPayload = json.optString("developerPayload");
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String toString() {
		return "Purchase:" + mOriginalJson;
	}
}
