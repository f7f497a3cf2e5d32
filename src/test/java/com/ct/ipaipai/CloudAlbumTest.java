package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.ChangeSecretCodeActivity;
import com.ct.ipaipai.activity.CloudActivityAlbumActivity;
import com.ct.ipaipai.activity.CloudAlbumActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activity.PhotoHallCatDetailActivity;
import com.ct.ipaipai.activity.SystemSettingActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.fentelin.md5.MD5;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** My cloud album: albums with their counts, an album's photos, the private album's code, the event albums. */
public class CloudAlbumTest extends AppTestCase
{
	@Test
	public void albumsCountMyUploadsAndThePrivateOneOpensWithItsCodeOnly() throws Exception
	{
		String lake, secret;
		Db.Photo hers;
		synchronized (mServer.db)
		{
			// The server keeps the code as its MD5, the same form the app sends.
			mServer.db.user("2").secretPassword = MD5.getMD5String("1234");
			// Category "2" is 风景, and activity "2" puts the photo in the event album as well.
			lake = upload("2", "2"); // 风景, sent to the event too
			hers = addPhoto(mServer.db, "3", "1");
			hers.activityId = "2";
			// Category "-1" is the private album.
			secret = upload("-1", "");
		}
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMICloud).performClick();
		CloudAlbumActivity albums = current(CloudAlbumActivity.class);
		GridView grid = albums.findViewById(R.id.gridview);
		// There are six tiles: three categories, then private at index 3, events at 4 and stories
		// at 5.
		waitFor("the albums", () -> grid.getCount() == 6);
		assertEquals("生活 0", shown(grid, 0));
		assertEquals("风景 1", shown(grid, 1));
		assertEquals("人像 0", shown(grid, 2));
		assertEquals("私密 1", shown(grid, 3));
		assertEquals("活动相册 1", shown(grid, 4));
		assertEquals("故事相册 0", shown(grid, 5));
		albums.findViewById(R.id.title_rightButton).performClick();
		// The refresh clears the list at once, before the reload answers.
		assertEquals(0, grid.getCount()); // while it reloads, no tile of the cleared list is left to tap
		waitFor("the albums again", () -> grid.getCount() == 6);

