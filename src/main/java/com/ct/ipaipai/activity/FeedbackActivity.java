/*
 * Lets the user type feedback and send it to the server from the title bar's right button.
 * postFeedback checks the text, posts it as the subject parameter through BusinessRequest and goes
 * back at once. The server's reply arrives later in businessRequestDidFinish, which shows a toast
 * with either the server's message or a failure text.
 */
package com.ct.ipaipai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.utily.Utily;

import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener,BusinessRequestListener {

	private Button mLeftButton;
	private Button mRightButton;
	private TextView mTitleTextView;
	private EditText mFeedbackContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		
		mLeftButton.setVisibility(View.VISIBLE);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(R.string.post_feedback);
		mFeedbackContent=(EditText)findViewById(R.id.feedback_content);
		
		mFeedbackContent.addTextChangedListener(new TextWatcherListener(this,mFeedbackContent, null, 200, null));
		
		getIntent();
		mTitleTextView.setText(R.string.feedback);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_leftButton) {
			// The keyboard is hidden before leaving so it does not stay open over the previous
			// screen.
			Utily.hideInputMethod(this);
			ActivityManager.back(null);
		} else if (id == R.id.title_rightButton) {
			postFeedback();
		}
	}

	private void postFeedback(){
		String content=mFeedbackContent.getText().toString();
		// Empty text stops here with a toast, and nothing is sent.
		if(com.ct.ipaipai.global.Utily.isStringEmpty(content)){
			com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.feedback_content_null));
		}else{
			Utily.hideInputMethod(this);
			List<NameValuePair> params = new Vector<NameValuePair>();
			params.add(new BasicNameValuePair("subject",content));
			BusinessRequest businessRequest = new BusinessRequest(this);
			// Listener id 0 is not checked in the callback, which handles every reply the same
			// way.
			businessRequest.request(this, 0, com.ct.ipaipai.global.Utily.getWholeUrl(Global.FEEDBACK_URL), params);
			// The screen goes back without waiting for the reply; the result toast comes later
			// from the callback.
			ActivityManager.back(null);
		}
	}

	@Override
	public void businessRequestDidFinish(int errorCode, int listenerId,
			String responseString) {
		// An error code of 0 or a null body is reported as a failed post.
		if(errorCode==0||responseString==null){
			com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.feedback_post_fail));
		}else{
			try {
				JSONObject obj = new JSONObject(responseString);
				// retcode only has to exist: if it or retmsg is missing, the JSONException leads
				// to the failure toast; otherwise retmsg is shown whatever the code.
				obj.getInt("retcode");
				String retmsg=obj.getString("retmsg");
				com.ct.ipaipai.global.Utily.showToast(this, retmsg);
			} catch (JSONException e) {
				e.printStackTrace();
				com.ct.ipaipai.global.Utily.showToast(this,getString(R.string.feedback_post_fail));
			}
		}
	}

	
}
