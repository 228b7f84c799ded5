/* Stand-in for the outside user-center open SDK's MyCoder, written from the project's callers. */
package com.oppo.usercenter.opensdk.security;

import android.util.Base64;

import com.oppo.usercenter.opensdk.util.UcSdkUtil;

public class MyCoder {

	/** The password as the user center keeps it: hex MD5 of account and hex MD5 of password. */
	public static String encryptPwd(String account, String psw) {
		return UcSdkUtil.getMD5((account + UcSdkUtil.getMD5(psw.getBytes())).getBytes());
	}

	public static String encryptCertification(String text) {
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}
}
