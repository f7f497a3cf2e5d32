/*
 * Shows one activity's detail screen. On create or on a new intent it reads the activity id, the
 * tab type and a flag from the intent, and requests the activity's detail JSON through DataCache.
 * When that returns, the JSON is parsed into adm and refreshUI draws the current tab: tabs 0 to 2
 * load a rule, prize or top URL into the WebView, and tabs 3 and 4 request paged photo lists that
 * fillData pads and writes into the list shared with the adapter. All responses come back through
 * getDataFinished and are told apart by listener id, and tapping a "-1" placeholder item loads the
 * next page.
 */
package com.ct.ipaipai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.PhotoGridViewAdapter;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.ActivityDetailModel;
import com.ct.ipaipai.model.PhotoHallCatDetailModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.json.Json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/***
 * 活动详情 
 *
 */
public class ActivityDetailActivity extends BaseActivity
implements View.OnClickListener,DataCacheListener,ImageCacheListener,PhotoGridViewAdapter.OnPhotoGridViewOnItemClickListener,
WaitCancelListener{

	/**
	 * Tab index: 0 rules (btnDetail), 1 prize (btnPrize), 2 top (btnTop), 3 joined photos
	 * (btnJoinPic), 4 my photos (myPic); it starts from the intent's "type" extra (default 0) and
	 * is updated by refreshUI.
	 */
	int curType = 0;
	String activityID;
	
	WebView wvDetail;
	ListView gvDetail;
	
	Button btnDetail;
	Button btnJoinPic;
	Button btnPrize;
	Button btnTop;
	
	Button btnJoin;
	Button myPic;
	
	
	Button mLeftButton;
	Button mRightButton;
	TextView mTitleTextView;
	
	
	DataCache mDataCache;
	
	/** 列表适配器 */
	private PhotoGridViewAdapter mPhotoHallAdapter;
	/**
	 * Same list object the adapter receives; entries are cast to PhotoHallCatDetailModel, and
	 * entries whose id is "-1" are padding or next-page placeholders, not photos.
	 */
	private List<Object> mPhotoHallModels = new Vector<Object>();
	/**
	 * One-based page number for the photo requests; it is reset to 1 on create, on a new intent
	 * and on a switch to a photo tab, and is raised only by a placeholder tap.
	 */
	private int mCurrentImgPage;
	
	/**
	 * When true, fillData clears the list before adding a page; only a placeholder tap sets it
	 * false so the next page is appended, and fillData sets it back to true after each use.
	 */
	private boolean loadIfRefresh = true;
	
	private WaittingDialog mWaittingDialog = new WaittingDialog();

	private ImageCache mImageCache = new ImageCache();
	
	RelativeLayout relativeLayout;

	String flag;

	/**
	 * Parsed activity detail; it stays null until a response with retcode 0 arrives, so refreshUI
	 * and the join button check it first.
	 */
	ActivityDetailModel adm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_detail);
		
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		
		mRightButton=(Button) findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(this);
		
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.activity_detail);
		
		btnJoin=(Button)findViewById(R.id.btnADJoin);
		
		relativeLayout=(RelativeLayout)findViewById(R.id.rlADTop);
		
		wvDetail=(WebView)findViewById(R.id.wvAD);
		wvDetail.setHorizontalScrollBarEnabled(false);
		wvDetail.setVerticalScrollBarEnabled(false);
		
		// JavaScript and DOM storage are enabled for the loaded pages, and the cache mode serves a
		// cached copy when one exists before going to the network.
		WebSettings webSettings = wvDetail.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wvDetail.setWebViewClient(new HelloWebViewClient());
        wvDetail.setWebChromeClient(webChromeClient);
        // Turns off the built-in zoom that was enabled a few lines above, so the final state is
        // zoom controls off.
        wvDetail.getSettings().setBuiltInZoomControls(false);
		wvDetail.clearCache(false);
		
		gvDetail=(ListView)findViewById(R.id.gvADJoinImg);
		mPhotoHallAdapter = new PhotoGridViewAdapter(this, this);
		gvDetail.setAdapter(mPhotoHallAdapter);
		
		
		btnDetail=(Button)findViewById(R.id.btnADDetail);
		btnJoinPic=(Button)findViewById(R.id.btnADJoinPic);
		myPic=(Button)findViewById(R.id.myPic);
		btnPrize=(Button)findViewById(R.id.btnADPrize);
		btnTop=(Button)findViewById(R.id.btnADTop);
		
		
		btnDetail.setOnClickListener(this);
		btnJoinPic.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
		btnPrize.setOnClickListener(this);
		myPic.setOnClickListener(this);
		btnTop.setOnClickListener(this);
		
		// The intent must carry extras and a "flag" string; if either is missing these calls
		// throw.
		Intent it = getIntent();
		activityID = it.getExtras().getString("activity_id");
		curType = it.getIntExtra("type", 0);
		flag = it.getStringExtra("flag");
		// A flag ending in "1" hides the my-photos tab and the right button; one ending in "2"
		// hides the banner layout and the prize tab, turns the right button into a join button and
		// uses the "name" extra as the title; any other flag leaves the inflated layout as it is.
		if(flag.endsWith("1")){
			myPic.setVisibility(View.GONE);
			mRightButton.setVisibility(View.INVISIBLE);
		}else if(flag.endsWith("2")){
			relativeLayout.setVisibility(View.GONE);
			btnPrize.setVisibility(View.GONE);
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setBackgroundResource(R.drawable.activity_hall_join1);
			mRightButton.setText(R.string.join_activity);
			mTitleTextView.setText(getIntent().getStringExtra("name"));
		}
		// Only the detail request is sent here; list data for tabs 3 and 4 is requested later,
		// when refreshUI runs after the detail arrives.
		mCurrentImgPage = 1;
		mDataCache = new DataCache();
		beginRequestData();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			activityID = intent.getExtras().getString("activity_id");
			curType = intent.getIntExtra("type", 0);
			flag = intent.getStringExtra("flag");
			if (flag.endsWith("1")) {
				myPic.setVisibility(View.GONE);
				mRightButton.setVisibility(View.INVISIBLE);
			} else if (flag.endsWith("2")) {
				relativeLayout.setVisibility(View.GONE);
				btnPrize.setVisibility(View.GONE);
				mRightButton.setVisibility(View.VISIBLE);
				mRightButton.setBackgroundResource(R.drawable.activity_hall_join1);
				mRightButton.setText(R.string.join_activity);
				mTitleTextView.setText(intent.getStringExtra("name"));
			}
			mCurrentImgPage = 1;
			mDataCache = new DataCache();
			beginRequestData();
			
		}
	}
	
	private void beginRequestData() {
		// The dialog is shown without a cancel listener; getDataFinished dismisses it when any
		// response arrives.
		mWaittingDialog.show(this, null);
		String url = Utily.getWholeUrl(Global.ACTIVITY_DETAIL_URL) 
				+ "&activityId=" + activityID;
		mDataCache.request(this, this, HttpRequestID.ACTIVITY_DETAIL.ordinal(), url, null);
	}

	/**
	 * Single callback for every DataCache request in this screen; the dialog is dismissed after
	 * the response has been handled, whatever its id.
	 */
	@Override
	public void getDataFinished(int errorCode, int listenerId, String param,
			DataCache dataCache) {
		endRequestData(errorCode, listenerId, param);
		mWaittingDialog.dismiss();
	}

	private void endRequestData(int errorCode, int listenerId, String param) {
		// Only errorCode 1 is handled; any other code drops the response, and the caller still
		// dismisses the dialog.
		if (errorCode == 1) {
			// After a detail response the current tab is redrawn, which for tabs 3 and 4 sends the
			// list request as well.
			if (listenerId == HttpRequestID.ACTIVITY_DETAIL.ordinal()) {
				parserJsonData(param);
				refreshUI(curType);
			} else if (listenerId == HttpRequestID.ACTIVITY_HALL_IMG_LIST.ordinal()) {
				fillData(param);
			}else if(listenerId == HttpRequestID.MY_PIC.ordinal()){
				fillData(param);
			}
		}
	}
	
	/**
	 * 填充数据
	 * @param param
	 */
	private void fillData(String param) {
		try {
			// The list is cleared and the adapter is notified before parsing, so on a failed parse
			// the grid is left empty.
			if(loadIfRefresh){
				mPhotoHallModels.clear();
				mPhotoHallAdapter.setData(mPhotoHallModels);
				mPhotoHallAdapter.notifyDataSetChanged();
			}
			loadIfRefresh = true;
			mWaittingDialog.dismiss();
			JSONObject data = Json.newJsonObject(param);
			int retcode = Json.getInteger(data, "retcode", 1);
			if (0 == retcode) {
				// 移除后面所有的－1
				int size = 0;
				do{
					size = mPhotoHallModels.size();
					if(size <= 0){
						break;
					}
					if(!"-1".equals(((PhotoHallCatDetailModel) mPhotoHallModels.get(size - 1)).id)){
						break;
					}
					mPhotoHallModels.remove(size - 1);
				}while(size >= 0);
				
				JSONObject retdata = data.getJSONObject("retdata");
				retdata.getBoolean("hasPreviousPage");
				boolean hasNextPage = retdata.getBoolean("hasNextPage");
				List<Object> tmpLists = Json.getList(retdata, "pageRecords", PhotoHallCatDetailModel.class);
				mPhotoHallModels.addAll(tmpLists);
				// Pads the list to a multiple of 4 with "-1" entries; with 10 records, 10 % 4 = 2,
				// so 2 placeholders are added to make 12.
				int mod =  mPhotoHallModels.size() % 4;
				if(mod != 0){
					for(int i = 0; i < 4 - mod; i++){
						PhotoHallCatDetailModel phcm = new PhotoHallCatDetailModel();
						phcm.id = "-1";
						mPhotoHallModels.add(phcm);
					}
				}
				// One more "-1" entry marks that another page exists; tapping it goes through
				// onPhotoGridViewOnItemClick to load that page.
				if(hasNextPage){
					PhotoHallCatDetailModel phcm = new PhotoHallCatDetailModel();
					phcm.id = "-1";
					mPhotoHallModels.add(phcm);
				}
				
				
				mPhotoHallAdapter.setData(mPhotoHallModels);
				mPhotoHallAdapter.setCurActivity(true);
				mPhotoHallAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the page's JavaScript alert and confirm as native dialogs titled with the app name.
	 * The dialogs cannot be cancelled, so each JsResult is confirmed or cancelled through a
	 * button, and returning true tells the WebView that the dialog was handled.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            //  构建一个Builder来显示网页中的alert对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDetailActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return true;
        }
        // The activity title is set to the app name whatever title the page reports.
        public void onReceivedTitle(WebView view, String title) {
        	setTitle(R.string.app_name);
        	super.onReceivedTitle(view, title);
        };
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {
            //  构建一个Builder来显示网页中的confirm对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDetailActivity.this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.setNeutralButton(android.R.string.cancel,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return true;
        };
        @Override
        public void onProgressChanged(WebView view, int newProgress) 
	 	{ 
			// Closes the dialog opened by a tab switch once the page has fully loaded.
			if(newProgress==100 && mWaittingDialog != null){
				mWaittingDialog.dismiss();
			}
	 	}  
    };
	
	/**
	 * Redraws tab `type`. Both content views are hidden only when the tab changes; when it is
	 * called from a detail response, type equals curType and nothing is hidden. Each call clears
	 * the WebView cache, including files on disk, before loading.
	 */
	private void refreshUI(int type){
		mPhotoHallAdapter.setCurActivity(true);
		if(type != curType){
			wvDetail.setVisibility(View.GONE);
			gvDetail.setVisibility(View.GONE);
		}
		
		wvDetail.clearCache(true);

		// curType is updated before the switch, so onClick's comparisons see the new tab.
		curType = type;

		switch(type){
		case 0:
			// A null adm or URL still shows the WebView, with whatever it last loaded.
			if(adm!=null && adm.ruleUrl!=null){
				wvDetail.loadUrl(adm.ruleUrl);
			}
			wvDetail.setVisibility(View.VISIBLE);
			btnDetail.setBackgroundResource(R.drawable.activity_detail_btn_s);
			break;
		case 1:
			if(adm!=null && adm.prizeUrl!=null){
				wvDetail.loadUrl(adm.prizeUrl);
			}
			wvDetail.setVisibility(View.VISIBLE);
			btnPrize.setBackgroundResource(R.drawable.activity_detail_btn_s);
			break;
		case 2:
			if(adm!=null && adm.topUrl!=null){
				wvDetail.loadUrl(adm.topUrl);
			}
			wvDetail.setVisibility(View.VISIBLE);
			btnTop.setBackgroundResource(R.drawable.activity_detail_btn_s);
			break;
		case 3:
			requestData();
			gvDetail.setVisibility(View.VISIBLE);
			btnJoinPic.setBackgroundResource(R.drawable.activity_detail_btn_s);
			break;
		case 4:
			requestMyData();
			gvDetail.setVisibility(View.VISIBLE);
			myPic.setBackgroundResource(R.drawable.activity_detail_btn_s);
			break;
		}
		// State "0" turns the join button into the prize-picture button, "1" makes it a join
		// button, and any other state shows it disabled.
		if(adm!=null){
			if("0".equals(adm.state)){
				btnJoin.setBackgroundResource(R.drawable.activity_hall_prize);
				btnJoin.setText(R.string.prize_pic);
			}else if("1".equals(adm.state)){
				btnJoin.setBackgroundResource(R.drawable.activity_hall_join);
				btnJoin.setText(R.string.join_activity);
			}else{
				btnJoin.setBackgroundResource(R.drawable.activity_hall_join1);
				btnJoin.setText(R.string.join_activity);
				btnJoin.setEnabled(false);
			}
			
			// The tag holds the banner URL for the image cache; the banner is applied here only
			// when cacheImageLazy returns a bitmap at once.
			relativeLayout.setTag(adm.bannerUrl);
			Bitmap bmp = mImageCache.cacheImageLazy(this, this, relativeLayout, adm.bannerUrl, 0, 0, null);
			if(bmp != null){
				relativeLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
			}
		}
	}
	
	/** 开始异步请求 */
	private void requestData(){
		// Requests page mCurrentImgPage of the activity's joined photos, 10 per page.
		String url = Utily.getWholeUrl(Global.ACTIVITY_HALL_DETAIL_URL);
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("&currentPage=");
		sb.append(mCurrentImgPage);
		sb.append("&pageSize=");
		sb.append(10);
		sb.append("&activityId=");
		sb.append(activityID);
		url = sb.toString();
		mDataCache.request(this, this, HttpRequestID.ACTIVITY_HALL_IMG_LIST.ordinal(), url, null);
	}
	
	private void requestMyData(){
		// Same request shape as requestData, sent to the my-photos URL under the MY_PIC id.
		String url = Utily.getWholeUrl(Global.MY_PIC_URL);
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append("&activityId=");
		sb.append(activityID);
		sb.append("&currentPage=");
		sb.append(mCurrentImgPage);
		sb.append("&pageSize=");
		sb.append(10);
		url = sb.toString();
		mDataCache.request(this, this, HttpRequestID.MY_PIC.ordinal(), url, null);
	}
	
	private void parserJsonData(String param){
		try {
			JSONObject data = Json.newJsonObject(param);
			// A missing retcode defaults to 1 and counts as failure, so adm keeps its earlier
			// value.
			int retcode = Json.getInteger(data, "retcode", 1);
			if(0 == retcode){
				adm = new ActivityDetailModel(data.getJSONObject("activity"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		// All five tab buttons are reset to the normal background first, so only the tapped tab
		// ends up highlighted.
		btnDetail.setBackgroundResource(R.drawable.activity_detail_btn);
		btnJoinPic.setBackgroundResource(R.drawable.activity_detail_btn);
		btnPrize.setBackgroundResource(R.drawable.activity_detail_btn);
		myPic.setBackgroundResource(R.drawable.activity_detail_btn);
		btnTop.setBackgroundResource(R.drawable.activity_detail_btn);
		if(btnDetail.equals(v)){
			btnDetail.setBackgroundResource(R.drawable.activity_detail_btn_s);
			// A tap on the tab that is already shown only re-highlights it, without reloading.
			if(curType != 0){
				mWaittingDialog.show(this, this);
				refreshUI(0);
			}
		}else if(btnJoinPic.equals(v)){
			btnJoinPic.setBackgroundResource(R.drawable.activity_detail_btn_s);
			if(curType != 3){
				mWaittingDialog.show(this, this);
				// Switching to joined photos restarts at page 1 with an empty list, and
				// refreshUI(3) then requests that page.
				mCurrentImgPage = 1;
				if(mPhotoHallModels != null){
					mPhotoHallModels.clear();
				}
				loadIfRefresh = true;
				refreshUI(3);
			}
		}else if(btnPrize.equals(v)){
			btnPrize.setBackgroundResource(R.drawable.activity_detail_btn_s);
			if(curType != 1){
				mWaittingDialog.show(this, this);
				refreshUI(1);
			}
		}else if(mRightButton.equals(v)){
			// activityID must be a number, or parseInt throws; the id is stored globally for
			// JoinActivityModelDialog.
			Global.activityIdForShare = Integer.parseInt(activityID);
			Intent intent = new Intent(this,JoinActivityModelDialog.class);
			startActivity(intent);
		}else if(mLeftButton.equals(v)){
			ActivityManager.back(null);
		}else if(btnJoin.equals(v) && adm != null){
			if("0".equals(adm.state)){
				goActivityImageList(adm, ActivityImgListActivity.TYPE_PRIZE_LIST);
			}else if("1".equals(adm.state)){
				Global.activityIdForShare = Integer.parseInt(activityID);
				Intent intent = new Intent(this,JoinActivityModelDialog.class);
				startActivity(intent);
			}
		}else if(myPic.equals(v)){
			myPic.setBackgroundResource(R.drawable.activity_detail_btn_s);
			// Unlike the other tabs, this switch shows no waiting dialog before refreshUI(4) sends
			// the request.
			if(curType != 4){
				mCurrentImgPage = 1;
				if(mPhotoHallModels != null){
					mPhotoHallModels.clear();
					mPhotoHallAdapter.setData(mPhotoHallModels);
					mPhotoHallAdapter.notifyDataSetChanged();
				}
				refreshUI(4);
			}
		}else if(btnTop.equals(v)){
			btnTop.setBackgroundResource(R.drawable.activity_detail_btn_s);
			if(curType != 2){
				mWaittingDialog.show(this, this);
				refreshUI(2);
			}
		}

	}
	
	@Override
	public void getImageFinished(int index, Object bp, Bitmap bit,
			ImageCache imageCache) {
		
	}
	
	/**
	 * Keeps navigation inside the WebView by always returning true; URLs containing "tel:" or
	 * "email:" are not loaded at all.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.indexOf("tel:") < 0 && url.indexOf("email:") < 0) {
				view.loadUrl(url);
			}
			return true;
		}
	}

	private void goActivityImageList(ActivityDetailModel adm,int type) {
		Intent intent = new Intent(this, ActivityImgListActivity.class);
		intent.putExtra("extra_name", getString(R.string.prize_pic));
		intent.putExtra("extra_activity_id", adm.id);
		intent.putExtra("extra_type", type);
		intent.putExtra("extra_activity_name", adm.name);
		intent.putExtra("extra_activity_banner", adm.bannerUrl);
		// Dates are parsed as "yyyy-MM-dd HH:mm:ss" and shown as "yyyy-MM-dd". Both parses share
		// one try block, so if the start date fails the finish date is never parsed, and both fall
		// back to the raw strings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		Date dStart=null,dFinish=null;
		try {
			dStart = sdf.parse(adm.startDate);
			dFinish = sdf.parse(adm.finishDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String dateStart = dStart == null ? adm.startDate : sdfTo.format(dStart);
		String dateFinish = dFinish == null ? adm.finishDate : sdfTo.format(dFinish);
		intent.putExtra("extra_activity_time", String.format(getString(R.string.activity_date_from_to), dateStart, dateFinish));
		intent.putExtra("extra_activity_state", adm.state);
		ActivityManager.startActivity(intent, ActivityImgListActivity.class.toString());
	}

	/**
	 * PhotoGridViewAdapter.OnPhotoGridViewOnItemClickListener
	 */
	@Override
	public void onPhotoGridViewOnItemClick(int index, String idx) {
		String id;
		// For a real photo, the ids of every entry, "-1" placeholders included, are passed with
		// its index so the detail screen can page through its neighbours.
		if(!"-1".equals(idx)){
			id = ((PhotoHallCatDetailModel) mPhotoHallModels.get(index)).id;//活动图集id
			String[] listIds = new String[mPhotoHallModels.size()];
			for(int i = 0; i < mPhotoHallModels.size(); i++){
				listIds[i] = ((PhotoHallCatDetailModel) mPhotoHallModels.get(i)).id;
			}
			Intent intent = new Intent(this, PhotoDetailActivity.class);
			intent.putExtra("id_around", listIds);
			intent.putExtra("around_index", index);
			intent.putExtra("id", id);
			ActivityManager.startActivity(intent, PhotoDetailActivity.class.toString());
		}else{
			// For a placeholder, the next page is loaded in append mode. beginRequestData fetches
			// the detail again, and its response runs refreshUI(curType), which sends the list
			// request for the new page when tab 3 or 4 is shown.
			loadIfRefresh = false;
			mCurrentImgPage++;
			beginRequestData();
		}
	}

	@Override
	public void onWaittingCancel() {
		
	}
}
