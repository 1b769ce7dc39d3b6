package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.zennobex.android.gpv3purchase.GPV3Purchase;
import com.zennobex.android.tinyfort.ru.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Android host's part for MainActivity under Robolectric and prints what the
 * engine stand-in and the other stand-ins got. Run it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		PayServer payServer = new PayServer();
		GPV3Purchase.GPV3Config.PayURL = payServer.url();
		System.out.println("pay server at " + payServer.url());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		for (Object registered : NativeEngine.objects.values())
			System.out.println("engine got: " + registered.getClass().getName());
		System.out.println("Flurry session open, key " + FlurryAgent.sessionKey);
		System.out.println("AppsFlyer launch tracked, dev key " + AppsFlyerLib.devKey);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPV3Purchase"))
			System.out.println("billing: " + item.msg);
		controller.pause().stop().destroy();
		System.out.println("Flurry session " + (FlurryAgent.sessionKey == null ? "ended" : "still open"));
		payServer.stop();
	}
}
