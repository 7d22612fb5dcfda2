package app.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.ResultCallback;
import com.brirodor.smslater.utils.ResultListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The upload tasks are started as the app starts them: execute(url[, body]) with plain strings. */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
    private HttpServer server;
    private String base;
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = TestSupport.localServer(exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            TestSupport.reply(exchange, 200, exchange.getRequestURI().getPath().equals("/version") ? " 2.0.1 \n" : "ok");
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        TestSupport.resetSingletons();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void feedbackIsUploadedAndThenCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).saveValue("feedback", "it works");
        new FeedbackTask(app).execute(base + "/feedbackAr", "{\"text\":\"it works\"}");
        await(() -> "".equals(SettingsStore.getInstance(app).getValue("feedback")));
        assertEquals("/feedbackAr {\"text\":\"it works\"}", received.get(0));
    }

    @Test
    public void queryAndAuthenticatedPostReachTheirCallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> results = new CopyOnWriteArrayList<>();
        new UrlQueryTask(app, new ResultListener() {
            public void onStart() {
            }

            public void onError(Exception e) {
                results.add("error " + e);
            }

            public void onResult(Context context, String response) {
                results.add("query " + response);
            }
        }).execute(base + "/version");
        new AuthenticatedTask(app, new ResultCallback() {
            public void onSuccess(String responseText) {
                results.add("post " + responseText);
            }

            public void onError(Exception ex) {
                results.add("error " + ex);
            }
        }, () -> "{\"backupString\":\"x\"}").execute(base + "/backup3");

        await(() -> results.size() == 2);
        assertTrue(results.toString(), results.contains("query 2.0.1"));
        assertTrue(results.toString(), results.contains("post ok"));
        assertTrue(received.toString(), received.contains("/backup3 {\"backupString\":\"x\"}"));
    }
}
