/*
 * Shows the "at me" messages in a paged, pull-to-refresh XListView, with tab buttons that switch
 * to the comment and message screens and an edit mode used for deleting. Pages of 10 are fetched
 * through DataCache; getDataFinished passes each reply to parserJsonData, which appends its
 * records to dataList. When the server reports a next page, parserJsonData adds a marker row with
 * id "-100"; tapping it, or loading more, requests page + 1 and strips the marker before
 * appending. Unread counts for all three tabs arrive in the intent extras and are passed on when
 * switching tabs. Deletes go through BusinessRequest, and a row is removed only after a success
 * reply.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.RecentContactAdapter;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.RecentContactModel;
import com.ct.ipaipai.view.XListView;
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
import org.json.JSONObject;

public class MsgAtMeActivity extends BaseActivity implements DataCacheListener, View.OnClickListener,
		AdapterView.OnItemClickListener, WaitCancelListener, BtnPressedListener, BusinessRequestListener, XListView.IXListViewListener {
	private DataCache mDataCache;
	private RecentContactAdapter mAdapter;
	private XListView listView;
	/**
	 * Shared with the adapter through setData; onRefresh replaces it with a new Vector and hands
	 * that to the adapter.
	 */
	private List<RecentContactModel> dataList = new Vector<RecentContactModel>();
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	/**
	 * Set in onDeleteBtnPressed and read when the delete reply arrives, so the list must not
	 * change in between.
	 */
	private int deleteIndex;
	private TextView msgNum;
	private Button tabComment;
	private Button tabAtMe;
	private Button tabMessage;
	private Button mRightButton;
	/**
	 * 0 means normal view and 1 means edit mode; the right title button toggles it and mirrors it
	 * into the adapter.
	 */
	private int status = 0;
	private int msgCountComment = 0;
	private int msgCountAt = 0;
	private int msgCountMsg = 0;
	private TextView commentNum;
	private TextView atNum;
	/**
	 * 1-based page number, sent as currentPage.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		Bundle bundle = getIntent().getExtras();

		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setOnClickListener(this);
		mRightButton.setText(R.string.edit);

		listView = (XListView) findViewById(R.id.listview);

		mAdapter = new RecentContactAdapter(this, this, RecentContactAdapter.PAGE_AT, 0);
		mAdapter.setXListView(listView);
		listView.setAdapter(mAdapter);

		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		tabComment = (Button) findViewById(R.id.btn_comment);
		tabComment.setOnClickListener(this);
		tabAtMe = (Button) findViewById(R.id.btn_at);
		tabAtMe.setOnClickListener(this);
		tabMessage = (Button) findViewById(R.id.btn_message);
		tabMessage.setOnClickListener(this);
		commentNum = (TextView) findViewById(R.id.comment_num);
		atNum = (TextView) findViewById(R.id.at_num);
		msgNum = (TextView) findViewById(R.id.message_num);
		// The launching intent must carry extras, because showNumber reads from the bundle without
		// a null check.
		showNumber(bundle);
		refresh();
	}

	private void refresh() {
		// Marks the at-me tab as selected and disabled, since it is the current screen.
		changeTab(tabAtMe);
		// A fresh DataCache on each refresh; beginRequestData requires it to exist.
		mDataCache = new DataCache();
		beginRequestData();
	}

	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);
		// Coming back from another screen reloads from page 1 with an empty list.
		dataList.clear();
		mAdapter.notifyDataSetChanged();
		page = 1;
		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showNumber(intent.getExtras());
		// A new launch can bring new unread counts, so the badges are updated and the list reloads
		// from page 1.
		onRefresh();
	}

	private void showNumber(Bundle bundle) {
		msgCountComment = bundle.getInt("comment_count");
		msgCountAt = bundle.getInt("at_count");
		msgCountMsg = bundle.getInt("msg_count");

		// Counts from 1 to 10 are shown as a number; above 10 the badge is made visible with no
		// number set; 0 or less leaves visibility as it was. For example, 15 shows the badge
		// without the text 15.
		if ((msgCountComment > 0) && (msgCountComment <= 10)) {
			commentNum.setVisibility(View.VISIBLE);
			commentNum.setText(Integer.toString(msgCountComment));
		} else if (msgCountComment > 10) {
			commentNum.setVisibility(View.VISIBLE);
		}

		if (msgCountAt > 0 && msgCountAt <= 10) {
			atNum.setVisibility(View.VISIBLE);
			atNum.setText(Integer.toString(msgCountAt));
		} else if (msgCountAt > 10) {
			atNum.setVisibility(View.VISIBLE);
		}

		if (msgCountMsg > 0 && msgCountMsg <= 10) {
			msgNum.setVisibility(View.VISIBLE);
			msgNum.setText(Integer.toString(msgCountMsg));
		} else if (msgCountMsg > 10) {
			msgNum.setVisibility(View.VISIBLE);
		}

	}

	private void refreshUI() {
		// Opening this list counts the at-me messages as read; the zeroed count is what
		// switchMsgActivity passes on.
		msgCountAt = 0;
		atNum.setVisibility(View.GONE);// 读了at,就去掉红色，隐藏掉
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_rightButton:
			if (status == 0) {
				mRightButton.setText(R.string.done);

				status = 1;
				mAdapter.setStatus(1);
			} else {
				mRightButton.setText(R.string.edit);

				status = 0;
				mAdapter.setStatus(0);
			}
			mAdapter.notifyDataSetChanged();
			break;

		case R.id.btn_comment:
			switchMsgActivity(MsgCommentActivity.class);
			break;
		case R.id.btn_message:
			switchMsgActivity(MsgMessageActivity.class);
			break;
		case R.id.more:
			// Moves to the next page; the parser appends its records to the ones already listed.
			page++;
			beginRequestData();
			break;

		default:
			break;
		}
	}

	/**
	 * Carries all three unread counts, so the next screen can show the same badges.
	 */
	private void switchMsgActivity(Class cls) {
		Intent intent = new Intent(this, cls);
		Bundle bundle = new Bundle();
		bundle.putInt("comment_count", msgCountComment);
		bundle.putInt("at_count", msgCountAt);
		bundle.putInt("msg_count", msgCountMsg);
		intent.putExtras(bundle);

		ActivityManager.startActivity(intent, cls.toString());
	}

	/**
	 * Only the comment and message tabs are reset here before the given view is marked selected
	 * and disabled.
	 */
	private void changeTab(View view) {
		tabComment.setSelected(false);
		tabMessage.setSelected(false);

		tabComment.setEnabled(true);
		tabMessage.setEnabled(true);

		view.setSelected(true);
		view.setEnabled(false);
	}

	/**
	 * 开始请求数据
	 */
	private void beginRequestData() {

		mWaittingDialog.show(this, this);

		// Page size is fixed at 10; for page 2 the query adds currentPage=2&pageSize=10.
		String url = Utily.getWholeUrl(Global.MSG_RECENT_ATME_URL) + "&currentPage=" + page + "&pageSize=" + 10;
		// The reply arrives in getDataFinished.
		mDataCache.request(this, this, HttpRequestID.MSG_RECENT.ordinal(), url, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with request code 788 and RESULT_OK requests the current page again, and its
		// records are appended to dataList.
		if (requestCode == 788 && resultCode == RESULT_OK) {
			beginRequestData();
		}
	}

	private void endRequestData(int responseCode, int listenerId, String json) {
		// Only responseCode 1 is parsed; any other code just closes the waiting dialog.
		if (responseCode == 1) {
			parserJsonData(json);
		} else {
			mWaittingDialog.dismiss();
		}
	}

	@SuppressWarnings("unused")
	private void parserJsonData(String json) {
		try {
			// Dismissed before parsing, so a parse exception, which is caught and ignored below,
			// cannot leave it showing.
			mWaittingDialog.dismiss();
			JSONObject jsobjs = Json.newJsonObject(json);
			// A missing retcode defaults to 1, so the list is left unchanged.
			int retcode = Json.getInteger(jsobjs, "retcode", 1);
			if (retcode == 0) {
				JSONArray jsarrs = jsobjs.getJSONObject("retdata").getJSONArray("pageRecords");
				boolean hasNextPage = jsobjs.getJSONObject("retdata").getBoolean("hasNextPage");
				boolean hasPreviousPage = jsobjs.getJSONObject("retdata").getBoolean("hasPreviousPage");

				// 去掉末尾的“加载更多”项
				if (dataList.size() > 0) {
					int dataLen = dataList.size();
					// Removes every trailing marker row; for example, [a, b, marker] becomes [a,
					// b] before the new page is appended.
					while ((dataLen > 0) && ("-100".equals(dataList.get(dataLen - 1).id))) {
						dataList.remove(dataLen - 1);
						dataLen = dataList.size();
					}
				}

				for (int i = 0; i < jsarrs.length(); i++) {
					RecentContactModel rm = new RecentContactModel();
					JSONObject nodeObj = jsarrs.getJSONObject(i);

					// getString throws on a missing field, which stops the loop; rows added before
					// that stay in the list, and refreshUI is skipped.
					rm.iconUrl = nodeObj.getString("imgUrl");
					rm.name = nodeObj.getString("nickname");
					rm.id = nodeObj.getString("id");
					rm.linkId = nodeObj.getString("linkId");
					rm.msg = nodeObj.getString("comment");
					rm.time = nodeObj.getString("createTime");
					dataList.add(rm);
				}

				// The marker goes last, so tapping its position in onItemClick requests the next
				// page.
				if (hasNextPage) {
					RecentContactModel rm = new RecentContactModel();
					rm.id = "-100";
					dataList.add(rm);
				}

				refreshUI();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void getDataFinished(int responseCode, int listenerId, String json, DataCache dataCache) {
		endRequestData(responseCode, listenerId, json);
		// Both loading indicators stop whatever the outcome, including a failed request.
		listView.stopLoadMore();
		listView.stopRefresh();
	}

	@Override
	public void onWaittingCancel() {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// The size check guards positions outside dataList before id is read.
		if (dataList.size() > position && dataList.get(position).id.equals("-100")) {
			page++;
			beginRequestData();
		} else if (dataList.size() > position) {
			String linkId = dataList.get(position).linkId;
			String[] heHeArr = new String[1];
			heHeArr[0] = linkId;
		Intent intent = new Intent(this, PhotoDetailActivity.class);
			// The detail screen receives the row position and the linkId of the message.
			intent.putExtra("around_index", position);
			intent.putExtra("id", linkId);
			intent.putExtra("id", dataList.get(position).linkId);
			ActivityManager.startActivity(intent, PhotoDetailActivity.class.toString());
		}
	}

	@Override
	public void onPraiseBtnPressed(int index) {

	}

	@Override
	public void onShareToBtnPressed(View v, int index) {

	}

	@Override
	public void onDeleteBtnPressed(int index) {
		deleteIndex = index;
		mWaittingDialog.show(this, this);
		List<NameValuePair> params = new Vector<NameValuePair>();
		// The server's otherUid parameter is the row's linkId.
		params.add(new BasicNameValuePair("otherUid", dataList.get(index).linkId));
		// A new request object per delete; its reply comes back through businessRequestDidFinish
		// with the MSG_DEL ordinal.
		BusinessRequest br = new BusinessRequest(this);
		String url = Utily.getWholeUrl(Global.MSG_DEL_URL);
		br.request(this, HttpRequestID.MSG_DEL.ordinal(), url, params);
	}

	@Override
	public void onMoreBtnPressed(View v, int index) {

	}

	@Override
	public void onDeleteBtnPressed(int itemIndex, int commentIndex, String id) {

	}

	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId, String body) {
		if (listenerId == HttpRequestID.MSG_DEL.ordinal()) {
			mWaittingDialog.dismiss();
			// The row is removed only when errorCode is non-zero, the body is non-empty and the
			// retcode is 0.
			if (errorCode != 0 && !Utily.isStringEmpty(body)) {
				try {
					JSONObject jo = Json.newJsonObject(body);
					int retcode = Json.getInteger(jo, "retcode", 1);
					if (retcode == 0) {
						dataList.remove(deleteIndex);
						refreshUI();
					}
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void onRefresh() {
		// The list is replaced, not cleared, and the adapter is pointed at the new one before
		// refresh builds a new DataCache and requests page 1.
		dataList = new Vector<RecentContactModel>();
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
		page = 1;
		refresh();
	}

	@Override
	public void onLoadMore() {
		// Same as tapping the marker row: the next page is requested and appended.
		page++;
		beginRequestData();
	}

}