		openPrivate(grid, "0000");
		assertEquals(albums.getString(R.string.privatealbum_secret_error), ShadowToast.getTextOfLatestToast());
		assertEquals(albums, ActivityManager.getCurrentActivity());
		// a refused reset leaves the code as it was
		mServer.route("album/findSecret.action", q -> {
			throw StandInServer.fail("短信发送失败");
		});
		grid.performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.find_secret).performClick();
		waitFor("the refusal", () -> "短信发送失败".equals(ShadowToast.getTextOfLatestToast()));
		openPrivate(grid, "1234");
		showsOnly(secret);

		// the code changed in the settings
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMISetting).performClick();
		current(SystemSettingActivity.class).findViewById(R.id.rlChangeAlumSecret).performClick();
		ChangeSecretCodeActivity change = next(ChangeSecretCodeActivity.class);
		type(change, "1234", "5678", "5678");
		waitFor("the change", change::isFinishing);
		synchronized (mServer.db)
		{
			assertEquals(MD5.getMD5String("5678"), mServer.db.user("2").secretPassword);
		}
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMICloud).performClick();
		GridView again = current(CloudAlbumActivity.class).findViewById(R.id.gridview);
		waitFor("the albums", () -> again.getCount() == 6);
		openPrivate(again, "1234");
		assertEquals(albums.getString(R.string.privatealbum_secret_error), ShadowToast.getTextOfLatestToast());
		openPrivate(again, "5678");
		showsOnly(secret);

		// the event album
		ActivityManager.back(null);
		again.performItemClick(null, 4, 4);
		GridView events = current(CloudActivityAlbumActivity.class).findViewById(R.id.listview);
		waitFor("the events", () -> events.getCount() == 1);
		assertEquals("春天的色彩", ((TextView) events.getAdapter().getView(0, null, events).findViewById(R.id.activity_name)).getText());
		events.performItemClick(null, 0, 0);
		showsOnly(lake);

		// the same screens, opened from 小红's page, show her albums
		OtherInfoActivity her = PeopleTest.openHerPage(main);
		waitFor("her page", () -> "小红".equals(((TextView) her.findViewById(R.id.tvMIName)).getText().toString()));
		her.findViewById(R.id.rlMICloud).performClick();
		// Her page reuses the same album activity instance rather than starting a new one.
		assertSame(albums, current(CloudAlbumActivity.class));
		// Her albums have no private tile, so the event album moves to index 3.
		waitFor("her albums, with no private one", () -> again.getCount() == 5);
		assertEquals("生活 1", shown(again, 0));
		again.performItemClick(null, 3, 3);
		assertSame(events, current(CloudActivityAlbumActivity.class).findViewById(R.id.listview));
		events.performItemClick(null, 0, 0);
		showsOnly(hers.id);
	}

	@Test
	public void codeIsSetWhenMissingChangedOnlyWithTheOldOneAndResetWhenForgotten() throws Exception
	{
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMICloud).performClick();
		GridView grid = current(CloudAlbumActivity.class).findViewById(R.id.gridview);
		waitFor("the albums", () -> grid.getCount() == 6);

		// no code yet: the album offers to set one
		grid.performItemClick(null, 3, 3);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		ChangeSecretCodeActivity set = next(ChangeSecretCodeActivity.class);
		// With no code set, the old-code field is hidden.
		assertEquals(View.GONE, set.findViewById(R.id.linearLayout2).getVisibility());
		type(set, "", "12", "13");
		assertEquals(set.getString(R.string.chg_pwd_new_uncorrect), ShadowToast.getTextOfLatestToast());
		type(set, "", "12", "12");
		waitFor("the code set", set::isFinishing);

		// This screen is built directly because the change path does not pass through the album.
		ChangeSecretCodeActivity change = Robolectric.buildActivity(ChangeSecretCodeActivity.class).setup().get();
		type(change, "99", "34", "34");
		assertEquals(change.getString(R.string.chg_pwd_old_error), ShadowToast.getTextOfLatestToast());
		// A new code equal to the old one is refused, and the server keeps "12".
		type(change, "12", "12", "12");
		assertEquals(change.getString(R.string.chg_pwd_old_new_equal), ShadowToast.getTextOfLatestToast());
		synchronized (mServer.db)
		{
			assertEquals(MD5.getMD5String("12"), mServer.db.user("2").secretPassword);
		}

		// forgotten: reset, and the album asks for a new code again
		grid.performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.find_secret).performClick();
		waitFor("the reset", () -> set.getString(R.string.findsuccess).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (mServer.db)
		{
			// A reset clears the code to null, so the album again offers to set one.
			assertNull(mServer.db.user("2").secretPassword);
		}
		grid.performItemClick(null, 3, 3);
		assertEquals(set.getString(R.string.privatealbum_secret_prompt_setsecret),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void anAlbumOfMoreThanAPageLoadsTheRest() throws Exception
	{
		synchronized (mServer.db)
		{
			// Eleven photos is more than one page, so the grid shows its load-more footer.
			for (int i = 0; i < 11; i++)
				upload("2", "");
		}
		startApp(IMEI_XIAOMING).findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMICloud).performClick();
		GridView grid = current(CloudAlbumActivity.class).findViewById(R.id.gridview);
		waitFor("the albums", () -> grid.getCount() == 6);
		grid.performItemClick(null, 1, 1);
		View more = current(PhotoHallCatDetailActivity.class).findViewById(R.id.xlistview_footer_content);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		settle();
		assertEquals(View.GONE, more.getVisibility());
	}

	// a photo of 小明's as the upload stores it
	private String upload(String category, String activityId)
	{
		Db.Photo p = addPhoto(mServer.db, "2", category);
		// Private photos are stored with isOpen 0, and all others with 1.
		p.isOpen = category.equals("-1") ? 0 : 1;
		p.activityId = activityId;
		return p.id;
	}

	private static String shown(GridView grid, int i)
	{
		View v = grid.getAdapter().getView(i, null, grid);
		return ((TextView) v.findViewById(R.id.tvAlbumName)).getText() + " " + ((TextView) v.findViewById(R.id.photo_amount)).getText();
	}

	private static void openPrivate(GridView grid, String code) throws Exception
	{
		grid.performItemClick(null, 3, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText_secret)).setText(code);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/** Waits until the album shows just this photo. */
	private static void showsOnly(String id) throws Exception
	{
		ListView list = current(PhotoHallCatDetailActivity.class).findViewById(R.id.photo_hall_cat_gridview);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Each row holds several photos. Just one photo means a single row whose second slot is
		// not visible, and whose first slot is tagged with the photo's id.
		waitFor("photo " + id, () -> rows.getCount() == 1 && id.equals(rows.getView(0, null, list).findViewById(R.id.photo_gridview_img1).getTag(R.string.tag_id))
				&& rows.getView(0, null, list).findViewById(R.id.photo_gridview_img2).getVisibility() != View.VISIBLE);
	}

	private static void type(ChangeSecretCodeActivity change, String old, String code, String again)
	{
		((EditText) change.findViewById(R.id.etCPOldPsw)).setText(old);
		((EditText) change.findViewById(R.id.etCPNewPsw)).setText(code);
		((EditText) change.findViewById(R.id.etCPPswAgain)).setText(again);
		change.findViewById(R.id.btnCPOK).performClick();
	}
}
