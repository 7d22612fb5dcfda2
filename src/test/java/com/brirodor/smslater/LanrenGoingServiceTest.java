package com.brirodor.smslater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirodor.smslater.db.DatabaseManager;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.SmsTaskStatus;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.main.MainActivity;
import com.brirodor.smslater.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LanrenGoingServiceTest {
    static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void tearDown() throws Exception {
        com.brirodor.smslater.TestSupport.resetSingletons();
    }

    @Test
    public void masterSwitchStartsTheForegroundServiceWhichRearmsEnabledRulesAndPurgesOldRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).saveValue("autoswitch", "false");
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        offline(app);
        String on = storeRule(app, true);
        String off = storeRule(app, false);
        long oldRun = storeFinishedExecution(app, "old", System.currentTimeMillis() - 40 * DAY);
        long newRun = storeFinishedExecution(app, "new", System.currentTimeMillis() - 2 * DAY);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        CheckBox masterSwitch = main.findViewById(R.id.cb_switch0);
        assertFalse(masterSwitch.isChecked());
        masterSwitch.performClick();
        idle();
        Intent started = awaitStartedService(app);
        assertEquals(LanrenGoingService.class.getName(), started.getComponent().getClassName());

        LanrenGoingService service = Robolectric.buildService(LanrenGoingService.class, started).create()
                .startCommand(0, 1).get();
        assertEquals(1668, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        await(() -> alarmRuleIds(app).contains(on));
        assertFalse(alarmRuleIds(app).contains(off));
        await(() -> TimingRuleExecutionDao.getInstance(app).getById(oldRun) == null);
        assertNotNull(TimingRuleExecutionDao.getInstance(app).getById(newRun));
    }

    @Test
    public void actsOnItsBroadcastsAlarmsSmsTaskPrivacyAgreedAndSwitchedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore settings = SettingsStore.getInstance(app);
        // Not registered for ten days: once privacy is agreed the licence check turns the app off.
        settings.saveValue("REGISTER_LAST_TIME", String.valueOf(System.currentTimeMillis() - 10 * DAY));
        offline(app);
        SmsTask task = new SmsTask();
        task.setPhone("13900000001");
        task.setContent("task text");
        task.setStatus(SmsTaskStatus.PENDING);
        task.setExecuteAtMillis(System.currentTimeMillis());
        SmsTaskDao.insertTasks(app, Collections.singletonList(task));
        com.brirodor.smslater.utils.UseStatReporter.recordAlarmStat(app);
        com.brirodor.smslater.utils.UseStatReporter.recordAlarmStat(app);
        long taskId = SmsTaskDao.getNextTask(app).getTaskId();
        LanrenGoingService service = Robolectric.buildService(LanrenGoingService.class).create().startCommand(0, 1).get();
        Thread.sleep(300);
        assertNull(settings.getValue("INVALID"));

        Intent taskAlarm = new Intent("com.brirodor.smslater.BC_SMSTASK_ALARMING");
        taskAlarm.putExtra("taskId", String.valueOf(taskId));
        LocalBroadcastManager.getInstance(app).sendBroadcast(taskAlarm);
        idle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("13900000001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("task text", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServerUrls.privacyAgreedKey));
        idle();
        await(() -> "true".equals(settings.getValue("INVALID")));
        assertEquals("false", settings.getValue("autoswitch"));

        // The ongoing notification counts the rules still to fire (none) and today's alarms (two),
        // then shows the refusal's message.
        String shown = app.getString(R.string.ongoing_notify_summary, "0", "2") + ","
                + app.getString(R.string.msg_warn_last_version_expired);
        await(() -> shown.equals(String.valueOf(shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT))));
        assertTrue(shown, shown.contains("2"));
        assertEquals(app.getString(R.string.ongoing_notify_content), shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent switchOff = new Intent("com.brirodor.smslater.SWITCH_CHANGED");
        switchOff.putExtra("com.brirodor.smslater.SWITCH_CHANGED", false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(switchOff);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    public static void offline(Context context) {
        // No backend stand-in is reached from here: the start work that needs a network is skipped.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    public static String storeRule(Context context, boolean enabled) {
        TimingRule rule = new TimingRule();
        rule.setName(enabled ? "on" : "off");
        rule.setCreateTime(System.currentTimeMillis());
        rule.setType(3);
        rule.setEnable(enabled);
        rule.setContent("hello");
        rule.setSendTargetListJson("13800000000");
        rule.setStartDate(TimeUtils.formatDay(System.currentTimeMillis() + DAY));
        rule.setStartTime("1000");
        new TimingRuleManager().insert(context, rule);
        return rule.getId();
    }

    public static long storeFinishedExecution(Context context, String key, long createdAt) {
        ContentValues values = new ContentValues();
        values.put("execution_key", key);
        values.put("rule_id", "r-" + key);
        values.put("trigger_time", createdAt);
        values.put("status", 1);
        values.put("target_count", 1);
        values.put("created_at", createdAt);
        values.put("updated_at", createdAt);
        DatabaseManager db = DatabaseManager.getInstance(context);
        try {
            return db.openWritable().insertOrThrow("timing_rule_executions", null, values);
        } finally {
            db.release();
        }
    }

    public static List<String> alarmRuleIds(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.brirodor.smslater.EXTRA_ALARM_ID"));
        }
        return ids;
    }

    public static Intent awaitStartedService(Application app) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no service started");
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(String.join("\n", com.brirodor.smslater.utils.AppLog.getEntries()), condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
