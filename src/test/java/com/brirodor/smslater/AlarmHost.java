package com.brirodor.smslater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brirodor.smslater.db.AlarmLogDao;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.AlarmLog;
import com.brirodor.smslater.domain.TimingRule;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Plays the host around timing rules: saves a rule as the editor does, delivers the alarms the app
 * set, starts the service the app asked for, and waits for the app's background work.
 */
public final class AlarmHost {
    private AlarmHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static final List<ServiceController<LanrenGoingService>> services = new ArrayList<>();

    /**
     * A phone (telephony messaging, a ringtone that plays), master switch on, no network (nothing here needs the
     * backend), the radio answering. The
     * LocalBroadcastManager singleton outlives a test's application, so it starts empty.
     */
    public static void prepare() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        SettingsStore.getInstance(app()).saveValue("autoswitch", "true");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RadioStandIn.reset();
    }

    /**
     * For a test class: {@code @Rule public final TestRule phone = AlarmHost.phone();} prepares the phone before
     * each test and after it stops the services the test ran and drops the app's singletons.
     */
    public static TestRule phone() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                prepare();
            }

            @Override
            protected void after() {
                stopServices();
                try {
                    TestSupport.resetSingletons();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** A rule as the editor fills it in: type, targets, text, first run at the given time. */
    public static TimingRule rule(int type, String targets, String content, Calendar start) {
        TimingRule rule = new TimingRule();
        rule.setName("rule " + type);
        rule.setType(type);
        rule.setSendTargetListJson(targets);
        rule.setContent(content);
        rule.setStartDate(new SimpleDateFormat("yyyyMMdd").format(start.getTime()));
        rule.setStartTime(new SimpleDateFormat("HHmm").format(start.getTime()));
        rule.setStartSeconds(String.valueOf(start.get(Calendar.SECOND)));
        rule.setEnable(true);
        return rule;
    }

    public static Calendar inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Two seconds from now, for a rule whose alarm is then fired when it is due. */
    public static Calendar soon() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 2);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Saves and schedules the rule as EditTimingRuleActivity.saveNewRule does. */
    public static TimingRule save(TimingRule rule) {
        new TimingRuleManager().insert(app(), rule);
        rule.set(app(), alarmManager());
        return rule;
    }

    public static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The last alarm the app set whose PendingIntent goes to the given receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                found = alarm;
            }
        }
        return found;
    }

    /** The alarm the app set for this rule, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmOf(TimingRule rule) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (rule.getId().equals(shadowOf(alarm.operation).getSavedIntent()
                    .getStringExtra("com.brirodor.smslater.EXTRA_ALARM_ID"))) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off: its PendingIntent is sent and the receiver runs. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        assertNotNull("no alarm set", alarm);
        alarm.operation.send();
        idle();
    }

    /** Waits until the alarm's time, then fires it. */
    public static void fireWhenDue(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        assertNotNull("no alarm set", alarm);
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 10));
        fire(alarm);
    }

    /** Runs the service the app started (startForegroundService) with the intent it gave. */
    public static LanrenGoingService runStartedService() {
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("the app started no service", started);
        assertEquals(LanrenGoingService.class.getName(), started.getComponent().getClassName());
        ServiceController<LanrenGoingService> controller = Robolectric.buildService(LanrenGoingService.class, started);
        withoutRetryTimer(controller.get());
        services.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /** Creates and starts the service as the app's start does (no intent); stopServices stops it. */
    public static LanrenGoingService startService() {
        ServiceController<LanrenGoingService> controller = Robolectric.buildService(LanrenGoingService.class);
        withoutRetryTimer(controller.get());
        services.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /**
     * Two SMS rules saved, then the master switch off and the first fired: the run log holds one blocked run
     * ("triggered", "blocked"). Returns the second rule, not fired yet.
     */
    public static TimingRule oneBlockedRunLogged() throws Exception {
        TimingRule first = save(rule(3, "10086", "hi", inMinutes(2)));
        TimingRule second = save(rule(3, "10010", "again", inMinutes(3)));
        SettingsStore.getInstance(app()).saveValue("autoswitch", "false");
        fire(alarmOf(first));
        return second;
    }

    /**
     * Online, the service's start makes a retry timer (RetryUtils: queued e-mails and WeChat messages sent again),
     * first run at second 30 of the minute or at once when that is past. Started with an alarm, it would resend
     * the message the alarm's own send has queued and still has in flight: two posts, or the queue written back
     * with it after its removal. A placeholder (already cancelled) keeps the service from making it.
     */
    private static void withoutRetryTimer(LanrenGoingService service) {
        try {
            Field timer = LanrenGoingService.class.getDeclaredField("retryTimer");
            timer.setAccessible(true);
            Timer placeholder = new Timer(true);
            placeholder.cancel();
            timer.set(service, placeholder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the services runStartedService and startService ran, so their receivers don't hear the next test. */
    public static void stopServices() {
        for (ServiceController<LanrenGoingService> controller : services) {
            controller.destroy();
        }
        services.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for the app's background work, running the main looper meanwhile. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
            // The main looper's clock keeps pace, so the app's delayed posts (polling) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out waiting for " + what);
    }

    @SuppressWarnings("unchecked")
    public static List<AlarmLog> logs() {
        List<AlarmLog> logs = AlarmLogDao.getInstance(app()).getAll();
        return logs == null ? new ArrayList<>() : logs;
    }

    /** How many runs logged this event (e.g. "completed"). */
    public static int count(String event) {
        int n = 0;
        for (String e : events()) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    /** The run log's event types, oldest first. */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (AlarmLog log : logs()) {
            events.add(0, log.getEventType());
        }
        return events;
    }
}
