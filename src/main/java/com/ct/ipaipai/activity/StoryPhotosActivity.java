/*
 * Lists the photos of one story in pages of ten and lets the user edit or delete a photo and
 * remove comments. onCreate and onNewIntent call beginRequestData, which fetches through
 * DataCache; getDataFinished hands the reply to endRequestData, which parses it into
 * mStoryPhotoModel and redraws the list with refreshUI. The "more" popup works on the row stored
 * in index: it either starts ImageUpdateActivity or sends a delete request. Photo and comment
 * deletions come back through businessRequestDidFinish. onActivityBack applies comment changes
 * reported by the screen that is returning.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.StoryPhotoAdapter;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.model.CommentListModel;
import com.ct.ipaipai.model.StoryPhotoModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;
import com.fentelin.log.FLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoryPhotosActivity extends BaseActivity implements BtnPressedListener,
		View.OnClickListener, DataCacheListener, BusinessRequestListener {
	private ListView mStoryPhotoListView;
	/**
	 * Backing list shared with the adapter; when the server reports another page, its last entry
	 * is a placeholder whose photoId is "-100".
	 */
	private List<StoryPhotoModel> mStoryPhotoModel = new Vector<StoryPhotoModel>();
	/**
	 * Page number sent as currentPage; every reload resets it to 1.
	 */
	private int page = 1;
	private StoryPhotoAdapter mStoryPhotoAdapter;
	private DataCache mDataCache;
	private View windowAddView;
	private PopupWindow windowMore;
	private Button moreDetele, moreUpdate;
	/**
	 * Row chosen in onMoreBtnPressed; the edit, delete and edit-result paths all read it later, so
	 * it must be set before the popup buttons are pressed.
	 */
	private int index;
	private boolean ifMyStroy;
	WaittingDialog mWaittingDialog = new WaittingDialog();
	/**
	 * Saved in onDeleteBtnPressed so the DETELECOMMENT response can find the row and comment to
	 * remove from the local list.
	 */
	private int deleteItemIndex, deleteCommentIndex;
	private String commentId;
	private Button mRightButton;
	private ProgressBar mTitleLoadingProgressBar;
	private TextView mTitleTextView;
	private Button mLeftButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storyphoto);

		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setBackgroundResource(R.drawable.title_refresh_reload);
		mRightButton.setText(R.string.refresh);
		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);

		mRightButton.setOnClickListener(this);

		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		// The title comes from the "storyname" extra, but the story to load is read from
		// Global.storyIdForUpload in beginRequestData.
		mTitleTextView.setText(getIntent().getStringExtra("storyname"));
		
		//left button
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setText(R.string.back);

		LayoutInflater menuInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowAddView = menuInflater.inflate(R.layout.story_more_btn, null);
		moreDetele = (Button) windowAddView.findViewById(R.id.more_detele);
		moreDetele.setOnClickListener(this);

		moreUpdate = (Button) windowAddView.findViewById(R.id.more_update);
		moreUpdate.setOnClickListener(this);

		Button cancelMoreBtn = (Button) windowAddView.findViewById(R.id.more_cancel);
		cancelMoreBtn.setOnClickListener(this);
		
		mStoryPhotoListView = (ListView) findViewById(R.id.listview);
		mStoryPhotoAdapter = new StoryPhotoAdapter(this);
		mStoryPhotoListView.setAdapter(mStoryPhotoAdapter);
		ifMyStroy = getIntent().getBooleanExtra("ifMyStroy", false);

		// The popup fills the screen width; the background drawable lets the focusable popup close
		// on an outside touch or the back key.
		windowMore = new PopupWindow(windowAddView,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		windowMore.setFocusable(true);
		windowMore.setBackgroundDrawable(new BitmapDrawable());
		windowMore.setAnimationStyle(android.R.style.Animation_Dialog);

		mDataCache = new DataCache();
		// The first page loads as soon as the views and popup are ready, because endRequestData
		// and refreshUI touch them.
		beginRequestData(); 
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);	
		// 用于查看另一个故事
		mTitleTextView.setText(intent.getStringExtra("storyname"));
		ifMyStroy = intent.getBooleanExtra("ifMyStroy", false);
		// Reusing the activity for another story discards the old rows and starts again from page
		// 1 before reloading.
		page = 1;
		mStoryPhotoModel.clear();
		mStoryPhotoModel = new Vector<StoryPhotoModel>();
		beginRequestData(); 
	}

	private void beginRequestData() {
		// The list and refresh button are hidden and the title spinner is shown until
		// endRequestData runs for STORY_LIST.
		mStoryPhotoListView.setVisibility(View.INVISIBLE);
		mRightButton.setVisibility(View.INVISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);

		String url = Utily.getWholeUrl(Global.STORYPHOTO_URL);
		// With page 1 this yields "...&storyId=<id>&currentPage=1&pageSize=10".
		url += "&storyId=" + Global.storyIdForUpload + "&currentPage=" + page + "&pageSize="
				+ 10;

		FLog.i("url:" + url);

		mDataCache.request(this, this, HttpRequestID.STORY_LIST.ordinal(), url, null);
		// The flag is cleared right after the request is issued, so a forced network fetch set by
		// the refresh or delete paths is meant to cover only that request.
		mDataCache.setForceFromNet(false);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_rightButton) {
			// Refresh drops all loaded rows and forces a network fetch instead of any cached
			// reply.
			page = 1;
			mStoryPhotoModel.clear();
			mStoryPhotoModel = new Vector<StoryPhotoModel>();
			mDataCache.setForceFromNet(true);
			beginRequestData();
		} else if (v == mLeftButton) {
			ActivityManager.back(null);
		} else if (id == R.id.more_cancel) {
			windowMore.dismiss();
		} else if (id == R.id.more_detele) {
			detele();
		} else if (id == R.id.more_update) {
			windowMore.dismiss();
			Intent intent = new Intent(this, ImageUpdateActivity.class);
			// Copies the selected row's current values so the edit screen starts from them;
			// request code 777 ties its result back to onActivityResult.
			intent.putExtra("imageId", mStoryPhotoModel.get(index).photoId);
			intent.putExtra("oldName", mStoryPhotoModel.get(index).photoName);
			intent.putExtra("oldDesc", mStoryPhotoModel.get(index).postDesc);
			intent.putExtra("oldAddress", mStoryPhotoModel.get(index).address);
			intent.putExtra("ifMyStory", true);
			startActivityForResult(intent, 777);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Writes the edited fields back into the row at index, which still points at the row that
		// was edited, and redraws without a reload.
		if (resultCode == Activity.RESULT_OK && requestCode == 777) {
			String photoName = data.getStringExtra("photoName");
			String photoDesc = data.getStringExtra("photoDesc");
			String photoAddress = data.getStringExtra("photoAddress");
			mStoryPhotoModel.get(index).photoName = photoName;
			mStoryPhotoModel.get(index).postDesc = photoDesc;
			mStoryPhotoModel.get(index).address = photoAddress;

			mStoryPhotoAdapter.notifyDataSetChanged();
			refreshUI();
		}
	}
	private void clickCommentButton() {
		if (mStoryPhotoModel != null) {
			if (mStoryPhotoModel.get(index).photoId != null) {
				Intent intent = new Intent(this, CommentActivity.class);
				intent.putExtra("linkId", mStoryPhotoModel.get(index).photoId);
				intent.putExtra("type", "1");
				ActivityManager.startActivity(intent, CommentActivity.class.toString());
			}
		}
	}

	private void detele() {
		windowMore.dismiss();
		MessageDialog delDialog = new MessageDialog();
		delDialog.showDialogOKCancel(this, getString(R.string.del_story_photo),
				new MessageDialogListener() {
					public void onMessageDialogClick(MessageDialog dialog, int which) {
						// A click value of 0 confirms; the delete URL carries the photoId of the
						// row at index.
						if (which == 0) {
							mWaittingDialog.show(StoryPhotosActivity.this, null);
							String url = Utily.getWholeUrl(Global.DEL_SHARE_IMG_URL);
							url += "&imageId="
									+ mStoryPhotoModel.get(index).photoId;
							BusinessRequest br = new BusinessRequest(StoryPhotosActivity.this);
							br.request(StoryPhotosActivity.this, HttpRequestID.DEL_SHARE_IMG.ordinal(), url, null);
						}
					}
				});
	}

	@Override
	public void getDataFinished(int responseCode, int whatAccess, String data, DataCache dm) {
		endRequestData(responseCode, whatAccess, data);
	}

	private void endRequestData(int responseCode, int whatAccess, String data) {
		// Only the list request updates the title bar; any other request id is checked solely for
		// a retcode of 0, and its parse errors are ignored.
		if (whatAccess == HttpRequestID.STORY_LIST.ordinal()) {
			mRightButton.setVisibility(View.VISIBLE);
			mTitleLoadingProgressBar.setVisibility(View.GONE);
			
			// A responseCode of 1 is the only one parsed; on any other code the list stays hidden.
			if (responseCode == 1) {
				parserJsonData(data);
				refreshUI();
			}
		} else {
			if (responseCode == 1) {
				try {
					JSONObject json = Json.newJsonObject(data);

					int retcode = Json.getInteger(json, "retcode", 1);
					if (retcode == 0) {
						Toast.makeText(this, json.getString("retmsg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	private void parserJsonData(String data) {
		try {
			JSONObject json = Json.newJsonObject(data);
			int retcode = Json.getInteger(json, "retcode", 1);
			// Only a retcode of 0 adds rows; any other value, or any missing field that throws,
			// leaves the list as it was and only logs the exception.
			if (retcode == 0) {
				StoryPhotoModel dm;
				JSONArray user = json.getJSONObject("retdata")
						.getJSONArray("pageRecords");
				boolean hasNextPage = json.getJSONObject("retdata").getBoolean(
						"hasNextPage");
				json.getJSONObject("retdata").getBoolean("hasPreviousPage");
				// drop trailing next-page placeholders before appending
				int j;
				// Scans backwards from the end and removes "-100" rows until a real row is found.
				// For example, [A, B, -100] becomes [A, B], and the new page is appended after B.
				j = mStoryPhotoModel.size();
				while (j > 0) {
					int index = j - 1;
					if ("-100".equals(mStoryPhotoModel.get(index).photoId)) {
						mStoryPhotoModel.remove(index);
						j--;
					} else {
						break;
					}
				}
				for (int i = 0; i < user.length(); i++) {
					dm = new StoryPhotoModel();
					JSONObject nodeObj = user.getJSONObject(i);

					dm.posterName = nodeObj.getString("authorName");
					dm.posterPhotoUrl = nodeObj.getString("miniImgUrl1");
					// An empty desc, or the literal text "null", becomes an empty string.
					dm.postDesc = !TextUtils.isEmpty(nodeObj.getString("desc"))
							&& !"null".equals(nodeObj.getString("desc")) ? nodeObj
							.getString("desc") : "";
					
					dm.postTime = nodeObj.getString("uploadDate");
					dm.avatar = nodeObj.getString("avatar");
					dm.photoId = nodeObj.getString("id");
					dm.authorId = nodeObj.getString("authorId");
					dm.photoName = nodeObj.getString("name");
					dm.commentCount = nodeObj.getInt("commentCount");
					dm.praiseCount = nodeObj.getInt("praiseCount");
					dm.isPraise = nodeObj.getInt("isPraise");
					// Missing or JSON-null coordinates become "0", and the other optional text
					// fields become "", so the adapter gets strings instead of nulls.
					dm.lat = nodeObj.isNull("lat") ? "0" : nodeObj.getString("lat");
					dm.lon = nodeObj.isNull("lon") ? "0" : nodeObj.getString("lon");
					dm.follow = true;
					dm.model = nodeObj.getString("model");
					dm.category = nodeObj.getString("category");
					dm.address = nodeObj.isNull("address") ? "" : nodeObj.getString("address");
					dm.isFollowed = nodeObj.isNull("isFollowed") ? "" : nodeObj.getString("isFollowed");
					dm.srcAuthorName = nodeObj.isNull("srcAuthorName") ? ""
							: nodeObj.getString("srcAuthorName");
					dm.srcAuthorId = nodeObj.isNull("srcAuthorId") ? ""
							: nodeObj.getString("srcAuthorId");
					dm.srcAvatar = nodeObj.isNull("srcAvatar") ? ""
							: nodeObj.getString("srcAvatar");
					dm.srcId = nodeObj.isNull("srcId") ? "" : nodeObj
							.getString("srcId");
					dm.srcUploadDate = nodeObj.isNull("srcUploadDate") ? ""
							: nodeObj.getString("srcUploadDate");
					dm.imgUrl = nodeObj.isNull("imgUrl") ? "" : nodeObj
							.getString("imgUrl");
					JSONArray commentData = nodeObj.getJSONArray("commentList");
					int counts = commentData.length();
					dm.comments = new Vector<CommentListModel>();
					for (int ii = 0; ii < counts; ii++) {
						JSONObject objectData = commentData.getJSONObject(ii);

						CommentListModel cm = new CommentListModel();
						cm.avatar = objectData.getString("avatar");
						cm.nickname = objectData.getString("nickname");
						cm.comment = objectData.getString("comment");
						cm.id = objectData.getString("id");
						cm.uid = objectData.getString("uid");
						cm.linkId = objectData.getString("linkId");
						// Each comment takes the photo's authorId, not the commenter's.
						cm.authorId = dm.authorId;

						dm.comments.add(cm);
					}
					mStoryPhotoModel.add(dm);
				}
				FLog.i("data" + data);
				// The placeholder is added after the real rows, so it always sits last; this is
				// what the trimming loop above relies on.
				if (hasNextPage) {
					// for next page
					StoryPhotoModel npm = new StoryPhotoModel();
					npm.photoId = "-100";

					mStoryPhotoModel.add(npm);
				}
				refreshUI();
			}
		} catch (Exception e) {
			FLog.i("eeeor:" + e);
		}
	}

	private void refreshUI() {
		// The list is made visible only once it has rows; an empty result leaves it hidden.
		if (mStoryPhotoModel.size() > 0) {
			mStoryPhotoListView.setVisibility(View.VISIBLE);
		}
		// The adapter receives the current list object, which matters because refresh and delete
		// replace mStoryPhotoModel with a new Vector.
		mStoryPhotoAdapter.setData(mStoryPhotoModel, ifMyStroy, StoryPhotosActivity.this);
		mStoryPhotoAdapter.notifyDataSetChanged();
	}
	@Override
	public void onDeleteBtnPressed(int index) {
	}

	@Override
	public void onMoreBtnPressed(View v, int index) {
		this.index = index;
		// Shows the popup at the bottom, centred, 90 pixels up, after saving which row it acts on.
		windowMore.showAtLocation(mStoryPhotoListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90);
	}

	@Override
	public void onPraiseBtnPressed(int index) {
	}

	@Override
	public void onShareToBtnPressed(View v, int index) {
	}

	@Override
	public void businessRequestDidFinish(int responseCode, int whatAccess,
			String data) {
		if (whatAccess == HttpRequestID.DEL_SHARE_IMG.ordinal()) {
			if (mWaittingDialog != null)
				mWaittingDialog.dismiss();
			try {
				String retmsg = "";
				JSONObject obj = new JSONObject(data);
				int retCode = obj.getInt("retcode");
				if (obj.isNull("retmsg")) {
					retmsg = getString(R.string.del_share_img_fail);
				} else {
					retmsg = obj.getString("retmsg");
				}
				// A successful delete reloads from page 1 with a forced network fetch. The
				// server's retmsg, or a default failure text when it is null, is shown whatever
				// the outcome.
				if (retCode == 0) {
					mStoryPhotoModel.clear();
					mStoryPhotoModel = new Vector<StoryPhotoModel>();
					mDataCache.setForceFromNet(true);
					beginRequestData();
				}
				Utily.showToast(this, retmsg);
			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.del_share_img_fail));
			}
		} else if (whatAccess == HttpRequestID.DETELECOMMENT.ordinal()) {
			try {
				JSONObject obj = new JSONObject(data);
				int retCode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				if (retCode == 0) {
					Utily.showToast(this, retmsg);
					if (mWaittingDialog != null)
						mWaittingDialog.dismiss();
					// Updates the count and the preview list on the saved row and comment position
					// instead of reloading.
					mStoryPhotoModel.get(deleteItemIndex).commentCount--;
					mStoryPhotoModel.get(deleteItemIndex).comments.remove(deleteCommentIndex);
					mStoryPhotoAdapter.notifyDataSetChanged();
				} else {
					Utily.showToast(this, retmsg);
					if (mWaittingDialog != null)
						mWaittingDialog.dismiss();
				}
			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.detele_fail));
				if (mWaittingDialog != null)
					mWaittingDialog.dismiss();
			}
		}

	}


	@Override
	public void onDeleteBtnPressed(int index, int j, String id) {
		deleteItemIndex = index;
		deleteCommentIndex = j;
		commentId = id;

		MessageDialog dialog = new MessageDialog();
		dialog.showDialogOKCancel(this, getString(R.string.detele_comment),
				new MessageDialogListener() {
					public void onMessageDialogClick(MessageDialog dialog,
							int which) {
						// A click value of 1 cancels and closes the dialog; 0 goes on to send the
						// delete request.
						if (which == 1) {
							dialog.dismissMessageDialog();
						}
						if (which == 0) {
							deteleComment();
						}
					}
				});
	}

	private void deteleComment() {
		mWaittingDialog.show(this, null);
		// The comment id is sent as a form field, not in the URL.
		List<NameValuePair> nvps = new Vector<NameValuePair>();
		NameValuePair nvpf = new BasicNameValuePair("commentId", commentId);
		nvps.add(nvpf);
		BusinessRequest br = new BusinessRequest(this);
		br.request(this, HttpRequestID.DETELECOMMENT.ordinal(),
				Utily.getWholeUrl(Global.DETELE_COMMENT), nvps);
	}
	
	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
		if (bundle != null) {

			Boolean deteleFlag = bundle.getBoolean("deteleFlag");
			boolean bRefresh = bundle.getBoolean("refreshFlag");
			if (bRefresh) {
				StoryPhotoModel dm = null;
				CommentListModel clm = (CommentListModel) bundle.getSerializable("ret");
				int i;
				for (i = 0; i < mStoryPhotoModel.size(); i++) {
					dm = mStoryPhotoModel.get(i);
					// Linear search for the photo the new comment belongs to; if none matches, i
					// ends equal to size and nothing changes.
					if (dm.photoId.equals(clm.linkId)) {
						break;
					}
				}
				if (i < mStoryPhotoModel.size()) {
					dm.commentCount += 1;
					// The comment count always goes up, but the preview gains the comment only
					// while it holds at most 2. For example, 2 becomes 3, while 3 stays 3.
					if (dm.comments.size() <= 2) {
						dm.comments.add(clm);
					}
				}
				mStoryPhotoAdapter.notifyDataSetChanged();
			}
			if (deteleFlag) {

				ArrayList<String> idArrayList = new ArrayList<String>();
				// "deteleid" lists the removed comment ids, and "index" is the row number as a
				// string.
				idArrayList = bundle.getStringArrayList("deteleid");
				String mIndex = bundle.getString("index");
				int itemIndex = Integer.parseInt(mIndex);
				// Walks backwards so that removing entry i does not shift entries not yet checked;
				// the inner break stops after the first matching id.
				for (int i = mStoryPhotoModel.get(itemIndex).comments.size() - 1; i >= 0; i--) {
					String id = mStoryPhotoModel.get(itemIndex).comments.get(i).id;
					for (int j = 0; j < idArrayList.size(); j++) {
						String id1 = idArrayList.get(j);
						if (id.equals(id1)) {
							mStoryPhotoModel.get(itemIndex).comments.remove(i);
							break;
						}
					}
				}
				// The count drops by the number of ids reported, including comments that were not
				// in the local preview.
				mStoryPhotoModel.get(itemIndex).commentCount -= idArrayList.size();
				mStoryPhotoAdapter.notifyDataSetChanged();
				refreshUI();
			}
		}
	}
}
