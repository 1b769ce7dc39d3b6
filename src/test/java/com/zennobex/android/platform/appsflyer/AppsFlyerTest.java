/*
 * Checks that events the engine sends through AppsFlyer's private tracking methods reach
 * AppsFlyerLib as {name, value, currency} records.
 */
package com.zennobex.android.platform.appsflyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;
import com.zennobex.android.tinyfort.ru.MainActivity;

import host.NativeEngine;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
	@Test
	public void engineTracksEvents() throws Exception {
		NativeEngine.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		AppsFlyer appsFlyer = NativeEngine.get(AppsFlyer.class);
		// events is static and survives across launches, so it is emptied after setup and only the
		// two calls below are counted.
		AppsFlyerLib.events.clear();

		// The engine calls the private methods through JNI, as reflection does here.
		Method purchase = AppsFlyer.class.getDeclaredMethod("trackActionPurchase", String.class, double.class, String.class);
		purchase.setAccessible(true);
		purchase.invoke(appsFlyer, "gems", 0.99, "USD");
		Method action = AppsFlyer.class.getDeclaredMethod("trackAction", String.class);
		action.setAccessible(true);
		action.invoke(appsFlyer, "level_up");

		assertEquals(2, AppsFlyerLib.events.size());
		assertArrayEquals(new String[] { "gems", "0.99", "USD" }, AppsFlyerLib.events.get(0));
		// The plain action carries an empty value and still reports USD as its currency.
		assertArrayEquals(new String[] { "level_up", "", "USD" }, AppsFlyerLib.events.get(1));
	}
}
