package com.fentelin.imagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ct.ipaipai.AppTestCase;

import standin.StandInServer;

public class ImageCacheTest extends AppTestCase {

	/** 收到的结果：状态码、视图、图片 */
	private final List<Object[]> mResults = new ArrayList<Object[]>();

	private final ImageCacheListener mListener = new ImageCacheListener() {
		@Override
		public void getImageFinished(int status, Object view, Bitmap bitmap,
				ImageCache imageCache) {
			mResults.add(new Object[] { status, view, bitmap });
		}
	};

	@Test
	public void loadsShowsAndKeepsImage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] png = StandInServer.png(16, 12, 0x3366cc);
		synchronized (mServer.db) {
			mServer.db.files.put("cache-test.png", png);
		}
		// The extra parameters become part of the cache key, since the disk file is named by
		// hashString of this whole URL.
		String url = mServer.img("cache-test.png") + "&from=CLIENT&imageId=1";
		ImageView view = new ImageView(context);
		view.setTag(url);

		// 第一次：返回null，异步加载后显示到视图上并回调
		assertNull(new ImageCache().cacheImageLazy(context, mListener, view,
				url, 0, 0, null));
		waitFor("image", () -> mResults.size() == 1);
		assertEquals(1, mResults.get(0)[0]);
		assertSame(view, mResults.get(0)[1]);
		Bitmap bitmap = (Bitmap) mResults.get(0)[2];
		assertNotNull(bitmap);
		// The callback's bitmap is the very one now set on the view.
		assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// The disk cache holds exactly the bytes the server sent, not a re-encoded image.
		assertArrayEquals(png, Files.readAllBytes(new File(
				ImageCache.sImageCachePath + ImageCache.hashString(url)).toPath()));

		// 再次请求（另一个实例）：直接从内存返回，不回调
		assertSame(bitmap, new ImageCache().cacheImageLazy(context, mListener,
				view, url, 0, 0, null));
		waitFor("nothing more", () -> true);
		assertEquals(1, mResults.size());
	}
}
