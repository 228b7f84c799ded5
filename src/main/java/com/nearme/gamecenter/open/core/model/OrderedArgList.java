package com.nearme.gamecenter.open.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A server reply "k1=v1&k2=v2" as a map in the reply's order; values stay as they come (not
 * url-decoded).
 */
public class OrderedArgList {

	private Map<String, String> mMapArgs = new LinkedHashMap<String, String>();

	public OrderedArgList(String args) {
		for (String pair : args.split("&")) {
			int i = pair.indexOf('=');
			// A pair with no '=' or an empty key is skipped. For a repeated key the last value
			// wins but the first position is kept, and "a=b=c" maps a to "b=c".
			if (i > 0) {
				mMapArgs.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
	}

	public Map<String, String> getmMapArgs() {
		return mMapArgs;
	}
}
