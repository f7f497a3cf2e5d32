package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ct.ipaipai.PeopleTest.followFromFirstRow;
import static com.ct.ipaipai.PeopleTest.rows;
import static com.ct.ipaipai.PeopleTest.shareForward;
import static com.ct.ipaipai.PeopleTest.sharePhoto;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.ActivityActivity;
import com.ct.ipaipai.activity.ActivityHallActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.SearchActivity;
import com.ct.ipaipai.activity.ViewPhotoActivity;

import org.junit.Test;

/** Search: photos by name (in the whole hall or within an event) and friends by nickname. */
public class SearchTest extends AppTestCase
{
	@Test
	public void aPhotoIsFoundByAWordOfItsNameAndOpensFromTheResult() throws Exception
	{
		// The last argument is the event; "" is none.
		String photoId = sharePhoto(mServer.db, "3", "春天的樱花", "");
		sharePhoto(mServer.db, "3", "夏天的海", "");
		sharePhoto(mServer.db, "4", "秋天的枫叶", "");
		startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class).findViewById(R.id.title_leftButton).performClick();
		SearchActivity search = current(SearchActivity.class);
		ListView results = (ListView) search.findViewById(R.id.search_pic_gridview);

		search("樱花");
		// Matches on a word inside the name, not on the whole name.
		waitFor("the photo found", () -> rows(results).contains("春天的樱花"));
		assertFalse(rows(results).contains("夏天的海"));
		assertFalse(rows(results).contains("秋天的枫叶"));

		// the photo opens full screen
		results.getAdapter().getView(0, null, results).findViewById(R.id.dynamic_photo).performClick();
		assertEquals(photoId, nextIntent(ViewPhotoActivity.class).getStringExtra("imageId"));

		// with no keyword, the button cancels the search instead
		((EditText) search.findViewById(R.id.search_input)).setText("  ");
		assertEquals("取消", ((TextView) search.findViewById(R.id.search_rightButton)).getText().toString());
		search.findViewById(R.id.search_rightButton).performClick();
		current(PhotoHallActivity.class);
	}

	@Test
	public void aForwardFoundKeepsItsOriginCommentsAndPictureWhenItsAuthorIsFollowedFromItsMenu() throws Exception
	{
		shareForward(mServer.db);
		startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class).findViewById(R.id.title_leftButton).performClick();
		ListView results = (ListView) current(SearchActivity.class).findViewById(R.id.search_pic_gridview);
		search("转的花");
		waitFor("her forward found", () -> rows(results).contains("转自：小明"));
		followFromFirstRow(results);
	}

	@Test
	public void aFriendIsFoundByNicknameAndHerPageOpensFromTheResult() throws Exception
	{
		// the search screen, left from the hall's photo search, is opened again from my page
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class).findViewById(R.id.title_leftButton).performClick();
		current(SearchActivity.class).findViewById(R.id.search_rightButton).performClick();
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.title_leftButton).performClick();
		SearchActivity search = current(SearchActivity.class);
		ListView results = (ListView) search.findViewById(R.id.search__friends_gridview);

		search("红");
		waitFor("the friend found", () -> rows(results).contains("小红"));
		assertFalse(rows(results).contains("小明"));
		results.performItemClick(null, 0, 0);
		OtherInfoActivity her = current(OtherInfoActivity.class);
		waitFor("her page", () -> "小红".equals(((TextView) her.findViewById(R.id.tvMIName)).getText().toString()));
	}

	@Test
	public void searchWithinAnEventFindsOnlyItsPhotosPageByPage() throws Exception
	{
		// The first photo matches the keyword but lies outside the event, so it must never show.
		sharePhoto(mServer.db, "4", "樱花树下", "");
		for (int i = 1; i <= 11; i++)
			sharePhoto(mServer.db, "3", "樱花" + i, "2");
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		main.findViewById(R.id.RelativeLayoutActivityHall).performClick();
		ActivityActivity events = current(ActivityActivity.class);
		ListView eventList = (ListView) events.findViewById(R.id.listview);
		waitFor("the events", () -> eventList.getAdapter().getCount() > 0);
		eventList.performItemClick(null, 0, 0);
		current(ActivityHallActivity.class).findViewById(R.id.title_rightButton).performClick();
		SearchActivity search = current(SearchActivity.class);
		ListView results = (ListView) search.findViewById(R.id.search_pic_gridview);

		search("樱花");
		// Ten results, newest first, and a "查看更多" row make 11 entries.
		waitFor("the first page", () -> results.getAdapter().getCount() == 11);
		// The "|" after each row keeps 樱花1 from matching 樱花11.
		assertTrue(rows(results).contains("樱花11|") && !rows(results).contains("樱花1|"));
		assertTrue(rows(results).endsWith("查看更多|"));
		// Position 10 is the "查看更多" row.
		results.performItemClick(null, 10, 0);
		waitFor("the next page", () -> rows(results).contains("樱花1|"));
		// All 11 are shown and the more row is gone, so the count is 11 again.
		assertEquals(11, results.getAdapter().getCount());
		assertFalse(rows(results).contains("樱花树下"));
	}

	/**
	 * Types the keyword into the current search screen and presses its right button.
	 */
	private static void search(String keyword) throws Exception
	{
		SearchActivity search = current(SearchActivity.class);
		((EditText) search.findViewById(R.id.search_input)).setText(keyword);
		search.findViewById(R.id.search_rightButton).performClick();
	}
}
