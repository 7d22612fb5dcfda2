/*
 * Converts between Java strings and Base64 text, using UTF-8 bytes and Android's Base64 codec with
 * DEFAULT flags unless other flags are given.
 */
package com.brirodor.smslater.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Utils {

    private Base64Utils() {
    }

    public static String decodeBase64(String source) {
        return decodeBase64(source, Base64.DEFAULT);

    }

    public static String decodeBase64(String source, int flags) {
        // Null passes through unchanged in both directions. Malformed Base64 makes Base64.decode
        // throw IllegalArgumentException, which is not caught here.
        if (source == null) {
            return source;
        }
        byte[] data = Base64.decode(source, flags);
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = null;
        }
        return text;
    }

    public static String encodeBase64(String content) {
        return encodeBase64(content, Base64.DEFAULT);
    }

    public static String encodeBase64(String content, int flags) {
        if (content == null) {
            return content;
        }
        try {
            byte[] bt = content.getBytes("UTF-8");
            return Base64.encodeToString(bt, flags);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * NO_WRAP gives one unbroken line, while DEFAULT breaks long output into several lines.
     */
    public static String encodeBase64NoWrap(String content) {
        return encodeBase64(content, Base64.NO_WRAP);
    }
}
