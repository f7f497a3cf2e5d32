/*
 * Binds a list of activity records to the rows of a list view. Each row shows a banner, a photo
 * count, join and detail buttons, and up to four thumbnails in each of several strips: everyone's
 * photos, the user's own, prizes, a custom group and winning works. getView creates or reuses a
 * row through a ViewHolder and stamps the row position onto every clickable view as a tag. It then
 * asks one shared ImageCache to load each picture lazily, painting a cached bitmap at once or
 * later through the getImageFinished callbacks. The click listeners read those tags back, look the
 * record up in the same data list, and open image-list, detail, chat, invite or browser screens,
 * or hand join taps to the supplied OnViewClickedListener.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activity.ActivityChatActivity;
import com.ct.ipaipai.activity.ActivityDetailActivity;
import com.ct.ipaipai.activity.ActivityImgListActivity;
import com.ct.ipaipai.activity.CommonBrowserActivity;
import com.ct.ipaipai.activity.InviteActivity;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.ActivityHallModel;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as its own ImageCacheListener for the thumbnail slots. The banner uses a separate listener
 * because its target is a RelativeLayout rather than an ImageView.
 */
public class ActivityHallAdapter extends BaseAdapter implements ImageCacheListener
{
	/**
	 * Only TYPE_ALL is tested in getView, where it turns on prize thumbnail loading. Any other
	 * value, TYPE_MY included, leaves the prize slots with their default background.
	 */
	public static final int TYPE_MY = 999;
	public static final int TYPE_ALL = 100;
	private final int TYPE_PRIZE = -1;
	private int type = TYPE_ALL;
	
	/**
	 * Elements are cast to ActivityHallModel on every access, so any other element type fails with
	 * ClassCastException. Positions stored in view tags index into this list, so it must match
	 * what the list view last bound when a tap arrives.
	 */
	private List<Object> mDataHallModels;
	private Context mContext;
	/**
	 * May be null; the join listener checks for null before calling it.
	 */
	private OnViewClickedListener mOnViewClickedListener;
	/**
	 * One cache per adapter, shared by the banner and all thumbnail loads.
	 */
	private ImageCache mImageCache = new ImageCache();

	/**
	 * Caches a row's child views so recycled rows skip findViewById. Each ImageView array holds
	 * exactly four slots, filled when the row is created.
	 */
	class ViewHolder
	{
		public RelativeLayout rlBanner;			//大图
		public TextView tvPicCount;				//总图片数
		public TextView tvPersonCount;			//总参与人数
		public Button btnSecKill;				//秒拍
		public Button btnDetailComm;			//社区
		public Button btnJoin;					//参加该活动
		public Button btnDetail;				//活动详情
		public ImageView[] ivImg;				//图片列表
		public ImageView[] ivPrize;				//奖品列表
		public ImageView[] ivMy;				//我参加的列表
		public ImageView[] ivCus;				//自定义
		public ImageView[] ivWinning;          //获奖作品
		public TextView tvWinning;              //获奖作品文字
		public LinearLayout llWinning;          //获奖作品布局
		public TextView tvPrizeTitle;
		public TextView tvCusTitle;
		public ImageView ivShare;
		public ImageView ivAnnouncement;
		public TextView ivAHAnnouncementTV;
		public TextView ivShareTV;
	}
	
	/**
	 * Only swaps the reference; the caller refreshes the list view afterwards. The list is read
	 * again on every getView and every click.
	 */
	public void setData(List<Object> data)
	{
		mDataHallModels = data;
	}
	
    public ActivityHallAdapter(Context context, int type, OnViewClickedListener clickedListener)
	{
    	this.type = type;
    	mContext = context;
    	mOnViewClickedListener = clickedListener;
	}

	@Override
	public int getCount()
	{
		// A null list reports zero rows, so no rows are requested until setData supplies a list.
		return (null == mDataHallModels ? 0 : mDataHallModels.size());
	}

	@Override
	public Object getItem(int position)
	{
		// Rows are found through positions held in view tags, not through getItem, which returns
		// null for every position.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Binds the record at position to a new or recycled row. A recycled row still holds the
	 * previous record's state. So every slot's listener, tags and background are reset, and the
	 * buttons' enabled states are set again from this record, before the lazily loaded images are
	 * requested.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		ViewHolder viewHolder;
		Bitmap image;
		if (null == convertView)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_hall_item, null);

