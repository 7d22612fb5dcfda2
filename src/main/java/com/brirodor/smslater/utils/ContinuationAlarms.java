/*
 * Sets and clears exact wake-up alarms that deliver a broadcast to TimingRuleContinuationReceiver,
 * carrying the execution id under "timing_execution_id". Both operations rebuild the PendingIntent
 * from the id with the same receiver and request code. That shared construction is what lets
 * cancelContinuation match the alarm that scheduleContinuation set.
 */
package com.brirodor.smslater.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brirodor.smslater.receivers.TimingRuleContinuationReceiver;

public final class ContinuationAlarms {
    private ContinuationAlarms() {
    }

    public static void scheduleContinuation(Context context, long executionId, long resumeAt) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildContinuationIntent(context, executionId);
        // Cancelling first leaves at most one pending alarm for this request code, so a reschedule
        // replaces rather than adds.
        manager.cancel(pendingIntent);
        manager.setExact(AlarmManager.RTC_WAKEUP, resumeAt, pendingIntent);
        AppLog.logDebug(context, "timing continuation scheduled: executionId=" + executionId + ",resumeAt=" + TimeUtils.formatDateTime(resumeAt));
    }

    public static void cancelContinuation(Context context, long executionId) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(buildContinuationIntent(context, executionId));
    }

    private static PendingIntent buildContinuationIntent(Context context, long executionId) {
        Intent intent = new Intent(context, TimingRuleContinuationReceiver.class);
        intent.putExtra("timing_execution_id", executionId);
        // The request code folds the 64-bit id into an int by XOR-ing its high and low halves, as
        // Long.hashCode does: id 5 gives 5, and id 0x100000002 gives 1 ^ 2 = 3.
        return AndroidUtils.createPendingIntent(context, (int) (executionId ^ (executionId >>> 32)), intent,
                PendingIntent.FLAG_UPDATE_CURRENT, AndroidUtils.PendingIntentType.broadcast);
    }
}
