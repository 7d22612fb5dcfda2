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
 * Device-admin helpers for the MyAdmin component. "Active" here is a live DevicePolicyManager
 * query; the stored flag only records it.
 */
public final class DeviceAdminHelper {

    public static boolean isAdminActive(Context ctx) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isAdminActive(new ComponentName(ctx, MyAdmin.class));
    }

    /**
     * Removes the admin from the system, then clears the stored flag so isAdminActive turns false.
     */
    public static void deactivateAdmin(Context ctx) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(ctx, MyAdmin.class);
        devicePolicyManager.removeActiveAdmin(componentName);
        DeviceUtils.setDeviceAdminDisabled(ctx);
    }

    /**
     * ctx must be an Activity. If the cast or launch throws, the exception is swallowed and the
     * flag stays unset. The flag is set only when the admin is already active.
     */
    public static void requestAdminActivation(Context ctx) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(ctx, MyAdmin.class);

        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, ctx.getString(R.string.str_data_report));
            if (devicePolicyManager.isAdminActive(componentName)) {
                DeviceUtils.setDeviceAdminEnabled(ctx);
                return;
            }
            ((Activity) ctx).startActivityForResult(intent, 1);
        } catch (Exception ignore) {
            // nothing
        }
    }

    /**
     * Without the admin, the prompt is started (as a new task, since callers pass an application
     * or service context) and the rule is logged. With the admin, the flag is set, the rule
     * logged and the screen locked.
     */
    public static void requestAdminAndLock(Context ctx, TimingRule tRule) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(ctx, MyAdmin.class);

        if (devicePolicyManager.isAdminActive(componentName)) {
            DeviceUtils.setDeviceAdminEnabled(ctx);
            TimingLogger.logRule(ctx, tRule);
            UseStatReporter.recordAutoReplyStat(ctx);
            devicePolicyManager.lockNow();
            return;
        }
        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, ctx.getString(R.string.str_data_report));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignore) {
            // nothing
        }
        TimingLogger.logRule(ctx, tRule);
    }
}
