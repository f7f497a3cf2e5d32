/*
 * Mutable record for one feed entry that can produce a shallow copy of itself.
 */
package com.ct.ipaipai.model;

import java.util.List;

/**
 * 动态信息..
 *
 */
public class DynamicModel implements Cloneable {
	public String authorId;
	public String posterIconUrl;
	public List<CommentListModel> comments;
	public String isFollowed;
	public String posterName;
	public String posterPhotoUrl;
	public int isPraise;
	public String postTime;
	public String avatar;
	public String srcUploadDate;
	public boolean follow;
	public String address;
	public String category;
	public int praiseCount;
	public String postDesc;
	public String srcAvatar;
	public String srcId;
	public String srcAuthorId;
	public String photoId;
	public String photoName;
	public String model;
	public String lon;
	public String imgUrl;
	public String srcAuthorName;
	public String lat;
	public int commentCount;

	/** 这条动态的副本：各字段相同，评论列表共用 */
	public DynamicModel copy() {
		// Object.clone copies each field value one to one, and no constructor runs.
		try {
			return (DynamicModel) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen in practice because the class implements Cloneable, so it is rethrown
			// unchecked rather than declared.
			throw new AssertionError(e);
		}
	}
}
