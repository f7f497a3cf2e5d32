/*
 * Runs the photo-capture screen, which takes a picture either through the device's built-in camera
 * app or through its own preview with focus, torch, zoom and orientation handling. onCreate picks
 * the mode with checkSystemCamera; in custom mode the surface callbacks open the back camera, set
 * its parameters and start the preview. A shutter press autofocuses, onAutoFocus takes the
 * picture, and picTakenCallback scales, rotates and saves it on a worker thread. Worker threads
 * report through mHandlePicTaken, which opens EffectActivity or returns RESULT_OK. The orientation
 * sensor keeps pitch current, and checkDeviceOritention reads it just before each capture.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ct.ipaipai.IPaiPaiApplication;
import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.fentelin.imagefilter.ImageUtily;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The activity is its own click, sensor and autofocus listener, so onClick, onSensorChanged and
 * onAutoFocus all receive their callbacks here.
 */
public class CameraActivity extends Activity implements OnClickListener,SensorEventListener,Camera.AutoFocusCallback{

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * REQUEST_DO_SELECT_PIC and REQUEST_TAKE_SYSTEM_CAMERA are sent from this class.
	 */
	public static final int REQUEST_DO_CROP_PIC =0;
	public static final int REQUEST_DO_SELECT_PIC = 1;
	public static final int REQUEST_TAKE_SYSTEM_CAMERA = 2;
	
	private Button takenButton;
	private Button cancelButton;
	private Button selectButton;
	private Button openLightButton;
	private Button zoomBig,zoomSmall;
	
	private ProgressBar mHandleProgressBar;
	
	/**
	 * MediaStore row made before starting the system camera; the camera writes the photo there,
	 * and onActivityResult queries it for the file path.
	 */
	private Uri mCameraImageFileUriPath;
	
	private SensorManager mSM;
	
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	Camera myCamera;
	/**
	 * Set by checkDeviceOritention at each shutter press; when true, picTakenCallback rotates the
	 * image 90 degrees before saving.
	 */
	private boolean bPortraitWhenTaken = false;
	boolean isPreview = false;//相机是否在预览
	
	private float pitch;//屏幕方向角
	
	private boolean mForEditInfo;
	private boolean mForStory;
	
	/**
	 * Blocks repeat shutter presses between the autofocus request and the end of capture;
	 * onRestart sets it true again.
	 */
	boolean cameraEnable = true;  //判断是否能点击拍照
	
	/**
	 * True means the torch is switched on just before the next capture; openLightButton is shown
	 * selected only while this is false.
	 */
	private boolean lightFlag = false;
	
	@Override
	protected void onRestart() {
		cameraEnable = true;
		super.onRestart();
	}

	private WaittingDialog mWaittingDialog = new WaittingDialog();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the instance made by the field initializer, so each onCreate starts with a
		// fresh dialog.
		mWaittingDialog = new WaittingDialog();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Both extras decide where the photo goes afterwards: edit_info returns RESULT_OK to the
		// caller, story is passed on to EffectActivity.
		mForEditInfo = getIntent().getBooleanExtra("edit_info", false);
		mForStory = getIntent().getBooleanExtra("story", false);
		
