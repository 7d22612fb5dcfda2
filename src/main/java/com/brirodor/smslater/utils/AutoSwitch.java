/*
 * Reads the stored "autoswitch" setting as a boolean; a missing value or any text but "true" (any
 * case) counts as off.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

public final class AutoSwitch {
    public static boolean isAutoSwitchOn(Context context) {
        String autoSwitch = SettingsStore.getInstance(context).getValue("autoswitch");
        return autoSwitch != null && Boolean.parseBoolean(autoSwitch);
    }
}
