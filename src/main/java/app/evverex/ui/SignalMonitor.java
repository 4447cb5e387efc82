/*
 * Device checks that decide whether a signal workaround is needed, plus removal of the telephony
 * data-state listener. needsSignalWorkaround combines API level, manufacturer and
 * battery-optimisation exemption. The exemption check calls PowerManager through reflection and
 * yields false on any error.
 */
package app.evverex.ui;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.evverex_impl.MainAct;
import com.selrovio.evverex_impl.Receive;

import java.lang.reflect.Method;

public final class SignalMonitor {
	public static String mobileApn;

	public boolean dozeOff;

	public boolean listening;

	public final DataStateListener stateListener = new DataStateListener(this);

	public static boolean isIgnoringBatteryOptimizations(Context context) {
		// No battery optimization before API 23
		if (Build.VERSION.SDK_INT < 23)
			return true;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isDozeOff = false;
		try {
			// getDeclaredMethod finds only methods declared on the runtime class itself. If the
			// method is inherited or absent, the exception is caught and false is returned.
			Class<?> pmClass = Class.forName(pm.getClass().getName());
			Method method = pmClass.getDeclaredMethod("isIgnoringBatteryOptimizations", String.class);
			method.setAccessible(true);
			isDozeOff = (Boolean) method.invoke(pm, context.getPackageName());
			log("isDozeOff=" + isDozeOff);
		} catch (Exception e) {
			if (MainAct.debug)
				e.printStackTrace();
		}
		return isDozeOff;
	}

	public static boolean isHuawei() {
		if (MainAct.debug)
			log("MANUFACTURER=" + Build.MANUFACTURER);
		return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean needsSignalWorkaround(Context context) {
		boolean isNougat = Build.VERSION.SDK_INT >= 24;
		boolean isAsus = isAsus();
		boolean isDozeOff = isIgnoringBatteryOptimizations(context);
		boolean isHuawei = isHuawei();
		// && binds before ||. Traces: on API 23 a non-Asus device returns true; on API 26 a
		// non-Asus, non-Huawei device returns true only when exempt; Asus always returns false,
		// and Huawei returns false on API 24 and up.
		return !(isAsus || isHuawei && isNougat || isNougat && !isDozeOff);
	}

	public static boolean isAsus() {
		if ("asus".equalsIgnoreCase(Build.MANUFACTURER))
			return true;
		String model = Build.MODEL;
		// A model containing "ASUS_" (case-sensitive) counts as Asus even when the manufacturer
		// string differs.
		if (TextUtils.isEmpty(model) || !model.contains("ASUS_"))
			return false;
		return true;
	}

	public static void log(String message) {
		if (Receive.debugEnabled || MainAct.debug)
			Log.d("**evverex SignalUtil", message);
	}

	public final void stopListening(Context context) {
		// Below API 21 nothing is unregistered, and listening is left as it was.
		if (Build.VERSION.SDK_INT >= 21) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
			// "phone" is the TELEPHONY_SERVICE name, and 0 is LISTEN_NONE, which unregisters the
			// listener.
			tm.listen(stateListener, 0);
			log("REMOVE stateListener");
			listening = false;
		}
	}
}
