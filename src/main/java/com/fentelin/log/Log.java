package com.fentelin.log;

import android.content.Context;

/**
 * 日志
 */
public class Log {

	private static final String TAG = "fentelin";

	/**
	 * 记录捕获到的错误
	 * 
	 * @param context
	 *            上下文
	 * @param className
	 *            出错的类名
	 * @param line
	 *            出错的行号
	 * @param unused
	 *            未用
	 * @param e
	 *            异常，可为null
	 * @param message
	 *            说明
	 */
	public static void s(Context context, String className, int line,
			String unused, Throwable e, String message) {
		// The class name is used as the tag. e may be null, and then only the message is logged.
		android.util.Log.e(className, "line " + line + ": " + message, e);
	}

	/**
	 * 调试信息
	 * 
	 * @param caller
	 *            调用者，可为null
	 * @param message
	 *            信息
	 */
	public static void d(Object caller, String message) {
		// A null caller uses the fixed tag; otherwise the caller's simple class name is the tag.
		android.util.Log.d(caller == null ? TAG : caller.getClass()
				.getSimpleName(), String.valueOf(message));
	}
}
