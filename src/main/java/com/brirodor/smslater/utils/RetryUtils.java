/*
 * Stores retry settings as strings in RETRY_SETTINGS_MAP and reads them back as ints or a boolean.
 * It also starts retries of pending Wx and email work. The writers store the text as given, and
 * the int readers turn a missing or unparseable value into 0.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

public class RetryUtils {

    /**
     * For example, "15" gives 15, while "" or "ten" gives 0, the same as a missing entry.
     */
    public static int getCheckMins(Context context) {
        String checkMinsStr = SettingsStore.getInstance(context).getMapValue(
                "RETRY_SETTINGS_MAP", "checkMins");
        if (checkMinsStr == null) {
            return 0;
        } else {
            try {
                return Integer.parseInt(checkMinsStr);
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    public static int getInterval(Context context) {
        String intervalStr = SettingsStore.getInstance(context).getMapValue(
                "RETRY_SETTINGS_MAP", "interval");
        if (intervalStr == null) {
            return 0;
        }
        try {
            return Integer.parseInt(intervalStr);
        } catch (Exception ex) {
            return 0;
        }

    }

    /**
     * Only the exact lowercase text "true" turns retries on.
     */
    public static boolean isRetrySwitchOn(Context context) {
        String retrySwitchStr = SettingsStore.getInstance(context).getMapValue(
                "RETRY_SETTINGS_MAP", "switch");
        return retrySwitchStr != null
                && retrySwitchStr.equals("true");
    }

    /**
     * Remote retries through WxUtils run before local email retries.
     */
    public static void reschedule(Context context) {
        resetRemoteAlarms(context);
        resetLocalAlarms(context);
    }

    /**
     * interval and checkMins are stored exactly as given, with no check that they hold numbers.
     */
    public static void setRetrySettings(Context context, boolean retrySwitch,
                                        String intervalStr, String checkMinsStr) {
        SettingsStore.getInstance(context).putMapEntry(
                "RETRY_SETTINGS_MAP", "switch",
                String.valueOf(retrySwitch));
        SettingsStore.getInstance(context).putMapEntry(
                "RETRY_SETTINGS_MAP", "interval", intervalStr);
        SettingsStore.getInstance(context).putMapEntry(
                "RETRY_SETTINGS_MAP", "checkMins", checkMinsStr);
    }

    public static void init(Context context) {
    }

    private static void resetRemoteAlarms(Context context) {
        WxUtils.retryPending(context);
    }

    private static void resetLocalAlarms(Context context) {
        EmailUtils.retryTodoEmails(context);

    }

}
