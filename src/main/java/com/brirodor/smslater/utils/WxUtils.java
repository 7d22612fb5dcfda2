package com.brirodor.smslater.utils;

import android.content.Context;
import android.content.Intent;

import app.send.WxSendThread;
import org.apache.commons.collections4.CollectionUtils;
import app.text.HashUtils;

import com.google.gson.Gson;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.CheckFwdmsgByNetworkService;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.MessageIn;
import com.zhaocw.wozhuan3.common.domain.ILicense;
import com.zhaocw.wozhuan3.common.domain.wx.SendWxRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 转发到微信的工具类
 */
public final class WxUtils {
    /**
     * Monitor used only by forwardIfNotSent, so its check-then-queue sequence runs for one request
     * at a time within this process.
     */
    private static Object lock = new Object();

    /**
     * Shared Gson that serialises the whole request into the check-service intent.
     */
    private static Gson gson = new Gson();

    /**
     * Names of the SettingsStore entries used below; flags are written with
     * String.valueOf(boolean), so they are stored as "true" or "false".
     */
    private static String DB_KEY_NUMBERS = "DB_WX_NUMBERS";
    private static String DB_KEY_CHECKTIMEOUT = "DB_WX_CHECKTIMEOUT";
    private static String DB_KEY_DISCARD_RETRY = "DB_WX_DISCARD_RETRY";
    private static String DB_KEY_DISCARD_RETRY_LIMIT = "DB_WX_DISCARD_RETRY_LIMIT";
    /**
     * Sent map: markSent and isSentByNumber key it by a hash of smsKey plus WeChat number, while
     * isSent looks it up by the request's getKey().
     */
    private static String DB_KEY_SENT_MAP = "DB_WX_SENT_MAP";
    /**
     * Request keys already forwarded through the SMS fallback; fwdOld and startForward read it to
     * avoid doing that twice.
     */
    private static String DB_KEY_FWDOLD_MAP = "DB_WX_FWDOLD_MAP";
    private static String DB_KEY_SWITCH = "DB_WX_SWITCH";
    /**
     * JSON list of queued SendWxRequest objects; every method below loads the whole list, edits it
     * and saves the whole list back.
     */
    private static String DB_KEY_TODO_REQLIST = "DB_WX_TODO_REQLIST";
    /**
     * Extra quota added on top of the license base in getQuota.
     */
    private static String DB_KEY_EXTRA_COUNT = "DB_WX_EXTRA_COUNT";

    private static String data_none = "---";

    private static int batchLimit = 20;

    /**
     * Writes the entry under getKey() that isFwdOld later reads back.
     */
    private static void markFwdOld(Context context, SendWxRequest sendWxRequest){
        SettingsStore.getInstance(context).putMapEntry(DB_KEY_FWDOLD_MAP, sendWxRequest.getKey(), String.valueOf(true));
    }

    /**
     * Passes the SMS key, target number, the full request as JSON and the type tag "wx" to
     * CheckFwdmsgByNetworkService.
     */
    private static void startCheckService(Context context, SendWxRequest sendWxRequest){
        //超时继续检查
        Intent intent2 = new Intent(context, CheckFwdmsgByNetworkService.class);
        intent2.putExtra("msgKey", sendWxRequest.getSmsKey());
        intent2.putExtra("toAddress",sendWxRequest.getWxNumber());
        intent2.putExtra("wxRequestJson", gson.toJson(sendWxRequest));
        intent2.putExtra("type", "wx");
        context.startService(intent2);
    }

