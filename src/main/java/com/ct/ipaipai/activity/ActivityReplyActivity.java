/*
 * Shows one activity comment at the top, lists the replies to it below, and lets the user post a
 * new reply with emoji codes. The intent extras fill the header and pick the interaction whose
 * replies are fetched through DataCache. The answer flows from getDataFinished through
 * endRequestData to parserJsonData, which replaces dataList and hands it to the adapter. A reply
 * is posted through BusinessRequest, and a successful answer appends a locally built row to the
 * same dataList instead of fetching again. onNewIntent repeats the header fill and the fetch, so
 * one instance can be reused for another comment.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.ActivityReplyListAdapter;
import com.ct.ipaipai.customcomposite.EmojiDialog;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.EmojiSelectListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.ActivityCommentListModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.json.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ActivityReplyActivity extends BaseActivity implements BusinessRequestListener,
		DataCacheListener, View.OnClickListener, WaitCancelListener, BtnPressedListener,
		EmojiSelectListener {

	private TextView mTitleTextView;
	private Button mLeftButton;
	/**
	 * Reply-list address for the current interaction. show() rebuilds it for every intent, so
	 * beginRequestData must run after show().
	 */
	private String mUrl;

	private WaittingDialog mWaittingDialog = new WaittingDialog();

	/**
	 * 缓存管理器
	 */
	private DataCache mDataCache;

	/**
	 * Rows given to the adapter. parserJsonData swaps in a new list from the server, and a
	 * successful send appends one locally built row.
	 */
	private List<Object> dataList = new Vector<Object>();

	private ListView listView;

	private ActivityReplyListAdapter mAdapter;
	private EditText msgEdit;

	private String interactionId;
	private String photoId;

	private String activityId;
	private String uid;

	private Button send;
	private Button smile;
	private EmojiDialog emojiDialog;

	private TextView name;

	private ImageView icon;
	private TextView time;
	private TextView comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.activity_reply);
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);

		icon = (ImageView) findViewById(R.id.icon);
		name = (TextView) findViewById(R.id.name);
		time = (TextView) findViewById(R.id.time);
		comment = (TextView) findViewById(R.id.comment_content);

		// show() fills icon, name, time and comment, so it must come after those views are looked
		// up. It also sets mUrl, which the request at the end of onCreate needs.
		show(getIntent());

		msgEdit = (EditText) findViewById(R.id.msg);
		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);
		smile = (Button) findViewById(R.id.smile);
		smile.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.comment_listview);
		mAdapter = new ActivityReplyListAdapter(this);
		listView.setAdapter(mAdapter);

		// Created before beginRequestData, which uses it straight away.
		mDataCache = new DataCache();

		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 复用于另一条话题
		show(intent);
		beginRequestData();
	}

	/**
	 * Reads the ids for this comment from the intent extras, builds mUrl by appending the
	 * interactionId to the reply-list address, and renders the header from the comment_* extras.
	 */
	private void show(Intent intent) {
		interactionId = intent.getStringExtra("interactionId");

		photoId = intent.getStringExtra("comment_linkid");

		activityId = intent.getStringExtra("activityId");
		uid = intent.getStringExtra("uid");

		mUrl = Utily.getWholeUrl(Global.ACTIVITY_REPLY_URL) + "&interactionId=" + interactionId;
		String avatar = intent.getStringExtra("comment_avatar");
		ImageCache ic = new ImageCache();
		// When the call hands back a bitmap right away, it is set on the icon here.
		Bitmap bmp = ic.cacheImageLazy(this, null, icon, avatar, 0, 0, null);
		if (bmp != null) {
			icon.setImageBitmap(bmp);
		}
		name.setText(intent.getStringExtra("comment_nickname"));
		time.setText((intent.getStringExtra("comment_time")));
		String content = intent.getStringExtra("comment_comment");
		SmileyParser parser = new SmileyParser(this);
		// SmileyParser turns emoji codes in the comment text into displayable content before the
		// text is set.
		comment.setText(parser.replace1(comment, content));
	}

	/**
	 * 开始数据请求
	 */
	private void beginRequestData() {
		// The dialog's cancel callback reaches onWaittingCancel, which cancels this fetch. The
		// request is tagged with the ACTIVITYREPLYLIST ordinal.
		mWaittingDialog.show(this, this);
		mDataCache.request(this, this, HttpRequestID.ACTIVITYREPLYLIST.ordinal(), mUrl, null);
	}

	/**
	 * 结束数据请求
	 * 
	 * @param responseCode
	 *            请求结果码
	 * @param listenerId
	 * @param responseString
	 *            请求返回的数据
	 */
	private void endRequestData(int responseCode, int listenerId, String responseString) {
		// A code of 0 only closes the dialog. A code of 1 goes to parsing, which closes the dialog
		// itself.
		if (responseCode != 0) {
			// 1 表示请求成功
			if (responseCode == 1) {
				parserJsonData(responseString);
			}
		} else {
			mWaittingDialog.dismiss();
		}
	}

	/**
	 * 解析返回的Json数据
	 * 
	 * @param responseString
	 */
	private void parserJsonData(String responseString) {
		if (dataList != null) {
			dataList.clear();
		}
		try {
			mWaittingDialog.dismiss();
			JSONObject jsonObject = Json.newJsonObject(responseString);
			// A missing retcode defaults to 1, so only an explicit 0 from the server refreshes the
			// list.
			int retcode = Json.getInteger(jsonObject, "retcode", 1);
			if (retcode == 0) {
				// The list is replaced rather than filled in place, so refreshUI must pass the new
				// reference to the adapter.
				dataList = Json.getList(jsonObject.getJSONObject("retdata"), "pageRecords",
						ActivityCommentListModel.class);
				refreshUI();
			}
		} catch (Exception e) {
		}
	}

	private void refreshUI() {
		// This activity is passed along with the data as the adapter's press listener.
		mAdapter.setData(dataList, this);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The button-press callbacks below are empty, so those presses have no effect on this screen.
	 */
	@Override
	public void onMoreBtnPressed(View v, int position) {

	}

	@Override
	public void onPraiseBtnPressed(int position) {

	}

	@Override
	public void onDeleteBtnPressed(int position) {

	}

	@Override
	public void onDeleteBtnPressed(int groupPosition, int childPosition, String id) {

	}

	@Override
	public void onShareToBtnPressed(View v, int groupPosition) {

	}

	@Override
	public void onWaittingCancel() {
		// Cancelling the wait dialog stops the pending reply-list fetch.
		if (mDataCache != null) {
			mDataCache.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_leftButton){
			ActivityManager.back(null); 
			
		}else if(id == R.id.send){
			com.fentelin.utily.Utily.hideInputMethod(this);
			Editable s = msgEdit.getEditableText();
			// Kept in a field because businessRequestDidFinish reuses this text to build the local
			// row once the server accepts it. Each send overwrites it.
			replyForSend = s.toString();
			if (replyForSend.length() > 0 && !replyForSend.equals("")) {
				mWaittingDialog.show(ActivityReplyActivity.this, ActivityReplyActivity.this);
				List<NameValuePair> params = new Vector<NameValuePair>();
				params.add(new BasicNameValuePair("comments", replyForSend));
				params.add(new BasicNameValuePair("interactionId", interactionId));
				params.add(new BasicNameValuePair("activityId", activityId));
				params.add(new BasicNameValuePair("uid", uid));
				// Posts the reply with the interaction, activity and user ids taken from the
				// intent. The answer arrives in businessRequestDidFinish tagged with the
				// ADD_ACTIVITY_COMMENT ordinal.
				new BusinessRequest(this).request(this,
						HttpRequestID.ADD_ACTIVITY_COMMENT.ordinal(),
						Utily.getWholeUrl(Global.ADD_ACTIVITY_COMMENT), params);
			} else {
				Toast.makeText(this, R.string.chat_activity_null, Toast.LENGTH_LONG).show();
			}
			
		}else if(id == R.id.smile){

			// A new dialog is made on each press; onEmojiSelected closes it through this field.
			emojiDialog = new EmojiDialog(this, this);
			emojiDialog.show(); 
		}
	}

	@Override
	public void getDataFinished(int responseCode, int listenerId, String responseString, DataCache arg3) {
		endRequestData(responseCode, listenerId, responseString);
	}

	private String replyForSend;

	@Override
	public void businessRequestDidFinish(int retCode, int listenerID, String responseString) {
		mWaittingDialog.dismiss();
		int addReplyCode = HttpRequestID.ADD_ACTIVITY_COMMENT.ordinal();
		try {
			// Only the reply-post answer is handled. retcode and retmsg are both read before
			// branching, so a missing key ends in the catch.
			if (listenerID == addReplyCode) {
				JSONObject jso = new JSONObject(responseString);
				int retcode = jso.getInt("retcode");
				String retmsg = jso.getString("retmsg");
				if (retcode == 0) {
					Utily.showToast(this, retmsg);
					msgEdit.setText("");
					// Instead of fetching again, the new row is built from the logged-in user's
					// avatar and nickname, the sent text and the local time, then appended and
					// shown.
					ActivityCommentListModel re = new ActivityCommentListModel();
					re.avatar =Global.sLoginReturnParam.avatar;
					re.nickname = Global.sLoginReturnParam.nickName;
					re.comments = replyForSend;
					re.commentDate = getCurrTime();
					dataList.add(re);
					refreshUI();
				} else {
					Utily.showToast(this, retmsg);
				}
			}
		} catch (Exception e) {
		}
	}

	private String getCurrTime() {
		// The pattern gives local time on a 24-hour clock: year-month-day, then
		// hours:minutes:seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	@Override
	public void onEmojiSelected(int pos) {
		String faceCodeTemp;

		// Pads the index to three digits: 7 gives "007", 42 gives "042", and 123 stays "123".
		if (pos < 10) {
			faceCodeTemp = "00" + pos;
		} else if (pos < 100) {
			faceCodeTemp = "0" + pos;
		} else {
			faceCodeTemp = pos + "";
		}
		Editable editable = msgEdit.getEditableText();
		int start = msgEdit.getSelectionStart();
		editable.insert(start, "[" + faceCodeTemp + "]");
		msgEdit.setText(editable.toString());
		SmileyParser parser = new SmileyParser(this);
		// The whole text is passed through SmileyParser again so the newly inserted code is
		// displayed as an emoji.
		msgEdit.setText(parser.replace1(msgEdit, editable.toString()));
		// The inserted "[" plus three digits plus "]" is five characters, so the cursor lands just
		// after it: a start of 3 moves to 8.
		msgEdit.setSelection(start + 5);
		emojiDialog.dismiss();
	}
}
