package eu.welvador.sdk4game;

import android.content.Intent;

/** Stand-in for the Innova sign-in SDK's result: read from the sign-in screen's result extras. */
public class SignInResult {
	private final Intent mData;

	SignInResult(Intent data) {
		mData = data;
	}

	public long getAccountId() {
		return mData.getLongExtra(Sdk4GameHelper.EXTRA_ACCOUNT_ID, 0);
	}

	public String getSignInCode() {
		return mData.getStringExtra(Sdk4GameHelper.EXTRA_SIGN_IN_CODE);
	}

	public boolean isEmbryo() {
		return mData.getBooleanExtra(Sdk4GameHelper.EXTRA_EMBRYO, false);
	}
}
