/*
 * Binds a list of RecentContactModel rows to recycled item views showing avatar, name, time,
 * smiley-parsed message and reply count. setData only swaps the list reference, so the caller must
 * notify the adapter afterwards. Tapping an avatar opens a profile through ActivityManager. The
 * logged-in user's own uid leads to MyInfoActivity, and any other uid to OtherInfoActivity with
 * that uid as viewer_id.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activity.MyInfoActivity;
import com.ct.ipaipai.activity.OtherInfoActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.model.RecentContactModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

public class ActivityChatAdapter extends BaseAdapter
{

    private Context mContext;
    private List<RecentContactModel> data;
    private SmileyParser mSmileyParser;
    private ImageCache mImageCache = new ImageCache();

    public ActivityChatAdapter(Context context)
    {
        mContext = context;
        mSmileyParser = new SmileyParser(context);
    }

    public void setData(List<RecentContactModel> data)
    {
        this.data = data;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty; getView reads the list directly, so it runs only for
        // positions below this count.
        return data == null ? 0 : data.size();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        RecentContactModel rm = data.get(position);
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_chat_item_new,
                    null);
            holder = new ViewHolder();
            holder.msg = (TextView) convertView.findViewById(R.id.msg);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.normal = (RelativeLayout) convertView.findViewById(R.id.normal);
            holder.more = (TextView) convertView.findViewById(R.id.more);
            holder.reply = ((TextView) convertView.findViewById(R.id.reply));

            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // A row whose iconUrl equals "-100" hides the normal layout and shows only the more view,
        // with no other field bound; iconUrl must not be null.
        if (rm.iconUrl.equals("-100"))
        {
            holder.normal.setVisibility(View.GONE);
            holder.more.setVisibility(View.VISIBLE);
        } else
        {
            holder.normal.setVisibility(View.VISIBLE);
            holder.more.setVisibility(View.GONE);

            holder.msg.setText(mSmileyParser.replace1(holder.msg, rm.msg));

            // Reset to the placeholder first, because the view may be recycled from another row.
            holder.icon.setImageResource(R.drawable.person_default);
            if (rm.iconUrl.startsWith("http://"))
            {
                holder.icon.setTag(rm.iconUrl);
                Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, holder.icon, rm.iconUrl, 0,
                        0, null);
                if (bmp != null)
                {
                    holder.icon.setImageBitmap(bmp);
                } else
                {
                    holder.icon.setImageResource(R.drawable.person_default);
                }
            }

            holder.name.setText(rm.name);
            holder.time.setText(rm.time);
            String string = mContext.getString(R.string.reply_hint);
            // reply_hint is a format string filled with replyCount.
            string = String.format(string, rm.replyCount);
            holder.reply.setText(string);
        }

        // Stored under the tag_index key, apart from the URL tag, and set on every row so the
        // click handler can find this position's model.
        holder.icon.setTag(R.string.tag_index, position);
        holder.icon.setOnClickListener(iconClickListener);

        return convertView;
    }

    private View.OnClickListener iconClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int index = (Integer) v.getTag(R.string.tag_index);
            Intent intent = new Intent(mContext, OtherInfoActivity.class);
            intent.putExtra("viewer_id", data.get(index).uid);

            // Global.sLoginReturnParam must be set by the time an avatar is clicked. The
            // own-profile intent carries no viewer_id, and MyInfoActivity is a top-level id in
            // ActivityManager, so it resets the screen stack.
            if (Global.sLoginReturnParam.uid.equals(data.get(index).uid))
            {
                Intent intent1 = new Intent(mContext, MyInfoActivity.class);
                ActivityManager.startActivity(intent1, MyInfoActivity.class.toString());

            } else
            {
                ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
            }
        }
    };

    class ViewHolder
    {
        public TextView msg;
        public TextView name, time;
        public RelativeLayout normal;
        public TextView more;
        public ImageView icon;
        public TextView reply;
    }
}