			viewHolder = new ViewHolder();

			// Four slots per strip. The bind loops below stop at these lengths, so longer lists
			// show only their first four entries.
			viewHolder.ivImg = new ImageView[4];
			viewHolder.ivPrize = new ImageView[4];
			viewHolder.ivMy = new ImageView[4];
			viewHolder.ivCus = new ImageView[4];//自定义
			viewHolder.ivWinning = new ImageView[4];//获奖作品
			
			viewHolder.rlBanner = (RelativeLayout)convertView.findViewById(R.id.rlAHBanner);
			viewHolder.tvPicCount = (TextView)convertView.findViewById(R.id.tvAHTotalNum);
			viewHolder.btnJoin = (Button)convertView.findViewById(R.id.btnAHJoin);
			viewHolder.btnDetail = (Button)convertView.findViewById(R.id.btnAHDetail);
			viewHolder.btnSecKill = (Button)convertView.findViewById(R.id.btnAHSeckill);
			viewHolder.btnDetailComm = (Button)convertView.findViewById(R.id.btnAHComm);
			viewHolder.ivImg[0] = (ImageView)convertView.findViewById(R.id.ivAHImg0);
			viewHolder.ivImg[1] = (ImageView)convertView.findViewById(R.id.ivAHImg1);
			viewHolder.ivImg[2] = (ImageView)convertView.findViewById(R.id.ivAHImg2);
			viewHolder.ivImg[3] = (ImageView)convertView.findViewById(R.id.ivAHImg3);
			
			viewHolder.ivPrize[0] = (ImageView)convertView.findViewById(R.id.ivAHPrize0);
			viewHolder.ivPrize[1] = (ImageView)convertView.findViewById(R.id.ivAHPrize1);
			viewHolder.ivPrize[2] = (ImageView)convertView.findViewById(R.id.ivAHPrize2);
			viewHolder.ivPrize[3] = (ImageView)convertView.findViewById(R.id.ivAHPrize3);
			
			
			viewHolder.ivMy[0] = (ImageView)convertView.findViewById(R.id.ivAHMy0);
			viewHolder.ivMy[1] = (ImageView)convertView.findViewById(R.id.ivAHMy1);
			viewHolder.ivMy[2] = (ImageView)convertView.findViewById(R.id.ivAHMy2);
			viewHolder.ivMy[3] = (ImageView)convertView.findViewById(R.id.ivAHMy3);
			
			viewHolder.ivCus[0] = (ImageView)convertView.findViewById(R.id.ivAHCus0);
			viewHolder.ivCus[1] = (ImageView)convertView.findViewById(R.id.ivAHCus1);
			viewHolder.ivCus[2] = (ImageView)convertView.findViewById(R.id.ivAHCus2);
			viewHolder.ivCus[3] = (ImageView)convertView.findViewById(R.id.ivAHCus3);
			
