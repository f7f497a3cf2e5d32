/*
 * Photo summary that can be filled field by field or read from a JSON object.
 */
package com.ct.ipaipai.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo Hall的model..
 *
 */
public class PhotoHallCatDetailModel {
	/**
	 * 作者名
	 */
	public String authorName;
	/**
	 * 图片ID
	 */
	public String id;
	/**
	 * 小图url
	 */
	public String miniImgUrl1;
	/**
	 * 图片名称
	 */
	public String name;
	/**
	 * 图片地址
	 */
	public String imgUrl;
	
	/**
	 * Used when callers set the fields directly.
	 */
	public PhotoHallCatDetailModel(){
		
	}
	/**
	 * Reads four keys strictly; imgUrl is not read here and stays null.
	 */
	public PhotoHallCatDetailModel(JSONObject imageItem) throws JSONException{
		this.authorName = imageItem.getString("authorName");
		this.id = imageItem.getString("id");
		this.miniImgUrl1 = imageItem.getString("miniImgUrl1");
		this.name = imageItem.getString("name");
	}
}
