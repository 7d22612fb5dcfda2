package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.base.domain.TimeRange;
import com.brirodor.smslater.domain.Rule;
import com.brirodor.smslater.domain.TimingRule;

import com.brirodor.base.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Formatting and rule-time matching in the device's default time zone.
 */
public class TimeUtils {

    final static SimpleDateFormat dateTimeCompactFormat = new SimpleDateFormat("yyyyMMdd");
    final static SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HHmm");
    final static  SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    final static  SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    final static SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
    final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    final static SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static SimpleDateFormat compactMinuteFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");

    public static String formatCompactDateTime(Context context, long longTime) {
        return compactDateTimeFormat.format(new Date(longTime));

    }

    public static String formatToday() {
        return dateFormat.format(new Date());
    }

    public static String formatTodayCompact() {
        return dateTimeCompactFormat.format(new Date());
    }

    public static String formatCurrentHour() {
        return hourFormat.format(new Date());
    }

    public static String formatCurrentTime() {
        return timeFormat.format(new Date());
    }

    public static String formatDateTime(long longTime) {
        return TimeUtils.formatDateTimeInContext(null, longTime);

    }

    public static String formatDateTimeInContext(Context context, long longTime) {
        return dateTimeFormat.format(new Date(longTime));

    }

    /**
     * Returns -1 when the text does not parse as yyyyMMddHHmmss.
     */
    public static long parseCompactDateTime(String strTime) {
        try {
            return compactDateTimeFormat.parse(strTime).getTime();
        } catch (ParseException exception) {
            return -1;
        }
    }

    public static String formatTomorrow() {


        Calendar date = Calendar.getInstance();

        date.setTime(new Date());
        date.add(Calendar.DAY_OF_YEAR, 1);
        return dateTimeCompactFormat.format(date.getTime());

    }

    public static String formatDateOffset(int relativeDay) {
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        date.add(Calendar.DAY_OF_YEAR, relativeDay);
        return dateTimeCompactFormat.format(date.getTime());
    }

    /**
     * Only HHmm is returned, so an offset that crosses midnight loses the day.
     */
    public static String formatMinuteOffset(int relativeMinute) {
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        date.add(Calendar.MINUTE, relativeMinute);
        return hourMinuteFormat.format(date.getTime());
    }

    public static String formatSecondOffset(int relativeSeconds) {
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        date.add(Calendar.SECOND, relativeSeconds);
        return compactDateTimeFormat.format(date.getTime());
    }

    /**
     * 下次规则时间，
     * @param fromTime
     * @param timingRule
     * @return
     */
    public static long nextRuleTime(long fromTime, TimingRule timingRule) {
        // Returns the earliest range start strictly after fromTime within today and the next seven
        // days. Returns -1 when there is no rule, no range, or no weekday match. Only start times
        // count. Example: from Monday 10:30 with ranges Mon 09:00 and Tue 09:00, the result is
        // Tuesday 09:00.
        if (timingRule ==null || StringUtils.isEmpty(timingRule.getTimeRangeJsonString())) {
            return -1;
        }
        List<TimeRange> timeRangeList = TimeRange.getTimeRangeList(timingRule.getTimeRangeJsonString());
        if(timeRangeList ==null || timeRangeList.isEmpty()){
            return -1;
        }
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTimeInMillis(fromTime);
        // 秒、毫秒清零
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        long nextRuleTimeMillis = Long.MAX_VALUE;
        // Offsets 0 through 7 let a range on today's weekday whose start has already passed be
        // found again one week later.
        for(int dayOffset =0; dayOffset<=7; dayOffset++){
            for(TimeRange range: timeRangeList){
                Calendar matchCalendar = (Calendar) fromCalendar.clone();
                matchCalendar.add(Calendar.DAY_OF_YEAR, dayOffset);
                matchCalendar.set(Calendar.HOUR_OF_DAY, range.getTimeFromHour());
                matchCalendar.set(Calendar.MINUTE, range.getTimeFromMin());
                // A strict comparison, so a start exactly equal to fromTime is skipped.
                if(matchCalendar.getTimeInMillis()>fromTime && matchesWeekDays(matchCalendar.getTimeInMillis(), range.getWeekDays())){
                    if(matchCalendar.getTimeInMillis()<nextRuleTimeMillis){
                        nextRuleTimeMillis = matchCalendar.getTimeInMillis();
                    }
                }
            }
        }
        if(nextRuleTimeMillis == Long.MAX_VALUE){
            return  -1;
        }
        return nextRuleTimeMillis;
    }

