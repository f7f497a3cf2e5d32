/*
 * Renders a feed of photo posts from a DynamicModel list, with each row showing poster, photo,
 * details, counters, share source, location and up to a nested comment list driven by its own
 * ThreeCommentListAdapter. Rows whose photoId is the string "-100" show only a load-more view. One
 * instance of each click listener serves all rows and reads the row position from the tag_index
 * tag rewritten on every bind. Clicks either start activities through ActivityManager, forward to
 * the BtnPressedListener given in setData, or, for praise, send a request and update the model and
 * button when it succeeds. mAdapterFor decides whether the "more" button appears on the user's own
 * posts.
 */
package com.ct.ipaipai.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ct.ipaipai.customcomposite.TextViewWithHref;
import com.ct.ipaipai.customcomposite.TextViewWithHref.TextViewWithHrefClickListener;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.DynamicModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.imagecache.ImageCache;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 动态适配器 
 */
public class DynamicAdapter extends BaseAdapter
{
	/**
	 * Values for mAdapterFor; only PICZONE changes behaviour, by showing "more" on the user's own
	 * posts.
	 */
	public static final int DYNAMIC_ADAPTER_FOR_DYNAMIC = 0;
	public static final int DYNAMIC_ADAPTER_FOR_PICZONE = 1;
	private Activity mContext;
	/**
	 * A null list makes getCount return 0, so getView, which indexes this list directly, is not
	 * reached.
	 */
	private List<DynamicModel> mDataHallModels;
	private ImageCache mImageCache = new ImageCache();
	private BtnPressedListener listener;
	private int mAdapterFor = 0;

	/**
	 * Caches the views found once per inflated row so recycled rows skip findViewById.
	 */
	class ViewHolder
	{
		public RelativeLayout poster;
		public TextView posterName;
		public TextView postTime;
		public ImageView icon;
		public ImageView photo;
		public TextView desc;
		private LinearLayout mPhotoDetailDescLayout;
		public TextView photoName;
		private LinearLayout mPhotoDetailNameLayout;
		public Button praise;
		public Button comment;
		public TextView location;
		public LinearLayout locationLayout;
		public Button more;

		public Button shareTo;

		public TextView viewAll;

		public TextView model;
		public TextView photoCategory;

		public RelativeLayout normal;

		public TextView loadMore;

		public TextView shareFrom;

		/**
		 * Receives a ThreeCommentListAdapter created the first time this row view is bound and
		 * reused afterwards.
		 */
		public ListViewInScrollView commentList;
	}

	public DynamicAdapter(Activity context, int adapterFor)
	{
		mContext = context;

		mAdapterFor = adapterFor;
	}

	public void setData(List<DynamicModel> data, BtnPressedListener lis)
	{
		mDataHallModels = data;
		listener = lis;
	}

