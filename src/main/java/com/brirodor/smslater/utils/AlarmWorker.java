/*
 * Runs as a WorkManager job that logs its start and then asks AlarmUtils to reschedule every rule,
 * using the context it was constructed with.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AlarmWorker extends Worker {
    private final Context context;

    public AlarmWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
        this.context = appContext;
    }

    @Override
    public Result doWork() {
        // When the context is null the rescheduling is skipped, yet the job still reports success.
        if (context != null) {
            AppLog.logInfo("worker started"); // 使用 Logger 记录日志
            AlarmUtils.rescheduleAllRules(context);
        }
        return Result.success();
    }
}
