package com.fentelin.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.ct.ipaipai.AppTestCase;
import com.ct.ipaipai.global.Global;

import standin.Db;

public class StreamFileUploaderTest extends AppTestCase {

	/** 收到的状态：状态码、百分比、数据 */
	private final List<Object[]> mStatuses = new ArrayList<Object[]>();

	@Test
	public void uploadsFileThatServerKeeps() throws Exception {
		String sid;
		synchronized (mServer.db) {
			// The session is made directly in the server's data for user "2", with no login
			// request.
			sid = mServer.db.login(mServer.db.user("2"));
		}
		// 调用者把jsessionid拼接到路径中，其他信息放在地址参数里
		String url = Global.SERVER_URL + Global.IMG_UPLOAD_URL + ";jsessionid="
				+ sid + "?categoryId=1&isOpen=1&name="
				+ URLEncoder.encode("春天", "utf-8");
		byte[] jpeg = new byte[20000];
		for (int i = 0; i < jpeg.length; i++) {
			jpeg[i] = (byte) i;
		}
		// The first two bytes are the JPEG start-of-image marker. The rest is a pattern that is
		// compared byte for byte at the end.
		jpeg[0] = (byte) 0xff;
		jpeg[1] = (byte) 0xd8;

		BaseFileUpload uploader = new StreamFileUploader(
				RuntimeEnvironment.getApplication(), new UploadListener() {
					@Override
					public void onUploadStatusChanged(int status, int percent,
							Object data) {
						mStatuses.add(new Object[] { status, percent, data });
					}
				});
		uploader.upLoadFile(url, new ByteArrayInputStream(jpeg), "upload");
		// Status 0 is the final one and carries the server's answer.
		waitFor("upload", () -> !mStatuses.isEmpty()
				&& (Integer) mStatuses.get(mStatuses.size() - 1)[0] == 0);

		// 4 开始，3 进度到100，0 完成并带服务器的返回
		assertEquals(4, mStatuses.get(0)[0]);
		// The status just before completion is progress 3 at 100 percent.
		Object[] last = mStatuses.get(mStatuses.size() - 2);
		assertEquals(3, last[0]);
		assertEquals(100, last[1]);
		JSONObject answer = new JSONObject((String) mStatuses.get(mStatuses
				.size() - 1)[2]);
		assertEquals(0, answer.getInt("retcode"));
		assertTrue(answer.getString("imgUrl").startsWith(Global.SERVER_URL));
		synchronized (mServer.db) {
			Db.Photo photo = mServer.db.photo(answer.getString("content"));
			assertEquals("春天", photo.name);
			// The photo's author is the user of the jsessionid in the path.
			assertEquals("2", photo.authorId);
			// The server keeps exactly the bytes that were streamed.
			assertArrayEquals(jpeg, mServer.db.files.get(photo.file));
		}
	}
}
