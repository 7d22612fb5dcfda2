package app.send;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.google.gson.Gson;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.JsonHttpClient;
import com.brirodor.smslater.utils.UseStatReporter;
import com.brirodor.smslater.utils.WxUtils;
import com.brirodor.smslater.utils.LogCallback;
import com.zhaocw.wozhuan3.common.domain.wx.SendWxRequest;

public class WxSendThread extends Thread {
    Exception error;
    private Context context;
    private static HttpRequester client = new HttpRequester();
    private final SendWxRequest request;
    /**
     * Shared by all instances, so only one thread checks and submits at a time.
     */
    private static Object lock = new Object();
    private static Gson gson = new Gson();

    public WxSendThread(Context context, SendWxRequest request) {
        this.context = context;
        this.request = request;
    }

    private void onSendSuccess() {
        WxUtils.removeFromTodo(context, request);
        WxUtils.markSent(context, request);
        UseStatReporter.recordFwdWxStat(context);
        AppLog.logDebug(context, "send wx mikey " + request.getSmsKey() + " ok");
    }

    private void sendRequest(Context context, SendWxRequest sendWxRequest) {
        try {
            JsonHttpClient.postJson(context, ServerUrls.getWxfwSaveUrl(), gson.toJson(sendWxRequest), new LogCallback() {
                @Override
                public void onSuccess(String responseString) {
                    if (responseString != null &&
                            JsonHttpClient.isSuccessResponse(responseString)) {
                        onSendSuccess();
                    } else {
                        AppLog.logDebug(context, "post wx req from " + sendWxRequest.getSmsFrom() + " failed:,"+responseString);
                    }
                }

                @Override
                public void onFailure(String responseString, Throwable throwable) {
                    AppLog.logDebug(context, "send wx mikey " + sendWxRequest.getSmsKey() + " failed:" + (error == null ? "" : error.getMessage())+",result="+responseString);
                }
            });
        } catch (AuthFailureError authFailureError) {
            AppLog.logErrorLocal("", authFailureError);
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            try {

                // Skips the post when this smsKey was already sent to this wxNumber.
                if (!WxUtils.isSentByNumber(context, request.getSmsKey(), request.getWxNumber())) {
                    sendRequest(context, request);
                }
            } catch (Exception e) {
                AppLog.logErrorLocal("", e);
            }
        }
    }
}
