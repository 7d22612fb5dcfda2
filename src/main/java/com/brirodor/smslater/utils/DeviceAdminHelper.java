package com.brirodor.smslater.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.misc.MyAdmin;

import app.log.TimingLogger;

/**
 * Device-admin helpers for the MyAdmin component. "Active" here means the app's own stored flag,
 * not a live DevicePolicyManager query.
 */
public final class DeviceAdminHelper {

    /**
     * Reads only the stored setting, so it can disagree with the system's real admin state.
     */
    public static boolean isAdminActive(Context ctx) {
        return AppSettingsHelper.isDeviceAdminEnabled(ctx);
    }

    /**
     * Removes the admin from the system, then clears the stored flag so isAdminActive turns false.
     */
    public static void deactivateAdmin(Context ctx) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(ctx, MyAdmin.class);
        devicePolicyManager.removeActiveAdmin(componentName);
        AppSettingsHelper.setDeviceAdminDisabled(ctx);
    }

    /**
     * ctx must be an Activity. If the cast or launch throws, the exception is swallowed and the
     * flag stays unset. The flag is set as soon as the prompt starts.
     */
    public static void requestAdminActivation(Context ctx) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(ctx, MyAdmin.class);

        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, ctx.getString(R.string.str_data_report));
            ((Activity) ctx).startActivityForResult(intent, 1);
            AppSettingsHelper.setDeviceAdminEnabled(ctx);
        } catch (Exception ignore) {
            // nothing
        }
    }

    /**
     * Unlike requestAdminActivation, the flag is set, the rule logged and the screen locked even
     * when launching the prompt throws.
     */
    public static void requestAdminAndLock(Context ctx, TimingRule tRule) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(ctx, MyAdmin.class);

        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, ctx.getString(R.string.str_data_report));
            ((Activity) ctx).startActivityForResult(intent, 1);
        } catch (Exception ignore) {
            // nothing
        }
        AppSettingsHelper.setDeviceAdminEnabled(ctx);
        TimingLogger.logRule(ctx, tRule);
        devicePolicyManager.lockNow();
    }
}
