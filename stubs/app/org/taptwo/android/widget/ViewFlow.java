// Stand-in for ViewFlow of the android-viewflow library (org.taptwo.android.widget), which no registry serves.
// Written from its caller, activity/ActivityHallActivity: a horizontal pager over an Adapter, one page per item,
// swiped left and right; setAdapter(adapter, initialPosition), setSelection(position), and a new layout when the
// adapter's data change. Only the current page and its neighbours are kept as views.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

public class ViewFlow extends AdapterView<Adapter>
{
	private static final int SIDE_BUFFER = 1;
	private static final int SNAP_VELOCITY = 1000;
	private static final int SNAP_DURATION = 300;

	private Adapter mAdapter;
	private int mCurrentIndex;
	// adapter position of the first child view
	private int mFirstIndex;
	// adapter position being scrolled to, -1 when none
	private int mNextIndex = -1;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	private DataSetObserver mDataSetObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			setSelection(Math.max(0, Math.min(mCurrentIndex, mAdapter.getCount() - 1)));
		}

		@Override
		public void onInvalidated()
		{
			onChanged();
		}
	};

	public ViewFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition)
	{
		if (mAdapter != null)
		{
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null)
		{
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		setSelection(initialPosition);
	}

	@Override
	public View getSelectedView()
	{
		return getChildAt(mCurrentIndex - mFirstIndex);
	}

	@Override
	public void setSelection(int position)
	{
		mScroller.forceFinished(true);
		mNextIndex = -1;
		mCurrentIndex = position;
		mFirstIndex = Math.max(0, position - SIDE_BUFFER);
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = mFirstIndex; i < count && i <= position + SIDE_BUFFER; i++)
		{
			addViewInLayout(mAdapter.getView(i, null, this), -1,
					new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
		}
		if (!mDragging && mScroller.isFinished())
		{
			scrollTo((mCurrentIndex - mFirstIndex) * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (getChildCount() == 0)
		{
			return false;
		}
		if (mVelocityTracker == null)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (mDragging)
			{
				scrollBy((int) (mLastX - ev.getX()), 0);
				mLastX = ev.getX();
			}
			break;
		default:
			if (mDragging)
			{
				mDragging = false;
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				int current = mCurrentIndex - mFirstIndex;
				int target = Math.round((float) getScrollX() / getWidth());
				if (velocity > SNAP_VELOCITY)
				{
					target = current - 1;
				}
				else if (velocity < -SNAP_VELOCITY)
				{
					target = current + 1;
				}
				snapToChild(Math.max(0, Math.min(target, getChildCount() - 1)));
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}

	private void checkDragStart(MotionEvent ev)
	{
		float dx = Math.abs(ev.getX() - mDownX);
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY))
		{
			mDragging = true;
			mLastX = ev.getX();
		}
	}

	private void snapToChild(int child)
	{
		mNextIndex = mFirstIndex + child;
		int dx = child * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
		else if (mNextIndex != -1)
		{
			// the page in view becomes the current one: rebuild its neighbours
			final int next = mNextIndex;
			mNextIndex = -1;
			if (next != mCurrentIndex)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						setSelection(next);
					}
				});
			}
		}
	}
}
