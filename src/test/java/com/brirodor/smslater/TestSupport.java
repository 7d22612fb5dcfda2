package com.brirodor.smslater;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The app keeps its database handles and stores in static singletons; Robolectric gives each test
 * a fresh application and database file but keeps the statics, so each test drops them first.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** A stateless helper set once by a field initialiser (new TimingRuleManager()) is kept: nulled, it never comes back. */
    private static boolean holdsState(Class<?> t) {
        for (Field f : t.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                return true;
            }
        }
        return t.isInterface() || Modifier.isAbstract(t.getModifiers()) || t.getSuperclass() != Object.class;
    }

    /** A local HTTP server on 127.0.0.1 (a free port) answering with the given handler; stop it with stop(0). */
    public static com.sun.net.httpserver.HttpServer localServer(com.sun.net.httpserver.HttpHandler handler)
            throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Sends the reply of a local server's exchange. */
    public static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void resetSingletons() throws Exception {
        Path root = Paths.get(System.getProperty("app.classes", "target/classes"));
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String rel = root.relativize(p).toString();
                if (!rel.endsWith(".class") || !(rel.startsWith("com" + File.separator + "brirodor") || rel.startsWith("app" + File.separator))) {
                    continue;
                }
                Class<?> c = Class.forName(rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.'), false,
                        TestSupport.class.getClassLoader());
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    Class<?> t = f.getType();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (t == c || Context.class.isAssignableFrom(t)
                            || SQLiteDatabase.class.isAssignableFrom(t) || SQLiteOpenHelper.class.isAssignableFrom(t)
                            || t.getName().startsWith("com.brirodor.smslater.db.") && holdsState(t))) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        }
        // LocalBroadcastManager keeps one instance, with every receiver registered on it, for the
        // whole run: the receivers of an earlier test's services would hear the next test's broadcasts.
        Field localBroadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        // WorkManager, set up by the start-up provider at each application start (TestApp), may be
        // set up once, and the start-up library runs each initializer once.
        for (Field instance : new Field[]{androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                androidx.startup.AppInitializer.class.getDeclaredField("sInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // SmsManager.getDefault() is one instance for the whole run, and so is what its shadow last sent.
        org.robolectric.shadows.ShadowSmsManager sms = org.robolectric.Shadows.shadowOf(android.telephony.SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
    }

    /**
     * A stand-in for one of the phone's content providers (contacts, the SMS inbox) that only answers
     * queries: a test extends it with query() and registers it with Robolectric.setupContentProvider.
     */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
