/*
 * Full-screen picker that, on creation, asks the server about joining the activity whose id is in
 * Global.activityIdForShare, and lets the user choose a photo source for it. A waiting dialog
 * covers the request: beginRequestData sends it, businessRequestDidFinish passes the reply to
 * endRequestData, and onWaittingCancel cancels it and finishes the screen. When the reply's flag
 * is 0, a modal agreement dialog appears; Cancel closes this screen. Each of the three radio
 * buttons starts the camera, cloud album or local album screen with the "activity" extra set to
 * true, then closes this screen.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class JoinActivityModelDialog extends Activity implements View.OnClickListener, WaitCancelListener ,BusinessRequestListener{
	private RadioGroup mChooseLayout;
      private   RadioButton mFromCameraButton;
      private   RadioButton mFromCloudButton;
      private   RadioButton mFromLocalButton;
private BusinessRequest mBusinessRequest;

	/**
	 * Shown in beginRequestData, then dismissed either in endRequestData or in onWaittingCancel.
	 */
	private WaittingDialog	mWaittingDialog		= new WaittingDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or Android throws when content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.join_activity_model_dialog);
		 mChooseLayout = (RadioGroup) findViewById(R.id.join_activity_choose_layout);
		mFromCameraButton=(RadioButton) findViewById(R.id.join_activity_camera);
		mFromCloudButton=(RadioButton) findViewById(R.id.join_activity_cloud);
		mFromLocalButton=(RadioButton) findViewById(R.id.join_activity_local);
		mChooseLayout.setVisibility(View.VISIBLE);
		mFromCameraButton.setOnClickListener(this);
		mFromCloudButton.setOnClickListener(this);
		mFromLocalButton.setOnClickListener(this);
		
		// Created before beginRequestData, which sends the request through it; onWaittingCancel
		// also uses it to cancel.
		mBusinessRequest = new BusinessRequest(this);
		
		beginRequestData();
	}
	

	@Override
	public void onWaittingCancel() {
		// Cancelling the pending request means no reply reaches endRequestData after abort has
		// finished the activity.
		if(mBusinessRequest != null)
			mBusinessRequest.cancel();
		abort();
		mWaittingDialog.dismiss();
	}
	@Override
	public void businessRequestDidFinish(int responseCode, int type, String json) {
		// Only one request is sent from this screen, so every reply goes to the same handler and
		// type is not checked.
		endRequestData(responseCode, type, json);
	}
	
	/**
	 * 接受
	 */
	private void ensure() {
	}
	

	/**
	 * 拒绝
	 */
	private void abort() {
		finish();
	}
		/**
	 * 开始请求数据
	 */
	private void beginRequestData() {
		mWaittingDialog.show(this, this);
		// Any key event, down or up, on the waiting dialog counts as a cancel; returning false
		// leaves the event unconsumed.
		mWaittingDialog.setKeyEvent(new DialogInterface.OnKeyListener() {		
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				onWaittingCancel();
				return false;
			}
		});
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("activityId", String.valueOf(Global.activityIdForShare)));

		// The reply comes back through businessRequestDidFinish with type equal to the
		// IS_FIRST_ACTIVITY ordinal.
		mBusinessRequest.request(JoinActivityModelDialog.this, HttpRequestID.IS_FIRST_ACTIVITY.ordinal(), Utily.getWholeUrl(Global.IS_JOIN_ACTIVITY_URL), params);
	}
	
	
	private void endRequestData(int responseCode, int type, String json) {
		try {
			// responseCode is not checked; a null or unparsable body, or a missing retcode, throws
			// into the catch, which finishes the screen.
			JSONObject resultJo = new JSONObject(json);
			int retcode = resultJo.getInt("retcode");
			int flag;
			// A missing or null flag counts as 1, so only an explicit flag of 0 shows the
			// agreement.
			if(resultJo.isNull("flag")){
				flag=1;
			}else{
				flag = resultJo.getInt("flag");
			}
			
			// flag 为 0 时显示活动协议
			if(flag==0){
				String agreement;
				// A missing agreement text gives an empty dialog message rather than an exception.
				if(resultJo.isNull("agreement")){
					agreement="";
				}else{
				 agreement = resultJo.getString("agreement");
				}
				MessageDialog dialog=new MessageDialog();
				dialog.showDialogOKCancel(JoinActivityModelDialog.this, agreement, new MessageDialogListener() {
					
					@Override
					public void onMessageDialogClick(MessageDialog dialog, int id) {
						// Button id 1 finishes this screen through abort; id 0 calls ensure and
						// keeps the screen open so the user can pick a source.
						if (id == 1) {
							abort();
						} else if (id == 0) {
							ensure();
						}
					}
				});
				
				// Returning true consumes every key, Back included, so the agreement can only be
				// closed with its buttons.
				dialog.setDialogOKCancelOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			abort();
		}
		// Runs on every path, including after abort in the catch, so the waiting dialog never
		// outlives the request.
		mWaittingDialog.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		
// Buttons are matched by object identity against the stored fields, not by view id.
if(v==mFromCameraButton){		
	Intent mCameraIntent = new Intent(this, CameraActivity.class);
	mCameraIntent.putExtra("activity",true);
	startActivity(mCameraIntent);
	
		}else if(v==mFromCloudButton){
			Intent intent = new Intent(this, CloudAlbumActivity.class);
			// Global.sLoginReturnParam must be set (the user logged in), because it is
			// dereferenced here with no null check.
			intent.putExtra("viewerId", Global.sLoginReturnParam.uid);
			intent.putExtra("activity", true);
			// Cloud and local albums are opened through ActivityManager, keyed by class name; the
			// camera is opened directly with startActivity.
			ActivityManager.startActivity(intent, CloudAlbumActivity.class.toString());
		}else if(v==mFromLocalButton){
			Intent intent = new Intent(this, LocalAlbumActivity.class);
			intent.putExtra("activity", true);
			
			ActivityManager.startActivity(intent, LocalAlbumActivity.class.toString());
		}
		// The screen closes after any click, so it never stays under the screen it launched.
		finish();
		
	}

}
