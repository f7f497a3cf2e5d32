/*
 * Lets the user drag and pinch-zoom an ImageView by editing its image matrix. One finger starts a
 * drag; a second finger more than 10 px away switches to zoom around the midpoint. Each move
 * rebuilds the matrix from savedMatrix, so transforms do not pile up. An up with no change reports
 * a single tap, and zoomIn/zoomOut rescale a new bitmap made from the source.
 */
package com.ct.ipaipai.customcomposite;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** 多点拖动缩放触摸监听 */
public class ImageViewMulitPointTouchListener implements View.OnTouchListener
{
	Matrix matrix = new Matrix();
	/**
	 * savedMatrix holds the baseline taken at the start of the drag or zoom.
	 */
	Matrix savedMatrix = new Matrix();

	// 不同状态的表示：
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// 记录起始坐标
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	private ImageView mImageView;
	private Bitmap mSrcBitmap;
	private boolean mImageViewChanged = false;
	private float scaleWidth = 1;
	private float scaleHeight = 1;

	public ImageViewMulitPointTouchListener(ImageView image, Bitmap srcBitmap,
			MulitPointOnTouchListener moutl)
	{
		this.mImageView = image;
		this.mSrcBitmap = srcBitmap;
		this.mOnMulitPointOnTouchListener = moutl;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The MATRIX scale type is needed for setImageMatrix to take effect.
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);

		ImageView view = (ImageView) v;
		// 通过与运算保留最后八位 MotionEvent.ACTION_MASK = 255

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		// 第一个手指按下事件
		case MotionEvent.ACTION_DOWN:

			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());

			mode = DRAG;
			break;

		// 移动事件
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - start.x;
			float dy = event.getY() - start.y;

			// 偏移量大于8才视为拖动
			if (mode == DRAG && (Math.abs(dx) > 8 || Math.abs(dy) > 8))
			{
				mImageViewChanged = true;
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);

			} else if (mode == ZOOM)
			{
				float newDist = spacing(event);

				// The scale is relative to the finger distance when the second finger went down. A
				// spread from 100 px to 150 px gives 1.5, applied about mid.
				float scale = newDist / oldDist;

				if (newDist > 10f)
				{
					mImageViewChanged = true;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		// 又有一个手指按下事件
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// When the fingers are 10 px apart or less, the mode stays DRAG, which avoids an
			// extreme ratio from a tiny starting distance.
			if (oldDist > 10f)
			{
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		// ACTION_POINTER_UP is not handled, so the mode stays ZOOM until the last finger lifts.
		case MotionEvent.ACTION_UP:
			// 只执行单点点击事件
			if (mOnMulitPointOnTouchListener != null)
			{
				if (!mImageViewChanged)
				{
					mOnMulitPointOnTouchListener.onSingleTapUp();
				}
			}
			mImageViewChanged = false;
			mode = NONE;
			break;
		}

		// 显示之前知道Matrix做了什么运算（平移，缩放，旋转，变形等），
		// 显示的时候将Matrix交给Bitmap
		view.setImageMatrix(matrix);
		return true;
	}

	private float spacing(MotionEvent mEvent)
	{
		float x = 0;
		float y = 0;
		try
		{
			x = mEvent.getX(0) - mEvent.getX(1);
			y = mEvent.getY(0) - mEvent.getY(1);
		} catch (IllegalArgumentException e)
		{
			// Returns 0 when a second pointer is missing.
			return 0;
		}

		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 缩小
	 */
	public void zoomIn()
	{
		Matrix tmpMatrix = null;
		// The factor compounds across calls: two calls give 0.9025. It is applied on top of the
		// view's current image matrix and baked into a new bitmap from the unchanged source.
		scaleWidth = (float) (scaleWidth * 0.95);
		scaleHeight = (float) (scaleHeight * 0.95);
		tmpMatrix = mImageView.getImageMatrix();
		tmpMatrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizeBmp = Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(),
				mSrcBitmap.getHeight(), tmpMatrix, true);
		mImageView.setImageBitmap(resizeBmp);
	}

	/**
	 * 放大
	 */
	public void zoomOut()
	{
		Matrix tmpMatrix = null;
		// The factor compounds the same way, to 1.1025 after two calls.
		scaleWidth = (float) (scaleWidth * 1.05);
		scaleHeight = (float) (scaleHeight * 1.05);
		tmpMatrix = mImageView.getImageMatrix();
		tmpMatrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizeBmp = Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(),
				mSrcBitmap.getHeight(), tmpMatrix, true);
		mImageView.setImageBitmap(resizeBmp);
	}

	/**
	 * 向左旋转
	 */
	public void roateLeft()
	{}

	/**
	 * 向右旋转
	 */
	public void roateRight()
	{}

	/** 多点拖动监听转发类 */
	private MulitPointOnTouchListener mOnMulitPointOnTouchListener;

	/** 多点触控监听器 */
	public interface MulitPointOnTouchListener
	{
		public void onSingleTapUp();
	}

}
