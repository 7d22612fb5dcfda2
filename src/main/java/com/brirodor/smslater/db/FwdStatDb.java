/*
 * Records SMS forwarding log entries in the fwd_logs table and reads, counts and prunes them. One
 * shared instance is built from the first non-null context passed to getInstance. Every query
 * method opens the database through DatabaseManager and releases it in a finally block, so each
 * call is self-contained. Rows are mapped from SMSForwardLog by toContentValues on the way in and
 * back by cursorToLog on the way out. Age-based pruning runs deleteLogsOlderThanDays, then
 * deleteLogsBefore, then queryLogsBefore, and finally one deleteLog per returned row.
 */
package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirodor.smslater.domain.SMSForwardLog;

import java.util.ArrayList;
import java.util.List;

/**
 * forwarding log database
 */
public class FwdStatDb {
    private static FwdStatDb instance;
    private static DatabaseManager dbHelper;
    private static Context appContext;

    /**
     * private constructor
     */
    private FwdStatDb() {
        // Reads the static appContext, so getInstance must store the context before calling this
        // constructor.
        dbHelper = DatabaseManager.getInstance(appContext);
    }

    /**
     * GET method to get instance
     *
     * @param appContext application context
     * @return instance
     */
    public static FwdStatDb getInstance(Context appContext) {
        if (appContext != null) {
            // The context is stored before construction because the constructor reads it; a null
            // context changes nothing, so the result stays null until some call passes a non-null
            // context.
            FwdStatDb.appContext = appContext;
            if (instance == null) {
                instance = new FwdStatDb();
            }
        }
        return instance;
    }

    /**
     * convert Cursor to SMSForwardLog
     *
     * @param cursor Cursor
     * @return SMSForwardLog object
     */
    public SMSForwardLog cursorToLog(Cursor cursor) {
        SMSForwardLog fwdLog = new SMSForwardLog();
        // Columns are looked up by name, so the cursor's projection must include every column read
        // here, in any order.
        int idx = cursor.getColumnIndex("_id");
        fwdLog.setId(cursor.getInt(idx));
        idx = cursor.getColumnIndex("msg_to");
        fwdLog.setTo(cursor.getString(idx));
        idx = cursor.getColumnIndex("msg_from");
        fwdLog.setFrom(cursor.getString(idx));
        idx = cursor.getColumnIndex("fwd_time");
        fwdLog.setTime(cursor.getLong(idx));
        idx = cursor.getColumnIndex("msg_sent_result");
        fwdLog.setSentResult(cursor.getString(idx));
        idx = cursor.getColumnIndex("msg");
        fwdLog.setMsg(cursor.getString(idx));
        idx = cursor.getColumnIndex("auto_forward");
        // auto_forward holds the text written by toContentValues; Boolean.valueOf yields true only
        // for "true" ignoring case, so null or any other value reads as false.
        String sAuto = cursor.getString(idx);
        fwdLog.setAutoForward(Boolean.valueOf(sAuto));
        idx = cursor.getColumnIndex("device_id");
        fwdLog.setDeviceId(cursor.getString(idx));
        idx = cursor.getColumnIndex("ext1");
        fwdLog.setExt1(cursor.getString(idx));
        idx = cursor.getColumnIndex("ext2");
        fwdLog.setExt2(cursor.getString(idx));
        idx = cursor.getColumnIndex("ext3");
        fwdLog.setExt3(cursor.getString(idx));
        return fwdLog;
    }

    /**
     * count logs
     *
     * @return int count of records
     */
    public int countLogs() {
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            // count(*) without grouping yields exactly one row, so the guard below matters only
            // for a null cursor, which leaves the result at 0.
            String sql = "select count(*) from fwd_logs";
            int count = 0;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            return count;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * delete log
     *
     * @param id record id
     * @return true if successful
     */
    public boolean deleteLog(long id) {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            // The id is a long, so concatenating it gives a plain numeric comparison; false means
            // no row had that id.
            int rows = db.delete("fwd_logs", "_id=" + id, null);
            return rows > 0;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * deleteLogsBefore
     *
     * @param dt datetime in milliseconds
     * @return true if successful
     */
    public boolean deleteLogsBefore(long dt) {
        // queryLogsBefore returns null rather than an empty list when nothing matches, hence the
        // null check. Each deletion opens and releases the database on its own, and true is
        // reported whatever the individual deletes return.
        List<SMSForwardLog> logs = queryLogsBefore(dt);
        if (logs != null) {
            for (SMSForwardLog log : logs) {
                if (log.getTime() < dt) {
                    deleteLog(log.getId());
                }
            }
        }
        return true;
    }

    /**
     * delete logs older than given days
     *
     * @param days int
     * @return boolean
     */
    public boolean deleteLogsOlderThanDays(int days) {
        if (days > 0) {
            // days*24*3600 is computed in int before the multiplication by 1000L, so the cutoff is
            // exact while days is at most 24855; for days=7 it is now minus 604,800,000 ms.
            long dt = System.currentTimeMillis() - days * 24 * 3600 * 1000L;
            return deleteLogsBefore(dt);
        }
        // Zero or negative days deletes nothing and reports false.
        return false;
    }

    /**
     * convert SMSForwardLog to ContentValues object
     *
     * @param fwdLog SMSForwardLog instance
     * @return Content object
     */
    private ContentValues toContentValues(SMSForwardLog fwdLog) {
        ContentValues values = new ContentValues();
        // No _id is written, so the database assigns it on insert.
        values.put("msg_from", fwdLog.getFrom());
        values.put("msg_to", fwdLog.getTo());
        // The boolean is stored as the text "true" or "false", which cursorToLog parses back.
        values.put("auto_forward", String.valueOf(fwdLog.isAutoForward()));
        values.put("device_id", fwdLog.getDeviceId());
        values.put("fwd_time", fwdLog.getTime());
        values.put("msg", fwdLog.getMsg());
        values.put("msg_sent_result", fwdLog.getMsgSentResult());
        values.put("ext1", fwdLog.getExt1());
        values.put("ext2", fwdLog.getExt2());
        values.put("ext3", fwdLog.getExt3());
        return values;
    }

    /**
     * insert a fwdLog
     *
     * @param fwdLog fwd log object
     * @return new log id
     */
    public long insertLog(SMSForwardLog fwdLog) {
        ContentValues values = toContentValues(fwdLog);
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written,
            // so a negative id means failure.
            long id = db.insert("fwd_logs", null, values);
            return id;
        } finally {
            values.clear();
            dbHelper.release();
        }
    }

    /**
     * get logs before given time
     *
     * @param dt datetime in milliseconds
     * @return List object
     */
    public List<SMSForwardLog> queryLogsBefore(long dt) {
        List<SMSForwardLog> results = null;
        SQLiteDatabase db = dbHelper.openReadable();
        try {
            // Strictly earlier than dt: a log stamped exactly at dt is kept.
            String where = "fwd_time<" + dt;
            Cursor cursor = db.query("fwd_logs", new String[]{
                    "_id", "msg_from", "msg_to", "msg",
                    "auto_forward", "fwd_time",
                    "device_id", "msg_sent_result",
                    "todo_time", "ext1", "ext2", "ext3"},
                    where, null, null, null, "fwd_time DESC");
            // With no matching rows, results stays null, so callers receive null rather than an
            // empty list; otherwise entries are newest first by fwd_time.
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList<>();
                while (cursor.moveToNext()) {
                    results.add(cursorToLog(cursor));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return results;
        } finally {
            dbHelper.release();
        }
    }
}
