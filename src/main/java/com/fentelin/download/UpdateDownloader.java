package com.fentelin.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentelin.log.Log;
import com.fentelin.thread.ThreadPoolUtily;

/**
 * 升级包下载：可暂停、继续、取消
 */
public class UpdateDownloader {

	/** 开始，fileSize为总大小 */
	private static final int STATUS_START = 10;
	/** 下载中，fileSize为已下载的字节数 */
	private static final int STATUS_PROGRESS = 3;
	/** 完成，filePath为保存的文件 */
	private static final int STATUS_FINISHED = 5;
	/** 网络错误 */
	private static final int STATUS_NET_ERROR = 6;
	/** 文件错误 */
	private static final int STATUS_FILE_ERROR = 11;

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** 当前下载的id，取消时加一，旧的下载随之停止且不再回调 */
	private volatile int mCurrentId;
	private volatile boolean mPaused;
	private volatile HttpURLConnection mConnection;

	public UpdateDownloader(Context context) {
	}

	/**
	 * 开始下载
	 * 
	 * @param tag
	 *            回调时原样返回
	 * @param url
	 *            文件地址
	 * @param listener
	 *            状态监听
	 * @param savePath
	 *            保存的文件路径
	 */
	public synchronized void download(final Object tag, final String url,
			final DownloadListener listener, final String savePath) {
		// Each call takes a new id. Any earlier download now sees a different mCurrentId, stops at
		// its next check, and its pending callbacks are dropped.
		final int id = ++mCurrentId;
		mPaused = false;
		// Wakes an earlier download's thread parked in the pause wait so it can see the new id and
		// exit.
		notifyAll();
		ThreadPoolUtily.execute(new Runnable() {
			@Override
			public void run() {
				int status = download(id, url, savePath, tag, listener);
				// Every outcome except finished deletes the partial file. A cancel counts here
				// too, because the loop returns STATUS_NET_ERROR for it.
				if (status != STATUS_FINISHED) {
					new File(savePath).delete();
				}
				// The final status is reported only if no cancel or newer download came in. post()
				// checks again on the main thread, because a cancel can arrive in between.
				if (id == mCurrentId) {
					post(tag, id, listener, status, 0, savePath);
				}
			}
		});
	}

	/**
	 * 暂停（下载线程等待）
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * 继续
	 */
	public synchronized void resume() {
		mPaused = false;
		notifyAll();
	}

	/**
	 * 取消：停止下载，删除已下载的部分，不再回调
	 */
	public synchronized void canceled() {
		// Bumping the id rather than setting a flag stops the loop at its next check and silences
		// every post already queued.
		mCurrentId++;
		notifyAll();
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			// Disconnecting unblocks a read waiting in in.read(); the read then throws and the
			// loop ends.
			connection.disconnect();
		}
	}

	private void post(final Object tag, final int id,
			final DownloadListener listener, final int status,
			final int fileSize, final String filePath) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (id == mCurrentId) {
					listener.onDownloadStatusChanged(tag, id, status, fileSize,
							filePath);
				}
			}
		});
	}

	/**
	 * 下载到文件（在线程池中）
	 * 
	 * @return 结束时的状态（取消时不回调）
	 */
	private int download(int id, String url, String savePath, Object tag,
			DownloadListener listener) {
		InputStream in;
		int total;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			mConnection = connection;
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(this, url + ": HTTP " + connection.getResponseCode());
				return STATUS_NET_ERROR;
			}
			total = connection.getContentLength();
			in = connection.getInputStream();
		} catch (Exception e) {
			Log.d(this, url + ": " + e);
			return STATUS_NET_ERROR;
		}
		// total is the Content-Length, or -1 when the server does not send one.
		post(tag, id, listener, STATUS_START, total, null);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(savePath);
			byte[] buffer = new byte[16384];
			int done = 0;
			int percent = -1;
			while (true) {
				synchronized (this) {
					// The wait also ends on a cancel or a newer download, since both change the id
					// and call notifyAll().
					while (mPaused && id == mCurrentId) {
						wait();
					}
				}
				if (id != mCurrentId) {
					return STATUS_NET_ERROR;
				}
				int n;
				try {
					n = in.read(buffer);
				} catch (IOException e) {
					Log.d(this, url + ": " + e);
					return STATUS_NET_ERROR;
				}
				if (n == -1) {
					break;
				}
				out.write(buffer, 0, n);
				done += n;
				// 每过1%（不知道总大小时每次）报告一次进度
				int p = total > 0 ? (int) (done * 100L / total) : done;
				if (p != percent) {
					percent = p;
					post(tag, id, listener, STATUS_PROGRESS, done, null);
				}
			}
			out.close();
			out = null;
			return STATUS_FINISHED;
		} catch (Exception e) {
			Log.d(this, savePath + ": " + e);
			return STATUS_FILE_ERROR;
		} finally {
			try {
				// in is never null here, because the first try returns on every failure.
				in.close();
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// 忽略
			}
		}
	}
}
