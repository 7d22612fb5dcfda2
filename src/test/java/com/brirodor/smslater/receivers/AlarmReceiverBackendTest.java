package com.brirodor.smslater.receivers;

import static com.brirodor.smslater.AlarmHost.alarmOf;
import static com.brirodor.smslater.AlarmHost.app;
import static com.brirodor.smslater.AlarmHost.await;
import static com.brirodor.smslater.AlarmHost.fire;
import static com.brirodor.smslater.AlarmHost.inMinutes;
import static com.brirodor.smslater.AlarmHost.rule;
import static com.brirodor.smslater.AlarmHost.runStartedService;
import static com.brirodor.smslater.AlarmHost.save;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.TimingRule;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;

/** Backend rule types: e-mail, WeChat and Telegram-bot rules are posted to the backend (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverBackendTest {

    @Before
    public void setUp() throws Exception {
        AlarmHost.prepare();
        BackendStandIn.start();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        AlarmHost.stopServices();
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    @Test
    public void emailWeChatAndTelegramRulesArePostedToTheBackendOncePerTarget() throws Exception {
        TimingRule mail = rule(6, "me@mail.example", "minutes attached", inMinutes(2));
        mail.setEmailTitle("weekly");
        fire(alarmOf(save(mail)));
        runStartedService();
        // The e-mail is queued, posted, and off the queue once the backend took it.
        await("the posted e-mail", () -> BackendStandIn.emailOutbox.size() == 1
                && "[]".equals(SettingsStore.getInstance(app()).getValue("EMAIL_TODO_REQS")));
        JsonObject posted = BackendStandIn.emailOutbox.get(0);
        assertEquals("me@mail.example", posted.get("to").getAsString());
        assertEquals("weekly", posted.get("subject").getAsString());
        assertEquals("minutes attached", posted.get("body").getAsString());

        fire(alarmOf(save(rule(4, "wxid_a", "hi wx", inMinutes(2)))));
        await("the posted WeChat message", () -> BackendStandIn.wxOutbox.size() == 1);
        assertEquals("wxid_a", BackendStandIn.wxOutbox.get(0).get("wxNumber").getAsString());
        assertEquals("hi wx", BackendStandIn.wxOutbox.get(0).get("body").getAsString());

        // A repeating bot rule sends to each target in turn: one task per target.
        TimingRule bot = rule(8, "alice bob", "hi bot", inMinutes(2));
        bot.setDaily(true);
        bot.setEndDate("20991231");
        bot.setEndTime("2359");
        fire(alarmOf(save(bot)));
        await("two bot tasks", () -> BackendStandIn.botOutbox.size() == 2 && AlarmHost.count("completed") == 3);
        Set<String> targets = new HashSet<>();
        for (JsonObject task : BackendStandIn.botOutbox) {
            targets.add(task.get("targetUsernames").getAsString());
            assertEquals("hi bot", task.get("messageContent").getAsString());
        }
        assertEquals(Set.of("alice", "bob"), targets);
    }
}
