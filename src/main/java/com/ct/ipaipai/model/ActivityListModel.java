package com.ct.ipaipai.model;

/**
 * 活动列表..
 *
 */
public class ActivityListModel {
	/**
	 * 活动ID
	 */
	public String activityId;
	/**
	 * 活动名
	 */
	public String name;
	/**
	 * 活动结束图标
	 */
	public String endTime;
	/**
	 * 活动地点
	 */
	public String addr;
	/**
	 * 根据当前时间和活动结束时间计算时间格式化后的时间 如： “10时”
	 */
	public String time;
	/**
	 * 缩略图url
	 */
	public String activityImgUrl;
	/**
	 * 标识 0常规 1热点活动
	 */
	public String category;
	
	
	
    
}
