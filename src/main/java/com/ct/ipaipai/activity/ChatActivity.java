/*
 * Shows a paged conversation with one other user, sends messages to them and deletes the
 * conversation. Pages are fetched through DataCache in beginRequestData and come back via
 * getDataFinished, endRequestData and parserJsonData, which appends records to dataList and then a
 * placeholder entry whenever the server reports a further page. Tapping that placeholder raises
 * page and fetches again. Sending and deleting go through BusinessRequest and both return in
 * businessRequestDidFinish, told apart by request ID. dataList is the shared state handed to the
 * adapter by refreshUI, and onNewIntent resets page and dataList so a reused instance starts a
 * fresh conversation.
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
import com.ct.ipaipai.adapter.ChatAdapter;
import com.ct.ipaipai.customcomposite.EmojiDialog;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.EmojiSelectListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.ChatModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements DataCacheListener,
		View.OnClickListener, WaitCancelListener, BusinessRequestListener,
		EmojiSelectListener, AdapterView.OnItemClickListener {

	private DataCache mDataCache;
	/**
	 * Shown before each request and dismissed by the matching response handler.
	 */
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	private List<ChatModel> dataList = new Vector<ChatModel>();
	private ListView listView;
	private ChatAdapter mAdapter;
	private Button mLeftButton, mRightButton;
	private TextView mTitleTextView;
	private Button send, smile;
	private EditText msgEdit;
	/**
	 * Captured when send is pressed and reused when the response arrives, so the echoed entry
	 * matches what was sent even if the edit box changed meanwhile.
	 */
	private String msgForSend;
	private String otherUid;
	private EmojiDialog emojiDialog;
	
	/**
	 * One-based page index sent as currentPage; raised by the placeholder tap or R.id.more and
	 * reset to 1 by onNewIntent.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Bundle bundle = getIntent().getExtras();
		otherUid = bundle.getString("other_Uid");
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		String title = getText(R.string.chat_with).toString();
		title = String.format(title, bundle.getString("name"));
		mTitleTextView.setText(title);
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(this);
		mRightButton.setText(R.string.detele_chat);

		msgEdit = (EditText) findViewById(R.id.msg);
		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);

		smile = (Button) findViewById(R.id.smile);
		smile.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		mAdapter = new ChatAdapter(this);
		listView.setAdapter(mAdapter);
		// For otherUid "1" the input area and the delete button are hidden, so that conversation
		// can only be read.
		if (otherUid.equals("1")) {
			findViewById(R.id.talk).setVisibility(View.INVISIBLE);
			mRightButton.setVisibility(View.INVISIBLE);
		}
		mDataCache = new DataCache();
		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// reused for another conversation
		otherUid = intent.getStringExtra("other_Uid");
		mTitleTextView.setText(String.format(getText(R.string.chat_with).toString(), intent.getStringExtra("name")));
		// Visibility is set both ways because the previous conversation may have hidden these
		// views.
		findViewById(R.id.talk).setVisibility(otherUid.equals("1") ? View.INVISIBLE : View.VISIBLE);
		mRightButton.setVisibility(otherUid.equals("1") ? View.INVISIBLE : View.VISIBLE);
		page = 1;
		// Clearing before the request matters because parserJsonData only appends; without it the
		// old conversation would stay above the new one.
		dataList.clear();
		refreshUI();
		beginRequestData();
	}

	private void refreshUI() {
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftButton:
			ActivityManager.back(null);
			break;
			
		case R.id.send:
			Editable editable = msgEdit.getEditableText();
			msgForSend = editable.toString();
			
			// Empty text shows a toast and sends nothing.
			if (msgForSend.length() > 0 && !msgForSend.equals("")) {
				mWaittingDialog.show(this, this);

				List<NameValuePair> params = new Vector<NameValuePair>();
				params.add(new BasicNameValuePair("recipient", otherUid));
				params.add(new BasicNameValuePair("message", msgForSend));
				
				BusinessRequest businessRequest = new BusinessRequest(this);
				businessRequest.request(this, HttpRequestID.MSG_SEND.ordinal(),
						Utily.getWholeUrl(Global.MSG_SEND), params);

			} else {
				Toast.makeText(this, R.string.chat_msg_null, Toast.LENGTH_LONG)
						.show();
			}
			break;
		case R.id.smile:
			emojiDialog = new EmojiDialog(this, this);
			emojiDialog.show();
			break;
		case R.id.more:
			page ++;
			beginRequestData();
			break;
			
		case R.id.title_rightButton:
			deteleChat();
			break;
		}
	}
	
	private void deteleChat() {
		mWaittingDialog.show(this, this);

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("otherUid", otherUid));
		BusinessRequest businessRequest = new BusinessRequest(this);
		businessRequest.request(this, HttpRequestID.DETELE_CHAT.ordinal(),
				Utily.getWholeUrl(Global.DETELE_CHAT), params);
	}
	private void beginRequestData() {
		mWaittingDialog.show(this, this);
		// Page size is fixed at 10, so for page 2 the query ends with currentPage=2&pageSize=10.
		String url = Utily.getWholeUrl(Global.MSG_CHAT_URL) + "&otherUid="
				+ this.otherUid + "&currentPage=" + page + "&pageSize=" + 10;

		mDataCache.request(this, this, HttpRequestID.MSG_CHAT.ordinal(), url,
				null);

	}

	private void endRequestData(int resultCode, int mID, String responseMsg) {

		// 0: canceled, 1: succeeded
		if (resultCode == 0) {
			mWaittingDialog.dismiss();
		}

		else if (resultCode == 1) {
			parserJsonData(responseMsg);
		}
	}

	private void parserJsonData(String responseMsg) {
		try {
			// Dismissed first so the dialog closes even if parsing throws; the exception is
			// swallowed, and records appended before the failure stay in the list.
			mWaittingDialog.dismiss();
			JSONObject jsonObject = Json.newJsonObject(responseMsg);
			// A missing retcode defaults to 1, which counts as failure and adds nothing.
			int retcode = Json.getInteger(jsonObject, "retcode", 1);
			if (retcode == 0) {
				boolean hasNext = jsonObject.getJSONObject("retdata")
						.getBoolean("hasNextPage");

				jsonObject.getJSONObject("retdata").getBoolean(
						"hasPreviousPage");
				// drop trailing "load more" placeholder entries
				while (true) {
					int size = dataList.size();
					if (size <= 0) {
						break;
					}
					int index = size - 1;
					if ("-100".equals(dataList.get(index).iconUrl)) {
						dataList.remove(index);
					} else {
						break;
					}
				}
				JSONArray array = jsonObject.getJSONObject("retdata")
						.getJSONArray("pageRecords");

				for (int i = 0; i < array.length(); i++) {
					ChatModel cm = new ChatModel();
					JSONObject object = array.getJSONObject(i);
					cm.msg = object.getString("message");
					cm.iconUrl = object.getString("avatar");
					String sender = object.getString("sender");
					// Messages whose sender equals the logged-in uid are flagged as the user's
					// own.
					if (sender.equals(Global.sLoginReturnParam.uid)) {
						cm.ifMe = true;
					} else {
						cm.ifMe = false;
					}
					dataList.add(cm);
				}
				if (hasNext) {
					ChatModel cm = new ChatModel();
					
					cm.iconUrl = "-100";
					dataList.add(cm);
				}
				refreshUI();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void businessRequestDidFinish(int status, int requestID,
			String respondString) {
		if (requestID == HttpRequestID.MSG_SEND.ordinal()) {
			mWaittingDialog.dismiss();
			// A zero status or an empty response only dismisses the dialog.
			if (status != 0 && !Utily.isStringEmpty(respondString)) {
				try {
					JSONObject jsonObject = Json.newJsonObject(respondString);
					int retcode = Json.getInteger(jsonObject, "retcode", 1);
					if (retcode == 0) {
						com.fentelin.utily.Utily.hideInputMethod(this);

						ChatModel cm = new ChatModel();
						cm.msg = msgForSend;
						cm.ifMe = true;
						cm.iconUrl = Global.sLoginReturnParam.avatar;
						// The sent message is put at index 0 with the user's own avatar rather
						// than refetched; the edit box is cleared only after a retcode of 0.
						dataList.add(0, cm);
						refreshUI();
						msgEdit.setText(null);

					}
				} catch (Exception e) {
				}
			}

		} else if (requestID == HttpRequestID.DETELE_CHAT.ordinal()) {
			mWaittingDialog.dismiss();
			if (status != 0 && !Utily.isStringEmpty(respondString)) {
				try {

					// Parsed strictly, so a missing retcode or retmsg throws JSONException, which
					// is printed; retmsg is toasted on success and on failure, and only success
					// empties the list.
					JSONObject jsonObject = new JSONObject(respondString);
					int retcode = jsonObject.getInt("retcode");
					jsonObject.getString("retmsg");

					if (retcode == 0) {
						Utily.showToast(this,
								jsonObject.getString("retmsg"));
						dataList.removeAll(dataList);
						 refreshUI();
					} else {
						Utily.showToast(this,
								jsonObject.getString("retmsg"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void getDataFinished(int resultCode, int mID, String responseMsg,
			DataCache dataCache) {
		endRequestData(resultCode, mID, responseMsg);

	}

	/**
	 * Cancelling the waiting dialog takes no action here.
	 */
	@Override
	public void onWaittingCancel() {

	}

	@Override
	public void onEmojiSelected(int which) {
		try {
			String faceCode = "";
			// Pads the index to three digits: 7 becomes "007", 42 becomes "042", 123 stays "123";
			// the code is inserted at the cursor as "[007]".
			if (which < 10) {
				faceCode = "00" + which;
			} else if (which < 100) {
				faceCode = "0" + which;
			} else {
				faceCode = "" + which;
			}
			Editable editable = msgEdit.getEditableText();
			int position = msgEdit.getSelectionStart();
			editable.insert(position, "[" + faceCode + "]");// 插入代表表情的字符
			msgEdit.setText(editable.toString());
			SmileyParser parser = new SmileyParser(this);
			msgEdit.setText(parser.replace1(msgEdit, editable.toString()));

			// Moves the cursor past the five inserted characters, for example from 4 to 9; this
			// offset holds for indices below 1000.
			msgEdit.setSelection(position + 5);
			emojiDialog.dismiss();
		} catch (Exception e) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String iconUrl = dataList.get(position).iconUrl;
		// Only the placeholder reacts to a tap; ordinary messages are ignored.
		if (iconUrl.equals("-100")) {
			page ++;
			beginRequestData();
		}
	}
}
