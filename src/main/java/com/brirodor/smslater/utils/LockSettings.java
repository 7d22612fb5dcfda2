/*
 * Reads the email, password and phone stored in the DB_LOCK_SETTINGS_MAP settings map and whether
 * DB_LOCK_SWITCH is on, and compares an entered password with the stored one.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

public class LockSettings {

    public static String getEmail(Context context) {
        return SettingsStore.getInstance(context).getMapValue("DB_LOCK_SETTINGS_MAP", "email");
    }

    public static String getPassword(Context context) {
        return SettingsStore.getInstance(context).getMapValue("DB_LOCK_SETTINGS_MAP", "passwd");
    }

    public static String getPhone(Context context) {
        return SettingsStore.getInstance(context).getMapValue("DB_LOCK_SETTINGS_MAP", "phone");
    }

    public static boolean isLockEnabled(Context context) {
        String lockSwitchStateStr = SettingsStore.getInstance(context).getValue("DB_LOCK_SWITCH");
        // Anything but the exact string "true", including a missing value, counts as off.
        return lockSwitchStateStr != null && lockSwitchStateStr.equals("true");
    }

    // with no password stored, any input is accepted
    public static boolean checkPassword(Context context, String inputPassword) {
        String password = SettingsStore.getInstance(context).getMapValue("DB_LOCK_SETTINGS_MAP", "passwd");
        if (password != null) {
            // The comparison is exact and case-sensitive, and a null input never matches a stored
            // password.
            return password.equals(inputPassword);
        }
        return true;
    }

}
