package com.brirodor.base.utils;

/**
 * Callback of PermissionUtils.requestPermissions: told once whether all requested permissions
 * are granted.
 */
public interface DateUtils {
    void onPermissionResult(boolean granted);
}
