package com.ct.ipaipai.model;

/**
 * 聊天消息..
 *
 */
public class ChatModel {
	/**
	 * 头像地址
	 */
	public String iconUrl;
	/**
	 * true：是自己讲的话；false：是别人讲的话。
	 */
	public boolean ifMe;
	/**
	 * 文字内容
	 */
	public String msg;
}
