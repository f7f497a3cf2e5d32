package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.PhotoEffect;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.EffectListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 特效：给effect.tmp中的照片加滤镜和边框，然后去分享(SaveActivity)或上传到故事(UploadToStoryActivity)
 */
public class EffectActivity extends Activity implements EffectListener, OnClickListener {

	// 滤镜按钮，下标即PhotoEffect的滤镜号
	private static final int[] FILTER_IDS = { R.id.filter0, R.id.filter1, R.id.filter2, R.id.filter3, R.id.filter4,
			R.id.filter5, R.id.filter6, R.id.filter7, R.id.filter8, R.id.filter9, R.id.filter10, R.id.filter11,
			R.id.filter12 };

	// 边框按钮，下标减1即PhotoEffect的边框号（-1为无边框）
	private static final int[] FRAME_IDS = { R.id.frame_none, R.id.frame0, R.id.frame1, R.id.frame2, R.id.frame3 };

	private Button mLeftButton;
	private Button mRightButton;
	private ImageView mPhotoView;

	private PhotoEffect mPhotoEffect;
	private Bitmap mBitmap;// 当前显示的图
	private Bitmap mEffectBitmap;// 最近一次特效处理的结果

	private boolean mForStory;

	private WaittingDialog mWaittingDialog = new WaittingDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effect);

		mForStory = getIntent().getBooleanExtra("story", false);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setOnClickListener(this);
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setOnClickListener(this);
		for (int i = 0; i < FILTER_IDS.length; i++) {
			// Every id in both arrays must exist in the layout, or findViewById returns null here.
			findViewById(FILTER_IDS[i]).setOnClickListener(this);
		}
		for (int i = 0; i < FRAME_IDS.length; i++) {
			findViewById(FRAME_IDS[i]).setOnClickListener(this);
		}

		mPhotoView = (ImageView) findViewById(R.id.photo);
		try {
			// If effect.tmp is missing or unreadable, the error is dropped and mBitmap stays null,
			// so no photo is shown.
			FileInputStream is = openFileInput("effect.tmp");
			mBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
		}
		mPhotoView.setImageBitmap(mBitmap);

		mPhotoEffect = new PhotoEffect(this, this);
		// PhotoEffect默认用边框0，先设为无边框
		mPhotoEffect.setFrame(-1);
	}

	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			finish();
		} else if (v == mRightButton) {
			next();
		} else {
			int id = v.getId();
			for (int i = 0; i < FILTER_IDS.length; i++) {
				if (id == FILTER_IDS[i]) {
					// The dialog stays up until onEffectDone, so every setFilter and setFrame must
					// end in that callback.
					mWaittingDialog.show(this, null);
					mPhotoEffect.setFilter(i);
					return;
				}
			}
			for (int i = 0; i < FRAME_IDS.length; i++) {
				if (id == FRAME_IDS[i]) {
					mWaittingDialog.show(this, null);
					// Button index 0 gives -1 (no frame). frame0 at index 1 gives 0.
					mPhotoEffect.setFrame(i - 1);
					return;
				}
			}
		}
	}

	@Override
	public void onEffectDone(Bitmap bitmap) {
		mWaittingDialog.dismiss();
		if (bitmap == null) {
			Utily.showToast(this, getString(R.string.effect_fail));
			return;
		}
		mPhotoView.setImageBitmap(bitmap);
		// The old bitmap is recycled only after the view shows the new one.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = bitmap;
		mEffectBitmap = bitmap;
	}

	/**
	 * 下一步：处理结果存回effect.tmp（没处理过则effect.tmp仍是原图），再去分享或上传到故事
	 */
	private void next() {
		// Without any effect applied, effect.tmp is left untouched and the original goes on.
		if (mEffectBitmap != null) {
			try {
				FileOutputStream out = openFileOutput("effect.tmp", MODE_PRIVATE);
				// Overwrites the input file as JPEG at quality 95.
				mEffectBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
				out.close();
			} catch (Exception ex) {
				// If the write fails, the user stays here and the next step is not started.
				Utily.showToast(this, getString(R.string.effect_fail));
				return;
			}
		}
		Intent intent;
		if (mForStory) {
			intent = new Intent(this, UploadToStoryActivity.class);
		} else {
			intent = new Intent(this, SaveActivity.class);
		}
		startActivity(intent);
		// Finishing means Back from the next step does not return here.
		finish();
	}
}
