package com.brirodor.smslater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.SmsTaskStatus;
import com.brirodor.smslater.receivers.AlarmReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsTaskAlarmTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static String inMinutes(int minutes) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis() + minutes * 60000L);
    }

    @Test
    public void parsedTaskIsStoredAndArmedAtItsTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String later = inMinutes(30);
        List<SmsTask> tasks = SmsTaskParser.parseTasks(
                "13800000002@@@second@@@" + inMinutes(90) + "\n13800000001@@@ hello @@@" + later + "\n");
        assertEquals(2, tasks.size());

        SmsTaskDao.insertTasks(app, tasks);
        SmsTaskAlarm.scheduleTask(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse(later).getTime(), alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("TASK", intent.getStringExtra("TYPE"));

        // The alarm names the stored row the receiver will load.
        SmsTask stored = SmsTaskDao.getTask(app, intent.getLongExtra("TASK_ID", -1));
        assertEquals("13800000001", stored.getPhone());
        assertEquals("hello", stored.getContent());
        assertEquals(SmsTaskStatus.PENDING, stored.getStatus());
    }

    @Test
    public void badLinesAreSkippedAndAnOverdueTaskFiresAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        List<SmsTask> tasks = SmsTaskParser.parseTasks("13800000001@@@no time\n"
                + "13800000001@@@bad time@@@tomorrow\n"
                + "13800000003@@@late@@@" + inMinutes(-5));
        assertEquals(1, tasks.size());

        SmsTaskDao.insertTasks(app, tasks);
        long before = System.currentTimeMillis();
        SmsTaskAlarm.scheduleTask(app);
        long trigger = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger > before && trigger <= System.currentTimeMillis() + 1000);

        // A paused list arms nothing more.
        SmsTaskDao.pausePendingTasks(app);
        assertEquals(null, SmsTaskDao.getNextTask(app));
    }
}
