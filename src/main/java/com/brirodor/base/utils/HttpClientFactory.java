/*
 * Makes blocking HTTP GET and POST calls with OkHttp and packs the outcome into a QueryResult. The
 * status code goes into count, the response headers into params and the body into url. It also
 * records the server message on failure, the start time, the elapsed milliseconds and any captured
 * log lines as items. Every call builds a new client in buildClient. That client gets one
 * authentication scheme chosen from a JSON AuthConfig, optional header logging, the shared
 * persistent cookie jar, the SSL setting and timeouts from device settings. Because execute()
 * blocks, callers must stay off the Android main thread.
 */
package com.brirodor.base.utils;

import android.content.Context;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.brirodor.base.domain.SslErrorDealMethods;
import com.brirodor.base.domain.http.HttpHeader;
import com.brirodor.base.domain.http.interceptors.AuthType;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.ServerUrls;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.DeviceUtils;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import app.http.AuthConfig;
import app.http.AuthInterceptor;
import app.http.BasicAuthInterceptor;
import app.http.BearerAuthInterceptor;
import app.http.LogCollector;
import app.model.QueryResult;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientFactory {
    private static Gson gson = new Gson();
    /**
     * Created on the first buildClient call from that call's context and reused by every later
     * client. Its cookies therefore carry across requests and, through SharedPreferences, across
     * app restarts.
     */
    private static PersistentCookieJar cookieJar;

    private static TrustManager[] trustAllManagers = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
    };

    /**
     * Adds an interceptor only when the config is enabled. Otherwise it just logs a debug line,
     * and this scheme adds nothing to requests.
     */
    private static void applyApiKeyAuth(Context context, OkHttpClient.Builder builder, AuthConfig config) {
        if (config.isEnabled()) {
            builder.addInterceptor(new AuthInterceptor(config.getParamKey(), config.getParamValue(), config.getLabel()));
        } else {
            AppLog.logDebug(context, "apiKey auth disabled.");
        }
    }

    /**
     * Username and password are encoded as UTF-8 unless the config is marked secure.
     */
    private static void applyBasicAuth(Context context, OkHttpClient.Builder builder, AuthConfig config) {
        if (config.isEnabled()) {
            Charset charset = StandardCharsets.UTF_8;
            // secure: the credentials are encoded in ISO-8859-1
            if (config.isSecure()) {
                charset = StandardCharsets.ISO_8859_1;
            }

            builder.addInterceptor(new BasicAuthInterceptor(config.getUsername(), config.getPassword(), charset));
        } else {
            AppLog.logDebug(context, "basic auth disabled.");
        }
    }

    private static void applyBearerAuth(Context context, OkHttpClient.Builder builder, AuthConfig config) {
        if (config.isEnabled()) {
            builder.addInterceptor(new BearerAuthInterceptor(config.getHeaderValue(), config.getHeaderName()));
        } else {
            AppLog.logDebug(context, "bearer auth disabled.");
        }
    }

    /**
     * The authenticator answers the server's digest challenge. The shared authCache lets
     * AuthenticationCacheInterceptor attach the cached credentials to later requests without
     * waiting for a challenge. The map is created here, so the cache lasts only as long as this
     * one client.
     */
    private static void applyDigestAuth(Context context, OkHttpClient.Builder builder, AuthConfig config) {
        if (config.isEnabled()) {
            final ConcurrentHashMap authCache = new ConcurrentHashMap();
            DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(config.getUsername(), config.getPassword()));
            builder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache));
            builder.addInterceptor(new AuthenticationCacheInterceptor(authCache));
        } else {
            AppLog.logDebug(context, "digest auth disabled.");
        }
    }

    /**
     * Same as getWithLogging with logging off, so the items list in the result stays empty.
     */
    public static QueryResult get(final Context context, String url, Map headerDs, String authConfig) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        return getWithLogging(context, url, headerDs, authConfig, false);
    }

    /**
     * Sends a GET to the address that ServerUrls.backend derives from url. The body is read only
     * for a 2xx response; on failure url stays unset and message carries the status text.
     * try-with-resources closes the response in both cases. Network failures surface as
     * IOException rather than being stored in the result.
     */
    public static QueryResult getWithLogging(final Context context, String url, Map headerDs, String authConfig, boolean logHttp) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        QueryResult rs = new QueryResult();

        Request request = new Request.Builder()
                .url(ServerUrls.backend(url))
                .headers(Headers.of(headerDs))
                .build();

        List<String> httpLogs = new ArrayList<>();
        // The start time is taken before the client is built, so elapsed includes client setup as
        // well as the network call.
        long starttime = System.currentTimeMillis();
        rs.setTime(starttime);

        try (Response response = buildClient(context, authConfig, logHttp, httpLogs).newCall(request).execute()) {
            Headers tmpRespHeaderDs = response.headers();
            rs.setCount(response.code());
            rs.setParams(toHeaderMap(tmpRespHeaderDs));
            if (!response.isSuccessful()) {
                rs.setMessage(response.message());
            } else {
                rs.setUrl(response.body().string());
            }

            rs.setElapsed(System.currentTimeMillis() - starttime);
            rs.setItems(httpLogs);
        }

        return rs;

    }

    /**
     * Sends post_data with the Content-Type taken from headerDs, defaulting to application/json.
     * The default is written into the caller's map, so it stays there afterwards. Unlike the GET
     * path, the body is read whatever the status, so an error response fills both message and url.
     */
    public static QueryResult post(Context context, String url, Map headerDs, String post_data, String authConfig, boolean logHttp) throws Exception {
        QueryResult rs = new QueryResult();
        // A null header map is rejected here because the code below reads and writes it.
        if (headerDs == null) throw new Exception("bad HTTP post headers");
        if (StringUtils.isEmpty((String) headerDs.get(HttpHeader.ContentType.getName())))

            headerDs.put(HttpHeader.ContentType.getName(), "application/json");

        MediaType payloadType = MediaType.parse((String) headerDs.get(HttpHeader.ContentType.getName()));

        Request request = new Request.Builder()
                .url(ServerUrls.backend(url))
                .headers(Headers.of(headerDs))
                .post(RequestBody.create(payloadType, post_data))
                .build();

        List<String> httpLogs = new ArrayList<>();
        long starttime = System.currentTimeMillis();
        rs.setTime(starttime);

        try (Response response = buildClient(context, authConfig, logHttp, httpLogs).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                rs.setMessage(response.message());
            }
            rs.setCount(response.code());
            rs.setParams(toHeaderMap(response.headers()));
            rs.setElapsed(System.currentTimeMillis() - starttime);
            rs.setUrl(response.body().string());
            rs.setItems(httpLogs);
        }

        return rs;
    }

    /**
     * Builds a new client for each request. Gson parses authConfig, and the description of its
     * type picks at most one of the four schemes. An empty string, a JSON null or an unrecognised
     * type leaves the client without authentication.
     */
    private static OkHttpClient buildClient(final Context context, final String authConfig, boolean logHttp,List<String> logLines) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (StringUtils.isNotEmpty(authConfig)) {
            AuthConfig tmpConfig = gson.fromJson(authConfig, AuthConfig.class);
            if (tmpConfig != null) {
                if (tmpConfig.getType().getDesc().equals(AuthType.basicAuth.getDesc())) {
                    applyBasicAuth(context, builder, tmpConfig);
                } else if (tmpConfig.getType().getDesc().equals(AuthType.apiKeyAuth.getDesc())) {
                    applyApiKeyAuth(context, builder, tmpConfig);
                } else if (tmpConfig.getType().getDesc().equals(AuthType.bearerAuth.getDesc())) {
                    applyBearerAuth(context, builder, tmpConfig);
                } else if (tmpConfig.getType().getDesc().equals(AuthType.digestAuth.getDesc())) {
                    applyDigestAuth(context, builder, tmpConfig);
                }
            }
        }

        //logging interceptor
        if (logHttp) {
            // As a network interceptor at HEADERS level it sees each request as sent, including
            // redirects and authentication retries, but no bodies. logLines is the list that the
            // caller later stores as items.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new LogCollector(context,logLines));
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addNetworkInterceptor(logging);
        }

        if (cookieJar == null) {
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        }

        // The jar is created even when cookies are disabled but is attached only when they are
        // enabled. Turning the setting back on therefore reuses the stored cookies.
        if (!DeviceUtils.isCookiesDisabled(context)) {
            builder.cookieJar(cookieJar);
        }

        //SSL
        configureSsl(context, builder);

        // Both timeouts come from device settings and are read as seconds.
        long timeout = DeviceUtils.getConnectTimeout(context);
        return builder
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(DeviceUtils.getReadTimeout(context), TimeUnit.SECONDS)
                .build();
    }

    /**
     * Changes the TLS setup only when the stored sslErrorName value equals TrustAll or the device
     * trust flag is set. Otherwise OkHttp's default certificate and hostname handling stays in
     * place.
     */
    private static void configureSsl(Context context, OkHttpClient.Builder builder) throws KeyManagementException, NoSuchAlgorithmException {
        String val = SettingsStore.getInstance(context).getValue("sslErrorName");

        // The timing settings' "trust all HTTPS" box (DB_SSL_TRUSTED) chooses it too.
        if ((StringUtils.isNotEmpty(val) && val.equals(SslErrorDealMethods.TrustAll.toString())) || DeviceUtils.isSslTrusted(context)) {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllManagers, new SecureRandom());

            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustAllManagers[0]);
            builder.hostnameVerifier((host, session) -> true);

            AppLog.logDebug(context, "okhttp trust all enabled.");
        }
    }

    /**
     * Copies the headers into a plain map. A name that repeats in the response keeps only its last
     * value, so of two Set-Cookie headers only the second is stored.
     */
    private static Map toHeaderMap(Headers headers) {
        Map rs = new HashMap();

        for (int i = 0; i < headers.size(); i++) {
            rs.put(headers.name(i), headers.value(i));
        }

        return rs;
    }


}
