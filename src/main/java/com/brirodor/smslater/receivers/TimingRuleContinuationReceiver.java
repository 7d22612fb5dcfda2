/*
 * Resumes a paused timing-rule execution when its continuation alarm fires. Only an execution with
 * status 4 is taken up. While its rule is switching, the alarm is pushed back one second.
 * Otherwise the execution is claimed and its rule rebuilt from the stored JSON snapshot. Outside
 * the rule's valid time, it is rescheduled for the next rule time. Inside it, a rules-changed
 * broadcast goes out and sending continues with the original trigger time.
 */
package com.brirodor.smslater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.ContinuationAlarms;
import com.brirodor.smslater.utils.RuleSwitches;
import com.brirodor.smslater.utils.TimeUtils;

import app.log.TimingSender;

public class TimingRuleContinuationReceiver extends BroadcastReceiver {
    /**
     * One shared Gson instance, used to rebuild the rule from its JSON snapshot.
     */
    private static final Gson gson = new Gson();

    @Override
    public void onReceive(Context context, Intent intent) {
        long executionId = intent.getLongExtra("timing_execution_id", -1);
        if (executionId < 0) {
            return;
        }

        TimingRuleExecution execution = TimingRuleExecutionDao.getInstance(context).getById(executionId);
        // Any status other than 4, or an unknown id, ends handling without rescheduling.
        if (execution == null || execution.getStatus() != 4) {
            return;
        }

        // retry shortly while the rule is being switched
        if (RuleSwitches.isSwitching(execution.getRuleId())) {
            ContinuationAlarms.scheduleContinuation(context, executionId, System.currentTimeMillis() + 1000L);
            return;
        }

        // A second, separate read: only a non-null claimed execution that has a snapshot
        // continues.
        TimingRuleExecution resumable = TimingRuleExecutionDao.getInstance(context).claimResumable(executionId);
        if (resumable == null || resumable.getRuleSnapshot() == null) {
            return;
        }

        TimingRule rule = gson.fromJson(resumable.getRuleSnapshot(), TimingRule.class);
        if (rule == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (!TimeUtils.matchesTimingRule(context, now, rule)) {
            long nextResumeTime = TimeUtils.nextRuleTime(now, rule);
            // A non-positive next time means there is nothing to resume toward, so the execution
            // is left as it is and no alarm is set.
            if (nextResumeTime > 0) {
                TimingRuleExecutionDao.getInstance(context).scheduleResume(executionId, nextResumeTime);
                ContinuationAlarms.scheduleContinuation(context, executionId, nextResumeTime);
            }
            return;
        }

        AppLog.logDebug(context, "timing continuation resumed: executionId=" + executionId);
        BroadcastSender.sendBroadcast(context, "com.example.wozhuan3.RULES_CHANGED");
        // Uses the claimed execution's stored trigger time rather than now, passed as a string
        // just as the rule's trigger time is.
        TimingSender.continueTimingSend(context, rule, String.valueOf(resumable.getTriggerTime()));
    }
}
