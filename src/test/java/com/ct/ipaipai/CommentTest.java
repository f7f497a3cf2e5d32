package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.CommentActivity;
import com.ct.ipaipai.activity.CommentListActivity;
import com.ct.ipaipai.activity.PhotoDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** Comments on a photo: written with an emoji, shown on the photo's page and in the full list, replied to, deleted. */
public class CommentTest extends AppTestCase
{
	/**
	 * Id of the photo that openPhoto adds for this test; held() entries name it after the "@".
	 */
	private String mPhotoId;

	@Test
	public void commentWithEmojiShowsOnPhotoPageAndInFullListAndIsDeletedThere() throws Exception
	{
		PhotoDetailActivity page = openPhoto();
		page.findViewById(R.id.comment_btn).performClick();
		CommentActivity write = current(CommentActivity.class);
		EditText edit = (EditText) write.findViewById(R.id.commnet);
		edit.append("好看");
		write.findViewById(R.id.comment_input_smile).performClick();
		// The emoji picker is a dialog whose content view holds the grid as its first child.
		GridView emoji = (GridView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Choosing grid position 3 puts the code "[003]" into the text, as the held comment shows.
		emoji.performItemClick(emoji.getAdapter().getView(3, null, emoji), 3, 3);
		// Choosing an emoji also closes the picker.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// The code shows in the box as a single ImageSpan while the text still carries "[003]".
		assertEquals(1, smileys(edit));
		write.findViewById(R.id.title_rightButton).performClick();

		// Sending finishes the comment screen and returns to the same page instance.
		assertEquals(page, current(PhotoDetailActivity.class));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The server keeps the emoji as its code, not as an image, under the signed-in user's uid
		// "2".
		assertEquals(Arrays.asList("2@" + mPhotoId + ":好看[003]"), held());
		ListView firstComments = (ListView) page.findViewById(R.id.comment_listview);
		View shown = items(firstComments, 1)[0];
		assertEquals("小明", text(shown, R.id.poster_name));
		assertEquals(1, smileys((TextView) shown.findViewById(R.id.poster_comment)));
		// The comment button's label is the photo's comment count.
		assertEquals("1", text(page.findViewById(R.id.comment_btn), 0));
		assertEquals("查看全部1条评论", text(page.findViewById(R.id.dynamic_view_all_comment), 0));

		page.findViewById(R.id.dynamic_view_all_comment).performClick();
		CommentListActivity all = current(CommentListActivity.class);
		View item = items((ListView) all.findViewById(R.id.comment_listview), 1)[0];
		assertEquals("好看[003]", text(item, R.id.poster_comment));
		assertEquals(1, smileys((TextView) item.findViewById(R.id.poster_comment)));
		// The server's thread writes the db, so it is read under its lock. The row shows the
		// stored createTime string unchanged.
		synchronized (mServer.db)
		{
			assertEquals(mServer.db.comments.get(0).createTime, text(item, R.id.poster_time));
		}
		// my own comment: its delete button shows
		item.findViewById(R.id.detele_comment).performClick();
		// Deleting asks first; only the positive button goes on.
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Waits until the deleted row has left the list.
		items((ListView) all.findViewById(R.id.comment_listview), 0);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, held().size());

		all.findViewById(R.id.title_leftButton).performClick();
		assertEquals(page, current(PhotoDetailActivity.class));
		// Back on the page, its own list has reloaded as well: it is empty, hidden, and the count
		// reads 0.
		assertEquals(0, firstComments.getAdapter().getCount());
		assertEquals(View.GONE, firstComments.getVisibility());
		assertEquals("0", text(page.findViewById(R.id.comment_btn), 0));
	}

