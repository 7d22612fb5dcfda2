package com.brirodor.smslater.utils;

import android.content.Context;

/**
 * Settings read by the legacy reply-rule list. The app has no auto-backup setting (no screen
 * stores one), so automatic backup on rule changes is off.
 */
public class SettingsUtils {

    public static boolean isAutoBackupEnabled(Context context) {
        return false;
    }
}
