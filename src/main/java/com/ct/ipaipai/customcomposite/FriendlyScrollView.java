package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 竖向滚动的同时把触摸事件交给手势识别（左右滑动切换照片）
 */
public class FriendlyScrollView extends ScrollView
{
	private GestureDetector mGestureDetector;

	public FriendlyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector)
	{
		mGestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (mGestureDetector != null)
		{
			// The detector sees every event, even ones the scroll view intercepts. Its result is
			// ignored so vertical scrolling still works.
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
