package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 带边框的图片
 */
public class BorderImageView extends ImageView
{
	private Paint mPaint = new Paint();
	private int mBorderWidth;

	public BorderImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setColour(int color)
	{
		mPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width)
	{
		mBorderWidth = width;
		mPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// A width of 0 draws no border at all, not a hairline.
		if (mBorderWidth > 0)
		{
			// The stroke is centred on the rectangle, so it is inset by half to stay inside the
			// view. For example, width 4 draws from 2 to getWidth()-2.
			float half = mBorderWidth / 2f;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
		}
	}
}
