/*
 * Binds a Vector of ActivityListModel entries to rows showing a bordered image, name, time,
 * address and bracketed category. When an AdListModel is set, the last row also shows its picture,
 * and tapping it opens the ad's url with an ACTION_VIEW intent. The adapter is its own
 * ImageCacheListener, so an ad picture that loads later is set as the view's background.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.AlwaysMarqueeTextView;
import com.ct.ipaipai.customcomposite.BorderImageView;
import com.ct.ipaipai.model.ActivityListModel;
import com.ct.ipaipai.model.AdListModel;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;
import com.fentelin.utily.Utily;

import java.util.Vector;

public class ActivityListAdapter extends BaseAdapter implements ImageCacheListener{

    private Context mContext;
    private Vector<ActivityListModel> data;
    private ImageCache mImageCache = new ImageCache();
    /**
     * Read at bind time and on click; null keeps the ad image hidden.
     */
    private AdListModel adObj = null;//广告对象
    
    public void setAdObj(AdListModel adObj) {
        this.adObj = adObj;
    }


    public ActivityListAdapter(Context context) {
        mContext = context;
    }

    public void setData(Vector<ActivityListModel> data) {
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
    View.OnClickListener adClickListener = new View.OnClickListener() {    
        @Override
        public void onClick(View v) {
            // Attached only while adObj is non-null; the url must parse to a Uri some activity can
            // open, or startActivity throws.
            String adUrl=adObj.url;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(adUrl);
            intent.setData(content_url);
            mContext.startActivity(intent);        
        }    
    };
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activitylist_item, null);
            holder=new ViewHolder();
            holder.img=(BorderImageView)convertView.findViewById(R.id.img);
            holder.name = (AlwaysMarqueeTextView)convertView.findViewById(R.id.name);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.addr = (AlwaysMarqueeTextView)convertView.findViewById(R.id.addr);
            holder.category = (AlwaysMarqueeTextView)convertView.findViewById(R.id.category);
            holder.imgAd=(ImageView)convertView.findViewById(R.id.ivAd);
            // Hidden by default; only the last row can show it.
            holder.imgAd.setVisibility(View.GONE);
            convertView.setTag(holder);
            convertView.setBackgroundDrawable(Utily.getStateDrawable(
                    R.drawable.activitylist_item_bg_normal, R.drawable.activitylist_item_bg_focus,-1));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        ActivityListModel am = data.get(position);
        try{
        holder.name.setText(am.name);
        holder.time.setText(am.time);
        holder.addr.setText(am.addr);
        // For example, category "music" shows as "[music]", and an empty category clears the text,
        // so a recycled row keeps no old value.
        if(!am.category.equals("")){
            holder.category.setText("["+am.category+"]");
        }else{
            holder.category.setText("");
        }

        holder.img.setTag(am.activityImgUrl);
        // The main image is set here only when the cache returns a bitmap at once; unlike the ad,
        // no listener is passed.
        Bitmap bmp = mImageCache.cacheImageLazy(mContext, null,
                holder.img, am.activityImgUrl, 0, 0, null);
        if (bmp != null) {
            holder.img.setImageBitmap(bmp);
        }
        holder.img.setColour(Color.WHITE);
        holder.img.setBorderWidth(4);
        // Only the last position can show the ad; every other row hides it, since recycled views
        // may have shown it before.
        if (position == data.size() - 1) {//广告图片
            holder.imgAd.setVisibility(View.GONE);
            if (adObj != null) {
                holder.imgAd.setVisibility(View.VISIBLE);
                holder.imgAd.setOnClickListener(adClickListener);
                Bitmap adBmp = mImageCache.cacheImageLazy(mContext, this,
                        holder.imgAd, adObj.pic, 0, 0, null);
                if (adBmp != null) {
                    // Shown as background, the same way getImageFinished sets it.
                    holder.imgAd.setBackgroundDrawable(new BitmapDrawable(adBmp));
                }                
            }
        } else {
            holder.imgAd.setVisibility(View.GONE);
        }
        }catch(Exception ex){}
        return convertView;
    }
    class ViewHolder{
        public BorderImageView img;
        public AlwaysMarqueeTextView name, addr, category;
        public TextView time;
        public ImageView imgAd;//广告图片
    }


    @Override
    public void getImageFinished(int status, Object anchor, Bitmap bitmap, ImageCache imageCache) {
        // The anchor is cast to ImageView and gets the bitmap as background; other statuses leave
        // it unchanged.
        if(status==1)//加载成功
            ((ImageView)anchor).setBackgroundDrawable(new BitmapDrawable(bitmap));
    }
}
