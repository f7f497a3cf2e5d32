package com.fentelin.config;

import android.content.Context;

/**
 * 配置，每次调用传入上下文
 */
public class ContextConfig {

	/**
	 * @return 保存的值，没有时为null
	 */
	public static String getString(String key, Context context) {
		// Reads the same file as Config, so keys share one namespace with Config's booleans.
		return context.getSharedPreferences(Config.NAME, Context.MODE_PRIVATE)
				.getString(key, null);
	}

	/**
	 * 保存字符串，value为null时删除该项
	 */
	public static void saveString(String key, String value, Context context) {
		context.getSharedPreferences(Config.NAME, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}
}
