/*
 * Binds a list of activity-hall entries to list rows, and reuses inflated rows through a holder
 * stored as each row's tag. The caller hands over the list with setData, and getView casts each
 * element to ActivityHallModel. An entry whose id is "-1" hides its row content. Every other entry
 * shows its name and, when both dates are present, a date range.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.model.ActivityHallModel;

import java.util.List;

public class NormalActivityHallAdapter extends BaseAdapter {
	
    /**
     * Held by reference. Each element must be an ActivityHallModel, because getView casts every
     * entry it binds.
     */
    private List<Object> data;
    private Context mContext;

    public NormalActivityHallAdapter(Context context) {

        mContext = context;

    }

    public void setData(List<Object> data){
    	this.data = data;
    }

    public int getCount() {
        // If setData was never called, this returns zero, so the list view asks for no rows.
        return data == null ? 0 : data.size();
    }

    public Object getItem(int position) {
        // Returns null for every position. getView reads the list directly instead of going
        // through this method.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = null;
    	// The child views are looked up only when a row is first inflated. Recycled rows take them
    	// back from the tag.
    	if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_normal_hall_item, null);
			
			holder.more = (TextView)convertView.findViewById(R.id.activity_normal_hall_item_more);
			holder.name = (TextView)convertView.findViewById(R.id.activity_normal_hall_item_name);
			holder.time = (TextView)convertView.findViewById(R.id.activity_normal_hall_item_time);
			holder.layout = (LinearLayout)convertView.findViewById(R.id.activity_normal_hall_item_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
    	ActivityHallModel model = (ActivityHallModel)data.get(position);
    	// An id of "-1" hides the inner layout, which leaves an empty row. That entry still counts
    	// in getCount.
    	if(model.id.equals("-1")){
    		holder.layout.setVisibility(View.GONE);
    	}else{
    		holder.layout.setVisibility(View.VISIBLE);
    		holder.name.setText(model.name);
    		// Each date must be non-empty and at least 10 characters long, because only its first
    		// 10 characters are kept. For example, a 19-character value shows just its first 10,
    		// and the two are joined with "~".
    		if(!Utily.isStringEmpty(model.startDate) && !Utily.isStringEmpty(model.finishDate)){
    			String startDate = model.startDate.substring(0, 10);
				String finishDate = model.finishDate.substring(0, 10);
    			holder.time.setText(startDate + "~" + finishDate);
    		}
    	}
    	
    	return convertView;
    }


    class ViewHolder {
		public TextView name;
		public TextView time;
		public LinearLayout layout;
		public TextView more;
	}
}
