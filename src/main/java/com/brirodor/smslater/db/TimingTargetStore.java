/*
 * Tracks, for each timing rule execution, one delivery round and its recipients with a status
 * each, stored in timing_execution_rounds and timing_execution_targets. createRound writes the
 * round and its deduplicated targets once. Senders then move each target from 0 or 3 to 1 with
 * claimTarget, and from 1 to a final result with recordSubmission; each is a conditional update
 * that succeeds only when exactly one row changes. Before the store is first handed out, any
 * target left at 1 becomes 4. updateExecutionStats and hasUnfinishedTargets summarize the stored
 * statuses.
 */
package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirodor.smslater.domain.TimingExecutionTarget;
import com.brirodor.smslater.domain.TimingRuleExecution;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Per-target submission state of timing rule executions.
 * Target status: 0 not yet sent, 1 being sent, 2 submitted, 3 and 4 failed.
 */
public final class TimingTargetStore {
    private static TimingTargetStore instance;
    /**
     * One writable handle kept for the store's lifetime; methods run directly on it without
     * opening or releasing per call.
     */
    private final SQLiteDatabase db;

    TimingTargetStore(SQLiteDatabase database) {
        db = database;
    }

    public static synchronized TimingTargetStore getInstance(Context context) {
        if (instance == null) {
            TimingTargetStore store = new TimingTargetStore(
                    DatabaseManager.getInstance(context.getApplicationContext()).openWritable());
            // Runs once, before the store is published, so targets left at 1 from an earlier run
            // become 4; claimTarget accepts only 0 and 3, so those targets are never claimed
            // again.
            store.abortRunningTargets();
            instance = store;
        }
        return instance;
    }

    private boolean updateTargetStatus(long executionId, String target, int status, String sourceFilter) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("updated_at", System.currentTimeMillis());
        // The status condition in sourceFilter makes this a compare-and-set: when two callers race
        // for one row only the first update matches. false means the row was missing or not in the
        // expected status. target is trimmed to match the trimmed values createRound stores.
        int rows = db.update("timing_execution_targets", values,
                "execution_id=? AND target=? AND " + sourceFilter,
                new String[]{String.valueOf(executionId), target.trim()});
        return rows == 1;
    }

    /**
     * Marks a target as being sent, unless its rule is blocked or owned by another execution.
     */
    public boolean claimTarget(long executionId, String target) {
        // The subquery finds the control row for the execution's rule and refuses when it is
        // blocked, when it names another execution, or when it names none and the execution's own
        // status is not 0; if the rule has no control row the claim may proceed.
        return updateTargetStatus(executionId, target, 1,
                "status IN (0,3) AND NOT EXISTS (SELECT 1 FROM timing_rule_execution_control c"
                        + " JOIN timing_rule_executions e ON e.rule_id=c.rule_id"
                        + " WHERE e._id=timing_execution_targets.execution_id"
                        + " AND (c.blocked<>0 OR (c.execution_id<>0 AND c.execution_id<>e._id)"
                        + " OR (c.execution_id=0 AND e.status<>0)))");
    }

    public List<TimingExecutionTarget> getTargets(long executionId) {
        List<TimingExecutionTarget> targets = new ArrayList<>();
        // Targets come back in the order createRound inserted them.
        Cursor cursor = db.query("timing_execution_targets", null,
                "execution_id=?",
                new String[]{String.valueOf(executionId)}, null, null,
                "position ASC");
        try {
            while (cursor.moveToNext()) {
                targets.add(new TimingExecutionTarget(
                        cursor.getString(cursor.getColumnIndexOrThrow("target")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"))));
            }
        } finally {
            cursor.close();
        }
        return targets;
    }

    public void recordSubmission(long executionId, String target, int status) {
        // Only 2 or the failure codes 3 and 4 are accepted, and the target must currently be at 1,
        // so a result for an unclaimed or already finished target throws.
        if (status != 2 && status != 3 && status != 4) {
            throw new IllegalArgumentException("Invalid submission result");
        }
        if (!updateTargetStatus(executionId, target, status, "status=1")) {
            throw new IllegalStateException("Submission result could not be persisted");
        }
    }

    public boolean hasRound(long executionId) {
        Cursor cursor = db.rawQuery("SELECT execution_id FROM timing_execution_rounds WHERE execution_id=?",
                new String[]{String.valueOf(executionId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public boolean hasUnfinishedTargets(long executionId) {
        for (TimingExecutionTarget target : getTargets(executionId)) {
            // Any status other than 2 counts, failures 3 and 4 included; an execution with no
            // targets reports false.
            if (target.status != 2) return true;
        }
        return false;
    }

    public void createRound(long executionId, int dispatchChannel, String ruleTextHash,
                            List<String> recipients) {
        db.beginTransaction();
        try {
            // If a round already exists nothing is inserted but the transaction still commits, so
            // repeating createRound for one execution leaves the stored round unchanged.
            if (!hasRound(executionId)) {
                ContentValues round = new ContentValues();
                round.put("execution_id", executionId);
                round.put("channel", dispatchChannel);
                round.put("rule_version", ruleTextHash);
                round.put("created_at", System.currentTimeMillis());
                db.insertOrThrow("timing_execution_rounds", null, round);
                LinkedHashSet<String> normalized = new LinkedHashSet<>();
                // Trimming before adding to the LinkedHashSet merges entries differing only in
                // surrounding spaces and keeps first-seen order: [" a", "b", "a "] gives "a" at
                // position 0 and "b" at position 1.
                for (String recipient : recipients) normalized.add(recipient.trim());
                int position = 0;
                for (String recipient : normalized) {
                    ContentValues target = new ContentValues();
                    target.put("execution_id", executionId);
                    target.put("target", recipient.trim());
                    target.put("position", position++);
                    target.put("status", 0);
                    target.put("updated_at", System.currentTimeMillis());
                    // A rejected row throws here, skipping setTransactionSuccessful, so
                    // endTransaction rolls back the round and every target already inserted.
                    db.insertOrThrow("timing_execution_targets", null, target);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int abortRunningTargets() {
        ContentValues values = new ContentValues();
        values.put("status", 4);
        values.put("updated_at", System.currentTimeMillis());
        return db.update("timing_execution_targets", values,
                "status=?",
                new String[]{String.valueOf(1)});
    }

    public void updateExecutionStats(TimingRuleExecution execution) {
        int processed = 0;
        int success = 0;
        int failed = 0;
        StringBuilder failedTargets = new StringBuilder();
        // Targets still at 0 or 1 enter no count; failed names are joined by single spaces in
        // position order, and the totals are set only on the passed object, not written to the
        // database here.
        for (TimingExecutionTarget target : getTargets(execution.getId())) {
            if (target.status == 2) {
                processed++;
                success++;
            } else if (target.status == 3 || target.status == 4) {
                processed++;
                failed++;
                if (failedTargets.length() != 0) failedTargets.append(' ');
                failedTargets.append(target.target);
            }
        }
        execution.setProcessedCount(processed);
        execution.setSuccessCount(success);
        execution.setFailedCount(failed);
        execution.setFailedTargets(failedTargets.toString());
    }
}