    /**
     * Returns -1 when the text does not parse as yyyy-MM-dd HH:mm:ss.
     */
    public static long parseDateTime(String dateTimeStr) {
        try {
            return dateTimeFormat.parse(dateTimeStr).getTime();
        } catch (ParseException exception) {
            return -1;
        }
    }


    public static String formatDay(long longTime) {
        Date d = new Date(longTime);
        return dateTimeCompactFormat.format(d);
    }

    public static String formatHourMinute(Calendar calendar) {
        Date d = calendar.getTime();
        return hourMinuteFormat.format(d);

    }

    /**
     * 判断格式化后的 n时-n时m分
     *
     * @param fromHour
     * @param fromMin
     * @param toHour
     * @param toMin
     * @return
     */
    public static boolean isInHourMinuteRange(long longTime, int fromHour, int fromMin, int toHour, int toMin) {
        // Compares times as integers of the form hour*100+minute, inclusive at both ends. Example:
        // 9:05 to 17:30 becomes 905..1730, and 12:00 (1200) matches. A range whose start is later
        // than its end, such as one crossing midnight, never matches.
        StringBuffer sbFromTime = new StringBuffer();
        sbFromTime.append(fromHour);
        if (fromMin < 10) {
            sbFromTime.append("0"+fromMin);
        } else {
            sbFromTime.append("" + fromMin);
        }
        StringBuffer sbToTime = new StringBuffer();
        sbToTime.append(toHour);
        if (toMin < 10) {
            sbToTime.append("0"+toMin);
        } else {
            sbToTime.append(""+toMin);
        }

        String currentTimeStr = hourMinuteFormat.format(new Date(longTime));
        // 去掉开头的0
        if(currentTimeStr.startsWith("0")){
            currentTimeStr = currentTimeStr.substring(1);
        }
        int fromTimeValue = Integer.parseInt(sbFromTime.toString());
        int toTimeValue = Integer.parseInt(sbToTime.toString());
        int currentTimeValue = Integer.parseInt(currentTimeStr);

        return currentTimeValue >= fromTimeValue && currentTimeValue <= toTimeValue;
    }

    /**
     * 判断当前时间是否在两个mm.dd之间
     *
     * @param month
     * @param day
     * @param fromMonthDay 格式 M.d
     * @param toMonthDay   格式 M.d
     * @return
     */
    public static boolean isInMonthDayRange(int month, int day, String fromMonthDay, String toMonthDay) {
        // Inclusive month.day range inside one year. Example: "3.10" to "5.2" holds April, 3.10
        // and 5.2, but not 3.9. A from-month later than the to-month, i.e. wrapping the year end,
        // returns false. Blank or non-M.d input returns false.
        if (org.apache.commons.lang3.StringUtils.isBlank(fromMonthDay) || StringUtils.isEmpty(toMonthDay)) {
            return false;

        } else if (!fromMonthDay.matches("\\d{1,2}\\.\\d{1,2}") || !toMonthDay.matches("\\d{1,2}\\.\\d{1,2}")) {
            return false;
        }
        int[] fromMonthDayArray = new int[2];
        int[] toMonthDayArray = new int[2];
        String[] splitStrArray = fromMonthDay.split("\\.");
        String[] splitStrArray2 = toMonthDay.split("\\.");
        fromMonthDayArray[0] = Integer.parseInt(splitStrArray[0]);
        fromMonthDayArray[1] = Integer.parseInt(splitStrArray[1]);
        toMonthDayArray[0] = Integer.parseInt(splitStrArray2[0]);
        toMonthDayArray[1] = Integer.parseInt(splitStrArray2[1]);
        if (toMonthDayArray[0] == fromMonthDayArray[0]) {
            if (month == toMonthDayArray[0]) {
                return day >= fromMonthDayArray[1] && day <= toMonthDayArray[1];
            } else {
                return false;

            }
        } else if (toMonthDayArray[0] > fromMonthDayArray[0]) {
            if (month > fromMonthDayArray[0] && month < toMonthDayArray[0]) {
                return true;
            }
            if (month == fromMonthDayArray[0]) {
                return day >= fromMonthDayArray[1];
            }
            if (month == toMonthDayArray[0]) {
                return day <= toMonthDayArray[1];
            }
        }
        return false;
    }

