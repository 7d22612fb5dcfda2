package com.brirodor.smslater.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Changes a rule only after RuleSwitches has blocked new work and in-flight tickets have drained.
 * Then it cancels old alarms, writes the change and schedules the new alarm.
 */
public final class TimingRuleScheduler {
    public interface ScheduleHooks {
        void scheduleWakeup(long executionId);
        void scheduleNext(TimingRule rule);
        void scheduleAt(TimingRule rule, long send);
        void cancelAlarm(TimingRule rule);
    }
    private final com.brirodor.smslater.db.TimingRuleRepository database;
    private final ScheduleHooks hooks;
    private final long timeoutMillis;

    public TimingRuleScheduler(com.brirodor.smslater.db.TimingRuleRepository database, ScheduleHooks hooks, long timeoutMillis) {
        this.database = database;
        this.hooks = hooks;
        this.timeoutMillis = timeoutMillis;
    }

    public static TimingRuleScheduler create(Context context) {
        Context appContext = context.getApplicationContext();
        return new TimingRuleScheduler(com.brirodor.smslater.db.TimingRuleRepository.create(appContext), new ScheduleHooks() {
            @Override
            public void scheduleWakeup(long executionId) {
                // This hook cancels the execution's continuation alarm.
                ContinuationAlarms.cancelContinuation(appContext, executionId);
            }
            @Override
            public void scheduleNext(TimingRule rule) { rule.scheduleNextExecution(appContext); }
            @Override
            public void scheduleAt(TimingRule rule, long send) { rule.scheduleExecutionAt(appContext, send); }
            @Override
            public void cancelAlarm(TimingRule rule) { rule.cancelExecutionAlarm(appContext); }
        }, 30000L);
    }

    /**
     * The one-element array lets the database callback record that an alarm was set. If the write
     * then fails, the caller can cancel that alarm.
     */
    private void markAndScheduleNext(boolean[] scheduled, TimingRule rule, long ignored) {
        scheduled[0] = true;
        hooks.scheduleNext(rule);
    }

    private void markAndScheduleAt(boolean[] scheduled, TimingRule rule, long time) {
        scheduled[0] = true;
        hooks.scheduleAt(rule, time);
    }

    private static long parseStartTime(TimingRule rule) {
        try {
            String seconds = rule.getStartSeconds();
            // Missing seconds count as "00". Seconds above 99 give three digits and fail the
            // 14-digit check.
            if (seconds == null || seconds.isEmpty()) seconds = "0";
            String timestamp = rule.getStartDate() + rule.getStartTime()
                    + String.format(Locale.US, "%02d", Integer.parseInt(seconds));
            if (!timestamp.matches("\\d{14}")) throw new IllegalArgumentException("Invalid execution time");
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over, such
            // as month 13 or minute 61.
            parser.setLenient(false);
            return parser.parse(timestamp).getTime();
        } catch (ParseException | NumberFormatException e) {
            throw new IllegalArgumentException("Invalid execution time", e);
        }
    }

    static long requireFutureStart(TimingRule rule) {
        long start = parseStartTime(rule);
        // A start equal to the current time also counts as past.
        if (start <= System.currentTimeMillis()) throw new IllegalArgumentException("Choose a future execution time");
        return start;
    }

    TimingRule rescheduleRule(TimingRule sourceRule, long ruleId, String expectedLease, boolean verifyExactLease) throws InterruptedException {
        // The Gson round trip produces a separate copy, so sourceRule is not changed by the steps
        // below.
        TimingRule rule = new Gson().fromJson(new Gson().toJson(sourceRule), TimingRule.class);
        long executeAt = parseStartTime(rule);
        // Checked before the switch to fail early, and again after draining, because the wait of
        // up to timeoutMillis can push the start into the past.
        if (verifyExactLease) requireFutureStart(rule);
        try (RuleSwitches.RuleSwitch ignored = RuleSwitches.beginSwitch(rule.getId())) {
            database.blockExecutionChecked(rule.getId(), ruleId, expectedLease);
            // On timeout this throws; try-with-resources still closes the switch and clears the
            // switching flag.
            ignored.awaitDrained(timeoutMillis);
            if (verifyExactLease) requireFutureStart(rule);
            // Alarms are cancelled from the stored rule, not from the new copy.
            hooks.cancelAlarm(database.getRule(rule.getId()));
            for (TimingRuleExecution execution : (List<TimingRuleExecution>) database.getExecutions(rule.getId())) hooks.scheduleWakeup(execution.getId());
            boolean[] scheduled = {false};
            try {
                return database.rescheduleRule(rule, ruleId, executeAt, (r, ignoredTime) -> markAndScheduleNext(scheduled, r, ignoredTime));
            } catch (RuntimeException error) {
                if (scheduled[0]) {
                    try { hooks.cancelAlarm(rule); } catch (RuntimeException cleanupError) { error.addSuppressed(cleanupError); }
                }
                throw error;
            }
        }
    }

    TimingRuleExecution executeRule(TimingRule sourceRule, long ruleId, TimingRuleResumePlanner.Mode mode, String expectedLease, boolean verifyExactLease) throws InterruptedException {
        if (sourceRule == null || sourceRule.getId() == null || mode == null) throw new IllegalArgumentException("Missing switch parameters");
        TimingRule rule = new Gson().fromJson(new Gson().toJson(sourceRule), TimingRule.class);
        // Unlike rescheduleRule, a future start is always required here. It is rechecked after the
        // drain.
        long executeAt = requireFutureStart(rule);
        database.checkResumable(rule, ruleId, mode, verifyExactLease);
        try (RuleSwitches.RuleSwitch ignored = RuleSwitches.beginSwitch(rule.getId())) {
            // Without an expected lease the block is unchecked; with one, blockExecutionChecked
            // receives the lease.
            if (expectedLease == null) database.blockExecution(rule.getId(), ruleId);
            else database.blockExecutionChecked(rule.getId(), ruleId, expectedLease);
            ignored.awaitDrained(timeoutMillis);
            TimingRule previous = database.getRule(rule.getId());
            hooks.cancelAlarm(previous);
            for (TimingRuleExecution execution : (List<TimingRuleExecution>) database.getExecutions(rule.getId())) hooks.scheduleWakeup(execution.getId());
            boolean[] scheduled = {false};
            try {
                long now = System.currentTimeMillis();
                if (executeAt <= now) throw new IllegalArgumentException("Choose a future execution time");
                return database.switchExecution(rule, ruleId, mode, executeAt, (r, time) -> markAndScheduleAt(scheduled, r, time));
            } catch (RuntimeException error) {
                if (scheduled[0]) {
                    try { hooks.cancelAlarm(rule); } catch (RuntimeException cleanupError) { error.addSuppressed(cleanupError); }
                }
                throw error;
            }
        }
    }

}
