/*
 * Callbacks for item buttons (more, delete, share, praise), given a list position or image ids.
 */
package com.ct.ipaipai.listener;

import android.view.View;

public interface BtnPressedListener {
	public void onMoreBtnPressed(View showView, int position); // more按钮点击事件
	public void onDeleteBtnPressed(int id); // 删除图片按钮点击事件
	public void onDeleteBtnPressed(int id, int picId, String coverPicUrl); // 删除图片按钮点击事件
	public void onShareToBtnPressed(View shareView, int position); // 分享按钮事件
	public void onPraiseBtnPressed(int position); // 赞事件
}
