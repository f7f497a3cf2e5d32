/*
 * Lists category names handed in by the caller and returns the one the user taps. onCreate reads
 * the "data" list, binds it through ChooserAdapter and sets a fixed header string. A tap puts the
 * chosen model under "selected" in the launching intent, sets RESULT_OK and closes the screen.
 */
package com.ct.ipaipai.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.model.PhotoHallCatModel;

import java.util.List;

public class PhotoHallChooser extends ListActivity implements AdapterView.OnItemClickListener {
	
	private TextView title;
	/**
	 * Must be non-null, because getCount calls size() on it without a check.
	 */
	private List<PhotoHallCatModel> datas;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_hall_chooser);
        
        datas = (List<PhotoHallCatModel>) getIntent().getSerializableExtra("data");
        getListView().setAdapter(new ChooserAdapter());
        getListView().setOnItemClickListener(this);
        
        title = (TextView)findViewById(R.id.title_center_txt);
        title.setText(R.string.hot_category);
    }
    
    @Override
    protected void onResume() {
		super.onResume();
    }
    
    

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The launching intent is reused as the result, so any extras the caller sent come back
		// alongside "selected".
		Intent intent = getIntent();
		intent.putExtra("selected", datas.get(position));
		setResult(RESULT_OK, intent);
		finish();
	}



	private class ChooserAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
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
			// Each row is inflated fresh and shows only the model's name.
			View view = getLayoutInflater().inflate(R.layout.photo_hall_chooser_item, null);
			TextView tv = (TextView) view.findViewById(R.id.text);
			PhotoHallCatModel data = datas.get(position);
			tv.setText(data.name);
			return view;
		}
		
	}
}
