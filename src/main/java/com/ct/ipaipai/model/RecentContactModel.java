package com.ct.ipaipai.model;

/**
 * 照片详细信息评论列表..
 *
 */
public class RecentContactModel {
	/**
	 * Unread count defaults to 0. iconUrl is held apart from avatar, and neither one fills the
	 * other.
	 */
	public int unread;
	public String iconUrl;
	/**
	 * 头像地址
	 */
	public String avatar;
	/**
	 * 用户id
	 */
	public String uid;
	/**
	 * id
	 */
	public String id;
	/**
	 * 名称
	 */
	public String name;
	/**
	 * 消息时间
	 */
	public String time;
	/**
	 * 消息内容
	 */
	public String comment;
	/**
	 * 消息内容
	 */
	public String msg;
	/**
	 * authorId
	 */
	public String authorId;
	/**
	 * activityId
	 */
	public String activityId;
	/**
	 * id
	 */
	public String linkId;
	/**
	 * 回复数
	 */
	public String replyCount;
}
