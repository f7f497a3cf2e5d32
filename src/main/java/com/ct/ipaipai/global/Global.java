package com.ct.ipaipai.global;

import com.ct.ipaipai.model.LoginReturnParam;

/**
 * Every path below is relative to SERVER_URL. Callers pass it to Utily.getWholeUrl, which prefixes
 * the server address and appends the session parameters. The other static fields hold state shared
 * between screens and are read and written directly, with no synchronisation.
 */
public class Global
{
	// 服务器地址，默认为本机的服务器；测试与启动命令指向它们启动的服务器
	public static String SERVER_URL = "http://127.0.0.1:8080/";

	// 登录、升级
	public static final String UPDATE_URL = "client/checkUpdate.action";
	/**
	 * Paths have no leading slash because SERVER_URL already ends with one. Joining them gives the
	 * server root followed by user/login.action.
	 */
	public static final String AUTOLOGIN_URL = "user/autoLogin.action";
	public static final String LOGIN_URL = "user/login.action";

	// 用户资料、地区、反馈、帮助
	public static final String GET_INFO_URL = "user/info.action";
	/**
	 * None of these paths contains '?', so getWholeUrl always starts the session parameters with
	 * '?' here.
	 */
	public static final String EDIT_INFO_URL = "user/editInfo.action";
	public static final String EDIT_PHOTO_URL = "user/uploadAvatar.action";
	public static final String GET_PROVINCE_INFO = "area/provinces.action";
	public static final String GET_CITY_INFO = "area/cities.action";
	public static final String FEEDBACK_URL = "feedback/add.action";
	public static final String HELP_URL = "help/index.action";

	// 相册广场、照片
	public static final String PHOTO_HALL_URL = "photo/hall.action";
	public static final String SHAKE_RANDOM_IMG = "photo/random.action";
	public static final String PHOTO_DETAIL_URL = "photo/detail.action";
	public static final String PRAISE_URL = "photo/praise.action";
	public static final String FORWARD__URL = "photo/forward.action";
	public static final String DEL_SHARE_IMG_URL = "photo/delete.action";
	public static final String UPDATEIMAGE = "photo/update.action";
	public static final String IMG_UPLOAD_URL = "photo/upload.action";
	public static final String SHARE_TO_CONTACT = "photo/shareToContact.action";
	public static final String DYNAMIC_URL = "photo/dynamic.action";
	public static final String PIC_ZONE_URL = "photo/zone.action";

	// 评论
	public static final String ADD_COMMENT_URL = "comment/add.action";
	public static final String VIEWCOMMENT_URL = "comment/list.action";
	public static final String REPLY_URL = "comment/replies.action";
	public static final String DETELE_COMMENT = "comment/delete.action";

	// 关注、粉丝、搜索
	public static final String ATTENTION_URL = "follow/add.action";
	public static final String UNATTENTION_URL = "follow/cancel.action";
	public static final String FANS_URL = "follow/fans.action";
	public static final String FOLLOW_URL = "follow/follows.action";
	public static final String SEARCH_IMAGES = "search/images.action";
	public static final String SEARCH_FRIENDS = "search/friends.action";

	// 云相册
	public static final String CLOUD_ALBUM_URL = "album/list.action";
	public static final String CLOUD_PHOTO_URL = "album/photos.action";
	public static final String USER_ACTIVITY_IMAGE_URL = "album/activityPhotos.action";
	public static final String CHANGE_PRIVATEALBUM_SECRET_URL = "album/changeSecret.action";
	public static final String FIND_SECRECT = "album/findSecret.action";

	// 故事
	public static final String STORYLIST_URL = "story/list.action";
	public static final String XINHUASTROY_URL = "story/xinhuaList.action";
	public static final String STORYPHOTO_URL = "story/photos.action";
	public static final String STORYADD_URL = "story/add.action";
	public static final String UPDATE_STORY = "story/update.action";
	public static final String DETELE_STORY = "story/delete.action";

	// 活动
	public static final String AD = "ad/list.action";
	public static final String ACTIVITY_HALL_URL = "activity/hall.action";
	public static final String NORMAL_ACTIVITY_URL = "activity/normalList.action";
	public static final String ACTIVITY_DETAIL_URL = "activity/detail.action";
	public static final String ACTIVITY_HALL_DETAIL_URL = "activity/images.action";
	public static final String HOT_PIC_URL = "activity/hotImages.action";
	public static final String MY_PIC_URL = "activity/myImages.action";
	public static final String PRIZE_PIC_URL = "activity/prizeImages.action";
	public static final String EXPERT = "activity/expertImages.action";
	public static final String IS_JOIN_ACTIVITY_URL = "activity/isFirstJoin.action";
	public static final String ACTIVITY_CHAT_URL = "activity/interactionList.action";
	public static final String ACTIVITY_CHAT_ADD = "activity/interactionAdd.action";
	public static final String ACTIVITY_REPLY_URL = "activity/replyList.action";
	public static final String ADD_ACTIVITY_COMMENT = "activity/replyAdd.action";
	public static final String RANK = "activity/rank.action";
	public static final String Notice = "activity/notice.action";

	// 私信、消息
	public static final String MSG_RECENT_URL = "message/recent.action";
	public static final String MSG_CHAT_URL = "message/chat.action";
	public static final String MSG_SEND = "message/send.action";
	public static final String DETELE_CHAT = "message/deleteChat.action";
	public static final String MSG_DEL_URL = "message/delete.action";
	public static final String MSG_RECENT_COMMENT_URL = "message/comments.action";
	public static final String MSG_RECENT_ATME_URL = "message/atMe.action";

	// 微博
	public static final String T_BIND_URL = "weibo/bind.action";
	public static final String T_UNBIND = "weibo/unbind.action";
	public static final String SEND_WEIBO = "weibo/send.action";

	// 登录返回的用户信息
	public static LoginReturnParam sLoginReturnParam;

	// 首次登录时还没有主界面，不能通过ActivityManager跳转
	public static boolean firstLoginClient = false;

	// 本地相册、系统相册、系统相机的路径
	public static String sLocalAlbumPath;
	/**
	 * These start as null and stay null until something assigns them, so readers must allow for
	 * null.
	 */
	public static String sSystemDCIMPath;
	public static String sSystemCameraPath;

	// 要上传的本地照片路径
	public static String pathOfLocalPhotoForUpload = null;

	// 参加的活动id，-1 表示没有
	public static int activityIdForShare = -1;

	// 上传到的故事id
	public static String storyIdForUpload = null;

	public static boolean sendNumberflag = false;
}
