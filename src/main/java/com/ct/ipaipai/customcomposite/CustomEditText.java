package com.ct.ipaipai.customcomposite;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 可以点击左、上、右、下图标的输入框
 */
public class CustomEditText extends EditText
{
	public interface OnDrawableClickedListener
	{
		// index：0 左，1 上，2 右，3 下
		public void onDrawableClicked(int index);
	}

	private OnDrawableClickedListener mOnDrawableClickedListener;

	public CustomEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnDrawableClickedListener(OnDrawableClickedListener listener)
	{
		mOnDrawableClickedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// super runs first so normal editing still happens, and its result is returned unchanged.
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && mOnDrawableClickedListener != null)
		{
			int index = drawableAt(event.getX(), event.getY());
			if (index >= 0)
			{
				mOnDrawableClickedListener.onDrawableClicked(index);
			}
		}
		return handled;
	}

	private int drawableAt(float x, float y)
	{
		Drawable[] drawables = getCompoundDrawables();
		// The order matches getCompoundDrawables: left, top, right, bottom. A touch within the
		// padding on that side counts.
		boolean[] inside = { x < getCompoundPaddingLeft(), y < getCompoundPaddingTop(),
				x > getWidth() - getCompoundPaddingRight(), y > getHeight() - getCompoundPaddingBottom() };
		for (int i = 0; i < drawables.length; i++)
		{
			// Null drawables are skipped. In a corner, the lower index wins, so left wins over
			// top.
			if (drawables[i] != null && inside[i])
			{
				return i;
			}
		}
		return -1;
	}
}
