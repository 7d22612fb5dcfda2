package com.brirodor.smslater.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brirodor.smslater.LanrenGoingService;

public final class ServiceStarter {

    /**
     * Does nothing when the auto switch is off. The start runs on a new thread, and failures are
     * only logged.
     */
    public static void startCoreServices(final Context context) {
        if(!AutoSwitch.isAutoSwitchOn(context)){
            return;
        }
        AppLog.appendDebug("startCoreServices ...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, LanrenGoingService.class);
                try {
                    // From Android O an app in the background must use startForegroundService, and
                    // the started service must then call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        context.startForegroundService(intent);
                    }else{
                        context.startService(intent);
                    }
                        AppLog.appendDebug("job service start going ok");
                }catch(Exception ex){
                    AppLog.logErrorLocal("BriroDorGoingService start failed,", ex);
                }
            }
        }).start();
    }

    public static void initServices(Context context) {
        AutoSwitch.isAutoSwitchOn(context);
    }

    public static void reloadServices(Context context) {
        AutoSwitch.isAutoSwitchOn(context);
    }
}
