package com.brirodor.smslater.ui.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.main.MainActivity;
import com.brirodor.smslater.utils.Base64Utils;
import com.brirodor.smslater.utils.LicenseManager;
import com.brirodor.smslater.utils.UseStatReporter;
import com.google.gson.JsonObject;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EditVIPActivityTest {

    @After
    public void tearDown() throws Exception {
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static View clickable(View view, String text) {
        if (view instanceof TextView && view.hasOnClickListeners() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void tap(Activity activity, int text) {
        clickable(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        idle();
    }

    /** Presses a button of a dialog that is showing. */
    public static void press(AlertDialog dialog, int which) {
        assertTrue("the dialog is not showing", dialog.isShowing());
        dialog.getButton(which).performClick();
        idle();
    }

    /** Starts the main screen of an unlicensed user who has used 4 of this month's free sends. */
    static MainActivity startMainPastThreeUses() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        for (int i = 0; i < 4; i++) {
            UseStatReporter.recordAutoReplyStat(app);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The buy button, its confirm, the price query; returns the period/count dialog. */
    static AlertDialog openPeriodDialog(EditVIPActivity vip) throws InterruptedException {
        tap(vip, R.string.vip_buy);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.vipPeriodGroup) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * From the rules tab's activate button: the lifetime period, 2 codes, confirm; the order is
     * requested and paid through the payment SDK. Returns the purchase screen; the stand-in holds
     * the order.
     */
    public static EditVIPActivity buyTwoLifetimeCodes() throws Exception {
        MainActivity main = startMainPastThreeUses();
        main.findViewById(R.id.btn_activate_now10).performClick();
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EditVIPActivity.class.getName(), open.getComponent().getClassName());
        EditVIPActivity vip = Robolectric.buildActivity(EditVIPActivity.class, open).setup().get();
        idle();

        AlertDialog period = openPeriodDialog(vip);
        assertEquals(vip.getString(R.string.app_two_years_year_price, "30"),
                ((RadioButton) period.findViewById(R.id.shortTermRadio)).getText().toString());
        ((RadioButton) period.findViewById(R.id.permanentRadio)).setChecked(true);
        ((EditText) period.findViewById(R.id.vipCountEditText)).setText("2");
        assertEquals("136", ((TextView) period.findViewById(R.id.entTotalText)).getText().toString());
        press(period, DialogInterface.BUTTON_POSITIVE);

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("136", ((TextView) confirm.findViewById(R.id.entPriceText)).getText().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        await(() -> !BackendStandIn.orders.isEmpty() && BackendStandIn.orders.values().iterator().next().has("subjectCode"));
        return vip;
    }

    @Test
    public void buyingShowsTheUnpaidOutcomeAndGrantsNothing() throws Exception {
        BackendStandIn.start();
        Application app = RuntimeEnvironment.getApplication();

        // An empty count is refused with a message, and the purchase can start again.
        MainActivity main = startMainPastThreeUses();
        // The monthly line shows this month's 4 uses against the free limit of 6.
        TextView monthly = main.findViewById(R.id.tv_vip_expire);
        await(() -> monthly.getText().toString().equals(app.getString(R.string.activation_expired1, "4", "6")));
        assertTrue(monthly.getText().toString(), monthly.getText().toString().matches(".*4.*6.*"));
        main.findViewById(R.id.btn_activate_now10).performClick();
        idle();
        EditVIPActivity first = Robolectric.buildActivity(EditVIPActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AlertDialog period = openPeriodDialog(first);
        ((RadioButton) period.findViewById(R.id.shortTermRadio)).setChecked(true);
        ((EditText) period.findViewById(R.id.vipCountEditText)).setText("");
        press(period, DialogInterface.BUTTON_POSITIVE);
        assertEquals(first.getString(R.string.input_not_valid), ShadowToast.getTextOfLatestToast());
        BackendStandIn.orders.clear();

        EditVIPActivity vip = buyTwoLifetimeCodes();
        JsonObject order = BackendStandIn.orders.values().iterator().next();
        assertEquals("timer_ever_cn", order.get("subjectCode").getAsString());
        assertEquals(2, order.get("orderCount").getAsInt());

        // The payment SDK stand-in answers unpaid: the failure is shown, no result page, no licence.
        String failed = vip.getString(R.string.app_failed);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d.isShowing() && failed.equals(shadowOf(d).getMessage().toString());
        });
        assertNull(shadowOf(vip).getNextStartedActivity());
        assertNull(SettingsStore.getInstance(app).getValue("LC"));
        assertTrue(!LicenseManager.isLicenseValid(app));
    }

    @Test
    public void activatingACodeShowsTheRefusalAndStoresNoLicence() throws Exception {
        BackendStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.rb_vip).performClick();
        idle();
        main.findViewById(R.id.enterVipPassword).performClick();
        idle();
        EditVIPActivity vip = Robolectric.buildActivity(EditVIPActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();

        ((EditText) vip.findViewById(R.id.editVipCodeEditText)).setText("abcd-efgh-jklm-npqr");
        tap(vip, R.string.vip_activate_code);
        String refused = vip.getString(R.string.app_activate_failed) + ":Activate Failed, try again";
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, BackendStandIn.refusedLicences.size());
        JsonObject request = BackendStandIn.refusedLicences.get(0);
        assertEquals(Base64Utils.encodeBase64NoWrap("ABCD-EFGH-JKLM-NPQR"), request.get("vp").getAsString());
        assertNotNull(request.get("deviceId"));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no confirm dialog", last == null || !last.isShowing());
        assertNull(SettingsStore.getInstance(app).getValue("LC"));
        assertTrue(!vip.isFinishing());
    }
}
