package app.text;

import com.brirodor.smslater.utils.Md5Utils;

/**
 * Hex digest (MD5) of a string, used for local dedupe keys and the stored licence hash.
 */
public class HashUtils {
    private static final HashUtils instance = new HashUtils();

    public static HashUtils getInstance() {
        return instance;
    }

    public String hash(String text) {
        return Md5Utils.md5(text);
    }
}
