package com.brirodor.smslater.utils;

import android.content.Context;

import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.SendMailRequest;

import java.util.ArrayList;
import java.util.List;

import app.send.EmailSendThread;

/**
 * 邮件发送
 */
public class EmailSendDispatcher {
    private static Object sendLock = new Object();

    private static Object queueLock = new Object();

    private static void sendNow(Context ctx, SendMailRequest mailRequest) {

        if (!NetworkUtils.isNetworkConnected(ctx)) {
            return;
        }

        // run() is called directly, so the send happens synchronously on the caller's thread, not
        // on a new thread.
        new EmailSendThread(ctx, mailRequest).run();
    }

    /**
     * queue the request if failed to send, in case that retry request later
     */
    private static void enqueueRequest(Context context, SendMailRequest request) {
        if (context != null) {
            String value = SettingsStore.getInstance(context).getValue("EMAIL_TODO_REQS");
            List<SendMailRequest> requestList = new ArrayList<SendMailRequest>();
            if (value != null) {
                List l = JsonListUtils.fromSendMailJson(value);
                if (l != null && l.size() > 0) {
                    requestList.addAll(l);
                }
            }
            // contains relies on SendMailRequest equality, so a request already in the stored list
            // is not added a second time.
            if (!requestList.contains(request)) {
                requestList.add(request);
            }
            String jsonValue = JsonListUtils.toSendMailJson(requestList);
            SettingsStore.getInstance(context).saveValue("EMAIL_TODO_REQS", jsonValue);
        }
    }

    public static void send(Context ctx, SendMailRequest req, boolean enqueueing) {

        sendMailWithOptions(ctx, req, enqueueing, false);
    }

    public static void sendMailWithOptions(Context ctx, SendMailRequest req, boolean enqueueing, boolean noRetry) {
        if (req.getTo() == null || req.getTo().trim().length() == 0) {

            return;
        }

        // retryTodoEmails passes enqueueing=true, so replaying the queue does not re-add its own
        // entries.
        if (!enqueueing) {
            // queue the request in case of fail to send
            enqueueRequest(ctx, req);
        }

        if (noRetry && NetworkUtils.isNetworkConnected(ctx)) {
            sendNow(ctx, req);
            return;
        }

        // The two conditions depend on opposite values of the Wi-Fi setting, so at most one of
        // these two sends runs.
        if (EmailUtils.isForwardOnWifi(ctx) && NetworkUtils.isWifiConnected(ctx)) {
            sendNow(ctx, req);
        }

        if ((!EmailUtils.isForwardOnWifi(ctx)) && (NetworkUtils.isNetworkConnected(ctx))) {
            sendNow(ctx, req);
        }
    }
}
