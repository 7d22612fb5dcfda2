/*
 * Broadcast receiver that responds to any intent it receives only by appending a debug line
 * through AppLog.
 */
package com.brirodor.smslater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirodor.smslater.utils.AppLog;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		AppLog.appendDebug("shutdown receiver get called.");
    }
}
