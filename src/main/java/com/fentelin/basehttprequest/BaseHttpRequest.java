package com.fentelin.basehttprequest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fentelin.file.FileUtily;
import com.fentelin.log.Log;
import com.fentelin.thread.ThreadPoolUtily;

/**
 * HTTP请求基类：在线程池中请求，结果在主线程返回；有会话时带上JSESSIONID
 */
public class BaseHttpRequest {

	/** 服务器会话id，登录成功后设置 */
	public static volatile String JSESSION_ID;

	/**
	 * Milliseconds, applied to connecting and to each read separately.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * 请求结果（主线程）
	 */
	protected interface ResponseHandler {
		/**
		 * @param response
		 *            返回内容，失败时为null
		 */
		void onResponse(String response);
	}

	/**
	 * Responses are always delivered on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<HttpURLConnection> mConnections = new ArrayList<HttpURLConnection>();
	/** 每次取消加一，取消前发出的请求不再返回结果 */
	private int mGeneration;

	/**
	 * 发出请求：params不为null时以表单POST，否则GET
	 */
	protected void send(final String url, final List<NameValuePair> params,
			final ResponseHandler handler) {
		// The generation is captured at send time and compared when the result arrives on the main
		// thread.
		final int generation = mGeneration;
		ThreadPoolUtily.execute(new Runnable() {
			@Override
			public void run() {
				final String response = execute(url, params);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Requests sent before the latest cancel() are dropped here. The handler
						// never sees them, not even as null.
						if (generation == mGeneration) {
							handler.onResponse(response);
						}
					}
				});
			}
		});
	}

	/**
	 * 取消已发出的请求，它们不再返回结果
	 */
	public void cancel() {
		// The generation is bumped first, so results already queued on the main thread are
		// dropped. Disconnecting makes in-flight reads fail sooner.
		mGeneration++;
		synchronized (mConnections) {
			for (HttpURLConnection connection : mConnections) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 把参数编码成表单
	 */
	protected static String encode(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Null values are written as an empty value. Example: a="x y", b=null gives
			// "a=x+y&b=".
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				sb.append('=');
				if (pair.getValue() != null) {
					sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
		} catch (Exception e) {
			// UTF-8总是支持的
		}
		return sb.toString();
	}

	/**
	 * Returns null for any failure and for any status other than 200. finally always removes the
	 * connection, so the list holds only requests still in flight.
	 */
	private String execute(String url, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			synchronized (mConnections) {
				mConnections.add(connection);
			}
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (!TextUtils.isEmpty(JSESSION_ID)) {
				connection.setRequestProperty("Cookie", "JSESSIONID="
						+ JSESSION_ID);
			}
			if (params != null) {
				byte[] body = encode(params).getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				// The body is already encoded, so its byte length is known up front.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(this, url + ": HTTP " + connection.getResponseCode());
				connection.disconnect();
				return null;
			}
			byte[] data = FileUtily.readBytes(connection.getInputStream());
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			Log.d(this, url + ": " + e);
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		} finally {
			synchronized (mConnections) {
				mConnections.remove(connection);
			}
		}
	}
}
