package com.nearme.oauth.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The server's RSA public key: checks the SHA256withRSA signature of signed replies, and seals
 * the one-time key of encrypted requests (see NetWorkHelper).
 */
public class RsaCoder {
	/**
	 * The key is Base64 of an X.509 SubjectPublicKeyInfo, the form X509EncodedKeySpec expects.
	 */
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAseRtGu9qMB1lozqiaCXwZ7BzL84oRji8RHd6h+m0i4JdxP8MuP+s1YzwvbDkhknYg/RtWGH3sfqF02xWfMDlkuOn4XViaMu4H9F/suEr1NYREP1vh5bubhEH6r46EJXieAfp0u5I2HIq96OeyJZlKnwCtcXubpftbUM7fbYuUNmyteQHCDLUbgpXuF2f4qEt8E5dMCczjA+Jn7vSGLKKSYA2RGGFPnDJX86OItoFIWPwxPmNmsMuixkTjnP/wwoxNpQKQWTrRcOjO9YOaywAbiOkL64+r0yI3im/Q0SHTW5nzAknEJrXyJu55KUxOzj34go/XgAbF3h0PrmfVe65wQIDAQAB";

	/**
	 * The key is decoded again on every call.
	 */
	public static PublicKey getPublicKey() throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
	}

	/** content: the Base64 text as received; sign: Base64 of its signature. */
	public static boolean doCheck(String content, String sign) {
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(getPublicKey());
			s.update(content.getBytes("UTF-8"));
			return s.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception, such as bad Base64, a null argument or a failed key, reports false;
			// this method never throws.
			return false;
		}
	}
}
