/*
 * Callbacks for a click on a banner item and for a change of the current banner.
 */
package com.ct.ipaipai.listener;

public interface BannerEventListener {
	public void OnBannerItemClick(int clickPosition); // 广告条点击事件
	public void OnBannerItemChanged(int currentPosition); // 改变广告条
}
