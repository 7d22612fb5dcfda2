/*
 * Holds one scheduled rule: what to send or do (SMS, MMS, chat message, email, call, ringtone or
 * screen lock, chosen by the integer type) and when, as a start date and time, optional end and
 * one repeat mode. getNext turns the stored yyyyMMdd, HHmm and seconds strings into the next
 * trigger Calendar at or after a given moment, or null when the rule is disabled, expired or has
 * no matching day. set, cancelAndSet, scheduleExecutionAt and scheduleNextExecution feed that time
 * to AlarmManager through a broadcast PendingIntent keyed by the rule id. setNow performs the
 * action at once, and the remaining methods build display text and dedup keys from the same
 * fields.
 */
package com.brirodor.smslater.domain;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.text.HashUtils;

import com.brirodor.base.domain.TimeRange;
import com.brirodor.base.utils.ContactUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.receivers.AlarmReceiver;
import com.brirodor.smslater.utils.AndroidUtils;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceAdminHelper;
import com.brirodor.smslater.utils.PhoneUtils;
import com.brirodor.smslater.utils.RingtoneUtils;
import com.brirodor.smslater.utils.TemplateVarUtils;
import com.brirodor.smslater.utils.TimeUtils;
import com.brirodor.smslater.utils.TimingRuleUtils;

import app.log.TimingSender;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Serializable, so all instance fields travel with it; the static formatters and Random are not
 * part of the serialized state.
 */
public class TimingRule implements IdBasedObject, Comparable<TimingRule>, Serializable {
    private static Random random = new Random();
    /**
     * Content previews in getSmsTargetAndContentInfo keep this many characters before appending
     * "...".
     */
    private static final int SHRINK_LENGTH = 10;
    private static DateFormat df = new SimpleDateFormat("yyyyMMdd");
    private String id;
    /**
     * Action code: 2 call, 3 SMS, 4 MMS, 5 ringtone, 6 email, 8 chat, 9 lock screen, as read by
     * setNow and the label methods; any other value gets no label and no action.
     */
    private int type;
    private long createTime;
    private long updateTime;
    private String name;
    private boolean enable = true;
    private String content;
    private boolean bySimCard;
    private String simCard;

    /**
     * Opaque to this class; it is passed as is to ContactUtils.formatContactNames and PhoneUtils.
     */
    private String sendTargetListJson;

    private boolean minly; // 按分钟重复
    private boolean hourly; // 按小时重复
    private boolean daily; // 按天重复
    private boolean weekly; // 按周重复
    private boolean monthly; // 按月重复
    private boolean yearly; // 按年重复


    /**
     * Searched with String.contains for the digits 1 to 7 produced by parseWeekDay, so any text
     * holding those digits works.
     */
    private String weekListJson;

    /**
     * Space-separated tokens, each a day of month or a from~to range, as parsed by isInMonthDays.
     */
    private String monthListJson; // 按月
    private String yearDaysRangeJson; // 按年

    private boolean applyTimeRangeDuringExecution; // 在规则执行时应用时间范围（规则启用时间范围时）
    private boolean notifyAfterTrigger; // 执行后提示用户
    private String timeRangeJsonString; // 时间范围起止

    private String startTime;
    private String startSeconds = "0"; // 开始时间秒

    private String endTime = "0000";
    private String endSeconds = "0"; // 结束时间秒

    private String startDate;
    private String endDate;

    private int hours = 1; // 每n小时
    private int mins; // 每n分钟
    private int seconds = 0; // 按分钟重复时每次附加n秒

    private int intervalFixed;
    private int intervalRandomFrom;
    private int intervalRandomTo;

    private boolean byInterval = false; // 按间隔发送
    private boolean byIntervalFixed = true; // 按固定间隔发送
    private boolean byIntervalRandom = false; // 按随机间隔发送

    /**
     * Free-form extras; getKey looks up the "triggerTime" entry here, and setProp writes into this
     * same map.
     */
    private Map<String, String> otherProps = new HashMap<>();

    private String from;

    // 铃声
    private boolean ring;
    private boolean vibrate;

    private boolean hasEndDate;

    private String dayRangeJson;

    private boolean whenVibrate;
    private boolean whenSilence;
    private boolean whenCharging;
    private boolean addPrefixContactName;
    private boolean addSuffixDate;
    private boolean addSuffixDateTime;
    private String emailTitle;
    private String description;

    private long timingExecutionId;

    /**
     * Parses the concatenation of a yyyyMMdd date, an HHmm time and two-digit seconds, for example
     * start time "0830" with seconds "5" padded to "05" giving the time part "083005".
     */
    private static DateFormat dfDateTime = new SimpleDateFormat("yyyyMMddHHmmss");


