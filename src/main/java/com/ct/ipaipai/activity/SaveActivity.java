/*
 * Screen where a filtered photo gets a name, description, address, category and optional activity,
 * and is then uploaded with optional Sina and QQ sharing. onCreate binds the views, fills defaults
 * from Global.sLoginReturnParam through refreshUI and starts ReadBitmapTask, which loads the
 * processed image bytes from the private file effect.tmp into mBitmapBytes; if that read fails,
 * the screen closes. The upload button goes through onClick, and sometimes checkFirstJoinActivity,
 * to reach doUpload, which builds a query URL and streams the bytes. Progress and the server reply
 * come back through onUploadStatusChanged, which on success opens the activity screen and a share
 * dialog. All these steps share mCategoryId, mActivityId, mActivityIndex and the two share flags;
 * "-1" means no activity or the private-only category.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.IPaiPaiApplication;
import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.fentelin.basehttprequest.BaseHttpRequest;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.config.Config;
import com.fentelin.file.FileUtily;
import com.fentelin.log.Log;
import com.fentelin.upload.BaseFileUpload;
import com.fentelin.upload.StreamFileUploader;
import com.fentelin.upload.UploadListener;
import com.fentelin.utily.Utily;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择上传的图片分类界面
 * 
 */
public class SaveActivity extends Activity implements View.OnClickListener, UploadListener {

	/**
	 * 保存标题条上的文字
	 */
	private TextView mTitleTextView;
	/**
	 * 返回按钮
	 */
	private Button mLeftButton;
	/**
	 * 完成按钮
	 */
	private Button mRightButton;
	/**
	 * 放置分类控件的layout
	 */
	private RelativeLayout mRlCategoryLayout;
	/**
	 * 放置活动控件的layout
	 */
	private RelativeLayout mRlActivityLayout;
	/**
	 * 放置新浪控件的layout
	 */
	private RelativeLayout mRlSinaLayout;
	/**
	 * 放置QQ控件的layout
	 */
	private RelativeLayout mRlQQLayout;

	/**
	 * 更新定位地址的按钮
	 */
	private Button mPhotoFetchButton;
	/**
	 * 显示定位地址的EditText
	 */
	private EditText mPhotoAddressEditText;
	/**
	 * 输入相片名字的EditText
	 */
	private EditText mPhtoNameEditText;
	/**
	 * 输入相片描述的EditText
	 */
	private EditText mPhotoDescEditText;
	/**
	 * 上传按钮
	 */
	private Button mUploadButton;
	/**
	 * 显示上传进度的ProgressBar
	 */
	private ProgressBar mUploadProgressBar;

	/**
	 * 分类是否选中的复选框
	 */
	private CheckBox mCategoryCheckBox;
	/**
	 * 显示分类名字的TextView
	 */
	private TextView mCategoryTextView;
	/**
	 * 活动是否选中的复选框
	 */
	private CheckBox mActivityCheckBox;
	/**
	 * 显示活动名字的TextView
	 */
	private TextView mActivityTextView;
	/**
	 * 新浪是否选中的复选框
	 */
	private CheckBox mSinaCheckBox;
	/**
	 * 显示新浪绑定状况的TextView
	 */
	private TextView mSinaBindStatusTextView;
	/**
	 * QQ是否选中的复选框
	 */
	private CheckBox mQQCheckBox;
	/**
	 * 显示QQ绑定状态的TextView
	 */
	private TextView mQQBindStatusTextView;

	/**
	 * 图片的类别对应的id
	 */
	private String mCategoryId;
	/**
	 * 活动名称对应的id
	 */
	private String mActivityId;
	/**
	 * 选中新浪
	 */
	private boolean mSharedToSina;
	/**
	 * 选中QQ
	 */
	private boolean mSharedToQQ;
	/**
	 * 类别数组中的索引
	 */
	private int mCategoryIndex;
	/**
	 * 活动数组中的索引
	 */
	private int mActivityIndex;
	/**
	 * 上传之后图片的url
	 */
	private String mUploadedImgUrl;
	/**
	 * 处理后的图片数据
	 */
	private byte[] mBitmapBytes;

