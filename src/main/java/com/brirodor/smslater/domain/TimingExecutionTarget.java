/*
 * Immutable record of one target's status code and update time; codes 0 to 4 follow the order of
 * the counts array in TimingExecutionProgress.
 */
package com.brirodor.smslater.domain;

public final class TimingExecutionTarget {
    public static final int PENDING = 0, SUBMITTING = 1, SUBMITTED = 2, FAILED = 3, UNCERTAIN = 4;
    public final String target; public final int status; public final long updatedAt;
    public TimingExecutionTarget(String target, int status, long updatedAt) { this.target=target;this.status=status;this.updatedAt=updatedAt; }
}
