package com.fentelin.imagefilter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fentelin.log.Log;

/**
 * 图片工具
 */
public class ImageUtily {

	/**
	 * 从文件等比例缩放出图片，不超过maxW×maxH（横竖随图片）；quality只在保存文件时用
	 * 
	 * @return 图片，不能解码时为null
	 */
	public static Bitmap scaleBitmapFromFile(String path, int maxW, int maxH,
			int quality) {
		// quality is unused in this overload; only the one with savePath writes a file.
		return scale(path, null, maxW, maxH);
	}

	/**
	 * 同上，并把缩放后的图片以quality存成JPEG文件savePath
	 */
	public static Bitmap scaleBitmapFromFile(String path, int maxW, int maxH,
			int quality, String savePath) {
		Bitmap bitmap = scale(path, null, maxW, maxH);
		if (bitmap != null) {
			try {
				// A failed save is only logged; the bitmap is still returned.
				FileOutputStream out = new FileOutputStream(savePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				out.close();
			} catch (Exception e) {
				Log.d(null, "scaleBitmapFromFile() " + savePath + ": " + e);
			}
		}
		return bitmap;
	}

	/**
	 * 从JPEG数据等比例缩放出图片
	 */
	public static Bitmap scaleBitmapFromByte(byte[] jpeg, int maxW, int maxH) {
		return scale(null, jpeg, maxW, maxH);
	}

	/**
	 * @return 旋转后的新图片
	 */
	public static Bitmap rotateBitmap(Bitmap src, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}

	/**
	 * @return 恰好w×h的新图片（尺寸相同时也是副本）
	 */
	public static Bitmap resizeBitmap(Bitmap src, int w, int h) {
		Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, true);
		// createScaledBitmap can return src itself when the size matches. Copying keeps the
		// promise of a separate, mutable bitmap.
		return bitmap == src ? src.copy(src.getConfig(), true) : bitmap;
	}

	/**
	 * @return 新图片：photo上叠加拉伸到同样大小的相框frame
	 */
	public static Bitmap addFrame(Bitmap photo, Bitmap frame) {
		int w = photo.getWidth();
		int h = photo.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(photo, 0, 0, null);
		// The frame is stretched to w×h with bitmap filtering to smooth the scaling.
		canvas.drawBitmap(frame, null, new Rect(0, 0, w, h), new Paint(
				Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * @return 图片的JPEG数据
	 */
	public static byte[] bitmap2Byte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * 解码文件path（或数据data）：先按2的幂缩小，再等比例缩放到范围内；竖的图片范围也竖过来
	 */
	private static Bitmap scale(String path, byte[] data, int maxW, int maxH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, data, options);
		// The bounds-only decode fills outWidth and outHeight without allocating pixels.
		// Non-positive values mean the data cannot be decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int longSide = Math.max(maxW, maxH);
		int shortSide = Math.min(maxW, maxH);
		// The box follows the image's orientation. Example: maxW 480, maxH 800 with a 3000×2000
		// image gives a box of 800×480.
		int boxW = options.outWidth >= options.outHeight ? longSide : shortSide;
		int boxH = options.outWidth >= options.outHeight ? shortSide : longSide;
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Continuing the example: 1500×1000 still covers the box but 750×500 does not, so
		// inSampleSize is 2.
		while (options.outWidth / (options.inSampleSize * 2) >= boxW
				&& options.outHeight / (options.inSampleSize * 2) >= boxH) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(path, data, options);
		if (bitmap == null) {
			return null;
		}
		float ratio = Math.min((float) boxW / bitmap.getWidth(), (float) boxH
				/ bitmap.getHeight());
		// An image that already fits is returned as decoded; it is never scaled up.
		if (ratio >= 1) {
			return bitmap;
		}
		// Example: 1500×1000 with ratio min(0.533, 0.48) = 0.48 becomes 720×480. Math.max keeps
		// each side at least 1.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
				Math.max(1, Math.round(bitmap.getWidth() * ratio)),
				Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
		// Only the intermediate is recycled, and only when a new bitmap was made.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	private static Bitmap decode(String path, byte[] data,
			BitmapFactory.Options options) {
		return path != null ? BitmapFactory.decodeFile(path, options)
				: BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
