/*
 * A Runnable that LockActivity starts on a new thread. It builds a MessageIn whose body is the
 * lock password formatted into a text resource and passes it, together with the security email
 * address, to EmailUtils.sendSms. It then moves to the main thread through RxJava to show a toast
 * naming the address.
 */
package com.brirodor.smslater.ui.main;

import io.reactivex.Observable;

import android.widget.Toast;

import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.EmailUtils;
import com.brirodor.smslater.utils.LockSettings;

import io.reactivex.android.schedulers.AndroidSchedulers;

class EmailTestTask implements Runnable {
    final LockActivity activity;
    final String email;

    EmailTestTask(LockActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    private void showTestResult(String strTargetEmail, Boolean success) {
        Toast.makeText(activity, String.format(activity.getString(R.string.tip_test_sent),
                strTargetEmail), Toast.LENGTH_LONG).show();
    }

    @Override
    public void run() {

        // send the password to the security email
        MessageIn msgIn = new MessageIn();
        msgIn.setFromAddress("111111");
        msgIn.setRecvDate(System.currentTimeMillis());
        msgIn.setMessageId("121212");
        String body = String.format(activity.getString(R.string.hint_tip_password), LockSettings.getPassword(activity));
        msgIn.setBody(body);

        EmailUtils.sendSms(activity, msgIn, email);

        // Toasts must run on the main thread, so the result is observed on
        // AndroidSchedulers.mainThread(); the toast is queued only after sendSms has returned on
        // this worker thread.
        Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    showTestResult(email, result);
                }, err -> AppLog.logErrorLocal("", err));
    }
}
