package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.os.Bundle;

/**
 * The engine's base activity. mMainApp exists from construction, so subclasses can set its
 * properties before calling super.onCreate, which starts it.
 */
public class SimpleActivity extends Activity {
	protected JNIApp mMainApp = new JNIApp(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainApp.start();
	}
}
