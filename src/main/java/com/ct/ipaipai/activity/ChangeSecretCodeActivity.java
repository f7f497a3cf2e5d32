/*
 * Lets the user set or change the private-album password. The new password is entered twice, and
 * the old one is also required when a stored password exists. Inputs are hashed with MD5 on click
 * and checked in checkInput, and only the new hash is posted. On a successful answer, the hash of
 * the new text becomes Global.sLoginReturnParam.secretPassword, which later checks compare
 * against.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ct.ipaipai.R;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.json.Json;
import com.fentelin.md5.MD5;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChangeSecretCodeActivity extends Activity  implements View.OnClickListener, BusinessRequestListener {

	EditText etOldPsw, etNewPsw, etPswAgain;
	Button btnOK, btnCancel;
	LinearLayout oldSecret;
	/**
	 * Stored hash of the current password, read in onCreate. When it is empty, the old-password
	 * row is hidden and not checked.
	 */
	String old="";
	String pwd1 = "";
	String pwd2 = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_change_secretcode);
		oldSecret=(LinearLayout)findViewById(R.id.linearLayout2);
		etOldPsw = (EditText)findViewById(R.id.etCPOldPsw);
		etNewPsw = (EditText)findViewById(R.id.etCPNewPsw);
		etPswAgain = (EditText)findViewById(R.id.etCPPswAgain);
		btnOK = (Button)findViewById(R.id.btnCPOK);
		btnCancel = (Button) findViewById(R.id.btnCPCancel);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		old = Global.sLoginReturnParam.secretPassword;
		if(Utily.isStringEmpty(old)){
			oldSecret.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		
		if(btnCancel == v){
			finish();
		}else if(btnOK == v){

			String tmpPwd1 = etNewPsw.getText().toString();
			String tmpPwd2 = etPswAgain.getText().toString();
			// Both entries are hashed before validation, so every later comparison is between
			// hashes.
			pwd1 = MD5.getMD5String(tmpPwd1);
			pwd2 = MD5.getMD5String(tmpPwd2);
			// This toast appears only when both new fields are empty. If just one is empty, the
			// two hashes differ and checkInput reports a mismatch.
			if (Utily.isStringEmpty(tmpPwd1) && Utily.isStringEmpty(tmpPwd2)) {
				Utily.showToast(this, getString(R.string.input_new_secret));
			}else{
				doChangePsw();
			}
		}
	}
	
	private void doChangePsw(){
		List<NameValuePair> params = new Vector<NameValuePair>();
		// Only the new hash is sent. The list is built before validation and dropped if checkInput
		// fails.
		params.add(new BasicNameValuePair("password", pwd1));
		if (checkInput()) {
			BusinessRequest businessRequest = new BusinessRequest(this);
			businessRequest.request(this, 0,
					Utily.getWholeUrl(Global.CHANGE_PRIVATEALBUM_SECRET_URL), params);
		}
	}
	
    private boolean checkInput(){
    	boolean result= false;
    	
    	String old1 = MD5.getMD5String(etOldPsw.getText().toString());
		// The old-password comparison is skipped when no password is stored.
		if (!Utily.isStringEmpty(old) && !old.equals(old1)) {
			Utily.showToast(this, getString(R.string.chg_pwd_old_error));
		} else if(!pwd1.equals(pwd2)) {
			Utily.showToast(this, getString(R.string.chg_pwd_new_uncorrect));
		} else if(old.equals(pwd1)){
			Utily.showToast(this, getString(R.string.chg_pwd_old_new_equal));
		} else {
			result = true;
		}
		
    	return result;
    }

	@Override
	public void businessRequestDidFinish(int retCode, int listenerID,
			String responseString) {
		if (listenerID == 0) {
			// Only a non-zero retCode with a non-empty body is parsed; any other result shows the
			// generic failure toast.
			if (retCode != 0
					&& !Utily.isStringEmpty(responseString)) {
				try {
					JSONObject jsonObject = Json.newJsonObject(responseString);
					// A missing retcode defaults to 1 and is treated as failure, showing retmsg,
					// which defaults to empty.
					int retcode = Json.getInteger(jsonObject, "retcode", 1);
					String retmsg = Json.getString(jsonObject, "retmsg", "");
					if (retcode != 0) {
						Utily.showToast(this, retmsg);
					} else {
						// Saved so that the next visit checks the entered old password against
						// this hash.
						Global.sLoginReturnParam.secretPassword = MD5
								.getMD5String(etNewPsw.getText().toString());
						Utily.showToast(this, retmsg);
						finish();
					}
				} catch (Exception e) {
					Utily.showToast(this, getString(R.string.chg_pwd_fail));
				}
			} else {
				Utily.showToast(this, getString(R.string.chg_pwd_fail));
			}
		}
	}
}
