/*
 * Holds one award entry and can be filled field by field or parsed from a JSON object in the
 * contest payload.
 */
package com.ct.ipaipai.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获奖名单信息... winningList
 *
 */
public class WinningListModel {
	/**
	 * 活动ID
	 */
	public int activityId;
	/**
	 * 活动名称
	 */
	public String activityName;
	/**
	 * 作品作者ID
	 */
	public String authorId;
	/**
	 * 评语
	 */
	public String comments;
	/**
	 * 创建日期
	 */
	public String createTime;
	/**
	 * 获奖信息ID
	 */
	public int id;
	/**
	 * 作品ID
	 */
	public int imgId;
	/**
	 * 作品名称
	 */
	public String imgName;
	/**
	 * 作品图片URL
	 */
	public String imgUrl;
	/**
	 * 作品小图URL
	 */
	public String miniImgUrl;
	/**
	 * 修改日期
	 */
	public String modifyTime;
	/**
	 * 评审姓名
	 */
	public String nickname;
	/**
	 * 操作者ID
	 */
	public String optId;
	/**
	 *  点赞
	 */
	public int praiseCount;
	/**
	 * 类别
	 */
	public String prizeCategoryName;
	/**
	 * 规定时间
	 */
	public String prizeDate;
	/**
	 * 奖品ID
	 */
	public int prizeId;
	/**
	 * 奖品名称
	 */
	public String prizeName;
	/**
	 * 授奖人
	 */
	public String ranking;
	/**
	 * Review score, read as an int from the score key.
	 */
	public int score;
	/**
	 * 序号
	 */
	public String seqNum;
	/**
	 * 状态 1：奖项 2：预计奖（未从JSON读取）
	 */
	public int state;
	/**
	 * 评审类型
	 */
	public int type;
	/**
	 * 作者用户名
	 */
	public String username;
	
	/**
	 * Leaves ints at 0 and strings null for callers that set the fields directly.
	 */
	public WinningListModel(){
		
	}
	/**
	 * Every key is read strictly, so a record missing any of them, or with activityId, id, imgId,
	 * praiseCount, prizeId, score or type not convertible to an int, throws JSONException; inside
	 * ActivityHallModel that aborts the whole contest parse.
	 */
	public WinningListModel(JSONObject imageItem) throws JSONException{
		this.activityId = imageItem.getInt("activityId");
		this.activityName = imageItem.getString("activityName");
		this.authorId = imageItem.getString("authorId");
		this.comments = imageItem.getString("comments");
		this.createTime = imageItem.getString("createTime");
		this.id = imageItem.getInt("id");
		this.imgId = imageItem.getInt("imgId");
		this.imgName = imageItem.getString("imgName");
		this.imgUrl = imageItem.getString("imgUrl");
		this.miniImgUrl = imageItem.getString("miniImgUrl");
		this.modifyTime = imageItem.getString("modifyTime");
		this.nickname = imageItem.getString("nickname");
		this.optId = imageItem.getString("optId");
		this.praiseCount = imageItem.getInt("praiseCount");
		this.prizeCategoryName = imageItem.getString("prizeCategoryName");
		this.prizeDate = imageItem.getString("prizeDate");
		this.prizeId = imageItem.getInt("prizeId");
		this.prizeName = imageItem.getString("prizeName");
		// ranking is stored as the raw string from the payload.
		this.ranking = imageItem.getString("ranking");
		this.score = imageItem.getInt("score");
		// seqNum is kept as a string, unlike the numeric ids above.
		this.seqNum = imageItem.getString("seqNum");
		this.type = imageItem.getInt("type");
		this.type = imageItem.getInt("type");
		this.username = imageItem.getString("username");
	}
}
