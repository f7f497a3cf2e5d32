package com.fentelin.businessrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.ct.ipaipai.AppTestCase;
import com.ct.ipaipai.global.Global;
import com.fentelin.basehttprequest.BaseHttpRequest;
import com.fentelin.md5.MD5;

import standin.StandInServer;

/**
 * mServer and waitFor are inherited from AppTestCase.
 */
public class BusinessRequestTest extends AppTestCase {

	/** 收到的结果：状态码、id、内容、是否在主线程 */
	private final List<Object[]> mResults = new ArrayList<Object[]>();

	private final BusinessRequestListener mListener = new BusinessRequestListener() {
		@Override
		public void businessRequestDidFinish(int statusCode, int businessType,
				String responseString) {
			// Each result also records whether the callback ran on the main looper.
			mResults.add(new Object[] { statusCode, businessType,
					responseString, Looper.myLooper() == Looper.getMainLooper() });
		}
	};

	@Test
	public void postsFormsWithSessionFailsWhenDownAndIsSilentAfterCancel()
			throws Exception {
		BusinessRequest request = new BusinessRequest(
				RuntimeEnvironment.getApplication());
		String loginUrl = Global.SERVER_URL + Global.LOGIN_URL;
		List<NameValuePair> login = new ArrayList<NameValuePair>();
		login.add(new BasicNameValuePair("user.username", "13800000001"));
		login.add(new BasicNameValuePair("user.password", MD5
				.getMD5String("123456")));

		// 登录：表单POST，结果在主线程返回，从不在request()中同步返回
		request.request(mListener, 7, loginUrl, login);
		assertTrue(mResults.isEmpty());
		waitFor("login", () -> mResults.size() == 1);
		// Status 1 means the request reached the server and got an answer.
		assertEquals(1, mResults.get(0)[0]);
		assertEquals(7, mResults.get(0)[1]);
		assertEquals(true, mResults.get(0)[3]);
		JSONObject answer = new JSONObject((String) mResults.get(0)[2]);
		assertEquals(0, answer.getInt("retcode"));

		// 有会话时以Cookie带上，中文表单按UTF-8
		BaseHttpRequest.JSESSION_ID = answer.getJSONObject("retdata")
				.getString("sessionid");
		List<NameValuePair> feedback = new ArrayList<NameValuePair>();
		feedback.add(new BasicNameValuePair("subject", "照片加载很快"));
		request.request(mListener, 8, Global.SERVER_URL + Global.FEEDBACK_URL,
				feedback);
		waitFor("feedback", () -> mResults.size() == 2);
		assertEquals(0, new JSONObject((String) mResults.get(1)[2])
				.getInt("retcode"));
		// Every read or write of the server's db in these tests holds its lock.
		synchronized (mServer.db) {
			assertEquals("照片加载很快", mServer.db.feedback.get(0).subject);
			// The feedback is filed under the logged-in user, which shows the session cookie was
			// sent.
			assertEquals("2", mServer.db.feedback.get(0).uid);
		}
		// JSESSION_ID is static, so it is cleared to keep later requests and tests free of this
		// session.
		BaseHttpRequest.JSESSION_ID = null;

		// 服务器不在时：0，内容为null
		StandInServer down = StandInServer.start(0);
		String downUrl = down.url() + Global.LOGIN_URL;
		// Stopping the server at once leaves a URL that nothing answers.
		down.stop();
		request.request(mListener, 9, downUrl, login);
		waitFor("failure", () -> mResults.size() == 3);
		assertEquals(0, mResults.get(2)[0]);
		assertEquals(9, mResults.get(2)[1]);
		assertNull(mResults.get(2)[2]);

		// 取消后已发出的请求不再返回，之后的请求照常
		request.request(mListener, 10, loginUrl, login);
		// Only request 10, already sent, is cancelled. Request 11 goes after it on the same
		// object.
		request.cancel();
		request.request(mListener, 11, loginUrl, login);
		waitFor("request after cancel", () -> mResults.size() == 4);
		// The sleep gives a late answer to request 10 time to arrive. The count must still be 4,
		// with 11 last.
		Thread.sleep(300);
		waitFor("nothing more", () -> true);
		assertEquals(4, mResults.size());
		assertEquals(11, mResults.get(3)[1]);
	}
}
