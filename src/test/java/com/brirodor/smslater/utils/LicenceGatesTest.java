package com.brirodor.smslater.utils;

import static com.brirodor.smslater.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brirodor.smslater.LanrenGoingService;
import com.brirodor.smslater.Launcher;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.main.LockActivity;
import com.brirodor.smslater.ui.misc.AboutActivity;
import com.brirodor.smslater.ui.misc.EditBackupRestoreSettingsActivity;
import com.brirodor.smslater.ui.misc.EditBackupStringActivity;
import com.brirodor.smslater.ui.misc.EditLockSettingsActivity;
import com.brirodor.smslater.ui.misc.EditRemoteCmdActivity;
import com.brirodor.smslater.ui.misc.EditRemoteControlActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LicenceGatesTest {

    @After
    public void tearDown() throws Exception {
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static <T extends Activity> T open(Class<T> cls) {
        ShadowDialog.reset();
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen shows the "user is blocked" dialog, and its button closes the screen. */
    private static void assertBlocked(Activity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(screen.getClass().getSimpleName() + " opened without the licence dialog", dialog);
        assertEquals(screen.getString(R.string.permission_user_is_blocked), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    private static void assertOpen(Activity screen) {
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void paidSubScreensShowTheBlockedDialogAndCloseForAnUnlicensedUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");

        assertBlocked(open(EditRemoteCmdActivity.class));
        assertBlocked(open(EditRemoteControlActivity.class));

        // Backup and restore: the first visit is the trial; the backup page marks it used.
        EditBackupRestoreSettingsActivity backup = open(EditBackupRestoreSettingsActivity.class);
        assertOpen(backup);
        withText(backup.getWindow().getDecorView(), backup.getString(R.string.misc_btn_backup_now)).performClick();
        idle();
        Intent next = shadowOf(backup).getNextStartedActivity();
        assertEquals(EditBackupStringActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(EditBackupStringActivity.class, next).setup();
        idle();
        assertBlocked(open(EditBackupRestoreSettingsActivity.class));

        // App lock: set up during the trial; the next start shows the lock screen, which uses it up.
        EditLockSettingsActivity lock = open(EditLockSettingsActivity.class);
        assertOpen(lock);
        ((CheckBox) lock.findViewById(R.id.btn_switch)).setChecked(true);
        ((EditText) lock.findViewById(R.id.edit_pwd)).setText("1234");
        ((EditText) lock.findViewById(R.id.edit_email)).setText("me@example.com");
        withText(lock.getWindow().getDecorView(), lock.getString(R.string.misc_btn_save)).performClick();
        idle();
        assertEquals("true", SettingsStore.getInstance(app).getValue("DB_LOCK_SWITCH"));
        assertTrue(Launcher.start() instanceof LockActivity);
        assertBlocked(open(EditLockSettingsActivity.class));
    }

    @Test
    public void theLicenceCheckTurnsTheAppOffOnceANewerVersionIsOver130DaysOld() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        settings.saveValue("autoswitch", "true");
        BackendStandIn.start();
        BackendStandIn.publishVersion("1.10", "newer", "PK 1.10".getBytes(StandardCharsets.UTF_8));
        BackendStandIn.releaseDates.put("1.10", System.currentTimeMillis() - 131L * 24 * 60 * 60 * 1000);

        // The user checks for updates on the About page: the server's version is kept.
        AboutActivity about = open(AboutActivity.class);
        withText(about.getWindow().getDecorView(), about.getString(R.string.check_update)).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> settings.getValue("SERVER_VERSION") != null);

        // The service's start runs the licence check on its own thread.
        Robolectric.buildService(LanrenGoingService.class).create().startCommand(0, 1);
        await(() -> "true".equals(settings.getValue("INVALID")));
        assertEquals("false", settings.getValue("autoswitch"));
    }
}
