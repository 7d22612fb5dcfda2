package app.send;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.domain.SendMailRequest;
import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.EmailUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class EmailSendThread extends Thread {
    Exception error;
    private Context context;
    private static HttpRequester client = new HttpRequester();
    private static Gson gson = new Gson();
    private final SendMailRequest request;
    /**
     * Read once at construction and used only in log messages.
     */
    private final String to, smsFrom;

    public EmailSendThread(Context context, SendMailRequest request) {
        this.context = context;
        this.request = request;
        this.to = request.getTo();
        this.smsFrom = request.getSmsFrom();
    }

    private void sent(Boolean result) {
        EmailUtils.removeTodoRequest(context, request);
        EmailUtils.setEmailSentOk(context, request);
        Log.i("smslater", "send mail from " + smsFrom + " to " + to + " ok");
    }

    private void notSent(Exception e, String result) {

    }

    @Override
    public void run() {
        try {
            AppLog.logInfo("realreal fwd " + request.getBody() + " to email " + request.getTo());
            String result = client.post(context, ServerUrls.getEmailSaveUrl(), gson.toJson(request));
            // Success means the trimmed response contains ok anywhere, not only that it equals ok.
            if (result != null && result.length() > 0 && result.trim().contains("ok")) {
                Observable.just(true)
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::sent,
                                throwable -> AppLog.logErrorLocal("", throwable)
                        );
            } else {
                notSent(error, result);
                AppLog.logDebug(context, "send email from " + smsFrom + " failed:" + (error == null ? "" : error.getMessage()));
            }
        } catch (Exception e) {
            error = e;
            AppLog.logErrorLocal("", e);
            notSent(e, "failed");
        }
    }


}
