/*
 * Shows one comment, taken from the launching Intent, above a list of its replies, and lets the
 * user post a reply or delete one. onCreate builds the reply-list URL from the comment id, fills
 * in the header and starts a DataCache fetch. That fetch ends in getDataFinished, which goes
 * through endRequestData and parserJsonData to replace dataList and hand it to the adapter.
 * Posting and deleting go through BusinessRequest, and businessRequestDidFinish updates dataList
 * locally by request id instead of reloading it. Emoji picks are written into the edit box as
 * bracketed three-digit codes.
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
import com.ct.ipaipai.adapter.ReplyListAdapter;
import com.ct.ipaipai.customcomposite.EmojiDialog;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.EmojiSelectListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.CommentListModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.json.Json;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReplyActivity extends BaseActivity implements
		BusinessRequestListener, DataCacheListener, View.OnClickListener,
		WaitCancelListener, BtnPressedListener, EmojiSelectListener {

	private EditText msgEdit;

	private Button send;
	private Button smile;

	private ListView listView;

	// 评论回复对象
	private String commentId;
	// 被回复的评论对象
	private String photoId;
	// 分享和收藏传递对象
	private String mImageLinkId;
	private String mIndex;
	private ReplyListAdapter mAdapter;

	private String mUrl;

	private TextView mTitleTextView;

	private Button mLeftButton;

	// 用户头像
	private ImageView icon;

	// 用户名
	private TextView name;
	// 时间
	private TextView time;

	// 评论内容
	private TextView comment;

	private DataCache mDataCache;

	private EmojiDialog emojiDialog;

	/**
	 * Shared reply list given to the adapter; parserJsonData replaces it, a successful post
	 * appends to it, onActivityBack inserts at its front and a successful delete removes from it.
	 */
	private List<Object> dataList = new Vector<Object>();

	// 等待框
	private WaittingDialog mWaittingDialog = new WaittingDialog();

	// 回复
	private String replyForSend;

	/**
	 * Position in dataList captured when delete is pressed and used only when the delete response
	 * arrives.
	 */
	private int deleteIndex;

	private String deleteId;

	private ArrayList<String> deteleId = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);

		// title
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.reply);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);

		Intent intent = getIntent();
		commentId = intent.getStringExtra("comment_id");
		photoId = intent.getStringExtra("comment_linkid");
		// 分享和收藏
		mImageLinkId = intent.getStringExtra("linkId");
		mIndex = intent.getStringExtra("index");

		// Only the first page of ten replies is ever requested.
		mUrl = Utily.getWholeUrl(Global.REPLY_URL) + "&commentId=" + commentId
				+ "&currentPage=1&pageSize=10";

		// 获取传过来的数据
		icon = (ImageView) findViewById(R.id.icon);
		name = (TextView) findViewById(R.id.name);
		time = (TextView) findViewById(R.id.time);
		comment = (TextView) findViewById(R.id.comment_content);

		// A non-null result is shown at once; otherwise the image view is handed to the cache.
		Bitmap bmp = new ImageCache().cacheImageLazy(this, null, icon,
				intent.getStringExtra("comment_avatar"), 0, 0, null);
		if (bmp != null) {
			icon.setImageBitmap(bmp);
		}
		name.setText(intent.getStringExtra("comment_nickname"));
		time.setText(intent.getStringExtra("comment_time"));
		String content = intent.getStringExtra("comment_comment");
		SmileyParser parser = new SmileyParser(this);
		// Runs the text through SmileyParser, the same step onEmojiSelected applies to the edit
		// box.
		comment.setText(parser.replace1(comment, content));

		msgEdit = (EditText) findViewById(R.id.msg);

		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);

		smile = (Button) findViewById(R.id.smile);
		smile.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.comment_listview);
		mAdapter = new ReplyListAdapter(this);
		listView.setAdapter(mAdapter);

		mDataCache = new DataCache();
		beginRequestData();

	}

	private void refreshUI() {
		mAdapter.setData(dataList, this);
		mAdapter.notifyDataSetChanged();
	}

	// 删除
	@Override
	public void onDeleteBtnPressed(int itemIndex, int commentIndex, String id) {
		deleteIndex = commentIndex;
		deleteId = id;
		MessageDialog mDialog = new MessageDialog();
		mDialog.showDialogOKCancel(this, getString(R.string.detele_comment),
				new MessageDialogListener() {
					@Override
					public void onMessageDialogClick(MessageDialog dlg,
							int whichBtn) {
						// Button 1 only closes the dialog; button 0 sends the delete request.
						if (whichBtn == 1) {
							dlg.dismissMessageDialog();
						}
						if (whichBtn == 0) {
							detele();
						}
					}
				});
	}

	private void detele() {
		mWaittingDialog.show(this, null);
		List<NameValuePair> params = new Vector<NameValuePair>();
		// The reply id goes under the key commentId; businessRequestDidFinish tells the response
		// apart by the DETELECOMMENT ordinal.
		params.add(new BasicNameValuePair("commentId", deleteId));
		BusinessRequest req = new BusinessRequest(this);
		req.request(this, HttpRequestID.DETELECOMMENT.ordinal(),
				Utily.getWholeUrl(Global.DETELE_COMMENT), params);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.title_leftButton) {
			ActivityManager.back(null);
		}
		// 评论对象
		else if (viewId == R.id.title_rightButton) {
			Intent intent = new Intent(ReplyActivity.this,
					CommentActivity.class);
			intent.putExtra("linkId", mImageLinkId);
			intent.putExtra("type", "1");
			ActivityManager.startActivity(intent,
					CommentActivity.class.toString());
		} else if (viewId == R.id.send) {
			com.fentelin.utily.Utily.hideInputMethod(this);
			Editable editTextEdite = msgEdit.getEditableText();
			replyForSend = editTextEdite.toString();
			// Any non-empty text is sent, including text made only of spaces; empty text shows a
			// toast instead.
			if (replyForSend.length() > 0 && !(replyForSend.equals(""))) {
				mWaittingDialog.show(this, this);

				List<NameValuePair> vectorParam = new Vector<NameValuePair>();
				vectorParam.add(new BasicNameValuePair("comments",
						replyForSend));
				// linkId carries the photo id and parentId the comment id, which makes the new
				// comment a reply to that comment.
				vectorParam.add(new BasicNameValuePair("linkId", photoId));
				vectorParam.add(new BasicNameValuePair("parentId", commentId));
				BusinessRequest newWorkRequest = new BusinessRequest(this);
				newWorkRequest.request(this,
						HttpRequestID.ADD_COMMENT.ordinal(),
						Utily.getWholeUrl(Global.ADD_COMMENT_URL),
						vectorParam);
			} else {
				Toast.makeText(this, R.string.chat_msg_null, Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.smile) {
			emojiDialog = new EmojiDialog(this, this);
			emojiDialog.show();
		}

	}

	private void beginRequestData() {
		mWaittingDialog.show(this, this);
		mDataCache.request(this, this, HttpRequestID.REPLYLIST.ordinal(), mUrl,
				null);
	}

	/**
	 * 请求数据结束后解析数据
	 * 
	 * @param errorCode
	 * @param listenerId
	 * @param responseString
	 */
	private void endRequestData(int errorCode, int listenerId,
			String responseString) {
		// errorCode 1 is treated as success; any other code just closes the waiting dialog and
		// leaves the list as it is.
		if (errorCode == 1) {
			parserJsonData(responseString);
		} else {
			mWaittingDialog.dismiss();
		}
	}

	/**
	 * 回复列表或者点赞数据
	 */
	private void parserJsonData(String responseString) {
		// The list is emptied before parsing, so a non-zero retcode or a parse exception leaves it
		// empty, and refreshUI is not called then.
		if (dataList != null) {
			dataList.clear();
		}
		try {
			mWaittingDialog.dismiss();
			JSONObject obj = Json.newJsonObject(responseString);
			// A missing retcode defaults to 1 and so counts as failure.
			int retcode = Json.getInteger(obj, "retcode", 1);
			if (retcode == 0) {
				JSONObject retdata = obj.getJSONObject("retdata");
				dataList = Json.getList(retdata, "pageRecords",
						CommentListModel.class);

				refreshUI();
			}
		} catch (Exception e) {
		}

	}

	// 请求接口回调
	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache arg3) {
		endRequestData(errorCode, listenerId, responseString);

	}

	// 等待框取消监听
	@Override
	public void onWaittingCancel() {
		if (mDataCache != null) {
			mDataCache.cancel();
		}

	}

	@Override
	public void onActivityBack(Bundle results) {
		super.onActivityBack(results);
		// 添加评论后返回数据
		if (results != null) {
			// A CommentListModel returned under "ret" goes to the top of the list.
			CommentListModel clm = (CommentListModel) results
					.getSerializable("ret");
			if (clm != null) {
				dataList.add(0, clm);
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onMoreBtnPressed(View clickedView, int index) {

	}

	@Override
	public void onPraiseBtnPressed(int index) {

	}

	@Override
	public void onDeleteBtnPressed(int index) {
	}

	// 添加评论和删除回复的请求响应
	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId,
			String responseString) {
		// One handler serves both the post and the delete request and picks the branch by
		// listenerId; the waiting dialog closes first in every case.
		mWaittingDialog.dismiss();
		int requestId = HttpRequestID.ADD_COMMENT.ordinal();
		try {
			if (listenerId == requestId) {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				if (retcode == 0) {
					Utily.showToast(this, retmsg);
					msgEdit.setText("");

					// The new reply is built from the login data, the saved text and the local
					// time rather than fetched again, and is added at the end of the list.
					CommentListModel cm = new CommentListModel();
					cm.avatar = Global.sLoginReturnParam.avatar;
					cm.nickname = Global.sLoginReturnParam.nickName;
					cm.comment = replyForSend;
					cm.createTime = getCurrTime();
					dataList.add(cm);

					refreshUI();
				} else {
					// 添加评论失败
					Utily.showToast(this, retmsg);
				}
			} else if (listenerId == HttpRequestID.DETELECOMMENT.ordinal()) {
				JSONObject obj = new JSONObject(responseString);
				Utily.showToast(this, obj.getString("retmsg"));
				if (obj.getInt("retcode") == 0) {
					// Removes the row at the index saved when delete was pressed.
					dataList.remove(deleteIndex);
					refreshUI();
				}
			}
		} catch (Exception e) {
			// 添加评论或删除失败
			Utily.showToast(this, getString(listenerId == requestId ? R.string.comment_fail : R.string.detele_fail));
		}

	}

	private String getCurrTime() {
		// Pattern gives a 24-hour local time, year-month-day then hours:minutes:seconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		String date = simpleDateFormat.format(new Date());
		return date;
	}

	@Override
	public void onShareToBtnPressed(View clickedView, int index) {

	}

	// 表情选择
	@Override
	public void onEmojiSelected(int index) {
		// 将选择的表情转化为id
		String text = "";
		// Pads the index to three digits: 7 gives "007", 42 gives "042", 123 stays "123".
		if (index < 10) {
			text = "00" + index;
		} else if (index < 100) {
			text = "0" + index;

		} else {
			text = "" + index;
		}

		/**
		 * 通过将字符串转换为span得到一个可编辑的文本
		 */
		Editable editV = msgEdit.getEditableText();
		int sel = msgEdit.getSelectionStart();
		// The token, for example "[007]", is five characters long, which is why the cursor later
		// moves by 5.
		editV.insert(sel, "[" + text + "]");
		msgEdit.setText(editV.toString());

		SmileyParser parser = new SmileyParser(this);
		// The whole box is re-rendered through SmileyParser after the plain-text insert.
		msgEdit.setText(parser.replace1(msgEdit, editV.toString()));
		msgEdit.setSelection(sel + 5);
		emojiDialog.dismiss();

	}

}
