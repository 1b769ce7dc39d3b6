package com.zennobex.android.gpv3purchase;

import org.json.JSONArray;
import org.json.JSONObject;

/** One request in flight: what the caller passed and, once done, the parsed answer. */
public class JSONHttpRequestStub {
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
	public Object mUserData = null;

	JSONHttpRequestListener mListener;
	volatile boolean mCancelled = false;
}
