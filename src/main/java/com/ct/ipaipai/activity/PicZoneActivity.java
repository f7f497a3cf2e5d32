/*
 * Shows a paged list of one user's photo posts, chosen by the "view_id" intent extra, and lets the
 * viewer act on each post. Pages are fetched through a DataCache request, parsed into the shared
 * mPicZoneModel list, and handed to DynamicAdapter1; a trailing row whose photoId is "-100" marks
 * that the server has another page. Per-post actions (follow, unfollow, forward, photo delete,
 * comment delete) go out as BusinessRequest calls and come back by request ID through
 * businessRequestDidFinish. Popup actions read the post at the field index, so onMoreBtnPressed or
 * onShareToBtnPressed must set it before a popup button or a result handler runs.
 */
package com.ct.ipaipai.activity;

import android.content.Context;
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
import android.widget.TextView;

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
 * 个人空间
 * 
 */
public class PicZoneActivity extends BaseActivity implements View.OnClickListener, DataCacheListener,BtnPressedListener,BusinessRequestListener, AdapterView.OnItemClickListener, XListView.IXListViewListener
{
	private TextView mTitleTextView;
	private Button mLeftButton;
	private Button mRightButton;
	private ProgressBar mTitleLoadingProgressBar;

	/**
	 * Issues the page requests; each answer comes back through getDataFinished.
	 */
	private DataCache mDataCache;
	/**
	 * Id of the user whose zone is shown; sent as viewerId and replaced by onNewIntent.
	 */
	private String mViewId;
	/**
	 * Model list shared by the adapter (through setData) and every handler; it may end with a
	 * "-100" placeholder row.
	 */
	private List<DynamicModel> mPicZoneModel = new Vector<DynamicModel>();
	private XListView mDynamicListView;
	private DynamicAdapter1 mDynamicAdapter;
	
