package com.ct.ipaipai.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.ct.ipaipai.model.LoginReturnParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilyTest
{
	@Before
	public void setUp()
	{
		// These globals are static, so each test sets the server and session it relies on.
		Global.SERVER_URL = "http://127.0.0.1:8080/";
		Global.sLoginReturnParam = new LoginReturnParam();
		Global.sLoginReturnParam.uid = "7";
		Global.sLoginReturnParam.sessionid = "s123";
	}

	@Test
	public void laterParametersLandInTheQueryWithTheSession()
	{
		// The returned URL already has a query with uid and sessionid, so a further parameter is
		// appended with "&".
		Uri uri = Uri.parse(Utily.getWholeUrl(Global.PRAISE_URL) + "&photoId=12");

		assertEquals("127.0.0.1", uri.getHost());
		assertEquals("/photo/praise.action", uri.getPath());
		assertEquals("12", uri.getQueryParameter("photoId"));
		assertEquals("7", uri.getQueryParameter("uid"));
		assertEquals("s123", uri.getQueryParameter("sessionid"));
	}

	@Test
	public void serversAbsoluteUrlIsKept()
	{
		String url = "http://127.0.0.1:9000/photo/category.action?catId=3";
		String wholeUrl = Utily.getWholeUrl(url);

		// An absolute URL that has its own query is kept as the prefix, and the session parameters
		// follow after "&".
		assertTrue(wholeUrl, wholeUrl.startsWith(url + "&"));
		assertEquals("s123", Uri.parse(wholeUrl).getQueryParameter("sessionid"));
	}
}
