/*
 * Feeds a list of photo posts into a pull-to-load list view, binding each DynamicModel to a
 * recycled row and wiring the row's buttons to shared click listeners. Each clickable view carries
 * its row position under the tag key R.string.tag_index. Each listener reads that position back to
 * find the model, then opens a screen, calls the BtnPressedListener given to setData, or sends a
 * praise request. A model whose photoId is "-100" is a marker: notifyDataSetChanged removes it and
 * turns pull-load on, and getView hides the row body for it. Pull-load state reaches the list view
 * only after setXListView has been called.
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
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.DynamicModel;
import com.ct.ipaipai.view.XListView;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.imagecache.ImageCache;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OtherDynamicAdapter1 extends BaseAdapter {
	
	/**
	 * Passed to the constructor as adapterFor. Its only effect is that in picture-zone mode the
	 * more button stays visible on the user's own posts.
	 */
	public static final int DYNAMIC_ADAPTER_FOR_DYNAMIC = 0;
	public static final int DYNAMIC_ADAPTER_FOR_PICZONE = 1;
	
    /**
     * Held by reference, not copied, and notifyDataSetChanged removes the marker entry from this
     * same list.
     */
    private List<DynamicModel> mDataHallModels;
    private Activity mContext;
    private ImageCache mImageCache = new ImageCache();
    private XListView mXListView;
    private BtnPressedListener listener;
    /**
     * The last pull-load state pushed to the list view. notifyDataSetChanged recomputes it from
     * the data.
     */
    private boolean isPullLoad;
    
    private int mAdapterFor;
    
    /**
     * Stores the flag and forwards it to the list view when one is attached. Before setXListView
     * is called, the flag is only stored.
     */
    public void setPullLoad(boolean isPullLoad) {
    	this.isPullLoad = isPullLoad;
		if (mXListView != null) {
			mXListView.setPullLoadEnable(isPullLoad);
		}
	}
    
    public OtherDynamicAdapter1(Activity context, int adapterFor) {
        
        mContext = context;
        mAdapterFor = adapterFor;
    }
    
    /**
     * Replaces the list and the listener that the more and share buttons call. Call
     * notifyDataSetChanged afterwards to redraw the rows and to process the marker entry.
     */
    public void setData(List<DynamicModel> dataHallModels, BtnPressedListener btnListener) {
        mDataHallModels = dataHallModels;
        listener = btnListener;
    }
    
    @Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		// This block runs only when both a list and a list view are present. Without a list view,
		// the marker stays in the list and is drawn as a hidden row. Pull-load is enabled only
		// when a "-100" marker is found. Only the first marker is removed, and the loop breaks
		// right after the removal so the iterator never moves on over the changed list.
		if(mDataHallModels != null && mXListView != null) {
			isPullLoad = false;
			for(DynamicModel mode : mDataHallModels) {
				if(mode.photoId.equals("-100")) {
					mDataHallModels.remove(mode);
					isPullLoad = true;
					break;
				}
			}
			
			mXListView.setPullLoadEnable(isPullLoad);
		}
	}
    
    /**
     * Drops the list so that getCount returns 0. notifyDataSetChanged then skips its marker scan,
     * so setPullLoad turns pull-load off explicitly.
     */
    public void clearData() {
        mDataHallModels = null;
        notifyDataSetChanged();
        setPullLoad(false);
    }

    public int getCount() {
        return mDataHallModels == null ? 0 : mDataHallModels.size();
    }

    public Object getItem(int position) {
        return mDataHallModels.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    /**
     * Opens the full comment list for the tapped post. if_auther tells the next screen whether the
     * logged-in user wrote the post, and index is passed as a string.
     */
    private OnClickListener viewAllClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    int index = (int)v.getTag(R.string.tag_index);
		    
		    Intent intent = new Intent(mContext, CommentListActivity.class);
		    intent.putExtra("linkId", mDataHallModels.get(index).photoId);
		    if(mDataHallModels.get(index).authorId.equals(Global.sLoginReturnParam.uid)){
	        	intent.putExtra("if_auther", true);
	        }else{
	        	intent.putExtra("if_auther", false);
	        }
		    intent.putExtra("type", "1");
		    intent.putExtra("index", "" + index);
		    
		    ActivityManager.startActivity(intent, CommentListActivity.class.toString());
		}
	};
    
    /**
     * The more and share buttons both hand off to the listener given in setData, passing the
     * button and its row position. setData must have supplied that listener before any row is
     * tapped.
     */
    private OnClickListener moreClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
            int index = (int)v.getTag(R.string.tag_index);
            listener.onMoreBtnPressed(v, index);
		}
	};
	
    private OnClickListener shareToClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    int index = (int)v.getTag(R.string.tag_index);
            listener.onShareToBtnPressed(v, index);
		}
	};
	
	/**
	 * Opens the comment editor with the same linkId, type and index extras that the comment list
	 * receives, but without the author flag.
	 */
	private OnClickListener commentClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    int index = (int)v.getTag(R.string.tag_index);
		    
		    Intent intent = new Intent(mContext, CommentActivity.class);
		    intent.putExtra("linkId", mDataHallModels.get(index).photoId);
		    intent.putExtra("type", "1");
		    intent.putExtra("index", "" + index);
		    
		    ActivityManager.startActivity(intent, CommentActivity.class.toString());
		}
	};
    
	/**
	 * One dialog is shared by every praise request this adapter sends.
	 */
	WaittingDialog mWaittingDialog = new WaittingDialog();
	private OnClickListener praiseClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = (int)v.getTag(R.string.tag_index);
			final Button button = (Button) v;
			final DynamicModel dm = mDataHallModels.get(index);
            // Tapping praise on one's own post does nothing, and no request is sent.
            if (!dm.authorId.equals(Global.sLoginReturnParam.uid)) {
                BusinessRequest br = new BusinessRequest(mContext);
                List<NameValuePair> params = new Vector<NameValuePair>();
                params.add(new BasicNameValuePair("imageId", dm.photoId));
                
                mWaittingDialog.show(mContext, null);
                br.request(new BusinessRequestListener() {
                    
                    @Override
                    public void businessRequestDidFinish(int requestId, int responseCode,
                            String businessResponse) {
                        try {
                            // The dialog is dismissed before parsing, so it closes even when the
                            // response is not valid JSON and the catch below is reached.
                            mWaittingDialog.dismiss();
                            JSONObject ret = new JSONObject(businessResponse);
                            int retCode = ret.getInt("retcode");
                            
                            // Only retcode 0 changes state. The model is marked praised and its
                            // count goes up, so a later getView shows the new count. The tapped
                            // button is updated at once. From 10000 up the label reads "10000+";
                            // for example, a count of 9999 becomes 10000 and shows "10000+". Any
                            // other code only shows the server message.
                            if (retCode == 0) {
                                Utily.showToast(mContext, ret.getString("retmsg"));
                                dm.isPraise = 1;
                                dm.praiseCount++;
                                button.setBackgroundResource(R.drawable.frd_btn_up1);
                                int cnt = dm.praiseCount;
                                String str = String.valueOf(cnt);
                                if (cnt >= 10000) {
                                    str = "10000+";
                                }
                                button.setText(str);
                            } else {
                                Utily.showToast(mContext, ret.getString("retmsg"));
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, 0, Utily.getWholeUrl(Global.PRAISE_URL), params);
            }
		}
	};

	/**
	 * Opens the user's own profile when the post's author is the logged-in uid. Otherwise it opens
	 * the author's profile, passing the id as viewer_id.
	 */
	private OnClickListener posterClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = (int)v.getTag(R.string.tag_index);
			String uid = mDataHallModels.get(index).authorId;
            if (uid.equals(Global.sLoginReturnParam.uid)) {
                Intent intent = new Intent(mContext, MyInfoActivity.class);
                ActivityManager.startActivity(intent, MyInfoActivity.class.toString());
            } else {
                Intent intent = new Intent(mContext, OtherInfoActivity.class);
                intent.putExtra("viewer_id", mDataHallModels.get(index).authorId);
                ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
            }
		}
	};
	
	/**
	 * Opens the photo viewer with the image URL and id. Unlike the other listeners, it starts the
	 * activity directly on the host activity rather than through ActivityManager.
	 */
	private OnClickListener photoClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    int index = (int)v.getTag(R.string.tag_index);
		    String imgUrl = mDataHallModels.get(index).imgUrl;
		    Intent intent = new Intent(mContext, ViewPhotoActivity.class);
		    intent.putExtra("url", imgUrl);
		    intent.putExtra("imageId", mDataHallModels.get(index).photoId);
		    mContext.startActivity(intent);
		}
	};
	
	/**
	 * Each span's href is the source author's id, so tapping the shared-from name opens that
	 * author's profile.
	 */
	private TextViewWithHref.TextViewWithHrefClickListener shareFromNameClickListener = 
	        new TextViewWithHref.TextViewWithHrefClickListener() {
		
		@SuppressWarnings("static-access")
		@Override
		public void onHrefClicked(String href) {
			String authorId = href;
            Intent intent = new Intent(mContext, OtherInfoActivity.class);
            intent.putExtra("viewer_id", authorId);
            ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
		}
	};
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	if(mXListView != null && position == mDataHallModels.size() - 1){
		}
    	
        ViewHolder holder = null;
        // The model is read before the holder is set up, so the list must hold an entry for every
        // position that getCount reported.
        DynamicModel dm = mDataHallModels.get(position);
        
        // Views are looked up once per inflated row and kept in the holder stored as the row's
        // tag. Recycled rows reuse them and are fully rebound below.
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.dynamic_item, null);
            
            holder = new ViewHolder();
            holder.poster = (RelativeLayout)convertView.findViewById(R.id.dynamic_poster);
            holder.posterName = (TextView)convertView.findViewById(R.id.dynamic_poster_name);
            holder.postTime = (TextView)convertView.findViewById(R.id.dynamic_poster_time);
            holder.photo = (ImageView)convertView.findViewById(R.id.dynamic_photo);
            holder.desc = (TextView)convertView.findViewById(R.id.dynamic_photo_desc);
            holder.praise = (Button) convertView.findViewById(R.id.praise_btn);
            holder.comment = (Button) convertView.findViewById(R.id.comment_btn);
            holder.more = (Button) convertView.findViewById(R.id.more_btn);
            holder.icon = (ImageView) convertView.findViewById(R.id.dynamic_poster_icon);
            // The poster icon is hidden when the row is first inflated, and nothing in this
            // adapter shows it again.
            holder.icon.setVisibility(View.GONE);
            holder.location = (TextView)convertView.findViewById(R.id.dynamic_photo_location);
            holder.viewAll = (TextView)convertView.findViewById(R.id.dynamic_view_all_comment);
            
            holder.locationLayout = (LinearLayout)convertView.findViewById(R.id.dynamic_photo_location_layout);
            holder.photoName = (TextView)convertView.findViewById(R.id.dynamic_photo_name);
            holder.model = (TextView)convertView.findViewById(R.id.dynamic_device_model);
            holder.photoCategory = (TextView)convertView.findViewById(R.id.dynamic_photo_category);
            holder.normal = (RelativeLayout)convertView.findViewById(R.id.normal);
            holder.shareFrom = (TextView)convertView.findViewById(R.id.dynamic_photo_share_from);
            holder.mPhotoDetailDescLayout = (LinearLayout)convertView.findViewById(R.id.dynamic_photo_desc_layout);
            holder.mPhotoDetailNameLayout = (LinearLayout)convertView.findViewById(R.id.dynamic_photo_name_layout);
            
            holder.shareTo = (Button) convertView.findViewById(R.id.share_to);
            
            holder.commentList = (ListViewInScrollView)convertView.findViewById(R.id.comment_listview);
            convertView.setTag(holder);
        } else {
            
            holder = (ViewHolder) convertView.getTag();
        }
        // The photo is reset to the placeholder first, so a recycled row does not keep the
        // previous post's image when the cache has no bitmap for the new one.
        holder.photo.setImageResource(R.drawable.default_photo1);
        // Each row keeps one comment adapter for its whole lifetime. It is created on the first
        // bind and refilled on every later bind.
        ThreeCommentListAdapter adapter = (ThreeCommentListAdapter) holder.commentList.getAdapter();
        ThreeCommentListAdapter adapter1;
        
        if(adapter == null){
        	adapter1 = new ThreeCommentListAdapter(mContext);
        	holder.commentList.setAdapter(adapter1);
        }else{
        	adapter1 = (ThreeCommentListAdapter) holder.commentList.getAdapter();	
        }
        // Marker rows hide the whole body and get no tags, text or listeners.
        if(!dm.photoId.equals("-100")){
        	holder.normal.setVisibility(View.VISIBLE);
        	// Positions are tagged again on every bind, because a recycled row may now show a
        	// different post. The shared listeners depend on these tags being current.
        	holder.praise.setTag(R.string.tag_index, position);
        	holder.comment.setTag(R.string.tag_index, position);
        	holder.more.setTag(R.string.tag_index, position);
        	holder.shareTo.setTag(R.string.tag_index, position);
        	holder.poster.setTag(R.string.tag_index, position);
        	holder.posterName.setTag(R.string.tag_index, position);
        	holder.photo.setTag(R.string.tag_index, position);
        	holder.viewAll.setTag(R.string.tag_index, position);
        	
        	 /*------3条评论------*/
    		if(dm.comments != null && dm.comments.size() > 0)
    		{
    			holder.commentList.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			holder.commentList.setVisibility(View.GONE);		
    		} 
    		// The comment adapter is refilled even when its list is hidden, so it never keeps
    		// comments from a previous post.
    		adapter1.setData(position, dm.comments, this.listener);
    		adapter1.notifyDataSetChanged();
            if (Utily.isStringEmpty(dm.photoName)) {
                holder.mPhotoDetailNameLayout.setVisibility(View.GONE);
            } else {
                holder.mPhotoDetailNameLayout.setVisibility(View.VISIBLE);
                holder.photoName.setText(dm.photoName);
            }
            
            if (Utily.isStringEmpty(dm.model)) {
                holder.model.setVisibility(View.GONE);
            } else {
            	//来自相机型号
                holder.model.setVisibility(View.VISIBLE);
                // A label prefix taken from resources, followed by the device model name.
                holder.model.setText(mContext.getString(R.string.photo_from) + dm.model);
            }
            
            if (Utily.isStringEmpty(dm.postDesc)) {
                holder.mPhotoDetailDescLayout.setVisibility(View.GONE);
            } else {
                holder.mPhotoDetailDescLayout.setVisibility(View.VISIBLE);
                holder.desc.setText(dm.postDesc);
            }
            
            holder.posterName.setText(dm.posterName);
            holder.postTime.setText(dm.postTime);
            // This plain tag holds the URL passed to cacheImageLazy. It is separate from the index
            // tag stored under R.string.tag_index.
            holder.photo.setTag(dm.posterPhotoUrl);
            
            // If the cache returns a bitmap right away, it replaces the placeholder. A null return
            // leaves the placeholder that was set above.
            Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, holder.photo, dm.posterPhotoUrl, 0, 0, null);
            if(bmp != null)
            	holder.photo.setImageBitmap(bmp);
            holder.praise.setOnClickListener(praiseClickListener);
            holder.comment.setOnClickListener(commentClickListener);
            holder.more.setOnClickListener(moreClickListener);
            holder.shareTo.setOnClickListener(shareToClickListener);
            
            // Own posts hide the more button except in picture-zone mode. Posts by anyone else
            // always show it.
            if (dm.authorId.equals(Global.sLoginReturnParam.uid)) {
                holder.more.setVisibility(View.GONE);
                if(mAdapterFor == DYNAMIC_ADAPTER_FOR_PICZONE) {
                	holder.more.setVisibility(View.VISIBLE);
                }
            } else {
            	holder.more.setVisibility(View.VISIBLE);
            }
            holder.posterName.setOnClickListener(posterClickListener);
            holder.poster.setOnClickListener(posterClickListener);
            holder.photo.setOnClickListener(photoClickListener);
            holder.viewAll.setOnClickListener(viewAllClickListener);
            
            // The praise background is always set to the drawable that a successful praise request
            // uses, whatever the model's isPraise value is.
            holder.praise.setBackgroundResource(R.drawable.frd_btn_up1);
            // The resource string is a format that takes the comment count, and the result is
            // parsed as HTML before display. With no comments, the link is hidden.
            if(dm.commentCount > 0){
            	String string = mContext.getString(R.string.view_all_comment);
            	String result = String.format(string, dm.commentCount);
            	holder.viewAll.setText(Html.fromHtml(result));
                holder.viewAll.setVisibility(View.VISIBLE);
            }else{
                holder.viewAll.setVisibility(View.GONE);
            }
            
            // Every category is checked, and each match overwrites the text, so the last matching
            // code wins. If nothing matches, the text is not set here.
            int i = 0;
            for(i = 0; i < Global.sLoginReturnParam.photoCategory.size(); i++){
            	if(dm.category.equals(Global.sLoginReturnParam.photoCategory.get(i).code)){
            		holder.photoCategory.setText(mContext.getString(R.string.photo_category) + 
            				Global.sLoginReturnParam.photoCategory.get(i).name);
            	}
            }
            
            // Counts above 10000 get a trailing plus, so 12345 shows "12345+" while exactly 10000
            // shows "10000". The praise handler differs: it shows "10000+" for any count from
            // 10000 up.
            int cnt = dm.commentCount;
            String str = String.valueOf(cnt);
            if (cnt > 10000) {
                str = str + "+";
            }
            holder.comment.setText(str);
            
            cnt = dm.praiseCount;
            str = String.valueOf(cnt);
            if (cnt > 10000) {
                str = str + "+";
            }
            holder.praise.setText(str);
            
            // Hidden first, then shown only for a shared post. setText resets the label, so append
            // adds the name only once per bind.
            holder.shareFrom.setVisibility(View.GONE);
            if (!Utily.isStringEmpty(dm.srcAuthorName)) {
                holder.shareFrom.setVisibility(View.VISIBLE);
                holder.shareFrom.setText(R.string.photo_share_from);
                String fromName = dm.srcAuthorName;
                // The name carries three spans across its full length: a clickable span holding
                // the source author's id, a colour, and a 1.1 times size. Only the click span is
                // inclusive at its start.
                SpannableString spStr = new SpannableString(fromName);
                TextViewWithHref clickSpan = new TextViewWithHref(holder.shareFrom, dm.srcAuthorId, shareFromNameClickListener);
                spStr.setSpan(clickSpan, 0, fromName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spStr.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.meeting_item_title_text_color)), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spStr.setSpan(new RelativeSizeSpan(1.1f), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.shareFrom.append(spStr);
            }

            // The location row is shown only when an address is present.
            if (!Utily.isStringEmpty(dm.address)) {
                holder.locationLayout.setVisibility(View.VISIBLE);
                holder.location.setText(dm.address);
            } else {
                holder.locationLayout.setVisibility(View.GONE);
            }
        }else{
        	holder.normal.setVisibility(View.GONE);
        }
        
        return convertView;
    }


    /**
     * The view passed in must be an XListView. Pull-load starts off and is enabled only later,
     * when notifyDataSetChanged finds a marker entry.
     */
    public void setXListView(View listView) {
		mXListView = (XListView) listView;

		if (mXListView != null) {
			mXListView.setPullLoadEnable(false);
		}
	}
    
    /**
     * Views of one row, looked up once when it is inflated. loadMore is never assigned anywhere in
     * this adapter.
     */
    class ViewHolder {
    	public RelativeLayout poster;
        public TextView posterName;
        public TextView postTime;
        public ImageView photo;
        public TextView desc;
        public TextView model;
        public Button praise;
        public Button comment;
        public Button more;
        public Button shareTo;
        public ImageView icon;
        public TextView loadMore;
        public TextView location;
        public TextView viewAll;
        
        public LinearLayout locationLayout;
        public TextView photoName;
        public TextView photoCategory;
        public RelativeLayout normal;
        public TextView shareFrom;
        public ListViewInScrollView  commentList;
        private LinearLayout mPhotoDetailNameLayout;
        private LinearLayout mPhotoDetailDescLayout;
    }
}