	/**
	 * Popup for other users' posts; its follow and unfollow buttons are switched per post in
	 * onMoreBtnPressed.
	 */
	private View windowAddView;
	private PopupWindow windowMore;
	private Button attentionBtn;
	private Button cancelAttentionBtn;
	/**
	 * Position of the post whose more or share button was last pressed; popup actions,
	 * onActivityResult and the follow responses all read it.
	 */
	private int index;
	/**
	 * Popup for the viewer's own posts, offering delete and update.
	 */
	private View windowAddViewMyself;
	private PopupWindow windowMoreMyself;
	private Button moreDetele;
	private Button moreUpdate;
	/**
	 * One-based page number sent as currentPage; reset to 1 on refresh and new intent, incremented
	 * by load-more.
	 */
	private int page = 1;
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	/**
	 * Set together with index; the DEL_SHARE_IMG response removes the post at this position.
	 */
	private int mDelShareIndex = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pic_zone);

		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
		mRightButton.setText(R.string.refresh);
		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
		mRightButton.setOnClickListener(this);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setVisibility(View.VISIBLE);

		mDynamicListView = (XListView) findViewById(R.id.lvPZInfo);
		// setXListView links the adapter back to the list it feeds.
		mDynamicAdapter = new DynamicAdapter1(this, DynamicAdapter1.DYNAMIC_ADAPTER_FOR_PICZONE);
		mDynamicListView.setOnItemClickListener(this);
		mDynamicListView.setAdapter(mDynamicAdapter);
		mDynamicAdapter.setXListView(mDynamicListView);
		mDynamicListView.setXListViewListener(this);
		
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowAddView = inflate.inflate(R.layout.pop_more_btns, null);
		Button cancelMoreBtn = (Button) windowAddView.findViewById(R.id.more_cancel);
		cancelMoreBtn.setOnClickListener(this);
		attentionBtn = (Button) windowAddView.findViewById(R.id.more_attention);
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
		
		windowAddViewMyself = inflate.inflate(R.layout.pic_zone_more_btn, null);
		moreDetele = (Button)windowAddViewMyself.findViewById(R.id.more_detele);
		moreDetele.setOnClickListener(this);
		moreUpdate = (Button)windowAddViewMyself.findViewById(R.id.more_update);
		moreUpdate.setOnClickListener(this);
		Button cancelMoreBtnMyself = (Button) windowAddViewMyself.findViewById(R.id.more_cancel_myself);
		cancelMoreBtnMyself.setOnClickListener(this);
		// Both popups span the full width and wrap their content height.
		windowMore = new PopupWindow(windowAddView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		//使其聚集
		windowMore.setFocusable(true);
		//这个东西让popupwindow的空白地方也能响应了？
		windowMore.setBackgroundDrawable(new BitmapDrawable());
		windowMore.setAnimationStyle(android.R.style.Animation_Dialog);
		
		windowMoreMyself = new PopupWindow(windowAddViewMyself, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		windowMoreMyself.setFocusable(true);
		windowMoreMyself.setBackgroundDrawable(new BitmapDrawable());
		windowMoreMyself.setAnimationStyle(android.R.style.Animation_Dialog);
		
		mViewId = getIntent().getStringExtra("view_id");

		mTitleTextView.setText(R.string.zone);

		mDataCache = new DataCache();

		// The first page is requested as soon as the screen is built.
		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Clearing the list and resetting page before refetching keeps the previous user's posts
		// from mixing with the new user's.
		super.onNewIntent(intent);
		// 用于查看另一位用户的空间
		mViewId = intent.getStringExtra("view_id");
		page = 1;
		mPicZoneModel.clear();
		mDynamicAdapter.notifyDataSetChanged();
		beginRequestData();
	}

	/**
	 * The refresh button stays hidden and the spinner shown until endRequestData restores them for
	 * the PIC_ZONE answer.
	 */
	private void beginRequestData()
	{
		mRightButton.setVisibility(View.INVISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		
		String url = Utily.getWholeUrl(Global.PIC_ZONE_URL);
		// Page size is fixed at 10; for page 2 the suffix reads
		// "&currentPage=2&pageSize=10&viewerId=" followed by mViewId.
		url = url + "&currentPage=" + page + "&pageSize=" + 10 + "&viewerId=" + mViewId;
		
		// The PIC_ZONE ordinal is the listener ID that lets endRequestData recognize this answer.
		mDataCache.request(this, this, HttpRequestID.PIC_ZONE.ordinal(), url, null);
	}

	@Override
	public void onClick(View v)
	{
		// Title buttons and the buttons of both popups share this listener, so one switch
		// dispatches all of them.
		switch (v.getId())
		{
			case R.id.title_rightButton:
				// Refresh does the same reset as onNewIntent: back to page 1 with an empty list.
				page = 1;
				mPicZoneModel.clear();
				mDynamicAdapter.notifyDataSetChanged();
				beginRequestData();
				break;
			case R.id.title_leftButton:
				ActivityManager.back(null);
				break;
			case R.id.more_cancel:
				windowMore.dismiss();
				break;
			case R.id.more_attention:
				clickMoreAttention();
				break;
			case R.id.more_cancel_attention:
				clickCancelAttention();
				break;
			case R.id.more_forward:
				clickMoreForward();
				break;
			case R.id.more_msg:
				clickMoreMsg();
				break;
			case R.id.more_viewzone:
				clickMoreViewZone();
				break;
			case R.id.more_cancel_myself:
				windowMoreMyself.dismiss();
				break;
			case R.id.more_detele:
				photoDetele();
				break;
			case R.id.more_update:
				windowMoreMyself.dismiss();
				// Opens the editor prefilled with the post at index; request code 777 is matched
				// in onActivityResult.
				Intent intent = new Intent(PicZoneActivity.this, ImageUpdateActivity.class);
				intent.putExtra("imageId", mPicZoneModel.get(index).photoId);
				intent.putExtra("oldName", mPicZoneModel.get(index).photoName);
				intent.putExtra("oldDesc", mPicZoneModel.get(index).postDesc);
				intent.putExtra("oldAddress", mPicZoneModel.get(index).address);
				intent.putExtra("ifMyStory", true);
				startActivityForResult(intent, 777);
				break;
		}
	}

	
	/**
	 * 只有本地修改成功了才进行刷新
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only local fields are updated from the editor's result; no page is refetched.
		if (resultCode == RESULT_OK && requestCode == 777) {
			String photoName = data.getStringExtra("photoName");
			String photoDesc = data.getStringExtra("photoDesc");
			String photoAddress = data.getStringExtra("photoAddress");

			mPicZoneModel.get(index).photoName = photoName;
			mPicZoneModel.get(index).postDesc = photoDesc;
			mPicZoneModel.get(index).address = photoAddress;
			mDynamicAdapter.notifyDataSetChanged();
			refreshUI();
		}
	}
	
	private void photoDetele() {
		windowMoreMyself.dismiss();
		
		MessageDialog messageDialog = new MessageDialog();
		// Confirmation comes first; button 0 is treated as confirm.
		messageDialog.showDialogOKCancel(PicZoneActivity.this, getString(R.string.del_story_photo), new MessageDialogListener()
		{
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int indexButton)
			{
				if (indexButton == 0)
				{
					// The waiting dialog shown here is dismissed in the DEL_SHARE_IMG branch of
					// businessRequestDidFinish.
					mWaittingDialog.show(PicZoneActivity.this, null);
					String url = Utily.getWholeUrl(Global.DEL_SHARE_IMG_URL);
					url = url + "&imageId=" + mPicZoneModel.get(index).photoId;
					BusinessRequest brq = new BusinessRequest(PicZoneActivity.this);
					brq.request(PicZoneActivity.this, HttpRequestID.DEL_SHARE_IMG.ordinal(), url, null);
				}
			}
		});
	}
	
	private void clickMoreAttention() {
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		// Follows the author of the post at index; the answer is handled in the ATTENTION branch.
		params.add(new BasicNameValuePair("followId", mPicZoneModel.get(index).authorId));
		BusinessRequest brq = new BusinessRequest(this);
		brq.request(this, HttpRequestID.ATTENTION.ordinal(), Utily.getWholeUrl(Global.ATTENTION_URL), params);
	}
	
	private void clickCancelAttention() {
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		// Unfollows the author of the post at index; the answer is handled in the UNATTENTION
		// branch.
		params.add(new BasicNameValuePair("followId", mPicZoneModel.get(index).authorId));
		BusinessRequest brq = new BusinessRequest(this);
		brq.request(this, HttpRequestID.UNATTENTION.ordinal(), Utily.getWholeUrl(Global.UNATTENTION_URL), params);
	}
	
	private void clickMoreForward() {
		windowMore.dismiss();
		
		List<NameValuePair> params = new Vector<NameValuePair>();		
		// Forwards the photo at index; the FORWARD branch shows the server's message.
		params.add(new BasicNameValuePair("imageId", mPicZoneModel.get(index).photoId));
		
		BusinessRequest brq = new BusinessRequest(this);
		brq.request(this, HttpRequestID.FORWARD.ordinal(), Utily.getWholeUrl(Global.FORWARD__URL), params);
	}

	private void clickMoreMsg() {
		windowMore.dismiss();
		Intent intent = new Intent(this,ChatActivity.class);
		// Only reachable when the message button is visible, which onMoreBtnPressed allows when
		// isFollowed is not "0".
		intent.putExtra("other_Uid", mPicZoneModel.get(index).authorId);
		intent.putExtra("name", mPicZoneModel.get(index).posterName);
		startActivity(intent);
	}
	
	private void clickMoreViewZone() {
		windowMore.dismiss();
		Intent intent = new Intent(this,PicZoneActivity.class);
		intent.putExtra("view_id", mPicZoneModel.get(index).authorId);
		// Opens another zone for the author; when this activity instance receives the intent,
		// onNewIntent reloads with the new id.
		ActivityManager.startActivity(intent, PicZoneActivity.class.toString());
	}
	
	@Override
	public void getDataFinished(int errorCode, int listenerId, String responseString, DataCache cache)
	{
		// Both list indicators are stopped for every answer, whatever its listener ID or error
		// code.
		endRequestData(errorCode, listenerId, responseString);
		mDynamicListView.stopLoadMore();
		mDynamicListView.stopRefresh();
	}

	private void endRequestData(int errorCode, int listenerId, String responseString)
	{
		if (listenerId == HttpRequestID.PIC_ZONE.ordinal())
		{
			mRightButton.setVisibility(View.VISIBLE);
			mTitleLoadingProgressBar.setVisibility(View.INVISIBLE);

			// For DataCache answers an errorCode of 1 is the success case.
			if (errorCode == 1)
			{
				parserJsonData(responseString);
				refreshUI();
			}
		}
	}

	private void parserJsonData(String responseString) {
		try {

			JSONObject data = Json.newJsonObject(responseString);
			// A missing retcode defaults to 1, so nothing is added to the list.
			int retcode = Json.getInteger(data, "retcode", 1);

			if (retcode == 0) {

				JSONObject retdata = data.getJSONObject("retdata");

				// 分页
				retdata.getBoolean("hasPreviousPage");
				Boolean hasNextPage = retdata.getBoolean("hasNextPage");


				// Strips placeholder rows from the end before appending the new page, stopping at
				// the first real post; [A, B, "-100"] becomes [A, B].
				for(int i = mPicZoneModel.size(); i > 0; i--) {
					if(!"-100".equals(mPicZoneModel.get(i - 1).photoId)) {
						break;
					}
					
					mPicZoneModel.remove(i - 1);
				}
				
				JSONArray user = retdata.getJSONArray("pageRecords");

				// getString and getInt throw on a missing key, which ends parsing silently in the
				// catch with the posts parsed so far already appended.
				for (int i = 0; i < user.length(); i++) {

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

					// Fields checked with isNull get defaults: "0" for coordinates and isFollowed,
					// "" for the others.
					dm.lat = nodeObj.isNull("lat")?"0":nodeObj.getString("lat");
					dm.lon = nodeObj.isNull("lon")?"0":nodeObj.getString("lon");
					
					// Every post starts as followed, so onMoreBtnPressed first offers unfollow.
					dm.follow = true;
					dm.model = nodeObj.getString("model");
					dm.category = nodeObj.getString("category");
					
					dm.address = nodeObj.isNull("address") ? "" : nodeObj.getString("address");
					dm.isFollowed = (nodeObj.isNull("isFollowed") ? "0" : nodeObj.getString("isFollowed"));
					
					dm.srcAuthorName = (nodeObj.isNull("srcAuthorName") ? "" : nodeObj.getString("srcAuthorName"));
					dm.srcAuthorId = (nodeObj.isNull("srcAuthorId") ? "" : nodeObj.getString("srcAuthorId"));
					dm.srcAvatar = (nodeObj.isNull("srcAvatar") ? "" : nodeObj.getString("srcAvatar"));
					dm.srcId = (nodeObj.isNull("srcId") ? "" : nodeObj.getString("srcId"));
					dm.srcUploadDate = (nodeObj.isNull("srcUploadDate") ? "" : nodeObj.getString("srcUploadDate"));
					
					dm.imgUrl = nodeObj.isNull("imgUrl")?"":nodeObj.getString("imgUrl");
					
					// 评论列表
					JSONArray commentData = nodeObj.getJSONArray("commentList");

					int commentCount = commentData.length();
					dm.comments = new Vector<CommentListModel>();
					for (int j = 0; j < commentCount; j++) {

						JSONObject subObj = commentData.getJSONObject(j);

						CommentListModel cm = new CommentListModel();
						cm.avatar = subObj.getString("avatar");
						cm.nickname = subObj.getString("nickname");
						cm.comment = subObj.getString("comment");
						cm.id = subObj.getString("id");
						cm.uid = subObj.getString("uid");
						cm.linkId = subObj.getString("linkId");

						dm.comments.add(cm);
					}
					
					mPicZoneModel.add(dm);
				} 
				
				// A placeholder is appended only when the server reports another page; tapping it
				// loads that page through onItemClick.
				if(hasNextPage)
				{
					DynamicModel dm = new DynamicModel();
					dm.photoId = "-100";
					
					mPicZoneModel.add(dm);
				}
			}

		} catch (Exception e) {
		}
	}

	private void refreshUI() {
		// The adapter is handed the same list object, so later edits to mPicZoneModel show after a
		// notify.
		mDynamicAdapter.setData(mPicZoneModel,this);
		mDynamicAdapter.notifyDataSetChanged();
	}

	@Override  
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
		if(bundle != null){
			Boolean deteleFlag = bundle.getBoolean("deteleFlag");
			if (bundle.getBoolean("refreshFlag")) {
				DynamicModel dm = null;
				
				CommentListModel clm = (CommentListModel)bundle.getSerializable("ret");
				
				int i;
				// Linear search for the post whose photoId equals the comment's linkId; ending
				// with i equal to the size means none matched.
				for (i = 0; i < mPicZoneModel.size(); i++) {
					dm = mPicZoneModel.get(i);
					if (dm.photoId.equals(clm.linkId)) {
						break;
					}
				}
				if (i < mPicZoneModel.size()) {
					dm.commentCount ++;
					// The comment count always grows, but the comment is stored inline only while
					// there are at most 2; with 2 it becomes 3, with 3 it is not added.
					if (dm.comments.size() <= 2) {
						dm.comments.add(clm);
					}
				}
				
				mDynamicAdapter.notifyDataSetChanged();
			}
			
			ArrayList<Integer> deletedIndex = bundle.getIntegerArrayList("deletedindex");
			
			if (deletedIndex != null) {
				int cnt = deletedIndex.size();
				// Positions are removed in list order and each removal shifts later rows down; [1,
				// 3] on [A, B, C, D, E] removes B, then E.
				for (int i = 0; i < cnt; i++) {
					int index = deletedIndex.get(i);
					mPicZoneModel.remove(index);
					
					mDynamicAdapter.notifyDataSetChanged();
				}
			}
			
			if(deteleFlag){
				ArrayList<String> mDeteleids = bundle.getStringArrayList("deteleid");
				String mIndex=bundle.getString("index");
				// The post position arrives as a string and is parsed here; a non-numeric value
				// throws.
				int itemIndex= Integer.parseInt(mIndex);
				
				// Walking backward keeps removals from shifting comments that are still to be
				// checked.
				for(int i=mPicZoneModel.get(itemIndex).comments.size()-1;i>=0;i--){
					String id = mPicZoneModel.get(itemIndex).comments.get(i).id;
					for(int j=0;j<mDeteleids.size();j++){
						String id1 = mDeteleids.get(j);
						if(id.equals(id1)){
							mPicZoneModel.get(itemIndex).comments.remove(i);
							break;
						}
					}
				}
				// The count drops by the number of ids reported, including ids that were not among
				// the inline comments.
				mPicZoneModel.get(itemIndex).commentCount = mPicZoneModel.get(itemIndex).commentCount - mDeteleids.size();
				mDynamicAdapter.notifyDataSetChanged();
				refreshUI();
			}
		}
	}
	
	@Override
	public void onMoreBtnPressed(View v , int index) {
		mDelShareIndex = index;
		this.index = index;
		// index and mDelShareIndex are both set first, so every popup action and delete answer use
		// this post.
		DynamicModel picModel = mPicZoneModel.get(index);
		
		// Posts by the logged-in user get the delete and update popup; all others get the follow
		// and message popup.
		if(picModel.authorId.equals(Global.sLoginReturnParam.uid)){
			windowMoreMyself.showAtLocation(mDynamicListView, Gravity.CENTER | Gravity.BOTTOM, 0, 90);
		}
		else{
			windowMore.showAtLocation(mDynamicListView, Gravity.CENTER | Gravity.BOTTOM, 0, 90);
			// The follow flag picks which one of the follow and unfollow buttons is shown.
			if(picModel.follow){
				cancelAttentionBtn.setVisibility(View.VISIBLE);
				attentionBtn.setVisibility(View.GONE);
			}
			else{
				cancelAttentionBtn.setVisibility(View.GONE);
				attentionBtn.setVisibility(View.VISIBLE);
			}
			
			// The message button is hidden when isFollowed is "0", which is also its default when
			// the field is null.
			if(picModel.isFollowed.equals("0")){
				windowAddView.findViewById(R.id.more_msg).setVisibility(View.GONE);
			}
			else{
				windowAddView.findViewById(R.id.more_msg).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onPraiseBtnPressed(int index) {
	}

	@Override
	public void onDeleteBtnPressed(int adapterIndex)
	{

	}

	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId, String responseString)
	{
		if (listenerId == HttpRequestID.ATTENTION.ordinal()) {
			// The response is parsed only when errorCode is nonzero and the response is non-empty;
			// any other case shows the failure toast.
			if (!(errorCode != 0 && !Utily.isStringEmpty(responseString))) {
				Utily.showToast(this, getString(R.string.attention_fail));
				return;
			}
			try {
				JSONObject resultObj = new JSONObject(responseString);

				int retcode = resultObj.getInt("retcode");
				if (retcode == 0) {
					String authorId = mPicZoneModel.get(index).authorId;
					// Follow state flips on every post by the same author, not just the pressed
					// one; the == test covers two null ids.
					for(int i=0;i<mPicZoneModel.size();i++){
						if(authorId == mPicZoneModel.get(i).authorId || (authorId != null && authorId.equals(mPicZoneModel.get(i).authorId))){
							resetFollow(i);
						}
					}
					Utily.showToast(this, getString(R.string.attention_success));
				} else {
					Utily.showToast(this, getString(R.string.attention_fail));
				}

			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.attention_fail));
			}
		}else if(listenerId == HttpRequestID.UNATTENTION.ordinal()){
			// Same entry test as the follow branch: nonzero errorCode and a non-empty response.
			if (!(errorCode != 0 && !Utily.isStringEmpty(responseString))) {
				Utily.showToast(this, getString(R.string.unattention_fail));
				return;
			}
			try {
				JSONObject resultObj = new JSONObject(responseString);

				int retcode = resultObj.getInt("retcode");
				if (retcode == 0) {
					String authorId = mPicZoneModel.get(index).authorId;
					// Unfollow flips follow on every post by the author of the post at index, just
					// as the follow branch does.
					for(int i=0;i<mPicZoneModel.size();i++){
						if(authorId == mPicZoneModel.get(i).authorId || (authorId != null && authorId.equals(mPicZoneModel.get(i).authorId))){
							resetFollow(i);
						}
					}
					Utily.showToast(this, getString(R.string.unattention_success));
				} else {
					Utily.showToast(this, getString(R.string.unattention_fail));
				}

			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.unattention_fail));
			}
			
		}else if(listenerId == HttpRequestID.PRAISE.ordinal() || listenerId ==HttpRequestID.UNPRAISE.ordinal()){
			
		}else if(listenerId == HttpRequestID.FORWARD.ordinal()){
			try {
				JSONObject obj = new JSONObject(responseString);
				// The server's retmsg is shown whatever the retcode; only a parse failure shows
				// the local forward_fail text.
				int retcode = obj.getInt("retcode");
				String retmsg=obj.getString("retmsg");
				
				if(retcode == 0)
				{
					Utily.showToast(this, retmsg);
				}
				else
				{	
					Utily.showToast(this, retmsg);		
				}
			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.forward_fail));
			}
		}else if (listenerId == HttpRequestID.DEL_SHARE_IMG.ordinal()) {
			// The waiting dialog from photoDetele is dismissed before parsing, so it closes on
			// every outcome.
			if (mWaittingDialog != null) {
				mWaittingDialog.dismiss();
			}
			try {
				JSONObject obj = new JSONObject(responseString);
				
				int retcode =obj.getInt("retcode");
				// A null retmsg falls back to the local failure text.
				String retmsg = obj.isNull("retmsg") ? getString(R.string.del_share_img_fail)  : obj.getString("retmsg");
				if(retcode == 0){
					// The post is removed only when retcode is 0, at the position saved by
					// onMoreBtnPressed.
					mPicZoneModel.remove(mDelShareIndex);
					mDynamicAdapter.notifyDataSetChanged();
				}
				Utily.showToast(this, retmsg);
			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.del_share_img_fail));
			}
			
		}else if (listenerId == HttpRequestID.DETELECOMMENT.ordinal()){
			try {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg=obj.getString("retmsg");
				
				if(retcode == 0)
				{
					Utily.showToast(this, retmsg);
					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
					
					// Uses the positions saved in onDeleteBtnPressed; the inline comment is
					// removed by its position.
					mPicZoneModel.get(deleteItemIndex).commentCount--;
					mPicZoneModel.get(deleteItemIndex).comments.remove(deleteCommentIndex);
					mDynamicAdapter.notifyDataSetChanged();
				}
				else
				{	
					Utily.showToast(this, retmsg);	
					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
				}
			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.detele_fail));
				if (mWaittingDialog != null) {
					mWaittingDialog.dismiss();
				}
			}
		}	
	}
	
	/**
	 * Replaces the entry with a copy whose follow flag is flipped, rather than changing the stored
	 * object.
	 */
	private void resetFollow(int index) {
		DynamicModel dm = mPicZoneModel.get(index).copy();

		

		if(mPicZoneModel.get(index).follow) {
			dm.follow = false;
		} else {
			dm.follow = true;
		}
		
		
		
		mPicZoneModel.set(index, dm);
	}

	/**
	 * Pull-to-refresh does nothing; the title button performs the reload.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// The next page is appended after the current rows, with parserJsonData first removing the
		// old placeholder.
		page++;
		beginRequestData();
	}

	/**
	 * Saved when a comment delete is confirmed and read when the DETELECOMMENT answer arrives.
	 */
	private int deleteItemIndex;
	private int deleteCommentIndex;
	private String commentId;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the placeholder row reacts to taps, by requesting the next page.
		if(mPicZoneModel.get(position).photoId.equals("-100")) {
			page++;
			beginRequestData();
		}
	}
	
	@Override
	public void onDeleteBtnPressed(int itemIndex, int commentIndex, String id) {
		deleteItemIndex = itemIndex;
		deleteCommentIndex = commentIndex;
		commentId = id;
		
		MessageDialog dialog = new MessageDialog();
		dialog.showDialogOKCancel(PicZoneActivity.this, getString(R.string.detele_comment),new MessageDialogListener() {
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int indexButton) {
				// Button 1 only closes the dialog; button 0 sends the delete.
				if (indexButton == 1) {
					dialog.dismissMessageDialog();
				}
				if (indexButton == 0) {
					detele();
				}
			}

		});
	}
	
	private void detele() {
		// The waiting dialog is dismissed in the DETELECOMMENT branch on success, failure and
		// parse error alike.
		mWaittingDialog.show(PicZoneActivity.this, null);
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("commentId", commentId));
		BusinessRequest brq = new BusinessRequest(this);
		brq.request(this, HttpRequestID.DETELECOMMENT.ordinal(),
				Utily.getWholeUrl(Global.DETELE_COMMENT), params);
	}

	@Override
	public void onShareToBtnPressed(View v, int index) {
		// index is updated here too, so later popup actions use the shared post.
		this.index = index;
		Intent intent = new Intent(PicZoneActivity.this, ShareToWeiboActivity.class);
		intent.putExtra("photoId", mPicZoneModel.get(index).photoId);
		startActivity(intent);
	}
}
