/*
 * Throws NearMeException when a server reply holds both errorCode= and errorMsg=, and returns
 * otherwise.
 */
package com.nearme.oauth.util;

import com.nearme.oauth.log.NearMeException;

import java.net.URLDecoder;

public class ErrorUtil {
	
	public static void checkResult(String result) throws NearMeException{

		boolean containError = result.contains("errorCode=") & result.contains("errorMsg=");
		int code = -1;
		String msg = "null";
		if (containError) {
			try {
				/* 取出返回的code和msg，再加入异常以便处理 */
				String[] pairs = result.split("&");
				// Assumes the code comes first: "errorCode=1001&errorMsg=bad%20token" gives code
				// 1001 and message "bad token". A parse failure leaves code -1 and msg at its last
				// value.
				String errorCode = pairs[0].split("=")[1];
				msg = URLDecoder.decode(pairs[1].split("=")[1]);
				
				code = Integer.parseInt(errorCode);
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
			}

			throw new NearMeException(msg, code);
		
		}
	}
}
