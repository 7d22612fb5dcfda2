package com.brirodor.smslater;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.AutoSwitch;
import com.brirodor.smslater.utils.ServiceStarter;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LanrenJobService extends JobService {
    /**
     * Returns false because all work is handed off synchronously, so the job counts as finished.
     * Nothing starts while autoswitch is off, and a null or unknown type is ignored.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        String type = params.getExtras().getString("type");
        if (!AutoSwitch.isAutoSwitchOn(getBaseContext())) {
            return false;
        }
        AppLog.appendDebug("job scheduler called start..." + type);
        if (type != null) {
            if (type.equals("short")) {
                ServiceStarter.startCoreServices(getApplicationContext());
            } else if (type.equals("long")) {
                ServiceStarter.reloadServices(getApplicationContext());
            } else if (type.equals("custom")) {
                ServiceStarter.initServices(getApplicationContext());
            }
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // getStopReason exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AppLog.appendDebug("job scheduler stopped, reason=" + params.getStopReason());
        }
        return false;
    }
}
