package com.brirodor.base.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirodor.smslater.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    private static final int REQUEST_CODE = 7001;
    private static final String FRAGMENT_TAG = "com.brirodor.base.utils.PermissionUtils";

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when every permission is granted (also for none).
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return hasAllPermissions(context, permissions);
    }

    /**
     * Asks for one permission unless it is granted; the answer is not reported.
     */
    public static void requestPermission(Activity activity, String permission) {
        if (!hasPermission(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        }
    }

    /**
     * Asks for the app's required permissions that are missing, without waiting for the answer.
     */
    public static void checkPermissions(Activity activity) {
        String[] missing = missingPermissions(activity, DeviceUtils.getRequiredPermissions(activity));
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE);
        }
    }

    /**
     * Asks for the missing ones of permissions and tells callback once whether all are granted.
     * With none missing (or none given) the callback hears true at once.
     */
    public static void requestPermissions(Activity activity, DateUtils callback, String... permissions) {
        String[] missing = missingPermissions(activity, permissions);
        if (missing.length == 0) {
            if (callback != null) {
                callback.onPermissionResult(true);
            }
            return;
        }
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.permissions = missing;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Asks for one permission and reports the answer through callback.onResult, then onComplete.
     */
    public static void requestPermissionWithCallback(Activity activity, String permission, final ResultCallback callback) {
        requestPermissions(activity, new DateUtils() {
            @Override
            public void onPermissionResult(boolean granted) {
                callback.onResult(granted);
                callback.onComplete();
            }
        }, permission);
    }

    /**
     * Exact alarms need the user's consent from Android 12 on.
     */
    public static boolean isExactAlarmAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    private static String[] missingPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }

    /**
     * A view-less fragment that makes the system request and receives its answer, so the
     * activity needs no onRequestPermissionsResult of its own.
     */
    public static class PermissionRequestFragment extends Fragment {
        String[] permissions;
        DateUtils callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null && permissions != null) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (callback != null) {
                callback.onPermissionResult(granted);
            }
        }
    }
}
