package com.ct.ipaipai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.CameraActivity;
import com.ct.ipaipai.activity.PhotoDetailActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.PhotoHallCatDetailActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.view.photohall.MetroView;
import com.fentelin.thread.ThreadPoolUtily;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Db;
import standin.StandInServer;

/**
 * Base of the app's tests: a fresh stand-in server for each test, the fixes that Robolectric needs as the
 * app's host, and waiting for what the app's own threads post back to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	/**
	 * A new server is started for every test, so no data carries over between tests.
	 */
	protected StandInServer mServer;

	@Before
	public void setUpHost() throws Exception
	{
		// This must run before any activity that hosts LocalActivityManager is built.
		allowLocalActivities();
		// Port 0 takes a free port. The URL is set before any activity reads Global.SERVER_URL.
		mServer = StandInServer.start(0);
		Global.SERVER_URL = mServer.url();
	}

	@After
	public void tearDownHost()
	{
		mServer.stop();
	}

	/** The phone's identity of the seeded users 小明 and 小红: with it, the app logs in by itself. */
	protected static final String IMEI_XIAOMING = "860000000000001";
	protected static final String IMEI_XIAOHONG = "860000000000002";

	/** Starts the app on a phone with this IMEI, as its launcher icon does. */
	protected static FlashActivity launch(String imei)
	{
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted first, so the app reads this IMEI instead of falling back to
		// ANDROID_ID, which would match no seeded user.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		return Robolectric.buildActivity(FlashActivity.class).setup().get();
	}

	/** Starts the app on the phone of a seeded user and returns the main screen once auto-login has opened it. */
	protected static IPaiPaiMainActivity startApp(String imei) throws Exception
	{
		launch(imei);
		return next(IPaiPaiMainActivity.class);
	}

	/** Waits until the app starts an activity of this class (others started before it are passed over), and runs it. */
	protected static <T extends Activity> T next(Class<T> cls) throws Exception
	{
		T activity = Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
		settle();
		return activity;
	}

	/** Waits until the app asks to start an activity of this class; others asked for before it are passed over. */
	protected static Intent nextIntent(Class<? extends Activity> cls) throws Exception
	{
		// The result goes in an array because the lambda can only capture effectively final
		// locals.
		final Intent[] found = new Intent[1];
		waitFor("start of " + cls.getSimpleName(), () -> {
			Intent intent;
			// getNextStartedActivity removes each intent it returns. Intents passed over here are
			// gone for any later call.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			{
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				{
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The screen on top of the main screen's tab stack. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T current(Class<T> cls) throws Exception
	{
		// Tab screens run inside the tab host, so the test waits on ActivityManager's current
		// activity rather than on started intents.
		waitFor(cls.getSimpleName() + " on top", () -> cls.isInstance(ActivityManager.getCurrentActivity()));
		settle();
		return (T) ActivityManager.getCurrentActivity();
	}

	/** Puts a public photo on the server, as an upload stores it, by this user in this category; returns it. */
	protected static Db.Photo addPhoto(Db db, String authorId, String category)
	{
		// The server's threads read db concurrently, so every change is made under its lock.
		synchronized (db)
		{
			Db.Photo p = new Db.Photo();
			p.id = db.nextId();
			p.authorId = authorId;
			p.category = category;
			p.name = "照片" + p.id;
			p.uploadDate = Db.now();
			p.file = db.placeholder("p" + p.id + ".png");
			db.photos.add(p);
			return p;
		}
	}

	/** From the start, as 小明: the hall's 生活 tile, its grid, and the page of its first photo, one of 小红's. */
	protected static PhotoDetailActivity openPhotoFromHall() throws Exception
	{
		startApp(IMEI_XIAOMING);
		MetroView tile = (MetroView) current(PhotoHallActivity.class).findViewById(R.id.metro0);
		waitFor("the tiles", () -> tile.getData() != null);
		tile.performClick();
		ListView grid = (ListView) current(PhotoHallCatDetailActivity.class).findViewById(R.id.photo_hall_cat_gridview);
		// The count includes the header and footer views that wrap the rows, so it is above zero
		// before any photo row exists.
		waitFor("the photos", () -> grid.getAdapter().getCount() > 2);
		((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter().getView(0, null, grid)
				.findViewById(R.id.photo_gridview_img1).performClick();
		PhotoDetailActivity page = current(PhotoDetailActivity.class);
		TextView author = (TextView) page.findViewById(R.id.dynamic_poster_name);
		waitFor("the photo", () -> "小红".equals(author.getText().toString()));
		return page;
	}

	/** Puts a system app on the phone that answers this intent (the camera, the gallery); the test then plays it. */
	protected static void installSystemApp(Intent intent)
	{
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.android.system";
		app.activityInfo.name = "com.android.system.App";
		app.activityInfo.applicationInfo = new ApplicationInfo();
		app.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	/** A picture as a camera or gallery app gives it, of one colour. */
	protected static Bitmap picture(int color)
	{
		Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		return picture;
	}

	/** Plays the phone's camera app for the camera screen: it writes the picture where it is asked to, and answers OK. */
	protected static void shoot(CameraActivity camera, Bitmap picture) throws Exception
	{
		// The picture is written to the app's own EXTRA_OUTPUT Uri before the result is delivered,
		// because the app reads that file when the result arrives.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		try (OutputStream out = camera.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Waits for an alert dialog and presses one of its buttons (AlertDialog.BUTTON_POSITIVE is OK). */
	protected static void pressDialogButton(int which) throws Exception
	{
		settle();
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Idling runs whatever the button click posted before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits, as a user waits for a screen to load, until the app's threads (all of its HTTP, image, upload and
	 * download work runs on ThreadPoolUtily's pool) are idle and the main looper has nothing left to run.
	 */
	protected static void settle() throws Exception
	{
		// This reads the private field sExecutor by name, so renaming it in ThreadPoolUtily breaks
		// every test.
		ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ThreadPoolUtily.class, "sExecutor");
		int[] quiet = new int[1];
		waitFor("the app to settle", () -> {
			// The app counts as settled only after three quiet polls in a row, about 60 ms apart.
			// A finishing task can post to the looper, and that post can start more pool work, so
			// one idle snapshot can fall in the gap.
			quiet[0] = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
			return quiet[0] >= 3;
		});
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// fail throws, so the loop ends after ten seconds at most.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// The looper is idled before each check, so the condition sees results already posted
			// by the app's threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** LocalActivityManager (the app's tab host) fails on SDK 35's sandbox check unless this flag answers false. */
	private static void allowLocalActivities() throws Exception
	{
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Object original = ReflectionHelpers.getStaticField(flags, "FEATURE_FLAGS");
		// FEATURE_FLAGS is static and outlives a single test. If it is already a proxy, wrapping
		// it again would nest proxies.
		if (Proxy.isProxyClass(original.getClass()))
		{
			return;
		}
		// Only sandboxActivitySdkBasedContext is forced to false. Every other flag is answered by
		// the original object.
		Object proxy = Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
				(self, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext")
						? Boolean.FALSE : method.invoke(original, args));
		ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", proxy);
	}
}
