/*
 * Shows the activity hall: a top banner and a list of activities loaded from the server, plus one
 * ad item handed to the list adapter. onCreate wires the title buttons and the list, then starts
 * two separate DataCache requests, one for hall data and one for ads. Both replies arrive in
 * getDataFinished and are told apart by listenerId. Parsed results are kept in the Vector fields
 * and pushed to the banner and adapter by refreshUI. When the hall reply holds exactly one
 * activity or banner, the list is skipped and ActivityHallActivity opens directly, and
 * onActivityBack repeats that jump with activitySingle false.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.ct.ipaipai.adapter.ActivityListAdapter;
import com.ct.ipaipai.customcomposite.Banner;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BannerEventListener;
import com.ct.ipaipai.model.ActivityListModel;
import com.ct.ipaipai.model.AdListModel;
import com.ct.ipaipai.model.BannerModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.json.Json;
import com.fentelin.log.Log;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动大厅模块 </br>
 * 
 */

public class ActivityActivity extends BaseActivity implements View.OnClickListener,
		DataCacheListener, BannerEventListener, AdapterView.OnItemClickListener, ImageCacheListener{

	/**
	 * Sent as pageSize despite its name, so the hall request asks for up to 40000 records in one
	 * page; currentPage is always 1, so no further page is ever requested.
	 */
	private static final int DEFAULT_GET_IMG_SIZE = 40000;
	private Banner mTopBanner;
	private Button mRightButton;
	private Button mLeftButton;
	private ProgressBar mTitleLoadingProgressBar;
	private ListView listView;
    private TextView searchText;
	private ActivityListAdapter mAdapter;
	
	/**
	 * 数据请求
	 */
	private DataCache mDataCache;
	
	/**
	 * Filled by parserJsonData and cleared at the start of each hall parse; the banner click
	 * handler indexes into it by position.
	 */
	private Vector<BannerModel> bannerData = new Vector<BannerModel>();
	private Vector<ActivityListModel> listData = new Vector<ActivityListModel>();
	
	/**
	 * Parsed ad entries; only element 0 is passed to the adapter.
	 */
	private Vector<AdListModel> adListData = new Vector<AdListModel>();
	
	private ImageCache mImageCache = new ImageCache();
	
	/**
	 * Raw body of the last hall reply, passed on unchanged to ActivityHallActivity as the
	 * "getActivityData" extra.
	 */
	private String getActivityData;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);
		
		// The right title button doubles as the refresh trigger; beginRequestData hides it and
		// shows the spinner, and endRequestData restores both.
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
		mRightButton.setText(R.string.refresh);
		mRightButton.setVisibility(View.VISIBLE);
		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
		mRightButton.setOnClickListener(this);
		
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setBackgroundResource(R.drawable.search_image);
		mLeftButton.setVisibility(View.VISIBLE);
		
		//点击搜索跳转到搜索界面
		mLeftButton.setOnClickListener(this);
		mLeftButton.setText(R.string.search_ok);
		
		//top banner
		mTopBanner = (Banner) findViewById(R.id.index_banner);
        
        //listview
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        mAdapter = new ActivityListAdapter(this);
        listView.setAdapter(mAdapter);
        
        // Hall and ad data use separate cache objects so both requests can be in flight at once;
        // each reports back to this activity.
        mDataCache = new DataCache();
        adDataCache = new DataCache();
        //首次登陆，获取网络数据
        this.beginRequestData();
        this.beginRequestDataAd();
    }
	/**
	 * Declared here but assigned in onCreate, so beginRequestDataAd must not run before onCreate.
	 */
	private DataCache adDataCache;
	
	private void beginRequestDataAd(){
		adDataCache.request(this, this, HttpRequestID.AD.ordinal(), Utily.getWholeUrl(Global.AD), null);
	}
	  /**
     * 跳转到这个页面之后，假如已存储的数据为空，重新请求网络
     */
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	// Data from an earlier load is kept when the activity is reused, so only an empty banner
    	// or list triggers a new hall request; a reply with no banners leaves bannerData empty, so
    	// later visits request again.
    	if(bannerData == null || bannerData.isEmpty() || listData == null || listData.isEmpty()){
    		this.beginRequestData();
    	}
    	if(adListData == null || adListData.isEmpty()){
    		beginRequestDataAd();
    	}
    }
	
	/**
	 * 请求数据
	 */
	@SuppressWarnings("deprecation")
	private void beginRequestData(){
		// Hiding the refresh button while the spinner shows also stops a second tap until the
		// reply arrives.
		mRightButton.setVisibility(View.INVISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("pageSize", String.valueOf(DEFAULT_GET_IMG_SIZE)));
		params.add(new BasicNameValuePair("currentPage", String.valueOf(1)));
		params.add(new BasicNameValuePair("imageSize", String.valueOf(20)));
		mDataCache.request(this, this, HttpRequestID.ACTIVITY_HALL.ordinal(), Utily.getWholeUrl(Global.ACTIVITY_HALL_URL), params);
	}

	
	@Override
	public void onClick(View v) {
		if (mRightButton.equals(v)) {
			beginRequestData();
		}else if(mLeftButton.equals(v)){ //点击了搜索按钮
			 Intent intent = new Intent(this, SearchActivity.class);
			 intent.putExtra("searchfor", 0);
			 ActivityManager.startActivity(intent, SearchActivity.class.toString());
		}
		
	}
	
	@Override
	public void getDataFinished(int responseCode, int listenerId,String responseString, DataCache dataCache) {
		endRequestData(responseCode, listenerId, responseString);
	}
	
	/**
	 * Shared by both requests, so whichever reply arrives, including the ad one, restores the
	 * refresh button. Code 0 stops here, and any code other than 0 or 1 also does nothing further.
	 */
	private void endRequestData(int responseCode, int listenerId,String responseString){
		mRightButton.setVisibility(View.VISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);
		if(responseCode == 0){ //网络异常
			return;
		}else if(responseCode == 1) {  //成功
			if(listenerId == HttpRequestID.ACTIVITY_HALL.ordinal()){
				parserJsonData(responseString);
			}else if(listenerId == HttpRequestID.AD.ordinal()){
				JSONObject data = Json.newJsonObject(responseString);
				// retcode defaults to 1 when absent, so an ad reply without it, with a non-zero
				// value, or with an empty retdata array returns before refreshUI.
				int retcode = Json.getInteger(data, "retcode", 1);
				if(retcode != 0)
					return;
				try{
					JSONArray dataAd = data.getJSONArray("retdata");
					int adListCount = dataAd.length();
					if(adListCount == 0)
						return;
					for (int i = 0; i < adListCount; i++) {
						JSONObject obj = dataAd.getJSONObject(i);
						AdListModel am = new AdListModel();
						am.city = obj.isNull("city")  ? "" : obj.getString("city");
						am.id = obj.isNull("id")  ? "" : obj.getString("id");
						am.url = obj.isNull("url")  ? "" : obj.getString("url");
						am.pic = obj.isNull("pic")  ? "" : obj.getString("pic");
						// Ads are appended without clearing adListData, and setAdObj always gets
						// element 0.
						adListData.add(am);
					}
					mAdapter.setAdObj(adListData.get(0));
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.s(this,ActivityActivity.class.getName() ,198,null ,e ,"endRequestData()," +responseString );
				}
			}
			//解析完成后刷新ui界面
			refreshUI();
		}
	}
	
	/**
	 * 解析请求回来的json数据
	 * @param responseString
	 */
	private void parserJsonData(String responseString){
		
		// Clearing before parsing means a failed or non-zero-retcode reply leaves both Vectors
		// empty while the views keep their old content until the next refreshUI.
		if(listData != null)
			listData.clear();
		if(bannerData != null)
			bannerData.clear();
		
		try {
			JSONObject data = Json.newJsonObject(responseString);
			getActivityData = responseString;
			// A reply without retcode counts as 1 and is ignored.
			int retcode = Json.getInteger(data, "retcode", 1);
			if (retcode == 0) {
				JSONObject JsonList = data.getJSONObject("activityPager");
				JSONArray dataActivity = JsonList.getJSONArray("pageRecords");
				int listCount = dataActivity.length();
				for (int i = 0; i < listCount; i++) {
					JSONObject obj = dataActivity.getJSONObject(i);
					ActivityListModel am = new ActivityListModel();
					am.name = obj.isNull("name") ? "" : obj.getString("name");
					am.addr = obj.isNull("address") ? "" : obj.getString("address");
					am.activityImgUrl = obj.isNull("thumbnail") ? "" : obj.getString("thumbnail");
					am.activityId = obj.isNull("id") ? "" : obj.getString("id");
					String time = obj.isNull("startDate") ? "" : obj.getString("startDate");
					String endTime = obj.isNull("finishDate") ? "" : obj.getString("finishDate");
					// Dates are cut to at most their first 10 characters: a 19-character timestamp
					// keeps 10, a 7-character one stays whole, and a null field gives an empty
					// part. The result is the activity_date string, then the start, "--", and the
					// end.
					am.time = getResources().getString(R.string.activity_date)+time.substring(0,Math.min(10, time.length()))+ "--"+ endTime.substring(0,Math.min(10, endTime.length()));
					am.category = obj.isNull("category") ? "" : obj.getString("category");
					listData.add(am);
				}
				JSONArray recommendPager = data.getJSONArray("bannerList");
				int bannerCount = recommendPager.length();
				for (int i = 0; i < bannerCount; i++) {
					JSONObject obj = recommendPager.getJSONObject(i);
					BannerModel bm = new BannerModel();
					bm.contentName = obj.isNull("name") ? "" : obj.getString("name");
					bm.imgUrl = obj.isNull("imgUrl") ? "" : obj.getString("imgUrl");
					bm.activityId = obj.isNull("id") ? "" : obj.getString("id");
					bm.url = obj.isNull("url") ? "" : obj.getString("url");
					bm.linkData = obj.isNull("linkData") ? "" : obj.getString("linkData");
					bm.contentUrl = "";
					bannerData.add(bm);
				}
				// Hides the banner when the reply has none; nothing in this class shows it again.
				if(bannerCount == 0)
					mTopBanner.setVisibility(View.GONE);
				// Exactly one item in total, for example 0 list items and 1 banner, or 1 list item
				// and 0 banners, jumps straight to the hall page with activitySingle true instead
				// of refreshing the list. A lone banner supplies its linkData, and a lone list
				// item supplies its activityId.
				if(listCount + bannerCount == 1){	
					String actId = null;
					if(bannerCount > 0){
						actId = bannerData.get(0).linkData;
					}else if(listCount > 0){
						actId = listData.get(0).activityId;
					}
					startActivityHallActivity(actId,true,getActivityData);
				}else {
					//解析完成后刷新ui界面
					refreshUI();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.s(this,ActivityActivity.class.getName() ,296,null ,e ,"parserJsonData()," +responseString );
		}
	}
	
	/**
	 * Each entry into the hall page carries the raw hall reply along with the id.
	 */
	public void startActivityHallActivity(String actId,Boolean activitySingle,String getActivityData){
		Intent intent = new Intent(this, ActivityHallActivity.class);
		intent.putExtra("activityId", actId);
		intent.putExtra("activitySingle",activitySingle);
		intent.putExtra("getActivityData", getActivityData);
		ActivityManager.startActivity(intent, ActivityHallActivity.class.toString());
	}

	
	/**
	 * Hands the same Vector instances to the banner and the adapter, then notifies the list.
	 */
	private void refreshUI(){
		mTopBanner.setBannerData(bannerData, this);
		mAdapter.setData(listData);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityBack(Bundle data) {
		String actId = null;
		// Same single-item rule as parserJsonData, but with activitySingle false; the hall page is
		// started before super.onActivityBack runs.
		if(listData.size() + bannerData.size() == 1){
			if(bannerData.size() > 0){
				actId = bannerData.get(0).linkData;
			}else if(listData.size() > 0){
				actId = listData.get(0).activityId;
			}
			startActivityHallActivity(actId,false,getActivityData);
		}
		super.onActivityBack(data);
	}
	
	@Override
	public void OnBannerItemClick(int position) {
		// The banner's id field picks the action: "2" opens the hall page for its linkData, "3"
		// opens its url in CommonBrowserActivity titled with the banner name, and "1" or any other
		// value does nothing.
		String actId = bannerData.get(position).activityId;
		String url = bannerData.get(position).url;
		String name = bannerData.get(position).contentName;
		String activityId = bannerData.get(position).linkData;
		if(!actId.equals("1")){
			if(actId.equals("2")){
				startActivityHallActivity(activityId,false,getActivityData);
			} else if(actId.equals("3")){
				//跳转到第三方Url链接
				Intent intent = new Intent(this, CommonBrowserActivity.class);
				intent.putExtra("title", name);
				intent.putExtra("url", url);
				intent.putExtra("showfor", 0);
				startActivity(intent);
			}
		}
		
	}

	@Override
	public void OnBannerItemChanged(int position) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes listData directly, so this assumes the adapter's rows map one to one
		// onto listData.
		String actId = listData.get(position).activityId;
		startActivityHallActivity(actId,false,getActivityData);
	}

	@Override
	public void getImageFinished(int listenerId, Object object, Bitmap imageData, ImageCache imageCache) {
	}

}
