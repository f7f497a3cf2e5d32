/*
 * Shows a grid of photo-hall categories passed in by the launching intent and opens a detail
 * screen for the tapped one. onCreate reads the "category" list and the "title" string from the
 * intent, gives the same list to an inner adapter and sets the header text. The adapter builds one
 * cell per model with its count, name and an image fetched through ImageCache, falling back to a
 * placeholder drawable. A tap looks up the model at the tapped position in that same list and
 * forwards its name, its code and a full URL built from its relative url.
 */
package com.ct.ipaipai.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.PhotoHallCatModel;
import com.fentelin.imagecache.ImageCache;
import com.fentelin.imagecache.ImageCacheListener;

import java.util.List;

public class PhotoHallCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * The adapter shows this same list instance, so a grid position indexes both; it is null if
	 * the intent carried no "category" extra.
	 */
	private List<PhotoHallCatModel> mDatas;
	
	private PhotoHallCategoryAdapter mAdapter;
	private TextView title;
	private String titleStr;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_hall_category);
        mDatas = (List<PhotoHallCatModel>) getIntent().getSerializableExtra("category");
        titleStr = getIntent().getStringExtra("title");
        
        mAdapter = new PhotoHallCategoryAdapter(this);
        GridView mGridView = (GridView)findViewById(R.id.photo_hall_gridview);
        mGridView.setOnItemClickListener(this);
        
        mAdapter.setData(mDatas);
        mGridView.setAdapter(mAdapter);
        
        title = (TextView)findViewById(R.id.title_center_txt);
        title.setText(titleStr);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PhotoHallCatModel phcm = mDatas.get(position);
		Intent intent = new Intent(this, PhotoHallCatDetailActivity.class);
		intent.putExtra("title", phcm.name);
		intent.putExtra("code", phcm.code);
		String tmpUrl = Utily.getWholeUrl(phcm.url);
		intent.putExtra("url", tmpUrl);
		// ActivityManager identifies the target by the class's toString() form, for example "class
		// com.ct.ipaipai.activity.PhotoHallCatDetailActivity".
		ActivityManager.startActivity(intent, PhotoHallCatDetailActivity.class.toString());
	}
	
	public class PhotoHallCategoryAdapter extends BaseAdapter implements ImageCacheListener {

		private Context mContext;
		private List<PhotoHallCatModel> mDataHallCatModels;

		private ImageCache mImageCache = new ImageCache();
		
		private LayoutInflater inflater;

    	public PhotoHallCategoryAdapter(Context context)
    	{
			mContext = context;
    		inflater = LayoutInflater.from(context);
    	}
    	
    	public void setData(List<PhotoHallCatModel> data)
    	{
    		mDataHallCatModels = data;
    	}
    	
        @Override
        public int getCount() {
        	// A null list counts as empty, which is also the state clearData leaves behind.
        	return mDataHallCatModels == null ? 0 : mDataHallCatModels.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Each call inflates a new cell; convertView is not reused.
			View view = inflater.inflate(R.layout.photo_hall_cat_item, null);
			TextView total = (TextView) view.findViewById(R.id.photo_amount);
			TextView name = (TextView) view.findViewById(R.id.photo_hall_cat_name);
			ImageView showImg = (ImageView) view.findViewById(R.id.photo_hall_cat_img);
			
			PhotoHallCatModel catModel = mDataHallCatModels.get(position);
			
			total.setText(catModel.total);
			name.setText(catModel.name);
			showImg.setTag(catModel.imgUrl);
			// The placeholder stays unless the cache call below returns a bitmap at once, in which
			// case the bitmap replaces it and the background is cleared.
			showImg.setImageResource(R.drawable.default_photo1);
			
			Bitmap bmp = mImageCache.cacheImageLazy(mContext, null, showImg, catModel.imgUrl, 0, 0, null);
			if(bmp != null)
			{
				showImg.setImageBitmap(bmp);
				showImg.setBackgroundDrawable(null);
			}
            
			return view;
		}
		

		@Override
		public void getImageFinished(int status, Object obj, Bitmap bitmap,
				ImageCache imageCache) {
			// Any status other than 1 puts the default_photo background behind the ImageView
			// passed back as obj.
			if(status != 1)
			{
				((ImageView)obj).setBackgroundResource(R.drawable.default_photo);
			}
		}
		
		/**
		 * Drops the list reference and notifies the grid, which then sees a count of 0.
		 */
		public void clearData(){
			mDataHallCatModels = null;
			notifyDataSetChanged();
		}
	}
}
