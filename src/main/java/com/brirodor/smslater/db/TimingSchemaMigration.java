/*
 * Creates the round, target and control tables if they are absent, and adds round_id to a round
 * table that lacks it. Every step checks before it creates or alters, so running it again changes
 * nothing.
 */
package com.brirodor.smslater.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class TimingSchemaMigration {
    private TimingSchemaMigration() {
    }

    public static void migrate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS timing_execution_rounds ("
                + "execution_id INTEGER PRIMARY KEY, channel INTEGER NOT NULL,"
                + "rule_version TEXT NOT NULL, created_at INTEGER NOT NULL, round_id INTEGER)");
        boolean hasRoundId = false;
        try (Cursor columns = database.rawQuery("PRAGMA table_info(timing_execution_rounds)", null)) {
            while (columns.moveToNext()) {
                if ("round_id".equals(columns.getString(columns.getColumnIndexOrThrow("name")))) {
                    hasRoundId = true;
                }
            }
        }
        if (!hasRoundId) {
            database.execSQL("ALTER TABLE timing_execution_rounds ADD COLUMN round_id INTEGER");
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS timing_execution_targets ("
                + "execution_id INTEGER NOT NULL, target TEXT NOT NULL,"
                + "position INTEGER NOT NULL, status INTEGER NOT NULL DEFAULT 0,"
                + "updated_at INTEGER NOT NULL, PRIMARY KEY(execution_id,target))");
        // Control rows start blocked (1) with no execution (0) unless the insert sets them
        // otherwise.
        database.execSQL("CREATE TABLE IF NOT EXISTS timing_rule_execution_control ("
                + "rule_id TEXT PRIMARY KEY, execution_id INTEGER NOT NULL DEFAULT 0,"
                + "blocked INTEGER NOT NULL DEFAULT 1, rule_version TEXT, trigger_time INTEGER)");
    }
}
