/*
 * Binds a list of DynamicModel posts to rows of an XListView, showing poster, photo, description,
 * category, counts, location, share source and a nested list of comments in each row. The caller
 * hands in the list and a BtnPressedListener through setData and the list view through
 * setXListView. The list stays the caller's own, and notifyDataSetChanged removes from it an entry
 * whose photoId is "-100", using its presence to switch pull-to-load on or off. Each clickable
 * view carries its row position under the R.string.tag_index key, so the shared click listeners
 * read that position back and look the post up in the same list, then either start another screen
 * or hand off to the listener.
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

public class DynamicAdapter1 extends BaseAdapter{
	/**
	 * Values for mAdapterFor; with the picture-zone value the more button stays visible even on
	 * the signed-in user's own posts.
	 */
	public static final int DYNAMIC_ADAPTER_FOR_DYNAMIC = 0;
	public static final int DYNAMIC_ADAPTER_FOR_PICZONE = 1;

    private List<DynamicModel> mDataHallModels;
    private Activity mContext;
    private ImageCache mImageCache = new ImageCache();
    private BtnPressedListener listener;
    /**
     * One of the two constants above, fixed at construction.
     */
    private int mAdapterFor;
    /**
     * Mirrors whether pull-to-load is on; notifyDataSetChanged recomputes it from the presence of
     * the placeholder entry.
     */
    private boolean isPullLoad;
	private XListView mXListView;
	/**
	 * Records the flag and pushes it to the list view only when one is attached; with no list view
	 * the flag is just stored.
	 */
	public void setPullLoad(boolean isPullLoad){
		this.isPullLoad = isPullLoad;
		if(mXListView!=null)
			mXListView.setPullLoadEnable(isPullLoad);
	}
	/**
	 * 
	 * @param context
	 * @param adapterFor 是本适配器用在了图片专区还是动态上
	 */
    public DynamicAdapter1(Activity context,int adapterFor) {
        // The activity is used to inflate rows, read resources, start screens, look up images and
        // send requests.
        mContext = context;
        mAdapterFor = adapterFor;
    }

    /**
     * Keeps a reference to the caller's list, not a copy, so the placeholder removal in
     * notifyDataSetChanged changes the caller's list too; the listener receives the more and share
     * button presses and is handed on to each row's comment adapter.
     */
    public void setData(List<DynamicModel> data,BtnPressedListener lis) {
        mDataHallModels = data;
        listener = lis;
    }
    
    @Override  
    public void notifyDataSetChanged() {   
    	super.notifyDataSetChanged();
    	
        // With no list or no list view attached, the placeholder stays in the list and the
        // pull-load state is untouched, so getView may still meet the "-100" entry.
        if(mDataHallModels==null||mXListView==null)
        	return;
        isPullLoad = false;
        // the "-100" placeholder item marks that more data can be pulled
        for(DynamicModel mode:mDataHallModels){
        	if(mode.photoId.equals("-100")){
        		// Only the first placeholder is removed, and the break right after remove stops
        		// the for-each loop before its iterator steps over the changed list. Example: 20
        		// posts plus one "-100" entry leave 20 posts with pull-load enabled; 20 posts
        		// alone leave pull-load disabled.
        		mDataHallModels.remove(mode);
        		isPullLoad = true;
        		break;
        	}
        }
        mXListView.setPullLoadEnable(isPullLoad);
    }
    
    public void clearData(){
    	// Dropping the list makes getCount return 0; notifyDataSetChanged then returns early
    	// because the list is null, so pull-load is switched off explicitly afterwards.
    	mDataHallModels = null;
    	notifyDataSetChanged();
    	setPullLoad(false);
    }  

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return mDataHallModels == null ? 0 : mDataHallModels.size();
    }
    
    @Override
    public Object getItem(int position) {
    	return mDataHallModels.get(position);
    }
    
    @Override
    public long getItemId(int position) {
    	// Row ids are just positions, so they shift whenever the list changes.
    	return position;
    }

    /**
     * Caches a row's child views in the row's tag so findViewById runs only when a row is first
     * inflated; recycled rows reuse these references.
     */
    class ViewHolder {
        public RelativeLayout poster;
        public TextView posterName;
        public TextView postTime;
        public ImageView photo;
        public Button praise;
        public Button comment;
        public Button more;
        public ImageView icon;
        public TextView desc;
        public TextView location;
        public TextView loadMore;
        public TextView photoName;
        public TextView model;
        public TextView photoCategory;
        public TextView shareFrom;
        public TextView viewAll;
        public LinearLayout locationLayout;
        public RelativeLayout normal;
        public Button shareTo;
        public ListViewInScrollView commentList;
        private LinearLayout mPhotoDetailDescLayout;
        private LinearLayout mPhotoDetailNameLayout;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	if(mXListView!=null){
    		mDataHallModels.size();
    	}
        final DynamicModel dm = mDataHallModels.get(position);
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.dynamic_item, null);
            holder = new ViewHolder();
            holder.poster = (RelativeLayout)convertView.findViewById(R.id.dynamic_poster);
            holder.posterName = (TextView)convertView.findViewById(R.id.dynamic_poster_name);
            holder.postTime = (TextView)convertView.findViewById(R.id.dynamic_poster_time);
            holder.photo = (ImageView)convertView.findViewById(R.id.dynamic_photo);
            holder.desc = (TextView)convertView.findViewById(R.id.dynamic_photo_desc);
            holder.praise = (Button)convertView.findViewById(R.id.praise_btn);
            holder.comment = (Button)convertView.findViewById(R.id.comment_btn);
            holder.more = (Button)convertView.findViewById(R.id.more_btn);
            holder.icon = (ImageView)convertView.findViewById(R.id.dynamic_poster_icon);
            holder.location = (TextView)convertView.findViewById(R.id.dynamic_photo_location);
            holder.viewAll = (TextView)convertView.findViewById(R.id.dynamic_view_all_comment);
            holder.locationLayout = (LinearLayout)convertView.findViewById(R.id.dynamic_photo_location_layout);
            holder.photoName = (TextView)convertView.findViewById(R.id.dynamic_photo_name);
            holder.model = (TextView)convertView.findViewById(R.id.dynamic_device_model);
            holder.photoCategory = (TextView)convertView.findViewById(R.id.dynamic_photo_category);
            holder.normal = (RelativeLayout)convertView.findViewById(R.id.normal);
            holder.shareFrom = (TextView)convertView.findViewById(R.id.dynamic_photo_share_from);
            holder.mPhotoDetailDescLayout= (LinearLayout)convertView.findViewById(R.id.dynamic_photo_desc_layout);
            holder.mPhotoDetailNameLayout= (LinearLayout)convertView.findViewById(R.id.dynamic_photo_name_layout);
            holder.shareTo = (Button)convertView.findViewById(R.id.share_to);
            holder.commentList = (ListViewInScrollView)convertView.findViewById(R.id.comment_listview);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // A recycled row still shows the previous post's images, so both are reset to defaults
        // before this post's images are looked up.
        holder.photo.setImageResource(R.drawable.default_photo1);
        holder.icon.setImageResource(R.drawable.person_default);
        
        // Each inflated row gets one nested comment adapter, created on its first bind and kept on
        // the row's comment list, then reused with new data on every later bind.
        ThreeCommentListAdapter adapter = (ThreeCommentListAdapter) holder.commentList.getAdapter();
        if(adapter==null){
        	adapter = new ThreeCommentListAdapter(mContext);
            holder.commentList.setAdapter(adapter);
        }else{
        	adapter = (ThreeCommentListAdapter) holder.commentList.getAdapter();
        }        
        
        // The pull-load placeholder gets a row with its normal content hidden and is returned
        // before any tags, texts or listeners are set for it.
        if(dm.photoId.equals("-100")){
        	holder.normal.setVisibility(View.GONE);
        	return convertView;
        }
        holder.normal.setVisibility(View.VISIBLE);
		
        // The position goes into a keyed tag so the shared listeners can find the post; this keyed
        // slot is separate from the plain tags set below on the photo and icon, which hold image
        // URLs.
        holder.praise.setTag(R.string.tag_index, position);
        holder.comment.setTag(R.string.tag_index, position);
        holder.more.setTag(R.string.tag_index, position);
        holder.shareTo.setTag(R.string.tag_index, position);
        holder.poster.setTag(R.string.tag_index, position);
        holder.posterName.setTag(R.string.tag_index, position);
        holder.photo.setTag(R.string.tag_index, position);
        holder.viewAll.setTag(R.string.tag_index, position);
        // A null or empty comment list hides the nested list, yet its adapter is still handed this
        // post's comments below.
        if(dm.comments!=null&&dm.comments.size()>0){
        	holder.commentList.setVisibility(View.VISIBLE);
        }else{
        	holder.commentList.setVisibility(View.GONE);
        }
        // The nested adapter gets this row's position and the shared listener along with the
        // comments, then refreshes.
        adapter.setData(position, dm.comments, listener);
        adapter.notifyDataSetChanged();
        
      //标题照片名称
		if(Utily.isStringEmpty(dm.photoName)){
			holder.mPhotoDetailNameLayout.setVisibility(View.GONE);
		}else{
			holder.mPhotoDetailNameLayout.setVisibility(View.VISIBLE);
			holder.photoName.setText(dm.photoName);
		}
		//型号
		if(Utily.isStringEmpty(dm.model)){
			holder.model.setVisibility(View.GONE);
		}else{
			holder.model.setVisibility(View.VISIBLE);
			// The model line is the photo_from string followed by the model text.
			holder.model.setText(mContext.getString(R.string.photo_from)+dm.model);
		}
        if(Utily.isStringEmpty(dm.postDesc)){
        	holder.mPhotoDetailDescLayout.setVisibility(View.GONE);
        }else{
            holder.mPhotoDetailDescLayout.setVisibility(View.VISIBLE);
            holder.desc.setText(dm.postDesc);
        }
        holder.posterName.setText(dm.posterName);
        holder.postTime.setText(dm.postTime);
        
        // The photo's plain tag holds the URL passed to the image cache; a bitmap returned at once
        // replaces the default image, otherwise the default set above stays.
        holder.photo.setTag(dm.posterPhotoUrl);
        Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, holder.photo, dm.posterPhotoUrl, 0, 0, null);
        if(bmp != null) {
            holder.photo.setImageBitmap(bmp);
        }
        
        // Same lookup for the poster's avatar.
        holder.icon.setTag(dm.avatar);
        bmp = mImageCache.cacheImageLazy(mContext, null, holder.icon, dm.avatar, 0, 0, null);
        if(bmp != null) {
            holder.icon.setImageBitmap(bmp);
        }
        holder.praise.setOnClickListener(praiseClickListener);
        holder.comment.setOnClickListener(commentClickListener);
        holder.more.setOnClickListener(moreClickListener);
        holder.shareTo.setOnClickListener(shareToClickListener);
        // The more button is hidden on the signed-in user's own posts in the dynamic feed but
        // shown on every post in the picture zone.
        if(dm.authorId.equals(Global.sLoginReturnParam.uid)) {
            holder.more.setVisibility(View.GONE);
            if(mAdapterFor == DYNAMIC_ADAPTER_FOR_PICZONE){
                holder.more.setVisibility(View.VISIBLE);            	
            }
        } else {
            holder.more.setVisibility(View.VISIBLE);
        }
        holder.posterName.setOnClickListener(posterClickListener);
        holder.poster.setOnClickListener(posterClickListener);
        holder.photo.setOnClickListener(photoClickListener);
        holder.viewAll.setOnClickListener(viewAllClickListener);
        holder.praise.setBackgroundResource(R.drawable.frd_btn_up1);
        
        // The view-all link appears only with at least one comment; the count is formatted into
        // the view_all_comment string and read as HTML.
        if(dm.commentCount>0){
        	String str = String.format(mContext.getString(R.string.view_all_comment),dm.commentCount);
        	holder.viewAll.setText(Html.fromHtml(str));
        	holder.viewAll.setVisibility(View.VISIBLE);
        }else{
        	holder.viewAll.setVisibility(View.GONE);
        }
        
        // Looks for the category whose code matches the post's category; with no break, the last
        // match sets the text when codes repeat, and with no match the text is not changed here.
        for(int i=0;i<Global.sLoginReturnParam.photoCategory.size();i++){
			if(dm.category.equals(Global.sLoginReturnParam.photoCategory.get(i).code)){
				holder.photoCategory.setText(mContext.getString(R.string.photo_category)+Global.sLoginReturnParam.photoCategory.get(i).name);
			}
		}
        
        // Counts above 10000 get a plus after the exact number: 10000 shows "10000", 10001 shows
        // "10001+".
        int cnt = dm.commentCount;
        String str = String.valueOf(cnt);
        if(cnt>10000){
        	str = str+"+";
        }
		holder.comment.setText(str);
        cnt = dm.praiseCount;
        str = String.valueOf(cnt);
        if(cnt>10000){
        	str = str+"+";
        }
		holder.praise.setText(str);

		// Hidden first and shown again only for reposts, since the row may be a recycled one that
		// showed a share source.
		holder.shareFrom.setVisibility(View.GONE);
       	if(!Utily.isStringEmpty(dm.srcAuthorName)){
            SpannableString spStr;
            
            holder.shareFrom.setVisibility(View.VISIBLE);
            // Sets the fixed label, then appends the source author's name with a click span
            // carrying the author id, the title text color and 1.1 times the text size, each span
            // covering the whole name.
            holder.shareFrom.setText(R.string.photo_share_from);
            String fromName = dm.srcAuthorName;
            spStr = new SpannableString(fromName);
            TextViewWithHref clickSpan = new TextViewWithHref(holder.shareFrom,dm.srcAuthorId,shareFromNameClickListener);
            spStr.setSpan(clickSpan,0,fromName.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spStr.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.meeting_item_title_text_color)), 0, fromName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spStr.setSpan(new RelativeSizeSpan(1.1f),0, fromName.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.shareFrom.append(spStr);
        }
        
		// The location row shows only for a non-empty address.
		if(!Utily.isStringEmpty(dm.address)){
			holder.locationLayout.setVisibility(View.VISIBLE);
	        holder.location.setText(dm.address);
		}else{
			holder.locationLayout.setVisibility(View.GONE);
		}
        
        return convertView;
    }
    
    private TextViewWithHref.TextViewWithHrefClickListener shareFromNameClickListener = new TextViewWithHref.TextViewWithHrefClickListener(){

		@Override
		public void onHrefClicked(String href) {
			// The href is the source author id given to the span in getView; it opens that user's
			// profile screen.
			String authorId = href;
			Intent intent = new Intent(mContext, OtherInfoActivity.class);
			intent.putExtra("viewer_id", authorId);
			ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
		}
    	
    };

    private View.OnClickListener viewAllClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Reads back the position set by getView; the post is looked up in the current list at
            // click time.
            int index = (Integer)v.getTag(R.string.tag_index);
            Intent intent = new Intent(mContext, CommentListActivity.class);
            intent.putExtra("linkId", mDataHallModels.get(index).photoId);
            // Tells the comment list screen whether the signed-in user wrote this post.
            if(mDataHallModels.get(index).authorId.equals(Global.sLoginReturnParam.uid))
            	intent.putExtra("if_auther", true);
            else
            	intent.putExtra("if_auther", false);
            intent.putExtra("type", "1");
            // The position is passed as a string, not an int.
            intent.putExtra("index", String.valueOf(index));
            ActivityManager.startActivity(intent, CommentListActivity.class.toString());
        }
    };
    
    private View.OnClickListener moreClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The more and share buttons only forward the view and position to the listener given
            // to setData.
            int index = (Integer)v.getTag(R.string.tag_index);
            listener.onMoreBtnPressed(v, index);
        }
    };
    
    private View.OnClickListener shareToClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag(R.string.tag_index);
            listener.onShareToBtnPressed(v, index);
        }
    };
    
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag(R.string.tag_index);
            // Opens CommentActivity for this photo with the same photo id, type and string
            // position as the view-all link.
            Intent intent = new Intent(mContext, CommentActivity.class);
            intent.putExtra("linkId", mDataHallModels.get(index).photoId);
            intent.putExtra("type", "1");
            intent.putExtra("index", String.valueOf(index));
            ActivityManager.startActivity(intent, CommentActivity.class.toString());
        }
    };
    
    /**
     * One dialog for the whole adapter, shown while a praise request is pending.
     */
    WaittingDialog mWaittingDialog = new WaittingDialog();
    private View.OnClickListener praiseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag(R.string.tag_index);
            final Button praiseButton = (Button)v;            
            final DynamicModel dm = mDataHallModels.get(index);
            
            // Praising one's own post does nothing; for anyone else's, the photo id is posted to
            // the praise URL.
            if(!dm.authorId.equals(Global.sLoginReturnParam.uid)) {
                List<NameValuePair> params = new Vector<NameValuePair>();
                params.add(new BasicNameValuePair("imageId", dm.photoId));
                mWaittingDialog.show(mContext, null);            
                new BusinessRequest(mContext).request(new BusinessRequestListener(){
                    @Override
                    public void businessRequestDidFinish(int id, int statusCode, String response) {
                        try {
                            // Dismissed before parsing, so the dialog also closes when the
                            // response cannot be parsed.
                            mWaittingDialog.dismiss();
                            JSONObject obj = new JSONObject(response);
                            int retcode = obj.getInt("retcode");
                            // On retcode 0 the post is marked praised and its count raised
                            // locally, so the button updates without a reload; from 10000 on the
                            // text is "10000+", e.g. 9999 becomes 10000 and shows "10000+". Any
                            // other retcode only shows the server message.
                            if(retcode == 0) {
                                Utily.showToast(mContext, obj.getString("retmsg"));
                                dm.isPraise = 1;
                                dm.praiseCount++;
                                praiseButton.setBackgroundResource(R.drawable.frd_btn_up1);
                                int cnt = dm.praiseCount;
                                String str = String.valueOf(cnt);
                                if(cnt>=10000){
                                	str = "10000+";
                                }
                                praiseButton.setText(str);
                            } else {
                                Utily.showToast(mContext, obj.getString("retmsg"));
                            }
                        } catch(Exception e) {
                            
                        }
                    }                    
                }, 0, Utily.getWholeUrl(Global.PRAISE_URL), params);               
            }
        }
    };
    
    private View.OnClickListener posterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag(R.string.tag_index);
            String uid = mDataHallModels.get(index).authorId;
            // The signed-in user's own avatar or name opens their own profile; anyone else's opens
            // the other-user screen with that user's id.
            if(uid.equals(Global.sLoginReturnParam.uid)) {
                Intent intent = new Intent(mContext, MyInfoActivity.class);
                ActivityManager.startActivity(intent, MyInfoActivity.class.toString());
            } else {
                Intent intent = new Intent(mContext, OtherInfoActivity.class);
                intent.putExtra("viewer_id", mDataHallModels.get(index).authorId);
                ActivityManager.startActivity(intent, OtherInfoActivity.class.toString());
            }
        }
    };
    
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer)v.getTag(R.string.tag_index);
            String imgUrl = mDataHallModels.get(index).imgUrl;
            // Opens the full image with its URL and photo id; this screen is started on the
            // activity directly rather than through ActivityManager.
            Intent intent = new Intent(mContext, ViewPhotoActivity.class);
            intent.putExtra("url", imgUrl);
            intent.putExtra("imageId", mDataHallModels.get(index).photoId);
            mContext.startActivity(intent);
        }
    };
	/**
	 * Takes any View but casts it to XListView, so another view type throws ClassCastException
	 * while null is accepted; pull-load starts off until notifyDataSetChanged finds a placeholder.
	 */
	public void setXListView(View xListView) {
		mXListView = (XListView)xListView;
		if(mXListView!=null)
			mXListView.setPullLoadEnable(false);
	}
}
