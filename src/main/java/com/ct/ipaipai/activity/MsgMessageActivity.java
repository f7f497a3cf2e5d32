package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.adapter.RecentContactAdapter;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.BtnPressedListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.RecentContactModel;
import com.ct.ipaipai.view.XListView;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.datacache.DataCache;
import com.fentelin.datacache.DataCacheListener;
import com.fentelin.json.Json;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgMessageActivity extends BaseActivity  implements  DataCacheListener,View.OnClickListener,AdapterView.OnItemClickListener,WaitCancelListener , BtnPressedListener,BusinessRequestListener,XListView.IXListViewListener{

	private XListView listView;
	 

	private Button mRightButton;
	private List<RecentContactModel> dataList=new Vector<RecentContactModel>();	
	private RecentContactAdapter mAdapter;
	private DataCache  mDataCache;
	private WaittingDialog mWaittingDialog=new WaittingDialog();
	private int status=0;
	
	private Button tabComment,tabAtMe,tabMessage;
	
	private  TextView commentNum,atNum,msgNum;

	private int msgCountComment=0,msgCountAt=0,msgCountMsg=0;
	
	private int deleteIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		Bundle bundle = getIntent().getExtras();
		mRightButton=(Button)findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setOnClickListener(this);
		mRightButton.setBackgroundResource(R.drawable.add_msg);
		mRightButton.setText(R.string.send_private_message);
		
		listView = (XListView)findViewById(R.id.listview);
		mAdapter =new RecentContactAdapter(MsgMessageActivity.this,this,RecentContactAdapter.PAGE_MSG,2);
		mAdapter.setXListView(listView);
		listView.setAdapter(mAdapter);
		listView.setPullRefreshEnable(true);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
		 tabComment=(Button)findViewById(R.id.btn_comment);
		 tabComment.setOnClickListener(this);
		 tabAtMe=(Button)findViewById(R.id.btn_at);
		 tabAtMe.setOnClickListener(this);
		 tabMessage=(Button)findViewById(R.id.btn_message);
		 tabMessage.setOnClickListener(this);
		 commentNum=(TextView)findViewById(R.id.comment_num);
		 atNum=(TextView)findViewById(R.id.at_num);
		 msgNum=(TextView)findViewById(R.id.message_num);
		 
		 
		//record the number of unread info
		 	showNumber(bundle);
		 
		refresh();
	}
	
	private void refresh(){
		changeTab(tabMessage);
		
		mDataCache=new DataCache();
		beginRequestData();
	}
	
	@Override
	public void onActivityBack(Bundle data) {
		super.onActivityBack(data);
		if (data == null || data.getString("id") == null) {
			dataList.clear();
			mAdapter.notifyDataSetChanged();
			beginRequestData();
		} else {
			String data_id = data.getString("id");
			String data_name = data.getString("name");
			
			Intent intent = new Intent(MsgMessageActivity.this, ChatActivity.class);
			intent.putExtra("other_Uid", data_id);
			intent.putExtra("name", data_name);
			ActivityManager.startActivity(intent, ChatActivity.class.toString());
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showNumber(intent.getExtras());
		onRefresh();
	}
	
	private void showNumber(Bundle bundle){
		if(bundle==null){
			return;
		}
		msgCountComment = bundle.getInt("comment_count");
		msgCountAt = bundle.getInt("at_count");
		msgCountMsg = bundle.getInt("msg_count");
        if(msgCountComment>0&&msgCountComment<=10){
            commentNum.setVisibility(View.VISIBLE);
            commentNum.setText(Integer.toString(msgCountComment));
        }
        else if(msgCountComment>10){
            commentNum.setVisibility(View.VISIBLE);
        }

        if(msgCountAt>0&&msgCountAt<=10){
            atNum.setVisibility(View.VISIBLE);
            atNum.setText(Integer.toString(msgCountAt));
        }
        else if(msgCountAt>10){
            atNum.setVisibility(View.VISIBLE);
        }

        if(msgCountMsg>0&&msgCountMsg<=10){
            msgNum.setVisibility(View.VISIBLE);
            msgNum.setText(Integer.toString(msgCountMsg));
        }
        else if(msgCountMsg>10){
            msgNum.setVisibility(View.VISIBLE);
        }
	}
	
	private void refreshUI(){
				msgCountMsg=0;
		        msgNum.setVisibility(View.GONE);  
		        mAdapter.setData(dataList);
				mAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onClick(View v) {
		 int resId = v.getId();
	         if (resId == R.id.title_rightButton) {
			   Intent intent = new Intent(this,FansListActivity.class);
		
		       intent.putExtra("type", 0);
		  	   intent.putExtra("view_id", Global.sLoginReturnParam.uid);
		       intent.putExtra("choose", true);
		       ActivityManager.startActivity(intent,FansListActivity.class.toString());
		}else if (resId == R.id.btn_comment) {
			switchMsgActivity(MsgCommentActivity.class);
		} else if (resId == R.id.btn_at) {
			switchMsgActivity(MsgAtMeActivity.class);
		} 
		
	}
	private void switchMsgActivity(Class tClass){
		Intent intent=new Intent(MsgMessageActivity.this,tClass);
		Bundle unread =new Bundle();
		unread.putInt("comment_count", msgCountComment);
        unread.putInt("at_count", msgCountAt);
        unread.putInt("msg_count", msgCountMsg);

        intent.putExtras(unread);
        ActivityManager.startActivity(intent,tClass.toString());
	}
	
	private void changeTab(View view) {
		tabComment.setSelected(false);
		tabAtMe.setSelected(false);
		tabComment.setEnabled(true);
		tabAtMe.setEnabled(true);
		view.setSelected(true);
		view.setEnabled(false);
	}
	
	private void beginRequestData(){
		//send the request
		mWaittingDialog.show(this, this);
		mDataCache.request(this, this, HttpRequestID.MSG_RECENT.ordinal(), Utily.getWholeUrl(Global.MSG_RECENT_URL), null);
	}
	
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case 788:
				if (RESULT_OK == resultCode) {
					beginRequestData();
				}
				break;
			default:
				break;
			}
		}
	
	private void endRequestData(int isSucc, int taskId, String responseData) {
		if (isSucc == 0) {
			mWaittingDialog.dismiss();
		} else if (isSucc == 1) {// success
			parserJsonData(responseData);
		}
	}
	
	private void parserJsonData(String responseData) {
		
        try {
        	mWaittingDialog.dismiss();
			JSONObject root=Json.newJsonObject(responseData);
			int retCode=Json.getInteger(root,"retcode",1);
			if(retCode==0){
				JSONArray user=root.getJSONArray("retdata");
				dataList.clear();
				for(int i=0;i<user.length();i++){
					RecentContactModel rm = new RecentContactModel();
					JSONObject nodeObj = user.getJSONObject(i);				
					rm.iconUrl = nodeObj.getString("avatar");
					rm.name = nodeObj.getString("nickname");
					rm.id = nodeObj.getString("id");
					rm.unread=nodeObj.getInt("unReadCount");
					rm.time =nodeObj.getString("sendTime");
					rm.msg=nodeObj.getString("message");
					dataList.add(rm);
				}
				refreshUI();
			}
        } catch (Exception e) {
        } 
	}

	@Override
	public void getDataFinished(int isSucc, int taskId, String responseData,
			DataCache dataCache) {
		endRequestData(isSucc, taskId, responseData);
		 
		listView.stopLoadMore();
		listView.stopRefresh();
	}

	

	@Override
	public void onWaittingCancel() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> widget, View view, int position,
			long id) {
		Intent intent = new Intent(MsgMessageActivity.this, ChatActivity.class);
		intent.putExtra("other_Uid", dataList.get(position).id);
		intent.putExtra("name", dataList.get(position).name);
		ActivityManager.startActivity(intent, ChatActivity.class.toString());
		dataList.get(position).unread = 0;
		refreshUI();
	}

	@Override
	public void onPraiseBtnPressed(int index) {
		
	}

	@Override
	public void onDeleteBtnPressed(int index) {
		deleteIndex=index;
		mWaittingDialog.show(this, this);;
		List<NameValuePair> paramslist = new Vector<NameValuePair>();
		paramslist.add(new BasicNameValuePair("otherUid", dataList.get(index).id));
		new BusinessRequest( this).request(this,HttpRequestID.MSG_DEL.ordinal(),Utily.getWholeUrl(Global.MSG_DEL_URL),paramslist);
	}

	@Override
	public void businessRequestDidFinish(int status, int taskId,
			String responseData) {
		if(taskId==HttpRequestID.MSG_DEL.ordinal()){
			 mWaittingDialog.dismiss();
			 if (status!=0 && !Utily.isStringEmpty(responseData)) {
					
					try {
						JSONObject jsonObject = Json.newJsonObject(responseData);
						int retcode=Json.getInteger(jsonObject,"retcode",1 );
						if(retcode==0){
							dataList.remove(deleteIndex);
							refreshUI();
						}
					} catch (Exception e) {
						 
					}
			 }
			
		}
	}

	@Override
	public void onShareToBtnPressed(View view,int index) {
		
	}

	@Override
	public void onDeleteBtnPressed(int itemIndex, int commentIndex, String id) {
		
	}

	@Override
	public void onMoreBtnPressed(View view, int position) {
		
	}

	@Override
	public void onRefresh() {
		dataList=new Vector<RecentContactModel>();	
		mAdapter.setData(dataList);
		mAdapter.notifyDataSetChanged();
		refresh();
	}

	@Override
	public void onLoadMore() {
		
	}
}
