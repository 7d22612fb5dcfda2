/*
 * Reads the reply email address and the reply-to-email flag from DB_REPLY_SETTINGS_MAP, and writes
 * the flag.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;

public final class ReplyUtils {
    public static String getReplyEmail(Context context) {
        return SettingsStore.getInstance(context).getMapValue(
                "DB_REPLY_SETTINGS_MAP", "replyEmail");
    }

    public static boolean isReplyToEmail(Context context) {
        String replyToEmailEnabledStr = SettingsStore.getInstance(context)
                .getMapValue("DB_REPLY_SETTINGS_MAP",
                        "isSetReplyToEmail");
        // Boolean.parseBoolean ignores case, so "TRUE" also counts as true, and a missing entry
        // reads as false.
        return (replyToEmailEnabledStr != null && Boolean
                .parseBoolean(replyToEmailEnabledStr));

    }

    public static void setReplyToEmail(Context context, boolean reply) {

        SettingsStore.getInstance(context).putMapEntry(
                "DB_REPLY_SETTINGS_MAP", "isSetReplyToEmail",
                String.valueOf(reply));
    }
}
