package com.ct.ipaipai;

import android.app.ActivityGroup;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ct.ipaipai.activity.ActivityActivity;
import com.ct.ipaipai.activity.CameraActivity;
import com.ct.ipaipai.activity.IntroduceActivity;
import com.ct.ipaipai.activity.MsgMessageActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.ViewPhotoForShakeActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.CheckCommunicateService;
import com.ct.ipaipai.customcomposite.CheckCommunicateService_Service;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.CheckNewMessageListener;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.fentelin.config.Config;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.talrezo.mobile.android.sdk.MobileProbe;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面：底部标签栏，各标签页由ActivityManager显示在内容区
 */
public class IPaiPaiMainActivity extends ActivityGroup implements CheckNewMessageListener, View.OnClickListener,
		DataCacheListener, SensorEventListener
{
	// 是否已显示过介绍页
	private static final String CONFIG_INTRODUCE_SHOWN = "introduce_shown";

	// 摇一摇：除去重力之外的加速度超过此值(m/s^2)
	private static final float SHAKE_THRESHOLD = 8.0f;

	private View mTabPhotoHall;
	private View mTabActivity;
	private View mTabCamera;
	private View mTabMessage;
	private View mTabMyInfo;
	private TextView mMsgNewNum;

	private DataCache mDataCache;

	// 最近一次查到的未读数
	private int mCommentCount = 0;
	private int mAtCount = 0;
	private int mMsgCount = 0;

	private SensorManager mSM;
	private boolean mRegisteredSensor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Must run before any tab is started through ActivityManager, as at 139.
		ActivityManager.init((FrameLayout) findViewById(R.id.id_content), this);

		mTabPhotoHall = findViewById(R.id.RelativeLayoutPhotoHall);
		mTabActivity = findViewById(R.id.RelativeLayoutActivityHall);
		mTabCamera = findViewById(R.id.RelativeLayoutCamera);
		mTabMessage = findViewById(R.id.RelativeLayoutInteraction);
		mTabMyInfo = findViewById(R.id.RelativeLayoutMyCenter);
		mMsgNewNum = (TextView) findViewById(R.id.msg_new_num);

		mTabPhotoHall.setOnClickListener(this);
		mTabActivity.setOnClickListener(this);
		mTabCamera.setOnClickListener(this);
		mTabMessage.setOnClickListener(this);
		mTabMyInfo.setOnClickListener(this);

		mSM = (SensorManager) getSystemService(SENSOR_SERVICE);

		mDataCache = new DataCache();
		mDataCache.setForceFromNet(true);

		// 供检查新消息的服务找到本界面
		CheckCommunicateService_Service.allActivity.add(this);

		// The photo hall is the tab shown on start.
		ActivityManager.startActivity(new Intent(this, PhotoHallActivity.class), PhotoHallActivity.class.toString());

		// 第一次启动时显示介绍页
		if (!Config.getBoolean(CONFIG_INTRODUCE_SHOWN))
		{
			// Saved before the intro starts, so the intro is shown only once even if it is left
			// early.
			Config.saveBoolean(CONFIG_INTRODUCE_SHOWN, true);
			startActivity(new Intent(this, IntroduceActivity.class));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobileProbe.onResume(this);

		List<Sensor> sensors = mSM.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0)
		{
			// registerListener returns false on failure, so onPause then skips unregistering. With
			// no accelerometer the flag keeps its last value, which is false after onPause, and
			// shaking does nothing.
			mRegisteredSensor = mSM.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause()
	{
		if (mRegisteredSensor)
		{
			mSM.unregisterListener(this);
			mRegisteredSensor = false;
		}
		super.onPause();
		MobileProbe.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the add in onCreate so the service stops calling a destroyed activity.
		CheckCommunicateService_Service.allActivity.remove(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		if (v == mTabPhotoHall)
		{
			ActivityManager.startActivity(new Intent(this, PhotoHallActivity.class), PhotoHallActivity.class.toString());
		}
		else if (v == mTabActivity)
		{
			ActivityManager.startActivity(new Intent(this, ActivityActivity.class), ActivityActivity.class.toString());
		}
		else if (v == mTabCamera)
		{
			// The camera opens as a full activity, not inside the tab content frame.
			startActivity(new Intent(this, CameraActivity.class));
		}
		else if (v == mTabMessage)
		{
			Intent intent = new Intent(this, MsgMessageActivity.class);
			// These are the last polled unread counts. They are all 0 until the first successful
			// poll.
			intent.putExtra("comment_count", mCommentCount);
			intent.putExtra("at_count", mAtCount);
			intent.putExtra("msg_count", mMsgCount);
			ActivityManager.startActivity(intent, MsgMessageActivity.class.toString());
		}
		else if (v == mTabMyInfo)
		{
			ActivityManager.startActivity(new Intent(this, MyInfoActivity.class), MyInfoActivity.class.toString());
		}
	}

	/**
	 * 子界面的按键也由BaseActivity转到这里
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first pops the child activities of the current tab. At the root it asks before
			// quitting. Returning true keeps the group itself from finishing.
			if (ActivityManager.getActivityCount() > 1)
			{
				ActivityManager.back(null);
			}
			else
			{
				askIfQuit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void askIfQuit()
	{
		new MessageDialog().showDialogOKCancel(this, getString(R.string.exit_prompt), new MessageDialogListener()
		{
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int viewID)
			{
				// 0 is the OK button in MessageDialog.
				if (viewID == 0)
				{
					// Polling is stopped before the process quits.
					CheckCommunicateService.stopCheckCommunicateService();
					Utily.quitApplication(IPaiPaiMainActivity.this);
				}
			}
		});
	}

	/**
	 * 检查新消息，由CheckCommunicateService_Service定时调用
	 */
	@Override
	public void startCheckNewMessage(Object messageObject)
	{
		// Needs Global.sLoginReturnParam to be set, because its uid goes into the URL.
		mDataCache.request(this, this, HttpRequestID.USER_INFO.ordinal(), Utily.getWholeUrl(Global.GET_INFO_URL)
				+ "&viewedId=" + Global.sLoginReturnParam.uid, null);
	}

	@Override
	public void getDataFinished(int errorCode, int listenerId, String data, DataCache dataCache)
	{
		// An errorCode of 1 is success here. Any other code, null data, a non-zero retcode or bad
		// JSON leaves the counts and the badge unchanged.
		if (errorCode != 1 || data == null)
		{
			return;
		}
		try
		{
			JSONObject json = new JSONObject(data);
			if (json.getInt("retcode") == 0)
			{
				JSONObject retdata = json.getJSONObject("retdata");
				// optInt gives 0 for a missing field.
				mMsgCount = retdata.optInt("unReadMessasge");
				mCommentCount = retdata.optInt("unReadComment");
				mAtCount = retdata.optInt("unReadAt");
				showNewMessageNum();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void showNewMessageNum()
	{
		// The badge shows the sum. For example, 2 messages + 3 comments + 1 @ shows 6. A total of
		// 0 hides it.
		int total = mMsgCount + mCommentCount + mAtCount;
		if (total > 0)
		{
			mMsgNewNum.setText(Integer.toString(total));
			mMsgNewNum.setVisibility(View.VISIBLE);
		}
		else
		{
			mMsgNewNum.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// At rest the magnitude is about 9.81, so this is about 0. A shake needs a magnitude above
		// about 9.81 + 8 = 17.81 m/s^2.
		double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		// Several events can arrive before unregistering takes effect. The flag lets only the
		// first one open the shake photo.
		if (acceleration > SHAKE_THRESHOLD && mRegisteredSensor)
		{
			// 摇一摇：看一张随机照片；回到本界面(onResume)时再监听
			mSM.unregisterListener(this);
			mRegisteredSensor = false;
			startActivity(new Intent(this, ViewPhotoForShakeActivity.class));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
