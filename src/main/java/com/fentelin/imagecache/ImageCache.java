package com.fentelin.imagecache;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.fentelin.file.FileUtily;
import com.fentelin.log.Log;
import com.fentelin.md5.MD5;
import com.fentelin.thread.ThreadPoolUtily;

/**
 * 图片缓存：内存（各实例共用）和文件两级，异步下载后显示到视图上
 */
public class ImageCache {

	/** 图片文件缓存目录（结尾带分隔符），第一次加载图片时设置 */
	public static String sImageCachePath;

	private static final int TIMEOUT = 30000;

	/** 内存缓存：地址+尺寸到图片 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	/** 视图最后请求的地址（主线程访问），加载完成时视图已改请求别的图片就不再显示 */
	private static final WeakHashMap<Object, String> sViewUrls = new WeakHashMap<Object, String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * 取图片：内存中有时直接返回（不回调），否则返回null，异步加载后显示到视图上并回调
	 * 
	 * @param context
	 *            上下文
	 * @param listener
	 *            结果监听，可为null
	 * @param view
	 *            显示图片的视图：ImageView设为图片，其他View设为背景
	 * @param url
	 *            图片地址
	 * @param width
	 *            最大宽度，0表示不限
	 * @param height
	 *            最大高度，0表示不限
	 * @param unused
	 *            未用
	 * @return 内存中的图片，没有时为null
	 */
	public Bitmap cacheImageLazy(Context context,
			final ImageCacheListener listener, final Object view,
			final String url, final int width, final int height, Object unused) {
		// Recorded before the cache lookup, so a load still running for an earlier url will not
		// overwrite this view.
		if (view != null) {
			sViewUrls.put(view, url);
		}
		if (TextUtils.isEmpty(url)) {
			// An empty url still reports failure through the handler, and nothing is shown.
			post(listener, view, url, null);
			return null;
		}
		// The size is part of the key because one url decoded under different limits gives
		// different bitmaps.
		final String key = url + "_" + width + "_" + height;
		Bitmap bitmap = sMemoryCache.get(key);
		if (bitmap != null) {
			// On a memory hit neither the view nor the listener is touched; the caller gets the
			// bitmap directly.
			return bitmap;
		}
		// The directory is fixed on first use: the SD path if initAppSDPath found one, otherwise
		// the internal cache dir.
		if (sImageCachePath == null) {
			String dir = FileUtily.getAppSDPath();
			if (dir == null) {
				dir = context.getCacheDir().getAbsolutePath();
			}
			sImageCachePath = dir + File.separator + "imagecache"
					+ File.separator;
		}
		// The file name depends only on the url, so all requested sizes share one file and are
		// decoded separately.
		final String path = sImageCachePath + hashString(url);
		ThreadPoolUtily.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = load(url, path, width, height);
				if (bitmap != null) {
					sMemoryCache.put(key, bitmap);
				}
				post(listener, view, url, bitmap);
			}
		});
		return null;
	}

	/**
	 * @return 地址对应的缓存文件名（地址的MD5）
	 */
	public static String hashString(String url) {
		return MD5.getMD5String(url);
	}

	private void post(final ImageCacheListener listener, final Object view,
			final String url, final Bitmap bitmap) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The image is applied only if this view's latest request is still this url. The
				// listener is called either way.
				if (bitmap != null && view != null
						&& url.equals(sViewUrls.get(view))) {
					if (view instanceof ImageView) {
						((ImageView) view).setImageBitmap(bitmap);
					} else if (view instanceof View) {
						((View) view).setBackgroundDrawable(new BitmapDrawable(
								((View) view).getResources(), bitmap));
					}
				}
				if (listener != null) {
					listener.getImageFinished(bitmap == null ? 0 : 1, view,
							bitmap, ImageCache.this);
				}
			}
		});
	}

	/**
	 * 先从文件取，没有（或不能解码）时下载并存入文件
	 */
	private Bitmap load(String url, String path, int width, int height) {
		try {
			File file = new File(path);
			if (file.exists()) {
				// A file that exists but will not decode falls through to a new download, which
				// overwrites it.
				Bitmap bitmap = decode(
						FileUtily.readBytes(new FileInputStream(file)), width,
						height);
				if (bitmap != null) {
					return bitmap;
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(this, url + ": HTTP " + connection.getResponseCode());
				return null;
			}
			byte[] data = FileUtily.readBytes(connection.getInputStream());
			if (data == null) {
				return null;
			}
			FileUtily.saveBytes(path, data);
			return decode(data, width, height);
		} catch (Exception e) {
			Log.d(this, url + ": " + e);
			return null;
		}
	}

	/**
	 * 解码，有尺寸限制时按2的幂缩小到不小于该尺寸
	 */
	private static Bitmap decode(byte[] data, int width, int height) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The limit applies only when both width and height are positive; otherwise the full size
		// is decoded.
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Both sides stay at or above the limit. Example: 1000×800 with limit 300×300 gives
			// inSampleSize 2 (500×400), because a further halving to 250×200 is under 300.
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
