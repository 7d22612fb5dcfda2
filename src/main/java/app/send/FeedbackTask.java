package app.send;

import android.content.Context;
import android.os.AsyncTask;

import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.HttpRequester;

import java.util.Arrays;

/**
 * 通过httpclient向远程上传反馈信息
 */
public class FeedbackTask extends AsyncTask {
    private static HttpRequester client = new HttpRequester();
    private Context context;
    Exception error;

    public FeedbackTask(Context c) {
        context = c;
    }

    /**
     * params[0] is the URL and params[1] the body. An exception is kept in error and yields null.
     */
    protected String submit(String... params) {
        try {
            return client.post(context, params[0], params[1]);
        } catch (Exception e) {
            error = e;
        }

        return null;
    }

    protected void handleResult(String result) {
        // Only an exact ok after trimming clears the saved feedback to empty; any other outcome
        // keeps it.
        if (result != null && result.length() > 0 && result.trim().equals("ok")) {
            SettingsStore.getInstance(context).saveValue("feedback", "");
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return submit(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((String) o);
    }
}
