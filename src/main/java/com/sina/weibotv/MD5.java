/*
 * Turns a string into the lowercase hex MD5 of its UTF-8 bytes, for use as a file name. Both
 * checked exceptions are rethrown unchecked, since MD5 and UTF-8 are required on every Java
 * platform.
 */
package com.sina.weibotv;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要, 用作缓存文件名
 */
class MD5 {

    /**
     * The hex MD5 of the UTF-8 bytes of text, 32 lowercase characters.
     */
    static String hexdigest(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes from sign-extending, and %02x pads, so
                // byte 0x0a gives "0a" and 16 bytes give 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
