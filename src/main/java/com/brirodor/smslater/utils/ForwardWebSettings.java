/*
 * Reads the web-forwarding settings from SettingsStore. The two switches count as on only when the
 * stored value is exactly "true", so a missing or differently cased value reads as off. The user
 * name is returned as stored, possibly null.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

public class ForwardWebSettings {

    public static boolean isFwdWebEnabled(Context context) {
        String value = SettingsStore.getInstance(context).getValue("FWD_WEB_SWITCH");
        return value != null && value.equals("true");
    }

    public static boolean isFwdWebWifiOnly(Context context) {
        String value = SettingsStore.getInstance(context).getValue("FWD_WEB_WIFI_SWITCH");
        return value != null && value.equals("true");
    }

    public static String getFwdWebUserName(Context context) {
        return SettingsStore.getInstance(context).getValue("FWD_WEB_USER_NAME");
    }
}
