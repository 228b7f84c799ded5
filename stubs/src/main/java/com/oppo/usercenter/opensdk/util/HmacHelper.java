/* Stand-in for the outside user-center open SDK's HmacHelper, written from the project's callers. */
package com.oppo.usercenter.opensdk.util;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class HmacHelper {

	/** Lower-case hex HMAC-MD5 of data under key, or null when there is no key. */
	public static String signMD5(String data, String key) {
		try {
			return new HmacUtils(HmacAlgorithms.HMAC_MD5, key).hmacHex(data);
		} catch (Exception e) {
			return null;
		}
	}
}
