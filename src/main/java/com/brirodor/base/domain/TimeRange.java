/*
 * Weekly time window with a start and end hour and minute plus a list of weekdays, stored as a
 * JSON array string and read back with Gson. getTimeRangeList parses that string. toDesc and
 * toString render readable text, and formatWeekDays maps day numbers to weekday names from
 * resources. Equality and hashing cover all five fields, so parsed ranges can be compared or
 * looked up in lists.
 */
package com.brirodor.base.domain;

import android.content.Context;

import com.brirodor.base.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TimeRange implements Serializable {
    private static Gson gson = new Gson();
    /**
     * A TypeToken keeps the ArrayList<TimeRange> element type that erasure would lose, so Gson
     * builds TimeRange objects rather than maps.
     */
    private static final Type timeRangeListType = new TypeToken<ArrayList<TimeRange>>(){}.getType();

    private int timeFromHour;
    private int timeFromMin;
    private int timeToHour;
    private int timeToMin;
    /**
     * Day numbers run from 1 for Sunday to 7 for Saturday, as formatWeekDays maps them.
     */
    private List<Integer> weekDays;

    public static List<TimeRange> getTimeRangeList(String timeRangesString) {
        if (timeRangesString == null) {
            // A null string gives null rather than an empty list, so callers must check for it.
            return null;
        }
        return gson.fromJson(timeRangesString, timeRangeListType);
    }

    public static String toDesc(Context context, String timeRangesString) {
        if (timeRangesString == null) {
            return "";
        }
        List<TimeRange> trList =  getTimeRangeList(timeRangesString);
        StringBuffer strBuf = new StringBuffer();
        for (TimeRange tr : trList) {
            strBuf.append(toString(context, tr));
            // Each range is followed by two spaces, the last one included, so the output for two
            // ranges ends in a double space.
            strBuf.append("  ");
        }
        return strBuf.toString();
    }

    public static String toString(Context context, TimeRange timeRange) {
        StringBuffer strBuf = new StringBuffer();
        // Numbers are not zero-padded: a range from 9:05 to 17:00 prints as 9:5~17:0, after the
        // weekday text.
        strBuf.append(timeRange.getTimeFromHour()).append(":");
        strBuf.append(timeRange.getTimeFromMin()).append("~");
        strBuf.append(timeRange.getTimeToHour()).append(":");
        strBuf.append(timeRange.getTimeToMin());
        return formatWeekDays(context, timeRange) + "(" + strBuf.toString() + ")";
    }

    private static String formatWeekDays(Context context, TimeRange timeRange) {
        if (timeRange == null || timeRange.getWeekDays() == null) {
            return "";
        }
        List<Integer> weekDays = timeRange.getWeekDays();
        StringBuffer strBuf = new StringBuffer();
        for (int weekDay : weekDays) {
            switch (weekDay) {
                case 1:
                    // Without a context the method returns at once with only the first known day,
                    // so [2, 3] gives day2.
                    if (context != null) strBuf.append(context.getString(R.string.str_sunday));
                    else return "day" + weekDay;
                    break;
                case 2:
                    if (context != null) strBuf.append(context.getString(R.string.str_monday));
                    else return "day" + weekDay;
                    break;
                case 3:
                    if (context != null) strBuf.append(context.getString(R.string.str_tuesday));
                    else return "day" + weekDay;
                    break;
                case 4:
                    if (context != null) strBuf.append(context.getString(R.string.str_wednesday));
                    else return "day" + weekDay;
                    break;
                case 5:
                    if (context != null) strBuf.append(context.getString(R.string.str_thursday));
                    else return "day" + weekDay;
                    break;
                case 6:
                    if (context != null) strBuf.append(context.getString(R.string.str_friday));
                    else return "day" + weekDay;
                    break;
                case 7:
                    if (context != null) strBuf.append(context.getString(R.string.str_saturday));
                    else return "day" + weekDay;
                    break;
            }
            // A comma follows every number, even one outside 1 to 7 that added no name. After
            // trimming, [2, 9] still leaves the Monday name followed by one comma.
            strBuf.append(",");
        }
        if (strBuf.length() == 0) {
            return "";
        }
        // This drops the final comma. An empty list, or a list of only unknown numbers such as
        // [0], gives an empty string.
        return strBuf.substring(0, strBuf.length() - 1);
    }

    public int getTimeFromHour() {
        return timeFromHour;
    }

    public int getTimeFromMin() {
        return timeFromMin;
    }

    public int getTimeToHour() {
        return timeToHour;
    }

    public int getTimeToMin() {
        return timeToMin;
    }


    public List<Integer> getWeekDays() {
        return weekDays;
    }

    public void setTimeFromHour(int timeFromHour) {
        this.timeFromHour = timeFromHour;
    }

    public void setTimeFromMin(int timeFromMin) {
        this.timeFromMin = timeFromMin;
    }

    public void setTimeToHour(int timeToHour) {
        this.timeToHour = timeToHour;
    }

    public void setTimeToMin(int timeToMin) {
        this.timeToMin = timeToMin;
    }


    public void setWeekDays(List<Integer> weekDays) {
        this.weekDays = weekDays;
    }

    @Override
    public String toString() {
        // With no context, this yields the day-number form, for example day2(9:5~17:0).
        return TimeRange.toString(null, this);
    }

    /**
     * Two ranges are equal when their bounds and weekdays are equal, so list lookups such as
     * indexOf find duplicates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeRange)) return false;
        TimeRange other = (TimeRange) o;
        return timeFromHour == other.timeFromHour && timeFromMin == other.timeFromMin
                && timeToHour == other.timeToHour && timeToMin == other.timeToMin
                && java.util.Objects.equals(weekDays, other.weekDays);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal ranges hash alike in sets and maps.
        return java.util.Objects.hash(timeFromHour, timeFromMin, timeToHour, timeToMin, weekDays);
    }
}
