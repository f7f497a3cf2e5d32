package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.ActivityActivity;
import com.ct.ipaipai.activity.ActivityChatActivity;
import com.ct.ipaipai.activity.ActivityHallActivity;
import com.ct.ipaipai.activity.ActivityReplyActivity;
import com.ct.ipaipai.activity.MyInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

import standin.Db;
import standin.StandInServer;

/** An event's interaction board: posts, page by page, and their replies. */
public class EventBoardTest extends AppTestCase
{
	@Test
	public void postShowsOnTheBoardAndAReplyUnderIt() throws Exception
	{
		ActivityChatActivity board = openBoard(0);
		send(board, "春天来了");
		ListView posts = (ListView) board.findViewById(R.id.listview);
		// The board loads on another thread, so the new post is waited for.
		waitFor("the post on the board", () -> posts.getAdapter().getCount() == 1);
		assertEquals("春天来了", text(posts, 0, R.id.msg));
		Db.Post post;
		synchronized (mServer.db)
		{
			post = mServer.db.posts.get(0);
			// The board of the first listed event is event "2", and the post carries the signed-in
			// user's uid "2". The body is held in the field named comments.
			assertEquals("2", post.activityId);
			assertEquals("2", post.uid);
			assertEquals("春天来了", post.comments);
		}

		// Clicking a post opens its reply screen.
		posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
		ActivityReplyActivity reply = current(ActivityReplyActivity.class);
		assertEquals("春天来了", ((TextView) reply.findViewById(R.id.comment_content)).getText().toString());
		send(reply, "真美");
		ListView replies = (ListView) reply.findViewById(R.id.comment_listview);
		waitFor("the reply", () -> replies.getAdapter().getCount() == 1);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		assertEquals("真美", text(replies, 0, R.id.msg));
		synchronized (mServer.db)
		{
			// A reply is stored as another post whose parentId is the id of the post it answers.
			assertEquals(post.id, mServer.db.posts.get(1).parentId);
			assertEquals("真美", mServer.db.posts.get(1).comments);
		}
		// the avatar of my own post opens my page
		posts.getAdapter().getView(0, null, posts).findViewById(R.id.icon).performClick();
		current(MyInfoActivity.class);
	}

	@Test
	public void emptyPostOrReplyIsRefused() throws Exception
	{
		// post() changes the db, so the lock is held around it.
		synchronized (mServer.db)
		{
			post("2", null, "春天来了");
		}
		ActivityChatActivity board = openBoard(0);
		ListView posts = (ListView) board.findViewById(R.id.listview);
		waitFor("the board", () -> posts.getAdapter().getCount() == 1);
		// No wait: the empty message is refused before any request is made.
		send(board, "");
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());

		posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
		ActivityReplyActivity reply = current(ActivityReplyActivity.class);
		send(reply, "");
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		// a reply that the server refuses stays typed
		mServer.route("activity/replyAdd.action", q -> { throw StandInServer.fail("系统繁忙"); });
		send(reply, "同感");
		waitFor("the refusal", () -> "系统繁忙".equals(ShadowToast.getTextOfLatestToast()));
		// The input bar's field, found through the send button's parent, because rows hold views
		// with the same id.
		assertEquals("同感", ((EditText) ((View) reply.findViewById(R.id.send).getParent()).findViewById(R.id.msg)).getText().toString());
		synchronized (mServer.db)
		{
			// The refused reply was not stored.
			assertEquals(1, mServer.db.posts.size());
		}
	}

	// the board and the reply screen are reused: each shows the event and the post opened last
	@Test
	public void boardPagesAndShowsTheEventAndPostOpened() throws Exception
	{
		synchronized (mServer.db)
		{
			Db.Event summer = new Db.Event();
			summer.id = 3;
			summer.name = "夏日";
			summer.startDate = "2013-03-01 00:00:00";
			summer.finishDate = "2099-12-31 23:59:59";
			mServer.db.events.add(summer);
			// 话题1 gets one reply. 话题2 to 话题11 follow, 11 top-level posts in all. Replies are not
			// board rows.
			post("2", post("2", null, "话题1").id, "回复一");
			for (int i = 2; i <= 11; i++)
				post("2", null, "话题" + i);
			post("3", null, "夏日话题");
		}
		// the newest event comes first
		ActivityChatActivity board = openBoard(1);
		ListView posts = (ListView) board.findViewById(R.id.listview);
		// 11 rows: a first page of 10 posts plus the row that loads more.
		waitFor("the first page and more", () -> posts.getAdapter().getCount() == 11);
		assertEquals("话题11", text(posts, 0, R.id.msg));
		// Clicking the last row loads the next page. After it, all 11 posts show with 话题1 last and
		// no "more" row.
		posts.performItemClick(posts.getAdapter().getView(10, null, posts), 10, 0);
		waitFor("the second page", () -> posts.getAdapter().getCount() == 11 && "话题1".equals(text(posts, 10, R.id.msg)));

		// Row 10 is now 话题1 itself, so the click opens its replies.
		posts.performItemClick(posts.getAdapter().getView(10, null, posts), 10, 0);
		ActivityReplyActivity reply = current(ActivityReplyActivity.class);
		ListView replies = (ListView) reply.findViewById(R.id.comment_listview);
		waitFor("its reply", () -> replies.getAdapter().getCount() == 1);
		assertEquals("回复一", text(replies, 0, R.id.msg));
		reply.findViewById(R.id.title_leftButton).performClick();
		posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
		// Opening another post brings back the same reply screen, which must show the new post and
		// drop the old replies.
		assertEquals(reply, current(ActivityReplyActivity.class));
		assertEquals("话题11", ((TextView) reply.findViewById(R.id.comment_content)).getText().toString());
		waitFor("no replies", () -> replies.getAdapter().getCount() == 0);

		reply.findViewById(R.id.title_leftButton).performClick();
		board.findViewById(R.id.title_leftButton).performClick();
		ViewFlow flow = (ViewFlow) current(ActivityHallActivity.class).findViewById(R.id.vfAH);
		// Event position 0 is 夏日, the newest. The same board instance must switch to that event's
		// posts.
		flow.setSelection(0);
		flow.getSelectedView().findViewById(R.id.btnAHComm).performClick();
		assertEquals(board, current(ActivityChatActivity.class));
		waitFor("the other event's board", () -> posts.getAdapter().getCount() == 1 && "夏日话题".equals(text(posts, 0, R.id.msg)));
	}

	// the wait ends when a post's replies or the board's next page fail to load
	@Test
	public void waitEndsWhenALoadFails() throws Exception
	{
		synchronized (mServer.db)
		{
			// 11 posts, so a second page exists to fail on.
			for (int i = 1; i <= 11; i++)
				post("2", null, "话题" + i);
		}
		StandInServer.Route down = q -> new StandInServer.Raw(500, "text/plain", new byte[0]);
		ActivityChatActivity board = openBoard(0);
		ListView posts = (ListView) board.findViewById(R.id.listview);
		waitFor("the first page and more", () -> posts.getAdapter().getCount() == 11);
		mServer.route("activity/replyList.action", down);
		posts.performItemClick(posts.getAdapter().getView(0, null, posts), 0, 0);
		ActivityReplyActivity reply = current(ActivityReplyActivity.class);
		// The replies' failure dismisses the wait dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		reply.findViewById(R.id.title_leftButton).performClick();
		mServer.route("activity/interactionList.action", down);
		// Row 10 is the "more" row; its page load fails.
		posts.performItemClick(posts.getAdapter().getView(10, null, posts), 10, 0);
		settle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** From the start: the events tab, the event at this place of the list, its board. */
	private ActivityChatActivity openBoard(int event) throws Exception
	{
		startApp(IMEI_XIAOMING).findViewById(R.id.RelativeLayoutActivityHall).performClick();
		ListView events = (ListView) current(ActivityActivity.class).findViewById(R.id.listview);
		waitFor("the events", () -> events.getAdapter().getCount() > event);
		// The click is passed no view; only the position is used.
		events.performItemClick(null, event, 0);
		ViewFlow flow = (ViewFlow) current(ActivityHallActivity.class).findViewById(R.id.vfAH);
		flow.getSelectedView().findViewById(R.id.btnAHComm).performClick();
		return current(ActivityChatActivity.class);
	}

	/** Types into the screen's input bar (its list items hold views of the same id) and sends. */
	private static void send(Activity screen, String text)
	{
		View bar = (View) screen.findViewById(R.id.send).getParent();
		((EditText) bar.findViewById(R.id.msg)).setText(text);
		screen.findViewById(R.id.send).performClick();
	}

	private static String text(ListView list, int position, int id)
	{
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Adds a board post by uid "3", not the signed-in user. The caller holds the db's lock. The
	 * returned post's id can serve as another post's parentId.
	 */
	private Db.Post post(String activityId, String parentId, String text)
	{
		Db.Post p = new Db.Post();
		p.id = mServer.db.nextId();
		p.activityId = activityId;
		p.parentId = parentId;
		p.uid = "3";
		p.comments = text;
		p.commentDate = Db.now();
		mServer.db.posts.add(p);
		return p;
	}
}
