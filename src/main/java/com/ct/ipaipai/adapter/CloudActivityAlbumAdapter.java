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
import com.ct.ipaipai.model.CloudActivityAlbumModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

/**
 * 云相册中的活动相册：每格一个活动的banner和名称
 */
public class CloudActivityAlbumAdapter extends BaseAdapter {
	private List<CloudActivityAlbumModel> mData;

	private Context mContext;
	private ImageCache mImageCache = new ImageCache();

	public CloudActivityAlbumAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<CloudActivityAlbumModel> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		// Before setData is called, the list counts as empty. getItem and getView assume data is
		// set.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh;
		if (view == null) {
			vh = new ViewHolder();

			view = LayoutInflater.from(mContext).inflate(
					R.layout.cloud_activity_item, null);
			vh.img = (ImageView) view.findViewById(R.id.banner);
			vh.name = (TextView) view.findViewById(R.id.activity_name);

			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		CloudActivityAlbumModel cm = mData.get(position);
		// Reset to the default first so a recycled row does not keep the previous activity's
		// banner.
		vh.img.setImageResource(R.drawable.activity_hall_default_pic);
		// The tag records the URL this view now expects. It is set before cacheImageLazy is
		// called.
		vh.img.setTag(cm.bannerUrl);
		Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, vh.img,
				cm.bannerUrl, 0, 0, null);
		// A cached image is shown at once. Otherwise the default picture stays here.
		if (bmp != null) {
			vh.img.setImageBitmap(bmp);
		}
		vh.name.setText(cm.name);
		return view;
	}

	class ViewHolder {
		public ImageView img;
		public TextView name;
	}
}
