package com.fentelin.upload;

import java.io.InputStream;

/**
 * 文件上传
 */
public interface BaseFileUpload {

	/**
	 * 异步上传，结果通过UploadListener返回
	 * 
	 * @param url
	 *            上传地址
	 * @param in
	 *            文件内容，上传后关闭
	 * @param fieldName
	 *            表单中文件项的名字
	 */
	public void upLoadFile(String url, InputStream in, String fieldName);

	/**
	 * 取消上传，之后不再回调
	 */
	public void cancel();
}
