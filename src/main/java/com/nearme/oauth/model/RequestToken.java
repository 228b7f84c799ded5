package com.nearme.oauth.model;

/**
 * A request token of the three-legged flow, with the verifier that authorizes it.
 */
public class RequestToken extends Token {
	private String verifier;

	public RequestToken(String response) {
		super(response);
	}

	public String getVerifier() {
		return verifier;
	}

	/**
	 * The verifier is not part of the server reply, so it stays null until set here.
	 */
	public void setVerifier(String verifier) {
		this.verifier = verifier;
	}
}
