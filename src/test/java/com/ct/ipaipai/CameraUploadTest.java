package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.activity.CameraActivity;
import com.ct.ipaipai.activity.EffectActivity;
import com.ct.ipaipai.activity.PhotoHallActivity;
import com.ct.ipaipai.activity.SaveActivity;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.view.photohall.MetroView;

import java.io.File;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Db;

/** Take a photo, apply an effect and a frame, save it to the local album and upload it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = CameraUploadTest.PhoneWithSdCard.class)
public class CameraUploadTest extends AppTestCase
{
	/** The app on a phone whose SD card is in: the local album is DCIM/iPaiPai/. */
	public static class PhoneWithSdCard extends IPaiPaiApplication
	{
		@Override
		public void onCreate()
		{
			// This must come before super.onCreate, because getSystemDCIMPath returns "" while the
			// card is not mounted, and the album path would then be wrong.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			super.onCreate();
		}
	}

	@Test
	public void photoTakenWithEffectAndFrameIsSavedAndUploadedWithItsFields() throws Exception
	{
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		Context app = RuntimeEnvironment.getApplication();
		// The upload sends this location, which the assertions check later as lat "23.13" and lon
		// "113.26".
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(23.13);
		here.setLongitude(113.26);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		// the phone's camera app, which writes its picture where it is asked to
		installSystemApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

		main.findViewById(R.id.RelativeLayoutCamera).performClick();
		CameraActivity cameraTab = next(CameraActivity.class);
		Bitmap shot = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		// Each pixel is rgb(x, 2y, 200), so the centre pixel (80,60) is rgb(80,120,200). Its
		// negative has red 175 and blue 55.
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
				shot.setPixel(x, y, Color.rgb(x, y * 2, 200));
		shoot(cameraTab, shot);

		EffectActivity effect = next(EffectActivity.class);
		ImageView photo = effect.findViewById(R.id.photo);
		int original = shown(photo).getPixel(80, 60);
		effect.findViewById(R.id.filter9).performClick(); // 底片
		waitFor("the negative", () -> shown(photo).getPixel(80, 60) != original);
		int negative = shown(photo).getPixel(80, 60);
		// A tolerance of 2 absorbs rounding from the JPEG the camera wrote.
		assertEquals(255 - Color.red(original), Color.red(negative), 2);
		assertEquals(255 - Color.blue(original), Color.blue(negative), 2);
		effect.findViewById(R.id.frame0).performClick(); // 白边
		waitFor("the frame", () -> shown(photo).getPixel(0, 0) == Color.WHITE);
		// The frame changes only the border, so the centre keeps its negative colour.
		assertEquals(negative, shown(photo).getPixel(80, 60));
		effect.findViewById(R.id.title_rightButton).performClick();

		SaveActivity save = next(SaveActivity.class);
		// the event open now is chosen: it takes a name and a place
		save.findViewById(R.id.save_photo_finish).performClick();
		// The first press comes before a name and place are entered, so it is refused with this
		// toast.
		assertEquals(app.getString(R.string.nameandaddress), ShadowToast.getTextOfLatestToast());
		((EditText) save.findViewById(R.id.save_photo_theme)).setText("湖边");
		((EditText) save.findViewById(R.id.save_photo_address)).setText("西湖");
		save.findViewById(R.id.rlActivity).performClick();
		// Item 1 means not taking part, so the stored activityId is "".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 不参加活动
		((EditText) save.findViewById(R.id.save_photo_desc)).setText("傍晚");
		save.findViewById(R.id.rlCategory).performClick();
		// Item 1 here is 风景, which the server stores as category "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 风景
		save.findViewById(R.id.save_photo_finish).performClick();
		waitFor("the upload", save::isFinishing);
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());

		File[] album = new File(Global.sLocalAlbumPath).listFiles();
		assertEquals(1, album.length);
		Bitmap saved = BitmapFactory.decodeFile(album[0].getPath());
		assertEquals(160, saved.getWidth());
		synchronized (mServer.db)
		{
			assertEquals(1, mServer.db.photos.size());
			Db.Photo p = mServer.db.photos.get(0);
			// Author "2" is 小明, who logged in by his IMEI.
			assertEquals("2", p.authorId);
			assertEquals("湖边", p.name);
			assertEquals("傍晚", p.desc);
			assertEquals("西湖", p.address);
			assertEquals("2", p.category);
			assertEquals(1, p.isOpen);
			assertEquals("", p.activityId);
			assertEquals("23.13", p.lat);
			assertEquals("113.26", p.lon);
			assertEquals("160", p.width);
			// The uploaded bytes are exactly the saved album file, so their sizes are equal.
			assertEquals(album[0].length(), mServer.db.files.get(p.file).length);
		}

		main.findViewById(R.id.RelativeLayoutPhotoHall).performClick();
		PhotoHallActivity hall = current(PhotoHallActivity.class);
		// The hall is reloaded so the new photo's count is fetched.
		hall.findViewById(R.id.title_rightButton).performClick();
		MetroView tile = (MetroView) hall.findViewById(R.id.metro1);
		waitFor("风景 counting it", () -> tile.getData() != null && "2".equals(tile.getData().code)
				&& "1".equals(((TextView) tile.findViewById(R.id.number)).getText().toString()));
	}

	@Test
	public void uploadOverTheSizeLimitIsRefused() throws Exception
	{
		startApp(IMEI_XIAOMING);
		// what EffectActivity hands on: a picture of noise, over 3M as a PNG
		Bitmap noise = Bitmap.createBitmap(1200, 1000, Bitmap.Config.ARGB_8888);
		// Random colours barely compress. 1200 × 1000 pixels at 3 bytes each is 3,600,000 bytes,
		// above the 3 × 1024 × 1024 = 3,145,728 limit. Seed 1 makes the picture the same on every
		// run.
		int[] pixels = new int[1200 * 1000];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		noise.setPixels(pixels, 0, 1200, 0, 0, 1200, 1000);
		// SaveActivity reads the picture from effect.tmp in the app's files.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("effect.tmp", Context.MODE_PRIVATE))
		{
			noise.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("effect.tmp").length() > 3 * 1024 * 1024);

		SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
		((EditText) save.findViewById(R.id.save_photo_theme)).setText("噪点");
		((EditText) save.findViewById(R.id.save_photo_address)).setText("西湖");
		// The loading dialog is dismissed once the picture has been read. Pressing finish earlier
		// would test nothing.
		waitFor("the picture read", () -> ShadowAlertDialog.getLatestDialog() != null && !ShadowAlertDialog.getLatestDialog().isShowing());
		save.findViewById(R.id.rlActivity).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		save.findViewById(R.id.save_photo_finish).performClick();
		assertEquals(save.getString(R.string.upload_size_warning), ShadowToast.getTextOfLatestToast());
		assertFalse(save.findViewById(R.id.save_photo_finish).isEnabled());
		// no upload began
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, save.findViewById(R.id.save_photo_upload_progress).getVisibility());
		synchronized (mServer.db)
		{
			assertEquals(0, mServer.db.photos.size());
		}
	}

	private static Bitmap shown(ImageView view)
	{
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
