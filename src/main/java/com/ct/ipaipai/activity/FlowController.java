package com.ct.ipaipai.activity;

import com.ct.ipaipai.global.Global;

/**
 * 拍照、特效、分享流程的状态
 */
public class FlowController {

	// 程序启动时没有进行中的流程：不参加活动，不上传到故事，没有选中的本地照片
	public static void reset() {
		// -1 marks no activity, and null marks no story and no photo.
		Global.activityIdForShare = -1;
		Global.storyIdForUpload = null;
		Global.pathOfLocalPhotoForUpload = null;
	}
}
