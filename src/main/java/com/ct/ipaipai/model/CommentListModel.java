package com.ct.ipaipai.model;

import java.io.Serializable;

/**
 * 评论列表..
 *
 */
public class CommentListModel implements Serializable {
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
	 * 评论id
	 */
	public String linkId;
	/**
	 * 用户昵称
	 */
	public String nickname;
	/**
	 * 回复数
	 */
	public String replyCount;
	/**
	 * 评论日期
	 */
	public String createTime;
	/**
	 * 评论内容
	 */
	public String comment;
	/**
	 * 作者id
	 */
	public String authorId;
}