    /**
     * Runs the check on a new PriorityThread, so the caller returns at once while the thread keeps
     * the context and request for the whole wait.
     */
    public static void scheduleTimeoutCheck(final Context context, final SendWxRequest sendWxRequest){
        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // 60 * 1000 = 60,000 ms; an interrupt ends the wait early and the check still
                    // runs, because the exception is swallowed.
                    Thread.sleep(60*1000);
                }catch (InterruptedException ex){
                    //ignore
                }
                AppLog.appendDebug("wx fwdmsg timeout checker called " + sendWxRequest.getSmsKey());
                onTimeoutCheck(context, sendWxRequest);
            }
        }).start();
    }

    /**
     * Marks the request sent under the hash of smsKey concatenated with the number, e.g. key "k1"
     * and number "n1" hash "k1n1"; any hashing or storage error is logged locally and dropped.
     */
    public static void markSent(Context context, SendWxRequest sendWxRequest){
        try {
            HashUtils hashUtils = HashUtils.getInstance();
            String mapKey = hashUtils.hash(sendWxRequest.getSmsKey() + sendWxRequest.getWxNumber());
            SettingsStore.getInstance(context).putMapEntry(DB_KEY_SENT_MAP, mapKey, String.valueOf(true));
        }catch (Exception ex){
            AppLog.logErrorLocal("", ex);
        }
    }

    /**
     * remove a request from the todo list
     * @param context context
     * @param sendWxRequest SendWxRequest
     */
    public static void removeFromTodo(Context context, SendWxRequest sendWxRequest) {
        // Any parsing or storage failure is swallowed, so callers never see an error from this
        // method.
        try {
            String todoStr = SettingsStore.getInstance(context).getValue(DB_KEY_TODO_REQLIST);
            List<SendWxRequest> toForwardRequests = new ArrayList<>();
            boolean added = false;
            if (todoStr != null) {
                toForwardRequests = JsonListUtils.fromSendWxJson(todoStr);
                // The JSON parser result may be null or empty; in both cases nothing is removed
                // and nothing is saved.
                if ((toForwardRequests != null) && (toForwardRequests.size() > 0)) {
                    // List.remove uses SendWxRequest.equals and drops only the first match; its
                    // boolean result decides whether the list is written back.
                    added = toForwardRequests.remove(sendWxRequest);
                }
            }
            //只有移除成功时，才写回数据库
            if(added){
                String toForwardJson = JsonListUtils.toSendWxJson(toForwardRequests);
                SettingsStore.getInstance(context).saveValue(DB_KEY_TODO_REQLIST, toForwardJson);
            }
        } catch (Exception ignored) {
            //ignored
        }
    }

    /**
     * Called by the delayed thread from scheduleTimeoutCheck; it only delegates to the fallback
     * check.
     */
    static void onTimeoutCheck(Context context, SendWxRequest sendWxRequest) {
        fwdByOldIfTimedOut(context, sendWxRequest);
    }

    /**
     * A null request is ignored; otherwise the SMS fallback runs only when isSent finds no entry
     * for the request.
     */
    private static void fwdByOldIfTimedOut(final Context context, final SendWxRequest sendWxRequest){
        if(sendWxRequest==null){
            return;
        }

        if(!isSent(context, sendWxRequest)){
            AppLog.logInfo("found timeout fwdByWxRequest:" + sendWxRequest);
            fwdOld(context, sendWxRequest);
            AppLog.appendDebug("fwd wx by old ok:"+ sendWxRequest + ",and local state clear");
        }else{
            AppLog.appendDebug("fwdwxReqeust " + sendWxRequest.getSmsKey() + " is not timeout yet.");
        }
    }

    /**
     * The map name must match the literal in isSending, because the two methods share that entry;
     * errors while removing it are ignored.
     */
    private static void clearSendingState(Context context, SendWxRequest sendWxRequest) {
        try{
            String smsKey = sendWxRequest.getKey();
            String DB_KEY_FWD_WX_SENDING_STATEMAP = "DB_FWD_WX_SENDING_STATEMAP"; //转发信息的状态, key : 转发信息的key, value:(true: 正在发送)
            SettingsStore.getInstance(context).removeMapEntry(DB_KEY_FWD_WX_SENDING_STATEMAP, smsKey);
        }catch (Exception ignored){
            //ignored
        }
    }

    /**
     * Queues the request, with its first try time, in the todo list that retryPending sends again;
     * WxSendThread takes it out once the backend accepted it.
     */
    private static void addToTodo(Context context, SendWxRequest sendWxRequest) {
        String todoStr = SettingsStore.getInstance(context).getValue(DB_KEY_TODO_REQLIST);
        List<SendWxRequest> toForwardRequests = new ArrayList<>();
        // A missing or empty stored value starts a fresh list instead of being parsed.
        if(StringUtils.isNotEmpty(todoStr)){
            toForwardRequests = JsonListUtils.fromSendWxJson(todoStr);
        }
        // contains uses SendWxRequest.equals, so a request that is already queued keeps its first
        // try time, and the age limits in retryPending count from the first attempt rather than
        // the latest one.
        if(!toForwardRequests.contains(sendWxRequest)){
            sendWxRequest.setFirstTryTime(System.currentTimeMillis());
            toForwardRequests.add(sendWxRequest);
            SettingsStore.getInstance(context).saveValue(DB_KEY_TODO_REQLIST, JsonListUtils.toSendWxJson(toForwardRequests));
        }
    }

    public static int pendingCount(Context context){
        List<String> numbers = loadNumbers(context);
        if(CollectionUtils.isEmpty(numbers)){
            return 0;
        }else{
            return numbers.size();
        }
    }

    /**
     * The fallback is guarded twice: by the fwd-old map and by SmsForwarder2.isForwarded for this
     * message and number.
     */
    private static void fwdOld(Context context, SendWxRequest sendWxRequest){

        if(isFwdOld(context, sendWxRequest)){
            AppLog.appendDebug("already fwd wx by old " + sendWxRequest.getKey());
            return;
        }

        //转发
        MessageIn msgIn = new MessageIn();
        msgIn.setBody(sendWxRequest.getRealBody()); //使用原始短信内容
        msgIn.setMessageId(sendWxRequest.getSmsKey());
        msgIn.setRecvDate(sendWxRequest.getSmsRecvTime());
        msgIn.setFromAddress(sendWxRequest.getSmsFrom());
        msgIn.setKey(sendWxRequest.getSmsKey());

        //二次检查
        boolean isForwarded = SmsForwarder2.isForwarded(context, msgIn, sendWxRequest.getWxNumber());
        if(isForwarded){
            AppLog.appendDebug("wx old sms fwd abort, because already fwded.");
            return;
        }else{
            // The forwarded text is getBody(), while the duplicate check above used getRealBody();
            // markFwdOld follows, so a later timeout check stops at the first guard.
            SmsForwarder.forwardSms(sendWxRequest.getSmsFrom(), sendWxRequest.getWxNumber(),sendWxRequest.getBody(), sendWxRequest.getSmsKey(), context, true);

            markFwdOld(context, sendWxRequest);
        }

    }

    /**
     * Number of hours a queued request may wait before removeOutOfDate drops it: 24 when the value
     * is unset or blank, and Integer.parseInt throws NumberFormatException to the caller if a
     * non-numeric value is stored.
     */
    public static int getDiscardRetryLimit(Context context){
        String limit = SettingsStore.getInstance(context).getValue(DB_KEY_DISCARD_RETRY_LIMIT);
        if(org.apache.commons.lang3.StringUtils.isBlank(limit)){
            return 24;
        }else{
            return Integer.parseInt(limit);
        }
    }

    /**
     * Returns null rather than an empty list when nothing is stored, so callers must check for
     * null, as pendingCount does.
     */
    public static List<String> loadNumbers(Context context){
        String numbersStr = SettingsStore.getInstance(context).getValue(DB_KEY_NUMBERS);

        if(StringUtils.isNotEmpty(numbersStr)){
            return JsonListUtils.fromStringListJson(numbersStr);
        }

        return null;
    }

    /**
     * The base is 5 for license types 3 and 4, and 1 for other types or when there is no license;
     * the stored extra count is then added. For example, type 3 with extra "2" gives 7, while a
     * non-numeric extra is ignored and 5 is returned.
     */
    public static int getQuota(Context context){

        int base;
        ILicense license =  LicenseManager.getLicense(context);
        if(license==null){
            base=1;
        }else{
            if(license.getType() == 3 || license.getType() == 4){
                base = 5;
            }else{
                base =  1;
            }
        }
        String extraCount = SettingsStore.getInstance(context).getValue(DB_KEY_EXTRA_COUNT);
        if(org.apache.commons.lang3.StringUtils.isNotBlank(extraCount)){
            try {
                int extra = Integer.parseInt(extraCount);
                return base + extra;
            }catch (Exception ignore){
                // ignore
            }
        }

        return base;
    }

    /**
     * True only for the exact string "true"; a missing value or any other text means off.
     */
    private static boolean readTimeoutFlag(Context context){
        String enableTimeout = SettingsStore.getInstance(context).getValue(DB_KEY_CHECKTIMEOUT);
        return enableTimeout!=null && enableTimeout.equals("true");
    }

    /**
     * Gates removeOutOfDate and uses the same exact "true" rule as readTimeoutFlag.
     */
    public static boolean isDiscardRetryEnabled(Context context){
        String enableDiscardRetry = SettingsStore.getInstance(context).getValue(DB_KEY_DISCARD_RETRY);
        return (enableDiscardRetry!=null) && enableDiscardRetry.equals("true");
    }

    public static boolean isTimeoutCheckOn(Context context){
        return readTimeoutFlag(context);
    }

    /**
     * Reads the sending-state map by getKey(); a lookup error counts as not sending, so
     * forwardIfNotSent then goes ahead.
     */
    private static boolean isSending(Context context, SendWxRequest sendWxRequest){
        try{
            String smsKey = sendWxRequest.getKey();
            String DB_KEY_FWD_SENDING_STATEMAP = "DB_FWD_WX_SENDING_STATEMAP"; //转发信息的状态, key : 转发信息的key, value:(true: 正在发送)
            String sending = SettingsStore.getInstance(context).getMapValue(DB_KEY_FWD_SENDING_STATEMAP, smsKey);
            return (sending!=null && sending.equals("true"));
        }catch (Exception ignored){
            return false;
        }
    }

    public static boolean isAvailable(Context context){
        return true;
    }

    /**
     * There is no try/catch here, so an exception from the lookup reaches fwdOld or startForward.
     */
    private static boolean isFwdOld(Context context, SendWxRequest sendWxRequest){
        String fwdOld = SettingsStore.getInstance(context).getMapValue(DB_KEY_FWDOLD_MAP, sendWxRequest.getKey());
        return (fwdOld!=null && fwdOld.equals("true"));
    }

    /**
     * Boolean.parseBoolean accepts "true" in any letter case; a lookup error reads as not sent,
     * which lets forwarding or the fallback go ahead.
     */
    private static boolean isSent(Context context, SendWxRequest sendWxRequest){
        try{
            String smsKey = sendWxRequest.getKey();
            String sent = SettingsStore.getInstance(context).getMapValue(DB_KEY_SENT_MAP, smsKey);
            return (sent!=null && Boolean.parseBoolean(sent));
        }catch (Exception ignored){
            return false;
        }
    }

    /**
     * Builds the map key the same way markSent does, as a hash of smsKey plus number; errors read
     * as false.
     */
    public static boolean isSentByNumber(Context context, String smsKey, String number){
        try{
            HashUtils hashUtils = HashUtils.getInstance();
            String mapKey = hashUtils.hash(smsKey + number);

            String sent = SettingsStore.getInstance(context).getMapValue(DB_KEY_SENT_MAP, mapKey);
            return (sent!=null && Boolean.parseBoolean(sent));
        }catch (Exception ignored){
            return false;
        }
    }

    private static void startForward(Context context, SendWxRequest sendWxRequest) {
        // The check service is launched before the network test, so it starts even when offline;
        // it is skipped when timeout checking is off or the fallback already ran.
        if(readTimeoutFlag(context) && !isFwdOld(context, sendWxRequest)){
            AppLog.appendDebug("check timeout for wx request:" + sendWxRequest.getSmsKey());
            startCheckService(context, sendWxRequest);
        }

        if(!NetworkUtils.isNetworkConnected(context)){
            AppLog.logDebug(context, "not online now,fwd wx mi" + sendWxRequest.getSmsKey() + " abort");
            return;
        }

        WxSendThread wxSendThread = new WxSendThread(context, sendWxRequest);
        wxSendThread.start();
    }

    private static void removeAlreadySent(Context context){
        String todoStr = SettingsStore.getInstance(context).getValue(DB_KEY_TODO_REQLIST);
        List<SendWxRequest> toForwardRequests = new ArrayList<>();
        if(StringUtils.isNotEmpty(todoStr)){
            toForwardRequests = JsonListUtils.fromSendWxJson(todoStr);
        }
        boolean removed = false;
        // Iterator.remove lets entries be dropped during the loop without a
        // ConcurrentModificationException; the list is saved only if something was removed.
        for(Iterator<SendWxRequest> it = toForwardRequests.iterator();it.hasNext();){
            SendWxRequest sendWxRequest = it.next();
            if(isSent(context, sendWxRequest)){
                AppLog.appendDebug("found fwded wx req:" + sendWxRequest);
                it.remove();
                removed = true;
            }
        }
        if(removed){
            SettingsStore.getInstance(context).saveValue(DB_KEY_TODO_REQLIST, JsonListUtils.toSendWxJson(toForwardRequests));
        }
    }

    private static void removeOutOfDate(Context context){
        if (isDiscardRetryEnabled(context)) {
            String todoStr = SettingsStore.getInstance(context).getValue(DB_KEY_TODO_REQLIST);
            List<SendWxRequest> toForwardRequests = new ArrayList<>();
            if(StringUtils.isNotEmpty(todoStr)){
                toForwardRequests = JsonListUtils.fromSendWxJson(todoStr);
            }
            boolean removed = false;
            int retryLimit = getDiscardRetryLimit(context);
            for(Iterator<SendWxRequest> it = toForwardRequests.iterator();it.hasNext();){
                SendWxRequest sendWxRequest = it.next();
                long firstTryTime = sendWxRequest.getFirstTryTime();
                // retryLimit * 3600 is computed as an int, then * 1000L widens the result to long;
                // with the default of 24 hours the cutoff is 86,400,000 ms. A first try time of 0
                // always counts as out of date.
                if(System.currentTimeMillis() - firstTryTime > retryLimit * 3600 * 1000L ){
                    AppLog.appendDebug("found out of date wx req:" + sendWxRequest);
                    it.remove();
                    removed=true;
                }
            }
            if(removed){
                SettingsStore.getInstance(context).saveValue(DB_KEY_TODO_REQLIST, JsonListUtils.toSendWxJson(toForwardRequests));
            }

        }
    }

    private static void removeTooOld(Context context){
        // 丢弃超过48小时的请求
        String todoStr = SettingsStore.getInstance(context).getValue(DB_KEY_TODO_REQLIST);
        List<SendWxRequest> toForwardRequests = new ArrayList<>();
        if(StringUtils.isNotEmpty(todoStr)){
            toForwardRequests = JsonListUtils.fromSendWxJson(todoStr);
        }
        boolean removed = false;
        for(Iterator<SendWxRequest> it = toForwardRequests.iterator();it.hasNext();){
            SendWxRequest sendWxRequest = it.next();
            long firstTryTime = sendWxRequest.getFirstTryTime();
            // 48 * 3600 * 1000 = 172,800,000 ms, which still fits in an int. This cap applies
            // whether or not discard retry is enabled, so a retry limit above 48 hours has no
            // further effect.
            if(System.currentTimeMillis() - firstTryTime > 48 * 3600 * 1000 ){
                AppLog.appendDebug("found too old wx req:" + sendWxRequest);
                it.remove();
                removed=true;
            }
        }
        if(removed){
            SettingsStore.getInstance(context).saveValue(DB_KEY_TODO_REQLIST, JsonListUtils.toSendWxJson(toForwardRequests));
        }
    }

    public static void retryPending(Context context){
        if(!NetworkUtils.isNetworkConnected(context)){
            AppLog.logDebug(context, "net offline,retry aborted.");
            //ignore offline
        }

        // Pruning runs before sending so that only fresh, unsent requests go out; each step
        // rereads and saves the stored list on its own.
        removeOutOfDate(context);
        removeTooOld(context);
        removeAlreadySent(context);

        //执行发送
        String todoStr = SettingsStore.getInstance(context).getValue(DB_KEY_TODO_REQLIST);
        if(StringUtils.isNotEmpty(todoStr)){
            List<SendWxRequest> requests = JsonListUtils.fromSendWxJson(todoStr);
            if(CollectionUtils.isNotEmpty(requests)){
                // Each request passes through startForward, which repeats the timeout-service and
                // network checks for that request.
                for(SendWxRequest sendWxRequest:requests){
                    startForward(context, sendWxRequest);
                }
            }
        }
    }

    public static void setDiscardRetry(Context ctx,boolean enable){
        SettingsStore.getInstance(ctx).saveValue(DB_KEY_DISCARD_RETRY, String.valueOf(enable));
    }

    public static void setCheckTimeout(Context ctx,boolean enable){
        SettingsStore.getInstance(ctx).saveValue(DB_KEY_CHECKTIMEOUT, String.valueOf(enable));
    }

    /**
     * Stored as text in hours and parsed back by getDiscardRetryLimit.
     */
    public static void setRetryLimit(Context ctx, int limit){
        SettingsStore.getInstance(ctx).saveValue(DB_KEY_DISCARD_RETRY_LIMIT, String.valueOf(limit));
    }

    public static void setSwitch(Context ctx, boolean enabled){
        SettingsStore.getInstance(ctx).saveValue(DB_KEY_SWITCH, String.valueOf(enabled));
    }

    /**
     * The sending and sent checks run together with the queueing under lock, so two callers in
     * this process cannot both pass them for the same request at the same time.
     */
    public static void forwardIfNotSent(Context context, SendWxRequest tosend){
        if(tosend==null){
            return;
        }
        synchronized (lock){
            if(!isSending(context, tosend)){
                try{
                    if(!isSent(context, tosend)){
                        AppLog.appendDebug("start real fwd sms to wx:" + tosend.getWxNumber());
                        // The request is queued before the send starts, so if the send thread
                        // fails or the device is offline, retryPending still finds it.
                        addToTodo(context, tosend);
                        startForward(context, tosend);
                    }else{
                        AppLog.logDebug(context,"wx already sent:" + tosend.getBody());
                    }
                }finally {
                    //标记为发送结束，这里仅仅表示发送完毕，不代表发送成功
                    clearSendingState(context, tosend);
                }
            }else{
                AppLog.logDebug(context, "sms is sending to wx:" + tosend.getKey());
            }
        }
    }
}
