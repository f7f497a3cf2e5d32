package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.DynamicActivity;
import com.ct.ipaipai.activity.FansListActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activity.PhotoDetailActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.PhotoHallCatDetailActivity;
import com.ct.ipaipai.activity.PicZoneActivity;
import com.ct.ipaipai.activity.SearchActivity;
import com.ct.ipaipai.activity.ViewPhotoActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.view.photohall.MetroView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Db;

/** People: another user's page from their photo, following them, fans and follows, my page and my feed. */
public class PeopleTest extends AppTestCase
{
	@Test
	public void followingTheAuthorOfAPhotoFillsFansFollowsCountsAndMyFeed() throws Exception
	{
		sharePhoto(mServer.db, "4", "路人的树", "");
		sharePhoto(mServer.db, "3", "小红的花", "");
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);

		// the hall's first tile (生活) → the photo → its author
		PhotoHallActivity hall = current(PhotoHallActivity.class);
		waitFor("the hall's tiles", () -> ((MetroView) hall.findViewById(R.id.metro0)).getData() != null);
		hall.findViewById(R.id.metro0).performClick();
		ListView grid = (ListView) current(PhotoHallCatDetailActivity.class).findViewById(R.id.photo_hall_cat_gridview);
		waitFor("the category's photos", () -> grid.getAdapter().getCount() > 2);
		grid.getAdapter().getView(grid.getHeaderViewsCount(), null, grid).findViewById(R.id.photo_gridview_img1).performClick();
		PhotoDetailActivity photo = current(PhotoDetailActivity.class);
		waitFor("the photo's author", () -> text(photo, R.id.dynamic_poster_name).contains("小红"));
		photo.findViewById(R.id.dynamic_poster_icon).performClick();

		OtherInfoActivity other = current(OtherInfoActivity.class);
		waitFor("小红's page", () -> text(other, R.id.tvMIName).equals("小红"));
		assertTrue(text(other, R.id.tvMIFans).startsWith("0"));
		assertTrue(rows((ListView) other.findViewById(R.id.dynamic)).contains("小红的花"));
		assertEquals("关注", text(other, R.id.btnMIAttention));
		other.findViewById(R.id.btnMIAttention).performClick();
		waitFor("the follow", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("her page offering to unfollow", () -> text(other, R.id.btnMIAttention).equals("取消关注"));
		synchronized (mServer.db)
		{
			assertTrue(mServer.db.follows("2", "3"));
		}
		// my page counts her, my follows hold her; from there her page counts me, her fans hold me
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		MyInfoActivity me = current(MyInfoActivity.class);
		waitFor("my counts", () -> text(me, R.id.tvMIAttention).startsWith("1"));
		me.findViewById(R.id.tvMIAttention).performClick();
		FansListActivity follows = current(FansListActivity.class);
		ListView followsList = (ListView) follows.findViewById(R.id.listview);
		waitFor("my follows", () -> rows(followsList).contains("小红"));
		// while a refresh loads, no row of the old list is left to tap
		follows.findViewById(R.id.title_rightButton).performClick();
		assertEquals(0, followsList.getAdapter().getCount());
		waitFor("my follows again", () -> rows(followsList).contains("小红"));
		followsList.performItemClick(null, 0, 0);
		waitFor("her page again", () -> text(other, R.id.tvMIFans).startsWith("1"));
		assertSame(other, ActivityManager.getCurrentActivity());
		other.findViewById(R.id.tvMIFans).performClick();
		FansListActivity fans = current(FansListActivity.class);
		waitFor("her fans", () -> rows((ListView) fans.findViewById(R.id.listview)).equals("小明|爱拍照|"));

		// my feed shows her photo
		main.findViewById(R.id.RelativeLayoutPhotoHall).performClick();
		current(PhotoHallActivity.class).findViewById(R.id.mid_tab).performClick();
		DynamicActivity feed = current(DynamicActivity.class);
		ListView feedList = (ListView) feed.findViewById(R.id.dynamic_listview);
		waitFor("her photo in my feed", () -> rows(feedList).contains("小红的花"));
		assertFalse(rows(feedList).contains("路人的树"));

		// unfollowing her from the feed takes her photo out of it
		View item = feedList.getAdapter().getView(feedList.getHeaderViewsCount(), null, feedList);
		item.findViewById(R.id.more_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.more_cancel_attention).performClick();
		waitFor("the unfollow", () -> "已取消关注".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (mServer.db)
		{
			assertFalse(mServer.db.follows("2", "3"));
		}
		feed.findViewById(R.id.title_rightButton).performClick();
		waitFor("my feed without her", () -> !rows(feedList).contains("小红的花"));
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		waitFor("my counts again", () -> text(me, R.id.tvMIAttention).startsWith("0"));
	}

	@Test
	public void aZoneCountsAndListsOnlyThePhotosItsOwnerShared() throws Exception
	{
		sharePhoto(mServer.db, "2", "公开的", "");
		synchronized (mServer.db)
		{
			mServer.db.photo(sharePhoto(mServer.db, "2", "私密的", "")).category = "-1";
			mServer.db.photo(sharePhoto(mServer.db, "2", "只进相册的", "")).shared = false;
		}
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		MyInfoActivity me = current(MyInfoActivity.class);
		waitFor("my counts", () -> text(me, R.id.tvMIZone).startsWith("1"));

		me.findViewById(R.id.tvMIZone).performClick();
		PicZoneActivity zone = current(PicZoneActivity.class);
		ListView list = (ListView) zone.findViewById(R.id.lvPZInfo);
		waitFor("my zone", () -> rows(list).contains("公开的"));
		assertFalse(rows(list).contains("私密的"));
		assertFalse(rows(list).contains("只进相册的"));

		// then hers, found from my page's friend search
		sharePhoto(mServer.db, "3", "小红的花", "");
		OtherInfoActivity her = openHerPage(main);
		waitFor("her counts", () -> text(her, R.id.tvMIZone).startsWith("1"));
		her.findViewById(R.id.tvMIZone).performClick();
		assertSame(zone, current(PicZoneActivity.class));
		waitFor("her zone", () -> rows(list).contains("小红的花"));
		assertFalse(rows(list).contains("公开的"));
	}

	@Test
	public void aPhotoInTheFeedIsPraisedOnceAndShowsItsComments() throws Exception
	{
		String photoId = sharePhoto(mServer.db, "3", "小红的花", "");
		synchronized (mServer.db)
		{
			mServer.db.follows.add(new Db.Follow("2", "3"));
			comment(mServer.db, photoId);
		}
		startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class).findViewById(R.id.mid_tab).performClick();
		DynamicActivity feed = current(DynamicActivity.class);
		ListView feedList = (ListView) feed.findViewById(R.id.dynamic_listview);
		waitFor("her photo in my feed", () -> rows(feedList).contains("小红的花"));
		View item = feedList.getAdapter().getView(feedList.getHeaderViewsCount(), null, feedList);
		assertTrue(rows(feedList).contains("查看全部1条评论"));

		TextView praise = (TextView) item.findViewById(R.id.praise_btn);
		assertEquals("0", praise.getText().toString());
		praise.performClick();
		waitFor("the praise", () -> "赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", praise.getText().toString());
		praise.performClick();
		waitFor("the refusal", () -> "您已经赞过这张照片了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", praise.getText().toString());
		synchronized (mServer.db)
		{
			assertEquals("[2]", mServer.db.photo(photoId).praise.toString());
		}
	}

