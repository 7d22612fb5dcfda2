/*
 * Runs timed rule sends and one-off SMS tasks. The public entry points check the monthly quota and
 * the "autoswitch" setting, then either send an SmsTask at once or hand a rule to a worker on the
 * RxJava io scheduler. The worker reloads the stored rule, or uses the snapshot a continuation
 * carries, and claims an execution through both an in-memory key set and the execution DAO. It
 * then walks the normalized targets and dispatches each one by rule type, saving counts as it
 * goes. When the rule's time range ends mid-run, it pauses into a continuation with the remaining
 * targets. The static locks, the claimed-key set and the request-code counter are shared by every
 * caller in the process.
 */
package app.log;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;

import com.google.gson.Gson;
import com.brirodor.base.utils.ContactUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.db.TimingRuleRepository;
import com.brirodor.smslater.db.TimingTargetStore;
import com.brirodor.smslater.domain.SendMailRequest;
import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.SmsTaskStatus;
import com.brirodor.smslater.domain.TimingExecutionTarget;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.utils.AndroidUtils;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.ContinuationAlarms;
import com.brirodor.smslater.utils.EmailSendDispatcher;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.RandomUtils;
import com.brirodor.smslater.utils.RuleSwitches;
import com.brirodor.smslater.utils.TaskStatusHelper;
import com.brirodor.smslater.utils.TelebotTaskSender;
import com.brirodor.smslater.utils.TimeUtils;
import com.brirodor.smslater.utils.TimingRuleUtils;
import com.brirodor.smslater.utils.UseStatReporter;
import com.brirodor.smslater.utils.WxUtils;
import com.zhaocw.wozhuan3.common.domain.wx.SendWxRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

public class TimingSender {

    private static Object sendLock = new Object();
    private static Object smsLock = new Object();
    /**
     * Guards claimedExecutionKeys. It is also held while a rule is handed to the scheduler and
     * while an SmsTask is sent, so those two steps never overlap with each other or with a claim
     * check.
     */
    private static Object executionLock = new Object();
    /**
     * Execution keys of runs in progress in this process. claimExecution adds a key only after the
     * DAO accepts it; releaseClaim and onExecutionCompleted remove it. A key left here makes every
     * later claim for the same execution fail with in_memory_running.
     */
    private static final Set claimedExecutionKeys = new HashSet<>();
    /**
     * Source of PendingIntent request codes. All sent intents share one action, so a distinct code
     * per part keeps one FLAG_ONE_SHOT intent from matching another.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(1);
    /**
     * Used to reload the stored rule by id, so the worker sends what is saved now rather than the
     * object the caller passed in.
     */
    private static final TimingRuleManager ruleStore = new TimingRuleManager();
    /**
     * Used for deep copies of a rule (a JSON round trip) and to serialize the continuation rule
     * stored with a paused execution.
     */
    private static final Gson gson = new Gson();

