/*
 * Turns timing-rule execution data into display strings. All helpers are static and hold no state,
 * and the private constructor prevents instances. describeProgress builds on describeState and
 * adds the rule type label and the per-status counts from a TimingExecutionProgress.
 */
package com.brirodor.smslater.ui.timing;

import android.content.Context;

import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.TimingExecutionProgress;
import com.brirodor.smslater.domain.TimingExecutionTarget;

import java.text.DateFormat;
import java.util.Date;

/** Formatting helpers for timing rule execution texts. */
final class TimingTexts {

    private TimingTexts() {
    }

    static String formatTimestamp(long value) {
        // Zero or negative values print an em dash; others use the default locale's date-time
        // format.
        if (value <= 0L) {
            return "\u2014";
        }
        return DateFormat.getDateTimeInstance().format(new Date(value));
    }

    static String describeState(Context context, TimingExecutionProgress progress) {
        int resourceId;
        switch (progress.state) {
            case RUNNING:
                resourceId = R.string.execution_running;
                break;
            case COMPLETED:
                resourceId = R.string.execution_completed;
                break;
            case PAUSED:
                resourceId = R.string.execution_paused;
                break;
            case INTERRUPTED:
                resourceId = R.string.execution_interrupted;
                break;
            case BLOCKED:
                resourceId = R.string.execution_blocked;
                break;
            case CANCELLED:
                resourceId = R.string.execution_cancelled;
                break;
            case NO_RECORD:
                resourceId = R.string.execution_no_record;
                break;
            // Any state not listed above reads as not started.
            default:
                resourceId = R.string.execution_not_started;
                break;
        }
        // A disabled rule gets the disabled label and a middle dot in front, as in "<disabled> ·
        // <running>".
        String disabledPrefix = progress.rule.isEnable() ? "" : context.getString(R.string.disabled) + " \u00b7 ";
        return disabledPrefix + context.getString(resourceId);
    }

    static String describeProgress(Context context, TimingExecutionProgress progress) {
        // Rule type 8 is labelled auto reply; every other type is labelled scheduled send.
        String typeLabel = context.getString(progress.rule.getType() == 8
                ? R.string.timing_bundle_type_auto_reply
                : R.string.timing_bundle_type_scheduled_send);
        // The format string gets the state and type joined by a middle dot, then the counts in the
        // order submitted, failed, pending, submitting, uncertain.
        return context.getString(R.string.recent_rule_summary,
                describeState(context, progress) + " \u00b7 " + typeLabel,
                progress.submitted,
                progress.failed,
                progress.pending,
                progress.submitting,
                progress.uncertain
        );
    }

    static String frequencyLabel(Context context, int frequency) {
        // Codes 1 to 4 have their own labels; 0, negatives and any other value read as daily.
        switch (frequency) {
            case 1:
                return context.getString(R.string.frequency_once);
            case 2:
                return context.getString(R.string.frequency_weekly);
            case 3:
                return context.getString(R.string.frequency_monthly);
            case 4:
                return context.getString(R.string.frequency_yearly);
            default:
                return context.getString(R.string.frequency_daily);
        }
    }

    static String statusLabel(Context context, int status) {
        // Send status codes of TimingExecutionTarget: 0 pending, 1 submitting, 2 submitted,
        // 3 failed, 4 uncertain.
        switch (status) {
            case TimingExecutionTarget.SUBMITTING:
                return context.getString(R.string.timing_target_status_submitting);
            case TimingExecutionTarget.SUBMITTED:
                return context.getString(R.string.timing_target_status_submitted);
            case TimingExecutionTarget.FAILED:
                return context.getString(R.string.timing_target_status_failed);
            case TimingExecutionTarget.UNCERTAIN:
                return context.getString(R.string.timing_target_status_uncertain);
            // Pending is the default, so an unknown code also shows as pending.
            default:
                return context.getString(R.string.timing_target_status_pending);
        }
    }
}
