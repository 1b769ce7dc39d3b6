/*
 * Connects native code to Google Play in-app billing v3, with a payment server deciding the
 * outcome of each purchase. A payPurchase request is posted to a Handler, which asks the server
 * for an order id. That id and the caller's user data become the purchase's developer payload, and
 * the Play purchase flow is launched. Finished purchases, and those found in the inventory after
 * setup, are sent as receipts to the same server, whose status reply queues a success or failure
 * notice or a consume. Notices wait in mNotifyList until update() runs after startPurchase.
 * mHelperAsyncInProgress lets only one IabHelper operation run at a time, and consumes wait in
 * mActionListConsumeAsync until it clears.
 */
package com.zennobex.android.gpv3purchase;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zennobex.android.gpv3purchase.util.IabHelper;
import com.zennobex.android.gpv3purchase.util.IabResult;
import com.zennobex.android.gpv3purchase.util.Inventory;
import com.zennobex.android.gpv3purchase.util.Purchase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPV3Purchase {
	public static final class GPV3Config {
		/**
		 * Both the order-id request and the receipt check post here; the "model" parameter ("1" or
		 * "receipt") tells them apart.
		 */
		public static String PayURL = "https://payments.example/pay/googleplay";
		/**
		 * Passed to launchPurchaseFlow; handleActivityResult forwards results so IabHelper can
		 * match this code.
		 */
		public static int RC_REQUEST = 10001;
	}

	/**
	 * Called only from update(), with status 0 for failed or 1 for successful; currentorder is
	 * passed as an empty string.
	 */
	private native void nativeOnPurchaseDone(int result,
			String currentorder, String orderID, String userdata);

	private native void setJavaObject();

	private IabHelper mHelper;
	private final String TAG = "GPV3Purchase";
	/**
	 * Sent as the "imei" parameter; when telephony gives an empty or null id, the Wi-Fi MAC
	 * address is used instead.
	 */
	private String mIMEI = "";
	private String mPackageName = "";
	private String mGVersion = "";

	private Activity mMainActivity = null;
	/**
	 * Maps the payload's order id to its purchase; doRequestOrderStatus fills it and
	 * doFinishPurchase consumes and removes entries.
	 */
	private Hashtable<String, Purchase> mPurchaseList = new Hashtable<String, Purchase>();
	private JSONHttpRequest mJSONHttpRequest = null;
	private Handler mHandler = null;
	/**
	 * Message codes for mHandler: kPay starts an order-id request, kFinish consumes a purchase by
	 * order id.
	 */
	private final int kPay = 1;
	private final int kFinish = 2;

	static {
		System.loadLibrary("jgxgpv3");
	}

	/**
	 * One payment request; mOrderID stays empty until the server's "payId" reply arrives, just
	 * before doPay.
	 */
	private class PayInfo {
		public String mProductId = "";
		public String mPrice = "";
		public String mUID = "";
		public String mCBURL = "";
		public String mChannelID = "";
		public String mName = "";
		public String mUserData = "";
		public String mOrderID = "";
	}

	/**
	 * Holds only the latest request, since each payPurchase call replaces it.
	 */
	private PayInfo mCurPayInfo = null;
	/**
	 * Set by doPay and checkHelperAsyncInProgress; cleared in the purchase and consume finished
	 * listeners or when launching throws.
	 */
	private boolean mHelperAsyncInProgress = false;
	private List<Purchase> mActionListConsumeAsync = new ArrayList<Purchase>();

	/** Order id and user data carried in the developer payload of a purchase. */
	private class Payload {
		String orderid;
		String userdata;
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Every owned purchase is rechecked with the server, so purchases not consumed in an
			// earlier session get reported or consumed now.
			List<Purchase> purchaselist = inventory.getAllPurchases();
			for (Purchase p : purchaselist) {
				doRequestOrderStatus(p);
			}
		}
	};

	private boolean mStarted = false;

	private class NotifyInfo {
		public static final int STATUS_FAILED = 0;
		public static final int STATUS_SUCCESSFUL = 1;

		/**
		 * One of the STATUS_ values, passed as the first argument of nativeOnPurchaseDone.
		 */
		public int mStatus;
		public String mOrderID;
		public String mUserData;
	}

	/**
	 * Filled from billing and network callbacks and drained by update(); the synchronized blocks
	 * keep update()'s loop-and-clear from interleaving with adds.
	 */
	private Vector<NotifyInfo> mNotifyList = new Vector<NotifyInfo>();

	/**
	 * The current order-id request; doRequestOrderStatus requests are not tracked here.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub rs) {
			// Replies from a replaced request are dropped, so only the newest payPurchase goes on
			// to doPay.
			if (mRequestOrder == rs) {
				mRequestOrder = null;

				JSONObject json = rs.mJSONObject;
				// The server must answer with a JSON object holding "payId"; anything else queues
				// a failure with an empty order id.
				if (json != null && json.has("payId")) {
					PayInfo pi = (PayInfo) rs.mUserData;
					try {
						pi.mOrderID = json.getString("payId");
					} catch (JSONException e) {
						Log.d(TAG, "", e);
						payFailed("", mCurPayInfo.mUserData);
						return;
					}
					doPay(pi);
				} else {
					payFailed("", mCurPayInfo.mUserData);
				}
			}
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub rs, int error) {
			mRequestOrder = null;
			payFailed("", mCurPayInfo.mUserData);
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub rs) {
			mRequestOrder = null;
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			if (mHelper == null)
				return;

			// Clearing the flag before the check lets consumes queued during the purchase flow
			// start right away.
			mHelperAsyncInProgress = false;
			checkHelperAsyncInProgress();

			if (result.isFailure()) {
				// No payload is read on failure, so the notice has empty order id and user data.
				payFailed("", "");
				return;
			}

			doRequestOrderStatus(purchase);
		}
	};
	IabHelper.OnConsumeMultiFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			// if we were disposed of in the meantime, quit.
			Log.d(TAG, "Consumption finished. " + "Purchases: "
					+ purchases
					+ ", results: " + results);
			if (mHelper == null)
				return;

			// Clearing and rechecking starts the next batch of consumes queued while this one ran.
			mHelperAsyncInProgress = false;
			checkHelperAsyncInProgress();
		}
	};
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub rs) {
			Purchase purchase = (Purchase) rs.mUserData;
			// Only the first array element's status counts: 1 queues success, 2 queues failure, 4
			// consumes. Other codes, errors or a missing status do nothing, so the purchase stays
			// owned and is rechecked by the inventory query of a later setup.
			if (rs.mJSONArray != null) {
				JSONArray jsarray = rs.mJSONArray;
				if (jsarray.length() >= 1) {
					try {
						JSONObject orderjs = jsarray.getJSONObject(0);
						if (orderjs.has("status")) {
							switch (orderjs.getInt("status")) {
							// Success only queues a notice; the purchase stays owned until native
							// code calls finishPurchase with its order id.
							case 1:
								paySuccess(purchase);
								break;
							case 2:
								payFailed(purchase);
								break;
							case 4:
								payFinish(purchase);
								break;
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub rs, int error) {
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub rs) {
		}

	};

	public GPV3Purchase(Activity mainActivity) {
		mMainActivity = mainActivity;

		mPackageName = mMainActivity.getPackageName();
		TelephonyManager tel = (TelephonyManager) mMainActivity
				.getSystemService(mainActivity.TELEPHONY_SERVICE);
		if (tel != null) {
			mIMEI = tel.getDeviceId();
		}
		if (TextUtils.isEmpty(mIMEI)) {
			WifiManager wm = (WifiManager) mMainActivity
					.getSystemService(mainActivity.WIFI_SERVICE);
			if (wm != null) {
				mIMEI = wm.getConnectionInfo().getMacAddress();
			}
		}
		try {
			// Sent as "gversion"; falls back to "0" when the package lookup throws.
			mGVersion = mMainActivity.getPackageManager().getPackageInfo(
					mPackageName, 0).versionName;
		} catch (Exception e) {
			mGVersion = "0";
		}

		// The Handler is bound to the constructing thread's looper. The work started by
		// payPurchase and finishPurchase therefore runs on that thread, whatever thread the caller
		// uses.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case kPay:
					doRequestOrderId();
					break;
				case kFinish:
					doFinishPurchase((String) msg.obj);
					break;
				}
			}
		};

		initSDK();

		mJSONHttpRequest = new JSONHttpRequest(mMainActivity);
		setJavaObject();
	}

	private void initSDK() {
		String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(mMainActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure no inventory query runs, so earlier purchases are not rechecked in
				// this session.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Once mHelper is null, the billing listeners return early and handleActivityResult returns
	 * false.
	 */
	public void free() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {

		Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		if (mHelper == null)
			return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only sets mStarted, which lets update() deliver queued notices.
	 */
	public void startPurchase(int interval, int count) {
		mStarted = true;
	}

	/**
	 * Stores the request in mCurPayInfo and posts kPay, so the server request starts on the
	 * handler's thread.
	 */
	public void payPurchase(String productid, String name, String price,
			String cburl, String uid, String channel, String userdata,
			String desc, String acccode, String sid, String currpoint) {

		mCurPayInfo = new PayInfo();
		mCurPayInfo.mProductId = productid;
		mCurPayInfo.mName = name;
		mCurPayInfo.mPrice = price;
		mCurPayInfo.mCBURL = cburl;
		mCurPayInfo.mUID = uid;
		mCurPayInfo.mChannelID = channel;
		mCurPayInfo.mUserData = userdata;
		mHandler.sendEmptyMessage(kPay);
	}

	public void finishPurchase(String orderid) {
		mHandler.obtainMessage(kFinish, orderid).sendToTarget();
	}

	/**
	 * Only purchases that doRequestOrderStatus stored under a parsed payload order id are found
	 * here; other order ids are ignored.
	 */
	private void doFinishPurchase(String orderid) {
		Log.d(TAG, "doFinishPurchase orderid:" + orderid);
		Purchase purchase = mPurchaseList.get(orderid);
		if (purchase != null) {
			consumeAsync(purchase);
			synchronized (mPurchaseList) {
				mPurchaseList.remove(orderid);
			}
		}
	}

	public void stopPurchase() {
		mStarted = false;
	}

	/**
	 * While stopped, notices keep accumulating. Each call delivers the queued notices to native
	 * code in order, under the list lock, then empties the list.
	 */
	public void update() {
		if (mStarted) {
			synchronized (mNotifyList) {
				for (int i = 0; i < mNotifyList.size(); i++) {
					NotifyInfo ni = mNotifyList.elementAt(i);
					nativeOnPurchaseDone(ni.mStatus, "", ni.mOrderID,
							ni.mUserData);
				}
				mNotifyList.clear();
			}
		}
	}

	private void doRequestOrderId() {
		// Cancelling the previous request and overwriting mRequestOrder means only this request's
		// reply is acted on.
		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("model", "1"));
		nvps.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
		nvps.add(new BasicNameValuePair("productid", mCurPayInfo.mProductId));
		nvps.add(new BasicNameValuePair("name", mCurPayInfo.mName));
		nvps.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
		nvps.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
		nvps.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));

		nvps.add(new BasicNameValuePair("device_type", "ANDK"));
		nvps.add(new BasicNameValuePair("pkgid", mPackageName));
		nvps.add(new BasicNameValuePair("imei", mIMEI));
		nvps.add(new BasicNameValuePair("gversion", mGVersion));
		nvps.add(new BasicNameValuePair("device_id", android.os.Build.MODEL));
		nvps.add(new BasicNameValuePair("osversion",
				android.os.Build.VERSION.SDK));

		// mCurPayInfo rides along as the request's user data and comes back as rs.mUserData.
		mRequestOrder = mJSONHttpRequest.request(GPV3Config.PayURL, nvps,
				mRequestOrderListener, mCurPayInfo);
	}

	/**
	 * Parses the order id and user data from the developer payload of a
	 * purchase; returns null if the payload is not valid JSON.
	 */
	private Payload getPayload(Purchase purchase) {
		try {
			JSONObject injson = new JSONObject(
					purchase.getDeveloperPayload());
			Payload payload = new Payload();
			payload.orderid = injson.getString("orderid");
			payload.userdata = injson.getString("userdata");
			return payload;
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		return null;
	}

	private void doPay(PayInfo pi) {
		// The payload carries the server order id and user data back with the purchase.
		JSONObject outjson = new JSONObject();

		try {
			outjson.put("orderid", pi.mOrderID);
			outjson.put("userdata", pi.mUserData);
		} catch (JSONException e) {
			Log.d(TAG, "doPay", e);
		}
		String payload = outjson.toString();

		// Example: product "gold" in package com.example.game becomes "com.example.game.gold"; ids
		// that already contain a dot are kept as they are.
		if (pi.mProductId.indexOf(".") < 0) {
			pi.mProductId = mMainActivity.getPackageName() + "."
					+ pi.mProductId;
		}
		// A payment that arrives while a purchase flow or consume batch is running is reported
		// failed at once, not queued.
		if (mHelperAsyncInProgress) {
			payFailed(pi.mOrderID, pi.mUserData);
		} else {
			try {
				mHelperAsyncInProgress = true;
				mHelper.launchPurchaseFlow(mMainActivity, pi.mProductId,
						GPV3Config.RC_REQUEST, mPurchaseFinishedListener,
						payload);
			} catch (Exception ex) {
				// Launching threw, so the flag is reset and any queued consumes may start.
				mHelperAsyncInProgress = false;
				checkHelperAsyncInProgress();
				payFailed(pi.mOrderID, pi.mUserData);
				complain(ex.getLocalizedMessage());
			}
		}
	}

	private void doRequestOrderStatus(Purchase purchase) {
		// Purchases without a valid payload are still checked with the server, but finishPurchase
		// cannot reach them because they are never stored in mPurchaseList.
		Payload payload = getPayload(purchase);
		if(payload != null){
			mPurchaseList.put(payload.orderid, purchase);
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("model", "receipt"));
		nvps.add(new BasicNameValuePair("signedData", purchase
				.getOriginalJson()));
		nvps.add(new BasicNameValuePair("signature", purchase.getSignature()));

		mJSONHttpRequest.request(GPV3Config.PayURL, nvps,
				mGetOrdersStatusListener, purchase);
	}

	private void payFailed(String orderid, String userdata) {
		NotifyInfo ni = new NotifyInfo();
		ni.mStatus = ni.STATUS_FAILED;
		ni.mOrderID = orderid;
		ni.mUserData = userdata;
		synchronized (mNotifyList) {
			mNotifyList.add(ni);
		}
	}

	private void paySuccess(String orderid, String userdata) {
		NotifyInfo ni = new NotifyInfo();
		ni.mStatus = ni.STATUS_SUCCESSFUL;
		ni.mOrderID = orderid;
		ni.mUserData = userdata;

		synchronized (mNotifyList) {
			mNotifyList.add(ni);
		}
	}

	private void payFailed(Purchase purchase) {
		Payload payload = getPayload(purchase);
		if (payload == null)
			payFailed("", "");
		else
			payFailed(payload.orderid, payload.userdata);
	}

	private void paySuccess(Purchase purchase) {
		Payload payload = getPayload(purchase);
		// The server reported success, but with no readable payload there is no order id to
		// report, so a failure with empty fields is queued.
		if (payload == null)
			payFailed("", "");
		else
			paySuccess(payload.orderid, payload.userdata);
	}

	private void payFinish(Purchase purchase) {
		// Status 4 consumes the purchase without queueing any notice.
		consumeAsync(purchase);
	}

	/**
	 * The purchase is queued rather than consumed directly, so a consume never overlaps a running
	 * purchase flow.
	 */
	private void consumeAsync(Purchase p) {
		mActionListConsumeAsync.add(p);
		checkHelperAsyncInProgress();
	}

	private void checkHelperAsyncInProgress() {
		Log.d(TAG, "checkHelperAsyncInProgress"
				+ " mHelperAsyncInProgress:" + mHelperAsyncInProgress);
		if (!mHelperAsyncInProgress) {
			if (!mActionListConsumeAsync.isEmpty()) {
				mHelperAsyncInProgress = true;
				// The whole queue goes to the helper as one batch, and a fresh list collects
				// consumes that arrive meanwhile.
				final List<Purchase> consumeList = mActionListConsumeAsync;
				mActionListConsumeAsync = new ArrayList<Purchase>();
				mHelper.consumeAsync(consumeList, mConsumeFinishedListener);
			}
		}
	}

	/**
	 * Logs the message and also shows it to the user as a short toast.
	 */
	void complain(String message) {
		Log.e(TAG, message);
		alert("Error: " + message);
	}

	void alert(String message) {

		Toast.makeText(mMainActivity.getApplicationContext(), message,
				Toast.LENGTH_SHORT).show();

	}
}
