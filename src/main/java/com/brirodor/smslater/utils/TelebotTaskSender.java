package com.brirodor.smslater.utils;

import android.content.Context;
import android.util.SparseArray;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.TimingRule;
import com.zhaocw.wozhuan3.common.domain.WzBotTasks;

import app.send.TelegramSendThread;
import app.text.HashUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TelebotTaskSender {

    private static Object syncLock = new Object();
    /**
     * Sent flags keyed by the hashCode of the hashed task key plus usernames. The array is empty
     * after each process start, and isAlreadySent then falls back to DB_TELEBOT_SENT_MAP.
     */
    private static SparseArray sentCache = new SparseArray<Boolean>();


    /**
     * Returns without sending or retrying when offline, leaving the task wherever it was queued.
     * run() is called directly, so the send happens on the caller's thread rather than on a new
     * one.
     */
    private static void sendWhenOnline(Context context, WzBotTasks fwdReq) {

        if (!NetworkUtils.isNetworkConnected(context)) {
            AppLog.logDebug(context, "not online now,fwd telebot mi" + fwdReq.getKey() + " abort");
            return;
        }

        // get a TelegramSendThread to send this fwdReq,
        TelegramSendThread sendThread = new TelegramSendThread(context, fwdReq);

        sendThread.run();

    }


    // unless forceSend, the task is put into the todo queue before sending
    private static void saveAndSend(Context context, WzBotTasks tasks, boolean forceSend) {
        // A null task is dropped before anything is queued or sent.
        if (tasks == null) {
            return;
        }

        // With forceSend the task is not queued, so a forced send that finds no network leaves no
        // stored copy.
        if (!forceSend) {
            addToTodoQueue(context, tasks); // before sendWhenOnline
        }

        sendWhenOnline(context, tasks);
    }

    // save to  DB_TELEBOT_TODO_REQS
    private static void addToTodoQueue(Context context, WzBotTasks tasks) {

        // Reads, changes and writes back the whole JSON list. Duplicates are found with
        // List.contains, which depends on WzBotTasks equality, and only a newly added task gets
        // its first-try time stamped, so queuing it again keeps the original time. The list is
        // saved even when nothing was added.
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        String tasksJson = settingsStore.getValue("DB_TELEBOT_TODO_REQS");
        List<WzBotTasks> tasksList = new ArrayList<WzBotTasks>();

        // deserialize
        if (StringUtils.isNotEmpty(tasksJson)) {
            tasksList = JsonListUtils.fromBotTaskJson(tasksJson);
        }

        if (!tasksList.contains(tasks)) {

            tasks.setFirstTryTime(System.currentTimeMillis());

            tasksList.add(tasks);
        }

        // saveBack
        settingsStore.saveValue("DB_TELEBOT_TODO_REQS", JsonListUtils.toBotTaskJson(tasksList));
    }

    // key for send status check
    public static void markTaskSent(Context context, WzBotTasks tasks) {
        // The key hashes the task key joined with the target usernames, so the same task sent to a
        // different set of usernames gets a separate flag. Any failure is logged locally and
        // swallowed, so a mark can be lost without the caller knowing.
        try {
            String key = HashUtils.getInstance().hash(tasks.getKey() + tasks.getTargetUsernames());
            sentCache.put(key.hashCode(), true);

            SettingsStore settingsStore = SettingsStore.getInstance(context);
            settingsStore.putMapEntry("DB_TELEBOT_SENT_MAP", key, String.valueOf(true));

            // usernames already sent to, per task key
            String key2 = tasks.getKey();
            String valueString2 = settingsStore.getMapValue("DB_TELEBOT_SENT_MAP2", key2);
            if (org.apache.commons.lang3.StringUtils.isBlank(valueString2)) {
                settingsStore.putMapEntry("DB_TELEBOT_SENT_MAP2", key2, tasks.getTargetUsernames());
            } else {
                // Merges old and new space-separated usernames as a set: a stored "a b" plus a new
                // "b c" becomes a, b and c joined by spaces, in HashSet order rather than
                // insertion order.
                Set<String> allUsernames = new HashSet<String>();
                String[] existedArr = valueString2.split(" ");
                String[] newAddArr = tasks.getTargetUsernames().split(" ");
                for (String item1:existedArr ) {
                    allUsernames.add(item1);
                }
                for (String item2:newAddArr ){
                    allUsernames.add(item2);
                }

                StringBuffer sb = new StringBuffer();
                for (String item:allUsernames ){
                    sb.append(item + " ");
                }

                settingsStore.putMapEntry("DB_TELEBOT_SENT_MAP2", key2, sb.toString().trim());
            }
        } catch (Exception e) {
            AppLog.logErrorLocal("", e);
        }
    }



    public static boolean isAlreadySent(Context context, WzBotTasks tasks) {
        try {
            String key = HashUtils.getInstance().hash(tasks.getKey() + tasks.getTargetUsernames());
            // Checks memory first; a hit in settings is not copied into sentCache, so later checks
            // read settings again. Any exception gives false, meaning not yet sent.
            if (sentCache.get(key.hashCode()) != null && (Boolean) sentCache.get(key.hashCode())) {
                return true;
            }else{

                SettingsStore settingsStore = SettingsStore.getInstance(context);
                String valueString = settingsStore.getMapValue("DB_TELEBOT_SENT_MAP", key);
                if(valueString!=null && Boolean.parseBoolean(valueString)){
                    return true;
                }
            }
        }catch (Exception e){
        }

        return false;
    }

    public static void removeFromTodoQueue(Context context, WzBotTasks tasks) {
        try {
            SettingsStore settingsStore = SettingsStore.getInstance(context);
            String tasksJson = settingsStore.getValue("DB_TELEBOT_TODO_REQS");
            List<WzBotTasks> tasksList = new ArrayList<WzBotTasks>();

            boolean needUpdate = false;
            // deserialize
            if (tasksJson != null) {
                tasksList = JsonListUtils.fromBotTaskJson(tasksJson);
                // Saved back only when remove found an equal task; any exception while reading or
                // saving is ignored, and the stored queue is left as it was.
                if (tasksList != null && tasksList.size() > 0) {
                    needUpdate = tasksList.remove(tasks);
                }
            }

            if (needUpdate) {
                // saveBack
                String tasksJson2 = JsonListUtils.toBotTaskJson(tasksList);
                settingsStore.saveValue("DB_TELEBOT_TODO_REQS", tasksJson2);
            }
        } catch (Exception e) {
            // just ignore
        }

    }

    /**
     * Builds a fresh task on each call, keyed by the current time in milliseconds, so two calls
     * for one rule queue two tasks that isAlreadySent treats separately. The content is
     * getRealContent without the date suffixes buildSmsContent can add, and the targets are the
     * rule's send-target JSON string.
     */
    public static void sendRule(Context context, TimingRule rule) {
        if (rule == null) {
            AppLog.appendDebug("invalid telegram params");
            return;
        }

        WzBotTasks tasks = new WzBotTasks();
        tasks.setMessageContent(rule.getRealContent());
        tasks.setTargetUsernames(rule.getSendTargetListJson());
        tasks.setDeviceId(App.getDeviceId(context));
        tasks.setKey(String.valueOf(System.currentTimeMillis()));

        if(tasks.getOtherProps()==null){
            tasks.setOtherProps(new HashMap());
        }
        // The null check above ensures the map exists. "from" is always set to an empty string and
        // "ruleName" to the rule description.
        tasks.getOtherProps().put("from","");
        tasks.getOtherProps().put("ruleName",rule.getDescription());

        // save to todo queue,then send
        saveAndSend(context,  tasks, false);
    }

}
