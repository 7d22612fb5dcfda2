/*
 * Supplies fixed server URLs, some of which switch to an English variant when
 * DeviceUtils.isProEnFamily is true. backend can send a URL to another base named by a system
 * property. The class also holds further setting strings and content URIs.
 */
package com.brirodor.smslater;

import android.content.Context;
import android.net.Uri;

import com.brirodor.smslater.utils.DeviceUtils;

public final class ServerUrls extends AppConstants {
    private ServerUrls() {
    }

    public static String getHomeUrl(Context context) {
        return "http://www.timed-messages.example";
    }

    public static String getSendCodesUrl() {
        return "https://www.timed-messages.example/appwebssl/pay/sendCodes";
    }

    /**
     * For the English family the same path gets a locale=en query parameter; otherwise the URL has
     * no query.
     */
    public static String getSubscribeUrl(Context context) {
        if (DeviceUtils.isProEnFamily(context)) {
            return "https://timed-messages.example/appwebssl/mvc/subscribe1?locale=en";
        }

        return "https://timed-messages.example/appwebssl/mvc/subscribe1";
    }

    /**
     * page is appended as given, without encoding; for example, page faq.html gives the path
     * /en/helps/faq.html for the English family and /helps/faq.html otherwise.
     */
    public static String getHelpUrl(Context context, String page) {
        if (DeviceUtils.isProEnFamily(context)) {
            return "https://timed-messages.example/en/helps/" + page;
        }

        return "https://timed-messages.example/helps/" + page;
    }

    public static String getQueryPriceUrl() {
        return "https://www.timed-messages.example/appwebssl/pay/queryPrice";
    }

    public static String getQueryOrderUrl() {
        return "https://www.timed-messages.example/appwebssl/pay/queryOrder";
    }

    public static String getTimerOrderInfoUrl() {
        return "https://www.timed-messages.example/appwebssl/ali/timerOrderInfo";
    }

    public static String getSmsReplyUrl(Context context) {
        return "https://www.timed-messages.example/appweb/SMSWebService/smsreply";
    }

    public static String getSmsServiceUrl(Context context) {
        return "https://www.timed-messages.example/appweb/SMSWebService/sms";
    }

    public static String getEmailSaveUrl() {
        return "https://www.timed-messages.example/ifaceapp/iface/email/save";
    }

    public static String getWxfwSaveUrl() {
        return "https://www.timed-messages.example/ifaceapp/iface/wxfw/save";
    }

    public static String getWzbotSaveUrl() {
        return "https://www.timed-messages.example/ifaceapp/iface/wzbot/save";
    }

    /**
     * With the system property smslater.backend set (e.g. http://127.0.0.1:8080, the backend
     * stand-in), URLs of the backend hosts go there; unset, the URL stands.
     */
    public static String backend(String url) {
        String base = System.getProperty("smslater.backend");
        return base == null ? url : url.replaceFirst("^https?://(www\\.)?(timed-messages|appmaker)\\.example", base);
    }

    public static String privacyAgreedKey = "BC_PRIVACY_AGREED";

    public static Uri mmsSmsUri = Uri.parse("content://mms-sms");
    /**
     * These two values and entrySeparator hold the same strings as AppConstants' containSource
     * number keys and valueSeparator.
     */
    public static String notContainSourceNumberValue = "not_contain_source_number";
    public static String containSourceNumberValue = "contain_source_number";

    public static String entrySeparator = "@@@";

    public static Uri smsMessagesUri = Uri.parse("content://sms");
}
