// Stand-in for the app's own backend server: the *.example hosts the app calls
// (www.timed-messages.example in ServerUrls, www.appmaker.example in AboutActivity's unregister
// URL), which can't be reached here. It is written from the app's callers, runs on 127.0.0.1 with
// the JDK's com.sun.net.httpserver, keeps its state in memory and answers from it. Where the
// protocol encodes, it uses the app's own codec app.text.CipherUtils.crypt.
//
// Usage:
//   alone:  java -cp <app classes>:<gson jar> com.brirodor.smslater.backend.BackendStandIn [port]
//           (prints http://127.0.0.1:PORT; run the app with -Dsmslater.backend=that URL)
//   tests:  String url = BackendStandIn.start();   // also sets -Dsmslater.backend=url
//           ... BackendStandIn.emailOutbox / wxOutbox / botOutbox / feedback / backups ...
//           BackendStandIn.stop();                  // clears the state and the property
// The setting: the system property smslater.backend (BackendStandIn.PROPERTY) = http://127.0.0.1:PORT.
// The app's HTTP entry points (HttpClientFactory, JsonHttpClient, FileDownloader) send URLs of the
// backend hosts there through ServerUrls.backend; unset, the code's own URLs stand.
//
// What it answers:
//   POST /appweb/SMSWebService/sms/regAutoReply   Reg3Req{reqJson=crypt(User json,"regAutoReply")}:
//        records the device (registrations) and answers a RegResponse from what it holds for it:
//        monAutoReplyCount (the highest count for this month it was told), lastRegInfo
//        (userName#$#$mobileNumber it was told), wxExtraInfo (extra WeChat messages granted to the
//        device, "count-wx-days"), popupMessage, and backup=true while it holds no backup of the
//        device; it grants no licence.
//   GET  .../sms/versionEn?deviceId=               the newest version it holds (VersionInfo json; its
//        releaseDate from releaseDates, else now);
//   GET  /<apk file name>                          that version's APK (getHomeUrl()/name).
//   POST .../sms/backup3                           stores the BackupRequest by deviceId, "ok".
//   POST .../sms/feedback, .../sms/feedbackAr      stores the feedback json, "ok".
//   POST .../sms/unregVipAutoReply                 no VIP is ever held here: "failed,not vip".
//   POST /appwebssl/mc/unRegReplyUser              {request=base64(crypt(UnRegRequest,""))}: deletes
//        the registered user; answers {response=crypt(UnRegResponse json,"")} (code 1: deleted
//        before, 2: unknown).
//   POST /ifaceapp/iface/email/save                 e-mail relay -> emailOutbox, "ok".
//   POST /ifaceapp/iface/wxfw/save                  WeChat relay -> wxOutbox, {"success":true}; a
//        device gets 1 + its granted extra count of messages a day, beyond that {"success":false}
//        (-> wxRefused).
//   POST /ifaceapp/iface/wzbot/save                 Telegram-bot relay -> botOutbox, "ok".
//   Billing, answers unpaid: /appwebssl/pay/queryPrice (prices and a new recorded order number),
//        /appwebssl/ali/timerOrderInfo (records the order, answers an order string),
//        /appwebssl/pay/queryOrder (the recorded order, ipnResult 0 = not paid; unknown: failed),
//        /appwebssl/pay/sendCodes (only for a paid order; none is: "failed,order not paid").
//   Licence: .../sms/regAutoReplyVipP2, /appweb/SMSWebService/smsreply/regAutoReplyVipP2Ent always
//        refuse: VipResponseWrapper{vipResponseEncrypted=crypt({"vipResult":"failed"},"vipresponse")}.
package com.brirodor.smslater.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.text.CipherUtils;

public final class BackendStandIn {
    /** The one setting: holds http://127.0.0.1:PORT while the stand-in runs. */
    public static final String PROPERTY = "smslater.backend";

    private static final String SMS = "/appweb/SMSWebService/sms";
    private static final Gson gson = new Gson();

