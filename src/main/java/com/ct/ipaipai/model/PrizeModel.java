package com.ct.ipaipai.model;

/**
 * 活动奖品信息... prizeList
 *
 */
public class PrizeModel {
	/**
	 * 大赛ID
	 */
	public String activityId;
	/**
	 * 名次ID
	 */
	public String id;
	/**
	 * 奖品名称
	 */
	public String name;
	/**
	 * 奖品图片
	 */
	public String picUrl;
	/**
	 * 名额
	 */
	public int num;
	/**
	 * 售价
	 */
	public int price;
	/**
	 * 奖品名次（格式为：1 2或2 1）
	 */
	public String ranking;
}
