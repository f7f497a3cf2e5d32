/*
 * Lets the user name and describe an image and upload it to a story. onCreate builds the form and
 * starts ReadBitmapTask, which loads the private file "effect.tmp" into mBitmapBytes in the
 * background while a waiting dialog is shown; if the read fails, the screen closes. The finish
 * button runs checkInput and then doUpload. doUpload may save a copy to the local album, builds
 * the upload URL with the encoded title, the description and the image size, and streams the bytes
 * through StreamFileUploader. Progress and the result arrive in onUploadStatusChanged, and
 * onDestroy deletes the temporary file.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.fentelin.basehttprequest.BaseHttpRequest;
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

import org.json.JSONObject;

/**
 * 上传作品信息
 * 
 */
public class UploadToStoryActivity extends Activity implements
		View.OnClickListener, BusinessRequestListener, WaitCancelListener,
		UploadListener {
	/**
	 * Shown while the temporary file is read, and dismissed in ReadBitmapTask.onPostExecute.
	 */
	private WaittingDialog mWaittingDialog = new WaittingDialog();

	// 要上传的作品的二进制数据
	private byte[] mBitmapBytes = null;

	// 顶部标题和取消按钮
	private Button mLeftButton;
	private TextView mTitleTextView;

	// 作品名称
	private EditText mTitle;
	// 作品描述
	private EditText mDesc;

	// 作品上传进度条
	private ProgressBar mUploadProgressBar;

	// 作品上传“完成”按钮
	private Button mUp;

	// 要上传的作品的标题
	private String title;
	// 要上传的作品的描述
	private String desc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is reported as a memory error, and the screen goes back.
		try {
			setContentView(R.layout.activity_uploadstory);

			mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
			mTitleTextView.setText(R.string.upload);

			mLeftButton = (Button) findViewById(R.id.title_leftButton);
			mLeftButton.setOnClickListener(this);
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftButton.setText(R.string.back);

			mUploadProgressBar = (ProgressBar) findViewById(R.id.save_photo_upload_progress);

			mTitle = (EditText) findViewById(R.id.story_title);
			mDesc = (EditText) findViewById(R.id.story_desc);

			mUp = (Button) findViewById(R.id.story_upload);
			mUp.setBackgroundDrawable(Utily.getStateDrawable(
					R.drawable.save_photo_finish_normal,
					R.drawable.save_photo_finish_hover,
					R.drawable.save_photo_finish_disable));

			mUp.setOnClickListener(this);

			// The dialog stays up until ReadBitmapTask.onPostExecute dismisses it after the read
			// finishes or fails.
			mWaittingDialog.show(this, null);
			new ReadBitmapTask().execute();
		} catch (Exception e) {
			Toast.makeText(this, "内存不足，操作失败！", Toast.LENGTH_LONG).show();
			ActivityManager.back(null);
			Log.s(this, UploadToStoryActivity.class.getName(), 96,
					null, e, "内存不足，onCreate()");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			finish();
		} else if (v == mUp) {
			if (checkInput()) {
				doUpload();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// deleteFile removes the file from the app's private storage, the same place
		// ReadBitmapTask opens it from.
		super.onDestroy();
		// 删除存储的效果图文件
		deleteFile("effect.tmp");
	}

	private void doUpload() {
		if (Config.getBoolean("save_when_share")) {
			// The album file name is the album path, then the hash code of the current millisecond
			// count written as a string, then ".jpg".
			String fileName = Global.sLocalAlbumPath
					+ String.valueOf(System.currentTimeMillis()).hashCode()
					+ ".jpg";
			FileUtily.saveBytes(fileName, mBitmapBytes);
		}
		// *注意，调用upLoadFile方法之后，使其自身不可用，直至上传返回之后才可用
		mUp.setEnabled(false);

		try {
			// 初始化文件上传类；Context为当前Activity的上下文；UploadListener为上传回调的监听器
			BaseFileUpload up = new StreamFileUploader(this, this);

			// 要上传的图片以流的方式传入
			InputStream is = new ByteArrayInputStream(mBitmapBytes);

			// The fields are overwritten with their encoded forms. checkInput reloads them from
			// the edit texts before every upload, so a retry does not encode them twice.
			title = URLEncoder.encode(title, "utf-8");
			desc = URLEncoder.encode(desc, "utf-8");

			// The image is decoded only to read its width and height for the URL.
			Bitmap bitmap = BitmapFactory.decodeByteArray(mBitmapBytes, 0,
					mBitmapBytes.length, null);

			// 组合上传路径
			String url = com.ct.ipaipai.global.Utily.getWholeUrl(Global.IMG_UPLOAD_URL)
					+ "&authorId="
					+ Global.sLoginReturnParam.uid
					+ "&name="
					+ title
					+ "&desc="
					+ desc
					+ "&storyId="
					+ Global.storyIdForUpload
					+ "&lat="
					+ 0
					+ "&lon="
					+ 0
					+ "&width="
					+ bitmap.getWidth()
					+ "&height="
					+ bitmap.getHeight()
					+ "&isNeedCompress=0";
			// The session id is inserted as a path parameter before the query. For example,
			// "host/up?a=1" becomes "host/up;jsessionid=X?a=1". If the URL has no '?', the
			// parameter and a trailing "?" are appended at the end.
			if (!TextUtils.isEmpty(BaseHttpRequest.JSESSION_ID)) {
				String[] s = url.split("\\?");
				if (null != s && s.length >= 2) {
					url = s[0] + ";jsessionid=" + BaseHttpRequest.JSESSION_ID
							+ "?";
					url += s[1];
				} else {
					url += ";jsessionid=" + BaseHttpRequest.JSESSION_ID + "?";
				}
			}

			// onUploadStatusChanged方法中可接收上传返回结果
			if (is != null) {
				try {
					// On a ByteArrayInputStream, available() is the full byte count. When the size
					// check reports an overflow, nothing is sent and the button is enabled again.
					boolean b = com.ct.ipaipai.global.Utily.isUploadSizeOverflow(this, is.available());
					if (!b) {
						up.upLoadFile(url, is, "upload");
					} else {
						mUp.setEnabled(true);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.s(this, UploadToStoryActivity.class.getName(), 164, null,
					e, "doUpload()");
		}
	}

	// 检查输入字符合法性，长度不能为空，且不能大于250个汉字
	private boolean checkInput() {
		// Both fields are required. In the description, each CJK ideograph counts twice against a
		// limit of 500. For example, 200 Chinese characters plus 120 Latin ones make 520 and are
		// rejected.
		title = mTitle.getText().toString();
		desc = mDesc.getText().toString();
		if (title.equals("") || title.length() < 1) {
			com.ct.ipaipai.global.Utily.showToast(
					this,
					getResources().getString(
							R.string.story_input_title_null));
			return false;
		} else if (desc.equals("") || desc.length() < 1) {
			com.ct.ipaipai.global.Utily.showToast(this, getResources().getString(
					R.string.story_input_desc_null));
			return false;
		} else {
			int descSize = desc.length();
			for (int i = 0; i < desc.length(); i++) {
				if (isChinese(desc.charAt(i)))
					descSize++;
			}
			if (descSize > 500) {
				com.ct.ipaipai.global.Utily.showToast(
						this,
						getResources().getString(
								R.string.story_input_full250));
				return false;
			}

			return true;
		}
	}

	public static boolean isChinese(char c) {
		// Only these three blocks count as Chinese. Punctuation and other CJK blocks count once in
		// checkInput.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
			return true;
		}
		return false;
	}

	@Override
	public void onWaittingCancel() {
	}

	@Override
	public void businessRequestDidFinish(int finishType, int listenerID,
			String responseString) {
		// Only finishType 1 is parsed. retmsg is shown whatever the retcode is, and retcode 0 also
		// goes back.
		mWaittingDialog.dismiss();
		// 请求成功时解析返回结果
		if (finishType == 1) {
			try {
				JSONObject json = new JSONObject(responseString);
				int retcode = json.getInt("retcode");
				String retmsg = json.getString("retmsg");
				if (retcode == 0) {
					Toast.makeText(this, retmsg, Toast.LENGTH_SHORT).show();
					ActivityManager.back(null);
				} else {
					Toast.makeText(this, retmsg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.s(this, UploadToStoryActivity.class.getName(), 242,
						null, e, "businessRequestDidFinish()," + responseString);
			}
		}
	}

	/**
	 * 上传返回结果 status:0 完成 3:progress 4:start
	 * object:String 返回的json字符串
	 */
	@Override
	public void onUploadStatusChanged(int status, int progress, Object object) {
		// A null object becomes an empty string, which fails JSON parsing and is handled as an
		// upload failure in the catch below.
		String responseString = "";
		if (object != null) {
			responseString = (String) object;
		}
		if (status == 0) {
			mUploadProgressBar.setProgress(progress);
			mUploadProgressBar.setVisibility(View.GONE);
			try {
				JSONObject json = new JSONObject(responseString);
				int retcode = json.getInt("retcode");
				if (retcode == 0) {
					Toast.makeText(this, R.string.upload_success,
							Toast.LENGTH_LONG).show();
					// finish runs before the result is passed on. If the tracked current activity
					// is MyStoryActivity, it gets "should_refresh" through onActivityBack.
					// Otherwise MyStoryActivity is opened when the login URL is non-empty, and the
					// app goes back when it is empty.
					finish();
					Bundle b = new Bundle();
					b.putBoolean("should_refresh", true);
					String tag = ActivityManager.getCurrentActivityTag();
					if (MyStoryActivity.class.toString().equals(tag)) {
						BaseActivity ba = ActivityManager.getCurrentActivity();
						ba.onActivityBack(b);
					} else {
						if (!"".equals(Global.sLoginReturnParam.url)) {
							Intent intent = new Intent(this,
									MyStoryActivity.class);
							intent.putExtra("viewerId",
									Global.sLoginReturnParam.uid);
							intent.putExtra("url",
									Global.sLoginReturnParam.url);
							ActivityManager.startActivity(intent,
									MyStoryActivity.class.toString());
						} else {
							ActivityManager.back(null);
						}
					}

				} else {
					Log.s(this, UploadToStoryActivity.class.getName(), 309, null, null,
							"onUploadStatusChanged()," + responseString);
					com.ct.ipaipai.global.Utily.showToast(this, getString(R.string.upload_fail));
					mUp.setEnabled(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.s(this, UploadToStoryActivity.class.getName(), 315, null,
						e, "onUploadStatusChanged()," + responseString);
				com.ct.ipaipai.global.Utily.showToast(this, getString(R.string.upload_fail));
				mUp.setEnabled(true);
			}
		} else if (status == 3) {
			// 在文件上传过程中，接收返回进度
			mUploadProgressBar.setProgress(progress);
		} else if (status == 4) {
			// Status 4 shows the bar from 0, status 3 moves it, and status 0 hides it.
			mUploadProgressBar.setVisibility(View.VISIBLE);
			mUploadProgressBar.setProgress(0);
		}
	}

	/**
	 * 从临时文件中读取效果图的二进制数据
	 * 
	 */
	private class ReadBitmapTask extends AsyncTask<Bitmap, Integer, Void> {

		@Override
		protected Void doInBackground(Bitmap... arg0) {
			try {
				// The whole file is read in one read into a buffer sized by available(). Any
				// exception sets mBitmapBytes to null.
				FileInputStream fis = openFileInput("effect.tmp");
				mBitmapBytes = new byte[fis.available()];
				fis.read(mBitmapBytes);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
				mBitmapBytes = null;
				Log.s(UploadToStoryActivity.this, ReadBitmapTask.class.getName(), 341, null,
						e, "doInBackground()");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mWaittingDialog.dismiss();
			// Null bytes close the screen, so the upload button never acts without image data.
			if (mBitmapBytes == null) {
				finish();
			}
		}
	}
}
