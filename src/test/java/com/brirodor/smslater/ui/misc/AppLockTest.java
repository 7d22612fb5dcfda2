package com.brirodor.smslater.ui.misc;

import static com.brirodor.smslater.LanrenGoingServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import com.brirodor.smslater.Launcher;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.main.LockActivity;
import com.brirodor.smslater.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The app lock set on its settings screen guards the next start. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    @Test
    public void lockSetOnItsScreenGuardsTheNextStartAndForgotSendsThePassword() throws Exception {
        BackendStandIn.start();
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        EditLockSettingsActivity edit = Ui.open(EditLockSettingsActivity.class);
        ((CheckBox) edit.findViewById(R.id.btn_switch)).setChecked(true);
        Ui.setText(edit, R.id.edit_pwd, "24");
        Ui.tap(edit, R.string.misc_btn_save);
        assertEquals(edit.getString(R.string.lock_passwd_cannot_smaller_4), Ui.toast());
        assertNull(settings.getValue("DB_LOCK_SWITCH"));
        Ui.setText(edit, R.id.edit_pwd, "2468");
        Ui.setText(edit, R.id.edit_email, "me@mail.example");
        Ui.setText(edit, R.id.edit_mobile, "13800000002");
        Ui.tap(edit, R.string.misc_btn_save);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());

        Activity lock = Launcher.start();
        assertTrue(lock instanceof LockActivity);
        Ui.tap(lock, "2");
        Ui.tap(lock, "4");
        Ui.tap(lock, R.string.lock_unlock);
        assertEquals(lock.getString(R.string.wrong_password), Ui.toast());
        assertFalse(lock.isFinishing());

        Ui.tap(lock, R.string.lock_forget_phone);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("13800000002", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).contains("2468"));
        Ui.tap(lock, R.string.lock_forget_email);
        await(() -> !BackendStandIn.emailOutbox.isEmpty());
        assertEquals("me@mail.example", BackendStandIn.emailOutbox.get(0).get("to").getAsString());
        assertTrue(BackendStandIn.emailOutbox.get(0).get("realBody").getAsString().contains("2468"));

        for (String digit : new String[]{"2", "4", "6", "8"}) {
            Ui.tap(lock, digit);
        }
        Ui.tap(lock, R.string.lock_unlock);
        assertTrue(lock.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
