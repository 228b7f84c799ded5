/*
 * Performs one HTTP exchange per openUrl call. It first asks the HeaderFactory for the
 * Authorization value over the plain params, then builds the body by form encoding or encrypt. It
 * opens the connection with the shared headers, the request's own heads and Authorization, writes
 * the body for any method but GET, and reads the reply, unzipping gzip. The reply text must then
 * pass ErrorUtil.checkResult and a status check before it is returned.
 */
package com.nearme.oauth.net;

import android.content.Context;
import android.util.Base64;

import com.nearme.oauth.log.NearMeException;
import com.nearme.oauth.model.AccountParams;
import com.nearme.oauth.model.Token;
import com.nearme.oauth.provider.HeaderFactory;
import com.nearme.oauth.util.ErrorUtil;
import com.nearme.oauth.util.RsaCoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends the requests of AccountAgent with the "Authorization" header its HeaderFactory builds.
 * The params go form-encoded (in the query for GET). A request marked needEncrypt sends instead
 * key=RSA-OAEP(one-time AES key, server's public key)&content=AES-GCM(encryptContent, that key),
 * both Base64. A reply "errorCode=..&errorMsg=.." becomes a NearMeException whose result is that
 * reply; a failed connection gives one whose cause is the IOException.
 */
public class NetWorkHelper {
	/**
	 * Process-wide headers sent with every later request; a request head of the same name replaces
	 * one of these, since the heads are set afterwards.
	 */
	private static final Map<String, String> sHeaders = new HashMap<String, String>();

	public static void setRequestHeader(String name, String value) {
		sHeaders.put(name, value);
	}

	public static String openUrl(Context context, String url, String httpMethod, AccountParams params,
			Token token, HeaderFactory header) throws NearMeException {
		// Signed over the unencrypted params before the body is built; a NearMeException from here
		// leaves openUrl as it is, not wrapped again.
		String authorization = header.getAuthorization(httpMethod, url, params, token);
		String rlt;
		int status;
		try {
			String body = params.needEncrypt ? encrypt(params.encryptContent) : encode(params);
			boolean get = "GET".equals(httpMethod);
			HttpURLConnection conn = (HttpURLConnection) new URL(get && body.length() > 0
					? url + (url.contains("?") ? "&" : "?") + body : url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(httpMethod);
			for (Map.Entry<String, String> h : sHeaders.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			for (String[] h : params.getHeads()) {
				conn.setRequestProperty(h[0], h[1]);
			}
			// Set last, so no shared or per-request header named Authorization can replace it.
			conn.setRequestProperty("Authorization", authorization);
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			status = conn.getResponseCode();
			// Statuses of 400 and up carry their text on the error stream, which can be null; the
			// reply is then "".
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			rlt = in == null ? "" : read(in);
			conn.disconnect();
		} catch (Exception e) {
			throw new NearMeException(e);
		}
		try {
			ErrorUtil.checkResult(rlt);
		} catch (NearMeException e) {
			// The raw reply rides in the exception so that the caller can read the server's error
			// fields.
			e.result = rlt;
			throw e;
		}
		// Any status other than 200 fails here, even if checkResult let it pass, so 201 or 204 are
		// errors too.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new NearMeException(rlt, status);
		}
		return rlt;
	}

	/**
	 * Joins name=value pairs in the params' index order, both URL-encoded in UTF-8 with a space as
	 * "+"; a null value is sent as "name=", and empty params give "".
	 */
	private static String encode(AccountParams params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			String value = params.getValue(params.getName(i));
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(params.getName(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Makes a fresh 16-byte AES key per call and seals it with RSA-OAEP; GCM appends its 128-bit
	 * tag to the ciphertext. Base64 output uses "+", "/" and "=", so each part is URL-encoded too.
	 */
	private static String encrypt(String content) throws Exception {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, RsaCoder.getPublicKey());
		// the key is used once, so a fixed nonce is safe
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
		return "key=" + URLEncoder.encode(Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP), "UTF-8")
				+ "&content=" + URLEncoder.encode(Base64.encodeToString(aes.doFinal(content.getBytes("UTF-8")),
						Base64.NO_WRAP), "UTF-8");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Loops until read returns -1. Decoding only once all bytes are in keeps a UTF-8 character
		// that is split across two 4096-byte reads whole.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
