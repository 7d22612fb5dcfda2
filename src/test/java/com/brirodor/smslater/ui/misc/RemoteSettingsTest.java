package com.brirodor.smslater.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.utils.RemoteControlUtils;
import com.brirodor.smslater.utils.RemoteReplySettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Remote command and remote control settings. Both are VIP screens and no licence can be had
 * here, so a user sees the stored settings behind the blocked dialog, which closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    private void assertBlockedThenClosed(Activity screen) {
        assertEquals(app.getString(R.string.permission_user_is_blocked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void remoteScreensShowTheStoredSettingsBehindTheVipGate() {
        RemoteControlUtils.setRemoteControlSettings(app, "on12345", "off1234", true, true, false);
        EditRemoteControlActivity control = Ui.open(EditRemoteControlActivity.class);
        assertEquals("on12345", ((TextView) control.findViewById(R.id.fwd_remote_on_edit)).getText().toString());
        assertEquals("off1234", ((TextView) control.findViewById(R.id.fwd_remote_off_edit)).getText().toString());
        assertTrue("allow all is read from allEqual", checked(control, R.id.btn_allow_all));
        assertFalse(checked(control, R.id.btn_allow_list));
        assertFalse("off without a licence", checked(control, R.id.btn_remote_control_switch));
        assertBlockedThenClosed(control);

        RemoteReplySettings.saveSettings(app, "secret1", true);
        EditRemoteCmdActivity command = Ui.open(EditRemoteCmdActivity.class);
        assertEquals("secret1", ((TextView) command.findViewById(R.id.fwd_remote_password_edit)).getText().toString());
        assertBlockedThenClosed(command);
    }
}
