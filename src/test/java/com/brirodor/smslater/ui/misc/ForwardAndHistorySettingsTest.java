package com.brirodor.smslater.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirodor.smslater.AppConstants;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.FwdStatDb;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.SMSForwardLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Forward content and suffix, notification settings, history retention and its purge. */
@RunWith(RobolectricTestRunner.class)
public class ForwardAndHistorySettingsTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance(app);

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void forwardContentSuffixAndNotificationSettingsAreStored() {
        EditFwdContentActivity content = Ui.open(EditFwdContentActivity.class);
        Ui.tap(content, R.string.misc_lbl_fwd_signature);
        assertEquals("true", settings.getValue("FWD_SIGNATURE_SWITCH"));
        EditFwdSuffixActivity suffix = Ui.openStarted(EditFwdSuffixActivity.class);
        Ui.setText(suffix, R.id.etSuffix, "  -- sent by me ");
        Ui.tap(suffix, R.string.misc_btn_save);
        assertEquals("-- sent by me", settings.getValue("FWD_SUFFIX_CONTENT"));
        assertTrue(suffix.isFinishing());
        Ui.tap(content, R.string.misc_lbl_include_owner);
        Ui.tap(content, R.string.misc_lbl_split_long_sms);
        assertEquals("on by default, tapped off", "false", settings.getValue("DB_FWD_INCLUDEOWNER_SWITCH"));
        assertEquals("true", settings.getValue("split_long_sms"));
        ((Spinner) content.findViewById(R.id.spinnerSourceName)).setSelection(1);
        Ui.idle();
        assertEquals(AppConstants.containSourceNameKey, settings.getValue("contain_source_name"));
        ((Spinner) content.findViewById(R.id.spinnerSourceNumber)).setSelection(1);
        Ui.idle();
        ((Spinner) content.findViewById(R.id.spinnerSourceNumber)).setSelection(0);
        Ui.idle();
        assertEquals(ServerUrls.notContainSourceNumberValue, settings.getValue("contain_source_number"));
        assertEquals("no number, no name", AppConstants.notContainSourceNameKey, settings.getValue("contain_source_name"));
        // Reopened, the screen shows what is stored.
        assertTrue(((android.widget.CheckBox) Ui.open(EditFwdContentActivity.class).findViewById(R.id.checkSplitLongSms)).isChecked());

        List<Boolean> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getBooleanExtra(intent.getAction(), true));
            }
        }, new IntentFilter("com.example.forwarder.FWD_ONGOING_STATE_CHANGED"));
        EditNotifyActivity notify = Ui.open(EditNotifyActivity.class);
        ((Spinner) notify.findViewById(R.id.spinner_notify_method)).setSelection(1);
        Ui.idle();
        assertEquals("tan", settings.getValue("notify_method"));
        Ui.tap(notify, R.string.misc_lbl_vibrate);
        assertEquals("true", settings.getValue("notify_vibrate"));
        Ui.tap(notify, R.string.misc_lbl_ongoing);
        assertEquals("false", settings.getValue("FWDSMS_ONGOING_STATE"));
        assertEquals(app.getString(R.string.setting_saved), Ui.toast());
        assertEquals(1, heard.size());
        assertEquals(false, heard.get(0));
    }

    @Test
    public void historyRetentionIsStoredAndItsPurgeDropsOlderForwardLogs() {
        FwdStatDb logs = FwdStatDb.getInstance(app);
        logs.insertLog(log(System.currentTimeMillis() - 10 * DAY));
        logs.insertLog(log(System.currentTimeMillis() - DAY));
        EditHistoryActivity history = Ui.open(EditHistoryActivity.class);
        assertEquals("30", ((TextView) history.findViewById(R.id.tvRetainDays)).getText().toString());

        Ui.setText(history, R.id.etRetainDays, "abc");
        Ui.tap(history, R.string.misc_btn_save);
        assertEquals(app.getString(R.string.retain_days_invalid), Ui.toast());
        Ui.setText(history, R.id.etRetainDays, "007");
        Ui.tap(history, R.string.misc_btn_save);
        assertEquals("7", settings.getValue("retaindays"));
        assertEquals("7", ((TextView) history.findViewById(R.id.tvRetainDays)).getText().toString());

        Ui.tap(history, R.string.misc_btn_purge_now);
        assertEquals(1, logs.countLogs());
    }

    private static SMSForwardLog log(long time) {
        SMSForwardLog log = new SMSForwardLog();
        log.setFrom("10086");
        log.setTo("13800000000");
        log.setMsg("m");
        log.setTime(time);
        return log;
    }
}
