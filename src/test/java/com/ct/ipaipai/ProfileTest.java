package com.ct.ipaipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ct.ipaipai.activity.EditInfoActivity;
import com.ct.ipaipai.activity.LocalAlbumActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.SelectProvinceDialog;
import com.ct.ipaipai.customcomposite.crop.CropImageActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Db;
import standin.StandInServer;

/** Editing my profile: from my page, and for a user with no nickname from the start. */
public class ProfileTest extends AppTestCase
{
	/**
	 * The avatar picture is 300×200 and the server should store a 100×100 crop. Female is saved as
	 * gender "0".
	 */
	@Test
	public void editedProfileAndAvatarAreSavedAndShownOnMyPage() throws Exception
	{
		IPaiPaiMainActivity main = startApp(IMEI_XIAOMING);
		EditInfoActivity edit = openEditInfo(main);
		// province and city are chosen at the start only: here the code shows them disabled
		assertFalse(edit.findViewById(R.id.etEIProvinceCity).isEnabled());
		((EditText) edit.findViewById(R.id.etEINickName)).setText("明明");
		((EditText) edit.findViewById(R.id.etEISign)).setText("今天很开心");
		((RadioButton) edit.findViewById(R.id.et_sex_female)).setChecked(true);

		// the avatar: from the phone's gallery (played here), then cropped
		File picture = File.createTempFile("gallery", ".png");
		// The picture is deliberately not square, so the crop has to change both sides.
		Files.write(picture.toPath(), StandInServer.png(300, 200, 0x3366cc));
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		// Gives the gallery intent an app to resolve to.
		installSystemApp(pick);
		Uri image = Uri.parse("content://com.android.gallery/images/7");
		// For the picked image the content resolver answers with the picture's path, whichever
		// column is asked.
		shadowOf(main.getContentResolver()).setCursor(image, new BaseCursor()
		{
			@Override
			public boolean moveToFirst()
			{
				return true;
			}

			@Override
			public int getColumnIndexOrThrow(String column)
			{
				return 0;
			}

			@Override
			public String getString(int column)
			{
				return picture.getPath();
			}
		});

		edit.findViewById(R.id.ivEIPhoto).performClick();
		// Item 1 of the avatar dialog picks from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// An array, so the lambda can store the intent it finds.
		Intent[] galleryIntent = new Intent[1];
		// Each poll consumes one started activity, so intents started before the gallery's are
		// skipped.
		waitFor("the gallery", () -> (galleryIntent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_GET_CONTENT.equals(galleryIntent[0].getAction()));
		// The gallery's answer goes to the album screen that started it.
		shadowOf(current(LocalAlbumActivity.class)).receiveResult(galleryIntent[0], Activity.RESULT_OK, new Intent().setData(image));
		Intent cropIntent = nextIntent(CropImageActivity.class);
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		crop.findViewById(R.id.crop_save).performClick();
		// The crop screen's result carries no data, so null is passed.
		shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);

		edit.findViewById(R.id.btnEIOK).performClick();
		MyInfoActivity my = current(MyInfoActivity.class);
		waitFor("my page anew", () -> ((TextView) my.findViewById(R.id.tvMIName)).getText().toString().equals("明明"));
		assertEquals("今天很开心", ((TextView) my.findViewById(R.id.tvMIMood)).getText().toString());
		assertEquals(R.drawable.female, shadowOf(((ImageView) my.findViewById(R.id.tvGender)).getDrawable()).getCreatedFromResId());
		synchronized (mServer.db)
		{
			Db.User me = mServer.db.user("2");
			assertEquals("明明", me.nickname);
			assertEquals("今天很开心", me.signature);
			assertEquals("0", me.gender);
			assertEquals(mServer.img(me.avatar), my.findViewById(R.id.ivMIImg).getTag());
			Bitmap avatar = BitmapFactory.decodeByteArray(mServer.db.files.get(me.avatar), 0, mServer.db.files.get(me.avatar).length);
			assertEquals(100, avatar.getWidth());
			assertEquals(100, avatar.getHeight());
		}
	}

	@Test
	public void userWithoutNicknameFillsInNicknameAndCityAtTheStart() throws Exception
	{
		// This phone's user, "4", has no nickname.
		FlashActivity flash = launch("860000000000003");
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent editIntent = nextIntent(EditInfoActivity.class);
		EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class, editIntent).setup().get();

		// no city chosen yet: the field only suggests one, and OK asks for it
		EditText city = (EditText) edit.findViewById(R.id.etEIProvinceCity);
		((EditText) edit.findViewById(R.id.etEINickName)).setText("阿四");
		edit.findViewById(R.id.btnEIOK).performClick();
		assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());

		city.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent selectIntent = nextIntent(SelectProvinceDialog.class);
		SelectProvinceDialog select = Robolectric.buildActivity(SelectProvinceDialog.class, selectIntent).setup().get();
		ListView provinces = (ListView) select.findViewById(R.id.select_province_listview);
		// The provinces load asynchronously, and there are two of them.
		waitFor("the provinces", () -> provinces.getAdapter() != null && provinces.getAdapter().getCount() == 2);
		assertEquals("广东", provinces.getAdapter().getItem(0));
		provinces.performItemClick(null, 0, 0);
		settle();
		waitFor("the cities", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// City item 1 of 广东 is 深圳.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		select.findViewById(R.id.title_rightButton).performClick();
		shadowOf(edit).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("广东深圳", city.getText().toString());

		edit.findViewById(R.id.btnEIOK).performClick();
		waitFor("the profile saved", edit::isFinishing);
		// The edit screen's result lets the start screen go on to the main screen.
		shadowOf(flash).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
		next(IPaiPaiMainActivity.class);
		synchronized (mServer.db)
		{
			Db.User me = mServer.db.user("4");
			assertEquals("阿四", me.nickname);
			assertEquals("广东", me.province);
			assertEquals("深圳", me.city);
		}
	}

	@Test
	public void emptyOrIllegalNicknameIsRefused() throws Exception
	{
		EditInfoActivity edit = openEditInfo(startApp(IMEI_XIAOMING));
		EditText nickname = (EditText) edit.findViewById(R.id.etEINickName);
		// Each refusal has its own message: a blank name, a special character, and another user's
		// phone number.
		String[][] refused = { { "  ", "昵称不能为空" }, { "明#明", "昵称不能含有特殊字符" }, { "13800000002", "不能使用他人的手机号码作为昵称" } };
		for (String[] r : refused)
		{
			nickname.setText(r[0]);
			edit.findViewById(R.id.btnEIOK).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			// After a refusal the OK button can be pressed again.
			assertTrue(edit.findViewById(R.id.btnEIOK).isEnabled());
		}
		synchronized (mServer.db)
		{
			// No refused name reached the server.
			assertEquals("小明", mServer.db.user("2").nickname);
		}
	}

	/** My page, once it shows my info, and its edit button. */
	private static EditInfoActivity openEditInfo(IPaiPaiMainActivity main) throws Exception
	{
		main.findViewById(R.id.RelativeLayoutMyCenter).performClick();
		MyInfoActivity my = current(MyInfoActivity.class);
		waitFor("my info", () -> ((TextView) my.findViewById(R.id.tvMIName)).getText().toString().equals("小明"));
		my.findViewById(R.id.btnMIEdit).performClick();
		return current(EditInfoActivity.class);
	}
}
