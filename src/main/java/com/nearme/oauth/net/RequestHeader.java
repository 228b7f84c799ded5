package com.nearme.oauth.net;

import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.Token;
import com.nearme.oauth.util.Constants;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Header provider for calls made with a token: the signing key is the encoded app secret, "&"
 * and the encoded token secret (empty without a token).
 */
public class RequestHeader extends RequestTokenHeader {

	/**
	 * Unlike the parent, the token's secret joins the key: app secret "a" with token secret "b"
	 * signs with "a&b". Bytes here are UTF-8.
	 */
	@Override
	public String generateSignature(String data, Token token) throws NearMeException {
		String key = encode(Constants.APP_SECRET) + "&" + (token == null ? "" : encode(token.getSecret()));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return base64Encode(mac.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new NearMeException(e);
		}
	}
}
