/*
 * Holds one activity's details, filled either field by field through the empty constructor or in
 * one pass from a server JSON object; the JSON path also builds the ranking-page link from the
 * activity id.
 */
package com.ct.ipaipai.model;

import com.ct.ipaipai.global.Global;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详细信息..
 *
 */
public class ActivityDetailModel {
	/**
	 * 首页banner图片地址
	 */
	public String bannerUrl;
	/**
	 * 活动创建者
	 */
	public String creator;
	/**
	 * 活动结束日期
	 */
	public String finishDate;
	/**
	 * 标识 0常规 1热点活动
	 */
	public String flag;
	/**
	 * 活动ID
	 */
	public int id;
	/**
	 * 活动图片数
	 */
	public int imgCount;
	/**
	 * 活动名称
	 */
	public String name;
	/**
	 * 活动参与人数
	 */
	public int personCount;
	/**
	 * 奖品介绍页URL
	 */
	public String prizeUrl;
	/**
	 * 活动规则页URL
	 */
	public String rule;
	/**
	 * 活动介绍页URL
	 */
	public String ruleUrl;
	/**
	 * 参与排行榜URL
	 */
	public String topUrl;
	/**
	 * 活动开始日期
	 */
	public String startDate;
	/**
	 * 活动状态 1未开始，2开始,3停止,4停止报名,5结束, 0已删除
	 */
	public String state;
	

	/**
	 * Leaves every field null or zero for callers that assign the fields themselves.
	 */
	public ActivityDetailModel() {
		
	}
	/**
	 * 返回活动详细信息..
	 * @param brief
	 */
	public ActivityDetailModel(JSONObject brief) throws JSONException{
		// Each getter throws JSONException when its key is missing or not convertible, so this
		// constructor only succeeds on a complete record.
		this.bannerUrl = brief.getString("bannerUrl");
		this.creator = brief.getString("creator");
		this.finishDate = brief.getString("finishDate");
		this.flag = brief.getString("flag");
		this.id = brief.getInt("id");
		this.imgCount = brief.getInt("imgCount");
		this.name = brief.getString("name");
		this.personCount = brief.getInt("personCount");
		this.prizeUrl = brief.getString("prizeUrl");
		this.rule = brief.getString("rule");
		this.ruleUrl = brief.getString("ruleUrl");
		this.startDate = brief.getString("startDate");
		this.state = brief.getString("state");
		// Not read from JSON but derived: with id 42 the link ends in
		// ?category=imageCount&activityId=42 after the two Global constants.
		this.topUrl = Global.SERVER_URL + Global.RANK + "?category=imageCount&activityId=" + this.id;
		
	}
}
