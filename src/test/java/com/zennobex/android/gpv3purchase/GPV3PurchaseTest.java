/*
 * Robolectric tests of GPV3Purchase against a local PayServer, IabHelper and the NativeEngine
 * shadows. Before each test, MainActivity is launched afresh and PayURL points at a new server.
 * The tests use the GPV3Purchase instance the engine registered. Helpers answer the store screen
 * through the shadow activity. They also poll update() while idling the main looper until
 * nativeOnPurchaseDone has recorded a result, read as [result, currentorder, orderID, userdata].
 */
package com.zennobex.android.gpv3purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zennobex.android.gpv3purchase.util.IabHelper;
import com.zennobex.android.tinyfort.ru.MainActivity;

import host.NativeEngine;
import host.PayServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GPV3PurchaseTest {
	private PayServer server;
	private ActivityController<MainActivity> controller;
	private GPV3Purchase gpv3;

	@Before
	public void launch() throws Exception {
		// The engine records are static, so they are emptied before each launch, or an earlier
		// test's registrations and results would leak in.
		NativeEngine.clear();
		server = new PayServer();
		GPV3Purchase.GPV3Config.PayURL = server.url();
		relaunch();
	}

	@After
	public void stop() {
		// IabHelper's paid flag is static, so resetting it keeps one paid test from making the
		// next one pay.
		IabHelper.setPaid(false);
		server.stop();
	}

	private void relaunch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		gpv3 = NativeEngine.get(GPV3Purchase.class);
	}

	/** Idles the main looper, in real time for the background HTTP, until done or 10 s pass. */
	private static void await(Callable<Boolean> done) throws Exception {
		// 1000 rounds of a 10 ms sleep give the 10 s limit. The sleep lets the HTTP threads run,
		// and idle() runs the callbacks they posted to the main looper.
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 1000);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private IntentForResult awaitStoreScreen() throws Exception {
		final IntentForResult[] started = new IntentForResult[1];
		// The one-element array lets the lambda hand out the intent it found.
		await(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivityForResult()) != null);
		return started[0];
	}

	private void pay(String productid, String userdata) {
		gpv3.payPurchase(productid, "Gems", "0.99", "cb", "uid1", "ch", userdata, "", "", "", "");
	}

	private void buy(String productid, String userdata, int resultCode) throws Exception {
		pay(productid, userdata);
		shadowOf(controller.get()).receiveResult(awaitStoreScreen().intent, resultCode, new Intent());
	}

	private List<Object> awaitDone() throws Exception {
		await(() -> {
			gpv3.update();
			return !NativeEngine.purchases.isEmpty();
		});
		// Removes the oldest result, so a later awaitDone waits for a new one.
		return NativeEngine.purchases.remove(0);
	}

	private boolean owned() {
		// billing_owned is the preferences file where IabHelper keeps paid purchases that are not
		// yet consumed.
		return !controller.get().getSharedPreferences("billing_owned", 0).getAll().isEmpty();
	}

	@Test
	public void paidPurchaseIsDeliveredAndFinished() throws Exception {
		IabHelper.setPaid(true);
		gpv3.startPurchase(0, 0);
		pay("gem100", "ud1");
		IntentForResult store = awaitStoreScreen();
		// The bare id gem100 reaches billing prefixed with the package name.
		assertEquals("com.zennobex.android.tinyfort.ru.gem100", store.intent.getStringExtra("sku"));
		shadowOf(controller.get()).receiveResult(store.intent, Activity.RESULT_OK, new Intent());
		// TF1 is the first order id a new PayServer hands out. currentorder comes back empty.
		assertEquals(Arrays.asList(1, "", "TF1", "ud1"), awaitDone());
		gpv3.update();
		// A second update reports nothing more, so each result is delivered once.
		assertTrue(NativeEngine.purchases.isEmpty());

		gpv3.finishPurchase("TF1");
		await(() -> !owned());
	}

	@Test
	public void failuresAreReported() throws Exception {
		gpv3.startPurchase(0, 0);
		// A failed store answer reports 0 with empty userdata. A refused order (empty productid)
		// and an unreachable server both hand back the userdata.
		buy("gem100", "unpaid", Activity.RESULT_OK);
		assertEquals(Arrays.asList(0, "", "", ""), awaitDone());

		pay("", "refused");
		assertEquals(Arrays.asList(0, "", "", "refused"), awaitDone());

		// With the server stopped, the order request cannot connect.
		server.stop();
		pay("gem100", "unreachable");
		assertEquals(Arrays.asList(0, "", "", "unreachable"), awaitDone());
	}

	@Test
	public void ownedPurchaseIsConsumedSilentlyAtNextLaunch() throws Exception {
		IabHelper.setPaid(true);
		gpv3.startPurchase(0, 0);
		buy("gem100", "ud1", Activity.RESULT_OK);
		assertEquals(1, awaitDone().get(0));
		// finishPurchase is never called, so the purchase stays owned. After the relaunch,
		// startPurchase must consume it without reporting a new result.
		controller.pause().stop().destroy();

		relaunch();
		gpv3.startPurchase(0, 0);
		await(() -> !owned());
		gpv3.update();
		assertTrue(NativeEngine.purchases.isEmpty());
	}

	@Test
	public void deliveredOnlyWhileStarted() throws Exception {
		// update delivers no result before startPurchase or after stopPurchase. The held result
		// arrives once startPurchase runs again.
		buy("gem100", "ud1", Activity.RESULT_CANCELED);
		gpv3.update();
		gpv3.startPurchase(0, 0);
		gpv3.stopPurchase();
		gpv3.update();
		assertTrue(NativeEngine.purchases.isEmpty());
		gpv3.startPurchase(0, 0);
		gpv3.update();
		assertEquals(1, NativeEngine.purchases.size());
	}

	@Test
	public void newOrderCancelsTheOneInFlight() throws Exception {
		pay("gem100", "first");
		pay("gem200", "second");
		// Only the second order reaches the store screen.
		assertEquals("com.zennobex.android.tinyfort.ru.gem200", awaitStoreScreen().intent.getStringExtra("sku"));
		// Gives the first order's HTTP answer time to arrive, so any store screen it still started
		// would be found below.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
	}
}
