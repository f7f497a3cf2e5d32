package com.ct.ipaipai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ct.ipaipai.global.Global;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Base of the app's tests: a fresh stand-in server for each test, the host fixes of
 * shared/android-build.md, and waiting for what the app's own threads post back to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	protected StandInServer mServer;

	@Before
	public void setUpHost() throws Exception
	{
		allowLocalActivities();
		mServer = StandInServer.start(0);
		Global.SERVER_URL = mServer.url();
	}

	@After
	public void tearDownHost()
	{
		mServer.stop();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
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
		if (Proxy.isProxyClass(original.getClass()))
		{
			return;
		}
		Object proxy = Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
				(self, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext")
						? Boolean.FALSE : method.invoke(original, args));
		ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", proxy);
	}
}
