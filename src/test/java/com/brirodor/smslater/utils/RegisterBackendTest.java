package com.brirodor.smslater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brirodor.smslater.App;
import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.RegResponse;
import com.brirodor.smslater.domain.TimingRule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RegisterBackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance(app);

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        settings.saveValue("DB_PRIVACY_AGREED", "true");
    }

    @After
    public void tearDown() throws Exception {
        AlarmHost.stopServices();
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.join("\n", AppLog.getEntries()), done.getAsBoolean());
    }

    private static String month() {
        return new SimpleDateFormat("yyyyMM").format(new Date());
    }

    @Test
    public void registersOnServiceStartAndOnNetworkChangeAndAppliesTheReply() throws Exception {
        String deviceId = App.getDeviceId(app);
        // The server counted 7 auto-replies for this device this month; the phone has none.
        BackendStandIn.monthAutoReplyCounts.put(deviceId + "@" + month(), 7);

        AlarmHost.startService();
        await(() -> RegisterManager.getInstance().isRegistered(app)
                && UseStatReporter.getAutoReplyMonthCount(app) == 7);
        JsonObject user = BackendStandIn.registrations.get(deviceId);
        assertEquals("later", user.get("userName").getAsString());
        assertEquals("netty2", user.getAsJsonObject("otherProps").get("clientType").getAsString());
        assertNotNull(settings.getValue("REGISTER_LAST_TIME"));

        // Next hour, the phone gets a network: the receiver the service registered sends it again.
        settings.removeValue("REGISTER_STATE");
        settings.saveValue("user.mobile", "13800000001");
        settings.saveValue("user.nickname", "Ann");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> BackendStandIn.registrations.get(deviceId).has("mobileNumber")
                && RegisterManager.getInstance().isRegistered(app));
        assertEquals("13800000001", BackendStandIn.registrations.get(deviceId).get("mobileNumber").getAsString());
        assertEquals("Ann", BackendStandIn.registrations.get(deviceId).get("userName").getAsString());
    }

    @Test
    public void theServerAsksForABackupAndGetsTheSettingsAndRules() throws Exception {
        TimingRule rule = new TimingRule();
        rule.setType(3);
        rule.setName("morning");
        rule.setContent("good morning");
        rule.setSendTargetListJson("13800000001");
        rule.setStartDate("20991231");
        rule.setStartTime("0800");
        new TimingRuleManager().insert(app, rule);
        settings.saveValue("autoswitch", "true");
        String deviceId = App.getDeviceId(app);

        AlarmHost.startService();
        await(() -> settings.getValue("BACKUP_LASTTIME") != null);
        JsonObject backup = BackendStandIn.backups.get(deviceId);
        JsonObject saved = new Gson().fromJson(Base64Utils.decodeBase64(backup.get("backupString").getAsString()), JsonObject.class);
        assertTrue(saved.get("masterSwitch").getAsBoolean());
        assertTrue(Base64Utils.decodeBase64(saved.get("strRuleList").getAsString()).contains("good morning"));
    }

    @Test
    public void theReplyKeepsCountersLimitsAndUserInfoAsTheRulesSay() throws Exception {
        RegisterManager manager = RegisterManager.getInstance();
        Gson gson = new Gson();
        UseStatReporter.setAutoReplyCount(app, 2);
        settings.saveValue("DB_LC_REMAIN_DAYS", "");
        manager.applyResponse(app, gson.fromJson("{\"otherProps\":{\"monAutoReplyCount\":\"9\","
                + "\"LCRemainDays\":\"30\",\"wxExtraInfo\":\"2-wx--3\",\"lastRegInfo\":\"Ann#$#$13800000009\"}}",
                RegResponse.class));
        assertEquals("a count the phone already has stays", 2, UseStatReporter.getAutoReplyMonthCount(app));
        assertEquals("an empty stored value counts as unset", "30", settings.getValue("DB_LC_REMAIN_DAYS"));
        assertEquals("2", settings.getValue("DB_WX_EXTRA_COUNT"));
        assertEquals("0", settings.getValue("DB_WX_EXTRA_RDAYS"));
        assertEquals("Ann", settings.getValue("user.nickname"));
        assertEquals(3, WxUtils.getQuota(app));

        manager.applyResponse(app, gson.fromJson("{\"otherProps\":{\"LCRemainDays\":\"400\",\"wxExtraInfo\":\"none\","
                + "\"lastRegInfo\":\"Bob#$#$13800000008\"}}", RegResponse.class));
        manager.applyResponse(app, gson.fromJson("{\"otherProps\":{\"LCRemainDays\":\"40\"}}", RegResponse.class));
        assertEquals("only lowered, never above 365", "30", settings.getValue("DB_LC_REMAIN_DAYS"));
        assertNull(settings.getValue("DB_WX_EXTRA_COUNT"));
        assertEquals("user info already set is kept", "Ann", settings.getValue("user.nickname"));
        assertNull(manager.parseResponse("not json"));

        // Without privacy consent nothing is sent.
        settings.saveValue("DB_PRIVACY_AGREED", "false");
        manager.register(app, false);
        Thread.sleep(300);
        assertTrue(BackendStandIn.registrations.isEmpty());
    }
}
