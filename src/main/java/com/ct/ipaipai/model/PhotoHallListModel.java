package com.ct.ipaipai.model;

/**
 * Photo Hall列表model..
 *
 */
public class PhotoHallListModel {
	/**
	 * 作者名
	 */
	public String authorName;
	/**
	 * 图片ID
	 */
	public String id;
	/**
	 * 小图url
	 */
	public String miniImgUrl1;
	/**
	 * 图片名称
	 */
	public String name;
}
