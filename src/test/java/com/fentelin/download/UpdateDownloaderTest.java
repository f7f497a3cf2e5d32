package com.fentelin.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.ct.ipaipai.AppTestCase;
import com.ct.ipaipai.global.Global;
import com.fentelin.businessrequest.BusinessRequest;
import com.fentelin.businessrequest.BusinessRequestListener;
import com.fentelin.utily.Utily;

public class UpdateDownloaderTest extends AppTestCase {

	/** 收到的状态：状态码、文件大小、文件路径 */
	private final List<Object[]> mStatuses = new ArrayList<Object[]>();
	private final List<String> mAnswers = new ArrayList<String>();

	private final DownloadListener mListener = new DownloadListener() {
		@Override
		public void onDownloadStatusChanged(Object tag, int id, int status,
				int fileSize, String filePath) {
			mStatuses.add(new Object[] { status, fileSize, filePath });
		}
	};

	/**
	 * -1 stands for "no status yet" and never matches a real status.
	 */
	private int lastStatus() {
		return mStatuses.isEmpty() ? -1 : (Integer) mStatuses.get(mStatuses
				.size() - 1)[0];
	}

	@Test
	public void downloadsUpdateAndReportsMissingFile() throws Exception {
		// 像FlashActivity一样先检查升级，取得安装包地址
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cVersion", "0"));
		new BusinessRequest(RuntimeEnvironment.getApplication()).request(
				new BusinessRequestListener() {
					@Override
					public void businessRequestDidFinish(int statusCode,
							int businessType, String responseString) {
						mAnswers.add(responseString);
					}
				}, 0, Global.SERVER_URL + Global.UPDATE_URL, params);
		waitFor("update check", () -> mAnswers.size() == 1);
		String updateUrl = new JSONObject(mAnswers.get(0)).getString("updateUrl");

		// Both downloads below write to this same path.
		String savePath = Utily.getSDPath() + "/iPaiPai.apk";
		UpdateDownloader downloader = new UpdateDownloader(
				RuntimeEnvironment.getApplication());
		downloader.download(null, updateUrl, mListener, savePath);
		// Status 5 means finished.
		waitFor("download", () -> lastStatus() == 5);

		// 10 开始（总大小），3 已下载的字节数，5 完成（文件路径）
		int total = (Integer) mStatuses.get(0)[1];
		assertEquals(10, mStatuses.get(0)[0]);
		assertTrue(total > 0);
		// The last progress report, just before 5, already counts every byte of the total.
		assertEquals(3, mStatuses.get(mStatuses.size() - 2)[0]);
		assertEquals(total, mStatuses.get(mStatuses.size() - 2)[1]);
		assertEquals(savePath, mStatuses.get(mStatuses.size() - 1)[2]);
		// The file on disk is exactly the size announced at start.
		assertEquals(total, new File(savePath).length());

		// 暂停中再次下载：旧的下载随之结束，不再占着线程
		mStatuses.clear();
		downloader.download(null, updateUrl, mListener, savePath);
		// The pause is asked for before the start is reported. The sleep lets the download reach
		// its paused state before the new download() call.
		downloader.pause();
		waitFor("start", () -> lastStatus() == 10);
		Thread.sleep(200); // 让它停在暂停处
		downloader.download(null, updateUrl, mListener, savePath);
		waitFor("download", () -> lastStatus() == 5);
		// Lets the earlier download finish its work before the next case reuses the downloader.
		settle();

		// 服务器上没有该文件：6，且不报开始
		mStatuses.clear();
		downloader.download(null, Global.SERVER_URL + "client/missing.apk",
				mListener, Utily.getSDPath() + "/missing.apk");
		waitFor("failure", () -> lastStatus() == 6);
		// Only status 6 arrives, with no status 10 before it.
		assertEquals(1, mStatuses.size());
		// A failed download leaves no file behind.
		assertFalse(new File(Utily.getSDPath() + "/missing.apk").exists());
	}
}