	@Override
	public int getCount()
	{
		return (null == mDataHallModels) ? 0 : mDataHallModels.size();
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

	private OnClickListener viewAllClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Passes photoId as linkId, if_auther true only when the post author is the logged-in
			// user, type "1", and the position as a string.
			int index = (Integer) v.getTag(R.string.tag_index);

			Intent intent = new Intent(mContext, CommentListActivity.class);
			intent.putExtra("linkId", mDataHallModels.get(index).photoId);
			if (mDataHallModels.get(index).authorId
					.equals(Global.sLoginReturnParam.uid))
			{
				intent.putExtra("if_auther", true);
			} else
			{
				intent.putExtra("if_auther", false);
			}
			intent.putExtra("type", "1");
			intent.putExtra("index", index + "");
			ActivityManager.startActivity(intent, CommentListActivity.class
					.toString());
		}

	};

	/**
	 * More and share buttons only forward the clicked view and row position to the listener set in
	 * setData.
	 */
	private OnClickListener moreClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int index = (Integer) v.getTag(R.string.tag_index);
			listener.onMoreBtnPressed(v, index);
		}
	};

	private OnClickListener shareToClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int index = (Integer) v.getTag(R.string.tag_index);
			listener.onShareToBtnPressed(v, index);

		}
	};

	private OnClickListener commentClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Opens CommentActivity with the same linkId, type and index extras as the view-all
			// link, without if_auther.
			int index = (Integer) v.getTag(R.string.tag_index);

			Intent intent = new Intent(mContext, CommentActivity.class);
			intent.putExtra("linkId", mDataHallModels.get(index).photoId);
			intent.putExtra("type", "1");
			intent.putExtra("index", index + "");
			ActivityManager.startActivity(intent, CommentActivity.class
					.toString());

		}
	};

	/**
	 * Shared by all praise clicks: shown before the request and dismissed first thing in its
	 * callback.
	 */
	WaittingDialog mWaittingDialog = new WaittingDialog();
	private OnClickListener praiseClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int index = (Integer) v.getTag(R.string.tag_index);
			final Button praiseButton = (Button) v;
			final DynamicModel dm = mDataHallModels.get(index);
			// Praising one's own post returns before any dialog or request.
			if (dm.authorId.equals(Global.sLoginReturnParam.uid))
			{
				return;
			}

			List<NameValuePair> params = new Vector<NameValuePair>();
			// The request carries only imageId, the post's photoId, and is sent to PRAISE_URL.
			params.add(new BasicNameValuePair("imageId", dm.photoId));

			mWaittingDialog.show(mContext, null);
			BusinessRequest rsq = new BusinessRequest(mContext);
			rsq.request(new BusinessRequestListener()
			{

				@Override
				public void businessRequestDidFinish(int requestCode,
						int errcode, String returnValue)
				{
					try
					{
						mWaittingDialog.dismiss();
						JSONObject obj = new JSONObject(returnValue);
						// retcode 0 marks the model praised, increments praiseCount and redraws
						// the button; any other code only shows retmsg as a toast.
						int retcode = obj.getInt("retcode");
						if (retcode == 0)
						{
							Utily.showToast(mContext, obj.getString("retmsg"));
							dm.isPraise = 1;
							dm.praiseCount++;
							praiseButton
									.setBackgroundResource(R.drawable.frd_btn_up1);
							int cnt = dm.praiseCount;
							String str = String.valueOf(cnt);
							// From 10000 on the text is fixed: 9999 becomes 10000 and is shown as
							// "10000+", while 9998 becomes "9999".
							if (cnt >= 10000)
							{
								str = "10000+";
							}
							praiseButton.setText(str);
						} else
						{
							Utily.showToast(mContext, obj.getString("retmsg"));
						}
					} catch (Exception e)
					{
					}
				}
			}, 0, Utily.getWholeUrl(Global.PRAISE_URL), params);
		}
	};

	private OnClickListener posterClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int index = (Integer) v.getTag(R.string.tag_index);
			String uid = mDataHallModels.get(index).authorId;
			// Same routing as the comment avatar: own uid opens MyInfoActivity, any other uid
			// opens OtherInfoActivity with viewer_id.
			if (uid.equals(Global.sLoginReturnParam.uid))
			{
				Intent intent = new Intent(mContext, MyInfoActivity.class);
				ActivityManager.startActivity(intent, MyInfoActivity.class
						.toString());
			} else
			{
				Intent intent = new Intent(mContext, OtherInfoActivity.class);
				intent.putExtra("viewer_id", mDataHallModels.get(index).authorId);
				ActivityManager.startActivity(intent, OtherInfoActivity.class
						.toString());
			}
		}
	};

	private OnClickListener photoClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int index = (Integer) v.getTag(R.string.tag_index);
			String imgUrl = mDataHallModels.get(index).imgUrl;
			Intent intent = new Intent(mContext, ViewPhotoActivity.class);
			intent.putExtra("url", imgUrl);
			intent.putExtra("imageId", mDataHallModels.get(index).photoId);
			// Starts ViewPhotoActivity directly on the hosting Activity with the image URL and
			// photoId.
			mContext.startActivity(intent);
		}
	};

	private TextViewWithHrefClickListener shareFromNameClickListener = new TextViewWithHrefClickListener()
	{

		@Override
		public void onHrefClicked(String href)
		{
			// The href is the srcAuthorId given to TextViewWithHref in getView, so it always opens
			// OtherInfoActivity for the source author.
			String authorId = href;
			Intent intent = new Intent(mContext, OtherInfoActivity.class);
			intent.putExtra("viewer_id", authorId);
			ActivityManager.startActivity(intent, OtherInfoActivity.class
					.toString());
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Read before the recycling check; the position must be valid for the current list.
		DynamicModel dm = mDataHallModels.get(position);

		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.dynamic_item, null);
			holder = new ViewHolder();
			holder.poster = (RelativeLayout) convertView
					.findViewById(R.id.dynamic_poster);
			holder.posterName = (TextView) convertView
					.findViewById(R.id.dynamic_poster_name);
			holder.postTime = (TextView) convertView
					.findViewById(R.id.dynamic_poster_time);
			holder.photo = (ImageView) convertView
					.findViewById(R.id.dynamic_photo);
			holder.desc = (TextView) convertView
					.findViewById(R.id.dynamic_photo_desc);
			holder.praise = (Button) convertView.findViewById(R.id.praise_btn);
			holder.comment = (Button) convertView
					.findViewById(R.id.comment_btn);
			holder.more = (Button) convertView.findViewById(R.id.more_btn);

			holder.icon = (ImageView) convertView
					.findViewById(R.id.dynamic_poster_icon);
			holder.location = (TextView) convertView
					.findViewById(R.id.dynamic_photo_location);
			holder.viewAll = (TextView) convertView
					.findViewById(R.id.dynamic_view_all_comment);
			holder.locationLayout = (LinearLayout) convertView
					.findViewById(R.id.dynamic_photo_location_layout);
			holder.photoName = (TextView) convertView
					.findViewById(R.id.dynamic_photo_name);
			holder.model = (TextView) convertView
					.findViewById(R.id.dynamic_device_model);
			holder.photoCategory = (TextView) convertView
					.findViewById(R.id.dynamic_photo_category);

			holder.normal = (RelativeLayout) convertView
					.findViewById(R.id.normal);
			holder.loadMore = (TextView) convertView.findViewById(R.id.more);
			holder.shareFrom = (TextView) convertView
					.findViewById(R.id.dynamic_photo_share_from);
			holder.mPhotoDetailDescLayout = (LinearLayout) convertView
					.findViewById(R.id.dynamic_photo_desc_layout);
			holder.mPhotoDetailNameLayout = (LinearLayout) convertView
					.findViewById(R.id.dynamic_photo_name_layout);
			holder.shareTo = (Button) convertView.findViewById(R.id.share_to);
			holder.commentList = (ListViewInScrollView) convertView
					.findViewById(R.id.comment_listview);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Default images are restored before binding so a recycled row never shows the previous
		// post's pictures.
		holder.photo.setImageResource(R.drawable.default_photo1);
		holder.icon.setImageResource(R.drawable.person_default);

		// The nested adapter is created only once per row view and kept on its
		// ListViewInScrollView.
		ThreeCommentListAdapter itemAdapter = (ThreeCommentListAdapter) holder.commentList
				.getAdapter();
		if (itemAdapter == null)
		{
			itemAdapter = new ThreeCommentListAdapter(mContext);
			holder.commentList.setAdapter(itemAdapter);
		} else
		{
			itemAdapter = (ThreeCommentListAdapter) holder.commentList
					.getAdapter();
		}

		String photoID = dm.photoId;
		// The sentinel photoId "-100" switches the row to the load-more view.
		if (!photoID.equals("-100"))
		{
			holder.normal.setVisibility(View.VISIBLE);
			holder.loadMore.setVisibility(View.GONE);

			// Positions are rewritten on every bind because the shared listeners read them to find
			// the model.
			holder.praise.setTag(R.string.tag_index, position);
			holder.comment.setTag(R.string.tag_index, position);
			holder.more.setTag(R.string.tag_index, position);
			holder.shareTo.setTag(R.string.tag_index, position);
			holder.poster.setTag(R.string.tag_index, position);
			holder.posterName.setTag(R.string.tag_index, position);
			holder.photo.setTag(R.string.tag_index, position);
			holder.viewAll.setTag(R.string.tag_index, position);

			if (dm.comments != null && dm.comments.size() > 0)
			{
				holder.commentList.setVisibility(View.VISIBLE);
			} else
			{
				holder.commentList.setVisibility(View.GONE);
			}
			// Called even when comments are null or empty; notifyDataSetChanged makes a recycled
			// nested list redraw for this post.
			itemAdapter.setData(position, dm.comments, listener);
			itemAdapter.notifyDataSetChanged();

			// An empty name, description or model hides its layout instead of showing blank text.
			if (Utily.isStringEmpty(dm.photoName))
			{
				holder.mPhotoDetailNameLayout.setVisibility(View.GONE);
			} else
			{
				holder.mPhotoDetailNameLayout.setVisibility(View.VISIBLE);
				holder.photoName.setText(dm.photoName);
			}

			if (Utily.isStringEmpty(dm.model))
			{
				holder.model.setVisibility(View.GONE);
			} else
			{
				holder.model.setVisibility(View.VISIBLE);
				// Device model text is the photo_from string followed by the model value.
				holder.model.setText(mContext.getString(R.string.photo_from)
						+ dm.model);
			}

			if (Utily.isStringEmpty(dm.postDesc))
			{
				holder.mPhotoDetailDescLayout.setVisibility(View.GONE);
			} else
			{
				holder.mPhotoDetailDescLayout.setVisibility(View.VISIBLE);
				holder.desc.setText(dm.postDesc);
			}

			holder.posterName.setText(dm.posterName);
			holder.postTime.setText(dm.postTime);

			// Each image view is tagged with the URL passed to cacheImageLazy; a non-null return
			// replaces the default at once.
			holder.photo.setTag(dm.posterPhotoUrl);
			Bitmap posterbmp = mImageCache.cacheImageLazy(mContext, null,
					holder.photo, dm.posterPhotoUrl, 0, 0, null);

			if (null != posterbmp)
			{
				holder.photo.setImageBitmap(posterbmp);
			}

			holder.icon.setTag(dm.avatar);
			Bitmap iconbmp = mImageCache.cacheImageLazy(mContext, null,
					holder.icon, dm.avatar, 0, 0, null);

			if (null != iconbmp)
			{
				holder.icon.setImageBitmap(iconbmp);
			}
			holder.praise.setOnClickListener(praiseClickListener);
			holder.comment.setOnClickListener(commentClickListener);
			holder.more.setOnClickListener(moreClickListener);
			holder.shareTo.setOnClickListener(shareToClickListener);

			// On own posts "more" is hidden in DYNAMIC mode and shown in PICZONE mode; on others'
			// posts it is always shown.
			if (dm.authorId.equals(Global.sLoginReturnParam.uid))
			{
				holder.more.setVisibility(View.GONE);
				if (mAdapterFor == DYNAMIC_ADAPTER_FOR_PICZONE)
				{
					holder.more.setVisibility(View.VISIBLE);
				}
			} else
			{
				holder.more.setVisibility(View.VISIBLE);
			}
			holder.posterName.setOnClickListener(posterClickListener);
			holder.poster.setOnClickListener(posterClickListener);
			holder.photo.setOnClickListener(photoClickListener);
			holder.viewAll.setOnClickListener(viewAllClickListener);
			// The background is reset on every bind regardless of the model's isPraise value.
			holder.praise.setBackgroundResource(R.drawable.frd_btn_up1);

			if (dm.commentCount > 0)
			{
				// The view_all_comment string gets commentCount and is parsed as HTML; a count of
				// 0 hides the link.
				String str = String.format(
						mContext.getString(R.string.view_all_comment),
						dm.commentCount);
				holder.viewAll.setText(Html.fromHtml(str));
				holder.viewAll.setVisibility(View.VISIBLE);
			} else
			{
				holder.viewAll.setVisibility(View.GONE);
			}

			// Cleared first so an unmatched category leaves the label empty; if several entries
			// share the code, the last one wins.
			holder.photoCategory.setText("");
			for (int i = 0; i < Global.sLoginReturnParam.photoCategory.size(); i++)
			{
				if (dm.category
						.equals(Global.sLoginReturnParam.photoCategory.get(i).code))
				{
					holder.photoCategory
							.setText(mContext
									.getString(R.string.photo_category)
									+ Global.sLoginReturnParam.photoCategory
											.get(i).name);
				}
			}

			int cnt = dm.commentCount;
			String str = String.valueOf(cnt);
			// Counts above 10000 get a "+" suffix: 10001 shows "10001+", while exactly 10000 shows
			// "10000".
			if (cnt > 10000)
			{
				str += "+";
			}
			holder.comment.setText(str);

			cnt = dm.praiseCount;
			str = String.valueOf(cnt);
			if (cnt > 10000)
			{
				str += "+";
			}
			holder.praise.setText(str);

			// Hidden unless srcAuthorName is present; then the label is set to photo_share_from
			// and the name is appended.
			holder.shareFrom.setVisibility(View.GONE);
			if (!Utily.isStringEmpty(dm.srcAuthorName))
			{
				holder.shareFrom.setVisibility(View.VISIBLE);
				holder.shareFrom.setText(R.string.photo_share_from);

				String fromName = dm.srcAuthorName;
				SpannableString spStr = new SpannableString(fromName);
				TextViewWithHref clickSpan = new TextViewWithHref(
						holder.shareFrom, dm.srcAuthorId,
						shareFromNameClickListener);
				// The name span is clickable, recoloured and enlarged to 1.1 times the text size,
				// all over the full name length.
				spStr.setSpan(
						clickSpan,
						0,
						fromName.length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
						mContext.getResources().getColor(
								R.color.meeting_item_title_text_color));
				spStr.setSpan(foregroundColorSpan, 0, fromName.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				RelativeSizeSpan span = new RelativeSizeSpan(1.1f);
				spStr.setSpan(span, 0, fromName.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.shareFrom.append(spStr);
			}

			// An empty address hides the whole location layout.
			if (!Utily.isStringEmpty(dm.address))
			{
				holder.locationLayout.setVisibility(View.VISIBLE);
				holder.location.setText(dm.address);
			} else
			{
				holder.locationLayout.setVisibility(View.GONE);

			}
		} else
		{
			// Load-more rows skip all binding above, including tags and listeners.
			holder.normal.setVisibility(View.GONE);
			holder.loadMore.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
