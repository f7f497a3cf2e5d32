/*
 * Full-screen, untitled picker for where a story picture comes from: the camera, the logged-in
 * user's cloud album or the local album. Each choice opens its screen with story set to true, the
 * cloud album also receiving the user id as viewerId, and the picker then closes.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.global.Global;

/**
 * 选择图片
 */
public class SelectImgForStoryDialog extends Activity implements View.OnClickListener{
	
	private RadioGroup mChooseLayout; // 选择本地相册还是Ipaipai云相册
	
	private RadioButton mFromCameraButton;
	
	private RadioButton mFromCloudButton;
	
	private RadioButton mFromLocalButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.join_activity_model_dialog);
		
		mChooseLayout = (RadioGroup) findViewById(R.id.join_activity_choose_layout);
		mFromCameraButton = (RadioButton) findViewById(R.id.join_activity_camera);
		mFromCloudButton = (RadioButton) findViewById(R.id.join_activity_cloud);
		mFromLocalButton = (RadioButton) findViewById(R.id.join_activity_local);
		
		mChooseLayout.setVisibility(View.VISIBLE);
		mFromCameraButton.setOnClickListener(this);
		mFromCloudButton.setOnClickListener(this);
		mFromLocalButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View view) {
		
		// The camera screen is started with plain startActivity, while both albums go through
		// ActivityManager.
		if(view == mFromCameraButton){
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("story", true);
			startActivity(intent);
		}else if(view == mFromCloudButton){
			Intent intent = new Intent(this, CloudAlbumActivity.class);
			intent.putExtra("viewerId", Global.sLoginReturnParam.uid);
			intent.putExtra("story", true);
			ActivityManager.startActivity(intent, CloudAlbumActivity.class.toString());
		}else if(view == mFromLocalButton){
			Intent intent = new Intent(this, LocalAlbumActivity.class);
			intent.putExtra("story", true);
			ActivityManager.startActivity(intent, LocalAlbumActivity.class.toString());
			
		}
		
		// Runs after every click, so the picker closes whichever choice was made.
		finish();
	}

}
