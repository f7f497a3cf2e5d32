package com.fentelin.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.ct.ipaipai.AppTestCase;
import com.ct.ipaipai.global.Global;

import standin.Db;

public class DataCacheTest extends AppTestCase {

	/** 收到的结果：状态码、id、内容 */
	private final List<Object[]> mResults = new ArrayList<Object[]>();

	private final DataCacheListener mListener = new DataCacheListener() {
		@Override
		public void getDataFinished(int errorCode, int listenerId,
				String responseString, DataCache dataCache) {
			mResults.add(new Object[] { errorCode, listenerId, responseString });
		}
	};

	/**
	 * Each call uses a new DataCache under id 3. It waits for exactly one more result, given as
	 * {code, id, text}.
	 */
	private Object[] request(boolean forceFromNet) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DataCache cache = new DataCache();
		cache.setForceFromNet(forceFromNet);
		// The count is taken before the request so the wait matches this call's answer and not an
		// earlier one.
		final int count = mResults.size();
		cache.request(context, mListener, 3, Global.SERVER_URL
				+ Global.GET_PROVINCE_INFO, null);
		waitFor("provinces", () -> mResults.size() == count + 1);
		return mResults.get(count);
	}

	@Test
	public void answersFromNetworkThenFromCacheUnlessForced() throws Exception {
		Object[] first = request(false);
		assertEquals(1, first[0]);
		assertEquals(3, first[1]);
		assertTrue(((String) first[2]).contains("广东"));

		// 网络正常时总是取服务器的最新数据
		Db.Area area = new Db.Area();
		area.code = "310000";
		area.name = "上海";
		area.parentCode = "";
		synchronized (mServer.db) {
			mServer.db.areas.add(area);
		}
		Object[] fresh = request(false);
		assertTrue(((String) fresh[2]).contains("上海"));
		// Checking the first answer as well shows that the fresh text came from the server again.
		assertFalse(((String) first[2]).contains("上海"));

		// 网络失败时：不强制则用上次的数据（各实例共用），强制则失败
		mServer.stop();
		Object[] cached = request(false);
		assertEquals(1, cached[0]);
		// The fallback is the last successful answer, "fresh", not the first one.
		assertEquals(fresh[2], cached[2]);
		Object[] forced = request(true);
		assertEquals(0, forced[0]);
		assertNull(forced[2]);
	}
}
