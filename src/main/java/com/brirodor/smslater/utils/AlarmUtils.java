/*
 * Handles timing-rule alarms in two ways. One method finds a stored rule whose next run falls at
 * the same moment as a given rule. The other re-arms every enabled rule and sets continuation
 * alarms for resumable executions. Both methods share one lazily created TimingRuleManager held in
 * a static field. Errors are logged locally and not thrown, so a failure gives a null result or
 * leaves scheduling undone.
 */
package com.brirodor.smslater.utils;

import android.app.AlarmManager;
import android.content.Context;

import com.brirodor.smslater.App;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class AlarmUtils {

    /**
     * Whichever method runs first creates this instance, and both methods then reuse it; nothing
     * resets it afterwards.
     */
    private static TimingRuleManager ruleDao;

    /**
     * The stored rule the given one clashes with, or null: another enabled rule of the same type,
     * for the same targets, whose next run falls at the same moment, so both would do the same
     * thing twice. The rule itself (same id, when editing) is skipped.
     */
    public static TimingRule resolveRule(Context context, TimingRule rule) {
        try {
            // A rule with no next run time cannot clash with anything, so a null here ends the
            // search at once.
            Calendar next = rule.getNext(context);
            if (next == null) {
                return null;
            }
            if (ruleDao == null) {
                ruleDao = new TimingRuleManager();
            }
            // The first stored rule that passes all the tests below is returned, and later matches
            // are never looked at.
            for (TimingRule stored : ruleDao.getAllRules(context)) {
                // A stored rule is skipped when it has the same id as the given rule, a different
                // type, or a different target list JSON. The target lists are compared as raw
                // strings with Objects.equals, so two null lists count as equal.
                if (stored.getId().equals(rule.getId()) || stored.getType() != rule.getType()
                        || !Objects.equals(stored.getSendTargetListJson(), rule.getSendTargetListJson())) {
                    continue;
                }
                Calendar storedNext = stored.getNext(context);
                // Times are compared to the millisecond. Two rules both due at 08:00:00.000 match,
                // while 08:00 against 08:01 does not.
                if (storedNext != null && storedNext.getTimeInMillis() == next.getTimeInMillis()) {
                    return stored;
                }
            }
        } catch (ParseException e) {
            // A ParseException from either getNext call is only logged, and the method then
            // returns null, so a schedule that cannot be parsed reads as no clash.
            AppLog.logErrorLocal("", e);
        }
        return null;
    }

    /**
     * Sets the alarm of each enabled stored rule, then schedules a continuation alarm for each
     * resumable execution that has a positive resume time.
     */
    public static void rescheduleAllRules(Context context) {
        try {
            AppLog.logInfo("rescheduleTimingRules");
            if (ruleDao == null) {
                ruleDao = new TimingRuleManager();
            }

            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            List<TimingRule> allRules = ruleDao.getAllRules(context);
            App app = (App) context.getApplicationContext();

            // A null rule list skips the rule alarms but still lets the continuation alarms below
            // be scheduled.
            if (allRules != null) {
                for (TimingRule rule : allRules) {
                    // Disabled rules get no alarm. Each enabled rule's set call receives the
                    // AlarmManager fetched above.
                    if (!rule.isEnable()) {
                        continue;
                    }
                    rule.set(context, alarmManager);
                    AppLog.logInfo("timing rule " + rule.getName()
                            + " rescheduled ok");
                }
            }
            TimingRuleExecutionDao execDao = TimingRuleExecutionDao.getInstance(context);
            List<TimingRuleExecution> resumableExecutions = execDao.getResumable();
            for (TimingRuleExecution execution : resumableExecutions) {
                // An execution whose resumeAt is zero or negative gets no continuation alarm.
                if (execution.getResumeAt() > 0) {
                    ContinuationAlarms.scheduleContinuation(context, execution.getId(), execution.getResumeAt());
                }
            }
        } catch (Exception ex) {
            // One catch covers the whole method, so an exception from any rule stops the remaining
            // rules and all continuations, and it is only logged.
            AppLog.logErrorLocal("rescheduleTimingRules", ex);
        }
    }

}
