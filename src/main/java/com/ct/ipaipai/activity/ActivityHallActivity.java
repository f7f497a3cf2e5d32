/*
 * Shows a swipeable list of activities in a ViewFlow and lets the user join one or open search.
 * The data comes either as JSON in the launching intent or from a single DataCache request, whose
 * result arrives in getDataFinished. Both routes go through parserJsonData, which fills
 * mActivityHallModels and finds the position of the requested activityId. refreshUI then hands the
 * list to the adapter and jumps to that position. The static isSingle flag, read from each intent,
 * switches the left title button between going back and opening search.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.ActivityHallAdapter;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.ActivityHallModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.taptwo.android.widget.ViewFlow;

public class ActivityHallActivity extends BaseActivity implements
		View.OnClickListener, DataCacheListener,
		ActivityHallAdapter.OnViewClickedListener {

	private Button mRightButton = null;
	private Button mLeftButton = null;

	private ProgressBar mTitleLoadingProgressBar = null;
	
	private DataCache mDataCache = null;
	
	private ActivityHallAdapter mActivityHallAdapter = null;
	
	/**
	 * Holds activities first, then recommendations, in that order; adapter positions index
	 * straight into this list.
	 */
	private List<Object> mActivityHallModels = new Vector<Object>();
	
	private ViewFlow viewFlow;
	
	/**
	 * Position in mActivityHallModels of the entry whose id equals activityId; it stays 0 when
	 * nothing matches.
	 */
	private int activityIndex;
	
	private String activityId;
	
	// 每次请求的活动个数
	private static final int DEFAULT_GET_IMG_SIZE = 4 * 10000;
	
	/**
	 * Because this is static, the value from the latest intent is shared by every instance of this
	 * screen.
	 */
	public static boolean isSingle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_hall);
		
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setBackgroundResource(R.drawable.search_image);
		mRightButton.setText(R.string.search_ok);
		mRightButton.setVisibility(View.VISIBLE);
		
		mTitleLoadingProgressBar = (ProgressBar)findViewById(R.id.title_loading);
		mRightButton.setOnClickListener(this);
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		TextView mid = (TextView) findViewById(R.id.title_center_txt);
		mid.setText(R.string.activity_list);
				

		viewFlow = (ViewFlow)findViewById(R.id.vfAH);

		// The adapter reports join clicks back through OnJoinButtonClicked.
		mActivityHallAdapter = new ActivityHallAdapter(this, ActivityHallAdapter.TYPE_ALL, this);
		viewFlow.setAdapter(mActivityHallAdapter, 0);
		
		
		Intent intent = getIntent();
		activityId = intent.getStringExtra("activityId");
		String activityData = intent.getStringExtra("getActivityData");
		isSingle = intent.getBooleanExtra("activitySingle", false);
		
		if(isSingle){
			mLeftButton.setBackgroundResource(R.drawable.search_image);
			mLeftButton.setText(R.string.search_ok);
		}
		
		// Preloaded JSON skips the network, and only the request path creates mDataCache.
		if (TextUtils.isEmpty(activityData)) {
			mDataCache = new DataCache(); 
			beginRequestData();
		}else{
			parserJsonData(activityData);
			refreshUI();
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance is handled the same way as in onCreate, reparsing or re-requesting
		// from scratch.
		activityId = intent.getStringExtra("activityId");
		String activityData = intent.getStringExtra("getActivityData");
		isSingle = intent.getBooleanExtra("activitySingle", false);
		if(isSingle){
			mLeftButton.setBackgroundResource(R.drawable.search_image);
			mLeftButton.setText(R.string.search_ok);
		}
		if (TextUtils.isEmpty(activityData)) {
			mDataCache = new DataCache(); 
			beginRequestData();
		}else{
			parserJsonData(activityData);
			refreshUI();
		}
    }
	
	private void beginRequestData(){
		// 去掉右边的搜索按钮
		mRightButton.setVisibility(View.INVISIBLE);
		// 显示加载指示器
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		
		List<NameValuePair> postData = new Vector<NameValuePair>();
		// Sends 4 * 10000 = 40000 as the page size with page 1, so one request asks for every
		// record at once.
		postData.add(new BasicNameValuePair("pageSize", String.valueOf(DEFAULT_GET_IMG_SIZE)));
		postData.add(new BasicNameValuePair("currentPage", String.valueOf(1)));
		postData.add(new BasicNameValuePair("imageSize", String.valueOf(4)));

		// The request id ordinal comes back as nCookie in getDataFinished.
		mDataCache.request(this, this, HttpRequestID.ACTIVITY_HALL.ordinal(),
				Utily.getWholeUrl(Global.ACTIVITY_HALL_URL), postData);
	}

	@Override
	public void onClick(View v) {
		if (mRightButton.equals(v)) {
			Intent intent = new Intent(this, SearchActivity.class);
			// The right button searches within the current activity by passing its id.
			intent.putExtra("searchfor", 0);
			intent.putExtra("searchinactivity", true);
			intent.putExtra("activityId", activityId);
			ActivityManager.startActivity(intent, SearchActivity.class.toString());
		}else if(mLeftButton.equals(v)){
			if(isSingle){
				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("searchfor", 0);
				ActivityManager.startActivity(intent, SearchActivity.class.toString());
			}else{
				ActivityManager.back(null);
			}
		}
	}

	@Override
	public void getDataFinished(int nErrorCode, int nCookie,
			String strResponseJSONData, DataCache dataCache) {
		endRequestData(nErrorCode, nCookie, strResponseJSONData);
	}
	
	private void endRequestData(int nErrorCode, int nCookie,
			String strResponseJSONData){

		// The search button comes back and the spinner hides whatever the outcome; only error code
		// 1 leads to parsing and a refresh.
		mRightButton.setVisibility(View.VISIBLE);
		// 隐藏加载指示器
		mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);
		if (nErrorCode == 1) {
			parserJsonData(strResponseJSONData);
			refreshUI();
		}
	}
	
	private void parserJsonData(String strResponseJSONData){
		// Clearing first means a new response replaces the list rather than appending to it.
		if (mActivityHallModels != null) {
			mActivityHallModels.clear();
		}
		activityIndex = 0;
		
		JSONObject joRoot = null;
		try {
			joRoot = Json.newJsonObject(strResponseJSONData);
			// A missing retcode defaults to 1, so such a response leaves the list empty.
			int ret = Json.getInteger(joRoot, "retcode", 1);
			if (ret == 0) {

				ActivityHallModel am = null;

				// 分析活动数据
				JSONArray activityArray = joRoot.getJSONObject("activityPager")
						.getJSONArray("pageRecords");
				
				for (int i = 0; i < activityArray.length(); i++) {
					am = new ActivityHallModel(activityArray.getJSONObject(i));
					// If the id appears more than once, the last match wins.
					if(am.id.equals(activityId)){
						activityIndex = i;
					}
					mActivityHallModels.add(am);
				}

				int tmpCnt = mActivityHallModels.size();
				
				// 分析推荐数据
				JSONArray recommendArray = joRoot.getJSONObject("recommendPager")
						.getJSONArray("pageRecords");
				
				for (int i = 0; i < recommendArray.length(); i++) {
					am = new ActivityHallModel(recommendArray.getJSONObject(i));
					if(am.id.equals(activityId)){
						// Recommendation positions follow the activities. For example, with 3
						// activities and a match at recommendation 1, activityIndex becomes 3 + 1
						// = 4.
						activityIndex = tmpCnt + i;
					}
					mActivityHallModels.add(am);
				}
			}
		} catch (Exception e) {
			// On a parse failure, the models added before the error stay in the list and are still
			// shown by the following refreshUI.
			e.printStackTrace();
		}	
	}
	
	private void refreshUI(){
	
		mActivityHallAdapter.setData(mActivityHallModels);
		mActivityHallAdapter.notifyDataSetChanged();
		
		// Selection is skipped on an empty list, where no position 0 exists.
		if(mActivityHallModels.size() > 0){
			viewFlow.setSelection(activityIndex);
		}
	}

	@Override
	public void OnJoinButtonClicked(View view, int position) {
		// 取消之前的上传
		Global.pathOfLocalPhotoForUpload = null;
		
		ActivityHallModel ahm = (ActivityHallModel) mActivityHallModels
				.get(position);
		// The id must parse as an integer, otherwise a NumberFormatException is thrown here.
		Global.activityIdForShare = Integer.parseInt(ahm.id);
		Intent intent = new Intent(this, JoinActivityModelDialog.class);
		startActivity(intent);
	}

	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
	}
	
}
