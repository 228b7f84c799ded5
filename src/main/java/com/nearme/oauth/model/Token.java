package com.nearme.oauth.model;

import java.net.URLDecoder;

/**
 * An OAuth token and its secret; the String constructor reads them from a server reply such as
 * "oauth_token=t&oauth_token_secret=s&id=10001".
 */
public class Token {
	private String token;
	private String secret;

	public Token(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public Token(String response) {
		this(value(response, "oauth_token"), value(response, "oauth_token_secret"));
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * Takes the first pair whose name matches. Only the first '=' splits, so "a=b=c" gives "b=c",
	 * and a pair with an empty name is skipped. URL decoding turns "%2B" into "+" and "+" into a
	 * space. A null response throws NullPointerException.
	 */
	private static String value(String response, String key) {
		for (String pair : response.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0 && pair.substring(0, i).equals(key)) {
				return URLDecoder.decode(pair.substring(i + 1));
			}
		}
		return null;
	}
}
