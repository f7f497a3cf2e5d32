package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.ActivityActivity;
import com.ct.ipaipai.activity.ActivityHallActivity;
import com.ct.ipaipai.activity.CameraActivity;
import com.ct.ipaipai.activity.CommonBrowserActivity;
import com.ct.ipaipai.activity.EffectActivity;
import com.ct.ipaipai.activity.InviteActivity;
import com.ct.ipaipai.activity.PhotoDetailActivity;
import com.ct.ipaipai.activity.SaveActivity;
import com.ct.ipaipai.activity.ShareToContactDialog;
import com.ct.ipaipai.activity.ShareToWeiboActivity;
import com.ct.ipaipai.global.Global;
import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

import standin.Db;
import standin.StandInServer;

/** Share to Weibo, to contacts by SMS, and invite friends. */
public class ShareTest extends AppTestCase
{
	/** The phone's contacts, and its SMS service, which the host lacks: it answers defaults (ShadowSmsManager keeps what is sent). */
	@Before
	public void phoneHasContactsAndSms()
	{
		// The provider is registered under the contacts authority, so the app's contact queries
		// reach it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		// asBinder must return a real Binder. Boolean methods answer false and int methods 0,
		// because a proxy returning null for a primitive return type throws NullPointerException;
		// any other primitive return type would still throw.
		Object sms = Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (p, m, a) -> m.getName().equals("asBinder")
				? new Binder() : m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null);
		ShadowServiceManager.addBinderService("isms", ISms.class, (IInterface) sms);
		// The last SMS params are cleared, so a null later in a test means nothing was sent in
		// that test.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	@Test
	public void bindSinaThenSendAPhotoToIt() throws Exception
	{
		String photoId = addPhoto(mServer.db, "3", "1").id;
		PhotoDetailActivity page = openPhotoFromHall();
		page.findViewById(R.id.share_to).performClick();
		ShareToWeiboActivity share = next(ShareToWeiboActivity.class);
		assertEquals("未绑定", text(share, R.id.save_photo_sinaStatus));
		share.findViewById(R.id.rlSina).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);

		// Weibo's sign-in is the server's page: the test loads it as the WebView would, then follows its redirect
		Intent bind = nextIntent(CommonBrowserActivity.class);
		CommonBrowserActivity browser = Robolectric.buildActivity(CommonBrowserActivity.class, bind).setup().get();
		String redirect = get(bind.getStringExtra("url")).replaceFirst("(?s).*url=([^\"]*)\".*", "$1").replace("&amp;", "&");
		WebView web = (WebView) browser.findViewById(R.id.browser_webview);
		// Reaching the redirect is what ends the browser with a result.
		shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
		assertTrue(browser.isFinishing());
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// The browser was built apart from the share screen, so its result is handed back by hand.
		shadowOf(share).receiveResult(bind, shadowOf(browser).getResultCode(), null);
		assertEquals("已绑定", text(share, R.id.save_photo_sinaStatus));

