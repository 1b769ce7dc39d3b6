package com.zennobex.android.gpv3purchase.util;

/** Stand-in for the Google Play billing client's result: a response code and a message. */
public class IabResult {
	public static final int OK = 0;
	public static final int FAILED = 6;

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
