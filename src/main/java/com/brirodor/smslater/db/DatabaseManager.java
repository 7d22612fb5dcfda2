/*
 * Wraps one SQLiteOpenHelper for the database file wozhuan.sqlite behind a lazily created
 * singleton. openWritable and openReadable each try to open the database twice and return null if
 * both attempts throw. The helper's onCreate builds every table and seeds default settings into
 * the_table. onUpgrade reissues the same CREATE IF NOT EXISTS statements before its version-gated
 * steps, so both paths end with the same set of tables, and TimingSchemaMigration.migrate runs at
 * the end of each path.
 */
package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.brirodor.smslater.AppConstants;
import com.brirodor.smslater.ServerUrls;

public class DatabaseManager {

    /**
     * Creating the helper opens nothing; the file is opened, and created or upgraded, on the first
     * openWritable or openReadable call.
     */
    private DatabaseManager(Context ctx) {
        context = ctx;
        openHelper = new DatabaseOpenHelper(context);
    }

    /**
     * The first call with a non-null context builds the instance and later contexts are ignored; a
     * null context before that returns null.
     */
    public static DatabaseManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new DatabaseManager(context);
        }

        return instance;
    }

    /**
     * Each field holds the handle from the latest open call, or null after both attempts of that
     * call failed.
     */
    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;

    public void release() {
        // databases stay open; nothing to release
    }

    /**
     * getWritableDatabase opens the file and runs onCreate or onUpgrade when needed. A
     * SQLiteException is retried once and a second one yields null; exceptions of other types
     * propagate.
     */
    public SQLiteDatabase openWritable() {
        try {
            writableDatabase = openHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            try {
                writableDatabase = openHelper.getWritableDatabase();
            } catch (SQLiteException e2) {
                writableDatabase = null;
            }
        }

        return writableDatabase;
    }

    /**
     * Uses the same single retry as openWritable; getReadableDatabase normally returns the same
     * writable handle and falls back to read-only only when the file can't be opened for writing.
     */
    public SQLiteDatabase openReadable() {
        try {
            readableDatabase = openHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            try {
                readableDatabase = openHelper.getReadableDatabase();
            } catch (SQLiteException e2) {
                readableDatabase = null;
            }
        }

        return readableDatabase;
    }

    private static Gson gson = new Gson();
    private DatabaseOpenHelper openHelper;
    private static DatabaseManager instance;
    protected Context context;

    /**
     * Passes the file name and schema version to SQLiteOpenHelper, which calls onCreate for a new
     * file and onUpgrade when the stored version is lower. There is no onDowngrade override, so a
     * file with a higher stored version fails to open under the helper's default behaviour, and
     * openWritable then returns null.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        private final Context appContext;

        DatabaseOpenHelper(Context context) {
            super(context, "wozhuan.sqlite", null, 76);
            this.appContext = context;
        }

        /**
         * Set only by onCreate, to the database that is being created.
         */
        SQLiteDatabase currentDatabase;

        @Override
        public void onCreate(final SQLiteDatabase db) {
            currentDatabase = db;
            try {
                // Key-value settings store: the_key is the primary key, so db.replace below
                // overwrites an existing key instead of adding a duplicate.
                db.execSQL("CREATE TABLE if not exists the_table (the_key TEXT primary key, the_value TEXT);");
                db.execSQL("create index if not exists idx1 on the_table (the_key);");

                // AUTOINCREMENT tables such as this one hand out _id values that are never reused
                // after a row is deleted.
                db.execSQL("create table if not exists  fwd_logs(_id integer primary key autoincrement," +
                        "msg_from text," +
                        "msg_to text," +
                        "msg text," +
                        "auto_forward integer," +
                        "fwd_time integer," +
                        "device_id text," +
                        "msg_sent_result text," +
                        "todo_time integer," +
                        "ext1 text," +
                        "ext2 text," +
                        "ext3 text);");


                db.execSQL("create table if not exists  net_messages(_id integer primary key autoincrement," +
                        "recv_date integer," +
                        "from_address text," +
                        "body text," +
                        "unread integer," +
                        "src_device_id text," +
                        "src_real_address text," +
                        "props text);");


                // dest_device_id has no declared type, so SQLite stores its values as given
                // without converting them.
                db.execSQL("create table if not exists  net_messages_out(_id integer primary key autoincrement," +
                        "sent_date integer," +
                        "to_address text," +
                        "body text," +
                        "dest_device_id," +
                        "props text" +
                        ");");

                db.execSQL("CREATE TABLE if not exists taged_messages" +
                        " (id integer primary key,thread_id integer,body TEXT,date integer,type integer," +
                        " from_address TEXT,to_address TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");
                db.execSQL("create index if not exists idx_taged_messages on taged_messages (id);");


                // msg_key is a text primary key, so two messages with the same key can't both be
                // stored.
                db.execSQL("CREATE TABLE if not exists new_messages" +
                        " (msg_key TEXT primary key," +
                        "msg_body TEXT," +
                        "msg_recvdate integer," +
                        "msg_myrecvdate integer," +
                        "  msg_from_address TEXT,msg_id TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");
                db.execSQL("create index if not exists idx_new_messages on new_messages (msg_key);");

                // log_datetime is an integer primary key, so it doubles as the rowid;
                // AlarmLogDao.insert depends on this uniqueness when it bumps the timestamp on a
                // conflict.
                db.execSQL("CREATE TABLE if not exists alarm_logs" +
                        " (log_datetime integer primary key," +
                        "log_to TEXT," +
                        "log_rule_name TEXT," +
                        "  log_content TEXT,log_success integer default 1,log_messagetype TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");

                // task_datetime, task_to and task_content must be supplied; task_status and
                // task_retry_count start at 0.
                db.execSQL("CREATE TABLE IF NOT EXISTS sms_tasks ( "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "task_datetime INTEGER NOT NULL, "
                        + "task_to TEXT NOT NULL, "
                        + "task_content TEXT NOT NULL, "
                        + "task_status INTEGER DEFAULT 0, "
                        + "task_retry_count INTEGER DEFAULT 0, "
                        + "task_rule_name TEXT, "
                        + "task_created_at INTEGER, "
                        + "task_updated_at INTEGER, "
                        + "ext1 TEXT, "
                        + "ext2 TEXT, "
                        + "ext3 TEXT"
                        + ");");

                // execution_key is UNIQUE, so a second execution with the same key fails to
                // insert, and created_at and updated_at have no default, so every insert must
                // supply them. resume_at, remaining_targets and rule_snapshot are part of this
                // fresh definition; upgradeTimingContinuations adds the same three columns to
                // older tables.
                db.execSQL("CREATE TABLE IF NOT EXISTS timing_rule_executions ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "execution_key TEXT NOT NULL UNIQUE,"
                        + "rule_id TEXT NOT NULL,"
                        + "trigger_time INTEGER,"
                        + "status INTEGER NOT NULL DEFAULT 0,"
                        + "target_count INTEGER NOT NULL DEFAULT 0,"
                        + "processed_count INTEGER NOT NULL DEFAULT 0,"
                        + "success_count INTEGER NOT NULL DEFAULT 0,"
                        + "failed_count INTEGER NOT NULL DEFAULT 0,"
                        + "failed_targets TEXT,"
                        + "resume_at INTEGER,"
                        + "remaining_targets TEXT,"
                        + "rule_snapshot TEXT,"
                        + "created_at INTEGER NOT NULL,"
                        + "updated_at INTEGER NOT NULL"
                        + ");");

                db.execSQL("CREATE INDEX IF NOT EXISTS idx_timing_execution_created_at ON timing_rule_executions (created_at);");

                // Runs after every table above exists, the same position it has at the end of
                // onUpgrade.
                TimingSchemaMigration.migrate(db);

                // One ContentValues is reused: each pair of puts overwrites both keys before the
                // next replace, so every row gets exactly the two fresh values.
                ContentValues v = new ContentValues();

                //put some default settings
                v.put("the_key", "autoswitch");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "FWDSMS_ONGOING_STATE");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "DB_PLAYSOUND_BEFORE_RULE");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                //30 days
                v.put("the_key", "retaindays");
                v.put("the_value", "30");
                db.replace("the_table", null, v);

                v.put("the_key", "notify_method");
                v.put("the_value", "none");
                db.replace("the_table", null, v);

                v.put("the_key", "FWD_MSG_VIA_NETWORK_MAX_TIMEOUT");
                // A long goes into a TEXT column, and SQLite's text affinity stores it as the text
                // 1.
                v.put("the_value", 1L);
                db.replace("the_table", null, v);

                v.put("the_key", "NEW_SMS_NOTIFY_METHOD");
                v.put("the_value", "none");
                db.replace("the_table", null, v);

                // The stored value is the same text as the key, taken from
                // ServerUrls.containSourceNumberValue; the next entry does the same through
                // AppConstants.containSourceNameKey.
                v.put("the_key", "contain_source_number");
                v.put("the_value", ServerUrls.containSourceNumberValue);
                db.replace("the_table", null, v);

                v.put("the_key", "contain_source_name");
                v.put("the_value", AppConstants.containSourceNameKey);
                db.replace("the_table", null, v);

                v.put("the_key", "notify_vibrate");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                v.put("the_key", "NOTIFY_FWDSMS_STATE");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "fwd_set_read");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                v.put("the_key", "DB_NEED_REG_SMS_RECEIVER");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "fwd_delete_sms");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                v.put("the_key", "fwd_time_all");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "db_popup_switch");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                v.put("the_key", "NEW_SMS_RINGTONE");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                v.put("the_key", "split_long_sms");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                v.put("the_key", "CHECK_UNFWD_SMS");
                v.put("the_value", "false");
                db.replace("the_table", null, v);

                v.put("the_key", "FWD_TO_SENTBOX");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "DB_LOW_BATTERY_INTERVAL");
                v.put("the_value", "10");
                db.replace("the_table", null, v);

                v.put("the_key", "DB_FWD_INCLUDEOWNER_SWITCH");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "DB_EMAIL_FWDBYCLOUD_SWITCH");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

                v.put("the_key", "DB_MMS_REPLY_SWITCH");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

            } catch (SQLException e) {
                Log.e("smslater", "error creating the_table.");
            }
        }

        /**
         * Creates new_messages and its index if they are absent; any error is swallowed.
         */
        private void upgradeToVersion68(SQLiteDatabase db) {

            Log.i("smslater", "upgrading db to version 68");
            try {

                db.execSQL("CREATE TABLE if not exists new_messages" +
                        " (msg_key TEXT primary key," +
                        "msg_body TEXT," +
                        "msg_recvdate integer," +
                        "msg_myrecvdate integer," +
                        "  msg_from_address TEXT,msg_id TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");
                db.execSQL("create index if not exists idx_new_messages on new_messages (msg_key);");

            } catch (Exception ex) {
                //ignore
            }
        }

        /**
         * Ensures alarm_logs exists and sets DB_NEED_REG_SMS_RECEIVER to true, overwriting any
         * stored value.
         */
        private void upgradeToVersion71(SQLiteDatabase db) {

            Log.i("smslater", "upgrading db to version 71");
            try {

                db.execSQL("CREATE TABLE if not exists alarm_logs" +
                        " (log_datetime integer primary key," +
                        "log_to TEXT," +
                        "log_rule_name TEXT," +
                        "  log_content TEXT,log_success integer default 1,log_messagetype TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");

                ContentValues v = new ContentValues();
                v.put("the_key", "DB_NEED_REG_SMS_RECEIVER");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

            } catch (Exception ex) {
                //ignore
            }
        }

        /**
         * Sets DB_PLAYSOUND_BEFORE_RULE to true, the opposite of the false that onCreate seeds for
         * new files.
         */
        private void upgradeToVersion72(SQLiteDatabase db) {

            Log.i("smslater", "upgrading db to version 72");
            try {

                db.execSQL("CREATE TABLE if not exists alarm_logs" +
                        " (log_datetime integer primary key," +
                        "log_to TEXT," +
                        "log_rule_name TEXT," +
                        "  log_content TEXT,log_success integer default 1,log_messagetype TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");

                ContentValues v = new ContentValues();
                v.put("the_key", "DB_PLAYSOUND_BEFORE_RULE");
                v.put("the_value", "true");
                db.replace("the_table", null, v);

            } catch (Exception ex) {
                //ignore
            }
        }

        /**
         * SQLite's ADD COLUMN has no IF NOT EXISTS form, and all three statements share one try.
         * If the first statement fails, for example because onUpgrade has just created the table
         * with all three columns, the other two are skipped and the error is only logged.
         */
        private void upgradeTimingContinuations(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE timing_rule_executions ADD COLUMN resume_at INTEGER");
                db.execSQL("ALTER TABLE timing_rule_executions ADD COLUMN remaining_targets TEXT");
                db.execSQL("ALTER TABLE timing_rule_executions ADD COLUMN rule_snapshot TEXT");
            } catch (Exception ex) {
                Log.e("smslater", "upgrade timing continuations failed", ex);
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("DBAdapter", "Upgrading database from version " + oldVersion +
                    " to " + newVersion + ", which SHOULD BE DONE CAREFULLY.");

            // Creates every table the app uses if it is missing, so a file from any older version
            // has the current set of tables before the version-specific steps below run.
            db.execSQL("CREATE TABLE if not exists the_table (the_key TEXT primary key, the_value TEXT);");

            db.execSQL("CREATE TABLE if not exists alarm_logs" +
                    " (log_datetime integer primary key," +
                    "log_to TEXT," +
                    "log_rule_name TEXT," +
                    "  log_content TEXT,log_success integer default 1,log_messagetype TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS sms_tasks ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "task_datetime INTEGER NOT NULL, "
                    + "task_to TEXT NOT NULL, "
                    + "task_content TEXT NOT NULL, "
                    + "task_status INTEGER DEFAULT 0, "
                    + "task_retry_count INTEGER DEFAULT 0, "
                    + "task_rule_name TEXT, "
                    + "task_created_at INTEGER, "
                    + "task_updated_at INTEGER, "
                    + "ext1 TEXT, "
                    + "ext2 TEXT, "
                    + "ext3 TEXT"
                    + ");");

            db.execSQL("create table if not exists  fwd_logs(_id integer primary key autoincrement," +
                    "msg_from text," +
                    "msg_to text," +
                    "msg text," +
                    "auto_forward integer," +
                    "fwd_time integer," +
                    "device_id text," +
                    "msg_sent_result text," +
                    "todo_time integer," +
                    "ext1 text," +
                    "ext2 text," +
                    "ext3 text);");


            db.execSQL("create table if not exists  net_messages(_id integer primary key autoincrement," +
                    "recv_date integer," +
                    "from_address text," +
                    "body text," +
                    "unread integer," +
                    "src_device_id text," +
                    "src_real_address text," +
                    "props text);");

            db.execSQL("create table if not exists  net_messages_out(_id integer primary key autoincrement," +
                    "sent_date integer," +
                    "to_address text," +
                    "body text," +
                    "dest_device_id," +
                    "props text" +
                    ");");

            db.execSQL("CREATE TABLE if not exists taged_messages" +
                    " (id integer primary key,thread_id integer,body TEXT,date integer,type integer," +
                    " from_address TEXT,to_address TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");
            db.execSQL("create index if not exists idx_taged_messages on taged_messages (id);");


            db.execSQL("CREATE TABLE if not exists new_messages" +
                    " (msg_key TEXT primary key," +
                    "msg_body TEXT," +
                    "msg_recvdate integer," +
                    "msg_myrecvdate integer," +
                    "  msg_from_address TEXT,msg_id TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");
            db.execSQL("create index if not exists idx_new_messages on new_messages (msg_key);");

            db.execSQL("CREATE TABLE IF NOT EXISTS timing_rule_executions ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "execution_key TEXT NOT NULL UNIQUE,"
                    + "rule_id TEXT NOT NULL,"
                    + "trigger_time INTEGER,"
                    + "status INTEGER NOT NULL DEFAULT 0,"
                    + "target_count INTEGER NOT NULL DEFAULT 0,"
                    + "processed_count INTEGER NOT NULL DEFAULT 0,"
                    + "success_count INTEGER NOT NULL DEFAULT 0,"
                    + "failed_count INTEGER NOT NULL DEFAULT 0,"
                    + "failed_targets TEXT,"
                    + "resume_at INTEGER,"
                    + "remaining_targets TEXT,"
                    + "rule_snapshot TEXT,"
                    + "created_at INTEGER NOT NULL,"
                    + "updated_at INTEGER NOT NULL"
                    + ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS idx_timing_execution_created_at ON timing_rule_executions (created_at);");

            // The 68, 71 and 72 steps run only when newVersion equals that exact number, so an
            // upgrade targeting 76 skips them; their tables are created above regardless.
            if (newVersion == 68) {
                try {
                    upgradeToVersion68(db);
                } catch (Exception ex) {
                }
            }

            if (oldVersion < 71 && newVersion == 71) {
                try {
                    upgradeToVersion71(db);
                } catch (Exception ex) {
                }
            }

            if (oldVersion < 72 && newVersion == 72) {
                try {
                    upgradeToVersion72(db);
                } catch (Exception ex) {
                }
            }

            // Example: an upgrade from 72 to 76 runs this step, while a file already at 74 or
            // later skips it.
            if (oldVersion < 74 && newVersion >= 74) {
                upgradeTimingContinuations(db);
            }

            // Runs after all steps above, matching the end of onCreate's table creation.
            TimingSchemaMigration.migrate(db);
        }
    }
}