		// With a system camera present, no layout is set here and the activity stays only to wait
		// for that camera's result.
		mUseSystemCamera = checkSystemCamera();//调用系统拍照
		if (mUseSystemCamera) { //调用系统相机拍照
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			List<ResolveInfo> allApps = getPackageManager().queryIntentActivities(intent,0);
			// Takes the first resolver entry flagged FLAG_SYSTEM, the same test checkSystemCamera
			// used, and stops after launching it.
			for(int i=0;i<allApps.size();i++){
				ResolveInfo rInfo = allApps.get(i);
				final int flags = rInfo.activityInfo.applicationInfo.flags;
				if((flags&ApplicationInfo.FLAG_SYSTEM)!=0){
					ContentValues values = new ContentValues(3);
				    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					try{
						 // Tries external storage first and then internal; if both inserts throw,
						 // the activity closes because there is no place for the photo.
						 mCameraImageFileUriPath = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
					}catch(Exception ex){
						try{
							 mCameraImageFileUriPath = getContentResolver().insert(Media.INTERNAL_CONTENT_URI, values);
						}catch(Exception ex2){
							finish();
							return;
						}
					}
					ComponentName comp = new ComponentName(rInfo.activityInfo.packageName,rInfo.activityInfo.name);
					Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
					intent2.setComponent(comp);
					intent2.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mCameraImageFileUriPath);
					// Handled in onActivityResult under REQUEST_TAKE_SYSTEM_CAMERA; a cancel there
					// closes this activity.
					startActivityForResult(intent2,REQUEST_TAKE_SYSTEM_CAMERA);
					break;
				}
			}
		}else{ //使用自定义相机拍照
			this.setContentView(R.layout.camera);

			mHandleProgressBar = (ProgressBar) findViewById(R.id.cameraProgress);

			takenButton = (Button)findViewById(R.id.camera_take);
			takenButton.setOnClickListener(this);
			
			selectButton = (Button)findViewById(R.id.camera_select);
			selectButton.setOnClickListener(this);
			
			cancelButton = (Button) findViewById(R.id.camera_cancel);
			cancelButton.setOnClickListener(this);
			
			openLightButton = (Button) findViewById(R.id.open_light);
			openLightButton.setOnClickListener(this);
			
			zoomBig = (Button) findViewById(R.id.zoom_big);
			zoomBig.setOnClickListener(this);
			zoomSmall = (Button) findViewById(R.id.zoom_small);
			zoomSmall.setOnClickListener(this);
			
			mSM = (SensorManager) getSystemService(SENSOR_SERVICE);
			
			surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			surfaceHolder = surfaceView.getHolder();
			surfaceView.setOnClickListener(this);
			// The camera is opened and previewed only from this callback, once the surface exists,
			// not in onCreate.
			surfaceHolder.addCallback(mCameraPreviewCallback);//相机预览
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			// Starts as selected, matching lightFlag false, which means torch off.
			openLightButton.setSelected(true);
		}
	}
	
	private boolean mUseSystemCamera;
	
	/**
	 * Returns true only if at least one app that handles IMAGE_CAPTURE carries the system-app
	 * flag; an empty list gives false.
	 */
	private boolean checkSystemCamera(){
		boolean bFindSystemCamera = false;
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		List<ResolveInfo> allApps = getPackageManager().queryIntentActivities(intent,0);
		for(int i=0;i<allApps.size();i++){
			ResolveInfo rInfo = allApps.get(i);
			final int flags = rInfo.activityInfo.applicationInfo.flags;
			if((flags&ApplicationInfo.FLAG_SYSTEM)!=0){
				bFindSystemCamera = true;
				break;
			}
		}
		return bFindSystemCamera;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a camera that surfaceDestroyed did not already free, for example when isPreview
		// was still false.
		if (myCamera != null) {
			myCamera.release();
			myCamera = null;
		}
	}
	
	private boolean mRegisteredSensor;

	@Override
	public void onResume() {
		super.onResume();
		if (!mUseSystemCamera) {
			// Uses the first orientation sensor only; with none, pitch stays 0 and every capture
			// counts as portrait.
			List<Sensor> sensors = mSM.getSensorList(SensorManager.SENSOR_ORIENTATION);
			if (sensors.size() > 0) {
				Sensor sensor = sensors.get(0);
				mRegisteredSensor = mSM.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				mRegisteredSensor = true;
			}
		}
	}
	
	@Override
	public void onPause() {
		// Unregisters only in custom mode and only if onResume registered, so pause and resume
		// stay paired.
		if (!mUseSystemCamera) {
			if (mRegisteredSensor) {
				mSM.unregisterListener(this);
				mRegisteredSensor = false;
			}
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if(v == takenButton){
			// The torch is switched on here, right before focusing, not when the light button is
			// pressed.
			if (lightFlag == true){
				try {
					Camera.Parameters parameters = myCamera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					myCamera.setParameters(parameters);
				}catch (Exception e) {
				}
			} 
			checkDeviceOritention();
			// cameraEnable is cleared before autofocus so a second tap cannot start another
			// capture while this one runs.
			if (myCamera != null && cameraEnable) {
				cameraEnable = false;
				
				try{
					// If autofocus throws, the picture is taken without focusing; either way
					// picTakenCallback receives the JPEG.
					myCamera.autoFocus(this);
				}catch(Exception e){
					myCamera.takePicture(null, null, picTakenCallback);
				}
			}
		}else if(v == selectButton){
			Intent intent = new Intent(CameraActivity.this, LocalAlbumActivity.class);
			intent.putExtra("activity",true);
			intent.putExtra("edit_info", mForEditInfo);
			intent.putExtra("story", mForStory);
			// On the first-login path the album result comes back here under
			// REQUEST_DO_SELECT_PIC; otherwise this screen closes and the album opens through
			// ActivityManager.
			if(Global.firstLoginClient){
				startActivityForResult(intent,REQUEST_DO_SELECT_PIC);
			}else{
				finish();
				ActivityManager.startActivity(intent,LocalAlbumActivity.class.toString());
			}
		}else if(v == cancelButton){
			finish();
		}else if (v == surfaceView) {

		}else if (v == openLightButton){  //打、关手电筒
			// Only switches the flag and the button state; the camera is not touched until the
			// next capture.
			if (lightFlag == false){
				openLightButton.setSelected(false);
				lightFlag = true;
			}else if (lightFlag == true){
				openLightButton.setSelected(true);
				lightFlag = false;
			}
			
		}else if (v == zoomBig){
			// Zoom steps by 5 and holds if the step would pass the maximum: with max 30 and
			// current 28 it stays 28, with current 20 it goes to 25.
			int maxZoom = getMaxZoom(myCamera.getParameters());
			int currZoom = getZoom(myCamera.getParameters());
			Camera.Parameters param = myCamera.getParameters();
			if (currZoom+5<=maxZoom)
				currZoom+=5;
			if (isZoomSupported(param)){
				setZoom(currZoom, param);
				myCamera.setParameters(param);
			}
		}else if (v == zoomSmall){
			int currZoom = getZoom(myCamera.getParameters());
			Camera.Parameters param = myCamera.getParameters();
			// Steps down by 5 only while the result stays at or above 0: from 3 it stays at 3.
			if (currZoom-5>=0)
				currZoom-=5;
			if (isZoomSupported(param)){
				setZoom(currZoom, param);
				myCamera.setParameters(param);
			}
		}
	}
	
	@SuppressWarnings("unused")
	private boolean isZoomSupported(Camera.Parameters p) {
		// All zoom helpers look up Camera.Parameters methods by reflection and run them only on
		// API level 8 or higher; below that, or on any exception, this returns false.
		int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		Object obj = null;
		try {
			if( sdkVersion >= 8){
				Class<?> className = Class.forName("android.hardware.Camera$Parameters");
				Method mtd = null;
				Method mtus[] = className.getMethods();
				Object par[] = null;
				int icnt = mtus.length;
				for(int i=0; i<icnt; i++){
					if(mtus[i].getName().equals("isZoomSupported")){
						mtd = mtus[i];
					}
				}
				obj = mtd.invoke(p, par);
				return ((Boolean)obj).booleanValue();
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	@SuppressWarnings("unused")
	private int getZoom(Camera.Parameters p) {
		int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		Object obj = null;
		try {
			if( sdkVersion >= 8){
				Class<?> className = Class.forName("android.hardware.Camera$Parameters");
				Method mtd = null;
				Method mtus[] = className.getMethods();
				Object par[] = null;
				int icnt = mtus.length;
				for(int i=0; i<icnt; i++){
					if(mtus[i].getName().equals("getZoom")){
						mtd = mtus[i];
					}
				}
				obj = mtd.invoke(p, par);
				return ((Integer)obj).intValue();
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	@SuppressWarnings("unused")
	private int getMaxZoom(Camera.Parameters p) {
		int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		Object obj = null;
		try {
			if( sdkVersion >= 8){
				Class<?> className = Class.forName("android.hardware.Camera$Parameters");
				Method mtd = null;
				Method mtus[] = className.getMethods();
				Object par[] = null;
				int icnt = mtus.length;
				for(int i=0; i<icnt; i++){
					if(mtus[i].getName().equals("getMaxZoom")){
						mtd = mtus[i];
					}
				}
				obj = mtd.invoke(p, par);
				return ((Integer)obj).intValue();
			}
		} catch (Exception e) {
		}
		return 0;
	}
	
	@SuppressWarnings("rawtypes")
	private void setZoom(int zoom, Camera.Parameters p) {
		int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		Object obj = null;
		try {
			if( sdkVersion >= 8){
				Class<?> className = Class.forName("android.hardware.Camera$Parameters");
				Method mtd = null;
				Method mtus[] = className.getMethods();
				Class pt[] = null;
				int icnt = mtus.length;
				for(int i=0; i<icnt; i++){
					if(mtus[i].getName().equals("setZoom")){
						pt = mtus[i].getParameterTypes();
						if(pt != null && pt.length == 1){
							mtd = mtus[i];
						}
					}
				}
				obj = mtd.invoke(p, zoom);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed system-camera capture ends this activity, since it has no preview
		// of its own to fall back to.
		if(requestCode == REQUEST_TAKE_SYSTEM_CAMERA && resultCode!=RESULT_OK){
			finish();
		}else if(resultCode == RESULT_OK){
			if (requestCode == REQUEST_DO_CROP_PIC) {
				// In edit mode no effect screen opens and the activity simply finishes.
				if (!mForEditInfo) {
					if (mForStory) { // story
						Intent intent = new Intent(this, EffectActivity.class);
						intent.putExtra("story", true);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, EffectActivity.class);// 特效
						startActivity(intent);
					}
				}
				finish();
			}else if(requestCode == REQUEST_DO_SELECT_PIC){
				// The album returns the chosen file under image_path; it is loaded with the
				// arguments 800, 600 and 95 into the shared effect bitmap after the previous one
				// is released.
				Bundle bundle = data.getExtras();
				String picPath = bundle.getString("image_path");
				IPaiPaiApplication.releaseBitmapForEffect();
				IPaiPaiApplication.sBitmapForEffect = ImageUtily
						.scaleBitmapFromFile(picPath, 800, 600, 95);// 特效最终效果图
				setResult(RESULT_OK);
				finish();
			}else if(requestCode == REQUEST_TAKE_SYSTEM_CAMERA){
				
				// The dialog swallows every key, Back included, so the user cannot leave while the
				// worker thread is using the photo.
				mWaittingDialog.show(this, null);
				mWaittingDialog.setKeyEvent(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				});
				
				new Thread(){
					public void run(){
						try{
							System.gc();
							// Turns the MediaStore row from onCreate into a file path by reading
							// its DATA column.
							Cursor cursor = getContentResolver().query(mCameraImageFileUriPath,null, null, null, null);
							cursor.moveToFirst();
							int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							String path = cursor.getString(index);
							cursor.close();
							File f = new File(path);
							String parentPath = f.getParent();
							// The scaled copy goes into a tmp.jpg in the photo's own folder; the
							// separator is added only when missing.
							if(!parentPath.endsWith(File.separator)){
								parentPath += File.separator;
							}
							parentPath += "tmp.jpg";
							Bitmap bmp = null;
							try{
								// A second attempt is made after OutOfMemoryError; if it fails
								// too, bmp stays null and no effect.tmp is written.
								bmp = ImageUtily.scaleBitmapFromFile(path, 800, 600, 95, parentPath);
							}catch(OutOfMemoryError ex){
								try{
									bmp = ImageUtily.scaleBitmapFromFile(path, 800, 600, 95, parentPath);
								}catch(OutOfMemoryError ex2){
									
								}
							}catch(Exception ex){
								
							}
							if(bmp!=null){
								// Copies the whole of tmp.jpg, sized by available(), into the
								// private effect.tmp in one read, then deletes tmp.jpg.
								FileOutputStream out = openFileOutput("effect.tmp", MODE_PRIVATE);    
					           	File inFile = new File(parentPath);  
					           	FileInputStream inStream = new FileInputStream(inFile); 
					        	int nAvailable = inStream.available();
						        byte[] b = new byte[nAvailable];  
					        	inStream.read(b);     
				        		out.write(b);
				        		inStream.close();
				        		inFile.delete();
					        	out.close();
					        	// The bitmap is kept as the shared effect bitmap only in edit or
					        	// story mode; otherwise it is recycled and only effect.tmp
					        	// remains.
					        	if(!mForEditInfo && !mForStory){
					        		bmp.recycle();
					        	}else{
					        		IPaiPaiApplication.sBitmapForEffect = bmp;
					        	}
							}
						}catch(Exception ex){
							
						}
						// Sent even when an earlier step threw, so the dialog is always dismissed
						// and the flow moves on.
						mHandlePicTaken.sendEmptyMessage(2);
					}
				}.start();
			}
		}
	}

	/**
	 * Created on the UI thread, so worker-thread messages run here: 0 shows the progress bar, 1
	 * ends a custom capture, 2 ends a system-camera capture.
	 */
	private Handler mHandlePicTaken = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // show progressbar
				mHandleProgressBar.setVisibility(View.VISIBLE);
				break;
			case 1: // go to editpicture activity
				// Edit mode returns RESULT_OK to the caller; otherwise EffectActivity opens with
				// the story flag when set.
				if (mForEditInfo) {
					setResult(RESULT_OK);
					finish();
				} else {
					if (mForStory) {
						Intent intent = new Intent(CameraActivity.this, EffectActivity.class);
						intent.putExtra("story", true);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(CameraActivity.this, EffectActivity.class);// 特效
						startActivity(intent);
						finish();
					}
				}
				mHandleProgressBar.setVisibility(View.GONE);
				break;
			// Story mode is passed as an extra here instead of picking between two intents as case
			// 1 does.
			case 2: // go to editpicture activity
				mWaittingDialog.dismiss();
				if (mForEditInfo) {
					setResult(RESULT_OK);
					finish();
				} else {
					finish();
					Intent intent = new Intent(CameraActivity.this, EffectActivity.class);// 特效
					intent.putExtra("story", mForStory);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives the JPEG bytes from takePicture and moves decoding and saving onto a new thread so
	 * the UI thread is not blocked.
	 */
	private Camera.PictureCallback picTakenCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			new Thread() {
				public void run() {
					Message msg = Message.obtain();
					msg.what = 0;
					mHandlePicTaken.sendMessage(msg);
					// Decoded with the limits 800 and 600 before any rotation.
					Bitmap bmp = ImageUtily.scaleBitmapFromByte(data, 800, 600);// 根据缩放获取bitmap
					if (bPortraitWhenTaken) {
						// The rotated copy replaces the original, and the original is recycled if
						// it still holds pixels.
						Bitmap tmp = ImageUtily.rotateBitmap(bmp, 90f);
						if (!bmp.isRecycled()) {
							bmp.recycle();
						}
						bmp = tmp;
					}
					// effect.tmp is written at JPEG quality 95; a write failure is ignored and the
					// bitmap is still handed on.
					try {
						FileOutputStream out = openFileOutput("effect.tmp",
								MODE_PRIVATE);// 存储bitmap到本地
						bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
						out.close();
					} catch (Exception ex) {
					}
					// Stored before message 1 is sent, so it is already set when the handler opens
					// EffectActivity.
					IPaiPaiApplication.sBitmapForEffect = bmp;// 特效最终效果图

					msg = Message.obtain();
					msg.what = 1;
					mHandlePicTaken.sendMessage(msg);
				};
			}.start();
		}
	};

	// 屏幕预览
	private SurfaceHolder.Callback mCameraPreviewCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only a camera that is previewing is stopped and released; isPreview resets so a
			// later surfaceChanged starts over.
			if (isPreview && myCamera != null) {
				myCamera.stopPreview();
				myCamera.release();
				myCamera = null;
				isPreview = false;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Only attaches the camera to the surface; the preview starts in surfaceChanged once
			// the size is known.
			try {
				if (myCamera == null) {
					openBackCamera();
				}

				if (myCamera != null) {
					myCamera.setPreviewDisplay(surfaceHolder);
				}
			} catch (IOException e) {
				e.printStackTrace();
				isPreview = false;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Runs setup only while not previewing, so later size changes do not reset the
			// parameters or restart the preview.
			if (!isPreview) {
				if (myCamera == null) {
					openBackCamera();
				}

				if (myCamera != null) {
					updateCameraParam(myCamera, width, height);
					myCamera.startPreview();
					isPreview = true;
				}
			}
		}
	};

	/**
	 * On API 9 and above it uses reflection to count cameras, read each CameraInfo and open the
	 * first one whose facing equals CAMERA_FACING_BACK with open(int); older versions call
	 * Camera.open(). If no camera is found or a call throws, myCamera stays null and the activity
	 * finishes.
	 */
	private void openBackCamera() {
		int sysVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		if (sysVersion >= 9) {
			try {
				Class camClass = Class.forName("android.hardware.Camera");
				Class camInfoClass = Class
						.forName("android.hardware.Camera$CameraInfo");
				Method m1 = null;

				Method m2 = null;
				Method m3 = camClass.getDeclaredMethod("getNumberOfCameras");
				Method mtusa[] = camClass.getMethods();
				int icnt = mtusa.length;
				for (int i = 0; i < icnt; i++) {
					String mName = mtusa[i].getName();
					if (mName.equals("getCameraInfo")) {
						m1 = mtusa[i];
					}
					if (mName.equals("open")) {
						Class[] pt = mtusa[i].getParameterTypes();
						if (pt != null && pt.length == 1) {
							m2 = mtusa[i];
						}
					}
				}
				Object obj = m3.invoke(camClass, (Object[]) null);
				int cnt = ((Integer) obj).intValue();
				for (int i = 0; i < cnt; i++) {
					obj = camInfoClass.newInstance();
					Object pars[] = new Object[] { Integer.valueOf(i), obj };
					m1.invoke(camClass, pars);
					Field f1 = camInfoClass.getDeclaredField("facing");
					obj = f1.get(obj);
					int facing = ((Integer) obj).intValue();
					Field f1_back = camInfoClass
							.getDeclaredField("CAMERA_FACING_BACK");
					// CAMERA_FACING_BACK is a static field, so the instance passed to get does not
					// change the value read.
					obj = f1_back.get(obj);
					int facing_back = ((Integer) obj).intValue();
					if (facing == facing_back) {
						obj = m2.invoke(camClass, i);
						myCamera = (Camera) obj;
						break;
					}
				}
			} catch (Exception e) {
				myCamera = null;
			}
		} else { // default
			try {
				if (myCamera == null) {
					myCamera = Camera.open();
				}
			} catch (Exception e) {
				myCamera = null;
			}
		}

		if (myCamera == null) {
			finish();
		}
	}

	/**
	 * Chooses JPEG output when offered, quality 100, auto focus when listed, then picture and
	 * preview sizes, and writes them all with one setParameters call.
	 */
	private void updateCameraParam(Camera camera, int preview_w, int preview_h) {
		Camera.Parameters param = camera.getParameters();
		if (param != null) {
			try {
				List<Integer> fmts = param.getSupportedPictureFormats();
				if (fmts != null && fmts.size() > 0) {
					int cnt = fmts.size();
					for (int i = 0; i < cnt; i++) {
						int fmt = fmts.get(i).intValue();
						if (fmt == ImageFormat.JPEG) {
							param.setPictureFormat(fmt);
							break;
						}
					}
				}
			} catch (Exception e) {
			}
			param.setJpegQuality(100);

			try {
				List<String> flist = param.getSupportedFocusModes();
				if (flist != null && flist.size() > 0) {
					int cnt = flist.size();
					for (int i = 0; i < cnt; i++) {
						String fmt = flist.get(i);
						if (fmt.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
							param.setFocusMode(fmt);
							break;
						}
					}
				}
			} catch (Exception e) {
			}

			Camera.Size bestSize = findBestPictureSize(camera, param);
			if (bestSize != null) {
				param.setPictureSize(bestSize.width, bestSize.height);
			}

			bestSize = findBestPreviewSize(camera, param);
			if (bestSize != null) {
				param.setPreviewSize(bestSize.width, bestSize.height);
				// 设置surfaceView大小
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
				layoutParams.width = bestSize.width;
				layoutParams.height = bestSize.height;
				surfaceView.setLayoutParams(layoutParams);
			}
			
			camera.setParameters(param);
		}
	}

	/**
	 * Reads the raw picture-size-values list, or the singular key if the list is missing, and
	 * parses each "WxH" entry, skipping ones without an x or with non-numbers; without either key
	 * the screen size is used.
	 */
	private Camera.Size findBestPictureSize(Camera camera,
			Camera.Parameters parameters) {
		int bestX = 0, bestY = 0; // 4:3
		int diff = Integer.MIN_VALUE;

		String pictureSizeValueString = parameters.get("picture-size-values");
		if (pictureSizeValueString == null) {
			pictureSizeValueString = parameters.get("picture-size-value");
		}
		if (pictureSizeValueString != null) {
			for (String pictureSizeString : COMMA_PATTERN
					.split(pictureSizeValueString)) {
				pictureSizeString = pictureSizeString.trim();
				int dimPosition = pictureSizeString.indexOf('x');
				if (dimPosition == -1) {
					continue;
				}
				int newX, newY;
				try {
					newX = Integer.parseInt(pictureSizeString.substring(0,
							dimPosition));
					newY = Integer.parseInt(pictureSizeString
							.substring(dimPosition + 1));
				} catch (NumberFormatException e) {
					continue;
				}

				Point screenResolution = new Point(getScreenWH().widthPixels,
						getScreenWH().heightPixels);
				int newDiff = Math.abs(newX - screenResolution.x)
						+ Math.abs(newY - screenResolution.y);
				if (newDiff == diff) {
					bestX = newX;
					bestY = newY;
					break;
				} else if (newDiff > diff && newX * 3 == newY * 4) {
					bestX = newX;
					bestY = newY;
					diff = newDiff;
				}

			}
			// Null is returned when no 4:3 entry was accepted, and updateCameraParam then keeps
			// the camera's own picture size.
			return (bestX > 0 && bestY > 0) ? camera.new Size(bestX, bestY)
					: null;
		} else {
			return camera.new Size(getScreenWH().widthPixels,
					getScreenWH().heightPixels);
		}
	}

	// 选择合适的预览尺寸
	private Camera.Size findBestPreviewSize(Camera camera,
			Camera.Parameters parameters) {
		int bestX = 0, bestY = 0; // 4:3
		int diff = Integer.MAX_VALUE;

		String previewSizeValueString = parameters.get("preview-size-values");
		if (previewSizeValueString == null) {
			previewSizeValueString = parameters.get("preview-size-value");
		}
		if (previewSizeValueString != null) {
			for (String prewsizeString : COMMA_PATTERN
					.split(previewSizeValueString)) {
				prewsizeString = prewsizeString.trim();
				int dimPosition = prewsizeString.indexOf('x');
				if (dimPosition == -1) {
					continue;
				}
				int newX, newY;
				try {
					newX = Integer.parseInt(prewsizeString.substring(0,
							dimPosition));
					newY = Integer.parseInt(prewsizeString
							.substring(dimPosition + 1));
				} catch (NumberFormatException e) {
					continue;
				}

				Point screenResolution = new Point(getScreenWH().widthPixels,
						getScreenWH().heightPixels);
				int newDiff = Math.abs(newX - screenResolution.x)
						+ Math.abs(newY - screenResolution.y);
				if (newDiff == diff) {
					bestX = newX;
					bestY = newY;
					break;
				} else if (newDiff < diff && newX * 3 == newY * 4) {
					bestX = newX;
					bestY = newY;
					diff = newDiff;
				}
			}
			// With no 4:3 size in the list, the screen size is returned even though the camera may
			// not list it.
			if (bestX > 0 && bestY > 0) {

				return camera.new Size(bestX, bestY);
			} else {
				return camera.new Size(getScreenWH().widthPixels,
						getScreenWH().heightPixels);
			}
		} else {
			return camera.new Size(getScreenWH().widthPixels,
					getScreenWH().heightPixels);
		}

	}

	/**
	 * Splits the camera's comma-separated size lists.
	 */
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");

	// 获取屏幕宽高
	protected DisplayMetrics getScreenWH() {
		// The new object is replaced at once by the resources' own metrics; callers get screen
		// pixels for the current orientation.
		DisplayMetrics diamentInfo = new DisplayMetrics();
		// 获取屏幕信息
		diamentInfo = getResources().getDisplayMetrics();
		return diamentInfo;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private void checkDeviceOritention() {
		bPortraitWhenTaken = false;
		// Values from -45 to 45 inclusive count as portrait: 10 rotates the picture, 60 or -60
		// does not.
		if (pitch <= 45.0f && pitch >= -45.0f) {
			bPortraitWhenTaken = true;
		} else if (pitch < -45.0f) {
			// Purpt to Landscape
		} else {
			// Landscape to Purpt
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Keeps only the third value of the orientation event; checkDeviceOritention reads it at
		// the next capture.
		pitch = event.values[2];
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret = false;
		// In system-camera mode every key goes to the default handling; in custom mode the camera
		// key acts like the shutter button.
		if (mUseSystemCamera) {
			ret = super.onKeyDown(keyCode, msg);
		} else {

			switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				if (lightFlag == true) {
					try {
						Camera.Parameters parameters = myCamera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						myCamera.setParameters(parameters);
					} catch (Exception e) {
						
					}
				}
				checkDeviceOritention();
				if (myCamera != null && cameraEnable) {
					cameraEnable = false;
					// Unlike the shutter button, there is no direct capture if autofocus throws.
					myCamera.autoFocus(this);
				}
				ret = true;
				break;
			default:
				ret = super.onKeyDown(keyCode, msg);
				break;
			}
		}
		return ret;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The picture is taken whether or not focus succeeded.
		camera.takePicture(null, null, picTakenCallback);
	}

}