	@Test
	public void emptyCommentIsRefusedByTheServerAndTheScreenStays() throws Exception
	{
		openPhoto().findViewById(R.id.comment_btn).performClick();
		post("");

		// The server answers on another thread, so the refusal toast is waited for.
		waitFor("the refusal", () -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(current(CommentActivity.class) != null);
		assertEquals(0, held().size());
	}

	@Test
	public void replyFromThePhotoPageIsACommentToItsAuthorAndTheFullListShowsItOnReturn() throws Exception
	{
		PhotoDetailActivity page = openPhoto();
		page.findViewById(R.id.comment_btn).performClick();
		post("第一");
		// Asserts that posting went back to the photo's page.
		current(PhotoDetailActivity.class);
		page.findViewById(R.id.dynamic_view_all_comment).performClick();
		// Loads the full list once, so that the later visit is a reload into a screen that already
		// held rows.
		items((ListView) current(CommentListActivity.class).findViewById(R.id.comment_listview), 1);
		current(CommentListActivity.class).findViewById(R.id.title_leftButton).performClick();

		// the comment screen, used once already, now replies
		items((ListView) page.findViewById(R.id.comment_listview), 1)[0].findViewById(R.id.reply_comment).performClick();
		CommentActivity reply = current(CommentActivity.class);
		assertEquals("回复评论", text(reply.findViewById(R.id.title_center_txt), 0));
		// A reply starts with the author's name, and post() appends to it.
		assertEquals("回复@小明 :", ((EditText) reply.findViewById(R.id.commnet)).getText().toString());
		post("谢谢");
		waitFor("the reply", () -> held().size() == 2);
		// A reply is stored as a plain comment on the photo, prefix included.
		assertEquals("2@" + mPhotoId + ":回复@小明 :谢谢", held().get(1));
		assertEquals(page, current(PhotoDetailActivity.class));

		// the full list, seen before, loads again: newest first
		page.findViewById(R.id.dynamic_view_all_comment).performClick();
		// The screen lists newest first, the reverse of held().
		View[] all = items((ListView) current(CommentListActivity.class).findViewById(R.id.comment_listview), 2);
		assertEquals("回复@小明 :谢谢", text(all[0], R.id.poster_comment));
		assertEquals("第一", text(all[1], R.id.poster_comment));

		// loaded once more and refused: none of its old rows is left over the emptied list
		mServer.route("comment/list.action", q -> { throw StandInServer.fail("照片不存在"); });
		current(CommentListActivity.class).findViewById(R.id.title_leftButton).performClick();
		page.findViewById(R.id.dynamic_view_all_comment).performClick();
		// Checked at once, with no wait: the rows of the last load must be gone even though this
		// load failed.
		assertEquals(0, ((ListView) current(CommentListActivity.class).findViewById(R.id.comment_listview)).getCount());
	}

	@Test
	public void aCommentAReplyOrAListThatTheServerFailsEndsTheWaitAndSaysSo() throws Exception
	{
		PhotoDetailActivity page = openPhoto();
		page.findViewById(R.id.comment_btn).performClick();
		post("第一");
		current(PhotoDetailActivity.class);
		// from now on the server fails posts and lists
		mServer.route("comment/add.action", q -> new StandInServer.Raw(500, "text/plain", new byte[0]));
		mServer.route("comment/list.action", q -> new StandInServer.Raw(500, "text/plain", new byte[0]));

		// a comment: the wait ends, a message says so, the text stays to be sent again
		page.findViewById(R.id.comment_btn).performClick();
		post("第二");
		CommentActivity write = current(CommentActivity.class);
		// The wait dialog is dismissed on failure.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals("评论失败", ShadowToast.getTextOfLatestToast());
		// A failed comment keeps its text.
		assertEquals("第二", ((EditText) write.findViewById(R.id.commnet)).getText().toString());
		write.findViewById(R.id.title_leftButton).performClick();

		// a reply: a message says so too
		items((ListView) page.findViewById(R.id.comment_listview), 1)[0].findViewById(R.id.reply_comment).performClick();
		// The latest toast already reads 评论失败 from the comment above, so only a rise in the count
		// shows a new one.
		int shown = ShadowToast.shownToastCount();
		post("谢谢");
		waitFor("the failure", () -> ShadowToast.shownToastCount() > shown);
		assertEquals("评论失败", ShadowToast.getTextOfLatestToast());
		// The reply used the same comment screen instance as the failed comment.
		assertEquals(write, current(CommentActivity.class));
		write.findViewById(R.id.title_leftButton).performClick();
		// Neither failed post reached the server; only 第一 is held.
		assertEquals(1, held().size());

		// the full list, never loaded before (nothing to fall back on): the wait ends
		page.findViewById(R.id.dynamic_view_all_comment).performClick();
		current(CommentListActivity.class);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/** From the start, through the hall's 生活 tile and its grid, to the page of a photo of 小红's. */
	private PhotoDetailActivity openPhoto() throws Exception
	{
		// The photo is by uid "3", not by the signed-in user.
		mPhotoId = addPhoto(mServer.db, "3", "1").id;
		return openPhotoFromHall();
	}

	/** Types into the comment screen on top and posts. */
	private static void post(String typed) throws Exception
	{
		// Appends rather than sets, so a reply's prefilled "回复@…" stays in front of the typed
		// text.
		CommentActivity write = current(CommentActivity.class);
		((EditText) write.findViewById(R.id.commnet)).append(typed);
		write.findViewById(R.id.title_rightButton).performClick();
	}

	/** The rows of a comments list once it holds count of them. */
	private static View[] items(ListView list, int count) throws Exception
	{
		// Waits for exactly count rows. Each getView call has a null convertView, so every
		// returned row is a fresh view.
		waitFor(count + " comments", () -> list.getAdapter().getCount() == count);
		View[] v = new View[count];
		for (int i = 0; i < count; i++)
			v[i] = list.getAdapter().getView(i, null, list);
		return v;
	}

	/** A view's text (id 0: the view itself). */
	private static String text(View v, int id)
	{
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	/**
	 * Counts emoji images in the text. The text must be Spanned; a plain String text throws
	 * ClassCastException.
	 */
	private static int smileys(TextView v)
	{
		CharSequence s = v.getText();
		return ((Spanned) s).getSpans(0, s.length(), ImageSpan.class).length;
	}

	/** The comments that the server holds, as uid@photo:text, oldest first. */
	private List<String> held()
	{
		// Copied under the db's lock, as the server's thread may change the list.
		synchronized (mServer.db)
		{
			List<String> l = new ArrayList<String>();
			for (Db.Comment c : mServer.db.comments)
				l.add(c.uid + "@" + c.linkId + ":" + c.comment);
			return l;
		}
	}
}
