/*
 * Turns one contest record from the server into display fields, a parsed extension block and four
 * lists of photos, prizes and winners. The outer constructor reads scalar fields with
 * null-to-default guards, builds the inner ExtendInfo from a nested object, then walks each array
 * and converts every element, either inline or through WinningListModel. The lists are created
 * before any parsing, so they exist even when the input is null or an array is absent.
 */
package com.ct.ipaipai.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once the constructor returns, scalar fields hold an empty string or 0 in place of a missing or
 * JSON-null key, so callers can read them without null checks.
 */
public class ActivityHallModel {
	/**
	 * 摄影大赛列表里的图片列表
	 */
	public List<PhotoHallCatDetailModel>imageBriefList;
	/**
	 * 奖品列表
	 */
	public List<PrizeModel>prizeList;
	/**
	 * 变动中的列表
	 */
	public List<PhotoHallCatDetailModel>myBriefList;
	/**
	 * 获奖名单
	 */
	public List<WinningListModel>winningList;
	/**
	 * 比赛结束时间
	 */
	public String finishDate;
	/**
	 * 详情banner地址
	 */
	public String bannerUrl;
	/**
	 * 大赛参与图片数
	 */
	public int imgCount;
	/**
	 * 大赛参与人数
	 */
	public int personCount;
	/**
	 * 活动ID
	 */
	public String id;
	/**
	 * 活动名称
	 */
	public String name;
	/**
	 * 活动内容
	 */
	public String rule;
	/**
	 * 大赛开始时间
	 */
	public String startDate;
	/**
	 * 大赛状态 1未开始，2开始,3停止,4停止报名,5结束, 0已删除
	 */
	public String state;
	/**
	 * 标识 0常规 1热点活动
	 */
	public String flag;
	/**
	 * 活动最受欢迎的图
	 */
	public String bestPicUrl;
	/**
	 * 大赛获奖图
	 */
	public String prizedImageUrl;
	
	/**
	 * 大赛扩展数据
	 */
	public ExtendInfo extendInfo;
	
	/**
	 * Declared as an inner, non-static class, so it can only be created with an enclosing
	 * ActivityHallModel, as the outer constructor does.
	 */
	public class ExtendInfo {
		/**
		 * 类型（未从JSON读取）
		 */
		public String type;
		/**
		 * 活动ID
		 */
		public int activityId;
		/**
		 * 活动介绍
		 */
		public String content;
		/**
		 * 获奖图1
		 */
		public String miniImg1;
		/**
		 * 获奖图2
		 */
		public String miniImg2;
		/**
		 * 获奖图3
		 */
		public String miniImg3;
		/**
		 * 获奖图4
		 */
		public String miniImg4;
		/**
		 * 修改日期
		 */
		public String modifyTime;
		/**
		 * 作者/机构
		 */
		public String name;
		/**
		 * 操作人
		 */
		public String optId;
		/**
		 * 操作时间
		 */
		public String optTime;
		/**
		 * 机构介绍页地址
		 */
		public String url;
		
		/**
		 * Reads every key strictly; a missing or unconvertible one throws JSONException, which the
		 * outer constructor catches to leave extendInfo null.
		 */
		public ExtendInfo(JSONObject extendInfo) throws JSONException {
			activityId = extendInfo.getInt("activityId");
			content = extendInfo.getString("content");
			miniImg1 = extendInfo.getString("miniImg1");
			miniImg2 = extendInfo.getString("miniImg2");
			miniImg3 = extendInfo.getString("miniImg3");
			miniImg4 = extendInfo.getString("miniImg4");
			modifyTime = extendInfo.getString("modifyTime");
			name = extendInfo.getString("name");
			optId = extendInfo.getString("optId");
			optTime = extendInfo.getString("optTime");
			optTime = extendInfo.getString("optTime");
			url = extendInfo.getString("url");
		}
	}


