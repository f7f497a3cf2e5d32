package com.ct.ipaipai.model;

import java.util.List;

/**
 * Same field names and types as DynamicModel, but the two classes are separate; a field added to
 * one is not added to the other, and only DynamicModel has copy().
 */
public class StoryPhotoModel {
	/**
	 * 头像图片地址
	 */
	public String posterIconUrl;
	/**
	 * Separate from posterPhotoUrl and posterIconUrl; nothing keeps isFollowed and follow in step
	 * either.
	 */
	public String avatar;
	/**
	 * 是否已关注
	 */
	public String isFollowed;
	/**
	 * 作品发布者用户ID
	 */
	public String authorId;
	/**
	 * 作品发布者用户昵称
	 */
	public String posterName;
	/**
	 * 作品发布者头像地址
	 */
	public String posterPhotoUrl;
	/**
	 * 作品发布时间
	 */
	public String postTime;
	/**
	 * 作品转贴用户头像地址
	 */
	public String srcAvatar;
	/**
	 * 作品ID
	 */
	public String photoId;
	/**
	 * 作品名称
	 */
	public String photoName;
	/**
	 * 作品描述
	 */
	public String postDesc;
	/**
	 * 照片机型
	 */
	public String model;
	/**
	 * 照片拍摄地
	 */
	public String address;
	/**
	 * 照片纬度
	 */
	public String lat;
	/**
	 * 照片经度
	 */
	public String lon;
	/**
	 * 照片地址
	 */
	public String imgUrl;
	/**
	 * 作品转贴用户昵称
	 */
	public String srcAuthorName;
	/**
	 * 作品转贴上传日期
	 */
	public String srcUploadDate;
	/**
	 * 作品转贴用户userID
	 */
	public String srcAuthorId;
	/**
	 * 作品转贴ID
	 */
	public String srcId;
	/**
	 * 评论数
	 */
	public int commentCount;
	/**
	 * 点赞数
	 */
	public int praiseCount;
	/**
	 * 是否点赞
	 */
	public int isPraise;
	/**
	 * 评论列表
	 */
	public List<CommentListModel> comments;
	/**
	 * 作品分类
	 */
	public String category;
	/**
	 * 是否关注
	 */
	public boolean follow;

}
