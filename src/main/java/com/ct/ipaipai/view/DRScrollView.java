package com.ct.ipaipai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.ct.ipaipai.view.internal.PullToRefreshBase;

/**
 * 可下拉刷新的 ScrollView
 */
public class DRScrollView extends PullToRefreshBase<ScrollView> {

	public DRScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		// Attrs are not passed on, so layout attributes apply to the wrapper only.
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		// Pulling starts only when scrolled fully to the top.
		return getRefreshableView().getScrollY() == 0;
	}
}
