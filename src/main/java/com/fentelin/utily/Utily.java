package com.fentelin.utily;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 设备、版本、界面相关的工具
 */
public class Utily {

	private static Context sContext;

	/**
	 * 初始化（应用启动时调用）
	 */
	public static void init(Context context) {
		// Holding the application context keeps no activity alive. init must run before any method
		// that uses sContext, or they throw NullPointerException.
		sContext = context.getApplicationContext();
	}

	/**
	 * @return 设备IMEI，取不到时为ANDROID_ID，都没有时为""
	 */
	public static String getDeviceImei() {
		// The device id can be null or empty, for example on a device without telephony, so
		// ANDROID_ID is read instead.
		String imei = getTelephonyManager().getDeviceId();
		if (TextUtils.isEmpty(imei)) {
			imei = Settings.Secure.getString(sContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return imei == null ? "" : imei;
	}

	/**
	 * @return SIM卡IMSI，没有时为""
	 */
	public static String getDeviceIMSI() {
		String imsi = getTelephonyManager().getSubscriberId();
		return imsi == null ? "" : imsi;
	}

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) sContext
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * @return 系统相册DCIM目录（结尾带分隔符），SD卡不可用时为""
	 */
	public static String getSystemDCIMPath(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return "";
		}
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath()
				+ File.separator;
	}

	/**
	 * @return 版本号versionCode
	 */
	public static String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			// If the package lookup fails, the result is "" rather than null or an exception.
			return "";
		}
	}

	/**
	 * @return 版本名versionName
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * @return SD卡根目录（结尾不带分隔符）
	 */
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideInputMethod(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With nothing focused, the decor view still supplies a window token to hide the
			// keyboard from.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 生成按状态切换的背景，-1表示该状态没有图
	 * 
	 * @param normalRes
	 *            普通状态
	 * @param pressedRes
	 *            按下（及获得焦点、选中）状态
	 * @param disabledRes
	 *            不可用状态
	 */
	public static Drawable getStateDrawable(int normalRes, int pressedRes,
			int disabledRes) {
		Resources res = sContext.getResources();
		StateListDrawable drawable = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, in the order added. Disabled
		// goes first so a disabled button never shows the pressed image.
		if (disabledRes != -1) {
			drawable.addState(new int[] { -android.R.attr.state_enabled },
					res.getDrawable(disabledRes));
		}
		if (pressedRes != -1) {
			int[] states = { android.R.attr.state_pressed,
					android.R.attr.state_focused, android.R.attr.state_selected };
			for (int state : states) {
				drawable.addState(new int[] { state },
						res.getDrawable(pressedRes));
			}
		}
		if (normalRes != -1) {
			// The empty state set matches every state, so it must be added last. Added earlier, it
			// would hide the pressed and disabled images.
			drawable.addState(new int[0], res.getDrawable(normalRes));
		}
		return drawable;
	}
}
