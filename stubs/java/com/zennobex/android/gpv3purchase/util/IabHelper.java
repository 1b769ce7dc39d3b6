package com.zennobex.android.gpv3purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing client. Setup succeeds; answers come later on the main
 * looper, as the real service's do. The store screen answers unpaid (a failed result) unless a
 * test's own call to setPaid(true) has set it paid. Paid purchases stay owned, in this device's
 * preferences, until consumed.
 */
public class IabHelper {
	public static final String ACTION_BUY = "com.android.vending.billing.BUY";
	private static final String TAG = "IabHelper";
	private static boolean sPaid = false;

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mRequestCode = -1;
	private String mSku;
	private String mPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * The key is ignored in this stub; the real helper keeps it to check purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	/** For tests only: whether the store screen answers paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	/**
	 * Empty body; the real helper turns its debug logging on or off.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	private SharedPreferences owned() {
		return mContext.getSharedPreferences("billing_owned", Context.MODE_PRIVATE);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		try {
			for (Object json : owned().getAll().values())
				inv.mPurchases.add(new Purchase((String) json, ""));
		} catch (JSONException e) {
			Log.e(TAG, "owned purchase", e);
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refreshed."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mSku = sku;
		mPayload = extraData;
		mPurchaseListener = listener;
		// The real helper asks the billing service for a buy intent and starts it with
		// startIntentSenderForResult.
		act.startActivityForResult(new Intent(ACTION_BUY).putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// data is ignored here; the real helper reads the response code and purchase data from it.
		if (!sPaid || resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.FAILED, "Not paid."), null);
			return true;
		}
		try {
			String token = UUID.randomUUID().toString();
			JSONObject json = new JSONObject();
			json.put("orderId", "GPA." + token.substring(0, 8));
			json.put("packageName", mContext.getPackageName());
			json.put("productId", mSku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("developerPayload", mPayload);
			json.put("purchaseToken", token);
			owned().edit().putString(token, json.toString()).commit();
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"),
					new Purchase(json.toString(), ""));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.FAILED, e.toString()), null);
		}
		return true;
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : purchases) {
			boolean owned = owned().contains(p.mToken);
			owned().edit().remove(p.mToken).commit();
			results.add(owned ? new IabResult(IabResult.OK, "Consumed " + p.mToken)
					: new IabResult(IabResult.FAILED, "Not owned " + p.mToken));
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/**
	 * The real helper also unbinds from the billing service.
	 */
	public void dispose() {
		mPurchaseListener = null;
	}
}
