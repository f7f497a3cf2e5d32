/*
 * Lists photo categories one per row, each showing a cover image, the category name followed by
 * ">>", and a total. setData keeps the caller's list rather than copying it. clearData drops the
 * list and notifies, so the view empties. As with the grid adapters, getView binds content only
 * after setCurActivity(true). The class also acts as an ImageCacheListener that puts the default
 * photo on a target's background when an image fetch finishes with a status other than 1.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.model.PhotoHallCatModel;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;

import java.util.List;

public class PhotoHallCatAdapter extends BaseAdapter implements
		ImageCacheListener {
	private List<Object> mDataHallCatModels;

	private Context mContext;
	private ImageCache mImageCache = new ImageCache();
	private boolean isCurActivity = false;

	public PhotoHallCatAdapter(Context context) {
		mContext = context;
	}

	public void setCurActivity(boolean isCurActivity) {
		this.isCurActivity = isCurActivity;
	}

	public void setData(List<Object> data) {
		// Stores the reference, so changes to the caller's list show up on the next notify.
		mDataHallCatModels = data;
	}

	@Override
	public int getCount() {
		return mDataHallCatModels == null ? 0 : mDataHallCatModels.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh;
		if (view == null) {
			vh = new ViewHolder();

			view = LayoutInflater.from(mContext).inflate(
					R.layout.photo_hall_cat_item, null);
			vh.img = (ImageView) view.findViewById(R.id.photo_hall_cat_img);
			vh.name = (TextView) view.findViewById(R.id.photo_hall_cat_name);
			vh.total = (TextView) view.findViewById(R.id.photo_amount);

			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		if (isCurActivity) {
			// The placeholder is set first so a recycled row does not show the previous category's
			// cover while the new one loads.
			vh.img.setImageResource(R.drawable.default_photo1);
			PhotoHallCatModel phcm = (PhotoHallCatModel) mDataHallCatModels
					.get(position);
			vh.img.setTag(phcm.imgUrl);
			Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, vh.img,
					phcm.imgUrl, 0, 0, null);
			// On a cache hit, the background is cleared so only the loaded bitmap shows.
			if (bmp != null) {
				vh.img.setImageBitmap(bmp);
				vh.img.setBackgroundDrawable(null);
			}
				
			// A name "abc" is shown as "abc>>".
			vh.name.setText(phcm.name + ">>");
			vh.total.setText(phcm.total);
		}
		return view;
	}

	@Override
	public void getImageFinished(int status, Object target, Bitmap bitmap,
			ImageCache imageCache) {
		// Any status other than 1 puts the default photo on the target's background; status 1
		// leaves the target unchanged.
		if(status != 1)
			((ImageView)target).setBackgroundResource(R.drawable.default_photo);
	}

	class ViewHolder {
		public ImageView img;
		public TextView name;
		public TextView total;
	}
	
	public void clearData() {
		// Nulling the list makes getCount return 0, and the notify makes the attached list redraw
		// as empty.
		mDataHallCatModels = null;
		notifyDataSetChanged();
	}
}
