package com.brirodor.smslater.utils;

import static com.brirodor.smslater.LanrenGoingServiceTest.alarmRuleIds;
import static com.brirodor.smslater.LanrenGoingServiceTest.await;
import static com.brirodor.smslater.LanrenGoingServiceTest.awaitStartedService;
import static com.brirodor.smslater.LanrenGoingServiceTest.idle;
import static com.brirodor.smslater.LanrenGoingServiceTest.storeRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.brirodor.smslater.LanrenGoingService;
import com.brirodor.smslater.LanrenJobService;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.main.MainActivity;
import com.gyf.cactus.Cactus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveWorkersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        com.brirodor.smslater.TestSupport.resetSingletons();
    }

    @Test
    public void cactusReceiverLogsTheKeepAliveBroadcasts() {
        app.sendBroadcast(new Intent(Cactus.a_4).setClass(app, CactusReceiver.class).putExtra("times", 3));
        app.sendBroadcast(new Intent(Cactus.d).setClass(app, CactusReceiver.class));
        app.sendBroadcast(new Intent("com.gyf.cactus.other").setClass(app, CactusReceiver.class));
        idle();
        assertTrue(AppLog.getEntries().stream().anyMatch(l -> l.endsWith(":" + Cactus.a_4 + "--3")));
        assertTrue(AppLog.getEntries().stream().anyMatch(l -> l.endsWith(":" + Cactus.d)));
        assertFalse(AppLog.getEntries().stream().anyMatch(l -> l.endsWith(":com.gyf.cactus.other")));
    }

    @Test
    public void theMasterSwitchSchedulesTheShortJobAndTheAlarmWorkerThatTheHostRuns() throws Exception {
        String on = storeRule(app, true);
        String off = storeRule(app, false);
        SettingsStore.getInstance(app).saveValue("autoswitch", "false");
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.cb_switch0).performClick();
        idle();
        awaitStartedService(app);
        assertFalse(alarmRuleIds(app).contains(on));

        // The job the app left with the host: periodic, "short"; run, it starts the core service again.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(LanrenJobService.class.getName())).findFirst().get();
        assertTrue(job.isPeriodic() && job.isPersisted());
        LanrenJobService jobService = Robolectric.setupService(LanrenJobService.class);
        assertFalse(jobService.onStartJob(parametersOf(job)));
        assertEquals(LanrenGoingService.class.getName(), awaitStartedService(app).getComponent().getClassName());

        // The work the app enqueued, run by WorkManager: the enabled rule's alarm is set again.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alarm_worker").get();
        assertEquals(1, work.size());
        WorkManagerImpl.getInstance(app).startWork(work.get(0).getId().toString());
        await(() -> alarmRuleIds(app).contains(on));
        assertFalse(alarmRuleIds(app).contains(off));
    }

    /** The host's JobParameters for this job: its id and extras (the constructor is hidden). */
    private static JobParameters parametersOf(JobInfo job) throws Exception {
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == PersistableBundle.class ? job.getExtras() : types[i] == int.class ? job.getId()
                    : types[i] == boolean.class ? false : null;
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }
}
