/*
 * Serializable photo-category entry that may hold a nested list of further categories in mDatas.
 */
package com.ct.ipaipai.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Photo Hall列表model..
 *
 */
public class PhotoHallCatModel implements Serializable{
	/**
	 * Fixed version id for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 目录名
	 */
	public String name;
	/**
	 * 图片地址
	 */
	public String imgUrl;
	/**
	 * 目录相册数量
	 */
	public String total;
	/**
	 * 目录code 作为keyword传递
	 */
	public String code;
	/**
	 * 目录url
	 */
	public String url;
	/**
	 * 存储几种目录的列表
	 */
	public ArrayList<PhotoHallCatModel> mDatas = null;

}
