/*
 * Rebuilds a new file from an old file and a patch file through a native library, then checks the
 * result against an expected MD5 hex digest. loadLib has to run before patch, because the native
 * method is only bound once its library is loaded. The MD5 is computed by streaming the file, so
 * the whole file is never held in memory.
 */
package com.nearme.gamecenter.diffpatch;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Patcher {

	//载入patch操作jni库
	public static final void loadLib(String libName){
		System.loadLibrary(libName);
	}
	
	private static final native int patch( String oldPath, String newPath, String patchPath);
	
	/**
	 * 调用jni方法合成新文件，然后校验
	 */
	
	public static final boolean patch(final String oldPath, final String newPath, final String patchPath, String checkSum){
		
		 // Success is decided only by the checksum of the written file, not by the native return
		 // value.
		 patch(oldPath, newPath, patchPath);
		 
		 return checkSum(checkSum, newPath);
	}

	/**
	 * 校验文件内容的md5是否与提供的md5一致
	 */
	public static boolean checkSum(String md5String, String filePath) {
		if (TextUtils.isEmpty(md5String) || TextUtils.isEmpty(filePath)) {
			return false;
		}
		String fileMd5 = fileMd5(filePath);
		// The expected digest is trimmed and compared case-insensitively, so " ABCDEF… " matches
		// "abcdef…". A read failure gives null and so returns false.
		return fileMd5 != null && fileMd5.equalsIgnoreCase(md5String.trim());
	}

	private static String fileMd5(String filePath) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(filePath);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// b & 0xff maps the signed byte into 0..255, so -1 prints as "ff". Each byte gives
				// two hex characters, 32 in all for MD5.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure becomes null, including a missing file or the MD5 algorithm being
			// unavailable.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
}
