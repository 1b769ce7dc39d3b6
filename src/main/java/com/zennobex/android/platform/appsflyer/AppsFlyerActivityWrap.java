/*
 * Keeps the activity and app until onCreate, which builds the tracker; mAppsFlyer stays null until
 * that call.
 */
package com.zennobex.android.platform.appsflyer;

import android.app.Activity;
import android.os.Bundle;

import com.zennobex.android.jgxcore.JNIApp;

public class AppsFlyerActivityWrap {

	Activity mMainActivity;
	AppsFlyer mAppsFlyer;
	JNIApp mApp;
	
	public AppsFlyerActivityWrap(Activity activityin, JNIApp oApp) {
		mMainActivity = activityin;
		mApp = oApp;
	}

	public void onCreate(Bundle savedInstanceState) {
		mAppsFlyer = new AppsFlyer(mMainActivity, mApp);
	}	
}
