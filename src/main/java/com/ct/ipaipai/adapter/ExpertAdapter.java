/*
 * Shows a list of expert entries, each row giving a nickname and the comment text after
 * SmileyParser.replace1 has processed it for the comment view. Data comes in through setData, and
 * getView reuses rows through a view holder.
 */
package com.ct.ipaipai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.SmileyParser;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.model.ExpertListModel;

import java.util.List;

public class ExpertAdapter extends BaseAdapter{
    private List<ExpertListModel> data;
    private Context mContext;
    private SmileyParser mSmileyParser;
    private BtnPressedListener listener;
    private int mParentAdapterIndex;
    
    public ExpertAdapter(Context context) {
        mContext = context;
        mSmileyParser = new SmileyParser(context);        
    }
    
    /**
     * Stores the caller's list along with the parent index and the listener; getCount treats a
     * null list as empty.
     */
    public void setData(int adapterIndex, List<ExpertListModel> data,BtnPressedListener lis) {
        this.data = data;
        this.listener = lis;
        mParentAdapterIndex = adapterIndex;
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
     * Holds the two text views so recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView name;
        public TextView comment;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expert_item, null);
            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.expert_name);
            holder.comment = (TextView)convertView.findViewById(R.id.expert_comment);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        ExpertListModel cm = data.get(position);
        
        // Both texts are set on every bind, so a recycled row always takes the new entry's
        // content.
        holder.name.setText(cm.nickname);
        holder.comment.setText(mSmileyParser.replace1(holder.comment, cm.comment));
        
        return convertView;
    }
}
