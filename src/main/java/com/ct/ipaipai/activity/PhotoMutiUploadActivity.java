/*
 * Uploads a batch of local photos one at a time to the image upload endpoint under a chosen
 * category. onCreate reads the photo count and paths plus an optional category id from the intent
 * extras, falling back to the first category in the login result; refreshCategory then finds that
 * category's index and label. Pressing upload calls doUpload for the photo at cursor. Each upload
 * reply arrives in onUploadStatusChanged, which advances cursor and calls doUpload again until the
 * last photo succeeds. Choosing the category with code "-1" sends the photos as not open and may
 * show a one-time prompt.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.PhotoHallCatModel;
import com.fentelin.basehttprequest.BaseHttpRequest;
import com.fentelin.config.Config;
import com.fentelin.log.Log;
import com.fentelin.upload.BaseFileUpload;
import com.fentelin.upload.StreamFileUploader;
import com.fentelin.upload.UploadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PhotoMutiUploadActivity extends Activity implements View.OnClickListener, UploadListener {
	
	private int isOpen = 1;
	
	private TextView mCategoryTextView;
	private RelativeLayout mRlCategoryLayout;
	private TextView mTitleTextView;
	
	private Button uploadButton;
	private Button cancelButton;
	private ProgressBar uploadProgress;
	private TextView uploadPrompt;
	
	private int photoCount;//图片总数量
	private String[] photoPaths;//图片路径数组
	private String mCategoryId;//上传的分类
	/**
	 * Stays below photoCount, because it is only incremented after a successful reply while cursor
	 * < photoCount - 1.
	 */
	private int cursor = 0;//当前上传的图片下标
	
	private  BaseFileUpload mFileUploader;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
		
		setContentView(R.layout.activity_multi_upload);
		

		uploadButton = (Button) findViewById(R.id.upload_ok);
		uploadButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.upload_cancel);
		cancelButton.setOnClickListener(this);
		uploadProgress = (ProgressBar) findViewById(R.id.upload_progress);
		uploadPrompt = (TextView) findViewById(R.id.upload_prompt);
		
		
		mCategoryTextView = (TextView) findViewById(R.id.save_photo_category);
		mRlCategoryLayout = (RelativeLayout) findViewById(R.id.rlCategory);
		mRlCategoryLayout.setOnClickListener(this);
		
		// Shows the first category before the intent extras are read; the code set here is
		// overwritten at once below.
		mCategoryTextView.setText(Global.sLoginReturnParam.photoCategory.get(0).name);
		mCategoryId = Global.sLoginReturnParam.photoCategory.get(0).code;
		
		Bundle bundle = getIntent().getExtras();
		photoCount = bundle.getInt("photo_count");
		photoPaths = bundle.getStringArray("photo_paths");
		// getInt yields -100 when the extra is absent and the int is then turned into a string, so
		// a missing id reads as "-100" and is replaced by the first category's code.
		mCategoryId = bundle.getInt("categoryId",-100)+"";
		if(mCategoryId.equals("-100")){
			mCategoryId = Global.sLoginReturnParam.photoCategory.get(0).code;
		}
		refreshCategory();
		
	}

	/**
	 * Position of mCategoryId in the login category list; the choice dialog uses it as the
	 * preselected item.
	 */
	private int mCategoryIndex = 0;
	private void refreshCategory(){
		// If no category code matches, mCategoryIndex keeps its previous value (0 at start) and
		// that category's name is shown, while mCategoryId keeps the unmatched code.
		if(!mCategoryId.equals("-100")){
			int size = Global.sLoginReturnParam.photoCategory.size();
			for (int i = 0; i < size; i++) {
				PhotoHallCatModel phcm = Global.sLoginReturnParam.photoCategory.get(i);
				if(phcm.code.equals(mCategoryId)){
					mCategoryIndex = i;
					break;
				}
			}
			mCategoryTextView.setText(Global.sLoginReturnParam.photoCategory.get(mCategoryIndex).name);
			showSaveToPrivatePrompt();
		}
	}
	
	private void doUpload()
	{
		 uploadButton.setEnabled(false);
		 uploadProgress.setVisibility(View.VISIBLE);
		 uploadPrompt.setVisibility(View.VISIBLE);
		 
		 // cursor + 1 and photoCount fill the format, so with cursor 1 and 3 photos the values
		 // passed are 2 and 3.
		 String str = String.format(getString(R.string.upload_multi_percent),cursor+1,photoCount);
		 uploadPrompt.setText(str);
		 
		 try{

			int isOpen	= 1;
			if(mCategoryId.equals("-1")){
				//设为私有
				isOpen = 0;
			}
			
			FileInputStream fis = new FileInputStream(new File(photoPaths[cursor]));
			mFileUploader = new StreamFileUploader(this, this);
			
			//----------获取该图片的拍摄设备型号
			String deviceModel = "";
			try {
				ExifInterface exifInterface;
				exifInterface = new ExifInterface(photoPaths[cursor]);
				deviceModel = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
			} catch (Exception ee) {
				ee.printStackTrace();
				Log.s(this, PhotoMutiUploadActivity.class.getName(), 142, null, ee, "doUpload()");
			}
			// When EXIF has no model or reading it failed, the phone's own Build.MODEL is sent
			// instead.
			if (deviceModel == null || deviceModel.equals("")) {
				deviceModel = Build.MODEL;
			}
			
			//获取图片分辨率
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			// Only the bounds are decoded, so outWidth and outHeight are filled without loading
			// pixels; they are sent as width and height.
			options.inJustDecodeBounds = true; 
			BitmapFactory.decodeFile(photoPaths[cursor], options); 
			
			String url = "";
			
			//转换编码
			String tmpAuthorName = "";
			// If an encoding throws, whatever was not yet encoded keeps its prior value:
			// authorName stays empty if the nickname failed, and model stays raw. The URL is still
			// built.
			try {
				tmpAuthorName = URLEncoder.encode(Global.sLoginReturnParam.nickName, "utf-8");
				deviceModel = URLEncoder.encode(deviceModel, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				Log.s(this, PhotoMutiUploadActivity.class.getName(), 158, null, e, "doUpload()");
			}
			 url = Utily.getWholeUrl(Global.IMG_UPLOAD_URL) + 
			 		"&isOpen=" + isOpen +
			 		"&categoryId=" + mCategoryId + "&authorId=" + Global.sLoginReturnParam.uid +
			 		"&authorName=" + tmpAuthorName +
			 		"&isShare=0" +
			 		"&name=" + "" +
			 		"&desc=" + "" +
			 		"&model=" + deviceModel +
			 		"&width=" + options.outWidth +
			 		"&height=" + options.outHeight +
			 		"&isNeedCompress=0";//是否需要服务器压缩的标识
			// 有会话时把jsessionid拼接到路径中
			if (!TextUtils.isEmpty(BaseHttpRequest.JSESSION_ID)) {
				// Splices the session id into the path before the query, so "host/up?a=1" becomes
				// "host/up;jsessionid=ID?a=1"; with no "?" the id and a "?" are appended to the
				// end.
				String[] s = url.split("\\?");
				if (s == null || s.length < 2) {
					url += ";jsessionid=" + BaseHttpRequest.JSESSION_ID + "?";
				} else {
					url = s[0] + ";jsessionid=" + BaseHttpRequest.JSESSION_ID + "?";
					url += s[1];
				}
			}
			if(fis!=null)
			{
				try {
					// The size check uses available() on the freshly opened stream; if it reports
					// overflow, no upload is started for this photo.
					boolean isOverflow = Utily.isUploadSizeOverflow(this, fis.available());
					if (!isOverflow) {
						mFileUploader.upLoadFile(url, fis, "upload");
					} 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
			 Log.s(this, PhotoMutiUploadActivity.class.getName(), 188, null, e, "doUpload()");
		 }
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.title_leftButton:
		{
			finish();
		}
		break;
		case R.id.rlCategory:
			//----------选择相簿分类
			showChooseCategoryDialog();
			break;
		case R.id.upload_ok:
		{
			 doUpload();
		}
		break;
		case R.id.upload_cancel:
		{
			// mFileUploader is null until doUpload has created an uploader, so pressing cancel
			// before any upload just closes the screen.
			if(mFileUploader!=null){
				//----------点击取消按钮,取消上传
				mFileUploader.cancel();
			}
			finish();
		}
		break;
		}
	}
	
	private void showChooseCategoryDialog(){
		int size = Global.sLoginReturnParam.photoCategory.size();
		
		if(size > 0 ){
			CharSequence[] items = new CharSequence[size];
			for (int i = 0; i < Global.sLoginReturnParam.photoCategory.size(); i++) {
				items[i] =  Global.sLoginReturnParam.photoCategory.get(i).name;
			}
			 
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(R.string.pick_category_title);
		    // The current mCategoryIndex preselects the item. Picking one updates the index, code
		    // and label together, so the next doUpload sends the new code.
		    builder.setSingleChoiceItems(items, mCategoryIndex, new DialogInterface.OnClickListener() {
		    	
		    
		        public void onClick(DialogInterface dialog, int item) {
		        	 mCategoryIndex = item;
					 mCategoryId = Global.sLoginReturnParam.photoCategory.get(item).code;
					 mCategoryTextView.setText(Global.sLoginReturnParam.photoCategory.get(item).name);
					 
					 showSaveToPrivatePrompt();
		            dialog.dismiss();
		        }
		    });
		    
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}
	
	///----------选择私密相册时，弹一次提示，有复选框，勾选后不再提示
	private void showSaveToPrivatePrompt() {
		// The flag is read on every call, so once it is saved, no later selection of "-1" prompts
		// again.
		boolean noPrompt = Config.getBoolean("no_save_to_privat_prompt");
		//mCategoryId.equals("-1") 设为私有
		if(mCategoryId.equals("-1") && !noPrompt){
			View view = getLayoutInflater().inflate(R.layout.save_to_private_prompt, null);
			final CheckBox cb = (CheckBox) view.findViewById(R.id.save_to_private_prompt_cb);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking always leaves the box checked and stores the flag; the box cannot
					// be unchecked from here.
					cb.setChecked(true);
					Config.saveBoolean("no_save_to_privat_prompt", true);
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.messagedialog_title)
					.setCancelable(false)
					.setView(view)
					.setPositiveButton(R.string.messagedialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onUploadStatusChanged(int statusCode, int per, Object data) 
	{
		// Status 0 carries the server reply as a string in data; a null reply becomes "", which
		// fails JSON parsing and lands in the catch.
		if (statusCode == 0)
		{
			String str = (String) data;
			if (str == null) str = "";
			try {
				JSONObject jsonObject = new JSONObject(str);
				int retcode = jsonObject.getInt("retcode");
				if (retcode == 0) 
				{
					// Chains the next photo. With photoCount 3, the replies for cursor 0 and 1
					// advance it to 1 and 2, and the reply for cursor 2 shows success and
					// finishes.
					if(cursor<photoCount-1)
					{
						cursor++;
						doUpload();
						// Returning here skips re-enabling the button, so it stays disabled while
						// the next photo uploads.
						return;
					}
					else {
						Utily.showToast(this, getString(R.string.upload_success));
						finish();
					}
				} else {
					// A non-zero retcode stops the batch at the current photo. cursor is not
					// advanced, so pressing upload again retries that same photo.
					Utily.showToast(this, getString(R.string.upload_fail));
					Log.s(this, PhotoMutiUploadActivity.class.getName(), 310, null, null, "上传图片失败，onUploadStatusChanged()," + str);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.s(this, PhotoMutiUploadActivity.class.getName(), 315, null, e, "上传图片失败，onUploadStatusChanged()," + str);
				Utily.showToast(this, getString(R.string.upload_fail));
			}
			
			this.uploadButton.setEnabled(true);
		}
		else if(statusCode==4)
		{
				// Status 4 shows the bar reset to zero, and status 3 passes per straight to
				// setProgress.
				uploadProgress.setVisibility(View.VISIBLE);
				uploadProgress.setProgress(0);
		}
		else if (statusCode == 3) {
			uploadProgress.setProgress(per);
		}
		
	}
}
