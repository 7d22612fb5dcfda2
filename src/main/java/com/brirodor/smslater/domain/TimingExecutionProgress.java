/*
 * Immutable snapshot of a timing rule's execution: ids, timestamps, the most recent target, an
 * overall State, per-status target counts and one Row per target. The constructor unpacks a
 * five-element counts array and wraps the row list so callers cannot modify it through this
 * object.
 */
package com.brirodor.smslater.domain;

import java.util.Collections;
import java.util.List;

public final class TimingExecutionProgress {
    public enum State { WAITING, RUNNING, PAUSED, COMPLETED, INTERRUPTED, BLOCKED, CANCELLED, NO_RECORD }
    public final TimingRule rule; public final long executionId, roundId, startedAt, nextRunAt, recentAt;
    public final String recentTarget;
    public final State state; public final boolean legacy;
    public final int pending, submitting, submitted, failed, uncertain;
    public final List<Row> rows;
    public final String ruleVersion;
    public TimingExecutionProgress(TimingRule rule, long executionId, long roundId, long startedAt, long nextRunAt, long recentAt,
                                   String recentTarget, State state, boolean legacy, int[] counts, List<Row> rows, String ruleVersion) {
        this.rule = rule; this.executionId = executionId; this.roundId = roundId; this.startedAt = startedAt;
        this.nextRunAt = nextRunAt; this.recentAt = recentAt; this.recentTarget = recentTarget; this.state = state;
        this.legacy = legacy; this.ruleVersion = ruleVersion;
        // counts must hold at least five entries, ordered like the TimingExecutionTarget status
        // codes PENDING 0 through UNCERTAIN 4. A shorter array throws
        // ArrayIndexOutOfBoundsException and a null one throws NullPointerException.
        this.pending = counts[0]; this.submitting = counts[1]; this.submitted = counts[2]; this.failed = counts[3]; this.uncertain = counts[4];
        // The wrapper is a read-only view: rows must not be null, and later changes to the
        // caller's list still show through.
        this.rows = Collections.unmodifiableList(rows);
    }
    /**
     * Pairs one target result with the historical and retryable flags and a removedTargets string.
     */
    public static final class Row {
        public final TimingExecutionTarget result; public final boolean historical, retryable; public final String removedTargets;
        public Row(TimingExecutionTarget result, boolean historical, String removedTargets, boolean retryable) {
            this.result = result; this.historical = historical; this.removedTargets = removedTargets; this.retryable = retryable;
        }
    }
}
