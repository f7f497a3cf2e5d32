package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.global.Global;

import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: update check, auto-login or login, and the main screen. */
public class StartTest extends AppTestCase
{
	@Test
	public void autoLoginOpensMainScreenOnPhotoHall() throws Exception
	{
		startApp(IMEI_XIAOMING);

		current(PhotoHallActivity.class);
		assertEquals("小明", Global.sLoginReturnParam.nickName);
	}

	@Test
	public void firstLoginPromptLeadsOnceToMainScreenOnAnyKey() throws Exception
	{
		synchronized (mServer.db)
		{
			// With no login time, the server treats this as the first login, which brings up the
			// prompt.
			mServer.db.user("2").loginTime = null;
		}
		launch(IMEI_XIAOMING);
		settle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("欢迎使用爱拍拍！请先完善您的个人资料。", shadowOf(prompt).getMessage().toString());
		// A full back key press, down then up, must lead on like any other key.
		prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		nextIntent(IPaiPaiMainActivity.class);
		// The main screen is started only once.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void refusedAutoLoginShowsLoginWhichTakesOnlyTheRightPassword() throws Exception
	{
		// No user has this IMEI, so auto-login is refused and the login screen is shown.
		FlashActivity flash = launch("000000000000000");
		Intent loginIntent = nextIntent(LoginActivity.class);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

		((EditText) login.findViewById(R.id.login_phone_num)).setText("13800000001");
		((EditText) login.findViewById(R.id.login_pwd)).setText("wrong");
		login.findViewById(R.id.btnLLogin).performClick();
		waitFor("the server's refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(!login.isFinishing());

		((EditText) login.findViewById(R.id.login_pwd)).setText("123456");
		login.findViewById(R.id.btnLLogin).performClick();
		waitFor("login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// The login screen was built by hand, so its OK result is given back to the flash screen
		// by hand.
		shadowOf(flash).receiveResult(loginIntent, Activity.RESULT_OK, null);
		next(IPaiPaiMainActivity.class);
		current(PhotoHallActivity.class);
	}

	@Test
	public void offeredUpdateIsDownloadedAndInstalled() throws Exception
	{
		synchronized (mServer.db)
		{
			// Version code 2 makes the server offer a newer version.
			mServer.db.version.code = 2;
		}
		launch(IMEI_XIAOMING);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);

		// The download runs in the background; peek waits without taking the intent, and get then
		// takes it.
		waitFor("the installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the server's APK of the offered version, saved whole
		try (ZipFile apk = new ZipFile(install.getData().getPath()))
		{
			// The file must open as a zip and hold the offered version's version.txt, so a cut-off
			// download fails here.
			assertTrue(new String(apk.getInputStream(apk.getEntry("version.txt")).readAllBytes(), "UTF-8").contains("(2)"));
		}
	}
}
