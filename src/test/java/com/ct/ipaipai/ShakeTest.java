package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.activity.PhotoDetailActivity;
import com.ct.ipaipai.activity.ViewPhotoForShakeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** Shaking the phone on the main screen shows a random public photo, which can be praised and opened. */
public class ShakeTest extends AppTestCase
{
	private SensorManager mSensors;
	private Sensor mAccelerometer;

	/** The phone's accelerometer reports this acceleration (m/s², gravity included). */
	private void move(float x, float y, float z)
	{
		shadowOf(mSensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(new float[] { x, y, z }).build());
	}

	/**
	 * The sensor is added before the app starts, so the app can find an accelerometer when it
	 * looks for one.
	 */
	private void startWithAccelerometer() throws Exception
	{
		mSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(mSensors).addSensor(mAccelerometer);
		startApp(IMEI_XIAOMING);
		// Every activity started so far is drained, so the null at the first move and the next()
		// after the shake see only what a shake starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;	// the first start's introduction
	}

	@Test
	public void aShakeShowsARandomPublicPhotoThatCanBePraisedAndOpened() throws Exception
	{
		String a = addPhoto(mServer.db, "3", "1").id;
		String b = addPhoto(mServer.db, "3", "2").id;
		// This third photo is made private (isOpen 0), so it must never be the one shown; the
		// check below accepts only a or b.
		addPhoto(mServer.db, "3", "2").isOpen = 0;
		startWithAccelerometer();
		// The magnitude here is about √(0+9+96) ≈ 10.2 m/s², close to gravity alone; the shake
		// below is √(144+225+96) ≈ 21.6.
		move(0, 3, 9.8f);	// a phone turned in the hand is no shake
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		move(12, 15, 9.8f);
		ViewPhotoForShakeActivity shake = next(ViewPhotoForShakeActivity.class);
		ImageView photo = (ImageView) shake.findViewById(R.id.zoomView);
		waitFor("the random photo", () -> photo.getDrawable() != null);
		// The tag is the image's URL and the photo id is what follows "&imageId=", e.g.
		// "…&imageId=7" gives "7".
		String shown = String.valueOf(photo.getTag()).replaceFirst(".*&imageId=", "");
		assertTrue(shown, Arrays.asList(a, b).contains(shown));

		shake.findViewById(R.id.shake_prise).performClick();
		waitFor("the praise", () -> "赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server's data is read under the db's lock, as everywhere in these tests.
		synchronized (mServer.db)
		{
			assertEquals(1, mServer.db.photo(shown).praise.size());
		}

		shake.findViewById(R.id.shake_detail).performClick();
		assertTrue(shake.isFinishing());
		PhotoDetailActivity page = current(PhotoDetailActivity.class);
		waitFor("its page", () -> ((TextView) page.findViewById(R.id.praise_btn)).getText().toString().equals("1"));
		assertEquals("照片" + shown, ((TextView) page.findViewById(R.id.dynamic_photo_name)).getText().toString());
	}

	@Test
	public void aShakenPhotoOpensItsOwnPageAfterAPhotoOfTheHallWasViewed() throws Exception
	{
		addPhoto(mServer.db, "3", "1");
		Db.Photo shaken = addPhoto(mServer.db, "3", "2");
		// The random answer is pinned to a known photo, so the page opened must be the shaken one
		// and not the hall photo viewed just before.
		mServer.route("photo/random.action", q -> StandInServer.ok("查询成功", "retdata",
				StandInServer.obj("id", shaken.id, "url", mServer.img(shaken.file))));
		startWithAccelerometer();
		PhotoHallTest.hall().findViewById(R.id.metro0).performClick();
		PhotoHallTest.row(PhotoHallTest.category(1), 0).findViewById(R.id.photo_gridview_img1).performClick();
		current(PhotoDetailActivity.class).findViewById(R.id.title_leftButton).performClick();
		move(12, 15, 9.8f);
		next(ViewPhotoForShakeActivity.class).findViewById(R.id.shake_detail).performClick();
		PhotoDetailActivity page = current(PhotoDetailActivity.class);
		waitFor("its page", () -> ((TextView) page.findViewById(R.id.dynamic_photo_name)).getText().toString().equals("照片" + shaken.id));
	}

	@Test
	public void withOnlyAPrivatePhotoAShakeShowsNothing() throws Exception
	{
		addPhoto(mServer.db, "3", "-1");
		startWithAccelerometer();
		move(12, 15, 9.8f);
		ViewPhotoForShakeActivity shake = next(ViewPhotoForShakeActivity.class);
		// The progress bar going away marks the server's answer; only then does an empty image
		// mean nothing was shown.
		waitFor("the answer", () -> shake.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
		assertNull(((ImageView) shake.findViewById(R.id.zoomView)).getDrawable());
	}
}
