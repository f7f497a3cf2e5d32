/*
 * Shows the comments of one story row inside StoryPhotoAdapter, each with an avatar, a name,
 * smiley-parsed text, and reply and delete buttons. setData hands it the comment list, the
 * listener and the parent row's position. Delete presses report the parent position, the comment's
 * own position and its id to the listener, while reply and avatar taps open activities directly.
 * Click listeners are attached once per inflated row and read the comment from view tags that
 * getView sets on every bind.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activity.CommentActivity;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.CommentListModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

public class ThreeCommentListAdapter extends BaseAdapter
{
	private Context mContext;
	private List<CommentListModel> data;
	private ImageCache mImageCache = new ImageCache();
	private SmileyParser mSmileyParser;

	public ThreeCommentListAdapter(Context context) {
		mContext = context;
		mSmileyParser = new SmileyParser(context);
	}

	/**
	 * Position of the owning story row in the parent adapter, passed back in every delete
	 * callback.
	 */
	private int mParentAdapterIndex;
	public void setData(int adapterIndex, List<CommentListModel> data, BtnPressedListener lis) {
		this.data = data;
		this.listener = lis;
		this.mParentAdapterIndex = adapterIndex;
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
	
	private OnClickListener mIconOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The avatar's plain tag holds the commenter's uid. A null tag does nothing, the
			// logged-in user's own uid opens MyInfoActivity, and any other uid opens
			// OtherInfoActivity.
			String uid = (String)v.getTag();
			if(uid != null) {
				
				if(uid.equals(Global.sLoginReturnParam.uid)) {
					Intent i = new Intent(mContext, MyInfoActivity.class);
					ActivityManager.startActivity(i, MyInfoActivity.class.toString());
				} else {
					Intent i = new Intent(mContext, OtherInfoActivity.class);
					i.putExtra("viewer_id", uid);
					ActivityManager.startActivity(i, OtherInfoActivity.class.toString());
				}
			}
		}
	};
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.three_commentlist_item, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.poster_icon);
			vh.name = (TextView) convertView.findViewById(R.id.poster_name);
			vh.comment = (TextView) convertView.findViewById(R.id.poster_comment);
			vh.detele = (ImageView) convertView.findViewById(R.id.detele_comment);
			vh.reply = (ImageView) convertView.findViewById(R.id.reply_comment);
			// Listeners are set only at inflation because they are shared and take all row data
			// from tags, which are refreshed on every bind.
			vh.icon.setOnClickListener(mIconOnClickListener);
			vh.detele.setOnClickListener(deteleOnclickListener);
			vh.reply.setOnClickListener(replyOnclickListener);
			convertView.setTag(vh);
			
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		vh.icon.setVisibility(View.VISIBLE);
		vh.icon.setImageResource(R.drawable.person_default);
		CommentListModel cm = data.get(position);
		vh.name.setText(cm.nickname);
		vh.comment.setText(mSmileyParser.replace1(vh.comment, cm.comment));
		vh.comment.setClickable(true);
		vh.detele.setTag(R.string.tag_id, cm.id);
		vh.detele.setTag(R.string.tag_index, position);
		vh.reply.setTag(R.string.tag_index, position);
		String uid = cm.uid;
		// Delete is offered when the logged-in user wrote the comment or owns the story
		// (authorId); Global.sLoginReturnParam.uid must be non-null because equals is called on
		// it.
		if(Global.sLoginReturnParam.uid.equals(uid) || Global.sLoginReturnParam.uid.equals(cm.authorId)) {
			vh.detele.setVisibility(View.VISIBLE);
		} else {
			vh.detele.setVisibility(View.GONE);

		}
		vh.icon.setTag(cm.uid);
		
		
		
		// The default avatar set above stays unless the cache returns a bitmap now.
		Bitmap bitmap = mImageCache.cacheImageLazy(mContext, null, vh.icon, cm.avatar, 0, 0, null);
		if (bitmap != null) {
			vh.icon.setImageBitmap(bitmap);
		}
		return convertView;
	}
	private BtnPressedListener listener;
	
	private OnClickListener deteleOnclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String id = (String) v.getTag(R.string.tag_id);
			int index = (Integer) v.getTag(R.string.tag_index);
			// For example, deleting the second comment of the first story calls
			// onDeleteBtnPressed(0, 1, id).
			listener.onDeleteBtnPressed(mParentAdapterIndex, index, id);
		}
	};
	
	private OnClickListener replyOnclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag(R.string.tag_index);
			Intent i = new Intent(mContext, CommentActivity.class);
			// Opens CommentActivity in reply mode, copying the replied-to comment's fields into
			// extras.
			CommentListModel cm = data.get(index);
			i.putExtra("comment_id", cm.id);
			i.putExtra("comment_linkid", cm.linkId);
			i.putExtra("comment_avatar", cm.avatar);
			i.putExtra("comment_nickname", cm.nickname);
			i.putExtra("comment_comment", cm.comment);
			i.putExtra("comment_time", cm.createTime);
			i.putExtra("isReplayFlag", true);
			ActivityManager.startActivity(i, CommentActivity.class.toString());

		}
	};

	class ViewHolder {
		public ImageView icon;
		public ImageView detele;
		public ImageView reply;
		
		public TextView name;
		public TextView comment;
	}
}
