/*
 * Shows a paged list of users, either someone's fans or the users they follow, chosen by the
 * launching intent's extras. show reads those extras and starts a fetch through a fresh DataCache.
 * The reply comes back through getDataFinished to endRequestData, which parses it into dataList
 * and pushes the list to the adapter via refreshUI. Paging state is the page field plus a trailing
 * placeholder row with id "-100", added when the server reports another page; tapping that row, or
 * the more view, loads the next page. Tapping a real row either returns that user's id and name to
 * the caller or opens their profile.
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
import com.ct.ipaipai.adapter.FansListAdapter;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.FansListModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansListActivity extends BaseActivity implements DataCacheListener,
		View.OnClickListener, AdapterView.OnItemClickListener, WaitCancelListener {
	private TextView mTitleTextView;
	private Button mLeftButton;
	private Button mRightButton;
	private ProgressBar mTitleLoadingProgressBar;
	private ListView listView;
	private FansListAdapter mAdapter;
	/**
	 * Rows in display order, with at most one trailing "-100" placeholder; replaced by a new
	 * Vector whenever the list restarts from page one.
	 */
	private List<FansListModel> dataList = new Vector<FansListModel>();
	private DataCache mDataCache;
	/**
	 * True when the list was opened to pick a user; a row tap then goes back with that user's id
	 * and name instead of opening a profile.
	 */
	private boolean mForChoose;
	private int type;
	private String viewId;

	public final int TYPE_FANS = 0;
	public final int TYPE_FOLLOW = 1;
	/**
	 * One-based page number sent as currentPage; reset to 1 on refresh or a new intent, and
	 * incremented before each load-more request.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans);

		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.fans);
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
		mRightButton.setOnClickListener(this);
		mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
		mRightButton.setText(R.string.refresh);

		listView = (ListView) findViewById(R.id.listview);
		mAdapter = new FansListAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 用于查看另一个列表
		page = 1;
		// Old rows are cleared first so the previous list is not shown, or appended to, while the
		// new one loads.
		dataList = new Vector<FansListModel>();
		refreshUI();
		show(intent);
	}

	// 按intent请求粉丝或关注列表
	private void show(Intent intent) {
		Bundle bundle = intent.getExtras();
		mForChoose = bundle.getBoolean("choose");
		type = bundle.getInt("type");
		if (type == TYPE_FANS) {
			mTitleTextView.setText(R.string.fans);
		} else if (type == TYPE_FOLLOW) {
			mTitleTextView.setText(R.string.attention);
		}
		viewId = bundle.getString("view_id");
		// Each shown list gets its own DataCache, and later refresh and load-more requests reuse
		// it.
		mDataCache = new DataCache();
		beginRequestData();
	}

	private void refreshUI() {
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_leftButton) {
			ActivityManager.back(null);
		} else if (id == R.id.title_rightButton) {
			// Refresh restarts from page one with an empty list rather than re-fetching only the
			// current page.
			page = 1;
			dataList = new Vector<FansListModel>();
			refreshUI();
			beginRequestData();
		} else if (id == R.id.more) {
			page++;
			beginRequestData();
		}
	}

	private void beginRequestData() {
		mRightButton.setVisibility(View.INVISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);


		// Any type other than TYPE_FANS falls back to the follow URL.
		String typeUrl;
		if (type == TYPE_FANS) {
			typeUrl = Global.FANS_URL;
		} else {
			typeUrl = Global.FOLLOW_URL;
		}

		// For page 2 this appends viewId, currentPage=2 and pageSize=10 to the full fans or follow
		// URL.
		String url = Utily.getWholeUrl(typeUrl) + "&viewId=" + viewId + "&currentPage=" + page+ "&pageSize=10";

		// The same request id is used for both list types, so both replies are handled the same
		// way.
		mDataCache.request(this, this, HttpRequestID.FOLLOW.ordinal(), url, null);
	}

	private void endRequestData(int errorCode, int listenerId,
			String responseString) {
		mRightButton.setVisibility(View.VISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);

		// only data fetched from the network is parsed
		if (errorCode == 1) {
			parserJsonData(responseString);
		}
	}
	
	private void parserJsonData(String responseString) {
		try {
			JSONObject obj = Json.newJsonObject(responseString);
			// A missing retcode counts as 1, so only an explicit 0 is treated as success.
			int retcode = Json.getInteger(obj, "retcode", 1);
			if (retcode == 0) {
				
				JSONArray jsonArray =obj.getJSONObject("followerPager").getJSONArray("pageRecords");
				boolean ifNextPage = obj.getJSONObject("followerPager").getBoolean("hasNextPage");
				boolean ifPrviousPage = obj.getJSONObject("followerPager").getBoolean("hasPreviousPage");
				
				// drop trailing "load more" placeholder entries
				int size = dataList.size();
				while (size>0) {
					String t = dataList.get(size-1).id;
					if("-100".equals(t)){
						dataList.remove(size-1);
					}else{
						break;
					}
					size = dataList.size();
					if(size<0){
						break;
					}
				}
				
				// Each record must have nickname, id and avatar, or getString throws and the catch
				// ends parsing without refreshUI; a missing or null signature becomes empty and
				// gender defaults to "1".
				for(int i=0; i<jsonArray.length(); i++){
					FansListModel fm = new FansListModel();
					JSONObject nodeObj = jsonArray.getJSONObject(i);
					fm.name = nodeObj.getString("nickname");
					fm.id = nodeObj.getString("id");
					fm.iconUrl = nodeObj.getString("avatar");
					fm.mood = nodeObj.isNull("signature") ? "" : nodeObj.getString("signature");
					fm.gender = nodeObj.isNull("gender") ? "1" : nodeObj.getString("gender"); 
					dataList.add(fm);
				}
				// The placeholder is added last so the next parse finds it at the end and removes
				// it.
				if(ifNextPage){
					FansListModel rm = new FansListModel();
					rm.id="-100";
					dataList.add(rm);
				}
				
				refreshUI();
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache dataCache) {
		endRequestData(errorCode, listenerId, responseString);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes dataList directly, which holds only while the adapter shows this same
		// list in the same order.
		FansListModel flm = dataList.get(position);
		if(flm.id.equals("-100")){
			page++;
			beginRequestData();
		}else{
			if (mForChoose) {
				Bundle bundle = new Bundle();
				bundle.putString("id", flm.id);
				bundle.putString("name", flm.name);
				ActivityManager.back(bundle);
			} else {
				Intent intent = new Intent(this, OtherInfoActivity.class);
				intent.putExtra("viewer_id", flm.id);
				intent.putExtra("listIndex", position);
				ActivityManager.startActivity(intent,
						OtherInfoActivity.class.toString());
			}
		}
	}

	@Override
	public void onWaittingCancel() {

	}

	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
		// 如果type的类型为TYPE_FOLLOW，并且viewId与登陆返回uid值不等，则看的是别人关注列表的，不需要更新
		if (type == TYPE_FOLLOW
				&& viewId.equals(Global.sLoginReturnParam.uid)
				&& bundle != null) {
			String isFollowed = bundle.getString("attention");
			// The removal uses the index from the returned bundle and assumes the list has not
			// been reloaded since the profile was opened, since a reload can shift rows.
			int index = bundle.getInt("listIndex");
			if (isFollowed.equals("0")) {// 返回未关注，在本列表中移除；返回已关注，在本列表中保留
				dataList.remove(index);
				mAdapter.setData(dataList);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
