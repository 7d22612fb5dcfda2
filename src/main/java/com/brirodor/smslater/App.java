package com.brirodor.smslater;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.IAppExitListener;
import com.brirodor.smslater.utils.AnalyticsLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The application: keeps the device id, the version name and a few process-wide caches.
 */
public class App extends Application {

    private static final String DB_DEVICE_ID = "DB_DEVICE_ID";

    /**
     * SIM cards found by SimCardInfoUtils, keyed by slot index.
     */
    public static Map extras;

    private static final List<IAppExitListener> cachedList = new ArrayList<>();

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        onContextReady(this);
        AnalyticsLogger.init(this);
    }

    /**
     * A random id made once and kept in the settings, so it stays the same for this install.
     */
    public static synchronized String getDeviceId(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);
        String deviceId = settings.getValue(DB_DEVICE_ID);
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            settings.saveValue(DB_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    /**
     * The version name from the package info, or "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        String versionName = getVersionNameOrNull(context);
        return versionName != null ? versionName : "";
    }

    public static String getVersionNameOrNull(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Listeners told when the main screen exits.
     */
    public static List<IAppExitListener> getCachedList() {
        return cachedList;
    }

    /**
     * Keeps the application context of the first context seen.
     */
    public static void onContextReady(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static void doNothing() {
    }
}
