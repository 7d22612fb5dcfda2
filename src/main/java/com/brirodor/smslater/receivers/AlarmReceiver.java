/*
 * Handles alarm broadcasts of two kinds. An intent whose TYPE extra is "TASK" names a stored SMS
 * task: if it is still PENDING, it is marked DOING, announced by broadcast (or by starting the
 * service), saved, and task scheduling runs again. Every other intent names a timing rule through
 * its alarm-id extra. That rule passes a series of gates in a fixed order: the obsolete-trigger
 * check, the enabled flag, the rule's alarm reset, the valid time range, the master switch and the
 * free usage limit. It is then dispatched by its type, and a limit or completion notification may
 * follow. Each gate that stops the run writes a lifecycle log entry, except the obsolete-trigger
 * check.
 */
package com.brirodor.smslater.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.LanrenGoingService;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.db.TimingRuleRepository;
import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.SmsTaskStatus;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.main.SplashActivity;
import com.brirodor.smslater.utils.AndroidUtils;
import com.brirodor.smslater.utils.AnalyticsLogger;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.NotificationHelper;
import com.brirodor.smslater.utils.SmsTaskAlarm;
import com.brirodor.smslater.utils.TimeUtils;
import com.brirodor.smslater.utils.UseStatReporter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.log.TimingLogger;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Static, so every instance of this receiver shares it; onReceive uses it to look rules up by
     * their string id.
     */
    private static TimingRuleManager ruleRepository = new TimingRuleManager();

    /**
     * Returns true only when TYPE is exactly "TASK", which tells onReceive the intent was an SMS
     * task alarm and is finished; a missing or other TYPE returns false so the timing-rule path
     * runs instead.
     */
    private boolean handleSmsTaskIntent(Context context, Intent intent) {
        String type = intent.getStringExtra("TYPE");
        AppLog.logDebug(context, "alarm receiver intent type=" + type);

        if ("TASK".equals(type)) {
            // When the extra is absent the id is -1, and handleSmsTask stops early if no task is
            // found for the id it gets.
            long taskId = intent.getLongExtra("TASK_ID", -1);
            handleSmsTask(context, taskId);
            return true;
        }

        return false;
    }

    /**
     * Tap action for every notification this receiver posts: it opens SplashActivity in a new
     * task, resetting the task if needed. The request code is 0 on every call, so all these
     * notifications share one PendingIntent slot.
     */
    private PendingIntent createMainPendingIntent(Context context) {
        Intent intentReply = new Intent(context, SplashActivity.class);
        intentReply.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        return AndroidUtils.createUpdatePendingIntent(context, 0, intentReply, AndroidUtils.PendingIntentType.activity);
    }

    /**
     * Only a PENDING task goes on. Its status moves to DOING in memory, becomes FAILED if sending
     * the broadcast or starting the service throws, and is then saved in one updateTask call. Task
     * scheduling is re-run after both outcomes.
     */
    private void handleSmsTask(Context context, long taskId) {
        AppLog.logDebug(context, "sms task alarm received: taskId=" + taskId);
        SmsTask task = SmsTaskDao.getTask(context, taskId);
        if (task == null) {
            AppLog.logDebug(context, "sms task alarm ignored: task missing, taskId=" + taskId);
            return;
        }

        // Protects against duplicate or late alarms: a task that has already left PENDING is not
        // touched or saved, and scheduling is not re-run from this call.
        if (task.getStatus() != SmsTaskStatus.PENDING) {
            AppLog.logDebug(context, "sms task alarm ignored: taskId=" + taskId
                    + ",status=" + task.getStatus());
            return;
        }

        // Held in memory only; it is saved below once the broadcast outcome is known, so the
        // stored status is either DOING or FAILED.
        task.setStatus(SmsTaskStatus.DOING);

        try {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("taskId", String.valueOf(task.getTaskId()));
            AppLog.logDebug(context, "sms task broadcasting action: taskId=" + task.getTaskId());
            // Without a running service nobody hears the broadcast: the service is started with it.
            if (!BroadcastSender.sendBroadcastWithExtras(context, "com.brirodor.smslater.BC_SMSTASK_ALARMING", params)) {
                LanrenGoingService.startWithBroadcast(context, "com.brirodor.smslater.BC_SMSTASK_ALARMING", params);
            }
        } catch (Exception e) {
            // Replaces DOING, so a task whose hand-off threw is saved as FAILED rather than left
            // DOING.
            task.setStatus(SmsTaskStatus.FAILED);
            AppLog.logError(context, "sms task broadcast failed: taskId=" + task.getTaskId(), e);
        }

        SmsTaskDao.updateTask(context, task);
        AppLog.logDebug(context, "sms task status updated after alarm: taskId="
                + task.getTaskId() + ",status=" + task.getStatus());
        // Runs after the save, for both success and failure.
        SmsTaskAlarm.scheduleTask(context);

    }

    /**
     * Called from the five-second timer in onReceive; the body text comes from
     * DeviceUtils.buildRuleTitle, and tapping the notification opens the app's splash screen.
     */
    private void notifyTimingRule(Context context, TimingRule rule, Long aLong) {
        NotificationHelper.showTextNotification(context, context.getString(R.string.timing_rule_sent), DeviceUtils.buildRuleTitle(context, rule), createMainPendingIntent(context));
    }

    /**
     * Sends SMS task alarms to handleSmsTask. Every other intent is treated as a timing-rule
     * alarm, and each gate below returns early when it fails.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent==null) {
            AppLog.logDebug(context, "alarm receiver ignored null intent");
            return;
        }
        // Fetched before branching; only cancelAndSet on the timing-rule path uses it.
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (handleSmsTaskIntent(context, intent))
            return;

        App app = (App)context.getApplicationContext();
        final String alarmId = intent.getStringExtra("com.brirodor.smslater.EXTRA_ALARM_ID");
        // String.valueOf turns a missing extra into the text "null", so the lookup gets that
        // string rather than a null id.
        final TimingRule tr = ruleRepository.getRule(context, String.valueOf(alarmId));

        final String t = intent.getStringExtra("com.brirodor.smslater.EXTRA_ALARM_TIME");
        // A missing or empty time extra becomes the current epoch milliseconds as a string. The
        // same value is stored on the rule and sent in the broadcast params.
        final String triggerTime = StringUtils.isEmpty(t)? String.valueOf(System.currentTimeMillis()) : t;
        final String triggerVersion = intent.getStringExtra("com.brirodor.smslater.EXTRA_ALARM_VERSION");
        AppLog.logDebug(context, "alarm receiver got timing alarm: ruleId=" + alarmId
                + ",triggerTime=" + triggerTime + ",ruleFound=" + (tr != null));
        if (tr == null) {
            AppLog.logDebug(context, "alarm receiver ignored missing timing rule: ruleId=" + alarmId);
            return;
        }

        tr.setProp("triggerTime", triggerTime);
        tr.setProp("triggerVersion", triggerVersion);
        // A negative result marks the trigger as obsolete and ends handling here. A null or
        // non-negative result lets the alarm go on.
        final Long targetExecutionTime = TimingRuleRepository.create(context)
                .resolveTriggerExecution(tr, triggerTime, false, System.currentTimeMillis());
        if (targetExecutionTime != null && targetExecutionTime < 0L) {
            AppLog.logDebug(context, "obsolete timing alarm ignored: ruleId=" + alarmId);
            return;
        }
        // Counted once from the rule's send-target JSON and reused by every lifecycle log below.
        final int targetCount = TimingLogger.countTargets(tr.getSendTargetListJson());
        // These aliases refer to the same objects as tr and context; the blocked-path logs use
        // them.
        final TimingRule loggedRule = tr;
        final Context loggedContext = context;
        TimingLogger.logRuleLifecycle(context, tr, "triggered", tr.getKey(context, true), targetCount, 0, 0, targetCount, null, "规则到点触发，等待执行");
        if (!tr.isEnable()) {
            AppLog.logDebug(context, "alarm receiver ignored disabled timing rule: ruleId=" + alarmId
                    + ",type=" + tr.getType());
            TimingLogger.logRuleLifecycle(loggedContext, loggedRule, "blocked", loggedRule.getKey(loggedContext, true), targetCount, 0, 0, targetCount, null, "规则已禁用，未执行");
            return;
        }
        // Placed after the enabled check but before the time-range, switch and limit gates. A
        // disabled rule never reaches this call, while a rule blocked by any later gate still goes
        // through it with the AlarmManager.
        tr.cancelAndSet(null, context, am);
        AppLog.logInfo("TimingRule " + tr.getName() + " alarmed");
                // fall back to the current time when the trigger time isn't numeric
        long alarmedTime;
                try{
                    alarmedTime = Long.parseLong(triggerTime);
                } catch (NumberFormatException e) {
                    alarmedTime = System.currentTimeMillis();
                }
        // alarmedTime is the parsed trigger time, so the range check judges when the alarm was due
        // rather than when it arrived.
        if (!TimeUtils.matchesTimingRule(context, alarmedTime, tr)) {
            AppLog.logDebug(context, "alarm receiver skipped timing rule outside valid time range: ruleId=" + tr.getId());
            TimingLogger.logRuleLifecycle(loggedContext, loggedRule, "blocked", loggedRule.getKey(loggedContext, true), targetCount, 0, 0, targetCount, null, "不在规则有效期内，未执行");
            return;
        }

        // The device-wide automation switch. When it is off, every rule is blocked and the failure
        // is reported to analytics.
        if (!DeviceUtils.isAutoSwitch(context)) {
            AppLog.logDebug(context, "alarm receiver blocked by system switch: ruleId=" + tr.getId()
                    + ",type=" + tr.getType());
            AnalyticsLogger.logRule("systemSwitchOffTriggerFailed", tr);
            TimingLogger.logRuleLifecycle(loggedContext, loggedRule, "blocked", loggedRule.getKey(loggedContext, true), targetCount, 0, 0, targetCount, null, "系统总开关已关闭，未执行");
            return;
        }
        // The run itself counts its use when done (TimingSender, PhoneUtils, RingtoneUtils, DeviceAdminHelper).
        if (LicenseManager.isNearUsageLimit(context)) {
            AppLog.logDebug(context, "alarm receiver blocked by free limit: ruleId=" + tr.getId()
                    + ",type=" + tr.getType());
            TimingLogger.logRuleLifecycle(loggedContext, loggedRule, "blocked", loggedRule.getKey(loggedContext, true), targetCount, 0, targetCount, 0, TimingLogger.parseTargets(loggedRule.getSendTargetListJson()), "因超出免费发送额度，未执行发送");
            NotificationHelper.showTextNotification(context,
                    context.getString(R.string.exceeded_limit_title),
                    context.getString(R.string.exceeded_limit_desc),
                    createMainPendingIntent(context));
            AnalyticsLogger.logRule("exceededFreeLimitTriggerFailed", tr);
            return;
        }

        // Recorded only after all gates above have passed.
        AnalyticsLogger.logRule("triggerRuleSuccess", tr);

        // Types 3, 4, 8 and 6 are broadcast directly, and types 5, 9 and 2 take a wake lock first.
        // Any other type sends nothing here but still reaches the notification logic below.
        if (tr.getType() == 3
                || tr.getType() == 4
                || tr.getType() == 8
                || tr.getType() == 6) {
            final Map<String, String> params = new HashMap<String, String>();
            params.put("id", tr.getId());
            params.put("time", triggerTime);
            params.put("version", triggerVersion);
            AppLog.logDebug(context, "alarm receiver broadcasting timing action: ruleId=" + tr.getId()
                    + ",type=" + tr.getType());
            if (!BroadcastSender.sendBroadcastWithExtras(context, "com.brirodor.smslater.BC_ALARMING", params)) {
                LanrenGoingService.startWithBroadcast(context, "com.brirodor.smslater.BC_ALARMING", params);
            }
        } else if (tr.getType() == 5 || tr.getType() == 9 || tr.getType() == 2) {
            // Keeps the CPU awake before handing these rule types to the broadcast or the service.
            DeviceUtils.acquireWakeLock(context);

            final Map<String, String> params = new HashMap<String, String>();
            params.put("id", tr.getId());
            params.put("time", triggerTime);
            params.put("version", triggerVersion);
            AppLog.logDebug(context, "alarm receiver broadcasting foreground timing action: ruleId=" + tr.getId()
                    + ",type=" + tr.getType());
            if (!BroadcastSender.sendBroadcastWithExtras(context, "com.brirodor.smslater.BC_ALARMING", params)) {
                LanrenGoingService.startWithBroadcast(context, "com.brirodor.smslater.BC_ALARMING", params);
            }
        }

        // Runs for every rule that passed the gates. Without a valid license and with a monthly
        // count above 3, the limit notification replaces the completion notice. For example, a
        // count of 4 shows the limit notice, while a count of 3 falls through to the
        // notify-after-trigger check.
        int monthCount = UseStatReporter.getAutoReplyMonthCount(context);
        if (!LicenseManager.isLicenseValid(context) && monthCount > 3) {
            NotificationHelper.showTextNotification(context,
                    context.getString(R.string.exceeded_limit_title),
                    context.getString(R.string.exceeded_limit_desc),
                    createMainPendingIntent(context));
        } else if (tr.isNotifyAfterTrigger()) {

            // Waits five seconds, then posts the completion notification on the main thread. The
            // subscription is not stored, so nothing here cancels it.
            Observable
                    .timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> notifyTimingRule(context, tr, value));
        }
    }
}
