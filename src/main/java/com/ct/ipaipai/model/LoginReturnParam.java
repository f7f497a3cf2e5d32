/*
 * Holds the session and profile values returned at login; most string fields start as empty
 * strings so they can be read before being filled.
 */
package com.ct.ipaipai.model;

import java.util.List;

/**
 * 首页 登录时传递过来的return_param型模块的类..
 *
 */
public class LoginReturnParam {
	public String uid = "";
	public String url = "";
	public String imei = "";
	public String sessionid = "";
	public String mobile = "";
	/**
	 * Stays false until login data is assigned.
	 */
	public boolean isLogin = false;
	public String nickName = "";
	public String avatar = "";
	public String password = "";
	/**
	 * Unlike most of the strings around it, this field, homePage, cversion and the three template
	 * fields start as null.
	 */
	public String secretPassword;
	public String province = "";
	public String homePage;
	public String city = "";
	public String cversion;
	public String recommentActivityMsgTemplate;
	public String recommentCommonMsgTemplate;
	public String firstLoginPromptTemplate;
	/**
	 * 是否绑定QQ
	 */
	public int isBindQQ = 0;
	/**
	 * 是否绑定SINA微博边
	 */
	public int isBindSina = 0;
	/**
	 * 新浪微博是否同步
	 */
	public boolean isShareToSina;
	/**
	 * QQ微博是否同步
	 */
	public boolean isShareToQQ;
	/**
	 * QQ微博昵称
	 */
	public String qqNickName = "";
	/**
	 * SINA微博昵称
	 */
	public String sinaNickName = "";
	/**
	 * 相册目录
	 */
	public List<PhotoHallCatModel> photoCategory;
	/**
	 * 当前活动目录
	 */
	public List<CurrentActivityModel> currentActivity;
	/**
	 * 邀请好友模板
	 */
	public String invitePriMsgTemplate = "";
	/**
	 * 邀请好友模板
	 */
	public String inviteSmsTemplate = "";
}
