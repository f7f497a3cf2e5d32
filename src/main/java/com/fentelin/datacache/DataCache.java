package com.fentelin.datacache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

import android.content.Context;

import com.fentelin.basehttprequest.BaseHttpRequest;
import com.fentelin.businessrequest.BusinessRequestError;

/**
 * 缓存管理器：先请求网络，网络失败且不强制从网络获取时用上次成功的数据
 */
public class DataCache extends BaseHttpRequest {

	/** 各实例共用：请求（地址+参数）到上次成功返回的数据，只在主线程访问 */
	private static final Map<String, String> sCache = new HashMap<String, String>();

	private boolean mForceFromNet;

	/**
	 * 发出请求
	 * 
	 * @param context
	 *            上下文
	 * @param listener
	 *            结果监听
	 * @param id
	 *            请求id，原样返回
	 * @param url
	 *            完整的地址
	 * @param params
	 *            表单参数，为null时用GET
	 */
	public void request(Context context, final DataCacheListener listener,
			final int id, String url, List<NameValuePair> params) {
		// Form parameters are part of the key, so one url with different parameters is cached
		// separately. Example: "a.action|page=2".
		final String key = params == null ? url : url + "|" + encode(params);
		// Captured at send time, so a later setForceFromNet() does not affect requests already
		// sent.
		final boolean forceFromNet = mForceFromNet;
		send(url, params, new ResponseHandler() {
			@Override
			public void onResponse(String response) {
				if (response != null) {
					// Only successful responses are stored. Entries are never removed, so one is
					// kept for each distinct key.
					sCache.put(key, response);
				} else if (!forceFromNet) {
					// Fallback to the last success. With no earlier success this is still null and
					// reported as FAIL.
					response = sCache.get(key);
				}
				listener.getDataFinished(
						response == null ? BusinessRequestError.FAIL
								: BusinessRequestError.SUCCESS, id, response,
						DataCache.this);
			}
		});
	}

	/**
	 * @param force
	 *            true 只从网络获取，不用缓存
	 */
	public void setForceFromNet(boolean force) {
		mForceFromNet = force;
	}
}
