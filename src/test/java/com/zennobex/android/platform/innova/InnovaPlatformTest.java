/*
 * Robolectric tests of InnovaPlatform sign-in. login shows a waiting dialog and starts the sign-in
 * screen for a result, which the tests answer through the shadow activity. A successful answer
 * fills the account id, session code, guest flag and token. update then reports the outcome to the
 * engine once, and the NativeEngine shadow records it in logins.
 */
package com.zennobex.android.platform.innova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.zennobex.android.tinyfort.ru.MainActivity;

import host.NativeEngine;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InnovaPlatformTest {
	private ActivityController<MainActivity> controller;
	private InnovaPlatform innova;

	@Before
	public void launch() {
		NativeEngine.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// AppId is set after launch but before login, which passes it to the sign-in screen as
		// appId.
		InnovaPlatform.Info.AppId = "4242";
		innova = NativeEngine.get(InnovaPlatform.class);
	}

	/** Plays the sign-in screen: answers the sign-in that login() started. */
	private void answerSignIn(int resultCode, Intent data) {
		ShadowActivity activity = shadowOf(controller.get());
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		// 7196 is the request code that login uses for the sign-in screen.
		assertEquals(7196, started.requestCode);
		assertEquals(4242, started.intent.getIntExtra("appId", 0));
		activity.receiveResult(started.intent, resultCode, data);
	}

	private void login() {
		innova.login();
		// Idling runs anything login posted to the main looper before the test looks for the
		// dialog or the started screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent account() {
		// The embryo flag set here is what the test expects isGuest to report.
		return new Intent().putExtra("accountId", 42L).putExtra("signInCode", "code1").putExtra("embryo", true);
	}

	@Test
	public void signInReportsTheAccount() {
		login();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(InnovaPlatform.Info.Waiting, shadowOf(dialog).getMessage());
		answerSignIn(Activity.RESULT_OK, account());

		assertTrue(innova.isLogined());
		assertEquals("42", innova.getUID());
		assertEquals("code1", innova.getSessionId());
		assertTrue(innova.isGuest());
		// The token is JSON built from the account id, written as a string, and the sign-in code.
		assertEquals("{\"type\":\"innova\",\"accountId\":\"42\",\"signInCode\":\"code1\"}", innova.getToken());
		assertFalse(dialog.isShowing());
		innova.update();
		// Two updates give one entry, so the outcome is reported once.
		innova.update();
		assertEquals(Arrays.asList(1), NativeEngine.logins);
	}

	@Test
	public void failureReReportAndLogout() {
		login();
		answerSignIn(Activity.RESULT_CANCELED, new Intent().putExtra("error", "Network down"));
		// A cancelled sign-in shows the error extra as a toast and leaves the user signed out. The
		// update after it reports 0.
		assertEquals("Network down", ShadowToast.getTextOfLatestToast());
		assertFalse(innova.isLogined());
		innova.update();

		login();
		answerSignIn(Activity.RESULT_OK, account());
		innova.update();
		// A login while already signed in starts no sign-in screen, yet the next update reports 1
		// again.
		login();
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		innova.update();
		// The entries are 0 from the failed try, 1 from the sign-in, and 1 from the login while
		// already signed in.
		assertEquals(Arrays.asList(0, 1, 1), NativeEngine.logins);

		innova.logout();
		assertFalse(innova.isLogined());
		controller.pause().stop().destroy();
	}
}
