package app.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The symmetric codec of the backend protocol and of the backup string. crypt is its own inverse:
 * each character is XORed with a 7-bit key stream (SHA-256 in counter mode over the app key and
 * the caller's key), so the same call with the same key encrypts and decrypts. Only the low seven
 * bits of a character change, so surrogate pairs stay valid.
 */
public class CipherUtils {

    private static final String APP_KEY = "com.brirodor.smslater";

    private CipherUtils() {
    }

    public static String crypt(String text, String key) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] seed = (APP_KEY + ":" + key).getBytes(StandardCharsets.UTF_8);
            char[] chars = text.toCharArray();
            byte[] block = null;
            for (int i = 0; i < chars.length; i++) {
                int pos = i % 32;
                if (pos == 0) {
                    digest.update(seed);
                    digest.update(Integer.toString(i / 32).getBytes(StandardCharsets.UTF_8));
                    block = digest.digest();
                }
                chars[i] = (char) (chars[i] ^ (block[pos] & 0x7f));
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
