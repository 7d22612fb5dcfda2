/*
 * Arms and disarms one exact alarm for the next pending SMS task, which SmsTaskDao supplies afresh
 * on each call. Both paths build the broadcast through buildPendingIntent, so a cancel reaches the
 * alarm only while that same task is still next. When it fires, AlarmReceiver gets a TASK
 * broadcast carrying the task id.
 */
package com.brirodor.smslater.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.receivers.AlarmReceiver;

public class SmsTaskAlarm {
    /**
     * Returns false and cancels nothing when no task is pending.
     */
    public static boolean cancelTask(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SmsTask task = SmsTaskDao.getNextTask(context);
        if (task == null) {
            AppLog.logDebug(context, "sms task cancel skipped: no pending task");
            return false;
        }

        PendingIntent pendingIntent = buildPendingIntent(context, task.getTaskId());
        alarmManager.cancel(pendingIntent);
        AppLog.logDebug(context, "sms task alarm cancelled: taskId=" + task.getTaskId()
                + ",executeAt=" + TimeUtils.formatDateTime(task.getExecuteAtMillis()));
        return true;
    }

    /**
     * Alarms are matched by the intent's target and request code, not its extras, so scheduling
     * and cancelling must build it identically. The long id is cast to int, e.g. 4294967295
     * becomes -1.
     */
    private static PendingIntent buildPendingIntent(Context context, long taskId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("TYPE", "TASK");
        intent.putExtra("TASK_ID", taskId);
        return PendingIntent.getBroadcast(context, (int) taskId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleTask(Context context) {
        SmsTask task = SmsTaskDao.getNextTask(context);
        if (task == null) {
            AppLog.logDebug(context, "sms task schedule skipped: no pending task");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildPendingIntent(context, task.getTaskId());
        long now = System.currentTimeMillis();
        // A due or overdue task is pushed one second ahead, e.g. executeAt = now - 5000 gives now
        // + 1000; setting the same PendingIntent again replaces its earlier alarm.
        long scheduledAt = task.getExecuteAtMillis() <= now ? now + 1000 : task.getExecuteAtMillis();
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledAt, pendingIntent);
        AppLog.logDebug(context, "sms task scheduled: taskId=" + task.getTaskId()
                + ",originalExecuteAt=" + TimeUtils.formatDateTime(task.getExecuteAtMillis())
                + ",scheduledAt=" + TimeUtils.formatDateTime(scheduledAt)
                + ",status=" + task.getStatus()
                + ",contentLength=" + (task.getContent() != null ? task.getContent().length() : 0)
                + ",alarmApi=" + "setExact");
    }
}
