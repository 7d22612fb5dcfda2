/*
 * Builds and posts the app's notifications and creates the channels they use. SMS, text and alarm
 * notices use channel "1234321" from createChannel; forwarded-message notices use
 * "Message_Notification" from createMessageChannel; the foreground-service notice uses a
 * low-importance channel from ensureGoingChannel. Each channel is created before its notification
 * is posted. Posting goes through postNotification, which logs and swallows a SecurityException.
 * Ids are shared: 782 for both SMS and forward notices, so each replaces the last, and 1668 for
 * the foreground notice that cancelNotification removes.
 */
package com.brirodor.smslater.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brirodor.base.utils.ContactUtils;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.SMSForwardLog;
import com.brirodor.smslater.ui.main.SplashActivity;

import java.util.Random;

public class NotificationHelper {
    private static Random ran = new Random();

    private NotificationHelper() {
    }

    /**
     * Removes notification 1668, the id used by buildForegroundNotification and
     * startForegroundCompat. Both branches do the same thing and differ only in how the
     * NotificationManager is fetched.
     */
    public static void cancelNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            int id = 1668;
            nm.cancel(id);
        } else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int id = 1668;
            nm.cancel(id);
        }
    }

    private static void createChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_timing_rule_notify_name);
            String description = context.getString(R.string.channel_timing_rule_notify_description);
            // High importance lets these notices pop up. An existing channel keeps its importance,
            // so calling this before every post only refreshes the name and description.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Must match the id literals in showSmsNotification, showTextNotification and
            // showAlarmNotification; otherwise, on API 26+, their notices go to a channel that
            // does not exist and do not appear.
            String channelID = "1234321";
            NotificationChannel channel = new NotificationChannel(channelID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showSmsNotification(Context context, String sender, String msgContent) {
        // Tapping opens SplashActivity with the text and id as extras. The text is added before it
        // is shortened below, so the activity gets the full message.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("msgContent", msgContent);
        int notificationID = 782;
        intent.putExtra("notificationID", notificationID);
        // The request code is the current time cast to int, so calls made at different
        // milliseconds get distinct PendingIntents instead of reusing one with old extras.
        PendingIntent pendingIntent = AndroidUtils.createUpdatePendingIntent(context, (int) System.currentTimeMillis(), intent,
                AndroidUtils.PendingIntentType.activity);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String channelID = "1234321";

        // msgContent must be non-null. Text over 45 chars becomes its first 45 plus "...", so 60
        // chars become 48; text of 45 or fewer stays as is.
        if (msgContent.length() > 45) {
            msgContent = msgContent.substring(0, 45) + "...";
        }
        // 创建通知渠道（仅针对Android Oreo及以上版本）
        createChannel(context);

        // Ongoing stops the user from swiping it away, while auto-cancel still removes it when
        // tapped.
        Notification notification = new NotificationCompat.Builder(context, channelID)
                .setAutoCancel(true)
                .setContentTitle(sender)
                .setContentText(msgContent)
                .setSmallIcon(R.drawable.ic_smslater_logo)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setNumber(100)
                .build();
        // showForwardNotification uses the same id 782, so either notice replaces the other.
        postNotification(context, notificationManager, notificationID, notification, channelID);
    }

    public static void showForwardNotification(Context context, String sender, String receiver, String msgContent) {
        // Filled in the try below, where contact names replace the raw numbers when found. If a
        // lookup throws, fields not yet set keep whatever a new SMSForwardLog holds.
        SMSForwardLog log = new SMSForwardLog();

        try {
            // 转发记录
            String senderName = ContactUtils.getContactName(context, sender);
            log.setFrom(sender);
            if (senderName != null) {
                log.setFrom(senderName);
            }
            String receiverName = ContactUtils.getContactName(context, receiver);
            log.setTo(receiver);
            if (receiverName != null) {
                log.setTo(receiverName);
            }
            log.setMsg(msgContent);
            log.setTime(System.currentTimeMillis());
        } catch (Exception e) {
            Log.e("smslater", e.getMessage(), e);
        }

        // 创建跳转到另一个Activity的Intent
        Intent intent = new Intent(context, SplashActivity.class);
        // These extras come from the log, so from and to may be contact names rather than numbers,
        // and the message is the full text.
        intent.putExtra("msgTime", "" + log.getTime());
        intent.putExtra("msgContent", log.getMsg());
        intent.putExtra("msgFrom", log.getFrom());
        intent.putExtra("msgTo", log.getTo());
        int notificationID = 782;
        intent.putExtra("notificationID", notificationID);

        // 创建PendingIntent，当通知被点击时，触发跳转操作
        PendingIntent pendingIntent = AndroidUtils.createUpdatePendingIntent(context, (int) System.currentTimeMillis(), intent,
                AndroidUtils.PendingIntentType.activity);

        // 构建通知
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Must match the id created in createMessageChannel.
        String channelID = "Message_Notification";

        // msgContent must be non-null. The cut is shorter than for the SMS notice: over 10 chars
        // becomes the first 10 plus "...", so 25 chars become 13.
        if (msgContent.length() > 10) {
            msgContent = msgContent.substring(0, 10) + "...";
        }

        String title = context.getString(R.string.notification_sms_forward_title);
        // The resource string is filled with the sender's display name, the receiver's display
        // name and the shortened text, in that order.
        String content = String.format(context.getString(R.string.notification_sms_forward_content), log.getFrom(), log.getTo(), msgContent);

        // 监测点：新短信收到转发成功
        EventReporter.reportEvent("NEW_MESSAGE_NOTIFY");

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Created before the build, so the vibrating high-importance channel exists when the
        // notice is posted.
        createMessageChannel(context, nm);

        Notification notification = new NotificationCompat.Builder(context, channelID)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_smslater_logo)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setNumber(100)
                .build();
        postNotification(context, notificationManager, notificationID, notification, channelID);
    }

    /**
     * Used only for the icon in the remote views; the notification itself sets ic_launcher_dark
     * directly.
     */
    private static int getSmallIconResId() {
        int smallIcon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            smallIcon = R.drawable.ic_launcher_dark;
        } else {
            smallIcon = R.mipmap.ic_launcher;
        }
        return smallIcon;
    }

    /**
     * Foreground notice carrying the default "app is running" text from resources.
     */
    public static Notification createForegroundNotification(Context context) {
        return buildForegroundNotification(context, context.getString(R.string.notification_content_app_going));
    }

    public static Notification buildForegroundNotification(Context context, String message) {
        String title = context.getString(R.string.notification_title_app_going);
        String text = message;

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("msgContent", message);
        // The same id 1668 that startForegroundCompat starts with and cancelNotification removes.
        int notificationID = 1668;
        intent.putExtra("notificationID", notificationID);
        PendingIntent pendingIntent = AndroidUtils.createUpdatePendingIntent(context, (int) System.currentTimeMillis(), intent,
                AndroidUtils.PendingIntentType.activity);

        // Remote views are filled in but not attached to the notification
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sms_going_notification_layout);
        remoteViews.setImageViewResource(R.id.notification_icon, getSmallIconResId());
        remoteViews.setTextViewText(R.id.notification_title, title);
        remoteViews.setTextViewText(R.id.notification_content, text);

        // Below API 26 ensureGoingChannel returns "", which NotificationCompat ignores there, and
        // PRIORITY_MIN keeps the notice low-key. On newer versions the low-importance channel does
        // this.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ensureGoingChannel(context))
                .setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.ic_launcher_dark)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        Notification notification = builder.build();
        return notification;
    }

    /**
     * Writes package, uid and channel at debug level before each post, so a notice that fails to
     * appear can be matched to its channel.
     */
    private static void logNotification(Context context, String tag, String channelID) {
        ApplicationInfo info = context.getApplicationInfo();
        int uid = info.uid;
        Log.d("smslater", "notification " + tag + ": package=" + context.getPackageName() + ", uid=" + uid + ", channel=" + channelID);
    }

    /**
     * All four show methods post through here. A SecurityException from notify is logged and not
     * rethrown, so callers carry on as if the post succeeded.
     */
    private static void postNotification(Context context, NotificationManagerCompat notificationManager, int notificationID, Notification notification, String channelID) {
        logNotification(context, "notify", channelID);
        try {
            notificationManager.notify(notificationID, notification);
        } catch (SecurityException e) {
            Log.e("smslater", "notification rejected by system: id=" + notificationID + ", channel=" + channelID, e);
        }
    }

    /**
     * On API 26+ creates the low-importance channel for the running notice and returns its id; on
     * older versions it returns an empty id.
     */
    private static String ensureGoingChannel(Context context) {
        String channelID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.channel_going_name);
            channelID = "GOING_NOTIF_CHANNEL_ID";
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return channelID;
    }

    private static void createMessageChannel(Context context, NotificationManager nm) {
        String channelID = "Message_Notification";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_message_name);
            NotificationChannel channel = new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Android reads the pattern as alternating wait and vibrate durations in milliseconds,
            // starting with a wait.
            long[] vibrationPattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
            channel.setVibrationPattern(vibrationPattern);

            // Creating an existing channel again keeps the user's settings for it, so this runs on
            // every forward notice without resetting them.
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the id it posts under, the text's hashCode, so the caller can cancel the notice.
     * Posting the same text again replaces the earlier notice.
     */
    public static int showTextNotification(Context context, String title, String text, PendingIntent pendingIntent) {
        // The collapsed text is the first 30 chars with no ellipsis, so 40 chars show 30; the full
        // text appears when expanded through BigTextStyle.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1234321")
                .setSmallIcon(R.drawable.ic_smslater_logo_gray)
                .setContentTitle(title)
                .setCategory("msg")
                .setContentText(text.length() > 30 ? text.substring(0, 30) : text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String channelID = "1234321";
        // The channel is created after the builder but before the post, which is the point where
        // it must exist.
        createChannel(context);
        int id = text.hashCode();
        postNotification(context, notificationManager, id, builder.build(), channelID);
        return id;
    }

    /**
     * Posts under the caller's id and stays after a tap, since auto-cancel is off. Its two actions
     * fire intent4Claim and intent4Finish under the given labels.
     */
    public static void showAlarmNotification(Context context, int notificationID, String title, String text,
                                             PendingIntent pendingIntent, String claimedName, PendingIntent intent4Claim,
                                             String finishedName, PendingIntent intent4Finish) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1234321")
                .setSmallIcon(R.drawable.ic_smslater_logo_gray)
                .setContentTitle(title)
                .setCategory("alarm")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(R.drawable.ic_alert_confirm, claimedName, intent4Claim)
                .addAction(R.drawable.ic_alert_ok, finishedName, intent4Finish);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        String channelID = "1234321";
        createChannel(context);
        postNotification(context, notificationManager, notificationID, builder.build(), channelID);
    }

    /**
     * Does nothing below API 26. On API 34+ it passes the special-use foreground type, which the
     * platform requires on those versions.
     */
    public static void startForegroundCompat(Service service, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(1668, NotificationHelper.createForegroundNotification(context));
            } else {
                service.startForeground(1668, NotificationHelper.createForegroundNotification(context), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }
        }
    }
}
