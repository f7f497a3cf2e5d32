// Stand-in for the Talrezo MobileProbe analytics SDK, which no registry serves:
// it only logs each activity's resume and pause, with the SDK's own event names.
package com.talrezo.mobile.android.sdk;

import android.app.Activity;
import android.util.Log;

public class MobileProbe
{
	private static final String TAG = "MobileProbe";

	public static void onResume(Activity activity)
	{
		Log.d(TAG, Constants.EventType.ACT_RESUME + " " + activity.getClass().getName());
	}

	public static void onPause(Activity activity)
	{
		Log.d(TAG, Constants.EventType.ACT_PAUSE + " " + activity.getClass().getName());
	}
}
