package app.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.App;
import com.brirodor.smslater.CheckFwdmsgByNetworkService;
import com.brirodor.smslater.NetworkReceiver;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.SendMailRequest;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.receivers.AlarmReceiver;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.EmailSendDispatcher;
import com.brirodor.smslater.utils.JsonListUtils;
import com.brirodor.smslater.utils.TimeUtils;
import com.brirodor.smslater.utils.UseStatReporter;
import com.brirodor.smslater.utils.WxUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of types 6 (e-mail), 4 (WeChat) and 8 (Telegram bot) fire and reach the backend's relays. */
@RunWith(RobolectricTestRunner.class)
public class RelayBackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance(app);
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        settings.saveValue("autoswitch", "true");
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown() throws Exception {
        AlarmHost.stopServices();
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            AlarmHost.idle();
            Thread.sleep(50);
        }
        AlarmHost.idle();
        assertTrue(what + "\n" + String.join("\n", AppLog.getEntries()), done.getAsBoolean());
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void online(boolean on) {
        shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
    }

    /** A rule due now fires: its alarm goes off and the service the receiver starts runs it. */
    private TimingRule fire(int type, String target, String content) throws Exception {
        TimingRule rule = AlarmHost.rule(type, target, content, AlarmHost.inMinutes(1));
        rule.setEmailTitle("Reminder");
        AlarmHost.save(rule);
        AlarmHost.fire(AlarmHost.alarmFor(AlarmReceiver.class));
        if (shadowOf(app).peekNextStartedService() != null) {
            AlarmHost.runStartedService();
        }
        return rule;
    }

    private List<SendMailRequest> emailQueue() {
        String queued = settings.getValue("EMAIL_TODO_REQS");
        return queued == null ? new ArrayList<>() : JsonListUtils.fromSendMailJson(queued);
    }

    @Test
    public void emailRuleIsRelayedThroughTheBackend() throws Exception {
        fire(6, "ann@mail.example", "Meeting at 3");
        await("the e-mail relayed", () -> BackendStandIn.emailOutbox.size() == 1 && emailQueue().isEmpty());
        JsonObject mail = BackendStandIn.emailOutbox.get(0);
        assertEquals("ann@mail.example", mail.get("to").getAsString());
        assertEquals("Reminder", mail.get("subject").getAsString());
        assertTrue(mail.get("body").getAsString().contains("Meeting at 3"));
        assertEquals(App.getDeviceId(app), mail.get("deviceId").getAsString());
        await("marked sent", () -> "true".equals(
                settings.getMapValue("DB_FWD_EMAIL_STATEMAP_NOTARGET", mail.get("smsKey").getAsString())));
    }

    @Test
    public void wechatRuleIsRelayedWithinTheQuotaAndRetriedWhenTheServerGrantsMore() throws Exception {
        fire(4, "wx_ann", "Lunch at 12");
        await("the first WeChat message relayed", () -> BackendStandIn.wxOutbox.size() == 1
                && "[]".equals(settings.getValue("DB_WX_TODO_REQLIST")));
        JsonObject first = BackendStandIn.wxOutbox.get(0);
        assertEquals("wx_ann", first.get("wxNumber").getAsString());
        assertTrue(first.get("body").getAsString().contains("Lunch at 12"));
        assertEquals("1", first.getAsJsonObject("otherProps").get("extraCount").getAsString());
        assertTrue(WxUtils.isSentByNumber(app, first.get("smsKey").getAsString(), "wx_ann"));
        assertEquals(1, UseStatReporter.getFwdWxMonthCount(app));

        // An unlicensed phone has one message a day: the second stays queued.
        fire(4, "wx_bob", "Dinner at 7");
        await("the second one refused", () -> BackendStandIn.wxRefused.size() == 1);
        assertTrue(settings.getValue("DB_WX_TODO_REQLIST").contains("wx_bob"));
        assertEquals(1, BackendStandIn.wxOutbox.size());

        // The server grants two more a day; on the next network change the queue goes out.
        BackendStandIn.wxExtra.put(App.getDeviceId(app), "2-wx-30");
        settings.removeValue("REGISTER_STATE");
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the queued one relayed", () -> BackendStandIn.wxOutbox.size() == 2
                && "[]".equals(settings.getValue("DB_WX_TODO_REQLIST")) && "2".equals(settings.getValue("DB_WX_EXTRA_COUNT")));
        assertEquals("wx_bob", BackendStandIn.wxOutbox.get(1).get("wxNumber").getAsString());
        assertEquals(3, WxUtils.getQuota(app));
    }

    @Test
    public void telegramRuleIsRelayedThroughTheBotAndLeavesTheQueue() throws Exception {
        fire(8, "@ann", "Standup now");
        await("the bot message relayed", () -> BackendStandIn.botOutbox.size() == 1
                && "[]".equals(settings.getValue("DB_TELEBOT_TODO_REQS"))
                && settings.getMapValue("DB_TELEBOT_SENT_MAP2", BackendStandIn.botOutbox.get(0).get("key").getAsString()) != null);
        JsonObject task = BackendStandIn.botOutbox.get(0);
        assertEquals("@ann", task.get("targetUsernames").getAsString());
        assertEquals("Standup now", task.get("messageContent").getAsString());
        assertEquals("@ann", settings.getMapValue("DB_TELEBOT_SENT_MAP2", task.get("key").getAsString()));
    }

    /** The service runs (started online, so it listens for network changes). */
    private void runService() throws Exception {
        AlarmHost.startService();
        await("the network receiver", () -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof NetworkReceiver));
    }

    @Test
    public void queuedEmailsWaitOfflineAndGoOutWhenOnlineExceptTooOldOnes() throws Exception {
        runService();
        online(false);
        fire(6, "ann@mail.example", "Meeting at 3");
        await("the e-mail queued, the run over", () -> emailQueue().size() == 1 && AlarmHost.events().contains("completed"));
        SendMailRequest stale = new SendMailRequest();
        stale.setSmsKey("old");
        stale.setTo("bob@mail.example");
        stale.setDate(TimeUtils.formatDateTimeInContext(app, System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        EmailSendDispatcher.send(app, stale, false);
        assertEquals(2, emailQueue().size());
        assertTrue(BackendStandIn.emailOutbox.isEmpty());

        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the queue sent", () -> BackendStandIn.emailOutbox.size() == 1 && emailQueue().isEmpty());
        assertEquals("ann@mail.example", BackendStandIn.emailOutbox.get(0).get("to").getAsString());
    }

    @Test
    public void wechatRefusedPastTheQuotaFallsBackToSmsAfterTheTimeout() throws Exception {
        WxUtils.setCheckTimeout(app, true);
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        BackendStandIn.wxDailyCounts.put(App.getDeviceId(app) + "@" + today, 1);
        fire(4, "13900000002", "Lunch at 12");
        await("the timeout check started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(CheckFwdmsgByNetworkService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildService(CheckFwdmsgByNetworkService.class, check).create().startCommand(0, 1);
        await("the refusal", () -> BackendStandIn.wxRefused.size() == 1);

        // The minute's wait is cut short; no WeChat delivery was marked, so it goes by SMS.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(t.getStackTrace()).contains("WxUtils")) {
                t.interrupt();
            }
        }
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await("the SMS fallback", () -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("13900000002", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).contains("Lunch at 12"));
        assertTrue(BackendStandIn.wxOutbox.isEmpty());
    }

    @Test
    public void telegramTaskStaysQueuedWhileOffline() throws Exception {
        online(false);
        fire(8, "@ann", "Standup now");
        await("the task queued", () -> settings.getValue("DB_TELEBOT_TODO_REQS") != null
                && settings.getValue("DB_TELEBOT_TODO_REQS").contains("Standup now"));
        assertTrue(BackendStandIn.botOutbox.isEmpty());
    }
}
