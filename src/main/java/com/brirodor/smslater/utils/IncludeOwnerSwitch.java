/*
 * Stores the include-owner switch as the text "true" or "false" under one settings key; an absent
 * or empty value reads as false, and any other text but "true" (any case) parses to false.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.db.SettingsStore;

public class IncludeOwnerSwitch {
    public static boolean isIncludeOwner(Context context) {
        String settingsValue= SettingsStore.getInstance(context).getValue("DB_FWD_INCLUDEOWNER_SWITCH");
        if(StringUtils.isNotEmpty(settingsValue)){
            return Boolean.parseBoolean(settingsValue);
        }
        return false;
    }

    public static void setIncludeOwner(Context context, boolean isEnable) {
        SettingsStore.getInstance(context).saveValue("DB_FWD_INCLUDEOWNER_SWITCH",String.valueOf(isEnable));
    }
}
