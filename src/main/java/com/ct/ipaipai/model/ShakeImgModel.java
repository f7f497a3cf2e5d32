package com.ct.ipaipai.model;

/**
 * 摇一摇图片model..
 *
 */
public class ShakeImgModel {
	/**
	 * 图片url
	 */
	public String url;
	/**
	 * 图片ID
	 */
	public String id;
	
}
