package com.nearme.oauth.model;

/**
 * The user's access token, which signs every account and pay call.
 */
public class AccessToken extends Token {

	public AccessToken(String token, String secret) {
		super(token, secret);
	}

	/**
	 * A key missing from the reply leaves that field null.
	 */
	public AccessToken(String response) {
		super(response);
	}
}
