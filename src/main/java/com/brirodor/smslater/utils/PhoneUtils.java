/*
 * Starts phone actions for a number: opening the dialer prefilled, or placing a call directly. For
 * a timing rule it also logs the call through TimingLogger and counts it in UseStatReporter. Each
 * builds a tel: URI with '#' percent-encoded and starts an activity with FLAG_ACTIVITY_NEW_TASK,
 * so a non-Activity context works. Missing call permission is handled differently: call returns
 * quietly, while placeCall throws.
 */
package com.brirodor.smslater.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.log.TimingLogger;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;

import java.util.regex.Pattern;

public class PhoneUtils {
    private static Uri callLogUri = Uri.parse("content://call_log/calls");
    private static TimingRuleManager ruleManager = new TimingRuleManager();
    private static Pattern mobilePattern = Pattern.compile("^0?(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$");

    /**
     * ACTION_DIAL only fills in the dialer for the user, so no CALL_PHONE permission is needed.
     */
    public static void dial(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // An unencoded '#' would start a URI fragment and drop itself and what follows from the
        // number, so "*21#" would dial "*21".
        if (phoneNumber.contains("#")) {
            phoneNumber = phoneNumber.replace("#", Uri.encode("#"));
        }
        Uri data = Uri.parse("tel:" + phoneNumber);
        intent.setData(data);
        context.startActivity(intent);
    }

    public static void call(Context context, String phoneNumber, TimingRule rule) {

        // 检查通话权限
        boolean grantedCallPermission = PermissionUtils.hasAllPermissions(context, new String[]{Manifest.permission.CALL_PHONE});
        // Without the permission it returns before logging or counting anything, and the caller is
        // not told.
        if (!grantedCallPermission) {
            return;
        }

        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        // 记录呼叫任务，方便回溯
        TimingLogger.logRuleSubmitted(context, rule, phoneNumber);
        // Both stats are recorded before the call starts, so they count even if startActivity then
        // fails.
        UseStatReporter.recordAlarmStat(context);
        UseStatReporter.recordAutoReplyStat(context);

        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        if (phoneNumber.contains("#")) {
            phoneNumber = phoneNumber.replace("#", Uri.encode("#"));
        }
        Uri data = Uri.parse("tel:" + phoneNumber);
        phoneIntent.setData(data);
        context.startActivity(phoneIntent);
    }

    /**
     * Places the call only; the caller logs and counts it. Without CALL_PHONE it throws
     * SecurityException, as ACTION_CALL itself would, so the caller counts nothing.
     */
    public static void placeCall(Context context, String phoneNumber) {
        if (!PermissionUtils.hasAllPermissions(context, new String[]{Manifest.permission.CALL_PHONE})) {
            throw new SecurityException("CALL_PHONE not granted");
        }
        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        if (phoneNumber.contains("#")) {
            phoneNumber = phoneNumber.replace("#", Uri.encode("#"));
        }
        phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(phoneIntent);
    }

    // 该方法只打开拨号器界面，由用户确认拨打
    public static void openDialer(Context context, TimingRule rule, String phoneNumber) {
        // ACTION_VIEW on a tel: URI opens the dialer for the user to confirm. The rule is logged
        // and counted whether or not the user goes on to call.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("tel:" + phoneNumber.replace("#", Uri.encode("#")));
        intent.setData(uri);

        // 记录打开拨号器，同时记录统计
        TimingLogger.logRuleSubmitted(context, rule, phoneNumber);
        UseStatReporter.recordAlarmStat(context);
        UseStatReporter.recordAutoReplyStat(context);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Strip "+86" prefix from a Chinese phone number.
     * Returns the number unchanged if it doesn't start with "+86".
     *
     * @param to Phone number, may be null
     * @return Stripped number or original if no "+86" prefix
     */
    public static String stripChinaCountryCode(String to) {
        // "+86123" gives "123". Only an exact leading "+86" is removed, so "86123" or "008612"
        // come back unchanged.
        if (to != null && to.startsWith("+86")) {
            return to.substring(3);
        }
        return to;
    }

}
