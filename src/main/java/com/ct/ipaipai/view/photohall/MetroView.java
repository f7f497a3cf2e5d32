/*
 * A tile view that shows one PhotoHallCatModel's name, total and lazily cached image, and switches
 * between normal and delete modes. Child views are looked up in onFinishInflate, so binding, mode
 * changes and the show/hide methods need inflation to have finished. When a description is set,
 * binding passes it and the model's code to ContextConfig.saveString, and the clear button passes
 * it with null.
 */
package com.ct.ipaipai.view.photohall;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.model.PhotoHallCatModel;
import com.fentelin.config.ContextConfig;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;

/**
 * 一个图片控件
 * */
public class MetroView extends FrameLayout implements View.OnClickListener,
		MetroInterface.Observer, ImageCacheListener {
	public Mode mMode;
	private ImageCache mImageCache = new ImageCache();

	private TextView name;
	private ImageView showImg;
	private View clearMetro;

	private PhotoHallCatModel mData;
	private TextView total;

	private String mDesc;

	public MetroView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View asView() {
		return this;
	}

	@Override
	public void bindData(Object data) {
		// Rebinding an equal model does nothing, so the tile refreshes only on new data; a null
		// argument throws here.
		if (!data.equals(mData)) {
			// Undoes the hideText done after inflation or by clearMetro.
			showText();
			mData = (PhotoHallCatModel) data;
			changeMode(Mode.normal);
			name.setText(mData.name);
			total.setText(mData.total);
			showImg.setTag(mData.imgUrl);
			showImg.setImageResource(R.drawable.default_photo1);
			// A null result leaves the placeholder set above in place.
			Bitmap bmp = mImageCache.cacheImageLazy(getContext(), null,
					showImg, mData.imgUrl, 0, 0, null);
			if (bmp != null) {
				showImg.setImageBitmap(bmp);
				showImg.setBackgroundDrawable(null);
			}
			if (!TextUtils.isEmpty(mDesc)) {
				ContextConfig.saveString(getDescription(), mData.code,
						getContext());
			}
		}
	}

	/**
	 * Afterwards isEmpty returns true, so showDelete keeps the clear button hidden until new data
	 * is bound.
	 */
	public void clearMetro() {
		mData = null;
		name.setText(null);
		total.setText(null);
		showImg.setImageBitmap(null);
		hideDelete();
		hideText();
	}

	public void showText() {
		name.setVisibility(View.VISIBLE);
		total.setVisibility(View.VISIBLE);
	}

	public void hideText() {
		name.setVisibility(View.GONE);
		total.setVisibility(View.GONE);
	}

	public void changeMode(Mode mode) {
		// The first call, from onFinishInflate, always runs because mMode starts as null.
		if (mode != mMode) {
			if (mode.equals(Mode.normal)) {
				hideDelete();
			} else if (mode.equals(Mode.delete)) {
				showDelete();
			}
			mMode = mode;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.clearMetro:
			clearMetro();
			if (!TextUtils.isEmpty(mDesc)) {
				ContextConfig.saveString(mDesc, null, getContext());
			}
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		showImg = (ImageView) this.findViewById(R.id.showImg);
		clearMetro = this.findViewById(R.id.clearMetro);
		total = (TextView) this.findViewById(R.id.number);
		name = (TextView) this.findViewById(R.id.name);
		// Clicking clearMetro empties the tile, then passes the description with null to
		// ContextConfig.saveString.
		clearMetro.setOnClickListener(this);
		changeMode(Mode.normal);
		hideText();
	}

	public void hideDelete() {
		clearMetro.setVisibility(View.GONE);
	}

	public void showDelete() {
		// In delete mode an empty tile records the mode but keeps its clear button hidden.
		if (mData != null) {
			clearMetro.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void update(Mode mode) {
		changeMode(mode);
	}

	public static enum Mode {
		delete, normal;

		public boolean isDelete() {
			return this == delete;
		}

		public boolean isNormal() {
			return this == normal;
		}
	}

	public boolean isEmpty() {
		return mData == null;
	}

	public PhotoHallCatModel getData() {
		return mData;
	}

	@Override
	public void getImageFinished(int statueCode, Object target, Bitmap bitmap,
			ImageCache imageCache) {
		// 1 means the image was loaded successfully
		if (statueCode != 1) {
			((ImageView) target).setImageResource(R.drawable.default_photo1);
		}

	}

	public void setDescription(String description) {
		mDesc = description;
	}

	public String getDescription() {
		return mDesc;
	}

}