	/** 等待对话框 */
	private WaittingDialog mWaittingDialog = new WaittingDialog();

	private WaittingDialog waittingDialog = new WaittingDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup, including a failed view lookup or a failed read of defaults
		// from Global.sLoginReturnParam, is reported as low memory and the screen is backed out
		// through ActivityManager.
		try {
			LayoutInflater factory = getLayoutInflater();
			View viewRoot = factory.inflate(R.layout.save, null);
			setContentView(viewRoot);

			mTitleTextView = (TextView) viewRoot.findViewById(R.id.title_center_txt);
			mTitleTextView.setText(R.string.share);

			mLeftButton = (Button) viewRoot.findViewById(R.id.title_leftButton);
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftButton.setOnClickListener(this);
			mRightButton = (Button) viewRoot.findViewById(R.id.title_rightButton);
			mRightButton.setOnClickListener(this);
			// The right title button has a listener but is hidden, so in practice only the left
			// button closes the screen from the title bar.
			mRightButton.setVisibility(View.INVISIBLE);
			mRightButton.setText(R.string.finish);

			mPhotoFetchButton = (Button) viewRoot.findViewById(R.id.save_photo_fetch_address_btn);
			mPhotoFetchButton.setBackgroundResource(R.drawable.title_refresh_reload);
			mPhotoFetchButton.setText(R.string.refresh);
			mPhotoAddressEditText = (EditText) viewRoot.findViewById(R.id.save_photo_address);
			mUploadProgressBar = (ProgressBar) viewRoot.findViewById(R.id.save_photo_upload_progress);
			mPhtoNameEditText = (EditText) viewRoot.findViewById(R.id.save_photo_theme);
			mPhotoDescEditText = (EditText) viewRoot.findViewById(R.id.save_photo_desc);

			mRlCategoryLayout = (RelativeLayout) viewRoot.findViewById(R.id.rlCategory);
			mCategoryCheckBox = (CheckBox) viewRoot.findViewById(R.id.save_photo_cbcategory);
			mCategoryTextView = (TextView) viewRoot.findViewById(R.id.save_photo_category);

			mRlActivityLayout = (RelativeLayout) viewRoot.findViewById(R.id.rlActivity);
			mActivityCheckBox = (CheckBox) viewRoot.findViewById(R.id.save_photo_cbactivity);
			mActivityTextView = (TextView) viewRoot.findViewById(R.id.save_photo_activity);

			mRlSinaLayout = (RelativeLayout) viewRoot.findViewById(R.id.rlSina);
			mSinaCheckBox = (CheckBox) viewRoot.findViewById(R.id.save_photo_cbsina);
			mSinaBindStatusTextView = (TextView) viewRoot.findViewById(R.id.save_photo_sinaStatus);

			mRlQQLayout = (RelativeLayout) viewRoot.findViewById(R.id.rlQQ);
			mQQCheckBox = (CheckBox) viewRoot.findViewById(R.id.save_photo_cbqq);
			mQQBindStatusTextView = (TextView) viewRoot.findViewById(R.id.save_photo_qqStatus);

			mRlCategoryLayout.setOnClickListener(this);
			mRlActivityLayout.setOnClickListener(this);
			mRlSinaLayout.setOnClickListener(this);
			mRlQQLayout.setOnClickListener(this);

			mUploadButton = (Button) viewRoot.findViewById(R.id.save_photo_finish);
			mUploadButton.setBackgroundDrawable(Utily.getStateDrawable(R.drawable.save_photo_finish_normal, R.drawable.save_photo_finish_hover,
					R.drawable.save_photo_finish_disable));
			mUploadButton.setOnClickListener(this);

			mPhotoFetchButton.setOnClickListener(this);

			// Each text field gets its own TextWatcherListener; the numeric argument differs per
			// field: 20 for the name, 50 for the description and 250 for the address.
			mPhtoNameEditText.addTextChangedListener(new TextWatcherListener(this, mPhtoNameEditText, null, 20, null));
			mPhotoDescEditText.addTextChangedListener(new TextWatcherListener(this, mPhotoDescEditText, null, 50, null));
			mPhotoAddressEditText.addTextChangedListener(new TextWatcherListener(this, mPhotoAddressEditText, null, 250, null));

			// refreshUI must run after all the views above are bound, because it writes into the
			// checkboxes and text views; it also overwrites the description with the chosen
			// activity's tag.
			refreshUI();
			mUploadedImgUrl = "";

			// The address is prefilled from the location last stored on the application object,
			// and the user can edit it before uploading.
			mPhotoAddressEditText.setText(IPaiPaiApplication.mLocationAddr);

			// 读取滤镜图片
			mWaittingDialog.show(this, null);
			// The waiting dialog opened here is dismissed in ReadBitmapTask.onPostExecute;
			// mBitmapBytes is filled only once the background read completes.
			new ReadBitmapTask().execute();

		} catch (Exception e) {
			Toast.makeText(this, "内存不足，操作失败！", Toast.LENGTH_LONG).show();
			ActivityManager.back(null);
			Log.s(this, SaveActivity.class.getName(), 153, null, e, "内存不足，onCreate()");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 清除“参与活动”的数据
		Global.activityIdForShare = -1;
		// The processed image file that ReadBitmapTask reads is removed here, so it does not
		// outlive this screen.
		deleteFile("effect.tmp");
	}

