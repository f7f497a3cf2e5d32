/*
 * Lists a user's activity albums in a grid and opens the chosen album's images in
 * PhotoHallCatDetailActivity. Title, request URL, viewerId and three purpose flags come from the
 * launching intent, and onNewIntent reloads them all. beginRequestData asks DataCache for one
 * large page, and the result returns through getDataFinished, endRequestData and parserJsonData,
 * which appends to dataList before refreshUI hands it to the adapter. The purpose flags are not
 * used here and are passed on to the detail screen.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.CloudActivityAlbumAdapter;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.CloudActivityAlbumModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudActivityAlbumActivity extends BaseActivity implements
		DataCacheListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private DataCache mDataCache;
	private Button mLeftButton;
	private ProgressBar mTitleLoadingProgressBar;
	private List<CloudActivityAlbumModel> dataList = new Vector<CloudActivityAlbumModel>();
	private String mUrl;
	private GridView listView;
	private CloudActivityAlbumAdapter mAdapter;
	private String viewerId;
	/**
	 * mForJoinActivity, mForStory and mForEditInfo are set from the intent extras "activity",
	 * "story" and "edit_info", default false.
	 */
	private boolean mForJoinActivity;
	private boolean mForStory;
	private boolean mForEditInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_cloud_album);

		Intent intent = getIntent();

		// 设置标题
		TextView titleTextView = (TextView) findViewById(R.id.title_center_txt);
		titleTextView.setText(intent.getStringExtra("title"));
		mUrl = intent.getStringExtra("url");
		viewerId = intent.getStringExtra("viewerId");
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);

		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);

		// 设置列表

		listView = (GridView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		mAdapter = new CloudActivityAlbumAdapter(this);
		listView.setAdapter(mAdapter);
		viewerId = getIntent().getStringExtra("viewerId");
		mForJoinActivity = getIntent().getBooleanExtra("activity", false);
		mForStory = getIntent().getBooleanExtra("story", false);
		mForEditInfo = getIntent().getBooleanExtra("edit_info", false);

		// 设置缓存类
		mDataCache = new DataCache();
		// 开始请求数据
		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 用于查看另一位用户的活动相册，或为另一种用途选图
		((TextView) findViewById(R.id.title_center_txt)).setText(intent.getStringExtra("title"));
		mUrl = intent.getStringExtra("url");
		viewerId = intent.getStringExtra("viewerId");
		mForJoinActivity = intent.getBooleanExtra("activity", false);
		mForStory = intent.getBooleanExtra("story", false);
		mForEditInfo = intent.getBooleanExtra("edit_info", false);
		// The list is emptied first because parserJsonData only appends; otherwise the previous
		// albums would stay in the grid.
		dataList.clear();
		mAdapter.notifyDataSetChanged();
		beginRequestData();
	}

	private void beginRequestData() {
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);

		List<NameValuePair> params = new Vector<NameValuePair>();

		NameValuePair p1 = new BasicNameValuePair("currentPage", "1");
		params.add(p1);

		// A single request for page 1 with a page size of 2000 stands in for paging, so albums
		// beyond the first 2000 are never requested.
		NameValuePair p2 = new BasicNameValuePair("pageSize", "2000");
		params.add(p2);
		// Request ID 0 is passed; endRequestData does not check the ID.
		mDataCache.request(this, this, 0, mUrl, params);

	}

	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			ActivityManager.back(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent intent = new Intent(CloudActivityAlbumActivity.this,
				PhotoHallCatDetailActivity.class);
		intent.putExtra("title", dataList.get(position).name);
		// The detail URL combines the viewer with the tapped album's id, giving a query ending in
		// &viewerId=<viewerId>&activityId=<id>.
		String url = Utily.getWholeUrl(Global.USER_ACTIVITY_IMAGE_URL)
				+ "&viewerId=" + viewerId + "&activityId="
				+ dataList.get(position).activityId;

		intent.putExtra("url", url);
		intent.putExtra("activity", mForJoinActivity);
		intent.putExtra("story", mForStory);
		// edit_info is added only when true; the other two flags are always forwarded.
		if (mForEditInfo) {
			intent.putExtra("edit_info", mForEditInfo);
		}
		ActivityManager.startActivity(intent,
				PhotoHallCatDetailActivity.class.toString());
	}

	@Override
	public void getDataFinished(int resultCode, int mID, String responseMsg,

	DataCache dataCache) {
		endRequestData(resultCode, mID, responseMsg);
	}

	private void endRequestData(int resultCode, int mID, String responseMsg) {
		// The title spinner is hidden on every result, but the grid is refreshed only when
		// resultCode is 1.
		mTitleLoadingProgressBar.setVisibility(View.GONE);

		// 1: succeeded
		if (resultCode == 1) {

			parserJsonData(responseMsg);
			refreshUI();

		}
	}

	private void parserJsonData(String responseMsg) {
		try {
			JSONObject jsonObject = Json.newJsonObject(responseMsg);
			// A missing retcode defaults to 1, so nothing is added; parse errors are swallowed,
			// and albums appended before the error remain.
			int retcode = Json.getInteger(jsonObject, "retcode", 1);
			if (retcode == 0) {
				JSONArray array = jsonObject.getJSONObject("retdata")
						.getJSONArray("pageRecords");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CloudActivityAlbumModel cm = new CloudActivityAlbumModel();
					cm.activityId = object.getString("id");
					cm.bannerUrl = object.getString("bannerUrl");
					// The album's display name is taken from the "address" field and later becomes
					// the detail screen's title.
					cm.name = object.getString("address");
					dataList.add(cm);
				}

			}
		} catch (Exception e) {

		}

	}

	private void refreshUI() {
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityBack(Bundle backBundle) {
		super.onActivityBack(backBundle);
	}
}
