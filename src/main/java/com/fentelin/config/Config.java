package com.fentelin.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全局配置，保存在SharedPreferences中
 */
public class Config {

	/** 配置文件名 */
	static final String NAME = "config";

	private static SharedPreferences sPreferences;

	/**
	 * 初始化（应用启动时调用）
	 */
	public static void init(Context context) {
		// Must run before the other methods, which use sPreferences. The file is shared with
		// ContextConfig.
		sPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return 保存的值，没有时为false
	 */
	public static boolean getBoolean(String key) {
		return sPreferences.getBoolean(key, false);
	}

	public static void saveBoolean(String key, boolean value) {
		// commit() writes synchronously on the calling thread.
		sPreferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * getBoolean returns false both for a saved false and for a missing key. This tells them
	 * apart.
	 */
	public static boolean checkKeyExists(String key) {
		return sPreferences.contains(key);
	}
}
