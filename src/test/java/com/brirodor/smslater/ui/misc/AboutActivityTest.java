package com.brirodor.smslater.ui.misc;

import static com.brirodor.smslater.LanrenGoingServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.AlarmLogDao;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.AlarmLog;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.main.MainActivity;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.RingtoneUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicReference;

/** The About screen (its backend actions: AboutActivityBackendTest). */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private AboutActivity openFromTheMenu() {
        MainActivity main = Ui.open(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_about);
        return Ui.openStarted(AboutActivity.class);
    }

    private Intent tapAndGetStarted(Activity about, int textRes) {
        Ui.tap(about, textRes);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsVersionAndDeviceOpensItsPagesAndClearsTheLogs() throws Exception {
        AboutActivity about = openFromTheMenu();
        assertEquals(app.getString(R.string.app_version) + App.getVersionName(app),
                ((TextView) about.findViewById(R.id.viewVersionValue)).getText().toString());
        assertEquals(App.getDeviceId(app), ((TextView) about.findViewById(R.id.deviceValue)).getText().toString());

        Intent subscribe = tapAndGetStarted(about, R.string.misc_btn_subscribe);
        assertEquals(Intent.ACTION_VIEW, subscribe.getAction());
        assertEquals("https://timed-messages.example/appwebssl/mvc/subscribe1", subscribe.getDataString());
        assertTrue(tapAndGetStarted(about, R.string.label_privacy_statement).getDataString().endsWith("/timer/privacy_policy_cn2.html"));
        assertTrue(tapAndGetStarted(about, R.string.misc_btn_user_agreement).getDataString().endsWith("/timer/user_agreement_cn.html"));
        Intent share = tapAndGetStarted(about, R.string.misc_btn_share_app);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
        // The follow-WeChat link is blank here: nothing opens it and the screen stays.
        Ui.tap(about, R.string.misc_btn_follow_wx);
        assertFalse(about.isFinishing());

        SettingsStore.getInstance(app).saveValue("EMAIL_TODO_REQS", "[]");
        AlarmLog log = new AlarmLog();
        log.setRuleName("r");
        log.setDatetime(System.currentTimeMillis());
        AlarmLogDao.getInstance(app).insert(log);
        Ui.tap(about, R.string.misc_btn_clear_cache);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.toast_reply_log_cleared), Ui.toast());
        await(() -> AlarmLogDao.getInstance(app).getAll().isEmpty());
        assertNull(SettingsStore.getInstance(app).getValue("EMAIL_TODO_REQS"));
    }

    @Test
    public void locksTheScreenOnceDeviceAdminIsGrantedRemovesItAndRunsTheTestActions() throws Exception {
        AboutActivity about = openFromTheMenu();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, MyAdmin.class);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

        Intent ask = tapAndGetStarted(about, R.string.lock_screen_immediately);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Refused: nothing is locked.
        shadowOf(about).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(keyguard.isKeyguardLocked());
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(about).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(keyguard.isKeyguardLocked());

        Ui.tap(about, R.string.misc_btn_remove_device_admin);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("false", SettingsStore.getInstance(app).getValue("DB_DEVICE_ADMIN_ENABLED"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.tap(about, R.string.misc_btn_test_notif);
        Ui.tap(about, R.string.misc_btn_test_notif2);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertEquals(app.getString(R.string.alarm_tip_title), n.extras.getString(Notification.EXTRA_TITLE));
        }

        AtomicReference<ShadowMediaPlayer> sound = new AtomicReference<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> sound.set(shadow));
        Ui.tap(about, R.string.misc_btn_test_sound);
        await(() -> sound.get() != null && sound.get().getState() == ShadowMediaPlayer.State.STARTED);

        TimingRule ring = new TimingRule();
        ring.setRing(true);
        RingtoneUtils.startAlarmRingtone(app, ring);
        assertTrue(DeviceUtils.isStatusRinging(app));
        Ui.tap(about, R.string.misc_btn_stop_ring);
        assertFalse(DeviceUtils.isStatusRinging(app));
    }
}
