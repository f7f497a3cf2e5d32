package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.PhotoHallCatDetailActivity;
import com.ct.ipaipai.activity.PhotoHallCategoryActivity;
import com.ct.ipaipai.activity.PhotoHallChooser;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Db;
import standin.StandInServer;

/** The photo hall: category tiles, a category's photos, choosing the category that a tile shows. */
public class PhotoHallTest extends AppTestCase
{
	/** A tile's name and count as it shows them. */
	static String tile(Activity hall, int id)
	{
		// Empty name and count still give the joining space, so a tile with no category reads " ".
		View t = hall.findViewById(id);
		return ((TextView) t.findViewById(R.id.name)).getText() + " " + ((TextView) t.findViewById(R.id.number)).getText();
	}

	/**
	 * The current hall, returned once its first tile has loaded.
	 */
	static PhotoHallActivity hall() throws Exception
	{
		PhotoHallActivity hall = current(PhotoHallActivity.class);
		// trim() makes a tile that reads only " " count as not yet loaded.
		waitFor("the tiles", () -> tile(hall, R.id.metro0).trim().length() > 0);
		return hall;
	}

	/** The category screen once it shows its photos in this many rows of three. */
	static PhotoHallCatDetailActivity category(int rows) throws Exception
	{
		PhotoHallCatDetailActivity category = current(PhotoHallCatDetailActivity.class);
		ListView list = (ListView) category.findViewById(R.id.photo_hall_cat_gridview);
		// The list's adapter is a HeaderViewListAdapter, and its count has two entries beyond the
		// photo rows. For example, 10 photos make 4 rows, so the count is 6.
		waitFor("the photos", () -> list.getAdapter().getCount() == rows + 2);
		return category;
	}

	/** Pulls the view down from its top and lets go. */
	static void pull(View view)
	{
		// All three events share one time. They are a press at y=0, a move to y=600 and a release
		// there, all at x=10.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } })
			view.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}

	/**
	 * Builds the photo row from the wrapped adapter, so row 0 is the first row of photos and not a
	 * header. A null convertView builds a fresh view.
	 */
	static View row(PhotoHallCatDetailActivity category, int row)
	{
		ListView list = (ListView) category.findViewById(R.id.photo_hall_cat_gridview);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(row, null, list);
	}

