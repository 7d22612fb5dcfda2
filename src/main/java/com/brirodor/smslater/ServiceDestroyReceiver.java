package com.brirodor.smslater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.ServiceStarter;

/**
 * Restarts the forwarding service whenever this broadcast arrives.
 */
public class ServiceDestroyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.appendDebug("I am reborn...");
        ServiceStarter.startCoreServices(context);
    }
}
