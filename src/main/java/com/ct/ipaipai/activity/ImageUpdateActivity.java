/*
 * Edits a photo's name, description and address, prefilled from the launching intent, and sends
 * the changes to the server. On OK, onClick validates the fields and doUpload posts imageId with
 * the three values through BusinessRequest. The activity then returns RESULT_OK with the new
 * values and closes at once, while the server's answer arrives later in businessRequestDidFinish
 * as a toast. When ifMyStory is set, linearLayout4 is hidden and only a name is required;
 * otherwise both name and address are required.
 */
package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ct.ipaipai.R;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.HttpRequestID;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ImageUpdateActivity extends Activity implements View.OnClickListener , BusinessRequestListener{
	
	private EditText photoNameEditText;
	private EditText photoDescEditText;
	private EditText photoAddressEditText;
	private Button btnOK, btnCancel;
	private String photoName = "";
	private String photoDesc = "";
	private String photoAddress = "";
	private String oldName = "";
	private String oldDesc = "";
	private String oldAddress = "";
	private String imageId;
	private LinearLayout linearLayout4;
	
	/**
	 * Set from the intent; selects the lighter validation in onClick and hides linearLayout4.
	 */
	boolean ifMyStory;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_update);
        
        photoNameEditText = (EditText)this.findViewById(R.id.photoname);
        photoDescEditText = (EditText)this.findViewById(R.id.photodesc);
        photoAddressEditText = (EditText)this.findViewById(R.id.photoaddress);
        
        btnOK = (Button)this.findViewById(R.id.btnCPOK);
        btnCancel= (Button)this.findViewById(R.id.btnCPCancel);
        
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        
        photoNameEditText.addTextChangedListener(new TextWatcherListener(this, photoNameEditText,null, 20,null));
        photoDescEditText.addTextChangedListener(new TextWatcherListener(this, photoDescEditText,null, 50,null));
        photoAddressEditText.addTextChangedListener(new TextWatcherListener(this, photoAddressEditText,null, 250,null));
        
        Intent intent = getIntent();
        imageId = intent.getStringExtra("imageId");
    	oldName = intent.getStringExtra("oldName");
    	oldDesc = intent.getStringExtra("oldDesc");
    	oldAddress = intent.getStringExtra("oldAddress");
    	// A missing or empty old address is turned into an empty string before it fills the field;
    	// oldName and oldDesc are used as given.
    	if (Utily.isStringEmpty(oldAddress))
    	{
    		oldAddress = "";
    	}
    	
    	ifMyStory = intent.getBooleanExtra("ifMyStory", false);
        
    	photoNameEditText.setText(oldName);
    	photoDescEditText.setText(oldDesc);
    	photoAddressEditText.setText(oldAddress);
    	
        linearLayout4 = (LinearLayout)findViewById(R.id.linearLayout4);
    	if (ifMyStory)
    	{
    		linearLayout4.setVisibility(View.GONE);
    	}
    }
    

	@Override
	public void businessRequestDidFinish(int errorCode, int listenerID,
			String responseString) {
		// An error code of 0 or an empty body is reported as failure without parsing.
		if (0 == errorCode || Utily.isStringEmpty(responseString))
		{
			Utily.showToast(this, getString(R.string.update_image_fail));
		}
		else
		{
			try {
				JSONObject obj = new JSONObject(responseString);
				int retcode = obj.getInt("retcode");
				String retmsg = obj.getString("retmsg");
				
				// Both outcomes show the server's retmsg, so the text of the toast is what tells
				// the user whether the update worked.
				if (retcode == 0)
				{
					Utily.showToast(this, retmsg);
				}
				else
				{
					Utily.showToast(this, retmsg);
				}	
			} catch (Exception e) {
				Utily.showToast(this, getString(R.string.update_image_fail));
			}
			
		}
	}


	@Override
	public void onClick(View v) {
        // Cancel closes without calling setResult, so the caller gets no new values.
        if (btnCancel == v)
        {
        	this.finish();
        }	
        else if (btnOK == v)
        {
        	photoName = photoNameEditText.getText().toString();
        	photoDesc = photoDescEditText.getText().toString();
        	photoAddress = photoAddressEditText.getText().toString();
        	
        	// For example, with ifMyStory false, the name "Beach" and an empty address, the toast
        	// asks for both fields and nothing is sent or returned.
        	if (ifMyStory)
        	{
        		if (photoName.equals(""))
            	{
            		Utily.showToast(this, getString(R.string.name_fail));
            		return;
            	}
            	else
            	{
            		doUpload();
            	}
        	}
        	else
        	{
        		if (photoName.equals("") || photoAddress.equals(""))
            	{
            		Utily.showToast(this, getString(R.string.nameandaddress));
            		return;
            	}
            	else
            	{
            		doUpload();
            	}
        	}
        	
        	// Reached only after doUpload; the caller receives the typed values as RESULT_OK
        	// before the server answers, so they are returned even if the update later fails.
        	Intent intent = new Intent();
        	intent.putExtra("photoName", photoName);
        	intent.putExtra("photoDesc", photoDesc);
        	intent.putExtra("photoAddress", photoAddress);
        	ImageUpdateActivity.this.setResult(Activity.RESULT_OK, intent);
        	this.finish();
        } 
	}

	/**
	 * Description may be empty, and imageId is sent exactly as it came from the intent; the
	 * UPDATEIMAGE id passed along is not checked in the callback.
	 */
	private void doUpload() {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("imageId", imageId));
		params.add(new BasicNameValuePair("name", photoName));
		params.add(new BasicNameValuePair("desc", photoDesc));
		params.add(new BasicNameValuePair("address", photoAddress));
		BusinessRequest businessRequest = new BusinessRequest(ImageUpdateActivity.this);
		businessRequest.request(ImageUpdateActivity.this, HttpRequestID.UPDATEIMAGE.ordinal(), Utily.getWholeUrl(Global.UPDATEIMAGE), params);
		
	}
}
