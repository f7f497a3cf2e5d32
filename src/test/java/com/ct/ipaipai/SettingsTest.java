package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ViewFlipper;
import android.webkit.WebView;

import com.ct.ipaipai.activity.CommonBrowserActivity;
import com.ct.ipaipai.activity.FeedbackActivity;
import com.ct.ipaipai.activity.IntroduceActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.SystemSettingActivity;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.fentelin.config.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, feedback, help and the introduction. */
public class SettingsTest extends AppTestCase
{
	@Test
	public void saveWhenSharingTurnedOffStaysOffAfterARestart() throws Exception
	{
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		// the first start shows the introduction: four pages and a skip button
		IntroduceActivity intro = next(IntroduceActivity.class);
		assertEquals(4, ((ViewFlipper) intro.findViewById(R.id.viewflipper)).getChildCount());
		intro.findViewById(R.id.what_new_skip).performClick();
		assertTrue(intro.isFinishing());

		// help: the server's page in the browser
		openMyPage(main).findViewById(R.id.rlHelp).performClick();
		CommonBrowserActivity help = next(CommonBrowserActivity.class);
		assertEquals(Utily.getWholeUrl(Global.HELP_URL), shadowOf((WebView) help.findViewById(R.id.browser_webview)).getLastLoadedUrl());

		SystemSettingActivity settings = openSettings(main);
		CheckBox save = (CheckBox) settings.findViewById(R.id.cbSave);
		CheckBox gps = (CheckBox) settings.findViewById(R.id.cbGPS);
		assertTrue(save.isChecked());
		assertTrue(gps.isChecked());
		// Tapping the row toggles its checkbox.
		settings.findViewById(R.id.rlSave).performClick();
		settings.findViewById(R.id.rlGPS).performClick();
		assertFalse(save.isChecked());
		// Turning GPS off also stops the GPS prompt.
		assertTrue(Config.getBoolean("no_prompt_gps"));

		main = startApp(IMEI_XIAOMING);
		// The introduction is skipped on a later start.
		assertNull("no introduction the second time", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		settings = openSettings(main);
		assertFalse(((CheckBox) settings.findViewById(R.id.cbSave)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.cbGPS)).isChecked());
	}

	@Test
	public void unbindingSinaWeiboEndsTheBindingOnTheServer() throws Exception
	{
		synchronized (mServer.db)
		{
			mServer.db.user("2").bindSina = 1;
		}
		SystemSettingActivity settings = openSettings(startApp(IMEI_XIAOMING));
		assertEquals("解除绑定", ((Button) settings.findViewById(R.id.sinaStatus)).getText().toString());
		settings.findViewById(R.id.sinaStatus).performClick();
		// The binding state is read from Global, which changes only after the server has answered.
		waitFor("unbinding", () -> Global.sLoginReturnParam.isBindSina == 0);
		assertEquals("绑定", ((Button) settings.findViewById(R.id.sinaStatus)).getText().toString());
		// Unbinding also turns off sharing to Sina.
		assertFalse(Config.getBoolean("share_to_sina"));
		synchronized (mServer.db)
		{
			assertEquals(0, mServer.db.user("2").bindSina);
		}
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception
	{
		openMyPage(startApp(IMEI_XIAOMING)).findViewById(R.id.rlMIFeedback).performClick();
		FeedbackActivity feedback = current(FeedbackActivity.class);

		// An empty feedback is refused on the screen, which stays open.
		feedback.findViewById(R.id.title_rightButton).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(current(FeedbackActivity.class) == feedback);

		((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加更多滤镜");
		feedback.findViewById(R.id.title_rightButton).performClick();
		waitFor("the server's thanks", () -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (mServer.db)
		{
			assertEquals(1, mServer.db.feedback.size());
			assertEquals("2", mServer.db.feedback.get(0).uid);
			assertEquals("希望增加更多滤镜", mServer.db.feedback.get(0).subject);
		}
	}

	private static MyInfoActivity openMyPage(IPaiPaiMainActivity main) throws Exception
	{
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		return current(MyInfoActivity.class);
	}

	private static SystemSettingActivity openSettings(IPaiPaiMainActivity main) throws Exception
	{
		openMyPage(main).findViewById(R.id.rlMISetting).performClick();
		return current(SystemSettingActivity.class);
	}
}
