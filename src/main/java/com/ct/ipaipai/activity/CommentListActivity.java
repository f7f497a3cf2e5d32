/*
 * Shows the comment list for one linked image and lets the user post and delete comments. The
 * image id, return index and author flag come from the launching intent, both on creation and when
 * the activity is reused, and build the list URL. DataCache loads that URL behind a waiting
 * dialog, and the JSON under retData.pageRecords becomes the adapter's rows. A delete first stores
 * its row index and id, asks for confirmation, then sends a BusinessRequest; the response handler
 * reads those stored fields back. Pressing back hands the deleted ids and the index to the
 * previous screen.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.CommentListAdapter;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.CommentListModel;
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
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity implements BusinessRequestListener, DataCacheListener, View.OnClickListener, WaitCancelListener, BtnPressedListener, AdapterView.OnItemClickListener {

	private TextView mTitleTextView;
	private Button mLeftButton;
	private Button mRightButton;
	/**
	 * Id of the image whose comments are shown; it is put into the list URL and passed on to
	 * CommentActivity.
	 */
	private String mImageLinkId;
	/**
	 * Not used here; it is returned unchanged when going back so the caller can find its own item.
	 */
	private String mIndex;
	private String mUrl;
	private ListView listView;
	/**
	 * Rows shown by the adapter. Parsing replaces it as a whole, a posted comment is inserted at
	 * position 0, and a delete removes one row by index.
	 */
	private List<Object> dataList = new Vector<Object>();
	private CommentListAdapter mAdapter;
	private DataCache mDataCache;
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	private boolean ifAuthor;
	/**
	 * Set when a delete button is pressed and read when the delete response arrives, so a second
	 * press before that response replaces the pending target.
	 */
	private int deleteIndex;
	private String deleteId;
	/**
	 * Ids of comments deleted successfully on this screen. It is cleared when a new intent arrives
	 * and returned on back.
	 */
	private ArrayList<String> deteleId = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commentlist);

		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.comment);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);

		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(this);
		mRightButton.setText(R.string.post_comment);

		Intent intent = getIntent();
		mImageLinkId = intent.getStringExtra("linkId");
		mIndex = intent.getStringExtra("index");
		ifAuthor = intent.getBooleanExtra("if_auther", false);

		// Example: for linkId "42" and type "1" the query ends in
		// "&linkId=42&cp=1&ps=10000000&type=1". That is page 1 with a huge page size, so every
		// comment arrives at once.
		mUrl = Utily.getWholeUrl(Global.VIEWCOMMENT_URL) + "&linkId=" + mImageLinkId + "&cp=1&ps=10000000&type=" + intent.getStringExtra("type");

		listView = (ListView) findViewById(R.id.comment_listview);
		listView.setOnItemClickListener(this);
		mAdapter = new CommentListAdapter(this);
		listView.setAdapter(mAdapter);
		mDataCache = new DataCache();
		// Passing this as the dialog listener lets cancelling the dialog reach onWaittingCancel.
		beginRequestData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 复用时重新加载评论（可能是另一张照片的）
		mImageLinkId = intent.getStringExtra("linkId");
		mIndex = intent.getStringExtra("index");
		ifAuthor = intent.getBooleanExtra("if_auther", false);
		mUrl = Utily.getWholeUrl(Global.VIEWCOMMENT_URL) + "&linkId=" + mImageLinkId + "&cp=1&ps=10000000&type=" + intent.getStringExtra("type");
		// Drop deletions from the previous image so that back does not report them for the new
		// one.
		deteleId.clear();
		beginRequestData();
	}

	private void refreshUI() {
		// The adapter gets this activity as its listener, which is how its delete buttons reach
		// onDeleteBtnPressed.
		mAdapter.setData(dataList, this, ifAuthor);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMoreBtnPressed(View v, int index) {

	}

	@Override
	public void onPraiseBtnPressed(int index) {

	}

	@Override
	public void onShareToBtnPressed(View v, int index) {

	}

	@Override
	public void onDeleteBtnPressed(int index) {

	}

	@Override
	public void onDeleteBtnPressed(int itemIndex, int commentIndex,
			final String id) {
		// Stored before the dialog because both the confirm callback and businessRequestDidFinish
		// read these fields.
		this.deleteIndex = commentIndex;
		this.deleteId = id;
		MessageDialog dialog = new MessageDialog();
		dialog.showDialogOKCancel(this, getString(R.string.detele_comment),
				new MessageDialogListener() {

					@Override
					public void onMessageDialogClick(MessageDialog dialog, int which) {
						// 1 = cancel, 0 = confirm
						if (which == 1) {
							dialog.dismissMessageDialog();
						}
						if (which == 0) {
							detele();
						}
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	private void detele() {
		// Unlike the list load, no cancel listener is given for this request.
		mWaittingDialog.show(this, null);
		List<NameValuePair> nvp = new Vector<NameValuePair>();
		nvp.add(new BasicNameValuePair("commentId", deleteId));
		BusinessRequest request = new BusinessRequest(this);
		// The DETELECOMMENT ordinal sends the reply down the delete branch of
		// businessRequestDidFinish.
		request.request(this, HttpRequestID.DETELECOMMENT.ordinal(), Utily.getWholeUrl(Global.DETELE_COMMENT), nvp);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_leftButton) {

			// deteleFlag is true even when nothing was deleted; the caller has to check the id
			// list.
			Bundle bundle = new Bundle();
			bundle.putBoolean("deteleFlag", true);
			bundle.putStringArrayList("deteleid", deteleId);
			bundle.putString("index", mIndex);
			ActivityManager.back(bundle);
		} else if (id == R.id.title_rightButton) {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("linkId", mImageLinkId);
			intent.putExtra("type", "1");
			// A posted comment comes back through onActivityBack under the key "ret".
			ActivityManager.startActivity(intent, CommentActivity.class.toString());
		}
	}

	private void beginRequestData() {
		mWaittingDialog.show(this, this);
		// The reply comes back through getDataFinished and then endRequestData.
		mDataCache.request(this, this, HttpRequestID.COMMENT_LIST.ordinal(), mUrl, null);
	}

	private void endRequestData(int errorCode, int listenerId, String response) {
		// Only errorCode 1 is parsed; any other value just closes the waiting dialog.
		if (errorCode != 0 && errorCode == 1) {
			parserJsonData(response);
		} else {
			mWaittingDialog.dismiss();
		}
	}

	private void parserJsonData(String response) {
		// The old rows are cleared first, so a failed parse leaves an empty list rather than the
		// previous image's comments.
		if (dataList != null)
			dataList.clear();
		mAdapter.notifyDataSetChanged();
		try {
			mWaittingDialog.dismiss();
			JSONObject jsonObject = Json.newJsonObject(response);
			int retCode = Json.getInteger(jsonObject, "retcode", 1);
			// Only retcode 0 fills the list; any other code leaves it empty.
			if (retCode == 0) {
				JSONObject jsonPageRecored = jsonObject.getJSONObject("retData");
				dataList = Json.getList(jsonPageRecored, "pageRecords", CommentListModel.class);
				refreshUI();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void getDataFinished(int errorCode, int listenerId, String response,
			DataCache dataCache) {
		endRequestData(errorCode, listenerId, response);
	}

	@Override
	public void onWaittingCancel() {
		// Only the list load is cancelled; a delete request is not affected.
		if (mDataCache != null)
			mDataCache.cancel();
	}

	@Override
	public void onActivityBack(Bundle resultSet) {
		super.onActivityBack(resultSet);
		if (resultSet != null) {
			CommentListModel clm = (CommentListModel) resultSet.getSerializable("ret");
			if (clm != null) {
				// Inserting at 0 puts the new comment at the top of the list.
				dataList.add(0, clm);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void businessRequestDidFinish(int statusCode, int listenerId, String response) {
		// Only delete replies are handled; other listener ids are ignored.
		if (listenerId == HttpRequestID.DETELECOMMENT.ordinal()) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(response);
				int code = jsonObject.getInt("retcode");
				String msg = jsonObject.getString("retmsg");
				if (code == 0) {
					Utily.showToast(this, msg);
					// Removes the row by the index stored when the button was pressed, before the
					// id is recorded for the caller.
					dataList.remove(deleteIndex);
					deteleId.add(deleteId);
					refreshUI();

					if (mWaittingDialog != null) {
						mWaittingDialog.dismiss();
					}
				} else {
					Utily.showToast(this, msg);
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
}
