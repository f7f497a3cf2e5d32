/*
 * Binds story models to list rows as the plain story adapter does, but also drives an XListView's
 * load-more state. Once setListView has attached the list, each notifyDataSetChanged removes the
 * first "-100" story from the data and enables pull-loading only if one was found. That entry then
 * acts as a flag rather than a row. Rows skip reloading their image when the recycled view already
 * shows the same URL. The upload button shows only on the logged-in user's own story list, and
 * presses reach the listener with story id and position taken from view tags.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.BorderImageView;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.StoryUploadBtnListener;
import com.ct.ipaipai.model.StoryListModel;
import com.ct.ipaipai.view.XListView;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.utily.Utily;

import java.util.Vector;

public class StoryListAdapter1 extends BaseAdapter {
	private Context mContext;
	private Vector<StoryListModel> data;
	private StoryUploadBtnListener listener;
	private ImageCache mImageCache = new ImageCache();
	private boolean ifMyStory;
	private String viewerId;
	/**
	 * This stays null until setListView is called; while it is null, "-100" entries stay in the
	 * data and render as hidden rows.
	 */
	private XListView mXListView;
	private boolean isPullLoad;

	public StoryListAdapter1(Context context) {
		mContext = context;
	}

	public void setData(Vector<StoryListModel> data, boolean ifMyStory,
			StoryUploadBtnListener lis, String viewerId) {
		this.data = data;

		this.ifMyStory = ifMyStory;

		this.listener = lis;

		this.viewerId = viewerId;
	}
	
    @Override
    public void notifyDataSetChanged() {
    	if(data != null) {
        	if (mXListView != null) {
    			// Reset before the scan so pull-loading turns off when a refresh brings no "-100"
    			// entry.
    			isPullLoad = false;
    			// a "-100" entry marks that more items can be loaded
    			for (StoryListModel mode : data) {
    				if (mode.storyId.equals("-100")) {
    					// Breaking right after the removal is required, because continuing the
    					// Vector's fail-fast iteration after remove would throw
    					// ConcurrentModificationException. Only the first such entry is removed.
    					data.remove(mode);
    					isPullLoad = true;
    					break;
    				}
    			}
    			mXListView.setPullLoadEnable(isPullLoad);
    		}
    	}
    	// The entry is removed before the superclass notifies observers, so the count they read
    	// already excludes it.
    	super.notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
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
	public View getView(int position, View contentView, ViewGroup parent) {
		int size = data.size();
		StoryListModel sm = data.get(position);

		ViewHolder vh;
		if (contentView == null) {
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.storylist_item, null);
			vh = new ViewHolder();
			vh.img = (BorderImageView) contentView.findViewById(R.id.img);
			vh.name = (TextView) contentView.findViewById(R.id.name);
			vh.commentCount = (TextView) contentView
					.findViewById(R.id.commentCount);

			vh.category = (TextView) contentView.findViewById(R.id.category);
			vh.desc = (TextView) contentView.findViewById(R.id.desc);
			vh.upload = (TextView) contentView.findViewById(R.id.upload);
			vh.normal = (RelativeLayout) contentView.findViewById(R.id.normal);
			vh.upload.setOnClickListener(moreClickListener);
			contentView.setTag(vh);

			contentView.setBackgroundDrawable(Utily.getStateDrawable(
					R.drawable.activitylist_item_bg_normal,
					R.drawable.activitylist_item_bg_focus, -1));
		} else {
			vh = (ViewHolder) contentView.getTag();
		}
		// A "-100" entry reaches this branch only when no list view is attached; its row hides the
		// normal content and binds nothing else.
		if (sm.storyId.equals("-100")) {
			vh.normal.setVisibility(View.GONE);
		} else {
			vh.normal.setVisibility(View.VISIBLE);

			if (ifMyStory) {

				if (!Global.sLoginReturnParam.uid.equals(viewerId)) {
					vh.upload.setVisibility(View.INVISIBLE);
				} else {
					vh.upload.setVisibility(View.VISIBLE);
					vh.upload.setTag(R.string.tag_index, sm.storyId);
				}
			} else {
				vh.upload.setVisibility(View.INVISIBLE);
				vh.name.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}

			vh.upload.setTag(R.string.tag_index_position, position);

			try {

				vh.name.setText(sm.name);

				if (sm.commentCount != null && !"".equals(sm.commentCount)) {
					vh.commentCount.setText(mContext.getString(R.string.comment)
							+ "(" + sm.commentCount + ")");
				} else {
					vh.commentCount.setText(mContext.getString(R.string.comment)
							+ "(" + "0" + ")");
				}

				vh.desc.setText(sm.desc);
				vh.category.setText(sm.category);
				boolean ifNeedLoadPic = true;

				// skip reloading when the recycled view already shows this image
				if (vh.img.getTag() != null
						&& vh.img.getTag().equals(sm.storyImgUrl)) {
					// Reloading is skipped only when the tag matches this story's URL and a
					// drawable is present; every other case loads again.
					if (vh.img.getDrawable() != null) {
						ifNeedLoadPic = false;
					}

				}

				if (ifNeedLoadPic) {
					vh.img.setTag(sm.storyImgUrl);
					Bitmap bmp = mImageCache.cacheImageLazy(mContext, null,
							vh.img, sm.storyImgUrl, 0, 0, null);
					// The result is set even when null, which clears a recycled row's stale
					// picture. Border colour and width are applied only on this path and rely on a
					// reused view keeping them.
					vh.img.setImageBitmap(bmp);
					vh.img.setColour(Color.WHITE);
					vh.img.setBorderWidth(4);
				}

			} catch (Exception e) {
			}

		}
		return contentView;
	}

	class ViewHolder {
		public BorderImageView img;
		public TextView name;
		public TextView category;
		public TextView commentCount;

		public TextView desc;
		public TextView upload;
		public TextView more;
		public RelativeLayout normal;
	}

	private View.OnClickListener moreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String storyId = (String) v.getTag(R.string.tag_index);
			int index = (Integer) v.getTag(R.string.tag_index_position);
			listener.uploadBtnPressed(storyId, index);
		}
	};

	public void setListView(View footerView) {
		// The argument must be an XListView or the cast throws; pull-loading starts disabled until
		// a refresh finds a "-100" entry.
		mXListView = (XListView) footerView;
		if (mXListView != null)
			mXListView.setPullLoadEnable(false);

	}

	public void clearData() {
		// After clearing, getCount reports zero and the "-100" scan is skipped because data is
		// null.
		data = null;
		notifyDataSetChanged();
	}

}
