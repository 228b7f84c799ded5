/*
 * getAuthorization builds the OAuth 1.0 Authorization value. It merges the oauth_* fields with the
 * request params, and the subclass's generateSignatureList and addAdditionalParams turn them into
 * the signed list. The list is joined into a base string that the subclass's generateSignature
 * signs. Only the oauth_* fields and the signature go into the header.
 */
package com.nearme.oauth.provider;

import android.util.Base64;

import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.model.Token;
import com.nearme.oauth.util.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * Builds the OAuth 1.0 "Authorization" header of a request: the oauth_* values and a signature,
 * made by the subclass, of "METHOD&url&sorted params".
 */
public abstract class HeaderFactory {

	public abstract AccountParams generateSignatureList(AccountParams bundle);

	public abstract String generateSignature(String data, Token token) throws NearMeException;

	public abstract void addAdditionalParams(AccountParams des, AccountParams src);

	public String getAuthorization(String method, String url, AccountParams params, Token token)
			throws NearMeException {
		AccountParams oauth = new AccountParams();
		oauth.add("oauth_consumer_key", Constants.APP_KEY);
		// Masking with Long.MAX_VALUE clears the sign bit, so the nonce is a non-negative decimal:
		// -5 becomes 9223372036854775803.
		oauth.add("oauth_nonce", String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE));
		oauth.add("oauth_signature_method", "HMAC-SHA1");
		oauth.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		if (token != null) {
			oauth.add("oauth_token", token.getToken());
		}
		oauth.add("oauth_version", "1.0");
		AccountParams all = new AccountParams();
		// Adds the oauth fields first, then the request params, each name with its value.
		for (AccountParams from : new AccountParams[] { oauth, params }) {
			for (int i = 0; i < from.size(); i++) {
				all.add(from.getName(i), from.getValue(from.getName(i)));
			}
		}
		AccountParams list = generateSignatureList(all);
		addAdditionalParams(list, params);
		StringBuilder base = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			base.append(i == 0 ? "" : "&").append(encode(list.getName(i))).append('=')
					.append(encode(list.getValue(list.getName(i))));
		}
		oauth.add("oauth_signature", generateSignature(method + "&" + encode(url.split("\\?")[0]) + "&"
				+ encode(base.toString()), token));
		StringBuilder header = new StringBuilder("OAuth ");
		// Each value is encoded and quoted, and fields are split by "," with no space.
		for (int i = 0; i < oauth.size(); i++) {
			header.append(i == 0 ? "" : ",").append(oauth.getName(i)).append("=\"")
					.append(encode(oauth.getValue(oauth.getName(i)))).append('"');
		}
		return header.toString();
	}

	/** Percent-encoding of OAuth (RFC 3986); null gives "". */
	public static String encode(String s) {
		try {
			// URLEncoder gives "+" for a space, keeps "*" and encodes "~"; the replacements yield
			// RFC 3986 form, so "a b*~" becomes "a%20b%2A~". UTF-8 is a charset every Java
			// platform has, so the catch is not expected to run.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String base64Encode(byte[] data) {
		// NO_WRAP keeps line breaks out of the signature that goes into the header.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
