package com.ct.ipaipai.model;

/**
 * 云相册中的活动相册..
 *
 */
public class CloudActivityAlbumModel {
	/**
	 * 活动ID
	 */
	public String activityId;
	/**
	 * banner url
	 */
	public String bannerUrl;
	/**
	 * activityName name
	 */
	public String name;
    
}
