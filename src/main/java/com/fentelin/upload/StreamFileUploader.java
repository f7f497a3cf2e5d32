package com.fentelin.upload;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentelin.file.FileUtily;
import com.fentelin.log.Log;
import com.fentelin.thread.ThreadPoolUtily;

/**
 * 以流的方式上传图片：multipart/form-data，一个文件项（upload.jpg，image/jpeg）
 */
public class StreamFileUploader implements BaseFileUpload {

	private static final int TIMEOUT = 30000;
	private static final String BOUNDARY = "----FentelinUploadBoundary";

	private final UploadListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile HttpURLConnection mConnection;
	/** 每次取消加一，取消前的上传不再回调 */
	private int mGeneration;

	/**
	 * @param context
	 *            当前Activity的上下文
	 * @param listener
	 *            上传回调的监听器
	 */
	public StreamFileUploader(Context context, UploadListener listener) {
		mListener = listener;
	}

	@Override
	public void upLoadFile(final String url, final InputStream in,
			final String fieldName) {
		// The generation is captured at call time. After a cancel, every post from this upload is
		// dropped, including the one made right here.
		final int generation = mGeneration;
		post(generation, 4, 0, null);
		ThreadPoolUtily.execute(new Runnable() {
			@Override
			public void run() {
				// The final post has status 0 and carries the server's response text, or null on
				// failure.
				post(generation, 0, 0, upload(generation, url, in, fieldName));
			}
		});
	}

	@Override
	public void cancel() {
		mGeneration++;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			// Disconnecting aborts a blocking write or read on the worker thread, which then fails
			// into the catch.
			connection.disconnect();
		}
	}

	private void post(final int generation, final int status,
			final int percent, final Object data) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// mGeneration is compared on the main thread, where the callback runs.
				if (generation == mGeneration) {
					mListener.onUploadStatusChanged(status, percent, data);
				}
			}
		});
	}

	/**
	 * @return 服务器返回的内容，失败时为null
	 */
	private String upload(int generation, String url, InputStream in,
			String fieldName) {
		HttpURLConnection connection = null;
		try {
			try {
				// available() serves as the total size. When it is 0, no progress is ever posted.
				long total = in.available();
				connection = (HttpURLConnection) new URL(url)
						.openConnection();
				mConnection = connection;
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + BOUNDARY);
				// Chunked mode sends the body as it is written, so the file is never held whole in
				// memory and no length is needed.
				connection.setChunkedStreamingMode(8192);
				OutputStream out = connection.getOutputStream();
				// The multipart header for the single file part. The closing boundary below starts
				// with CRLF to end the file data.
				out.write(("--" + BOUNDARY + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + fieldName
						+ "\"; filename=\"upload.jpg\"\r\n"
						+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				byte[] buffer = new byte[8192];
				long sent = 0;
				int percent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					sent += n;
					// Example: total 200,000 and sent 8,192 gives 4. The cap at 100 covers streams
					// that yield more than available() reported.
					int p = total > 0 ? (int) Math.min(100, sent * 100 / total) : 0;
					if (p != percent) {
						percent = p;
						post(generation, 3, percent, null);
					}
				}
				out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				out.close();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.d(this, url + ": HTTP " + connection.getResponseCode());
					connection.disconnect();
					return null;
				}
				byte[] data = FileUtily.readBytes(connection.getInputStream());
				return data == null ? null : new String(data, "UTF-8");
			} finally {
				// The input stream is closed on every path, including failures.
				in.close();
			}
		} catch (Exception e) {
			Log.d(this, url + ": " + e);
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}
}
