package com.brirodor.smslater.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.brirodor.smslater.LanrenGoingService;
import com.brirodor.smslater.LanrenJobService;

import java.util.concurrent.TimeUnit;

public final class ServiceStarter {
    private static final int KEEP_ALIVE_JOB_ID = 1668;

    /**
     * Does nothing when the auto switch is off. The start runs on a new thread, and failures are
     * only logged.
     */
    public static void startCoreServices(final Context context) {
        if(!AutoSwitch.isAutoSwitchOn(context)){
            return;
        }
        AppLog.appendDebug("startCoreServices ...");
        scheduleKeepAlive(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, LanrenGoingService.class);
                try {
                    // From Android O an app in the background must use startForegroundService, and
                    // the started service must then call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        context.startForegroundService(intent);
                    }else{
                        context.startService(intent);
                    }
                        AppLog.appendDebug("job service start going ok");
                }catch(Exception ex){
                    AppLog.logErrorLocal("BriroDorGoingService start failed,", ex);
                }
            }
        }).start();
    }

    /**
     * The periodic "short" job (LanrenJobService starts these services again, also after a reboot)
     * and the periodic work (AlarmWorker re-arms the rules' alarms). The job id lies above the low
     * ids that WorkManager gives its own jobs.
     */
    private static void scheduleKeepAlive(Context context) {
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs.getPendingJob(KEEP_ALIVE_JOB_ID) == null) {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("type", "short");
            jobs.schedule(new JobInfo.Builder(KEEP_ALIVE_JOB_ID, new ComponentName(context, LanrenJobService.class))
                    .setPeriodic(15 * 60 * 1000L).setPersisted(true).setExtras(extras).build());
        }
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("alarm_worker", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(AlarmWorker.class, 15, TimeUnit.MINUTES).build());
    }

    public static void initServices(Context context) {
        AutoSwitch.isAutoSwitchOn(context);
    }

    public static void reloadServices(Context context) {
        AutoSwitch.isAutoSwitchOn(context);
    }
}
