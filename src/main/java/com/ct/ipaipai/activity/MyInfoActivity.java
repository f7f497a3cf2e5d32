/*
 * Shows the logged-in user's profile and links to the app's other personal screens. onCreate binds
 * the views and requests the user's info, and the reply comes back through getDataFinished. It is
 * parsed into userInfo and drawn by refreshUI. Returning to the screen through onNewIntent or
 * onActivityBack repeats the request and forces it to the network. Clicks on the counters and the
 * edit button do nothing until userInfo has been loaded, and the avatar is filled in through the
 * shared mImageCache.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.UserInfoModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener, DataCacheListener,ImageCacheListener{
	
	
	Button mLeftButton;
	Button mRightButton;
	ImageView ivImg;
	TextView tvName;
	TextView tvMood;
	TextView tvAttention;
	TextView tvFans;
	TextView tvZone;
	Button btnEdit;
	RelativeLayout rlCloud;
	RelativeLayout rlLocal;
	RelativeLayout rlSetting;
	RelativeLayout rlFeedback;
	RelativeLayout rlAbout;
	RelativeLayout rlHelp;
	ImageView maleImageView;
	
	
	/**
	 * Null until the first successful reply; the click handlers and refreshUI test it before use,
	 * and a failed reply leaves the previous value in place.
	 */
	UserInfoModel userInfo;
	/**
	 * Created in onCreate before the first request and reused for every refresh, so the
	 * force-from-network flag set in onActivityBack stays set for later requests.
	 */
	private DataCache mDataCache;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		
		TextView tvCenterTitle = (TextView) findViewById(R.id.title_center_txt);
		tvCenterTitle.setText(R.string.my_info);

		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.INVISIBLE);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		// The left title button is reused as a shortcut into friend search instead of a back
		// button.
		mLeftButton.setText(R.string.search_friends_hint);
		mLeftButton.setBackgroundResource(R.drawable.search_friends);
		
		maleImageView=(ImageView)findViewById(R.id.tvGender);
		
		btnEdit = (Button) findViewById(R.id.btnMIEdit);
		
		rlCloud = (RelativeLayout) findViewById(R.id.rlMICloud);
		rlLocal = (RelativeLayout) findViewById(R.id.rlMILocal);
		rlSetting = (RelativeLayout) findViewById(R.id.rlMISetting);
		rlFeedback = (RelativeLayout) findViewById(R.id.rlMIFeedback);
		rlAbout = (RelativeLayout) findViewById(R.id.rlMIAbout);
		rlHelp = (RelativeLayout) findViewById(R.id.rlHelp);
		
		rlCloud.setOnClickListener(this);
		rlLocal.setOnClickListener(this);
		rlSetting.setOnClickListener(this);
		rlFeedback.setOnClickListener(this);
		rlAbout.setOnClickListener(this);
		rlHelp.setOnClickListener(this);

		ivImg = (ImageView) findViewById(R.id.ivMIImg);
		tvName = (TextView) findViewById(R.id.tvMIName);
		tvMood = (TextView) findViewById(R.id.tvMIMood);
		tvAttention = (TextView) findViewById(R.id.tvMIAttention);
		tvFans = (TextView) findViewById(R.id.tvMIFans);
		tvZone = (TextView) findViewById(R.id.tvMIZone);
		
		btnEdit.setOnClickListener(this);
		
		tvAttention.setOnClickListener(this);
		tvFans.setOnClickListener(this);
		tvZone.setOnClickListener(this);
		
		mDataCache = new DataCache();
		
		// The request runs after all views are bound, because the reply path writes straight into
		// those views.
		beginRequestData();
	}
	
	private void beginRequestData() {
		List<NameValuePair> params = new Vector<NameValuePair>();
		// The profile requested is always the logged-in user's own uid, taken from the global
		// login result.
		params.add(new BasicNameValuePair("viewedId",Global.sLoginReturnParam.uid));
		mDataCache.request(this, this, HttpRequestID.USER_INFO.ordinal(),
				Utily.getWholeUrl(Global.GET_INFO_URL), params);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Calls onActivityBack so that showing the screen again from the tab bar refreshes the
		// profile exactly as returning from another screen does.
		super.onNewIntent(intent);
		// 从标签栏再次显示时更新
		onActivityBack(null);
	}

	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
		// Forces the network so that edits made on the screens opened from here, such as the
		// edit-info screen, show up instead of a cached copy.
		mDataCache.setForceFromNet(true);
		beginRequestData();
	}
	
	@Override
	public void onClick(View view) {
		if (view == mLeftButton) {
			Intent intent = new Intent(MyInfoActivity.this, SearchActivity.class);
			intent.putExtra("searchfor", 1);
			ActivityManager.startActivity(intent, SearchActivity.class.toString());
			
		} else if (view == btnEdit) {
			
			// Opens the editor with the current profile values so it can start pre-filled;
			// province and city come from the login result rather than from userInfo.
			if (userInfo != null) {
				Intent intent = new Intent(MyInfoActivity.this, EditInfoActivity.class);
				intent.putExtra("nickname", userInfo.nickname);
				intent.putExtra("sign", userInfo.signature);
				intent.putExtra("avatar", userInfo.avatar);
				intent.putExtra("address", userInfo.address);
				intent.putExtra("gender", userInfo.gender);
				intent.putExtra("province", Global.sLoginReturnParam.province);
				intent.putExtra("city", Global.sLoginReturnParam.city);
				ActivityManager.startActivity(intent, EditInfoActivity.class.toString());

			}
		} else if (view == tvAttention) {
			// Opens the list only when there is something to show, for example a focusCount of 0
			// leaves the click with no effect; type 1 asks FansListActivity for followed users and
			// type 0 for fans.
			if (userInfo != null && userInfo.focusCount > 0) {
				Intent intent = new Intent(MyInfoActivity.this, FansListActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("view_id",Global.sLoginReturnParam.uid);
				ActivityManager.startActivity(intent, FansListActivity.class.toString());
				
			}
		}else if (view == tvFans) {
			if (userInfo != null && userInfo.funCount > 0) {
				Intent intent = new Intent(MyInfoActivity.this, FansListActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("view_id",Global.sLoginReturnParam.uid);
				ActivityManager.startActivity(intent, FansListActivity.class.toString());
			}
		}else if (view == tvZone) {
			if (userInfo != null && userInfo.sharedCount > 0) {
				Intent intent = new Intent(MyInfoActivity.this, PicZoneActivity.class);
				intent.putExtra("view_id",Global.sLoginReturnParam.uid);
				ActivityManager.startActivity(intent, PicZoneActivity.class.toString());
			}
		}else if (view == rlCloud) {
			Intent intent = new Intent(MyInfoActivity.this, CloudAlbumActivity.class);
			intent.putExtra("viewerId",  Global.sLoginReturnParam.uid);
			ActivityManager.startActivity(intent, CloudAlbumActivity.class.toString());
		}else if (view == rlLocal) {
			Intent intent = new Intent(MyInfoActivity.this, LocalAlbumActivity.class);
			ActivityManager.startActivity(intent, LocalAlbumActivity.class.toString());
		}else if (view == rlSetting) {
			Intent intent = new Intent(MyInfoActivity.this, SystemSettingActivity.class);
			ActivityManager.startActivity(intent, SystemSettingActivity.class.toString());
		}else if (view == rlFeedback) {
			Intent intent = new Intent(MyInfoActivity.this, FeedbackActivity.class);
			ActivityManager.startActivity(intent, FeedbackActivity.class.toString());
		}else if (view == rlAbout) {
			// The version is built as name, then a dot, then code; for example name "2.1" and code
			// 5 give "2.1.5", which fills the placeholder in the about text.
			String message = String.format(getString(R.string.about_content),
					com.fentelin.utily.Utily.getVersionName(this) + "." + com.fentelin.utily.Utily.getVersionCode(this));
			MessageDialog messageDialog = new MessageDialog();
			messageDialog.setTitle(R.string.about);
			messageDialog.showDialogOK(this, message, null);
		}else if (view == rlHelp) {
			String url = Utily.getWholeUrl(Global.HELP_URL);
			Intent intent = new Intent(this, CommonBrowserActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", getString(R.string.help));
			intent.putExtra("showfor", 0);
			// Started with plain startActivity rather than through ActivityManager, unlike the
			// other targets here.
			startActivity(intent);
		}

	}
	
	
	@Override
	public void getDataFinished(int flag, int requestCode, String result,
			DataCache dataCache) {
		endRequestData(flag, requestCode, result);
	}
	
	private void endRequestData(int flag, int requestCode, String result) {
		// Only flag 1 is treated as a usable reply; any other flag leaves the screen as it was.
		if (flag == 1) {
			// 更新界面
			parserJsonData(result);
			refreshUI();
		}
	}

	private void parserJsonData(String result) {
		try {
			JSONObject data = Json.newJsonObject(result);
			// The default of 1 means a reply with no retcode counts as a failure, so only an
			// explicit 0 replaces userInfo.
			int retcode = Json.getInteger(data, "retcode", 1);
			if (retcode == 0) {
				userInfo = new UserInfoModel(data.getJSONObject("retdata"));
				
			}
		} catch (Exception ex) {
			
		}
	}

	/**
	 * 更新界面
	 */
	private void refreshUI() {
		// 更新界面
		if (userInfo != null) {
			tvName.setText(userInfo.nickname);
			tvMood.setText(userInfo.signature);
			// Each counter is drawn as a large white number over a white label, separated by a
			// line break, so one TextView shows both the count and its caption.
			String htmlText1 = "<font color=\"#ffffff\">"
					+ " <big>"
					+ userInfo.focusCount
					+ " </big></font>"
					+ " <br /> <font color=\"#ffffff\">"
					+  getResources().getString(R.string.attention)
					+ "</font>";
			
			tvAttention.setText(Html.fromHtml(htmlText1));
			
			
			htmlText1 = "<font color=\"#ffffff\">"
					+ "<big>"
					+ userInfo.funCount
					+ "</big></font>"
					+ " <br /> <font color=\"#ffffff\">"
					+ getResources().getString(R.string.fans)
					+ "</font>";
			tvFans.setText(Html.fromHtml(htmlText1));
		
			
			htmlText1 = "<font color=\"#ffffff\">"
					+ "<big>"
					+ userInfo.sharedCount
					+ "</big></font>"
					+ " <br /> <font color=\"#ffffff\">" + getResources().getString(R.string.zone)
					+ "</font>";
			tvZone.setText(Html.fromHtml(htmlText1));
			
			// The avatar URL is stored as the view's tag so the image cache can tie its result to
			// this view.
			ivImg.setTag(userInfo.avatar);
			// Returns a bitmap at once when it is already cached; otherwise the result arrives
			// later through getImageFinished.
			Bitmap bmp = mImageCache.cacheImageLazy(this, this, ivImg, userInfo.avatar, 0, 0, null);
			if (bmp != null) { 
				ivImg.setImageBitmap(bmp);
			}
			
			
			// Gender "1" shows the male icon and "0" the female icon; any other value leaves the
			// icon unchanged.
			if("1".equals(userInfo.gender))
			{
				maleImageView.setImageResource(R.drawable.male);
			}else if("0".equals(userInfo.gender)){
				maleImageView.setImageResource(R.drawable.female);
			}
			
		}
	}
	
	
	private ImageCache mImageCache = new ImageCache();
	@Override
	public void getImageFinished(int flag, Object tag, Bitmap bm,
			ImageCache imageCache) {
		// Only the failure case is handled here: flag 0 or a null bitmap switches the avatar to
		// the default person image.
		if (flag == 0 || bm == null) { 
			ivImg.setImageResource(R.drawable.person_default);
		}
	}

	
}