	/**
	 * 刷新UI控件的状态
	 */
	private void refreshUI() {
		// 设置图片分类初始值
		mCategoryIndex = 0;
		// Index 0 of photoCategory is the default category, and its code becomes mCategoryId.
		mCategoryCheckBox.setChecked(true);
		mCategoryTextView.setText(Global.sLoginReturnParam.photoCategory.get(0).name);
		mCategoryId = Global.sLoginReturnParam.photoCategory.get(0).code;

		// 设置活动的初始值
		mActivityIndex = 0;
		// With no current activities, the row is disabled and the values index -1 and id "-1" mark
		// "no activity" for onClick, checkFirstJoinActivity and doUpload.
		if (Global.sLoginReturnParam.currentActivity.size() <= 0) {
			mRlActivityLayout.setEnabled(false);
			mActivityTextView.setText(R.string.no_activity);
			mActivityIndex = -1;
			mActivityId = "-1";
			mPhotoDescEditText.setText("");
		} else {
			mActivityCheckBox.setChecked(true);

			// When Global.activityIdForShare was preset, the activity with the matching string id
			// is selected; if none matches, index 0 stays selected. Example: activityIdForShare 12
			// and ids ["7","12"] give index 1.
			if (Global.activityIdForShare != -1) {
				for (int i = 0; i < Global.sLoginReturnParam.currentActivity.size(); i++) {
					if (Global.sLoginReturnParam.currentActivity.get(i).id.equals(String.valueOf(Global.activityIdForShare))) {
						mActivityIndex = i;
						break;
					}
				}
			}

			mActivityTextView.setText(Global.sLoginReturnParam.currentActivity.get(mActivityIndex).name);
			mActivityId = Global.sLoginReturnParam.currentActivity.get(mActivityIndex).id;
			// The activity's tag prefills the description and replaces any text already there.
			mPhotoDescEditText.setText(Global.sLoginReturnParam.currentActivity.get(mActivityIndex).tag);
		}

		// QQ绑定状态
		if (Global.sLoginReturnParam.isBindQQ == 1) {
			mQQBindStatusTextView.setText(R.string.t_binded);
			mQQCheckBox.setChecked(true);
			mSharedToQQ = true;
		} else {
			mQQBindStatusTextView.setText(R.string.t_unbind);
			mQQCheckBox.setChecked(false);
			mSharedToQQ = false;
		}

		// 新浪绑定状态
		if (Global.sLoginReturnParam.isBindSina == 1) {
			mSinaBindStatusTextView.setText(R.string.t_binded);
			mSinaCheckBox.setChecked(true);
			mSharedToSina = true;
		} else {
			mSinaBindStatusTextView.setText(R.string.t_unbind);
			mSinaCheckBox.setChecked(false);
			mSharedToSina = false;
		}
	}

	/**
	 * 读取滤镜图片的后台线程类
	 * 
	 */
	private class ReadBitmapTask extends AsyncTask<Bitmap, Integer, Void> {

