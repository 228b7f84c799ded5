/* Stand-in for the outside NearMe platform pay open-SDK's PayResponse (1001 = paid), written from the project's callers. */
package com.nearme.platform.opensdk.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResponse {
	public int mErrorCode;
	public String mMsg;

	/** The response that PayTask broadcasts, or null when it is not one. */
	public static PayResponse parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json);
			PayResponse response = new PayResponse();
			response.mErrorCode = object.getInt("code");
			response.mMsg = object.optString("msg");
			return response;
		} catch (JSONException e) {
			return null;
		}
	}
}
