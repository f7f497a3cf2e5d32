package com.ct.ipaipai.model;

/**
 * Area Model...用于初始化地域属性
 *
 */
public class ProvinceCityModel {
	/**
	 * 区域码
	 */
	public String areaCode;
	/**
	 * 区域名
	 */
	public String areaName;
	/**
	 * 区域等级 1省2市
	 */
	public String areaLevel;
	/**
	 * 父级区域码
	 */
	public String parentCode;
	/**
	 * Held as a plain string; nothing here parses it.
	 */
	public String list;
	 
}
