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
import com.ct.ipaipai.model.CloudAlbumModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

/**
 * 云相册：每格一个相册的封面、名称和照片数
 */
public class CloudAlbumCatAdapter extends BaseAdapter {
	private List<CloudAlbumModel> mData;

	private Context mContext;
	private ImageCache mImageCache = new ImageCache();

	public CloudAlbumCatAdapter(Context context) {
		mContext = context;
	}

	public void setData(List<CloudAlbumModel> data) {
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
					R.layout.cloud_gridview_item, null);
			vh.img = (ImageView) view.findViewById(R.id.btnAlbum);
			vh.name = (TextView) view.findViewById(R.id.tvAlbumName);
			vh.total = (TextView) view.findViewById(R.id.photo_amount);

			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		CloudAlbumModel cm = mData.get(position);
		// Reset to the default first so a recycled cell does not keep the previous album's cover.
		vh.img.setImageResource(R.drawable.default_photo1);
		// The tag records the path this view now expects. It is set before cacheImageLazy is
		// called.
		vh.img.setTag(cm.imgPath);
		Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, vh.img,
				cm.imgPath, 0, 0, null);
		// A cached image is shown at once. Otherwise the default picture stays here.
		if (bmp != null) {
			vh.img.setImageBitmap(bmp);
		}
		vh.name.setText(cm.albumName);
		// Converted to a String so setText(int) does not treat the count as a resource id.
		vh.total.setText(Integer.toString(cm.total));
		return view;
	}

	class ViewHolder {
		public ImageView img;
		public TextView name;
		public TextView total;
	}
}
