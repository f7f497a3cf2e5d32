package com.fentelin.imagecache;

import android.graphics.Bitmap;

/**
 * 图片加载结果监听接口
 */
public interface ImageCacheListener {

	/**
	 * 返回图片加载结果（主线程）
	 * 
	 * @param status
	 *            1 成功，0 失败
	 * @param view
	 *            请求时传入的视图
	 * @param bitmap
	 *            图片，失败时为null
	 * @param imageCache
	 *            发出请求的ImageCache
	 */
	public void getImageFinished(int status, Object view, Bitmap bitmap,
			ImageCache imageCache);
}
