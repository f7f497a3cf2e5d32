package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.ct.ipaipai.activity.CloudAlbumActivity;
import com.ct.ipaipai.activity.LocalAlbumActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.PhotoHallCatDetailActivity;
import com.ct.ipaipai.activity.PhotoMutiUploadActivity;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** Upload several photos from the album at once. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiUploadTest extends AppTestCase
{
	@Test
	public void twoPicturesChosenInTheAlbumAreUploadedIntoIt() throws Exception
	{
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		// the phone's gallery
		installSystemApp(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		current(MyInfoActivity.class).findViewById(R.id.rlMICloud).performClick();
		CloudAlbumActivity albums = current(CloudAlbumActivity.class);
		GridView grid = albums.findViewById(R.id.gridview);
		waitFor("the albums", () -> grid.getCount() > 0);
		grid.performItemClick(null, 1, 1); // 风景
		current(PhotoHallCatDetailActivity.class).findViewById(R.id.title_rightButton).performClick();
		LocalAlbumActivity local = current(LocalAlbumActivity.class);

		IntentForResult pick = shadowOf(local).getNextStartedActivityForResult();
		assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Uri a = galleryPicture(0xff3080c0), b = galleryPicture(0xffc08030);
		Intent chosen = new Intent();
		ClipData clip = ClipData.newRawUri(null, a);
		clip.addItem(new ClipData.Item(b));
		chosen.setClipData(clip);
		shadowOf(local).receiveResult(pick.intent, Activity.RESULT_OK, chosen);

		PhotoMutiUploadActivity upload = next(PhotoMutiUploadActivity.class);
		assertEquals("风景", ((TextView) upload.findViewById(R.id.save_photo_category)).getText().toString());
		upload.findViewById(R.id.upload_ok).performClick();
		waitFor("both uploaded", upload::isFinishing);
		assertEquals("正在上传第2张，共2张", ((TextView) upload.findViewById(R.id.upload_prompt)).getText().toString());
		assertEquals(upload.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		synchronized (mServer.db)
		{
			assertEquals(2, mServer.db.photos.size());
			for (Db.Photo p : mServer.db.photos)
			{
				assertEquals("2", p.authorId);
				assertEquals("2", p.category);
				assertEquals(1, p.isOpen);
				// into the album only: not shared in the hall
				assertFalse(p.shared);
				assertEquals("160", p.width);
			}
			// each picture's own bytes, in the order chosen
			assertEquals(0x30, red(mServer.db.files.get(mServer.db.photos.get(0).file)), 4);
			assertEquals(0xc0, red(mServer.db.files.get(mServer.db.photos.get(1).file)), 4);
		}

		// the album screen, opened again for another album, asks the gallery anew for that album
		current(PhotoHallCatDetailActivity.class).findViewById(R.id.title_leftButton).performClick();
		grid.performItemClick(null, 2, 2); // 人像
		current(PhotoHallCatDetailActivity.class).findViewById(R.id.title_rightButton).performClick();
		pick = shadowOf(current(LocalAlbumActivity.class)).getNextStartedActivityForResult();
		shadowOf(local).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(0xff808080)));
		upload = next(PhotoMutiUploadActivity.class);
		assertEquals("人像", ((TextView) upload.findViewById(R.id.save_photo_category)).getText().toString());
	}

	@Test
	public void privateAlbumPromptShowsUntilTickedAndThePhotosStayPrivate() throws Exception
	{
		startApp(IMEI_XIAOMING);
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(galleryPicture(0xff808080),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		// as the private album's upload button opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoMutiUploadActivity.class);
		intent.putExtra("photo_paths", new String[] { c.getString(0) });
		intent.putExtra("photo_count", 1);
		intent.putExtra("categoryId", -1);
		PhotoMutiUploadActivity upload = Robolectric.buildActivity(PhotoMutiUploadActivity.class, intent).setup().get();

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.save_to_private_prompt_cb).performClick();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		upload.findViewById(R.id.rlCategory).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 私密 once more: no prompt now
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		upload.findViewById(R.id.upload_ok).performClick();
		waitFor("the upload", upload::isFinishing);
		synchronized (mServer.db)
		{
			assertEquals("-1", mServer.db.photos.get(0).category);
			assertEquals(0, mServer.db.photos.get(0).isOpen);
		}

		// of two photos, while the second uploads the upload button stays off
		intent.putExtra("photo_paths", new String[] { c.getString(0), c.getString(0) }).putExtra("photo_count", 2);
		CountDownLatch second = new CountDownLatch(1);
		int[] uploads = new int[1];
		mServer.route("photo/upload.action", q -> {
			if (++uploads[0] == 2)
				second.await(10, TimeUnit.SECONDS);
			return StandInServer.ok("上传成功");
		});
		PhotoMutiUploadActivity two = Robolectric.buildActivity(PhotoMutiUploadActivity.class, intent).setup().get();
		two.findViewById(R.id.upload_ok).performClick();
		waitFor("the second upload", () -> ((TextView) two.findViewById(R.id.upload_prompt)).getText().toString().equals("正在上传第2张，共2张"));
		assertFalse(two.findViewById(R.id.upload_ok).isEnabled());
		second.countDown();
		waitFor("both uploaded", two::isFinishing);
	}

	private static int red(byte[] jpeg)
	{
		return Color.red(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(80, 60));
	}

	/** A picture that the phone's gallery holds. */
	private static Uri galleryPicture(int colour) throws Exception
	{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try (OutputStream out = resolver.openOutputStream(uri))
		{
			picture(colour).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return uri;
	}
}
