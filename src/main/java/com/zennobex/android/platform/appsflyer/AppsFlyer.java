/*
 * Starts tracking with the static developer key as soon as it is constructed, then registers
 * itself with native code. The purchase and action methods send named events through the
 * activity's application context.
 */
package com.zennobex.android.platform.appsflyer;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.zennobex.android.jgxcore.JNIApp;

public class AppsFlyer  
{
	static public final class strings
	{
		/**
		 * Must be set before the constructor runs, because it is read only there.
		 */
		static public String DevKey = null;
	}
	
	private Activity mMainActivity;

	static {
		// Loads the native library that provides setJavaObject.
		System.loadLibrary("appsflyer");
	}
	
	public AppsFlyer(Activity activity, JNIApp oApp) {
		mMainActivity = activity;
        AppsFlyerLib.setAppsFlyerKey(strings.DevKey);
        AppsFlyerLib.sendTracking(mMainActivity.getApplicationContext());
		setJavaObject();
	}
	
    private void trackActionPurchase( String cItemName, double fPrice, String cCurrency)
    {
        AppsFlyerLib.setCurrencyCode( cCurrency );
        // The price is sent as its decimal string form, after the currency code has been set.
        AppsFlyerLib.sendTrackingWithEvent(mMainActivity.getApplicationContext(), cItemName, String.valueOf( fPrice ));
    }
    
	private void trackAction( String cItemName) {
		AppsFlyerLib.sendTrackingWithEvent(mMainActivity.getApplicationContext(), cItemName, "");		
	}
	
	private native void setJavaObject( );
	
}
