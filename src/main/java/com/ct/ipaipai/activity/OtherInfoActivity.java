/*
 * Shows another user's profile: a header with avatar, nickname, signature, following/fans/shared
 * counts and a follow toggle, above a paged, pull-to-refresh list of that user's shared photos.
 * onCreate reads the user id from the launching intent, builds the header and two bottom popups,
 * then refresh() sends the user-info request and the first photo-page request through DataCache;
 * getDataFinished routes both replies through endRequestData to parserJsonData and the matching UI
 * refresh. The header follow button replies to this activity's own businessRequestDidFinish, while
 * list-item actions reply to picListener. The shared field index, set when an item's more or share
 * button is pressed, picks the list entry that later popup actions, edit results and photo deletes
 * work on.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.OtherDynamicAdapter1;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.model.CommentListModel;
import com.ct.ipaipai.model.DynamicModel;
import com.ct.ipaipai.model.UserInfoModel;
import com.ct.ipaipai.view.XListView;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OtherInfoActivity extends BaseActivity implements View.OnClickListener,
		DataCacheListener, ImageCacheListener, BusinessRequestListener,
		AdapterView.OnItemClickListener, BtnPressedListener, XListView.IXListViewListener{

	/**
	 * Title-bar buttons: the left one goes back, the right one opens a chat with the viewed user.
	 */
	Button mLeftButton;
	Button mRightButton;
	TextView mTitleTextView;
	
	/**
	 * Header views, bound in makeView and filled by refreshUI once userInfo is parsed.
	 */
	RelativeLayout rlCloud;
	ImageView ivImg;
	TextView tvName;
	TextView tvMood;
	Button btnAttention;
	TextView tvAttention;
	TextView tvFans;
	TextView tvZone;

	/**
	 * Loads the avatar lazily; late results arrive in getImageFinished.
	 */
	private ImageCache mImageCache = new ImageCache();
 //点击事件中更多
	private Button moreUpdate;
	private Button moreDetele;
	/**
	 * Content of the popup for photos by other authors; its message button is shown or hidden per
	 * item in onMoreBtnPressed.
	 */
	private View windowAddView;

	private PopupWindow windowMore;
	/**
	 * Only one of these two is visible at a time, chosen from the pressed item's follow flag.
	 */
	private Button attentionBtn;
	private Button cancelAttentionBtn;

	// 分享自己
	private View windowAddViewMyself;

	/**
	 * Popup for photos whose author is the logged-in user; it offers edit, delete and cancel.
	 */
	private PopupWindow windowMoreMyself;
	
	/**
	 * Backs the adapter; when more pages exist it ends with one placeholder entry whose photoId is
	 * "-100". onRefresh replaces the whole Vector, so the adapter must be handed the new one
	 * through refreshDynamicUI.
	 */
	private List<DynamicModel> mPicZoneModel;
	XListView mDynamicListView;
	/**
	 * Used only for photo-page requests and recreated on each refresh().
	 */
	private DataCache mDynamicDataCache;
	private OtherDynamicAdapter1 mDynamicAdapter;
	/**
	 * One-based page number sent with photo requests; refresh() resets it to 1, and onLoadMore and
	 * a tap on the placeholder row raise it.
	 */
	private int page = 1;
	
	/**
	 * Position of the entry the last more or share button targeted; read by the popup actions, the
	 * edit result and the photo delete URL.
	 */
	private int index;
	
	private WaittingDialog mWaittingDialog;

	/**
	 * Stays -1 until a more button is pressed; it is the entry removed when a photo delete
	 * succeeds.
	 */
	private int mDelShareIndex=-1;
	
	private DataCache mDataCache;
	/**
	 * Null until a user-info reply with retcode 0 is parsed; while null, onClick handles only the
	 * left button.
	 */
	UserInfoModel userInfo;
	/**
	 * Viewed user's id from the "viewer_id" extra, sent in both the user-info and photo-page URLs.
	 */
	String viewerId;
	String title;
	/**
	 * Passed back to the previous screen in the bundle built when the left button is pressed.
	 */
	int mListIndex;
	
	/**
	 * Targets of a comment delete, stored by onDeleteBtnPressed for delete() and for the
	 * DETELECOMMENT reply.
	 */
	private int deleteItemIndex;
	private int deleteCommentIndex;
	private String commentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_info);
		mPicZoneModel= new Vector<DynamicModel>();
		
		mWaittingDialog = new WaittingDialog();
		
		Intent intent = getIntent();
		// The launching intent must carry extras with "viewer_id" and "listIndex".
		viewerId = intent.getExtras().getString("viewer_id");
		mListIndex = intent.getExtras().getInt("listIndex");
		mLeftButton = (Button)findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		
		mRightButton = (Button)findViewById(R.id.title_rightButton);
		mRightButton.setText(getResources().getString(R.string.send_private_message));
		mRightButton.setOnClickListener(this);
		
		mTitleTextView = (TextView)findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.user_info);
		
		mDynamicListView = (XListView) findViewById(R.id.dynamic);
		// makeView also binds every header field, so the header views exist before any reply can
		// reach refreshUI.
		mDynamicListView.addHeaderView(makeView());
		
		mDynamicAdapter = new OtherDynamicAdapter1(this, OtherDynamicAdapter1.DYNAMIC_ADAPTER_FOR_PICZONE);
		mDynamicListView.setAdapter(mDynamicAdapter);
		mDynamicListView.setOnItemClickListener(this);
		mDynamicListView.setPullRefreshEnable(true);
		mDynamicListView.setXListViewListener(this);
		mDynamicAdapter.setXListView(mDynamicListView);
		// Popups are built before the first request so that any item callback finds them ready.
		initZoneView();
		refresh();
	}

	/**
	 * Reuses this instance for a different user: the new extras replace the id and list index, and
	 * onRefresh clears the list and reloads both requests.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 用于查看另一位用户
		viewerId = intent.getExtras().getString("viewer_id");
		mListIndex = intent.getExtras().getInt("listIndex");
		onRefresh();
	}
	
	/**
	 * Starts a fresh load with new DataCache objects and page 1; it does not clear mPicZoneModel
	 * itself, which onRefresh does before calling it.
	 */
	private void refresh() {
		
		page = 1;
		mDynamicDataCache = new DataCache();
	
		mDataCache = new DataCache();
		mDataCache.setForceFromNet(false);
		
		beginRequestData();
	}

	private void initZoneView() {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		windowAddView = layoutInflater.inflate(R.layout.pop_more_btns, null);
		Button cancelMoreBtn = (Button) windowAddView
				.findViewById(R.id.more_cancel);
		cancelMoreBtn.setOnClickListener(this);

		attentionBtn = (Button) windowAddView.findViewById(R.id.more_attention);
		// Both follow buttons start hidden; onMoreBtnPressed makes one of them visible.
		attentionBtn.setVisibility(View.GONE);
		attentionBtn.setOnClickListener(this);

		cancelAttentionBtn = (Button) windowAddView
				.findViewById(R.id.more_cancel_attention);
		cancelAttentionBtn.setVisibility(View.GONE);
		cancelAttentionBtn.setOnClickListener(this);

		Button forwardBtn = (Button) windowAddView
				.findViewById(R.id.more_forward);
		forwardBtn.setOnClickListener(this);

		Button msgMoreButton = (Button) windowAddView.findViewById(R.id.more_msg);
		msgMoreButton.setOnClickListener(this);

		Button viewButton = (Button) windowAddView.findViewById(R.id.more_viewzone);
		viewButton.setOnClickListener(this);

		windowAddViewMyself = layoutInflater.inflate(R.layout.pic_zone_more_btn, null);
		moreDetele = (Button) windowAddViewMyself.findViewById(R.id.more_detele);
		moreDetele.setOnClickListener(this);

		  moreUpdate = (Button) windowAddViewMyself.findViewById(R.id.more_update);
		 moreUpdate.setOnClickListener(this);
		
		 Button cancelMoreBtnMyself = (Button) windowAddViewMyself.findViewById(R.id.more_cancel_myself);
		cancelMoreBtnMyself.setOnClickListener(this);
		
		// Focusable with a non-null background so a tap outside the popup dismisses it.
		windowMore = new PopupWindow(windowAddView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		windowMore.setFocusable(true);
		windowMore.setBackgroundDrawable(new BitmapDrawable());
		windowMore.setAnimationStyle(android.R.style.Animation_Dialog);
		
		windowMoreMyself = new PopupWindow(windowAddViewMyself,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		windowMoreMyself.setFocusable(true);
		windowMoreMyself.setBackgroundDrawable(new BitmapDrawable());
		windowMoreMyself.setAnimationStyle(android.R.style.Animation_Dialog);

	}


	private View makeView() {
		View view = getLayoutInflater().inflate(R.layout.activity_other_info_header, null);
		btnAttention = (Button)view.findViewById(R.id.btnMIAttention);
		
		rlCloud = (RelativeLayout)view.findViewById(R.id.rlMICloud);
		rlCloud.setOnClickListener(this);
		
		ivImg = (ImageView)view.findViewById(R.id.ivMIImg);
		tvName = (TextView)view.findViewById(R.id.tvMIName);
		tvMood = (TextView)view.findViewById(R.id.tvMIMood);
		tvAttention = (TextView)view.findViewById(R.id.tvMIAttention);
		tvFans = (TextView)view.findViewById(R.id.tvMIFans);
		tvZone = (TextView)view.findViewById(R.id.tvMIZone);

		btnAttention.setOnClickListener(this);
		tvAttention.setOnClickListener(this);
		tvFans.setOnClickListener(this);
		tvZone.setOnClickListener(this);
		
		return view;
	}

	// 请求用户信息，随后请求其分享的照片
	private void beginRequestData() {
		
		// Both requests go out at once without waiting for each other, so their replies can arrive
		// in either order and are told apart by listenerId in endRequestData.
		mDataCache.request(this, this, HttpRequestID.USER_INFO.ordinal(),
				Utily.getWholeUrl(Global.GET_INFO_URL) + "&viewedId=" + viewerId,
				null);

		beginRequestDynamicData();
	}
	private void beginRequestDynamicData() {
		
		// Page size is fixed at 10; the parsed records are appended to the existing list, not
		// swapped in.
		String url = Utily.getWholeUrl(Global.PIC_ZONE_URL) + "&currentPage="
				+ page + "&pageSize=" + 10 + "&viewerId=" + viewerId;
		mDynamicDataCache.request(this, this, HttpRequestID.PIC_ZONE.ordinal(),
				url, null);
	}
	
	/**
	 * Request code 777 comes from the edit button in the own-photo popup; the returned name,
	 * description and address overwrite the entry at index before the list is rebound.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK) && (requestCode == 777)) {
			String photoName = data.getStringExtra("photoName");
			String photoDesc = data.getStringExtra("photoDesc");
			String photoAddress = data.getStringExtra("photoAddress");
			
			mPicZoneModel.get(index).photoName = photoName;
			mPicZoneModel.get(index).postDesc = photoDesc;
			mPicZoneModel.get(index).address = photoAddress;
			
			mDynamicAdapter.notifyDataSetChanged();
			refreshDynamicUI();
		}
	}
	//点击删除照片
	private void photoDetele() {
		// The popup is closed first so the confirmation dialog is not drawn beneath it.
		windowMoreMyself.dismiss();

		MessageDialog dialog = new MessageDialog();
		dialog.showDialogOKCancel(this, getString(R.string.del_story_photo), new MessageDialogListener() {
			public void onMessageDialogClick(MessageDialog dialog, int which) {
				// Button 0 is treated as confirmation, the same as in the comment-delete dialog,
				// where 1 only dismisses.
				if (which == 0) {
					
					mWaittingDialog.show(OtherInfoActivity.this, null);

					// The URL takes the photo id from index, while the reply removes
					// mDelShareIndex; onMoreBtnPressed sets both to the same position.
					String url = Utily.getWholeUrl(Global.DEL_SHARE_IMG_URL) + "&imageId="
							+ mPicZoneModel.get(index).photoId;
					new BusinessRequest(OtherInfoActivity.this).request(picListener,
							HttpRequestID.DEL_SHARE_IMG.ordinal(), url, null);

				}
			}
		});
	}
	//点击屏幕中关注人

	private BusinessRequestListener picListener = new BusinessRequestListener() {
		
		@Override
		public void businessRequestDidFinish(int errorCode, int listenerId,
				String responseString) {
			// Goes on only when errorCode is non-zero and the body is non-empty. On retcode 0 it
			// flips the follow flag of every entry whose author matches the entry at index, since
			// one author may have several photos: with entries 0, 2 and 5 by that author and index
			// 2, resetFollow runs for 0, 2 and 5.
			if (listenerId == HttpRequestID.ATTENTION.ordinal()) {
				if (errorCode != 0
						&& !Utily.isStringEmpty(responseString)) {
					try {
						JSONObject obj = new JSONObject(responseString);
						int retcode = obj.getInt("retcode");
						if (retcode == 0) {

							for (int i = 0; i < mPicZoneModel.size(); i++) {
								if (mPicZoneModel.get(index).authorId.equals(mPicZoneModel
										.get(i).authorId)) {
									resetFollow(i);
								}
							}
							Utily.showToast(OtherInfoActivity.this,
									getString(R.string.attention_success));

						} else {

							Utily.showToast(OtherInfoActivity.this,
									getString(R.string.attention_fail));
						}

					} catch (Exception e) {
						Utily.showToast(OtherInfoActivity.this,
								getString(R.string.attention_fail));
					}

				} else {
					Utily.showToast(OtherInfoActivity.this,
							getString(R.string.attention_fail));
				}
			} else if (listenerId == HttpRequestID.UNATTENTION.ordinal()) {

				if (errorCode != 0
						&& !Utily.isStringEmpty(responseString)) {
					try {
						JSONObject obj = new JSONObject(responseString);
						int retcode = obj.getInt("retcode");
						if (retcode == 0) {

							for (int i = 0; i < mPicZoneModel.size(); i++) {
								if (mPicZoneModel.get(index).authorId.equals(mPicZoneModel
										.get(i).authorId)) {
									resetFollow(i);
								}
							}
							Utily.showToast(OtherInfoActivity.this,
									getString(R.string.unattention_success));

						} else {
							Utily.showToast(OtherInfoActivity.this,
									getString(R.string.unattention_fail));
						}

					} catch (Exception e) {
						Utily.showToast(OtherInfoActivity.this,
								getString(R.string.unattention_fail));
					}

				} else {
					Utily.showToast(OtherInfoActivity.this,
							getString(R.string.unattention_fail));
				}
			} else if (listenerId == HttpRequestID.PRAISE.ordinal()
					|| listenerId == HttpRequestID.UNPRAISE.ordinal()) {

			}

			else if (listenerId == HttpRequestID.FORWARD.ordinal()) {
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					String retmsg = obj.getString("retmsg");

					if (retcode == 0) {

						Utily.showToast(OtherInfoActivity.this, retmsg);
					} else {

						Utily.showToast(OtherInfoActivity.this, retmsg);
					}
				} catch (Exception e) {

					Utily.showToast(OtherInfoActivity.this,
							getString(R.string.forward_fail));
				}
			} else if (listenerId == HttpRequestID.DEL_SHARE_IMG.ordinal()) {

				// The waiting dialog from photoDetele is dismissed before parsing so it closes
				// even when parsing fails.
				if (mWaittingDialog != null) {
					mWaittingDialog.dismiss();
				}
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");

					String retmsg;
					// A null retmsg falls back to the local failure text, and that text is shown
					// even when retcode is 0.
					if (obj.isNull("retmsg")) {
						retmsg = getString(R.string.del_share_img_fail);
					} else {
						retmsg = obj.getString("retmsg");
					}

					if (retcode == 0) {

						// The entry is removed only on retcode 0; otherwise the list stays as it
						// was.
						mPicZoneModel.remove(mDelShareIndex);
						mDynamicAdapter.notifyDataSetChanged();
					}

					Utily.showToast(OtherInfoActivity.this, retmsg);

				} catch (Exception e) {
					Utily.showToast(OtherInfoActivity.this,
							getString(R.string.del_share_img_fail));
				}

			} 

			else if (listenerId == HttpRequestID.DETELECOMMENT.ordinal()) {
				// Every branch dismisses the waiting dialog shown in delete(); on retcode 0 the
				// item's count drops by one and the comment at the stored position leaves its
				// local preview list.
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					String retmsg = obj.getString("retmsg");

					if (retcode == 0) {

						Utily.showToast(OtherInfoActivity.this, retmsg);
						
						if (mWaittingDialog != null) {
							mWaittingDialog.dismiss();
						}
						mPicZoneModel.get(deleteItemIndex).commentCount--;
						mPicZoneModel.get(deleteItemIndex).comments.remove(deleteCommentIndex);
						mDynamicAdapter.notifyDataSetChanged();
					} else {

						Utily.showToast(OtherInfoActivity.this, retmsg);
						if (mWaittingDialog != null) {
							mWaittingDialog.dismiss();
						}
					}
				} catch (Exception e) {
					Utily.showToast(OtherInfoActivity.this, getString(R.string.detele_fail));
					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
				}
			}

		}
	};

	/**
	 * Sends the author id of the entry at index as followId; picListener handles the reply.
	 */
	private void clickMoreAttention() {
		windowMore.dismiss();
		
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("followId", mPicZoneModel
				.get(index).authorId));

		new BusinessRequest(this).request(picListener,
				HttpRequestID.ATTENTION.ordinal(),
				Utily.getWholeUrl(Global.ATTENTION_URL), params);
	}

	private void clickCancelAttention() {
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("followId", mPicZoneModel
				.get(index).authorId));
		new BusinessRequest(this).request(picListener,
				HttpRequestID.UNATTENTION.ordinal(),
				Utily.getWholeUrl(Global.UNATTENTION_URL), params);

	}

	/**
	 * Forwards the photo at index by its id.
	 */
	private void clickMoreForward() {
		windowMore.dismiss();
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("imageId", mPicZoneModel.get(index).photoId));
		new BusinessRequest(this).request(picListener,
				HttpRequestID.FORWARD.ordinal(),
				Utily.getWholeUrl(Global.FORWARD__URL), params);
	}

	/**
	 * Opens a chat with the author of the entry at index, passing that author's id and display
	 * name.
	 */
	private void clickMoreMsg() {
		windowMore.dismiss();

		Intent toMessageIntent = new Intent(OtherInfoActivity.this, ChatActivity.class);
		toMessageIntent.putExtra("other_Uid", mPicZoneModel.get(index).authorId);
		toMessageIntent.putExtra("name", mPicZoneModel.get(index).posterName);
		startActivity(toMessageIntent);
	}

	/**
	 * Opens the author's photo zone through ActivityManager, keyed by the target class name.
	 */
	private void clickMoreViewZone() {
		windowMore.dismiss();
		
		Intent intent = new Intent(OtherInfoActivity.this, PicZoneActivity.class);
		intent.putExtra("view_id", mPicZoneModel.get(index).authorId);
		ActivityManager.startActivity(intent, PicZoneActivity.class.toString());
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Until userInfo is parsed, every click other than the left button, popup buttons
		// included, does nothing, and the left button goes back with no bundle.
		if (userInfo == null) {
			if (v == mLeftButton) {
				ActivityManager.back(null);
			}
		}else if (v == tvAttention) {
			// The following list opens only when the count is above zero; type 1 asks for the
			// following list and type 0 for fans.
			if(userInfo.focusCount > 0) {
				Intent intent = new Intent(OtherInfoActivity.this, FansListActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("view_id", userInfo.id);
				ActivityManager.startActivity(intent, FansListActivity.class.toString());
			}
			
		} else if (v == tvFans) {
			if(userInfo.funCount > 0) {
				Intent intent = new Intent(OtherInfoActivity.this, FansListActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("view_id", userInfo.id);
				ActivityManager.startActivity(intent, FansListActivity.class.toString());
			}
			
		} else if (v == tvZone) {
			if(userInfo.sharedCount > 0) {
				Intent intent = new Intent(OtherInfoActivity.this, PicZoneActivity.class);
				intent.putExtra("view_id", userInfo.id);
				ActivityManager.startActivity(intent, PicZoneActivity.class.toString());
			}
			
		} else if (v == btnAttention) {
			// isFollow "1" means the viewer already follows this user, so the button sends an
			// unfollow; any other value sends a follow. The reply goes to
			// businessRequestDidFinish.
			if("1".equals(userInfo.isFollow)){
				List<NameValuePair> params = new Vector<NameValuePair>();
				params.add(new BasicNameValuePair("followId", userInfo.id));
				new BusinessRequest(this).request(this,
						HttpRequestID.UNATTENTION.ordinal(),
						Utily.getWholeUrl(Global.UNATTENTION_URL), params);
			}else{
				List<NameValuePair> params = new Vector<NameValuePair>();
				params.add(new BasicNameValuePair("followId", userInfo.id));

				new BusinessRequest(this).request(this,
						HttpRequestID.ATTENTION.ordinal(),
						Utily.getWholeUrl(Global.ATTENTION_URL), params);
			}
		} else if (v == mLeftButton) {
			
			// Returns the list index and the current follow state so the previous screen can
			// update the row it came from.
			Bundle bundle = new Bundle();
			bundle.putInt("listIndex", mListIndex);
			bundle.putString("attention", userInfo.isFollow);
			ActivityManager.back(bundle);
			
		} else if (v == rlCloud){
			
			if (userInfo != null && userInfo.id != null) {
				Intent intent = new Intent(OtherInfoActivity.this, CloudAlbumActivity.class);
				intent.putExtra("viewerId", userInfo.id);	
				ActivityManager.startActivity(intent, CloudAlbumActivity.class.toString());
			}
		} else if (v == mRightButton) {
				
			if (userInfo != null && userInfo.id != null) {
				Intent intent = new Intent(OtherInfoActivity.this, ChatActivity.class);
				intent.putExtra("other_Uid", userInfo.id);
				intent.putExtra("name", userInfo.nickname);
				ActivityManager.startActivity(intent, ChatActivity.class.toString());
			}
		} else if (id == R.id.more_cancel) {
			windowMore.dismiss();
		} else if (id == R.id.more_attention) {

			clickMoreAttention();

		} else if (id == R.id.more_cancel_attention) {
			clickCancelAttention();
		} else if (id == R.id.more_forward) {
			clickMoreForward();
		} else if (id == R.id.more_msg) {

			clickMoreMsg();

		} else if (id == R.id.more_viewzone) {
			clickMoreViewZone();

		}
		// 更多_我的
		else if (id == R.id.more_cancel_myself) {
			windowMoreMyself.dismiss();
		} else if (id == R.id.more_detele) {
			photoDetele();
		} else if (id == R.id.more_update) {

			windowMoreMyself.dismiss();

			Intent intent = new Intent(this, ImageUpdateActivity.class);

			// The current name, description and address go to the edit screen, whose result is
			// handled under request code 777 in onActivityResult.
			intent.putExtra("imageId", mPicZoneModel.get(index).photoId);
			intent.putExtra("oldName", mPicZoneModel.get(index).photoName);
			intent.putExtra("oldDesc", mPicZoneModel.get(index).postDesc);
			intent.putExtra("oldAddress", mPicZoneModel.get(index).address);
			intent.putExtra("ifMyStory", true);

			startActivityForResult(intent, 777);

		}
	}

	/**
	 * Every DataCache reply, user info or photo page, success or failure, also stops the
	 * pull-refresh and load-more indicators.
	 */
	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache dataCache) {
		endRequestData(errorCode, listenerId, responseString);
		
		mDynamicListView.stopRefresh();
		mDynamicListView.stopLoadMore();
	}
	
	private void endRequestData(int errorCode, int listenerId, String responseString) {
		if (listenerId == HttpRequestID.PIC_ZONE.ordinal()) {
			// The chat button is shown whenever a photo-page reply arrives, even a failed one.
			mRightButton.setVisibility(View.VISIBLE);	
			// For DataCache replies errorCode 1 is treated as success; any other value leaves the
			// data and UI as they were.
			if (errorCode == 1) {
				parserJsonData(responseString, listenerId);
				refreshDynamicUI();
			}
		}else if (listenerId == HttpRequestID.USER_INFO.ordinal() && errorCode == 1) {
			parserJsonData(responseString, listenerId);
			refreshUI();
		}
	}
	private void parserJsonData(String responseString, int listenerId) {
		if (listenerId == HttpRequestID.USER_INFO.ordinal()) {
			// Parse errors are swallowed and userInfo keeps its old value; on the first load it
			// stays null, so refreshUI then leaves the screen.
			try{
				JSONObject data = Json.newJsonObject(responseString);
				int retcode = Json.getInteger(data, "retcode", 1);
				if (retcode == 0) {
					userInfo = new UserInfoModel(data.getJSONObject("retdata"));
				}
			}catch(Exception e){
			}
		}
		else if (listenerId == HttpRequestID.PIC_ZONE.ordinal()) {
			try {
				JSONObject data = Json.newJsonObject(responseString);
				int retcode = Json.getInteger(data, "retcode", 1);
				if (retcode == 0) {
					JSONObject retdata = data.getJSONObject("retdata");
					retdata.getBoolean("hasPreviousPage");
					boolean hasNext = retdata.getBoolean("hasNextPage");
					int len;
					// Strips any trailing placeholder entries before the new page is appended, so
					// the placeholder only ever sits last. Example: [a, b, placeholder] plus page
					// [c, d] with hasNextPage false gives [a, b, c, d].
					do{
						len = mPicZoneModel.size();
						if(len > 0 && "-100".equals(mPicZoneModel.get(len-1).photoId)){
							mPicZoneModel.remove(len-1);
						}else{
							break;
						}
					}while(len>=0);
					
					// Each record is added as soon as it is parsed; if a later record throws, the
					// earlier ones stay in the list and no placeholder is appended.
					JSONArray user = retdata.getJSONArray("pageRecords");
					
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
						dm.photoName= nodeObj.getString("name");

						dm.commentCount = nodeObj.getInt("commentCount");
						dm.praiseCount = nodeObj.getInt("praiseCount");

						dm.isPraise = nodeObj.getInt("isPraise");

						// Missing coordinates default to "0" and a missing address to an empty
						// string.
						dm.lat = nodeObj.isNull("lat") ? "0" : nodeObj
								.getString("lat");
						dm.lon = nodeObj.isNull("lon") ? "0" : nodeObj
								.getString("lon");
						// Every parsed entry starts with follow true, so the popup first offers
						// unfollow; resetFollow flips the flag after a successful request.
						dm.follow = true;
						dm.model = nodeObj.getString("model");
						dm.category = nodeObj.getString("category");

						dm.address = nodeObj.isNull("address") ? "" : nodeObj
								.getString("address");
						
						// A missing isFollowed is read as "0", which hides the message button in
						// the popup.
						dm.isFollowed = nodeObj.isNull("isFollowed") ? "0"
								: nodeObj.getString("isFollowed");
						
						dm.srcAuthorName = nodeObj.isNull("srcAuthorName") ? "":nodeObj.getString("srcAuthorName");//用于分享的人，分享自谁
						dm.srcAuthorId = nodeObj.isNull("srcAuthorId") ? "":nodeObj.getString("srcAuthorId");
						dm.srcAvatar = nodeObj.isNull("srcAvatar") ? "":nodeObj.getString("srcAvatar");
						dm.srcId = nodeObj.isNull("srcId") ? "":nodeObj.getString("srcId");
						dm.srcUploadDate = nodeObj.isNull("srcUploadDate") ? "":nodeObj.getString("srcUploadDate");
						dm.imgUrl = nodeObj.isNull("imgUrl") ? "":nodeObj.getString("imgUrl");
						
						// commentList must be present; getJSONArray throws otherwise and ends
						// parsing of the page.
						JSONArray commentData = nodeObj
								.getJSONArray("commentList");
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
					// Appended only when the server reports another page; onItemClick treats a tap
					// on it as load more.
					if(hasNext){
						DynamicModel dm = new DynamicModel();//加载更多
						dm.photoId = "-100";
						mPicZoneModel.add(dm);
					}
					
				}
			}catch(Exception e){
				
			}
		}
	}

	//处理user ui信息更新
	private void refreshUI() {
		// A null userInfo means the user was not found or the reply failed: the screen goes back
		// and shows a toast saying the user does not exist.
		if (userInfo == null) {
			ActivityManager.back(null);
			Toast.makeText(this, "该用户不存在！", Toast.LENGTH_LONG).show();
		}else{
			// The chat button is shown when isFollowed is anything but "0".
			if (!userInfo.isFollowed.equals("0")) {
				mRightButton.setVisibility(View.VISIBLE);			
			}	
			btnAttention.setEnabled(true);
			// isFollow "1" gives the unfollow label and background, any other value the follow
			// ones.
			if (userInfo.isFollow.equals("1")) {
				btnAttention.setBackgroundResource(R.drawable.ipp2222);
				btnAttention.setText(R.string.unattention);
			}else{
				btnAttention.setBackgroundResource(R.drawable.ipp2111);
				btnAttention.setText(R.string.attention);
			}
			tvName.setText(userInfo.nickname);
			tvMood.setText(userInfo.signature);
			
			// The tag holds the avatar URL; a cached bitmap is set at once, otherwise the result
			// comes through getImageFinished.
			ivImg.setTag(userInfo.avatar);
			Bitmap bmp = mImageCache.cacheImageLazy(this, this, ivImg, userInfo.avatar, 0,0, null);
			if (bmp != null) {
				ivImg.setImageBitmap(bmp);
			}
			
			// Each count is rendered as HTML: a big white number, a line break, then a white
			// label. With focusCount 12 the view shows a large "12" above the attention label.
			String content = "<font color=\"#FFFFFF\"> <big>"+ userInfo.focusCount + " </big></font>"+" <br />"+" <font color=\"#FFFFFF\">"+ getResources().getString(R.string.attention)+"</font>";
			tvAttention.setText(Html.fromHtml(content));
			
			content = "<font color=\"#FFFFFF\"><big>"+ userInfo.funCount +"</big></font>"+" <br />"+" <font color=\"#FFFFFF\">"+ getResources().getString(R.string.fans)+"</font>";
			tvFans.setText(Html.fromHtml(content));
			
			content = "<font color=\"#FFFFFF\"><big>"+ userInfo.sharedCount +"</big></font>"+" <br />"+" <font color=\"#FFFFFF\">"+ getResources().getString(R.string.zone)+"</font>";
			tvZone.setText(Html.fromHtml(content));
		}
		
	}

	private void refreshDynamicUI() {//刷新mlistView界面
		
		// Passes the current list reference, which is needed after onRefresh swaps in a new
		// Vector.
		mDynamicAdapter.setData(mPicZoneModel, this);
		mDynamicAdapter.notifyDataSetChanged();// 通知ListView数据已经改变
	}
	 
	@Override
	public void getImageFinished(int errorCode, Object tag, Bitmap bitmap,
			ImageCache imageCache) {
		// Falls back to the default person image when errorCode is 0 or no bitmap came; any other
		// reply leaves ivImg untouched here.
		if (errorCode == 0 || bitmap == null) {
			ivImg.setImageResource(R.drawable.person_default);
		}
		
	}

	//关注和取消关注
	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId,
			String responseString) {
		// Sets isFollow to the new state on retcode 0 and to "0" on any failure; non-zero
		// errorCode with a body counts as a delivered reply.
		if (listenerId == HttpRequestID.ATTENTION.ordinal()) {
			if (errorCode != 0
					&& !Utily.isStringEmpty(responseString)) {
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					if (retcode == 0) {
						Utily.showToast(OtherInfoActivity.this, getString(R.string.attention_success));
						userInfo.isFollow = "1";
					} else {
						Utily.showToast(OtherInfoActivity.this, getString(R.string.attention_fail));
						userInfo.isFollow = "0";
					}

				} catch (Exception e) {
					Utily.showToast(OtherInfoActivity.this, getString(R.string.attention_fail));
					userInfo.isFollow = "0";
				}
			} else {
				Utily.showToast(OtherInfoActivity.this, getString(R.string.attention_fail));
				userInfo.isFollow = "0";
			}
		} else if (listenerId == HttpRequestID.UNATTENTION.ordinal()) {

			// Mirrors the follow branch: "0" after a successful unfollow and "1" after any
			// failure.
			if (errorCode != 0
					&& !Utily.isStringEmpty(responseString)) {
				try {
					JSONObject obj = new JSONObject(responseString);
					int retcode = obj.getInt("retcode");
					if (retcode == 0) {
						Utily.showToast(OtherInfoActivity.this, getString(R.string.unattention_success));
						userInfo.isFollow = "0";
					} else {
						Utily.showToast(OtherInfoActivity.this, getString(R.string.unattention_fail));
						userInfo.isFollow = "1";
					}
				} catch (Exception e) {
					Utily.showToast(OtherInfoActivity.this, getString(R.string.unattention_fail));
					userInfo.isFollow = "1";
				}
			} else {
				Utily.showToast(OtherInfoActivity.this, getString(R.string.unattention_fail));
				userInfo.isFollow = "1";
			}
		}
		// Runs for every listenerId, so the header button text and colour always follow the
		// updated isFollow.
		refreshUI();
	}
	@Override
 	public void onActivityBack(Bundle bundle) {
 		
 		super.onActivityBack(bundle);
 		if (bundle == null) {
 			return;
 			
 		}
 		// getBoolean gives false when the key is absent, so a bundle without the flag skips the
 		// comment-removal block.
 		Boolean deteleFlag = bundle.getBoolean("deteleFlag");
 		boolean bRefresh = bundle.getBoolean("refreshFlag");
 		// A returned new comment is matched to its entry by photoId equal to the comment's linkId;
 		// the count always grows, but the comment joins the preview only while it holds at most 2.
 		// Example: 2 previews become 3, while 3 previews leave the list unchanged and only the
 		// count rises.
 		if (bRefresh) {
			CommentListModel clm = (CommentListModel)bundle.getSerializable("ret");
			DynamicModel dm = null;
			int i;
			for (i = 0; i < mPicZoneModel.size(); i++)
			{
				dm = mPicZoneModel.get(i);
				if (dm.photoId.equals(clm.linkId)) {
					break;
				}
				
			}
			// With no matching entry the loop ends at size and nothing changes.
			if (i < mPicZoneModel.size()) {
				dm.commentCount++;
				if(dm.comments.size() <= 2)
					dm.comments.add(clm);
			}
	
			mDynamicAdapter.notifyDataSetChanged();
		}
 		// Positions are removed one at a time in the given order, and each removal shifts later
 		// entries down by one, so each position refers to the list as already shortened.
 		ArrayList<Integer> deletedIndex = bundle.getIntegerArrayList("deletedindex");
 		if (deletedIndex!=null) {
			int cnt = deletedIndex.size();
			int index;
			for(int i=0; i<cnt; i++){
				index = deletedIndex.get(i);
				mPicZoneModel.remove(index);
				mDynamicAdapter.notifyDataSetChanged();
			}
		}
 		// The "index" string is parsed with Integer.parseInt to find the entry; its comments are
 		// walked from the end so removals do not shift the ones still to be checked.
 		if (deteleFlag) {
 			ArrayList<String> idArrayList = new ArrayList<String>();
 			idArrayList = bundle.getStringArrayList("deteleid");
 			String mIndex = bundle.getString("index");
 			int itemIndex = Integer.parseInt(mIndex);
 			for (int i = mPicZoneModel.get(itemIndex).comments.size() -1; i >= 0; i--) {
 				String id = mPicZoneModel.get(itemIndex).comments.get(i).id;
				for (int j = 0; j < idArrayList.size(); j++) {
					String id1 = idArrayList.get(j);
					if (id.equals(id1)) {
						mPicZoneModel.get(itemIndex).comments.remove(i);
						break;
					}
				}
			}
 			// The count drops by the number of ids sent back, even when fewer of them were in the
 			// local preview: 3 ids with 1 local match remove 1 preview and lower the count by 3.
 			mPicZoneModel.get(itemIndex).commentCount -= idArrayList.size();
 			mDynamicAdapter.notifyDataSetChanged();
 			refreshDynamicUI();
 		}
 	}
	
	@Override
	public void onMoreBtnPressed(View v, int index) {
		// Both index fields are set here, so a later delete removes the same entry whose id it
		// sent.
		mDelShareIndex =  index;
		this.index = index;
		DynamicModel picModel = mPicZoneModel.get(index);
		// Photos by the logged-in user get the edit/delete popup, others the follow, forward,
		// message and zone popup, each placed 90 pixels up from the bottom edge.
		if (picModel.authorId.equals(Global.sLoginReturnParam.uid)) {
			windowMoreMyself.showAtLocation(mDynamicListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90);
		} else {
			windowMore.showAtLocation(mDynamicListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90);
			if (picModel.follow) {

				cancelAttentionBtn.setVisibility(View.VISIBLE);
				attentionBtn.setVisibility(View.GONE);
			} else {
				cancelAttentionBtn.setVisibility(View.GONE);
				attentionBtn.setVisibility(View.VISIBLE);
			}
			
			// The message button is hidden when isFollowed is "0" and shown otherwise.
			if (picModel.isFollowed.equals("0")) {
				windowAddView.findViewById(R.id.more_msg).setVisibility(View.GONE);
			}else {
				windowAddView.findViewById(R.id.more_msg).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Likes are not handled on this screen.
	 */
	@Override
	public void onPraiseBtnPressed(int index) {
	}
	
	@Override
	public void onDeleteBtnPressed(int position) {
		
	}
	
	/**
	 * Swaps in a copy of the entry with its follow flag flipped instead of changing the existing
	 * object.
	 */
	private void resetFollow(int index) {
		DynamicModel dm = mPicZoneModel.get(index).copy();
		if (mPicZoneModel.get(index).follow) {
			dm.follow = false;
		}else{
			dm.follow = true;
		}
		mPicZoneModel.set(index, dm);
	}
	
	/**
	 * Only the placeholder row reacts: it moves to the next page and requests it, and the parser
	 * then replaces the placeholder with the new records.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//点击加载更多
		if (mPicZoneModel.get(position).photoId.equals("-100")) {
			page++;
			beginRequestDynamicData();
		}
	}
	
	@Override
	public void onDeleteBtnPressed(final int itemIndex, final int commentIndex, final String id) {
		deleteItemIndex = itemIndex;
		deleteCommentIndex = commentIndex;
		commentId = id;
		
		MessageDialog dialog = new MessageDialog();
		dialog.showDialogOKCancel(this, getString(R.string.detele_comment),
				new MessageDialogListener() {
					public void onMessageDialogClick(MessageDialog dialog,
							int which) {
						// Button 1 only closes the dialog; button 0 starts the delete.
						if (which == 1) {
							dialog.dismissMessageDialog();

						}
						if (which == 0) {
							delete();
						}
					}
				});
	}
	
	/**
	 * Shows the waiting dialog that the DETELECOMMENT branch of picListener dismisses, then posts
	 * the stored comment id.
	 */
	private void delete() {
		
		mWaittingDialog.show(OtherInfoActivity.this, null);
		
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("commentId", commentId));

		new BusinessRequest(this).request(picListener,
				HttpRequestID.DETELECOMMENT.ordinal(),
				Utily.getWholeUrl(Global.DETELE_COMMENT), params);
	}
	
	@Override
	public void onShareToBtnPressed(View v, int index) {
		// index is updated here too, so a later edit result or popup action targets this entry.
		this.index = index;
		
		Intent intent = new Intent(this, ShareToWeiboActivity.class);
		intent.putExtra("photoId", mPicZoneModel.get(index).photoId);
		startActivity(intent);
	}
	
	/**
	 * Clears the list and rebinds the empty one at once so the old rows disappear, then reloads
	 * user info and page 1.
	 */
	@Override
	public void onRefresh() {
		
		mPicZoneModel = new Vector<DynamicModel>();
		refreshDynamicUI();
		refresh();
	}

	@Override
	public void onLoadMore() {

		// The next page is requested with the same user id, and its records are appended behind
		// the existing ones.
		page++;
		beginRequestDynamicData();
	}		
}
