/*
 * Shows a login form (phone number and password) and signs the user in against the server. Tapping
 * login MD5-hashes the password into the shared Global.sLoginReturnParam state, posts username,
 * stored IMEI and hash as form fields, and shows a waiting dialog. The asynchronous result arrives
 * in businessRequestDidFinish, which dismisses the dialog and, on retcode 0, fills the global
 * login state through paraserLoginReturnString, starts the polling service and finishes with
 * RESULT_OK. The static parser also sets the HTTP session id and adjusts the share preferences
 * kept in Config, so other screens read login data from Global rather than from this activity.
 */
package com.ct.ipaipai;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrezo.mobile.android.sdk.MobileProbe;
import com.ct.ipaipai.customcomposite.CheckCommunicateService;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.TextWatcherListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.ct.ipaipai.model.CurrentActivityModel;
import com.ct.ipaipai.model.PhotoHallCatModel;
import com.fentelin.basehttprequest.BaseHttpRequest;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.config.Config;
import com.fentelin.md5.MD5;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName：LoginActivity
 * Description：登陆界面
 */
public class LoginActivity extends Activity implements View.OnClickListener, BusinessRequestListener, WaitCancelListener {
	private TextView mTitleTextView;
	private Button mLeftButton, mRightButton;
	private Button btnLogin;
	EditText etPhoneNum, etPassword;
	BusinessRequest mBusinessRequest;
	/**
	 * One dialog instance serves every attempt: onClick shows it and businessRequestDidFinish
	 * dismisses it.
	 */
	WaittingDialog mWaittingDialog = new WaittingDialog();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mTitleTextView.setText(R.string.login_in);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setOnClickListener(this);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setText(R.string.login_quit);

		mRightButton = (Button) findViewById(R.id.title_rightButton);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButton.setText(getResources().getString(R.string.login_register));
		mRightButton.setOnClickListener(this);

		etPhoneNum = (EditText)findViewById(R.id.login_phone_num);
		etPassword = (EditText)findViewById(R.id.login_pwd);

