package com.brirodor.smslater.receivers;

import static com.brirodor.smslater.AlarmHost.alarmFor;
import static com.brirodor.smslater.AlarmHost.alarmOf;
import static com.brirodor.smslater.AlarmHost.app;
import static com.brirodor.smslater.AlarmHost.await;
import static com.brirodor.smslater.AlarmHost.events;
import static com.brirodor.smslater.AlarmHost.fire;
import static com.brirodor.smslater.AlarmHost.inMinutes;
import static com.brirodor.smslater.AlarmHost.logs;
import static com.brirodor.smslater.AlarmHost.rule;
import static com.brirodor.smslater.AlarmHost.runStartedService;
import static com.brirodor.smslater.AlarmHost.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.R;
import com.brirodor.smslater.RadioStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.AlarmLog;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.misc.MyAdmin;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.UseStatReporter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A rule's alarm fires AlarmReceiver, which hands the rule to LanrenGoingService and TimingSender. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioStandIn.class)
public class AlarmReceiverTest {

    @Rule
    public final TestRule phone = AlarmHost.phone();

    @Test
    public void dailySmsRuleFiresTextsEachTargetLogsTheRunAndIsArmedAgain() throws Exception {
        Calendar start = inMinutes(-1);
        start.add(Calendar.DAY_OF_MONTH, -1);
        TimingRule rule = rule(3, "10086 10010", "hello", start);
        rule.setDaily(true);
        rule.setEndDate("20991231");
        rule.setEndTime("2359");
        save(rule);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(AlarmHost.alarmManager()).getNextScheduledAlarm();
        Calendar tomorrow = inMinutes(-1);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.getTimeInMillis(), alarm.getTriggerAtMs());
        fire(alarm);
        // The service wasn't running: the receiver started it, in the foreground, with the alarm.
        assertNotNull(shadowOf(runStartedService()).getLastForegroundNotification());
        await("two texts and the completed run", () -> RadioStandIn.SENT.size() == 2 && events().contains("completed"));

