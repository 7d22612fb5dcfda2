/*
 * Receives a broadcast and only writes one info line to the Android log under the tag smslater; it
 * schedules nothing and reads nothing from the intent.
 */
package com.brirodor.smslater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 仅记录收到了开机广播
        Log.i("smslater", "brirodor boot receiver run.");
    }
}
