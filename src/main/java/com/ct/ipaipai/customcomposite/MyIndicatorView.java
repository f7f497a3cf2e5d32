package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页码指示：每页一个圆点，当前页的圆点高亮
 */
public class MyIndicatorView extends View
{
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPageCount;
	private int mCurrentPageIndex;

	public MyIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setPageCount(int count)
	{
		mPageCount = count;
		invalidate();
	}

	public void setCurrentPageIndex(int index)
	{
		mCurrentPageIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float radius = getHeight() / 4f;
		float space = radius * 4;
		// Dots are centred with radius h/4 and spacing 4r. For h=8 and width 100 with 3 pages:
		// r=2, space=8, x=(100-16)/2=42, giving dots at 42, 50 and 58. An index out of range
		// highlights none.
		float x = (getWidth() - (mPageCount - 1) * space) / 2;
		for (int i = 0; i < mPageCount; i++)
		{
			mPaint.setColor(i == mCurrentPageIndex ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * space, getHeight() / 2f, radius, mPaint);
		}
	}
}
