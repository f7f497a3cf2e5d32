package com.ct.ipaipai.customcomposite;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.listener.EmojiSelectListener;

/**
 * 选择表情的对话框，点中第 n 个表情时回调 onEmojiSelected(n)
 */
public class EmojiDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private EmojiSelectListener mListener;
	private int mEmojiCount;

	public EmojiDialog(Context context, EmojiSelectListener listener)
	{
		super(context);
		mListener = listener;
		// The count comes from the smiley text array. Drawables h000 and upward must exist for
		// each index.
		mEmojiCount = context.getResources().getStringArray(R.array.default_smiley_texts).length;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GridView gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.view_emoji, null);
		gridView.setAdapter(new EmojiAdapter());
		gridView.setOnItemClickListener(this);
		setContentView(gridView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position is the emoji index, the same one SmileyParser uses for the code at that place
		// in the array.
		mListener.onEmojiSelected(position);
	}

	private class EmojiAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mEmojiCount;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView = (ImageView) convertView;
			if (imageView == null)
			{
				// Inflated with the parent but not attached, so the cell gets GridView layout
				// params.
				imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.emoji_cell, parent, false);
			}
			// getIdentifier returns 0 when no drawable has that name.
			imageView.setImageResource(SmileyParser.getSmileyResId(getContext(), position));
			return imageView;
		}
	}
}
