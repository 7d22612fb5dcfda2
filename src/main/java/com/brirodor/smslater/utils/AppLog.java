package com.brirodor.smslater.utils;

import android.content.Context;
import android.util.Log;

import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.db.SettingsStore;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class AppLog {

    private static final List<String> entries = new ArrayList<String>();

    public static List<String> getEntries() { synchronized (entries) { return new ArrayList<String>(entries); } }

    private static void appendLocal(String line) { synchronized (entries) { entries.add(line); if (entries.size() > 200) entries.remove(0); } }

    public static int getCount() { synchronized (entries) { return entries.size(); } }

    /**
     * Only the last 16 * 1024 characters of the line are kept. They are appended to the stored
     * DEBUG_FILE value with a 512 * 1024 limit on the Schedulers worker. The application context
     * is captured so the async work holds no Activity. Failures are only logged.
     */
    private static void uploadDebugLog(Context context, String line) {
        final String displayTime = TimeUtils.formatDateTime(System.currentTimeMillis());
        final Context appContext = context.getApplicationContext();
        Observable.just(tail(line, 16 * 1024))
            .observeOn(Schedulers.io())
            .subscribe(payload -> SettingsStore.getInstance(appContext).appendValue(
                appContext,
                "DEBUG_FILE",
                displayTime + ":: " + payload + "\n<br>",
                512 * 1024),
            throwable -> Log.e("smslater", "append debug log failed", throwable));
    }

    public static void appendDebug(String line) { appendLocal(TimeUtils.formatDateTime(System.currentTimeMillis()) + ":" + line); }

    public static void logDebug(Context context, String line) {
        try {
            // A null or empty line is dropped before anything is recorded.
            if (line == null || line.length() == 0) return;
            appendDebug(line);
            if (context != null && DebugUtils.isDebugEnabled(context)) {
                uploadDebugLog(context, line);
            }
        } catch (Exception e) {
            // 调试日志不能影响主流程
        }
    }



    public static void logInfo(String line) {
        appendLocal(TimeUtils.formatDateTime(System.currentTimeMillis()) + ":" + line);
        Log.i("smslater", line);

    }
    public static void logError(Context context, String message, Throwable e) {

        // When e is null nothing is logged at all, not even the message.
        if (e != null) {
            logErrorLocal(message, e);
            if (context != null && DebugUtils.isDebugEnabled(context)) {
                uploadDebugLog(context, message + "," + e.getMessage() + "," + stackTraceOf(e));
            }
        }
    }

    public static void logErrorLocal(String message, Throwable e) {
        if (e != null) {
            Log.e("smslater", message, e);
            EventReporter.reportError("error", message, e);
            AnalyticsLogger.logError(message, e);
            appendLocal(message + "," + e.getMessage() + "," + stackTraceOf(e));
        }
    }

    private static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Keeps the end of the string. For example, 20000 characters with maxLength 16384 keeps
     * characters from index 3616 on.
     */
    private static String tail(String line, int maxLength) {
        if (line == null || maxLength <= 0 || line.length() <= maxLength) return line;
        return line.substring(line.length() - maxLength);
    }

}
