/*
 * Resumes one target of a paused timing execution by checking that the rule and its latest
 * execution still match what the caller saw, then putting that target's row back to status 0. It
 * saves the rule with its trigger props cleared and records the new rule hash on the round and
 * control rows. It then rewrites the execution row as status 4, with a rule snapshot limited to
 * that one target and a resume time. All reads and writes share one database transaction under a
 * class-level lock, and the callback runs last inside it.
 */
package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.utils.TimingRuleUtils;

public final class TimingExecutionResumer {
    private final SQLiteDatabase database;
    private final TimingRuleExecutionDao executions;
    private final TimingTargetStore targets;
    private final TimingRuleRepository rules;

    /**
     * Invoked inside the open transaction after every write and before it is committed, so an
     * exception thrown here rolls back the whole resume.
     */
    @FunctionalInterface
    public interface ResumeCallback {
        void onResumed(long executionId, long resumeAt);
    }

    TimingExecutionResumer(
            @NonNull SQLiteDatabase database,
            @NonNull TimingRuleExecutionDao executions,
            @NonNull TimingTargetStore targets,
            @NonNull TimingRuleRepository rules
    ) {
        this.database = database;
        this.executions = executions;
        this.targets = targets;
        this.rules = rules;
    }

    public static TimingExecutionResumer create(@NonNull Context context) {
        return new TimingExecutionResumer(
                DatabaseManager.getInstance(context).openWritable(),
                TimingRuleExecutionDao.getInstance(context),
                TimingTargetStore.getInstance(context),
                TimingRuleRepository.create(context)
        );
    }

    public void resumeTarget(@NonNull String ruleId, long executionId, @NonNull String target,
                             @NonNull String ruleHash, long nextTriggerTime,
                             @NonNull ResumeCallback resumeCallback) {
        // Holds the SettingsStore class monitor for the whole transaction, so any code locking the
        // same monitor cannot interleave with this check-then-write sequence.
        synchronized (SettingsStore.class) {
            database.beginTransaction();
            try {
                TimingRule currentRule = rules.getRule(ruleId);
                TimingRuleExecution currentExecution = executions.getLatestByRuleId(ruleId);
                // Because && binds tighter than ||, the last three status tests form one clause
                // that rejects any status other than 2, 3 or 0. The other clauses reject a deleted
                // rule, a missing or newer execution, a disabled or non-deduping rule, and a hash
                // that differs from the caller's. For example, status 4 throws here.
                if (currentRule == null || currentExecution == null
                        || currentExecution.getId() != executionId
                        || !currentRule.isEnable()
                        || !TimingRuleUtils.shouldDedupe(currentRule)
                        || !TimingRuleUtils.computeRuleHash(currentRule).equals(ruleHash)
                        || currentExecution.getStatus() != 2
                        && currentExecution.getStatus() != 3
                        && currentExecution.getStatus() != 0) {
                    throw new IllegalStateException("Execution changed; refresh before retrying");
                }
                // Runs before any write, so if it throws, the transaction ends without being
                // marked successful and nothing is kept.
                rules.verifyBlockedGate(currentRule);
                ContentValues retryTarget = new ContentValues();
                retryTarget.put("status", 0);
                retryTarget.put("updated_at", System.currentTimeMillis());
                // Target state and logical execution share one atomic unit.
                if (database.update("timing_execution_targets", retryTarget,
                        "execution_id=? AND target=? AND status=?",
                        new String[]{String.valueOf(executionId), target.trim(),
                                String.valueOf(4)}) != 1) {
                    throw new IllegalStateException("Target is no longer uncertain");
                }
                // Dropping triggerTime and triggerVersion changes the saved rule, so the hash must
                // be recomputed afterwards rather than reusing ruleHash.
                currentRule.setTimingExecutionId(executionId);
                currentRule.getOtherProps().remove("triggerTime");
                currentRule.getOtherProps().remove("triggerVersion");
                rules.saveRule(currentRule);
                // The new hash goes to both the round row and the control row, so later version
                // checks compare against the saved rule and not the one the caller saw.
                String updatedHash = TimingRuleUtils.computeRuleHash(currentRule);
                ContentValues round = new ContentValues();
                round.put("rule_version", updatedHash);
                database.update("timing_execution_rounds", round,
                        "execution_id=?", new String[]{String.valueOf(executionId)});
                // Gson serialising and parsing back gives a separate TimingRule, so narrowing its
                // target list and setting triggerTime leaves currentRule and the saved rule
                // unchanged.
                TimingRule snapshot = new Gson().fromJson(new Gson().toJson(currentRule),
                        TimingRule.class);
                snapshot.setSendTargetListJson(target);
                snapshot.setProp("triggerTime", String.valueOf(currentExecution.getTriggerTime()));
                // Called before the counts below are read from currentExecution.
                targets.updateExecutionStats(currentExecution);
                ContentValues values = new ContentValues();
                // Status 4 is what the progress query maps to PAUSED, and for that status it takes
                // resume_at as the resume time.
                values.put("status", 4);
                values.put("resume_at", nextTriggerTime);
                values.put("remaining_targets", target);
                values.put("rule_snapshot", new Gson().toJson(snapshot));
                values.put("processed_count", currentExecution.getProcessedCount());
                values.put("success_count", currentExecution.getSuccessCount());
                values.put("failed_count", currentExecution.getFailedCount());
                values.put("failed_targets", currentExecution.getFailedTargets());
                values.put("updated_at", System.currentTimeMillis());
                database.update("timing_rule_executions", values,
                        "_id=?", new String[]{String.valueOf(executionId)});
                // Clearing blocked and pointing the control row at this execution makes the
                // progress query load this execution by id instead of falling back to the latest
                // one.
                ContentValues control = new ContentValues();
                control.put("execution_id", executionId);
                control.put("blocked", 0);
                control.put("rule_version", updatedHash);
                control.put("trigger_time", currentExecution.getTriggerTime());
                database.update("timing_rule_execution_control", control,
                        "rule_id=?", new String[]{ruleId});
                resumeCallback.onResumed(executionId, nextTriggerTime);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
}
