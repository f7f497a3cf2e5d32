/*
 * An ImageView that, after its normal drawing, outlines a white 2 px rectangle with a 4:3 aspect
 * ratio. The rectangle is as wide as the screen minus 10 px and centred vertically in the view.
 */
package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 剪切画框
 */
public class CropImageView extends ImageView
{
	/* the screen width */
	private int SCREEN_WIDTH = 0;
	/* the screen height */
	private int SCREEN_HEIGHT = 0;

	private Rect mFrameRect;

	public CropImageView(Context context)
	{
		super(context);

		init(context);
	}

	public CropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);

	}

	private void init(Context context)
	{

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The screen size is read once at construction, so later size changes are not picked up.
		SCREEN_WIDTH = wm.getDefaultDisplay().getWidth();
		SCREEN_HEIGHT = wm.getDefaultDisplay().getHeight();

	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawFrame(canvas);
	}

	/**
	 * 画边框
	 */
	private void drawFrame(Canvas canvas)
	{
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// 相机预览高宽3/4
		width = SCREEN_WIDTH - 10;
		// Integer division rounds the height down. A 480 px screen gives width 470 and height
		// (470/4)*3 = 351.
		height = (width / 4) * 3;

		// 相机预览框
		int l = 5;
		// t becomes negative when the view is shorter than the frame, which pushes the top edge
		// off-view.
		int t = (getMeasuredHeight() - height) / 2;
		int r = l + width;
		int b = t + height;
		// The rectangle is recomputed on every draw.
		mFrameRect = new Rect(l, t, r, b);

		int x1 = l;
		int y1 = t;
		int x2 = l + width;
		int y2 = t;
		int x3 = x1;
		int y3 = y1 + height;
		int x4 = x2;
		int y4 = y3;

		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2);

		canvas.drawLine(x1, y1, x2, y2, mPaint);
		canvas.drawLine(x1, y1, x3, y3, mPaint);
		canvas.drawLine(x2, y2, x4, y4, mPaint);
		canvas.drawLine(x3, y3, x4, y4, mPaint);
	}
}
