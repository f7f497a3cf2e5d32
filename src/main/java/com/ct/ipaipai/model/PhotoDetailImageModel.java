package com.ct.ipaipai.model;

import java.util.List;

/**
 * PhotoDetailImageModel 照片详细信息..
 *
 */
public class PhotoDetailImageModel {
	/**
	 * 作者ID
	 */
	public String authorId;
	/**
	 * 作者名称
	 */
	public String authorName;
	/**
	 * 图片地址
	 */
	public String imgUrl;
	/**
	 * 图片主页地址
	 */
	public String miniImgUrl1;
	/**
	 * 图片主页地址
	 */
	public String miniImgUrl2;
	/**
	 * 图片id
	 */
	public String id;
	/**
	 * 图片名称
	 */
	public String name;
	/**
	 * 作品描述
	 */
	public String desc;
	/**
	 * 照片地点
	 */
	public String address;
	/**
	 * 作品分类
	 */
	public String category;
	/**
	 * 状态 ：
			10：保存 11：己评审 12：评审不通过 13：没有用户摄影证 20：作品入库 21：审图不通过 
			30：正常 31：精华 32：公益 50：不显示
	 */
	public String state;
	/**
	 * 点击数
	 */
	public String viewTimes;
	/**
	 * 上传日期
	 */
	public String uploadDate;
	/**
	 * 图片公开状态 2公开 1不公开
	 */
	public String isOpen;
	/**
	 * 纬度（入活动时背景用）
	 */
	public String lat;
	/**
	 * 经度（入活动时背景用）
	 */
	public String lon;
	/**
	 * 分享数
	 */
	public String recommandTimes;
	/**
	 * 作品转贴user id
	 */
	public String srcAuthorId;
	/**
	 * 作品转贴user name
	 */
	public String srcAuthorName;
	/**
	 * 作品转贴user avatar
	 */
	public String srcAvatar;
	/**
	 * 作品转贴ID
	 */
	public String srcId;
	/**
	 * 作品转贴上传日期
	 */
	public String srcUploadDate;
	/**
	 * 评论
	 */
	public List<CommentListModel> comments;
	/**
	 * 专家点评
	 */
	public List<ExpertListModel> expert;
	/**
	 * 评论数
	 */
	public int commentCount;
	/**
	 * 是否赞过 0没赞，1赞过
	 */
	public int isPraise;
	/**
	 * 点赞数
	 */
	public int praiseCount;
	/**
	 * 型号
	 */
	public String model;
	/**
	 * 头像
	 */
	public String avatar;
	/**
	 * 是否关注 0 false 未关注，1true已关注
	 */
	public int isFollow;
	/**
	 * 是否关注 0未关注，1已关注
	 */
	public String isFollowed;

}
