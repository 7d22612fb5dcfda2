/*
 * Persists the timing rule execution rows that keep a scheduled send from running twice and let an
 * interrupted one pick up again, all in the timing_rule_executions table. createOrResumeExecution
 * inserts a row per execution_key or reopens an existing one, and createExecutionWithTargets also
 * writes its first round through TimingTargetStore. After that, rows move between integer statuses
 * by conditional updates whose WHERE clause also checks the expected current status: 0→2
 * (markRunning), 0→4 (pauseExecution), 4→2 (claimResumable), 2→4 (scheduleResume) and 4→7
 * (cancelByRuleId). Every public method pairs an open on the shared DatabaseManager with a release
 * in a finally block, and cleanup deletes old rows in statuses 1 and 6 together with their child
 * rows.
 */
package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.brirodor.smslater.domain.TimingRuleExecution;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时执行实例 DAO（防重+断点续发）
 */
public class TimingRuleExecutionDao {
    /**
     * Set once by getInstance and then reused for the process; it stays null until a call passes a
     * non-null context.
     */
    private static TimingRuleExecutionDao instance;

    /**
     * Shared helper whose openReadable/openWritable calls are always matched by release() in a
     * finally block in this class.
     */
    private final DatabaseManager dbHelper;

    /**
     * 获取单例实例
     *
     * @param context 上下文
     * @return 获取定时规则执行实例 DAO 单例
     */
    public static synchronized TimingRuleExecutionDao getInstance(Context context) {
        // A null context before the first successful call returns null, while a null context
        // afterwards still returns the existing instance. The application context is used so the
        // DAO does not hold onto a short-lived context.
        if (context != null && instance == null) {
            instance = new TimingRuleExecutionDao(DatabaseManager.getInstance(context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * Package-private, so code in the same package can build the DAO around a given
     * DatabaseManager without going through the singleton.
     */
    TimingRuleExecutionDao(DatabaseManager dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The caller must pass an open database. The delete, the orphan cleanup of targets and the
     * cleanup of rounds commit together or not at all.
     */
    static int deleteStaleExecutionsInTransaction(SQLiteDatabase database, long createdBefore) {
        database.beginTransaction();
        try {
            // Rows created before the cutoff in status 1 or 6 are deleted unless an execution in
            // the same round group is still in another status. The group key is round_id, or the
            // row's own execution_id when round_id is null. For example, A (status 1) and B
            // (status 4) both with round_id 10 keep A. A row with no timing_execution_rounds entry
            // has nothing to match, so NOT EXISTS holds and it is deleted if old and finished.
            int deleted = database.delete(
                    "timing_rule_executions",
                    "created_at<? AND status IN (?,?)"
                            + " AND NOT EXISTS (SELECT 1 FROM timing_execution_rounds own"
                            + " JOIN timing_execution_rounds related"
                            + " ON COALESCE(own.round_id,own.execution_id)"
                            + "=COALESCE(related.round_id,related.execution_id)"
                            + " JOIN timing_rule_executions active"
                            + " ON active._id=related.execution_id"
                            + " WHERE own.execution_id=timing_rule_executions._id"
                            + " AND active.status NOT IN (?,?))",
                    new String[]{
                            String.valueOf(createdBefore),
                            String.valueOf(1),
                            String.valueOf(6),
                            String.valueOf(1),
                            String.valueOf(6)
                    });
            // Runs after the parent delete, so targets and rounds whose execution row was just
            // removed are swept in the same transaction.
            database.execSQL("DELETE FROM timing_execution_targets"
                    + " WHERE execution_id NOT IN (SELECT _id FROM timing_rule_executions)");
            database.execSQL("DELETE FROM timing_execution_rounds"
                    + " WHERE execution_id NOT IN (SELECT _id FROM timing_rule_executions)");
            database.setTransactionSuccessful();
            return deleted;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Maps the cursor's current row and throws if any listed column is missing from the
     * projection. It does not call setNewExecution, so only the insert path in
     * createOrResumeExecution marks an execution as new.
     */
    private TimingRuleExecution readExecution(Cursor cursor) {
        TimingRuleExecution execution = new TimingRuleExecution();
        execution.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        execution.setExecutionKey(cursor.getString(cursor.getColumnIndexOrThrow("execution_key")));
        execution.setRuleId(cursor.getString(cursor.getColumnIndexOrThrow("rule_id")));
        execution.setTriggerTime(cursor.getLong(cursor.getColumnIndexOrThrow("trigger_time")));
        execution.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        execution.setTargetCount(cursor.getInt(cursor.getColumnIndexOrThrow("target_count")));
        execution.setProcessedCount(cursor.getInt(cursor.getColumnIndexOrThrow("processed_count")));
        execution.setSuccessCount(cursor.getInt(cursor.getColumnIndexOrThrow("success_count")));
        execution.setFailedCount(cursor.getInt(cursor.getColumnIndexOrThrow("failed_count")));
        execution.setFailedTargets(cursor.getString(cursor.getColumnIndexOrThrow("failed_targets")));
        execution.setResumeAt(cursor.getLong(cursor.getColumnIndexOrThrow("resume_at")));
        execution.setRemainingTargets(cursor.getString(cursor.getColumnIndexOrThrow("remaining_targets")));
        execution.setRuleSnapshot(cursor.getString(cursor.getColumnIndexOrThrow("rule_snapshot")));
        return execution;
    }

    /**
     * Returns a new execution with isNewExecution true, a reopened existing one with status 0, or
     * null when the key or rule id is blank, the existing row may not be reopened, or a concurrent
     * writer changed it first.
     */
    public TimingRuleExecution createOrResumeExecution(String executionKey, String ruleId, long triggerTime, int targetCount) {
        if (executionKey == null || executionKey.trim().isEmpty() || ruleId == null || ruleId.trim().isEmpty()) {
            return null;
        }
        // One timestamp serves as created_at and updated_at here and as the reference point for
        // the 10-minute staleness check below.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("execution_key", executionKey);
        values.put("rule_id", ruleId);
        values.put("trigger_time", triggerTime);
        values.put("status", 0);
        values.put("target_count", targetCount);
        values.put("created_at", now);
        values.put("updated_at", now);

        SQLiteDatabase db = dbHelper.openWritable();
        try {
            try {
                // insertOrThrow is used instead of insert so that a duplicate execution_key
                // arrives as SQLiteConstraintException and takes the resume path.
                long id = db.insertOrThrow("timing_rule_executions", null, values);
                TimingRuleExecution execution = new TimingRuleExecution();
                execution.setId(id);
                execution.setNewExecution(true);
                execution.setExecutionKey(executionKey);
                execution.setRuleId(ruleId);
                execution.setTriggerTime(triggerTime);
                execution.setStatus(0);
                execution.setTargetCount(targetCount);
                return execution;
            } catch (SQLiteConstraintException ignore) {
                // execution_key 已存在：状态 2/5 的实例或超时未更新的待执行实例可重新置为待执行
                Cursor cursor = db.query(
                        "timing_rule_executions",
                        null,
                        "execution_key=?",
                        new String[]{executionKey},
                        null,
                        null,
                        null
                );
                try {
                    if (cursor.moveToFirst()) {
                        long oldId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        long oldUpdatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
                        int oldStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        // Status 2 or 5 can always be reopened. Status 0 can only be reopened once
                        // updated_at is at least 600000 ms old. For example, updated_at 1,000,000
                        // with now 1,600,000 qualifies, but now 1,599,999 does not. Any other
                        // status falls through to return null.
                        boolean canReset = oldStatus == 2 || oldStatus == 5;
                        if (!canReset && oldStatus == 0 && (now - oldUpdatedAt) >= 10 * 60 * 1000L) {
                            canReset = true;
                        }
                        if (canReset) {
                            ContentValues reset = new ContentValues();
                            reset.put("updated_at", now);
                            reset.put("status", 0);
                            // Matching on the old status and updated_at makes this a
                            // compare-and-set: if another caller touched the row since the read
                            // above, zero rows change.
                            int updated = db.update(
                                    "timing_rule_executions",
                                    reset,
                                    "_id=? AND status=? AND updated_at=?",
                                    new String[]{
                                            String.valueOf(oldId),
                                            String.valueOf(oldStatus),
                                            String.valueOf(oldUpdatedAt)
                                    }
                            );
                            // Losing the race yields null instead of a second live copy of the
                            // same execution.
                            if (updated == 0) {
                                return null;
                            }
                            // Built from the values read before the update, so fields such as
                            // processed_count and remaining_targets keep their earlier values.
                            // Only status is patched to 0 to match the row.
                            TimingRuleExecution execution = readExecution(cursor);
                            execution.setStatus(0);
                            return execution;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } finally {
            dbHelper.release();
        }
        // Reached when no row has the key, or the row's status or age does not allow a reset.
        return null;
    }

    /**
     * A round is written only for a freshly inserted execution. A reopened execution keeps the
     * targets already stored for it.
     */
    public TimingRuleExecution createExecutionWithTargets(String executionKey, String ruleId,
                                                          long triggerTime, int targetCount,
                                                          String ruleSnapshot,
                                                          List targets) {
        SQLiteDatabase db = dbHelper.openWritable();
        db.beginTransaction();
        try {
            // createOrResumeExecution opens and releases dbHelper on its own, nested inside this
            // method's open/release pair and its transaction. The row's target_count comes from
            // targets.size(), while createRound receives the targetCount parameter.
            TimingRuleExecution execution = createOrResumeExecution(executionKey, ruleId, triggerTime, targets.size());
            if (execution != null && execution.isNewExecution()) {
                TimingTargetStore store = new TimingTargetStore(db);
                store.createRound(execution.getId(), targetCount, ruleSnapshot, targets);
            }
            // Marked successful even when execution is null, so a null result still ends the
            // transaction with a commit and no exception.
            db.setTransactionSuccessful();
            return execution;
        } finally {
            db.endTransaction();
            dbHelper.release();
        }
    }

    /**
     * 删除早于给定时刻且非活跃的执行实例
     *
     * @param createdBefore 创建时间早于该毫秒数的实例会被删除
     * @return 删除条数
     */
    public int deleteStaleExecutions(long createdBefore) {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            // The static helper opens its own transaction, so this wrapper only handles acquiring
            // and releasing the database.
            return deleteStaleExecutionsInTransaction(db, createdBefore);
        } finally {
            dbHelper.release();
        }
    }

    /**
     * 将指定规则下状态为 4（待续发）的中断实例置为状态 7
     */
    public int cancelByRuleId(String ruleId) {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            ContentValues values = new ContentValues();
            values.put("status", 7);
            values.put("updated_at", System.currentTimeMillis());
            // Only rows in status 4 change. Rows in 0 or 2 for the same rule are left alone, and
            // the return value counts just the rows moved to 7.
            return db.update("timing_rule_executions", values,
                    "rule_id=? AND status=?",
                    new String[]{ruleId, String.valueOf(4)});
        } finally {
            dbHelper.release();
        }
    }

    public TimingRuleExecution getById(long id) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            Cursor cursor = db.query(
                    "timing_rule_executions",
                    null,
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    null, null, null
            );
            try {
                // Yields null when no row has the id.
                return cursor.moveToFirst() ? readExecution(cursor) : null;
            } finally {
                cursor.close();
            }
        } finally {
            dbHelper.release();
        }
    }

    public TimingRuleExecution getLatestByRuleId(String ruleId) {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            // Sorts by _id descending with limit 1, so the row with the largest _id for the rule
            // is returned, or null if the rule has none.
            Cursor cursor = db.query(
                    "timing_rule_executions",
                    null,
                    "rule_id=?",
                    new String[]{ruleId},
                    null,
                    null,
                    "_id DESC",
                    "1"
            );
            try {
                return cursor.moveToFirst() ? readExecution(cursor) : null;
            } finally {
                cursor.close();
            }
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Returns every status-4 row with the earliest resume_at first, or an empty list when there
     * are none.
     */
    public List getResumable() {
        List list = new ArrayList();
        SQLiteDatabase db = dbHelper.openReadable();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "timing_rule_executions",
                    null,
                    "status=?",
                    new String[]{String.valueOf(4)},
                    null,
                    null,
                    "resume_at ASC"
            );
            while (cursor.moveToNext()) {
                list.add(readExecution(cursor));
            }
        } finally {
            // The null check covers a query that throws before a cursor exists, and release()
            // still runs.
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.release();
        }
        return list;
    }

    /**
     * Same query as getResumable, narrowed to one rule.
     */
    public List getResumableByRuleId(String ruleId) {
        List list = new ArrayList();
        SQLiteDatabase db = dbHelper.openReadable();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "timing_rule_executions",
                    null,
                    "rule_id=? AND status=?",
                    new String[]{ruleId, String.valueOf(4)},
                    null,
                    null,
                    "resume_at ASC"
            );
            while (cursor.moveToNext()) {
                list.add(readExecution(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.release();
        }
        return list;
    }

    /**
     * Writes the new status and counts only while the row is still in status 0. It returns false
     * if the id is missing or the status has already moved, and in that case nothing is
     * overwritten.
     */
    public boolean updateStatusAndCountsIfPending(long id, int status, int processedCount,
                                                  int successCount, int failedCount,
                                                  String failedTargets) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("processed_count", processedCount);
        values.put("success_count", successCount);
        values.put("failed_count", failedCount);
        // failed_targets is replaced as a whole, not appended, so the caller passes the complete
        // current value.
        values.put("failed_targets", failedTargets);
        values.put("updated_at", System.currentTimeMillis());
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            int updated = db.update(
                    "timing_rule_executions",
                    values,
                    "_id=? AND status=?",
                    new String[]{
                            String.valueOf(id),
                            String.valueOf(0)
                    }
            );
            return updated > 0;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Moves status 0 to 2 as a compare-and-set. Of two concurrent callers, only one sees true.
     */
    public boolean markRunning(long id) {
        ContentValues values = new ContentValues();
        values.put("status", 2);
        values.put("updated_at", System.currentTimeMillis());
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            int updated = db.update("timing_rule_executions", values,
                    "_id=? AND status=?",
                    new String[]{String.valueOf(id), String.valueOf(0)});
            return updated > 0;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Takes a status-0 row to 4 and saves what a later resume needs: resume_at, remaining_targets,
     * rule_snapshot and the running counts. It returns false if the row is not in status 0.
     */
    public boolean pauseExecution(long id, long resumeAt, String remainingTargets, String ruleSnapshot,
                              int processedCount, int successCount, int failedCount, String failedTargets) {
        ContentValues values = new ContentValues();
        values.put("status", 4);
        values.put("resume_at", resumeAt);
        values.put("remaining_targets", remainingTargets);
        values.put("rule_snapshot", ruleSnapshot);
        values.put("processed_count", processedCount);
        values.put("success_count", successCount);
        values.put("failed_count", failedCount);
        values.put("failed_targets", failedTargets);
        values.put("updated_at", System.currentTimeMillis());
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            int updated = db.update("timing_rule_executions", values,
                    "_id=? AND status=?",
                    new String[]{String.valueOf(id), String.valueOf(0)});
            return updated > 0;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * The read gives an early null for a missing or non-4 row. The conditional update that follows
     * settles races, so only one caller gets the execution back.
     */
    public TimingRuleExecution claimResumable(long id) {
        SQLiteDatabase db = dbHelper.openWritable();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "timing_rule_executions",
                    null,
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    null, null, null
            );
            if (!cursor.moveToFirst()) {
                return null;
            }
            TimingRuleExecution execution = readExecution(cursor);
            if (execution.getStatus() != 4) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put("status", 2);
            values.put("updated_at", System.currentTimeMillis());
            // Rechecks status 4 in the WHERE clause because another claimer can change the row
            // between the read and this update.
            int updated = db.update("timing_rule_executions", values,
                    "_id=? AND status=?",
                    new String[]{
                            String.valueOf(id),
                            String.valueOf(4)
                    });
            if (updated == 0) {
                return null;
            }
            // The returned object holds the values read before the claim, with only status changed
            // to 2.
            execution.setStatus(2);
            return execution;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.release();
        }
    }

    /**
     * Sends a status-2 row back to 4 with a new resume_at. remaining_targets, rule_snapshot and
     * the counts stay as stored, and it returns false if the row is not in status 2.
     */
    public boolean scheduleResume(long id, long resumeAt) {
        ContentValues values = new ContentValues();
        values.put("status", 4);
        values.put("resume_at", resumeAt);
        values.put("updated_at", System.currentTimeMillis());
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            int updated = db.update("timing_rule_executions", values,
                    "_id=? AND status=?",
                    new String[]{
                            String.valueOf(id),
                            String.valueOf(2)
                    });
            return updated > 0;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Updates the progress columns only while status is 0. Once the row has moved to 2 or 4 this
     * returns false and nothing is written.
     */
    public boolean updateCounts(long id, int processedCount, int successCount, int failedCount, String failedTargets) {
        ContentValues values = new ContentValues();
        values.put("processed_count", processedCount);
        values.put("success_count", successCount);
        values.put("failed_count", failedCount);
        values.put("failed_targets", failedTargets);
        values.put("updated_at", System.currentTimeMillis());
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            int updated = db.update("timing_rule_executions", values,
                    "_id=? AND status=?",
                    new String[]{
                            String.valueOf(id),
                            String.valueOf(0)
                    });
            return updated > 0;
        } finally {
            dbHelper.release();
        }
    }
}
