package com.brirodor.smslater.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brirodor.smslater.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void freshInstallCreatesEveryTableAndTheDefaultSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DatabaseManager.getInstance(app).openReadable();
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type in ('table','index')", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        for (String table : new String[]{"the_table", "fwd_logs", "alarm_logs", "sms_tasks", "timing_rule_executions",
                "timing_execution_rounds", "timing_execution_targets", "timing_rule_execution_control"}) {
            assertTrue(table + " in " + names, names.contains(table));
        }
        // The defaults are written after every table, so the last one shows that none was skipped.
        SettingsStore settings = SettingsStore.getInstance(app);
        assertEquals("10", settings.getValue("DB_LOW_BATTERY_INTERVAL"));
        assertEquals("true", settings.getValue("DB_MMS_REPLY_SWITCH"));
    }

    @Test
    public void settingsAndMapEntriesReadBackWhatWasSaved() {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        settings.saveValue("retaindays", "7");
        settings.saveValue("retaindays", "9");
        settings.putMapEntry("DB_PERM_PROMPT_STATEMAP", "k1", "true");
        assertEquals("9", settings.getValue("retaindays"));
        assertEquals("true", settings.getMapValue("DB_PERM_PROMPT_STATEMAP", "k1"));
        settings.removeValue("retaindays");
        assertEquals(null, settings.getValue("retaindays"));
    }
}
