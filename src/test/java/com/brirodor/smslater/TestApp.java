package com.brirodor.smslater;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import androidx.startup.InitializationProvider;

/**
 * Robolectric starts this in place of App (its "Test" + application class rule). Android installs
 * the manifest's content providers before the application's onCreate; Robolectric doesn't, so the
 * start-up provider that sets WorkManager up is installed here as the host would.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            new InitializationProvider().attachInfo(this, getPackageManager().getProviderInfo(
                    new ComponentName(this, InitializationProvider.class), PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
