/*
 * Lets the user post a comment about a photo to Sina and/or QQ weibo through the server. The two
 * checkboxes start from the bind flags in Global.sLoginReturnParam. Tapping a row toggles its box
 * when that account is bound; otherwise it offers to open the binding page in
 * CommonBrowserActivity, and when that returns with request code 100 the flags are read again. OK
 * turns the pair of checkboxes into a fromWhere code and sends one request, and the JSON reply is
 * shown as a toast before the screen finishes, whatever the outcome.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShareToWeiboActivity extends BaseActivity implements View.OnClickListener, BusinessRequestListener {
  

    private Button btnOK,btnCancel;
    private EditText commentEditText;
    private String mPhotoId;

    private WaittingDialog mWaittingDialog = new WaittingDialog();


    private RelativeLayout mRlSinaLayout;
    private CheckBox mSinaCheckBox;
    private boolean mSharedToSina;
    private TextView mSinaBindStatusTextView;
    
    private RelativeLayout mRlQQLayout;
    private CheckBox mQQCheckBox;
    private boolean mSharedToQQ;
    private TextView mQQBindStatusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        LayoutInflater layoutInflater = getLayoutInflater();  
        View view = layoutInflater.inflate(R.layout.sharetoweibo,null);  
        setContentView(view);
     
        
 
        
        mRlSinaLayout = (RelativeLayout) view.findViewById(R.id.rlSina);
        mSinaCheckBox = (CheckBox) view.findViewById(R.id.save_photo_cbsina);
        mSinaBindStatusTextView = (TextView) view.findViewById(R.id.save_photo_sinaStatus);
        
        mRlQQLayout = (RelativeLayout) view.findViewById(R.id.rlQQ);
        mQQCheckBox = (CheckBox) view.findViewById(R.id.save_photo_cbqq);
        mQQBindStatusTextView = (TextView) view.findViewById(R.id.save_photo_qqStatus);
        
        mRlSinaLayout.setOnClickListener(this);
        mRlQQLayout.setOnClickListener(this);
        btnOK = (Button) findViewById(R.id.btnCPOK);

        btnCancel = (Button) findViewById(R.id.btnCPCancel);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        
        commentEditText = (EditText) findViewById(R.id.comment);
        commentEditText.addTextChangedListener(new TextWatcherListener(this, commentEditText,
                null, 140, null));
                
        // Sets both checkboxes from the current bind flags before the user can act: a bound
        // account starts ticked and an unbound one unticked.
        refreshUI();
        
        // Sent as imgId by sendWeibo; getStringExtra gives null if the extra is absent.
        mPhotoId = getIntent().getStringExtra("photoId");
 
    }
    
    @Override
    public void businessRequestDidFinish(int errorCode, int listenerID,
                                  String responseString) {
        // Only SENDWEIBO replies are handled. The reply must be JSON with an int retcode and a
        // string retmsg; retmsg is toasted whether retcode is 0 or not, a parse error closes the
        // dialog without a toast, and finish runs in every case.
        if (listenerID == HttpRequestID.SENDWEIBO.ordinal()) {        
            try { 
                JSONObject response = new JSONObject(responseString);
                int retcode = response.getInt("retcode");
                String retmsg = response.getString("retmsg");
               
                if(retcode == 0){    
                    Utily.showToast(this,retmsg);
                    if (mWaittingDialog != null) {
                        mWaittingDialog.dismiss();
                    }
                    
                }
                else{
                    Utily.showToast(this,retmsg);
                    if (mWaittingDialog != null) {
                        mWaittingDialog.dismiss();
                    }
                    
                }
            } catch (Exception e) {
                if (mWaittingDialog != null) {
                    mWaittingDialog.dismiss();
                }
            }
            finish();
        }   
                    
    }
    private void refreshUI()
    {
        // QQ and Sina are handled the same way: flag value 1 means bound, and any other value
        // means unbound.
        if(Global.sLoginReturnParam.isBindQQ == 1)
        {
            mQQBindStatusTextView.setText(R.string.t_binded);
            mQQCheckBox.setChecked(true);
            mSharedToQQ = true;
        }else
        {
            mQQBindStatusTextView.setText(R.string.t_unbind);
            mQQCheckBox.setChecked(false);
            mSharedToQQ = false;
        }

        
        //判断当前是否已经绑定sina
        if(Global.sLoginReturnParam.isBindSina == 1)
        {
            mSinaBindStatusTextView.setText(R.string.t_binded);
            mSinaCheckBox.setChecked(true);
            mSharedToSina = true;
        }else
        {
            mSinaBindStatusTextView.setText(R.string.t_unbind);
            mSinaCheckBox.setChecked(false);
            mSharedToSina = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btnCPOK:
            {
                // fromWhere code: 1 is Sina only, 2 is QQ only and 3 is both; with neither ticked
                // nothing is sent and the screen just closes.
                int status = 0;
                String comment = commentEditText.getText().toString();
                if (mSinaCheckBox.isChecked() && (!mQQCheckBox.isChecked()) )
                {
                status = 1;
                sendWeibo(status,comment);
                }
                else if ((!mSinaCheckBox.isChecked()) && mQQCheckBox.isChecked()){
                status = 2;
                sendWeibo(status,comment);
                }
                else if (mSinaCheckBox.isChecked() && mQQCheckBox.isChecked()){
                status = 3;
                sendWeibo(status,comment);
                }
                else {
                finish();
                }
                break;
            }

            case R.id.btnCPCancel:
                finish();
                break;
                
            case R.id.rlSina:
                if(Global.sLoginReturnParam.isBindSina == 1){
                    // A bound account's box just flips; an unbound one cannot be ticked here and
                    // instead offers binding, with flag 1 for Sina.
                    boolean ischecked = mSinaCheckBox.isChecked()?false:true;
                    mSinaCheckBox.setChecked(ischecked);
                    mSharedToSina = ischecked;
                }else{
                    showWeiboBindDialig(1);
                }
                break;
            case R.id.rlQQ:
                if(Global.sLoginReturnParam.isBindQQ == 1){
                    boolean ischecked = mQQCheckBox.isChecked()?false:true;
                    mQQCheckBox.setChecked(ischecked);
                    mSharedToQQ = ischecked;
                }else{
                    // Flag 2 asks to bind QQ.
                    showWeiboBindDialig(2);
                }
                break;
                
            default:
                break;
        }

    }

    
    /**
     * Handles only request code 100, which the binding dialog uses; resultCode is not checked. The
     * flags are re-read exactly as in refreshUI, so an account that is now bound shows as bound
     * and ticked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100)
        {
            if(Global.sLoginReturnParam.isBindQQ == 1)
            {
                mQQBindStatusTextView.setText(R.string.t_binded);
                mQQCheckBox.setChecked(true);
                mSharedToQQ = true;
            }else
            {
                mQQBindStatusTextView.setText(R.string.t_unbind);
                mQQCheckBox.setChecked(false);
                mSharedToQQ = false;
            }

            
            //判断当前是否已经绑定sina
            if(Global.sLoginReturnParam.isBindSina == 1)
            {
                mSinaBindStatusTextView.setText(R.string.t_binded);
                mSinaCheckBox.setChecked(true);
                mSharedToSina = true;
            }else
            {
                mSinaBindStatusTextView.setText(R.string.t_unbind);
                mSinaCheckBox.setChecked(false);
                mSharedToSina = false;
            }
        }
    }
    
    /**
     * flag is 1 for Sina and 2 for QQ; it is sent to the bind page as fromWhere and chooses the
     * title and the weibo extra, which is 1 for Sina and 0 for QQ.
     */
    private void showWeiboBindDialig(final int flag)
    {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.showDialogOKCancel(this, getString(R.string.bind_weibo),
                new MessageDialogListener() {
                    @Override
                    public void onMessageDialogClick(MessageDialog dialog,
                            int whichButton) {

                        // 1: 取消
                        if (whichButton == 1) {
                            dialog.dismissMessageDialog();
                        }

                        // 0: 确定
                        if (whichButton == 0) {
                            // The bind URL gets the flag and a hash of the current time, so each
                            // opened URL differs; the browser is started for result 100, which
                            // onActivityResult handles.
                            String url = Utily.getWholeUrl(Global.T_BIND_URL);
                            url = url + "&fromWhere=" + flag + "&catch="
                                    + new Date().hashCode();
                            Intent i = new Intent(ShareToWeiboActivity.this,
                                    CommonBrowserActivity.class);
                            i.putExtra("url", url);
                            if(flag == 1)
                            {
                                i.putExtra("title", getString(R.string.bind_t_sina));
                                i.putExtra("weibo", 1);
                            }
                            else if(flag == 2)
                            {
                                i.putExtra("title", getString(R.string.bind_t_qq));
                                i.putExtra("weibo", 0);
                            }
                            i.putExtra("showfor", 1);
                            startActivityForResult(i, 100);
                        }
                    }
                });
    }
    private void sendWeibo(int flag,String comments) 
    {
        // No cancel listener is given; the dialog is dismissed in businessRequestDidFinish once
        // the reply arrives.
        mWaittingDialog.show(this, null);
        List<NameValuePair> params = new Vector<NameValuePair>();
        params.add(new BasicNameValuePair("fromWhere", flag+""));//来源
        params.add(new BasicNameValuePair("comments", comments));
        params.add(new BasicNameValuePair("imgId", mPhotoId));
        BusinessRequest businessRequest = new BusinessRequest(this);  
        // The request ID is the SENDWEIBO ordinal, which businessRequestDidFinish checks to
        // recognise this reply.
        businessRequest.request(this, HttpRequestID.SENDWEIBO.ordinal(), 
                Utily.getWholeUrl(Global.SEND_WEIBO), params);
      
    }
}
