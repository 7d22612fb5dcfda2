/*
 * Retries a failed send to one target of a timing rule's execution. retryFailedSend checks the
 * caller's gate, then re-reads progress to confirm the target is retryable, the execution id and
 * rule version still match, and sending is enabled. It then takes a send time from the policy.
 * Inside a RuleSwitch for the rule, it blocks the execution, waits for running work to drain and
 * hands the target to TimingExecutionResumer, whose callback may schedule a continuation alarm.
 * create wires the production policy and ContinuationAlarms; the constructor accepts any
 * implementations.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.TimingExecutionResumer;
import com.brirodor.smslater.db.TimingProgressQuery;
import com.brirodor.smslater.db.TimingRuleRepository;
import com.brirodor.smslater.domain.TimingExecutionProgress;
import com.brirodor.smslater.domain.TimingRule;

public final class TimingRetrier {
    private final TimingProgressQuery progressDb;
    private final TimingRuleRepository executionDb;
    private final TimingExecutionResumer sender;
    private final SendingPolicy policy;
    private final ContinuationScheduler scheduler;

    /**
     * isEnabled gates every retry; nextSendTime returns the millisecond time to send, where a
     * value of 0 or less means no allowed time.
     */
    public interface SendingPolicy {
        boolean isEnabled();

        long nextSendTime(TimingRule rule);
    }

    public interface ContinuationScheduler {
        void schedule(long executionId, long resumeAt);

        void cancel(long executionId);
    }

    public TimingRetrier(TimingProgressQuery progressDb, TimingRuleRepository executionDb,
                         TimingExecutionResumer sender, SendingPolicy policy, ContinuationScheduler scheduler) {
        this.progressDb = progressDb;
        this.executionDb = executionDb;
        this.sender = sender;
        this.policy = policy;
        this.scheduler = scheduler;
    }

    public static TimingRetrier create(Context context) {
        // The anonymous implementations below capture the application context, so they do not hold
        // on to an activity.
        Context appContext = context.getApplicationContext();
        return new TimingRetrier(TimingProgressQuery.create(appContext), TimingRuleRepository.create(appContext),
                TimingExecutionResumer.create(appContext), new SendingPolicy() {
            @Override
            public boolean isEnabled() {
                return DeviceUtils.isAutoSwitch(appContext);
            }

            @Override
            public long nextSendTime(TimingRule rule) {
                long now = System.currentTimeMillis();
                // Sends at once if the current moment already satisfies the rule, otherwise at the
                // rule's next matching time.
                return TimeUtils.matchesTimingRule(appContext, now, rule) ? now : TimeUtils.nextRuleTime(now, rule);
            }
        }, new ContinuationScheduler() {
            @Override
            public void schedule(long executionId, long resumeAt) {
                ContinuationAlarms.scheduleContinuation(appContext, executionId, resumeAt);
            }

            @Override
            public void cancel(long executionId) {
                ContinuationAlarms.cancelContinuation(appContext, executionId);
            }
        });
    }

    /**
     * The one-element array lets the lambda in retryFailedSend record that a continuation was
     * scheduled, since captured locals must be effectively final.
     */
    private void markAndSchedule(boolean[] scheduled, long executionId, long resumeAt) {
        scheduled[0] = true;
        scheduler.schedule(executionId, resumeAt);
    }

    public boolean retryFailedSend(String ruleId, long executionId, String target, String ruleVersion,
                                   boolean gateOpen) throws InterruptedException {
        // A closed gate returns false without touching storage; every later refusal throws
        // instead, and success returns true.
        if (!gateOpen) {
            return false;
        }
        TimingExecutionProgress progress = progressDb.getProgress(ruleId);
        boolean retryableTarget = false;
        for (TimingExecutionProgress.Row row : progress.rows) {
            if (row.result.target.equals(target) && row.retryable) {
                retryableTarget = true;
            }
        }
        // The caller's execution id and rule version must equal the freshly read progress, so a
        // retry aimed at an older execution or an edited rule is refused.
        if (!retryableTarget || progress.executionId != executionId || !progress.ruleVersion.equals(ruleVersion)
                || !policy.isEnabled()) {
            throw new IllegalStateException("Refresh progress; enable sending before retrying");
        }
        long sendAt = policy.nextSendTime(progress.rule);
        // Checked before the switch is opened, so a rule with no sending time never blocks its
        // execution.
        if (sendAt <= 0) {
            throw new IllegalStateException("No allowed sending time; edit the rule first");
        }
        // try-with-resources closes the RuleSwitch on both the return and the rethrow paths.
        try (RuleSwitches.RuleSwitch ruleSwitch = RuleSwitches.beginSwitch(ruleId)) {
            executionDb.blockExecutionChecked(ruleId, executionId, ruleVersion);
            // Runs after the execution is blocked and before resuming, with the wait bounded at
            // 30,000 ms.
            ruleSwitch.awaitDrained(30_000);
            TimingRetrier retrier = this;
            boolean[] continuationScheduled = new boolean[]{false};
            try {
                retrier.sender.resumeTarget(ruleId, executionId, target, ruleVersion, sendAt,
                        (nextExecutionId, nextSendTime) -> retrier.markAndSchedule(
                                continuationScheduled, nextExecutionId, nextSendTime));
                return true;
            } catch (RuntimeException error) {
                // undo the continuation alarm if it was already scheduled before the failure
                if (continuationScheduled[0]) {
                    try {
                        retrier.scheduler.cancel(executionId);
                    } catch (RuntimeException cleanupError) {
                        // A failed cancel is attached as suppressed, so the original error is
                        // still the one rethrown.
                        error.addSuppressed(cleanupError);
                    }
                }
                throw error;
            }
        }
    }
}