			viewHolder.ivWinning[0] = (ImageView)convertView.findViewById(R.id.ivAHWinning0);
			viewHolder.ivWinning[1] = (ImageView)convertView.findViewById(R.id.ivAHWinning1);
			viewHolder.ivWinning[2] = (ImageView)convertView.findViewById(R.id.ivAHWinning2);
			viewHolder.ivWinning[3] = (ImageView)convertView.findViewById(R.id.ivAHWinning3);
			
			
			viewHolder.tvWinning = (TextView)convertView.findViewById(R.id.tvAHWinning);
			viewHolder.llWinning = (LinearLayout)convertView.findViewById(R.id.llAHWinning);
			
			
			
			
			// Listeners are attached once per created row; the seckill button's listener is
			// replaced again on every bind below.
			viewHolder.btnSecKill.setOnClickListener(onSeckillClickListener);
			viewHolder.btnDetail.setOnClickListener(onDetailClickListener);
			viewHolder.btnJoin.setOnClickListener(onJoinClickListener);
			viewHolder.btnDetailComm.setOnClickListener(onCommClickListener);
			viewHolder.btnDetailComm.setBackgroundDrawable(com.fentelin.utily.Utily.getStateDrawable(R.drawable.activity_hall_detail_comm, R.drawable.activity_hall_detail_comm_s, -1));
			viewHolder.btnDetail.setBackgroundDrawable(com.fentelin.utily.Utily.getStateDrawable(R.drawable.activity_hall_detail, R.drawable.activity_hall_detail_s, -1));
			viewHolder.tvPrizeTitle = (TextView)convertView.findViewById(R.id.tvAHPrizeTitle);
			viewHolder.tvCusTitle = (TextView)convertView.findViewById(R.id.tvAHCustomTitle);
			viewHolder.ivShare = (ImageView)convertView.findViewById(R.id.ivAHInvite);
			viewHolder.ivShare.setOnClickListener(onShareClickListener);
			viewHolder.ivShareTV = (TextView) convertView.findViewById(R.id.ivAHInviteTV);
			viewHolder.ivShareTV.setClickable(true);
			viewHolder.ivShareTV.setOnClickListener(onShareClickListener);
			viewHolder.btnSecKill.setBackgroundDrawable(com.fentelin.utily.Utily.getStateDrawable(R.drawable.activity_hall_seckill, R.drawable.activity_hall_seckill_s, R.drawable.activity_hall_seckill_disable));
			// Starts disabled; the bind step enables it again for each record.
			viewHolder.btnSecKill.setEnabled(false);
			viewHolder.ivAnnouncement = (ImageView)convertView.findViewById(R.id.ivAHAnnouncement);
			viewHolder.ivAHAnnouncementTV = (TextView)convertView.findViewById(R.id.ivAHAnnouncementTV);
			viewHolder.ivAHAnnouncementTV.setClickable(true);
			viewHolder.ivAnnouncement.setOnClickListener(onAnnouncementClickListener);
			viewHolder.ivAHAnnouncementTV.setOnClickListener(onAnnouncementClickListener);
			// Stored so a recycled convertView can recover its holder.
			convertView.setTag(viewHolder);

		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Plain tags carry the row position for the listeners that read v.getTag(). They are
		// refreshed on every bind because a recycled row may have shown another position.
		viewHolder.ivAHAnnouncementTV.setTag(Integer.valueOf(position));
		viewHolder.ivAnnouncement.setTag(Integer.valueOf(position));
		viewHolder.btnSecKill.setTag(Integer.valueOf(position));
		viewHolder.btnDetailComm.setTag(Integer.valueOf(position));
		viewHolder.btnJoin.setTag(Integer.valueOf(position));
		viewHolder.btnDetail.setTag(Integer.valueOf(position));
		// Each strip view gets two keyed tags. tag_id picks the branch in onImgClickListener (3
		// custom, 2 everyone's, -1 prize, 0 mine, 4 winning), and tag_index holds the row
		// position. Keyed tags are kept apart from the plain tag, which later holds the image URL.
		// The default background clears any picture left from the row's previous record.
		for(int i = 0; i < viewHolder.ivCus.length; ++i)
		{
			viewHolder.ivCus[i].setOnClickListener(onImgClickListener);
			viewHolder.ivCus[i].setTag(R.string.tag_id, Integer.valueOf(3));
			viewHolder.ivCus[i].setTag(R.string.tag_index, Integer.valueOf(position));
			viewHolder.ivCus[i].setBackgroundResource(R.drawable.activity_img_default);			
		}
		for(int i = 0; i < viewHolder.ivImg.length; ++i)
		{
			viewHolder.ivImg[i].setOnClickListener(onImgClickListener);
			viewHolder.ivImg[i].setTag(R.string.tag_id, Integer.valueOf(2));
			viewHolder.ivImg[i].setTag(R.string.tag_index, Integer.valueOf(position));
			viewHolder.ivImg[i].setBackgroundResource(R.drawable.activity_img_default);
		}
		for(int i = 0; i < viewHolder.ivPrize.length; ++i)
		{
			viewHolder.ivPrize[i].setOnClickListener(onImgClickListener);
			viewHolder.ivPrize[i].setTag(R.string.tag_id, Integer.valueOf(-1));
			viewHolder.ivPrize[i].setTag(R.string.tag_index, Integer.valueOf(position));
			viewHolder.ivPrize[i].setBackgroundResource(R.drawable.activity_img_default);
		}
		for(int i = 0; i < viewHolder.ivMy.length; ++i)
		{
			viewHolder.ivMy[i].setOnClickListener(onImgClickListener);
			viewHolder.ivMy[i].setTag(R.string.tag_id, Integer.valueOf(0));
			viewHolder.ivMy[i].setTag(R.string.tag_index, Integer.valueOf(position));
			viewHolder.ivMy[i].setBackgroundResource(R.drawable.activity_img_default);
		}
		for(int i = 0; i < viewHolder.ivWinning.length; ++i)
		{
			viewHolder.ivWinning[i].setOnClickListener(onImgClickListener);
			viewHolder.ivWinning[i].setTag(R.string.tag_id, Integer.valueOf(4));
			viewHolder.ivWinning[i].setTag(R.string.tag_index, Integer.valueOf(position));
			viewHolder.ivWinning[i].setBackgroundResource(R.drawable.activity_img_default);
		}
		
