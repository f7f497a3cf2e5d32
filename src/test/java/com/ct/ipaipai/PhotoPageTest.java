package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ct.ipaipai.activity.CloudAlbumActivity;
import com.ct.ipaipai.activity.ImageUpdateActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.PhotoDetailActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.PhotoHallCatDetailActivity;
import com.ct.ipaipai.activity.ViewPhotoActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** A photo's page: view, praise, forward, follow its author, edit or delete my own, full screen. */
public class PhotoPageTest extends AppTestCase
{
	/**
	 * Kept so that later steps can switch tabs of the main screen.
	 */
	private IPaiPaiMainActivity mMain;

	private static String text(PhotoDetailActivity page, int id)
	{
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Opens the photo in the hall's second tile (风景) from the start of the app. */
	private PhotoDetailActivity openFromHall() throws Exception
	{
		mMain = startApp(IMEI_XIAOMING);
		PhotoHallTest.hall().findViewById(R.id.metro1).performClick();
		PhotoHallTest.row(PhotoHallTest.category(1), 0).findViewById(R.id.photo_gridview_img1).performClick();
		PhotoDetailActivity page = current(PhotoDetailActivity.class);
		// The fields arrive with the server's answer, after the page has opened.
		waitFor("the photo's fields", () -> text(page, R.id.dynamic_poster_name).length() > 0);
		return page;
	}

	/** Presses a button of the page's "more" window. */
	private static void more(PhotoDetailActivity page, int button) throws Exception
	{
		page.findViewById(R.id.more_btn).performClick();
		// The buttons in this window depend on the photo and on whether its author is followed.
		// The assertion checks that the wanted one is shown before pressing it.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		assertEquals(View.VISIBLE, window.getContentView().findViewById(button).getVisibility());
		window.getContentView().findViewById(button).performClick();
	}

	private static void toast(String text) throws Exception
	{
		// Toasts follow the server's answer, so the test waits for the text instead of reading it
		// once.
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPhotoFromTheHallShowsItsFieldsAndCanBePraisedForwardedAndItsAuthorFollowed() throws Exception
	{
		String id = addPhoto(mServer.db, "3", "2").id;
		// One praise by user "4" and one comment make both counts start at 1.
		synchronized (mServer.db)
		{
			Db.Photo p = mServer.db.photo(id);
			p.name = "山";
			p.praise.add("4");
			Db.Comment c = new Db.Comment();
			c.id = mServer.db.nextId();
			c.linkId = id;
			c.uid = "4";
			c.comment = "好看";
			c.createTime = Db.now();
			mServer.db.comments.add(c);
		}
		PhotoDetailActivity page = openFromHall();
		// a volume key leaves the page open
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(page.isFinishing());
		assertEquals("小红", text(page, R.id.dynamic_poster_name));
		assertEquals("山", text(page, R.id.dynamic_photo_name));
		assertEquals("分类：风景", text(page, R.id.dynamic_photo_category));
		assertEquals("1", text(page, R.id.comment_btn));
		assertEquals("1", text(page, R.id.praise_btn));
		assertEquals(View.VISIBLE, page.findViewById(R.id.comment_listview).getVisibility());

		page.findViewById(R.id.praise_btn).performClick();
		waitFor("the praise", () -> text(page, R.id.praise_btn).equals("2"));
		// A second praise by the same user is refused on the page, and the count stays 2.
		page.findViewById(R.id.praise_btn).performClick();
		toast("您已经赞过这张照片了");
		assertEquals("2", text(page, R.id.praise_btn));

		more(page, R.id.more_forward);
		toast("转发成功");
		more(page, R.id.more_attention);
		toast("关注成功");
		synchronized (mServer.db)
		{
			assertEquals(2, mServer.db.photo(id).praise.size());
			assertTrue(mServer.db.photo(id).praise.contains("2"));
			// The forward is the last photo added. It is mine and points back to the original.
			Db.Photo forward = mServer.db.photos.get(mServer.db.photos.size() - 1);
			assertEquals("2", forward.authorId);
			assertEquals(id, forward.srcId);
			assertTrue(mServer.db.follows("2", "3"));
		}
		more(page, R.id.more_cancel_attention);
		toast("已取消关注");
		synchronized (mServer.db)
		{
			assertFalse(mServer.db.follows("2", "3"));
		}

		page.findViewById(R.id.dynamic_photo0).performClick();
		ViewPhotoActivity full = next(ViewPhotoActivity.class);
		ImageView zoom = (ImageView) full.findViewById(R.id.zoomView);
		waitFor("the full picture", () -> zoom.getDrawable() != null);
		synchronized (mServer.db)
		{
			// Only opening the full picture counts a view; opening the page counted none.
			assertEquals(1, mServer.db.photo(id).viewTimes);
		}
		// a tap on the picture hides the title bar
		zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// Runs the main looper for a second so that work posted by the tap has run before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, full.findViewById(R.id.head_bar).getVisibility());
	}

	@Test
	public void anAnswerWithoutItsCommentsShowsNoFields() throws Exception
	{
		String id = addPhoto(mServer.db, "3", "2").id;
		// The answer carries only the photo's id and author, with no comments.
		mServer.route("photo/detail.action", q -> StandInServer.ok("查询成功", "image",
				StandInServer.obj("id", id, "authorId", "3", "authorName", "小红")));
		startApp(IMEI_XIAOMING);
		PhotoHallTest.hall().findViewById(R.id.metro1).performClick();
		PhotoHallTest.row(PhotoHallTest.category(1), 0).findViewById(R.id.photo_gridview_img1).performClick();
		assertEquals("", text(current(PhotoDetailActivity.class), R.id.dynamic_poster_name));
	}

	@Test
	public void myOwnPhotoIsEditedAndDeletedFromMyCloudAlbumNotFromTheHall() throws Exception
	{
		String id = addPhoto(mServer.db, "3", "2").id;
		synchronized (mServer.db)
		{
			mServer.db.photo(id).authorId = "2";
			mServer.db.photo(id).address = "广州";
		}
		PhotoDetailActivity page = openFromHall();
		// The hall gives no "more" button even for my own photo.
		assertEquals(View.GONE, page.findViewById(R.id.more_btn).getVisibility());

		mMain.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMICloud).performClick();
		GridView albums = (GridView) current(CloudAlbumActivity.class).findViewById(R.id.gridview);
		waitFor("the albums", () -> albums.getAdapter().getCount() > 1);
		// The album at 1 holds the photo; its page then opens as a category screen of one row.
		albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 0);
		PhotoHallTest.row(PhotoHallTest.category(1), 0).findViewById(R.id.photo_gridview_img1).performClick();
		PhotoDetailActivity mine = current(PhotoDetailActivity.class);
		waitFor("my photo", () -> mine.findViewById(R.id.more_btn).getVisibility() == View.VISIBLE);

		more(mine, R.id.more_update);
		Intent edit = nextIntent(ImageUpdateActivity.class);
		ImageUpdateActivity update = Robolectric.buildActivity(ImageUpdateActivity.class, edit).setup().get();
		assertEquals("广州", ((EditText) update.findViewById(R.id.photoaddress)).getText().toString());
		// a name is required: the edit is refused and the screen stays
		((EditText) update.findViewById(R.id.photoname)).setText("");
		update.findViewById(R.id.btnCPOK).performClick();
		assertEquals(update.getString(R.string.nameandaddress), ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());
		((EditText) update.findViewById(R.id.photoname)).setText("新名字");
		update.findViewById(R.id.btnCPOK).performClick();
		assertTrue(update.isFinishing());
		toast("修改成功");
		// the main screen routes the result to the page that asked (Robolectric records no requester for a child)
		shadowOf(mine).receiveResult(edit, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		assertEquals("新名字", text(mine, R.id.dynamic_photo_name));
		synchronized (mServer.db)
		{
			assertEquals("新名字", mServer.db.photo(id).name);
		}

		// The id is spelled more_detele.
		more(mine, R.id.more_detele);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// its last photo gone, the page goes back to the album, which drops it
		PhotoHallCatDetailActivity album = current(PhotoHallCatDetailActivity.class);
		synchronized (mServer.db)
		{
			assertEquals(null, mServer.db.photo(id));
		}
		// Only the two entries beyond the rows are left, with no photo row.
		assertEquals(2, ((ListView) album.findViewById(R.id.photo_hall_cat_gridview)).getAdapter().getCount());
		mMain.findViewById(R.id.RelativeLayoutPhotoHall).performClick();
		PhotoHallActivity hall = current(PhotoHallActivity.class);
		hall.findViewById(R.id.title_rightButton).performClick();
		// The hall does not update by itself. The tile reads 风景 0 only after the title button
		// reloads it.
		waitFor("the hall without it", () -> PhotoHallTest.tile(hall, R.id.metro1).equals("风景 0"));
	}
}
