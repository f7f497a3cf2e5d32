/*
 * Shows a flat list of photo models as rows of three thumbnails, each thumbnail fetched through an
 * ImageCache. setData copies the caller's list, and getCount turns its size into a row count.
 * getView maps a row to flat indexes position*3 to position*3+2 and stores each shown item's flat
 * index and id in view tags. The shared click listener reads those tags back and reports them to
 * the listener. An item whose id is "-1" marks a load-more slot, and no row content is filled in
 * until setCurActivity(true) has been called.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.model.PhotoHallCatDetailModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;
import java.util.Vector;

public class PhotoGridViewAdapter extends BaseAdapter {
	/**
	 * Holds the list as copied by setData, so later changes to the caller's list do not reach the
	 * adapter.
	 */
	private List<Object> mDataHallCatModels = new Vector<Object>();

	private Context mContext;
	private ImageCache mImageCache = new ImageCache();
	/**
	 * Gates all content binding in getView; while it is false, rows are inflated but left as
	 * inflated.
	 */
	private boolean isCurActivity = false;
	private OnPhotoGridViewOnItemClickListener mItemClickListener;

	public interface OnPhotoGridViewOnItemClickListener {
		public void onPhotoGridViewOnItemClick(int index, String id);
	}

	public PhotoGridViewAdapter(Context context,
			OnPhotoGridViewOnItemClickListener listener) {
		mContext = context;
		mItemClickListener = listener;
	}

	public void setCurActivity(boolean isCurActivity) {
		this.isCurActivity = isCurActivity;
	}

	/**
	 * Clears before copying, so passing null leaves the adapter empty rather than keeping the old
	 * items.
	 */
	public void setData(List<Object> data) {
		mDataHallCatModels.clear();
		if (data != null)
			mDataHallCatModels.addAll(data);
	}

	@Override
	public int getCount() {
		int cnt = 0;
		if (mDataHallCatModels != null) {
			cnt = mDataHallCatModels.size();
			if (cnt != 0) {
				// If the first item is the "-1" marker, the list holds no real photos and no rows
				// are reported.
				PhotoHallCatDetailModel phcm = (PhotoHallCatDetailModel) mDataHallCatModels
						.get(0);
				if (phcm.id.equals("-1")) {
					cnt = 0;
				} else {
					// three photos per row
					int rows = cnt / 3;
					if (cnt % 3 != 0)
						rows++;
					cnt = rows;
				}
			}
			return cnt;
		}
		return cnt;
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
					R.layout.photo_gridview_item, null);
			vh.layout = (LinearLayout) view
					.findViewById(R.id.photo_gridview_item_layout);
			vh.img1 = (ImageView) view.findViewById(R.id.photo_gridview_img1);
			vh.img2 = (ImageView) view.findViewById(R.id.photo_gridview_img2);
			vh.img3 = (ImageView) view.findViewById(R.id.photo_gridview_img3);
			vh.loadMore = (TextView) view
					.findViewById(R.id.photo_gridview_load_more);
			// One listener serves all four clickable views and tells them apart only by the tags
			// each carries.
			vh.img1.setOnClickListener(mClickListener);
			vh.img2.setOnClickListener(mClickListener);
			vh.img3.setOnClickListener(mClickListener);
			vh.loadMore.setOnClickListener(mClickListener);
			// The load-more text always reports index -1 and id "-1", so the receiver can tell it
			// from a photo click.
			vh.loadMore.setTag(R.string.tag_index, -1);
			vh.loadMore.setTag(R.string.tag_id, "-1");
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		if (isCurActivity) {
			// Row 2 starts at flat index 6 and covers indexes 6, 7 and 8 when they exist.
			int currIndex = position * 3;
			PhotoHallCatDetailModel phcm = (PhotoHallCatDetailModel) mDataHallCatModels
					.get(currIndex);
			// Recycled rows keep the state of the row they showed before, so every view is reset
			// before the new item is bound.
			vh.layout.setVisibility(View.GONE);
			vh.img1.setVisibility(View.INVISIBLE);
			vh.img2.setVisibility(View.INVISIBLE);
			vh.img3.setVisibility(View.INVISIBLE);
			vh.loadMore.setVisibility(View.GONE);
			vh.img1.setImageResource(R.drawable.default_photo);
			vh.img2.setImageResource(R.drawable.default_photo);
			vh.img3.setImageResource(R.drawable.default_photo);
			// A row whose first item is the marker shows only the load-more text and hides the
			// photo layout.
			if (phcm.id.equals("-1")) {
				vh.loadMore.setVisibility(View.VISIBLE);
			} else {
				vh.layout.setVisibility(View.VISIBLE);
				vh.img1.setVisibility(View.VISIBLE);
				// The keyed tags feed the click listener; the plain tag holds the thumbnail URL
				// for this image view.
				vh.img1.setTag(R.string.tag_index, currIndex);
				vh.img1.setTag(R.string.tag_id, phcm.id);
				vh.img1.setTag(phcm.miniImgUrl1);
				// A bitmap already held by the cache is shown at once; otherwise the default photo
				// stays in place.
				Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, vh.img1,
						phcm.miniImgUrl1, 0, 0, null);
				if (bmp != null)
					vh.img1.setImageBitmap(bmp);
				else
					vh.img1.setImageResource(R.drawable.default_photo);
				currIndex++;
				// A short last row stops here, and its unused cells stay INVISIBLE so the filled
				// cells keep their positions.
				if (currIndex < mDataHallCatModels.size()) {
					PhotoHallCatDetailModel phcm1 = (PhotoHallCatDetailModel) mDataHallCatModels
							.get(currIndex);
					// A marker in the second or third cell leaves that cell blank instead of
					// showing load-more.
					if (!phcm1.id.equals("-1")) {
						vh.img2.setVisibility(View.VISIBLE);
						vh.img2.setTag(R.string.tag_index, currIndex);
						vh.img2.setTag(R.string.tag_id, phcm1.id);
						vh.img2.setTag(phcm1.miniImgUrl1);
						bmp = mImageCache.cacheImageLazy(mContext, null,
								vh.img2, phcm1.miniImgUrl1, 0, 0, null);
						if (bmp != null)
							vh.img2.setImageBitmap(bmp);
						else
							vh.img2.setImageResource(R.drawable.default_photo);
					}
					currIndex++;
					if (currIndex < mDataHallCatModels.size()) {
						PhotoHallCatDetailModel phcm2 = (PhotoHallCatDetailModel) mDataHallCatModels
								.get(currIndex);
						if (!phcm2.id.equals("-1")) {
							vh.img3.setVisibility(View.VISIBLE);
							vh.img3.setTag(R.string.tag_index, currIndex);
							vh.img3.setTag(R.string.tag_id, phcm2.id);
							vh.img3.setTag(phcm2.miniImgUrl1);
							bmp = mImageCache.cacheImageLazy(mContext, null,
									vh.img3, phcm2.miniImgUrl1, 0, 0, null);
							if (bmp != null)
								vh.img3.setImageBitmap(bmp);
							else
								vh.img3.setImageResource(R.drawable.default_photo);
						}
					}
				}
			}
		}
		return view;
	}

	/**
	 * Caches the row's child views so recycled rows skip repeated findViewById calls.
	 */
	class ViewHolder {
		public LinearLayout layout;
		public ImageView img1;
		public ImageView img2;
		public ImageView img3;
		public ImageView img4;
		public TextView loadMore;
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the tags set in getView; photo views get them when bound, and the load-more
			// view gets them when inflated.
			int index = (Integer) v.getTag(R.string.tag_index);
			String id = (String) v.getTag(R.string.tag_id);
			if (mItemClickListener != null) {
				mItemClickListener.onPhotoGridViewOnItemClick(index, id);
			}
		}
	};
}
