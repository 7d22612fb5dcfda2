package com.brirodor.smslater.db;

import android.content.Context;

import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.SmsTaskStatus;

import java.util.List;

/**
 * Task database operator
 */
public class SmsTaskDao {

    /**
     * delete all tasks
     * @param context application context
     */
    public static void deleteAllTasks(Context context) {
        // Removes every task, whatever its status.
        SmsTaskDb.getInstance(context).deleteAll();
    }

    /** mark all pending tasks as done
     *
     * @param context application context
     */
    public static void markPendingAsDone(Context context) {
        // Done tasks are no longer returned by getNextTask.
        SmsTaskDb.getInstance(context).updateStatus(SmsTaskStatus.PENDING.ordinal(), SmsTaskStatus.DONE.ordinal());
    }

    /** get task by id
     *
     * @param context   application context
     * @param taskId task id
     * @return SmsTask instance or null if not found
     */
    public static SmsTask getTask(Context context, long taskId) {
        return SmsTaskDb.getInstance(context).getTaskById(taskId);
    }

    /**
     * Get the next task to be executed which is pending
     * @param context   application context
     * @return SmsTask instance or null if no pending task
     */
    public static SmsTask getNextTask(Context context) {
        // Returns the earliest pending task even if its time has not come yet.
        return SmsTaskDb.getInstance(context).getNextPendingTask(System.currentTimeMillis());
    }

    public static void insertTasks(Context context, List<SmsTask> tasks) {
        // The result of insertTasks is discarded.
        SmsTaskDb.getInstance(context).insertTasks(tasks);
    }

    /** Pause all pending tasks
     *
     * @param context application context
     */
    public static void pausePendingTasks(Context context) {
        // Paused tasks are skipped by getNextTask until they are resumed.
        SmsTaskDb.getInstance(context).updateStatus(SmsTaskStatus.PENDING.ordinal(), SmsTaskStatus.PAUSED.ordinal());
    }

    /** Resume all paused tasks
     *
     * @param context application context
     */
    public static void resumePausedTasks(Context context) {
        // Resumes every paused task, not only those paused by pausePendingTasks.
        SmsTaskDb.getInstance(context).updateStatus(SmsTaskStatus.PAUSED.ordinal(), SmsTaskStatus.PENDING.ordinal());
    }

    /** Update a task
     *
     * @param context application context
     * @param task the task to update
     */
    public static void updateTask(Context context, SmsTask task) {
        // The row count is discarded, so a task without an id is ignored without notice.
        SmsTaskDb.getInstance(context).updateTask(task);
    }
}
