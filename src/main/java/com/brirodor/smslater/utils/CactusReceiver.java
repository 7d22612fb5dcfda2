/*
 * Writes a debug log entry for four actions named by Cactus constants and ignores intents with any
 * other action or no action.
 */
package com.brirodor.smslater.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gyf.cactus.Cactus;

public class CactusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // For Cactus.a_4 the entry adds the int extra "times", which defaults to 0 when
            // absent, giving "<action>--0".
            if (Cactus.a_4.equals(action)) {
                AppLog.logDebug(context, action + "--" + intent.getIntExtra("times", 0));
            } else if (Cactus.b.equals(action) || Cactus.c.equals(action) || Cactus.d.equals(action)) {
                AppLog.logDebug(context, action);
            }
        }
    }
}
