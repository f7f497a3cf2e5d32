package com.ct.ipaipai.model;

/**
 * 广告列表..
 *
 */
public class AdListModel {
	/**
	 * 广告ID
	 */
	public String id;
	/**
	 * 广告内容标题
	 */
	public String title;
	/**
	 * 广告内容图片
	 */
	public String pic;
	/**
	 * 广告内容网页URL地址
	 */
	public String url;
	/**
	 * 广告所在城市信息
	 */
	public String city;
	/**
	 * 显示顺序（由大到小）
	 */
	public String displayOrder;
	/**
	 * 开始时间
	 */
	public String startTime;
	/**
	 * 结束时间
	 */
	public String endTime;
	/**
	 * 创建日期
	 */
	public String createTime;
	/**
	 * 修改日期
	 */
	public String modifyTime;
	/**
	 * 是否结束 0未开始，1开始，2结束
	 */
	public String isClosed;
}
