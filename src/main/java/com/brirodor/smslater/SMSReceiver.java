package com.brirodor.smslater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.gson.Gson;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.PriorityThread;
import com.brirodor.smslater.utils.SmsForwarder2;

public class SMSReceiver extends BroadcastReceiver {
    private static Gson gson = new Gson();

    private void processMessage(Context context, MessageIn messageIn) {
        broadcastMessage(context, messageIn, true);
    }

    private void broadcastMessage(Context context, MessageIn messageIn, boolean isShowAll) {
        AppLog.appendDebug("smsreceiver got incoming message:" + messageIn.getMessageId() + ",key:" + messageIn.getKey());
        BroadcastSender.sendBroadcastWithExtra(context, "com.example.wozhuan3.SO_CHANGED_MI", gson.toJson(messageIn));
    }

    /**
     * Parsing runs on a separate thread, not inside onReceive. Nothing is read unless autoswitch
     * is "true".
     */
    private void handleSmsIntent(Context context, Intent intent) {
        PriorityThread thread = new PriorityThread(new Runnable() {
            public void run() {
                String autoSwitch = SettingsStore.getInstance(context).getValue("autoswitch");
                if (autoSwitch != null && Boolean.valueOf(autoSwitch)) {
                    try {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            try {
                                // The 5-second wait comes before the inbox lookup, which matches
                                // on sender, body and timestamp. An interrupt just ends the wait
                                // early.
                                Thread.sleep(5000);
                            } catch (InterruptedException ie) {
                            }
                            // ---retrieve the SMS message received---
                            Object[] pdus = (Object[]) extras.get("pdus");
                            // A missing pdus array throws here, and the outer catch logs it.
                            SmsMessage[] msgs = new SmsMessage[pdus.length];
                            StringBuffer sb = new StringBuffer();
                            String from = null;
                            long date = 0L;
                            // Multipart messages arrive as several PDUs. Bodies are joined in
                            // order, while sender and timestamp come from the last PDU that
                            // parsed. If no PDU parses, the sender is null and the date is 0.
                            for (int i = 0; i < msgs.length; i++) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                if (msgs[i] != null) {
                                    from = msgs[i].getOriginatingAddress();
                                    sb.append(msgs[i].getMessageBody().toString());
                                    date = msgs[i].getTimestampMillis();
                                }
                            }
                            String messageId = SmsForwarder2.findInboxMessageId(context, from, sb.toString(), date);

                            MessageIn messageIn = new MessageIn();
                            messageIn.setRecvDate(date);
                            messageIn.setMyRecvDate(date);
                            messageIn.setBody(sb.toString());
                            messageIn.setFromAddress(from);
                            messageIn.setMessageId(messageId);
                            processMessage(context, messageIn);
                        }
                    } catch (Exception e) {
                        AppLog.logErrorLocal("", e);
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            handleSmsIntent(context, intent);
        }
    }
}
