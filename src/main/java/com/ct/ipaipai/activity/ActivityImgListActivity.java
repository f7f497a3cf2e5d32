/*
 * Shows one activity's pictures either as a paged list or as a web page, chosen by the
 * "extra_type" intent extra. onCreate and onNewIntent both read the extras, set up the title,
 * tabs, join button and banner, reset paging, then call beginRequestData. For list types that
 * method asks DataCache for a JSON page, and the answer flows through getDataFinished,
 * endRequestData, parserJsonData and refreshUI into the shared mPhotoHallModels list that the
 * adapter displays. For web types it loads a URL into the WebView instead. Tapping a "-1"
 * placeholder item fetches the next page, and tapping a real item opens PhotoDetailActivity with
 * the ids around it.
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
import android.widget.ProgressBar;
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
import com.ct.ipaipai.model.PhotoHallCatDetailModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Serves as its own listener for DataCache replies, clicks, image-cache callbacks and adapter item
 * taps, so every callback lands on this instance's fields.
 */
public class ActivityImgListActivity extends BaseActivity implements
		DataCacheListener, View.OnClickListener, ImageCacheListener,
		PhotoGridViewAdapter.OnPhotoGridViewOnItemClickListener {

	/*
	 * 0--我的图片 1--中奖图片 2--热门图片 3--webview形式的 4--最新中奖图片 5--有按钮的图片列表
	 */
	public static final int TYPE_MY_LIST = 0;
	public static final int TYPE_PRIZE_LIST = 1;
	public static final int TYPE_HOT_LIST = 2;
	/**
	 * TYPE_CUS and TYPE_WINNING take identical branches in beginRequestData: both load curUrl into
	 * the WebView rather than filling the list.
	 */
	public static final int TYPE_CUS = 3;
	public static final int TYPE_WINNING = 4;
	public static final int TYPE_ACTIVITY_LIST = 5;
	
	private Button mLeftButton, mRightButton;
	private TextView mTitleTextView;
	private ListView mActivityImgListView;
	private PhotoGridViewAdapter mPhotoHallAdapter;
	private DataCache mDataCache;
	private ProgressBar mTitleLoadingProgressBar;
	/**
	 * Holds PhotoHallCatDetailModel items from all loaded pages, possibly ending in placeholder
	 * items whose id is "-1". Tabs and onNewIntent clear it in place, while the refresh button
	 * swaps in a new Vector; refreshUI passes whichever list is current to the adapter.
	 */
	private List<Object> mPhotoHallModels = new Vector<Object>();
	/**
	 * Defaults to TYPE_MY_LIST (0) when the intent has no "extra_type"; the join button can later
	 * switch it to TYPE_PRIZE_LIST.
	 */
	private int curType = 0;
	/**
	 * Used only for TYPE_HOT_LIST: 0 is the hot tab, 1 the new tab, which starts selected, and 2
	 * the expert tab.
	 */
	private int tabIndex = 1;
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	WebView mWebView;
	private Button tabHot, tabNew, tabExpert;
	Button btnJoin;
	String curUrl,curState;
	/**
	 * One-based page number sent as currentPage. Placeholder taps increment it, and refresh, tab
	 * changes and a new intent reset it to 1.
	 */
	private int mCurrentPage = 1;
	private String name,activityId;
	RelativeLayout rlTopBanner, relativeLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activity_img_list);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setText(getString(R.string.back));
		
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(this);
		mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
		mRightButton.setText(R.string.refresh);
		
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
		mWebView = (WebView) findViewById(R.id.wvAL);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = mWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);

		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Serves cached resources when present and uses the network otherwise.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 设置不用系统浏览器查看HTML页面
		mWebView.setWebViewClient(new HelloWebViewClient());

		mWebView.setWebChromeClient(webChromeClient);

		// 图片的放大缩小
		mWebView.getSettings().setBuiltInZoomControls(false);

		mActivityImgListView = (ListView) findViewById(R.id.gvALImgList);
		mPhotoHallAdapter = new PhotoGridViewAdapter(this, this);
		mActivityImgListView.setAdapter(mPhotoHallAdapter);
		// Both views start hidden; beginRequestData makes visible whichever one the current type
		// uses.
		mActivityImgListView.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
		Intent intent = getIntent();

		name = intent.getStringExtra("extra_name");
		mTitleTextView.setText(name);
		activityId = intent.getStringExtra("extra_activity_id");
		curType = intent.getIntExtra("extra_type", TYPE_MY_LIST);
		curUrl = intent.getStringExtra("extra_url");
		// Only the hot list gets the three-tab bar. The title is made INVISIBLE, so it keeps its
		// layout space. The new tab starts selected and disabled to match the default tabIndex of
		// 1.
		if (curType == TYPE_HOT_LIST) {
			findViewById(R.id.new_old_tab).setVisibility(View.VISIBLE);
			mTitleTextView.setVisibility(View.INVISIBLE);
			tabHot = (Button) findViewById(R.id.left_tab);
			tabHot.setText(R.string.hot_pic);
			tabHot.setOnClickListener(this);
			tabNew = (Button) findViewById(R.id.right_tab);
			tabNew.setText(R.string.new_pic);
			tabNew.setOnClickListener(this);
			tabExpert = (Button) findViewById(R.id.right_right_tab);
			tabExpert.setVisibility(View.VISIBLE);
			tabExpert.setText(R.string.expert);
			tabExpert.setOnClickListener(this);
			tabHot.setSelected(false);
			tabHot.setEnabled(true);
			tabNew.setSelected(true);
			tabNew.setEnabled(false);
			tabExpert.setSelected(false);
			tabExpert.setEnabled(true);
		}
		btnJoin = (Button) findViewById(R.id.btnALJoin);
		curState = intent.getStringExtra("extra_activity_state");
		// A state of "0" turns the button into a prize-pictures button and "1" into an enabled
		// join button. Any other value, including a missing extra, shows the join text with the
		// button disabled.
		if("0".equals(curState)){
			btnJoin.setBackgroundResource(R.drawable.activity_hall_prize);
			btnJoin.setText(R.string.prize_pic);
		}else if("1".equals(curState)){
			btnJoin.setBackgroundResource(R.drawable.activity_hall_join);
			btnJoin.setText(R.string.join_activity);
		}else{
			btnJoin.setBackgroundResource(R.drawable.activity_hall_join1);
			btnJoin.setText(R.string.join_activity);
			btnJoin.setEnabled(false);
		}
		btnJoin.setOnClickListener(this);
		rlTopBanner=(RelativeLayout) findViewById(R.id.rlALTop);
		// The banner URL is stored as the view's tag and passed, together with the view, to
		// cacheImageLazy.
		rlTopBanner.setTag(intent.getStringExtra("extra_activity_banner"));
		ImageCache imageCache = new ImageCache();
		Bitmap bmp = imageCache.cacheImageLazy(ActivityImgListActivity.this,
				this, rlTopBanner, intent.getStringExtra("extra_activity_banner"),
				0, 0, null);
		// The background is set here only when cacheImageLazy returns a bitmap at once.
		if (bmp != null) {
			rlTopBanner.setBackgroundDrawable(new BitmapDrawable(bmp));
		}
		mDataCache = new DataCache();
		mCurrentPage = 1;
		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Drops the previous activity's pictures before the new request, so they are not mixed
			// with the new results.
			this.mPhotoHallModels.clear();
			name = intent.getStringExtra("extra_name");
			mTitleTextView.setText(name);
			activityId = intent.getStringExtra("extra_activity_id");
			curType = intent.getIntExtra("extra_type", TYPE_MY_LIST);
			curUrl = intent.getStringExtra("extra_url");
			if (curType == TYPE_HOT_LIST) {
				findViewById(R.id.new_old_tab).setVisibility(View.VISIBLE);
				mTitleTextView.setVisibility(View.INVISIBLE);
				tabHot = (Button) findViewById(R.id.left_tab);
				tabHot.setText(R.string.hot_pic);
				tabHot.setOnClickListener(this);
				tabNew = (Button) findViewById(R.id.right_tab);
				tabNew.setText(R.string.new_pic);
				tabNew.setOnClickListener(this);
				tabExpert = (Button) findViewById(R.id.right_right_tab);
				tabExpert.setVisibility(View.VISIBLE);
				tabExpert.setText(R.string.expert);
				tabExpert.setOnClickListener(this);
				tabHot.setSelected(false);
				tabHot.setEnabled(true);
				tabNew.setSelected(true);
				tabNew.setEnabled(false);
				tabExpert.setSelected(false);
				tabExpert.setEnabled(true);
				// Resets tabIndex only for the hot list. Other types keep the old value, but they
				// never read it.
				tabIndex = 1;
			}
			btnJoin = (Button) findViewById(R.id.btnALJoin);
			curState = intent.getStringExtra("extra_activity_state");
			// Re-enables the button first, because an earlier intent may have left it disabled
			// through the final else branch.
			btnJoin.setEnabled(true);
			if("0".equals(curState)){
				btnJoin.setBackgroundResource(R.drawable.activity_hall_prize);
				btnJoin.setText(R.string.prize_pic);
			}else if("1".equals(curState)){
				btnJoin.setBackgroundResource(R.drawable.activity_hall_join);
				btnJoin.setText(R.string.join_activity);
			}else{
				btnJoin.setBackgroundResource(R.drawable.activity_hall_join1);
				btnJoin.setText(R.string.join_activity);
				btnJoin.setEnabled(false);
			}
			btnJoin.setOnClickListener(this);
			rlTopBanner=(RelativeLayout) findViewById(R.id.rlALTop);
			rlTopBanner.setTag(intent.getStringExtra("extra_activity_banner"));
			ImageCache imageCache = new ImageCache();
			Bitmap bmp = imageCache.cacheImageLazy(ActivityImgListActivity.this,
					this, rlTopBanner, intent.getStringExtra("extra_activity_banner"),
					0, 0, null);
			if (bmp != null) {
				rlTopBanner.setBackgroundDrawable(new BitmapDrawable(bmp));
			}
			mDataCache = new DataCache();
			mCurrentPage = 1;
			beginRequestData();
		}
	}

	/**
	 * Shows JavaScript alert and confirm calls as native dialogs. Returning true tells the WebView
	 * the dialog is handled, so the page waits until a button calls result.confirm() or
	 * result.cancel(). setCancelable(false) keeps the back key from closing a dialog without
	 * resolving its JsResult.
	 */
	private WebChromeClient webChromeClient = new WebChromeClient(){
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			AlertDialog.Builder b2 = new AlertDialog.Builder(ActivityImgListActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
			b2.setCancelable(false);
			b2.create();
			b2.show();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The activity title is always set to the app name, whatever title the page reports.
			ActivityImgListActivity.this.setTitle(R.string.app_name);
			super.onReceivedTitle(view, title);
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			AlertDialog.Builder b = new AlertDialog.Builder(ActivityImgListActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNeutralButton(android.R.string.cancel,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							});
			b.setCancelable(false);
			b.create();
			b.show();
			return true;

		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Closes the waiting dialog shown by beginRequestData once the page reaches 100%; list
			// requests close it in endRequestData instead.
			if (newProgress == 100 && null != mWaittingDialog) {
				mWaittingDialog.dismiss();
			}

		}
	};

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads ordinary links inside this same WebView. URLs containing "tel:" or "email:"
			// are neither loaded nor handed elsewhere, because true is returned in every case.
			if (url.indexOf("tel:") < 0 && url.indexOf("email:") < 0) {

				view.loadUrl(url);
			}
			return true;
		}

	}
	/**
	 * Shows the waiting dialog and title spinner and hides the refresh button, then picks a source
	 * by curType. List types send a DataCache request with this activity as listener and an
	 * HttpRequestID ordinal as the id; the page size is 10, except 20 for the prize list. Web
	 * types load curUrl directly.
	 */
	private void beginRequestData() {
		mWaittingDialog.show(this, null);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		mRightButton.setVisibility(View.INVISIBLE);
		String url = "";
		switch (curType) {
		case TYPE_MY_LIST:
			mActivityImgListView.setVisibility(View.VISIBLE);
			url = Utily.getWholeUrl(Global.MY_PIC_URL) + "&activityId="
					+ activityId + "&currentPage=" + mCurrentPage + "&pageSize="
					+ 10;
			mDataCache.request(ActivityImgListActivity.this,
					ActivityImgListActivity.this,
					HttpRequestID.MY_PIC.ordinal(), url, null);
			break;
		case TYPE_PRIZE_LIST:
			mActivityImgListView.setVisibility(View.VISIBLE);
			url = Utily.getWholeUrl(Global.PRIZE_PIC_URL) + "&activityId="
					+ activityId + "&currentPage=" + mCurrentPage + "&pageSize="
					+ 20;
			mDataCache.request(ActivityImgListActivity.this,
					ActivityImgListActivity.this,
					HttpRequestID.PRIZE_PIC.ordinal(), url, null);
			break;
		case TYPE_HOT_LIST:
			mActivityImgListView.setVisibility(View.VISIBLE);
			// All three tabs report under HttpRequestID.HOT_PIC and differ only in URL; tab 1 uses
			// the same detail URL as TYPE_ACTIVITY_LIST.
			if (tabIndex == 0) {
				url = Utily.getWholeUrl(Global.HOT_PIC_URL) + "&activityId="
						+ activityId + "&currentPage=" + mCurrentPage
						+ "&pageSize=" + 10;
				mDataCache.request(ActivityImgListActivity.this,
						ActivityImgListActivity.this,
						HttpRequestID.HOT_PIC.ordinal(), url, null);
			} else if (tabIndex == 1){
				url = Utily.getWholeUrl(Global.ACTIVITY_HALL_DETAIL_URL) + "&activityId="
						+ activityId + "&currentPage=" + mCurrentPage
						+ "&pageSize=" + 10;
				mDataCache.request(ActivityImgListActivity.this,
						ActivityImgListActivity.this,
						HttpRequestID.HOT_PIC.ordinal(), url, null);
			} else if (tabIndex == 2){
				url = Utily.getWholeUrl(Global.EXPERT) + "&activityId="
						+ activityId + "&currentPage=" + mCurrentPage
						+ "&pageSize=" + 10;
				mDataCache.request(ActivityImgListActivity.this,
						ActivityImgListActivity.this,
						HttpRequestID.HOT_PIC.ordinal(), url, null);
			}
			// Returns instead of breaking, which has the same effect because nothing follows the
			// switch.
			return;
		case TYPE_CUS:
			// Web types hide the spinner right away. Since no DataCache request is made,
			// endRequestData never runs for them, and the refresh button stays invisible.
			mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.clearCache(true);
			url = Utily.getWholeUrl(curUrl);
			mWebView.loadUrl(url);
			break;
		case TYPE_WINNING:
			mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.clearCache(true);
			url = Utily.getWholeUrl(curUrl);
			mWebView.loadUrl(url);
			break;
		case TYPE_ACTIVITY_LIST:
			mActivityImgListView.setVisibility(View.VISIBLE);
			String activityurl = Utily.getWholeUrl(Global.ACTIVITY_HALL_DETAIL_URL) + "&activityId="
					+ activityId + "&currentPage=" + mCurrentPage
					+ "&pageSize=" + 10;
			mDataCache.request(ActivityImgListActivity.this,
					ActivityImgListActivity.this,
					HttpRequestID.ACTIVITY_HALL_IMG_LIST.ordinal(), activityurl, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Only errorCode 1 updates the list. On any other code the list is left untouched, but the
	 * spinner, refresh button and waiting dialog are restored in every case.
	 */
	private void endRequestData(int errorCode, int listenerId,
			String responseString) {
		// 1 means the request succeeded
		if (errorCode == 1) {
			parserJsonData(responseString);
			refreshUI();
		}
		mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);
		mRightButton.setVisibility(View.VISIBLE);
		mWaittingDialog.dismiss();
	}

	/**
	 * Appends one page to mPhotoHallModels. A missing "retcode" defaults to 1, so only an explicit
	 * 0 changes the list. Any exception is swallowed; for example, a missing "retdata" leaves the
	 * list with its trailing placeholders already removed and no new items.
	 */
	private void parserJsonData(String responseString) {

		mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);

		try {
			final JSONObject data = Json.newJsonObject(responseString);
			int retcode = Json.getInteger(data, "retcode", 1);

			if (retcode == 0) {
				// drop the trailing "-1" placeholder items before appending the new page
				int size = mPhotoHallModels.size();
				// Removes only the trailing run of "-1" items. Example: 6 real items plus 3
				// placeholders shrink to 6, so the next page's records follow the real ones
				// directly.
				while (size > 0) {
					if ("-1".equals(((PhotoHallCatDetailModel) mPhotoHallModels.get(size - 1)).id))
						mPhotoHallModels.remove(size -1);
					else
						break;
					size = mPhotoHallModels.size();
				}
				final JSONObject retdata = data.getJSONObject("retdata");
				// The value is discarded, but a missing key still throws JSONException and ends
				// the parse.
				retdata.getBoolean("hasPreviousPage");
				final boolean hasNextPage = retdata
						.getBoolean("hasNextPage");
				final List<Object> tmpLists = Json.getList(retdata,
						"pageRecords", PhotoHallCatDetailModel.class);
				this.mPhotoHallModels.addAll(tmpLists);
				// Pads the list to a multiple of 4 with "-1" items. Example: 6 items gives mod 2,
				// so 2 are added for 8 in total; with hasNextPage one more placeholder makes 9.
				final int mod = mPhotoHallModels.size() % 4;
				if (mod != 0) {
					for (int i = 0; i < 4 - mod; i++) {
						PhotoHallCatDetailModel phcm = new PhotoHallCatDetailModel();
						phcm.id = "-1";
						mPhotoHallModels.add(phcm);
					}
				}
				// This extra placeholder is the "load more" cell; tapping it calls
				// onPhotoGridViewOnItemClick with id "-1", which requests the next page.
				if (hasNextPage) {

					PhotoHallCatDetailModel phcm = new PhotoHallCatDetailModel();
					phcm.id = "-1";
					mPhotoHallModels.add(phcm);
				}
			}
		} catch (Exception e) {
		}
	}

	private void refreshUI() {

		this.mPhotoHallAdapter.setCurActivity(true);
		// Passes the current list, which may be a new Vector after a refresh, then notifies the
		// adapter so the list redraws.
		mPhotoHallAdapter.setData(mPhotoHallModels);
		mPhotoHallAdapter.notifyDataSetChanged();
	}

	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache dataCache) {
		endRequestData(errorCode, listenerId, responseString);

	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.title_leftButton) {
			ActivityManager.back(null);
		}
		else if(id == R.id.btnALJoin){
			// State "0" switches this screen to the prize list and requests it, so a later refresh
			// also reloads the prize list. State "1" opens the join dialog, and other states do
			// nothing.
			if("0".equals(curState)){
				curType = ActivityImgListActivity.TYPE_PRIZE_LIST;
				beginRequestData();
			}else if("1".equals(curState)){
				// Integer.parseInt throws NumberFormatException if activityId is null or not
				// numeric.
				Global.activityIdForShare = Integer.parseInt(activityId);
				Intent intent = new Intent(ActivityImgListActivity.this, JoinActivityModelDialog.class);
				startActivity(intent);
			}
		}
		else if (id == R.id.left_tab) {
			// Each tab clears the list and resets to page 1 before requesting. The clicked tab is
			// then marked selected and disabled so it cannot be clicked again, and the other two
			// are re-enabled.
			mPhotoHallModels.clear();
			mCurrentPage = 1;
			tabIndex = 0;
			mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
			beginRequestData();
			tabHot.setSelected(true);
			tabHot.setEnabled(false);
			tabNew.setSelected(false);
			tabNew.setEnabled(true);
			tabExpert.setSelected(false);
			tabExpert.setEnabled(true);
		} else if (id == R.id.right_tab) {
			mPhotoHallModels.clear();
			mCurrentPage = 1;
			tabIndex = 1;
			mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
			beginRequestData();
			tabHot.setSelected(false);
			tabHot.setEnabled(true);
			tabNew.setSelected(true);
			tabNew.setEnabled(false);
			tabExpert.setSelected(false);
			tabExpert.setEnabled(true);
		} else if (id == R.id.right_right_tab) {
			mPhotoHallModels.clear();
			mCurrentPage = 1;
			tabIndex = 2;
			mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
			beginRequestData();
			tabHot.setSelected(false);
			tabHot.setEnabled(true);
			tabNew.setSelected(false);
			tabNew.setEnabled(true);
			tabExpert.setSelected(true);
			tabExpert.setEnabled(false);
		} else if (id == R.id.title_rightButton) {
			mCurrentPage = 1;
			// Replaces the list instead of clearing it. The adapter keeps showing the old items
			// until a successful reply runs refreshUI with the new list.
			mPhotoHallModels = new Vector<Object>();
			beginRequestData();
		}
	}

	@Override
	public void getImageFinished(int errorCode, Object configurationTag,
			Bitmap bitmap, ImageCache imageCache) {

	}

	@Override
	public void onPhotoGridViewOnItemClick(int index, String id) {

		// index is a position in mPhotoHallModels, counting placeholders, so listIds also contains
		// the "-1" ids of padding items.
		if (!"-1".equals(id)) {
			final PhotoHallCatDetailModel phm = (PhotoHallCatDetailModel) mPhotoHallModels
					.get(index);
			String[] listIds = new String[mPhotoHallModels.size()];
			for (int i = 0; i < mPhotoHallModels.size(); i++) {
				listIds[i] = ((PhotoHallCatDetailModel) mPhotoHallModels.get(i)).id;
			}
			// Removes any PhotoDetailActivity already registered under this tag before starting a
			// new one under the same tag.
			ActivityManager.removeActivityByTag(PhotoDetailActivity.class
					.toString());
			Intent intent = new Intent(ActivityImgListActivity.this,
					PhotoDetailActivity.class);
			intent.putExtra("id_around", listIds);
			intent.putExtra("around_index", index);
			intent.putExtra("id", phm.id);
			ActivityManager.startActivity(intent,
					PhotoDetailActivity.class.toString());
		} else {

			// Fetches the next page; parserJsonData removes the trailing placeholders before
			// appending the new records.
			mCurrentPage++;
			beginRequestData();
		}
	}

}
