package com.brirodor.smslater.ui.main;

import static com.brirodor.smslater.LanrenGoingServiceTest.awaitStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirodor.smslater.LanrenGoingService;
import com.brirodor.smslater.LanrenGoingServiceTest;
import com.brirodor.smslater.Launcher;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.guide.NewGuideActivity;
import com.brirodor.smslater.ui.misc.AboutActivity;
import com.brirodor.smslater.ui.misc.EditFeedbackActivity;
import com.brirodor.smslater.ui.misc.EditGuideActivity;
import com.brirodor.smslater.ui.timing.AlarmLogsActivity;
import com.brirodor.smslater.ui.timing.EditTimingSettingsActivity;
import com.brirodor.smslater.utils.TimeUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** MainActivity's privacy dialog, the main screen and the quick setup. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance(app);

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void privacyDialogOfTheMainScreenStoresTheAgreementOrCloses() {
        // Reached without the agreement when the disclosure's second button was taken.
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("BC_PRIVACY_AGREED"));
        MainActivity refused = Ui.open(MainActivity.class);
        Ui.press(app.getString(R.string.label_agree_permission));
        assertTrue(refused.isFinishing());
        assertNull(settings.getValue("DB_PRIVACY_AGREED"));

        MainActivity main = Ui.open(MainActivity.class);
        Ui.press(app.getString(R.string.label_accept));
        assertFalse(main.isFinishing());
        assertEquals("true", settings.getValue("DB_PRIVACY_AGREED"));
        assertEquals(1, heard.size());
    }

    @Test
    public void drawerAndOptionsMenuOpenTheirScreens() {
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        MainActivity main = Ui.open(MainActivity.class);
        NavigationView drawer = main.findViewById(R.id.nav_view);
        int[] items = {R.id.item_guide, R.id.item_settings, R.id.item_alarms, R.id.item_feedback, R.id.about};
        Class<?>[] screens = {EditGuideActivity.class, EditTimingSettingsActivity.class, AlarmLogsActivity.class,
                EditFeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), started());
        }
        // No app store here: the rate item says so.
        drawer.getMenu().performIdentifierAction(R.id.item_rate, 0);
        assertEquals(app.getString(R.string.rateAppMsg), Ui.toast());

        shadowOf(main).clickMenuItem(R.id.item_alarm_log);
        assertEquals(AlarmLogsActivity.class.getName(), started());
        shadowOf(main).clickMenuItem(R.id.item_verify);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(NewGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("startFromInner", false));
        shadowOf(main).clickMenuItem(R.id.item_about);
        assertEquals(AboutActivity.class.getName(), started());
    }

    @Test
    public void permissionBannerAsksForThePermissionsAndTheMasterSwitchTurnsOff() {
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        // Granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Ui.idle();
        View banner = main.findViewById(R.id.ll_top_message);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.message_perm_deny), ((TextView) main.findViewById(R.id.tv_top_message)).getText().toString());
        Ui.tap(main, R.string.main_set_perm);
        assertEquals(NewGuideActivity.class.getName(), started());

        Ui.tap(main, R.string.main_set_perm_auto);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before the answer
        }
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        Ui.idle();
        try {
            assertEquals(LanrenGoingService.class.getName(), awaitStartedService(app).getComponent().getClassName());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());

        List<Boolean> switched = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switched.add(intent.getBooleanExtra(intent.getAction(), true));
            }
        }, new IntentFilter("com.brirodor.smslater.SWITCH_CHANGED"));
        CheckBox masterSwitch = main.findViewById(R.id.cb_switch0);
        assertTrue(masterSwitch.isChecked());
        masterSwitch.performClick();
        Ui.idle();
        assertEquals("false", settings.getValue("autoswitch"));
        assertEquals(1, switched.size());
        assertFalse(switched.get(0));
        assertFalse(((CheckBox) main.findViewById(R.id.cb_switch0)).isChecked());
    }

    @Test
    public void quickSetupAfterTheShortcutIsAddedCreatesAnEmailRuleTwoMinutesAhead() throws Exception {
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        Activity screen = Launcher.start();
        assertTrue(screen instanceof EditQuickSettingsActivity);
        Ui.tap(screen, R.string.btn_save);
        assertEquals(app.getString(R.string.tip_email_content_empty), Ui.toast());
        Ui.setText(screen, R.id.et_qs_content, "call mum");
        Ui.setText(screen, R.id.et_qs_target_email, "me@mail");
        Ui.tap(screen, R.string.btn_save);
        assertEquals(app.getString(R.string.tip_email_error), Ui.toast());
        Ui.setText(screen, R.id.et_qs_target_email, "me@mail.example");
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MINUTE, 2);
        Ui.tap(screen, R.string.btn_save);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        TimingRuleManager rules = new TimingRuleManager();
        for (int i = 0; i < 100 && rules.countAll(app) == 0; i++) {
            Thread.sleep(50);
        }
        TimingRule rule = rules.getAllRules(app).get(0);
        assertEquals(6, rule.getType());
        assertEquals("call mum", rule.getContent());
        assertEquals("me@mail.example", rule.getSendTargetListJson());
        assertEquals(TimeUtils.formatHourMinute(due), rule.getStartTime());
        LanrenGoingServiceTest.await(() -> LanrenGoingServiceTest.alarmRuleIds(app).contains(rule.getId()));
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), started());
    }
}
