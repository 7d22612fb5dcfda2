package com.brirodor.smslater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brirodor.base.utils.HttpClientFactory;
import com.brirodor.smslater.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = TestSupport.localServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = path.equals("/missing") ? 404 : 200;
            String reply = path.equals("/missing") ? "nope" : exchange.getRequestMethod() + " " + path
                    + (body.isEmpty() ? "" : " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            TestSupport.reply(exchange, code, reply);
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        TestSupport.resetSingletons();
    }

    @Test
    public void getAndPostReturnTheBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpRequester requester = new HttpRequester();
        assertEquals("GET /version", requester.get(app, base + "/version"));
        assertEquals("POST /feedback application/json; charset=utf-8 {\"a\":\"\u4f60\u597d\"}",
                requester.post(app, base + "/feedback", "{\"a\":\"\u4f60\u597d\"}"));
        assertEquals(200, HttpClientFactory.get(app, base + "/version", new HashMap<>(), "").getCount());
    }

    @Test
    public void failedRequestsGiveNoBodyOrThrow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpRequester requester = new HttpRequester();
        assertEquals("", requester.get(app, base + "/missing"));
        assertEquals(404, HttpClientFactory.get(app, base + "/missing", new HashMap<>(), "").getCount());
        server.stop(0);
        try {
            requester.get(app, base + "/version");
            fail("no server, no answer");
        } catch (IOException expected) {
        }
    }
}
