/*
 * Claims a target for a task, runs the checker and records the outcome: 2 when the check passes, 3
 * when it returns false, and 4 when it throws. A failed claim returns -1 and records nothing.
 */
package com.brirodor.smslater.utils;

import com.brirodor.smslater.db.TimingTargetStore;

public final class TaskStatusHelper {
    private TaskStatusHelper() {}

    public interface TaskChecker {
        boolean check();
    }

    public static int runAndRecord(TimingTargetStore store, long taskId, String target, TaskChecker checker) {
        if (!store.claimTarget(taskId, target)) {
            return -1;
        }

        int status = 3;
        try {
            status = checker.check() ? 2 : 3;
        } catch (Exception e) {
            status = 4;
        }

        store.recordSubmission(taskId, target, status);
        return status;
    }
}
