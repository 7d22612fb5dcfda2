package com.brirodor.smslater.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.FwdNotifSettings;
import com.brirodor.smslater.ui.rule.ChooseNetNumbersActivity;
import com.brirodor.smslater.utils.FwdNotifSettingsStore;
import com.brirodor.smslater.utils.MissedCallSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Missed-call and notification forwarding settings with their targets. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTargetsSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance(app);

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The "choose" button beside a target field. */
    private static void choose(Activity screen, int targetsFieldId) {
        ((ViewGroup) screen.findViewById(targetsFieldId).getParent()).getChildAt(1).performClick();
        Ui.idle();
    }

    /** The net-target field's "choose" button, the number at this position picked, OK. */
    private static void pickNetNumber(Activity screen, int position) {
        choose(screen, R.id.et_fwd_net_targets);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        ChooseNetNumbersActivity chooser = Ui.open(pick.intent);
        shadowOf((ListView) chooser.findViewById(R.id.lvNetNumbers)).performItemClick(position);
        Ui.tap(chooser, R.string.ok);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The user answers the system's permission dialog. */
    private void answerPermission(Activity screen, String permission, boolean grant) {
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        Ui.idle();
    }

    @Test
    public void missedCallForwardingSavesThePickedTargetsOnceThePhoneStatePermissionIsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        settings.saveValue("DB_NET_NUMBERS", "[\"10086\",\"10010\"]");
        EditMissedCallFwdSettingsActivity2 screen = Ui.open(EditMissedCallFwdSettingsActivity2.class);
        assertEquals(app.getString(R.string.lbl_fwd_targets), text(screen, R.id.tv_fwd_targets_title));
        Ui.tap(screen, R.string.misc_lbl_missed_call_switch);
        Ui.tap(screen, R.string.misc_btn_save);
        assertEquals(app.getString(R.string.not_choosen_target), Ui.toast());

        pickNetNumber(screen, 1);
        assertEquals("10010", text(screen, R.id.et_fwd_net_targets));
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_fwd_to_net)).isChecked());

        // The save waits for the answer: refused, nothing is stored.
        Ui.tap(screen, R.string.misc_btn_save);
        assertFalse(screen.isFinishing());
        answerPermission(screen, Manifest.permission.READ_PHONE_STATE, false);
        assertNull(settings.getValue("MISSED_CALL_FWD_SWITCH"));
        assertFalse(screen.isFinishing());
        Ui.tap(screen, R.string.misc_btn_save);
        answerPermission(screen, Manifest.permission.READ_PHONE_STATE, true);
        assertEquals(app.getString(R.string.save_fwd_ok), Ui.toast());
        assertTrue(screen.isFinishing());
        assertEquals("true", settings.getValue("MISSED_CALL_FWD_SWITCH"));
        assertEquals("10010", MissedCallSettings.getFwdTargets(app).getFwdToNetTargets());

        EditMissedCallFwdSettingsActivity2 again = Ui.open(EditMissedCallFwdSettingsActivity2.class);
        assertEquals("10010", text(again, R.id.et_fwd_net_targets));
        assertTrue(((CheckBox) again.findViewById(R.id.btn_missed_call_switch)).isChecked());
    }

    @Test
    public void aPickedTargetThatIsPartOfATypedNumberIsStillAdded() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        settings.saveValue("DB_NET_NUMBERS", "[\"10086\",\"10010\"]");
        EditMissedCallFwdSettingsActivity2 screen = Ui.open(EditMissedCallFwdSettingsActivity2.class);
        Ui.setText(screen, R.id.et_fwd_net_targets, "100101");
        pickNetNumber(screen, 1);
        assertEquals("100101 10010", text(screen, R.id.et_fwd_net_targets));
    }

    @Test
    public void notificationForwardingNeedsAnAppAndATargetAndStoresItsFilters() {
        EditNotifFwdSettingsActivity screen = Ui.open(EditNotifFwdSettingsActivity.class);
        Ui.tap(screen, R.string.misc_btn_save);
        assertEquals(app.getString(R.string.must_choose_app), Ui.toast());
        Ui.tap(screen, "QQ");
        Ui.tap(screen, R.string.misc_btn_save);
        assertEquals(app.getString(R.string.not_choosen_target), Ui.toast());
        Ui.tap(screen, R.string.misc_lbl_notif_all);
        assertFalse(screen.findViewById(R.id.btn_fwd_notif_qq).isEnabled());
        Ui.tap(screen, R.string.misc_lbl_notif_switch);
        Ui.tap(screen, R.string.misc_lbl_fwd_to_email);
        Ui.setText(screen, R.id.et_fwd_email_targets, " me@mail.example ");
        Ui.setText(screen, R.id.et_filter_content, " code ");
        Ui.tap(screen, R.string.misc_btn_save);
        assertEquals(app.getString(R.string.save_ok), Ui.toast());
        assertTrue(screen.isFinishing());

        FwdNotifSettings saved = FwdNotifSettingsStore.getFwdNotifSettings(app);
        assertTrue(saved.isFwdAll() && saved.isFwdQQ() && saved.isSwitchOn());
        assertEquals("code", saved.getFilterContent());
        assertEquals("me@mail.example", saved.getTargets().getFwdToEmailTargets());
        EditNotifFwdSettingsActivity again = Ui.open(EditNotifFwdSettingsActivity.class);
        assertEquals("me@mail.example", text(again, R.id.et_fwd_email_targets));
        assertFalse(again.findViewById(R.id.btn_fwd_notif_qq).isEnabled());
        Ui.tap(again, R.string.title_help);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals("https://www.appsite.example?t=help_fwdnotif", help.getDataString());
    }
}
