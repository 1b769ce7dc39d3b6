package eu.welvador.sdk4game;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Innova sign-in SDK's helper. The sign-in service itself is not rebuilt:
 * signIn starts the sign-in screen for result code 7196, and that screen's result intent carries
 * the account in the EXTRA_ extras below.
 */
public class Sdk4GameHelper {
	public static final String ACTION_SIGN_IN = "eu.welvador.sdk4game.SIGN_IN";
	public static final String EXTRA_APP_ID = "appId";
	public static final String EXTRA_AUTH_TYPE = "authType";
	public static final String EXTRA_ACCOUNT_ID = "accountId";
	public static final String EXTRA_SIGN_IN_CODE = "signInCode";
	public static final String EXTRA_EMBRYO = "embryo";
	public static final String EXTRA_ERROR = "error";
	static final int RC_SIGN_IN = 7196;
	private static final String TAG = "Sdk4GameHelper";

	private Activity mActivity;

	public Sdk4GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void signIn(int appId, AuthType authType) {
		Intent intent = new Intent(ACTION_SIGN_IN);
		intent.putExtra(EXTRA_APP_ID, appId);
		intent.putExtra(EXTRA_AUTH_TYPE, authType.name());
		mActivity.startActivityForResult(intent, RC_SIGN_IN);
	}

	public SignInResult getSignInResult(Intent data) {
		return new SignInResult(data);
	}

	public String getError(Intent data) {
		String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
		return error != null ? error : "Sign-in was cancelled";
	}

	public void signOut() {
		Log.i(TAG, "signed out");
	}

	public void onDestroy() {
		mActivity = null;
	}
}
