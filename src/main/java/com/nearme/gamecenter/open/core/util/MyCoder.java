package com.nearme.gamecenter.open.core.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password coding of the account calls. encryptPwd: Base64 of AES(pwd) under the key MD5(key),
 * where key is what the server also knows (account name, phone, open id, IMSI or token), so the
 * server can recover the password. encryptCertification: Base64 of MD5(text); the server checks
 * it over key + encrypted password.
 */
public class MyCoder {

    public static String encryptPwd(String key, String pwd) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // MD5 always gives 16 bytes, so the cipher is AES-128 whatever the length of key.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
            // The non-chunked Base64 form, so the result has no line breaks.
            return getUTF8String(Base64.encodeBase64(cipher.doFinal(pwd.getBytes("UTF-8"))));
        } catch (Exception e) {
            // Any failure reaches the caller as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String encryptCertification(String text) {
        // The 16-byte digest always comes out as 24 Base64 characters, the last two "=".
        return getUTF8String(Base64.encodeBase64(DigestUtils.md5(text)));
    }

    public static String getUTF8String(byte[] data) {
        // Base64 output is plain ASCII, so this decoding loses nothing.
        return new String(data, Charset.forName("UTF-8"));
    }
}
