/*
 * Creates an InnovaPlatform in onCreate, then forwards activity results and destruction to it, so
 * the platform can finish sign-in and release its SDK helper.
 */
package com.zennobex.android.platform.innova;

import android.content.Intent;
import android.os.Bundle;

import com.zennobex.android.jgxcore.SimpleActivity;

public class InnovaActivity extends SimpleActivity {
	
	private InnovaPlatform mInnovaPlatform = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInnovaPlatform = new InnovaPlatform(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the platform never sees the sign-in result.
		mInnovaPlatform.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, so any open progress dialog is dismissed while the activity
		// still exists.
		mInnovaPlatform.free();
		super.onDestroy();
	}
}
