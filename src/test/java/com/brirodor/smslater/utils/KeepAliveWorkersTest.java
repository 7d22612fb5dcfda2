package com.brirodor.smslater.utils;

import static com.brirodor.smslater.LanrenGoingServiceTest.alarmRuleIds;
import static com.brirodor.smslater.LanrenGoingServiceTest.await;
import static com.brirodor.smslater.LanrenGoingServiceTest.idle;
import static com.brirodor.smslater.LanrenGoingServiceTest.storeRule;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gyf.cactus.Cactus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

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
    public void alarmWorkerRearmsTheEnabledRules() throws Exception {
        String on = storeRule(app, true);
        String off = storeRule(app, false);
        // Library manifests aren't merged, so WorkManager is set up here as its initializer would.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        OneTimeWorkRequest work = OneTimeWorkRequest.from(AlarmWorker.class);
        WorkManager.getInstance(app).enqueue(work);
        await(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(alarmRuleIds(app).contains(on));
        assertFalse(alarmRuleIds(app).contains(off));
    }
}
