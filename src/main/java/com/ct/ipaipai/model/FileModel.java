package com.ct.ipaipai.model;

/**
 * 本地相册列表..
 *
 */
public class FileModel {
	/**
	 * 文件名
	 */
	public String fileName;
	/**
	 * 文件完整路径
	 */
	public String fileFullPath;
	/**
	 * 文件大小
	 */
	public long fileSize;
	/**
	 * flag
	 */
	public int flag;
	/**
	 * 是否被选中
	 */
	public boolean selected;
    
}
