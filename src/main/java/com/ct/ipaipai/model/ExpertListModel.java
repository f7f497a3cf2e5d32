package com.ct.ipaipai.model;

import java.io.Serializable;

/**
 * 专家点评列表..
 *
 */
public class ExpertListModel implements Serializable {
	/**
	 * 头像地址
	 */
	public String avatar;
	/**
	 * 用户id
	 */
	public String uid;
	/**
	 * ID
	 */
	public String id;
	/**
	 * 评论Id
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
	 * 评论创建日期
	 */
	public String createTime;
	/**
	 * 评论内容
	 */
	public String comment;
}
