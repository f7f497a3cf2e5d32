package com.ct.ipaipai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ct.ipaipai.view.internal.PullToRefreshBase;

/**
 * 可下拉刷新的 GridView
 */
public class DRGridView extends PullToRefreshBase<GridView> {

	public DRGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 布局里写的 GridView 属性（列数、间距等）交给里面的 GridView
	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gridView = new GridView(context, attrs);
		// The inner GridView takes the layout's attrs, including any id. Clearing it stops the
		// wrapper and the grid carrying the same id.
		gridView.setId(View.NO_ID);
		return gridView;
	}

	@Override
	protected boolean isReadyForPull() {
		GridView gridView = getRefreshableView();
		View first = gridView.getChildAt(0);
		// An empty grid counts as at the top. Otherwise the first item must be position 0 and not
		// scrolled above the top edge.
		return first == null || (gridView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
