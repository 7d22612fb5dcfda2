package app.send;

import android.content.Context;
import android.os.AsyncTask;

import com.brirodor.smslater.utils.HttpRequester;
import com.brirodor.smslater.utils.Labeled;
import com.brirodor.smslater.utils.ResultCallback;

import java.util.Arrays;

public class AuthenticatedTask extends AsyncTask {
    private static HttpRequester client = new HttpRequester();
    private final Labeled tokenSource;
    private final ResultCallback callback;
    private final Context context;
    Exception error;

    public AuthenticatedTask(Context c, ResultCallback cb, Labeled s) {
        callback = cb;
        context = c;
        tokenSource = s;
    }

    /**
     * The body posted is tokenSource's label. Any exception, a null tokenSource included, is kept
     * in error.
     */
    protected String request(String... params) {
        try {
            String reason_token = tokenSource.getLabel();
            return client.post(context, params[0], reason_token);
        } catch (Exception e) {
            error = e;
        }

        return null;
    }

    protected void deliver(String result) {
        // Success needs exactly ok after trimming, so onSuccess always receives ok. A different
        // response without an exception reaches no callback.
        if (result != null && result.length() > 0 && result.trim().equals("ok") && callback != null) {
            callback.onSuccess(result.trim());
        } else {
            if (error != null && callback != null) {
                callback.onError(error);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return request(Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        deliver((String) o);
    }


}