		// Unchecked cast; an element that is not an ActivityHallModel throws here.
		ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(position);
		
		// Clears the disabled state set at creation or left by a previous record.
		viewHolder.btnSecKill.setEnabled(true);
		// When the id is not "1", this button becomes an activity-photos button routed through
		// onImgClickListener with tag_id 5. Id "1" keeps the seckill look and listener, enabled
		// only when the user's own image list is non-empty. ahm.id must be non-null for equals to
		// be called.
		if(!ahm.id.equals("1"))
		{
			viewHolder.btnSecKill.setBackgroundDrawable(com.fentelin.utily.Utily.getStateDrawable(R.drawable.activity_photol_comm,R.drawable.activity_photol_comm_s, R.drawable.activity_photol_comm_s));
			viewHolder.btnSecKill.setText(R.string.activity_pic);
			viewHolder.btnSecKill.setOnClickListener(onImgClickListener);
		}
		else
		{
			if(ahm.myBriefList.size() > 0)
				viewHolder.btnSecKill.setEnabled(true);
			else
				viewHolder.btnSecKill.setEnabled(false);
			viewHolder.btnSecKill.setBackgroundDrawable(com.fentelin.utily.Utily.getStateDrawable(R.drawable.activity_hall_seckill, R.drawable.activity_hall_seckill_s, R.drawable.activity_hall_seckill_disable));
			viewHolder.btnSecKill.setText(R.string.skill);
			viewHolder.btnSecKill.setOnClickListener(onSeckillClickListener);
		}
		// The keyed tags serve the onImgClickListener path, while onSeckillClickListener reads the
		// plain position tag set above, so both paths find the row.
		viewHolder.btnSecKill.setTag(R.string.tag_id, Integer.valueOf(5));
		viewHolder.btnSecKill.setTag(R.string.tag_index, Integer.valueOf(position));
		viewHolder.ivShareTV.setTag(Integer.valueOf(position));
		viewHolder.ivShare.setTag(Integer.valueOf(position));
		//活动头部背景
		viewHolder.rlBanner.setTag(ahm.bannerUrl);
		image = mImageCache.cacheImageLazy(mContext, bannerImageCacheListener, viewHolder.rlBanner, ahm.bannerUrl, 0, 0, null);
		if(null != image)
		{
			bannerImageCacheListener.getImageFinished(1, viewHolder.rlBanner, image, mImageCache);
		}

		// Renders the label and the count in small type, with the count in red inside parentheses;
		// for imgCount 12 the text ends with (12).
		String newMessageInfo = "<font color='black'><small>照片数</small></font>" + "<font  color='red'><small>(" + String.valueOf(ahm.imgCount) + ")</small></font>";
		viewHolder.tvPicCount.setText(Html.fromHtml(newMessageInfo));
		// State "0" turns the join button into a prize-photos button and "1" into an enabled join
		// button; any other state disables it. onJoinClickListener branches on the same two state
		// values.
		if("0".equals(ahm.state))
		{
			viewHolder.btnJoin.setEnabled(true);
			viewHolder.btnJoin.setBackgroundResource(R.drawable.activity_hall_prize);
			viewHolder.btnJoin.setText(R.string.prize_pic);
		}
		else if("1".equals(ahm.state))
		{				
			viewHolder.btnJoin.setEnabled(true);
			viewHolder.btnJoin.setBackgroundResource(R.drawable.activity_hall_join);
			viewHolder.btnJoin.setText(R.string.join_activity);
			
		}
		else
		{
			viewHolder.btnJoin.setBackgroundResource(R.drawable.activity_hall_join1);
			viewHolder.btnJoin.setText(R.string.join_activity);
			viewHolder.btnJoin.setEnabled(false);
		}
		
