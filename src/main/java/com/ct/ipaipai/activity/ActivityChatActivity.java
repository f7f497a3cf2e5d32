/*
 * Shows one activity's comment thread page by page and lets the user post new comments with emoji.
 * The thread is fetched through DataCache with activityId and a page counter in the URL. Each
 * reply is appended to dataList, and a placeholder row with iconUrl "-100" is added when the
 * server reports more pages; tapping it loads the next page. Posting goes through BusinessRequest,
 * and the returned comment is inserted at the top. Tapping any other row opens
 * ActivityReplyActivity with that comment's fields, and onNewIntent resets the page, list and
 * activityId so this instance can show another activity.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.ActivityChatAdapter;
import com.ct.ipaipai.customcomposite.EmojiDialog;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.EmojiSelectListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.RecentContactModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动互动三级评论界面
 */
public class ActivityChatActivity extends BaseActivity implements
		DataCacheListener, View.OnClickListener, WaitCancelListener,
		BusinessRequestListener, EmojiSelectListener, AdapterView.OnItemClickListener {

	private TextView mTitleTextView;
	private Button mLeftButton;
	
	private Button smile;
	private Button send;
	private EditText msgEdit;
	private ListView listView;
	/**
	 * Loaded comments in server order, followed by at most one trailing placeholder row.
	 */
	private List<RecentContactModel> dataList = new Vector<RecentContactModel>();
	private ActivityChatAdapter mAdapter;
	private EmojiDialog emojiDialog;
	/**
	 * One dialog is shared by loading and sending; each success path dismisses it.
	 */
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	private String activityId;
	private String msgForSend;
	
	/**
	 * 数据请求
	 */
	private DataCache mDataCache;
	
	/**
	 * 1-based page number for the thread URL; it rises only when the placeholder row is tapped and
	 * is reset to 1 by onNewIntent.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_chat);
		// The launching intent must carry extras with "activity_id"; with no extras bundle,
		// getExtras returns null and this line throws.
		activityId = getIntent().getExtras().getString("activity_id");
		
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		
		mTitleTextView.setText(R.string.activity_chat);
		
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		
		msgEdit = (EditText) findViewById(R.id.msg);
		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);
		
		smile = (Button) findViewById(R.id.smile);
		smile.setOnClickListener(this);
		
        //listview
        listView = (ListView) findViewById(R.id.listview);
        mAdapter = new ActivityChatAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
		
		mDataCache = new DataCache();
		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 复用于另一个活动
		activityId = intent.getExtras().getString("activity_id");
		// Reset before requesting, so the new activity's first page is not appended to the old
		// thread.
		page = 1;
		dataList.clear();
		refreshUI();
		beginRequestData();
	}
	
	private void refreshUI(){
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
		 // Scrolls back to the top after every refresh, including after a further page is loaded.
		 listView.setSelectionFromTop(0, 0);
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		if(resId == R.id.title_leftButton){
			ActivityManager.back(null);
		} else if (resId == R.id.send){
			Editable editable = msgEdit.getEditableText();
			msgForSend = editable.toString();
			// Empty input shows a toast; any non-empty text, even only spaces, is sent.
			if (msgForSend.length() > 0 && !msgForSend.equals("")) {
				mWaittingDialog.show(this, this);
				List<NameValuePair> params = new Vector<NameValuePair>();
				params.add(new BasicNameValuePair("activityId", activityId));
				params.add(new BasicNameValuePair("comments", msgForSend));
				// The reply is handled in businessRequestDidFinish under MSG_SEND.
				BusinessRequest request = new BusinessRequest(this);
				request.request(this, HttpRequestID.MSG_SEND.ordinal(), Utily.getWholeUrl(Global.ACTIVITY_CHAT_ADD), params);
			} else {
				Toast.makeText(this, R.string.chat_msg_null, Toast.LENGTH_LONG).show();
			}
		} else if (resId == R.id.smile){
			emojiDialog = new EmojiDialog(this, this);
			emojiDialog.show();
		}
		
	}
	private void beginRequestData(){
		mWaittingDialog.show(this, this);
		// Page size is fixed at 10, and activityId is concatenated into the query as is.
		String url = Utily.getWholeUrl(Global.ACTIVITY_CHAT_URL) + "&activityId="+activityId+"&currentPage="+page+"&pageSize=10";
		mDataCache.request(this, this, HttpRequestID.MSG_CHAT.ordinal(), url, null);
	}
	
	private void endRequestData(int responseCode, int listenerId,String responseString){
		// Only codes 0 and 1 are handled; on code 1, parserJsonData dismisses the dialog.
		if(responseCode == 0){ //网络异常
			mWaittingDialog.dismiss();
			return;
		} else if(responseCode == 1) {  //成功
			parserJsonData(responseString);
			
		}
	}
	
	private void parserJsonData(String responseString) {
			try {
				// Dismissed first, so the dialog closes whatever the reply contains.
				mWaittingDialog.dismiss();
				JSONObject data = Json.newJsonObject(responseString);
				int retcode = Json.getInteger(data, "retcode", 1);
				if (retcode == 0) {
					JSONArray user = data.getJSONObject("interactionList").getJSONArray("pageRecords");
					boolean hasNext = data.getJSONObject("interactionList").getBoolean("hasNextPage");
					data.getJSONObject("interactionList").getBoolean("hasPreviousPage");
					
					// 移除末尾的"加载更多"占位项
					int dataListcount = dataList.size();
					while(dataListcount > 0 && "-100".equals(dataList.get(dataListcount-1).iconUrl)){
						dataList.remove(dataListcount-1);
						dataListcount--;
					};
					 
					for (int i = 0; i < user.length(); i++) {
						RecentContactModel cm = new RecentContactModel();
						JSONObject nodeObj = user.getJSONObject(i);
						// getString throws on a missing key; the catch then ends parsing, keeps
						// the records already added and skips refreshUI.
						cm.name = nodeObj.getString("nickname");
						cm.id = nodeObj.getString("id");
						cm.msg = nodeObj.getString("comments");
						cm.iconUrl = nodeObj.getString("avatar");
						cm.time = nodeObj.getString("commentDate");
						cm.replyCount = nodeObj.getString("replyCount");
						cm.uid = nodeObj.getString("uid");
						cm.activityId = nodeObj.getString("activityId");
						cm.comment =nodeObj .getString("comments");
						dataList.add(cm);
					}
					// The placeholder gets id "" rather than null so the null check in onItemClick
					// lets it through to the page load.
					if(hasNext){
						RecentContactModel rm = new RecentContactModel();
						rm.iconUrl = "-100";
						rm.id = "";
						dataList.add(rm);
					}
					refreshUI();
				} 
			} catch (Exception e) {
				
			}
	}
	
	private String getCurrTime(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(new Date());
	}
	@Override
	public void businessRequestDidFinish(int respondId, int listenerId,
			String responseString) {
		if(listenerId == HttpRequestID.MSG_SEND.ordinal()){
			mWaittingDialog.dismiss();
			// Handles only a non-zero code with a non-empty body; otherwise the dialog closes and
			// the typed text stays.
			if (respondId  != 0 && !Utily.isStringEmpty(responseString)) {
				try {
					JSONObject data = Json.newJsonObject(responseString);
					int retcode = Json.getInteger(data, "retcode", 1);
					if (retcode == 0) {
						
						JSONObject retdate = data.getJSONObject("retdata");
						com.fentelin.utily.Utily.hideInputMethod(this);
						RecentContactModel cm = new RecentContactModel();
						cm.msg = retdate.getString("comments");
						cm.name = retdate.getString("nickname");
						cm.uid = retdate.getString("uid");
						cm.id = retdate.getString("id");
						cm.iconUrl = retdate.getString("avatar");
						cm.time = retdate.getString("commentDate");
						cm.replyCount = retdate.getString("replyCount");
						cm.activityId = retdate.getString("activityId");
						cm.comment =retdate .getString("comments");
						// The new comment goes on top while loaded pages stay below, so page is
						// left unchanged.
						dataList.add(0,cm);
						refreshUI();
						// The input is cleared only after the server accepts the comment with
						// retcode 0.
						msgEdit.setText(null);
					} 
				} catch (Exception e) {
					
				}
			} 
		}
		
	}

	@Override
	public void getDataFinished(int responseCode, int listenerId, String responseString, DataCache dataCache) {
		endRequestData(responseCode, listenerId, responseString);
	}

	@Override
	public void onWaittingCancel() {
		
	}

	@Override
	public void onEmojiSelected(int index) {
		String inputStr = null;
		// Pads the index to three digits, so 7 gives "[007]" and 42 gives "[042]"; for indexes 0
		// to 999 the token is 5 characters, which is why the cursor later moves by 5.
		if (index < 10) {
			inputStr = "00"+index;
		} else if(index < 100) {
			inputStr = "0"+index;
		} else {
			inputStr = "" + index;
		}
		
		Editable editable = msgEdit.getEditableText();
		int curLocation = msgEdit.getSelectionStart();
		editable.insert(curLocation, "["+inputStr+"]");
		
		// The field is reset first to the plain string and then to SmileyParser's result;
		// curLocation was read before the insert, so it still marks the token's start.
		msgEdit.setText(editable.toString());
		SmileyParser parser = new SmileyParser(this);
		msgEdit.setText(parser.replace1(msgEdit, editable.toString()));
		
		msgEdit.setSelection(curLocation + 5);
		emojiDialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Rows with a null id are ignored; rows parsed from the server get their id through
		// getString, which never returns null.
		if (dataList.get(position).id != null) {
			// The placeholder row loads the next page instead of opening the reply screen.
			if (dataList.get(position).iconUrl.equals("-100")){
				page ++;
				beginRequestData();
			} else {
				Intent intent = new Intent(this, ActivityReplyActivity.class);
				RecentContactModel cm = dataList.get(position);
				intent.putExtra("interactionId", cm.id);
				intent.putExtra("comment_avatar", cm.iconUrl);
				intent.putExtra("comment_nickname", cm.name);
				intent.putExtra("comment_comment", cm.comment);
				intent.putExtra("comment_time", cm.time);
				intent.putExtra("activityId", cm.activityId);
				intent.putExtra("uid", cm.uid);
				ActivityManager.startActivity(intent, ActivityReplyActivity.class.toString());
			}
		}
	}

}
