/*
 * Collects a title, description, category and public/private choice for a new photo story and
 * posts them as a form. checkInput runs first and copies the field texts into the title, desc and
 * category fields that the form reads. On a successful answer, the new story's id goes into
 * Global.storyIdForUpload and SelectImgForStoryDialog is opened. When the screen was opened from
 * the hall, a cloud photo URL is also built, stored on Global.sLoginReturnParam and passed to that
 * dialog.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.StoryListModel;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.log.FLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddStoryActivity extends BaseActivity implements View.OnClickListener,
		BusinessRequestListener, WaitCancelListener {

	private TextView mTitleTextView;
	private Button mLeftButton;
	private EditText mTitle;
	private EditText mDesc;
	private EditText mCategory;
	private String title;
	private String desc;
	private String category;
	private Button mAdd;
	private WaittingDialog mWaittingDialog = new WaittingDialog();
	/**
	 * Read from the "fromHallActivity" extra; it decides whether the success path builds and
	 * passes a photo URL.
	 */
	private boolean mFromHallActivity;
	private Vector<StoryListModel> listData = new Vector<StoryListModel>();
	private RadioGroup chooseOpen;	// 选择公开或私密
	/**
	 * Sent as photoStory.isOpen. It is "1" until the choice changes, then "1" while the open
	 * button is checked and "0" for any other choice.
	 */
	private String isOpen="1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addstory);
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.story_add);
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setText(R.string.back);
		mTitle = (EditText) findViewById(R.id.story_title);
		mDesc = (EditText) findViewById(R.id.story_desc);
		mCategory = (EditText) findViewById(R.id.story_category);
		mAdd = (Button) findViewById(R.id.story_add);
		mAdd.setOnClickListener(this);
		chooseOpen=(RadioGroup) findViewById(R.id.ifOpen);
		chooseOpen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				if(arg0.getCheckedRadioButtonId()==R.id.open){
					isOpen="1";
				}else{
					isOpen="0";
				}
			}
			
		});
		
		mFromHallActivity = getIntent().getBooleanExtra("fromHallActivity", false);
		// Each field gets a TextWatcherListener with its own number: 140 for the title, 250 for
		// the description and 4 for the category.
		mTitle.addTextChangedListener(new TextWatcherListener(this, mTitle, null, 140, null));
		mDesc.addTextChangedListener(new TextWatcherListener(this, mDesc, null, 250, null));
		mCategory.addTextChangedListener(new TextWatcherListener(this, mCategory, null, 4, null));
	}

	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			ActivityManager.back(null);
		} else if (v == mAdd) {
			
			// checkInput must run first because it copies the texts into title, desc and category,
			// which the form uses.
			if (!checkInput()) {
				return;
			}
			final List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("photoStory.name", title));
			formparams.add(new BasicNameValuePair("photoStory.comments", desc));
			formparams.add(new BasicNameValuePair("photoStory.category", category));
			formparams.add(new BasicNameValuePair("photoStory.isOpen",isOpen));
			// Listener id 0 is passed; businessRequestDidFinish branches on the error code, not on
			// this id.
			new BusinessRequest(this).request(this, 0, Utily.getWholeUrl(Global.STORYADD_URL),
					formparams);
			FLog.i("url:" + Utily.getWholeUrl(Global.STORYADD_URL));
			// businessRequestDidFinish dismisses this dialog. Cancelling it does nothing here,
			// because onWaittingCancel is empty.
			mWaittingDialog.show(this, this);
		}
	}

	private boolean checkInput() {
		title = mTitle.getText().toString();
		desc = mDesc.getText().toString();
		category = mCategory.getText().toString();
		boolean temp = true; 
		// The title is checked before the description, so only the first empty field is reported.
		if (title.equals("") || title.length() < 1) {
			Utily.showToast(this, getResources().getString(R.string.story_input_title_null));
			temp = false;
		} else if (desc.equals("") || desc.length() < 1) {
			Utily.showToast(this, getResources().getString(R.string.story_input_desc_null));
			temp = false;
		}else{
			if(temp==true){
				int len = 0;
		        // Category length counts each CJK character twice. "ab" plus two CJK characters
		        // gives 4 + 2 = 6, within 8; five CJK characters give 5 + 5 = 10 and show the
		        // over-length toast.
		        int count  = category.length();
		        for(int i = 0;i<category.length() ;i++){
		            if(isChinese(category.charAt(i)))
		                len++;
		        }
		        if(count+len>8){
		        Utily.showToast(this,getResources().getString(R.string.story_input_full));
		        }
			}
		}
		
		return temp;
	}
	/**
	 * True only for characters in the three listed CJK ideograph blocks. CJK punctuation, kana and
	 * fullwidth forms count as false.
	 */
	public static boolean isChinese(char c) {  
	    Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);  
	    if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS  
	            || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS  
	            || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {  
	        return true;  
	    }  
	    return false;  
	}  
	
	@Override
	public void onWaittingCancel() {

	}

	@Override
	public void businessRequestDidFinish(int errorCode, int listenerID, String responseString) {
		mWaittingDialog.dismiss();
		try {
			// Only a transport code of 1 is parsed; any other code leaves the dialog closed with
			// no message.
			if (errorCode == 1) {
				JSONObject jso = new JSONObject(responseString);
				int retcode = jso.getInt("retcode");
				String retmsg = jso.getString("retmsg");
				if (retcode == 0) {
					Toast.makeText(this, retmsg, Toast.LENGTH_SHORT).show();
					Bundle bundle = new Bundle();
					if (mFromHallActivity) {
						final String viewerId = Global.sLoginReturnParam.uid;
						// Asks for the current user's photos with categoryId 1 and isOpen -2. The
						// URL is stored on Global.sLoginReturnParam.url and passed in the intent
						// together with viewerId.
						final String url = Utily.getWholeUrl(Global.CLOUD_PHOTO_URL)
								+ "&viewerId=" + Global.sLoginReturnParam.uid + "&categoryId="
								+ 1 + "&isOpen=-2";
						Global.sLoginReturnParam.url = url;
						Intent intent = new Intent(AddStoryActivity.this, SelectImgForStoryDialog.class);
						intent.putExtra("url", url);
						intent.putExtra("viewerId", viewerId);
						// Both branches set Global.storyIdForUpload from retdata.id before
						// starting SelectImgForStoryDialog.
						Global.storyIdForUpload = jso.getJSONObject("retdata").getString("id");
						startActivity(intent);
					} else {
						Global.storyIdForUpload = jso.getJSONObject("retdata").getString("id");
						System.out.println(Global.storyIdForUpload);
						Intent intent = new Intent(AddStoryActivity.this,
								SelectImgForStoryDialog.class);
						startActivity(intent);
					}
				} else {
					Toast.makeText(this, retmsg, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
