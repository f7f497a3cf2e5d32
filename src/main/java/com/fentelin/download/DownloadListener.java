package com.fentelin.download;

/**
 * 下载状态监听接口
 */
public interface DownloadListener {

	/**
	 * 下载状态变化（主线程）
	 * 
	 * @param tag
	 *            download时传入的tag
	 * @param id
	 *            下载id
	 * @param status
	 *            10 开始，3 下载中，5 完成，6 网络错误，11 文件错误
	 * @param fileSize
	 *            开始时为文件总大小，下载中时为已下载的字节数
	 * @param filePath
	 *            完成时为保存的文件路径
	 */
	public void onDownloadStatusChanged(Object tag, int id, int status,
			int fileSize, String filePath);
}
