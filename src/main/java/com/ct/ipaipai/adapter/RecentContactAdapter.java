/*
 * Lists recent contacts for one of three pages (at, comment or message), chosen by pageType at
 * construction. pageType selects the row layout and decides what an icon click opens. A contact
 * with id "-100" marks that more can be loaded: notifyDataSetChanged removes the first such entry
 * and turns pull-load on the XListView on only when one was present. A contact with id "1" gets
 * the selected colours and background. Otherwise rows show the name with any unread count, the
 * time, a smiley-parsed message and an icon loaded from an http URL.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activity.PhotoDetailActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.RecentContactModel;
import com.ct.ipaipai.view.XListView;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

public class RecentContactAdapter extends BaseAdapter {
	private List<RecentContactModel> data;
	private Context mContext;
	private BtnPressedListener listener;

	/**
	 * The edit and normal values are set through setStatus; getView does not read them.
	 */
	private int status = STATUS_NORMAL;
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_EDIT = 1;

	private ImageCache mImageCache = new ImageCache();
	/**
	 * One of PAGE_AT, PAGE_COMMENT or PAGE_MSG; it picks the inflated layout and the click target.
	 */
	private int pageType;
	public static final int PAGE_AT = 0;
	public static final int PAGE_COMMENT = 1;
	public static final int PAGE_MSG = 2;
	private SmileyParser mSmileyParser;

	public RecentContactAdapter(Context context, BtnPressedListener lis,
			int pagetype, int msgType) {
		this.mContext = context;
		this.listener = lis;
		this.pageType = pagetype;
		mSmileyParser = new SmileyParser(context);
	}

	public void setData(List<RecentContactModel> data) {
		// Keeps the caller's list itself, so notifyDataSetChanged may remove an element from that
		// same list.
		this.data = data;
	}

	private boolean isPullLoad;

	private XListView mXListView;

	public void setXListView(View listView) {
		mXListView = (XListView) listView;
		// Pull-load stays off until a notify finds a "-100" marker.
		mXListView.setPullLoadEnable(false);
	}

	@Override
	public void notifyDataSetChanged() {
		// Observers are notified first, and the marker is stripped afterwards.
		super.notifyDataSetChanged();

		if (data != null && mXListView != null) {
			isPullLoad = false;
			// Breaks right after removing, so only the first "-100" entry goes per call.
			for (RecentContactModel mode : data) {
				if (mode.id.equals("-100")) {
					data.remove(mode);
					isPullLoad = true;
					break;
				}
			}
			mXListView.setPullLoadEnable(isPullLoad);
		}
	}

	public void clearData() {
		data = null;
		notifyDataSetChanged();
	}

	public void setStatus(int status) {
		this.status = status;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mXListView != null)
			data.size();

		// Reads from the list without a null check, so rows are requested only while getCount is
		// above 0, which needs a non-null list.
		RecentContactModel rm = data.get(position);

		ViewHolder vh;
		if (convertView == null) {
			// The comment page uses its own row layout; the at and message pages share the
			// chat-item layout.
			if (pageType == PAGE_COMMENT) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.recent_contact_item, null);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.activity_chat_item, null);
			}
			vh = new ViewHolder();
			vh.name = (TextView) convertView.findViewById(R.id.name);
			vh.time = (TextView) convertView.findViewById(R.id.time);
			vh.msg = (TextView) convertView.findViewById(R.id.msg);
			vh.icon = (ImageView) convertView.findViewById(R.id.icon);
			vh.normal = (RelativeLayout) convertView.findViewById(R.id.normal);
			vh.content = (RelativeLayout) convertView.findViewById(R.id.content);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// The default avatar is set on every bind, so a recycled row never keeps another contact's
		// picture.
		vh.icon.setImageResource(R.drawable.person_default);

		// A marker row that is still in the list shows nothing of the normal area.
		if (rm.id.equals("-100")) {
			vh.normal.setVisibility(View.GONE);
		} else {
			vh.normal.setVisibility(View.VISIBLE);
			// Id "1" gets black time text and the select background; every other id gets grey time
			// text and the normal background. The comment layout puts its background on the normal
			// area, the others on the content area.
			if (rm.id.equals("1")) {
				vh.name.setTextColor(0xFF2990C4);
				vh.time.setTextColor(0xFF000000);
				vh.msg.setTextColor(0xFF000000);
				if (pageType == PAGE_COMMENT) {
					((RelativeLayout) convertView.findViewById(R.id.normal))
							.setBackgroundResource(R.drawable.msg_item_bg_select);
				} else {
					((RelativeLayout) convertView.findViewById(R.id.content))
							.setBackgroundResource(R.drawable.msg_bg_select);
				}

			} else {
				vh.name.setTextColor(0xFF2990C4);
				vh.time.setTextColor(0xFF999999);
				vh.msg.setTextColor(0xFF000000);
				if (pageType == PAGE_COMMENT) {
					((RelativeLayout) convertView.findViewById(R.id.normal))
							.setBackgroundResource(R.drawable.msg_item_bg_normal);
				} else {
					((RelativeLayout) convertView.findViewById(R.id.content))
							.setBackgroundResource(R.drawable.msg_bg_normal);
				}

			}

			if (pageType == PAGE_MSG) {
				vh.icon.setImageResource(R.drawable.person_default);
			}
			// Icons without an http URL keep the default avatar, and a cache miss also leaves the
			// default in place.
			if (rm.iconUrl.startsWith("http://")) {
				vh.icon.setTag(rm.iconUrl);
				Bitmap bmp = mImageCache.cacheImageLazy(mContext, null,
						vh.icon, rm.iconUrl, 0, 0, null);
				if (bmp != null)
					vh.icon.setImageBitmap(bmp);
			}

			if (rm.unread > 0) {
				// A name "A" with 3 unread shows as "A  (3)".
				vh.name.setText(rm.name + "  (" + rm.unread + ")");
			} else {
				vh.name.setText(rm.name);
			}
			if (!TextUtils.isEmpty(rm.time)) {
				vh.time.setText(rm.time);
			} else {
				vh.time.setText("");
			}
			
			// The message goes through the SmileyParser before display instead of being set as raw
			// text.
			vh.msg.setText(mSmileyParser.replace1(vh.msg, rm.msg));

			// The row position stored here is used by the icon click to look the contact up again
			// in the list.
			vh.icon.setTag(R.string.tag_index, position);
			vh.icon.setOnClickListener(iconClickListener);
		}
		return convertView;
	}

	private View.OnClickListener iconClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag(R.string.tag_index);
			// At and comment pages open the linked photo's detail with around_index -1; the
			// message page opens the contact's profile, passing the contact id as viewer_id.
			if (pageType == PAGE_AT || pageType == PAGE_COMMENT) {
				Intent it = new Intent(mContext, PhotoDetailActivity.class);
				it.putExtra("id", data.get(index).linkId);
				it.putExtra("around_index", -1);
				ActivityManager.startActivity(it,
						PhotoDetailActivity.class.toString());
			} else if (pageType == PAGE_MSG) {
				Intent it = new Intent(mContext, OtherInfoActivity.class);
				it.putExtra("viewer_id", data.get(index).id);
				ActivityManager.startActivity(it,
						OtherInfoActivity.class.toString());
			}

		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passes the row position stored in the tag to the BtnPressedListener as the delete
			// index.
			int index = (Integer) v.getTag(R.string.tag_index);
			listener.onDeleteBtnPressed(index);
		}
	};

	class ViewHolder {
		public TextView name;
		public TextView time;
		public TextView more;

		public TextView msg;
		public ImageView icon;

		public ImageView arrow;
		public ImageView delete;
		public RelativeLayout normal;
		public RelativeLayout content;
	}
}
