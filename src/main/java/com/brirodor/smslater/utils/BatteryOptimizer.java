/*
 * Asks the user, on API 23 and later, to exempt this app from battery optimization, and reports
 * whether it already is exempt. requestIgnoreBatteryOptimization reads the PowerManager state for
 * the activity's own package. It shows a confirm dialog only when the app is not yet exempt, and
 * on confirmation opens the system request screen for that package.
 * isIgnoringBatteryOptimizations2 reads the same state without prompting.
 */
package com.brirodor.smslater.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;

public class BatteryOptimizer {
    public static void requestIgnoreBatteryOptimization(final Activity activity) {
        // PowerManager.isIgnoringBatteryOptimizations and the request intent exist only from API
        // 23, so older devices skip the whole request.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                final String packageName = activity.getPackageName();
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);

                // An app that is already exempt gets no dialog, so repeated calls prompt only
                // until the exemption is granted.
                if (!isIgnoring) {
                    DialogUtils.showConfirmDialogByRes(activity, R.string.request_ignore_battery_optimizations,
                            R.string.str_confirm, new DialogUtils.DialogCallback() {
                                @Override
                                public void onButtonClick(int whichButton) {
                                    // Only button index 0 from the dialog callback opens the
                                    // system screen; any other button leaves the setting
                                    // unchanged.
                                    if (whichButton == 0) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        // The system request screen needs a package: URI naming
                                        // the app to exempt, here the caller's own package.
                                        intent.setData(Uri.parse("package:" + packageName));
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Checks context.getPackageName(), like the request above. Returns false below API 23.
     */
    public static boolean isIgnoringBatteryOptimizations2(Context context){
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);

            return isIgnoring;
        }

        return false;
    }
}