        assertEquals("10086", RadioStandIn.SENT.get(0).to);
        assertEquals("10010", RadioStandIn.SENT.get(1).to);
        assertEquals("hello", RadioStandIn.SENT.get(1).text());
        assertTrue(events().containsAll(List.of("triggered", "started", "completed")));
        for (AlarmLog log : logs()) {
            assertEquals(rule.getName(), log.getRuleName());
            assertEquals(app().getString(R.string.event_sms), log.getMessageType());
        }
        // The rule's alarm is set again for its next run.
        ShadowAlarmManager.ScheduledAlarm next = alarmFor(AlarmReceiver.class);
        assertNotNull(next);
        assertEquals(rule.getId(), shadowOf(next.operation).getSavedIntent().getStringExtra("com.brirodor.smslater.EXTRA_ALARM_ID"));
        assertEquals(tomorrow.getTimeInMillis(), next.getTriggerAtMs());
    }

    @Test
    public void callRingAndLockRulesActOnTheDevice() throws Exception {
        Context context = app();
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        fire(alarmOf(save(rule(2, "10086", "", inMinutes(2)))));
        runStartedService();
        Intent call = awaitActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // The service now runs, so the next alarms reach it by broadcast.
        TimingRule ring = rule(5, "", "", inMinutes(2));
        ring.setRing(true);
        fire(alarmOf(save(ring)));
        await("ringing", () -> DeviceUtils.isStatusRinging(context));

        // Without device-admin rights the lock rule asks for them instead of failing.
        TimingRule lock = save(rule(9, "", "", inMinutes(2)));
        fire(alarmOf(lock));
        Intent ask = awaitActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isKeyguardLocked());

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, MyAdmin.class));
        fire(alarmOf(lock));
        await("the screen locked", keyguard::isKeyguardLocked);

        List<String> types = new ArrayList<>();
        for (AlarmLog log : logs()) {
            types.add(log.getMessageType());
        }
        assertTrue(types.containsAll(List.of(context.getString(R.string.event_call),
                context.getString(R.string.event_ring), context.getString(R.string.lock_screen))));
        // Each action done counts once toward the free monthly limit: call, ring, lock.
        assertEquals(3, UseStatReporter.getAutoReplyMonthCount(context));
    }

    @Test
    public void firingsOutsideTheTimeRangeDisabledOrWithTheMasterSwitchOffAreBlockedAndLogged() throws Exception {
        Calendar at = inMinutes(3);
        String hhmm = new SimpleDateFormat("H:m").format(inMinutes(10).getTime());
        int h = Integer.parseInt(hhmm.split(":")[0]);
        int m = Integer.parseInt(hhmm.split(":")[1]);
        TimingRule outside = rule(3, "10086", "range", at);
        outside.setTimeRangeJsonString("[{\"timeFromHour\":" + h + ",\"timeFromMin\":" + m + ",\"timeToHour\":" + h
                + ",\"timeToMin\":" + m + ",\"weekDays\":[1,2,3,4,5,6,7]}]");
        fire(alarmOf(save(outside)));
        assertTrue(messages().contains("不在规则有效期内，未执行"));

        TimingRule disabled = save(rule(3, "10086", "disabled", inMinutes(2)));
        disabled.setEnable(false);
        new TimingRuleManager().update(app(), disabled);
        fire(alarmOf(disabled));
        assertTrue(messages().contains("规则已禁用，未执行"));

        TimingRule switchedOff = save(rule(3, "10086", "off", inMinutes(2)));
        SettingsStore.getInstance(app()).saveValue("autoswitch", "false");
        fire(alarmOf(switchedOff));
        assertTrue(messages().contains("系统总开关已关闭，未执行"));

        for (AlarmLog log : logs()) {
            assertTrue(log.getEventType(), List.of("triggered", "blocked").contains(log.getEventType()));
        }
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(RadioStandIn.SENT.isEmpty());
    }

    @Test
    public void anUnlicensedRunCountsOnceAndPastTheFreeMonthlyLimitTheRuleIsBlockedAndNotified() throws Exception {
        // Six runs this month so far: the seventh still goes, once counted.
        UseStatReporter.setAutoReplyCount(app(), 6);
        fire(alarmOf(save(rule(3, "10086", "seventh", inMinutes(2)))));
        runStartedService();
        await("the seventh run", () -> events().contains("completed"));
        assertEquals(1, RadioStandIn.SENT.size());
        assertEquals(7, UseStatReporter.getAutoReplyMonthCount(app()));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        fire(alarmOf(save(rule(3, "10010", "eighth", inMinutes(2)))));
        AlarmHost.idle();
        assertTrue(messages().contains("因超出免费发送额度，未执行发送"));
        Thread.sleep(300);
        assertEquals(1, RadioStandIn.SENT.size());
        boolean notified = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            notified |= app().getString(R.string.exceeded_limit_title).equals(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(notified);
    }

    @Test
    public void textsGoOnTheRulesSimInPartsAfterTheIntervalAndWithoutAContactNameWhenContactsAreClosed() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager sm = app().getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Home").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(3).setCarrierName("Work").buildSubscriptionInfo());
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 400) {
            longText.append("the quick brown fox jumps over the lazy dog ");
        }
        TimingRule rule = rule(3, "10086 10010", longText.toString(), inMinutes(2));
        rule.setBySimCard(true);
        rule.setSimCard("Work_3");
        rule.setAddPrefixContactName(true);
        fire(alarmOf(save(rule)));
        runStartedService();
        await("both texts", () -> RadioStandIn.SENT.size() == 2 && AlarmHost.count("completed") == 1);

        SmsManager work = SmsManager.getSmsManagerForSubscriptionId(3);
        for (RadioStandIn.Sent sent : RadioStandIn.SENT) {
            assertTrue(sent.manager == work);
            assertTrue(sent.parts.size() > 1);
            assertEquals(longText.toString(), sent.text());
        }
        // Three seconds between targets when the rule sets no interval of its own.
        assertTrue(RadioStandIn.SENT.get(1).at - RadioStandIn.SENT.get(0).at >= 3000);

        // A random interval entered as 2..1 seconds still sends the next target 1 to 2 s later.
        RadioStandIn.reset();
        TimingRule random = rule(3, "10000 10001", "random", inMinutes(2));
        random.setByInterval(true);
        random.setByIntervalFixed(false);
        random.setByIntervalRandom(true);
        random.setIntervalRandomFrom(2);
        random.setIntervalRandomTo(1);
        fire(alarmOf(save(random)));
        await("both random-interval texts", () -> RadioStandIn.SENT.size() == 2 && AlarmHost.count("completed") == 2);
        long gap = RadioStandIn.SENT.get(1).at - RadioStandIn.SENT.get(0).at;
        assertTrue("gap " + gap, gap >= 1000 && gap < 2900);
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (AlarmLog log : logs()) {
            messages.add(log.getMessage());
        }
        return messages;
    }

    private static Intent awaitActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        await("a started activity", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }
}
