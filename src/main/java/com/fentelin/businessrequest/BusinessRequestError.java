package com.fentelin.businessrequest;

/**
 * 错误信息代码
 */
public class BusinessRequestError {

	/** 获取错误*/
	public static final int FAIL = 0;
	/** 获取成功*/
	public static final int SUCCESS = 1;
	/** 请求被取消 */
	public static final int CANCELED = 2;
}
