package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.SmsTaskStatus;

import java.util.List;

/**
 * Database helper for SMS tasks
 */
public class SmsTaskDb {
    private static SmsTaskDb instance;
    private static DatabaseManager dbHelper;
    private static Context appContext;

    private SmsTaskDb() {
        dbHelper = DatabaseManager.getInstance(appContext);
    }

    /**
     * non thread safe
     *
     * @param appContext application context
     * @return SmsTaskDb instance
     */
    public static SmsTaskDb getInstance(Context appContext) {
        if (appContext != null) {
            // The application context is stored so that the static field does not keep a
            // shorter-lived context.
            SmsTaskDb.appContext = appContext.getApplicationContext();
            if (instance == null) {
                instance = new SmsTaskDb();
            }
        }
        return instance;
    }

    /**
     * delete all tasks
     * @return number of rows deleted
     */
    public int deleteAll() {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            int rows = db.delete("sms_tasks", null, null);
            return rows;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * Insert a list of SmsTask
     *
     * @param tasks List of tasks
     */
    public boolean insertTasks(List<SmsTask> tasks) {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            // All inserts run in one transaction. If one throws, none are kept. insert returns -1
            // instead of throwing on most failures, so such a row is skipped while the rest still
            // commit. The method returns true either way.
            db.beginTransaction();
            for (SmsTask task : tasks) {
                ContentValues values = toContentValues(task);
                db.insert("sms_tasks", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            dbHelper.release();
        }
        return true;
    }

    /**
     * Update a task
     *
     * @param task the task to update
     * @return number of rows updated
     */
    public int updateTask(SmsTask task) {
        // A task with no id, or an id of 0 or less, is treated as unsaved: nothing is written and
        // 0 is returned.
        if (task == null || task.getTaskId() <= 0) return 0;
        SQLiteDatabase db = dbHelper.openWritable();
        // toContentValues also sets the retry count, rule name and created_at, which an update
        // keeps as stored.
        ContentValues values = toContentValues(task);
        values.remove("task_retry_count");
        values.remove("task_rule_name");
        values.remove("task_created_at");
        values.put("task_updated_at", System.currentTimeMillis());
        try {
            return db.update("sms_tasks",
                    values,
                    "_id=?",
                    new String[]{String.valueOf(task.getTaskId())});
        } finally {
            dbHelper.release();
        }
    }

    /** get a task by id
     *
     * @param id task id
     * @return SmsTask instance or null if not found
     */
    public SmsTask getTaskById(long id) {
        SQLiteDatabase db = dbHelper.openReadable();
        Cursor cursor = null;
        try {
            cursor = db.query("sms_tasks",
                    null,
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursorToTask(cursor);
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
            dbHelper.release();
        }
    }

    /**
     * Get the next task to be executed
     *
     * @return the next SmsTask or null if none
     */
    public SmsTask getNextPendingTask(long currentDateTime) {
        SmsTask task = null;
        SQLiteDatabase db = dbHelper.openReadable();
        Cursor cursor = null;
        try {
            // Picks the earliest pending task by task_datetime, then by _id. Tasks whose time is
            // still in the future are included.
            cursor = db.query("sms_tasks",
                    null,
                    "task_status=?",
                    new String[]{String.valueOf(SmsTaskStatus.PENDING.ordinal())},
                    null,
                    null,
                    "task_datetime ASC, _id ASC",
                    "1");
            if (cursor != null && cursor.moveToFirst()) {
                task = cursorToTask(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
            dbHelper.release();
        }
        return task;
    }

    /**
     * Cursor to SmsTask
     *
     * @param cursor cursor
     * @return Task instance
     */
    private SmsTask cursorToTask(Cursor cursor) {
        SmsTask task = new SmsTask();
        task.setTaskId(cursor.getLong(cursor.getColumnIndex("_id")));
        task.setExecuteAtMillis(cursor.getLong(cursor.getColumnIndex("task_datetime")));
        task.setPhone(cursor.getString(cursor.getColumnIndex("task_to")));
        task.setContent(cursor.getString(cursor.getColumnIndex("task_content")));
        // Status is stored as the enum ordinal. Reordering SmsTaskStatus changes the meaning of
        // stored rows, and an ordinal beyond the enum throws.
        task.setStatus(SmsTaskStatus.values()[cursor.getInt(cursor.getColumnIndex("task_status"))]);
        return task;
    }

    /**
     * Convert SmsTask to ContentValues for database operations
     *
     * @param task the SmsTask to convert
     * @return ContentValues representation of the task
     */
    private ContentValues toContentValues(SmsTask task) {
        ContentValues cv = new ContentValues();
        cv.put("task_datetime", task.getExecuteAtMillis());
        cv.put("task_to", task.getPhone());
        cv.put("task_content", task.getContent());
        cv.put("task_status", task.getStatus().ordinal());
        cv.put("task_retry_count", 0);
        cv.put("task_rule_name", "");
        cv.put("task_created_at", System.currentTimeMillis());
        cv.put("task_updated_at", System.currentTimeMillis());
        return cv;
    }

    /**
     * Update the status of all tasks that have the given status
     *
     * @param from current status
     * @param to new status
     * @return number of rows updated
     */
    public int updateStatus(int from, int to) {
        // Moves every row in status from to status to and returns how many rows changed.
        SQLiteDatabase db = dbHelper.openWritable();
        ContentValues values = new ContentValues();
        values.put("task_status", to);
        values.put("task_updated_at", System.currentTimeMillis());
        try {
            return db.update("sms_tasks", values,
                    "task_status=?",
                    new String[]{String.valueOf(from)});
        } finally {
            dbHelper.release();
        }
    }
}
