package app.secure;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.crypto.CryptoUtils;
import app.util.StringUtils;

public class SecureStorage {

    /**
     * Returns null for a null context, an empty file or field name, an absent or empty stored
     * value, or any failure to read or decrypt.
     */
    public static String get(Context context, String prefFile, String fieldName) {
        // Locking on the class object makes get and put run one caller at a time.
        synchronized (SecureStorage.class) {
            if (context == null || StringUtils.isEmpty(prefFile) || StringUtils.isEmpty(fieldName)) {
                return null;
            }
            try {
                String value = PrefsStore.getString(context, prefFile, fieldName, "");
                if (StringUtils.isEmpty(value)) {
                    return null;
                }
                return CryptoUtils.decrypt(CryptoUtils.getKey(), value);
            } catch (Throwable ignored) {
                // values that cannot be read back are treated as missing
                return null;
            }
        }
    }

    /**
     * Stores value encrypted under key. Bad arguments are ignored, and any failure, encryption
     * included, is swallowed silently.
     */
    public static void put(Context context, String prefFile, String key, String value) {
        synchronized (SecureStorage.class) {
            if (StringUtils.isEmpty(prefFile) || StringUtils.isEmpty(key) || context == null) {
                return;
            }
            try {
                String encrypted = CryptoUtils.encrypt(CryptoUtils.getKey(), value);
                // A single-entry map, so only this key is handed to the store.
                Map<String, String> map = new HashMap<>();
                map.put(key, encrypted);
                PrefsStore.putMap(context, prefFile, map);
            } catch (Throwable ignored) {
            }
        }
    }
}