	/**
	 * The first argument of addPhoto is the author and the second is the category: "1" 生活, "2" 风景,
	 * "3" 人像.
	 */
	@Test
	public void hallCountsPublicPhotosRefreshesByPullAndATileOpensItsPhotosNewestFirst() throws Exception
	{
		addPhoto(mServer.db, "3", "1");
		String older = addPhoto(mServer.db, "3", "2").id;
		String newer = addPhoto(mServer.db, "3", "2").id;
		// A photo with isOpen 0 is not counted, so 风景 shows 2 of its 3 photos.
		addPhoto(mServer.db, "3", "2").isOpen = 0;
		startApp(IMEI_XIAOMING);
		PhotoHallActivity hall = hall();
		assertEquals("生活 1", tile(hall, R.id.metro0));
		assertEquals("风景 2", tile(hall, R.id.metro1));
		assertEquals("人像 0", tile(hall, R.id.metro2));
		// The fourth tile has no category yet.
		assertEquals(" ", tile(hall, R.id.metro3));
		// the newest photo is the cover
		assertTrue(String.valueOf(hall.findViewById(R.id.metro1).findViewById(R.id.showImg).getTag()).contains("file=p" + newer + ".png"));

		// Adding a photo on the server changes no tile until the pull.
		addPhoto(mServer.db, "3", "3");
		pull(hall.findViewById(R.id.drScrollView));
		waitFor("the pulled refresh", () -> tile(hall, R.id.metro2).equals("人像 1"));

		hall.findViewById(R.id.metro1).performClick();
		// Two public photos fill one row of three, and the third cell stays invisible.
		PhotoHallCatDetailActivity category = category(1);
		assertEquals("风景", ((TextView) category.findViewById(R.id.title_center_txt)).getText());
		View row = row(category, 0);
		assertEquals(newer, row.findViewById(R.id.photo_gridview_img1).getTag(R.string.tag_id));
		assertEquals(older, row.findViewById(R.id.photo_gridview_img2).getTag(R.string.tag_id));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.photo_gridview_img3).getVisibility());
	}

	/**
	 * The first page holds 10 photos in rows of 3+3+3+1, so the last row's second cell is
	 * invisible. The 11th photo fills it and ends the list, so "more" is hidden.
	 */
	@Test
	public void aCategoryLoadsMoreByPagesOfTen() throws Exception
	{
		for (int i = 0; i < 11; i++)
			addPhoto(mServer.db, "3", "1");
		startApp(IMEI_XIAOMING);
		hall().findViewById(R.id.metro0).performClick();
		PhotoHallCatDetailActivity category = category(4);
		assertEquals(View.INVISIBLE, row(category, 3).findViewById(R.id.photo_gridview_img2).getVisibility());
		View more = category.findViewById(R.id.xlistview_footer_content);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		waitFor("the second page", () -> row(category, 3).findViewById(R.id.photo_gridview_img2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void aFailedLoadMoreAsksForTheSamePageAgainAndAPullShowsTheFirstPageOnce() throws Exception
	{
		for (int i = 0; i < 11; i++)
			addPhoto(mServer.db, "3", "1");
		startApp(IMEI_XIAOMING);
		hall().findViewById(R.id.metro0).performClick();
		PhotoHallCatDetailActivity category = category(4);
		// the server is down, but for once when it refuses
		List<String> pages = new Vector<String>();
		// The first, third and later requests get a 500 with an empty body. Only the second gets a
		// refusal carrying a message.
		mServer.route("photo/category.action", q -> {
			pages.add(q.p("currentPage"));
			if (pages.size() == 2)
				throw StandInServer.fail("系统繁忙");
			return new StandInServer.Raw(500, "text/plain", new byte[0]);
		});
		View more = category.findViewById(R.id.xlistview_footer_content);
		// Settling after each click lets each request be answered before the next click.
		for (int i = 0; i < 3; i++)
		{
			more.performClick();
			settle();
		}
		// the pull shows the first page as last loaded
		pull(category.findViewById(R.id.photo_hall_cat_gridview));
		settle();
		// Each failed load-more asks for page 2 again. The failed pull asks for page 1 and keeps
		// the four rows already shown, so the count stays 4 + 2.
		assertEquals(Arrays.asList("2", "2", "2", "1"), pages);
		assertEquals(4 + 2, ((ListView) category.findViewById(R.id.photo_hall_cat_gridview)).getAdapter().getCount());
	}

	@Test
	public void aClearedTileShowsTheChosenCategoryAlsoAfterARestart() throws Exception
	{
		addPhoto(mServer.db, "3", "3");
		startApp(IMEI_XIAOMING);
		PhotoHallActivity hall = hall();
		View first = hall.findViewById(R.id.metro0);
		first.performLongClick();
		first.findViewById(R.id.clearMetro).performClick();
		assertEquals(" ", tile(hall, R.id.metro0));
		first.performClick();	// leaves the delete mode
		first.performClick();
		Intent choose = nextIntent(PhotoHallChooser.class);
		PhotoHallChooser chooser = Robolectric.buildActivity(PhotoHallChooser.class, choose).setup().get();
		ListView choices = chooser.getListView();
		// One choice for each of the three categories.
		assertEquals(3, choices.getAdapter().getCount());
		// Choice 2 is 人像.
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 0);
		assertTrue(chooser.isFinishing());
		// the main screen routes the result to the tab that asked (Robolectric records no requester for a child)
		shadowOf(hall).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("人像 1", tile(hall, R.id.metro0));

		// The choice survives a restart, and the same category may show on two tiles (metro0 and
		// metro2).
		startApp(IMEI_XIAOMING);
		PhotoHallActivity again = hall();
		assertTrue(again != hall);
		assertEquals("人像 1", tile(again, R.id.metro0));
		assertEquals("风景 0", tile(again, R.id.metro1));
		assertEquals("人像 1", tile(again, R.id.metro2));
		// a choice that reaches the hall made anew, which opened no chooser, changes no tile
		shadowOf(again).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("人像 1", tile(again, R.id.metro0));
	}

	@Test
	public void categoriesUnderTheGroupPrefixShareOneTileThatListsThem() throws Exception
	{
		// Changes to the server's db are made under its lock, as everywhere in these tests.
		synchronized (mServer.db)
		{
			for (String[] c : new String[][] { { "ahdx1", "合肥" }, { "ahdx2", "芜湖" } })
			{
				Db.Category cat = new Db.Category();
				cat.code = c[0];
				cat.name = c[1];
				mServer.db.plaza.add(cat);
			}
		}
		String photo = addPhoto(mServer.db, "3", "ahdx2").id;
		startApp(IMEI_XIAOMING);
		PhotoHallActivity hall = hall();
		// The photo is in ahdx2, so 人像 counts none.
		assertEquals("人像 0", tile(hall, R.id.metro2));
		// The codes ahdx1 and ahdx2 share this one tile, which shows no count.
		assertEquals("图片分类 ", tile(hall, R.id.metro3));

		hall.findViewById(R.id.metro3).performClick();
		PhotoHallCategoryActivity group = current(PhotoHallCategoryActivity.class);
		GridView grid = (GridView) group.findViewById(R.id.photo_hall_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// The grid lists the group's categories in the order they were added, so 芜湖 is at 1.
		View wuhu = grid.getAdapter().getView(1, null, grid);
		assertEquals("芜湖", ((TextView) wuhu.findViewById(R.id.photo_hall_cat_name)).getText());
		assertEquals("1", ((TextView) wuhu.findViewById(R.id.photo_amount)).getText());
		grid.performItemClick(wuhu, 1, 0);
		assertEquals(photo, row(category(1), 0).findViewById(R.id.photo_gridview_img1).getTag(R.string.tag_id));
	}
}
