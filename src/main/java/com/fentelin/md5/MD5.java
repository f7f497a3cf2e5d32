package com.fentelin.md5;

import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5 {

	/**
	 * 取字符串（UTF-8）的MD5
	 * 
	 * @return 32位小写十六进制串，s为null时返回null
	 */
	public static String getMD5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff makes each byte unsigned, so it always gives two hex digits: 16 bytes
				// become 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null s throws inside the try and ends up here, returning null.
			return null;
		}
	}
}
