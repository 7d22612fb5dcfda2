package com.brirodor.smslater;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.db.TimingRuleRepository;
import com.brirodor.smslater.db.TimingTargetStore;
import com.brirodor.smslater.domain.CheckLicenseResult;
import com.brirodor.smslater.domain.SmsTask;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.utils.AlarmUtils;
import com.brirodor.smslater.utils.AnalyticsLogger;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceAdminHelper;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.NetworkUtils;
import com.brirodor.smslater.utils.NotificationHelper;
import com.brirodor.smslater.utils.PhoneUtils;
import com.brirodor.smslater.utils.PriorityThread;
import com.brirodor.smslater.utils.RegisterManager;
import com.brirodor.smslater.utils.RetryUtils;
import com.brirodor.smslater.utils.RingtoneUtils;
import com.brirodor.smslater.utils.UseStatReporter;

import app.log.TimingLogger;
import app.log.TimingSender;
import app.send.FeedbackTask;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps the ongoing count notification up. It reacts to local switch and
 * alarm broadcasts and runs license, cleanup, retry and sync work on background threads. The rule
 * store and sender are static, so every instance shares them.
 */
public class LanrenGoingService extends Service {
    private boolean notificationShown = false;
    private Notification ongoingNotification;
    private BroadcastReceiver switchReceiver;
    private boolean receiversRegistered;
    private static TimingRuleManager ruleStore = new TimingRuleManager();
    private Timer retryTimer;
    private boolean destroyed;
    private static TimingSender messageSender = new TimingSender();
    /**
     * Set while a cleanup thread runs, so repeated onStartCommand calls start at most one cleanup
     * at a time.
     */
    private final AtomicBoolean cleanupRunning = new AtomicBoolean(false);

    private void playPreRuleSound(TimingRule timingRule, Boolean nil) {
        if (DeviceUtils.isPlaySoundBeforeRule(getApplicationContext())) {
            AppLog.logDebug(getApplicationContext(), "service play pre-rule sound: ruleId=" + timingRule.getId());
            DeviceUtils.playSound(getApplicationContext());
        }
    }

    private void onPreRuleSoundFailed(TimingRule timingRule, Throwable throwable) {
        AppLog.logError(getApplicationContext(), "play pre-rule sound failed: ruleId=" + timingRule.getId(), throwable);
    }

    private void onTimingRuleDispatched(TimingRule timingRule, Boolean nil) {
        actOnTimingRule(timingRule);
    }

    private void onTimingRuleFailed(TimingRule timingRule, Throwable throwable) {
        AppLog.logError(getApplicationContext(), "timing rule action failed: ruleId=" + timingRule.getId(), throwable);
    }

    private void onSmsTaskDispatched(SmsTask task, Boolean nil) {
        actOnSmsTask(task);
    }

    private void onSmsTaskFailed(SmsTask task, Throwable throwable) {
        AppLog.logError(getApplicationContext(), "sms task action failed: taskId=" + task.getTaskId(), throwable);
    }

    /**
     * Clearing the flag in finally means a cleanup that throws still lets a later start run
     * another one.
     */
    private void runCleanupSafely() {
        try {
            cleanupOldRecords();
        } finally {
            cleanupRunning.set(false);
        }
    }

    /**
     * Nothing is sent when the stored feedback is null or blank. The device id is added only after
     * privacy consent.
     */
    private void sendFeedback() throws JSONException {
        String feedback = SettingsStore.getInstance(getBaseContext()).getValue("feedback");
        if (feedback != null && feedback.trim().length() != 0) {
            JSONObject json = new JSONObject();
            json.put("feedback", feedback);

            if (DeviceUtils.isPrivacyAgreed(getBaseContext())) {
                json.put("deviceId", App.getDeviceId(getBaseContext()));
            }

            String nickname = SettingsStore.getInstance(getBaseContext()).getValue("user.nickname");
            String mobile = SettingsStore.getInstance(getBaseContext()).getValue("user.mobile");
            // A null nickname or mobile leaves that key out, because JSONObject.put with a null
            // value removes the key.
            json.put("userName", nickname);
            json.put("mobileNumber", mobile);

            new FeedbackTask(getBaseContext()).execute(ServerUrls.getSmsServiceUrl(getBaseContext()) + "/feedbackAr", json.toString());
        }
    }

