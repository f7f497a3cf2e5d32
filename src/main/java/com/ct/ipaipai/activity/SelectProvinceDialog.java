/*
 * Province and city picker that returns its choice to the caller. It starts from the province and
 * city passed in the Intent, shows them as the current selection and loads the province list into
 * the ListView. Tapping a province records it and loads that province's cities, which appear in an
 * AlertDialog; picking a city updates the label. OK returns both values with RESULT_OK, while the
 * back button closes with no result set. Province and city requests share one DataCache callback
 * and are told apart by listener ids 0 and 1.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.ProvinceCityModel;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * 选择省市
 */
public class SelectProvinceDialog extends Activity implements View.OnClickListener, WaitCancelListener, DataCacheListener, AdapterView.OnItemClickListener{
	
	private TextView mTitleStringTextView; // 顶部标题

    private Button mLeftButton; // 顶部返回按钮
    
    private Button mRightButton; // 顶部OK按钮
    
    private ListView mListView; // 省市列表数据
    
    private TextView mCurSelecTextView; // 当前选中的省市
    
    private String provinceString; // 选中的省
    
    private String cityString; // 选中的市
    
    /**
     * Its order matches the ListView rows, so onItemClick can use the row position as an index
     * here.
     */
    private List<Object> mProvinceVector = new Vector<Object>(); // 获取的省份
    
    private List<Object> mCityVector = new Vector<Object>(); // 获取的城市
    
	private WaittingDialog mWaittingDialog = new WaittingDialog();  // 模态对话框
	
	private DataCache mDataCache; // 网络请求
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_province_city);
		mLeftButton = (Button)findViewById(R.id.title_leftButton);
		mTitleStringTextView = (TextView)findViewById(R.id.title_center_txt);
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mTitleStringTextView.setText(R.string.select_province_title);
		mCurSelecTextView = (TextView) findViewById(R.id.select_province_cur);
        mLeftButton.setVisibility(View.VISIBLE);
        mRightButton.setVisibility(View.VISIBLE);
        mRightButton.setText(R.string.messagedialog_ok);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.select_province_listview);
        mListView.setOnItemClickListener(this);
        
        // Both extras are read with length() in refreshProvinceCity, so the caller must pass both.
        provinceString = getIntent().getStringExtra("province");
        cityString = getIntent().getStringExtra("city");
        
        mDataCache = new DataCache();
        refreshProvinceCity();
        beginRequestProvinceData();
        
	}
	
	/**
	 * 更新接口
	 */
	private void beginRequestProvinceData(){
		mWaittingDialog.show(this, this);
        // Listener id 0 marks the province request in getDataFinished.
        mDataCache.request(this, this, 0, Utily.getWholeUrl(Global.GET_PROVINCE_INFO), null);
        
	}
	
	
	// 等待框取消监听
	@Override
	public void onWaittingCancel() {

	}
	
	/**
	 * Builds the current-selection label: with province "A" and city "AB" the city already
	 * contains the province, so only "AB" is added; with city "C" it adds "A" then "C". A province
	 * with an empty city adds nothing, and an empty province adds just the city.
	 */
	private void refreshProvinceCity(){
		
		String tmpString = getString(R.string.select_province_cur);
		if(provinceString.length() > 0){
			if(cityString.length() > 0){
				if(cityString.indexOf(provinceString) != -1){
					tmpString += cityString;
					
				}else{
					tmpString += provinceString;
					tmpString += cityString;
				}
				
			}
		}else{
			tmpString += cityString;
			
		}
		mCurSelecTextView.setText(tmpString);
		
	}

	@Override
	public void onClick(View view) {
		if(view == mLeftButton){
			finish();
		}else if(view == mRightButton){
			// 返回当前省市
			Intent intent = new Intent();
			intent.putExtra("province", provinceString);
			intent.putExtra("city", cityString);
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	

	@Override
	public void getDataFinished(int errorCode, int listenerId,
			String responseString, DataCache arg3) {
		mWaittingDialog.dismiss();
		// Success returns early; an error code, a null body, bad JSON or a non-zero retcode all
		// fall through to the message dialog, which closes this screen.
		if(listenerId == 0){
			if(errorCode == 1 && responseString != null){
				try{
					JSONObject jsonObject = new JSONObject(responseString);
					int retcode = jsonObject.getInt("retcode");
					if(retcode == 0){
						mProvinceVector = Json.getList(jsonObject, "retdata",ProvinceCityModel.class );
						
						if(mProvinceVector != null){
							ArrayList<String> listItem = new ArrayList<String>();
							for (int i = 0; i < mProvinceVector.size(); i++) {
								ProvinceCityModel pcm = (ProvinceCityModel)mProvinceVector.get(i);
								listItem.add(pcm.areaName);
								
							}
							// Each row shows only the area name, in the same order as
							// mProvinceVector.
							mListView.setAdapter(new ArrayAdapter<String>(this,
	                                android.R.layout.simple_expandable_list_item_1,
	                                listItem));
						}
						return;
					}
				}catch(Exception e){}
			}
			
			new MessageDialog().showDialogOK(this, getString(R.string.select_province_fail), new MessageDialogListener(){

				@Override
				public void onMessageDialogClick(MessageDialog dlg, int whichBtn) {
					SelectProvinceDialog.this.finish();
					
				}
				
			});
		}else if(listenerId == 1){
			// Unlike the province branch, a city failure leaves the screen open and the dialog
			// callback does nothing.
			if(errorCode == 1 && responseString != null){
				try{
					JSONObject jsonObject = new JSONObject(responseString);
					int retcode = jsonObject.getInt("retcode");
					if(retcode == 0){
						mCityVector = Json.getList(jsonObject, "retdata",ProvinceCityModel.class );
						
						if(mProvinceVector != null){
							final CharSequence[] listItem = new CharSequence[mCityVector.size()];
							for (int i = 0; i < mCityVector.size(); i++) {
								ProvinceCityModel pcm = (ProvinceCityModel)mCityVector.get(i);
								listItem[i] = pcm.areaName;
								
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.select_province_title));
							builder.setItems(listItem, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
										// The tapped item index maps straight into mCityVector
										// because listItem was filled in the same order.
										ProvinceCityModel pcm = (ProvinceCityModel)mCityVector.get(item);
										cityString = pcm.areaName;
										refreshProvinceCity();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();						
						}
						return;
					}
				}catch(Exception e){}
			}
			
			new MessageDialog().showDialogOK(this, getString(R.string.select_city_fail), new MessageDialogListener(){

				@Override
				public void onMessageDialogClick(MessageDialog dlg, int whichBtn) {
					
					
				}
				
			});
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position doubles as the index into mProvinceVector.
		beginRequestCityData( position);
		
	}
	
	private void beginRequestCityData(int position){
		ProvinceCityModel pcm = (ProvinceCityModel)mProvinceVector.get(position);
		// The province changes here, before any city is picked; the label is redrawn only once a
		// city is chosen, so OK at this point returns the new province with the previous city.
		provinceString = pcm.areaName;
		
		// The province's areaCode is passed as provinceCode to choose which cities come back.
		String urlString = Utily.getWholeUrl(Global.GET_CITY_INFO) + "&provinceCode="+pcm.areaCode;
		
		mWaittingDialog.show(this, this);
		// Listener id 1 marks the city request in getDataFinished.
		mDataCache.request(this, this, 1, urlString, null);
		
	}

}
