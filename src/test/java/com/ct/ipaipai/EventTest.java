package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.ActivityActivity;
import com.ct.ipaipai.activity.ActivityDetailActivity;
import com.ct.ipaipai.activity.ActivityHallActivity;
import com.ct.ipaipai.activity.ActivityImgListActivity;
import com.ct.ipaipai.activity.CameraActivity;
import com.ct.ipaipai.activity.CommonBrowserActivity;
import com.ct.ipaipai.activity.EffectActivity;
import com.ct.ipaipai.activity.JoinActivityModelDialog;
import com.ct.ipaipai.activity.SaveActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.taptwo.android.widget.ViewFlow;

import standin.Db;
import standin.StandInServer;

/** Photo events: the events tab, the hall, an event's page and photo lists, joining with a photo, its web pages. */
public class EventTest extends AppTestCase
{
	/** The phone's camera app, a system app. */
	@Before
	public void phoneHasCamera()
	{
		// Gives an image-capture intent a system app to resolve to, so the camera screen can
		// start.
		installSystemApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
	}

	@Test
	public void joinWithAPhotoAfterTheTermsOnTheFirstJoin() throws Exception
	{
		startApp(IMEI_XIAOMING).findViewById(R.id.RelativeLayoutActivityHall).performClick();
		ListView events = (ListView) current(ActivityActivity.class).findViewById(R.id.listview);
		waitFor("the events", () -> events.getAdapter().getCount() == 1);
		assertEquals("春天的色彩", ((TextView) events.getAdapter().getView(0, null, events).findViewById(R.id.name)).getText().toString());
		events.performItemClick(null, 0, 0);
		ViewFlow flow = (ViewFlow) current(ActivityHallActivity.class).findViewById(R.id.vfAH);
		flow.getSelectedView().findViewById(R.id.btnAHDetail).performClick();
		ActivityDetailActivity detail = current(ActivityDetailActivity.class);
		waitFor("the event's page", () -> shadowOf((WebView) detail.findViewById(R.id.wvAD)).getLastLoadedUrl() != null);
		assertEquals("参加活动", ((TextView) detail.findViewById(R.id.btnADJoin)).getText().toString());

		// the back key on the wait for the check drops it: no terms show
		detail.findViewById(R.id.btnADJoin).performClick();
		// Builds the join screen by hand from the intent just started, so its finishing can be
		// checked.
		JoinActivityModelDialog cancelled = Robolectric.buildActivity(JoinActivityModelDialog.class, nextIntent(JoinActivityModelDialog.class)).create().get();
		// The back key goes to the wait dialog of the join check.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertTrue(cancelled.isFinishing());
		// The wait dialog is still the latest dialog, so the terms never opened.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		detail.findViewById(R.id.btnADJoin).performClick();
		JoinActivityModelDialog join = next(JoinActivityModelDialog.class);
		// The terms are the first dialog that is not the wait dialog.
		waitFor("the terms", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("参加活动即同意主办方在活动宣传中使用您上传的照片。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		join.findViewById(R.id.join_activity_camera).performClick();
		// The picture taken is plain green.
		shoot(next(CameraActivity.class), picture(Color.GREEN));
		next(EffectActivity.class).findViewById(R.id.title_rightButton).performClick();
		SaveActivity save = next(SaveActivity.class);
		// The save screen reads the picture behind a dialog; its fields are used only after that
		// dialog closes.
		waitFor("the picture read", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The save screen names the event being joined.
		assertEquals("春天的色彩", ((TextView) save.findViewById(R.id.save_photo_activity)).getText().toString());
		((EditText) save.findViewById(R.id.save_photo_theme)).setText("桃花");
		((EditText) save.findViewById(R.id.save_photo_address)).setText("白云山");
		save.findViewById(R.id.save_photo_finish).performClick();
		// The save screen finishes once the upload is done.
		waitFor("the upload", save::isFinishing);
		String photo;
		synchronized (mServer.db)
		{
			Db.Photo p = mServer.db.photos.get(0);
			// The photo joins event "2", authored by the signed-in user's uid "2".
			assertEquals("2", p.activityId);
			assertEquals("2", p.authorId);
			assertEquals("桃花", p.name);
			photo = p.id;
		}

		// the app goes back to the events tab, whose banner leads to the event: its photos and mine hold it
		View banner = ((ViewGroup) current(ActivityActivity.class).findViewById(R.id.index_banner)).getChildAt(0);
		// The banner reacts to a down and an up touch, not to performClick.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		current(ActivityHallActivity.class);
		// flow is the ViewFlow found earlier; it still works because the hall is the same
		// instance.
		flow.getSelectedView().findViewById(R.id.ivAHMy0).performClick();
		ActivityImgListActivity mine = current(ActivityImgListActivity.class);
		shows((ListView) mine.findViewById(R.id.gvALImgList), photo);
		mine.findViewById(R.id.title_leftButton).performClick();
		current(ActivityHallActivity.class);
		flow.getSelectedView().findViewById(R.id.btnAHDetail).performClick();
		assertEquals(detail, current(ActivityDetailActivity.class));
		detail.findViewById(R.id.btnADJoinPic).performClick();
		shows((ListView) detail.findViewById(R.id.gvADJoinImg), photo);

		// no terms on the next join: only the waiting dialog shows
		detail.findViewById(R.id.btnADJoin).performClick();
		next(JoinActivityModelDialog.class);
		waitFor("the answer", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void photoListsOfAnEvent() throws Exception
	{
		String a, b, c, d;
		synchronized (mServer.db)
		{
			// Event "2" gets a, b and c in that order, with 1, 0 and 3 praises. Only b is by uid
			// "2", the signed-in user.
			a = photo("2", "3", 1);
			b = photo("2", "2", 0);
			c = photo("2", "3", 3);
			Db.Comment review = new Db.Comment();
			review.id = mServer.db.nextId();
			review.linkId = a;
			review.uid = "1";
			review.comment = "色彩很好";
			review.createTime = Db.now();
			// This comment is an expert's, so a is the only photo the experts reviewed.
			review.expert = true;
			mServer.db.comments.add(review);
			Db.Event winter = event(5, "冬天", "2012-12-01 00:00:00", "2013-02-28 23:59:59");
			// Winter gets two photos, and only d wins a prize.
			photo("5", "3", 0);
			d = photo("5", "3", 0);
			Db.Prize prize = new Db.Prize();
			prize.id = "9";
			prize.name = "相册";
			prize.ranking = "一等奖";
			winter.prizes.add(prize);
			Db.Award award = new Db.Award();
			award.id = "1";
			award.imgId = d;
			award.prizeId = "9";
			award.prizeDate = "2013-03-01 00:00:00";
			winter.awards.add(award);
		}
		ViewFlow flow = openHall(0);
		// The count covers event "2" only, not winter's photos.
		assertEquals("照片数(3)", ((TextView) flow.getSelectedView().findViewById(R.id.tvAHTotalNum)).getText().toString());

		// everyone's: the newest first, then the most praised, then those the experts reviewed
		flow.getSelectedView().findViewById(R.id.ivAHImg0).performClick();
		ActivityImgListActivity list = current(ActivityImgListActivity.class);
		ListView grid = (ListView) list.findViewById(R.id.gvALImgList);
		// Newest first: c, b, a. Most praised: c(3), a(1), b(0). Experts' reviews: a.
		shows(grid, c, b, a);
		list.findViewById(R.id.left_tab).performClick();
		shows(grid, c, a, b);
		list.findViewById(R.id.right_right_tab).performClick();
		shows(grid, a);
		list.findViewById(R.id.title_leftButton).performClick();

		// mine
		current(ActivityHallActivity.class);
		flow.getSelectedView().findViewById(R.id.ivAHMy0).performClick();
		shows(grid, b);
		list.findViewById(R.id.title_leftButton).performClick();

		// the finished event, after the open one: its button leads to the prized photos
		current(ActivityHallActivity.class);
		flow.setSelection(1);
		// On a finished event this button opens the photo list screen, the same instance, showing
		// only the prized d.
		flow.getSelectedView().findViewById(R.id.btnAHJoin).performClick();
		assertEquals(list, current(ActivityImgListActivity.class));
		shows(grid, d);
	}

	@Test
	public void eventPagesOpenWithTheirData() throws Exception
	{
		synchronized (mServer.db)
		{
			// the photo flash sale is event 1's
			event(1, "照片秒拍", "2013-03-01 00:00:00", "2099-12-31 23:59:59");
			photo("1", "2", 0);
			photo("2", "3", 0);
		}
		ViewFlow flow = openHall(1);
		flow.getSelectedView().findViewById(R.id.ivAHAnnouncement).performClick();
		assertTrue(page(next(CommonBrowserActivity.class)).contains("活动地点：广州"));

		flow.getSelectedView().findViewById(R.id.btnAHDetail).performClick();
		ActivityDetailActivity detail = current(ActivityDetailActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.wvAD);
		waitFor("the rules", () -> shadowOf(web).getLastLoadedUrl() != null);
		// The WebView does not render, so the loaded URL is fetched again to check what the server
		// serves there.
		assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("拍下你身边春天的颜色"));
		detail.findViewById(R.id.btnADTop).performClick();
		assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("<li>小红：1 张照片</li>"));
		detail.findViewById(R.id.title_leftButton).performClick();

		current(ActivityHallActivity.class);
		flow.setSelection(0);
		flow.getSelectedView().findViewById(R.id.btnAHSeckill).performClick();
		assertTrue(page(next(CommonBrowserActivity.class)).contains("小明 已上传 1 张照片"));
	}

	@Test
	public void eventsWithDatesInAnotherFormOpen() throws Exception
	{
		String mine;
		synchronized (mServer.db)
		{
			// Dates without padding or times must still be read.
			event(5, "冬天", "2012-12-1", "2013-2-28");
			event(6, "夏日", "2099-6-1", "2099-9-30");
			mine = photo("5", "2", 0);
		}
		// the coming event, in the recycled row of one with a category
		startApp(IMEI_XIAOMING).findViewById(R.id.RelativeLayoutActivityHall).performClick();
		ListView events = (ListView) current(ActivityActivity.class).findViewById(R.id.listview);
		waitFor("the events", () -> events.getAdapter().getCount() == 2);
		// Row 1 is passed as the convertView for row 0, so row 0 must clear the category that row
		// 1 set.
		View row = events.getAdapter().getView(0, events.getAdapter().getView(1, null, events), events);
		// The dates are shown as the server sent them.
		assertEquals("活动时间：2099-6-1--2099-9-30", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.category)).getText().toString());

		// its photos, not to join yet; then those of the open event, to join
		events.performItemClick(null, 0, 0);
		ViewFlow flow = (ViewFlow) current(ActivityHallActivity.class).findViewById(R.id.vfAH);
		flow.getSelectedView().findViewById(R.id.ivAHImg0).performClick();
		ActivityImgListActivity list = current(ActivityImgListActivity.class);
		// An event that has not started cannot be joined yet.
		assertFalse(list.findViewById(R.id.btnALJoin).isEnabled());
		list.findViewById(R.id.title_leftButton).performClick();
		current(ActivityHallActivity.class);
		flow.setSelection(1);
		flow.getSelectedView().findViewById(R.id.ivAHImg0).performClick();
		assertEquals(list, current(ActivityImgListActivity.class));
		assertTrue(list.findViewById(R.id.btnALJoin).isEnabled());
		list.findViewById(R.id.title_leftButton).performClick();

		// the finished event's page: its photos, then mine (the grid lets go of the others at once), then its prized photos
		current(ActivityHallActivity.class);
		flow.setSelection(2);
		flow.getSelectedView().findViewById(R.id.btnAHDetail).performClick();
		ActivityDetailActivity detail = current(ActivityDetailActivity.class);
		waitFor("the event's page", () -> shadowOf((WebView) detail.findViewById(R.id.wvAD)).getLastLoadedUrl() != null);
		// a finished event's button leads to its prized photos, and says so
		assertEquals("获奖作品", ((TextView) detail.findViewById(R.id.btnADJoin)).getText().toString());
		ListView grid = (ListView) detail.findViewById(R.id.gvADJoinImg);
		detail.findViewById(R.id.btnADJoinPic).performClick();
		shows(grid, mine);
		// Checked with no wait: the grid drops the event's photos as soon as the tab changes.
		detail.findViewById(R.id.myPic).performClick();
		assertEquals(0, grid.getAdapter().getCount());
		shows(grid, mine);
		// the event's photos again, which the server refuses: the grid lets go of mine
		mServer.route("activity/images.action", q -> { throw StandInServer.fail("系统繁忙"); });
		detail.findViewById(R.id.btnADJoinPic).performClick();
		settle();
		// A refused load still empties the grid.
		assertEquals(0, grid.getAdapter().getCount());
		// A finished event's button opens the photo list screen, the same instance as before.
		detail.findViewById(R.id.btnADJoin).performClick();
		assertEquals(list, current(ActivityImgListActivity.class));
	}

	@Test
	public void joinWaitsForTheEventsPage() throws Exception
	{
		mServer.route("activity/detail.action", q -> {
			throw StandInServer.fail("活动不存在");
		});
		openHall(0).getSelectedView().findViewById(R.id.btnAHDetail).performClick();
		ActivityDetailActivity detail = current(ActivityDetailActivity.class);
		detail.findViewById(R.id.btnADJoin).performClick();
		settle();
		// The join needs the event's page; with that page refused the click leaves the screen as
		// it is.
		assertEquals(detail, current(ActivityDetailActivity.class));
	}

	// a banner alone leads straight to the event it links, also when the tab is chosen again
	@Test
	public void aLoneBannerLeadsToItsEvent() throws Exception
	{
		synchronized (mServer.db)
		{
			// The open event ends, and the only banner links event 5.
			mServer.db.events.get(0).finishDate = "2013-02-28 23:59:59";
			event(5, "冬天", "2012-12-01 00:00:00", "2013-02-28 23:59:59");
			photo("5", "3", 0);
			mServer.db.banners.get(0).linkData = "5";
		}
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		// Runs twice, because choosing the tab again must lead to the banner's event too.
		for (int i = 0; i < 2; i++)
		{
			main.findViewById(R.id.RelativeLayoutActivityHall).performClick();
			ViewFlow flow = (ViewFlow) current(ActivityHallActivity.class).findViewById(R.id.vfAH);
			// Winter's one photo.
			assertEquals("照片数(1)", ((TextView) flow.getSelectedView().findViewById(R.id.tvAHTotalNum)).getText().toString());
		}
	}

	// the hall shows an event's winners also when its record comes without the photo briefs
	@Test
	public void winnersShowWithoutPhotoBriefs() throws Exception
	{
		synchronized (mServer.db)
		{
			Db.Award award = new Db.Award();
			award.id = "1";
			award.imgId = photo("2", "3", 0);
			award.prizeId = "1";
			award.prizeDate = "2013-03-01 00:00:00";
			mServer.db.events.get(0).awards.add(award);
		}
		// Takes the hall as the server builds it. The first record's photo briefs are dropped, and
		// that fixed object is then served.
		JSONObject hall = new JSONObject(get(mServer.url() + "activity/hall.action"));
		hall.getJSONObject("activityPager").getJSONArray("pageRecords").getJSONObject(0).remove("imageBriefList");
		mServer.route("activity/hall.action", q -> hall);
		ViewFlow flow = openHall(0);
		assertEquals(View.VISIBLE, flow.getSelectedView().findViewById(R.id.llAHWinning).getVisibility());
	}

	/** From the start: the events tab, the event at this place of its list, the hall on that event. */
	private static ViewFlow openHall(int event) throws Exception
	{
		startApp(IMEI_XIAOMING).findViewById(R.id.RelativeLayoutActivityHall).performClick();
		ListView events = (ListView) current(ActivityActivity.class).findViewById(R.id.listview);
		waitFor("the events", () -> events.getAdapter().getCount() > event);
		events.performItemClick(null, event, 0);
		return (ViewFlow) current(ActivityHallActivity.class).findViewById(R.id.vfAH);
	}

	/** Waits until a grid of three photos a row shows these photos, in this order. */
	private static void shows(ListView grid, String... photos) throws Exception
	{
		// Collects the ids of the visible cells, row by row. A last row that is not full hides its
		// spare cells.
		waitFor("the photos " + Arrays.toString(photos), () -> {
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
			{
				View row = grid.getAdapter().getView(i, null, grid);
				for (int id : new int[] { R.id.photo_gridview_img1, R.id.photo_gridview_img2, R.id.photo_gridview_img3 })
					if (row.findViewById(id).getVisibility() == View.VISIBLE)
						ids.add((String) row.findViewById(id).getTag(R.string.tag_id));
			}
			return ids.equals(Arrays.asList(photos));
		});
	}

	/** The page that the browser screen loads, as the server serves it. */
	private static String page(CommonBrowserActivity browser) throws Exception
	{
		WebView web = (WebView) browser.findViewById(R.id.browser_webview);
		// The screen loads the URL it was given in its "url" extra.
		assertEquals(browser.getIntent().getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		return get(shadowOf(web).getLastLoadedUrl());
	}

	private static String get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			// The pages are read as UTF-8.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Adds an event; the caller holds the db's lock. Thumbnail and banner share one placeholder
	 * image.
	 */
	private Db.Event event(int id, String name, String start, String finish)
	{
		Db.Event e = new Db.Event();
		e.id = id;
		e.name = name;
		e.startDate = start;
		e.finishDate = finish;
		e.thumbnail = e.banner = mServer.db.placeholder("e" + id + ".png");
		mServer.db.events.add(e);
		return e;
	}

	private String photo(String event, String uid, int praise)
	{
		Db.Photo p = addPhoto(mServer.db, uid, "1");
		p.activityId = event;
		// Each praise comes from a different made-up user, x0, x1, and so on.
		for (int i = 0; i < praise; i++)
			p.praise.add("x" + i);
		return p.id;
	}
}
