package com.brirodor.smslater.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.MessageIn;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * forwardLock serializes deliverMessage, so the isForwarded check and the forwardMessage record
 * cannot interleave for two callers.
 */
public class SmsForwarder {
    private static Object sendLock = new Object();
    private static Object forwardLock = new Object();

    private SmsForwarder() {

    }

    private static boolean sendParts(MessageIn msg, String msgBody, String toPhoneNumber, Context context, boolean selfCall) {
        boolean result;
        int i;
        ArrayList<String> divideMessage;
        String fromAddress = msg.getFromAddress();
        // The forward body is built once and cached on msg, so every split chunk and retry reuses
        // it.
        if (msg.getTempBody() == null) {
            msg.setTempBody(SmsForwarder2.buildForwardBody(context, msg.getBody(), fromAddress));
        }
        // A body containing the msg_sprintf text more than three times is refused.
        int k = StringUtils.countOccurrences(msg.getTempBody(),
                context.getString(R.string.msg_sprintf));
        if (k > 3) {
            AppLog.logDebug(context, "Too many suffix found," + msg.getTempBody() + "");
            return false;
        }
        if (msg.getTempBody() == null || msg.getTempBody().trim().length() == 0) {
            AppLog.logDebug(context, "warning,msgbody is null,send aborted:" + msg.getTempBody() + "");
            return false;
        }
        String msgBody2 = msg.getTempBody();
        // A non-blank msgBody argument, as passed for each split chunk, overrides the cached full
        // body.
        if (msgBody != null && msgBody.trim().length() > 0) {
            msgBody2 = msgBody;
        }
        if (msgBody2 != null) {
            msgBody = msgBody2;
        }
        String msgId = "" + msg.getMessageId();
        ArrayList<String> divideMessage2 = null;
        SmsManager smsm = SmsManager.getDefault();



        // If divideMessage throws, the whole body is sent as a single part.
        try {
            divideMessage=smsm.divideMessage(msgBody);
            AppLog.logDebug(context,  "divided parts=" + divideMessage.size() + ",for message:" + msgId );
        } catch (Exception ex) {
            divideMessage = new ArrayList<>();
            divideMessage.add(msgBody);
            AppLog.logDebug(context,  "divided2 parts=" + divideMessage.size() + ",for message:" + msgId);
        }
        divideMessage2 = divideMessage;
        AppLog.logDebug(context, "really sending sms from " + msg.getFromAddress() +" to " + toPhoneNumber+",content:"+ msgBody);
        k = divideMessage2.size();
        ArrayList<PendingIntent> sentArr = new ArrayList();
        for (i = 0; i < k; i++) {

            Intent intent = new Intent("com.wozhuan.SMS_SENT");
            // Only the last part's intent carries LAST_PART, the text and the recipient. The
            // SMS_SENT receiver therefore gets these once per send.
            if (i == k - 1) {
                intent.putExtra("LAST_PART", "true");
                intent.putExtra("message",msgBody);
                intent.putExtra("toPhoneNumber",toPhoneNumber);
            }
            sentArr.add(AndroidUtils.createPendingIntent(context, (int) Calendar.getInstance().getTimeInMillis(),
                    intent, PendingIntent.FLAG_ONE_SHOT, AndroidUtils.PendingIntentType.broadcast));
        }
        smsm.sendMultipartTextMessage(toPhoneNumber, null, divideMessage2, sentArr, null);
        result = true;

        return result;
    }



    private static void sendOrDefer(MessageIn msg, String toPhoneNumber, Context context, boolean selfCall) {
        deliverMessage(msg, toPhoneNumber, context, selfCall, false);
    }

    private static void deliverMessage(MessageIn msg, String toPhoneNumber, Context context, boolean selfCall, boolean allowDirectDelivery) {
        String msgFromPhoneNumber;
        String rawMsgBody;
        synchronized (forwardLock) {
            boolean sended = false;
            if (SmsForwarder2.isForwarded(context, msg, toPhoneNumber)) {
                return;
            }
            if(selfCall){
                AppLog.logDebug(context, "retrying message " + msg.getMessageId());
            }
            msgFromPhoneNumber = msg.getFromAddress();
            // Build the forward body here, so the length check and the split use the text sendParts sends.
            if (msg.getTempBody() == null) {
                msg.setTempBody(SmsForwarder2.buildForwardBody(context, msg.getBody(), msgFromPhoneNumber));
            }
            rawMsgBody = msg.getTempBody();
            boolean bDivide = false;
            // Boolean.parseBoolean never throws. Any value other than "true" (case-insensitive)
            // leaves splitting off.
            String splitLongStr = SettingsStore.getInstance(context).getValue("split_long_sms");
            if (splitLongStr != null && splitLongStr.length() > 0) {
                try {
                    bDivide = Boolean.parseBoolean(splitLongStr);
                } catch (Exception e2) {
                }
            }


            // 70 characters is the split threshold. Bodies of 70 or fewer, or any body with
            // splitting off, go out as one send.
            if (!bDivide || rawMsgBody.length() <= 70) {
                AppLog.logDebug(context, "short message ,real send now :" + msg.getMessageId() + "");
                sended = sendParts(msg, null, toPhoneNumber, context, selfCall);
            } else if (rawMsgBody.length() > 70) {
                String msgBodyList[] =
                        splitBody(rawMsgBody);
                // only the result of the last part decides whether the message counts as forwarded
                for (String body : msgBodyList) {
                    sended = sendParts(msg, body, toPhoneNumber, context, selfCall);
                }
            }
            if (sended) {
                SmsForwarder2.forwardMessage(context, msg, toPhoneNumber);
                AppLog.logDebug(context, "message from " + msgFromPhoneNumber + " forwarded to " + toPhoneNumber);
            }
        }
    }

    /**
     * forwardbin is passed on as selfCall, which here only adds a retry log line.
     */
    public static void forwardSms(String srcAddress, String dist, String
            msgBody, String msgId, Context context, boolean forwardbin) {
        MessageIn msg = new MessageIn();
        msg.setFromAddress(srcAddress);
        msg.setBody(msgBody);
        msg.setMessageId(msgId);
        sendOrDefer(msg, dist, context, forwardbin);
    }



    /**
     * Cuts into 70-character chunks with a shorter last one. For example, 150 characters give 70,
     * 70 and 10; 140 give two of 70.
     */
    private static String[] splitBody(String body) {
        int size = body.length() % 70 == 0 ? 0 : 1;
        int length = (body.length() / 70) + size;
        String[] list = new String[length];
        for (int i = 0; i < length; i++) {
            if (i < length - 1) {
                list[i] = body.substring(i * 70, (i + 1) * 70);
            } else {
                list[i] = body.substring(i * 70);
            }
        }
        return list;
    }


}