	@Test
	public void aForwardKeepsItsOriginCommentsAndPictureWhenItsAuthorIsFollowedFromItsMenu() throws Exception
	{
		shareForward(mServer.db);
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class).findViewById(R.id.mid_tab).performClick();
		ListView feed = (ListView) current(DynamicActivity.class).findViewById(R.id.dynamic_listview);
		waitFor("her forward in my feed", () -> rows(feed).contains("转自：小明"));
		followFromFirstRow(feed);

		OtherInfoActivity her = openHerPage(main);
		ListView page = (ListView) her.findViewById(R.id.dynamic);
		waitFor("her forward on her page", () -> rows(page).contains("转自：小明"));
		followFromFirstRow(page);

		her.findViewById(R.id.tvMIZone).performClick();
		ListView zone = (ListView) current(PicZoneActivity.class).findViewById(R.id.lvPZInfo);
		waitFor("her forward in her zone", () -> rows(zone).contains("转自：小明"));
		followFromFirstRow(zone);
	}

	/** 小红's page, found from my page's friend search. */
	static OtherInfoActivity openHerPage(IPaiPaiMainActivity main) throws Exception
	{
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.title_leftButton).performClick();
		SearchActivity search = current(SearchActivity.class);
		((EditText) search.findViewById(R.id.search_input)).setText("小红");
		search.findViewById(R.id.search_rightButton).performClick();
		ListView friends = (ListView) search.findViewById(R.id.search__friends_gridview);
		waitFor("her", () -> friends.getAdapter().getCount() == 1);
		friends.performItemClick(null, 0, 0);
		return current(OtherInfoActivity.class);
	}

	// a photo shared by the user into the hall's category 1 (生活), and into the event activityId unless ""
	static String sharePhoto(Db db, String authorId, String name, String activityId)
	{
		synchronized (db)
		{
			Db.Photo p = addPhoto(db, authorId, "1");
			p.name = name;
			p.activityId = activityId;
			return p.id;
		}
	}

	// 小明 follows 小红, who forwarded a photo of his, which she commented on
	static void shareForward(Db db)
	{
		synchronized (db)
		{
			db.follows.add(new Db.Follow("2", "3"));
			Db.Photo p = db.photo(sharePhoto(db, "3", "小红转的花", ""));
			p.srcId = p.id;
			p.srcAuthorId = "2";
			p.srcUploadDate = p.uploadDate;
			comment(db, p.id);
		}
	}

	// 小红's comment on a photo
	static void comment(Db db, String photoId)
	{
		Db.Comment c = new Db.Comment();
		c.id = db.nextId();
		c.linkId = photoId;
		c.uid = "3";
		c.comment = "好看";
		c.createTime = Db.now();
		db.comments.add(c);
	}

	// unfollows, then follows again, the author of a list's first photo from its menu; the row keeps what it showed
	static void followFromFirstRow(ListView list) throws Exception
	{
		int[] buttons = { R.id.more_cancel_attention, R.id.more_attention };
		String[] toasts = { "已取消关注", "关注成功" };
		for (int i = 0; i < buttons.length; i++)
		{
			String toast = toasts[i];
			list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.more_btn).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(buttons[i]).performClick();
			waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
			View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
			assertTrue(rows(list).contains("转自：小明"));
			assertEquals(View.VISIBLE, row.findViewById(R.id.comment_listview).getVisibility());
			row.findViewById(R.id.dynamic_photo).performClick();
			assertNotNull(nextIntent(ViewPhotoActivity.class).getStringExtra("url"));
		}
	}

	private static String text(Activity a, int id)
	{
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	// the texts that a list's rows show
	static String rows(ListView list)
	{
		StringBuilder b = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			texts(adapter.getView(i, null, list), b);
		return b.toString();
	}

	private static void texts(View v, StringBuilder b)
	{
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			b.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), b);
	}
}
