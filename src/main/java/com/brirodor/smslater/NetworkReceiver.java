package com.brirodor.smslater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.EventStore;
import com.brirodor.smslater.utils.NetworkUtils;
import com.brirodor.smslater.utils.PriorityThread;
import com.brirodor.smslater.utils.RegisterManager;
import com.brirodor.smslater.utils.RetryUtils;

/**
 * When connected, it starts registration and retry rescheduling off the main thread. The
 * network-changed broadcast goes out either way.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private void syncPendingTasks(Context context) {
        RetryUtils.reschedule(context);
    }

    private void checkNetworkAndSync(final Context context, final ConnectivityManager connectivityManager) {
        PriorityThread thread = new PriorityThread(new Runnable() {
            public void run() {
                try {
                    RegisterManager.getInstance().register(context, true);
                    // With no active network info the reschedule is skipped, but the event store
                    // is still initialised. Throwable is caught so a failure here does not reach
                    // the thread's uncaught handler.
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            syncPendingTasksNow(context);
                        } else {
                            syncPendingTasks(context);
                        }
                    }
                    EventStore.initStore(context);
                } catch (Throwable ex) {
                    AppLog.logErrorLocal("", ex);
                }
            }
        });
        thread.start();
    }

    private void syncPendingTasksNow(Context context) {
        RetryUtils.reschedule(context);
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) paramContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (NetworkUtils.isNetworkConnected(paramContext)) {
            AppManager.getInstance().init(paramContext);
            checkNetworkAndSync(paramContext, connectivityManager);
        }

        BroadcastSender.sendNetworkChanged(paramContext);
    }
}
