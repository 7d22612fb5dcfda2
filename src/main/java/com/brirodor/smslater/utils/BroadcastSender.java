/*
 * Sends broadcasts within the app through LocalBroadcastManager, so only receivers registered in
 * this process see them. sendNetworkChanged and sendBroadcast funnel into sendBroadcastWithExtras;
 * sendBroadcastWithExtra is a separate single-message variant. Both put an extra keyed by the
 * action string and report whether any receiver took the intent. Any exception is logged and
 * turned into false.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class BroadcastSender {
    public static boolean sendNetworkChanged(Context context) {
        return sendBroadcast(context, "com.example.wozhuan3.NETWORK_CHANGED");
    }

    public static boolean sendBroadcast(Context context, String action) {
        // An empty map, so the intent carries only the extra keyed by its own action.
        return sendBroadcastWithExtras(context, action, new HashMap());
    }
    public static boolean sendBroadcastWithExtra(Context context, String action, String message) {
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent(action);
            // Here the extra under the action key carries the message, whereas
            // sendBroadcastWithExtras stores the action name itself under that key.
            intent.putExtra(action, message);
            return localBroadcastManager.sendBroadcast(intent);
        } catch (Exception ex) {
            AppLog.logErrorLocal("", ex);
        }
        return false;
    }
    public static boolean sendBroadcastWithExtras(Context context, String action, Map extras) {
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent(action);
            // Stored before the extras loop, so an entry in extras with the same key as the action
            // overwrites it.
            intent.putExtra(action, action);
            if (extras != null) {
                for (Object key : extras.keySet()) {
                    // Keys and values are cast to String, so a non-String entry throws
                    // ClassCastException, which the catch below logs and turns into false.
                    intent.putExtra((String)key, (String) extras.get(key));
                }
            }
            return localBroadcastManager.sendBroadcast(intent);
        } catch (Exception ex) {
            AppLog.logErrorLocal("", ex);
        }
        return false;
    }
}
