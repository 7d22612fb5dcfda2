/*
 * Builds read-only progress views of timing rules by combining each rule with its execution rows,
 * per-target rows, round rows and the per-rule control row. The control row decides which
 * execution is shown, whether the rule is blocked and the default resume time. The chosen
 * execution then yields a state, per-status target counts and one display row per target.
 * Executions without a round row are summarised from their stored counters only. Every build runs
 * inside a transaction opened by the public methods.
 */
package com.brirodor.smslater.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brirodor.smslater.domain.TimingExecutionProgress;
import com.brirodor.smslater.domain.TimingExecutionTarget;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.utils.RuleSwitches;
import com.brirodor.smslater.utils.TimingRuleResumePlanner;
import com.brirodor.smslater.utils.TimingRuleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class TimingProgressQuery {
    private final SQLiteDatabase database;
    private final TimingRuleExecutionDao executions;
    private final TimingTargetStore targets;
    private final TimingRuleRepository rules;

    TimingProgressQuery(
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

    public static TimingProgressQuery create(@NonNull Context context) {
        return new TimingProgressQuery(
                DatabaseManager.getInstance(context).openWritable(),
                TimingRuleExecutionDao.getInstance(context),
                TimingTargetStore.getInstance(context),
                TimingRuleRepository.create(context)
        );
    }

    @NonNull
    public TimingExecutionProgress getProgress(@NonNull String ruleId) {
        // Groups all reads of one build in a single transaction; it is always ended in finally,
        // and a missing rule throws NoSuchElementException out of it.
        database.beginTransactionNonExclusive();
        try {
            TimingExecutionProgress progress = buildProgress(ruleId);
            database.setTransactionSuccessful();
            return progress;
        } finally {
            database.endTransaction();
        }
    }

    @NonNull
    public Map<String, TimingExecutionProgress> getProgresses(@NonNull List<String> ruleIds) {
        Map<String, TimingExecutionProgress> result = new HashMap<>();
        database.beginTransactionNonExclusive();
        try {
            for (String ruleId : ruleIds) {
                if (rules.getRule(ruleId) != null) {
                    result.put(ruleId, buildProgress(ruleId));
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    @NonNull
    private TimingExecutionProgress buildProgress(@NonNull String ruleId) {
        TimingRule rule = rules.getRule(ruleId);
        if (rule == null) {
            throw new NoSuchElementException("Rule deleted");
        }
        String currentHash = TimingRuleUtils.computeRuleHash(rule);
        TimingRuleExecution execution = executions.getLatestByRuleId(ruleId);
        boolean blocked = false;
        // Set when the control row points at an execution that no longer exists.
        boolean recordMissing = false;
        // Fallback used only when no control row exists and no execution overrides it below.
        long resumeAt = toTriggerMillis(rule);
        try (Cursor cursor = database.query("timing_rule_execution_control", null,
                "rule_id=?", new String[]{ruleId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                blocked = cursor.getInt(cursor.getColumnIndexOrThrow("blocked")) != 0;
                long controlExecutionId = cursor.getLong(cursor.getColumnIndexOrThrow("execution_id"));
                resumeAt = cursor.getLong(cursor.getColumnIndexOrThrow("trigger_time"));
                // A positive control execution id wins over the latest execution; if that id has
                // no row, recordMissing is set and the result shows NO_RECORD with no rows.
                if (controlExecutionId > 0) {
                    execution = executions.getById(controlExecutionId);
                    recordMissing = execution == null;
                } else if (!matchesRoundVersion(execution,
                        cursor.getString(cursor.getColumnIndexOrThrow("rule_version")), resumeAt)) {
                    execution = null;
                }
            }
        }
        // Indexed by target status, so only statuses 0 to 4 can be counted.
        int[] counts = new int[5];
        List<TimingExecutionProgress.Row> rows = new ArrayList<>();
        boolean multi = rule.getType() == 8;
        List<String> planned = TimingRuleResumePlanner.splitTargets(rule.getSendTargetListJson());
        // An execution with no round row has no per-target data to read, so only its stored totals
        // are used.
        boolean legacy = execution != null && !targets.hasRound(execution.getId());
        TimingExecutionProgress.State state = blocked ? TimingExecutionProgress.State.BLOCKED
                : execution == null ? recordMissing ? TimingExecutionProgress.State.NO_RECORD
                : TimingExecutionProgress.State.WAITING : toState(execution);
        long roundId = execution == null ? 0 : rules.getRoundId(execution.getId());
        long startTime = 0;
        long lastUpdatedAt = 0;
        String lastTarget = "";
        if (execution == null) {
            if (!recordMissing) {
                for (String target : TimingRuleUtils.normalizeRecipients(rule, planned)) {
                    counts[0]++;
                    rows.add(new TimingExecutionProgress.Row(
                            new TimingExecutionTarget(target, 0, 0), false, "", false));
                }
            }
        } else if (legacy) {
            // Pending count is clamped at zero: 10 targets with 7 processed gives 3, while 5
            // targets with 7 processed gives 0.
            counts[0] = Math.max(0, execution.getTargetCount() - execution.getProcessedCount());
            counts[2] = execution.getSuccessCount();
            counts[3] = execution.getFailedCount();
            startTime = execution.getTriggerTime();
        } else {
            TimingRuleExecution round = executions.getById(roundId);
            startTime = round == null ? execution.getTriggerTime() : round.getTriggerTime();
            List<TimingExecutionTarget> currentTargets = targets.getTargets(execution.getId());
            Map<String, TimingExecutionTarget> roundTargets = loadTargetsByRound(roundId);
            Set<String> seen = new HashSet<>();
            // Resume is offered only for an interrupted execution whose rule switch is off.
            boolean stopped = state == TimingExecutionProgress.State.INTERRUPTED
                    && !RuleSwitches.isActive(ruleId);
            for (TimingExecutionTarget target : currentTargets) {
                seen.add(target.target);
                List<String> parts = multi ? TimingRuleResumePlanner.splitTargets(target.target)
                        : Collections.singletonList(target.target);
                // Copied into an ArrayList because the singleton list cannot have elements
                // removed.
                List<String> extras = new ArrayList<>(parts);
                extras.removeAll(planned);
                // Here current is true when no part of the target appears in the rule's planned
                // targets, and such rows are excluded from the counts below.
                boolean current = Collections.disjoint(parts, planned);
                // For multi rules a target with parts A and B and planned A and C gives extras of
                // B, so it is not resumable. Resumable also needs target status 4, an enabled,
                // deduping, unblocked rule, and no status-2 row sharing a part.
                boolean resumable = stopped && !blocked && rule.isEnable()
                        && TimingRuleUtils.shouldDedupe(rule) && !current && extras.isEmpty()
                        && target.status == 4 && !hasConflictingSuccess(target, currentTargets, multi);
                if (!current) {
                    counts[target.status]++;
                }
                rows.add(new TimingExecutionProgress.Row(target, current,
                        TimingRuleResumePlanner.joinWithSpaces(extras), resumable));
            }
            // Targets from other executions of the same round are listed but not counted.
            for (TimingExecutionTarget pending : roundTargets.values()) {
                if (seen.contains(pending.target)) {
                    continue;
                }
                // Wrapped in an ArrayList so removeAll works on a mutable list for single-target
                // rules too.
                List<String> extras = multi ? TimingRuleResumePlanner.splitTargets(pending.target)
                        : new ArrayList<>(Collections.singletonList(pending.target));
                extras.removeAll(planned);
                rows.add(new TimingExecutionProgress.Row(pending, true,
                        TimingRuleResumePlanner.joinWithSpaces(extras), false));
            }
            // Picks the most recently updated non-zero-status target in the round, breaking equal
            // timestamps by the higher execution id; it stays empty if every target is status 0.
            try (Cursor last = database.rawQuery("SELECT t.target,t.updated_at FROM timing_execution_targets t "
                            + "JOIN timing_execution_rounds r ON r.execution_id=t.execution_id "
                            + "WHERE COALESCE(r.round_id,r.execution_id)=CAST(? AS INTEGER) AND t.status<>0 "
                            + "ORDER BY t.updated_at DESC,r.execution_id DESC LIMIT 1",
                    new String[]{String.valueOf(roundId)})) {
                if (last.moveToFirst()) {
                    lastTarget = last.getString(0);
                    lastUpdatedAt = last.getLong(1);
                }
            }
        }
        // A waiting execution that heads its own round and has touched no target yet reports no
        // start time.
        if (execution != null && state == TimingExecutionProgress.State.WAITING
                && roundId == execution.getId() && lastUpdatedAt == 0) {
            startTime = 0;
        }
        // Only status 4 (resume_at) and status 5 (trigger time) keep a resume time; every other
        // status clears it.
        if (execution != null) {
            if (execution.getStatus() == 4) {
                resumeAt = execution.getResumeAt();
            } else if (execution.getStatus() == 5) {
                resumeAt = execution.getTriggerTime();
            } else {
                resumeAt = 0;
            }
        } else if (recordMissing) {
            resumeAt = 0;
        }
        // Disabled or blocked rules never report a resume time, whatever was derived above.
        if (!rule.isEnable() || blocked) {
            resumeAt = 0;
        }
        return new TimingExecutionProgress(rule,
                execution == null ? 0 : execution.getId(), roundId, startTime, resumeAt,
                lastUpdatedAt, lastTarget, state, legacy, counts, rows, currentHash);
    }

    /**
     * Only multi-target rules can overlap: any status-2 row sharing at least one part with the
     * target makes it true, including the target's own row if it has status 2.
     */
    private static boolean hasConflictingSuccess(@NonNull TimingExecutionTarget target,
                                                 @NonNull List<TimingExecutionTarget> rows, boolean multi) {
        if (!multi) {
            return false;
        }
        List<String> parts = TimingRuleResumePlanner.splitTargets(target.target);
        for (TimingExecutionTarget row : rows) {
            if (row.status == 2
                    && !Collections.disjoint(parts,
                    TimingRuleResumePlanner.splitTargets(row.target))) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private Map<String, TimingExecutionTarget> loadTargetsByRound(long roundId) {
        Map<String, TimingExecutionTarget> result = new LinkedHashMap<>();
        try (Cursor cursor = database.rawQuery("SELECT t.target,t.status,t.updated_at "
                        + "FROM timing_execution_targets t "
                        + "JOIN timing_execution_rounds r ON r.execution_id=t.execution_id "
                        + "WHERE COALESCE(r.round_id,r.execution_id)=CAST(? AS INTEGER) "
                        + "ORDER BY r.execution_id,t.position",
                new String[]{String.valueOf(roundId)})) {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), new TimingExecutionTarget(
                        cursor.getString(0), cursor.getInt(1), cursor.getLong(2)));
            }
        }
        return result;
    }

    /**
     * True only when the execution exists, its status is not 6, its trigger time equals the
     * control row's, and its round row exists with the same rule version.
     */
    private boolean matchesRoundVersion(@Nullable TimingRuleExecution execution,
                                        String ruleVersion, long triggerTime) {
        if (execution == null || execution.getStatus() == 6
                || execution.getTriggerTime() != triggerTime) {
            return false;
        }
        boolean matches = false;
        try (Cursor rounds = database.rawQuery("SELECT rule_version FROM timing_execution_rounds "
                + "WHERE execution_id=?", new String[]{String.valueOf(execution.getId())})) {
            if (rounds.moveToFirst() && ruleVersion.equals(rounds.getString(0))) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Joins start date, start time and seconds padded to two digits ("5" becomes "05") and parses
     * them in the default time zone; any parse or number error gives 0.
     */
    private static long toTriggerMillis(@NonNull TimingRule rule) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(
                    rule.getStartDate() + rule.getStartTime()
                            + String.format(Locale.US, "%02d",
                            Integer.parseInt(rule.getStartSeconds()))).getTime();
        } catch (Exception error) {
            return 0;
        }
    }

    @NonNull
    private static TimingExecutionProgress.State toState(
            @NonNull TimingRuleExecution execution) {
        switch (execution.getStatus()) {
            case 0:
                return RuleSwitches.isActive(execution.getRuleId())
                        ? TimingExecutionProgress.State.RUNNING
                        : TimingExecutionProgress.State.INTERRUPTED;
            case 4:
                return TimingExecutionProgress.State.PAUSED;
            case 5:
                return TimingExecutionProgress.State.WAITING;
            case 7:
                return TimingExecutionProgress.State.CANCELLED;
            case 1:
                return TimingExecutionProgress.State.COMPLETED;
            default:
                return TimingExecutionProgress.State.INTERRUPTED;
        }
    }
}
