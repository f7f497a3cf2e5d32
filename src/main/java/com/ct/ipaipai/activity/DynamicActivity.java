/*
 * Shows a paged feed of photo posts in an XListView, with three tab buttons and a popup of actions
 * for each post. beginRequestData builds a paged URL and asks the DataCache. The reply comes back
 * through getDataFinished, endRequestData and parserJsonData, which append DynamicModel rows to
 * mDynamicModel; refreshUI then hands that list to the adapter. Popup actions send
 * BusinessRequests whose replies arrive in businessRequestDidFinish, sorted by HttpRequestID
 * ordinal. The fields index, page and the delete fields carry state between a button press and its
 * reply, and refresh must run before any action because it creates windowMore and mDataCache.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.DynamicAdapter1;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.model.CommentListModel;
import com.ct.ipaipai.model.DynamicModel;
import com.ct.ipaipai.view.XListView;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object listens for its own clicks, cache replies, the adapter's row buttons, action request
 * replies and the list's pull-to-refresh and load-more gestures, so every callback shares the
 * fields below.
 */
public class DynamicActivity extends BaseActivity implements View.OnClickListener, DataCacheListener, 
																							BtnPressedListener, BusinessRequestListener, AdapterView.OnItemClickListener,
																							XListView.IXListViewListener{
	
	private DataCache mDataCache;
	/**
	 * Rows in feed order. A trailing model whose photoId is "-100" is the load-more placeholder,
	 * not a post. A reload replaces this with a fresh Vector rather than clearing it.
	 */
	private List<DynamicModel> mDynamicModel = new Vector<DynamicModel>();
	private DynamicAdapter1 mDynamicAdapter;
	
	private XListView mDynamicListView;
	private ProgressBar mTitleLoadingProgressBar;
	
	private Button mPhotoHallButton;
	private Button mPhotoDynamicButton;
	private Button mPhotoStoryButton;
	private Button mRightButton;
	
	/**
	 * One-based page number sent as currentPage. It is reset to 1 on reload and raised by one
	 * before each load-more request.
	 */
	private int page = 1;
	/**
	 * Row whose popup, praise or share button was pressed last. Popup actions and the follow and
	 * unfollow replies read it later.
	 */
	private int index;
	private PopupWindow windowMore;
	private View windowAddView;
	private Button cancelAttentionBtn;
	private Button attentionBtn;
	
	/**
	 * Id of the comment waiting for delete confirmation; detele() sends it.
	 */
	private String commentId;
	private int deleteItemIndex;// 删除刚刚评论
	private int deleteCommentIndex;
	private String deleteCommentId;
	/**
	 * Shown while a comment delete is in flight and dismissed in every outcome of the
	 * DETELECOMMENT reply.
	 */
	WaittingDialog mWaittingDialog = new WaittingDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic);

	    // The right title button acts as refresh and is hidden while a feed request is loading.
	    mRightButton = (Button) findViewById(R.id.title_rightButton);
	    mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
	    mRightButton.setText(R.string.refresh);
	    mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
	    mRightButton.setOnClickListener(this);

		mDynamicListView = (XListView)findViewById(R.id.dynamic_listview);
		// The adapter gets the list view and the feed mode constant, and this activity becomes its
		// row-button listener through setData in refreshUI.
		mDynamicAdapter = new DynamicAdapter1(this, DynamicAdapter1.DYNAMIC_ADAPTER_FOR_DYNAMIC);
		mDynamicAdapter.setXListView(mDynamicListView);
		mDynamicListView.setAdapter(mDynamicAdapter);
		mDynamicListView.setPullRefreshEnable(true);

		mDynamicListView.setOnItemClickListener(this);
		mDynamicListView.setXListViewListener(this);
		
		
		findViewById(R.id.tab).setVisibility(View.VISIBLE);
		mPhotoHallButton = (Button)findViewById(R.id.left_tab);
		mPhotoDynamicButton = (Button)findViewById(R.id.mid_tab);
		mPhotoStoryButton = (Button)findViewById(R.id.right_tab);
		
		mPhotoDynamicButton.setOnClickListener(this);
		mPhotoHallButton.setOnClickListener(this);
		mPhotoStoryButton.setOnClickListener(this);
		
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The popup content is inflated once and reused; refresh wraps the same view in a new
		// PopupWindow each time.
		windowAddView = mLayoutInflater.inflate(R.layout.pop_more_btns, null);
		
		Button cancelMoreBtn = (Button) windowAddView.findViewById(R.id.more_cancel);  
		cancelMoreBtn.setOnClickListener(this);
		
		attentionBtn = (Button) windowAddView.findViewById(R.id.more_attention);
		// Both follow buttons start hidden; onMoreBtnPressed shows exactly one of them based on
		// the row's follow flag.
		attentionBtn.setVisibility(View.GONE);
		attentionBtn.setOnClickListener(this);
		
		cancelAttentionBtn = (Button) windowAddView.findViewById(R.id.more_cancel_attention);
		cancelAttentionBtn.setVisibility(View.GONE);
		cancelAttentionBtn.setOnClickListener(this);
		
		Button forwardBtn = (Button) windowAddView.findViewById(R.id.more_forward);
		forwardBtn.setOnClickListener(this);
		
		Button msgMoreButton = (Button) windowAddView.findViewById(R.id.more_msg);
		msgMoreButton.setOnClickListener(this);
		
		Button viewButton = (Button) windowAddView.findViewById(R.id.more_viewzone);
		viewButton.setOnClickListener(this);
		
		// Creates the popup and cache and requests page 1. Every click handler that uses
		// windowMore or mDataCache depends on this having run.
		refresh();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Marks the feed tab selected again when the activity is brought back, since tab clicks
		// select another tab before leaving.
		changeTab(mPhotoDynamicButton);
	}
	
	
	private void refresh() {
		this.page = 1;
		// A new popup is built on every refresh around the same windowAddView.
		windowMore= new PopupWindow(windowAddView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		windowMore.setFocusable(true);  
		windowMore.setBackgroundDrawable(new BitmapDrawable());// 点击其他地方消失
		windowMore.setAnimationStyle(android.R.style.Animation_Dialog);
		// A new cache per refresh; praise requests reuse this instance until the next refresh.
		mDataCache = new DataCache();
		beginRequestData();	
		changeTab(mPhotoDynamicButton);
	}
	
	private void beginRequestData() {
		this.mRightButton.setVisibility(View.INVISIBLE);
		this.mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		// For page 2 this appends "&currentPage=2&pageSize=10" to the base feed URL.
		String url = Utily.getWholeUrl(Global.DYNAMIC_URL) + "&currentPage=" + 
						this.page + "&pageSize=" + 10;
		// Feed requests pass false here, while praise requests pass true on the same cache object.
		mDataCache.setForceFromNet(false);
		mDataCache.request(this, this, HttpRequestID.DYNAMIC.ordinal(), url, null);
	}
	
	/**
	 * Clears all three tabs, then selects and disables the given one so it can't be clicked again
	 * while current.
	 */
	private void changeTab(View view) {
		this.mPhotoDynamicButton.setSelected(false);
		this.mPhotoHallButton.setSelected(false);
		this.mPhotoStoryButton.setSelected(false);
		
		this.mPhotoDynamicButton.setEnabled(true);
		this.mPhotoHallButton.setEnabled(true);
		this.mPhotoStoryButton.setEnabled(true);
		
		view.setSelected(true);
		view.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id for the title button, tabs, popup buttons and the "more" view.
		int vID = v.getId();
		if (vID == R.id.title_rightButton) {
			this.page = 1;
			// Empties the rows and redraws before asking for page 1, so old posts don't stay on
			// screen while loading.
			mDynamicModel = new Vector<DynamicModel>();
			refreshUI();
			beginRequestData();
			
		}else if (vID == R.id.more_cancel) {
			windowMore.dismiss();
		}else if (vID == R.id.left_tab) {
			Intent intent = new Intent(this, PhotoHallActivity.class);
			// Other tabs open through ActivityManager keyed by class name, then the tab row is
			// updated here.
			ActivityManager.startActivity(intent, PhotoHallActivity.class.toString());
			changeTab(mPhotoHallButton);
		}else if (vID == R.id.right_tab) {
			Intent intent = new Intent(this, StoryActivity.class);
			ActivityManager.startActivity(intent, StoryActivity.class.toString());
			changeTab(mPhotoStoryButton);
		}else if (vID == R.id.more_forward) {
			// 转发
			clickMoreForward();
			
		}else if (vID == R.id.more_msg) {
			clickMoreMsg();
			
		}else if (vID == R.id.more_viewzone) {
			clickMoreViewZone();
			
		}else if (vID == R.id.more_attention) {
			clickMoreAttention();
		}else if (vID == R.id.more_cancel_attention) {
			clickCancelAttention();
		}else if (vID == R.id.more) {
			// Advances one page and requests it; parserJsonData appends the new rows to the
			// existing ones.
			this.page++;
			beginRequestData();
		}
	}
	
	private void clickMoreForward() {
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		// All popup actions read the post at index, which onMoreBtnPressed set when the popup
		// opened.
		params.add(new BasicNameValuePair("imageId", mDynamicModel.get(this.index).photoId));
		BusinessRequest mBusinessRequest = new BusinessRequest(this);
		mBusinessRequest.request(this, HttpRequestID.FORWARD.ordinal(),Utily.getWholeUrl(Global.FORWARD__URL), params);
		
	}
	
	private void clickMoreMsg() {
		windowMore.dismiss();
		Intent intent = new Intent(this, ChatActivity.class);
		// ChatActivity receives the author id and display name under these extra keys.
		intent.putExtra("other_Uid", mDynamicModel.get(this.index).authorId);
		intent.putExtra("name", this.mDynamicModel.get(this.index).posterName);
		startActivity(intent);
	}
	
	private void clickMoreViewZone() {
		windowMore.dismiss();
		Intent intent = new Intent(this, PicZoneActivity.class);
		
		intent.putExtra("view_id", mDynamicModel.get(this.index).authorId);
		ActivityManager.startActivity(intent, PicZoneActivity.class.toString());
	}
	
	private void clickMoreAttention() {
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		// Follow and unfollow both send the post author's id as followId; the reply toggles follow
		// state in businessRequestDidFinish.
		params.add(new BasicNameValuePair("followId", mDynamicModel.get(this.index).authorId));
		BusinessRequest mBusinessRequest = new BusinessRequest(this);
		mBusinessRequest.request(this, HttpRequestID.ATTENTION.ordinal(),
				Utily.getWholeUrl(Global.ATTENTION_URL), params);
	}
	
	private void clickCancelAttention() {
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("followId", mDynamicModel.get(this.index).authorId));
		BusinessRequest mBusinessRequest = new BusinessRequest(this);
		mBusinessRequest.request(this, HttpRequestID.UNATTENTION.ordinal(),
				Utily.getWholeUrl(Global.UNATTENTION_URL), params);
	}

	@Override
	public void getDataFinished(int errorCode,
			int listenerId, 
			String responseString, DataCache dataCache) {
			
		// Handles the reply first, then stops both list animations whatever the outcome.
		endRequestData(errorCode, listenerId, responseString);
		
		this.mDynamicListView.stopRefresh();
		this.mDynamicListView.stopLoadMore();
	}
	
	
	private void endRequestData(int errorCode,
								int listenerId, 
								String responseString) {
		
		// Only the feed request restores the title button, and only errorCode 1 is parsed; other
		// error codes leave the list unchanged.
		if (listenerId == HttpRequestID.DYNAMIC.ordinal()) {
			this.mRightButton.setVisibility(View.VISIBLE);
			this.mTitleLoadingProgressBar.setVisibility(View.GONE);
			
			if (errorCode == 1) {
				parserJsonData(responseString);
			}
			
		}else {
			// Other cache requests, such as praise, land here; a retcode of 0 shows the server's
			// retmsg, and other codes or parse errors are silent.
			if (errorCode == 1) {
				try {
					JSONObject jsonObject = Json.newJsonObject(responseString);
					int retcode = Json.getInteger(jsonObject, "retcode", 1);
					if (retcode == 0) {
						// 成功
						Toast.makeText(this, jsonObject.getString("retmsg"), Toast.LENGTH_LONG).show();
						// An unfollow reply with this id also dismisses the popup.
						if (listenerId == HttpRequestID.UNATTENTION.ordinal()) {
							// 取消关注
							windowMore.dismiss();
						}
						
					}
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	private void parserJsonData(String responseString) {
	
		try {
			JSONObject jsonObject = Json.newJsonObject(responseString);
			int retcode = Json.getInteger(jsonObject, "retcode", 1);
			if (retcode == 0) {
				
				// Records and paging flags both sit under the eventPager object.
				JSONArray user = jsonObject.getJSONObject("eventPager").getJSONArray("pageRecords");
				
				boolean hasNextPage = jsonObject.getJSONObject("eventPager").getBoolean("hasNextPage");
				boolean hasPreviousPage = jsonObject.getJSONObject("eventPager").getBoolean("hasPreviousPage");
				
				// 去掉"点击加载更多"
				int i ;
				// Drops every trailing "-100" placeholder before appending, stopping when the list
				// is empty or its last row is a real post, so at most one load-more row ever
				// trails the feed.
				do {
					i=mDynamicModel.size();
					if(i<=0||!"-100".equals(mDynamicModel.get(i-1).photoId)){
						break;
					}
					this.mDynamicModel.remove(i-1);
				} while (i>=0);
				
				// Keys read with getString or getInt throw if missing, which ends parsing at that
				// record; rows added before it stay in the list, and refreshUI is not called here.
				for (i = 0; i < user.length(); ++i) {
					DynamicModel dm = new DynamicModel();
					JSONObject nodeObj = user.getJSONObject(i);
					dm.posterName = nodeObj.getString("authorName");
					dm.posterPhotoUrl = nodeObj.getString("miniImgUrl1");
					dm.postDesc = nodeObj.getString("desc");
					dm.postTime = nodeObj.getString("uploadDate");
					dm.avatar = nodeObj.getString("avatar");
					dm.photoId = nodeObj.getString("id");
					dm.authorId = nodeObj.getString("authorId");
					dm.photoName = nodeObj.getString("name");
					dm.commentCount = nodeObj.getInt("commentCount");
					dm.praiseCount = nodeObj.getInt("praiseCount");
					dm.isPraise = nodeObj.getInt("isPraise");
					// Missing or null coordinates become "0", and the other optional fields below
					// become "".
					dm.lat = nodeObj.isNull("lat") ? "0":nodeObj.getString("lat");
					dm.lon = nodeObj.isNull("lon") ? "0":nodeObj.getString("lon");
					// Every parsed post starts with follow true, so the popup first offers
					// unfollow until a follow reply toggles it.
					dm.follow = true;
					dm.model = nodeObj.getString("model");
					dm.category = nodeObj.getString("category");
					dm.address = nodeObj.isNull("address") ? "":nodeObj.getString("address");
					dm.isFollowed = nodeObj.isNull("isFollowed")? "" : nodeObj.getString("isFollowed");
					dm.srcAuthorName = nodeObj.isNull("srcAuthorName")? "" : nodeObj.getString("srcAuthorName");
					dm.srcAuthorId = nodeObj.isNull("srcAuthorId")? "" :nodeObj.getString("srcAuthorId"); 
					dm.srcAvatar = nodeObj.isNull("srcAvatar")? "" :nodeObj.getString("srcAvatar");
					dm.srcId = nodeObj.isNull("srcId")? "" :nodeObj.getString("srcId");
					dm.srcUploadDate = nodeObj.isNull("srcUploadDate")? "" :nodeObj.getString("srcUploadDate");
					dm.imgUrl = nodeObj.isNull("imgUrl")? "" :nodeObj.getString("imgUrl");
	
					JSONArray commentData = nodeObj.getJSONArray("commentList");
					int j = commentData.length();
					dm.comments = new Vector<CommentListModel>();
					for (int k = 0; k < j; k++) {
						JSONObject subObj = commentData.getJSONObject(k);
						CommentListModel cm = new CommentListModel();
						cm.avatar = subObj.getString("avatar");
						cm.nickname = subObj.getString("nickname");
						cm.comment = subObj.getString("comment");
						cm.id = subObj.getString("id");
						cm.uid = subObj.getString("uid");
						cm.linkId = subObj.getString("linkId");
						// Each comment carries its post's author id.
						cm.authorId = dm.authorId;
						dm.comments.add(cm);
					}
					mDynamicModel.add(dm);
				}
				
				// The placeholder is added only when the server reports another page; tapping it
				// triggers onItemClick paging.
				if (hasNextPage) {
					// 显示"点击加载更多"
					DynamicModel dm = new DynamicModel();
					dm.photoId = "-100";
					mDynamicModel.add(dm);
				}
				
				refreshUI();
			}
		}catch (Exception e) {
			
		}
	}
	
	private void refreshUI() {
		// Passes the current list and this activity as button listener; it must be called again
		// after mDynamicModel is replaced.
		mDynamicAdapter.setData(mDynamicModel,this);
		mDynamicAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMoreBtnPressed(View v, int index) {
		this.index = index;
		// Popup shown at the bottom center of the list, raised by 90.
		windowMore.showAtLocation(this.mDynamicListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90);
		
		// 根据是否已关注,显示不同按钮
		if (mDynamicModel.get(index).follow ) {
			this.cancelAttentionBtn.setVisibility(View.VISIBLE);
			this.attentionBtn.setVisibility(View.GONE);
		}else {
			this.cancelAttentionBtn.setVisibility(View.GONE);
			this.attentionBtn.setVisibility(View.VISIBLE);
		}
		
		//根据isFollowed,是否按钮显示
		if(mDynamicModel.get(index).isFollowed.equals("0")){
			windowAddView.findViewById(R.id.more_msg).setVisibility(View.GONE);
		}else{
			windowAddView.findViewById(R.id.more_msg).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPraiseBtnPressed(int index) {
		this.index = index;
		// Praise forces a network fetch, and its reply goes through getDataFinished into the else
		// branch of endRequestData.
		mDataCache.setForceFromNet(true);
		mDataCache.request(this, this, HttpRequestID.PRAISE.ordinal(), Utily.getWholeUrl(Global.PRAISE_URL) + "&imageId=" + mDynamicModel.get(index).photoId, null);
	}

	@Override
	public void onDeleteBtnPressed(int index) {
	}
	
	private void resetFollow(int index) {
		// Replaces the row with a toggled copy instead of changing the stored model.
		DynamicModel dm = mDynamicModel.get(index).copy();
		
		if (mDynamicModel.get(index).follow) {
			dm.follow = false;
		}else {
			dm.follow = true;
		}
		this.mDynamicModel.set(index, dm);
	}

	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId,
			String responseString) {
		// 关注
		if (listenerId == HttpRequestID.ATTENTION.ordinal()) {
			
			if (errorCode == 0 || Utily.isStringEmpty(responseString)) {
				// 失败
				Utily.showToast(this, getString(R.string.attention_fail));
			}else {
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					
					if (retcode == 0) {
						// 成功
						for(int i=0;i<mDynamicModel.size();i++){
							// Toggles every row by the same author as the pressed row. For
							// example, with rows 0 and 3 by one author and index 3, both flip, so
							// every post of that author shows the same follow state.
							if(mDynamicModel.get(index).authorId != null && mDynamicModel.get(index).authorId.equals(mDynamicModel.get(i).authorId)){
								this.resetFollow(i);
							}
						}
						Utily.showToast(this, getString(R.string.attention_success));
					}else {
						// 失败
						Utily.showToast(this, getString(R.string.attention_fail));
					}
				}catch (Exception e) {
					Utily.showToast(this, getString(R.string.attention_fail));
				}
			}
		}else if (listenerId == HttpRequestID.UNATTENTION.ordinal()){
			// A failed request or an empty response reports failure without parsing.
			if (errorCode == 0 || Utily.isStringEmpty(responseString)) {

				Utily.showToast(this, getString(R.string.unattention_fail));
			}else {
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					
					if (retcode == 0) {
						// 成功
						for(int i=0;i<mDynamicModel.size();i++){
							if(mDynamicModel.get(index).authorId != null && mDynamicModel.get(index).authorId.equals(mDynamicModel.get(i).authorId)){
								this.resetFollow(i);
							}
						}
						Utily.showToast(this, getString(R.string.unattention_success));
					}else {
						// 失败
						Utily.showToast(this, getString(R.string.unattention_fail));
					}
				}catch (Exception e) {
					Utily.showToast(this, getString(R.string.unattention_fail));
				}
			}
		}else if (listenerId == HttpRequestID.PRAISE.ordinal() ||
					listenerId == HttpRequestID.UNPRAISE.ordinal() ) {
			// 点赞结果不在此处理
			
		}else if (listenerId == HttpRequestID.FORWARD.ordinal()) {
			// retmsg is shown on success and on server failure alike; any parse error, including a
			// null response, shows forward_fail.
			try {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				if (retcode == 0) {
					// 成功
					Utily.showToast(this, retmsg);
				}else {
					// 失败
					Utily.showToast(this, retmsg);
				}
			}catch (Exception e) {
				Utily.showToast(this, getString(R.string.forward_fail));
			}
		}else if (listenerId == HttpRequestID.DETELECOMMENT.ordinal()) {
			try {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				if (retcode == 0) {
					// 成功
					Utily.showToast(this, retmsg);
					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
					// Uses the row and comment positions saved in onDeleteBtnPressed, lowering the
					// count and dropping that comment from the row.
					this.mDynamicModel.get(deleteItemIndex).commentCount--;
					this.mDynamicModel.get(deleteItemIndex).comments.remove(deleteCommentIndex);
					this.mDynamicAdapter.notifyDataSetChanged();
				}else {
					// 失败
					Utily.showToast(this, retmsg);
					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
				}
			}catch (Exception e) {
				Utily.showToast(this, getString(R.string.detele_fail));
				if (mWaittingDialog != null) {
					mWaittingDialog.dismiss();
				}
			}
		}
		
	}

	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
		if (bundle != null) {
			CommentListModel clm = null;
			DynamicModel dm = null;
			int i;
			// The returning screen sets refreshFlag for a new comment and deteleFlag for deleted
			// comments; both may be set at once.
			Boolean deteleFlag = bundle.getBoolean("deteleFlag");
			boolean bRefresh = bundle.getBoolean("refreshFlag");// 评论刷新
			if (bRefresh) {
				clm = (CommentListModel) bundle.getSerializable("ret");
				// Finds the post whose photoId equals the comment's linkId; if none matches, i
				// ends at size and nothing is changed.
				for (i = 0; i < this.mDynamicModel.size(); i++) {
					dm = this.mDynamicModel.get(i);
					if (dm.photoId.equals(clm.linkId)) {
						break;
					}
				}
				if (i < this.mDynamicModel.size()) {
					dm.commentCount++; // 数目增加
					// 已有超过两条评论时不再追加显示
					if (dm.comments.size() <= 2) {
						dm.comments.add(clm);
					}
				}
				this.mDynamicAdapter.notifyDataSetChanged();
			}
			if (deteleFlag) {
				List<String> deteleId = new ArrayList<String>();
				String mIndex;
				int itemIndex;
				deteleId = bundle.getStringArrayList("deteleid");
				mIndex=bundle.getString("index");
				// The row position arrives as a string under "index" and is parsed to an int.
				itemIndex=Integer.parseInt(mIndex);
				// Walks backwards so removing a comment doesn't shift the positions still to be
				// visited.
				for (i = this.mDynamicModel.get(itemIndex).comments.size()-1; i >= 0 ; i--) {
					String id=this.mDynamicModel.get(itemIndex).comments.get(i).id;
					for (int j = 0; j < deteleId.size(); j++) {				
						String id1=deteleId.get(j);
						if(id.equals(id1)){
							this.mDynamicModel.get(itemIndex).comments.remove(i);
							break;
						}
					}																
				}
				// Lowers the count by the number of ids received, whether or not each one matched
				// a shown comment.
				this.mDynamicModel.get(itemIndex).commentCount=this.mDynamicModel.get(itemIndex).commentCount-deteleId.size();
				this.mDynamicAdapter.notifyDataSetChanged();
				refreshUI();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Only the placeholder row starts paging; the size check keeps get from running past the
		// end.
		if (this.mDynamicModel.size()>index && this.mDynamicModel.get(index).photoId.equals("-100")) {
			this.page++;
			beginRequestData();
		}
	}

	@Override
	public void onDeleteBtnPressed(int index, int commentIndex,String id) {
		this.deleteItemIndex = index;
		this.deleteCommentIndex = commentIndex;
		this.commentId = id;
		MessageDialog dialog = new MessageDialog();
		// In this dialog, which 1 is cancel and which 0 confirms the delete.
		dialog.showDialogOKCancel(this, getString(R.string.detele_comment), new MessageDialogListener() {	
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int which) {
				if (which == 1) {
					dialog.dismissMessageDialog();
				}
				if (which == 0) {
					// 确定
					detele();
				}
			}
		});
	}
	
	private void detele() {
		// The waiting dialog stays up until the DETELECOMMENT reply dismisses it.
		this.mWaittingDialog.show(this, null);
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("commentId", commentId));
		BusinessRequest mBusinessRequest = new BusinessRequest(this);
		mBusinessRequest.request(this, HttpRequestID.DETELECOMMENT.ordinal(),Utily.getWholeUrl(Global.DETELE_COMMENT), params);
	}

	@Override
	public void onShareToBtnPressed(View v, int index) {
		this.index = index;
		Intent intent = new Intent(this, ShareToWeiboActivity.class);
		intent.putExtra("photoId", mDynamicModel.get(index).photoId);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Clears and redraws, then refresh resets page, rebuilds popup and cache, and requests
		// page 1.
		this.mDynamicModel = new Vector<DynamicModel>();
		refreshUI();
		refresh();
	}

	@Override
	public void onLoadMore() {
		// Requests the next page; the reply appends to the rows already shown.
		this.page++;
		beginRequestData();
	}
	
}