    /** Registered users by deviceId: the last decoded User json each device sent. */
    public static final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    /** Devices whose user was deleted through unRegReplyUser. */
    public static final List<String> deletedUsers = Collections.synchronizedList(new ArrayList<>());
    /** Highest monthly auto-reply count each device reported, by deviceId + "@" + yyyyMM. */
    public static final Map<String, Integer> monthAutoReplyCounts = new ConcurrentHashMap<>();
    /** Extra WeChat messages a day granted by deviceId, with the days they last ("count-wx-days"). */
    public static final Map<String, String> wxExtra = new ConcurrentHashMap<>();
    /** WeChat messages relayed per deviceId + "@" + yyyyMMdd. */
    public static final Map<String, Integer> wxDailyCounts = new ConcurrentHashMap<>();
    /** Cloud backups by deviceId (the posted BackupRequest json). */
    public static final Map<String, JsonObject> backups = new ConcurrentHashMap<>();
    /** Feedback and debug-log uploads in arrival order; "path" holds feedback or feedbackAr. */
    public static final List<JsonObject> feedback = Collections.synchronizedList(new ArrayList<>());
    /** Relayed messages, in arrival order, as posted. */
    public static final List<JsonObject> emailOutbox = Collections.synchronizedList(new ArrayList<>());
    public static final List<JsonObject> wxOutbox = Collections.synchronizedList(new ArrayList<>());
    /** WeChat messages refused past the day's quota. */
    public static final List<JsonObject> wxRefused = Collections.synchronizedList(new ArrayList<>());
    public static final List<JsonObject> botOutbox = Collections.synchronizedList(new ArrayList<>());
    /** Orders by order number (ipnResult 0: not paid), and the send-codes requests it honoured. */
    public static final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    public static final List<JsonObject> sentCodes = Collections.synchronizedList(new ArrayList<>());
    /** Licence (VIP code) requests it refused. */
    public static final List<JsonObject> refusedLicences = Collections.synchronizedList(new ArrayList<>());
    /** Versions it holds (version -> description, newest last) and APK files by name. */
    public static final Map<String, String> versions = Collections.synchronizedMap(new LinkedHashMap<>());
    public static final Map<String, byte[]> apks = new ConcurrentHashMap<>();
    /** Release dates (ms) set for versions; a version without one answers the time of the request. */
    public static final Map<String, Long> releaseDates = new ConcurrentHashMap<>();
    /** A message every registration reply carries, when set. */
    public static volatile String popupMessage;

    private static final AtomicInteger orderSeq = new AtomicInteger(1000);
    private static HttpServer server;
    private static ExecutorService executor;

    private BackendStandIn() {
    }

