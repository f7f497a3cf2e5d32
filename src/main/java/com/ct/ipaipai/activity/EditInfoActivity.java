/*
 * Lets the user edit their profile (nickname, signature, address, gender, province and city) and
 * replace their avatar, then saves the changes to the server. onCreate reads the current values
 * from the launching intent and keeps them as the old* snapshot. The OK handler validates the
 * input and compares it with that snapshot: if only the photo changed it goes straight to
 * doUploadPhoto, otherwise doEditInfo runs, and its success callback chains doUploadPhoto when a
 * new photo is pending. A new avatar comes from the camera, the cloud album or the local album and
 * always passes through CropImageActivity; the bitmap is handed over through
 * IPaiPaiApplication.sBitmapForEffect. On success Global.sLoginReturnParam is updated and the
 * screen closes, either with finish when whenLogin is set or with ActivityManager.back otherwise.
 */
package com.ct.ipaipai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ct.ipaipai.IPaiPaiApplication;
import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.customcomposite.crop.CropImageActivity;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.fentelin.basehttprequest.BaseHttpRequest;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.imagefilter.ImageUtily;
import com.fentelin.json.Json;
import com.fentelin.upload.StreamFileUploader;
import com.fentelin.upload.UploadListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit infomation 
 *
 */
public class EditInfoActivity extends BaseActivity implements View.OnClickListener, BusinessRequestListener, UploadListener, ImageCacheListener,WaitCancelListener,View.OnTouchListener{

	/**
	 * Shown from the OK click until a network result arrives; every result path dismisses it, and
	 * cancelling it calls onWaittingCancel.
	 */
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	ImageView ivPic;
	EditText etNickName;
	EditText etSign;
	EditText etAddress;
	EditText etProvinceCity;
	RadioButton mSexMaleRadioButton;
	RadioButton mSexFemaleRadioButton; 
	
	Button btnOk;
	Button btnCancel;
	
	/* 在left button上显示 上一步 按钮 */
	Button mLeftButton;
	/* 在title center显示标题 */
	TextView mTitleTextView;
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult; camera results
	 * lead to TAKE_CROP, and the province picker to SELECT_PROVINCE_CITY.
	 */
	protected static final int TAKE_CAMERA = 0;
	protected static final int TAKE_CROP = 2;
	protected static final int SELECT_PROVINCE_CITY = 3;
	/**
	 * Cropped avatar taken from the shared sBitmapForEffect when the crop returns; doUploadPhoto
	 * encodes it to bytes.
	 */
	Bitmap bitPhoto;
	
	FrameLayout FrameLayout1;
	LinearLayout linearLayout3;
	LinearLayout linearLayout5;
	LinearLayout linearLayout4;
	LinearLayout linearLayout6;
	
	TextView firstLoginTextView;
	
	/**
	 * Set when a crop result arrives and cleared only after a successful upload; it decides
	 * whether a save ends with doUploadPhoto.
	 */
	boolean isPhotoChange = false;

	/**
	 * Snapshot of the values passed in; the OK handler compares the current fields against it so
	 * that an unchanged profile skips the edit request.
	 */
	String oldNickName;
	String oldSign;
	String oldAddress;
	String oldgender;
	String oldProvince;
	String oldCity;
	/**
	 * Current province and city selection, replaced by the SELECT_PROVINCE_CITY result, sent by
	 * doEditInfo and written to the global login data on success.
	 */
	private String provinceString;
	private String cityString;
	
	/**
	 * First-login mode: hides the back button and several layout sections, requires a
	 * province/city, and closes with setResult plus finish rather than ActivityManager.back.
	 */
	boolean whenLogin=false;
	
