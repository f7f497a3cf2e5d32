/*
 * Shows contacts as rows of name, mobile number and a check mark that appears only on entries
 * flagged as selected. setData keeps the caller's vector itself and getData returns that same
 * vector, so selection can be toggled on the models and then redrawn with notifyDataSetChanged.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.model.ShareToContactModel;

import java.util.Vector;

public class ShareToContactAdapter extends BaseAdapter {

	private Context mContext;
	private Vector<ShareToContactModel> mDatas;

	public ShareToContactAdapter(Context context) {
		mContext = context;
	}

	public void setData(Vector<ShareToContactModel> datas) {
		mDatas = datas;
	}

	public Vector<ShareToContactModel> getData() {
		return mDatas;
	}

	@Override
	public int getCount() {
		// A null vector reads as zero rows, so the list can be shown before setData is called.
		return mDatas == null ? 0 : mDatas.size();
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
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.share_to_contact_item, null);

			vh.nameView = (TextView) convertView
					.findViewById(R.id.share_to_contact_item_name);
			vh.markView = (ImageView) convertView
					.findViewById(R.id.share_to_contact_item_mark);
			vh.mobileView = (TextView) convertView
					.findViewById(R.id.share_to_contact_item_mobile);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		int pos = position;

		vh.nameView.setText(mDatas.get(pos).name);
		vh.mobileView.setText(mDatas.get(pos).mobileNum);
		// INVISIBLE rather than GONE keeps the mark's space in the layout, so the row does not
		// shift as selection changes.
		if (mDatas.get(pos).isSelected) {
			vh.markView.setVisibility(View.VISIBLE);
		} else {
			vh.markView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		public TextView nameView;
		public ImageView markView;
		public TextView mobileView;

	}
}
