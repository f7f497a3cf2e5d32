package com.ct.ipaipai;

import com.fentelin.log.Log;

/**
 * 未捕获异常的处理：记录日志后交给系统原来的处理（结束程序）
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static CrashHandler sInstance;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler()
	{
		// Read when the singleton is first built, before this object can be installed as the
		// default handler, so the earlier handler is kept and not this one.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static synchronized CrashHandler getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.s(IPaiPaiApplication.getInstance(), CrashHandler.class.getName(), 0, null, ex,
				"uncaughtException, thread: " + thread.getName());
		if (mDefaultHandler != null)
		{
			// Passing the crash on keeps the original behaviour after logging.
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
