package app.model;

import java.util.List;
import java.util.Map;

/**
 * Uses raw Map and List types. Only url and count can be read back; message, params, items,
 * elapsed and time have setters only. HttpClientFactory stores the response body in url, the
 * status code in count, the response headers in params, the start time in time, the duration in
 * elapsed and the HTTP log lines in items.
 */
public class QueryResult {
    private String url, message;
    private int count;
    private Map params;
    private long elapsed, time;
    private List items;

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
