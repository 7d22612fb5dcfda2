/*
 * Coordinates timing-rule executions in one SQLite database. Rules are kept as a JSON map of id to
 * rule JSON in the "DB_TIMING_RULES" row of "the_table", executions and targets are reached
 * through executionStore, targetStore and direct queries, and each rule has a gate row in
 * "timing_rule_execution_control" holding a blocked flag, execution id, rule hash and trigger
 * time. The intended order is checkResumable, then blockExecution or blockExecutionChecked to
 * close the gate, then switchExecution or rescheduleRule to write the new state and reopen it.
 * resolveTriggerExecution reads the gate when a trigger fires. assertRuleUnchanged acts as an
 * optimistic check against the latest execution id.
 */
package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirodor.smslater.domain.TimingExecutionTarget;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.utils.TimingRuleResumePlanner;
import com.brirodor.smslater.utils.TimingRuleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TimingRuleRepository {
    private static final Gson gson = new Gson();
    private final SQLiteDatabase database;
    private final TimingRuleExecutionDao executionStore;
    private final TimingTargetStore targetStore;

    /**
     * Package-private so that other code can supply its own database and stores; create wires the
     * shared instances.
     */
    TimingRuleRepository(SQLiteDatabase database, TimingRuleExecutionDao executionStore,
            TimingTargetStore targetStore) {
        this.database = database;
        this.executionStore = executionStore;
        this.targetStore = targetStore;
    }

    public static TimingRuleRepository create(Context context) {
        return new TimingRuleRepository(DatabaseManager.getInstance(context).openWritable(),
                TimingRuleExecutionDao.getInstance(context), TimingTargetStore.getInstance(context));
    }

    /**
     * Called inside the open transaction of switchExecution and rescheduleRule, so an exception
     * thrown from schedule rolls back the whole switch.
     */
    public interface TimingRuleScheduler {
        void schedule(TimingRule rule, long triggerAt);
    }

    public TimingRuleExecution getExecution(String ruleId) {
        return executionStore.getLatestByRuleId(ruleId);
    }

    /**
     * Throws through loadRuleMap when the rules row is missing, and returns null only for an id
     * absent from the map.
     */
    public TimingRule getRule(String ruleId) {
        Map<String, String> ruleMap = loadRuleMap();
        String raw = ruleMap.get(ruleId);
        return raw == null ? null : gson.fromJson(raw, TimingRule.class);
    }

    public List<TimingRuleExecution> getExecutions(String ruleId) {
        return executionStore.getResumableByRuleId(ruleId);
    }

    public boolean hasTargetDetails(long executionId) {
        return targetStore.hasRound(executionId);
    }

    /**
     * Any status other than 5 counts as pending without looking at targets. For status 5, the
     * execution is pending if any target of its round has a non-zero status; for example, statuses
     * [0, 0, 4] give true.
     */
    public boolean hasPendingTargets(TimingRuleExecution execution) {
        if (execution.getStatus() != 5)
            return true;
        for (TimingExecutionTarget target : queryTargets(execution.getId()))
            if (target.status != 0)
                return true;
        return false;
    }

    /**
     * Resolves the round of executionId, then collects the targets of every execution in that
     * round, ordered by execution and then by position. A stored status of 1 is reported as 4, and
     * other values pass through unchanged.
     */
    private List<TimingExecutionTarget> queryTargets(long executionId) {
        List<TimingExecutionTarget> result = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT t.target,t.status,t.updated_at FROM "
                + "timing_execution_targets"
                + " t JOIN "
                + "timing_execution_rounds"
                + " r ON r.execution_id=t.execution_id WHERE COALESCE(r.round_id,r.execution_id)=CAST(? AS INTEGER)"
                + " ORDER BY r.execution_id,t.position", new String[] { String.valueOf(getRoundId(executionId)) });
        try (Cursor c = cursor) {
            while (c.moveToNext())
                result.add(new TimingExecutionTarget(c.getString(0),
                        c.getInt(1) == 1 ? 4 : c.getInt(1), c.getLong(2)));
        }
        return result;
    }

    public void checkResumable(TimingRule submitted, long executionId, TimingRuleResumePlanner.Mode mode,
            boolean skipCompletedCheck) {
        // Reports problems by throwing rather than by a return value, and the first check also
        // rejects a rule whose latest execution is not executionId.
        TimingRule current = assertRuleUnchanged(submitted.getId(), executionId);
        if (!TimingRuleUtils.shouldDedupe(submitted) || !TimingRuleUtils.shouldDedupe(current)
                || current.getType() != submitted.getType())
            throw new IllegalArgumentException("Resume requires the same one-time sending channel");
        if (mode == TimingRuleResumePlanner.Mode.CONTINUE && !targetStore.hasRound(executionId))
            throw new IllegalStateException("Legacy execution has no target details; restart required");
        // Unless skipCompletedCheck is set, CONTINUE is refused when the latest execution of the
        // rule has status 1.
        if (!skipCompletedCheck && mode == TimingRuleResumePlanner.Mode.CONTINUE
                && getExecution(submitted.getId()).getStatus() == 1)
            throw new IllegalStateException("Execution already completed; restart required");
    }

    /**
     * Closes the gate with no check against an expected rule hash.
     */
    public void blockExecution(String ruleId, long executionId) {
        blockExecutionChecked(ruleId, executionId, null);
    }

    public void blockExecutionChecked(String ruleId, long executionId, String expectedRuleVersion) {
        database.beginTransaction();
        try {
            // Runs inside the transaction so that the rule check, the optional hash check and the
            // gate write commit together. A conflicting existing gate row is replaced, and a
            // failed insert throws and rolls back.
            TimingRule current = assertRuleUnchanged(ruleId, executionId);
            if (expectedRuleVersion != null && !expectedRuleVersion.equals(TimingRuleUtils.computeRuleHash(current)))
                throw new IllegalStateException("Rule changed; reload before saving");
            ContentValues values = new ContentValues();
            values.put("rule_id", ruleId);
            values.put("execution_id", executionId);
            values.put("blocked", 1);
            values.put("rule_version", TimingRuleUtils.computeRuleHash(current));
            if (database.insertWithOnConflict("timing_rule_execution_control", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) < 0)
                throw new IllegalStateException("Cannot block old execution");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Requires a blocked gate row for the rule whose stored hash equals the hash of the given
     * rule. An edit made after blocking changes the hash and makes this throw. Only the first
     * matching row is compared.
     */
    void verifyBlockedGate(TimingRule expected) {
        try (Cursor cursor = database.rawQuery(
                "SELECT rule_version FROM " + "timing_rule_execution_control"
                        + " WHERE rule_id=? AND blocked=1",
                new String[] { expected.getId() })) {
            if (!cursor.moveToFirst()
                    || !TimingRuleUtils.computeRuleHash(expected).equals(cursor.getString(0)))
                throw new IllegalStateException("Rule changed during switch; reload before saving");
        }
    }

    public TimingRuleExecution switchExecution(TimingRule submitted, long expectedExecutionId,
            TimingRuleResumePlanner.Mode mode, long triggerTime, TimingRuleScheduler scheduler) {
        // Holding the SettingsStore.class lock serializes this method with any other code that
        // synchronizes on it, and the transaction makes every write below all-or-nothing.
        synchronized (SettingsStore.class) {
            database.beginTransaction();
            TimingRuleExecution created = null;
            int finalStatus;
            try {
                // Re-validates under the lock: the latest execution must still be the expected
                // one, the channel must match, and the gate must still be blocked for the current
                // rule hash.
                TimingRule current = assertRuleUnchanged(submitted.getId(), expectedExecutionId);
                if (current.getType() != submitted.getType())
                    throw new IllegalStateException("Channel changed");
                verifyBlockedGate(current);
                // The plan is built from the targets of the expected execution's whole round and
                // decides which targets the new execution gets and with what status.
                List<TimingExecutionTarget> targets = queryTargets(expectedExecutionId);
                TimingRuleResumePlanner.ResumePlan plan = TimingRuleResumePlanner.buildPlan(submitted, targets, mode);
                created = executionStore.createExecutionWithTargets("revision-" + UUID.randomUUID(),
                        submitted.getId(), triggerTime, submitted.getType(), TimingRuleUtils.computeRuleHash(submitted),
                        targetNames(plan.targets));
                if (created == null)
                    throw new IllegalStateException("Cannot create execution");
                // The JSON round trip copies the rule so that submitted stays unmodified. The copy
                // is linked to the new execution and stripped of its trigger props.
                TimingRule snapshot = gson.fromJson(gson.toJson(submitted), TimingRule.class);
                snapshot.setTimingExecutionId(created.getId());
                snapshot.getOtherProps().remove("triggerTime");
                snapshot.getOtherProps().remove("triggerVersion");
                // Copies the planned status onto the new execution's target rows, matched by
                // trimmed target name. updated_at is written only when positive, so otherwise the
                // row keeps its stored value.
                for (TimingExecutionTarget target : plan.targets) {
                    ContentValues values = new ContentValues();
                    values.put("status", target.status);
                    if (target.updatedAt > 0)
                        values.put("updated_at", target.updatedAt);
                    database.update("timing_execution_targets", values, "execution_id=? AND target=?",
                            new String[] { String.valueOf(created.getId()), target.target.trim() });
                }
                // RESTART starts a new round keyed by the new execution id. CONTINUE joins the
                // previous round, so later calls to queryTargets see the targets of both
                // executions.
                ContentValues round = new ContentValues();
                round.put("round_id", mode == TimingRuleResumePlanner.Mode.RESTART ? created.getId()
                        : getRoundId(expectedExecutionId));
                round.put("rule_version", TimingRuleUtils.computeRuleHash(snapshot));
                database.update("timing_execution_rounds", round, "execution_id=?",
                        new String[] { String.valueOf(created.getId()) });
                targetStore.updateExecutionStats(created);
                // Example: with 3 new targets the status is 5. With 0 new targets and one
                // unfinished target it is 2. With nothing left it is 1.
                finalStatus = plan.newTargetCount > 0 ? 5
                        : targetStore.hasUnfinishedTargets(created.getId())
                                ? 2
                        : 1;
                ContentValues update = new ContentValues();
                update.put("status", finalStatus);
                update.put("processed_count", created.getProcessedCount());
                update.put("success_count", created.getSuccessCount());
                update.put("failed_count", created.getFailedCount());
                update.put("failed_targets", created.getFailedTargets());
                update.put("remaining_targets", plan.targetsText);
                update.put("rule_snapshot", gson.toJson(snapshot));
                database.update("timing_rule_executions", update, "_id=?",
                        new String[] { String.valueOf(created.getId()) });
                // Every other execution of the rule is set to status 6, except those already at
                // status 1.
                ContentValues old = new ContentValues();
                old.put("status", 6);
                database.update("timing_rule_executions", old,
                        "rule_id=? AND _id<>? AND status<>?",
                        new String[] { submitted.getId(), String.valueOf(created.getId()),
                                String.valueOf(1) });
                // The rule snapshot is written in the same transaction, so the stored rule and the
                // new execution change together.
                saveRule(snapshot);
                // Reopens the gate for the new execution and hash. Exactly one gate row must
                // change, or the exception rolls everything back.
                ContentValues allow = new ContentValues();
                allow.put("execution_id", created.getId());
                allow.put("blocked", 0);
                allow.put("rule_version", TimingRuleUtils.computeRuleHash(snapshot));
                allow.put("trigger_time", triggerTime);
                if (database.update("timing_rule_execution_control", allow, "rule_id=?",
                        new String[] { snapshot.getId() }) != 1)
                    throw new IllegalStateException("Missing switch gate");
                // Scheduling happens only when the plan added new targets and the rule is enabled.
                if (plan.newTargetCount > 0 && snapshot.isEnable())
                    scheduler.schedule(snapshot, triggerTime);
                created.setStatus(finalStatus);
                created.setRemainingTargets(plan.targetsText);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return created;
        }
    }

    /**
     * Detaches the rule from executions instead of creating one: the saved copy has execution id
     * 0, and the gate is reopened with execution_id 0.
     */
    public TimingRule rescheduleRule(TimingRule submitted, long expectedExecutionId, long triggerAt,
            TimingRuleScheduler scheduler) {
        synchronized (SettingsStore.class) {
            database.beginTransaction();
            TimingRule clean;
            try {
                TimingRule current = assertRuleUnchanged(submitted.getId(), expectedExecutionId);
                verifyBlockedGate(current);
                clean = gson.fromJson(gson.toJson(submitted), TimingRule.class);
                clean.setTimingExecutionId(0);
                clean.getOtherProps().remove("triggerTime");
                clean.getOtherProps().remove("triggerVersion");
                // Unlike switchExecution, every execution of the rule is set to status 6, except
                // those at status 1.
                ContentValues old = new ContentValues();
                old.put("status", 6);
                database.update("timing_rule_executions", old, "rule_id=? AND status<>?",
                        new String[] { clean.getId(), String.valueOf(1) });
                saveRule(clean);
                ContentValues allow = new ContentValues();
                allow.put("execution_id", 0);
                allow.put("blocked", 0);
                allow.put("rule_version", TimingRuleUtils.computeRuleHash(clean));
                // Repeating rules store trigger_time 0, so the now < trigger_time test in
                // resolveTriggerExecution passes for any non-negative now.
                allow.put("trigger_time", clean.isRepeatly() ? 0 : triggerAt);
                database.update("timing_rule_execution_control", allow, "rule_id=?",
                        new String[] { clean.getId() });
                if (clean.isEnable())
                    scheduler.schedule(clean, triggerAt);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return clean;
        }
    }

    /**
     * Falls back to executionId when there is no round row or its round_id is null. For example,
     * execution 12 with no row gives round 12.
     */
    public long getRoundId(long executionId) {
        try (Cursor cursor = database.rawQuery("SELECT COALESCE(round_id,execution_id) FROM "
                + "timing_execution_rounds" + " WHERE execution_id=?",
                new String[] { String.valueOf(executionId) })) {
            return cursor.moveToFirst() ? cursor.getLong(0) : executionId;
        }
    }

    /**
     * Rewrites the whole rule map with this rule's entry replaced or added. Exactly one row must
     * be updated, otherwise it throws and the caller's transaction rolls back.
     */
    void saveRule(TimingRule rule) {
        Map<String, String> rules = loadRuleMap();
        rules.put(rule.getId(), gson.toJson(rule));
        ContentValues values = new ContentValues();
        values.put("the_value", gson.toJson(rules));
        if (database.update("the_table", values, "the_key=?",
                new String[] { "DB_TIMING_RULES" }) != 1)
            throw new IllegalStateException("Rule save failed");
    }

    /**
     * Passes only if the rule exists and the latest execution id equals executionId; when no
     * execution exists, executionId must be 0. For example, an expected id of 7 with a latest id
     * of 9 throws.
     */
    private TimingRule assertRuleUnchanged(String ruleId, long executionId) {
        TimingRule rule = getRule(ruleId);
        TimingRuleExecution execution = getExecution(ruleId);
        if (rule == null || (execution == null ? executionId != 0 : execution.getId() != executionId))
            throw new IllegalStateException("Execution changed; reload before saving");
        return rule;
    }

    /**
     * Throws when the row is missing or its JSON decodes to null. Gson parse errors also
     * propagate.
     */
    private Map<String, String> loadRuleMap() {
        try (Cursor cursor = database.query("the_table", new String[] { "the_value" }, "the_key=?",
                new String[] { "DB_TIMING_RULES" }, null, null, null)) {
            if (!cursor.moveToFirst())
                throw new IllegalStateException("Saved rules not found");
            Map<String, String> rules = gson.fromJson(cursor.getString(0),
                    new TypeToken<Map<String, String>>() {
                    }.getType());
            if (rules == null)
                throw new IllegalStateException("Invalid saved rules");
            return rules;
        }
    }

    public List<TimingExecutionTarget> getTargets(long executionId) {
        return targetStore.getTargets(executionId);
    }

    /**
     * Names are passed through untrimmed, while the status updates in switchExecution match on the
     * trimmed name.
     */
    private static List<String> targetNames(List<TimingExecutionTarget> targets) {
        List<String> result = new ArrayList<>();
        for (TimingExecutionTarget target : targets)
            result.add(target.target);
        return result;
    }

    /**
     * Returns null when there is no gate row or a rule without execution may fire, -1 when the
     * trigger must be skipped, otherwise the execution id that may run.
     */
    public Long resolveTriggerExecution(TimingRule current, String triggerTimeText, boolean forced, long now) {
        // With no gate row, firing is not restricted by this method.
        try (Cursor cursor = database.query("timing_rule_execution_control",
                null, "rule_id=?", new String[] { current.getId() }, null, null, null)) {
            if (!cursor.moveToFirst())
                return null;
            long observedExecutionId = cursor.getLong(cursor.getColumnIndexOrThrow("execution_id"));
            long triggerTime = cursor.getLong(cursor.getColumnIndexOrThrow("trigger_time"));
            // The trigger is skipped when the gate is closed, when the firing rule points at a
            // different execution than the gate, or when it is still earlier than the stored
            // trigger time.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("blocked")) != 0
                    || current.getTimingExecutionId() != observedExecutionId || now < triggerTime)
                return -1L;
            // The stored rule must also exist, be enabled, point at the gate's execution and hash
            // to the gate's rule_version.
            TimingRule persistedRule = getRule(current.getId());
            if (persistedRule == null || !persistedRule.isEnable()
                    || persistedRule.getTimingExecutionId() != observedExecutionId
                    || !TimingRuleUtils.computeRuleHash(persistedRule)
                            .equals(cursor.getString(
                                    cursor.getColumnIndexOrThrow("rule_version"))))
                return -1L;
            // For a rule with no execution, the firing copy must hash to the gate version too.
            // Unless forced, its "triggerVersion" prop must equal that version.
            if (observedExecutionId == 0) {
                String ruleVersion = cursor.getString(cursor.getColumnIndexOrThrow("rule_version"));
                if (!TimingRuleUtils.computeRuleHash(current).equals(ruleVersion))
                    return -1L;
                if (!forced && !ruleVersion.equals(current.getOtherProps().get("triggerVersion")))
                    return -1L;
                try {
                    // An unforced one-time rule fires only for the exact stored trigger time. Null
                    // or non-numeric text throws inside the try and gives -1.
                    if (!forced && !persistedRule.isRepeatly()
                            && Long.parseLong(triggerTimeText) != triggerTime)
                        return -1L;
                    return null;
                } catch (RuntimeException e) {
                    return -1L;
                }
            }
            try {
                // Example: with trigger_time 1000, text "1000" and now 1200, the check passes and
                // the execution id is returned. Forced triggers skip this comparison.
                if (!forced && Long.parseLong(triggerTimeText) != triggerTime)
                    return -1L;
            } catch (RuntimeException e) {
                return -1L;
            }
            return observedExecutionId;
        }
    }
}
