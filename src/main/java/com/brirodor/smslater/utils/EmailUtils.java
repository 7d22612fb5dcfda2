/*
 * Builds, sends and tracks SMS-forwarding emails using values and map entries in SettingsStore.
 * sendSmsByEmail turns an incoming message into a SendMailRequest with an HTML body and hands it
 * to EmailSendDispatcher, which persists it under EMAIL_TODO_REQS. setEmailSentOk marks both the
 * request and the SMS as sent, so isSentByEmail skips that SMS next time. removeTodoRequest drops
 * a request from the queue, and retryTodoEmails prunes requests older than two days and resubmits
 * the rest without re-queuing them. The class also provides SMTP settings lookups and email
 * address validation.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.ISMS;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.domain.SendMailRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailUtils {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static Gson gson = new Gson();

    /**
     * 172800000 ms is 48 hours (2 × 24 × 3600 × 1000). The request date is set from the SMS
     * receive time, so age is measured from when the SMS arrived. Null entries are kept.
     */
    private static void clearTooOldTodos(List<SendMailRequest> todoEmailsList) {
        AppLog.appendDebug("before ClearTooOldTodos emails:" + todoEmailsList.size());
        Iterator<SendMailRequest> iterator = todoEmailsList.iterator();
        while (iterator.hasNext()) {
            SendMailRequest r = (SendMailRequest) iterator.next();
            if (r != null) {
                long sent = TimeUtils.parseDateTime(r.getDate());
                if (System.currentTimeMillis() - sent > 172800000L) {
                    iterator.remove();
                }
            }
        }
        AppLog.appendDebug("after ClearTooOldTodos emails:" + todoEmailsList.size());
    }

    /**
     * Removes the key from the sending-state map. setEmailSentOk calls it to clear the marker once
     * a send succeeds.
     */
    public static void setSendingStateMap(Context ctx, String key) {
        SettingsStore.getInstance(ctx).removeMapEntry("DB_FWD_EMAIL_SENDING_STATEMAP", key);
    }

    /**
     * The forward body must split, as a regex on fwd_sender_info_split, into exactly two parts:
     * sender and message. Those become labeled, HTML-escaped lines joined with <br>, followed by
     * the SMS time and an extra line. Any other part count leaves tmp empty, so the whole text is
     * HTML-escaped as it is, or null is returned for null text.
     */
    private static String buildHtmlBody(Context ctx, ISMS sms) {
        String text = SmsForwarder2.buildForwardBody(ctx, sms.getBody(), sms.getFromAddress());
        StringBuffer tmp = new StringBuffer();

        if (StringUtils.isNotEmpty(text)) {
            String[] sa = text.split(ctx.getString(R.string.fwd_sender_info_split));
            if (sa != null && sa.length == 2) {
                tmp.append(ctx.getString(R.string.fwd_info_from) + TextUtils.htmlEncode(sa[0]));
                tmp.append("<br><br>" + ctx.getString(R.string.fwd_info_body) + TextUtils.htmlEncode(sa[1]));
                tmp.append("<br><br>" + ctx.getString(R.string.fwd_info_time) + dateFormat.format(sms.getOccurTime()));
                tmp.append("<br>---<br> " + ctx.getString(R.string.fwd_info_addtional));
            }
        }

        String s = tmp.toString();
        if (s.length() == 0) {
            return text == null ? null : TextUtils.htmlEncode(text);
        }
        return s;
    }

    /**
     * Returns a two-element array whose entries are null when unset. hasSmtpCredentials requires
     * both entries to be non-empty.
     */
    public static String[] getSmtpCredentials(Context ctx) {
        String username = SettingsStore.getInstance(ctx).getValue("EMAIL_SMTP_USER_NAME");
        String password = SettingsStore.getInstance(ctx).getValue("EMAIL_SMTP_USER_PASSWD");
        return new String[]{username, password};
    }

    public static String getSmtpHost(Context ctx) {
        return SettingsStore.getInstance(ctx).getValue("DB_SMTP_HOSTADDR");
    }

    /**
     * checks if the msg is sent via email before
     */
    public static boolean isSentByEmail(Context context, MessageIn msgIn) {
        // The flag is written by setEmailSentOk under the SMS key. Any exception, such as a null
        // message, counts as not sent.
        try {
            String key = msgIn.getKey();
            String sent = SettingsStore.getInstance(context).getMapValue("DB_FWD_EMAIL_STATEMAP_NOTARGET", key);
            if (sent != null && sent.equals("true")) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception ex){
            return false;
        }
    }

    public static boolean hasSmtpCredentials(Context ctx) {
        String[] credentials = getSmtpCredentials(ctx);
        if (credentials != null && credentials.length == 2 && StringUtils.isNotEmpty(credentials[0]) && StringUtils.isNotEmpty(credentials[1])) {
            return true;
        }
        return false;
    }

    public static boolean isTestTargetSet(Context context) {

        return StringUtils.isNotEmpty(SettingsStore.getInstance(context).getValue("DB_SMTP_TEST_TARGET"));
    }

    public static boolean isValidEmail(String email) {
        if (org.apache.commons.lang3.StringUtils.isBlank(email)) {
            return false;
        }
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern p = Pattern.compile(emailPattern);
        Matcher m = p.matcher(email);

        return m.matches();
    }

    public static boolean isValidEmailList(String emailAddrs) {
        if (emailAddrs == null) {
            return false;
        }

        if (emailAddrs.contains(" ")) {
            String[] arrEmails = emailAddrs.split(" ");
            for (String email: arrEmails) {
                if (!isValidEmail(email)) return false;
            }
        } else {
            return isValidEmail(emailAddrs);
        }
        return true;
    }

    /**
     * is the SMS forwarded only on wifi network
     * @return true=only forward on wifi
     *          false=forward on wifi and mobile
     */
    public static boolean isForwardOnWifi(Context ctx) {
        try {
            // Only the stored string "true", in any case, turns on Wi-Fi-only. A missing value or
            // a lookup error means any network.
            String value = SettingsStore.getInstance(ctx).getValue("FWD_BY_EMAIL_WIFI");
            if (value != null && Boolean.parseBoolean(value)) {
                return true;
            }
        }
        catch(Exception ignore) {
        }
        return false;
    }

    /**
     * retry to send the emails that still in the todo list
     */
    public static void retryTodoEmails(Context context) {
        AppLog.logInfo("start retry emails...");

        String value = SettingsStore.getInstance(context).getValue("EMAIL_TODO_REQS");
        if (value != null) {
            List<SendMailRequest> l = JsonListUtils.fromSendMailJson(value);
            if (l != null && l.size() > 0) {
                try {
                    // The pruned list is saved before resending, so expired requests leave the
                    // store even if sending fails.
                    clearTooOldTodos(l);
                    SettingsStore.getInstance(context).saveValue("EMAIL_TODO_REQS", JsonListUtils.toSendMailJson(l));
                } catch (Exception ignore2) {

                }
                Iterator<SendMailRequest> iter = l.iterator();
                while (iter.hasNext()) {
                    SendMailRequest req = (SendMailRequest) iter.next();
                    try {
                        // will be sent if network condition matches
                        EmailSendDispatcher.send(context, req, true);
                    } catch (Exception ignore) {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Forwards the SMS by email to the given addresses.
     * @param noRetry : true = send right away if any network is connected
     * @param enqueueing : true = the request is not added to the todo list
     */
    public static void sendSmsByEmail(Context context, ISMS isms, String sendTo, boolean noRetry, boolean enqueueing) {
        // isms must be a MessageIn, because it is cast below for the sent check and for the SMS
        // key.
        if (sendTo == null || sendTo.trim().length() == 0) {
            return;
        }

        // should not send null
        if (StringUtils.isEmpty(isms.getBody())) {
            return;
        }

        // check if this msg has sent, just return
        if (EmailUtils.isSentByEmail(context, (MessageIn)isms)) {
            AppLog.logDebug(context, "message " + isms.getMessageId() + " is already sent by email");
            return;
        }

        try {
            SendMailRequest sendMailReq = new SendMailRequest();
            sendMailReq.setDeviceId(App.getDeviceId(context));
            sendMailReq.setSmsId(isms.getMessageId());
            sendMailReq.setSmsKey(((MessageIn)isms).getKey());
            // The id is the current time in ms plus a random offset below 10000, which lowers the
            // chance of two ids being equal.
            sendMailReq.setReqId(String.valueOf(System.currentTimeMillis() + (long) (Math.random() * 10000)));

            // A body longer than 20 characters is cut to 20 plus "...": a 25-character body gives
            // 20 characters and "...", while a 20-character body is used whole.
            String subject = isms.getBody().length() > 20 ? isms.getBody().substring(0, 20) + "..." : isms.getBody();
            sendMailReq.setSubject(subject);
            sendMailReq.setDate(TimeUtils.formatDateTimeInContext(context, isms.getOccurTime()));

            sendMailReq.setSmsRecvDate(isms.getOccurTime());
            String bodyContent = buildHtmlBody(context, isms);
            sendMailReq.setBody(bodyContent);
            sendMailReq.setRealBody(isms.getBody());
            sendMailReq.setSmsFrom(isms.getFromAddress());
            sendMailReq.setTo(sendTo);
            Map<String, String> props = new HashMap();
            // "from" is "en" for the Pro EN family and "cn" otherwise.
            props.put("from", DeviceUtils.isProEnFamily(context) ? "en" : "cn");
            props.put("version", App.getVersionName(context));
            sendMailReq.setProps(props);
            sendMailWithOptions(context, sendMailReq, enqueueing, noRetry);
        } catch (Exception ex) {
            AppLog.logErrorLocal("error when send email." + ex.getMessage(), ex);
        }
    }

    private static void sendMailWithOptions(Context context, SendMailRequest req, boolean enqueueing, boolean noRetry) {
        EmailSendDispatcher.sendMailWithOptions(context, req, enqueueing, noRetry);
    }

    public static void sendSms(Context context, ISMS isms, String sendTo) {
        sendSmsByEmail(context, isms, sendTo, true, true);
    }

    public static void setEmailSentOk(Context context, SendMailRequest mailRequest) {

        // Success is recorded under two keys. The request key goes into EMAIL_FWD_STATE_MAP, and
        // the SMS key goes into DB_FWD_EMAIL_STATEMAP_NOTARGET, which isSentByEmail checks to stop
        // the same SMS being forwarded again.
        String key = mailRequest.getKey();
        SettingsStore.getInstance(context).putMapEntry("EMAIL_FWD_STATE_MAP", key, "true");

        // set up a flag for the sms record
        String key2 = mailRequest.getSmsKey();
        SettingsStore.getInstance(context).putMapEntry("DB_FWD_EMAIL_STATEMAP_NOTARGET", key2, "true");

        // clear the sending state
        setSendingStateMap(context, mailRequest.getKey());

        // record the stats
        UseStatReporter.recordFwdEmailStat(context);

        AppLog.logDebug(context, "setEmailSentOk key2=" + key2);
    }

    public static void removeTodoRequest(Context ctx, SendMailRequest req) {
        try {
            String value = SettingsStore.getInstance(ctx).getValue("EMAIL_TODO_REQS");
            List<SendMailRequest> requestList = new ArrayList<SendMailRequest>();

            boolean changed = false;
            if (value != null) {
                requestList = JsonListUtils.fromSendMailJson(value);
                if (requestList != null && requestList.size() > 0) {
                    // Removal relies on SendMailRequest equality. The list is rewritten only when
                    // an entry was actually removed, and any parse or store error is ignored.
                    changed = requestList.remove(req);
                }
            }

            // save the todo list
            if (changed) {
                String jsonValue = JsonListUtils.toSendMailJson(requestList);
                SettingsStore.getInstance(ctx).saveValue("EMAIL_TODO_REQS", jsonValue);
            }
        }
        catch(Exception ignore) {
            // nothing
        }
    }
}
