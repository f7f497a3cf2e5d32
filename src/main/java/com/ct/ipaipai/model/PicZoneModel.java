package com.ct.ipaipai.model;

/**
 * 图片区列表..
 *
 */
public class PicZoneModel {
	/**
	 * 活动ID
	 */
	public String id;
	/**
	 * 图片名称
	 */
	public String name;
	/**
	 * 作者名称
	 */
	public String authorName;
	/**
	 * 作者ID
	 */
	public String authorId;
	/**
	 * 图片上传时间(yyyy-MM-dd格式)
	 */
	public String uploadDate;
	/**
	 * 作者头像Url
	 */
	public String avatar;
	/**
	 * 图片小图Url
	 */
	public String miniImgUrl1;
	/**
	 * 评论数
	 */
	public String commentCount;
    
}
