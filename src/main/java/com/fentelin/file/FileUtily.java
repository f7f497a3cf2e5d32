package com.fentelin.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.os.Environment;

import com.fentelin.log.Log;

/**
 * 文件工具
 */
public class FileUtily {

	private static String sAppSDPath;

	/**
	 * 设置并创建应用在SD卡上的目录
	 * 
	 * @param dirName
	 *            SD卡根目录下的目录名
	 */
	public static void initAppSDPath(String dirName) {
		// Reset first, so that without mounted storage getAppSDPath() returns null instead of an
		// earlier path.
		sAppSDPath = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			sAppSDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + dirName;
			mkDir(sAppSDPath);
		}
	}

	/**
	 * @return 应用在SD卡上的目录（结尾不带分隔符），没有SD卡时为null
	 */
	public static String getAppSDPath() {
		return sAppSDPath;
	}

	/**
	 * 创建目录（包括上级目录）
	 */
	public static void mkDir(String path) {
		new File(path).mkdirs();
	}

	/**
	 * 把数据写入文件，需要时创建上级目录
	 */
	public static void saveBytes(String path, byte[] data) {
		try {
			File file = new File(path);
			// For a bare file name getParentFile() is null. The exception is caught below and
			// nothing is written.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.d(null, "saveBytes() " + path + ": " + e);
		}
	}

	/**
	 * 读出流中全部数据并关闭流
	 * 
	 * @return 数据，出错时为null
	 */
	public static byte[] readBytes(InputStream in) {
		// The outer catch also covers a failing close. Then null is returned even if every byte
		// was read.
		try {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d(null, "readBytes(): " + e);
			return null;
		}
	}
}
