package com.nearme.oauth.util;

import com.nearme.oauth.log.NearMeException;

import java.net.URLDecoder;

public class ErrorUtil {
	
	public static void checkResult(String jsonResult) throws NearMeException{

		boolean containError = jsonResult.contains("errorCode=") & jsonResult.contains("errorMsg=");
		int code = -1;
		String msg = "null";
		if (containError) {
			try {
				/* 取出返回的code和msg，再加入异常以便处理 */
				String[] overviews = jsonResult.split("&");
				String errorCode = overviews[0].split("=")[1];
				msg = URLDecoder.decode(overviews[1].split("=")[1]);
				
				code = Integer.parseInt(errorCode);
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
			}

			throw new NearMeException(msg, code);
		
		}
	}
}
