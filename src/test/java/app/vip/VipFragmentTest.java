package app.vip;

import static com.brirodor.smslater.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.brirodor.base.ui.ShowUrlActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.main.MainActivity;
import com.brirodor.smslater.ui.vip.EditVIPActivity;
import com.brirodor.smslater.ui.vip.VipInfoActivity;
import com.brirodor.smslater.utils.LicenseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipFragmentTest {

    @After
    public void tearDown() throws Exception {
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    private static Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void vipTabShowsTheStateCopiesThePasswordOpensItsPagesAndUnregisters() throws Exception {
        BackendStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        // The code the user last entered on the activation page (EditVIPActivity keeps it here).
        SettingsStore.getInstance(app).saveValue("DB_VIP_PASSWD", "ABCD-EFGH-JKLM-NPQR");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.rb_vip).performClick();
        idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.indicateUnsupport).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.vipState).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.upgradeVip).getVisibility());

        click(main, R.id.copyVipPassword);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABCD-EFGH-JKLM-NPQR", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(EditVIPActivity.class.getName(), click(main, R.id.enterVipPassword).getComponent().getClassName());
        assertEquals(VipInfoActivity.class.getName(), click(main, R.id.vipInfoA).getComponent().getClassName());
        Intent enterprise = click(main, R.id.forEnterprise);
        assertEquals(ShowUrlActivity.class.getName(), enterprise.getComponent().getClassName());
        assertEquals("https://appsite.example/timer/#timer-enterprise2", enterprise.getStringExtra("extra_url"));

        // Unregister: the stand-in holds no VIP for this device and says so; nothing is reset.
        SettingsStore.getInstance(app).saveValue("DB_LOCK_SWITCH", "true");
        click(main, R.id.unregisterVip);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String expected = main.getString(R.string.unregister_vip_failed) + ":" + main.getString(R.string.connect_server_failed);
        for (int i = 0; i < 1200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertEquals("true", SettingsStore.getInstance(app).getValue("DB_LOCK_SWITCH"));
        assertTrue(!LicenseManager.isLicenseValid(app));

        // A server that held this device's VIP answers "ok": the done dialog shows the code to use later.
        String unregPath = "/appweb/SMSWebService/sms/unregVipAutoReply";
        BackendStandIn.server().createContext(unregPath, ex -> TestSupport.reply(ex, 200, "ok"));
        try {
            click(main, R.id.unregisterVip);
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 1200 && (ShadowAlertDialog.getLatestAlertDialog() == again
                    || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog); i++) {
                Thread.sleep(50);
                idle();
            }
            String done = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(done, done.contains("ABCD-EFGH-JKLM-NPQR"));
        } finally {
            BackendStandIn.server().removeContext(unregPath);
        }
    }
}
