package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * The Java side of the native engine: keeps the launcher's properties, owns the engine's graphics
 * helper and ad system, and hands itself to the engine once started.
 */
public class JNIApp {
	public JNIGraphUtils mGraphUtils = new JNIGraphUtils();
	public JNIAdSystem mAdSystem = new JNIAdSystem(this);

	private Activity mMainActivity;
	private Hashtable<String, String> mProperties = new Hashtable<String, String>();

	static {
		System.loadLibrary("jgxcore");
	}

	public JNIApp(Activity activity) {
		mMainActivity = activity;
	}

	public void setProperty(String cName, String cValue) {
		mProperties.put(cName, cValue);
	}

	/** Called by the engine; an unset property answers "". */
	public String getProperty(String cName) {
		String cValue = mProperties.get(cName);
		return cValue != null ? cValue : "";
	}

	/**
	 * Loads the font named by the FontName property from the assets, then registers with the
	 * engine. The properties must be set before this runs.
	 */
	public void start() {
		String cFontName = getProperty("FontName");
		if (cFontName.length() > 0) {
			mGraphUtils.setFontFace(Typeface.createFromAsset(mMainActivity.getAssets(), cFontName));
		}
		setJavaObject();
	}

	private native void setJavaObject();
}