	/***
	 * On create 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_info);
		Intent intent = getIntent();
		// 初始化标题栏控件
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.edit_info);
		ivPic = (ImageView) findViewById(R.id.ivEIPhoto);
		ivPic.setOnClickListener(this);

		etNickName = (EditText) findViewById(R.id.etEINickName);
		etSign = (EditText) findViewById(R.id.etEISign);
		etAddress = (EditText) findViewById(R.id.etEIAddress);
		etProvinceCity = (EditText) findViewById(R.id.etEIProvinceCity);
		mSexMaleRadioButton = (RadioButton) findViewById(R.id.et_sex_male);
		mSexFemaleRadioButton = (RadioButton) findViewById(R.id.et_sex_female);
		firstLoginTextView = (TextView) findViewById(R.id.textView111);
		
		FrameLayout1 = (FrameLayout) findViewById(R.id.FrameLayout1);
		linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		linearLayout5 = (LinearLayout) findViewById(R.id.linearLayout5);
		linearLayout4 = (LinearLayout) findViewById(R.id.linearLayout4);
		linearLayout6 = (LinearLayout) findViewById(R.id.linearLayout6);
		
		btnOk = (Button) findViewById(R.id.btnEIOK);
		btnCancel = (Button) findViewById(R.id.btnEICancel);

		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		etProvinceCity.setOnTouchListener(this);
		
		// The caller must supply extras, and province and city must be non-null, because
		// refreshProvinceCity and the OK comparison call methods on them.
		oldNickName = intent.getExtras().getString("nickname");
		oldSign = intent.getExtras().getString("sign");
		oldAddress = intent.getExtras().getString("address");
		provinceString  = intent.getExtras().getString("province");
		cityString = intent.getExtras().getString("city");
		// Copied before any picker result can overwrite provinceString and cityString, so the OK
		// handler can detect a location change.
		oldProvince = provinceString;
		oldCity = cityString;
		oldgender = intent.getExtras().getString("gender");
		whenLogin =  intent.getExtras().getBoolean("whenLogin");
		
		refreshProvinceCity();
		
		// 如果是第一次登录，显示 “请认真填写您的昵称，好友通过昵称寻找您”，如果不是第一次登录则不显示
		if (whenLogin) {
			Global.sendNumberflag = true;
			// 第一次登陆时，Back键隐藏
			mLeftButton.setVisibility(View.INVISIBLE);
			FrameLayout1.setVisibility(View.GONE);
			linearLayout3.setVisibility(View.GONE);
			linearLayout5.setVisibility(View.GONE);
			linearLayout4.setVisibility(View.GONE);
			linearLayout6.setVisibility(View.GONE);
		}else {
			// A disabled view does not dispatch touches to its OnTouchListener, so outside first
			// login the province picker in onTouch never opens.
			etProvinceCity.setEnabled(false);
			firstLoginTextView.setVisibility(View.GONE);
		}
		
		etNickName.setText(oldNickName);
		etSign.setText(oldSign);
		etAddress.setText(oldAddress);
		// 0---女，1---男
		if ("1".equals(oldgender)) {
			mSexMaleRadioButton.setChecked(true);
		}else if ("0".equals(oldgender)) {
			mSexFemaleRadioButton.setChecked(true);
		}
		
		// The tag holds the avatar URL while the lazy load runs; a bitmap returned at once is
		// shown immediately, and a failed load is handled in getImageFinished.
		ivPic.setTag(intent.getExtras().getString("avatar"));
		Bitmap bit = new ImageCache().cacheImageLazy(EditInfoActivity.this, this, ivPic, intent.getExtras().getString("avatar"), 0, 0, null);
		if (bit != null) {
			ivPic.setImageBitmap(bit);
		}
		TextWatcherListener li = new TextWatcherListener(this, etNickName, null, 10, null);
		etNickName.addTextChangedListener(li);
		TextWatcherListener li2 = new TextWatcherListener(this, etSign, null, 20, null);
		etSign.addTextChangedListener(li2);
	}
	
	/**
	 * Builds the displayed location. Province "广东" with city "广州" gives "广东广州". Province "北京" with
	 * city "北京市" contains the province, so only the city is shown. An empty province shows the
	 * city alone. A province with an empty city leaves the text as it was. When either part is
	 * empty the default-city hint is set.
	 */
	private void refreshProvinceCity()
	{
		if (provinceString.length()>0) {
			if (cityString.length()>0) {
				if (cityString.indexOf(provinceString) != -1) {
					//直辖市
					etProvinceCity.setText(cityString);
				}
				else	{
					etProvinceCity.setText(provinceString+cityString);
				}
			}
		}else {
			if (cityString.length()>0) {
				etProvinceCity.setText(cityString );
			}
		} 
		// 省或市为空时提示默认城市
		if (provinceString.length()==0 || cityString.length()==0) {
			etProvinceCity.setHint(R.string.beijing);
		}
	}
	
