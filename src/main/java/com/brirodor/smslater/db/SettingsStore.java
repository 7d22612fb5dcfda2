package com.brirodor.smslater.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.utils.JsonListUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * read/save settings from database
 */
public class SettingsStore {

    /**
     * The instance and the helper are static, so every caller shares one store and one
     * DatabaseManager.
     */
    private static SettingsStore instance;
    private static DatabaseManager dbHelper;
    private static Context appContext;

    private SettingsStore() {
        dbHelper = DatabaseManager.getInstance(appContext);
    }

    /**
     * get the default instance
     *
     * @param appContext application context
     * @return instance
     */
    public static SettingsStore getInstance(Context appContext) {
        // A null context returns the existing instance, or null if none was created yet. The
        // DatabaseManager is bound only when the first instance is built.
        if (appContext != null) {
            SettingsStore.appContext = appContext;
            if (instance == null) {
                instance = new SettingsStore();
            }
        }
        return instance;
    }

    /**
     * save string value
     *
     * @param key   key
     * @param value value
     * @return true if successful
     */
    public boolean saveValue(String key, String value) {
        // The key is looked up first. If the insert is then rejected by a constraint, the value is
        // written with updateValue instead.
        boolean added = hasKey(key);
        ContentValues values = new ContentValues();
        values.put("the_key", key);
        values.put("the_value", value);
        if (!added) {
            SQLiteDatabase db = dbHelper.openWritable();
            try {
                try {
                    long row = db.insertOrThrow("the_table", null, values);
                    // insertOrThrow throws on failure, so only a positive row id counts as success.
                    return row > 0;
                } catch (SQLiteConstraintException se) {
                    Log.e("smslater", "got SQLiteConstraintException for " + key);
                    try {
                        return updateValue(key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when the insert threw and the update fallback did not return.
                return false;
            } finally {
                values.clear();
                // Every open in this class is paired with release in a finally block, including
                // the early returns above.
                dbHelper.release();
            }
        }
        return updateValue(key, value);
    }

    /**
     * read string value of the key
     *
     * @param key key string
     * @return string value if exist, otherwise null
     */
    public String getValue(String key) {
        Cursor cursor = null;
        String value = null;
        try {
            SQLiteDatabase db = dbHelper.openReadable();
            // A null key is turned into the text "null" by String.valueOf and matches only a row
            // with that literal key. Only the first row is read.
            cursor = db.query(true, "the_table",
                    new String[]{"the_value"},
                    "the_key=?", new String[]{String.valueOf(key)}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.release();
        }
        return value;
    }

    /**
     * get map value by key and sub key
     *
     * @param key    key
     * @param subKey key in the map
     * @return map value if exist
     */
    public String getMapValue(String key, String subKey) {
        Map map = getMap(key);
        if (map == null) {
            return null;
        }
        return (String) map.get(subKey);
    }

    /**
     * save key/value to string map
     *
     * @param key    key
     * @param subKey key in the map
     * @param value  value in the key
     */
    public void putMapEntry(String key, String subKey, String value) {
        // The whole JSON map is read, changed and saved under the class lock, so concurrent
        // putMapEntry and removeMapEntry calls don't drop each other's entries.
        synchronized (SettingsStore.class) {
            Map map = getMap(key);
            if (map == null) {
                map = new HashMap<String, String>();
            }
            map.put(subKey, value);
            String jsonString = JsonListUtils.toStringMapJson(map);
            // getInstance(appContext) returns this same singleton.
            getInstance(appContext).saveValue(key, jsonString);
        }
    }

    /**
     * get a map
     *
     * @param key key
     * @return Map object
     */
    public Map getMap(String key) {
        String v = getValue(key);
        // An empty string, as written by resetValue, reads back as no map.
        if (v == null || v.length() == 0) {
            return null;
        }
        return JsonListUtils.fromStringMapJson(v);
    }

    /**
     * add the value
     *
     * @param key    key
     * @param subKey key of the map
     * @param value  int value
     */
    public void incrementValue(String key, String subKey, int value) {
        // A missing entry counts as 0. For example, stored "5" with value 3 is saved as "8", and a
        // value of -2 gives "3".
        String s = getMapValue(key, subKey);
        if (s == null) {
            s = "0";
        }
        try {
            long v = Long.parseLong(s);
            v = v + value;
            putMapEntry(key, subKey, String.valueOf(v));
        } catch (Exception e) {
            // non-numeric values are left unchanged
        }
    }

    /**
     * remove entry in the map
     *
     * @param key    key
     * @param subKey key in the map
     */
    public void removeMapEntry(String key, String subKey) {
        synchronized (SettingsStore.class) {
            Map map = getMap(key);
            if (map == null) {
                // Removing from an absent map still saves an empty JSON map under the key.
                map = new HashMap<String, String>();
            }
            map.remove(subKey);
            String jsonString = JsonListUtils.toStringMapJson(map);
            getInstance(appContext).saveValue(key, jsonString);
        }
    }

    /**
     * save string value
     *
     * @param key   key
     * @param value value
     * @return true if successful
     */
    private boolean updateValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("the_key", key);
        values.put("the_value", value);
        try {
            SQLiteDatabase db = dbHelper.openWritable();
            if (db == null) {
                return false;
            }
            int row = db.update("the_table", values,
                    "the_key=?", new String[]{String.valueOf(key)});
            return row > 0;
        } finally {
            values.clear();
            dbHelper.release();
        }
    }

    /**
     * remove the key
     *
     * @param key key
     * @return true if successful
     */
    public boolean removeValue(String key) {
        SQLiteDatabase db = dbHelper.openWritable();
        try {
            String where = "the_key=?";
            int rows = db.delete("the_table", where, new String[]{String.valueOf(key)});
            return rows > 0;
        } finally {
            dbHelper.release();
        }
    }

    /**
     * clear the value of the key
     *
     * @param key key
     */
    public void resetValue(String key) {
        // Stores an empty string rather than deleting the row, so the key stays present and getMap
        // returns null for it.
        SettingsStore.getInstance(appContext).saveValue(key, "");
    }

    /**
     * save or append value for the key
     *
     * @param context   context
     * @param key       key
     * @param value     value
     * @param maxLength max string length of appending value
     */
    public void appendValue(Context context, String key, String value, int maxLength) {
        // Nothing is saved when the key or the appended text is empty.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
            return;
        }
        String oldValue = getValue(key);
        if (!StringUtils.isEmpty(oldValue)) {
            value = oldValue + ' ' + value;
        }
        // Keeps the last maxLength characters, then drops everything up to the first newline so
        // the text starts on a whole line. For example, "line1\nline2 x" with maxLength 10 becomes
        // "e1\nline2 x", then "line2 x". A newline that is the last character is kept.
        if (maxLength > 0 && value.length() > maxLength) {
            value = value.substring(value.length() - maxLength);
            int nLine = value.indexOf('\n');
            if (nLine >= 0 && nLine + 1 < value.length()) {
                value = value.substring(nLine + 1);
            }
        }
        saveValue(key, value);
    }

    /**
     * check the key exists in the settings table
     *
     * @param key key
     * @return true if the key exists
     */
    private boolean hasKey(String key) {
        Cursor cursor = null;
        try {
            String sql = "the_key=?";
            SQLiteDatabase db = dbHelper.openReadable();
            cursor = db.query(true, "the_table", new String[]{"the_value"},
                    sql, new String[]{String.valueOf(key)}, null, null, null, null);
            // True when at least one row has the key.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.release();
        }
    }
}
