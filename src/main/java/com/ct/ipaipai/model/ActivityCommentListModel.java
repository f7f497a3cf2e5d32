package com.ct.ipaipai.model;

/**
 * 评论列表..
 *
 */
public class ActivityCommentListModel {
	/**
	 * 评论ID
	 */
	public String id;
	/**
	 * 头像地址
	 */
	public String avatar;
	/**
	 * 用户id
	 */
	public String uid;
	/**
	 * 回复数
	 */
	public String replyCount;
	/**
	 * 用户昵称
	 */
	public String nickname;
	/**
	 * 评论日期
	 */
	public String commentDate;
	/**
	 * 评论内容
	 */
	public String comments;
}