    public static void main(String[] args) throws IOException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(url);
    }

    /** Starts on a free port (or returns the running one's URL), sets the property, returns the URL. */
    public static synchronized String start() throws IOException {
        return start(0);
    }

    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            resetState();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.createContext("/", BackendStandIn::handle);
            server.start();
        }
        String url = url();
        System.setProperty(PROPERTY, url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
        }
        System.clearProperty(PROPERTY);
        resetState();
    }

    public static synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The running server, so a test can put its own handler on a path. */
    public static synchronized HttpServer server() {
        return server;
    }

    /** Adds a version with its APK, named as the app names it; it becomes the newest. */
    public static void publishVersion(String version, String desc, byte[] apk) {
        versions.remove(version);
        versions.put(version, desc);
        apks.put(apkName(version), apk);
    }

    public static String apkName(String version) {
        return "wozhuan2-" + version + "-signed-aligned.apk";
    }

    private static void resetState() {
        registrations.clear();
        deletedUsers.clear();
        monthAutoReplyCounts.clear();
        wxExtra.clear();
        wxDailyCounts.clear();
        backups.clear();
        feedback.clear();
        emailOutbox.clear();
        wxOutbox.clear();
        wxRefused.clear();
        botOutbox.clear();
        orders.clear();
        sentCodes.clear();
        refusedLicences.clear();
        versions.clear();
        apks.clear();
        releaseDates.clear();
        popupMessage = null;
        publishVersion("1.0", "first release", "PK stand-in apk 1.0".getBytes(StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = readBody(ex);
            switch (path) {
                case SMS + "/regAutoReply":
                    reply(ex, 200, register(body));
                    return;
                case SMS + "/versionEn":
                    reply(ex, 200, newestVersion());
                    return;
                case SMS + "/backup3": {
                    JsonObject req = parse(body);
                    backups.put(str(req, "deviceId"), req);
                    reply(ex, 200, "ok");
                    return;
                }
                case SMS + "/feedback":
                case SMS + "/feedbackAr": {
                    JsonObject req = parse(body);
                    req.addProperty("path", path.substring(SMS.length() + 1));
                    feedback.add(req);
                    reply(ex, 200, "ok");
                    return;
                }
                case SMS + "/unregVipAutoReply":
                    reply(ex, 200, "failed,not vip");
                    return;
                case "/appwebssl/mc/unRegReplyUser":
                    reply(ex, 200, unregisterUser(body));
                    return;
                case "/ifaceapp/iface/email/save":
                    emailOutbox.add(parse(body));
                    reply(ex, 200, "ok");
                    return;
                case "/ifaceapp/iface/wxfw/save":
                    reply(ex, 200, relayWx(parse(body)));
                    return;
                case "/ifaceapp/iface/wzbot/save":
                    botOutbox.add(parse(body));
                    reply(ex, 200, "ok");
                    return;
                case "/appwebssl/pay/queryPrice":
                    reply(ex, 200, queryPrice(parse(body)));
                    return;
                case "/appwebssl/ali/timerOrderInfo":
                    reply(ex, 200, orderInfo(parse(body)));
                    return;
                case "/appwebssl/pay/queryOrder": {
                    JsonObject order = orders.get(String.valueOf(str(parse(body), "orderNo")));
                    reply(ex, 200, order == null ? "failed,no such order" : gson.toJson(order));
                    return;
                }
                case "/appwebssl/pay/sendCodes":
                    reply(ex, 200, sendCodes(parse(body)));
                    return;
                case SMS + "/regAutoReplyVipP2":
                case "/appweb/SMSWebService/smsreply/regAutoReplyVipP2Ent": {
                    refusedLicences.add(parse(body));
                    JsonObject vipResponse = new JsonObject();
                    vipResponse.addProperty("vipResult", "failed");
                    vipResponse.addProperty("regResponseJson", "{}");
                    JsonObject wrapper = new JsonObject();
                    wrapper.addProperty("vipResponseEncrypted", CipherUtils.crypt(gson.toJson(vipResponse), "vipresponse"));
                    reply(ex, 200, gson.toJson(wrapper));
                    return;
                }
                default:
                    byte[] apk = "GET".equals(ex.getRequestMethod()) ? apks.get(path.substring(1)) : null;
                    if (apk != null) {
                        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                        ex.sendResponseHeaders(200, apk.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(apk);
                        }
                        return;
                    }
                    reply(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "failed," + e);
        }
    }

    private static String register(String body) {
        String reqJson = str(parse(body), "reqJson");
        JsonObject user = parse(CipherUtils.crypt(reqJson, "regAutoReply"));
        String deviceId = str(user, "deviceId");
        JsonObject known = registrations.get(deviceId);
        if (str(user, "mobileNumber") == null && known != null && str(known, "mobileNumber") != null) {
            user.addProperty("mobileNumber", str(known, "mobileNumber"));
        }
        registrations.put(deviceId, user);
        deletedUsers.remove(deviceId);

        String monthKey = deviceId + "@" + new SimpleDateFormat("yyyyMM").format(new Date());
        JsonObject props = user.getAsJsonObject("otherProps");
        String reported = props == null ? null : str(props, "monthAutoReplyCount");
        int count = Math.max(monthAutoReplyCounts.getOrDefault(monthKey, 0), reported == null ? 0 : Integer.parseInt(reported));
        monthAutoReplyCounts.put(monthKey, count);

        JsonObject other = new JsonObject();
        other.addProperty("monAutoReplyCount", String.valueOf(count));
        // The user name and the mobile number this device registered with, as lastRegInfo.
        if (str(user, "mobileNumber") != null) {
            other.addProperty("lastRegInfo", str(user, "userName") + "#$#$" + str(user, "mobileNumber"));
        }
        if (wxExtra.containsKey(deviceId)) {
            other.addProperty("wxExtraInfo", wxExtra.get(deviceId));
        }
        JsonObject response = new JsonObject();
        response.addProperty("disabled", false);
        response.addProperty("backup", !backups.containsKey(deviceId));
        response.addProperty("uploadDebugInfo", false);
        if (popupMessage != null) {
            response.addProperty("popupMessage", popupMessage);
        }
        response.add("otherProps", other);
        return gson.toJson(response);
    }

    private static String relayWx(JsonObject req) {
        JsonObject props = req.getAsJsonObject("otherProps");
        String deviceId = props == null ? null : str(props, "userName");
        String dayKey = deviceId + "@" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String extra = wxExtra.get(String.valueOf(deviceId));
        int quota = 1 + (extra == null ? 0 : Integer.parseInt(extra.split("-wx-")[0]));
        synchronized (wxDailyCounts) {
            int sent = wxDailyCounts.getOrDefault(dayKey, 0);
            if (sent >= quota) {
                wxRefused.add(req);
                return "{\"success\":false,\"message\":\"quota used up\"}";
            }
            wxDailyCounts.put(dayKey, sent + 1);
            wxOutbox.add(req);
        }
        return "{\"success\":true}";
    }

    private static String newestVersion() {
        synchronized (versions) {
            String newest = null;
            for (String v : versions.keySet()) {
                newest = v;
            }
            if (newest == null) {
                return "";
            }
            JsonObject info = new JsonObject();
            info.addProperty("version", newest);
            info.addProperty("desc", versions.get(newest));
            info.addProperty("releaseDate", releaseDates.getOrDefault(newest, System.currentTimeMillis()));
            return gson.toJson(info);
        }
    }

    private static String unregisterUser(String body) {
        String request = str(parse(body), "request");
        String json = CipherUtils.crypt(new String(Base64.getMimeDecoder().decode(request), StandardCharsets.UTF_8), "");
        String deviceId = str(parse(json), "deviceId");
        JsonObject response = new JsonObject();
        if (registrations.remove(deviceId) != null) {
            deletedUsers.add(deviceId);
            backups.remove(deviceId);
            response.addProperty("successful", true);
            response.addProperty("code", 0);
        } else {
            response.addProperty("successful", false);
            response.addProperty("code", deletedUsers.contains(deviceId) ? 1 : 2);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("response", CipherUtils.crypt(gson.toJson(response), ""));
        return gson.toJson(wrapper);
    }

    private static String queryPrice(JsonObject req) {
        String orderNo = newOrderNo();
        JsonObject order = new JsonObject();
        order.addProperty("orderNo", orderNo);
        order.addProperty("ipnResult", 0);
        orders.put(orderNo, order);
        JsonObject prices = new JsonObject();
        prices.addProperty("timer_732_cn", "30");
        prices.addProperty("timer_ever_cn", "68");
        prices.addProperty("timer_732_cn_ent", "98");
        prices.addProperty("timer_ever_cn_ent", "198");
        JsonObject response = new JsonObject();
        response.add("priceMap", prices);
        response.addProperty("orderNo", orderNo);
        return gson.toJson(response);
    }

    private static String orderInfo(JsonObject req) {
        String orderNo = str(req, "orderNo");
        if (orderNo == null) {
            orderNo = newOrderNo();
            req.addProperty("orderNo", orderNo);
        }
        req.addProperty("ipnResult", 0);
        orders.put(orderNo, req);
        return "app_id=standin&out_trade_no=" + orderNo + "&subject=" + str(req, "subject")
                + "&count=" + str(req, "orderCount");
    }

    private static String sendCodes(JsonObject req) {
        JsonObject order = orders.get(String.valueOf(str(req, "orderNo")));
        if (order == null || !order.has("ipnResult") || order.get("ipnResult").getAsInt() != 1) {
            return "failed,order not paid";
        }
        sentCodes.add(req);
        return "ok";
    }

    private static String newOrderNo() {
        return "SO" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + orderSeq.incrementAndGet();
    }

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            return buf.toString(StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
