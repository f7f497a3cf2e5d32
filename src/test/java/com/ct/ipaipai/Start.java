package com.ct.ipaipai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ct.ipaipai.activitymanager.ActivityManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: starts the stand-in server, launches the app on the phone of the seeded user 小明
 * (Robolectric is its host), lets it run, and prints what each screen shows, from the flash screen to the main screen.
 */
public class Start
{
	public static void main(String[] args)
	{
		// Running through JUnit gives AppTestCase its setup (server, Robolectric host); failures
		// print their traces.
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		// The exit status tells the shell whether the run passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	public static class Run extends AppTestCase
	{
		@Test
		public void run() throws Exception
		{
			System.out.println("服务器: " + mServer.url());
			show(launch(IMEI_XIAOMING));
			IPaiPaiMainActivity main = next(IPaiPaiMainActivity.class);
			letRun();
			show(main);
			show(ActivityManager.getCurrentActivity());
		}

		private static void letRun() throws Exception
		{
			// 50 rounds of 40 ms, about 2 s, idle the main looper each time, so answers posted
			// back from other threads are handled.
			for (int i = 0; i < 50; i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(40);
			}
		}

		private static void show(Activity activity)
		{
			StringBuilder texts = new StringBuilder();
			collect(activity.getWindow().getDecorView(), texts);
			System.out.println("== " + activity.getClass().getSimpleName() + ":" + texts);
		}

		private static void collect(View view, StringBuilder texts)
		{
			// A hidden view is skipped along with all its children.
			if (view.getVisibility() != View.VISIBLE)
			{
				return;
			}
			// Empty texts are left out, so only what a screen shows is printed.
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			{
				texts.append(" [").append(((TextView) view).getText()).append(']');
			}
			if (view instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				{
					collect(((ViewGroup) view).getChildAt(i), texts);
				}
			}
		}
	}
}
