/*
 * Creates a one-off timing rule from QuickSettings that fires two minutes from now. It fills a
 * TimingRule with a name, description and email title from resources, plus the settings' content
 * and target address. It then stores the rule through TimingRuleManager and schedules it with
 * AlarmManager.
 */
package com.brirodor.smslater.utils;

import android.app.AlarmManager;
import android.content.Context;

import com.brirodor.smslater.R;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.QuickSettings;
import com.brirodor.smslater.domain.TimingRule;

import java.util.Calendar;

public class QuickTimingRules {
    private static TimingRuleManager dao = new TimingRuleManager();

    // 快速时间规则：2分钟后触发
    private static String defaultStartTime(Context context) {
        // Time of day two minutes after now, in the format of TimeUtils.formatHourMinute.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 2);
        return TimeUtils.formatHourMinute(calendar);
    }

    public static boolean createQuickTimingRule(Context context, QuickSettings settings) {

        TimingRule timingRule = new TimingRule();
        timingRule.setName(context.getString(R.string.noticeBits));
        timingRule.setDescription(context.getString(R.string.noticeBits));
        timingRule.setCreateTime(System.currentTimeMillis());
        timingRule.setEnable(true);
        timingRule.setContent(settings.getContent());
        timingRule.setType(6);
        // The target email address goes into the send-target list field as given.
        timingRule.setSendTargetListJson(settings.getTargetEmailAddress());
        // The date of now+2 min, so the start near midnight falls on the next day, like the time.
        timingRule.setStartDate(TimeUtils.formatDay(System.currentTimeMillis() + 2 * 60 * 1000L));
        timingRule.setStartTime(defaultStartTime(context));
        timingRule.setNotifyAfterTrigger(true);
        timingRule.setEmailTitle(context.getString(R.string.timer_title));

        // The rule is stored before its alarm is set. The method returns true whenever it gets
        // this far, so failures show up only as exceptions.
        dao.insert(context, timingRule);
        timingRule.set(context, (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE));
        return true;
    }

}