	/***
	 * On destroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the private temp file "effect.tmp" when the screen is destroyed.
		deleteFile("effect.tmp");
	}

	/**
	 * Key down event
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is consumed, so the user can leave only through the title button,
		// Cancel or a finished save.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
			
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On activity result event
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, leaving the photo and the location as they
		// were.
		if (resultCode == RESULT_OK) {
			if (requestCode == TAKE_CAMERA) {
				// After a camera shot, opens the cropper for a square 100x100 avatar and waits for
				// TAKE_CROP.
				Intent intent = new Intent(EditInfoActivity.this, CropImageActivity.class);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 100); // 标准头像长度
				intent.putExtra("outputY", 100); // 标准头像宽度
				EditInfoActivity.this.startActivityForResult(intent, TAKE_CROP);
			} else if (requestCode == TAKE_CROP) { 
				// The crop result is read from the shared application bitmap, not from the result
				// intent.
				isPhotoChange = true;
				bitPhoto = IPaiPaiApplication.sBitmapForEffect;
				this.ivPic.setImageBitmap(bitPhoto);	
			}else if (requestCode == SELECT_PROVINCE_CITY) {
				// The picker returns province and city as extras; refreshProvinceCity then redraws
				// the field.
				cityString = data.getStringExtra("city");
				provinceString = data.getStringExtra("province");
				refreshProvinceCity();
			}
		} 
	}
	
	@Override
	public void onActivityBack(Bundle bundle) {
		super.onActivityBack(bundle);

		if (null != bundle) {
			String fileFullPath = bundle.getString("image_path");
			IPaiPaiApplication.releaseBitmapForEffect();
			// 对于图片进行等比例缩放
			IPaiPaiApplication.sBitmapForEffect = ImageUtily.scaleBitmapFromFile(fileFullPath, 800, 600, 80);
			Intent intent = new Intent(EditInfoActivity.this, CropImageActivity.class);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);  // 标准头像长度
			intent.putExtra("outputY", 100);  // 标准头像宽度
			EditInfoActivity.this.startActivityForResult(intent, TAKE_CROP);
		}
	}

	/**
	 * On click event.
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// 如果点击左上角的返回键，返回上一界面
		if (mLeftButton == v) {
			ActivityManager.back(null);
			
		}else if (ivPic == v) {
			// 如果点击照片
			String[] items = new String[] { getString(R.string.join_from_cloud),
					getString(R.string.join_from_local),
					getString(R.string.join_from_camera) };

			AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);
			// 设置选中的默认选项，这里设置为0为默认第一个选项
			builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 选择从云相册取图
					if (which == 0) {			
						Intent intent = new Intent(EditInfoActivity.this,CloudAlbumActivity.class);
						intent.putExtra("viewerId", Global.sLoginReturnParam.uid);
						intent.putExtra("edit_info", true);
						intent.putExtra("activity", false);
						ActivityManager.startActivity(intent,CloudAlbumActivity.class.toString());
					}
					// 选择从手机取值
					else if (which == 1) {
						Intent intent = new Intent(EditInfoActivity.this, LocalAlbumActivity.class);
						intent.putExtra("edit_info", true);
						ActivityManager.startActivity(intent, LocalAlbumActivity.class.toString());
					} else if (which == 2) {
						// Searches the IMAGE_CAPTURE handlers for one that belongs to a system
						// app. Whether one is found or not, the app's own CameraActivity is
						// started with TAKE_CAMERA.
						boolean bFindSystemCamera = false;
						Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
						List<ResolveInfo> resolveInfos = EditInfoActivity.this.getPackageManager().
								queryIntentActivities(cameraIntent, 0);
						for (int i = 0; i < resolveInfos.size(); ++i) {
							ResolveInfo rInfo = resolveInfos.get(i);
							int flag = rInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
							if (flag == 0) {
								continue;
							} else {

								bFindSystemCamera = true;
								Intent intent = new Intent(EditInfoActivity.this, CameraActivity.class);
								intent.putExtra("edit_info", true);
								EditInfoActivity.this.startActivityForResult(intent, TAKE_CAMERA);
								break;
							}
						}

						if (!bFindSystemCamera) {
							Intent intent = new Intent(EditInfoActivity.this, CameraActivity.class);
							intent.putExtra("edit_info", true);
							EditInfoActivity.this.startActivityForResult(intent, TAKE_CAMERA);
						}
					}
					dialog.dismiss();

				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (btnOk == v) {
			// Disabled at the start to stop a double submit; each validation failure below
			// re-enables it before returning.
			btnOk.setEnabled(false);
			//昵称验证
			String nickname = etNickName.getText().toString();
			nickname = nickname.trim();
			if (!Utily.isStringEmpty(nickname)){
				//非法字符
				String illegalDstr = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
				for (int i=0;i<nickname.length();i++) { 
					char tmpC = nickname.charAt(i); 
					if (-1 != illegalDstr.indexOf(tmpC)) {
						Utily.showToast(this,getString(R.string.nickname_invalid));
						btnOk.setEnabled(true);
						return; 
					}
				}
				String city = etProvinceCity.getText().toString();
				// A province/city is required only in first-login mode; the check reads the field
				// text, so a visible hint does not count.
				if (whenLogin && Utily.isStringEmpty(city)) {
					Utily.showToast(this,getString(R.string.provincecity_empty));
					btnOk.setEnabled(true);
					return;
				}
			
			}else {
				Utily.showToast(this,getString(R.string.nickname_empty));
				btnOk.setEnabled(true);
				return;
			}
			//手机号转换下
			try {	
				// A nickname made only of digits must equal the user's own mobile number, so
				// "13800000000" is rejected unless it is theirs. A nickname that does not parse as
				// a long, such as "abc", throws, and the empty catch lets the save go on.
				Long.parseLong(nickname);	
				if(!nickname.equals(Global.sLoginReturnParam.mobile)){ 
					Utily.showToast(this,getString(R.string.nickname_other_number));
					btnOk.setEnabled(true);
					return;
				}
				}catch(Exception e){
					}
			mWaittingDialog.show(EditInfoActivity.this, this);
			// Gender is turned back into "1" or "0" before it is compared. The nickname text is
			// compared untrimmed. If nothing changed and there is no new photo, the screen simply
			// closes.
			if (etAddress.getText().toString().equals(oldAddress) &&
					etNickName.getText().toString().equals(oldNickName) &&
						etSign.getText().toString().equals(oldSign) &&
						 String.valueOf((mSexMaleRadioButton.isChecked() ? 1 : 0)).equals(oldgender) &&
						 provinceString.equals(oldProvince) && cityString.equals(oldCity)) {
					if (isPhotoChange)	 {// 只是改变了头像
						doUploadPhoto();
					}else {	 	 
						mWaittingDialog.dismiss();
						ActivityManager.back(null);
					}	
			}else { //只改变了其他项，或者都修改了
				// The profile request goes first; any pending photo is uploaded from
				// businessRequestDidFinish after it succeeds.
				doEditInfo();
			}
		} else if (btnCancel == v) {	
			if (whenLogin) {
				
				MessageDialog dialog = new MessageDialog();
				dialog.showDialogOKCancel(this,getString(R.string.edit_info_abort), new MessageDialogListener() {									
					@Override
					public void onMessageDialogClick(MessageDialog dialog, int which) {
						if (which==0) {
							setResult(RESULT_CANCELED);
							finish();	
						}						
					}
				});		
			}
			else {	
				ActivityManager.back(null);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Intent intent = new Intent(EditInfoActivity.this, SelectProvinceDialog.class);
			intent.putExtra("province", provinceString);
			intent.putExtra("city", cityString);
			EditInfoActivity.this.startActivityForResult(intent, SELECT_PROVINCE_CITY);
		}
		return false;
	}
	
	/**
	 * Upload photo
	 */
	private void doUploadPhoto() {
		// Puts the session id into the path before the query, so "path?a=1" becomes
		// "path;jsessionid=X?a=1", and a URL without '?' gets ";jsessionid=X?" appended.
		String url = Utily.getWholeUrl(Global.EDIT_PHOTO_URL);
		if (!TextUtils.isEmpty(BaseHttpRequest.JSESSION_ID)) {
			String[] s = url.split("\\?");
			if (s != null&&s.length>=2) {
				url = s[0]+";jsessionid="+BaseHttpRequest.JSESSION_ID+"?";
				url += s[1];
			}else {
				url += ";jsessionid="+BaseHttpRequest.JSESSION_ID+"?";
			}
		}
		InputStream isbuffer = new ByteArrayInputStream(ImageUtily.bitmap2Byte(bitPhoto));
		if (null != isbuffer) {	
			try {
				// For a ByteArrayInputStream, available() is the full byte length, so the size
				// check covers the whole image; nothing is uploaded when the check reports an
				// overflow.
				boolean isOverflow = Utily.isUploadSizeOverflow(this, isbuffer.available());
				if (!isOverflow) {
					new StreamFileUploader(this, this).upLoadFile(url, isbuffer, "upload");	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Do edit info
	 */
	private void doEditInfo() {
		// Gender is 1 when the male button is checked and 0 otherwise; province and city come from
		// the stored selection, not from the field text.
		int gender = mSexMaleRadioButton.isChecked()?1:0;
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("signature", etSign.getText().toString()));
		params.add(new BasicNameValuePair("address",  etAddress.getText().toString())); 
		params.add(new BasicNameValuePair("nickname",  etNickName.getText().toString())); 
		// 性别
		params.add(new BasicNameValuePair("gender",  String.valueOf(gender))); 
		params.add(new BasicNameValuePair("city",  String.valueOf(cityString))); 
		params.add(new BasicNameValuePair("province",  String.valueOf(provinceString))); 	
		// The EDIT_INFO ordinal is the request type, and businessRequestDidFinish matches it to
		// route the response.
		new BusinessRequest(this).request(this, HttpRequestID.EDIT_INFO.ordinal(), Utily.getWholeUrl(Global.EDIT_INFO_URL), params);
	}

	/**
	 * Business request did finish.
	 * 
	 * @param returnCode
	 * @param requestType
	 * @param responseString
	 */
	@Override
	public void businessRequestDidFinish(int returnCode, int requestType, String responseString) {
		if (requestType == HttpRequestID.EDIT_INFO.ordinal()) {
			// A zero return code or an empty body counts as a transport failure.
			if (returnCode == 0 || Utily.isStringEmpty(responseString)) {
				btnOk.setEnabled(true);
				mWaittingDialog.dismiss();
				Utily.showToast(this,getString(R.string.editinfo_fail));				
				return;
			}
			
			try {
				JSONObject root = Json.newJsonObject(responseString);
				// A missing retcode defaults to 1, so a response without it is treated as failure,
				// and a missing retmsg falls back to the localized failure text.
				int retcode = Json.getInteger(root, "retcode", 1);
				String retmsg = Json.getString(root, "retmsg", getString(R.string.editinfo_fail));	
				if (retcode != 0) {
					btnOk.setEnabled(true);
					mWaittingDialog.dismiss();
					Utily.showToast(this,retmsg);
				}else {
					// When a photo is pending the waiting dialog stays open, and
					// onUploadStatusChanged finishes the save.
					if (isPhotoChange) {
						doUploadPhoto();
					}else { 
						mWaittingDialog.dismiss();
						// 更新本地数据
						Global.sLoginReturnParam.nickName = etNickName.getText().toString();
						Global.sLoginReturnParam.city = cityString;
						Global.sLoginReturnParam.province = provinceString;  		
						
						if (whenLogin) {
							Utily.showToast(this,getString(R.string.editinfo_success));
							setResult(RESULT_OK);
							finish();
						}else {
							Utily.showToast(this,getString(R.string.editinfo_success));					
							ActivityManager.back(null);
						}
					}	
				}
			} catch (Exception e) {	
				btnOk.setEnabled(true);
				mWaittingDialog.dismiss();
				Utily.showToast(this,getString(R.string.editinfo_fail));	
			}
			
		}
	}

	/**
	 * On upload status changed.
	 * 
	 * @param statusCode
	 * @param percent
	 * @param response
	 */
	@Override
	public void onUploadStatusChanged(int statusCode, int percent, Object response) {
		// Only status 0 is handled; any other status code is ignored by this method.
		if (statusCode == 0) {
			try {
				// A null response becomes "", which JSONObject rejects with a JSONException,
				// leading to the failure toast.
				JSONObject root = new JSONObject(response==null?"":(String)response);
				int retcode = root.getInt("retcode");			
				if (0 == retcode) { 
					isPhotoChange = false;	
					Global.sLoginReturnParam.nickName = etNickName.getText().toString();
					Global.sLoginReturnParam.city = cityString;
					Global.sLoginReturnParam.province = provinceString ;
					// The server's "retAddress" becomes the new avatar in the global login data.
					Global.sLoginReturnParam.avatar = root.getString("retAddress");
					if (!whenLogin) {
						// 回到上一个界面，显示新图片			
						ActivityManager.back(null);
					}else {
						setResult(RESULT_OK);
						finish();
					}
					Utily.showToast(this,getString(R.string.editinfo_success));	
				}else {
					btnOk.setEnabled(true);
					Utily.showToast(this,getString(R.string.editinfo_fail));
				}
			} catch (JSONException e) {
				btnOk.setEnabled(true);
				Utily.showToast(this,getString(R.string.editinfo_fail));				
			}
			// Dismissed after both the success path and the failure path for status 0.
			mWaittingDialog.dismiss();	
		}	
	}

	/***
	 * Get image finished.
	 * 
	 * @param statusCode
	 * @param view
	 * @param bitmap
	 * @param cache
	 */
	@Override
	public void getImageFinished(int statusCode, Object view, Bitmap bitmap, ImageCache cache) {
		// Falls back to the default avatar when loading fails or yields no bitmap; a successful
		// load is left untouched here.
		if (statusCode == 0 || bitmap == null) { 
			((ImageView) view).setImageResource(R.drawable.person_default);
		}
	}
	
	@Override
	public void onWaittingCancel() {
		// Lets the user press OK again after dismissing the waiting dialog; the request already
		// sent is not touched here.
		btnOk.setEnabled(true);
	}
}
