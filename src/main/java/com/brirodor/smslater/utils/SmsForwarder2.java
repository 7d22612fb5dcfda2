package com.brirodor.smslater.utils;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.text.HashUtils;
import com.brirodor.base.utils.ContactUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.AppConstants;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.FwdStatDb;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.ISMS;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.domain.MessageOut;
import com.brirodor.smslater.domain.NetMessageOut;
import com.brirodor.smslater.domain.SMSForwardLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers that record a finished forward of an incoming SMS and then apply the post-forward
 * settings: sent-box copy, read flag, notification and delete.
 */
public class SmsForwarder2 {
    static final IntentFilter smsReceivedFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
    private static Locks sender = null;
    private static TimingRuleManager dbHelper = new TimingRuleManager();

    /**
     * Removes one row of the SMS provider by id. Returns the number of rows removed, or 0 when the
     * delete throws, so callers never see an exception.
     */
    public static int deleteSms(Context context, String messageId) {
        int count = 0;
        try {
            count = context.getContentResolver().delete(Uri.parse("content://sms/" + messageId), null, null);
            Log.i("smslater", "Delete success.........");
            return count;
        }
        catch (Exception ex) {
            return count;
        }
    }

    /**
     * Tails are appended in a fixed order: owner's number, then source, then signature. Example:
     * body "hi", both source options on, contact "Ann", source "123" gives "hi" + tail text +
     * "Ann( 123 )".
     */
    public static String buildForwardBody(final Context context, String body, final String sourceNumber) {
        final String containSourceNumberByDB = SettingsStore.getInstance(context).getValue("contain_source_number");
        final String containSourceNameByDB = SettingsStore.getInstance(context).getValue("contain_source_name");
        final String srcPhoneNumberText = context.getString(R.string.msg_tail_forwarded_from);
        final String contactName;
        contactName = ContactUtils.getContactName(context, sourceNumber);
        final String userMobile = RegisterManager.getUserMobile(context);

        // The owner tail needs both a registered mobile and the include-owner switch.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(userMobile)) {

            if (IncludeOwnerSwitch.isIncludeOwner(context)) {
                body = body + context.getString(R.string.msg_tail_forwarded_for_user) + userMobile;
            }
        }
        // An unset (null) number option takes the else branch, so the number is left out and only
        // a contact name can be added.
        if (containSourceNumberByDB !=null && !containSourceNumberByDB.equals(ServerUrls.notContainSourceNumberValue)) {
            // The name-and-number form is used only when the contact lookup found a name;
            // otherwise this falls back to the bare number.
            if (containSourceNameByDB != null && containSourceNameByDB.equals(AppConstants.containSourceNameKey)) {
                if (contactName != null) {
                    body += srcPhoneNumberText + contactName + "( " + sourceNumber + " )";
                } else {
                    body += srcPhoneNumberText + " " + sourceNumber + " ";
                }
            } else {
                body += srcPhoneNumberText + " " + sourceNumber + " ";
            }
        } else {
            if (containSourceNameByDB != null && containSourceNameByDB.equals(AppConstants.containSourceNameKey)) {
                if (contactName != null) {
                    body += srcPhoneNumberText + contactName;
                }
            }
        }
        // The signature goes last, after " -- ", only when the switch parses as true and the
        // stored content is non-empty.
        String dbSwitch = SettingsStore.getInstance(context).getValue("FWD_SIGNATURE_SWITCH");
        if(dbSwitch!=null&&Boolean.parseBoolean(dbSwitch)) {
            String dbContent = SettingsStore.getInstance(context).getValue("FWD_SUFFIX_CONTENT");
            if(dbContent!=null && dbContent.length()>0) {
                body += " -- "+dbContent;
            }
        }
        return body;
    }

    /**
     * Sends the body as a multipart SMS, then writes a copy into the sent folder.
     */
    public static void sendLongSms(Context context, String body, String toAddress) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> msgs = null;
        // If splitting throws, the whole body is sent as a single part.
        try {
            msgs = smsManager.divideMessage(body);
        } catch (Exception e) {
            msgs = new ArrayList<>();
            msgs.add(body);
        }
        int msgCount = msgs.size();
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        for(int i = 0; i < msgCount; i++){
            Intent sendIntent = new Intent("com.wozhuan.SMS_SENT");
            // Only the last part's intent carries the full body and recipient, so the receiver can
            // act once per message rather than once per part.
            if(i==msgCount-1) {
                sendIntent.putExtra("LAST_PART", "true");
                sendIntent.putExtra("message", body);
                sendIntent.putExtra("toPhoneNumber", toAddress);
            }
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            // The request code is the low 32 bits of the current time.
            int tag = (int) currentTimeMillis;
            PendingIntent sentPI = AndroidUtils.createPendingIntent(context, tag, sendIntent, PendingIntent.FLAG_ONE_SHOT, AndroidUtils.PendingIntentType.broadcast);
            sentIntents.add(sentPI);
        }
        // There is one sent intent per part. No delivery intents are requested.
        smsManager.sendMultipartTextMessage(toAddress, null, msgs, sentIntents, null);

        // insert
        try {
            ContentValues values = new ContentValues();
            values.put("address", toAddress);
            values.put("body", body);
            context.getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
        }catch(Exception e){
            // insert into the sent folder may fail; ignored
        }
        App.onContextReady(context);
    }


    /**
     * Must build the same string in the same order as isProcessedByContent, or the lookup never
     * matches. If hashing throws, nothing is stored.
     */
    private static void markProcessedByContent(Context context, long recvDate, String from, String key, String toAddress, String body, boolean bySIM) {
        String fwdContentKey = String.valueOf(recvDate) + from + body + toAddress;
        try {
            fwdContentKey = HashUtils.getInstance().hash(fwdContentKey);
            SettingsStore.getInstance(context).putMapEntry("MSG_PROCESS_STATE_MAP_BY_CONTENT", fwdContentKey, "true");
        } catch (Exception exception) {
        }
    }

    /**
     * Sends nothing itself. It records a successful forward on the non-SIM path through
     * handleSendResult.
     */
    public static void forwardMessage(Context context, final MessageIn msg, String toAddress) {
        String from = msg.getFromAddress();
        String messageId = msg.getMessageId();
        String key = msg.getKey();
        String to = toAddress;
        String body = msg.getBody();
        handleSendResult(context, msg.getRecvDate(), from, messageId, key, to, body, false);
    }

    /**
     * Returns the id of an inbox row with the same address and body received at or after the
     * timestamp. Returns null when none matches or the query throws. With no sort order, the
     * provider's default order decides which duplicate is returned.
     */
    public static String findInboxMessageId(Context context, String fromAddress, String body, long recvTimeStamp) {
        Cursor cursor = null;
        String messageId = null;
        try {
            String[] projection = new String[]{"_id", "address", "body", "date"};
            String sortOrder = null;
            String selection = "address = ? AND body = ? AND date >= ?";
            String[] selectionArgs = new String[]{fromAddress, body, String.valueOf(recvTimeStamp)};
            cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"), projection, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {

                // A null column value becomes the string "null" here.
                messageId = "" + cursor.getString(0);
            }
        } catch (Exception ex) {
        }
        // Closing happens outside the try so the cursor is closed after a failed read as well.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        return messageId;
    }

    /**
     * Sets the read flag on the inbox row with this id. Does nothing when the context or the id is
     * null.
     */
    public static void markAsRead(Context context, String messageId) {
        if (context != null) {
            if (messageId != null) {
                ContentValues values = new ContentValues();
                try {
                    values.put("read", Boolean.valueOf(true));
                    context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + messageId, null);
                    Log.d("smslater", "update " + messageId + " message as read ok.");
                    App.onContextReady(context);
                } catch (Exception e) {
                    Log.e("Mark Read", "Error in Read: " + e.toString());

                } catch (Throwable th) {
                    throw th;
                }

            }
        }
    }

    /**
     * notify_method unset or "notif" shows a forward notification, and "tan" shows none. The
     * vibrate branch runs only for "true" when the ringer is normal or vibrate.
     */
    private static void setSentUserNotification(Context context, String from, String to, String body, String messageId) {
        String notifyMethod = SettingsStore.getInstance(context).getValue("notify_method");
        AppLog.logDebug(context, "SMSDS:dbNotifyMethod=" + notifyMethod);
        if (notifyMethod == null) {
            NotificationHelper.showForwardNotification(context, from, to, body);
        } else if (notifyMethod.equals("tan")) {
        } else if (notifyMethod.equals("notif")) {
            NotificationHelper.showForwardNotification(context, from, to, body);
        }
        String vibrateBds = SettingsStore.getInstance(context).getValue("notify_vibrate");
        if (vibrateBds == null || !vibrateBds.equals("true")) {
        } else if (RingtoneUtils.isRingerNormal(context) || RingtoneUtils.isRingerVibrate(context)) {
            Vibrator vibrator = (Vibrator) context.getSystemService("vibrator");
            vibrator.vibrate(500);
            try {
                Thread.sleep(1000);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Copies the message into the sent folder. After a failure it waits 1 s and retries once, so
     * the caller can block about a second. A second failure is ignored.
     */
    public static void insertSentSms(Context context, String toAddress, String msgData) {
        ContentValues values = new ContentValues();
        values.put("address", toAddress);
        values.put("body", msgData);
        try {
            context.getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            AppLog.logDebug(context, "fwdok" + ":" + "inserting to sentbox ok");
        }
        catch (Exception ex) {
            // wait a second and try once more
            try {
                Thread.sleep(1000);
                context.getApplicationContext().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            }
            catch (Exception ignore) {
                // a second failure is ignored
            }
        }
    }

    /**
     * Returns the space-separated recipients that markForwardedByKey stored for this message, or
     * "" when none are stored.
     */
    public static String getForwardStateText(Context context, MessageIn msg) {
        String messageKey = msg.getKey();
        String fwdState = SettingsStore.getInstance(context).getMapValue("DB_MESSAGE_IN_FWD_STATE_MAP", messageKey);
        StringBuffer resultStrBuffer = new StringBuffer();
        if (fwdState != null) {
            List<String> fwdArray = new ArrayList<>();
            if (fwdState.indexOf(" ") == -1) {
                fwdArray.add(fwdState);
            } else {
                String[] fwdStateArray = fwdState.split(" ");
                if (fwdStateArray != null) {
                    for (String str : fwdStateArray) {
                        fwdArray.add(str);
                    }
                }
            }
            for (String item : fwdArray) {
                if (resultStrBuffer.length() > 0) {
                    resultStrBuffer.append(" " + item);
                } else {
                    resultStrBuffer.append(item);
                }
            }
        }
        return resultStrBuffer.toString();
    }

    /**
     * Three checks, any one of which counts as forwarded: the per-key state map, then the content
     * hash (only with its switch on), then a scan of sent messages from the receive time until
     * now.
     */
    public static boolean isForwarded(Context context, MessageIn msg, String toAddress) {
        String key = msg.getKey();
        key += toAddress;
        String fwdState = SettingsStore.getInstance(context).getMapValue("FWD_STATE_MAP", key);
        if (StringUtils.isNotEmpty(fwdState)) {
            if (fwdState.equals("true")) {
                return true;
            }
        }
        try {
            String dbFwdStateByContentSwitch = SettingsStore.getInstance(context).getValue("FWDSTATE_BY_CONTENT_SWITCH");
            if(dbFwdStateByContentSwitch!=null && Boolean.parseBoolean(dbFwdStateByContentSwitch)){
                boolean isForwardedByContent = isProcessedByContent(context, msg, toAddress);
                if (isForwardedByContent) {
                    AppLog.logDebug(context, "this sms is fwded by content:" + msg.getFromAddress() + "," + msg.getBody() + "," + msg.getToAddress());
                    return true;
                }
            }

        } catch (Exception ex) {
        }

        // Without a message id the sent-box scan is skipped and the message is treated as not
        // forwarded.
        if (msg.getMessageId() == null) {
            return false;
        }
        List<MessageOut> ms = SmsInboxUtils.getSentMessages(context, msg.getRecvDate(), System.currentTimeMillis());
        if (ms != null && ms.size() > 0) {
            for (MessageOut mo : ms) {
                // Containment, not equality, is used because forwarded bodies carry appended
                // tails.
                if (mo.getToAddress().equals(toAddress) &&
                        (mo.getBody().contains(msg
                                .getBody()))) {
                    AppLog.logDebug(context, "found sent sms in out box,body:" + mo.getBody());
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Looks up the hash written by markProcessedByContent. Returns false when hashing fails or no
     * entry exists.
     */
    private static boolean isProcessedByContent(Context context, ISMS msg, String to) {

        String fwdContentKey = String.valueOf(msg.getOccurTime()) + msg.getFromAddress() + msg.getBody() + to;

        try {
            fwdContentKey = HashUtils.getInstance().hash(fwdContentKey);

            String dbFwdStateByContent = SettingsStore.getInstance(context).getMapValue("MSG_PROCESS_STATE_MAP_BY_CONTENT", fwdContentKey);
            if (dbFwdStateByContent == null) {
            } else if (Boolean.parseBoolean(dbFwdStateByContent)) {
                return true;
            }
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Records a completed send. Returns without recording anything when key, to or body is null.
     * State marks are written only when bySIM is false.
     */
    public static void handleSendResult(Context context, long recvDate, String from, String messageId, String key, String to, String body, boolean bySIM) {

        if (key == null || to == null || body == null) {
            return;
        }
        saveForwardLog(from, to, body, context, bySIM, "SENT_OK");
        if (!bySIM) {
            markForwarded(context, key, to);
            markProcessedByContent(context, recvDate, from, key, to, body, bySIM);
            markForwardedByKey(context, recvDate, from, to, body);
            AppLog.appendDebug("setforwarded to " + to + " ok.");
        }

        broadcastForwarded(context, key);
        // Leaving FWD_TO_SENTBOX unset means no sent-box copy is written.
        String bool = SettingsStore.getInstance(context).getValue("FWD_TO_SENTBOX");
        if(bool==null){
        }else if (Boolean.valueOf(bool).booleanValue()) {
            if(!bySIM){
                insertSentSms(context, to, buildForwardBody(context, body, from));
            }else{
                MessageOut msgOut = new NetMessageOut();
                msgOut.setSentDate(System.currentTimeMillis());
                msgOut.setToAddress(to);
                msgOut.setBody(buildForwardBody(context, body, from));
            }
        }
        // Marking read has to come before the delete, because the row no longer exists once
        // deleteSmsIfEnabled has run.
        markReadIfEnabled(context, bySIM, messageId);
        setSentUserNotification(context, from, to, body, messageId);
        deleteSmsIfEnabled(context, bySIM, messageId);
    }

    /**
     * Deletes only when fwd_delete_sms is exactly "true". Exceptions are swallowed so the caller
     * continues.
     */
    private static void deleteSmsIfEnabled(Context context, boolean bySIM, String messageId) {
        try {
            String value = SettingsStore.getInstance(context).getValue("fwd_delete_sms");
            if (value != null) {
                if (value.equals("true")) {
                    deleteSms(context, messageId);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Marks read only when fwd_set_read is exactly "true". Exceptions are swallowed.
     */
    private static void markReadIfEnabled(Context context, boolean bySIM, String messageId) {
        try {
            String value = SettingsStore.getInstance(context).getValue("fwd_set_read");
            if (value != null) {
                if (value.equals("true")) {
                    markAsRead(context, messageId);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * An in-process broadcast whose extra name equals the action string and carries the message
     * key. Failures are only logged.
     */
    private static void broadcastForwarded(Context context, String key) {
        try {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent("com.example.wozhuan3.FWD_BYNET_OK");
            intent.putExtra("com.example.wozhuan3.FWD_BYNET_OK", key);
            broadcastManager.sendBroadcast(intent);
            AppLog.appendDebug("broadcast new message fwded:" + key);
        }catch(Exception ex){
            AppLog.logErrorLocal("", ex);
        }

    }

    /**
     * Stores one log row and reports it to usage stats. ext1 holds bySIM as "true" or "false".
     */
    private static void saveForwardLog(final String from, final String to, String msg, Context mContext, boolean bySIM, String reason) {
        SMSForwardLog fwdLog = new SMSForwardLog();
        fwdLog.setFrom(from);
        fwdLog.setTo(to);
        fwdLog.setMsg(msg);
        fwdLog.setTime(System.currentTimeMillis());
        fwdLog.setSentResult(reason);
        fwdLog.setExt1(String.valueOf(bySIM));
        FwdStatDb.getInstance(mContext).insertLog(fwdLog);
        UseStatReporter.recordFwdLogStat(mContext, fwdLog);
    }

    /**
     * The key is the message key with the recipient appended, the same composition isForwarded
     * reads.
     */
    private static void markForwarded(Context context, String key, String to) {
        key += to;
        SettingsStore.getInstance(context).putMapEntry("FWD_STATE_MAP", key, "true");
    }

    /**
     * Keeps a space-separated recipient list per message key and adds each recipient once.
     * Example: "111", then a forward to "222" gives "111 222", and a repeat "222" leaves it
     * unchanged. A recipient containing a space would split into separate entries.
     */
    private static void markForwardedByKey(Context context, long recvDate, String from, String to, String body) {
        String messageKey = MessageIn.getKey(recvDate, from, body);
        AppLog.logDebug(context, "setForwardedByKey from " + from + ",body:" + body + ",to " + to + ",key:" + messageKey);
        String fwdState = SettingsStore.getInstance(context).getMapValue("DB_MESSAGE_IN_FWD_STATE_MAP", messageKey);
        if (fwdState == null) {
            SettingsStore.getInstance(context).putMapEntry("DB_MESSAGE_IN_FWD_STATE_MAP", messageKey, to);
        } else {
            boolean alreadyFwded = false;
            String[] fwdStateArray = fwdState.split(" ");
            if (fwdStateArray != null) {
                for (String str : fwdStateArray) {
                    if (str.equals(to)) {
                        alreadyFwded = true;
                        AppLog.logInfo("found fwdlog " + fwdState + " for message:" + messageKey + " to " + to);
                        break;
                    }
                }
            }
            if (!alreadyFwded) {
                AppLog.logInfo("update message fwd state for message:" + messageKey + " to " + to);
                try {
                    SettingsStore.getInstance(context).putMapEntry("DB_MESSAGE_IN_FWD_STATE_MAP", messageKey, fwdState + " " + to);
                } catch (Exception ex) {
                    AppLog.logErrorLocal("error update value of " + messageKey, ex);
                }
            }
        }
    }


}
