/*
 * Lists a user's stories one page of 10 at a time, with edit, delete and add-photos actions when
 * the list belongs to the logged-in user. The list URL comes from the starting intent and the page
 * number is appended to it. Each reply to getDataFinished appends its rows to listData and, when
 * more pages exist, adds a placeholder row with storyId "-100" that loads the next page when
 * clicked. The adapter reports a row's action button through uploadBtnPressed, which records index
 * for the popup's update and delete actions. A successful delete, or a return carrying
 * should_refresh, clears the list and reloads page 1 from the network.
 */
package com.ct.ipaipai.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.StoryListAdapter;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.StoryUploadBtnListener;
import com.ct.ipaipai.model.StoryListModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyStoryActivity extends BaseActivity implements View.OnClickListener, DataCacheListener, AdapterView.OnItemClickListener, StoryUploadBtnListener, BusinessRequestListener {

	private Button mLeftButton;
	private Button mRightButton;
	private ProgressBar mTitleLoadingProgressBar;
	private TextView mTitleTextView;
	private String mUrl;
	private PopupWindow windowMore;
	private Button moreDetele,moreUpdate,moreUpload;
	private View windowAddView;
	private ListView listView;
	private StoryListAdapter mAdapter;
	/**
	 * Holds every loaded page in order, plus at most one trailing "-100" placeholder when another
	 * page is available.
	 */
	private Vector<StoryListModel> listData = new Vector<StoryListModel>();
	private DataCache mDataCache;
	/**
	 * One-based page number sent as currentPage; the placeholder row increments it and every full
	 * reload resets it to 1.
	 */
	private int page = 1;// 页码
	private int pageFlag = 0;
	private String viewerId;
	/**
	 * Row chosen through the adapter's button; delete, update and onActivityResult all read
	 * listData at this position.
	 */
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystory);

		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.story_my);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setText(R.string.back);

		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setBackgroundResource(R.drawable.story_add);
		mRightButton.setText(R.string.story_add);
		mRightButton.setOnClickListener(this);

		mTitleLoadingProgressBar = (ProgressBar) findViewById(R.id.title_loading);
		
		//more
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		windowAddView = layoutInflater.inflate(R.layout.my_story_more_btn, null);
		moreDetele = (Button) windowAddView.findViewById(R.id.more_detele);
		moreDetele.setOnClickListener(this);
		moreUpload = (Button) windowAddView.findViewById(R.id.more_upload);
		moreUpload.setOnClickListener(this);
		moreUpdate = (Button) windowAddView.findViewById(R.id.more_update);
		moreUpdate.setOnClickListener(this);
		Button cancelMoreBtn = (Button) windowAddView.findViewById(R.id.more_cancel);
		cancelMoreBtn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.story_listview);
		listView.setOnItemClickListener(this);
		mAdapter = new StoryListAdapter(this);
		listView.setAdapter(mAdapter);
		
		
		
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		viewerId = intent.getStringExtra("viewerId");
		// The add button appears only when viewerId matches the logged-in uid, so it stays hidden
		// on other users' story lists.
		if (!Global.sLoginReturnParam.uid.equals(viewerId)) {
			mRightButton.setVisibility(View.INVISIBLE);
		}
		windowMore = new PopupWindow(windowAddView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		windowMore.setFocusable(true);
		// A non-null background together with focusable lets the popup close on an outside touch
		// or the back key.
		windowMore.setBackgroundDrawable(new BitmapDrawable());
		windowMore.setAnimationStyle(android.R.style.Animation_Dialog);
		
		
		mDataCache = new DataCache();
		beginRequestData();
	}

	private void beginRequestData() {
		// The add button is hidden while a page loads and restored in endRequestData according to
		// the viewer.
		mRightButton.setVisibility(View.INVISIBLE);
		mTitleLoadingProgressBar.setVisibility(View.VISIBLE);
		// Appends paging to the URL from the intent; for example page 2 adds
		// "&currentPage=2&pageSize=10".
		String url = mUrl + "&currentPage="+page+"&pageSize="+10;
		
		mDataCache.request(this, this, HttpRequestID.STORY_LIST.ordinal(), url, null);
		// Cleared right after the request, so a forced network fetch set by a caller applies only
		// to the request just issued.
		mDataCache.setForceFromNet(false);
	}

	@Override
	public void onClick(View view) {

		int i = view.getId();
		// The add button and the popup's buttons are matched by id, while the back button is
		// matched by reference.
		if (i == R.id.title_rightButton) {

			Intent intent = new Intent(MyStoryActivity.this, AddStoryActivity.class);
			ActivityManager.startActivity(intent, AddStoryActivity.class.toString());

		} else if (view == mLeftButton) {

			ActivityManager.back(null);

		}else if (i == R.id.more_upload) {
			upload();
		}else if (i == R.id.more_update) {
			update();
		}else if (i == R.id.more_detele) {
			detele();
		}else if (i == R.id.more_cancel) {
			windowMore.dismiss();
		}
	}
	
	private void detele() {
		windowMore.dismiss();
		final MessageDialog dialog = new MessageDialog();
		dialog.showDialogOKCancel(this, getString(R.string.del_story),
				new MessageDialogListener() {
					@Override
					public void onMessageDialogClick(MessageDialog dialog, int which) {
						// which 0 starts the deletion; the URL names the uid and storyId of the
						// row at index, and the reply is handled in businessRequestDidFinish.
						if (which == 0) {
							mWaittingDialog.show(MyStoryActivity.this, null);
							String url = Utily
									.getWholeUrl(Global.DETELE_STORY)
									+ "&uid="
									+ listData.get(index).uid
									+ "&storyId="
									+ listData.get(index).storyId;
							BusinessRequest br = new BusinessRequest(MyStoryActivity.this);
							br.request(MyStoryActivity.this, HttpRequestID.DETELE_STORY.ordinal(), url, null);
						}
					}
				});
	}
	WaittingDialog mWaittingDialog = new WaittingDialog();
	private void update() {
		windowMore.dismiss();
		Intent intent = new Intent(this, StoryUpdateActivity.class);
		intent.putExtra("storyId", listData.get(index).storyId);
		intent.putExtra("oldName", listData.get(index).name);
		intent.putExtra("oldCategory", listData.get(index).category);
		intent.putExtra("oldComments", listData.get(index).comments);
		// Request code 777 is the one onActivityResult checks before copying the edited values
		// back into the row.
		startActivityForResult(intent, 777);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 777) {
			String storyName = data.getStringExtra("storyName");
			String storyDesc = data.getStringExtra("storyDesc");
			String storyCategory = data.getStringExtra("storyCategory");
			listData.get(index).name = storyName;
			listData.get(index).desc = storyDesc;
			// comments is set together with desc because the parser fills both fields from the
			// same "comments" field.
			listData.get(index).comments = storyDesc;
			listData.get(index).category = storyCategory;
			mAdapter.notifyDataSetChanged();
			refreshUI();
		}
	}

	private void upload() {
		windowMore.dismiss();
		Intent intent = new Intent(this, SelectImgForStoryDialog.class);
		startActivity(intent);
	}

	@Override
	public void getDataFinished(int flag, int requestCode, String result, DataCache dataCache) {
		endRequestData(flag, requestCode, result);
	}

	private void endRequestData(int flag, int requestCode, String result) {
		// Every list reply, success or failure, hides the title spinner and restores the add
		// button for the owner.
		if (requestCode == HttpRequestID.STORY_LIST.ordinal()) {
			if (!Global.sLoginReturnParam.uid.equals(viewerId)) {
				mRightButton.setVisibility(View.INVISIBLE);
			}else{
				mRightButton.setVisibility(View.VISIBLE);
			}
			mTitleLoadingProgressBar.setVisibility(View.GONE);

			if (flag == 1) {
				Log.d("ipaipai", "sssssssssssssssssssssss787888888888888888888");
				if (pageFlag == 0) {
					parserJsonData(result);
				}
			}
		} else {
			// Any other request id goes here, and a toast with retmsg is shown only when retcode
			// is 0.
			if (flag == 1) {
				try {
					JSONObject data = Json.newJsonObject(result);
					int retcode = Json.getInteger(data, "retcode", 1);
					if (retcode == 0) {
						
						Toast.makeText(this, data.getString("retmsg"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	private void parserJsonData(String result) {
		try {
			JSONObject data = Json.newJsonObject(result);
			int retcode = Json.getInteger(data, "retcode", 1);
			if (retcode == 0) {
				JSONArray user = data.getJSONObject("retdata").getJSONArray("pageRecords");
				boolean hasNextPage = data.getJSONObject("retdata").getBoolean("hasNextPage");
				boolean hasPreviousPage = data.getJSONObject("retdata").getBoolean("hasPreviousPage");
				int size;
				// Removes trailing "-100" rows before new rows are appended; for example 10 rows
				// plus a placeholder become 10 rows, and after a page-2 reply with 10 rows and
				// hasNextPage false the list holds 20 real rows and no placeholder.
				do {
					size = listData.size();
					if (size > 0 && "-100".equals(listData.get(size-1).storyId)) {//删除上一条假的
						listData.remove(size-1);
					}else{
						size = -1;
					}
				} while (size >= 0);
				for (int i = 0; i < user.length(); i++) {//新增数据
					StoryListModel sm = new StoryListModel();
					JSONObject nodeObj = user.getJSONObject(i);
					sm.name = nodeObj.getString("name");
					sm.desc = nodeObj.getString("comments");
					sm.storyId = nodeObj.getString("id");
					sm.storyImgUrl = nodeObj.getString("thumbnail");
					sm.uid = nodeObj.getString("userId");
					sm.category = nodeObj.getString("category");
					sm.comments= nodeObj.getString("comments");
					// A null commentCount becomes an empty string, while the other fields are read
					// directly, so a missing one fails the whole page.
					sm.commentCount = nodeObj.isNull("commentCount") ? "":nodeObj.getString("commentCount");
					listData.add(sm);
				}
				if (hasNextPage) {
					// placeholder entry that loads the next page when clicked
					StoryListModel sm = new StoryListModel();
					sm.storyId = "-100";
					listData.add(sm);
				}
				refreshUI();
			}
		} catch (Exception ex) {
		}
	}

	private void refreshUI() {
		// The current listData reference is passed again on each refresh, so the adapter picks up
		// the new Vector created after a delete.
		mAdapter.setData(listData, true, this, viewerId);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityBack(Bundle bundle) { 
		super.onActivityBack(bundle);
		// Only an explicit should_refresh flag in the returned bundle triggers a full reload from
		// page 1; a null bundle does nothing.
		if (bundle != null) {
			boolean refreshFlag = bundle.getBoolean("should_refresh");
			if (refreshFlag) {
				listData.removeAllElements();
				mAdapter.notifyDataSetChanged();
				page = 1;
				mDataCache.setForceFromNet(true);
				beginRequestData();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String storyId = listData.get(position).storyId;
		// Clicking the placeholder asks for the next page, whose rows replace the placeholder when
		// they arrive.
		if (storyId.equals("-100")) {//获取更多数据
			page ++;
			pageFlag = 0;
			beginRequestData();
		} else {
			// The chosen story id is stored globally so the photo screen and later uploads know
			// which story they refer to.
			Global.storyIdForUpload = storyId;
			Intent intent = new Intent(this, StoryPhotosActivity.class);
			intent.putExtra("ifMyStroy", true);
			intent.putExtra("storyname", listData.get(position).name);
			ActivityManager.startActivity(intent, StoryPhotosActivity.class.toString());
		}
	}

	@Override
	public void uploadBtnPressed(String storyId, int index) {
		Global.storyIdForUpload = storyId;
		this.index = index;
		// The popup is anchored at the bottom of the list, raised by 90 pixels.
		windowMore.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 90);
	}

	@Override
	public void uploadBtnPressed(String storyId) {
		
	}
	@Override
	public void businessRequestDidFinish(int errorCode, int listenerID, String responseString) {
		if (listenerID == HttpRequestID.DETELE_STORY.ordinal()) {
			if (mWaittingDialog != null) {
				mWaittingDialog.dismiss();
			}

			String msg;
			try {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				// A missing retmsg falls back to the delete-failure text, and an unreadable reply
				// shows that same text through the catch.
				if (obj.isNull("retmsg")) {
					msg = getString(R.string.del_share_img_fail);
				} else {
					msg = obj.getString("retmsg");
				}
				// On success the list is emptied and page 1 is fetched again from the network, so
				// the deleted story and any stale placeholder disappear.
				if (retcode == 0) {
					listData.clear();
					mAdapter.notifyDataSetChanged();
					listData = new Vector<StoryListModel>();
					page = 1;
					mDataCache.setForceFromNet(true);
					beginRequestData();
				}
				Utily.showToast(MyStoryActivity.this, msg);
			} catch (Exception ex) {
				Utily.showToast(MyStoryActivity.this, getString(R.string.del_share_img_fail));
			}
		}
	}
}
