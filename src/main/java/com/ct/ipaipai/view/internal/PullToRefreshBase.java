package com.ct.ipaipai.view.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;

/**
 * 可下拉刷新的控件：上面是下拉时展开的头部，下面是可刷新的 T
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	// 手指移动距离与头部展开高度之比
	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private OnRefreshListener mOnRefreshListener;

	private View mHeaderView;
	private int mHeaderContentHeight;
	private TextView mHeaderHint;
	private View mHeaderProgressBar;

	private int mTouchSlop;
	private float mInitialX;
	private float mInitialY;
	private boolean mIsBeingDragged;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeaderView = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
		mHeaderContentHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderProgressBar = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 makes the refreshable view fill whatever space the header leaves.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// 可刷新的控件已在最顶部，可以开始下拉
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			break;
		}
		// Events are taken from children only once a drag is detected, so taps and normal
		// scrolling still reach them.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			// Returning false on DOWN lets the rest of the gesture go elsewhere, so nothing is
			// pulled unless already at the top.
			return !mRefreshing && isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (mIsBeingDragged) {
				// Height comes from the total distance since DOWN, not from each step. Example:
				// 160 px below the start gives an 80 px header.
				setHeaderHeight((int) ((ev.getY() - mInitialY) / FRICTION));
			}
			return true;
		default:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// A release past the content height starts a refresh. The header then stays at
				// that height until onRefreshComplete().
				if (mHeaderView.getLayoutParams().height > mHeaderContentHeight) {
					mRefreshing = true;
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				}
				setHeaderHeight(mRefreshing ? mHeaderContentHeight : 0);
			}
			return true;
		}
	}

	private void checkDragStart(MotionEvent ev) {
		float dy = ev.getY() - mInitialY;
		// A drag starts only at the top and when not refreshing. The downward move must exceed the
		// touch slop and be larger than the sideways move.
		if (!mIsBeingDragged && !mRefreshing && isReadyForPull() && dy > mTouchSlop
				&& dy > Math.abs(ev.getX() - mInitialX)) {
			mIsBeingDragged = true;
		}
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
		if (mRefreshing) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderHint.setText(lp.height > mHeaderContentHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mHeaderProgressBar.setVisibility(mRefreshing ? View.VISIBLE : View.INVISIBLE);
	}
}
