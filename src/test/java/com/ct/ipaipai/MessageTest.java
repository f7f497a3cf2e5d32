package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.ChatActivity;
import com.ct.ipaipai.activity.MsgAtMeActivity;
import com.ct.ipaipai.activity.MsgCommentActivity;
import com.ct.ipaipai.activity.MsgMessageActivity;
import com.ct.ipaipai.activity.PhotoDetailActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.customcomposite.CheckCommunicateService_Service;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** Messages: the new-message check, conversations, the chat, comments on my photos and mentions of me. */
public class MessageTest extends AppTestCase
{
	private IPaiPaiMainActivity mMain;

	@Before
	public void forgetEarlierRuns()
	{
		// each test is a new run of the app, but the main screens of earlier tests were never destroyed
		CheckCommunicateService_Service.allActivity.clear();
	}

	@Test
	public void messageAndCommentAreCheckedShownAnsweredAndDeleted() throws Exception
	{
		mMain = startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class);
		message("3", "2", "你好小明");
		comment(addPhoto(mServer.db, "2", "1").id, "3", "拍得真好");

		check();
		TextView badge = (TextView) mMain.findViewById(R.id.msg_new_num);
		waitFor("the unread count", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());

		MsgMessageActivity messages = openMessagesTab();
		assertEquals("1", text(messages, R.id.comment_num));
		ListView list = rows(messages, 1);
		assertEquals("小红  (1)", text(child(list, 1), R.id.name));
		assertEquals("你好小明", text(child(list, 1), R.id.msg));

		list.performItemClick(child(list, 1), 1, 0);
		ChatActivity chat = current(ChatActivity.class);
		assertEquals("与小红的对话", text(chat, R.id.title_center_txt));
		ListView talk = (ListView) chat.findViewById(R.id.listview);
		waitFor("the chat", () -> talk.getCount() == 1);
		assertEquals("你好小明", text(child(talk, 0), R.id.msg_other));

		((EditText) chat.findViewById(R.id.msg)).setText("你好小红");
		chat.findViewById(R.id.send).performClick();
		waitFor("my reply", () -> talk.getCount() == 2);
		assertEquals("你好小红", text(child(talk, 0), R.id.msg_me));
		synchronized (mServer.db)
		{
			Db.Message reply = mServer.db.messages.get(1);
			assertEquals("2 3 你好小红", reply.sender + " " + reply.recipient + " " + reply.message);
			assertTrue(mServer.db.messages.get(0).read);
		}

		chat.findViewById(R.id.title_rightButton).performClick();
		waitFor("the deletion", () -> talk.getCount() == 0);
		assertEquals("聊天记录已删除", ShadowToast.getTextOfLatestToast());
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(messages, current(MsgMessageActivity.class));
		waitFor("the list again", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getAdapter().getCount() - 2);

		messages.findViewById(R.id.btn_comment).performClick();
		MsgCommentActivity comments = current(MsgCommentActivity.class);
		list = rows(comments, 1);
		assertEquals("小红", text(child(list, 1), R.id.name));
		assertEquals("拍得真好", text(child(list, 1), R.id.msg));