    /**
     * Builds the text with an optional contact-name prefix, splits it into SMS parts and creates
     * one sent PendingIntent per part. It then sends through the default manager or the manager
     * for the given subscription. Exceptions from the send call reach the caller; in runSendWorker
     * they are counted as a failed target.
     */
    private static boolean dispatchRuleSms(Context context, TimingRule rule, String phone, boolean retry, SubscriptionInfo subscriptionInfo) {
        ArrayList parts;
        String content = withContactPrefix(context, rule, phone, DeviceUtils.buildSmsContent(context, rule));
        SmsManager smsManager = SmsManager.getDefault();
        try {
            // divideMessage can throw on odd input such as null content. The fallback sends the
            // whole text as a single part, so a send is still attempted.
            parts = smsManager.divideMessage(content);
            AppLog.logDebug(context, "divided parts=" + parts.size() + ",for rule:" + rule.getName());
        } catch (Exception e) {
            parts = new ArrayList();
            parts.add(content);
            AppLog.logDebug(context, "divided2 parts=" + parts.size() + ",for rule:" + rule.getName());
        }
        AppLog.logDebug(context, "really sending sms by rule: ruleId=" + rule.getId() + ",type=" + rule.getType() + ",contentLength=" + (content == null ? 0 : content.length()) + ",parts=" + parts.size());
        int size = parts.size();
        ArrayList<PendingIntent> sentIntents = new ArrayList();
        for (int i = 0; i < size; i++) {
            Intent intent = new Intent("com.wozhuan.SMS_SENT");
            // Only the last part's intent carries the full message and the phone number, so a
            // three-part message gives two bare intents and one with extras.
            if (i == size - 1) {
                intent.putExtra("LAST_PART", "true");
                intent.putExtra("message", content);
                intent.putExtra("toPhoneNumber", phone);
            }
            sentIntents.add(AndroidUtils.createPendingIntent(context, nextRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT, AndroidUtils.PendingIntentType.broadcast));
        }
        // Per-subscription managers need API 22. Below that, or with no SIM chosen, the default
        // SIM is used.
        if (subscriptionInfo == null || Build.VERSION.SDK_INT < 22) {
            AppLog.logDebug(context, "real sending sms to " + phone + ",content:" + content);
            smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, null);
        } else {
            sendMultipartWithSubscription(phone, parts, sentIntents, subscriptionInfo);
        }
        // The result only means the message was handed to SmsManager; the outcome arrives later
        // through the sent intents.
        return true;
    }

    /**
     * Does nothing below API 22, so callers must already have chosen this path only on 22 or
     * later; both callers check the level first.
     */
    private static void sendMultipartWithSubscription(String phone, ArrayList parts, ArrayList sentIntents, SubscriptionInfo subscriptionInfo) {
        if (Build.VERSION.SDK_INT >= 22) {
            SmsManager.getSmsManagerForSubscriptionId(subscriptionInfo.getSubscriptionId()).sendMultipartTextMessage(phone, null, parts, sentIntents, null);
        }
    }

    private static boolean dispatchRuleSmsWithSim(Context context, TimingRule rule, String phone, boolean retry, SubscriptionInfo subscriptionInfo) {
        return dispatchRuleSms(context, rule, phone, retry, subscriptionInfo);
    }

    /**
     * The "manual" source exempts the run from the rule's execution time range and is passed as
     * the manual flag when the trigger execution is resolved.
     */
    public static void triggerManualSend(Context context, TimingRule rule, boolean retry) {
        scheduleTimingSend(context, rule, retry, (String) null, "manual");
    }

    /**
     * Alarm runs are bound to the rule's time range. triggerTime ties the run to one scheduled
     * firing.
     */
    public static void triggerAlarmSend(Context context, TimingRule rule, boolean retry, String triggerTime) {
        scheduleTimingSend(context, rule, retry, triggerTime, "alarm");
    }

    /**
     * Gates every timed run. A missing triggerTime falls back to the rule's otherProps. The
     * monthly quota blocks the run, and only an "autoswitch" value that Boolean.valueOf reads as
     * true lets it through. For example, null, "1" or "yes" block it, while "TRUE" passes. A
     * blocked run is logged with all targets remaining and zero successes.
     */
    private static void scheduleTimingSend(Context context, TimingRule rule, boolean retry, String triggerTime, String source) {
        // With triggerTime null and otherProps {"triggerTime":"12345"}, the value becomes "12345".
        // A non-empty argument always wins.
        String resolvedTriggerTime2 = StringUtils.isEmpty(triggerTime) && rule.getOtherProps() != null ? (String) rule.getOtherProps().get("triggerTime") : triggerTime;
        AppLog.logDebug(context, "timing send requested: source=" + source + ",ruleId=" + rule.getId() + ",type=" + rule.getType() + ",retry=" + retry + ",triggerTime=" + (resolvedTriggerTime2 == null ? "null" : resolvedTriggerTime2) + ",targetCount=" + countTargets(rule.getSendTargetListJson()) + ",contentLength=" + (rule.getContent() == null ? 0 : rule.getContent().length()));
        if (isMonthlyQuotaExceeded(context)) {
            AppLog.logDebug(context, "timing send rejected: source=" + source + ",ruleId=" + rule.getId() + ",reason=month_free_count_exceeded");
            TimingLogger.logRuleLifecycle(context, rule, "blocked", rule.getKey(context, true), countTargets(rule.getSendTargetListJson()), 0, 0, countTargets(rule.getSendTargetListJson()), null, "\u8d85\u51fa\u672c\u6708\u514d\u8d39\u53d1\u9001\u989d\u5ea6\uff0c\u672a\u6267\u884c");
            return;
        }
        if (sendLock == null) {
            sendLock = new Object();
        }
        String autoSwitch = SettingsStore.getInstance(context).getValue("autoswitch");
        if (autoSwitch != null && Boolean.valueOf(autoSwitch).booleanValue()) {
            // The lock covers only subscribing on the io scheduler; the send loop itself runs
            // later on a worker thread, after this lock is released.
            synchronized (executionLock) {
                scheduleRuleAsync(rule, context, retry, resolvedTriggerTime2, source);
            }
            return;
        }
        AppLog.logDebug(context, "timing send rejected: source=" + source + ",ruleId=" + rule.getId() + ",reason=auto_switch_off");
        TimingLogger.logRuleLifecycle(context, rule, "blocked", rule.getKey(context, true), countTargets(rule.getSendTargetListJson()), 0, 0, countTargets(rule.getSendTargetListJson()), null, "\u7cfb\u7edf\u603b\u5f00\u5173\u5df2\u5173\u95ed\uff0c\u672a\u6267\u884c");
    }

    /**
     * Sends one stored SmsTask at once on the calling thread, without the claim or progress
     * tracking that rules use. The quota and the "autoswitch" setting are checked as for rules,
     * but rejections here are only logged at debug level.
     */
    public static void sendSmsTask(Context context, SmsTask task, boolean retry) {
        if (isMonthlyQuotaExceeded(context)) {
            AppLog.logDebug(context, "month free count exceeded.");
            return;
        }
        if (sendLock == null) {
            sendLock = new Object();
        }
        AppLog.logDebug(context, "start send message by smstask: taskId=" + task.getTaskId() + ",retry=" + retry + ",contentLength=" + (task.getContent() == null ? 0 : task.getContent().length()));
        String autoSwitch = SettingsStore.getInstance(context).getValue("autoswitch");
        if (autoSwitch == null || !Boolean.valueOf(autoSwitch).booleanValue()) {
            AppLog.logDebug(context, "auto switch is off,send sms cancelled for smstask " + task.getTaskId());
            return;
        }
        synchronized (executionLock) {
            // Passing no subscription always takes the default-manager path, which marks the task
            // DONE and broadcasts the update.
            sendSmsTaskParts(context, task, task.getPhone(), null);
        }
    }

    /**
     * Continuations never count as retries. The source string makes the worker use the snapshot
     * rule carrying only the remaining targets, but it still aborts if the stored rule has since
     * been deleted or disabled.
     */
    public static void continueTimingSend(Context context, TimingRule rule, String triggerTime) {
        scheduleTimingSend(context, rule, false, triggerTime, "continuation");
    }

    /**
     * Returns false for an empty target, empty rule content, an exceeded quota or any exception
     * while building or dispatching. True means only that the request was handed to
     * EmailSendDispatcher.
     */
    public static boolean sendEmailForRule(Context context, String target, TimingRule rule) {
        if (StringUtils.isEmpty(target) || StringUtils.isEmpty(rule.getContent()) || isMonthlyQuotaExceeded(context)) {
            return false;
        }
        try {
            SendMailRequest sendMailRequest = new SendMailRequest();
            sendMailRequest.setDeviceId(App.getDeviceId(context));
            long currentTimeMillis = System.currentTimeMillis();
            sendMailRequest.setSmsId(String.valueOf(currentTimeMillis));
            sendMailRequest.setSmsKey(sendMailRequest.getSmsId());
            // Math.random() * 10000 truncates to 0..9999, so with time 1000 and a draw of 0.42 the
            // request id is "5200". Ids from the same millisecond can still collide.
            sendMailRequest.setReqId(String.valueOf(currentTimeMillis + ((long) (Math.random() * 10000.0d))));
            sendMailRequest.setSubject(rule.getEmailTitle());
            sendMailRequest.setDate(TimeUtils.formatDateTimeInContext(context, currentTimeMillis));
            sendMailRequest.setSmsRecvDate(currentTimeMillis);
            sendMailRequest.setBody(DeviceUtils.buildSmsContent(context, rule));
            sendMailRequest.setRealBody(rule.getRealContent());
            sendMailRequest.setSmsFrom("");
            sendMailRequest.setTo(target);
            Map hashMap = new HashMap();
            hashMap.put("useMySubject", "true");
            sendMailRequest.setProps(hashMap);
            sendMailRequest.setSendViaSMTP(false);
            EmailSendDispatcher.sendMailWithOptions(context, sendMailRequest, false, true);
            return true;
        } catch (Exception e) {
            AppLog.logErrorLocal("error when send email." + e.getMessage(), e);
            return false;
        }
    }

    /**
     * SIM choice: a rule without a SIM binding uses the default manager. A bound rule uses its own
     * SIM unless simCard names a different one.
     */
    private static boolean realSendRuleSms(TimingRule rule, String to, Context context, boolean retry, String simCard) {
        SubscriptionInfo subscriptionInfo;
        // The quota is checked again for each target, so when it is crossed mid-run each remaining
        // target returns false and is counted as failed instead of ending the run.
        if (isMonthlyQuotaExceeded(context)) {
            return false;
        }
        if (retry) {
            AppLog.logDebug(context, "retrying to send sms to  " + to);
        }
        AppLog.logDebug(context, "real send reply by rule:" + rule.getName());
        if (!rule.isBySimCard()) {
            AppLog.logInfo("start real send SMS for rule " + rule.getName() + " to " + to);
            subscriptionInfo = null;
        } else if (simCard == null) {
            AppLog.logInfo("start real send SMS by simcard for rule " + rule.getName() + " to " + to);
            // In this class simCard always arrives as null from sendToTarget, so a SIM-bound rule
            // always uses its own SIM here.
            subscriptionInfo = DeviceUtils.getSubscriptionInfo(context, rule.getSimCard());
        } else {
            AppLog.logInfo("start real send SMS by diff simcard for rule " + rule.getName() + " to " + to);
            subscriptionInfo = DeviceUtils.getSubscriptionInfo(context, simCard);
        }
        return dispatchRuleSmsWithSim(context, rule, to, retry, subscriptionInfo);
    }

    /**
     * Returns true once the request is passed to WxUtils.forwardIfNotSent; delivery is not
     * reflected in the result.
     */
    private static boolean sendWxForRule(TimingRule rule, String wxNumber, Context context) {
        if (isMonthlyQuotaExceeded(context)) {
            return false;
        }
        WxUtils.forwardIfNotSent(context, buildWxRequest(context, rule, wxNumber));
        return true;
    }

    private static boolean runAutoReplyRule(TimingRule rule, String target, Context context) {
        if (isMonthlyQuotaExceeded(context)) {
            return false;
        }
        // The bot task goes to this one target: a copy of the rule is narrowed to it.
        TimingRule targetRule = gson.fromJson(gson.toJson(rule), TimingRule.class);
        targetRule.setSendTargetListJson(target);
        // True means the narrowed rule was handed to TelebotTaskSender, not that the bot acted on
        // it.
        TelebotTaskSender.sendRule(context, targetRule);
        return true;
    }

    /**
     * Called only after a fully successful run. It frees the in-memory claim and records the usage
     * statistics and event. An empty key skips all of this, statistics included.
     */
    private static void onExecutionCompleted(Context context, String executionKey, TimingRule timingRule) {
        if (StringUtils.isEmpty(executionKey)) {
            return;
        }
        synchronized (executionLock) {
            claimedExecutionKeys.remove(executionKey);
        }
        AppLog.logDebug(context, "timing execution claim cleared: ruleId=" + timingRule.getId() + ",executionKey=" + executionKey + ",reason=completed");
        AppLog.logDebug(context, "alarm " + executionKey + " sent ok");
        UseStatReporter.recordAlarmStat(context);
        UseStatReporter.recordAutoReplyStat(context);
        EventReporter.reportEvent("replied a message");
    }

    /**
     * Flushes counts to the DAO every 50 handled targets or after 30 seconds. For example,
     * batchCount 12 with 31000 ms since the last flush gives true, and 49 after 10 s gives false.
     */
    private static boolean shouldFlushProgress(int batchCount, long lastFlush) {
        return batchCount >= 50 || System.currentTimeMillis() - lastFlush >= 30000L;
    }

    /**
     * Applies only to non-manual runs (enforced) of rules that enforce their range during
     * execution. A null rule is never outside.
     */
    static boolean isOutsideTimeRange(TimingRule timingRule, boolean enforced, long now) {
        return enforced && timingRule != null && timingRule.isApplyTimeRangeDuringExecution() && !TimeUtils.matchesTimingRule(null, now, timingRule);
    }

    /**
     * Splits on any run of whitespace and drops empty pieces. "  a  b\nc " gives [a, b, c], while
     * null or blank text gives an empty list. Order and duplicates are kept.
     */
    static List splitTargets(String targets) {
        ArrayList list = new ArrayList();
        if (targets == null || targets.trim().isEmpty()) {
            return list;
        }
        String[] split = targets.trim().split("\\s+");
        for (String target : split) {
            if (!target.trim().isEmpty()) {
                list.add(target.trim());
            }
        }
        return list;
    }

    /**
     * Returns a claimed execution or null. Null comes back when the trigger resolves to a negative
     * id, when a resolved id has no stored row, when there is no execution key, when the key is
     * already running in memory, or when the DAO returns no execution. The in-memory check and the
     * DAO call share one lock, so two threads in this process cannot both claim a key.
     */
    private static TimingRuleExecution claimExecution(Context context, TimingRule rule, String source) {
        TimingRuleExecution execution;
        Long triggerExecutionId = TimingRuleRepository.create(context).resolveTriggerExecution(rule, rule.getOtherProps() == null ? null : (String) rule.getOtherProps().get("triggerTime"), "manual".equals(source), System.currentTimeMillis());
        // A negative resolved id is treated as a rejection and returned before any key is computed
        // or logged.
        if (triggerExecutionId != null && triggerExecutionId < 0) {
            return null;
        }
        TimingRuleExecutionDao timingRuleExecutionDao = TimingRuleExecutionDao.getInstance(context);
        TimingRuleExecution existingExecution = triggerExecutionId == null ? null : timingRuleExecutionDao.getById(triggerExecutionId.longValue());
        if (triggerExecutionId != null && existingExecution == null) {
            return null;
        }
        // A resumed execution keeps its stored key; otherwise the rule supplies one, so the same
        // firing maps to the same key each time.
        String executionKey = existingExecution == null ? rule.getKey(context, true) : existingExecution.getExecutionKey();
        if (StringUtils.isEmpty(executionKey)) {
            AppLog.logDebug(context, "timing execution claim rejected: source=" + source + ",ruleId=" + rule.getId() + ",executionKey=null,reason=missing_execution_key");
            return null;
        }
        synchronized (executionLock) {
            if (claimedExecutionKeys.contains(executionKey)) {
                AppLog.logDebug(context, "timing execution claim rejected: source=" + source + ",ruleId=" + rule.getId() + ",executionKey=" + executionKey + ",reason=in_memory_running");
                return null;
            }
            List normalizeRecipients = TimingRuleUtils.normalizeRecipients(rule, splitTargets(rule.getSendTargetListJson()));
            long currentTimeMillis = System.currentTimeMillis();
            if (rule.getOtherProps() != null && StringUtils.isNotEmpty((String) rule.getOtherProps().get("triggerTime"))) {
                try {
                    // A non-numeric triggerTime such as "abc" leaves the current time in place
                    // instead of failing the claim.
                    currentTimeMillis = Long.parseLong((String) rule.getOtherProps().get("triggerTime"));
                } catch (NumberFormatException unused) {
                }
            }
            boolean shouldDedupe = TimingRuleUtils.shouldDedupe(rule);
            if (shouldDedupe) {
                TimingTargetStore.getInstance(context);
            }
            // An existing execution resumes with its own trigger time and target count. Dedupe
            // rules create per-target rows keyed by the rule hash, and other rules store only a
            // count.
            if (existingExecution != null) {
                execution = timingRuleExecutionDao.createOrResumeExecution(executionKey, rule.getId(), existingExecution.getTriggerTime(), existingExecution.getTargetCount());
            } else if (shouldDedupe) {
                String key = TimingRuleUtils.computeRuleHash(rule);
                execution = timingRuleExecutionDao.createExecutionWithTargets(executionKey, rule.getId(), currentTimeMillis, rule.getType(), key, normalizeRecipients);
            } else {
                execution = timingRuleExecutionDao.createOrResumeExecution(executionKey, rule.getId(), currentTimeMillis, normalizeRecipients.size());
            }
            if (execution == null) {
                AppLog.logDebug(context, "timing execution claim rejected: source=" + source + ",ruleId=" + rule.getId() + ",executionKey=" + executionKey + ",reason=already_claimed");
                return null;
            }
            // The key is added only after the DAO has accepted the execution, and still under the
            // lock, so a rejected claim leaves no stale key behind.
            claimedExecutionKeys.add(executionKey);
            AppLog.logDebug(context, "timing execution claimed: source=" + source + ",ruleId=" + rule.getId() + ",executionKey=" + executionKey + ",triggerTime=" + currentTimeMillis + ",targetCount=" + normalizeRecipients.size());
            return execution;
        }
    }

    /**
     * An empty key is a no-op, so exit paths reached before any claim (key still null) can call it
     * without effect.
     */
    private static void releaseClaim(String executionKey, Context context, TimingRule timingRule, String reason) {
        if (StringUtils.isNotEmpty(executionKey)) {
            synchronized (executionLock) {
                claimedExecutionKeys.remove(executionKey);
            }
            AppLog.logDebug(context, "timing execution claim cleared: ruleId=" + timingRule.getId() + ",executionKey=" + executionKey + ",reason=" + reason);
        }
    }

    private static int countTargets(String targets) {
        return splitTargets(targets).size();
    }

    /**
     * A null execution is ignored. The status codes used in this class are 1 for full completion,
     * 2 for an interrupted or partly failed run, and 3 for a run outside its range with no next
     * time.
     */
    private static void updateExecutionProgress(Context context, TimingRuleExecution execution, int status, int processed, int success, int failed, String failedTargets) {
        if (execution != null) {
            TimingRuleExecutionDao.getInstance(context).updateStatusAndCountsIfPending(execution.getId(), status, processed, success, failed, failedTargets);
        }
    }

    /**
     * Returns the pause after a successful target. A rule not in interval mode gets 3000 ms, a
     * fixed interval gets its seconds times 1000, and interval mode with neither fixed nor random
     * gets 0, meaning no wait. Fixed 7 gives 7000. The multiplication is done in long, so large
     * seconds do not overflow.
     */
    static long computeIntervalMillis(TimingRule timingRule) {
        int random;
        if (!timingRule.isByInterval()) {
            return 3000L;
        }
        if (timingRule.isByIntervalFixed()) {
            random = timingRule.getIntervalFixed();
        } else if (!timingRule.isByIntervalRandom()) {
            return 0L;
        } else {
            // Both bounds can be drawn, whichever order they were entered in.
            random = RandomUtils.randomInRange(Math.min(timingRule.getIntervalRandomFrom(), timingRule.getIntervalRandomTo()),
                    Math.max(timingRule.getIntervalRandomFrom(), timingRule.getIntervalRandomTo()) + 1);
        }
        return random * 1000L;
    }

    /**
     * Mirrors the branches of computeIntervalMillis so the logged mode matches the wait that was
     * actually computed.
     */
    static String intervalMode(TimingRule timingRule) {
        return !timingRule.isByInterval() ? "default" : timingRule.isByIntervalFixed() ? "fixed" : timingRule.isByIntervalRandom() ? "random" : "none";
    }

    /**
     * Creates the map when absent and overwrites these four keys on every call, so any earlier
     * values under them are replaced.
     */
    private static Map addExtraProps(Context context, Map map) {
        if (map == null) {
            map = new HashMap();
        }
        map.put("userName", App.getDeviceId(context));
        map.put("smsLater", "true");
        map.put("extraCount", String.valueOf(WxUtils.getQuota(context)));
        map.put("wxfw", "true");
        return map;
    }

    /**
     * Prefixes the content with the contact name and a comma when the rule asks for it. Name "X"
     * and content "hi" give "X,hi". If no name is found, the content is returned unchanged.
     */
    private static String withContactPrefix(Context context, TimingRule timingRule, String target, String content) {
        if (timingRule.isAddPrefixContactName()) {
            String contactName = ContactUtils.getContactName(context, target);
            return StringUtils.isNotEmpty(contactName) ? contactName + "," + content : content;
        }
        return content;
    }

    /**
     * The body gets the contact prefix, and realBody is set to that same prefixed text. smsKey is
     * the current time in milliseconds, so two requests in the same millisecond share a key.
     */
    private static SendWxRequest buildWxRequest(Context context, TimingRule timingRule, String wxNumber) {
        SendWxRequest sendWxRequest = new SendWxRequest();
        long currentTimeMillis = System.currentTimeMillis();
        TimeUtils.formatDateTimeInContext(context, currentTimeMillis);
        sendWxRequest.setBody(DeviceUtils.buildSmsContent(context, timingRule));
        sendWxRequest.setBody(withContactPrefix(context, timingRule, wxNumber, sendWxRequest.getBody()));
        sendWxRequest.setRealBody(sendWxRequest.getBody());
        sendWxRequest.setSmsKey(String.valueOf(currentTimeMillis));
        sendWxRequest.setDeviceId(App.getDeviceId(context));
        sendWxRequest.setSmsFrom(timingRule.getFrom());
        sendWxRequest.setSmsFromName("");
        sendWxRequest.setWxNumber(wxNumber);
        sendWxRequest.setOtherProps(addExtraProps(context, sendWxRequest.getOtherProps()));
        return sendWxRequest;
    }

    /**
     * A zero interval skips waiting and logging. Otherwise the wait goes through the rule ticket,
     * and the elapsed time is measured with nanoTime, so 2.5e9 ns is logged as 2500 ms whatever
     * the wall clock does. An InterruptedException reaches runSendWorker's catch and ends the run
     * as interrupted.
     */
    private static void waitInterval(TimingRule timingRule, Context context, String executionKey, RuleSwitches.RuleTicket ruleTicket, int processed, int total) throws InterruptedException {
        long computeIntervalMillis = computeIntervalMillis(timingRule);
        String intervalMode = intervalMode(timingRule);
        if (computeIntervalMillis > 0) {
            long nanoTime = System.nanoTime();
            AppLog.logDebug(context, "timing interval wait started: ruleId=" + timingRule.getId() + ",executionKey=" + executionKey + ",mode=" + intervalMode + ",plannedMillis=" + computeIntervalMillis + ",processed=" + processed + ",remaining=" + Math.max(0, total - processed));
            ruleTicket.awaitNotCurrent(computeIntervalMillis);
            AppLog.logDebug(context, "timing interval wait finished: ruleId=" + timingRule.getId() + ",executionKey=" + executionKey + ",plannedMillis=" + computeIntervalMillis + ",elapsedMillis=" + ((System.nanoTime() - nanoTime) / 1000000) + ",tokenValid=" + ruleTicket.isCurrent());
        }
    }

    /**
     * Licensed installs are never limited. Without a license, a month count of 7 blocks sending
     * and a count of 6 still allows it.
     */
    private static boolean isMonthlyQuotaExceeded(Context context) {
        return !LicenseManager.isLicenseValid(context) && UseStatReporter.getAutoReplyMonthCount(context) > 6;
    }

    /**
     * Joins with single spaces, the form splitTargets reads back. A null or empty list gives "".
     */
    private static String joinList(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Same format as joinList, but the order follows HashSet iteration, so saved failed-target
     * lists have no fixed order.
     */
    private static String joinSet(Set<String> set) {
        if (set == null || set.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String str : set) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Requires a rule id, because the ticket and the reload are keyed by it. The ticket is taken
     * on the calling thread before scheduling. The three references let the error callback see
     * what the worker claimed: executionRef for the execution, claimKeyRef for the key to release,
     * and completedRef so a finished execution is not handed to markRunning.
     */
    private static void scheduleRuleAsync(TimingRule rule, Context context, boolean retry, String triggerTime, String source) {
        if (rule != null && !StringUtils.isEmpty(rule.getId())) {
            RuleSwitches.RuleTicket ticket = RuleSwitches.acquire(rule.getId());
            String resolvedTriggerTime = StringUtils.isEmpty(triggerTime) && rule.getOtherProps() != null ? (String) rule.getOtherProps().get("triggerTime") : triggerTime;
            AtomicReference executionRef = new AtomicReference();
            AtomicReference claimKeyRef = new AtomicReference();
            AtomicReference completedRef = new AtomicReference(Boolean.FALSE);
            Observable.just(rule).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(rule2 -> {
                runSendWorker(context, rule, resolvedTriggerTime, source, ticket, retry, executionRef, claimKeyRef, completedRef, (TimingRule) rule2);
            }, error -> {
                if (!Boolean.TRUE.equals(completedRef.get())) {
                    completeOnInterrupted(context, (TimingRuleExecution) executionRef.get());
                }
                releaseClaim((String) claimKeyRef.get(), context, rule, "observable_error");
                ticket.close();
                AppLog.logError(context, "send message observable failed: ruleId=" + rule.getId(), (Throwable) error);
            });
        }
        else {
            AppLog.logDebug(context, "rule is missing an id, abort");
        }
    }

    /**
     * Runs one rule execution from start to end. It checks the trigger and the rule, claims the
     * execution, loops over the targets with the resume rules below, and then records completion,
     * partial failure, interruption or a pause. Every path after a successful claim either
     * releases the key or clears it in onExecutionCompleted. The ticket is closed in finally on
     * every path.
     */
    private static void runSendWorker(Context context, TimingRule rule, String triggerTime, String source, RuleSwitches.RuleTicket ticket, boolean retry,
                                      AtomicReference executionRef, AtomicReference claimKeyRef, AtomicReference completedRef, TimingRule initialRule) {
        TimingRule freshRule = null;
        String claimKey = null;
        try {
            TimingRuleRepository repo = TimingRuleRepository.create(context);
            boolean manual = "manual".equals(source);
            long now = System.currentTimeMillis();
            // Resolved again on the worker thread because the state may have changed since
            // scheduling. A negative id ends the run quietly, before any claim or lifecycle log.
            Long executionId = repo.resolveTriggerExecution(rule, triggerTime, manual, now);
            if (executionId != null && executionId < 0L) {
                return;
            }
            if ("continuation".equals(source)) {
                // Even though a continuation sends its own snapshot, the stored rule must still
                // exist and be enabled, or the continuation is dropped.
                TimingRule latest = ruleStore.getRule(context, rule.getId());
                if (latest == null || !latest.isEnable()) {
                    return;
                }
            }
            AppLog.logDebug(context, "timing send worker started: source=" + source + ",ruleId=" + rule.getId()
                    + ",triggerTime=" + (triggerTime == null ? "null" : triggerTime));
            // a continuation carries its own rule snapshot, other sources reload the stored rule
            if ("continuation".equals(source)) {
                freshRule = rule;
            } else {
                freshRule = ruleStore.getRule(context, rule.getId());
            }
            if (freshRule != null && StringUtils.isNotEmpty(triggerTime)) {
                // The trigger time and version are copied onto the rule that is sent, so
                // claimExecution reads the same trigger this run was started for.
                freshRule.setProp("triggerTime", triggerTime);
                freshRule.setProp("triggerVersion", (String) rule.getOtherProps().get("triggerVersion"));
            }

            // A different timing execution id means the rule was rescheduled after this run was
            // queued. An invalid ticket means the rule changed or was removed meanwhile; either
            // way, nothing is sent.
            if (freshRule == null || !freshRule.isEnable() || !ticket.isCurrent()
                    || freshRule.getTimingExecutionId() != rule.getTimingExecutionId()) {
                AppLog.logDebug(context, "rule missing, disabled, or changed before send: ruleId=" + rule.getId());
                TimingLogger.logRuleLifecycle(context, rule, "blocked", rule.getKey(context, true),
                        countTargets(rule.getSendTargetListJson()), 0, 0, countTargets(rule.getSendTargetListJson()), null,
                        "\u89c4\u5219\u5df2\u53d8\u66f4\u3001\u5220\u9664\u6216\u7981\u7528\uff0c\u672a\u5f00\u59cb\u6267\u884c");
                return;
            }

            String targetListJson = freshRule.getSendTargetListJson();
            AppLog.logDebug(context, "start send sms on rule: ruleId=" + freshRule.getId()
                    + ",type=" + freshRule.getType()
                    + ",retry=" + retry
                    + ",targetCount=" + countTargets(targetListJson));

            TimingRuleExecution claimed = claimExecution(context, freshRule, source);
            executionRef.set(claimed);
            claimKey = claimed == null ? null : claimed.getExecutionKey();
            claimKeyRef.set(claimKey);

            if (claimed == null) {
                AppLog.logDebug(context, "timing send aborted after claim rejection: source="
                        + source + ",ruleId=" + freshRule.getId() + ",targetCount=" + countTargets(targetListJson));
                TimingLogger.logRuleLifecycle(context, freshRule, "blocked",
                        freshRule.getKey(context, true), countTargets(targetListJson), 0, 0, countTargets(targetListJson), null,
                        "\u6267\u884c\u91cd\u590d\u6216\u5df2\u88ab\u5360\u7528\uff0c\u672a\u91cd\u590d\u6267\u884c");
                return;
            }

            // Remaining is targetCount minus processed, clamped at 0, so a resumed run with 10
            // targets and 4 processed reports 6.
            TimingLogger.logRuleLifecycle(context, freshRule, "continuation".equals(source) ? "resumed" : "started", claimKey,
                    claimed.getTargetCount(), claimed.getSuccessCount(), claimed.getFailedCount(),
                    Math.max(0, claimed.getTargetCount() - claimed.getProcessedCount()),
                    TimingLogger.parseTargets(claimed.getFailedTargets()),
                    "continuation".equals(source) ? "\u5f85\u7eed\u4efb\u52a1\u6062\u590d\u6267\u884c"
                            : "\u89c4\u5219\u5f00\u59cb\u6267\u884c");
            AppLog.logDebug(context, "rule has not been sent, start send: ruleId=" + freshRule.getId()
                    + ",targetCount=" + countTargets(targetListJson));

            // A resumed type-8 execution sends only the remaining targets stored with the
            // execution, instead of the rule's full list.
            if (freshRule.getTimingExecutionId() > 0L && freshRule.getType() == 8
                    && claimed.getRemainingTargets() != null) {
                freshRule.setSendTargetListJson(claimed.getRemainingTargets());
                targetListJson = claimed.getRemainingTargets();
            }
            List normalizedTargets = TimingRuleUtils.normalizeRecipients(freshRule, splitTargets(targetListJson));
            // The target store is used only when the rule dedupes and a round exists for this
            // execution id. Otherwise the run falls back to resuming by count or by failed set.
            TimingTargetStore targetStore = TimingRuleUtils.shouldDedupe(freshRule)
                    ? TimingTargetStore.getInstance(context) : null;
            if (targetStore != null && !targetStore.hasRound(claimed.getId())) {
                targetStore = null;
            }

            // Nothing to send: the execution is saved with status 2 and zero counts, logged as
            // interrupted and released.
            if (normalizedTargets.isEmpty()) {
                AppLog.logDebug(context, "skip SMS: empty target, ruleId=" + freshRule.getId());
                updateExecutionProgress(context, claimed, 2, 0, 0, 0, "");
                TimingLogger.logRuleLifecycle(context, freshRule, "interrupted",
                        claimKey, 0, 0, 0, 0, null, "\u76ee\u6807\u5217\u8868\u4e3a\u7a7a\uff0c\u6267\u884c\u4e2d\u65ad");
                releaseClaim(claimKey, context, freshRule, "empty_target");
                return;
            }

            if (targetStore != null) {
                // Refreshes the claimed execution's counts from the store before they are read
                // below, so a resumed run starts from the stored totals.
                targetStore.updateExecutionStats(claimed);
            }
            int processed = claimed.getProcessedCount();
            int success = claimed.getSuccessCount();
            int failed = claimed.getFailedCount();
            Set failedSet = parseFailedTargets(claimed.getFailedTargets());
            // Whether failures were recorded earlier decides between first-run and retry-run
            // counting below. A continuation holds only untried targets, so it counts as a first
            // run.
            boolean failedInfoEmpty = failedSet.isEmpty() || "continuation".equals(source);
            Set pendingTargets = null;
            if (targetStore != null) {
                // targets still open in the store for this round
                pendingTargets = new HashSet();
                for (TimingExecutionTarget executionTarget : (List<TimingExecutionTarget>) targetStore.getTargets(claimed.getId())) {
                    int status = executionTarget.status;
                    if (status == 0 || status == 3) {
                        pendingTargets.add(executionTarget.target);
                    }
                }
            }
            // Count updates are batched through shouldFlushProgress; every exit path writes the
            // final counts itself.
            long lastFlush = System.currentTimeMillis();
            int batchCount = 0;

            // Three resume modes decide which targets are sent. With a target store, only targets
            // in status 0 or 3 are sent. Without a store but with recorded failures, a
            // non-continuation run retries only the earlier failures. Otherwise the first
            // processed indices are skipped:
            // processed=3 of 10 resumes at index 3. A continuation is exempt from that skip
            // because its target list already holds only the remaining targets.
            for (int idx = 0; idx < normalizedTargets.size(); idx++) {
                String currentTarget = (String) normalizedTargets.get(idx);
                // skip targets already handled by an earlier run of this execution
                if (pendingTargets != null && !pendingTargets.contains(currentTarget)
                        || targetStore == null && !failedInfoEmpty && !failedSet.contains(currentTarget)
                        || targetStore == null && failedInfoEmpty && !"continuation".equals(source) && idx < processed) {
                    continue;
                }
                // Checked before each target. The remaining count is logged as list size minus
                // index, so stopping at index 3 of 10 reports 7.
                if (!ticket.isCurrent()) {
                    stopped(context, freshRule, claimKey, "rule_changed_or_deleted", "before_target",
                            processed, success, failed, normalizedTargets.size());
                    updateExecutionProgress(context, claimed, 2, processed, success, failed, joinSet(failedSet));
                    TimingLogger.logRuleLifecycle(context, freshRule, "interrupted", claimKey,
                            claimed.getTargetCount(), success, failed,
                            Math.max(0, normalizedTargets.size() - idx),
                            TimingLogger.parseTargets(joinSet(failedSet)),
                            "\u89c4\u5219\u5df2\u53d8\u66f4\u6216\u5220\u9664\uff0c\u6267\u884c\u4e2d\u65ad");
                    releaseClaim(claimKey, context, freshRule, "rule_changed_or_deleted");
                    return;
                }
                long confirmedTimer = System.currentTimeMillis();
                // The range is checked against the time each target is reached, so a long run can
                // cross the end of its range partway through. Manual runs are exempt.
                if (isOutsideTimeRange(freshRule, !"manual".equals(source), confirmedTimer)) {
                    // The remaining list runs from the current index to the end, narrowed to
                    // pending targets when a store exists. With 10 targets, index 4 and pending
                    // {t5, t7}, 2 remain.
                    List remainingList = new ArrayList(normalizedTargets.subList(idx, normalizedTargets.size()));
                    if (pendingTargets != null) {
                        remainingList.retainAll(pendingTargets);
                    }
                    int remainingCount = remainingList.size();
                    long nextTime = TimeUtils.nextRuleTime(confirmedTimer, freshRule);
                    // With no later time, the run is saved with status 3 and no continuation is
                    // scheduled.
                    if (nextTime <= 0L) {
                        updateExecutionProgress(context, claimed, 3, processed, success, failed, joinSet(failedSet));
                    } else {
                        // The continuation stores a copy of the rule holding only the remaining
                        // targets. pauseExecution saves it together with the counts, the alarm
                        // fires at nextTime and continueTimingSend picks it up.
                        TimingRule continuationRule = gson.fromJson(gson.toJson(freshRule), TimingRule.class);
                        continuationRule.setSendTargetListJson(joinList(remainingList));
                        TimingRuleExecutionDao.getInstance(context).pauseExecution(claimed.getId(), nextTime,
                                continuationRule.getSendTargetListJson(), gson.toJson(continuationRule),
                                processed, success, failed, joinSet(failedSet));
                        ContinuationAlarms.scheduleContinuation(context, claimed.getId(), nextTime);
                        BroadcastSender.sendBroadcast(context, "com.example.wozhuan3.RULES_CHANGED");
                    }
                    stopped(context, freshRule, claimKey, "outside_execution_time_range",
                            "before_target", processed, success, failed, normalizedTargets.size());
                    // Marks the execution as handled, so the catch block will not pass it to
                    // markRunning if a later step throws.
                    completedRef.set(Boolean.TRUE);
                    TimingLogger.logRuleLifecycle(context, freshRule,
                            nextTime > 0L ? "paused" : "interrupted", claimKey,
                            claimed.getTargetCount(), success, failed, remainingCount,
                            TimingLogger.parseTargets(joinSet(failedSet)),
                            nextTime > 0L ? "\u8d85\u51fa\u89c4\u5219\u6267\u884c\u65f6\u95f4\u8303\u56f4\uff0c\u5df2\u521b\u5efa\u5f85\u7eed\u4efb\u52a1" : context.getString(R.string.rule_out_of_range));
                    releaseClaim(claimKey, context, freshRule, nextTime > 0L ? "pending_continuation" : "outside_execution_time_range");
                    return;
                }
                // The global switch is checked again for each target, so turning it off stops the
                // run before its next target.
                if (!DeviceUtils.isAutoSwitch(context)) {
                    AppLog.logDebug(context, "system switch off, " + currentTarget + " cancelled.");
                    updateExecutionProgress(context, claimed, 2, processed, success, failed, joinSet(failedSet));
                    TimingLogger.logRuleLifecycle(context, freshRule, "interrupted", claimKey,
                            claimed.getTargetCount(), success, failed,
                            Math.max(0, normalizedTargets.size() - processed),
                            TimingLogger.parseTargets(joinSet(failedSet)), "\u7cfb\u7edf\u603b\u5f00\u5173\u5df2\u5173\u95ed\uff0c\u6267\u884c\u4e2d\u65ad");
                    releaseClaim(claimKey, context, freshRule, "system_switch_off");
                    return;
                }
                // Store path: runAndRecord sends and records the target's status. A result of -1
                // moves on with no count update and no wait. Any other result reloads the counts
                // from the store and saves them at once, without batching. Only a result of 2 is
                // followed by the interval wait.
                if (targetStore != null) {
                    TimingRule sendRule = freshRule;
                    int submissionStatus = TaskStatusHelper.runAndRecord(targetStore,
                            claimed.getId(), currentTarget, () -> sendToTarget(sendRule, currentTarget, context, retry));
                    if (submissionStatus == -1) {
                        continue;
                    }
                    targetStore.updateExecutionStats(claimed);
                    processed = claimed.getProcessedCount();
                    success = claimed.getSuccessCount();
                    failed = claimed.getFailedCount();
                    failedSet = parseFailedTargets(claimed.getFailedTargets());
                    TimingRuleExecutionDao.getInstance(context).updateCounts(claimed.getId(),
                            processed, success, failed, claimed.getFailedTargets());
                    if (submissionStatus == 4) {
                        AppLog.logDebug(context, "timing submission result uncertain: executionId="
                                + claimed.getId() + ",target=" + currentTarget);
                    }
                    if (submissionStatus == 2 && normalizedTargets.size() > 1 && ticket.isCurrent()) {
                        waitInterval(freshRule, context, claimKey, ticket, processed, normalizedTargets.size());
                    }
                    continue;
                }
                // Path without a store. On a first run each target adds to processed and to either
                // success or failed. On a retry run, processed stays fixed: a success adds to
                // success, subtracts one from failed and removes the target from the failed set,
                // while a failure changes no count. For example, a retry with failed=3 where one
                // target succeeds ends with failed=2.
                boolean sent = false;
                try {
                    if (sendToTarget(freshRule, currentTarget, context, retry)) {
                        success++;
                        if (!failedInfoEmpty) {
                            failed--;
                            failedSet.remove(currentTarget);
                        }
                        sent = true;
                    } else {
                        if (failedInfoEmpty) {
                            failed++;
                        }
                        failedSet.add(currentTarget);
                        if (failedInfoEmpty) {
                            processed++;
                        }
                        batchCount++;
                        if (shouldFlushProgress(batchCount, lastFlush)) {
                            TimingRuleExecutionDao.getInstance(context).updateCounts(claimed.getId(),
                                    processed, success, failed, joinSet(failedSet));
                            lastFlush = System.currentTimeMillis();
                            batchCount = 0;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError(context, "send message failed: ruleId="
                            + freshRule.getId() + ",target="
                            + currentTarget, e);
                    if (failedInfoEmpty) {
                        failed++;
                    }
                    failedSet.add(currentTarget);
                    if (failedInfoEmpty) {
                        processed++;
                    }
                    batchCount++;
                    if (shouldFlushProgress(batchCount, lastFlush)) {
                        TimingRuleExecutionDao.getInstance(context).updateCounts(claimed.getId(),
                                processed, success, failed, joinSet(failedSet));
                        lastFlush = System.currentTimeMillis();
                        batchCount = 0;
                    }
                }
                // The interval wait follows successful sends only, so a failed target is followed
                // at once by the next target. With a single target there is never a wait.
                if (sent) {
                    if (failedInfoEmpty) {
                        processed++;
                    }
                    batchCount++;
                    if (shouldFlushProgress(batchCount, lastFlush)) {
                        TimingRuleExecutionDao.getInstance(context).updateCounts(claimed.getId(),
                                processed, success, failed, joinSet(failedSet));
                        lastFlush = System.currentTimeMillis();
                        batchCount = 0;
                    }
                    if (normalizedTargets.size() > 1 && ticket.isCurrent()) {
                        waitInterval(freshRule, context, claimKey, ticket, processed, normalizedTargets.size());
                    }
                }
            }

            // Catches a rule change during the last target or its wait, which the per-target check
            // can no longer see.
            if (!ticket.isCurrent()) {
                stopped(context, freshRule, claimKey, "rule_changed_or_deleted", "after_loop",
                        processed, success, failed, normalizedTargets.size());
                updateExecutionProgress(context, claimed, 2, processed, success, failed, joinSet(failedSet));
                TimingLogger.logRuleLifecycle(context, freshRule, "interrupted", claimKey,
                        claimed.getTargetCount(), success, failed, 0,
                        TimingLogger.parseTargets(joinSet(failedSet)),
                        "\u89c4\u5219\u5df2\u53d8\u66f4\u6216\u5220\u9664\uff0c\u6267\u884c\u4e2d\u65ad");
                releaseClaim(claimKey, context, freshRule, "rule_changed_or_deleted");
                return;
            }
            // Full success needs an empty failed set and, with a store, no unfinished targets. The
            // execution is saved with status 1 and failed 0, then onExecutionCompleted clears the
            // claim and records statistics.
            if (failedSet.isEmpty() && (targetStore == null || !targetStore.hasUnfinishedTargets(claimed.getId()))) {
                updateExecutionProgress(context, claimed, 1, processed, success, 0, "");
                completedRef.set(Boolean.TRUE);
                onExecutionCompleted(context, claimKey, freshRule);
                TimingLogger.logRuleLifecycle(context, freshRule, "completed", claimKey,
                        claimed.getTargetCount(), success, 0, 0, new ArrayList(),
                        "\u5168\u90e8\u76ee\u6807\u6267\u884c\u5b8c\u6210");
                return;
            }
            // A partial failure is saved with status 2 and the failed list, so a later retry run
            // can send to just those targets.
            updateExecutionProgress(context, claimed, 2, processed, success, failed, joinSet(failedSet));
            completedRef.set(Boolean.TRUE);
            TimingLogger.logRuleLifecycle(context, freshRule, "completed", claimKey,
                    claimed.getTargetCount(), success, failed, 0,
                    TimingLogger.parseTargets(joinSet(failedSet)),
                    "\u90e8\u5206\u76ee\u6807\u6267\u884c\u5931\u8d25");
            releaseClaim(claimKey, context, freshRule, "failed");
        } catch (Exception ex) {
            // Skipped once the run has reached a final state, so a late exception does not reset a
            // finished or paused execution through markRunning.
            if (!Boolean.TRUE.equals(completedRef.get())) {
                completeOnInterrupted(context, (TimingRuleExecution) executionRef.get());
                if (freshRule != null) {
                    TimingRuleExecution execution = (TimingRuleExecution) executionRef.get();
                    int count = execution == null ? countTargets(freshRule.getSendTargetListJson()) : execution.getTargetCount();
                    TimingLogger.logRuleLifecycle(context, freshRule, "interrupted", claimKey, count, 0, 0, 0, null, "\u6267\u884c\u5f02\u5e38\u4e2d\u65ad");
                }
            }
            // Falls back to the original rule when the reload never happened; the key is null if
            // no claim was made, which makes the release a no-op.
            releaseClaim(claimKey, context, freshRule == null ? rule : freshRule, "exception");
            AppLog.logError(context, "send message failed: ruleId=" + rule.getId(), ex);
        } finally {
            ticket.close();
        }
    }

    /**
     * Logs only; remaining is targetCount minus processed, clamped at 0, so 12 processed of 10
     * logs 0.
     */
    private static void stopped(Context context, TimingRule timingRule, String executionKey, String reason, String phase, int processed, int success, int failed, int targetCount) {
        AppLog.logDebug(context, "timing execution stopped: ruleId=" + timingRule.getId() + ",executionKey=" + executionKey + ",reason=" + reason + ",phase=" + phase + ",processed=" + processed + ",success=" + success + ",failed=" + failed + ",remaining=" + Math.max(0, targetCount - processed) + ",targetCount=" + targetCount);
    }

    /**
     * Called only for runs that did not reach a final state. A null execution means the claim
     * never succeeded, so no row exists to update.
     */
    private static void completeOnInterrupted(Context context, TimingRuleExecution execution) {
        if (execution != null) {
            TimingRuleExecutionDao.getInstance(context).markRunning(execution.getId());
        }
    }

    /**
     * getAndUpdate returns the value before the update, so codes run 1, 2, ... Integer.MAX_VALUE
     * and then start again at 1. Zero and negative codes are never returned.
     */
    static int nextRequestCode() {
        return requestCodeCounter.getAndUpdate(i -> i == Integer.MAX_VALUE ? 1 : i + 1);
    }

    /**
     * Returns a mutable set that the loop adds to and removes from. "a b a" gives {a, b}, and null
     * or empty text gives an empty set.
     */
    private static Set parseFailedTargets(String failedTargets) {
        HashSet targets = new HashSet();
        if (StringUtils.isNotEmpty(failedTargets)) {
            targets.addAll(splitTargets(failedTargets));
        }
        return targets;
    }

    private static boolean sendToTarget(TimingRule rule, String target, Context context, boolean retry) {
        return dispatchByType(rule, target, context, retry, null);
    }

    /**
     * Chooses the channel by rule type: 3 is SMS, 4 the Wx request, 8 the bot task and 6 email.
     * Any other type returns true without sending, so its targets are counted as successes.
     */
    private static boolean dispatchByType(TimingRule timingRule, String target, Context context, boolean retry, String simCard) {
        if (timingRule.getType() == 3) {
            return realSendRuleSms(timingRule, target, context, retry, simCard);
        }
        if (timingRule.getType() == 4) {
            return sendWxForRule(timingRule, target, context);
        }
        if (timingRule.getType() == 8) {
            return runAutoReplyRule(timingRule, target, context);
        }
        if (timingRule.getType() == 6) {
            return sendEmailForRule(context, target, timingRule);
        }
        return true;
    }

    /**
     * Same split and sent-intent scheme as dispatchRuleSms, but with the task's raw content and no
     * contact prefix. The task is marked DONE, saved and broadcast only on the default-manager
     * path, right after the send call returns and before any sent intent fires. The subscription
     * path only sends.
     */
    private static boolean sendSmsTaskParts(Context sendContext, SmsTask task, String phone, SubscriptionInfo subscriptionInfo) {
        String content = task.getContent();
        SmsManager manager = SmsManager.getDefault();
        ArrayList fragments;
        try {
            fragments = manager.divideMessage(content);
        } catch (Exception fallbackError) {
            fragments = new ArrayList();
            fragments.add(content);
        }
        String summary = "really sending sms by smstask: taskId=" + task.getTaskId() + ",contentLength=" + (content == null ? 0 : content.length()) + ",parts=" + fragments.size();
        AppLog.logDebug(sendContext, summary);
        int size = fragments.size();
        ArrayList pending = new ArrayList();
        for (int idx = 0; idx < size; idx++) {
            Intent sentIntent = new Intent("com.wozhuan.SMS_SENT");
            if (idx == size - 1) {
                sentIntent.putExtra("LAST_PART", "true");
                sentIntent.putExtra("message", content);
                sentIntent.putExtra("toPhoneNumber", phone);
            }
            PendingIntent pi = AndroidUtils.createPendingIntent(sendContext, nextRequestCode(), sentIntent, PendingIntent.FLAG_ONE_SHOT, AndroidUtils.PendingIntentType.broadcast);
            pending.add(pi);
        }
        boolean useSim = subscriptionInfo != null && Build.VERSION.SDK_INT >= 22;
        if (useSim) {
            sendMultipartWithSubscription(phone, fragments, pending, subscriptionInfo);
        } else {
            manager.sendMultipartTextMessage(phone, null, fragments, pending, null);
            task.setStatus(SmsTaskStatus.DONE);
            SmsTaskDao.updateTask(sendContext, task);
            Map extras = new HashMap();
            extras.put("taskId", String.valueOf(task.getTaskId()));
            BroadcastSender.sendBroadcastWithExtras(sendContext, "action_task_update", extras);
            AppLog.logDebug(sendContext, "send smstask success: taskId=" + task.getTaskId() + ",status=" + task.getStatus() + ",executeAt=" + TimeUtils.formatDateTime(task.getExecuteAtMillis()));
        }
        return true;
    }
}
