package com.ct.ipaipai.model;

/**
 *  PhotoDetailImageModel comments型模块的类
 *
 */
public class PhotoDetailCommentModel {
	/**
	 * No defaults here, so uid, nickname and avatar are null until a caller sets them.
	 */
	public String uid;
	public String nickname;
	public String avatar;
	//用户ID
	public String id;
	//评论ID
	public String linkId;
	//评论时间
	public String createTime;
	//跟新时间
	public String modifyTime;
	//状态 0:未读 1:已读
	public String state;
	//类型
	public String type;
	//评论内容
	public String comment;
	//回复数
	public int commentCount;
	

}