		// all read now: the next check clears the count
		check();
		waitFor("no unread count", () -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void mentionOfMeReachesTheMessagesTabAgainAndOpensThePhoto() throws Exception
	{
		mMain = startApp(IMEI_XIAOMING);
		MsgMessageActivity messages = openMessagesTab();
		assertEquals(View.GONE, messages.findViewById(R.id.at_num).getVisibility());
		mMain.findViewById(R.id.RelativeLayoutPhotoHall).performClick();
		current(PhotoHallActivity.class);

		String photo = addPhoto(mServer.db, "3", "1").id;
		comment(photo, "3", "@小明 快来看");
		check();
		waitFor("the unread count", () -> "1".equals(text(mMain, R.id.msg_new_num)));

		assertEquals(messages, openMessagesTab());
		assertEquals("1", text(messages, R.id.at_num));
		messages.findViewById(R.id.btn_at).performClick();
		MsgAtMeActivity atMe = current(MsgAtMeActivity.class);
		ListView list = rows(atMe, 1);
		assertEquals(View.GONE, atMe.findViewById(R.id.at_num).getVisibility());
		assertEquals("@小明 快来看", text(child(list, 1), R.id.msg));
		synchronized (mServer.db)
		{
			assertTrue(mServer.db.comments.get(0).atSeenBy.contains("2"));
		}

		list.performItemClick(child(list, 1), 1, 0);
		assertEquals(photo, current(PhotoDetailActivity.class).getIntent().getStringExtra("id"));

		// back, and a pull to refresh that the server refuses: no row is left over the emptied list
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rows(current(MsgAtMeActivity.class), 1);
		mServer.route("message/atMe.action", q -> { throw StandInServer.fail("系统繁忙"); });
		pull(list);
		rows(atMe, 0);
	}

	@Test
	public void chatPagesOlderMessagesRefusesAnEmptyOneAndTheSystemAccountCannotBeAnswered() throws Exception
	{
		mMain = startApp(IMEI_XIAOMING);
		message("1", "2", "欢迎来到爱拍拍");
		for (int i = 1; i <= 11; i++)
		{
			message("3", "2", "第" + i + "条");
		}
		MsgMessageActivity messages = openMessagesTab();
		ListView list = rows(messages, 2);

		list.performItemClick(child(list, 1), 1, 0);
		ChatActivity chat = current(ChatActivity.class);
		ListView talk = (ListView) chat.findViewById(R.id.listview);
		waitFor("a page and more", () -> talk.getCount() == 11);
		assertEquals(View.VISIBLE, child(talk, 10).findViewById(R.id.more).getVisibility());
		talk.performItemClick(child(talk, 10), 10, 0);
		waitFor("the older one", () -> talk.getCount() == 11 && "第1条".equals(text(child(talk, 10), R.id.msg_other)));

		chat.findViewById(R.id.send).performClick();
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		synchronized (mServer.db)
		{
			assertEquals(12, mServer.db.messages.size());
		}

		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current(MsgMessageActivity.class);
		rows(messages, 2);
		list.performItemClick(child(list, 2), 2, 0);
		// the same chat screen, now with the system account
		assertEquals(chat, current(ChatActivity.class));
		assertEquals("与拍拍小秘书的对话", text(chat, R.id.title_center_txt));
		waitFor("its message", () -> talk.getCount() == 1 && "欢迎来到爱拍拍".equals(text(child(talk, 0), R.id.msg_other)));
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.talk).getVisibility());
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.title_rightButton).getVisibility());

		// back to the conversations, whose reload the server refuses: none of the old rows is left
		mServer.route("message/recent.action", q -> { throw StandInServer.fail("系统繁忙"); });
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rows(current(MsgMessageActivity.class), 0);
	}

	@Test
	public void aRefusedPullToRefreshKeepsNoOldRowsAndMentionsThatCannotLoadEndTheWait() throws Exception
	{
		mMain = startApp(IMEI_XIAOMING);
		message("3", "2", "你好小明");
		MsgMessageActivity messages = openMessagesTab();
		ListView list = rows(messages, 1);
		// none of the old rows is left over the emptied list
		mServer.route("message/recent.action", q -> { throw StandInServer.fail("系统繁忙"); });
		pull(list);
		rows(messages, 0);

		// never loaded before, the mentions fail (nothing to fall back on): the wait ends
		mServer.route("message/atMe.action", q -> new StandInServer.Raw(500, "text/plain", new byte[0]));
		messages.findViewById(R.id.btn_at).performClick();
		current(MsgAtMeActivity.class);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/** What the alarm set at login does every minute: it starts the check service. */
	private void check()
	{
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(60 * 1000, alarm.getIntervalMs());
		Robolectric.buildService(CheckCommunicateService_Service.class, shadowOf(alarm.operation).getSavedIntent()).create();
	}

	private MsgMessageActivity openMessagesTab() throws Exception
	{
		mMain.findViewById(R.id.RelativeLayoutInteraction).performClick();
		MsgMessageActivity messages = current(MsgMessageActivity.class);
		waitFor("the conversations", () -> !ShadowDialog.getLatestDialog().isShowing());
		return messages;
	}

	/** The screen's list once it shows n rows (between the pull header and the footer). */
	private static ListView rows(Activity screen, int n) throws Exception
	{
		ListView list = (ListView) screen.findViewById(R.id.listview);
		waitFor(n + " rows", () -> list.getCount() - 2 == n);
		return list;
	}

	/** The list's i-th child view, laid out as the screen would. */
	private static View child(ListView list, int i)
	{
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(i);
	}

	/** Pulls the list down past its header and lets go, as one asks for a refresh, and waits for the reload. */
	private static void pull(ListView list) throws Exception
	{
		child(list, 0);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 240, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 240, 400, 0));
		settle();
	}

	private static String text(Object in, int id)
	{
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private void message(String from, String to, String text)
	{
		synchronized (mServer.db)
		{
			Db.Message m = new Db.Message();
			m.id = mServer.db.nextId();
			m.sender = from;
			m.recipient = to;
			m.message = text;
			m.sendTime = Db.now();
			mServer.db.messages.add(m);
		}
	}

	private void comment(String photo, String uid, String text)
	{
		synchronized (mServer.db)
		{
			Db.Comment c = new Db.Comment();
			c.id = mServer.db.nextId();
			c.linkId = photo;
			c.uid = uid;
			c.comment = text;
			c.createTime = Db.now();
			mServer.db.comments.add(c);
		}
	}
}
