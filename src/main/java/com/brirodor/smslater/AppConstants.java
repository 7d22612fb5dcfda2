/*
 * Holds shared static values: two permission sets, three mode numbers, setting key strings, a
 * separator and the SMS content provider URI.
 */
package com.brirodor.smslater;

import android.Manifest;
import android.net.Uri;

public class AppConstants {

    /**
     * Both arrays contain the internet and vibrate permissions and differ only in the last entry,
     * which is phone-state reading in one and SMS sending in the other.
     */
    public static final String[] permissionsWithPhoneState = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.VIBRATE,
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] permissionsWithSendSms = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.VIBRATE,
            Manifest.permission.SEND_SMS
    };

    /**
     * Protected rather than private so that ServerUrls can extend this class; the class has no
     * instance state.
     */
    protected AppConstants() {

    }

    public static int modeNone = 0;
    public static int modeOne = 1;
    public static int modeTwo = 2;

    public static String notContainSourceNumberKey = "not_contain_source_number";
    public static String containSourceNumberKey = "contain_source_number";

    public static String notContainSourceNameKey = "not_contain_source_name";
    public static String containSourceNameKey = "contain_source_name";

    public static String valueSeparator = "@@@";

    public static Uri smsContentUri = Uri.parse("content://sms");
}
