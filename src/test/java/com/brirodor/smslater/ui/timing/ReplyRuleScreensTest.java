package com.brirodor.smslater.ui.timing;

import static com.brirodor.smslater.LanrenGoingServiceTest.storeRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.misc.EditHelpActivity;
import com.brirodor.smslater.ui.rule.EditTestRuleActivity;
import com.brirodor.smslater.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** The reply-rule screens and the test SMS of the two test screens. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRuleScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance(app);

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static ShadowSmsManager.TextMultipartParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void replyRulesOpenTheTestAndHelpScreensAndTheTestSmsGoesOut() {
        storeRule(app, true);
        ReplyRulesActivity rules = Ui.open(ReplyRulesActivity.class);
        Ui.tap(rules, R.string.help_setup);
        EditHelpActivity help = Ui.openStarted(EditHelpActivity.class);
        assertEquals(app.getString(R.string.help_setup), ((android.widget.TextView) help.findViewById(R.id.tvHelpTitle)).getText().toString());

        Ui.tap(rules, R.string.test_reply_rule);
        EditTestReplyRuleActivity test = Ui.openStarted(EditTestReplyRuleActivity.class);
        Ui.setText(test, R.id.phone, "13800000005");
        Ui.setText(test, R.id.content, " ping ");
        // A time before the rules were set up is refused.
        Ui.setText(test, R.id.date_time, TimeUtils.formatCompactDateTime(app, System.currentTimeMillis() - 3_600_000L));
        Ui.tap(test, R.string.btn_timing_send_test);
        assertEquals(app.getString(R.string.failed_to_send_test), Ui.toast());
        assertNull(lastSms());
        Ui.setText(test, R.id.date_time, TimeUtils.formatCompactDateTime(app, System.currentTimeMillis() + 60_000L));
        Ui.tap(test, R.string.btn_timing_send_test);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("13800000005", lastSms().getDestinationAddress());
        assertEquals(app.getString(R.string.test_reply_same_word) + "ping", String.join("", lastSms().getParts()));

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE, Manifest.permission.READ_PHONE_STATE);
        EditTestRuleActivity ruleTest = Ui.open(EditTestRuleActivity.class);
        Ui.setText(ruleTest, R.id.phone, "13800000006");
        Ui.tap(ruleTest, R.string.btn_test);
        assertEquals(app.getString(R.string.msg_empty_inputs), Ui.toast());
        Ui.setText(ruleTest, R.id.content, "hello");
        Ui.tap(ruleTest, R.string.btn_test);
        Ui.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("13800000005", lastSms().getDestinationAddress());
        Ui.tap(ruleTest, R.string.btn_test);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("13800000006", lastSms().getDestinationAddress());
        assertEquals(app.getString(R.string.msg_test_prefix) + "hello", String.join("", lastSms().getParts()));
    }

    @Test
    public void replySettingsAreCheckedAndStoredAndTheMmsSwitchIsSaved() {
        EditReplySettingsActivity reply = Ui.open(EditReplySettingsActivity.class);
        ((CheckBox) reply.findViewById(R.id.set_replay_area_code)).setChecked(true);
        Ui.setText(reply, R.id.edit_reply_area_code, "+86");
        Ui.tap(reply, R.string.btn_timing_save);
        assertEquals(app.getString(R.string.can_not_be_empty), Ui.toast());
        assertFalse(reply.isFinishing());
        ((CheckBox) reply.findViewById(R.id.set_reply_email)).setChecked(true);
        Ui.setText(reply, R.id.edit_reply_area_code, "21");
        Ui.setText(reply, R.id.edit_reply_email, "a@mail.example b@mail.example");
        Ui.tap(reply, R.string.btn_timing_save);
        assertTrue(reply.isFinishing());
        assertEquals("21", settings.getMapValue("DB_REPLY_SETTINGS_MAP", "theAreaCode"));
        assertEquals("true", settings.getMapValue("DB_REPLY_SETTINGS_MAP", "isSetReplyEmail"));
        assertEquals("a@mail.example b@mail.example", settings.getMapValue("DB_REPLY_SETTINGS_MAP", "replyEmail"));
        EditReplySettingsActivity again = Ui.open(EditReplySettingsActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.set_replay_area_code)).isChecked());

        EditMmsReplySettingsActivity mms = Ui.open(EditMmsReplySettingsActivity.class);
        CheckBox mmsSwitch = mms.findViewById(R.id.mms_reply_switch);
        assertTrue("on by default", mmsSwitch.isChecked());
        mmsSwitch.performClick();
        assertEquals("false", settings.getValue("DB_MMS_REPLY_SWITCH"));
        assertFalse(((CheckBox) Ui.open(EditMmsReplySettingsActivity.class).findViewById(R.id.mms_reply_switch)).isChecked());
    }
}