    /**
     * The flag stops the same receiver from being registered twice. One receiver instance serves
     * all four actions, and onDestroy relies on that to unregister it with a single call.
     */
    private void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        if (switchReceiver == null) {
            switchReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcast(intent);
                }
            };
        }
        LocalBroadcastManager.getInstance(getBaseContext())
                .registerReceiver(switchReceiver, new IntentFilter("com.brirodor.smslater.SWITCH_CHANGED"));
        LocalBroadcastManager.getInstance(getBaseContext())
                .registerReceiver(switchReceiver, new IntentFilter("com.brirodor.smslater.BC_ALARMING"));
        LocalBroadcastManager.getInstance(getBaseContext())
                .registerReceiver(switchReceiver, new IntentFilter("com.brirodor.smslater.BC_SMSTASK_ALARMING"));

        LocalBroadcastManager.getInstance(getBaseContext())
                .registerReceiver(switchReceiver, new IntentFilter(ServerUrls.privacyAgreedKey));
        receiversRegistered = true;
    }

    private void startBackgroundSync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmUtils.rescheduleAllRules(getBaseContext());
            }
        }).start();
    }

    private static void dialCall(Context context, TimingRule rule, String targets) {
        PhoneUtils.openDialer(context, rule, targets);
    }

    /**
     * Does something only after a foreground notification was shown. It stops the ringtone,
     * removes the notification and stops the whole service.
     */
    private void stopOngoingNotification() {
        if (notificationShown) {
            AppLog.appendDebug("stop ongoing notify...");
            notificationShown = false;
            RingtoneUtils.stopRingtone(getBaseContext());
            stopForeground(true);
            stopSelf();
        }
    }

    private void handleBroadcast(Intent intent) {
        // First handle all the status broadcast.
        if (intent.getAction().equals("com.brirodor.smslater.SWITCH_CHANGED")) {
            // A missing extra counts as switched on.
            if (intent.getBooleanExtra("com.brirodor.smslater.SWITCH_CHANGED", true)) {
                checkUnforwardedSmsDefault(getBaseContext());
            } else {
                stopOngoingNotification();
            }
        }
        if (intent.getAction().equals(ServerUrls.privacyAgreedKey)) {
            startGoingService();
        }

        if (intent.getAction().equals("com.brirodor.smslater.BC_ALARMING")) {
            if (intent.getAction().equals("com.brirodor.smslater.BC_ALARMING")) {
                String ruleId = intent.getStringExtra("id");
                String triggerTime = intent.getStringExtra("time");
                AppLog.logDebug(
                        getBaseContext()
                        , "service got timing alarm broadcast: ruleId=" + ruleId + ",triggerTime=" + triggerTime
                );
                // An empty id or a rule that no longer resolves is only logged.
                if (StringUtils.isNotEmpty(ruleId)) {
                    final TimingRule rule = ruleStore.getRule(getBaseContext(), ruleId);
                    if (rule != null) {
                        // actOnTimingRule reads triggerTime back to resolve the execution, so both
                        // props must be set before dispatch.
                        rule.setProp("triggerTime", triggerTime);
                        rule.setProp("triggerVersion", intent.getStringExtra("version"));
                        AppLog.logDebug(
                                getBaseContext(),
                                "service dispatch timing rule: ruleId=" + rule.getId()
                                        + ",type=" + rule.getType()
                                        + ",enable=" + rule.isEnable()
                        );
                        // The sound and the rule action are dispatched separately, each with its
                        // own error handler, so a failing sound does not block the action.
                        Observable.just(true).observeOn(Schedulers.io()).subscribe(
                                response -> playPreRuleSound(rule, (Boolean) response),
                                error -> onPreRuleSoundFailed(rule, (Throwable) error)
                        );
                        Observable.just(true).observeOn(Schedulers.io()).subscribe(
                                response -> onTimingRuleDispatched(rule, (Boolean) response),
                                error -> onTimingRuleFailed(rule, (Throwable) error)
                        );
                    } else {
                        AppLog.logDebug(
                                getBaseContext(),
                                "service ignored missing timing rule: ruleId=" + ruleId
                        );
                    }
                } else {
                    AppLog.logDebug(getBaseContext(), "service ignored empty timing rule id");
                }
            }
        }
        if (intent.getAction().equals("com.brirodor.smslater.BC_SMSTASK_ALARMING")) {
            if (intent.getAction().equals("com.brirodor.smslater.BC_SMSTASK_ALARMING")) {
                String taskId = intent.getStringExtra("taskId");
                if (StringUtils.isNotEmpty(taskId)) {
                    // taskId must parse as a long. A task that no longer exists is logged and
                    // dropped.
                    final long id = Long.parseLong(taskId);
                    final SmsTask task = SmsTaskDao.getTask(getBaseContext(), id);
                    AppLog.logDebug(
                            getBaseContext(),
                            "service got sms task alarm broadcast: taskId=" + id
                                    + ",taskFound=" + (task != null)
                    );
                    if (task != null) {
                        Observable.just(true).observeOn(Schedulers.io()).subscribe(
                                response -> onSmsTaskDispatched(task, (Boolean) response),
                                error -> onSmsTaskFailed(task, (Throwable) error)
                        );
                    }
                } else {
                    AppLog.logDebug(getBaseContext(), "service ignored empty sms task id");
                }
            }
        }
    }

    private void actOnSmsTask(SmsTask task) {
        AppLog.logDebug(
                getApplicationContext(),
                "service action sms task: taskId=" + task.getTaskId()
                        + ",status=" + task.getStatus()
                        + ",contentLength=" + ((task.getContent() == null) ? 0 : task.getContent().length())
        );
        TimingSender.sendSmsTask(getApplicationContext(), task, false);
    }

    /**
     * Runs one timing rule by type: 5 rings, 9 locks the device, 2 calls, and 3, 4, 6 and 8 send a
     * timed message. Any other type does nothing.
     */
    private void actOnTimingRule(TimingRule rule) {
        TimingRuleRepository repository = TimingRuleRepository.create(this);
        Long earliestExecutionAt = repository.resolveTriggerExecution(
                rule,
                (String) rule.getOtherProps().get("triggerTime"),
                false,
                System.currentTimeMillis()
        );
        // A negative result from the repository skips this trigger. A null result still proceeds.
        if (earliestExecutionAt != null && earliestExecutionAt < 0L) {
            return;
        }
        AppLog.logDebug(
                getApplicationContext(),
                "service action timing rule: ruleId=" + rule.getId()
                        + ",type=" + rule.getType()
                        + ",contentLength=" + ((rule.getContent() == null) ? 0 : rule.getContent().length())
        );
        if (rule.getType() == 5) {
            AppLog.logDebug(getApplicationContext(), "service action play ring: ruleId=" + rule.getId());
            TimingLogger.logRuleLifecycle(
                    this,
                    rule,
                    "started",
                    rule.getKey(this, true),
                    1,
                    0,
                    0,
                    1,
                    null,
                    "规则开始执行"
            );
            RingtoneUtils.startAlarmRingtone(getApplicationContext(), rule);
        }
        else if (rule.getType() == 9) {
            AppLog.logDebug(getApplicationContext(), "service action lock device: ruleId=" + rule.getId());
            TimingLogger.logRuleLifecycle(
                    this,
                    rule,
                    "started",
                    rule.getKey(this, true),
                    1,
                    0,
                    0,
                    1,
                    null,
                    "规则开始执行"
            );
            DeviceAdminHelper.requestAdminAndLock(getApplicationContext(), rule);
        } else if (rule.getType() == 2) {
            TimingLogger.logRuleLifecycle(
                    this,
                    rule,
                    "started",
                    rule.getKey(this, true),
                    1,
                    0,
                    0,
                    1,
                    null,
                    "规则开始执行"
            );
            // In dial-call mode the dialer is opened; otherwise the call is placed directly.
            if (!DeviceUtils.isDialCallMode(getApplicationContext())) {
                AppLog.logDebug(getApplicationContext(), "service action direct call: ruleId=" + rule.getId());
                PhoneUtils.call(getApplicationContext(), rule.getSendTargetListJson(), rule);
            } else {
                AppLog.logDebug(getApplicationContext(), "service action dial call: ruleId=" + rule.getId());
                dialCall(getApplicationContext(), rule, rule.getSendTargetListJson());
            }
        } else if (rule.getType() == 3
                || rule.getType() == 4
                || rule.getType() == 8
                || rule.getType() == 6
        ) {
            AppLog.logDebug(
                    getApplicationContext(),
                    "service action send timed message: ruleId=" + rule.getId()
                            + ",type=" + rule.getType()
            );
            TimingSender.triggerAlarmSend(
                    getApplicationContext(),
                    rule,
                    false,
                    (String) rule.getOtherProps().get("triggerTime")
            );
        }
    }

    /**
     * An invalid or warning result puts its message into the ongoing notification. Only an invalid
     * result invalidates the license.
     */
    private void verifyLicense(Context context) {
        try {
            final CheckLicenseResult result = LicenseManager.checkLicense(context);

            if (result != null) {
                if (!result.isValid() || result.isWarning()) {
                    // This inner try keeps a notification failure from skipping the invalidation
                    // below.
                    try {
                        checkUnforwardedSmsWithMessage(getBaseContext(), result.getMessage());
                    } catch (Exception e) {
                        AppLog.logErrorLocal("ongoing service checklicense error1:", e);
                    }
                }
                if (!result.isValid()) {
                    LicenseManager.invalidateLicense(context);
				}
			}
		} catch (Exception e) {
			AppLog.logErrorLocal("ongoing service checklicense error2:", e);
		}
    }

    /**
     * Deletes execution records older than retaindays days, defaulting to 30 and never below 1. A
     * non-numeric setting throws, is logged, and nothing is deleted.
     */
    private void cleanupOldRecords() {
        try {
            TimingTargetStore.getInstance(this);
            String configuredDays = SettingsStore.getInstance(this).getValue("retaindays");
            int retainDays = Integer.parseInt(configuredDays == null ? "30" : configuredDays);
            if (retainDays < 1) {
                retainDays = 1;
            }
            // The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
            // above Integer.MAX_VALUE.
            long cutoff = System.currentTimeMillis() - ((long) retainDays) * 24L * 60L * 60L * 1000L;
            int deleted = TimingRuleExecutionDao.getInstance(this).deleteStaleExecutions(cutoff);
            AppLog.logDebug(this, "timing execution cleanup finished: deleted=" + deleted + ",retainDays=" + retainDays);
        } catch (Exception e) {
            AppLog.logError(this, "timing execution cleanup failed", e);
        }
    }

    private void startCleanup() {
        if (!cleanupRunning.compareAndSet(false, true)) {
            return;
        }
        new Thread(this::runCleanupSafely, "timing-execution-cleanup").start();
    }

    /**
     * Runs only if a network is connected when the work starts. Steps run in order and the first
     * exception skips the rest, so a failed feedback send also skips receiver registration and the
     * retry timer.
     */
    private void startBackgroundWork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isNetworkConnected(getBaseContext())) {
                    try {
                        // send feedback message
                        sendFeedback();
                        // register receive network event broadcast
                        NetworkUtils.registerNetworkReceiver(getBaseContext());
                        RegisterManager.getInstance().register(getBaseContext(), true);
                        scheduleRetryAll();
                    } catch (Exception e) {
                        AppLog.logErrorLocal("", e);
                    }
                }
            }
        }).start();
    }

    private void startGoingService() {
        AnalyticsLogger.logEvent("goingServiceRun", "true");
        new PriorityThread(new Runnable() {
            public void run() {
                verifyLicense(getBaseContext());
            }
        }).start();
    }

    /**
     * Returns {rules with a next run time, alarm day count}; showCounts reads them by index. Rules
     * whose next time fails to parse are not counted.
     */
    private int[] computeStatusCounts() {
        int count = 0;
        List<TimingRule> rules = ruleStore.getAllRules(getApplicationContext());
        if (rules != null) {
            for (TimingRule rule : rules) {
                try {
                    if (rule.getNext(getApplicationContext()) != null) {
                        count++;
                    }
                } catch (ParseException ignored) {
                }
            }
        }
        int alarmDays = UseStatReporter.getAlarmDayCount(getApplicationContext());
        return new int[] {count, alarmDays};
    }

    /**
     * Created at most once per service instance. The first run is at second 30 of the current
     * minute; if that is already past, Timer runs it at once. After that it repeats every 180000
     * ms (3 minutes) with fixed delay.
     */
    private synchronized void scheduleRetryAll() {
        if (retryTimer == null && !destroyed) {
            retryTimer = new Timer();
            Calendar c = Calendar.getInstance();
            c.set(Calendar.SECOND, 30);
            Date time = c.getTime();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        AppLog.appendDebug("retryall started...");
                        RetryUtils.reschedule(getApplicationContext());
                    } catch (Exception e) {
                        AppLog.logErrorLocal("", e);
                    }
                }
            }, time, 180000);
        }
    }

    public void showNotification(int count, int replyCount, String status) {
        // contentTitle + contentText
        String contentTitle = getBaseContext().getString(R.string.ongoing_notify_content);
        String template = getBaseContext().getString(R.string.ongoing_notify_summary);
        // The template receives count and replyCount as strings. A non-blank status is appended
        // after a comma.
        String contentText = String.format(template, String.valueOf(count), String.valueOf(replyCount));
        if (status != null && status.trim().length() > 0) {
            startForegroundNotification(getBaseContext(), contentTitle, contentText + "," + status);
        } else {
            startForegroundNotification(getBaseContext(), contentTitle, contentText);
        }
    }

    /**
     * Hands an alarm broadcast that no receiver heard (the service isn't running) to the service:
     * starts it, as ServiceStarter does, with the same action and extras.
     */
    public static void startWithBroadcast(Context context, String action, Map<String, String> extras) {
        Intent intent = new Intent(context, LanrenGoingService.class);
        intent.setAction(action);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ex) {
            AppLog.logErrorLocal("start going service for " + action + " failed,", ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            destroyed = true;
            if (retryTimer != null) retryTimer.cancel();
        }
        // Unregistering once removes the receiver from all four filters it was registered with.
        if (switchReceiver != null && receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(switchReceiver);
            receiversRegistered = false;
        }

        Intent n = new Intent();
        n.setAction("LarenReplyKilled");
        n.setPackage(getPackageName());
        sendBroadcast(n);

        stopOngoingNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Foreground state is entered before any other work, because a service started with
            // startForegroundService must call startForeground promptly or the system stops it. An
            // exception skips the remaining steps, but the default start mode is still returned.
            NotificationHelper.startForegroundCompat(this, getBaseContext());
            // An alarm handed over by startWithBroadcast is handled as its broadcast would be.
            if (intent != null && intent.getAction() != null) {
                handleBroadcast(intent);
            }
            startCleanup();
            startBackgroundWork();
            checkUnforwardedSmsDefault(getBaseContext());

            // Check privacy-agreement here.
            if (DeviceUtils.isPrivacyAgreed(this)) {
                startGoingService();
            }
            startBackgroundSync();
        } catch (Exception e) {
            AppLog.logErrorLocal("", e);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void checkUnforwardedSmsDefault(Context context) {
        checkUnforwardedSmsWithMessage(context, null);
    }

    public void checkUnforwardedSmsWithMessage(Context context, final String message) {
        checkUnforwardedSms(context, message, true);
    }

    /**
     * Shows the ongoing notification with the current counts when forwarding is on.
     */
    public void checkUnforwardedSms(final Context context, final String message, final boolean showNotification) {
        try {
            // Both switches must be on. FWDSMS_ONGOING_STATE must be set and not "false", and
            // autoswitch must parse to true, so only "true" in any letter case passes.
            String onoff = SettingsStore.getInstance(getBaseContext()).getValue("FWDSMS_ONGOING_STATE");
            if (onoff == null || onoff.equals("false")) {
                return;
            }

            final String autoSwitch = SettingsStore.getInstance(context).getValue("autoswitch");
            if (autoSwitch == null || !Boolean.valueOf(autoSwitch)) {
                AppLog.appendDebug("forward is off,checkUnForwardedSMS aborted.");
                return;
            }

            // The empty onError drops counting failures, so the notification is left as it was.
            if (showNotification) {
                Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> source) {
                        source.onNext(computeStatusCounts());
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        showCounts((int[]) o);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    private void showCounts(int[] counts) {
                        int count = counts[0];
                        int replyCount = counts[1];
                        showNotification(count, replyCount, message);
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logErrorLocal("", e);
        }
    }

    public void startForegroundNotification(Context context, String contentTitle,
                                            String contentText) {
        // Reusing one notification id makes later calls replace the same ongoing notification
        // instead of adding another.
        ongoingNotification = NotificationHelper.buildForegroundNotification(context, contentText);
        ongoingNotification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
        startForeground(1668, ongoingNotification);

        notificationShown = true;
    }
}
