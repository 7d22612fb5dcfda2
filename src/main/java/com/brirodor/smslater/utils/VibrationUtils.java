/*
 * Blocks the calling thread, giving a 500 ms pulse and a one-second sleep for each of times; zero
 * or negative does nothing.
 */
package com.brirodor.smslater.utils;

import android.content.Context;
import android.os.Vibrator;

public final class VibrationUtils {
    private VibrationUtils() {}

    public static void vibrate(Context context, int times) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        for (int i = 0; i < times; i++) {
            vibrator.vibrate(500);
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }
    }
}
