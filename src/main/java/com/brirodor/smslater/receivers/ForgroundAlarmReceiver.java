/*
 * Handles taps on a rule notification's action buttons. The intent carries a rule id, an action,
 * an action type and a target number. The notification posted under the rule id's hash is always
 * dismissed first. Only an "ok" action with an "sms" or "call" type goes further: the rule is
 * loaded by id, then the SMS composer opens pre-filled, or a call is placed and logged. In both
 * cases the work is emitted on an io-thread Observable and handled on the main thread.
 */
package com.brirodor.smslater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.PhoneUtils;
import com.brirodor.smslater.utils.UseStatReporter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import app.log.TimingLogger;

public class ForgroundAlarmReceiver extends BroadcastReceiver {

    /**
     * Static, so every instance of this receiver shares it for rule lookups by id.
     */
    private static TimingRuleManager ruleRepository = new TimingRuleManager();

    /**
     * A missing rule does nothing further; by this point the notification has already been
     * dismissed.
     */
    private void dispatchCall(final Context context, final String id, final String targetNumber) {
        final TimingRule rule = ruleRepository.getRule(context, id);
        if (rule != null) {
            startCallRule(context, rule, targetNumber);
        }
    }

    private void dispatchSms(final Context context, final String id, final String targetNumber) {
        final TimingRule rule = ruleRepository.getRule(context, id);
        if (rule != null) {
            startSmsRule(context, rule, targetNumber);
        }
    }

    /**
     * Emits the rule on an io-scheduler thread and handles it on the main thread. Any exception
     * from placing the call, logging it or recording the stat is caught and logged locally, so it
     * never reaches onError.
     */
    private static void startCallRule(final Context context, final TimingRule rule, final String targetNumber) {
        Observable.create(new ObservableOnSubscribe<TimingRule>() {
            @Override
            public void subscribe(ObservableEmitter<TimingRule> emitter) {
                emitter.onNext(rule);
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TimingRule>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(TimingRule value) {
                        handleRule(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.logErrorLocal("", e);
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleRule(TimingRule tr) {
                        try {
                            // The steps run in order, so the submission log and the usage stat are
                            // recorded only when placeCall returns without throwing.
                            PhoneUtils.placeCall(context, targetNumber);
                            TimingLogger.logRuleSubmitted(context, tr, targetNumber);
                            UseStatReporter.recordAutoReplyStat(context);
                        } catch (Exception e) {
                            AppLog.logErrorLocal("", e);
                        }
                    }
                });
    }

    /**
     * Does not send anything itself: it opens the SMS composer through an ACTION_SENDTO intent
     * with a smsto URI and a pre-filled body, and the message is sent from there. Unlike the call
     * path, no submission log or usage stat is recorded.
     */
    private static void startSmsRule(final Context context, final TimingRule rule, final String targetNumber) {
        Observable.create(new ObservableOnSubscribe<TimingRule>() {
            @Override
            public void subscribe(ObservableEmitter<TimingRule> emitter) {
                emitter.onNext(rule);
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TimingRule>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(TimingRule value) {
                        handleRule(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.logErrorLocal("", e);
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleRule(TimingRule tr) {
                        try {
                            final Uri uri = Uri.parse("smsto:" + targetNumber);
                            final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                            // A BroadcastReceiver's context is not an Activity, so starting an
                            // activity from it needs FLAG_ACTIVITY_NEW_TASK. MULTIPLE_TASK lets
                            // each launch get its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                            intent.putExtra("sms_body", DeviceUtils.buildSmsContent(context, tr));
                            context.startActivity(intent);
                        } catch (Exception e) {
                            AppLog.logErrorLocal("", e);
                        }
                    }
                });

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent leaves all four values as empty strings. An intent missing an extra yields
        // null from getStringExtra instead.
        String ruleId = "", action = "", actionType = "", targetPhoneNumber = "";
        if (intent != null) {
            ruleId = intent.getStringExtra("ruleId");
            action = intent.getStringExtra("action");
            actionType = intent.getStringExtra("actionType");
            targetPhoneNumber = intent.getStringExtra("targetPhoneNumber");
        }

        AppLog.logDebug(context, "got notif from " + ruleId + "," + action + ",actionType "+ actionType);
        if (StringUtils.isEmpty(ruleId) || StringUtils.isEmpty(action)) {
            return;
        }

        // Runs before the action is examined, so every valid tap dismisses the notification, even
        // when nothing is dispatched.
        NotificationManagerCompat.from(context).cancel(ruleId.hashCode());

        // Only "ok" needs an actionType; any other action (e.g. "cancel", finish) just dismisses.
        if (action.equalsIgnoreCase("ok") && StringUtils.isNotEmpty(actionType)) {
            // Matched case-insensitively; an unrecognized type only dismisses.
            if (actionType.equalsIgnoreCase("sms")) {
                dispatchSms(context, ruleId, targetPhoneNumber);
            } else if (actionType.equalsIgnoreCase("call")) {
                dispatchCall(context, ruleId, targetPhoneNumber);
            }
        }
    }
}
