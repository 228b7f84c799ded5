/*
 * Supplies the signing steps for token requests: it copies request parameters into a name-ordered
 * list and signs a prepared string with HMAC-SHA1. The key is the url-encoded app secret followed
 * by "&", and the Base64 of the digest is returned. The token argument is ignored, so no token
 * secret enters the key.
 */
package com.nearme.oauth.net;

import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.model.Token;
import com.nearme.oauth.provider.HeaderFactory;
import com.nearme.oauth.util.Constants;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Header provider for Mobile platform.
 */
public class RequestTokenHeader extends HeaderFactory {

	@Override
	public AccountParams generateSignatureList(AccountParams bundle) {

		// Callers get null, not an empty list, for a missing or empty bundle.
		if (bundle == null || bundle.size() == 0) {
			return null;
		}
        
		AccountParams result = new AccountParams();
		// The copy follows bundle's order after sort(), so the result holds the same names in that
		// sorted order.
		bundle.sort();
		for (int i = 0; i < bundle.size(); i++) {
			String key = bundle.getName(i);
			result.add(key, bundle.getValue(key));
		}

		return result;
	}

	@Override
	public String generateSignature( String data ,	Token token) throws NearMeException {
		byte[] byteHMAC = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec spec = null;
			// With no token secret the key is just the encoded secret and a trailing "&", keeping
			// the consumer-secret&token-secret shape with the second part empty.
			String signingKey = encode(Constants.APP_SECRET) + "&";// url-encoded app secret as signing key
			spec = new SecretKeySpec(signingKey.getBytes(), "HmacSHA1");
			mac.init(spec);
			// getBytes() uses the platform default charset, so any non-ASCII data must encode
			// identically on both sides for signatures to match.
			byteHMAC = mac.doFinal(data.getBytes());
		} catch (InvalidKeyException e) {
			throw new NearMeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new NearMeException(e);
		}
		return base64Encode(byteHMAC);
	}

	@Override
	public void addAdditionalParams(AccountParams des , AccountParams src) {
		
	}
}
