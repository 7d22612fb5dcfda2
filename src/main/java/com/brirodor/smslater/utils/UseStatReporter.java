/*
 * Records usage counters and assembles a usage snapshot for reporting. The record methods
 * increment entries in SettingsStore maps keyed by the current day, month or year string, and each
 * forward-channel recorder also calls recordFwdStat so the general forward counters rise too. The
 * count getters read back the current period's entry, giving 0 when none exists. buildUseStat
 * combines those counters with settings and with statistics over the rule list, which it loads
 * once and hands to each rule helper; buildSmsStat wraps that snapshot with alarm figures.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.os.Build;

import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.AppConstants;
import com.brirodor.smslater.db.FwdStatDb;
import com.brirodor.smslater.db.RuleDao;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.Rule;
import com.brirodor.smslater.domain.SMSForwardLog;
import com.brirodor.smslater.domain.SMSStat;
import com.zhaocw.wozhuan3.common.domain.UseStat;

import org.apache.commons.collections4.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UseStatReporter {
    /**
     * These use the default locale and time zone, so period keys follow the device's local clock,
     * e.g. day keys have 8 digits and month keys 6; entries from earlier periods stay stored but
     * are no longer read once the key rolls over.
     */
    final static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    final static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
    final static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

    /**
     * Unlike the monthly figures, the total comes from the forward log count in FwdStatDb, not
     * from a settings counter.
     */
    public static int getFwdTotalCount(Context context) {
        return FwdStatDb.getInstance(context).countLogs();
    }

    public static int getFwdMonthCount(Context context) {
        String monthCount = SettingsStore.getInstance(context).getMapValue("FWD_STAT_BY_MONTH_MAP", getMonthKey());
        // A missing entry means nothing was recorded this month, so it reads as 0.
        return monthCount == null ? 0 : Integer.parseInt(monthCount);
    }

    public static int getAlarmDayCount(Context context) {
        String alarmDayCount = SettingsStore.getInstance(context).getMapValue("DB_ALARM_STAT_BY_DAY", getDayKey());
        return alarmDayCount == null ? 0 : Integer.parseInt(alarmDayCount);
    }

    public static int getAutoReplyMonthCount(Context context) {
        String autoReplyCount = SettingsStore.getInstance(context).getMapValue("AUTOREPLY_STAT_BY_MONTH", getMonthKey());
        return autoReplyCount == null ? 0 : Integer.parseInt(autoReplyCount);
    }

    public static int getFwdWebMonthCount(Context context) {
        String s = SettingsStore.getInstance(context).getMapValue("DB_FWD_WEB_STAT_BY_MONTH", getMonthKey());
        return s == null ? 0 : Integer.parseInt(s);
    }

    public static int getFwdWxMonthCount(Context context) {
        String s = SettingsStore.getInstance(context).getMapValue("DB_FWD_WX_STAT_BY_MONTH", getMonthKey());
        return s == null ? 0 : Integer.parseInt(s);
    }

    /**
     * Computed afresh on every read or write, so a counter bumped just before midnight and read
     * just after is looked up under a different key.
     */
    public static String getDayKey() {
        return dayFormat.format(new Date());
    }

    public static String getMonthKey() {
        return monthFormat.format(new Date());
    }

    /**
     * Reads the same "autoswitch" setting as AutoSwitch; Boolean.valueOf is unboxed to the same
     * result.
     */
    private static boolean isAutoSwitchOn(Context context) {
        String autoSwitch = SettingsStore.getInstance(context).getValue("autoswitch");
        return autoSwitch != null && Boolean.valueOf(autoSwitch);
    }

    /**
     * Returns null for a null or empty list so the caller leaves the target counts unset. Each
     * enabled rule adds to only its first non-empty target in the order phone, email, wx, net:
     * phone and email count space-separated entries, e.g. "111 222" adds 2 to counts[0], while wx
     * and net add the size of the decoded JSON list.
     */
    private static int[] countRuleTargets(List<Rule> rules, Context context) {
        int[] counts = null;
        if (rules == null || rules.size() == 0) {
            return counts;
        }
        counts = new int[4];
        for (Rule rule : rules) {
            if (!rule.isEnable()) continue;

            if (StringUtils.isNotEmpty(rule.getTo())) {
                counts[0] += rule.getTo().split(" ").length;
            } else if (StringUtils.isNotEmpty(rule.getToEmailAddresses())) {
                counts[1] += rule.getToEmailAddresses().split(" ").length;
            } else if (StringUtils.isNotEmpty(rule.getFwdWxNumbersJson())) {
                List<String> wxNumbers = JsonListUtils.fromStringListJson(rule.getFwdWxNumbersJson());
                counts[2] += wxNumbers.size();
            } else if (StringUtils.isNotEmpty(rule.getFwdByNetNumberJson())) {
                List<String> bynetNumbers = JsonListUtils.fromStringListJson(rule.getFwdByNetNumberJson());
                counts[3] += bynetNumbers.size();
            }
        }
        return counts;
    }


    /**
     * Counts every rule, enabled or not, by comparing its type with three mode constants and the
     * literal 3; a rule matching none lands in no slot, so the four counts may sum to less than
     * the list size. Null or empty input gives null.
     */
    private static int[] countRuleTypes(List<Rule> rules, Context context) {
        int[] counts = null;
        if (rules == null || rules.size() == 0) {
            return counts;
        }
        counts = new int[4];
        for (Rule rule : rules) {
            if (rule.getType() == AppConstants.modeNone) {
                counts[0]++;
            } else if (rule.getType() == AppConstants.modeOne) {
                counts[1]++;
            } else if (rule.getType() == AppConstants.modeTwo) {
                counts[2]++;
            } else if (rule.getType() == 3) {
                counts[3]++;
            }

        }
        return counts;
    }

    /**
     * Only a non-empty value is parsed, so an absent switch reads as false.
     */
    private static boolean isSaveMoneyOn(Context context) {
        String settingsValue = SettingsStore.getInstance(context).getValue("DB_SAVEMONEY_SWITCH");
        if (StringUtils.isNotEmpty(settingsValue)) {
            return Boolean.parseBoolean(settingsValue);
        }
        return false;
    }

    // 生成使用情况统计
    public static UseStat buildUseStat(Context context) {
        // Fills the snapshot from identity and device data, monthly counters, settings and rule
        // statistics; the rule helpers all work on the one list loaded from RuleDao.
        UseStat result = new UseStat();

        result.setDeviceId(App.getDeviceId(context));
        result.setMobileNumber(RegisterManager.getUserMobile(context));
        result.setWebUsername(ForwardWebSettings.getFwdWebUserName(context));

        result.setVersion(App.getVersionName(context));
        result.setOsVersion(String.valueOf(DeviceUtils.getSdkInt(context)));
        result.setManu(Build.BRAND);

        result.setInboxTotalCount(getInboxCount(context));

        result.setEn(DeviceUtils.isProEnFamily(context));

        // 转发数量统计
        result.setFwdCountThisMonth(getFwdMonthCount(context));

        result.setFwdEmailCountThisMonth(getFwdEmailMonthCount(context));

        result.setFwdWebCountThisMonth(getFwdWebMonthCount(context));

        result.setFwdWxCountThisMonth(getFwdWxMonthCount(context));

        result.setFwdNetCountThisMonth(getFwdNetMonthCount(context));

        result.setFwdWzbotCountThisMonth(getFwdWzbotMonthCount(context));

        result.setFwdCountTotal(getFwdTotalCount(context));

        result.setRuleCount(getRuleCount(context));

        // 全局开关
        result.setRuleGlobalSwitch(isAutoSwitchOn(context));

        // Same format as getMonthKey, so statMonth names the month the monthly counts above were
        // read for, unless the month changes between the calls.
        result.setStatMonth(monthFormat.format(new Date()));

        // 规则数量统计
        List<Rule> rlist = RuleDao.getRules(context);
        // counts stays null when there are no rules, leaving the type and target fields at
        // whatever UseStat defaults to.
        int[] counts = null;
        counts = countRuleTypes(rlist, context);
        if (counts != null) {
            result.setRuleType0Count(counts[0]);
            result.setRuleType1Count(counts[1]);
            result.setRuleType2Count(counts[2]);
            result.setRuleType3Count(counts[3]);
        }

        // 是否全部转到手机
        result.setRuleOnlyTargetPhone(isOnlyTargetPhone(rlist, context));
        // 转发目标数量
        counts = countRuleTargets(rlist, context);
        if (counts != null) {
            result.setRuleTargetPhoneCount(counts[0]);
            result.setRuleTargetEmailCount(counts[1]);
            result.setRuleTargetWxCount(counts[2]);
            result.setRuleTargetNetCount(counts[3]);
        }

        // 规则包含Web
        result.setRuleTargetWeb(hasWebTarget(rlist, context));
        // 规则包含Net
        result.setRuleTargetNet(hasNetTarget(rlist, context));
        // 是否开启只转发未读
        result.setRuleUseX(hasOnlyUnread(rlist, context));
        // 是否设置规则替换关键词
        result.setRuleUseReplace(hasReplaceRule(rlist, context));
        // 是否设置有效时间范围
        result.setRuleUseRange(hasTimeRange(rlist, context));
        // 是否开启转发后已读
        result.setRuleUseSetRead(isReadAfterFwdOn(rlist, context));
        // 是否开启转发后删除原信
        result.setRuleUseDel(isDeleteOriginOn(rlist, context));

        result.setEmailSmtpSet(EmailUtils.hasSmtpCredentials(context));
        result.setEmailWifiSet(EmailUtils.isForwardOnWifi(context));
        result.setEmailSmtpServer(EmailUtils.getSmtpHost(context));
        result.setEmailSmtpTested(EmailUtils.isTestTargetSet(context));

        result.setWebAllFwd(ForwardWebSettings.isFwdWebEnabled(context));
        result.setWebWifiSet(ForwardWebSettings.isFwdWebWifiOnly(context));

        result.setWxSwitchSet(WxUtils.isAvailable(context));
        result.setWxTargetCount(WxUtils.pendingCount(context));

        result.setWzBotOn(hasWzBot(rlist, context));
        // The target count is set only when some enabled rule has a wz bot target; otherwise it is
        // left unset.
        if (result.isWzBotOn()) {
            result.setWzBotTargetCount(countWzBotTargets(rlist, context));
        }

        result.setSaveMoneyModeOpen(isSaveMoneyOn(context));
        result.setRetryModeOpen(RetryUtils.isRetrySwitchOn(context));
        result.setPopupOn(isPopupOn(context));

        result.setLowBatteryOn(isLowBatteryOn(context));
        result.setLowBatteryLevel(getLowBatteryRate(context));
        result.setLowBatteryInterval(getLowBatteryInterval(context));

        result.setMissedCallOn(MissedCallSettings.isFwdSwitchOn(context));
        result.setMissedCallOnlyInContacts(MissedCallSettings.isOnlyContactEnabled(context));

        result.setNetRemoteControlOn(RemoteReplySettings.isSwitchOn(context));
        result.setSmsRemoteControlOn(RemoteControlUtils.isSwitchOn(context));
        result.setLockOn(isLockOn(context));
        
        return result;
    }

    public static String getYearKey() {
        return yearFormat.format(new Date());
    }

    /**
     * Adds 1 to this month's entry, which getAutoReplyMonthCount reads and setAutoReplyCount
     * overwrites.
     */
    public static void recordAutoReplyStat(Context context) {
        SettingsStore.getInstance(context).incrementValue("AUTOREPLY_STAT_BY_MONTH", getMonthKey(), 1);
    }

    public static SMSStat buildSmsStat(Context context) {
        // alarmCountThisMonth is filled from the monthly auto-reply counter, and the monthly alarm
        // counter written by recordAlarmStat is not read here; smsFwdThisYear is fixed at 0.
        int alarmCountToday = getAlarmDayCount(context);
        int alarmCountThisMonth = getAutoReplyMonthCount(context);
        SMSStat result = new SMSStat();
        result.setAlarmCountThisMonth(alarmCountThisMonth);
        result.setSmsFwdThisYear(0);
        result.setAlarmCountToday(alarmCountToday);
        result.setUseStat(buildUseStat(context));
        return result;
    }

    public static void setAutoReplyCount(Context context, int count) {
        // Replaces this month's auto-reply count outright rather than adding to it.
        SettingsStore.getInstance(context).putMapEntry("AUTOREPLY_STAT_BY_MONTH", getMonthKey(), String.valueOf(count));
    }

    /**
     * Increments the day, month and year alarm counters together; of these, only the day counter
     * is read back in this class, by getAlarmDayCount.
     */
    public static void recordAlarmStat(Context context) {
        SettingsStore.getInstance(context).incrementValue("DB_ALARM_STAT_BY_DAY", getDayKey(), 1);
        SettingsStore.getInstance(context).incrementValue("DB_ALARM_STAT_BY_MONTH", getMonthKey(), 1);
        SettingsStore.getInstance(context).incrementValue("DB_ALARM_STAT_BY_YEAR", getYearKey(), 1);
    }

    /**
     * Bumps the by-net counters, including a single running total under the key "all", then the
     * general forward counters through recordFwdStat.
     */
    public static void recordFwdByNetStat(Context context) {
        SettingsStore.getInstance(context).incrementValue("FWDBYNET_STAT_BY_DAY", getDayKey(), 1);
        SettingsStore.getInstance(context).incrementValue("FWDBYNET_STAT_BY_MONTH", getMonthKey(), 1);
        SettingsStore.getInstance(context).incrementValue("FWDBYNET_STAT_ALL", "all", 1);
        recordFwdStat(context);
    }

    public static void recordFwdEmailStat(Context context) {
        // Pairs with getFwdEmailMonthCount, which reads this month's entry; the general counters
        // rise as well.
        SettingsStore.getInstance(context).incrementValue("DB_FWD_EMAIL_STAT_BY_MONTH", getMonthKey(), 1);
        recordFwdStat(context);
    }

    /**
     * Shared by every forward recorder here; only the monthly entry is read back in this class, by
     * getFwdMonthCount.
     */
    public static void recordFwdStat(Context context) {
        SettingsStore.getInstance(context).incrementValue("FWD_STAT_BY_DAY_MAP", getDayKey(), 1);
        SettingsStore.getInstance(context).incrementValue("FWD_STAT_BY_MONTH_MAP", getMonthKey(), 1);
        SettingsStore.getInstance(context).incrementValue("FWD_STAT_BY_YEAR_MAP", getYearKey(), 1);
    }

    public static void recordFwdLogStat(Context context, SMSForwardLog log) {
        // The general counters rise first for every log; when ext1 trims to "true",
        // recordFwdByNetStat raises them again, so such a log adds 2 to each day, month and year
        // forward counter.
        recordFwdStat(context);
        if (log != null) {
            String ext1 = log.getExt1();
            if (ext1 != null && ext1.trim().equals("true")) {
                recordFwdByNetStat(context);
                AppLog.logDebug(context, "stat fwdbynet count by one:" + log.getMsgId());
            }
        }
    }

    /**
     * Pairs with getFwdWxMonthCount, which reads this month's entry; the general counters rise as
     * well.
     */
    public static void recordFwdWxStat(Context context) {
        SettingsStore.getInstance(context).incrementValue("DB_FWD_WX_STAT_BY_MONTH", getMonthKey(), 1);
        recordFwdStat(context);
    }

    /**
     * Only the exact, case-sensitive text "true" counts as on, e.g. "TRUE" reads as off, unlike
     * the parseBoolean checks elsewhere here.
     */
    private static boolean isLockOn(Context context) {
        String on = SettingsStore.getInstance(context).getValue("DB_LOCK_SWITCH");
        return on != null && on.equals("true");
    }

    /**
     * A missing or non-numeric value makes parseInt throw, which is swallowed so the interval
     * reads as 0.
     */
    private static int getLowBatteryInterval(Context context) {
        String s = SettingsStore.getInstance(context).getValue("DB_LOW_BATTERY_INTERVAL");
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Parsed the same way as the interval, but an unset or invalid rate reads as -1.
     */
    private static int getLowBatteryRate(Context context) {
        String s = SettingsStore.getInstance(context).getValue("DB_LOW_BATTERY_RATE");
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {

        }

        return -1;
    }

    private static boolean isLowBatteryOn(Context context) {
        String s = SettingsStore.getInstance(context).getValue("LOW_BATTERY_FWD_SWITCH");
        if (s == null) s = "false";
        return Boolean.parseBoolean(s);
    }

    private static boolean isPopupOn(Context context) {
        String on = SettingsStore.getInstance(context).getValue("db_popup_switch");
        return on != null && Boolean.parseBoolean(on);
    }

    /**
     * No rules gives false, but a list whose rules are all disabled gives true, since only an
     * enabled rule with a net, wx, email or web target can rule it out.
     */
    private static boolean isOnlyTargetPhone(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && (rule.isFwdByNet() || rule.isFwdWx()
                    || StringUtils.isNotEmpty(rule.getToEmailAddresses())
                    || rule.isToWeb())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like the other rule checks below, this is true as soon as one enabled rule has the option
     * set, and false for a null or empty list.
     */
    private static boolean isDeleteOriginOn(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && rule.isDeleteOriginSMS()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReadAfterFwdOn(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && rule.isReadAfterFwd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires both the by-net flag and a non-empty number JSON, whereas countRuleTargets counts
     * net targets from the JSON alone.
     */
    private static boolean hasNetTarget(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && rule.isFwdByNet() && StringUtils.isNotEmpty(rule.getFwdByNetNumberJson())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasWebTarget(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && rule.isToWeb()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTimeRange(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && StringUtils.isNotEmpty(rule.getTimeRangeJsonString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasReplaceRule(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && StringUtils.isNotEmpty(rule.getReplaceRuleJsonString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOnlyUnread(List<Rule> rules, Context context) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (Rule rule : rules) {
            if (rule.isEnable() && rule.isOnlyFwdUnRead()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses commons-lang3 isNotBlank, so a username list of only whitespace doesn't count as a
     * target.
     */
    private static boolean hasWzBot(List<Rule> rules, Context context) {
        if(CollectionUtils.isNotEmpty(rules)) {
            for (Rule rule : rules) {
                if(rule.isEnable() && org.apache.commons.lang3.StringUtils.isNotBlank(rule.getFwdTelegramTargetUsernames())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts distinct usernames across all enabled rules, e.g. "x y" in one rule and "y z" in
     * another give 3; a null or empty rule list gives 0.
     */
    private static int countWzBotTargets(List<Rule> rules,Context context) {
        Set<String> s = new HashSet<String>();
        if(CollectionUtils.isNotEmpty(rules)) {
            for (Rule rule : rules) {
                if(rule.isEnable() && org.apache.commons.lang3.StringUtils.isNotBlank(rule.getFwdTelegramTargetUsernames())) {
                    String[] arr = rule.getFwdTelegramTargetUsernames().split(" ");
                    for(String item:arr){
                        s.add(item);
                    }
                }
            }
        }
        return s.size();
    }

    public static int getFwdEmailMonthCount(Context context) {
        String emailCount = SettingsStore.getInstance(context).getMapValue("DB_FWD_EMAIL_STAT_BY_MONTH", getMonthKey());
        return emailCount == null ? 0 : Integer.parseInt(emailCount);
    }

    public static int getFwdWzbotMonthCount(Context context) {
        String s = SettingsStore.getInstance(context).getMapValue("DB_FWD_WZBOT_STAT_BY_MONTH", getMonthKey());
        return s == null ? 0 : Integer.parseInt(s);
    }

    /**
     * Reads the monthly entry that recordFwdByNetStat increments.
     */
    public static int getFwdNetMonthCount(Context context) {
        String bynetCount = SettingsStore.getInstance(context).getMapValue("FWDBYNET_STAT_BY_MONTH", getMonthKey());
        return bynetCount == null ? 0 : Integer.parseInt(bynetCount);
    }

    private static int getRuleCount(Context context) {
        return RuleDao.countRules(context);
    }

    public static int getInboxCount(Context context) {
        int result = 0;
        // Without READ_SMS permission the inbox isn't queried and the count stays 0.
        if (PermissionUtils.hasAllPermissions(context, new String[]{"android.permission.READ_SMS"})) {
            result = SmsInboxUtils.countInboxSms(context, -1L, -1L);
        }
        return result;
    }
}
