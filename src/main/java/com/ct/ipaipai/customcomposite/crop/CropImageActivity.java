package com.ct.ipaipai.customcomposite.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ct.ipaipai.IPaiPaiApplication;
import com.ct.ipaipai.R;
import com.fentelin.imagefilter.ImageUtily;

/**
 * 裁剪IPaiPaiApplication.sBitmapForEffect：取居中的aspectX:aspectY区域，缩放到outputX×outputY后放回sBitmapForEffect
 */
public class CropImageActivity extends Activity implements View.OnClickListener
{
	private ImageView mImageView;
	private Button mRotateLeftButton;
	private Button mRotateRightButton;
	private Button mDiscardButton;
	private Button mSaveButton;

	private int mAspectX;
	private int mAspectY;
	private int mOutputX;
	private int mOutputY;

	// 旋转后的原图
	private Bitmap mBitmap;
	// 居中裁剪的区域
	private Bitmap mCropBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Intent intent = getIntent();
		// Without extras the crop is a 1:1 square, scaled to 100×100 on save.
		mAspectX = intent.getIntExtra("aspectX", 1);
		mAspectY = intent.getIntExtra("aspectY", 1);
		mOutputX = intent.getIntExtra("outputX", 100);
		mOutputY = intent.getIntExtra("outputY", 100);

		mImageView = (ImageView) findViewById(R.id.crop_imageview);
		mRotateLeftButton = (Button) findViewById(R.id.crop_roate_left);
		mRotateRightButton = (Button) findViewById(R.id.crop_roate_right);
		mDiscardButton = (Button) findViewById(R.id.crop_discard);
		mSaveButton = (Button) findViewById(R.id.crop_save);
		mRotateLeftButton.setOnClickListener(this);
		mRotateRightButton.setOnClickListener(this);
		mDiscardButton.setOnClickListener(this);
		mSaveButton.setOnClickListener(this);

		mBitmap = IPaiPaiApplication.sBitmapForEffect;
		// With no usable bitmap the activity returns RESULT_CANCELED without showing anything.
		if (mBitmap == null || mBitmap.isRecycled())
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		showCrop();
	}

	@Override
	public void onClick(View v)
	{
		if (v == mRotateLeftButton)
		{
			// Rotation replaces mBitmap, so rotations add up and the centred crop is recomputed
			// from the rotated image.
			mBitmap = ImageUtily.rotateBitmap(mBitmap, -90f);
			showCrop();
		}
		else if (v == mRotateRightButton)
		{
			mBitmap = ImageUtily.rotateBitmap(mBitmap, 90f);
			showCrop();
		}
		else if (v == mDiscardButton)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (v == mSaveButton)
		{
			// Only saving writes back to the shared bitmap. Discarding leaves sBitmapForEffect as
			// it was.
			IPaiPaiApplication.sBitmapForEffect = ImageUtily.resizeBitmap(mCropBitmap, mOutputX, mOutputY);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * 取图中居中的最大aspectX:aspectY区域并显示
	 */
	private void showCrop()
	{
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		int cropWidth = width;
		// Takes the full width first and falls back to the full height if that is too tall.
		// Example: 800×600 at 1:1 gives 800 > 600, so the crop is 600×600 at offset (100, 0).
		// Integer division truncates.
		int cropHeight = width * mAspectY / mAspectX;
		if (cropHeight > height)
		{
			cropHeight = height;
			cropWidth = height * mAspectX / mAspectY;
		}
		mCropBitmap = Bitmap.createBitmap(mBitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
				cropHeight);
		mImageView.setImageBitmap(mCropBitmap);
	}
}
