package com.brirodor.smslater.ui.misc;

import static com.brirodor.smslater.Ui.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brirodor.smslater.App;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.DebugUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityBackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The button of the About screen that shows this text. */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AboutActivity openAbout() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        idle();
        return about;
    }

    /** Check update, confirm; a download over mobile data is confirmed too. */
    private void checkUpdate(AboutActivity about) throws InterruptedException {
        ShadowAlertDialog.reset();
        button(about.getWindow().getDecorView(), app.getString(R.string.check_update)).performClick();
        idle();
        AlertDialog confirm = latestAlert();
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        await(() -> latestAlert() != confirm);
        if (latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE) {
            press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void updateCheckDownloadsTheNewerApkAndPromptsItsInstallWithAContentUri() throws Exception {
        byte[] apk = "PK new build".getBytes(StandardCharsets.UTF_8);
        BackendStandIn.publishVersion("1.10", "faster@@fixes", apk);
        AboutActivity about = openAbout();

        checkUpdate(about);
        File downloaded = new File(Environment.getExternalStorageDirectory(), "wozhuan2-1.10-signed-aligned.apk");
        await(() -> SettingsStore.getInstance(app).getValue("DB_UPDATE_READY") != null);
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));

        // Checked again: the APK is there, so the install prompt shows; it opens the installer.
        checkUpdate(about);
        assertTrue(shadowOf(latestAlert()).getTitle().toString().endsWith("1.10"));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.brirodor.smslater.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteAccountRemovesTheUserOnTheServer() throws Exception {
        String deviceId = App.getDeviceId(app);
        BackendStandIn.registrations.put(deviceId, new JsonObject());
        AboutActivity about = openAbout();

        about.findViewById(R.id.delete_account).performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        await(about::isFinishing);
        assertFalse(BackendStandIn.registrations.containsKey(deviceId));
        assertTrue(BackendStandIn.deletedUsers.contains(deviceId));
        assertEquals(app.getString(R.string.toast_user_info_del), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugLogIsUploadedAsFeedbackWhenDebugIsSwitchedOff() throws Exception {
        AboutActivity about = openAbout();
        View debug = about.findViewById(R.id.debugValue);
        debug.performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> DebugUtils.getDebugFile(app).contains("debug mode switched on"));

        debug.performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> BackendStandIn.feedback.size() == 1);
        JsonObject upload = BackendStandIn.feedback.get(0);
        assertEquals("feedback", upload.get("path").getAsString());
        assertEquals(App.getDeviceId(app), upload.get("deviceId").getAsString());
        assertTrue(upload.get("feedback").getAsString().contains("debug mode switched on"));
        assertFalse(DebugUtils.isDebugEnabled(app));
    }

    @Test
    public void anOlderServerVersionIsNotOfferedAndDeletingAnUnknownUserIsRefused() throws Exception {
        BackendStandIn.versions.clear();
        BackendStandIn.publishVersion("0.9.9", "old", "PK old build".getBytes(StandardCharsets.UTF_8));
        AboutActivity about = openAbout();
        button(about.getWindow().getDecorView(), app.getString(R.string.check_update)).performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> app.getString(R.string.alread_latest_version).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), BackendStandIn.apkName("0.9.9")).exists());
        assertTrue(SettingsStore.getInstance(app).getValue("SERVER_VERSION").contains("0.9.9"));

        about.findViewById(R.id.delete_account).performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        String refused = app.getString(R.string.dialog_content_del_invalid);
        await(() -> refused.equals(String.valueOf(shadowOf(latestAlert()).getMessage())));
        assertFalse(about.isFinishing());
    }
}