		((EditText) share.findViewById(R.id.comment)).setText("看看这张");
		share.findViewById(R.id.btnCPOK).performClick();
		// The dialog shows while the send is under way; the screen finishes only once the server
		// answers.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(share.isFinishing());
		waitFor("the answer", share::isFinishing);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		synchronized (mServer.db)
		{
			Db.WeiboSend w = mServer.db.weiboSends.get(0);
			// User "2" is the seeded user 小明, whose phone the app runs on.
			assertEquals("2", w.uid);
			assertEquals("1", w.fromWhere);
			assertEquals("看看这张", w.comments);
			assertEquals(photoId, w.imgId);
			assertEquals(1, mServer.db.user("2").bindSina);
		}
	}

	@Test
	public void shareAnUploadedPhotoToTwoContactsBySms() throws Exception
	{
		// The capture intent needs an app that answers it before the camera can be chosen.
		installSystemApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		startApp(IMEI_XIAOMING).findViewById(R.id.RelativeLayoutCamera).performClick();
		shoot(next(CameraActivity.class), picture(Color.GREEN));
		next(EffectActivity.class).findViewById(R.id.title_rightButton).performClick();
		SaveActivity save = next(SaveActivity.class);
		waitFor("the picture read", () -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) save.findViewById(R.id.save_photo_theme)).setText("桃花");
		save.findViewById(R.id.rlActivity).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 不参加活动
		save.findViewById(R.id.save_photo_finish).performClick();

		// once uploaded, the photo is recommended to contacts, whose numbers stay out of the log
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		ShareToContactDialog share = next(ShareToContactDialog.class);
		ListView contacts = (ListView) share.findViewById(R.id.shareContaceListView);
		// The contacts load asynchronously; both must be listed before they are picked.
		waitFor("the contacts", () -> contacts.getAdapter().getCount() == 2);
		contacts.performItemClick(null, 0, 0);
		contacts.performItemClick(null, 1, 0);
		// a search after both, then 小丽 taken off and back on: the whole list shows again after each pick
		((EditText) share.findViewById(R.id.etSearchadd)).append("丽");
		assertEquals(1, contacts.getAdapter().getCount());
		contacts.performItemClick(null, 0, 0);
		assertEquals(2, contacts.getAdapter().getCount());
		contacts.performItemClick(null, 1, 0);
		// Picked numbers are joined in pick order, each followed by ";".
		assertEquals("13900000001;13900000002;", text(share, R.id.etSearchadd));
		share.findViewById(R.id.shareOK).performClick();
		System.setOut(out);
		// "1390000000" is the prefix of both numbers, so either one in the log fails the test.
		assertFalse(log.toString(), log.toString().contains("1390000000"));
		assertEquals("推荐短信已发送", ShadowToast.getTextOfLatestToast());
		TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Only the last send is kept, and either number may have gone last.
		assertTrue(Arrays.asList("13900000001", "13900000002").contains(sms.getDestinationAddress()));
		// The share count reaches the server asynchronously after the SMS.
		waitFor("the count", () -> {
			synchronized (mServer.db)
			{
				return mServer.db.shares.size() == 1;
			}
		});
		// the count of SMS sent, as the app reports it
		synchronized (mServer.db)
		{
			Db.Photo p = mServer.db.photos.get(0);
			assertEquals(p.id, mServer.db.shares.get(0).imgId);
			assertEquals(2, mServer.db.shares.get(0).count);
			// A long text is split into several parts, so they are joined before comparing.
			assertEquals("我用爱拍拍分享了照片《桃花》，快来看看：" + mServer.img(p.file), String.join("", sms.getParts()));
		}
	}

	@Test
	public void inviteFriendsBySmsOrByMessage() throws Exception
	{
		synchronized (mServer.db)
		{
			// 小明 ("2") follows user "3", the one person the follow tab then lists and the message
			// goes to.
			mServer.db.follows.add(new Db.Follow("2", "3"));
		}
		InviteActivity invite = openInvite();
		ListView people = (ListView) invite.findViewById(R.id.listview);
		assertEquals(2, people.getAdapter().getCount());
		// the number field filters the contacts; emptied, it lists them all again
		EditText numbers = (EditText) invite.findViewById(R.id.number);
		numbers.setText("13900000002");
		assertEquals(1, people.getAdapter().getCount());
		numbers.setText("");
		assertEquals(2, people.getAdapter().getCount());

		// the people I follow, by message, after a contact picked and a number typed
		people.performItemClick(null, 0, 0);
		numbers.append("139");
		invite.findViewById(R.id.tab_attention).performClick();
		waitFor("the people I follow", () -> people.getAdapter().getCount() == 1);
		people.performItemClick(null, 0, 0);
		assertEquals(1, people.getAdapter().getCount());
		invite.findViewById(R.id.title_rightButton).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("the message", () -> "邀请已发送".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (mServer.db)
		{
			Db.Message m = mServer.db.messages.get(0);
			assertEquals("3", m.recipient);
			assertEquals("我正在参加“春天的色彩”摄影活动，快来一起参加吧！", m.message);
		}

		// typed numbers, by SMS: only a list of numbers parted by semicolons
		invite.findViewById(R.id.tab_contact).performClick();
		// A letter in a number makes the whole list refused, and no SMS is sent.
		numbers.setText("13900000001;1390000000a");
		invite.findViewById(R.id.title_rightButton).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("你输入的收件人格式不正确，请检查输入", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// A full-width "；" is accepted as a separator too, and a trailing ";" is allowed.
		numbers.setText("13900000001；13900000002;");
		invite.findViewById(R.id.title_rightButton).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("我在用爱拍拍分享照片，快来和我一起玩吧！",
				shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
		waitFor("the count", () -> {
			synchronized (mServer.db)
			{
				return mServer.db.shares.size() == 2;
			}
		});
		synchronized (mServer.db)
		{
			// One share is counted per send: the message to one followed user first, then the SMS
			// to two numbers, tied to the event's id.
			assertEquals(1, mServer.db.shares.get(0).count);
			assertEquals(2, mServer.db.shares.get(1).count);
			assertEquals("2", mServer.db.shares.get(1).activityId);
		}

		// the people I follow, when the server fails: the waiting ends
		mServer.route(Global.FOLLOW_URL, q -> new StandInServer.Raw(500, "text/plain", new byte[0]));
		invite.findViewById(R.id.tab_attention).performClick();
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** From the start, through the events tab and the hall, to the invitation of the event's page. */
	private InviteActivity openInvite() throws Exception
	{
		startApp(IMEI_XIAOMING).findViewById(R.id.RelativeLayoutActivityHall).performClick();
		ListView events = (ListView) current(ActivityActivity.class).findViewById(R.id.listview);
		waitFor("the events", () -> events.getAdapter().getCount() > 0);
		events.performItemClick(null, 0, 0);
		ViewFlow flow = (ViewFlow) current(ActivityHallActivity.class).findViewById(R.id.vfAH);
		flow.getSelectedView().findViewById(R.id.ivAHInvite).performClick();
		return current(InviteActivity.class);
	}



	/**
	 * The whole body is read as UTF-8.
	 */
	private static String get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The phone's contacts, as Android's contacts provider gives them: 小刚 and 小丽. */
	public static class Contacts extends ContentProvider
	{
		/**
		 * Columns are filled by name: the number, the display name, and the id for any other
		 * column. Selection and args are ignored, so any filtering the test sees is done by the
		 * app.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			MatrixCursor c = new MatrixCursor(projection);
			String[][] people = { { "1", "小刚", "13900000001" }, { "2", "小丽", "13900000002" } };
			for (String[] p : people)
			{
				MatrixCursor.RowBuilder row = c.newRow();
				for (String column : projection)
					row.add(column.equals(Phone.NUMBER) ? p[2] : column.equals(Phone.DISPLAY_NAME) ? p[1] : p[0]);
			}
			return c;
		}

		@Override
		public boolean onCreate()
		{
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}
}
