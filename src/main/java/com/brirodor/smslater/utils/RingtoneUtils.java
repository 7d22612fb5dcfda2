/*
 * Checks the ringer mode, and starts or stops the alarm ring for a triggered rule.
 * startAlarmRingtone and stopRingtone share one static Ringtone. Start creates and plays a new
 * ringtone only when none is playing, and stop clears it so the next start builds a fresh one.
 * Whether the phone rings, vibrates or does both depends on the rule's flags and on whether a ring
 * is already going.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.brirodor.smslater.domain.TimingRule;

import app.log.TimingLogger;

public class RingtoneUtils {
    static Ringtone ringtone;

    public static boolean isRingerNormal(Context context) {
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isRingerVibrate(Context context) {
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    public static void startAlarmRingtone(Context context, TimingRule triggeredRule) {
        if (triggeredRule.isRing()) {
            boolean startVibrate = true;
            // When a ring is already playing, nothing new starts and startVibrate stays true, so
            // the phone vibrates only if the rule asks for it.
            if (!(ringtone != null && ringtone.isPlaying())) {
                ringtone = RingtoneManager.getRingtone(context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

                // Ringtone.setLooping exists only from API 28, so older devices play the default
                // ringtone once.
                if (DeviceUtils.getSdkInt(context) >= 28) {
                    ringtone.setLooping(true);
                }
                // Only a stored rule (it has an id) is logged and counted, not the test ring's throwaway rule.
                if (triggeredRule.getId() != null && !triggeredRule.getId().isEmpty()) {
                    TimingLogger.logRule(context, triggeredRule);
                    UseStatReporter.recordAlarmStat(context);
                    UseStatReporter.recordAutoReplyStat(context);
                }
                DeviceUtils.setStatusRinging(context, true);
                ringtone.play();
                BroadcastSender.sendBroadcast(context, "com.brirodor.smslater.BC_RINGING");
                // A ring that has just started is never joined by vibration, even when the rule
                // also has vibrate set.
                startVibrate = false;
            }
            if (startVibrate && triggeredRule.isVibrate()) {
                VibrationUtils.vibrate(context, 20);
            }

        } else {
            if (triggeredRule.isVibrate()) {
                VibrationUtils.vibrate(context, 20);
                // A stored rule without ring that vibrates records only the auto-reply stat, not
                // the alarm stat or the rule log.
                if (triggeredRule.getId() != null && !triggeredRule.getId().isEmpty()) {
                    UseStatReporter.recordAutoReplyStat(context);
                }
            }
        }
    }

    public static void stopRingtone(Context context) {
        // Does nothing when no ringtone is held, and the ringing status is cleared only when one
        // was.
        if (ringtone != null) {
            ringtone.stop();
            DeviceUtils.setStatusRinging(context, false);
            ringtone = null;
        }
    }
}
