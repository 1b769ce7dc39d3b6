/*
 * Checks what a MainActivity launch hands to the engine and the analytics libraries. The engine
 * gets four registered objects. Flurry gets a session and AppsFlyer a launch, each with its key.
 * The graphics helper gets the font loaded from assets. Pausing and stopping the activity ends the
 * Flurry session.
 */
package com.zennobex.android.tinyfort.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.zennobex.android.gpv3purchase.GPV3Purchase;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.platform.appsflyer.AppsFlyer;
import com.zennobex.android.platform.innova.InnovaPlatform;

import host.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Measures the pixel width of "Fort" at size 40 in the given face, the same text and size that
	 * getTextWidth is asked for below.
	 */
	private static int width(Typeface face) {
		Paint paint = new Paint();
		paint.setTypeface(face);
		paint.setTextSize(40);
		Rect bounds = new Rect();
		paint.getTextBounds("Fort", 0, 4, bounds);
		return bounds.width();
	}

	@Test
	public void launchRegistersWithTheEngineAndTracks() {
		NativeEngine.clear();
		// launches is static and never reset, so the check is relative to its value before this
		// launch.
		int launches = AppsFlyerLib.launches;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		// Each registered object is keyed by its class: JNIApp, GPV3Purchase, InnovaPlatform and
		// AppsFlyer.
		assertEquals(4, NativeEngine.objects.size());
		assertTrue(NativeEngine.get(GPV3Purchase.class) != null && NativeEngine.get(InnovaPlatform.class) != null
				&& NativeEngine.get(AppsFlyer.class) != null);
		assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.sessionKey);
		assertEquals(launches + 1, AppsFlyerLib.launches);
		assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.devKey);

		JNIApp app = NativeEngine.get(JNIApp.class);
		assertEquals("font.ttf", app.getProperty("FontName"));
		Typeface font = Typeface.createFromAsset(controller.get().getAssets(), "font.ttf");
		assertEquals(width(font), app.mGraphUtils.getTextWidth("Fort", 40));
		// Differing from the default face shows that the asset font, not a fallback, measures the
		// text.
		assertNotEquals(width(Typeface.DEFAULT), app.mGraphUtils.getTextWidth("Fort", 40));

		controller.pause().stop();
		assertNull(FlurryAgent.sessionKey);
		controller.destroy();
	}
}
