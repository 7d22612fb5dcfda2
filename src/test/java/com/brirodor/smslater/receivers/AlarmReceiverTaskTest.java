package com.brirodor.smslater.receivers;

import static com.brirodor.smslater.AlarmHost.alarmFor;
import static com.brirodor.smslater.AlarmHost.app;
import static com.brirodor.smslater.AlarmHost.await;
import static com.brirodor.smslater.AlarmHost.fireWhenDue;
import static com.brirodor.smslater.AlarmHost.runStartedService;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.RadioStandIn;
import com.brirodor.smslater.db.DatabaseManager;
import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.domain.SmsTaskStatus;
import com.brirodor.smslater.utils.SmsTaskAlarm;
import com.brirodor.smslater.utils.SmsTaskParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;

/** A parsed SMS task is stored, its alarm fires AlarmReceiver (TASK), and the service sends it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioStandIn.class)
public class AlarmReceiverTaskTest {

    @Rule
    public final TestRule phone = AlarmHost.phone();

    @Test
    public void dueSmsTaskIsSentAndMarkedDoneKeepingItsCreationTime() throws Exception {
        String at = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis() + 2000);
        SmsTaskDao.insertTasks(app(), SmsTaskParser.parseTasks("10086@@@pay the rent@@@" + at));
        SmsTaskAlarm.scheduleTask(app());
        long id = SmsTaskDao.getNextTask(app()).getTaskId();
        long created = createdAt(id);

        fireWhenDue(alarmFor(AlarmReceiver.class));
        // The service wasn't running: the receiver started it with the task.
        runStartedService();
        await("the task done", () -> SmsTaskDao.getTask(app(), id).getStatus() == SmsTaskStatus.DONE);

        assertEquals(1, RadioStandIn.SENT.size());
        assertEquals("10086", RadioStandIn.SENT.get(0).to);
        assertEquals("pay the rent", RadioStandIn.SENT.get(0).text());
        assertEquals(created, createdAt(id));
    }

    private static long createdAt(long id) {
        try (Cursor c = DatabaseManager.getInstance(app()).openReadable()
                .rawQuery("select task_created_at from sms_tasks where _id=?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
