/*
 * Answers connectivity questions through ConnectivityManager and keeps a single static
 * NetworkReceiver registered for connectivity changes.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.brirodor.smslater.NetworkReceiver;

public final class NetworkUtils {
    static final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    private static NetworkReceiver receiver;

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Counts a connecting network as connected. A null info or any exception gives false.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi counts only when fully connected, not while still connecting.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    public static void registerNetworkReceiver(Context context) {
        // Registration happens only on Android N and later, where connectivity broadcasts reach
        // receivers registered at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (receiver == null) {
                receiver = new NetworkReceiver();
            }

            try {
                // Unregistering first keeps repeated calls from registering twice. The exception
                // on the first call, when nothing is registered yet, is ignored.
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }

            context.registerReceiver(receiver, connectivityFilter);
        }
    }
}
