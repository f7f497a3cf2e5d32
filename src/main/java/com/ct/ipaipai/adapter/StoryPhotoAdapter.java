/*
 * Feeds story photos into list rows, and each row holds a nested ThreeCommentListAdapter for that
 * story's comments. setData must be called first: it supplies the list, the owner flag and the
 * BtnPressedListener used by the update button and the nested adapters. getView fills a recycled
 * row and stamps each clickable view with its position under R.string.tag_index. The shared click
 * listeners read that tag back to find the model in mDataHallModels. A model whose photoId is
 * "-100" is drawn as a load-more row instead of a photo.
 */
package com.ct.ipaipai.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activity.CommentActivity;
import com.ct.ipaipai.activity.CommentListActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activity.ViewPhotoActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.ListViewInScrollView;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.StoryPhotoModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

public class StoryPhotoAdapter extends BaseAdapter
{
	private Activity mContext;
	private List<StoryPhotoModel> mDataHallModels;
	private ImageCache mImageCache = new ImageCache();
	/**
	 * When true, each photo row shows its update button; when false the button is INVISIBLE, so it
	 * keeps its space in the layout.
	 */
	private boolean ifMyStory;
	
	public StoryPhotoAdapter(Activity context) {
		this.mContext = context;
	}

	public void setData(List<StoryPhotoModel> data, boolean ifMyStory, BtnPressedListener lis) {
		this.mDataHallModels = data;
		this.ifMyStory = ifMyStory;
		this.listener = lis;
	}

	@Override
	public int getCount() {
		// Returns 0 until setData has supplied a list, so no rows are drawn before then.
		return mDataHallModels == null ? 0 : mDataHallModels.size();
	}

	@Override
	public Object getItem(int position) {
		// No item or id is exposed; click handlers look models up in mDataHallModels by the
		// position stored on the clicked view.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		StoryPhotoModel dm = mDataHallModels.get(position);
		
		// Views are found once at inflation; the ViewHolder kept as the row's tag lets recycled
		// rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.storyphoto_item, null);
			vh = new ViewHolder();
			vh.poster = (RelativeLayout) convertView.findViewById(R.id.dynamic_poster);
			vh.posterName = (TextView) convertView.findViewById(R.id.dynamic_poster_name);
			vh.postTime = (TextView) convertView.findViewById(R.id.dynamic_poster_time);
			vh.photo = (ImageView) convertView.findViewById(R.id.dynamic_photo);
			vh.desc = (TextView) convertView.findViewById(R.id.dynamic_photo_desc);
			vh.icon= (ImageView) convertView.findViewById(R.id.dynamic_poster_icon);
			vh.photoName = (TextView) convertView.findViewById(R.id.dynamic_photo_name);
			vh.normal = (RelativeLayout) convertView.findViewById(R.id.normal);
			vh.loadMore = (TextView) convertView.findViewById(R.id.more);
			vh.update = (Button) convertView.findViewById(R.id.update);
			vh.comment = (Button) convertView.findViewById(R.id.comment_btn);
			vh.commentList = (ListViewInScrollView) convertView.findViewById(R.id.comment_listview);
			vh.viewAll = (TextView) convertView.findViewById(R.id.dynamic_view_all_comment);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The nested comment adapter stays on the recycled row's list view, so it is created only
		// the first time and refilled with this story's comments below.
		ThreeCommentListAdapter cla = (ThreeCommentListAdapter)vh.commentList.getAdapter();
		if (cla == null) {
			cla = new ThreeCommentListAdapter(mContext);
			vh.commentList.setAdapter(cla);
		} else {
			cla = (ThreeCommentListAdapter)vh.commentList.getAdapter();
		}
		

		// A recycled row may still show another story's bitmaps, so both images go back to their
		// defaults before any cached bitmap is applied.
		vh.photo.setImageResource(R.drawable.default_photo1);
		vh.icon.setImageResource(R.drawable.person_default);
		
		// The same listener instances serve every row; which story was clicked comes only from the
		// R.string.tag_index tags set below.
		vh.photo.setOnClickListener(photoClickListener);	
		vh.update.setOnClickListener(updateClickListener);
		vh.comment.setOnClickListener(commentClickListener);
		vh.viewAll.setOnClickListener(viewAllClickListener);
		vh.posterName.setOnClickListener(posterClickListener);
		vh.poster.setOnClickListener(posterClickListener);
		
		// For example, a count of 3 is formatted into the view_all_comment string and rendered as
		// HTML; with no comments the link is GONE.
		if (dm.commentCount > 0) {
			String fulfilled = mContext.getString(R.string.view_all_comment);
			String str = String.format(fulfilled, dm.commentCount);
			vh.viewAll.setText(Html.fromHtml(str));
			vh.viewAll.setVisibility(View.VISIBLE);
		} else {
			vh.viewAll.setVisibility(View.GONE);
		}

		
		if(position == 0) {
			vh.poster.setVisibility(View.VISIBLE);
		} else {
			vh.poster.setVisibility(View.GONE);
		}
		
		// photoId must not be null here; only the load-more text is shown for the "-100" row.
		if(dm.photoId.equals("-100")) // 是否到达队列尾部
		{
			vh.normal.setVisibility(View.GONE);
			vh.loadMore.setVisibility(View.VISIBLE);
		}
		else
		{
			vh.normal.setVisibility(View.VISIBLE);
			vh.loadMore.setVisibility(View.GONE);
			vh.photoName.setText(dm.photoName);
			vh.desc.setText(TextUtils.isEmpty(dm.postDesc) ? "" : dm.postDesc);
			vh.posterName.setText(dm.posterName);
			vh.postTime.setText(dm.postTime);

			// The plain tag holds the image URL while the row index goes under R.string.tag_index,
			// so both live on the same view in separate tag slots. If cacheImageLazy returns a
			// bitmap it is shown at once; otherwise the default image set above stays.
			vh.photo.setTag(dm.posterPhotoUrl);
			Bitmap bitmap = mImageCache.cacheImageLazy(mContext, null, vh.photo,
					dm.posterPhotoUrl, 0, 0, null);
			if (bitmap != null) {
				vh.photo.setImageBitmap(bitmap);
			}
			
			vh.icon.setTag(dm.avatar);// 设置向URL
			bitmap = mImageCache.cacheImageLazy(mContext, null, vh.icon,
					dm.avatar, 0, 0, null);
			if (bitmap != null) {
				vh.icon.setImageBitmap(bitmap);
			}
			
			vh.photo.setTag(R.string.tag_index, position);
			
			
			if(ifMyStory) {
				vh.update.setVisibility(View.VISIBLE);
			} else {
				vh.update.setVisibility(View.INVISIBLE);

			}
			vh.update.setTag(R.string.tag_index, position);
			vh.comment.setTag(R.string.tag_index, position);
			vh.viewAll.setTag(R.string.tag_index, position);
			vh.poster.setTag(R.string.tag_index, position);
			vh.posterName.setTag(R.string.tag_index, position);

			if (dm.comments != null && dm.comments.size() > 0) {
				vh.commentList.setVisibility(View.VISIBLE);
			} else {
				vh.commentList.setVisibility(View.GONE);
			}
			// The nested adapter gets this row's position so the delete presses it reports can be
			// matched back to this story.
			cla.setData(position, dm.comments, listener);
			cla.notifyDataSetChanged();
			
			
			// Counts above 10000 get a trailing plus: 10001 shows as "10001+", while exactly 10000
			// shows as "10000".
			int cnt = dm.commentCount;
			String str = String.valueOf(cnt);
			if (cnt > 10000 ) {
				 str += "+";
			}
			vh.comment.setText(str);
		}
		
		
		return convertView;
	}

