package com.ct.ipaipai;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;

import com.ct.ipaipai.activity.FlowController;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.model.LoginReturnParam;
import com.fentelin.config.Config;
import com.fentelin.file.FileUtily;
import com.fentelin.thread.ThreadPoolUtily;
import com.fentelin.utily.Utily;

import java.io.File;

/**
 * Sets shared paths, login state and location before any activity starts.
 */
public class IPaiPaiApplication extends Application
{
	private static IPaiPaiApplication sInstance = null;
	
	/**
	 * Stays false until onCreate reads the manifest debuggable flag; BuildConfig.DEBUG is not
	 * consulted.
	 */
	public static boolean isDebug = false;
	
	//特效用到的Bitmap
	public static Bitmap sBitmapForEffect = null;
	
	//位置数据
	public static double mLocationLat;
	public static double mLocationLon;
	public static String mLocationAddr;
	
	public static void releaseBitmapForEffect()
	{
	}
	
	public IPaiPaiApplication()
	{
		sInstance = this;
	}
	
	public static IPaiPaiApplication getInstance()
	{
		// Before the platform builds the application, this returns an instance that never ran
		// onCreate.
		if (sInstance == null)
		{
			sInstance = new IPaiPaiApplication();
		}
		return sInstance;
	}
	
	// Bref: invoked on application startup.
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		isDebug = ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		
		ThreadPoolUtily.init();

		// init config
		Config.init(this);
		Utily.init(this);
		FileUtily.initAppSDPath("iPaiPai");

		Global.sLoginReturnParam = new LoginReturnParam();
		Global.sLoginReturnParam.imei = Utily.getDeviceImei();

		Global.sSystemDCIMPath = Utily.getSystemDCIMPath(this);
		// The DCIM path is joined without a separator, so it must end with one. For example,
		// "/sdcard/DCIM/" gives "/sdcard/DCIM/Camera" and "/sdcard/DCIM/iPaiPai/".
		if (!TextUtils.isEmpty(Global.sSystemDCIMPath))
		{
			Global.sSystemCameraPath = Global.sSystemDCIMPath + "Camera";
			Global.sLocalAlbumPath = Global.sSystemDCIMPath + "iPaiPai" + File.separator;
			FileUtily.mkDir(Global.sLocalAlbumPath);
		}
		else
		{
			// Without DCIM the camera path stays empty. Albums go under "album/" in the app SD
			// path, or stay empty if there is none.
			Global.sSystemCameraPath = "";
			Global.sLocalAlbumPath = "";
			Global.sSystemDCIMPath = "";
			String appSDPath = FileUtily.getAppSDPath();
			if (appSDPath != null)
			{
				Global.sLocalAlbumPath = appSDPath + File.separator + "album" + File.separator;
				FileUtily.mkDir(Global.sLocalAlbumPath);
			}
			
		}

		FlowController.reset();
		
		// 定位：记下设备的位置和地址，分享照片时显示并上传
		((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				mLocationLat = location.getLatitude();
				mLocationLon = location.getLongitude();
				try
				{
					mLocationAddr = new Geocoder(IPaiPaiApplication.this).getFromLocation(mLocationLat, mLocationLon, 1).get(0).getAddressLine(0);
				}
				catch (Exception e)
				{
				}
			}
		});
		
		//初始化异常处理类
		CrashHandler crashHandler = CrashHandler.getInstance();  
        // Installed last, so failures in the earlier setup steps do not reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);  
	}
}
