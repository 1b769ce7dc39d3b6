/*
 * Sends name/value pairs as a form-encoded POST, on a new thread for each request, and parses any
 * 2xx body. A body that starts with '[' becomes the stub's JSONArray; any other body becomes its
 * JSONObject. The outcome is posted to the main looper. There the stub's cancelled flag is checked
 * before the listener hears of success or error. cancel sets that flag and reports the cancel at
 * once, on the caller's thread.
 */
package com.zennobex.android.gpv3purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POSTs form-encoded pairs on a background thread and parses the JSON answer. The listener is
 * called on the main looper; a cancelled request reports nothing more.
 */
public class JSONHttpRequest {
	private static final String TAG = "JSONHttpRequest";
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	public JSONHttpRequest(Context context) {
	}

	public JSONHttpRequestStub request(final String url, final List<NameValuePair> nvps,
			JSONHttpRequestListener listener, Object userData) {
		final JSONHttpRequestStub rs = new JSONHttpRequestStub();
		rs.mListener = listener;
		rs.mUserData = userData;
		new Thread(new Runnable() {
			public void run() {
				// -1 stays when the connection or the write fails before a status arrives. A
				// non-2xx status is handed on unchanged: a 404 reaches OnJSONRequestError as 404.
				int error = -1;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(encode(nvps).getBytes("UTF-8"));
					out.close();
					error = conn.getResponseCode();
					// Integer division keeps the whole 200–299 range: 204/100 is 2, while 302/100
					// is 3.
					if (error / 100 == 2) {
						String body = read(conn.getInputStream()).trim();
						if (body.startsWith("[")) {
							rs.mJSONArray = new JSONArray(body);
						} else {
							rs.mJSONObject = new JSONObject(body);
						}
						// 0 is set only after the body has parsed, so a 200 whose body is not JSON
						// throws first and ends as -1 in the catch.
						error = 0;
					}
					conn.disconnect();
				} catch (Exception e) {
					Log.d(TAG, url, e);
					error = -1;
				}
				// Copied into a final local so the posted Runnable can read it.
				final int result = error;
				mMainHandler.post(new Runnable() {
					public void run() {
						// Checked only when the posted callback runs on the main looper. A cancel
						// made before then drops the answer, since the listener already got
						// OnJSONRequestCancel. A cancel made after Done or Error has run cannot
						// take them back.
						if (rs.mCancelled)
							return;
						if (result == 0) {
							rs.mListener.OnJSONRequestDone(rs);
						} else {
							rs.mListener.OnJSONRequestError(rs, result);
						}
					}
				});
			}
		}).start();
		return rs;
	}

	/** Reports the cancel at once; the request's answer is dropped. */
	public void cancel(JSONHttpRequestStub rs) {
		rs.mCancelled = true;
		rs.mListener.OnJSONRequestCancel(rs);
	}

	private static String encode(List<NameValuePair> nvps) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair nvp : nvps) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append('=');
			// A null value is sent as an empty value, "name=", not as the text null.
			sb.append(URLEncoder.encode(nvp.getValue() == null ? "" : nvp.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		in.close();
		return buf.toString("UTF-8");
	}
}