    /**
     * The weekday must match first, then the hour-minute window. Both are required.
     */
    private static boolean matchesTimeRange(Context context, long longTime, TimeRange timeRange) {

        boolean matchesWeekDaysResult = matchesWeekDays(longTime, timeRange.getWeekDays());
        AppLog.appendDebug(new Date() +" match "+ TimeRange.toString(context, timeRange) + " week result:" + matchesWeekDaysResult);
        if (!matchesWeekDaysResult){
            return false;
        }

        boolean isHourMinuteMatchResult = isInHourMinuteRange(longTime, timeRange.getTimeFromHour(), timeRange.getTimeFromMin(), timeRange.getTimeToHour(), timeRange.getTimeToMin());
        AppLog.appendDebug(new Date() +" match "+ TimeRange.toString(context, timeRange)+" hourmin result:"+isHourMinuteMatchResult);
        if (!isHourMinuteMatchResult) {
            return false;
        }
        return true;

    }

    /**
     * Weekday lists use 1 for Monday through 7 for Sunday. Calendar counts Sunday as 1, hence the
     * minus one and the 0-to-7 mapping. A null or empty list, as the time-range screen saves it,
     * matches every day.
     */
    private static boolean matchesWeekDays(long longTime, List dayList) {


        if (dayList != null && dayList.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(longTime));
            // day of week: 0 = sunday, 1 = monday, ...
            int dayNum = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            for (Integer day : (List<Integer>)dayList) {
                if (dayNum == 0) {
                    // sunday is stored as 7
                    dayNum = 7;
                }
                if (day == dayNum) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    /**
     * No rule, or an empty range string, means no restriction, so the result is true. Otherwise
     * one matching range is enough.
     */
    public static boolean matchesRule(Context context, long longTime, Rule rule) {
        if(rule==null){
            return true;
        }
        String tempTimeRangeJsonString = rule.getTimeRangeJsonString();
        if(tempTimeRangeJsonString ==null || tempTimeRangeJsonString.length() ==0){
            return true;
        }
        List<TimeRange> timeRanges = (List<TimeRange>) JsonListUtils.fromTimeRangeJson(tempTimeRangeJsonString);
        for (TimeRange timeRange : timeRanges) {
            boolean matchesResult = TimeUtils.matchesTimeRange(context, longTime, timeRange);
            if (matchesResult) {
                AppLog.appendDebug(longTime + " in " + timeRange.toString());
                return true;
            } else {
                AppLog.appendDebug(longTime + " not in " + timeRange.toString());
            }
        }
        AppLog.appendDebug(longTime + " not all timeranges of rule " + rule.getDescription());
        return false;
    }

    /**
     * An unset range string always matches. A string that yields no ranges never matches.
     */
    public static boolean matchesTimingRule(Context context, long longTime, TimingRule timingRule) {

        if(timingRule ==null
                || timingRule.getTimeRangeJsonString() ==null
                || timingRule.getTimeRangeJsonString().length() ==0){
            return true;
        }
        List<TimeRange> timeRangeList = TimeRange.getTimeRangeList(timingRule.getTimeRangeJsonString());
        if(timeRangeList ==null || timeRangeList.isEmpty()){
            return false;
        }
        for(TimeRange range: timeRangeList){
            if(matchesWeekDays(longTime, range.getWeekDays()) &&
            isInHourMinuteRange(longTime, range.getTimeFromHour(), range.getTimeFromMin(), range.getTimeToHour(), range.getTimeToMin())){
                return true;
            }
        }
        return false;
    }
}
