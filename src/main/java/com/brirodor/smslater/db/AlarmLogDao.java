/*
 * Singleton data access for the alarm_logs table, using the shared DatabaseManager. AlarmLog
 * objects become rows through toContentValues and are read back through fromCursor. insert shifts
 * the timestamp to avoid primary-key clashes, and getAll returns every row with the newest first.
 */
package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.brirodor.smslater.domain.AlarmLog;

import java.util.ArrayList;
import java.util.List;

public class AlarmLogDao {
    /**
     * Runs only from getInstance, after the static context has been set, so DatabaseManager
     * receives that context; if DatabaseManager already exists, it keeps its own earlier context.
     */
    private AlarmLogDao() {
        dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * A null ctx never creates the instance: it returns the existing one, or null if no non-null
     * context has been passed yet. A non-null ctx replaces the stored context even when the
     * instance already exists.
     */
    public static AlarmLogDao getInstance(Context ctx) {
        if (ctx != null) {
            context = ctx;
            if (instance == null) {
                instance = new AlarmLogDao();
            }
        }

        return instance;
    }

    /**
     * Expects a cursor positioned on a row that has all nine columns, which getAll's projection
     * supplies. Any log_success value other than 1 reads as false, and ext1 to ext3 carry the
     * message, the event type and the execution key.
     */
    public AlarmLog fromCursor(Cursor cursor) {
        AlarmLog alarmLog = new AlarmLog();
        alarmLog.setDatetime(cursor.getLong(cursor.getColumnIndex("log_datetime")));
        alarmLog.setMessageType(cursor.getString(cursor.getColumnIndex("log_messagetype")));
        alarmLog.setMessageContent(cursor.getString(cursor.getColumnIndex("log_content")));
        alarmLog.setTargets(cursor.getString(cursor.getColumnIndex("log_to")));
        alarmLog.setRuleName(cursor.getString(cursor.getColumnIndex("log_rule_name")));
        alarmLog.setSuccess(cursor.getInt(cursor.getColumnIndex("log_success")) == 1);

        alarmLog.setMessage(cursor.getString(cursor.getColumnIndex("ext1")));
        alarmLog.setEventType(cursor.getString(cursor.getColumnIndex("ext2")));
        alarmLog.setExecutionKey(cursor.getString(cursor.getColumnIndex("ext3")));

        return alarmLog;
    }

    private ContentValues toContentValues(AlarmLog alarmLog) {
        ContentValues cv = new ContentValues();
        cv.put("log_datetime", alarmLog.getDatetime());
        cv.put("log_to", alarmLog.getTargets());
        cv.put("log_rule_name", alarmLog.getRuleName());
        cv.put("log_content", alarmLog.getMessageContent());
        cv.put("log_messagetype", alarmLog.getMessageType());
        // Stored as 1 or 0, which matches the column default of 1 and the == 1 test in fromCursor.
        cv.put("log_success", alarmLog.isSuccess() ? 1 : 0);

        cv.put("ext1", alarmLog.getMessage());
        cv.put("ext2", alarmLog.getEventType());
        cv.put("ext3", alarmLog.getExecutionKey());

        return cv;
    }

    /**
     * Tries datetime, datetime+1 and so on, up to 20 values. The first insert that fits returns
     * its row id, which equals the stored datetime because log_datetime is an integer primary key.
     * Example: if rows at 1000 and 1001 exist, datetime 1000 is stored as 1002. After 20 clashes
     * the method returns -1, and in every case the AlarmLog object keeps its original datetime.
     */
    public long insert(AlarmLog alarmLog) {
        ContentValues cv = toContentValues(alarmLog);

        Long now = 0L;
        SQLiteDatabase database = dbManager.openWritable();
        try {
            for (int i = 0; i < 20; i++) {
                try {
                    now = alarmLog.getDatetime() + i;
                    cv.put("log_datetime", now);

                    // Only constraint failures are retried; any other SQLException propagates
                    // after the finally block runs.
                    return database.insertOrThrow("alarm_logs", null, cv);
                } catch (SQLiteConstraintException constraintException) {
                    // datetime is the primary key; retry with the next value
                }
            }
        } finally {
            cv.clear();
            dbManager.release();
        }

        return -1;
    }

    public int deleteAll() {
        SQLiteDatabase database = dbManager.openWritable();
        try {
            return database.delete("alarm_logs", null, null);
        } finally {
            dbManager.release();
        }
    }

    public List getAll() {
        List retList = new ArrayList();

        SQLiteDatabase database = dbManager.openReadable();
        Cursor cursor;
        try {
            String[] projection = new String[]{"log_datetime",
                    "log_rule_name",
                    "log_to",
                    "log_content",
                    "log_messagetype",
                    "ext1",
                    "ext2", "ext3", "log_success"};

            // Ordered by log_datetime descending, so the newest log comes first; a null or empty
            // cursor leaves the list empty rather than null.
            cursor = database.query("alarm_logs", projection, null, null, null, null, "log_datetime DESC");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    retList = new ArrayList();

                    while (cursor.moveToNext()) {
                        AlarmLog alarmLog = fromCursor(cursor);
                        retList.add(alarmLog);
                    }
                }

                cursor.close();
            }
        } finally {
            dbManager.release();
        }

        return retList;
    }

    /**
     * The last non-null context that was given to getInstance.
     */
    private static Context context;

    private static DatabaseManager dbManager;

    private static AlarmLogDao instance;
}
