/*
 * Encrypts strings with DES under one fixed key and wraps the result in Base64; decode undoes both
 * steps in reverse order. Each call builds a fresh Cipher through cipher(mode), so calls share no
 * cipher state, and every failure, bad Base64 or bad padding included, becomes an unchecked
 * RuntimeException.
 */
package com.sina.weibotv;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密, 用于缓存中的密码和token secret</br>
 * encode gives Base64 text, so the result is safe for writeUTF; decode(encode(x)) is x.
 */
class DesEncrypt {

    /**
     * DESKeySpec reads the first eight bytes of this array, and the literal is exactly eight ASCII
     * characters.
     */
    private static final byte[] KEY = "weibotv!".getBytes();

    String encode(String text) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    String decode(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
        return cipher;
    }
}
