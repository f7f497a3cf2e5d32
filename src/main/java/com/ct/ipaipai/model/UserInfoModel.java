/*
 * Builds a user profile from a server JSON object in one constructor, mixing strict reads that
 * throw on a missing key with guarded reads that fall back to defaults, then resets the signature
 * and nickname text when it counts as empty.
 */
package com.ct.ipaipai.model;

import com.ct.ipaipai.global.Utily;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息model..
 *
 */
public class UserInfoModel {
	
	/**
	 * 登陆时间
	 */
	public String loginTime;
	/**
	 * 昵称
	 */
	public String nickname;
	/**
	 * 未读消息数
	 */
	public int unReadMessasge;
	/**
	 * 手机串号
	 */
	public String imei;
	/**
	 * 粉丝数
	 */
	public int funCount;
	/**
	 * 状态
	 */
	public String state;
	/**
	 * 类型
	 */
	public String utype;
	/**
	 * 类型
	 */
	public String type;
	/**
	 * 头像
	 */
	public String avatar;
	/**
	 * 密码
	 */
	public String password;
	/**
	 * 关注数
	 */
	public int focusCount;
	/**
	 * 邮箱
	 */
	public String mailbox;
	/**
	 * 所在地
	 */
	public String address;
	/**
	 * 用户ID
	 */
	public String id;
	/**
	 * 用户名
	 */
	public String username;
	/**
	 * 省
	 */
	public String province;
	/**
	 * 市
	 */
	public String city;
	/**
	 * 性别
	 */
	public String gender;
	/**
	 * 是否已关注
	 */
	public String isFollowed;
	/**
	 * 是否已关注
	 */
	public String isFollow;
	/**
	 * 分享数
	 */
	public int sharedCount;
	/**
	 * 签名
	 */
	public String signature;
	/**
	 * 手机号码
	 */
	public String mobile;
	
		
	/**
	 * Fails with JSONException if any strictly read key, such as loginTime, imei, mobile or the
	 * count fields, is absent or not convertible.
	 */
	public UserInfoModel(JSONObject userInfoObj) throws JSONException{
		this.loginTime = userInfoObj.getString("loginTime");
		// Guarded read: a missing or JSON-null nickname becomes an empty string instead of
		// throwing.
		this.nickname = userInfoObj.isNull("nickname")?"":userInfoObj.getString("nickname");
		this.unReadMessasge = userInfoObj.getInt("unReadMessasge");
		this.imei = userInfoObj.getString("imei");
		this.funCount = userInfoObj.getInt("funCount");
		this.state = userInfoObj.getString("state");
		this.utype = userInfoObj.getString("utype");
		this.type = userInfoObj.getString("type");
		this.avatar = userInfoObj.getString("avatar");
		this.password = userInfoObj.getString("password");
		this.focusCount = userInfoObj.getInt("focusCount");
		this.mailbox = userInfoObj.getString("mailbox");
		this.address = userInfoObj.getString("address");
		this.id = userInfoObj.getString("id");
		this.username = userInfoObj.getString("username");
		this.province = userInfoObj.isNull("province")?"":userInfoObj.getString("province");
		this.city = userInfoObj.isNull("city")?"":userInfoObj.getString("city");
		this.gender = userInfoObj.getString("gender");
		this.isFollowed = userInfoObj.getString("isFollowed");
		// isFollow defaults to the string 0, while isFollowed above is read strictly and has no
		// default.
		this.isFollow = userInfoObj.isNull("isFollow")?"0":userInfoObj.getString("isFollow");
		// A missing share count becomes 0 rather than an exception.
		this.sharedCount = userInfoObj.isNull("sharedCount")?0:userInfoObj.getInt("sharedCount");
		this.signature = userInfoObj.isNull("signature")?"":userInfoObj.getString("signature");
		this.mobile = userInfoObj.getString("mobile");
		// Runs after all reads, so whatever Utily.isStringEmpty treats as empty, not only JSON
		// null, ends up as an empty string for these two fields.
		if(Utily.isStringEmpty(this.signature))this.signature = "";
		if(Utily.isStringEmpty(this.nickname))this.nickname = "";
	}
	

    
}
