package com.fentelin.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池：网络请求、图片加载、上传下载都在这里执行
 */
public class ThreadPoolUtily {

	private static ExecutorService sExecutor;

	/**
	 * 初始化线程池（应用启动时调用）
	 */
	public static synchronized void init() {
		if (sExecutor == null) {
			// A cached pool has no thread limit and reuses idle threads.
			sExecutor = Executors.newCachedThreadPool();
		}
	}

	/**
	 * 在线程池中执行任务
	 */
	public static void execute(Runnable task) {
		// Creates the pool on first use if init() was never called. init() is synchronized, so
		// only one pool is made.
		init();
		sExecutor.execute(task);
	}
}
