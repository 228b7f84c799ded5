/* Stand-in for the outside user-center open SDK's HmacHelper, written from the project's callers. */
package com.oppo.usercenter.opensdk.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacHelper {

	/** Lower-case hex HMAC-MD5 of data under key, or null when there is no key. */
	public static String signMD5(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
