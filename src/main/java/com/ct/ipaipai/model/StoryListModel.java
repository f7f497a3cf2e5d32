package com.ct.ipaipai.model;

/**
 *  视频列表..
 *
 */
public class StoryListModel {
	/**
	 *  S视频ID
	 */
	public String storyId;
	/**
	 *  用户ID
	 */
	public String uid;
	/**
	 * 视频名称
	 */
	public String name;
	/**
	 *  视频图url
	 */
	public String storyImgUrl;
	/**
	 * 标识 0常规 1热点活动
	 */
	public String category;
	
	/**
	 *视频介绍
	 */
	public String desc;
	
	/**
	 * Both are kept as plain strings; nothing here parses or counts them.
	 */
	public String commentCount;
	public String comments;
	
	
	

	
	

	
}
