package com.fentelin.datacache;

/**
 * 数据请求结果监听接口
 */
public interface DataCacheListener {

	/**
	 * 返回数据请求结果（主线程）
	 * 
	 * @param errorCode
	 *            1 成功，0 失败
	 * @param listenerId
	 *            请求id
	 * @param responseString
	 *            返回的数据，失败时为null
	 * @param dataCache
	 *            发出请求的DataCache
	 */
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache dataCache);
}
