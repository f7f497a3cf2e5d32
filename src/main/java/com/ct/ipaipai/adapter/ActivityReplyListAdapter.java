package com.ct.ipaipai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.ActivityCommentListModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

/**
 * 活动互动的回复列表，同ReplyListAdapter，数据为ActivityCommentListModel
 */
public class ActivityReplyListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Object> data;
	private BtnPressedListener listener;
	private ImageCache mImageCache = new ImageCache();
	private SmileyParser mSmileyParser;

	public ActivityReplyListAdapter(Context context) {
		mContext = context;

		mSmileyParser = new SmileyParser(mContext);

	}

	public void setData(List<Object> data, BtnPressedListener lis) {
		this.data = data;

		this.listener = lis;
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
		ViewHolder vh;
		if (contentView == null) {
			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.replylist_item, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) contentView.findViewById(R.id.icon);
			vh.name = (TextView) contentView.findViewById(R.id.name);
			vh.time = (TextView) contentView.findViewById(R.id.time);
			vh.comment = (TextView) contentView.findViewById(R.id.msg);

			vh.icon.setOnClickListener(mIconOnClickListener);

			contentView.setTag(vh);
		} else {
			vh = (ViewHolder) contentView.getTag();
		}
		vh.icon.setImageResource(R.drawable.person_default);
		vh.icon.setVisibility(View.VISIBLE);
		ActivityCommentListModel cm = (ActivityCommentListModel) data.get(position);
		try {
			vh.name.setText(cm.nickname);
			vh.time.setText(cm.commentDate);
			vh.comment.setText(mSmileyParser.replace1(vh.comment, cm.comments));
			vh.icon.setTag(cm.uid);
			Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, vh.icon,
					cm.avatar, 0, 0, null);
			if (bmp != null) {
				vh.icon.setImageBitmap(bmp);
			}
		} catch (Exception e) {
		}
		return contentView;
	}

	class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView time;
		public TextView comment;
	}

	private View.OnClickListener mIconOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String uid = (String) v.getTag();
			Intent intent = null;
			// 刚发出的回复没有uid，是自己的
			if (uid == null || uid.equals(Global.sLoginReturnParam.uid)) {
				intent = new Intent(mContext, MyInfoActivity.class);
				ActivityManager.startActivity(intent,
						MyInfoActivity.class.toString());
			} else {
				intent = new Intent(mContext, OtherInfoActivity.class);
				intent.putExtra("viewer_id", uid);
				ActivityManager.startActivity(intent,
						OtherInfoActivity.class.toString());
			}

		}

	};

}