		btnLogin = (Button) findViewById(R.id.btnLLogin);
		btnLogin.setOnClickListener(this);
		etPhoneNum.addTextChangedListener(new TextWatcherListener(this,etPhoneNum, null, 11,null));
	}

	@Override
	public void onClick(View v) {
		if (btnLogin == v) {
			String phoneNum = etPhoneNum.getText().toString();
			// The plain password is written to the global state and immediately replaced by its
			// MD5 hash on the next line, so only the hash is sent; a successful parse later
			// overwrites it again with the server's password field.
			Global.sLoginReturnParam.password = etPassword.getText().toString();
			Global.sLoginReturnParam.password = MD5.getMD5String(Global.sLoginReturnParam.password);
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("user.username", phoneNum));
			formparams.add(new BasicNameValuePair("user.imei", Global.sLoginReturnParam.imei));
			formparams.add(new BasicNameValuePair("user.password", Global.sLoginReturnParam.password));
			// Request id 0 with this activity as listener, so the reply comes back through
			// businessRequestDidFinish below.
			new BusinessRequest(this).request(this, 0, Utily.getWholeUrl(Global.LOGIN_URL), formparams);
			// The activity is also the cancel listener, and its onWaittingCancel does nothing.
			mWaittingDialog.show(this, this);
		} else if (mLeftButton == v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void businessRequestDidFinish(int status, int requestId, String response) {
		// Dismissed before the status check so the dialog closes for success, failure and
		// cancellation alike.
		mWaittingDialog.dismiss();
		JSONObject json;
		// 1: success, 0: failed, 2: cancelled
		if (status == 1) {
			try {
				json = new JSONObject(response);
				// A missing retcode or retmsg throws JSONException, which lands in the catch below
				// and is treated as a failed login.
				int retcode = json.getInt("retcode");
				String retmsg = json.getString("retmsg");
				if (retcode == 0) {
					// Parsing runs before setResult and the service start, so a parse exception
					// skips both and leaves the screen open with the failure toast.
					paraserLoginReturnString(json);
					setResult(RESULT_OK);
					//开启轮询线程
					CheckCommunicateService.init(IPaiPaiApplication.getInstance());
					CheckCommunicateService.startCheckCommunicateService();
					finish();
				} else {
					Toast.makeText(this, retmsg, Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// The parser sets isLogin true only as its last field step, so fields it filled
				// before throwing remain, but the user is marked logged out.
				Global.sLoginReturnParam.isLogin = false;
				Toast.makeText(this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
			}
			
		} else if (status == 0) {
			// A failed request keeps the screen open for another try, while a cancelled one
			// (status 2) closes it.
			Global.sLoginReturnParam.isLogin = false;
			setResult(Activity.RESULT_CANCELED);
		}else if(status == 2){
			Global.sLoginReturnParam.isLogin = false;
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onWaittingCancel() {
	}

	/**
	 * Copies the login response into Global.sLoginReturnParam; required keys throw JSONException
	 * when absent, while keys checked with isNull fall back to an empty string or, for the two
	 * recommend templates, to string resources. Most fields come from retdata and its user object,
	 * but secretPassword and the recommend templates are read from the top-level object.
	 */
	public static void paraserLoginReturnString(JSONObject json) throws JSONException {

		JSONObject retdata = json.getJSONObject("retdata");
		Global.sLoginReturnParam.sessionid = retdata.getString("sessionid");
		// Later requests send this session id through BaseHttpRequest.
		BaseHttpRequest.JSESSION_ID = Global.sLoginReturnParam.sessionid;

		JSONObject user = retdata.getJSONObject("user");
		Global.sLoginReturnParam.uid = user.getString("id");
		Global.sLoginReturnParam.mobile = user.getString("username");
		Global.sLoginReturnParam.nickName = user.getString("nickname");
		Global.sLoginReturnParam.province = user.isNull("province") ? "" : user.getString("province");
		Global.sLoginReturnParam.city = user.isNull("city") ? "" : user.getString("city");
		Global.sLoginReturnParam.password = user.getString("password");
		Global.sLoginReturnParam.isBindQQ = retdata.getInt("isBindQQ");
		Global.sLoginReturnParam.isBindSina = retdata.getInt("isBindSina");
		Global.sLoginReturnParam.qqNickName = retdata.isNull("qqNickName") ? "" : retdata.getString("qqNickName");
		Global.sLoginReturnParam.sinaNickName = retdata.isNull("sinaNickName") ? "" : retdata.getString("sinaNickName");
		Global.sLoginReturnParam.homePage = retdata.getString("homePage");
		Global.sLoginReturnParam.invitePriMsgTemplate = retdata.getString("invitePriMsgTemplate");
		Global.sLoginReturnParam.inviteSmsTemplate = retdata.getString("inviteSmsTemplate");
		Global.sLoginReturnParam.firstLoginPromptTemplate = retdata.isNull("firstLoginPromptTemplate") ? "" : retdata.getString("firstLoginPromptTemplate");
		Global.sLoginReturnParam.avatar = user.getString("avatar");
		Global.sLoginReturnParam.secretPassword = json.isNull("secretPassword") ? "" : json.getString("secretPassword");
		Global.sLoginReturnParam.recommentActivityMsgTemplate = json.isNull("recommentActivityMsgTemplate") ? IPaiPaiApplication.getInstance().getString(
				R.string.default_recommend_activity_msgtemplate) : json.getString("recommentActivityMsgTemplate");
		Global.sLoginReturnParam.recommentCommonMsgTemplate = json.isNull("recommentCommonMsgTemplate") ? IPaiPaiApplication.getInstance().getString(
				R.string.default_recommend_common_msgtemplate) : json.getString("recommentCommonMsgTemplate");

		// 解析当前活动
		Global.sLoginReturnParam.currentActivity = new Vector<CurrentActivityModel>();
		JSONArray activityArray = retdata.getJSONArray("currentActivity");
		for (int i = 0; i < activityArray.length(); i++) {
			JSONObject obj = activityArray.getJSONObject(i);
			CurrentActivityModel cam = new CurrentActivityModel();
			cam.id = obj.getString("id");
			cam.name = obj.isNull("name") ? "" : obj.getString("name");
			cam.tag = obj.isNull("tag") ? "" : obj.getString("tag");
			Global.sLoginReturnParam.currentActivity.add(cam);
		}

		// 解析照片分类
		Global.sLoginReturnParam.photoCategory = new Vector<PhotoHallCatModel>();
		JSONArray categoryArray = retdata.getJSONArray("categoryList");
		for (int i = 0; i < categoryArray.length(); i++) {
			JSONObject obj = categoryArray.getJSONObject(i);
			PhotoHallCatModel phcm = new PhotoHallCatModel();
			phcm.code = obj.getString("dataCode");
			phcm.name = obj.getString("dataName");
			Global.sLoginReturnParam.photoCategory.add(phcm);
		}

		// Reached only when every required field above parsed without an exception.
		Global.sLoginReturnParam.isLogin = true;

		// 如果未绑定QQ，默认分享到QQ设置为false
		if (Global.sLoginReturnParam.isBindQQ == 0) {
			Config.saveBoolean("share_to_qq", false);
		}
		// 如果未绑定微博，默认分享到新浪微博设置为false
		if (Global.sLoginReturnParam.isBindSina == 0) {
			Config.saveBoolean("share_to_sina", false);
		}
		// Read back from Config, so these reflect either the user's saved choice or the value just
		// forced to false.
		Global.sLoginReturnParam.isShareToQQ = Config.getBoolean("share_to_qq");// 是否分享到qq
		Global.sLoginReturnParam.isShareToSina = Config.getBoolean("share_to_sina");// 是否分享到新浪微博

		// Writes the default only when the key is absent, so an existing user setting survives
		// later logins.
		if(!Config.checkKeyExists("save_when_share")){                  //当分享时保存：默认打开
			Config.saveBoolean("save_when_share", true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are forwarded to MobileProbe to pair with each other.
		MobileProbe.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobileProbe.onResume(this);
	}
}
