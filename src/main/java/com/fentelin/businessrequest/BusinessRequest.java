package com.fentelin.businessrequest;

import java.util.List;

import org.apache.http.NameValuePair;

import android.content.Context;

import com.fentelin.basehttprequest.BaseHttpRequest;

/**
 * 业务请求：一次性的请求，结果在主线程交给BusinessRequestListener
 */
public class BusinessRequest extends BaseHttpRequest {

	public BusinessRequest(Context context) {
	}

	/**
	 * 发出请求
	 * 
	 * @param listener
	 *            结果监听，状态码见BusinessRequestError
	 * @param id
	 *            请求类型，原样返回
	 * @param url
	 *            完整的地址
	 * @param params
	 *            表单参数，为null时用GET
	 */
	public void request(final BusinessRequestListener listener, final int id,
			String url, List<NameValuePair> params) {
		// A failed request arrives as FAIL with null data. Any body, even an empty string, is
		// SUCCESS.
		send(url, params, new ResponseHandler() {
			@Override
			public void onResponse(String response) {
				listener.businessRequestDidFinish(
						response == null ? BusinessRequestError.FAIL
								: BusinessRequestError.SUCCESS, id, response);
			}
		});
	}
}
