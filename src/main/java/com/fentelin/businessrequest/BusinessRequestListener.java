package com.fentelin.businessrequest;

/**
 * 业务请求结果监听接口
 */
public interface BusinessRequestListener {

	/**
	 * 返回网络请求结果
	 * 
	 * @param statusCode
	 *            状态码
	 * @param businessType
	 *            请求类型
	 * @param responseString
	 *            返回信息
	 */
	public void businessRequestDidFinish(int statusCode, int businessType,
			String responseString);
}
