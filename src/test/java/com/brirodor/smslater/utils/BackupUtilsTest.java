package com.brirodor.smslater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupUtilsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static TimingRule rule(String name) {
        TimingRule rule = new TimingRule();
        rule.setType(3);
        rule.setName(name);
        rule.setContent("text of " + name);
        rule.setStartDate("20991231");
        rule.setStartTime("0800");
        return rule;
    }

    @Test
    public void backupStringRestoresSettingsAndOneRuleWithoutLicence() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore store = SettingsStore.getInstance(app);
        TimingRuleManager rules = new TimingRuleManager();
        rules.insert(app, rule("first"));
        rules.insert(app, rule("second"));
        store.saveValue("DB_NET_NUMBERS", JsonListUtils.toStringListJson(Arrays.asList("13800000001", "13800000002")));
        store.putMapEntry("DB_LOCK_SETTINGS_MAP", "passwd", "4321");

        String backup = BackupUtils.createEncryptedBackup(app);
        assertFalse(backup.contains("first"));

        // Another device, or this one after a reset.
        for (TimingRule r : rules.getAllRules(app)) {
            rules.delete(app, r);
        }
        store.removeValue("DB_NET_NUMBERS");
        store.putMapEntry("DB_LOCK_SETTINGS_MAP", "passwd", "0000");

        assertTrue(BackupUtils.restoreFromString(app, backup));
        List<TimingRule> restored = rules.getAllRules(app);
        assertEquals("unlicensed: one rule kept", 1, restored.size());
        assertEquals("first", restored.get(0).getName());
        assertEquals("text of first", restored.get(0).getContent());
        assertEquals(Arrays.asList("13800000001", "13800000002"), NetNumbers.getNetNumbers(app));
        assertEquals("4321", LockSettings.getPassword(app));
        assertEquals("true", store.getValue("autoswitch"));
    }

    @Test
    public void aBrokenBackupStringRestoresNothing() {
        Application app = RuntimeEnvironment.getApplication();
        new TimingRuleManager().insert(app, rule("kept"));
        assertFalse(BackupUtils.restoreFromString(app, ""));
        assertFalse(BackupUtils.restoreFromString(app, "bm90IGEgYmFja3Vw"));
        assertEquals(1, new TimingRuleManager().getAllRules(app).size());
    }
}
