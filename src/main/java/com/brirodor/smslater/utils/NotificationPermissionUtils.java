/*
 * Checks whether the app may post notifications and, if not, asks for the runtime permission or
 * opens system settings. On API 33+ a denied POST_NOTIFICATIONS permission leads to a request with
 * code 100. The exception is when no rationale is due and a stored flag shows the permission was
 * asked for before; then settings open instead. Below 33, disabled notifications lead to settings.
 * The two ensure methods share this flow and differ only in how they apply the once-only gate from
 * DeviceUtils.
 */
package com.brirodor.smslater.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.brirodor.smslater.db.SettingsStore;

public class NotificationPermissionUtils {

    /**
     * Tries the app's notification settings page first. Any exception there, such as no activity
     * handling the action, falls back to the app details page, which is started without a catch.
     */
    private static void openNotificationSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // 备用方案：跳转到应用详情设置页
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }

    /**
     * Returns whether the runtime notification permission was requested before, and records that
     * it has been requested now.
     */
    private static boolean markNotificationPermissionRequested(Context context) {
        // The first call returns false and sets the flag; every later call returns true.
        SettingsStore store = SettingsStore.getInstance(context);
        boolean requested = "true".equals(store.getValue("DB_NOTIF_PERM_REQUESTED"));
        store.saveValue("DB_NOTIF_PERM_REQUESTED", "true");
        return requested;
    }

    public static void requestNotificationPermission(Activity activity) {
        ensureNotificationPermission(activity, false);
    }

    public static void ensureNotificationPermission(Activity activity, boolean onceCheck) {
        // The flag is set before any check, so only the first onceCheck call does anything, even
        // if it ends up requesting nothing.
        if (onceCheck) {
            if (DeviceUtils.isNotifPermChecked(activity)) {
                return;
            }
            DeviceUtils.setNotifPermChecked(activity, true);
        }

        // Because of &&, the stored flag is read and set only when no rationale is due. On the
        // first ask there is no rationale and the flag is false, so it requests. After one denial
        // a rationale is due, so it requests again without touching the flag. After a final denial
        // there is no rationale and the flag is true, so settings open.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要动态请求权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_DENIED) {
                // 权限被拒绝，引导到设置
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
                        && markNotificationPermissionRequested(activity)) {
                    // 用户选择了"不再询问"
                    openNotificationSettings(activity);
                } else {
                    // 权限可以请求
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
                }
            }
        } else {
            // Android 12及以下版本
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();

            // On these versions there is no runtime permission to request, so the only remedy is
            // the settings page.
            if (!areNotificationsEnabled) {
                openNotificationSettings(activity);
            }
        }
    }

    /**
     * Same flow as ensureNotificationPermission, but forceCheck true skips the once-only gate
     * entirely and leaves its flag unchanged, so the check runs every time.
     */
    public static void ensureNotificationPermissionChecked(Activity activity, boolean onceCheck, boolean forceCheck) {
        if (!forceCheck && onceCheck) {
            if (DeviceUtils.isNotifPermChecked(activity)) {
                return;
            }
            DeviceUtils.setNotifPermChecked(activity, true);
        }

        // The activity receives the outcome of the request in onRequestPermissionsResult under
        // request code 100.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要动态请求权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_DENIED) {
                // 权限被拒绝，引导到设置
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
                        && markNotificationPermissionRequested(activity)) {
                    // 用户选择了"不再询问"
                    openNotificationSettings(activity);
                } else {
                    // 权限可以请求
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
                }
            }
        } else {
            // Android 12及以下版本
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();

            if (!areNotificationsEnabled) {
                openNotificationSettings(activity);
            }
        }
    }
}