    public String getContent() {
        return content;
    }

    /**
     * Ring wins over vibrate when both are set; with neither set the result is empty.
     */
    public String getContentOfRing(Context context) {
        if (isRing()) return context.getString(R.string.ring_voice);
        else if (isVibrate()) {
            return context.getString(R.string.repeat_vibrate);
        } else return "";
    }

    public long getCreateTime() {
        return createTime;
    }


    public String getDayRangeJson() {
        return dayRangeJson;
    }

    public String getDescription() {
        return description;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndSeconds() {
        return endSeconds;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getFrom() {
        return from;
    }

    public int getHours() {
        return hours;
    }

    @Override
    public String getId() {
        return id;
    }

    public int getIntervalFixed() {
        return intervalFixed;
    }

    public int getIntervalRandomFrom() {
        return intervalRandomFrom;
    }

    public int getIntervalRandomTo() {
        return intervalRandomTo;
    }

    public String getKey(Context context) {
        return getKey(context, false);
    }

    public int getMins() {
        return mins;
    }

    public String getMonthListJson() {
        return monthListJson;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Calendar getNext(Context context) throws ParseException {
        return getNext(context, Calendar.getInstance());
    }

    /**
     * Fills rule_info_desc with start date, start time, then either end date and time (repeating
     * rules only) or the no_end_time text, then the repeat summary, and strips HTML. A time range
     * line is appended when one is set, and a second line only when the range is also applied
     * during execution.
     */
    public String getOtherInfo(Context context) {
        return Html.fromHtml(String.format(
                context.getString(R.string.rule_info_desc),
                formatDate(getStartDate()),
                formatTime(getStartTime()) + ":" + getRealSeconds(getStartSeconds())
                , isRepeatly() ? formatDate(
                        getEndDate()) + " " + formatTime(getEndTime()) + ":" + getRealSeconds(getEndSeconds())
                        : context.getString(R.string.no_end_time),
                getRepeatInfo(context))).toString() + (TextUtils.isEmpty(timeRangeJsonString) ? "" : ("\n" + context.getString(R.string.only_execute_in_time_range,
                TimeRange.toDesc(context, timeRangeJsonString))))
                + (applyTimeRangeDuringExecution && !TextUtils.isEmpty(timeRangeJsonString) ? "\n" + context.getString(R.string.apply_time_range_after_execution_enable) : "");
    }

    public Map<String, String> getOtherProps() {
        return otherProps;
    }

    /**
     * Template content is expanded by TemplateVarUtils at every call, so the result can differ
     * between calls; plain content is returned unchanged.
     */
    public String getRealContent() {
        String content = getContent();
        if (com.brirodor.smslater.utils.TemplateVarUtils.isTemplate(content)) {
            content = TemplateVarUtils.replaceVariables(content);
        }
        return content;
    }

    /**
     * Checks daily first and minute-repeat last, the reverse of getRuleRepeatType, so a rule with
     * several repeat flags set is described differently by the two methods.
     */
    private String getRepeatInfo(Context context) {
        StringBuffer sb = new StringBuffer();
        if (isDaily()) {
            sb.append(context.getString(R.string.by_day));
        } else if (isWeekly()) {
            sb.append(context.getString(R.string.by_week));
            sb.append("(" + getWeekListJson() + ")");
        } else if (isMonthly()) {
            sb.append(context.getString(R.string.by_month));
            sb.append("(" + getMonthListJson() + ")");
        } else if (isYearly()) {
            sb.append(context.getString(R.string.by_year));
            sb.append("(" + getYearDaysRangeJson() + ")");
        } else if (isHourly()) {
            sb.append(String.format(context.getString(R.string.by_hour), String.valueOf(getHours())));
        } else if (isMinly()) {
            sb.append(String.format(context.getString(R.string.by_min), String.valueOf(getMins())));
        }

        if (sb.toString().length() <= 0) {
            sb.append(context.getString(R.string.no_repeat));
        }
        return sb.toString();
    }

    /**
     * Returns the literal "NONE", not a localized string, when no repeat flag is set.
     */
    public String getRuleRepeatType(Context context) {
        return isMinly() ? context.getString(R.string.repeat_type_min) : isHourly() ? context.getString(R.string.repeat_type_hour)
                : isDaily() ? context.getString(R.string.repeat_type_day) :
                isWeekly() ? context.getString(R.string.repeat_type_week) : isMonthly() ? context.getString(R.string.repeat_type_month)
                        : isYearly() ? context.getString(R.string.repeat_type_year) : "NONE";
    }

    public String getRuleTypeString(Context context) {
        String type = null;
        if (this.type == 2) {
            type = context.getString(R.string.event_call);
        } else if (this.type == 3) {
            type = context.getString(R.string.event_sms);
        } else if (this.type == 4) {
            type = context.getString(R.string.event_mms);
        } else if (this.type == 8) {
            type = context.getString(R.string.event_hangout_chat);
        } else if (this.type == 5) {
            type = context.getString(R.string.event_ring);
        } else if (this.type == 9) {
            type = context.getString(R.string.lock_screen);
        } else if (this.type == 6) {
            type = context.getString(R.string.event_email);
        }
        return type;
    }

    public int getSeconds() {
        return seconds;
    }

    public String getSendTargetListJson() {
        return sendTargetListJson;
    }

    public String getSimCard() {
        return simCard;
    }


    /**
     * Builds the detail line from one of two format strings: email adds the title as a fourth
     * argument, while ringtone (5) and lock screen (9) put fixed labels where the targets go.
     * Unknown types give an empty string.
     */
    public String getSmsTargetAndContentInfo(Context context) {
        if (getType() == 3) {
            return String.format(context.getString(R.string.detail_format_sms_target_and_content),
                    context.getString(R.string.send_to),
                    ContactUtils.formatContactNames(context,
                            getSendTargetListJson()),
                    context.getString(R.string.field_content) + shrink(getContent()));
        } else if (getType() == 2) {
            return String.format(context.getString(R.string.detail_format_sms_target_and_content),
                    context.getString(R.string.call_to),
                    ContactUtils.formatContactNames(context,
                            getSendTargetListJson()),
                    "");
        } else if (getType() == 4) {
            return String.format(context.getString(R.string.detail_format_sms_target_and_content),
                    context.getString(R.string.send_mms_to),
                    ContactUtils.formatContactNames(context,
                            getSendTargetListJson()),
                    context.getString(R.string.field_content) + shrink(getContent()));
        } else if (getType() == 8) {
            return String.format(context.getString(R.string.detail_format_sms_target_and_content),
                    context.getString(R.string.send_hangouts_chat_to),
                    ContactUtils.formatContactNames(context,
                            getSendTargetListJson()),
                    context.getString(R.string.field_content) + shrink(getContent()));
        } else if (getType() == 6) {
            return String.format(context.getString(R.string.detail_format_email_target_title_and_content),
                    context.getString(R.string.send_email_to),
                    ContactUtils.formatContactNames(context,
                            getSendTargetListJson()),
                    context.getString(R.string.field_content) + shrink(getContent()),
                    context.getString(R.string.field_email_title) + getEmailTitle());
        } else if (getType() == 5) {

            return String.format(context.getString(R.string.detail_format_sms_target_and_content),
                    context.getString(R.string.ring),
                    context.getString(R.string.field_ring),
                    context.getString(R.string.field_ring_mode) + getContentOfRing(context));
        }else if(getType()==9){
            return String.format(context.getString(R.string.detail_format_sms_target_and_content),
                    context.getString(R.string.ring),
                    context.getString(R.string.field_ring),
                    context.getString(R.string.field_ring_mode) + context.getString(R.string.lock_screen_immediately));
        }
        else {
            return "";
        }
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartSeconds() {
        return startSeconds;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTimeRangeJsonString() {
        return timeRangeJsonString;
    }

    public long getTimingExecutionId() {
        return timingExecutionId;
    }

    public int getType() {
        return type;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getWeekListJson() {
        return weekListJson;
    }

    public String getYearDaysRangeJson() {
        return yearDaysRangeJson;
    }

    public boolean isAddPrefixContactName() {
        return addPrefixContactName;
    }

    public boolean isAddSuffixDate() {
        return addSuffixDate;
    }

    public boolean isAddSuffixDateTime() {
        return addSuffixDateTime;
    }

    public boolean isApplyTimeRangeDuringExecution() {
        return applyTimeRangeDuringExecution;
    }

    public boolean isByInterval() {
        return byInterval;
    }

    public boolean isByIntervalFixed() {
        return byIntervalFixed;
    }

    public boolean isByIntervalRandom() {
        return byIntervalRandom;
    }

    public boolean isBySimCard() {
        return bySimCard;
    }

    public boolean isDaily() {
        return daily;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * True only when getNext yields a time; a parse failure of the stored dates counts as not
     * executable instead of propagating.
     */
    public boolean isExecutable(Context context) {
        boolean enable = true;
        Calendar calendar;
        try {
            calendar = getNext(context);
        } catch (ParseException e) {
            e.printStackTrace();
            calendar = null;
            enable = false;
        }
        if (calendar == null) enable = false;
        return enable;
    }

    public boolean isHasEndDate() {
        return hasEndDate;
    }


    public boolean isHourly() {
        return hourly;
    }


    public boolean isMinly() {
        return minly;

    }

    public boolean isMonthly() {
        return monthly;
    }

    public boolean isNotifyAfterTrigger() {
        return notifyAfterTrigger;
    }

    /**
     * True when any one of the six repeat flags is set; getNext relies on this to decide whether
     * an end time applies.
     */
    public boolean isRepeatly() {
        return minly || hourly || daily || weekly || monthly || yearly;
    }

    public boolean isRing() {
        return ring;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isWeekly() {
        return weekly;
    }

    public boolean isWhenCharging() {
        return whenCharging;
    }

    public boolean isWhenSilence() {
        return whenSilence;
    }


    public boolean isWhenVibrate() {
        return whenVibrate;
    }

    public boolean isYearly() {
        return yearly;
    }

    /**
     * Cancels through the id-only PendingIntent, which matches the one setAlarm registered because
     * both use the same receiver and request code.
     */
    public void onRemoved(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        cancel(context, alarmManager, getIntent(context));
    }

    /**
     * Always cancels any existing alarm for this rule before setting the new one.
     */
    public void scheduleExecutionAt(Context context, long triggerTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        setAlarm(context, alarmManager, triggerTime, true);
    }

    /**
     * Unlike set and cancelAndSet, a bad stored date here surfaces as IllegalArgumentException
     * rather than a log entry; a null next time schedules nothing.
     */
    public void scheduleNextExecution(Context context) {
        try {
            final Calendar calendar = getNext(context);
            if (calendar != null) {
                scheduleExecutionAt(context, calendar.getTimeInMillis());
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid execution time", e);
        }
    }

    /**
     * Schedules without cancelling first; a rule with no future run is left as is.
     */
    public void set(Context context, AlarmManager alarmManager) {

        try {
            final Calendar calendar = getNext(context);
            AppLog.logDebug(context, "timing rule set requested: " + getDebugRuleInfo()
                    + ",next=" + (calendar == null ? "null" : TimeUtils.formatDateTime(calendar.getTimeInMillis())));
            if (calendar != null) {
                setAlarm(context, alarmManager, calendar.getTimeInMillis(), false);
            }
        } catch (ParseException e) {
            AppLog.logError(context, "timing rule set failed: " + getDebugRuleInfo(), e);
        }

    }

    public void setAddPrefixContactName(boolean addPrefixContactName) {
        this.addPrefixContactName = addPrefixContactName;
    }

    public void setAddSuffixDate(boolean addSuffixDate) {
        this.addSuffixDate = addSuffixDate;
    }

    public void setAddSuffixDateTime(boolean addSuffixDateTime) {
        this.addSuffixDateTime = addSuffixDateTime;
    }

    public void setApplyTimeRangeDuringExecution(boolean applyTimeRangeDuringExecution) {
        this.applyTimeRangeDuringExecution = applyTimeRangeDuringExecution;
    }

    public void setByInterval(boolean byInterval) {
        this.byInterval = byInterval;
    }

    public void setByIntervalFixed(boolean byIntervalFixed) {
        this.byIntervalFixed = byIntervalFixed;
    }

    public void setByIntervalRandom(boolean byIntervalRandom) {
        this.byIntervalRandom = byIntervalRandom;
    }

    public void setBySimCard(boolean bySimCard) {
        this.bySimCard = bySimCard;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDaily(boolean daily) {
        this.daily = daily;
    }

    public void setDayRangeJson(String dayRangeJson) {
        this.dayRangeJson = dayRangeJson;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }


    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEndSeconds(String endSeconds) {
        this.endSeconds = endSeconds;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setHasEndDate(boolean hasEndDate) {
        this.hasEndDate = hasEndDate;
    }

    public void setHourly(boolean hourly) {
        this.hourly = hourly;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public void setIntervalFixed(int intervalFixed) {
        this.intervalFixed = intervalFixed;
    }

    public void setIntervalRandomFrom(int intervalRandomFrom) {
        this.intervalRandomFrom = intervalRandomFrom;
    }

    public void setIntervalRandomTo(int intervalRandomTo) {
        this.intervalRandomTo = intervalRandomTo;
    }

    public void setMinly(boolean minly) {
        this.minly = minly;
    }

    public void setMins(int mins) {
        this.mins = mins;
    }

    public void setMonthListJson(String monthListJson) {
        this.monthListJson = monthListJson;
    }

    public void setMonthly(boolean monthly) {
        this.monthly = monthly;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotifyAfterTrigger(boolean notifyAfterTrigger) {
        this.notifyAfterTrigger = notifyAfterTrigger;
    }

    /**
     * Messaging types (3, 4, 8, 6) run TimingSender.triggerManualSend on a new thread so the
     * caller is not blocked; call, ringtone and lock-screen actions run on the calling thread. Any
     * exception thrown here, but not one inside the worker thread, is caught and logged.
     */
    public void setNow(final Context context) {
        try {
            AppLog.logDebug(context, "timing rule setNow requested: " + getDebugRuleInfo());
            if (type == 3 || type == 4 || type == 8 || type == 6) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug(context, "execute now worker started: ruleId=" + getId()
                                + ",type=" + getType());
                        new TimingSender();
                        TimingSender.triggerManualSend(context, TimingRule.this, false);
                    }
                }).start();
            } else if (type == 2) {
                // DeviceUtils.isDialCallMode chooses between opening the dialer for the user and
                // placing the call directly.
                if (DeviceUtils.isDialCallMode(context)) {
                    PhoneUtils.openDialer(context, this, getSendTargetListJson());
                } else {
                    PhoneUtils.call(context, getSendTargetListJson(), this);
                }
            } else if (type == 5) {
                RingtoneUtils.startAlarmRingtone(context, this);
            }else if(type == 9){
                DeviceAdminHelper.requestAdminAndLock(context,this);
            }
        } catch (Exception e) {
            AppLog.logErrorLocal("", e);
        }

    }

    public void setOtherProps(Map<String, String> otherProps) {
        this.otherProps = otherProps;
    }

    /**
     * Writes into whatever map setOtherProps last installed, so a null map there makes this throw.
     */
    public void setProp(String key, String value) {
        getOtherProps().put(key, value);
    }

    public void setRing(boolean ring) {
        this.ring = ring;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void setSendTargetListJson(String sendTargetListJson) {
        this.sendTargetListJson = sendTargetListJson;
    }

    public void setSimCard(String simCard) {
        this.simCard = simCard;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStartSeconds(String startSeconds) {
        this.startSeconds = startSeconds;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTimeRangeJsonString(String timeRangeJsonString) {
        this.timeRangeJsonString = timeRangeJsonString;
    }

    public void setTimingExecutionId(long timingExecutionId) {
        this.timingExecutionId = timingExecutionId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setWeekListJson(String weekListJson) {
        this.weekListJson = weekListJson;
    }

    public void setWeekly(boolean weekly) {
        this.weekly = weekly;
    }

    public void setWhenCharging(boolean whenCharging) {
        this.whenCharging = whenCharging;
    }

    public void setWhenSilence(boolean whenSilence) {
        this.whenSilence = whenSilence;
    }

    public void setWhenVibrate(boolean whenVibrate) {
        this.whenVibrate = whenVibrate;
    }

    public void setYearDaysRangeJson(String yearDaysRangeJson) {
        this.yearDaysRangeJson = yearDaysRangeJson;
    }

    public void setYearly(boolean yearly) {
        this.yearly = yearly;
    }

    /**
     * Left-pads one-character seconds with a zero: "5" becomes "05", "30" stays, keeping the
     * yyyyMMddHHmmss parse aligned.
     */
    private String getRealSeconds(String str) {
        return str.length() == 1 ? "0" + str : str;
    }

    /**
     * Example: "Hello world!" (12 characters) becomes "Hello worl..."; null gives an empty string.
     */
    private String shrink(String s) {
        if (s == null) return "";
        return s.length() > SHRINK_LENGTH ? s.substring(0, SHRINK_LENGTH) + "..." : s;
    }

    /**
     * Expects an eight-character yyyyMMdd string and returns yyyy-MM-dd; shorter input throws
     * StringIndexOutOfBoundsException.
     */
    private String formatDate(String s) {
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
    }

    /**
     * Expects HHmm, for example "0830" gives "08:30".
     */
    private String formatTime(String s) {
        return s.substring(0, 2) + ":" + s.substring(2);
    }

    /**
     * Extras read by AlarmReceiver: the rule id, the scheduled time as a decimal string and a rule
     * hash taken when the alarm was set.
     */
    private static final String EXTRA_ALARM_ID = "com.brirodor.smslater.EXTRA_ALARM_ID";
    private static final String EXTRA_ALARM_VERSION = "com.brirodor.smslater.EXTRA_ALARM_VERSION";
    private static final String EXTRA_ALARM_TIME = "com.brirodor.smslater.EXTRA_ALARM_TIME";

    /**
     * Failures from AlarmManager are logged and swallowed so removal or rescheduling continues.
     */
    public void cancel(Context context, AlarmManager alarmManager, PendingIntent pendingIntent) {
        try {
            alarmManager.cancel(pendingIntent);
            AppLog.logDebug(context, "timing rule alarm cancelled: " + getDebugRuleInfo());
        } catch (Exception e) {
            AppLog.logError(context, "cancel alarm error: " + getDebugRuleInfo(), e);
        }
    }

    /**
     * Starts from the parsed start moment and steps forward by the repeat unit until it is no
     * earlier than afterTime; a moment exactly equal to afterTime is returned as is. For repeating
     * rules the end moment bounds both the input and the result.
     */
    @Nullable
    public Calendar getNext(Context context, Calendar afterTime) throws ParseException {
        // Disabled rules, or DeviceUtils.isAutoSwitch returning false, yield no next time before
        // any parsing.
        if (!enable || !DeviceUtils.isAutoSwitch(context)) return null;
        Calendar endCal = null;
        if (isRepeatly()) {
            // 定期重复
            try {
                endCal = Calendar.getInstance();
                // Missing end date is replaced by TimeUtils.formatTomorrow() and stored on the
                // rule, so later calls and saves see that value.
                if (StringUtils.isEmpty(endDate)) {
                    endDate = TimeUtils.formatTomorrow();
                }
                // Any failure parsing the end moment, not only ParseException, makes the rule have
                // no next run.
                endCal.setTime(dfDateTime.parse(endDate + endTime + getRealSeconds(endSeconds)));
                // A query moment already past the end means the repeat has finished.
                if (afterTime.after(endCal)) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

        }

        // 首先获取初始下次时间，必须要在将来
        Calendar calendar = Calendar.getInstance();
        // A malformed start date or time propagates as ParseException to the caller.
        calendar.setTime(dfDateTime.parse(startDate + startTime + getRealSeconds(startSeconds)));
        // Each step adds mins minutes plus seconds seconds. Example: start 08:00:00, mins 15,
        // seconds 10, afterTime 08:40 gives 08:15:10, 08:30:20, then 08:45:30, which is returned.
        if (isMinly()) {
            while (afterTime.after(calendar)) {
                calendar.add(Calendar.MINUTE, mins);
                calendar.add(Calendar.SECOND, seconds);
            }
        } else if (isHourly()) {
            // 按小时重复
            while (afterTime.after(calendar)) {
                // Example: start 08:00, hours 3, afterTime 13:00 steps to 11:00 then 14:00.
                calendar.add(Calendar.HOUR_OF_DAY, hours);
            }
        } else if (isDaily()) {
            // 按天重复
            while (afterTime.after(calendar)) {
                // Keeps the start time of day and moves one calendar day at a time, so the result
                // is the first day whose start time is not before afterTime.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (isWeekly()) {
            // 按周重复，永远不会为null
            // 周一到周日为1-7
            while (!weekListJson.contains(String.valueOf(parseWeekDay(calendar))) || calendar.before(afterTime)) {
                // Advances day by day until the weekday digit is in weekListJson and the moment is
                // not before afterTime. Example: parseWeekDay gives 1 for Monday, so a list
                // containing "1" stops on the first Monday at or after afterTime.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (isMonthly()) {
            // Same day-by-day search as weekly, but matching the day of month against
            // monthListJson tokens.
            while (!isInMonthDays(calendar) || calendar.before(afterTime)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

        } else if (isYearly()) {
            // The search is capped at 366 one-day steps so that an empty or unmatched range ends
            // it. Only steps from afterTime on are counted, so a start date years back still
            // reaches this year's range.
            int count = 0;
            while (!isInYearDays(calendar) || calendar.before(afterTime)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                if (!calendar.before(afterTime)) count++;
                if (count >= 366) {
                    break;
                }
            }
            // Reaching the cap is not failure by itself: if the 366th step landed on a matching
            // day that day is kept.
            if (count >= 366 && !isInYearDays(calendar)) {
                return null;
            }

        } else {
            // 非重复
            if (afterTime.after(calendar)) {
                // A one-off rule has only its start moment; once afterTime is past it there is no
                // next run.
                return null;
            }
        }

        // Repeating results beyond the end moment are dropped, so a next run after the end date
        // returns null even though the search found one.
        if (isRepeatly()) {
            // 定期重复
            if (calendar != null && calendar.after(endCal)) {
                return null;
            }
        }

        return calendar;
    }

    /**
     * Reads characters from index 6 of a yyyyMMdd string as the day, dropping one leading zero:
     * "...08" gives 8.
     */
    private int parseDayOfInt(String startDate) {
        String dayStr = startDate.substring(6);
        if (dayStr.startsWith("0")) {
            return Integer.parseInt(dayStr.substring(1));
        } else {
            return Integer.parseInt(dayStr);
        }
    }

    /**
     * Reads characters 4 and 5 of a yyyyMMdd string as the month, dropping one leading zero.
     */
    private int parseMonthOfInt(String startDate) {
        String dayStr = startDate.substring(4, 6);
        if (dayStr.startsWith("0")) {
            return Integer.parseInt(dayStr.substring(1));
        } else {
            return Integer.parseInt(dayStr);
        }
    }

    /**
     * Converts Calendar's Sunday=1 to Saturday=7 numbering into Monday=1 to Sunday=7: Monday 2
     * becomes 1, Sunday 1 becomes 0 and then 7.
     */
    public static int parseWeekDay(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0) {
            day = 7;
        }
        return day;
    }


    /**
     * Same receiver class and request code id.hashCode() as the scheduling variant but without
     * time or version extras; PendingIntent matching ignores extras, so this one can cancel the
     * scheduled alarm. A null id throws here.
     */
    private PendingIntent getIntent(Context context) {
        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_ALARM_ID, id);
        return AndroidUtils.createPendingIntent(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT,
                AndroidUtils.PendingIntentType.broadcast
        );
    }

    /**
     * FLAG_UPDATE_CURRENT makes a reschedule replace the extras of the existing PendingIntent, so
     * AlarmReceiver always sees the latest trigger time and rule hash.
     */
    private PendingIntent getIntent(Context context, long triggerTime) {
        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_ALARM_ID, id);
        intent.putExtra(EXTRA_ALARM_TIME, String.valueOf(triggerTime));
        intent.putExtra(EXTRA_ALARM_VERSION, TimingRuleUtils.computeRuleHash(this));
        return AndroidUtils.createPendingIntent(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT,
                AndroidUtils.PendingIntentType.broadcast
        );
    }

    public void cancelExecutionAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getIntent(context));
    }

    /**
     * The PendingIntent is built before the enabled check, so with cancelExisting true a disabled
     * rule still has its old alarm removed and nothing new set.
     */
    private void setAlarm(Context context, AlarmManager alarmManager, long triggerTime, boolean cancelExisting) {
        final PendingIntent pendingIntent = getIntent(context, triggerTime);
        if (cancelExisting) {
            cancel(context, alarmManager, pendingIntent);
        }
        if (!isEnable()) {
            AppLog.logDebug(context, "timing rule schedule skipped because disabled: " + getDebugRuleInfo());
            return;
        }
        AppLog.logDebug(context, "timing rule scheduled: " + getDebugRuleInfo()
                + ",time=" + TimeUtils.formatDateTime(triggerTime)
                + ",cancelOld=" + cancelExisting
                + ",alarmApi=AlarmClock");
        // setAlarmClock is given the same broadcast PendingIntent as both the show intent and the
        // operation to fire.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, pendingIntent), pendingIntent);

    }

    /**
     * Same as set except that the old alarm is cancelled before the new time is registered.
     */
    public void cancelAndSet(App app, Context context, AlarmManager alarmManager) {
        try {

            final Calendar calendar = getNext(context);
            AppLog.logDebug(context, "timing rule cancelAndSet requested: " + getDebugRuleInfo()
                    + ",next=" + (calendar == null ? "null" : TimeUtils.formatDateTime(calendar.getTimeInMillis())));
            if (calendar != null) {
                setAlarm(context, alarmManager, calendar.getTimeInMillis(), true);
            }
        } catch (ParseException e) {
            AppLog.logError(context, "timing rule cancelAndSet failed: " + getDebugRuleInfo(), e);
        }
    }

    @Override
    public int compareTo(TimingRule timingRule) {
        return 0;
    }

    /**
     * Static twin of the instance getRuleTypeString for callers holding only a type code; unknown
     * codes give null.
     */
    public static String getRuleTypeString(Context context, int ruleTypetype) {
        String type = null;
        if (ruleTypetype == 2) {
            type = context.getString(R.string.event_call);
        } else if (ruleTypetype == 3) {
            type = context.getString(R.string.event_sms);
        } else if (ruleTypetype == 4) {
            type = context.getString(R.string.event_mms);
        } else if (ruleTypetype == 8) {
            type = context.getString(R.string.event_hangout_chat);
        } else if (ruleTypetype == 5) {
            type = context.getString(R.string.event_ring);
        } else if (ruleTypetype == 9) {
            type = context.getString(R.string.lock_screen);
        }else if (ruleTypetype == 6) {
            type = context.getString(R.string.event_email);

        }
        return type;
    }

    /**
     * Empty or null list matches nothing. Example: "1 15~20" matches day 1 and days 15 through 20.
     */
    private boolean isInMonthDays(Calendar calendar) {
        if (StringUtils.isEmpty(monthListJson)) {
            return false;
        }
        if (!monthListJson.contains(" ")) {
            return isInMonthDay(calendar, monthListJson);
        } else {
            for (String day : monthListJson.split(" ")) {
                if (isInMonthDay(calendar, day)) return true;
            }
            return false;
        }
    }

    /**
     * A token that is not a number, or a range missing its upper bound, is caught and treated as
     * no match.
     */
    private boolean isInMonthDay(Calendar calendar, String day) {
        if (day.contains("~")) {
            String[] ms = day.split("~");
            try {
                int fromDay = Integer.parseInt(ms[0]);
                int toDay = Integer.parseInt(ms[1]);
                int calendarDay = calendar.get(Calendar.DATE); //在内存中由calendar引用的对象的calendarDay值。
                if (calendarDay >= fromDay && calendarDay <= toDay) return true;
            } catch (Exception e) {
            }
            return false;
        } else {
            try {
                // A single day is handled as a range from that day to itself.
                int fromDay = Integer.parseInt(day);
                int toDay = Integer.parseInt(day);
                int calendarDay = calendar.get(Calendar.DATE); //在内存中由calendar引用的对象的calendarDay值。
                if (calendarDay >= fromDay && calendarDay <= toDay) return true;
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Tokens are split on spaces as for month days, but each is a month-day spec handed to
     * TimeUtils.isInMonthDayRange.
     */
    private boolean isInYearDays(Calendar calendar) {
        if (StringUtils.isEmpty(yearDaysRangeJson)) {
            return false;
        }
        if (!yearDaysRangeJson.contains(" ")) {
            return isInYearDay(calendar, yearDaysRangeJson);
        } else {
            for (String day : yearDaysRangeJson.split(" ")) {
                if (isInYearDay(calendar, day)) return true;
            }
            return false;
        }
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1 before comparing; any exception from the range
     * check counts as no match.
     */
    private boolean isInYearDay(Calendar calendar, String day) {
        if (day.contains("~")) {
            String[] ms = day.split("~");
            try {
                String from = ms[0];
                String to = ms[1];
                int calendarMonth = calendar.get(Calendar.MONTH) + 1; //在内存中由calendar引用的对象的calendarMonth值。
                int calendarDay = calendar.get(Calendar.DATE); //在内存中由calendar引用的对象的calendarDay值。
                return TimeUtils.isInMonthDayRange(calendarMonth, calendarDay, from, to);
            } catch (Exception e) {
            }
            return false;
        } else {
            try {
                int calendarMonth = calendar.get(Calendar.MONTH) + 1; //在内存中由calendar引用的对象的calendarMonth值。
                int calendarDay = calendar.get(Calendar.DATE); //在内存中由calendar引用的对象的calendarDay值。
                return TimeUtils.isInMonthDayRange(calendarMonth, calendarDay, day, day);
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Produces a hash used to tell executions apart. A stored triggerTime prop takes priority and
     * is hashed with the id, falling back to the name when the id is empty. Otherwise the name is
     * hashed with the next trigger time, or with the current time when isNow is true.
     */
    public String getKey(Context context, boolean isNow) {
        try {
            String triggerTime = getOtherProps().get("triggerTime");
            if (StringUtils.isNotEmpty(triggerTime)) {
                String idToUse = StringUtils.isNotEmpty(id) ? id : name;
                return HashUtils.getInstance().hash(idToUse + triggerTime);
            } else {

                // getNext is evaluated even when isNow replaces its result, so a bad stored date
                // still ends in the catch and a null key.
                Calendar calendar = getNext(context);
                //如果是立即发送，直接以当前时间为准，不用下次提醒时间
                if (isNow) {
                    calendar = Calendar.getInstance();
                }
                if (calendar != null) {
                    return HashUtils.getInstance().hash(name + String.valueOf(calendar.getTimeInMillis()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means no key could be built: no next run and not isNow, or an exception while
        // computing it.
        return null;
    }

    /**
     * Logs the content length instead of the content itself.
     */
    private String getDebugRuleInfo() {
        return "id=" + id
                + ",type=" + type
                + ",enable=" + enable
                + ",start=" + startDate + " " + startTime
                + ",repeat=" + isRepeatly()
                + ",contentLength=" + (content == null ? 0 : content.length());
    }

}
