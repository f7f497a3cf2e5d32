package com.ct.ipaipai.model;

/**
 * banner..
 *
 */
public class BannerModel {
	/**
	 * banner图片URL
	 */
	public String imgUrl;
	/**
	 * banner活动ID
	 */
	public String activityId;
	/**
	 * banner link地址
	 */
	public String url;
	/**
	 * 开机画面地址
	 */
	public String contentUrl;
	/**
	 * 开机画面name
	 */
	public String contentName;
	/**
	 * banner关联
	 */
	public String linkData;
	
}
