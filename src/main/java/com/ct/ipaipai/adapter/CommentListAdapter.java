/*
 * Binds a list of comment models to recycled rows showing avatar, nickname, time, smiley-parsed
 * comment text, a reply count and a delete icon. setData must supply the list, the delete callback
 * and the ifAuthor flag before the list is drawn. Two listener instances are shared by every row:
 * the delete click reads the row index and comment id stored as view tags and passes them to
 * BtnPressedListener.onDeleteBtnPressed. The avatar click reads the commenter uid from the icon
 * tag and opens either the user's own profile or another user's profile through ActivityManager.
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
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.CommentListModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

/**
 * 评论列表适配器类
 */
public class CommentListAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Each element is cast to CommentListModel in getView; a null list makes getCount return 0, so
	 * no row is requested.
	 */
	private List<Object> data;
	private ImageCache mImageCache = new ImageCache();
	/**
	 * When true, the delete icon is shown on every row, not only on the current user's own
	 * comments.
	 */
	private boolean ifAuthor;

	private BtnPressedListener listener;

	private SmileyParser mSmileyParser;

	public CommentListAdapter(Context context)
	{
		mContext = context;
		mSmileyParser = new SmileyParser(mContext);
	}

	/**
	 * Replaces list, callback and flag in one step; the delete listener calls the stored callback.
	 */
	public void setData(List<Object> data, BtnPressedListener lis,
			boolean ifAuthor)
	{
		this.data = data;
		this.listener = lis;
		this.ifAuthor = ifAuthor;
	}

	@Override
	public int getCount()
	{
		return (null == data) ? 0 : data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	private OnClickListener mdeteleOnclickListner = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Both tags are rewritten on each bind, so a recycled row reports its current comment;
			// -1 is always passed as the first argument.
			int index = (Integer) v.getTag(R.string.tag_index);
			String id = (String) v.getTag(R.string.tag_id);
			listener.onDeleteBtnPressed(-1, index, id);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.commentlist_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.poster_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.poster_name);
			holder.time = (TextView) convertView.findViewById(R.id.poster_time);
			holder.comment = (TextView) convertView
					.findViewById(R.id.poster_comment);

			holder.reply = (TextView) convertView.findViewById(R.id.reply);
			holder.detele = (ImageView) convertView
					.findViewById(R.id.detele_comment);
			// Listeners are attached once per inflated view, since all row-specific values come
			// from tags refreshed on each bind.
			holder.icon.setOnClickListener(mIconOnClickListener);
			holder.detele.setOnClickListener(mdeteleOnclickListner);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Resets avatar and delete icon first, so a recycled view never keeps the previous row's
		// image or visibility.
		holder.icon.setImageResource(R.drawable.person_default);
		holder.icon.setVisibility(View.VISIBLE);
		holder.detele.setVisibility(View.GONE);

		CommentListModel cm = (CommentListModel) data.get(position);
		try
		{
			holder.name.setText(cm.nickname);
			holder.time.setText(cm.createTime);
			holder.comment
					.setText(mSmileyParser.replace1(holder.comment, cm.comment));

			// 处理评论数量替换展示文字
			String string = mContext.getString(R.string.reply_hint);
			// The reply_hint resource receives replyCount as its format argument, e.g. a count of
			// 3 is inserted into the hint text.
			string = String.format(string, cm.replyCount);
			holder.reply.setText(string);

			holder.detele.setTag(R.string.tag_id, cm.id);
			holder.detele.setTag(R.string.tag_index, position);
			holder.icon.setImageResource(R.drawable.person_default);
			// The icon tag holds the commenter uid, which mIconOnClickListener compares with the
			// logged-in uid.
			holder.icon.setTag(cm.uid);
			Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, holder.icon,
					cm.avatar, 0, 0, null);

			// Delete is visible when the comment belongs to the logged-in user; the ifAuthor check
			// below can still turn it on for other rows.
			if (!cm.uid.equals(Global.sLoginReturnParam.uid))
			{
				holder.detele.setVisibility(View.GONE);
			} else
			{
				holder.detele.setVisibility(View.VISIBLE);
			}

			if (ifAuthor)
			{
				holder.detele.setVisibility(View.VISIBLE);
			}

			// A non-null bitmap replaces the default avatar set above; otherwise the default
			// stays.
			if (null != bmp)
			{
				holder.icon.setImageBitmap(bmp);
			}
		} catch (Exception e)
		{
		}

		return convertView;
	}

	class ViewHolder
	{
		public ImageView icon;
		public TextView name;
		public TextView time;
		public TextView comment;
		public TextView reply;
		public ImageView detele;
	}

	private OnClickListener mIconOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The logged-in user's own uid opens MyInfoActivity with no extras; any other uid
			// opens OtherInfoActivity with it as viewer_id.
			String uid = (String) v.getTag();
			if (uid.equals(Global.sLoginReturnParam.uid))
			{
				Intent intent = new Intent(mContext, MyInfoActivity.class);
				ActivityManager.startActivity(intent, MyInfoActivity.class
						.toString());
			} else
			{
				Intent intent = new Intent(mContext, OtherInfoActivity.class);
				intent.putExtra("viewer_id", uid);
				ActivityManager.startActivity(intent, OtherInfoActivity.class
						.toString());
			}
		}
	};

}
