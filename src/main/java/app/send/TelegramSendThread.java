package app.send;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.TelebotTaskSender;
import com.zhaocw.wozhuan3.common.domain.WzBotTasks;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class TelegramSendThread extends Thread {
    Exception error;
    private Context context;
    private static HttpRequester client = new HttpRequester();
    private static Gson gson = new Gson();
    private final WzBotTasks task;
    private final String targets;
    private static Object lock = new Object();

    public TelegramSendThread(Context context, WzBotTasks task) {
        this.context = context;
        this.task = task;
        // Target usernames are read once here for log messages.
        this.targets = task.getTargetUsernames();
    }

    private void sent(Boolean result) {
        TelebotTaskSender.removeFromTodoQueue(context, task);
        TelebotTaskSender.markTaskSent(context, task);
        Log.i("smslater", "fwd telegram " + task.getMessageContent() + " to " + targets + " ok");
    }

    @Override
    public void run() {
        try {
            // Tasks already marked sent are skipped without a post.
            if (!TelebotTaskSender.isAlreadySent(context, task)) {
                AppLog.logInfo("realreal fwd telegram " + task.getMessageContent() + " to telegram " + task.getTargetUsernames());
                String result = client.post(context, ServerUrls.getWzbotSaveUrl(), gson.toJson(task));
                if (result != null && result.length() > 0 && result.trim().contains("ok")) {
                    Observable.just(true)
                            .subscribeOn(Schedulers.io())
                            .subscribe(this::sent,
                                    throwable -> AppLog.logErrorLocal("", throwable)
                            );
                } else {
                    Log.e("smslater", "send wzbot " + " to " + targets + " failed", error);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged locally; no retry happens here.
            AppLog.logErrorLocal("", e);
        }
    }


}
