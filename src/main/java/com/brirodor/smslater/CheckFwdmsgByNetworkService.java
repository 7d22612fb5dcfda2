package com.brirodor.smslater;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.WxUtils;
import com.google.gson.Gson;
import com.zhaocw.wozhuan3.common.domain.wx.SendWxRequest;

/**
 * Runs WxUtils' timeout check for a wx forward request: after the check's wait, the request falls
 * back to SMS forwarding unless it was marked sent. The service stays started while the check
 * waits and stops itself afterwards.
 */
public class CheckFwdmsgByNetworkService extends Service {

    private static final long STOP_DELAY_MS = 65 * 1000;

    private static Gson gson = new Gson();

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && "wx".equals(intent.getStringExtra("type"))) {
            try {
                SendWxRequest sendWxRequest = gson.fromJson(intent.getStringExtra("wxRequestJson"), SendWxRequest.class);
                if (sendWxRequest != null) {
                    WxUtils.scheduleTimeoutCheck(getApplicationContext(), sendWxRequest);
                }
            } catch (Exception e) {
                AppLog.logErrorLocal("", e);
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        }, STOP_DELAY_MS);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
