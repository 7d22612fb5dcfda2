package app.send;

import android.content.Context;
import android.os.AsyncTask;

import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.ResultListener;

import java.util.Arrays;

/**
 * 通过urlclient访问指定的地址，返回请求结果字符串
 */
public class UrlQueryTask extends AsyncTask {
    /**
     * One client is shared by every task instance.
     */
    private static HttpRequester client = new HttpRequester();
    Exception error;
    private final Context context;
    private final ResultListener callback;

    public UrlQueryTask(Context c, ResultListener cb) {
        callback = cb;
        context = c;
    }

    /**
     * params[0] is the URL. Exceptions are kept in error and turn into a null result.
     */
    protected String query(String... params) {
        try {
            AppLog.appendDebug("start query url:" + params[0]);
            return client.get(context, params[0]);
        } catch (Exception e) {
            error = e;
        }

        return null;

    }

    /**
     * A non-null result always wins and is trimmed; onError fires only without a result. With
     * neither, the callback hears nothing.
     */
    protected void deliver(String result) {
        if (result != null && callback != null) {
            callback.onResult(context, result.trim());

        } else if (error != null && callback != null) {
            callback.onError(error);
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return query(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        deliver((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onStart();
        }
    }
}
