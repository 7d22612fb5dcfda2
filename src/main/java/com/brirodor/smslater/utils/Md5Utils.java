/*
 * Hashes a string with MD5 and returns the 32-character lowercase hex digest, or an empty string
 * if MD5 is unavailable.
 */
package com.brirodor.smslater.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Log.e("smslater", e.getMessage());
            return "";
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff maps the signed byte to 0–255, e.g. -1 becomes "ff". The padding
            // turns 10, "a", into "0a", so every byte gives two characters.
            String val = Integer.toHexString(hash[i]&0x000000ff);
            while (val.length() < 2) {
                val = "0" + val;
            }
            hex.append(val);
        }
        return hex.toString();
    }
}
