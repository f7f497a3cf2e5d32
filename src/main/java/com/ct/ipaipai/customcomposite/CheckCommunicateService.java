/*
 * Schedules a wakeup alarm that starts CheckCommunicateService_Service every 60 seconds. init must
 * run first to store the context and build the PendingIntent; start cancels any earlier alarm
 * before setting the new one.
 */
package com.ct.ipaipai.customcomposite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 通讯检查服务入口类
 * 
 */
public class CheckCommunicateService
{

	private static Context mContext;

	/**
	 * 服务事件执行对象类
	 */
	private static PendingIntent mAlarmSender;

	/**
	 * 初始化服务执行对象
	 * 
	 * @param context
	 *            初始化上下文环境
	 */
	public static void init(Context context)
	{

		mContext = context;
		// stopCheckCommunicateService cancels with this same PendingIntent.
		mAlarmSender = PendingIntent.getService(mContext, 0, new Intent(mContext,
				CheckCommunicateService_Service.class), 0);
	}

	/**
	 * 开始启动通讯检查服务，每分钟执行一次
	 */
	public static void startCheckCommunicateService()
	{
		long firstTime = SystemClock.elapsedRealtime();
		// Schedule the alarm!
		CheckCommunicateService.stopCheckCommunicateService();
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The first fire is due at once (elapsed time now), then every 60,000 ms, waking the
		// device if needed.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 60 * 1000, mAlarmSender);
	}

	/**
	 * 关闭通讯检查服务
	 */
	public static void stopCheckCommunicateService()
	{
		// Does nothing before init has run.
		if (null != mContext && null != mAlarmSender)
		{
			// And cancel the alarm.
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mAlarmSender);
		}
	}

}
