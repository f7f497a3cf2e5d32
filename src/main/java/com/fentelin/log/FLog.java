package com.fentelin.log;

/**
 * 固定标签的调试日志
 */
public class FLog {

	private static final String TAG = "FLog";

	public static void i(String message) {
		// String.valueOf turns a null message into the text "null".
		android.util.Log.i(TAG, String.valueOf(message));
	}
}
