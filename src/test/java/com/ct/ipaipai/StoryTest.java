package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.activity.AddStoryActivity;
import com.ct.ipaipai.activity.CameraActivity;
import com.ct.ipaipai.activity.CloudAlbumActivity;
import com.ct.ipaipai.activity.EffectActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.MyStoryActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.PhotoHallCatDetailActivity;
import com.ct.ipaipai.activity.SelectImgForStoryDialog;
import com.ct.ipaipai.activity.StoryActivity;
import com.ct.ipaipai.activity.StoryPhotosActivity;
import com.ct.ipaipai.activity.StoryUpdateActivity;
import com.ct.ipaipai.activity.UploadToStoryActivity;
import com.ct.ipaipai.activity.XinhuaStoryActivity;
import com.ct.ipaipai.view.photohall.MetroView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** Stories: the story tab, the Xinhua tab, my stories, create, upload into, photos, rename, delete. */
public class StoryTest extends AppTestCase
{
	@Test
	public void storyIsCreatedTakesAPhotoAndIsRenamedAndDeleted() throws Exception
	{
		startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class).findViewById(R.id.right_tab).performClick();
		current(StoryActivity.class).findViewById(R.id.title_rightButton).performClick();
		AddStoryActivity add = current(AddStoryActivity.class);
		add.findViewById(R.id.story_add).performClick();
		// An empty title is refused before anything reaches the server.
		assertEquals("故事标题不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.story_title)).setText("春游");
		((EditText) add.findViewById(R.id.story_desc)).setText("公园里的一天");
		((EditText) add.findViewById(R.id.story_category)).setText("生活");
		// The refused click created nothing.
		synchronized (mServer.db)
		{
			assertTrue(mServer.db.stories.isEmpty());
		}
		add.findViewById(R.id.story_add).performClick();

		takePhoto(next(SelectImgForStoryDialog.class));
		next(EffectActivity.class).findViewById(R.id.title_rightButton).performClick();
		UploadToStoryActivity upload = next(UploadToStoryActivity.class);
		((EditText) upload.findViewById(R.id.story_title)).setText("湖边");
		((EditText) upload.findViewById(R.id.story_desc)).setText("柳树发芽了");
		upload.findViewById(R.id.story_upload).performClick();

		MyStoryActivity mine = current(MyStoryActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.story_listview);
		waitFor("my stories", () -> names(list).equals(Arrays.asList("春游")));
		String file, photoId;
		synchronized (mServer.db)
		{
			Db.Story story = mServer.db.stories.get(0);
			// The story belongs to 小明 ("2") and is open ("1"), though the form set no visibility.
			assertEquals(Arrays.asList("2", "公园里的一天", "生活", "1"), Arrays.asList(story.userId, story.comments, story.category, story.isOpen));
			// The uploaded photo is the last one added.
			Db.Photo photo = mServer.db.photos.get(mServer.db.photos.size() - 1);
			assertEquals(Arrays.asList(story.id, "湖边", "柳树发芽了"), Arrays.asList(photo.storyId, photo.name, photo.desc));
			file = photo.file;
			photoId = photo.id;
		}
		ImageView cover = (ImageView) item(list, "春游").findViewById(R.id.img);
		// The trailing "&" makes the match exact: "file=1&" does not match a file named "12".
		assertTrue(String.valueOf(cover.getTag()).contains("file=" + file + "&"));
		waitFor("the cover", () -> cover.getDrawable() != null);

		View item = item(list, "春游");
		list.performItemClick(item, list.getPositionForView(item), 0);
		StoryPhotosActivity photos = current(StoryPhotosActivity.class);
		ListView photoList = (ListView) photos.findViewById(R.id.listview);
		waitFor("the story's photos", () -> photoList.getChildCount() == 1);
		assertEquals("湖边", ((TextView) photoList.getChildAt(0).findViewById(R.id.dynamic_photo_name)).getText().toString());
		// The edit control shows only for my own photos.
		assertEquals(View.VISIBLE, photoList.getChildAt(0).findViewById(R.id.update).getVisibility());
		photos.findViewById(R.id.title_leftButton).performClick();

		// rename: an empty name is refused and the dialog stays
		current(MyStoryActivity.class);
		item(list, "春游").findViewById(R.id.upload).performClick();
		// The item's button opens a popup menu; its rename entry is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.more_update).performClick();
		Intent updateIntent = nextIntent(StoryUpdateActivity.class);
		StoryUpdateActivity update = Robolectric.buildActivity(StoryUpdateActivity.class, updateIntent).setup().get();
		EditText name = (EditText) update.findViewById(R.id.photoname);
		assertEquals("春游", name.getText().toString());
		name.setText("");
		update.findViewById(R.id.btnCPOK).performClick();
		assertEquals("名称和描述不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());
		name.setText("春天的公园");
		((EditText) update.findViewById(R.id.photodesc)).setText("湖边的一天");
		update.findViewById(R.id.btnCPOK).performClick();
		assertTrue(update.isFinishing());
		// The update screen was built by hand, so its result and intent are handed back to my
		// stories by hand.
		shadowOf(mine).receiveResult(updateIntent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		waitFor("the rename", () -> "故事修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("春天的公园"), names(list));
		synchronized (mServer.db)
		{
			assertEquals("春天的公园", mServer.db.stories.get(0).name);
		}
		item(list, "春天的公园").findViewById(R.id.upload).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.more_update).performClick();
		// Reopened, the form keeps the new description.
		update = Robolectric.buildActivity(StoryUpdateActivity.class, nextIntent(StoryUpdateActivity.class)).setup().get();
		assertEquals("湖边的一天", ((EditText) update.findViewById(R.id.photodesc)).getText().toString());

		// deleted, it does not come back though the reload fails
		mServer.route("album/photos.action", q -> new StandInServer.Raw(500, "text/plain", new byte[0]));
		item(list, "春天的公园").findViewById(R.id.upload).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.more_detele).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("the story gone", () -> names(list).isEmpty() && "故事已删除".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (mServer.db)
		{
			assertTrue(mServer.db.stories.isEmpty());
			// Deleting the story deletes its photo too.
			assertNull(mServer.db.photo(photoId));
		}
	}

	@Test
	public void storyTabListsPublicStoriesAndOpensOthersReadOnly() throws Exception
	{
		synchronized (mServer.db)
		{
			// Stories default to user "3"; only this one is open, so it is the only one the story
			// tab may list.
			photo(story("小红的花园", "生活", "1"), "月季");
			story("日记", "生活", "0");
			Db.Story mine = story("我的猫", "生活", "0");
			// My own private story stays out of the story tab but is listed in my stories.
			mine.userId = "2";
			photo(mine, "橘猫");
		}
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		current(PhotoHallActivity.class).findViewById(R.id.right_tab).performClick();
		ListView list = (ListView) current(StoryActivity.class).findViewById(R.id.story_listview);
		waitFor("the stories", () -> names(list).equals(Arrays.asList("小红的花园")));
		View item = item(list, "小红的花园");
		// Someone else's story offers no edit control.
		assertEquals(View.INVISIBLE, item.findViewById(R.id.upload).getVisibility());

		list.performItemClick(item, list.getPositionForView(item), 0);
		StoryPhotosActivity photos = current(StoryPhotosActivity.class);
		assertEquals("小红的花园", ((TextView) photos.findViewById(R.id.title_center_txt)).getText().toString());
		ListView photoList = (ListView) photos.findViewById(R.id.listview);
		waitFor("the story's photos", () -> photoList.getChildCount() == 1);
		View photo = photoList.getChildAt(0);
		assertEquals("月季", ((TextView) photo.findViewById(R.id.dynamic_photo_name)).getText().toString());
		assertEquals("小红", ((TextView) photo.findViewById(R.id.dynamic_poster_name)).getText().toString());
		assertEquals(View.INVISIBLE, photo.findViewById(R.id.update).getVisibility());

		// then one of my own stories, from my cloud album, in the same screen: its title, and it can be edited
		photos.findViewById(R.id.title_leftButton).performClick();
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMICloud).performClick();
		GridView albums = current(CloudAlbumActivity.class).findViewById(R.id.gridview);
		// The cloud album has six entries once loaded.
		waitFor("my albums", () -> albums.getCount() == 6);
		albums.performItemClick(null, 5, 5); // 故事相册
		ListView mine = (ListView) current(MyStoryActivity.class).findViewById(R.id.story_listview);
		waitFor("my stories", () -> names(mine).equals(Arrays.asList("我的猫")));
		item = item(mine, "我的猫");
		mine.performItemClick(item, mine.getPositionForView(item), 0);
		// The photos screen already open is brought back rather than started anew, so the list
		// held from before is still the one to check.
		assertSame(photos, current(StoryPhotosActivity.class));
		assertEquals("我的猫", ((TextView) photos.findViewById(R.id.title_center_txt)).getText().toString());
		waitFor("my story's photo", () -> "橘猫".equals(((TextView) photoList.getChildAt(0).findViewById(R.id.dynamic_photo_name)).getText().toString()));
		assertEquals(View.VISIBLE, photoList.getChildAt(0).findViewById(R.id.update).getVisibility());

		// deleted, it does not come back though the reload fails
		mServer.route("story/photos.action", q -> new StandInServer.Raw(500, "text/plain", new byte[0]));
		photoList.getChildAt(0).findViewById(R.id.update).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.more_detele).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("the photo deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertFalse(photoList.isShown());
	}

	@Test
	public void xinhuaTileListsOnlyXinhuaStories() throws Exception
	{
		synchronized (mServer.db)
		{
			Db.Category xinhua = new Db.Category();
			// A new plaza category; its tile is found by code among the hall's tiles.
			xinhua.code = "s7";
			xinhua.name = "新华";
			mServer.db.plaza.add(xinhua);
			photo(story("新华视点", "新华", "1"), "春耕");
			// A story of another category, which the Xinhua list must leave out.
			story("小红的花园", "生活", "1");
		}
		startApp(IMEI_XIAOMING);
		PhotoHallActivity hall = current(PhotoHallActivity.class);
		MetroView[] tile = new MetroView[1];
		// The one-element array lets the lambda hand the found tile out.
		waitFor("the Xinhua tile", () -> (tile[0] = tile(hall, "s7")) != null);
		tile[0].performClick();
		current(PhotoHallCatDetailActivity.class).findViewById(R.id.right_tab_xinhua).performClick();
		ListView list = (ListView) current(XinhuaStoryActivity.class).findViewById(R.id.story_listview);
		waitFor("the Xinhua stories", () -> names(list).equals(Arrays.asList("新华视点")));

		View item = item(list, "新华视点");
		list.performItemClick(item, list.getPositionForView(item), 0);
		ListView photoList = (ListView) current(StoryPhotosActivity.class).findViewById(R.id.listview);
		waitFor("the story's photos", () -> photoList.getChildCount() == 1);
		assertEquals("春耕", ((TextView) photoList.getChildAt(0).findViewById(R.id.dynamic_photo_name)).getText().toString());
	}

	private Db.Story story(String name, String category, String isOpen)
	{
		Db.Story st = new Db.Story();
		// Ids come from the db, so callers hold the db's lock, as every call here does.
		st.id = mServer.db.nextId();
		st.userId = "3";
		st.name = name;
		st.category = category;
		st.isOpen = isOpen;
		st.createTime = Db.now();
		mServer.db.stories.add(st);
		return st;
	}

	private void photo(Db.Story st, String name)
	{
		// The photo gets the story's owner and is tied to the story by id.
		Db.Photo p = addPhoto(mServer.db, st.userId, "");
		p.name = name;
		p.storyId = st.id;
	}

	/**
	 * The first of the five hall tiles whose data has this code; null until the tiles have loaded,
	 * so callers wait on it.
	 */
	private static MetroView tile(PhotoHallActivity hall, String code)
	{
		for (int id : new int[] { R.id.metro0, R.id.metro1, R.id.metro2, R.id.metro3, R.id.metro4 })
		{
			MetroView v = (MetroView) hall.findViewById(id);
			if (v.getData() != null && code.equals(v.getData().code))
				return v;
		}
		return null;
	}

	// the names shown by the list's items
	private static List<String> names(ListView list)
	{
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View name = list.getChildAt(i).findViewById(R.id.name);
			if (name != null && name.isShown())
				l.add(((TextView) name).getText().toString());
		}
		return l;
	}

	/**
	 * The first laid-out row with this name, or null when none is.
	 */
	private static View item(ListView list, String name)
	{
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (t != null && name.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	// from the camera choice, with the system camera app, which answers with a picture that the test made
	private static void takePhoto(SelectImgForStoryDialog select) throws Exception
	{
		// The capture intent needs an app that answers it.
		installSystemApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/1.jpg");
		picture.getParentFile().mkdirs();
		// A 64×48 JPEG, all black, is written where the cursor points.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// The cursor answers any column with the picture's path and always has a first row; close
		// does nothing.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(new BaseCursor()
		{
			@Override
			public boolean moveToFirst()
			{
				return true;
			}

			@Override
			public int getColumnIndex(String column)
			{
				return 0;
			}

			@Override
			public String getString(int column)
			{
				return picture.getPath();
			}

			@Override
			public void close()
			{
			}
		});
		select.findViewById(R.id.join_activity_camera).performClick();
		CameraActivity camera = next(CameraActivity.class);
		// The camera's capture request is answered OK with no data, so the picture reaches the app
		// only through the cursor.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
	}
}
