/*
 * Collects analytics properties into Bundles. logRule and logEvent each build an event-specific
 * bundle, then call addCommonProps to add shared device, license and channel properties, all
 * through the Context stored by init. init must run first; until then logRule and logEvent return
 * without doing anything.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.os.Bundle;

import com.brirodor.smslater.App;
import com.brirodor.smslater.domain.TimingRule;

public class AnalyticsLogger {

    /**
     * Set only by init. logRule and logEvent check it for null first, but addCommonProps reads it
     * without a check, so a direct call to addCommonProps needs init to have run.
     */
    private static Context appContext = null;

    private static void ensureReady() {
    }

    public static void logError(String event, Throwable t) {
    }

    /**
     * Adds string values to the caller's bundle: the license state, the app version, the device
     * id, three channel flags and the manufacturer. The event name is not read here.
     */
    public static void addCommonProps(String event, Bundle bundle) {
        ensureReady();

        boolean isVip = LicenseManager.isLicenseValid(appContext);
        bundle.putString("isVip", String.valueOf(isVip));
        bundle.putString("version", String.valueOf(App.getVersionName(appContext)));
        bundle.putString("deviceId", App.getDeviceId(appContext));
        bundle.putString("isProCn", String.valueOf(DeviceUtils.isProCnChannel(appContext)));
        bundle.putString("isProEn", String.valueOf(DeviceUtils.isProEnChannel(appContext)));
        bundle.putString("isProEnUltimate", String.valueOf(DeviceUtils.isProEnUFamily(appContext)));
        bundle.putString("manu", String.valueOf(DeviceUtils.getManufacturer()));
    }

    public static void logRule(String event, TimingRule rule) {
        if (appContext == null) {
            return;
        }

        Bundle bundle = new Bundle();
        // The rule's type and repeat type are resolved through appContext, which is why the null
        // check above must come first.
        bundle.putString("ruleType", rule.getRuleTypeString(appContext));
        bundle.putString("ruleRepeatType", rule.getRuleRepeatType(appContext));
        bundle.putString("ruleHasEnddate", String.valueOf(rule.isHasEndDate()));
        bundle.putString("ruleSuffixDate", String.valueOf(rule.isAddSuffixDate()));
        bundle.putString("ruleSuffixDateTime", String.valueOf(rule.isAddSuffixDateTime()));

        addCommonProps(event, bundle);
    }

    /**
     * The event name is used as the bundle key for errorMsg. Like logRule, it returns until init
     * has been called.
     */
    public static void logEvent(String event, String errorMsg) {
        if (appContext == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(event, errorMsg);
        addCommonProps(event, bundle);
    }

    public static void init(Context ctx) {
        appContext = ctx;
    }
}