	/**
	 * Accepts null, which yields empty lists and unset scalar fields; a JSONException thrown while
	 * reading array elements escapes and aborts construction.
	 */
	public ActivityHallModel(JSONObject activityItem) throws JSONException {
		// The lists are allocated first so they are never null, even if activityItem is null or an
		// array key is absent.
		imageBriefList = new ArrayList<PhotoHallCatDetailModel>();
		prizeList = new ArrayList<PrizeModel>();
		myBriefList = new ArrayList<PhotoHallCatDetailModel>();
		winningList = new ArrayList<WinningListModel>();
		if(activityItem != null){
			// isNull is true both for a missing key and for JSON null, so either case falls back
			// to the default.
			this.finishDate = activityItem.isNull("finishDate")?"":activityItem.getString("finishDate");
			this.bannerUrl = activityItem.isNull("bannerUrl")?"":activityItem.getString("bannerUrl");
			this.imgCount = activityItem.isNull("imgCount")?0:activityItem.getInt("imgCount");
			this.personCount = activityItem.isNull("personCount")?0:activityItem.getInt("personCount");
			this.id = activityItem.isNull("id")?"":activityItem.getString("id");
			this.name = activityItem.isNull("name")?"":activityItem.getString("name");
			this.rule = activityItem.isNull("rule")?"":activityItem.getString("rule");
			this.startDate = activityItem.isNull("startDate")?"":activityItem.getString("startDate");
			this.state = activityItem.isNull("state")?"":activityItem.getString("state");
			this.flag = activityItem.isNull("flag")?"":activityItem.getString("flag");
			this.bestPicUrl = activityItem.isNull("bestPicUrl")?"":activityItem.getString("bestPicUrl");
			this.prizedImageUrl = activityItem.isNull("prizedImageUrl")?"":activityItem.getString("prizedImageUrl");
			// Any failure, including a missing or null extendInfo object or a bad field inside it,
			// is caught and recorded as a null extendInfo.
			try {
				this.extendInfo = new ExtendInfo(activityItem.getJSONObject("extendInfo"));
			}catch (Exception e) {
				extendInfo = null;
			}
			
			// One variable is reused for all four arrays; a missing or null array key leaves the
			// matching list empty.
			JSONArray imageBriefArray = activityItem.isNull("imageBriefList")?null:activityItem.getJSONArray("imageBriefList");
			if(imageBriefArray != null){
				for(int i = 0; i < imageBriefArray.length(); i++){
					// Element fields use plain getString, so a single element without authorName,
					// id, miniImgUrl1 or name throws out of the whole constructor.
					JSONObject imageBriefObj = imageBriefArray.getJSONObject(i);
					PhotoHallCatDetailModel pdm = new PhotoHallCatDetailModel();
					pdm.authorName = imageBriefObj.getString("authorName");
					pdm.id = imageBriefObj.getString("id");
					pdm.miniImgUrl1 = imageBriefObj.getString("miniImgUrl1");
					pdm.name = imageBriefObj.getString("name");
					imageBriefList.add(pdm);
				}
			}
				// Same per-element conversion as above, but the results go to myBriefList.
				imageBriefArray = activityItem.isNull("myBriefList")?null:activityItem.getJSONArray("myBriefList");
				if(imageBriefArray != null){
					for(int i = 0; i < imageBriefArray.length(); i++){
						JSONObject imageBriefObj = imageBriefArray.getJSONObject(i);
						PhotoHallCatDetailModel pdm = new PhotoHallCatDetailModel();
						pdm.authorName = imageBriefObj.getString("authorName");
						pdm.id = imageBriefObj.getString("id");
						pdm.miniImgUrl1 = imageBriefObj.getString("miniImgUrl1");
						pdm.name = imageBriefObj.getString("name");
						myBriefList.add(pdm);
					}
				}
				imageBriefArray = activityItem.isNull("prizeList")?null:activityItem.getJSONArray("prizeList");
				if(imageBriefArray != null){
					for(int i = 0; i < imageBriefArray.length(); i++){
						JSONObject imageBriefObj = imageBriefArray.getJSONObject(i);
						PrizeModel pm = new PrizeModel();
						pm.activityId = imageBriefObj.getString("activityId");
						pm.id = imageBriefObj.getString("id");
						pm.name = imageBriefObj.getString("name");
						pm.picUrl = imageBriefObj.getString("picUrl");
						// num and price must be convertible to int; ranking is kept as the raw
						// string.
						pm.num = imageBriefObj.getInt("num");
						pm.price = imageBriefObj.getInt("price");
						pm.ranking = imageBriefObj.getString("ranking");
						prizeList.add(pm);
					}
				}
				// The prizedImageList key feeds winningList, and each element is parsed by the
				// WinningListModel JSON constructor in array order.
				imageBriefArray = activityItem.isNull("prizedImageList")?null:activityItem.getJSONArray("prizedImageList");
				if(imageBriefArray != null){
					for(int i = 0; i < imageBriefArray.length(); i++){
						JSONObject imageBriefObj = imageBriefArray.getJSONObject(i);
						WinningListModel pm = new WinningListModel(imageBriefObj);
						winningList.add(pm);
					}
				}
		}
	}
}
