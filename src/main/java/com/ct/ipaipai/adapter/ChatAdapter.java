/*
 * Binds ChatModel messages to recycled chat rows. Each row holds both a "me" and an "other"
 * message and avatar, and ifMe picks which pair is shown while the other is hidden. Messages go
 * through SmileyParser and avatars through ImageCache. setData only swaps the list reference, so
 * callers must notify the adapter afterwards.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.model.ChatModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
    
    private Context mContext;
    private List<ChatModel> data;
    private SmileyParser mSmileyParser;
    private ImageCache mImageCache = new ImageCache();

    public ChatAdapter(Context context) {
        mContext = context;
        mSmileyParser = new SmileyParser(context);
    }

    public void setData(List<ChatModel> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView runs only once setData has given a list.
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_item, null);
            holder=new ViewHolder();
            holder.msgMe=(TextView)convertView.findViewById(R.id.msg_me);
            holder.msgOther=(TextView)convertView.findViewById(R.id.msg_other);
            holder.iconMe=(ImageView)convertView.findViewById(R.id.icon_me);
            holder.iconOther=(ImageView)convertView.findViewById(R.id.icon_other);
            holder.normal=(RelativeLayout)convertView.findViewById(R.id.normal);
            holder.more=(TextView)convertView.findViewById(R.id.more);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Both avatars go back to the placeholder on every bind, since a recycled row may still
        // hold another message's bitmap.
        holder.iconMe.setImageResource(R.drawable.person_default);
        holder.iconOther.setImageResource(R.drawable.person_default);
        
        ChatModel cm = data.get(position);
        
        // A "-100" iconUrl marks a row that shows only the more view, leaving the message pair
        // unbound; iconUrl must not be null.
        if(cm.iconUrl.equals("-100")){
            holder.normal.setVisibility(View.GONE);
            holder.more.setVisibility(View.VISIBLE);
        }else{
            holder.normal.setVisibility(View.VISIBLE);
            holder.more.setVisibility(View.GONE);
            
            // ifMe selects the msg_me and icon_me views, and the other pair is hidden, so a
            // recycled row never shows both.
            if(cm.ifMe){
                holder.msgMe.setVisibility(View.VISIBLE);
                holder.msgOther.setVisibility(View.GONE);
                holder.iconMe.setVisibility(View.VISIBLE);
                holder.iconOther.setVisibility(View.GONE);

                holder.msgMe.setText(mSmileyParser.replace1(holder.msgMe, cm.msg));
                
                // The URL tag is set before the lazy load; a cached bitmap is shown at once,
                // otherwise the placeholder stays.
                holder.iconMe.setTag(cm.iconUrl);
                Bitmap bmp = mImageCache.cacheImageLazy(mContext, null,
                        holder.iconMe, cm.iconUrl, 0, 0, null); 
                if(bmp!=null){
                    holder.iconMe.setImageBitmap(bmp);
                }
            }else{
                holder.msgOther.setVisibility(View.VISIBLE);
                holder.msgMe.setVisibility(View.GONE);
                holder.iconOther.setVisibility(View.VISIBLE);
                holder.iconMe.setVisibility(View.GONE);

                holder.msgOther.setText(mSmileyParser.replace1(holder.msgOther, cm.msg));
                
                // Same binding as the "me" branch, applied to the other pair of views.
                holder.iconOther.setTag(cm.iconUrl);
                Bitmap bmp = mImageCache.cacheImageLazy(mContext, null,
                        holder.iconOther, cm.iconUrl, 0, 0, null); 
                if(bmp!=null){
                    holder.iconOther.setImageBitmap(bmp);
                }
            }
        }

        return convertView;
    }
    class ViewHolder{
        public TextView msgMe,msgOther;
        public ImageView iconMe,iconOther;
        public RelativeLayout normal;
        public TextView more;
        
    }
}
