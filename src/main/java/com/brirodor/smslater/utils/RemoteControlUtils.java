/*
 * Reads and writes remote control settings as string entries in three SettingsStore maps. A
 * general map holds the on and off passwords and three flags, and separate maps hold a password
 * and a switch for the call and SMS variants. Setters store booleans with String.valueOf, and
 * readers accept only the exact text "true", so the two agree. The three switch readers report off
 * whenever the license is invalid, whatever is stored. Two regular expressions describe text
 * commands whose fields are separated by @@@.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

import java.util.regex.Pattern;

public class RemoteControlUtils {

    public static String getPasswdOff(Context context) {

        return SettingsStore.getInstance(context).getMapValue(
                "REMOTE_CONTROL_SETTINGS_MAP", "passwdOff");
    }

    public static String getPasswdOn(Context context) {
        return SettingsStore.getInstance(context).getMapValue(
                "REMOTE_CONTROL_SETTINGS_MAP", "passwdOn");

    }

    public static String getCallPasswd(Context context) {

        return SettingsStore.getInstance(context).getMapValue(
                "DB_REMOTECONTROL_SENDCALL_SETTINGS_MAP", "passwd");
    }

    public static String getSmsPasswd(Context context) {
        return SettingsStore.getInstance(context).getMapValue(
                "DB_REMOTECONTROL_SENDSMS_SETTINGS_MAP", "passwd");
    }

    public static boolean isAllEqual(Context context) {
        String allEqualStr = SettingsStore.getInstance(context).getMapValue(
                "REMOTE_CONTROL_SETTINGS_MAP", "allEqual");

        // Case matters here: "True" and a missing entry both read as false, and isAllowNumber
        // follows the same rule.
        return allEqualStr != null && allEqualStr.equals("true");
    }

    public static boolean isAllowNumber(Context context) {
        String allowNumber = SettingsStore.getInstance(context).getMapValue(
                "REMOTE_CONTROL_SETTINGS_MAP", "allowNumber");

        return allowNumber != null && allowNumber.equals("true");
    }

    public static boolean isCallSwitchOn(Context context) {
        // The license check comes first, so without a valid license this returns false even after
        // setCallSettings stored true. The SMS and general switch readers below work the same way.
        if (!LicenseManager.isLicenseValid(context)) {
            return false;
        }

        String callSwitchOnStr = SettingsStore.getInstance(context).getMapValue(
                "DB_REMOTECONTROL_SENDCALL_SETTINGS_MAP", "switchOn");

        return !(callSwitchOnStr == null) && callSwitchOnStr.equals("true");

    }

    public static boolean isSmsSwitchOn(Context context) {

        if (!LicenseManager.isLicenseValid(context)) {
            return false;
        }

        String smsSwitchOnStr = SettingsStore.getInstance(context).getMapValue(
                "DB_REMOTECONTROL_SENDSMS_SETTINGS_MAP", "switchOn");

        return !(smsSwitchOnStr == null) && smsSwitchOnStr.equals("true");

    }

    public static boolean isSwitchOn(Context context) {

        if (!LicenseManager.isLicenseValid(context)) {
            return false;
        }

        String switchOnStr = SettingsStore.getInstance(context).getMapValue(
                "REMOTE_CONTROL_SETTINGS_MAP", "switchOn");

        return !(switchOnStr == null) && switchOnStr.equals("true");
    }

    /**
     * The password and the switch are written as two separate map updates.
     */
    public static void setCallSettings(Context context, String callPasswd,
                                       boolean checked) {

        SettingsStore.getInstance(context).putMapEntry(
                "DB_REMOTECONTROL_SENDCALL_SETTINGS_MAP", "passwd",
                callPasswd);
        SettingsStore.getInstance(context).putMapEntry(
                "DB_REMOTECONTROL_SENDCALL_SETTINGS_MAP",
                "switchOn", String.valueOf(checked));
    }

    public static void setSmsSettings(Context context, String smsPasswd,
                                      boolean smsChecked) {
        SettingsStore.getInstance(context).putMapEntry(
                "DB_REMOTECONTROL_SENDSMS_SETTINGS_MAP", "passwd",
                smsPasswd);
        SettingsStore.getInstance(context).putMapEntry(
                "DB_REMOTECONTROL_SENDSMS_SETTINGS_MAP",
                "switchOn", String.valueOf(smsChecked));

    }

    /**
     * The parameters come in the order passwdOn, passwdOff, while the writes run off then on.
     * remoteControl is written to the switchOn key that isSwitchOn reads.
     */
    public static void setRemoteControlSettings(Context context, String passwdOn,
                                                String passwdOff, boolean remoteControl, boolean allEqual, boolean allowNumber) {
        SettingsStore.getInstance(context).putMapEntry(
                "REMOTE_CONTROL_SETTINGS_MAP", "passwdOff", passwdOff);
        SettingsStore.getInstance(context).putMapEntry(
                "REMOTE_CONTROL_SETTINGS_MAP", "passwdOn", passwdOn);

        SettingsStore.getInstance(context).putMapEntry(
                "REMOTE_CONTROL_SETTINGS_MAP", "switchOn", String.valueOf(remoteControl));
        SettingsStore.getInstance(context).putMapEntry(
                "REMOTE_CONTROL_SETTINGS_MAP", "allEqual", String.valueOf(allEqual));
        SettingsStore.getInstance(context).putMapEntry(
                "REMOTE_CONTROL_SETTINGS_MAP", "allowNumber", String.valueOf(allowNumber));
    }

    /**
     * Matches text such as "sms_send @@@ abcdef @@@ any text @@@ xyz". The first field needs at
     * least 6 non-space characters, the middle field takes any text, and the last field needs at
     * least 3 non-space characters. Spaces are allowed around each @@@.
     */
    private static final Pattern smsSendPattern = Pattern
            .compile("\\s*sms_send\\s*@@@\\s*(\\S{6,})\\s*@@@\\s*(.+)\\s*@@@\\s*(\\S{3,})\\s*");
    /**
     * Uses the same layout with two fields: at least 6 non-space characters, then at least 3.
     */
    private static final Pattern smsCallPattern = Pattern
            .compile("\\s*sms_call\\s*@@@\\s*(\\S{6,})\\s*@@@\\s*(\\S{3,})\\s*");


}
