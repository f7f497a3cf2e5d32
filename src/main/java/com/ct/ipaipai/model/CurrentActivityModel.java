package com.ct.ipaipai.model;

/**
 * 首页 登录时，传递过来的current_activity_list型模块的类..
 *
 */
public class CurrentActivityModel {
	/**
	 * 活动ID
	 */
	public String id;
	/**
	 * 活动名称
	 */
	public String name;
	/**
	 * 活动标签
	 */
	public String tag;
}