	private OnClickListener photoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the viewer through the activity context with the photo's URL and id, while the
			// other handlers go through ActivityManager.
			int index = (Integer) v.getTag(R.string.tag_index);
			String imgUrl = mDataHallModels.get(index).posterPhotoUrl;
			Intent mIntent = new Intent(mContext, ViewPhotoActivity.class);
			mIntent.putExtra("url", imgUrl);
			mIntent.putExtra("imageId", mDataHallModels.get(index).photoId);
			mContext.startActivity(mIntent);
		}
	};
	
	/**
	 * Set by setData; the update button calls onMoreBtnPressed on it, and each nested comment
	 * adapter receives it for delete presses.
	 */
	private BtnPressedListener listener;
	private OnClickListener updateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag(R.string.tag_index);
			listener.onMoreBtnPressed(v, index);

		}
	};
	
	private OnClickListener commentClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the comment editor for this photo; the row index travels as a string extra and
			// type is always "1".
			int index = (Integer) v.getTag(R.string.tag_index);
			Intent i = new Intent(mContext, CommentActivity.class);
			i.putExtra("linkId", mDataHallModels.get(index).photoId);
			i.putExtra("type", "1");
			i.putExtra("index", index+"");
			ActivityManager.startActivity(i, CommentActivity.class.toString());

		}
	};
	
	private OnClickListener viewAllClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag(R.string.tag_index);
			Intent i = new Intent(mContext, CommentListActivity.class);
			i.putExtra("linkId", mDataHallModels.get(index).photoId);
			// if_auther is true only when the story's authorId equals the logged-in uid; authorId
			// must be non-null for this comparison.
			if(mDataHallModels.get(index).authorId.equals(Global.sLoginReturnParam.uid)) {
				i.putExtra("if_auther", true);
			} else {
				i.putExtra("if_auther", false);
			}
			i.putExtra("type", "1");
			i.putExtra("index", index+"");
			ActivityManager.startActivity(i, CommentListActivity.class.toString());

		}
	};
	
	private OnClickListener posterClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag(R.string.tag_index);
			String uid = mDataHallModels.get(index).authorId;
			// Tapping one's own name or header opens MyInfoActivity with no extras; anyone else's
			// opens OtherInfoActivity with their id as viewer_id.
			if (uid.equals(Global.sLoginReturnParam.uid)) {
				Intent i = new Intent(mContext, MyInfoActivity.class);
				ActivityManager.startActivity(i, MyInfoActivity.class.toString());
			} else {
				Intent i = new Intent(mContext, OtherInfoActivity.class);
				i.putExtra("viewer_id", mDataHallModels.get(index).authorId);
				ActivityManager.startActivity(i, OtherInfoActivity.class.toString());
			}
		}
	};

	class ViewHolder {
		public RelativeLayout poster;
		public TextView posterName;
		public TextView postTime;
		public ImageView photo;
		public TextView desc;
		public ImageView icon;
		public TextView photoName;
		public RelativeLayout normal;
		public TextView loadMore;
		
		
		public Button update;
		public Button comment;
		public ListViewInScrollView commentList;
		public TextView viewAll;
		
	}
}