		@Override
		protected Void doInBackground(Bitmap... params) {
			try {
				// The array is sized from available() on the opened private file and then filled
				// with a single read call.
				FileInputStream fis = openFileInput("effect.tmp");
				mBitmapBytes = new byte[fis.available()];
				fis.read(mBitmapBytes);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure leaves mBitmapBytes null, which onPostExecute treats as the signal
				// to close the screen.
				mBitmapBytes = null;
				Log.s(SaveActivity.this, ReadBitmapTask.class.getName(), 716, null, e, "读取图片失败，doInBackground()");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread: it closes the waiting dialog opened in onCreate and finishes
			// the activity when no image bytes were read.
			mWaittingDialog.dismiss();
			if (mBitmapBytes == null) {
				finish();
			}
		}

	}

	/**
	 * 向服务器上传图片
	 */
	private void doUpload() {

		// When the save_when_share setting is on, a local copy is written to the album path; the
		// file name is the hash code of the current millisecond timestamp's text, followed by
		// ".jpg".
		if (Config.getBoolean("save_when_share")) {
			int hashCode = String.valueOf(System.currentTimeMillis()).hashCode();
			String path = Global.sLocalAlbumPath + hashCode + ".jpg";
			FileUtily.saveBytes(path, mBitmapBytes);
		}

		// 保存分享状态
		Config.saveBoolean("share_to_qq", mSharedToQQ);
		Config.saveBoolean("share_to_sina", mSharedToSina);

		// 禁用按钮
		mUploadButton.setEnabled(false);

		// 准备各种参数
		String tmpActivityId = mActivityId;
		String authorName = Global.sLoginReturnParam.nickName;
		String photoName = mPhtoNameEditText.getText().toString();
		String photoDesc = mPhotoDescEditText.getText().toString();
		String photoAddress = mPhotoAddressEditText.getText().toString();
		// isOpen stays 1 unless the private-only category (code "-1") is chosen, in which case it
		// becomes 0.
		int isOpen = 1;
		if (mCategoryId.equals("-1")) {
			isOpen = 0;
		}
		// The "-1" no-activity value is sent as an empty activityId parameter rather than as "-1".
		boolean isNoActivity = mActivityId.equals("-1");
		
		try {
			if (isNoActivity)
				tmpActivityId = "";

			// This activity is passed as the UploadListener, so progress and the server reply
			// arrive in onUploadStatusChanged.
			BaseFileUpload up = new StreamFileUploader(this, this);
			// 图片文件
			InputStream is = new ByteArrayInputStream(mBitmapBytes);

			String model = "";
			try {
				// The camera model comes from the EXIF data of the original local photo when a
				// path is set. The path is cleared after a successful read, so a later retry falls
				// back to Build.MODEL. EXIF errors are logged and otherwise ignored.
				if (Global.pathOfLocalPhotoForUpload != null) {
					ExifInterface exif = new ExifInterface(Global.pathOfLocalPhotoForUpload);
					model = exif.getAttribute(ExifInterface.TAG_MODEL);

					Global.pathOfLocalPhotoForUpload = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.s(SaveActivity.this, SaveActivity.class.getName(), 262, null, e, "doUpload()");
			}

			// ExifInterface.getAttribute returns null when the tag is absent, so both a null and
			// an empty model fall back to the device model.
			if (model == null || model.equals(""))
				model = Build.MODEL;

			// The free-text values are URL-encoded as UTF-8 because they are concatenated straight
			// into the query string; mCategoryId and tmpActivityId are appended as they are.
			authorName = URLEncoder.encode(authorName, "utf-8");
			photoName = URLEncoder.encode(photoName, "utf-8");
			photoDesc = URLEncoder.encode(photoDesc, "utf-8");
			photoAddress = URLEncoder.encode(photoAddress, "utf-8");
			model = URLEncoder.encode(model, "utf-8");

			// The image is decoded only to read its width and height for the query; if decoding
			// returns null, the size calls throw and the outer catch handles it.
			Bitmap bm = BitmapFactory.decodeByteArray(mBitmapBytes, 0, mBitmapBytes.length, null);
			// 请求URL
			String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.IMG_UPLOAD_URL) + "&authorId=" + Global.sLoginReturnParam.uid + "&authorName=" + authorName + "&name="
					+ photoName + "&desc=" + photoDesc + "&categoryId=" + mCategoryId + "&isOpen=" + isOpen + "&activityId=" + tmpActivityId
					+ "&shareSina=" + (mSharedToSina == true ? 1 : 0) + "&shareQQ=" + (mSharedToQQ == true ? 1 : 0) + "&lat="
					+ IPaiPaiApplication.mLocationLat + "&lon=" + IPaiPaiApplication.mLocationLon + "&model=" + model + "&address=" + photoAddress
					+ "&width=" + bm.getWidth() + "&height=" + bm.getHeight() + "&isNeedCompress=0";

			// When a session id is known, it is inserted as a path parameter before the query, so
			// "base?a=1" becomes "base;jsessionid=ID?a=1"; a URL without '?' gets
			// ";jsessionid=ID?" appended.
			if (!TextUtils.isEmpty(BaseHttpRequest.JSESSION_ID)) {
				String[] s = url.split("\\?");
				if (s != null && s.length >= 2) {
					url = s[0] + ";jsessionid=" + BaseHttpRequest.JSESSION_ID + "?";
					url += s[1];
				} else {
					url += ";jsessionid=" + BaseHttpRequest.JSESSION_ID + "?";
				}
			}

			// 启动上传
			if (is != null) {
				try {
					// On this ByteArrayInputStream, available() gives the byte count of
					// mBitmapBytes; the upload starts only when isUploadSizeOverflow returns
					// false, with "upload" as the third argument to upLoadFile.
					if (!com.ct.ipaipai.global.Utily.isUploadSizeOverflow(this, is.available())) {
						up.upLoadFile(url, is, "upload");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any failure while preparing the request shows the failure toast and re-enables the
			// upload button so the user can try again.
			e.printStackTrace();
			Log.s(SaveActivity.this, SaveActivity.class.getName(), 302, null, e, "doUpload()");
			com.ct.ipaipai.global.Utily.showToast(SaveActivity.this, getString(R.string.upload_fail));
			mUploadButton.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_leftButton:
			finish();
			break;
		case R.id.title_rightButton:
			finish();
			break;
		case R.id.rlCategory:
			showChooseCategoryDialog();
			break;
		case R.id.rlActivity:
			showChooseActivityDialog();
			break;
		case R.id.rlSina:
			// The Sina and QQ rows toggle the checkbox and share flag only when the account is
			// bound; otherwise they open the bind prompt with 1 for Sina or 2 for QQ.
			if (Global.sLoginReturnParam.isBindSina == 1) {
				boolean isChecked = mSinaCheckBox.isChecked();
				if (isChecked == true) {
					isChecked = false;
				} else {
					isChecked = true;
				}
				mSinaCheckBox.setChecked(isChecked);
				mSharedToSina = isChecked;
			} else {
				showWeiboBindDialig(1);
			}
			break;
		case R.id.rlQQ:
			if (Global.sLoginReturnParam.isBindQQ == 1) {
				boolean isChecked = mQQCheckBox.isChecked();
				if (isChecked == true) {
					isChecked = false;
				} else {
					isChecked = true;
				}
				mQQCheckBox.setChecked(isChecked);
				mSharedToQQ = isChecked;
			} else {
				showWeiboBindDialig(2);
			}
			break;
		case R.id.save_photo_finish:
			// With the activity box checked, both a photo name and an address are required; the
			// early return keeps the same branching below from running a second time.
			if (mActivityCheckBox.isChecked()) {
				if (mPhtoNameEditText.getText().toString().equals("") || mPhotoAddressEditText.getText().toString().equals("")) {
					com.ct.ipaipai.global.Utily.showToast(this, getString(R.string.nameandaddress));
				} else {
					// The first-join check is skipped when there is no activity or when the chosen
					// activity equals the one preset in Global.activityIdForShare.
					if (mActivityId.equals("-1") || mActivityId.equals(String.valueOf(Global.activityIdForShare))) {
						doUpload();
					} else {
						checkFirstJoinActivity();
					}
				}
				return;
			}

			// When the activity box is not checked, the same branching applies but the name and
			// address are not required.
			if (mActivityId.equals("-1") || mActivityId.equals(String.valueOf(Global.activityIdForShare))) {
				doUpload();
			} else {
				checkFirstJoinActivity();
			}
			break;
		default:
			break;
		}
	}

	private void checkFirstJoinActivity() {
		// A "-1" id needs no server check and goes straight to the upload.
		if (mActivityId.equals("-1")) {
			doUpload();
		} else {
			Vector<NameValuePair> params = new Vector<NameValuePair>();
			params.add(new BasicNameValuePair("activityId", mActivityId));
			// Sends the activityId to the join-activity URL; a reply status of 0 or empty data
			// goes straight to doUpload instead of blocking the upload.
			new BusinessRequest(this).request(new BusinessRequestListener() {
				@Override
				public void businessRequestDidFinish(int status, int code, String data) {
					if (status == 0 || com.ct.ipaipai.global.Utily.isStringEmpty(data)) {
						doUpload();
					} else {
						try {
							JSONObject dataObj = new JSONObject(data);
							// getInt throws when retcode is missing or not a number, and the catch
							// below turns that into an upload; the value itself is not used.
							dataObj.getInt("retcode");
							// flag defaults to 1 when absent. Only flag 0 shows the agreement text
							// in an OK/Cancel dialog, and only OK (index 0) uploads, so Cancel
							// sends nothing and leaves the button enabled.
							int flag = 1;
							if (!dataObj.isNull("flag"))
								flag = dataObj.getInt("flag");

							if (flag == 0) {
								String agreement = "";
								if (!dataObj.isNull("agreement"))
									agreement = dataObj.getString("agreement");

								MessageDialog dl = new MessageDialog();
								dl.showDialogOKCancel(SaveActivity.this, agreement, new MessageDialogListener() {
									@Override
									public void onMessageDialogClick(MessageDialog dialog, int clickItemIndex) {
										// 0 为确定，1 为取消
										if (clickItemIndex == 0) {
											doUpload();
										}
									}
								});
							} else {
								doUpload();
							}
						} catch (Exception e) {
							// A reply that cannot be parsed still leads to an upload, and the raw
							// data is logged.
							e.printStackTrace();
							doUpload();
							Log.s(SaveActivity.this, BusinessRequest.class.getName(), 449, null, e, "checkFirstJoinActivity()," + data);
						}
					}
				}

			}, HttpRequestID.IS_FIRST_ACTIVITY.ordinal(), com.ct.ipaipai.global.Utily.getWholeUrl(Global.IS_JOIN_ACTIVITY_URL), params);
		}
	}

	/**
	 * 显示"去绑定"对话框
	 * 
	 * @param flag 1 为新浪，2 为QQ
	 */
	private void showWeiboBindDialig(final int flag) {
		MessageDialog dl = new MessageDialog();
		dl.showDialogOKCancel(SaveActivity.this, getString(R.string.bind_weibo), new MessageDialogListener() {
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int clickItemIndex) {
				// Index 1 closes the dialog; index 0 opens the bind page in CommonBrowserActivity.
				if (clickItemIndex == 1) {
					dialog.dismissMessageDialog();
				}
				if (clickItemIndex == 0) {
					// fromWhere carries 1 for Sina or 2 for QQ, and the catch value comes from the
					// current Date's hash code, so the URL differs between calls.
					String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.T_BIND_URL) + "&fromWhere=" + flag + "&catch=" + new Date().hashCode();
					Intent i = new Intent(SaveActivity.this, CommonBrowserActivity.class);
					i.putExtra("url", url);

					if (flag == 1) {
						i.putExtra("title", getString(R.string.bind_t_sina));
						// The weibo extra is 1 for Sina and 0 for QQ, which is a different coding
						// from flag.
						i.putExtra("weibo", 1);
					} else if (flag == 2) {
						i.putExtra("title", getString(R.string.bind_t_qq));
						i.putExtra("weibo", 0);
					}

					i.putExtra("showfor", 1);
					// Request code 100 is matched in onActivityResult to refresh the bind state.
					startActivityForResult(i, 100);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the bind page returns OK, both rows are rebuilt from the bind flags in
		// Global.sLoginReturnParam, which re-checks any bound platform the user had turned off.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			// QQ绑定状态
			if (Global.sLoginReturnParam.isBindQQ == 1) {
				mQQBindStatusTextView.setText(R.string.t_binded);
				mQQCheckBox.setChecked(true);
				mSharedToQQ = true;
			} else {
				mQQBindStatusTextView.setText(R.string.t_unbind);
				mQQCheckBox.setChecked(false);
				mSharedToQQ = false;
			}

			// 新浪绑定状态
			if (Global.sLoginReturnParam.isBindSina == 1) {
				mSinaBindStatusTextView.setText(R.string.t_binded);
				mSinaCheckBox.setChecked(true);
				mSharedToSina = true;
			} else {
				mSinaBindStatusTextView.setText(R.string.t_unbind);
				mSinaCheckBox.setChecked(false);
				mSharedToSina = false;
			}
		}
	}

	/**
	 * 显示选择活动对话框
	 */
	private void showChooseActivityDialog() {
		// With no activities nothing is shown; otherwise the list gets one extra last item for not
		// joining.
		int length = Global.sLoginReturnParam.currentActivity.size();
		if (length > 0) {
			int i = 0;
			// 构造字符串数组
			CharSequence[] items = new CharSequence[length + 1];
			for (i = 0; i < Global.sLoginReturnParam.currentActivity.size(); i++) {
				items[i] = Global.sLoginReturnParam.currentActivity.get(i).name;
			}
			items[i] = getString(R.string.no_join_activity);
			// The no-activity index -1 maps to that last item. Example: 3 activities give items 0
			// to 2 plus item 3 for not joining, and index -1 preselects item 3.
			int tmpIndex = mActivityIndex == -1 ? length : mActivityIndex;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pick_activity_title);
			builder.setSingleChoiceItems(items, tmpIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Each choice first resets mActivityId to "-1", and only a real activity sets
					// it again, so the last item yields the no-activity value with index -1 and a
					// cleared description.
					mActivityIndex = item;
					mActivityId = "-1";

					if (item == Global.sLoginReturnParam.currentActivity.size()) {
						mActivityIndex = -1;
						mActivityCheckBox.setChecked(false);
						mActivityTextView.setText(getString(R.string.no_join_activity));
						mPhotoDescEditText.setText("");
					} else {
						mActivityCheckBox.setChecked(true);
						mActivityTextView.setText(Global.sLoginReturnParam.currentActivity.get(item).name);
						mActivityId = Global.sLoginReturnParam.currentActivity.get(item).id;
						mPhotoDescEditText.setText(Global.sLoginReturnParam.currentActivity.get(item).tag);
					}

					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * 显示选择分类的对话框
	 */
	private void showChooseCategoryDialog() {
		int length = Global.sLoginReturnParam.photoCategory.size();
		if (length > 0) {
			// 构造字符串数组
			CharSequence[] items = new CharSequence[length];
			for (int i = 0; i < Global.sLoginReturnParam.photoCategory.size(); i++) {
				items[i] = Global.sLoginReturnParam.photoCategory.get(i).name;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pick_category_title);
			// mCategoryIndex preselects the current category in the list.
			builder.setSingleChoiceItems(items, mCategoryIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mCategoryIndex = item;
					mCategoryId = Global.sLoginReturnParam.photoCategory.get(item).code;
					mCategoryTextView.setText(Global.sLoginReturnParam.photoCategory.get(item).name);

					// Code "-1" is the private-only category: it shows the prompt unless that is
					// suppressed, drops any activity and turns off both shares; choosing a normal
					// category later does not restore those settings.
					if (mCategoryId.equals("-1")) {
						showSaveToPrivatePrompt();
						// 仅保存到个人空间，清空分享与活动设置
						mActivityCheckBox.setChecked(false);
						mActivityId = "-1";
						mActivityIndex = -1;

						mActivityCheckBox.setChecked(false);
						mActivityTextView.setText(getString(R.string.no_join_activity));

						mQQCheckBox.setChecked(false);
						mSharedToQQ = false;

						mSinaCheckBox.setChecked(false);
						mSharedToSina = false;
					} else {
						mCategoryCheckBox.setChecked(true);
					}

					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * 仅保存到个人空间提示
	 */
	private void showSaveToPrivatePrompt() {
		// The prompt appears only for the "-1" category and only while no_save_to_privat_prompt is
		// false; the dialog cannot be cancelled, and OK stores the checkbox state, so checking it
		// hides future prompts.
		final boolean flag = Config.getBoolean("no_save_to_privat_prompt");
		if (mCategoryId.equals("-1") && !flag) {
			LayoutInflater factory = getLayoutInflater();
			View viewRoot = factory.inflate(R.layout.save_to_private_prompt, null);
			final CheckBox cb = (CheckBox) viewRoot.findViewById(R.id.save_to_private_prompt_cb);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.messagedialog_title).setCancelable(false).setView(viewRoot)
					.setPositiveButton(R.string.messagedialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							Config.saveBoolean("no_save_to_privat_prompt", cb.isChecked());
							dialog.dismiss();
						}
					});
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	public void onUploadStatusChanged(int currentStatus, int percent, Object data) {
		// 服务器返回的数据
		String jsonData = (String) data;
		if (null == jsonData) {
			jsonData = "";
		}

		// 响应状态：0 完成，3 上传中，4 开始
		if (currentStatus == 0) {
			// On completion the bar is hidden and the reply is parsed; retcode 0 counts as
			// success.
			mUploadProgressBar.setProgress(percent);
			mUploadProgressBar.setVisibility(View.GONE);

			try {
				JSONObject dataObj = new JSONObject(jsonData);
				int retcode = dataObj.getInt("retcode");
				if (retcode == 0) {
					Toast.makeText(this, R.string.upload_success, Toast.LENGTH_LONG).show();
					System.out.println("upload result:" + dataObj);

					// imgUrl and content are optional, and missing values become empty strings.
					mUploadedImgUrl = dataObj.isNull("imgUrl") ? "" : dataObj.getString("imgUrl");
					String imgId = dataObj.isNull("content") ? "" : dataObj.getString("content");
					System.out.println("##imgId:" + imgId + " " + mUploadedImgUrl);
					// 跳到活动界面
					finish();
					// The activity screen is started through ActivityManager after this screen
					// finishes; the share dialog follows only when an image URL came back, and it
					// carries the activity index (-1 for none), the name, the URL and the image
					// id.
					Intent i = new Intent(this, ActivityActivity.class);
					ActivityManager.startActivity(i, ActivityActivity.class.toString());

					// 弹出分享界面
					if (!com.ct.ipaipai.global.Utily.isStringEmpty(mUploadedImgUrl)) {
						i = new Intent(this, ShareToContactDialog.class);
						i.putExtra("activityIdIndex", mActivityIndex);
						i.putExtra("photoName", mPhtoNameEditText.getText().toString());
						i.putExtra("photoUrl", mUploadedImgUrl);
						i.putExtra("imgId", imgId);
						startActivity(i);
					}
				} else {
					// A non-zero retcode, like malformed JSON in the catch below, shows the
					// failure toast and re-enables the upload button.
					com.ct.ipaipai.global.Utily.showToast(SaveActivity.this, getString(R.string.upload_fail));
					Log.s(this, SaveActivity.class.getName(), 685, null, null, "上传失败，onUploadStatusChanged()," + jsonData);
					mUploadButton.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				com.ct.ipaipai.global.Utily.showToast(SaveActivity.this, getString(R.string.upload_fail));
				Log.s(this, SaveActivity.class.getName(), 691, null, e, "上传失败，onUploadStatusChanged()," + jsonData);
				mUploadButton.setEnabled(true);
			}
		} else if (currentStatus == 3) {
			// Status values other than 0, 3 and 4 are ignored.
			mUploadProgressBar.setProgress(percent);
		} else if (currentStatus == 4) {
			mUploadProgressBar.setVisibility(View.VISIBLE);
			mUploadProgressBar.setProgress(0);
		}
	}
}
