/*
 * Shows a paged list of activities, fetched ten at a time through a DataCache. onCreate wires the
 * title buttons and an adapter over the shared data list, then beginRequestData asks for page
 * mCurrentPage. getDataFinished passes the response to endRequestData, which parses it into data
 * and then lets checkOneItem choose between showing the list, opening the single entry's detail
 * screen, or leaving. A trailing model with id "-1" marks that a further page exists; tapping it
 * raises mCurrentPage and requests the next page, whose records take the marker's place.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.NormalActivityHallAdapter;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.ActivityHallModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class NormalActivityHallActivity extends BaseActivity implements View.OnClickListener,
		DataCacheListener, AdapterView.OnItemClickListener {

	private Button mLeftButton;
	private Button mRightButton;
	private ProgressBar mTitleLoadingProgressBar;
	private DataCache mDataCache;
	/**
	 * The same list instance is handed to the adapter, so adding to or clearing it shows on screen
	 * once notifyDataSetChanged runs.
	 */
	private List<Object> data = new Vector<Object>();
	private ListView mListView;
	private NormalActivityHallAdapter adapter;
	/**
	 * One-based page number sent as currentPage; it is reset to 1 on create and on the refresh
	 * button.
	 */
	private int mCurrentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal_hall);
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
		mRightButton.setVisibility(View.VISIBLE);
		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
		mRightButton.setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title_center_txt);
		tv.setText(R.string.activity_list);
		
		mListView = (ListView) findViewById(R.id.listview);
		adapter = new NormalActivityHallAdapter(this);
		adapter.setData(data);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(this);
		
		mCurrentPage = 1;
		
		mDataCache = new DataCache();

		beginRequestData();
	}

	private void beginRequestData() {
		mRightButton.setVisibility(View.INVISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		// For page 3 this appends "&currentPage=3&pageSize=10". The refresh button stays hidden
		// and the spinner shows until endRequestData swaps them back.
		String url = Utily.getWholeUrl(Global.NORMAL_ACTIVITY_URL) + "&currentPage=" + mCurrentPage + "&pageSize=" + 10;
		mDataCache.request(this, this, 0,url,null);
	}

	@Override
	public void onClick(View v) {
		if (mRightButton.equals(v)) {
			// Clearing before requesting page 1 keeps the new first page from being appended after
			// the old records.
			data.clear();
			adapter.notifyDataSetChanged();
			mCurrentPage = 1;
			beginRequestData();
		} else if (mLeftButton.equals(v)) {
			ActivityManager.back(null);
		}
	}

	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache cache) {
		endRequestData(errorCode, listenerId, responseString);
	}

	private void endRequestData(int errorCode, int listenerId,
			String responseString) {
		mRightButton.setVisibility(View.VISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);

		// Only errorCode 1 leads to parsing and checkOneItem; any other code just restores the
		// title bar.
		if (errorCode != 0 && errorCode == 1) {
			parserJsonData(responseString);
			checkOneItem();
		}
	}
	
	private void parserJsonData(String responseString) {
		if (responseString == null) {
			return;
		}

		try {
			JSONObject ret = new JSONObject(responseString);

			int retcode = ret.getInt("retcode");

			// A non-zero retcode or any exception while parsing leaves data as it was.
			if (retcode == 0) {
				if (data != null) {
					// 此处当前list里面存在进入下一页的数据对象,
					int size = data.size();
					if (size > 0) {//清理数组;
						ActivityHallModel model = (ActivityHallModel) data
								.get(size - 1);
						// The old marker is dropped before appending so that only one marker
						// exists and it stays last. With 10 records plus the marker, the size is
						// 11; removing it gives 10, page 2 adds 10 more for 20, and a new marker
						// makes 21 if hasNextPage.
						if (model.id.equals("-1")) {
							data.remove(size - 1);
						}
					}
				}

				JSONObject retdata = ret.getJSONObject("retdata");
				retdata.getBoolean("hasPreviousPage");
				boolean hasNextPage = retdata.getBoolean("hasNextPage");

				JSONArray datas = retdata.getJSONArray("pageRecords");
				for (int i = 0; i < datas.length(); i++) {
					data.add(new ActivityHallModel(datas.getJSONObject(i)));
				}
				if (hasNextPage) {
					ActivityHallModel model = new ActivityHallModel(null);
					model.id =  "-1";
					data.add(model);
				}

			}
		} catch (Exception e) {

		}
	}
	
	private void refreshUI() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes data directly because the adapter shows that same list.
		ActivityHallModel model = (ActivityHallModel) data.get(position);
		if("-1".equals(model.id)){//加载更多;
			mCurrentPage++;
			beginRequestData();
		}else{
			Intent intent = new Intent(NormalActivityHallActivity.this,ActivityDetailActivity.class);
	        intent.putExtra("activity_id", model.id);
	        intent.putExtra("flag", model.flag);
	        intent.putExtra("type", 0);
	        intent.putExtra("name", model.name);
	        ActivityManager.startActivity(intent,
	                ActivityDetailActivity.class.toString());
		}
	}
	
	/**
	 * The marker counts as an entry, so one record plus a marker gives size 2 and the list is
	 * shown. Only a lone entry with no further page opens its detail screen, after this screen is
	 * left through ActivityManager.back. An empty result leaves without showing anything.
	 */
	private void checkOneItem(){
		if (data != null && data.size() > 0) {//有数据;
			if(data.size() == 1){//只有一个.直接进入详情;
				ActivityManager.back(null);
				ActivityHallModel model = (ActivityHallModel) data.get(0);
				Intent intent = new Intent(NormalActivityHallActivity.this,ActivityDetailActivity.class);
		        intent.putExtra("activity_id", model.id);
		        intent.putExtra("flag", model.flag);
		        intent.putExtra("type", 0);
		        intent.putExtra("name", model.name);
		        ActivityManager.startActivity(intent,
		                ActivityDetailActivity.class.toString());
			}else{//否则刷新活动列表;
				refreshUI();
			}
			
		} else {//无数据;
			ActivityManager.back(null);
		} 
	}
}
