/*
 * Edits a story's name, description and category, posting the three values plus the story id to
 * the update endpoint and passing them back to the caller as this screen's result. onCreate fills
 * the fields from the caller's extras, onClick checks them and starts doUpload, and the reply is
 * reported by a toast in businessRequestDidFinish.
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

public class StoryUpdateActivity extends Activity implements View.OnClickListener,
		BusinessRequestListener {
	private EditText storyNameEditText;
	private EditText storyDescEditText;
	private EditText storyCategoryEditTex;
	private Button btnOK, btnCancel;
	private String storyId;
	private String storyName = "", storyDesc = "", storyCategory = "";
	private String oldName = "", oldComments = "", oldCategory = "";
	private LinearLayout linearLayout4;
	boolean ifMyStory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.story_update);

		storyNameEditText = (EditText) findViewById(R.id.photoname);
		storyDescEditText = (EditText) findViewById(R.id.photodesc);
		storyCategoryEditTex = (EditText) findViewById(R.id.photoaddress);
		btnOK = (Button) findViewById(R.id.btnCPOK);
		btnCancel = (Button) findViewById(R.id.btnCPCancel);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		storyNameEditText.addTextChangedListener(new TextWatcherListener(this,
				storyNameEditText, null, 140, null));
		storyDescEditText.addTextChangedListener(new TextWatcherListener(this,
				storyDescEditText, null, 250, null));
		storyCategoryEditTex.addTextChangedListener(new TextWatcherListener(this,
				storyCategoryEditTex, null, 4, null));
		
		Intent intent = getIntent();
		storyId = intent.getStringExtra("storyId");
		oldName = intent.getStringExtra("oldName");
		oldComments = intent.getStringExtra("oldComments");
		oldCategory = intent.getStringExtra("oldCategory");

		storyNameEditText.setText(oldName);
		storyDescEditText.setText(oldComments);
		storyCategoryEditTex.setText(oldCategory);

	}

	@Override
	public void businessRequestDidFinish(int responseCode, int whatAccess,
			String data) {
		// A responseCode of 0 or an empty body counts as failure. Otherwise the server's retmsg is
		// shown whatever the retcode, and a reply missing retcode or retmsg falls back to the
		// generic failure text.
		if (responseCode == 0 || Utily.isStringEmpty(data)) {
			Utily.showToast(this, getString(R.string.update_story_fail));
			return;
		}
		try {
			JSONObject obj = new JSONObject(data);
			int retCode = obj.getInt("retcode");
			String retmsg = obj.getString("retmsg");
			if (retCode == 0) {
				Utily.showToast(this, retmsg);
			} else {
				Utily.showToast(this, retmsg);
			}
		} catch (Exception e) {
			Utily.showToast(this, getString(R.string.update_story_fail));
		}
	}

	@Override
	public void onClick(View v) {
		if (btnCancel == v) {
			finish();
		} else if (btnOK == v) {
			Bundle bundle = new Bundle();
			storyName = storyNameEditText.getText().toString();
			storyDesc = storyDescEditText.getText().toString();
			storyCategory = storyCategoryEditTex.getText().toString();
			// Name and description are required, but the category may be left empty.
			if (storyName.equals("") || storyDesc.equals("")) {
				Utily.showToast(this, getString(R.string.nameanddescandcategory));
				return;
			} else {
				doUpload();
			}
		}
		// The edited values are returned with RESULT_OK straight after the request is sent,
		// without waiting for the server's reply.
		Intent intent = new Intent();
		intent.putExtra("storyName", storyName);
		intent.putExtra("storyDesc", storyDesc);
		intent.putExtra("storyCategory", storyCategory);
		setResult(RESULT_OK, intent);
		finish();
	}
	private void doUpload() {
		List<NameValuePair> ils = new Vector<NameValuePair>();
		NameValuePair nv0 = new BasicNameValuePair("storyId", storyId);
		NameValuePair nv1 = new BasicNameValuePair("name", storyName);
		// The description is sent under the key "comments", matching the "oldComments" extra that
		// filled it.
		NameValuePair nv2 = new BasicNameValuePair("comments", storyDesc);
		NameValuePair nv3 = new BasicNameValuePair("category", storyCategory);

		ils.add(nv0);
		ils.add(nv1);
		ils.add(nv2);
		ils.add(nv3);

		BusinessRequest br = new BusinessRequest(StoryUpdateActivity.this);

		br.request(StoryUpdateActivity.this, HttpRequestID.UPDATE_STORY.ordinal(),
				Utily.getWholeUrl(Global.UPDATE_STORY), ils);
	}

}
