package com.brirodor.smslater.ui.misc;

import static com.brirodor.smslater.LanrenGoingServiceTest.await;
import static com.brirodor.smslater.LanrenGoingServiceTest.storeRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Backup to a string and restore from it. */
@RunWith(RobolectricTestRunner.class)
public class BackupStringTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theCopiedBackupStringRestoresRulesAndNetNumbersOnlyOnConfirm() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(app);
        TimingRuleManager rules = new TimingRuleManager();
        settings.saveValue("DB_NET_NUMBERS", "[\"10086\"]");
        String ruleId = storeRule(app, true);
        EditBackupRestoreSettingsActivity screen = Ui.open(EditBackupRestoreSettingsActivity.class);
        assertEquals(app.getString(R.string.none), text(screen, R.id.tvLastBackup));

        Ui.tap(screen, R.string.misc_btn_backup_now);
        EditBackupStringActivity backup = Ui.openStarted(EditBackupStringActivity.class);
        await(() -> text(backup, R.id.etBackupContent).length() > 0);
        Ui.tap(backup, R.string.misc_btn_copy_string);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(text(backup, R.id.etBackupContent).trim(), copied);

        rules.delete(app, rules.getRule(app, ruleId));
        settings.saveValue("DB_NET_NUMBERS", "[\"10010\"]");
        Ui.tap(screen, R.string.misc_btn_restore_now);
        EditBackupStringActivity restore = Ui.openStarted(EditBackupStringActivity.class);
        assertEquals(View.GONE, restore.findViewById(R.id.btnCopyString).getVisibility());
        Ui.tap(restore, R.string.misc_btn_restore);
        assertEquals(app.getString(R.string.please_input_backup_content), Ui.toast());
        Ui.setText(restore, R.id.etBackupContent, "  " + copied + "\n");
        Ui.tap(restore, R.string.misc_btn_restore);
        Ui.answer(DialogInterface.BUTTON_NEGATIVE);
        Thread.sleep(300);
        Ui.idle();
        assertEquals(0, rules.countAll(app));
        assertEquals("[\"10010\"]", settings.getValue("DB_NET_NUMBERS"));

        Ui.tap(restore, R.string.misc_btn_restore);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> app.getString(R.string.restore_success).equals(Ui.toast()));
        assertEquals(1, rules.countAll(app));
        assertEquals("on", rules.getAllRules(app).get(0).getName());
        assertEquals("[\"10086\"]", settings.getValue("DB_NET_NUMBERS"));
        assertTrue(settings.getValue("BACKUP_DAILY_STATE_MAP").contains("true"));
    }
}
