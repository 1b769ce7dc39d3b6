package com.zennobex.android.gpv3purchase;

/** Called on the main looper when a JSONHttpRequest ends. */
public interface JSONHttpRequestListener {
	void OnJSONRequestDone(JSONHttpRequestStub rs);

	/** error is the HTTP status, or -1 when no connection could be made or the answer is not JSON. */
	void OnJSONRequestError(JSONHttpRequestStub rs, int error);

	void OnJSONRequestCancel(JSONHttpRequestStub rs);
}
