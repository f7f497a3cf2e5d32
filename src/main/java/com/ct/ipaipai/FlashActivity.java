package com.ct.ipaipai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;

import com.talrezo.mobile.android.sdk.MobileProbe;
import com.ct.ipaipai.activity.EditInfoActivity;
import com.ct.ipaipai.customcomposite.CheckCommunicateService;
import com.ct.ipaipai.customcomposite.MessageDialog;
import com.ct.ipaipai.customcomposite.WaittingDialog;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;
import com.ct.ipaipai.listener.MessageDialogListener;
import com.ct.ipaipai.listener.WaitCancelListener;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.download.DownloadListener;
import com.fentelin.download.UpdateDownloader;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen: checks for an update first (request id 0), then logs in automatically (id 1),
 * then opens the profile editor or the main screen.
 */
public class FlashActivity extends Activity implements BusinessRequestListener, MessageDialogListener
{
	private boolean cancelDialogPoped = false;
	private boolean isMustUpdate = false;

	private UpdateDownloader updateDownloader;	

	WaittingDialog updatingDialog = new WaittingDialog();

	/**
	 * Built on the thread that constructed the activity, so update dialogs are created there. A
	 * nonzero retcode, an update value other than "1"/"2", or any parse error continues straight
	 * to autoLogin.
	 */
	private Handler mUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String responseString = (String) msg.obj;
			try
			{
				final JSONObject data = new JSONObject(responseString);
				final String retcode = data.getString("retcode");
				// The value is unused, but a missing "retmsg" still throws, so that response also
				// ends in autoLogin.
				data.getString("retmsg");
				final String desc = data.getString("desc");
				if (Integer.parseInt(retcode) == 0)
				{					
					final String update = data.getString("update");
					if (update.equals("1") || update.equals("2"))
					{
						// "1" offers an optional update and "2" a mandatory one; on a mandatory
						// one, any later autoLogin call quits the app.
						isMustUpdate = update.equals("2");
						final String updateUrl = data.getString("updateUrl");
						updatingDialog.setShowStyle(1);

						MessageDialog updateDialog = new MessageDialog();
						updateDialog.setCanTouchOutside(false);
						updateDialog.showDialogOKCancel(FlashActivity.this, getResources().getString(R.string.is_update) + "\n"  + desc,
								new MessageDialogListener()
								{
									@Override
									public void onMessageDialogClick(MessageDialog dialog, int viewID)
									{
										// Button 1 skips the update. The other button downloads
										// the apk to iPaiPai.apk in the SD path.
										if (viewID == 1)
										{
											autoLogin();
										}
										else
										{
											updateDownloader.download(null, updateUrl, new DownloadListener()
											{
												@Override
												public void onDownloadStatusChanged(Object tag, int id, int status, int fileSize, String filePath)
												{
													// download started: show the progress dialog
													if (status == 10)
													{
														updatingDialog.show(FlashActivity.this, new WaitCancelListener(){
														@Override
														public void onWaittingCancel()
														{
															autoLogin();
														}
														});
														// Back on the progress dialog asks before cancelling
														// instead of closing it.
														updatingDialog.setKeyEvent(waittingOnKey);
														updatingDialog.setProgress(0);
														updatingDialog.setMax(fileSize);														
													}
													else if (status == 3)
													{
														// On status 3 the fileSize argument carries the
														// current progress, measured against the max set on
														// status 10.
														updatingDialog.setProgress(fileSize);
													}
													// download finished: install the apk
													else if (status == 5)
													{														
														Intent apkintent = new Intent(Intent.ACTION_VIEW);
														Uri puri = Uri.fromFile(new File(filePath));
														apkintent.setDataAndType(puri, "application/vnd.android.package-archive");
														startActivity(apkintent);						
														// The app quits once the installer is launched;
														// login is not resumed.
														Utily.quitApplication(FlashActivity.this);		
													}
													else if(status == 11 || status == 6)
													{
														// Statuses 11 and 6 report failure; confirming the
														// message continues to autoLogin.
														MessageDialog msgDialog = new MessageDialog();
														msgDialog.setCanTouchOutside(false);
														msgDialog.showDialogOK(FlashActivity.this, getResources().getString(R.string.is_update_error), new MessageDialogListener()
														{
															@Override
															public void onMessageDialogClick(MessageDialog dialog, int viewID)
															{
																autoLogin();
															}
														});
														msgDialog.setDialogOKOnKeyListener(
																new DialogInterface.OnKeyListener()
																{														
																	@Override
																	public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2)
																	{
																		if(keyCode  == KeyEvent.KEYCODE_BACK)
																			return true;
																		else
																			return false;
																	}
																}
																);
													}
												}
											}, com.fentelin.utily.Utily.getSDPath() 
											+ "/iPaiPai.apk");
										}
									}
								});	
						// Back is swallowed, so this dialog closes only through its buttons.
						updateDialog.setDialogOKCancelOnKeyListener(
								new DialogInterface.OnKeyListener()
								{												
									@Override
									public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2)
									{
										if(keyCode  == KeyEvent.KEYCODE_BACK)
											return true;
										else
											return false;
									}
								}
								);
					}
					else
					{
						autoLogin();
					}
				}
				else
				{
					autoLogin();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				autoLogin();
			}
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.flash);
		updateDownloader = new UpdateDownloader(this);

		requestUpdate();		
		Global.sLoginReturnParam.cversion = com.fentelin.utily.Utily.getVersionCode(this);
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Utily.quitApplication(this);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 100 returns from the network settings or the login screen. Debug builds go
		// straight on, others retry autoLogin.
		if (requestCode == 100)
		{
			if(IPaiPaiApplication.isDebug)
				finishLoading();
			else
			autoLogin();
		}

		// Request 101 returns from the profile editor; any result except RESULT_OK quits.
		if (requestCode == 101)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				finishLoading();
			}
			else
			{
				Utily.quitApplication(this);
			}
		}
	}

	private void requestUpdate()
	{
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("cVersion", com.fentelin.utily.Utily.getVersionCode(this)));
		params.add(new BasicNameValuePair("imei", com.fentelin.utily.Utily.getDeviceImei()));
		new BusinessRequest(this).request(this, 0, Utily.getWholeUrl(Global.UPDATE_URL), params);
	}

	private void autoLogin()
	{
		// Declining or failing a mandatory update ends the app instead of logging in.
		if(isMustUpdate)
			Utily.quitApplication(this);
		
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("user.imei", com.fentelin.utily.Utily.getDeviceImei()));
		params.add(new BasicNameValuePair("IMSIID", com.fentelin.utily.Utily.getDeviceIMSI()));
		new BusinessRequest(this).request(this, 1, Utily.getWholeUrl(Global.AUTOLOGIN_URL), params);
	}

	private void finishLoading()
	{
		if (Utily.isStringEmpty(Global.sLoginReturnParam.nickName)) // 没有昵称时先编辑资料，否则直接到主页面
		{
			Global.firstLoginClient = true;
			Utily.showToast(this, getString(R.string.edit_info_information));

			Intent intent = new Intent(this, EditInfoActivity.class);
			intent.putExtra("nickname", "");
			intent.putExtra("sign", "");
			intent.putExtra("address", "");			
			intent.putExtra("province", Global.sLoginReturnParam.province);
			intent.putExtra("city", Global.sLoginReturnParam.city);
			intent.putExtra("gender", "1");
			intent.putExtra("avatar", "");
			intent.putExtra("whenLogin", true);
			// Handled as request 101 in onActivityResult.
			startActivityForResult(intent, 101);
		}
		else
		{
			Global.firstLoginClient = false;
			Intent intent = new Intent(FlashActivity.this, IPaiPaiMainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void businessRequestDidFinish(int retCode, int id, final String resultJason)
	{
		// Ids match those passed to request(): 0 for the update check, 1 for auto-login.
		switch (id)
		{
			// update check
			case 0:
				Message msg = Message.obtain();
				msg.obj = resultJason;
				mUpdateHandler.sendMessage(msg);
				break;

			// auto login
			case 1:  
				try
				{
					JSONObject json = new JSONObject(resultJason);
					// A nonzero retcode or malformed JSON leads to the network prompt instead of
					// the next screen.
					int resultCode = json.getInt("retcode");
					if (resultCode == 0)
					{
						LoginActivity.paraserLoginReturnString(json);

						CheckCommunicateService.init(FlashActivity.this);
						CheckCommunicateService.startCheckCommunicateService();

						if (!Utily.isStringEmpty(Global.sLoginReturnParam.firstLoginPromptTemplate))
						{
							MessageDialog dialog=new MessageDialog();
							dialog.showDialogOK(FlashActivity.this,Global.sLoginReturnParam.firstLoginPromptTemplate, new MessageDialogListener() {
								
								@Override
								public void onMessageDialogClick(MessageDialog dialog, int viewID) {
									finishLoading();
								}
							});
							dialog.setDialogOKOnKeyListener(new DialogInterface.OnKeyListener() {
								
								@Override
								public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
									// Any key press, not only back, dismisses the prompt and
									// continues. Acting only on ACTION_DOWN keeps the press from
									// continuing twice.
									if (arg2.getAction() == KeyEvent.ACTION_DOWN) {
										arg0.dismiss();
										finishLoading();
									}
									return false;
								}
							});
						}
						else
						{							
							finishLoading();
						}

					}
					else
					{
						showSwitchApnDialig();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					showSwitchApnDialig();
				}
				break;
		}
	}	

	private void showSwitchApnDialig()
	{
		// Debug builds skip the network prompt and open the login screen under request 100.
		if (IPaiPaiApplication.isDebug)
		{
			Utily.showLoginActivity(FlashActivity.this,100);
			return;
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ctwap_network_prompt)).setTitle(R.string.messagedialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						// Coming back from settings arrives as request 100 and retries the login.
						startActivityForResult(intent, 100);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Utily.quitApplication(FlashActivity.this);
						dialog.cancel();
					}
				}).setNeutralButton(getString(R.string.retry), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						autoLogin();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	public void onMessageDialogClick(MessageDialog dialog, int viewID)
	{
	}

	/**
	 * Back is always consumed. cancelDialogPoped stops a second cancel prompt from stacking while
	 * one is open.
	 */
	private DialogInterface.OnKeyListener waittingOnKey = new DialogInterface.OnKeyListener()
	{

		@Override
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2)
		{
			boolean consume = false;
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (cancelDialogPoped == false)
				{
					askIfCancel();
				}
				consume = true;
			}
			return consume;
		}

	};

	private void askIfCancel()
	{
		MessageDialog dialog = new MessageDialog();
		dialog.setCanTouchOutside(false);
		cancelDialogPoped = true;
		// The download stays paused while asking. Button 1 resumes it; the other cancels it and
		// continues to login.
		updateDownloader.pause();
		dialog.showDialogOKCancel(FlashActivity.this, getResources().getString(R.string.cancel_update), new MessageDialogListener()
		{
			@Override
			public void onMessageDialogClick(MessageDialog dialog, int viewID)
			{
				if (viewID == 1) 
				{
					cancelDialogPoped = false;
					updateDownloader.resume(); 
				}
				else
				{
					cancelDialogPoped = false;
					updateDownloader.canceled();
					updatingDialog.dismiss();
					autoLogin();					
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobileProbe.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobileProbe.onResume(this);
	}
}
