/*
 * Reads and writes the missed-call forwarding settings as strings in SettingsStore. Booleans are
 * stored as "true" or "false" text, and the forwarding targets are stored as Gson JSON of
 * IncludeTargetsBean. Each getter falls back to false or null when nothing usable is stored.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.IncludeTargetsBean;

public class MissedCallSettings {
    private static Gson gson = new Gson();

    /**
     * Returns null when nothing is stored or the value is empty; otherwise it parses the JSON.
     * Malformed JSON throws to the caller.
     */
    public static IncludeTargetsBean getFwdTargets(Context context) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String fwdTargetsJson = settingsStore.getValue("DB_MISSED_CALL_FWD_TARGETS");
        if (StringUtils.isNotEmpty(fwdTargetsJson)) {
            return gson.fromJson(fwdTargetsJson, IncludeTargetsBean.class);
        }
        return null;
    }

    public static boolean isFwdSwitchOn(Context context) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
        // text reads as off.
        String fwdSwitchOnStr = settingsStore.getValue("MISSED_CALL_FWD_SWITCH");
        if (fwdSwitchOnStr == null) {
            fwdSwitchOnStr = "false";
        }
        return Boolean.parseBoolean(fwdSwitchOnStr);
    }

    public static boolean isOnlyContactEnabled(Context context) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String onlyContactStr = settingsStore.getValue("DB_MISSED_CALL_ONLY_IN_CONTACT");
        if (StringUtils.isNotEmpty(onlyContactStr)) {
            return Boolean.parseBoolean(onlyContactStr);
        }
        return false;
    }

    /**
     * A null targets object is stored as the text "null", which getFwdTargets parses back to null.
     */
    public static void saveFwdTargets(Context context, IncludeTargetsBean targets) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        settingsStore.saveValue("DB_MISSED_CALL_FWD_TARGETS", gson.toJson(targets));
    }

    public static boolean isHangupEnabled(Context context) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String enabledStr = settingsStore.getValue("DB_MISSED_CALL_HANGUP");
        if (StringUtils.isNotEmpty(enabledStr)) {
            return Boolean.parseBoolean(enabledStr);
        }
        return false;
    }

    /**
     * Stored as "true" or "false", the exact forms isHangupEnabled parses.
     */
    public static void setHangupEnabled(Context context, boolean enabled) {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        settingsStore.saveValue("DB_MISSED_CALL_HANGUP", String.valueOf(enabled));
    }
}
