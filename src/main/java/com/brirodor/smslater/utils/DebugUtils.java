package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

/**
 * The debug switch and debug-file value are kept in SettingsStore.
 */
public final class DebugUtils {
    private DebugUtils(){

    }


    public static void clearDebugFile(Context context){

        // Stores an empty string instead of removing the key.
        SettingsStore.getInstance(context).saveValue("DEBUG_FILE", "");

    }
    /**
     * Returns null when the value is unset or the read throws.
     */
    public static String getDebugFile(Context context){
        try{
            return SettingsStore.getInstance(context).getValue("DEBUG_FILE");
        }catch(Exception exception){}
        return null;
    }

    /**
     * Only the exact value "true" enables debugging. Unset means off.
     */
    public static boolean isDebugEnabled(Context context) {
        String dbDebugSwitch = SettingsStore.getInstance(context).getMapValue("DEBUG_STATE_MAP", "switch");
        if(dbDebugSwitch!=null){
            return  dbDebugSwitch.equals("true");
        }
        return false;
    }

    /**
     * switchOnTime holds the enable time in millis and is cleared to "" on disable.
     */
    public static void setDebugEnabled(Context context, boolean isDebugEnabled) {
        SettingsStore.getInstance(context).putMapEntry("DEBUG_STATE_MAP", "switch", String.valueOf(isDebugEnabled));
        if(isDebugEnabled){
            SettingsStore.getInstance(context).putMapEntry("DEBUG_STATE_MAP", "switchOnTime", String.valueOf(System.currentTimeMillis()));
        }else{
            SettingsStore.getInstance(context).putMapEntry("DEBUG_STATE_MAP", "switchOnTime", "");
        }
    }
}
