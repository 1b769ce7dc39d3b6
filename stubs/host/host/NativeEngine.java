package host;

import com.zennobex.android.gpv3purchase.GPV3Purchase;
import com.zennobex.android.jgxcore.JNIApp;
import com.zennobex.android.platform.appsflyer.AppsFlyer;
import com.zennobex.android.platform.innova.InnovaPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the game's native engine (libjgxcore, libjgxgpv3, libjgxinnova, libappsflyer):
 * Robolectric shadows of the four classes with natives, registered in robolectric.properties.
 * setJavaObject records the object, as the engine keeps it to call it; nativeOnLoginDone and
 * nativeOnPurchaseDone record their arguments in order. Nothing more.
 */
public final class NativeEngine {
	public static final Map<Class<?>, Object> objects = new LinkedHashMap<Class<?>, Object>();
	public static final List<Integer> logins = new ArrayList<Integer>();
	public static final List<List<Object>> purchases = new ArrayList<List<Object>>();

	public static <T> T get(Class<T> type) {
		return type.cast(objects.get(type));
	}

	public static void clear() {
		objects.clear();
		logins.clear();
		purchases.clear();
	}

	@Implements(JNIApp.class)
	public static class JNIAppShadow {
		@RealObject JNIApp real;

		@Implementation
		protected void setJavaObject() {
			objects.put(JNIApp.class, real);
		}
	}

	@Implements(AppsFlyer.class)
	public static class AppsFlyerShadow {
		@RealObject AppsFlyer real;

		@Implementation
		protected void setJavaObject() {
			objects.put(AppsFlyer.class, real);
		}
	}

	@Implements(InnovaPlatform.class)
	public static class InnovaShadow {
		@RealObject InnovaPlatform real;

		@Implementation
		protected void setJavaObject() {
			objects.put(InnovaPlatform.class, real);
		}

		@Implementation
		protected void nativeOnLoginDone(int success) {
			logins.add(success);
		}
	}

	@Implements(GPV3Purchase.class)
	public static class GPV3Shadow {
		@RealObject GPV3Purchase real;

		@Implementation
		protected void setJavaObject() {
			objects.put(GPV3Purchase.class, real);
		}

		@Implementation
		protected void nativeOnPurchaseDone(int result, String currentorder, String orderID, String userdata) {
			purchases.add(Arrays.<Object>asList(result, currentorder, orderID, userdata));
		}
	}
}
