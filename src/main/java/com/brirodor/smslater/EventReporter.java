/*
 * Static event reporting: reportEvent and reportEventWithParams both run their map through
 * addCommonParams, which adds device, license and channel fields read through appContext, and then
 * pass the map to dispatch.
 */
package com.brirodor.smslater;

import android.content.Context;

import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.LicenseManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class EventReporter {
    private  static Context appContext;
    /**
     * 将 Throwable 转换为字符串
     *
     * @param throwable 异常对象
     * @return 异常堆栈跟踪字符串
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    public static void reportEvent(final String eventName) {
        Map params = addCommonParams(null);
        dispatch(eventName, params);
    }

    public static void reportEventWithParams(final String eventName, final Map params) {
        Map newParams = addCommonParams(params);
        dispatch(eventName, newParams);
    }

    /**
     * exception must not be null, because stackTraceToString calls printStackTrace on it, and that
     * throws NullPointerException for null.
     */
    public static void reportError(final String eventName, final String message, final Throwable exception) {
        String stackTrace = stackTraceToString(exception);

        if (message == null || message.trim().length() == 0) {
            if (stackTrace != null) {
                stackTrace.trim().length();
            }
        }
    }

    /**
     * A null map is replaced by a new HashMap, but a non-null map is filled in place, so the map a
     * caller passes to reportEventWithParams gains these keys.
     */
    private static Map addCommonParams(Map params) {
        if(params == null) {
            params= new HashMap<>();
        }

        // Any exception from the helpers is swallowed, so keys put before the failure stay and
        // later ones are missing; for example, if the license check throws, only deviceId remains,
        // and only when privacy is agreed.
        try {
            if(DeviceUtils.isPrivacyAgreed(appContext)) {
                params.put("deviceId", App.getDeviceId(appContext));
            }
            // The boolean results are stored as the strings true or false.
            params.put("isLicenseOk", String.valueOf(LicenseManager.isLicenseValid(appContext)));
            params.put("isLicenseForeverOk", String.valueOf( LicenseManager.isLifetimeLicense(appContext)));
            params.put("channel", DeviceUtils.getAppChannel(appContext));
        } catch (Exception ex) {

        }

        return params;
    }

    private static void dispatch(final String eventName, Map params) {
        // events are not sent anywhere
    }
}
