package app.http;

import android.content.Context;

import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

public class LogCollector implements HttpLoggingInterceptor.Logger {
    private final Context context;
    private final List lines;

    public LogCollector(Context context, List lines) {
        this.context = context;
        this.lines = lines;
    }

    /**
     * A null list makes logging a no-op. Any line containing END, the logger's end markers
     * included, gets a blank separator after it.
     */
    @Override
    public void log(String message) {
        if (lines != null) {
            lines.add(message);
            if (message != null && message.contains("END")) {
                lines.add(" \n ");
            }
        }
    }
}
