package com.ct.ipaipai.model;

/**
 * 待上传照片model..
 *
 */
public class PhotoForUploadModel {
	/**
	 * 是否被选中
	 */
	public boolean select = false;
	/**
	 * 上传文件完整路径
	 */
	public String fullFilePath;
	
}