		//活动参加判定
		
		List<String> myActivityJoinList = new Vector<String>();
		for(int i=0;i<Global.sLoginReturnParam.currentActivity.size();i++)
		{
			myActivityJoinList.add(Global.sLoginReturnParam.currentActivity.get(i).id);
		}
		
		//如果包含此活动就把参加按钮置为能点状态
		if(myActivityJoinList.contains(ahm.id))
		{
			// This check runs after the state branch and sets the button again. So membership
			// alone decides its final enabled state, background and text, while the listener still
			// branches on ahm.state.
			viewHolder.btnJoin.setEnabled(true);
			viewHolder.btnJoin.setBackgroundResource(R.drawable.activity_hall_join);
			viewHolder.btnJoin.setText(R.string.join_activity);
			
		}
		else
		{
			viewHolder.btnJoin.setBackgroundResource(R.drawable.activity_hall_join1);
			viewHolder.btnJoin.setText(R.string.join_activity);
			viewHolder.btnJoin.setEnabled(false);
		}
		// With extendInfo, the custom title and all four custom slots are shown even if some
		// miniImg fields are empty; those slots keep the default background. Without extendInfo,
		// the whole custom strip is hidden, which also undoes a visible strip on a recycled row.
		if(null != ahm.extendInfo)
		{
			viewHolder.tvCusTitle.setVisibility(View.VISIBLE);
			for(int i = 0; i < 4; ++i)
			{
				viewHolder.ivCus[i].setVisibility(View.VISIBLE);
			}
			viewHolder.tvCusTitle.setText(String.format("%s:", ahm.extendInfo.name));
			if(!TextUtils.isEmpty(ahm.extendInfo.miniImg1))
			{
				viewHolder.ivCus[0].setTag(ahm.extendInfo.miniImg1);
				// Thumbnails use this adapter as the listener, so late loads land in
				// getImageFinished below.
				image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivCus[0], ahm.extendInfo.miniImg1, 0, 0, null);
				if(null != image)
				{
					getImageFinished(1, viewHolder.ivCus[0], image, mImageCache);
				}
			}
			if(!TextUtils.isEmpty(ahm.extendInfo.miniImg2))
			{
				viewHolder.ivCus[1].setTag(ahm.extendInfo.miniImg2);
				image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivCus[1], ahm.extendInfo.miniImg2, 0, 0, null);
				if(null != image)
				{
					getImageFinished(1, viewHolder.ivCus[1], image, mImageCache);
				}
			}
			if(!TextUtils.isEmpty(ahm.extendInfo.miniImg3))
			{
				viewHolder.ivCus[2].setTag(ahm.extendInfo.miniImg3);
				image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivCus[2], ahm.extendInfo.miniImg3, 0, 0, null);
				if(null != image)
				{
					getImageFinished(1, viewHolder.ivCus[2], image, mImageCache);
				}
			}
			if(!TextUtils.isEmpty(ahm.extendInfo.miniImg4))
			{
				viewHolder.ivCus[3].setTag(ahm.extendInfo.miniImg4);
				image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivCus[3], ahm.extendInfo.miniImg4, 0, 0, null);
				if(null != image)
				{
					getImageFinished(1, viewHolder.ivCus[3], image, mImageCache);
				}
			}
		}
		else
		{
			viewHolder.tvCusTitle.setVisibility(View.GONE);
			for(int i = 0; i< 4; ++i)
			{
				viewHolder.ivCus[i].setVisibility(View.GONE);
			}
		}
		// Fills at most the smaller of the list size and four. With two own images, for example,
		// slots 2 and 3 keep the default background set earlier.
		for(int i = 0; i < ahm.myBriefList.size() && i < viewHolder.ivMy.length; ++i)
		{
			viewHolder.ivMy[i].setTag(ahm.myBriefList.get(i).miniImgUrl1);
			image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivMy[i], ahm.myBriefList.get(i).miniImgUrl1, 0, 0, null);
			if(null != image)
			{
				getImageFinished(1, viewHolder.ivMy[i], image, mImageCache);
			}
		}
		for(int i = 0; i < ahm.imageBriefList.size() && i < viewHolder.ivImg.length; ++i)
		{
			viewHolder.ivImg[i].setTag(ahm.imageBriefList.get(i).miniImgUrl1);
			image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivImg[i], ahm.imageBriefList.get(i).miniImgUrl1, 0, 0, null);
			if(null != image)
			{
				getImageFinished(1, viewHolder.ivImg[i], image, mImageCache);
			}
		}
		
		// Reset to visible first, since a recycled row may have hidden the winning strip.
		viewHolder.tvWinning.setVisibility(View.VISIBLE);
		viewHolder.llWinning.setVisibility(View.VISIBLE);
		
		//获奖作品
		if(ahm.winningList!=null && ahm.winningList.size()>0)
		{
			// The check above treats a null and an empty winningList alike, hiding the whole
			// strip.
			for(int i = 0; i < ahm.winningList.size() && i < viewHolder.ivWinning.length; ++i)
			{
				viewHolder.ivWinning[i].setTag(ahm.winningList.get(i).miniImgUrl);
				image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivWinning[i], ahm.winningList.get(i).miniImgUrl, 0, 0, null);
				if(null != image)
				{
					getImageFinished(1, viewHolder.ivWinning[i], image, mImageCache);
				}
			}
			
		}
		else
		{
			viewHolder.tvWinning.setVisibility(View.GONE);
			viewHolder.llWinning.setVisibility(View.GONE);
		}
		
		if(type == TYPE_ALL)
		{
			// Prize thumbnails load only in TYPE_ALL mode, and prizeList must be non-null here.
			viewHolder.tvPrizeTitle.setVisibility(View.VISIBLE);
			for(int i = 0; i < ahm.prizeList.size() && i < viewHolder.ivPrize.length; ++i)
			{
				viewHolder.ivPrize[i].setTag(ahm.prizeList.get(i).picUrl);				
				image = mImageCache.cacheImageLazy(mContext, this, viewHolder.ivPrize[i], ahm.prizeList.get(i).picUrl, 0, 0, null);				
				if(null != image)
				{
					 getImageFinished(1, viewHolder.ivPrize[i], image, mImageCache);
				}				
			}
		}
		
		return convertView;
	}
	
	//进入该活动的照片列表
	private void goActivityImageList(ActivityHallModel ahm, int type)
	{
		// The type argument is the tag_id of the tapped view: 2 everyone's, 0 mine, 1 prize (from
		// the join button), 3 custom, 4 winning, 5 activity photos. It chooses the screen title
		// and, for 3 and 4, the source URL, and is passed on as extra_type.
		Intent intent = new Intent(mContext, ActivityImgListActivity.class);
		if(type == 2)
		{
			intent.putExtra("extra_name", mContext.getString(R.string.hot_new));
		}
		else if(type == 0)
		{
			intent.putExtra("extra_name", mContext.getString(R.string.my_pic));
		}
		else if(type==1)
		{
			intent.putExtra("extra_name", mContext.getString(R.string.prize_pic));
		}
		else if(3 == type)
		{
			// Callers pass type 3 only after checking that extendInfo and its url exist.
			intent.putExtra("extra_name", ahm.extendInfo.name);
			intent.putExtra("extra_url", ahm.extendInfo.url);
		}
		else if(4 == type)
		{
			intent.putExtra("extra_name", mContext.getString(R.string.prize_pic));
			intent.putExtra("extra_url", ahm.prizedImageUrl);
		}
		else if(5 == type)
		{
			intent.putExtra("extra_name", mContext.getString(R.string.activity_pic));
		}
		intent.putExtra("extra_activity_id", ahm.id);
		intent.putExtra("extra_type", type);
		intent.putExtra("extra_activity_name", ahm.name);
		intent.putExtra("extra_activity_banner", ahm.bannerUrl);


		// Dates arrive as yyyy-MM-dd HH:mm:ss and are cut to yyyy-MM-dd for display. If startDate
		// fails to parse, the exception skips the finish parse too, so both dates pass through as
		// the raw strings. A failure on finishDate alone keeps the formatted start.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date dStart = null;
		Date dFinish = null;
		try {
			dStart = sdf.parse(ahm.startDate);
			dFinish = sdf.parse(ahm.finishDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String dateStart = dStart == null ? ahm.startDate : sdfTo.format(dStart);
		String dateFinish = dFinish == null ? ahm.finishDate : sdfTo.format(dFinish);

		// activity_date_from_to is a format string that takes the start date and then the finish
		// date.
		intent.putExtra("extra_activity_time", String.format(mContext.getResources().getString(R.string.activity_date_from_to), dateStart, dateFinish));

		intent.putExtra("extra_activity_state", ahm.state);
		// Launched through ActivityManager, keyed by the target class name.
		ActivityManager.startActivity(intent, ActivityImgListActivity.class.toString());

	}

	//邀请朋友点击事件
	private View.OnClickListener onShareClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The plain tag holds the row position; it is set on both the icon and its text label.
			int position = (Integer)v.getTag();
			ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(position);
			
			Intent intent = new Intent(mContext, InviteActivity.class);

			intent.putExtra("activity_name",ahm.name);
			intent.putExtra("activityId", ahm.id);
			ActivityManager.startActivity(intent,InviteActivity.class.toString());
		}		
	};

	//活动公告
	private View.OnClickListener onAnnouncementClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int position = (Integer)v.getTag();
			ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(position);
			
			Intent intent = new Intent(mContext,CommonBrowserActivity.class);
			// Built from the server base and the notice path, with the activity id as a query
			// parameter. It is launched directly from the context rather than through
			// ActivityManager.
			String url = Global.SERVER_URL+Global.Notice;
			url+="?activityId="+ahm.id;
			intent.putExtra("title",mContext.getString(R.string.announcement));
			intent.putExtra("url",url);
			intent.putExtra("showfor", 0);
			mContext.startActivity(intent);

		}		
	};

	private View.OnClickListener onImgClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{//将个人图片，大家的图片，更多照片，活动详情主页分类
			// Both keyed tags are set on every strip view and on the seckill button; a view
			// without them would fail when unboxing the null tag.
			int id = (Integer)v.getTag(R.string.tag_id);
			int position = (Integer)v.getTag(R.string.tag_index);
			ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(position);
			// -1 opens the detail screen in prize mode (type 1, flag "1"). 3 and 4 first check
			// that the destination URL exists and show a toast when it does not. 2, 0 and 5 go
			// straight to the image list, and any other id is ignored.
			if(-1 == id)
			{
				//奖品
				Intent intent = new Intent(mContext, ActivityDetailActivity.class);
				intent.putExtra("activity_id", ahm.id);
				intent.putExtra("type", 1);
				intent.putExtra("flag", "1");
				ActivityManager.startActivity(intent, ActivityDetailActivity.class.toString());
			}
			else if(2 == id || 0 == id)
			{
				goActivityImageList(ahm, id);
			}
			else if(3 == id)
			{
				if(ahm.extendInfo != null && !TextUtils.isEmpty(ahm.extendInfo.url))
				{
					goActivityImageList(ahm, id);
				}
				else
				{
					Toast.makeText(mContext, mContext.getString(R.string.fill_data_error), Toast.LENGTH_SHORT).show();
				}
			}
			else if(4 == id)
			{
				if(TextUtils.isEmpty(ahm.prizedImageUrl))
				{
					Toast.makeText(mContext, mContext.getString(R.string.fill_data_error), Toast.LENGTH_SHORT).show();
				}
				else
				{
					goActivityImageList(ahm, id);
				}
			}
			else if(5 == id)
			{
				goActivityImageList(ahm, id);
			}
		}
    };

    //照片秒拍
    private View.OnClickListener onSeckillClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			int position = (Integer)v.getTag();
			ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(position);
			
			Intent intent = new Intent(mContext, CommonBrowserActivity.class);

			// The URL carries the activity id, the mobile value from the login result and a fixed
			// state of 0.
			String url = Global.SERVER_URL+"seckill/view.action?activityId=";
			url+=ahm.id+"&userName="+Global.sLoginReturnParam.mobile+"&state="+0;
				
			intent.putExtra("title",mContext.getString(R.string.skill));
			intent.putExtra("url",url);
			intent.putExtra("showfor", 0);
			mContext.startActivity(intent);
		}
    };

    //大图去大图页面
    private  View.OnClickListener onBestPicClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// Expects the plain tag to hold the row position, then opens ahm.bestPicUrl in the
			// browser screen under the prize title.
			int position = (Integer)v.getTag();
			ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(position);
			
			Intent intent = new Intent(mContext, CommonBrowserActivity.class);
			intent.putExtra("url",ahm.bestPicUrl);
			intent.putExtra("title",mContext.getString(R.string.prize_pic));
			intent.putExtra("showfor", 0);
			mContext.startActivity(intent);
			
		}
	};
	 /**
	 * 参加活动事件跳转分类
	 */
	private View.OnClickListener onJoinClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// State "0" opens the prize photo list (type 1). State "1" hands the view and row
			// index to the outside listener, if one is set. Other states do nothing.
			int index = (Integer)v.getTag();
			ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(index);
			
			if("0".equals(ahm.state))
			{
				goActivityImageList(ahm, 1);
			}
			else if("1".equals(ahm.state))
			{
				if(mOnViewClickedListener != null)
				{
					mOnViewClickedListener.OnJoinButtonClicked(v, index);
				}				
			}		
		}		
	};
	
	/**
	 * 活动详情
	 */
	private View.OnClickListener onDetailClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			// Opens the detail screen as type 0 with the record's own flag, whereas prize
			// thumbnails use type 1 and flag "1".
			int index = (Integer)v.getTag();
			ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(index);
			
			Intent intent = new Intent(mContext, ActivityDetailActivity.class);
			intent.putExtra("activity_id", ahm.id);
			intent.putExtra("type", 0);
			intent.putExtra("flag", ahm.flag);
			ActivityManager.startActivity(intent,ActivityDetailActivity.class.toString());
		}
		
	};
	
	
	
	private View.OnClickListener onCommClickListener = new 
			View.OnClickListener(){
		
		@Override
			public void onClick(View v) {
				// Opens the activity's chat screen, passing only the activity id.
				int index = (Integer)v.getTag();
				ActivityHallModel ahm = (ActivityHallModel)mDataHallModels.get(index);
				
				Intent intent = new Intent(mContext,ActivityChatActivity.class);
				intent.putExtra("activity_id", ahm.id);
				ActivityManager.startActivity(intent,ActivityChatActivity.class.toString());
			}
	};



	/**
	 * Implemented by the host to handle joining; index is the row position in the data list.
	 */
	public interface OnViewClickedListener
	{
		void OnJoinButtonClicked(View v, int index);
	}

	@Override
	public void getImageFinished(int state, Object target, Bitmap bitmap,
			ImageCache cache) {
		// State 0 means no bitmap arrived, so the slot keeps its default background. Otherwise the
		// image bitmap is cleared and the loaded bitmap becomes the background, replacing the
		// default set in getView. target must be an ImageView.
		if(state != 0)
		{
			ImageView imageView = (ImageView)target;
			imageView.setImageBitmap(null);
			imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}
	

	/**
	 * Separate listener for the banner, whose target is a RelativeLayout. The bitmap is given top
	 * corners rounded with radius 10 before use. If that throws, including running out of memory,
	 * the default banner picture is shown instead.
	 */
	public ImageCacheListener bannerImageCacheListener = new ImageCacheListener()
	{

		@Override
		public void getImageFinished(int nState, Object target, Bitmap bitmap,ImageCache cache)
		{
			RelativeLayout rlLayout = (RelativeLayout)target;
			if(0 != nState)
			{
				try
				{
					rlLayout.setBackgroundDrawable(new BitmapDrawable(Utily.getTopRoundCornerImage(bitmap, 10)));
				}
				catch (OutOfMemoryError e)
				{
					rlLayout.setBackgroundResource(R.drawable.activity_hall_default_pic);
				}
				catch (Exception e)
				{
					rlLayout.setBackgroundResource(R.drawable.activity_hall_default_pic);
				}
			}
		}
	};

}
