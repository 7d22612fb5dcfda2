package com.alipay.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.ui.misc.BuyResultActivity;
import com.brirodor.smslater.ui.vip.EditVIPActivity;
import com.brirodor.smslater.ui.vip.EditVIPActivityTest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The paid outcome: only here, among the tests, the payment SDK stand-in says "paid" and the
 * stand-in backend's order is marked paid with its codes (as the payment notice would do).
 */
@RunWith(RobolectricTestRunner.class)
public class PaidOrderTest {

    @After
    public void tearDown() throws Exception {
        PayTask.resultStatus = "6001";
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        EditVIPActivityTest.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void paidOrderShowsItsCodesWhichAreCopiedAndSentByEmail() throws Exception {
        BackendStandIn.start();
        PayTask.resultStatus = "9000";
        EditVIPActivity vip = EditVIPActivityTest.buyTwoLifetimeCodes();
        JsonObject order = BackendStandIn.orders.values().iterator().next();
        order.addProperty("ipnResult", 1);
        order.addProperty("lcKey", "TEST-CODE-0001,TEST-CODE-0002,");

        EditVIPActivityTest.press(awaitDialog(vip.getString(R.string.app_success)), DialogInterface.BUTTON_POSITIVE);
        EditVIPActivityTest.press(awaitDialog(vip.getString(R.string.delay_one_second_and_refresh_status)),
                DialogInterface.BUTTON_POSITIVE);
        EditVIPActivityTest.await(() -> shadowOf(vip).peekNextStartedActivity() != null);
        Intent result = shadowOf(vip).getNextStartedActivity();
        assertEquals(BuyResultActivity.class.getName(), result.getComponent().getClassName());

        BuyResultActivity buy = Robolectric.buildActivity(BuyResultActivity.class, result).setup().get();
        assertEquals("TEST-CODE-0001\nTEST-CODE-0002\n", ((TextView) buy.findViewById(R.id.tvBuyResultCode)).getText().toString());
        EditVIPActivityTest.tap(buy, R.string.misc_btn_copy_code);
        ClipboardManager clipboard = (ClipboardManager) buy.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TEST-CODE-0001,TEST-CODE-0002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // E-mail the codes: a first send is cancelled on its confirm dialog, a second goes out.
        ((EditText) buy.findViewById(R.id.etEmail1)).setText("buyer@example.com");
        ((EditText) buy.findViewById(R.id.etEmail2)).setText("Buyer@example.com");
        buy.findViewById(R.id.btnSendCode).performClick();
        EditVIPActivityTest.idle();
        EditVIPActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        buy.findViewById(R.id.btnSendCode).performClick();
        EditVIPActivityTest.idle();
        EditVIPActivityTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        EditVIPActivityTest.await(() -> buy.getString(R.string.sent_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, BackendStandIn.sentCodes.size());
        assertEquals("buyer@example.com", BackendStandIn.sentCodes.get(0).get("buyerEmail").getAsString());
        assertEquals("TEST-CODE-0001,TEST-CODE-0002,", BackendStandIn.sentCodes.get(0).get("lcKey").getAsString());
    }
}
