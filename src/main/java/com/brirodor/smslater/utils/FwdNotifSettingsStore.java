/*
 * Keeps the forwarding-notification settings as one JSON string under "DB_FWD_NOTIF_SETTINGS",
 * converted both ways by a shared Gson instance. Saving replaces the whole stored object, and
 * reading returns null when nothing is stored.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.FwdNotifSettings;

import org.apache.commons.lang3.StringUtils;

public class FwdNotifSettingsStore {
    private static Gson gson = new Gson();
    
    public static FwdNotifSettings getFwdNotifSettings(Context context) {
        String settingsValue = SettingsStore.getInstance(context).getValue("DB_FWD_NOTIF_SETTINGS");

        if (StringUtils.isNotBlank(settingsValue)) {
            try {
                return gson.fromJson(settingsValue, FwdNotifSettings.class);
            } catch (Exception e) {
                // A value that fails to parse is logged and gives null, the same result as an
                // unset value.
                AppLog.logErrorLocal("", e);
                return null;
            }
        }

        return null;
    }
    
    public static void saveFwdNotifSettings(Context context,FwdNotifSettings settings) {
        String jsonString = gson.toJson(settings);
        SettingsStore.getInstance(context).saveValue("DB_FWD_NOTIF_SETTINGS", jsonString);
    }
}
