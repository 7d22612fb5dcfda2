/*
 * Reads and writes the remote reply password and on/off switch as two entries of the
 * REMOTE_REPLY_SETTINGS map in SettingsStore.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

import java.util.regex.Pattern;

public class RemoteReplySettings {
    private static final Pattern remoteCommandPattern=Pattern.compile("R\\s(\\w{6,}+)\\s(\\d+)\\s(.+)");
    public static String getPassword(Context context){
        return SettingsStore.getInstance(context).getMapValue("REMOTE_REPLY_SETTINGS","passwd");
    }

    /**
     * Only the exact string "true" counts as on; a missing entry is off.
     */
    public static boolean isSwitchOn(Context context){
        String switchOn = SettingsStore.getInstance(context).getMapValue("REMOTE_REPLY_SETTINGS", "switchOn");
        return switchOn!=null&&switchOn.equals("true");
    }

    /**
     * Writes both entries on each call, with the switch stored as "true" or "false" for isSwitchOn
     * to read back.
     */
    public static void saveSettings(Context context,String passwd,boolean switchOn){
        SettingsStore.getInstance(context).putMapEntry("REMOTE_REPLY_SETTINGS","passwd",passwd);
        SettingsStore.getInstance(context).putMapEntry("REMOTE_REPLY_SETTINGS","switchOn", String.valueOf(switchOn));
    }

}
