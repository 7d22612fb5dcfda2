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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.misc.AboutActivity;
import com.brirodor.smslater.ui.timing.AlarmActivity;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.UseStatReporter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The alarm notification's actions (ForgroundAlarmReceiver) and the full-screen AlarmActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForgroundAlarmReceiverTest {

    @Rule
    public final TestRule phone = AlarmHost.phone();

    @Test
    public void finishDismissesTheAlarmNotificationSmsOpensTheComposerAndCallDialsOnceLogged() throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        clickText(about.getWindow().getDecorView(), about.getString(R.string.misc_btn_test_notif));
        Notification alarm = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(2, alarm.actions.length);
        alarm.actions[1].actionIntent.send();
        AlarmHost.idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        TimingRule rule = save(rule(3, "10086", "see you at 8", inMinutes(2)));
        app().sendBroadcast(action(rule, "sms", "10086"));
        Intent composer = awaitActivity();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("smsto:10086", composer.getDataString());
        assertEquals("see you at 8", composer.getStringExtra("sms_body"));

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        app().sendBroadcast(action(rule, "call", "10010"));
        Intent call = awaitActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10010", call.getDataString());
        assertEquals(1, AlarmHost.logs().size());
        assertEquals("10010", AlarmHost.logs().get(0).getTargets());
        assertEquals(1, UseStatReporter.getAutoReplyMonthCount(app()));
    }

    @Test
    public void alarmScreenOfARingingRuleCountsAndItsButtonStopsTheRing() throws Exception {
        TimingRule ring = rule(5, "", "", inMinutes(2));
        ring.setRing(true);
        fire(alarmOf(save(ring)));
        runStartedService();
        await("ringing", () -> DeviceUtils.isStatusRinging(app()));

        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app(), AlarmActivity.class).putExtra("com.brirodor.smslater.EXTRA_ALARM_ID", ring.getId())).setup();
        AlarmActivity screen = controller.get();
        AlarmHost.idle();
        assertTrue(((TextView) screen.findViewById(R.id.time)).getText().toString().startsWith("-00:00:0"));
        screen.findViewById(R.id.btn_view).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(DeviceUtils.isStatusRinging(app()));
    }

    private static Intent action(TimingRule rule, String type, String number) {
        return new Intent(app(), ForgroundAlarmReceiver.class).putExtra("ruleId", rule.getId())
                .putExtra("action", "ok").putExtra("actionType", type).putExtra("targetPhoneNumber", number);
    }

    private static Intent awaitActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        await("a started activity", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        AlarmHost.idle();
    }
}
