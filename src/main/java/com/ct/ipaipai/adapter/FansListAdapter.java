/*
 * Shows a list of fans with avatar, name, mood and gender icon, and turns an entry whose id is
 * "-100" into a "more" row instead. setData stores the caller's list, getCount treats null as
 * empty, and getView reuses rows through a view holder, switching each row between its normal
 * layout and the more text.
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
import com.ct.ipaipai.model.FansListModel;
import com.fentelin.imagecache.ImageCache;

import java.util.List;

public class FansListAdapter extends BaseAdapter{
    private List<FansListModel> data;
    private Context mContext;
    private ImageCache mImageCache = new ImageCache();
    
    public FansListAdapter(Context context) {
        mContext = context;
    }
    
    public void setData(List<FansListModel> data) {
        this.data = data;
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
    
    /**
     * Caches the row's views in its tag so findViewById runs only when a row is inflated.
     */
    class ViewHolder {
        public TextView name;
        public ImageView icon;
        public TextView mood;
        public ImageView gender;
        public RelativeLayout normal;
        public TextView more;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fanslist_item, null);
            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.mood = (TextView)convertView.findViewById(R.id.mood);
            holder.gender = (ImageView)convertView.findViewById(R.id.gender);
            holder.normal = (RelativeLayout)convertView.findViewById(R.id.normal);
            holder.more = (TextView)convertView.findViewById(R.id.more);            
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Reset before anything else so a recycled row does not keep the previous fan's avatar
        // when the cache returns nothing or the entry is the more row.
        holder.icon.setImageResource(R.drawable.person_default);
        
        FansListModel fm = data.get(position);
        // The "-100" id marks a load-more entry: only the more text shows and no other field is
        // bound.
        if(fm.id.equals("-100")) {
            holder.normal.setVisibility(View.GONE);
            holder.more.setVisibility(View.VISIBLE);
        } else {
            holder.normal.setVisibility(View.VISIBLE);
            holder.more.setVisibility(View.GONE);
            
            holder.mood.setText(fm.mood);
            holder.name.setText(fm.name);
            
            // The icon's tag holds the URL passed to the cache; a bitmap returned at once replaces
            // the default avatar.
            holder.icon.setTag(fm.iconUrl);
            Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, holder.icon, fm.iconUrl, 0, 0, null);
            if(bmp != null) {
                holder.icon.setImageBitmap(bmp);
            }
            
            // Gender "1" shows the male icon and "0" the female one; any other value leaves the
            // icon as an earlier bind of this row set it.
            if("1".equals(fm.gender)) {
                holder.gender.setImageResource(R.drawable.male);
            } else if("0".equals(fm.gender)) {
                holder.gender.setImageResource(R.drawable.female);
            }
        }
        
        return convertView;
    }
}
