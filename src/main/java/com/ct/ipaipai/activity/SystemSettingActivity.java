/*
 * Shows a settings screen with two locally stored switches, Sina and QQ account binding buttons,
 * and an entry into the album secret code screen. refreshUI reads Config and
 * Global.sLoginReturnParam to set the checkboxes and button labels. onClick flips a switch and
 * writes it back, opens the binding page in CommonBrowserActivity, or sends an unbind request.
 * Binding returns through onActivityResult, which redraws. Unbinding answers in
 * businessRequestDidFinish, keyed by listener ID 1 for Sina or 2 for QQ, which clears that
 * platform's bind and share flags on retcode 0 and then redraws.
 */
package com.ct.ipaipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.activitymanager.ActivityManager;
import com.ct.ipaipai.activitymanager.BaseActivity;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.config.Config;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SystemSettingActivity extends BaseActivity implements
		View.OnClickListener, BusinessRequestListener {

	private WaittingDialog mWaittingDialog = new WaittingDialog();
	private Button mLeftButton;
	private TextView mTitleTextView;

	CheckBox cbGPS;
	CheckBox cbSave;
	RelativeLayout rlGPS;
	RelativeLayout rlSave;
	Button tvSinaStatus;
	Button tvQQStatus;
	RelativeLayout rlSecretCode;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemsetting);

		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mTitleTextView = (TextView) findViewById(R.id.title_center_txt);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButton.setOnClickListener(this);

		rlGPS = (RelativeLayout) findViewById(R.id.rlGPS);
		rlGPS.setOnClickListener(this);
		cbGPS = (CheckBox) findViewById(R.id.cbGPS);

		rlSave = (RelativeLayout) findViewById(R.id.rlSave);
		rlSave.setOnClickListener(this);
		cbSave = (CheckBox) findViewById(R.id.cbSave);
		
		tvSinaStatus = (Button) findViewById(R.id.sinaStatus);
		tvSinaStatus.setOnClickListener(this);
		
		tvQQStatus=(Button)findViewById(R.id.qqStatus);
		tvQQStatus.setOnClickListener(this);
		
		rlSecretCode=(RelativeLayout)findViewById(R.id.rlChangeAlumSecret);
		rlSecretCode.setOnClickListener(this);

		mTitleTextView.setText(R.string.system_setting);
		refreshUI();
	}

	private void refreshUI() {
		// The GPS box shows the inverse of the stored "no_prompt_gps" flag, so a stored true
		// leaves the box unchecked.
		boolean b = Config.getBoolean("no_prompt_gps");
		if (b) {
			b = false;
		} else {
			b = true;
		}
		cbGPS.setChecked(b);

		b = Config.getBoolean("save_when_share");
		cbSave.setChecked(b);

		// The labels follow the in-memory bind flags: 1 means bound and offers release, and any
		// other value offers binding.
		if (Global.sLoginReturnParam.isBindSina == 1) {
			tvSinaStatus
					.setText(R.string.t_release_bind);
		} else {
			tvSinaStatus
					.setText(getString(R.string.t_bind));
		}

		if (Global.sLoginReturnParam.isBindQQ == 1) {
			tvQQStatus.setText(R.string.t_release_bind);
		} else {
			tvQQStatus
					.setText(getString(R.string.t_bind));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			ActivityManager.back(null);
		} else if (rlGPS == v) {
			// Tapping the row flips the box here. The opposite of the new state is stored, so a
			// checked box saves "no_prompt_gps" as false.
			boolean checked = cbGPS.isChecked();
			if (checked) {
				checked = false;
			} else {
				checked = true;
			}
			cbGPS.setChecked(checked);

			if (checked) {
				Config.saveBoolean("no_prompt_gps", false);
			} else {
				Config.saveBoolean("no_prompt_gps", true);
			}
		} else if (rlSave == v) {
			// This toggle stores "save_when_share" with the same sense as the box. doUpload in
			// UploadToStoryActivity reads that key to decide whether to keep a local copy.
			boolean checked = cbSave.isChecked();
			if (checked) {
				checked = false;
			} else {
				checked = true;
			}
			cbSave.setChecked(checked);

			if (checked) {
				Config.saveBoolean("save_when_share", true);
			} else {
				Config.saveBoolean("save_when_share", false);
			}
		} else if (rlSecretCode == v) {
			Intent intent = new Intent(this, ChangeSecretCodeActivity.class);
			startActivity(intent);
		} else if (tvSinaStatus == v) {
			// When bound, the unbind request goes out with listener ID 1. Otherwise the bind page
			// opens in the browser screen with fromWhere=1, and its "catch" value is the hash of
			// the current time.
			if (Global.sLoginReturnParam.isBindSina == 1) {
				unBindWeibo(1);
			} else {
				String url = Utily.getWholeUrl(Global.T_BIND_URL)
						+ "&fromWhere=1&catch=" + new Date().hashCode();
				Intent intent = new Intent(this, CommonBrowserActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title",
						getString(R.string.bind_t_sina));
				intent.putExtra("showfor", 1);
				// 1-sina; 0-qq
				intent.putExtra("weibo", 1);
				startActivityForResult(intent, 0);
			}
		} else if (tvQQStatus == v) {
			// The QQ path uses fromWhere 2 and weibo extra 0. Its "catch" value is a literal 2
			// followed by the time hash digits, because both are concatenated as strings.
			if (Global.sLoginReturnParam.isBindQQ == 1) {
				unBindWeibo(2);
			} else {
				String url = Utily.getWholeUrl(Global.T_BIND_URL)
						+ "&fromWhere=2" + "&catch=" + 2 + new Date().hashCode();
				Intent intent = new Intent(this, CommonBrowserActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title",
						getString(R.string.bind_t_qq));
				intent.putExtra("showfor", 1);
				// 1-sina; 0-qq
				intent.putExtra("weibo", 0);
				startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are ignored. Every return redraws, so the labels match
		// whatever the global bind flags hold at that moment.
		super.onActivityResult(requestCode, resultCode, data);
		refreshUI();
	}

	/**
	 * fromWhere is used both as the form value and as the listener ID. That is how
	 * businessRequestDidFinish tells a Sina reply (1) from a QQ reply (2).
	 */
	private void unBindWeibo(int fromWhere) {
		mWaittingDialog.show(this,
				null);
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("fromWhere", String
				.valueOf(fromWhere)));
		new BusinessRequest(this).request(this, fromWhere,
				Utily.getWholeUrl(Global.T_UNBIND), params);
	}

	@Override
	public void businessRequestDidFinish(int finishType, int listenerID,
			String responseString) {
		// A finishType of 0 only shows a toast and skips the redraw. Otherwise retcode 0 clears
		// the platform's bind flag, its share flag and its share preference. A parse error or any
		// other retcode just shows the failure toast.
		mWaittingDialog.dismiss();
		if (finishType == 0) {
			Utily.showToast(
					this,
					getString(R.string.t_release_bind_fail));
		} else {
			if (listenerID == 1) {
				try {
					JSONObject json = new JSONObject(responseString);
					int retcode = json.getInt("retcode");
					if (retcode == 0) {
						Global.sLoginReturnParam.isBindSina = 0;
						Global.sLoginReturnParam.isShareToSina = false;
						Config.saveBoolean("share_to_sina", false);

					} else {
						Utily.showToast(
								this,
								getString(R.string.t_release_bind_fail));
					}
				} catch (Exception e) {
					Utily.showToast(
							this,
							getString(R.string.t_release_bind_fail));
				}

			} else if (listenerID == 2) {
				try {
					JSONObject json = new JSONObject(responseString);
					int retcode = json.getInt("retcode");
					if (retcode == 0) {
						Global.sLoginReturnParam.isBindQQ = 0;
						Global.sLoginReturnParam.isShareToQQ = false;
						Config.saveBoolean("share_to_qq", false);
					} else {
						Utily.showToast(
								this,
								getString(R.string.t_release_bind_fail));
					}
				} catch (Exception e) {
					Utily.showToast(
							this,
							getString(R.string.t_release_bind_fail));
				}

			}

			refreshUI();
		}
	}

}
