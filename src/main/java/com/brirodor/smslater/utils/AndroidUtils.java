/*
 * Builds PendingIntents for activities, broadcasts or services through one entry point. It adds
 * FLAG_IMMUTABLE on Android 12 (API 31) and later, then dispatches on the requested type.
 * createUpdatePendingIntent is the shorthand that passes FLAG_UPDATE_CURRENT.
 */
package com.brirodor.smslater.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AndroidUtils {
    /**
     *
     * @param context context
     * @param requestCode requestCode
     * @param intent intent
     * @param flags flags
     * @param type PendingIntentType
     * @return PendingIntent
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags, PendingIntentType type) {
        // From API level S (31), a PendingIntent must declare its mutability. The immutable flag
        // is therefore OR-ed into whatever flags the caller passed, and earlier releases get the
        // flags unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        if (type == PendingIntentType.activity) {
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        } else if (type == PendingIntentType.broadcast) {
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        } else if (type == PendingIntentType.service) {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
        // A null type matches no branch and yields null, so callers must handle a null result.
        return null;
    }

    public static PendingIntent createUpdatePendingIntent(Context context, int requestCode, Intent intent, PendingIntentType type) {
        return createPendingIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT, type);
    }

    private AndroidUtils() {
    }

    public enum PendingIntentType {
        activity, broadcast, service;
    }
}
