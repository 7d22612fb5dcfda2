package com.brirodor.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.ui.timing.EditTimingSettingsActivity;
import com.brirodor.smslater.utils.HttpRequester;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

@RunWith(RobolectricTestRunner.class)
public class HttpStackBackendTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final HttpRequester requester = new HttpRequester();
    private String base;

    @Before
    public void setUp() throws Exception {
        base = BackendStandIn.start();
        // A page of the backend host that hands out a session cookie and echoes what it got.
        BackendStandIn.server().createContext("/echo", HttpStackBackendTest::echo);
    }

    @After
    public void tearDown() throws Exception {
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    private static void echo(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().endsWith("/digest") && ex.getRequestHeaders().getFirst("Authorization") == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"backend\", qop=\"auth\", nonce=\"abc123\"");
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        if (ex.getRequestURI().getPath().startsWith("/echo/session")) {
            ex.getResponseHeaders().add("Set-Cookie", "sid=s42; Path=/echo/session");
        }
        String reply = "auth=" + ex.getRequestHeaders().getFirst("Authorization") + ";cookie="
                + ex.getRequestHeaders().getFirst("Cookie") + ";key=" + ex.getRequestHeaders().getFirst("X-Key")
                + ";query=" + ex.getRequestURI().getQuery();
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An HTTPS server with a self-signed certificate, as some users' own servers have. */
    private HttpsServer selfSignedServer() throws Exception {
        File store = new File(folder.getRoot(), "self.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "self", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret1".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", HttpStackBackendTest::echo);
        server.start();
        return server;
    }

    @Test
    public void requestsKeepTheSessionCookieAndTrustSelfSignedHttpsOnlyWhenTheSettingSaysSo() throws Exception {
        assertEquals("auth=null;cookie=null;key=null;query=null",
                requester.get(app, "https://www.timed-messages.example/echo/session"));
        assertEquals("auth=null;cookie=sid=s42;key=null;query=null",
                requester.post(app, "https://www.timed-messages.example/echo/session", "{}"));

        HttpsServer https = selfSignedServer();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/page";
        try {
            try {
                requester.get(app, url);
                fail("a self-signed certificate is refused by default");
            } catch (SSLException expected) {
            }
            // Timing settings: "trust all HTTPS" checked and saved.
            EditTimingSettingsActivity settings = Robolectric.buildActivity(EditTimingSettingsActivity.class).setup().get();
            ((CheckBox) settings.findViewById(R.id.cb_trust_ssl)).setChecked(true);
            settings.findViewById(R.id.btn_save_settings).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(requester.get(app, url).startsWith("auth=null;"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void eachAuthConfigShapesTheRequestAndDigestAnswersTheChallenge() throws Exception {
        String url = base + "/echo";
        assertEquals("auth=Basic dTpw;cookie=null;key=null;query=null", HttpClientFactory.getWithLogging(app, url, new HashMap<>(),
                "{type:'basicAuth',enabled:true,username:'u',password:'p'}", true).getUrl());
        assertEquals("auth=Bearer tok;cookie=null;key=null;query=null", HttpClientFactory.get(app, url, new HashMap<>(),
                "{type:'bearerAuth',enabled:true,headerName:'Bearer',headerValue:'tok'}").getUrl());
        assertEquals("auth=null;cookie=null;key=v;query=null", HttpClientFactory.get(app, url, new HashMap<>(),
                "{type:'apiKeyAuth',enabled:true,paramKey:'X-Key',paramValue:'v',label:'Header'}").getUrl());
        assertEquals("auth=null;cookie=null;key=null;query=X-Key=v", HttpClientFactory.get(app, url, new HashMap<>(),
                "{type:'apiKeyAuth',enabled:true,paramKey:'X-Key',paramValue:'v',label:'Query Params'}").getUrl());
        assertEquals("auth=null;cookie=null;key=null;query=null", HttpClientFactory.get(app, url, new HashMap<>(),
                "{type:'basicAuth',enabled:false,username:'u',password:'p'}").getUrl());
        String digest = HttpClientFactory.get(app, url + "/digest", new HashMap<>(),
                "{type:'digestAuth',enabled:true,username:'u',password:'p'}").getUrl();
        assertTrue(digest, digest.startsWith("auth=Digest username=\"u\", realm=\"backend\", nonce=\"abc123\""));
        assertEquals(404, HttpClientFactory.get(app, base + "/nothing", new HashMap<>(), "").getCount());
    }
}
