package com.ct.ipaipai.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.ct.ipaipai.R;
import com.ct.ipaipai.global.Global;
import com.ct.ipaipai.global.Utily;

/**
 * 网页浏览；showfor为1时用于绑定微博（weibo：1-新浪，0-QQ）
 */
public class CommonBrowserActivity extends Activity implements View.OnClickListener {

	// 服务器绑定微博完成后跳转到的结果页：bindResult.action?fromWhere=<n>&result=<1成功>
	private static final String BIND_RESULT_URL = "weibo/bindResult.action";

	private Button mLeftButton;
	private WebView mWebView;

	private int mShowFor;
	private int mWeibo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_commonbrowser);

		Intent intent = getIntent();
		// showfor defaults to 0, which is plain browsing with no bind check. weibo defaults to 0,
		// which is QQ.
		mShowFor = intent.getIntExtra("showfor", 0);
		mWeibo = intent.getIntExtra("weibo", 0);

		TextView titleTextView = (TextView) findViewById(R.id.title_center_txt);
		titleTextView.setText(intent.getStringExtra("title"));
		mLeftButton = (Button) findViewById(R.id.title_leftButton);
		mLeftButton.setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.browser_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 设置不用系统浏览器查看HTML页面
		mWebView.setWebViewClient(new BrowserWebViewClient());
		mWebView.loadUrl(intent.getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * 是否为绑定结果页；是则记下绑定状态并关闭本页
	 */
	private boolean checkBindResult(String url) {
		// Matches the result path anywhere in the URL, and only in binding mode.
		if (mShowFor != 1 || url == null || url.indexOf(BIND_RESULT_URL) < 0) {
			return false;
		}
		// The same result URL can reach both shouldOverrideUrlLoading and onPageStarted.
		// isFinishing makes the toast, the flag and the result happen once.
		if (!isFinishing()) {
			if ("1".equals(Uri.parse(url).getQueryParameter("result"))) {
				if (mWeibo == 1) {
					Global.sLoginReturnParam.isBindSina = 1;
				} else {
					Global.sLoginReturnParam.isBindQQ = 1;
				}
				Utily.showToast(this, getString(R.string.t_bind_success));
				setResult(RESULT_OK);
			} else {
				Utily.showToast(this, getString(R.string.t_bind_fail));
				setResult(RESULT_CANCELED);
			}
			finish();
		}
		return true;
	}

	private class BrowserWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading here and returning true keeps links inside this WebView. The bind result
			// page itself is not loaded.
			if (!checkBindResult(url)) {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			checkBindResult(url);
		}
	}
}
