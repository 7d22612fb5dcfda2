/*
 * The about screen shows the app version, the device id and whether debug logging is on, and
 * handles the buttons wired to it from its layout. Most handlers open a confirm dialog and act
 * only when the callback reports button 0. Deleting user info builds and posts an encrypted
 * request on an RxJava io thread, then handles the reply on the main thread, which dismisses the
 * progress dialog and either finishes the screen or shows an error. Turning debug off uploads at
 * most the last 524288 characters of the debug log and then clears the log and the flag. The
 * progressDialog and handler fields are shared across these flows, and handler only exists once
 * onCreate has run.
 */
package com.brirodor.smslater.ui.misc;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import tests.TestRunner;

import app.send.FeedbackTask;
import app.text.CipherUtils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.AlarmLogDao;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.SmsTaskDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.receivers.ForgroundAlarmReceiver;
import com.brirodor.smslater.ui.main.SplashActivity;
import com.brirodor.smslater.utils.AndroidUtils;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.AppUpdater;
import com.brirodor.smslater.utils.Base64Utils;
import com.brirodor.smslater.utils.DebugUtils;
import com.brirodor.smslater.utils.DeviceAdminHelper;
import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.NotificationHelper;
import com.brirodor.smslater.utils.ReplyUtils;
import com.brirodor.smslater.utils.RingtoneUtils;
import com.brirodor.smslater.utils.SmsTaskAlarm;
import com.brirodor.smslater.utils.SmsTaskParser;
import com.brirodor.smslater.utils.TimeUtils;
import com.zhaocw.wozhuan3.common.domain.UnRegRequest;
import com.zhaocw.wozhuan3.common.domain.UnRegResponse;
import com.zhaocw.wozhuan3.common.domain.UnregUserWrapperRequest;
import com.zhaocw.wozhuan3.common.domain.UnregUserWrapperResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AboutActivity extends BaseSubActivity {
    /**
     * The HTTP client, Gson instance and update checker are static, so every instance of this
     * screen uses the same objects.
     */
    private static HttpRequester apiClient = new HttpRequester();
    private static Gson gson = new Gson();
    private static AppUpdater updateChecker = new AppUpdater();
    /**
     * Set in onCreate and fetched again in the finally block of switchDebug before it is written.
     */
    TextView debugStatusText;
    /**
     * Stays null until showProgressDialog runs, which is why both reply handlers check it before
     * calling dismiss.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate on the UI thread; showMessageDialog posts to it, so no dialog can be
     * shown before onCreate.
     */
    private Handler handler;

    private void sendUnregisterRequest() {
        // The source emits exactly one value, the raw reply body; an exception thrown while
        // posting reaches onError instead.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String result = postUnregisterRequest();
                e.onNext(result);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs on the thread that calls subscribe, before the io work starts,
                // so the progress dialog is already up while the request is in flight.
                showProgressDialog();
            }

            public void handleResponse(String result) {
                // A null or empty body counts as failure, the same as a network error.
                if (result != null && result.length() > 0) {
                    deliverUnregisterResponse(result);
                } else {
                    showUnregisterFailure("UnReg failed");
                }
            }

            @Override
            public void onError(Throwable e) {
                // The exception message is only logged; the user always sees the generic code-5
                // message.
                showUnregisterFailure(e.getMessage());
                AppLog.logErrorLocal("", e);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(String result) {
                handleResponse(result);
            }
        });
    }

    /**
     * Runs on the io thread. The request is serialized to JSON, encrypted, base64-encoded and
     * placed in a wrapper object, and the wrapper's JSON is posted; any exception goes back to the
     * Rx chain.
     */
    private String postUnregisterRequest() throws Exception {
        UnRegRequest unRegRequest = new UnRegRequest();
        // The timestamp is sent as epoch milliseconds in string form.
        unRegRequest.setTime(String.valueOf(System.currentTimeMillis()));
        // The device id doubles as the user name
        unRegRequest.setUserName(App.getDeviceId(this));
        unRegRequest.setDeviceId(App.getDeviceId(this));
        unRegRequest.setUserPasswd("");
        String requestJson = gson.toJson(unRegRequest);
        UnregUserWrapperRequest wrapper = new UnregUserWrapperRequest();
        String encrypted = CipherUtils.crypt(requestJson, "");
        // The no-wrap base64 output has no line breaks, so it fits in a single JSON string field.
        wrapper.setRequest(Base64Utils.encodeBase64NoWrap(encrypted));
        String wrapperJson = gson.toJson(wrapper);
        return apiClient.post(this, "https://www.appmaker.example/appwebssl/mc/unRegReplyUser", wrapperJson);
    }

    /**
     * The old log is cleared before the flag is set, so the new debug session starts from an empty
     * file.
     */
    private void enableDebugMode() {
        DebugUtils.clearDebugFile(this);
        debugStatusText.setText(R.string.debug_open);
        DebugUtils.setDebugEnabled(this, true);
        AppLog.logDebug(this, "debug mode switched on");
        Toast.makeText(this, R.string.toast_debug_enabled, Toast.LENGTH_LONG).show();
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    /**
     * Turns a server reply code into a message. Codes 1, 2, 4 and 5 have their own strings; any
     * other code gives an empty string, so a reply with code 3 opens a dialog with a blank
     * message.
     */
    private String getUnregisterErrorMessage(int code) {
        switch (code) {
            case 1:
                return getString(R.string.dialog_content_del_ago);
            case 2:
                return getString(R.string.dialog_content_del_invalid);
            case 4:
                return getString(R.string.dialog_content_del_disabled);
            case 5:
                return getString(R.string.dialog_content_del_error);
            default:
                return "";
        }
    }

    /**
     * Used both for an empty reply and for onError. It dismisses any progress dialog and then
     * always shows the code-5 message.
     */
    private void showUnregisterFailure(String msg) {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        AppLog.logDebug(this, "onFailedUnReg:" + msg);
        showErrorDialog(getString(R.string.dialog_title_err), 5);
    }

    /**
     * Unpacks the reply by reversing the request steps: parse the wrapper, decrypt its response
     * field, then parse that JSON as UnRegResponse. There are three outcomes: success finishes the
     * screen, a parsed failure shows the message for its code, and an unparsable body shows the
     * raw reply text.
     */
    private void deliverUnregisterResponse(String result) {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            // Any exception from dismiss is swallowed, so the reply is still processed.
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
        UnRegResponse unRegResponse = null;
        try {
            UnregUserWrapperResponse wrapperResponse = gson.fromJson(result, UnregUserWrapperResponse.class);
            String json = CipherUtils.crypt(wrapperResponse.getResponse(), "");
            unRegResponse = gson.fromJson(json, UnRegResponse.class);
            AppLog.logDebug(this, "got unreg resp:" + unRegResponse);
        } catch (Exception e2) {
            AppLog.logErrorLocal("", e2);
        }
        if (unRegResponse != null && unRegResponse.isSuccessful()) {
            try {
                Toast.makeText(getApplicationContext(), R.string.toast_user_info_del, Toast.LENGTH_LONG).show();
                // Finishing after the toast returns the user to the previous screen once the data
                // is gone.
                finish();
            } catch (Exception e3) {
                AppLog.logErrorLocal("", e3);
            }
        } else if (unRegResponse != null) {
            int code = unRegResponse.getCode();
            showErrorDialog(getString(R.string.dialog_title_err), code);
        } else {
            showMessageDialog(getString(R.string.dialog_title_err), result);
        }
    }

    // Drops cached state entries and the alarm log in the background
    private void clearCachedData() {
        // Runs on a plain background thread, so the storage deletes do not block the UI. Callers
        // return before the deletes finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsStore.getInstance(AboutActivity.this).removeValue("FWD_WEB_STATUS_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("MSG_PROCESS_STATE_MAP_BY_CONTENT");
                SettingsStore.getInstance(AboutActivity.this).removeValue("tag_and_message_map");
                SettingsStore.getInstance(AboutActivity.this).removeValue("last_incoming_message");
                SettingsStore.getInstance(AboutActivity.this).removeValue("EMAIL_TODO_REQS");
                SettingsStore.getInstance(AboutActivity.this).removeValue("EMAIL_FWD_STATE_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("TODO_EVENTS");
                SettingsStore.getInstance(AboutActivity.this).removeValue("MISSED_CALL_FWD_STATE");
                SettingsStore.getInstance(AboutActivity.this).removeValue("FWDING_STATE_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("FWD_WEB_STATE_LIST");
                SettingsStore.getInstance(AboutActivity.this).removeValue("FWD_BYNET_TODOTASKS");
                SettingsStore.getInstance(AboutActivity.this).removeValue("FWD_MSG_VIA_NETWORK_STATE_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("");
                SettingsStore.getInstance(AboutActivity.this).removeValue("FWD_BY_NET_ONLINE_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("WSS_ADDRESS_LIST");
                SettingsStore.getInstance(AboutActivity.this).removeValue("AUTO_RESP_STATE_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("MISSED_CALL_FWD_STATE_MAP2");
                SettingsStore.getInstance(AboutActivity.this).removeValue("MSG_PROCESSED_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("MSG_PROCESSING_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("MISSED_CALL_FWD_STATE_MAP2");
                SettingsStore.getInstance(AboutActivity.this).removeValue("MSG_PROCESS_STATE_MAP_BY_CONTENT");
                SettingsStore.getInstance(AboutActivity.this).removeValue("DB_TODAY_SMS_BUFFER_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("REMOTE_REPLY_STATE_MAP");
                SettingsStore.getInstance(AboutActivity.this).removeValue("LONG_SMS_REQ_LIST");
                SettingsStore.getInstance(AboutActivity.this).removeValue("FWD_WEB_STATE_LIST");
                // After the settings keys are removed, the whole alarm log table is emptied.
                AlarmLogDao.getInstance(AboutActivity.this).deleteAll();
            }
        }).start();
    }

    /**
     * Posting through handler lets this be called from any thread. Button 0 closes the whole
     * screen, and any exception from finish is dropped. No other button does anything here.
     */
    private void showMessageDialog(final String title, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showConfirmDialog(AboutActivity.this,
                        title,
                        message,
                        new DialogUtils.DialogCallback() {
                            @Override
                            public void onButtonClick(int whichButton) {
                                switch (whichButton) {
                                    case 0:
                                        try {
                                            finish();
                                            break;
                                        } catch (Exception e) {
                                            break;
                                        }
                                }
                            }
                        });
            }
        });
    }

    private void showErrorDialog(String title, int code) {
        // For example, code 2 shows dialog_content_del_invalid under the error title.
        showMessageDialog(title, getUnregisterErrorMessage(code));
    }

    public void showProgressDialog() {
        // The two true arguments make the dialog indeterminate and cancelable, so the user can
        // dismiss it while the request keeps running.
        progressDialog = ProgressDialog.show(this, getString(R.string.dialog_please_wait),
                getString(R.string.dialog_please_wait), true, true);
    }

    public void checkUpdate(View view) {
        DialogUtils.showConfirmDialogByRes(this,
                R.string.dialog_title_confirm,
                R.string.dialog_content_confirm_update_checking,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int whichButton) {
                        // On confirm, the shared AppUpdater.lastPromptTime is set to 0 before a
                        // check is started with true. The toast only confirms that the request was
                        // sent, not what it found.
                        switch (whichButton) {
                            case 0:
                                AppUpdater.lastPromptTime = 0L;
                                updateChecker.startUpdateCheck(AboutActivity.this, true);
                                Toast.makeText(AboutActivity.this, R.string.toast_in_app_update_request_sent, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
    }

    public void forceCrash(View view) {
        // Throws on every click, straight out of the view click handler.
        throw new RuntimeException("This is a crash new");
    }

    public void guanzhuWX(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A view intent is built from the parsed URI and handed to whatever activity accepts it.
        intent.setData(Uri.parse(""));
        // Nothing may handle the link, which must not crash the screen.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cannot_open_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On confirm, the toast is shown right away, while clearCachedData is still running on its own
     * thread.
     */
    public void onClearReplyLogs(View view) {
        DialogUtils.showConfirmDialogByRes(AboutActivity.this,
                R.string.dialog_title_confirm,
                R.string.button_clear_cache_desc,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int whichButton) {
                        switch (whichButton) {
                            case 0:
                                clearCachedData();
                                Toast.makeText(AboutActivity.this, R.string.toast_reply_log_cleared, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
    }

    public void onClickSubscribe(View view) {
        // The address comes from ServerUrls and opens in a custom tab, not in this app's views.
        DeviceUtils.openUrlInCustomTab(this, ServerUrls.getSubscribeUrl(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so every layout view already exists when
        // the base class runs.
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
        TextView adView = (TextView) findViewById(R.id.textViewAdContrib);
        if (adView != null) {
            // The string resource holds HTML, so it is rendered with Html.fromHtml and not shown
            // as raw markup.
            adView.setText(Html.fromHtml(getString(R.string.my_ad_contrib_desc)));
        }
        // Created on the UI thread, so this handler runs posted dialogs on the main looper.
        this.handler = new Handler();
        setTitle(getString(R.string.action_about));
        TextView viewVersion = (TextView) findViewById(R.id.viewVersionValue);
        if (viewVersion != null) {
            viewVersion.setText(getString(R.string.app_version) + App.getVersionName(this));
        }
        ((TextView) findViewById(R.id.deviceValue)).setText(App.getDeviceId(this));
        this.debugStatusText = (TextView) findViewById(R.id.debugValue);
        if (this.debugStatusText != null) {
            // The label reflects the saved debug flag, so it matches the state that switchDebug
            // will toggle.
            if (DebugUtils.isDebugEnabled(this)) {
                this.debugStatusText.setText(R.string.debug_open);
            } else {
                this.debugStatusText.setText(R.string.debug_close);
            }
        }
        TextView deleteAccount = (TextView) findViewById(R.id.delete_account);
        // Outside a Chinese locale the delete-account row is hidden, so onDeleteInfo can only be
        // reached from it in that locale.
        if (!DeviceUtils.isChineseLocale(this)) {
            deleteAccount.setVisibility(View.GONE);
        }
    }

    public void onDeleteInfo(View view) {
        // On confirm, this starts the asynchronous unregister flow in sendUnregisterRequest.
        DialogUtils.showConfirmDialogByRes(AboutActivity.this,
                R.string.dialog_title_confirm,
                R.string.dialog_content_delete_user_info,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int whichButton) {
                        switch (whichButton) {
                            case 0:
                                sendUnregisterRequest();
                                break;
                        }
                    }
                });
    }

    public void onGen(View view) {
        // Shows a fixed confirm dialog whose callback ignores every button.
        DialogUtils.showConfirmDialog(this,
                getString(R.string.dialog_title_confirm),
                "aaa",
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int whichButton) {
                    }
                });
    }

    // Requests device admin rights, then locks the screen once they are granted
    public void onLockScreen(View view) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // If MyAdmin is already an active admin, the screen locks at once. Otherwise the system
        // add-admin screen opens with an explanation, and request code 1 brings the answer back to
        // onActivityResult.
        ComponentName cn = new ComponentName(this, MyAdmin.class);
        if (devicePolicyManager.isAdminActive(cn)) {
            devicePolicyManager.lockNow();
            return;
        }
        // These literal strings match the platform's DevicePolicyManager add-admin action and
        // extras.
        Intent intentAdmin = new Intent("android.app.action.ADD_DEVICE_ADMIN");
        intentAdmin.putExtra("android.app.extra.DEVICE_ADMIN", cn);
        intentAdmin.putExtra("android.app.extra.ADD_EXPLANATION", getString(R.string.admin_active_reason));
        startActivityForResult(intentAdmin, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen locks only when the request code, the result and a fresh isAdminActive check
        // all agree. A RESULT_OK alone does not prove that the admin was activated.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Request 1 is the device admin prompt of onLockScreen.
        if (requestCode == 1 && resultCode == RESULT_OK && devicePolicyManager.isAdminActive(new ComponentName(this, MyAdmin.class))) {
            devicePolicyManager.lockNow();
        }
    }

    public void onRemoveDeviceAdmin(View view) {
        // On confirm, deactivation is handed to DeviceAdminHelper.
        DialogUtils.showConfirmDialogByRes(this,
                R.string.dialog_title_confirm,
                R.string.button_remove_device_admin_desc,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int whichButton) {
                        switch (whichButton) {
                            case 0:
                                DeviceAdminHelper.deactivateAdmin(AboutActivity.this);
                                break;
                        }
                    }
                });
    }

    public void onShowPrivacy1(View view) {
        // One page serves the isProEnFamily build. Other builds get the Chinese privacy policy
        // here and the user agreement in onShowPrivacy2.
        if (DeviceUtils.isProEnFamily(this)) {
            DeviceUtils.openUrlInCustomTab(this, "https://www.appmaker.example/en/smslater/privacy_policy.html");
            return;
        }
        DeviceUtils.openUrlInCustomTab(this, "https://www.appmaker.example/timer/privacy_policy_cn2.html");
    }

    public void onShowPrivacy2(View view) {
        if (DeviceUtils.isProEnFamily(this)) {
            DeviceUtils.openUrlInCustomTab(this, "https://www.appmaker.example/en/smslater/privacy_policy.html");
            return;
        }
        DeviceUtils.openUrlInCustomTab(this, "https://www.appmaker.example/timer/user_agreement_cn.html");
    }

    public void onStopRing(View view) {
        // Stops playback through RingtoneUtils, whatever started it.
        RingtoneUtils.stopRingtone(this);
    }

    public void onTest(View view) {
        // The dialog uses dialog_title_confirm as both title and message. Button 0 runs
        // TestRunner.test1.
        DialogUtils.showConfirmDialogByRes(AboutActivity.this,
                R.string.dialog_title_confirm,
                R.string.dialog_title_confirm,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int whichButton) {
                        switch (whichButton) {
                            case 0:
                                TestRunner.test1(AboutActivity.this);
                                break;
                        }
                    }
                });
    }

    public void onTestNotif(View view) {
        // The test rule is stored through TimingRuleManager before the notification is built, so
        // the receiver can look it up by ruleId.
        TimingRule timingRule = new TimingRule();
        timingRule.setId("");
        timingRule.setName("test name");
        timingRule.setContent("");
        timingRule.setRing(true);
        new TimingRuleManager().insert(this, timingRule);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(270532608);
        PendingIntent pendingIntent = AndroidUtils.createUpdatePendingIntent(this, 0, intent, AndroidUtils.PendingIntentType.activity);
        Intent intent2 = new Intent(this, ForgroundAlarmReceiver.class).putExtra("ruleId", timingRule.getId()).putExtra("action", "").putExtra("targetPhoneNumber", "");
        // The two broadcast PendingIntents target the same receiver and differ only in extras.
        // PendingIntent matching ignores extras, so the separate request codes 0 and 1 keep the
        // cancel action from replacing the first one.
        PendingIntent pi2 = AndroidUtils.createPendingIntent(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT, AndroidUtils.PendingIntentType.broadcast);
        PendingIntent pi2Cancel = AndroidUtils.createPendingIntent(this, 1, new Intent(this, ForgroundAlarmReceiver.class).putExtra("ruleId", timingRule.getId()).putExtra("action", "cancel"), PendingIntent.FLAG_UPDATE_CURRENT, AndroidUtils.PendingIntentType.broadcast);
        String title = getString(R.string.alarm_tip_title);
        String content = new Date() + " 林科大将萨拉丁风就埃里克是的缴费克拉斯将打分";
        // The notification id passed here is the hash code of the rule id, so posting again with
        // the same id gives the same number.
        NotificationHelper.showAlarmNotification(this, timingRule.getId().hashCode(), title, content, pendingIntent, "", pi2, "Cancel", pi2Cancel);
    }

    /**
     * Unlike onTestNotif, nothing is stored and no action buttons are added. Only a plain text
     * notification that opens SplashActivity is shown.
     */
    public void onTestNotif2(View view) {
        TimingRule timingRule = new TimingRule();
        timingRule.setId("");
        timingRule.setName("test name");
        timingRule.setRing(true);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(270532608);
        // Flags 0 is passed here, while onTestNotif goes through createUpdatePendingIntent
        // instead.
        PendingIntent pendingIntent = AndroidUtils.createPendingIntent(this, 0, intent, 0, AndroidUtils.PendingIntentType.activity);
        String title = getString(R.string.alarm_tip_title);
        String content = new Date() + "";
        NotificationHelper.showTextNotification(this, title, content, pendingIntent);
    }

    public void onTestPlaySound(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Playback is started from a new thread, and this handler keeps no reference to
                // the player.
                MediaPlayer.create(AboutActivity.this, R.raw.da).start();
            }
        }).start();
    }

    public void onTestTask(View view) {
        // Builds parser input from the values that TimeUtils.formatSecondOffset returns for 10 and
        // 11.
        String text = "" + TimeUtils.formatSecondOffset(10) + "" + TimeUtils.formatSecondOffset(11);
        List tasks = SmsTaskParser.parseTasks(text);
        // If the parser returns null, nothing is stored or scheduled. scheduleTask gets only the
        // context, so the tasks are inserted first.
        if (tasks != null) {
            SmsTaskDao.insertTasks(this, tasks);
            SmsTaskAlarm.scheduleTask(this);
        }
    }

    public void shareThisApp(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
        sendIntent.setType("text/plain");
        // No chooser is created; the system resolves the plain-text ACTION_SEND intent directly.
        startActivity(sendIntent);
    }

    public void switchDebug(View view) {
        // The saved flag picks the branch. When debug is off, confirming turns it on; when it is
        // on, confirming uploads the log and turns it off.
        if (!DebugUtils.isDebugEnabled(this)) {
            DialogUtils.showConfirmDialogByRes(AboutActivity.this,
                    R.string.dialog_title_confirm,
                    R.string.dialog_content_turn_on_debug,
                    new DialogUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int whichButton) {
                            switch (whichButton) {
                                case 0:
                                    enableDebugMode();
                                    break;
                            }
                        }
                    });
        } else {
            DialogUtils.showConfirmDialog(this,
                    getString(R.string.dialog_title_confirm),
                    getString(R.string.dialog_title_turn_debug_off),
                    new DialogUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int whichButton) {
                            switch (whichButton) {
                                case 0: {
                                    // The payload has four fields: feedback is a header of
                                    // version, channel, API level, package and device id, followed
                                    // by the log; then deviceId, userName and mobileNumber.
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        String logContent = DebugUtils.getDebugFile(AboutActivity.this);
                                        if (logContent != null && logContent.length() != 0) {
                                            // Only the last 512 KB of the log are uploaded
                                            if (logContent.length() > 524288) {
                                                // For example, a 600000-character log becomes
                                                // substring(75712), which keeps characters 75712
                                                // through 599999, exactly 524288 of them.
                                                logContent = logContent.substring(logContent.length() - 524288);
                                            }
                                            jsonObject.put("feedback", "<br>Scheduler" + "(" + App.getVersionName(AboutActivity.this) + ")" + ",Channel:" + DeviceUtils.getAppChannel(AboutActivity.this) + ",apiLevel:"
                                                    + DeviceUtils.getSdkInt(AboutActivity.this) + ",package:" + DeviceUtils.getPkgNameForChannel(AboutActivity.this) + ",deviceId:"
                                                    + App.getDeviceId(AboutActivity.this) + "" + logContent);
                                            jsonObject.put("deviceId", App.getDeviceId(AboutActivity.this));
                                            String mobileNumber = SettingsStore.getInstance(AboutActivity.this).getValue("user.mobile");
                                            String emailAddress = ReplyUtils.getReplyEmail(AboutActivity.this);
                                            // userName is the reply email when one is set, and
                                            // otherwise the fixed string scheduler.
                                            jsonObject.put("userName", StringUtils.isNotEmpty(emailAddress)
                                                    ? emailAddress
                                                    : "scheduler");
                                            jsonObject.put("mobileNumber", mobileNumber);
                                            // The log upload must not clear feedback typed by the user that is still waiting to be sent.
                                            new FeedbackTask(AboutActivity.this) {
                                                // The server reply is ignored. The first execute
                                                // argument is the feedback endpoint URL and the
                                                // second is the JSON body.
                                                @Override
                                                protected void handleResult(String result) {
                                                }
                                            }.execute(new String[]{ServerUrls.getSmsServiceUrl(AboutActivity.this.getBaseContext()) + "/feedback", jsonObject.toString()});
                                        } else {
                                            // An empty log only shows this toast, but the finally
                                            // block below still turns debug off.
                                            Toast.makeText(AboutActivity.this, AboutActivity.this.getString(R.string.toast_debug_log_empty), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        AppLog.logError(AboutActivity.this, "upload debug log failed", ex);
                                    } finally {
                                        // This runs on every path, whether the upload was sent,
                                        // the log was empty or an exception occurred, so debug
                                        // mode always ends here. The log content was already
                                        // copied into the JSON string before the file is cleared.
                                        DebugUtils.clearDebugFile(AboutActivity.this);
                                        DebugUtils.setDebugEnabled(AboutActivity.this, false);
                                        // The label view is looked up again before it is updated.
                                        AboutActivity.this.debugStatusText = (TextView) AboutActivity.this.findViewById(R.id.debugValue);
                                        AboutActivity.this.debugStatusText.setText(R.string.debug_close);
                                        Toast.makeText(AboutActivity.this, R.string.toast_debug_disabled, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                }
                            }
                        }
                    });
        }
    }
}
