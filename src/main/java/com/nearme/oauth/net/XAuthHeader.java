/*
 * Supplies the signing steps for XAuth requests, using the same steps as RequestTokenHeader.
 * Parameters are copied into a list in sorted-name order, and the prepared string is signed with
 * HMAC-SHA1 keyed by the url-encoded app secret plus "&", returning the Base64 digest. The token
 * passed in plays no part in the key.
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
 * Header provider for XAuth Mobile platform.
 */
public class XAuthHeader extends HeaderFactory {

	@Override
	public AccountParams generateSignatureList(AccountParams bundle) {

		// A null or empty bundle yields null, which callers must check before use.
		if (bundle == null || bundle.size() == 0) {
			return null;
		}
		
		AccountParams result = new AccountParams();
		bundle.sort();
		for (int i = 0; i < bundle.size(); i++) {
			// Values are looked up by name, not by position, while names come from the sorted
			// bundle.
			String key = bundle.getName(i);
			result.add(key, bundle.getValue(key));
		}
	
		return result;
	}

	@Override
	public String generateSignature(String data, Token token)
			throws NearMeException {
		
		byte[] byteHMAC = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec spec = null;
			// The trailing "&" separates an empty token-secret part, so the key never varies with
			// the user's token.
			String signingKey = encode(Constants.APP_SECRET) + "&";// url-encoded app secret as signing key
			spec = new SecretKeySpec(signingKey.getBytes(), "HmacSHA1");
			mac.init(spec);
			// Signing uses the default-charset bytes of data, so both ends must agree on that
			// encoding.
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
