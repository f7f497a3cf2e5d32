/*
 * Lets the user text a photo recommendation to one or more phone numbers, picked from the device
 * contacts or typed in, and then reports the send to the server. onCreate fills the message from a
 * login-time template and starts ReadContactsTask behind a cancellable waiting dialog. The task
 * loads every phone row into mDataContactModels and copies it into the two search vectors, which
 * onPostExecute hands to the adapter. Typing in the number box filters the list through
 * afterTextChanged, and tapping a row toggles its number in that box. The OK button checks the
 * box, sends the SMS to each distinct number and closes the screen.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.adapter.ShareToContactAdapter;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.ShareToContactModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 分享到联系人dialog业务逻辑类
 */
public class ShareToContactDialog extends Activity implements BusinessRequestListener,
                                                              View.OnClickListener,
                                                              AdapterView.OnItemClickListener,
                                                              WaitCancelListener,
                                                              TextWatcher {
   
    //数据
    private Vector<ShareToContactModel> mDataContactModels = new Vector<ShareToContactModel>();
    /**
     * Filtered list currently shown; afterTextChanged refills it, and onItemClick replaces it with
     * a fresh copy of the adapter data.
     */
    private Vector<ShareToContactModel> mSearchResultModels = new Vector<ShareToContactModel>();//搜索匹配结果
    /**
     * Unfiltered copy of the loaded contacts, used as the source every time the search text
     * changes.
     */
    private Vector<ShareToContactModel> mSearchResultModels1 = new Vector<ShareToContactModel>();//搜索匹配结果
    
    //视图变量
    private ListView mContactListView;   //联系人界面
    private EditText etSearchadd;//输入号码框
    private EditText mContentEditText;   //分享内容
    private Button mOKButton, mCancelButton;
    
    private ShareToContactAdapter mShareToContactAdapter;    //适配器
    /**
     * Created once per activity; an AsyncTask may only be executed once, so onCreate is the only
     * place that starts it.
     */
    private ReadContactsTask mReadContactsTask = new ReadContactsTask();    //用于读取默认联系人的线程
    
    //中间参数
    private String mPhotoName;
    private String mPhotoUrl;
    private int mActivityIdIndex;
    
    //等待框
    private WaittingDialog mWaittingDialog = new WaittingDialog();
    private String imgId;
    private int count;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(getString(R.string.recommend));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share_to_contact);
        
        // -1 means the share is not tied to an activity, which makes initContent use the common
        // template.
        mActivityIdIndex = getIntent().getIntExtra("activityIdIndex", -1);
        mPhotoName = getIntent().getStringExtra("photoName");
        mPhotoUrl = getIntent().getStringExtra("photoUrl");
        imgId = getIntent().getStringExtra("imgId");
        mContactListView = (ListView) findViewById(R.id.shareContaceListView);
        mContentEditText = (EditText) findViewById(R.id.shareContent);
        mShareToContactAdapter = new ShareToContactAdapter(this);
        mContactListView.setAdapter(mShareToContactAdapter);
        
       
        
        mOKButton = (Button) findViewById(R.id.shareOK);
        mCancelButton = (Button) findViewById(R.id.shareCancel);
        
        etSearchadd=(EditText) findViewById(R.id.etSearchadd);
        etSearchadd.addTextChangedListener(this);
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mContactListView.setOnItemClickListener(this);
        mContentEditText.addTextChangedListener(new TextWatcherListener(this, mContentEditText,
                null, 250, null));
        
        // Passing this as the cancel listener routes a cancel of the waiting dialog to
        // onWaittingCancel, which cancels the load; otherwise the dialog is closed in
        // onPostExecute.
        mWaittingDialog.show(this, this);
        mReadContactsTask.execute();
        
        initContent();
    }
    
    /**
     * 初始化分享内容
     */
    private void initContent() {
        // The activity template is formatted with three arguments (activity name, photo name,
        // photo URL) and the common one with two (photo name, photo URL), so a template must not
        // hold more format specifiers than that, or String.format throws.
        if(mActivityIdIndex != -1){
            String template = Global.sLoginReturnParam.recommentActivityMsgTemplate;
            template = String.format(template, Global.sLoginReturnParam.currentActivity.get(mActivityIdIndex).name, mPhotoName, mPhotoUrl);
            mContentEditText.setText(template); 
        }else
        {
            String template = Global.sLoginReturnParam.recommentCommonMsgTemplate;
            template = String.format(template, mPhotoName, mPhotoUrl);
            mContentEditText.setText(template); 
        }
    }
    
    // 发送文本信息
    @Override
    public void onClick(View v) {
        if(v == mOKButton) {
            
            String sendnumber = etSearchadd.getText().toString();//取出收件人编号
          
            if("".equals(sendnumber))//如果没有输入
            {
               Utily.showToast(this,getString(R.string.input_number));//弹出提示框
            }
            else
            {
                List<CharSequence> list = new Vector<CharSequence> ();
                
                String msg = mContentEditText.getText().toString();
                SmsManager manage = SmsManager.getDefault();
                
                // divideMessage splits the text into SMS-sized parts, so a long message goes out
                // as one multipart message to each number.
                ArrayList<String> texts = manage.divideMessage(msg);
                // Full-width semicolons become ASCII ones before matching, so "138；139" is checked
                // as "138;139".
                sendnumber = sendnumber.replaceAll("；", ";");
                String sendNumbersRegEx = "\\d+;(\\d+;)*";//1枚或者多枚电话号码间用分号连接，以分号结尾
                String sendNumberRegEx = "\\d+";//1枚电话号码前后对号码的限制
                String sendNumberRegEx1 = "(\\d+;)*\\d+";//多枚号码间用分号连接，但是开头或者结尾没有限制
               
                // Accepted input is digits only, separated by single semicolons, with an optional
                // trailing one: "138", "138;139" and "138;139;" pass, while "138;;139", a leading
                // semicolon, spaces or a plus sign are rejected.
                if(sendnumber.matches(sendNumbersRegEx)||sendnumber.matches(sendNumberRegEx)||sendnumber.matches(sendNumberRegEx1))
                {
                    String sendnumb[]=sendnumber.split(";");//按分号切割收件号码
                    // The HashSet drops repeated numbers, so "138;138" sends one message; it also
                    // leaves the send order unspecified.
                    HashSet<String> hs = new HashSet<String>();
                    hs.addAll(Arrays.asList(sendnumb));
                    sendnumb = hs.toArray(new String[hs.size()]);
                    for( int i=0;i<sendnumb.length;i++)//将收件人编号逐个取出，逐个发送短信
                    {
                        try 
                        {
                            manage.sendMultipartTextMessage(sendnumb[i], null, texts, null, null);//短信发送函数
                        } catch (Exception e) 
                        {
                                              
                            // If any send throws, the method returns at once: numbers already
                            // handled have been sent, but no success toast, server report or
                            // finish follows.
                            return; 
                        }
                        list.add(sendnumb[i]);
                    }
                    // Because a failure returns early, count at this point always equals the
                    // number of distinct recipients.
                    count = list.size();
                    Utily.showToast(this,getString(R.string.recommend_ok));//弹出提示框
                    List<NameValuePair> params = new Vector<NameValuePair>();
                    params.add(new BasicNameValuePair("imgId", imgId));
                    params.add(new BasicNameValuePair("count", count + ""));
                    BusinessRequest businessRequest = new BusinessRequest(this);
                    // Listener ID 0 is used and businessRequestDidFinish does nothing with the
                    // reply; the screen finishes right after this call.
                    businessRequest.request(this, 0, Utily.getWholeUrl(Global.SHARE_TO_CONTACT), params);
                    System.out.println(Utily.getWholeUrl(Global.SHARE_TO_CONTACT));
                    this.finish();
                    
                }
                else
                {
                    Toast toast = Toast.makeText(this, "你输入的收件人格式不正确，请检查输入", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }else if(v == mCancelButton) {
            this.finish();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        int index=position;
        // Copies the list the adapter is showing, so position indexes the currently filtered view
        // rather than the full contact list.
        mSearchResultModels = new Vector<ShareToContactModel>(mShareToContactAdapter.getData());
        ShareToContactModel stcm=mSearchResultModels.get(index);
        stcm.isSelected=!stcm.isSelected;
        
        String numberString=etSearchadd.getText().toString().replaceAll("；", ";");
        String number=mSearchResultModels.get(index).mobileNum;
        if(mSearchResultModels.get(index).isSelected)
        {//勾上
                
                // When the box does not end with a semicolon, its last segment is a partial number
                // typed as a search term, and it is cut off before the chosen number is appended.
                // Example: with "138;13" in the box, tapping 13900001111 gives "138;13900001111;".
                if (null != numberString && numberString.length() > 0 && !numberString.endsWith(";")) {
                    String str[] = numberString.split(";");
                    String endnum = str[str.length - 1];
                    numberString = numberString.substring(0,numberString.length() - endnum.length());
                }
                etSearchadd.setText(numberString + number + ";");
                etSearchadd.setSelection(etSearchadd.getText().toString().length());
        }
        else
        {//取消勾
            // Unticking removes every occurrence of the number followed by a semicolon, e.g.
            // "138;139;" without 138 leaves "139;".
            numberString=numberString.replace(number+";", "");
            etSearchadd.setText(numberString);
            etSearchadd.setSelection(etSearchadd.getText().toString().length());
        }
        // Copies the new selection state onto the matching entries of the full list, which is what
        // the adapter shows next.
        for (int i=0;i<mDataContactModels.size();i++)
        {
             if(mDataContactModels.get(i).mobileNum==stcm.mobileNum)
             {
                 mDataContactModels.get(i).isSelected=stcm.isSelected;
             }
        }
        
        // setText above has already run afterTextChanged, which refiltered the list; setting
        // mDataContactModels here replaces that filtered view with the full contact list.
        mShareToContactAdapter.setData(mDataContactModels);
        mShareToContactAdapter.notifyDataSetChanged();
        
    }
    
    @Override
    public void businessRequestDidFinish(int errorCode, int listenerID,
                                  String responseString) {

     
    }
    
    @Override
    public void onWaittingCancel() {
        // cancel(true) may interrupt the background query; AsyncTask then skips onPostExecute, so
        // the loaded list is never handed to the adapter.
        if(mReadContactsTask != null) {
            mReadContactsTask.cancel(true);
        }
    }
    
    /**
     * 读取联系人线程
     *
     */
    private class ReadContactsTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the list is cleared first so that it holds only this query's
            // rows.
            mDataContactModels.clear();
            //查找联系人数据
            Cursor cursor = null;
            
            //获得Phones表的URI
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            //指定获取_id、display_name和号码三列数据，display_name即为姓名
            String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME ,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            //根据Phones表的URI查询电话号码
            cursor = getContentResolver().query(uri, projection, null, null, "display_name COLLATE LOCALIZED ASC");
            
            
            String phoneContactId = ContactsContract.CommonDataKinds.Phone._ID;//id
            String phoneContactName = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME; //姓名
            String phoneNumber = ContactsContract.CommonDataKinds.Phone.NUMBER; //电话号码

            String name = "";
            String number = "";
            //遍历查询结果,获取所有联系人数据
            while( cursor != null && cursor. moveToNext()) {
              
                //目前不需要id
                cursor.getString(cursor.getColumnIndex(phoneContactId));
                name = cursor.getString(cursor.getColumnIndex(phoneContactName));
                  
                number = cursor.getString(cursor.getColumnIndex(phoneNumber));
                
                ShareToContactModel stcm = new ShareToContactModel();
                stcm.mobileNum = number;
                stcm.name = name;
                // Whether two rows with the same name and number are merged here depends on
                // ShareToContactModel's equals.
                if(!mDataContactModels.contains(stcm)) {
                    
                    stcm.isSelected = false;
                    mDataContactModels.add(stcm);
                }
                
             }
            // Both search vectors receive the same model objects as mDataContactModels, so a
            // selection flag set through one list shows in the others.
            for(ShareToContactModel data : mDataContactModels) {    
                mSearchResultModels.add(data);
                mSearchResultModels1.add(data);
            }
            if(cursor != null) {
                cursor.close(); //关闭应用程序释放资源  
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the load: it shows the full list and closes the waiting
            // dialog.
            mShareToContactAdapter.setData(mSearchResultModels);
            mShareToContactAdapter.notifyDataSetChanged();
            mWaittingDialog.dismiss();
        }
        
    }


    @Override
    public void afterTextChanged(Editable s) {

        String keyWord = s.toString();
        keyWord=keyWord.replaceAll("；",";");
        // Only the segment after the last semicolon is used as the search term, so "138;13"
        // filters on "13". When the text ends with a semicolon, the term becomes "1", and only
        // names or numbers containing "1" are listed.
        if (!keyWord.endsWith(";") && keyWord != "") 
        {
            String[] str = keyWord.split(";");
            keyWord = str[str.length - 1];
        } 
        else
        {
            keyWord = "1";
        }
        mSearchResultModels.clear();
        for ( ShareToContactModel stcm : mSearchResultModels1 ) 
        {
            // An empty term lists every contact; otherwise a contact matches if its name or its
            // number contains the term.
            if (TextUtils.isEmpty(keyWord)) 
            {
                mSearchResultModels.add(stcm);
            }
            else if (stcm.name.contains(keyWord) || stcm.mobileNum.contains(keyWord) ) 
            {
                mSearchResultModels.add(stcm);
            }
        }
        mShareToContactAdapter.setData(mSearchResultModels);
        mShareToContactAdapter.notifyDataSetChanged();
        
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
}
