package com.fentelin.upload;

/**
 * 上传状态监听接口
 */
public interface UploadListener {

	/**
	 * 上传状态变化（主线程）
	 * 
	 * @param status
	 *            4 开始，3 上传中，0 完成（失败也是0）
	 * @param percent
	 *            上传中时的百分比
	 * @param data
	 *            完成时为服务器返回的字符串，失败时为null
	 */
	public void onUploadStatusChanged(int status, int percent, Object data);
}
