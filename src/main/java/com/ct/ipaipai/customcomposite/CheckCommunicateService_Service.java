/*
 * A short-lived service that asks the main activity to check for new messages and then stops
 * itself. onCreate posts a message to a handler, which looks up the activity in the static
 * allActivity list and calls startCheckNewMessage. A background thread then waits about a minute
 * before calling stopSelf. Lookups see only activities that have been added to allActivity.
 */
package com.ct.ipaipai.customcomposite;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.ct.ipaipai.listener.CheckNewMessageListener;

import java.util.ArrayList;
import java.util.Iterator;

public class CheckCommunicateService_Service extends Service
{

	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();

	Runnable mTask = new Runnable()
	{
		@Override
		public void run()
		{
			// 等待一分钟后自行停掉本服务
			long endTime = System.currentTimeMillis() + 1 * 60 * 1000;
			// wait can return early, so the loop waits again for whatever time remains until
			// endTime.
			while (System.currentTimeMillis() < endTime)
			{

				synchronized (mBinder)
				{

					try
					{
						mBinder.wait(endTime - System.currentTimeMillis());
					} catch (Exception e)
					{
					}
				}
			}
			// Done with our work... stop the service!
			CheckCommunicateService_Service.this.stopSelf();
		}
	};

	private final IBinder mBinder = new Binder()
	{
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * The handler binds to the thread that creates the service, so the activity callback runs on
	 * that thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The activity found must implement CheckNewMessageListener, or the cast fails.
			CheckNewMessageListener con = (CheckNewMessageListener) getActivityByName("IPaiPaiMainActivity");
			if (con != null)
			{
				con.startCheckNewMessage(null);
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onCreate()
	{
		// onCreate runs only when the service is not already running, so alarms arriving within
		// the one-minute lifetime trigger no extra check.
		CheckNewMessage();
		// 通讯服务
		Thread thr = new Thread(null, mTask, "CheckCommunicateService_Service");
		thr.start();
	}

	@Override
	public void onDestroy()
	{
	}

	public IBinder onBind(Intent arg0)
	{

		return mBinder;
	}

	/**
	 * 检查新消息
	 */
	private void CheckNewMessage()
	{

		Message msg = Message.obtain();
		handler.sendMessage(msg);
	}

	public static Activity getActivityByName(String class_name)
	{
		Iterator<Activity> iterator = allActivity.iterator();
		Activity ac;
		Activity ac_result = null;
		while (iterator.hasNext())
		{
			ac = iterator.next();

			// Matches on a substring of the fully qualified class name and returns the first hit,
			// or null when nothing matches.
			if (ac.getClass().getName().indexOf(class_name) >= 0)
			{
				ac_result = ac;
				break;
			}
		}

		return ac_result;
	}

}
