package com.ct.ipaipai.model;

/**
 * 粉丝列表..
 *
 */
public class FansListModel {
	/**
	 * 粉丝ID
	 */
	public String id;
	/**
	 * 粉丝名称
	 */
	public String name;
	/**
	 * 头像图片地址
	 */
	public String iconUrl;
	/**
	 * 心情
	 */
	public String mood;
	/**
	 * 性别
	 */
	public String gender;
    
}
