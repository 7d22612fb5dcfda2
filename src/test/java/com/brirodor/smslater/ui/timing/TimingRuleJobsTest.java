package com.brirodor.smslater.ui.timing;

import static com.brirodor.smslater.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.brirodor.base.domain.TimeRange;
import com.brirodor.base.ui.ChooseContactsActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.receivers.AlarmReceiver;
import com.brirodor.smslater.ui.main.MainActivity;
import com.brirodor.smslater.ui.vip.EditVIPActivity;
import com.brirodor.smslater.ui.vip.EntBatchSmsIntroActivity;
import com.brirodor.smslater.ui.wx.ChooseWxNumbersActivity;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.ContinuationAlarms;
import com.brirodor.smslater.utils.DeviceUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Timing rules from the main screen's rules tab: creating and editing each type, the rule
 * rows and the timing settings; then the rules and mistakes these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TimingRuleJobsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** The contacts provider of the device, holding two people. */
    public static class ContactsStandIn extends TestSupport.ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"Alice", "138 0000 0001"});
            c.addRow(new Object[]{"Bob", "13800000002"});
            return c;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimingRuleManager rules = new TimingRuleManager();

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static String ymd(Calendar c) {
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    /** The state a past start leaves: the privacy policy was accepted. Then the rules tab shows. */
    private ActivityController<MainActivity> startMain() {
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** The rules tab's add button, the type chosen in its dialog, OK: the editor it opens. */
    private EditTimingRuleActivity addRule(MainActivity main, int typeButton) {
        click(main, R.id.fab);
        AlertDialog chooser = latestAlert();
        ((RadioButton) chooser.findViewById(typeButton)).setChecked(true);
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EditTimingRuleActivity.class.getName(), open.getComponent().getClassName());
        EditTimingRuleActivity edit = Robolectric.buildActivity(EditTimingRuleActivity.class, open).setup().get();
        idle();
        return edit;
    }

    private static <T extends DialogFragment> T sheet(EditTimingRuleActivity edit, String tag) {
        @SuppressWarnings("unchecked")
        T f = (T) edit.getSupportFragmentManager().findFragmentByTag(tag);
        return f;
    }

    private TimingRule storedSmsRule(String target) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        TimingRule rule = new TimingRule();
        rule.setType(3);
        rule.setName("Reminder");
        rule.setDescription("Reminder");
        rule.setContent("hello");
        rule.setSendTargetListJson(target);
        rule.setStartDate(ymd(start));
        rule.setStartTime("0930");
        rule.setCreateTime(1000L);
        // As the editor saves it: stored, then its alarm set.
        rules.insert(app, rule);
        rule.set(app, (AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        return rule;
    }

    /** The rule alarms (to AlarmReceiver) that are set now. */
    private int ruleAlarms() {
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (AlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                n++;
            }
        }
        return n;
    }

    /** The first row as the list shows it. */
    private static TimingRuleDetailView shownRow(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(0).findViewById(R.id.current_rule_detail);
    }

    /** A row's long-press menu, then the entry at position. */
    private static void menu(TimingRuleDetailView row, int position) {
        row.performLongClick();
        idle();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        items.performItemClick(null, position, position);
        idle();
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Save, then close the editor through its one-time reminders; the stored rule, removed again. */
    private TimingRule saveAndTakeBack(EditTimingRuleActivity edit) {
        click(edit, R.id.btn_save_rule);
        for (int i = 0; i < 3 && !edit.isFinishing(); i++) {
            press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(edit.isFinishing());
        List<TimingRule> stored = rules.getAllRules(app);
        assertEquals(1, stored.size());
        // Gone again, so the next one stays within the free limit of one rule.
        rules.delete(app, stored.get(0));
        return stored.get(0);
    }

    private static void pickTime(EditReplyTimeRangeActivity ranges, int field, int hour, int minute) {
        click(ranges, field);
        Intent open = shadowOf(ranges).getNextStartedActivity();
        EditFwdTimeRangeChooseActivity chooser = Robolectric.buildActivity(EditFwdTimeRangeChooseActivity.class, open).setup().get();
        TimePicker picker = chooser.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        click(chooser, R.id.btn_save_time);
        shadowOf(ranges).receiveResult(open, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    private EditTimingSettingsActivity openSettings(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.item_settings, 0);
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EditTimingSettingsActivity.class.getName(), open.getComponent().getClassName());
        EditTimingSettingsActivity settings = Robolectric.buildActivity(EditTimingSettingsActivity.class, open).setup().get();
        idle();
        return settings;
    }

    @Test
    public void newSmsRuleFromTheRulesTabIsStoredScheduledAndListed() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<MainActivity> main = startMain();
        EditTimingRuleActivity edit = addRule(main.get(), R.id.rbRuleSmsAutoReply);
        // The first editor asks for the notification permission instead of opening its settings.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);

        // Targets picked from the contacts: all of them.
        click(edit, R.id.btn_choose_targets_from_contacts);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        ChooseContactsActivity chooser = Robolectric.buildActivity(ChooseContactsActivity.class, pick).setup().get();
        idle();
        click(chooser, R.id.cb_select_all_contacts);
        click(chooser, R.id.btn_save_contacts);
        assertTrue(chooser.isFinishing());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("13800000001 13800000002", ((EditText) edit.findViewById(R.id.et_targets)).getText().toString());
        // Five targets offer the enterprise batch-SMS entry, with its word; it opens the intro.
        type(edit, R.id.et_targets, "13800000001 13800000002 13800000003 13800000004 13800000005");
        Ui.tap(edit, R.string.timing_ent_batch_sms_entry);
        assertEquals(EntBatchSmsIntroActivity.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        type(edit, R.id.et_targets, "13800000001 13800000002");
        type(edit, R.id.et_rule_content, "Good morning");

        // Start tomorrow at 09:30 through the date and time sheets.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        click(edit, R.id.et_start_date);
        DialogFragment dateSheet = sheet(edit, "DatePickerBottomDialogFragment");
        ((DatePicker) dateSheet.getView().findViewById(R.id.datePicker1))
                .updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        dateSheet.dismiss();
        click(edit, R.id.et_start_time);
        DialogFragment timeSheet = sheet(edit, "TimePickerBottomDialogFragment");
        TimePicker timePicker = timeSheet.getView().findViewById(R.id.timePicker1);
        timePicker.setHour(9);
        timePicker.setMinute(30);
        timeSheet.dismiss();
        idle();

        // Repeat daily; rename the rule.
        click(edit, R.id.tv_repeats_expand);
        click(edit, R.id.cb_time_conds_by_day);
        click(edit, R.id.tv_rule_desc);
        AlertDialog rename = latestAlert();
        ((EditText) shadowOf(rename).getView()).setText("Morning greeting");
        press(rename, DialogInterface.BUTTON_POSITIVE);

        click(edit, R.id.btn_save_rule);
        List<TimingRule> stored = rules.getAllRules(app);
        assertEquals(1, stored.size());
        TimingRule rule = stored.get(0);
        assertEquals(3, rule.getType());
        assertEquals("Morning greeting", rule.getName());
        assertEquals("13800000001 13800000002", rule.getSendTargetListJson());
        assertEquals("Good morning", rule.getContent());
        assertEquals(ymd(start), rule.getStartDate());
        assertEquals("0930", rule.getStartTime());
        assertTrue(rule.isDaily());
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 365);
        assertEquals(ymd(end), rule.getEndDate());

        // Its alarm: AlarmReceiver, for this rule, tomorrow at 09:30:00.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTimeInMillis(), alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(rule.getId(), fired.getStringExtra("com.brirodor.smslater.EXTRA_ALARM_ID"));

        // The editor closes (after its one-time reminder) and the rules tab lists the rule.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        main.pause().resume();
        idle();
        ListView list = main.get().findViewById(R.id.lv_rules0);
        assertEquals(1, list.getAdapter().getCount());
        TimingRuleDetailView row = list.getAdapter().getView(0, null, list).findViewById(R.id.current_rule_detail);
        assertEquals("Morning greeting", row.getTvRuleDesc().getText().toString());
    }

    @Test
    public void ruleRowEditsDisablesEnablesAndDeletes() throws Exception {
        TimingRule rule = storedSmsRule("13800000001");
        ActivityController<MainActivity> main = startMain();
        ListView list = main.get().findViewById(R.id.lv_rules0);

        // Tap: the editor opens on the rule with its values; a changed text is saved in place.
        shownRow(list).performClick();
        idle();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(rule.getId(), open.getStringExtra("ruleId"));
        EditTimingRuleActivity edit = Robolectric.buildActivity(EditTimingRuleActivity.class, open).setup().get();
        idle();
        assertEquals("hello", ((EditText) edit.findViewById(R.id.et_rule_content)).getText().toString());
        assertEquals("13800000001", ((EditText) edit.findViewById(R.id.et_targets)).getText().toString());
        type(edit, R.id.et_rule_content, "hello again");
        click(edit, R.id.btn_save_rule);
        await(() -> "hello again".equals(rules.getRule(app, rule.getId()).getContent()));
        await(edit::isFinishing);
        assertEquals(1, rules.countAll(app));
        assertEquals(1000L, rules.getRule(app, rule.getId()).getCreateTime());
        main.pause().resume();
        idle();

        // Disable: stored disabled, its alarm cancelled. Enable: the alarm is set again.
        menu(shownRow(list), 2);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().startsWith(app.getString(R.string.disable_timer_rule)));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(rules.getRule(app, rule.getId()).isEnable());
        assertEquals(0, ruleAlarms());
        menu(shownRow(list), 2);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(rules.getRule(app, rule.getId()).isEnable());
        assertEquals(1, ruleAlarms());

        // Delete: the rule and its alarm are gone, and so is the row.
        shownRow(list).getBtnDel().performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> rules.countAll(app) == 0);
        assertEquals(0, ruleAlarms());
        await(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void ruleRowShowsAndCancelsAContinuationOpensProgressAndSendsNow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        TimingRule rule = storedSmsRule("13800000001");
        ActivityController<MainActivity> main = startMain();
        ListView list = main.get().findViewById(R.id.lv_rules0);
        assertEquals(View.GONE, shownRow(list).getBtnCancelPendingContinuation().getVisibility());

        // A run paused with targets left (as the sender leaves it) and its broadcast: the row
        // refreshes and offers to cancel the continuation.
        TimingRuleExecutionDao executions = TimingRuleExecutionDao.getInstance(app);
        long resumeAt = System.currentTimeMillis() + 3600_000L;
        TimingRuleExecution paused = executions.createOrResumeExecution("k1", rule.getId(), System.currentTimeMillis(), 2);
        executions.pauseExecution(paused.getId(), resumeAt, "13800000002", null, 1, 1, 0, null);
        ContinuationAlarms.scheduleContinuation(app, paused.getId(), resumeAt);
        // The stored rule renamed too (as a restore does): the row rereads it.
        TimingRule renamed = rules.getRule(app, rule.getId());
        renamed.setDescription("Renamed");
        rules.update(app, renamed);
        BroadcastSender.sendBroadcast(app, "com.example.wozhuan3.RULES_CHANGED");
        idle();
        TimingRuleDetailView row = shownRow(list);
        assertEquals(View.VISIBLE, row.getBtnCancelPendingContinuation().getVisibility());
        assertEquals("Renamed", row.getTvRuleDesc().getText().toString());

        // Its progress line opens the progress screen of this rule.
        row.getTvRuleOtherInfoContent().performClick();
        idle();
        Intent progress = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TimingExecutionProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals(rule.getId(), progress.getStringExtra("ruleId"));

        // Cancel the continuation: the paused run ends and its alarm is gone.
        row.getBtnCancelPendingContinuation().performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        await(() -> executions.getResumableByRuleId(rule.getId()).isEmpty());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        await(() -> shownRow(list).getBtnCancelPendingContinuation().getVisibility() == View.GONE);

        // Send now: the rule goes to the sending path, which sends its SMS.
        shownRow(list).getBtnNow().performClick();
        idle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("13800000001", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void timingSettingsFromTheDrawerAreStoredAndTheSoundPreviewPlays() throws Exception {
        List<DataSource> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        MainActivity main = startMain().get();
        EditTimingSettingsActivity settings = openSettings(main);
        ((CheckBox) settings.findViewById(R.id.cb_play_sound_before_rule)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.sp_choose_sound)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.cb_trust_ssl)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.cb_send_sms_by_interval_and_simcards)).setChecked(true);

        // An interval that is not a number is refused and nothing is stored.
        type(settings, R.id.et_sending_by_interval_seconds, "abc");
        click(settings, R.id.btn_save_settings);
        assertEquals(settings.getString(R.string.settings_format_error), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals(null, SettingsStore.getInstance(app).getValue("DB_SENDBY_INTERVAL_IN_SECONDS"));
        assertFalse(DeviceUtils.isPlaySoundBeforeRule(app));

        type(settings, R.id.et_sending_by_interval_seconds, "25");
        click(settings, R.id.btn_save_settings);
        assertTrue(settings.isFinishing());
        assertTrue(DeviceUtils.isPlaySoundBeforeRule(app));
        assertEquals("sound3", DeviceUtils.getSoundName(app));
        assertTrue(DeviceUtils.isSslTrusted(app));
        assertTrue(DeviceUtils.isSendByIntervalAndSimcards(app));
        assertEquals(25, DeviceUtils.getSendIntervalSeconds(app));

        // Reopened, the screen shows them, and the preview plays the chosen sound.
        settings = openSettings(main);
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_play_sound_before_rule)).isChecked());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.sp_choose_sound)).getSelectedItemPosition());
        assertEquals("25", ((EditText) settings.findViewById(R.id.et_sending_by_interval_seconds)).getText().toString());
        click(settings, R.id.btn_preview_sound);
        await(() -> !played.isEmpty());
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sound3),
                played.get(0));
    }

    @Test
    public void eachRuleTypeStoresWhatItsFormAsks() {
        MainActivity main = startMain().get();

        EditTimingRuleActivity edit = addRule(main, R.id.rbRuleAdAutoReply);
        assertEquals(View.GONE, edit.findViewById(R.id.et_rule_content).getVisibility());
        type(edit, R.id.et_targets, "10086");
        TimingRule call = saveAndTakeBack(edit);
        assertEquals(2, call.getType());
        assertEquals("10086", call.getSendTargetListJson());

        TimingRule lock = saveAndTakeBack(addRule(main, R.id.rbRuleWorkTime));
        assertEquals(9, lock.getType());
        assertEquals(null, lock.getSendTargetListJson());

        SettingsStore.getInstance(app).saveValue("DB_WX_NUMBERS", "[\"wx_a\",\"wx_b\"]");
        edit = addRule(main, R.id.rbRuleSingleDate);
        assertFalse(edit.findViewById(R.id.et_targets).isEnabled());
        click(edit, R.id.btn_choose_targets_from_contacts);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        ChooseWxNumbersActivity wx = Robolectric.buildActivity(ChooseWxNumbersActivity.class, pick).setup().get();
        ((ListView) wx.findViewById(R.id.lv_wx_numbers)).setItemChecked(1, true);
        click(wx, R.id.btn_save_wx_numbers);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(wx).getResultIntent());
        type(edit, R.id.et_rule_from, "me");
        type(edit, R.id.et_rule_content, "hi");
        TimingRule wechat = saveAndTakeBack(edit);
        assertEquals(4, wechat.getType());
        assertEquals("wx_b", wechat.getSendTargetListJson());
        assertEquals("me", wechat.getFrom());

        edit = addRule(main, R.id.rbRuleInternational);
        type(edit, R.id.et_targets, "bot1  bot2");
        type(edit, R.id.et_rule_content, "ping");
        TimingRule bot = saveAndTakeBack(edit);
        assertEquals(8, bot.getType());
        assertEquals("bot1 bot2", bot.getSendTargetListJson());

        edit = addRule(main, R.id.rbRuleRobotSms);
        type(edit, R.id.et_email_targets, "a@example.com b@example.com");
        type(edit, R.id.et_email_title, "Report");
        type(edit, R.id.et_rule_content, "see attached");
        TimingRule mail = saveAndTakeBack(edit);
        assertEquals(6, mail.getType());
        assertEquals("a@example.com b@example.com", mail.getSendTargetListJson());
        assertEquals("Report", mail.getEmailTitle());

        edit = addRule(main, R.id.rbRuleConfirm);
        ((CheckBox) edit.findViewById(R.id.cb_vibrate)).setChecked(true);
        TimingRule ring = saveAndTakeBack(edit);
        assertEquals(5, ring.getType());
        assertTrue(ring.isVibrate());
        assertFalse(ring.isRing());
    }

    @Test
    public void templateVariablesSimCardRepeatEndAndTimeRangesFillTheRule() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("A").buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("B").buildSubscriptionInfo());
        EditTimingRuleActivity edit = addRule(startMain().get(), R.id.rbRuleSmsAutoReply);
        type(edit, R.id.et_targets, "13800000001");
        type(edit, R.id.et_rule_content, "Today is ");

        // A template variable inserted at the cursor, and its preview with the value filled in.
        EditText content = edit.findViewById(R.id.et_rule_content);
        content.setSelection(content.length());
        click(edit, R.id.tv_show_dynamic);
        click(edit, R.id.btn_insert_dynamic_template);
        AlertDialog picker = latestAlert();
        ((RadioButton) picker.findViewById(R.id.rb_dynamic_datenow)).setChecked(true);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Today is #(var_date_{})#", content.getText().toString());
        click(edit, R.id.btn_test_dynamic_content);
        String preview = shadowOf(latestAlert()).getMessage().toString();
        assertFalse(preview, preview.contains("#("));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        // The second SIM, chosen in its dialog.
        click(edit, R.id.tv_other_conds_expand);
        click(edit, R.id.cb_by_sim_card);
        click(edit, R.id.btn_choose_sim_card);
        AlertDialog sims = latestAlert();
        ((Spinner) shadowOf(sims).getView()).setSelection(1);
        press(sims, DialogInterface.BUTTON_POSITIVE);

        // Daily with an end date picked, then weekly instead: the picked end date stays.
        click(edit, R.id.tv_repeats_expand);
        click(edit, R.id.cb_time_conds_by_day);
        click(edit, R.id.et_end_date);
        DialogFragment endSheet = sheet(edit, "DatePickerBottomDialogFragment");
        ((DatePicker) endSheet.getView().findViewById(R.id.datePicker1)).updateDate(2099, Calendar.DECEMBER, 31);
        endSheet.dismiss();
        click(edit, R.id.cb_time_conds_by_week);

        // A time range 8:05 to 17:30, from the range editor and its time picker.
        click(edit, R.id.tv_datetime_expand);
        click(edit, R.id.cb_time_range);
        click(edit, R.id.tv_time_range_desc);
        Intent openRanges = shadowOf(edit).getNextStartedActivity();
        EditReplyTimeRangeActivity ranges = Robolectric.buildActivity(EditReplyTimeRangeActivity.class, openRanges).setup().get();
        pickTime(ranges, R.id.timeRangeFrom, 8, 5);
        pickTime(ranges, R.id.timeRangeTo, 17, 30);
        click(ranges, R.id.btn_add_time_range);
        click(ranges, R.id.btn_save_time_ranges);
        shadowOf(edit).receiveResult(openRanges, Activity.RESULT_OK, shadowOf(ranges).getResultIntent());

        click(edit, R.id.btn_save_rule);
        TimingRule rule = rules.getAllRules(app).get(0);
        assertEquals("Today is #(var_date_{})#", rule.getContent());
        assertTrue(rule.isBySimCard());
        assertEquals("B_2", rule.getSimCard());
        assertTrue(rule.isWeekly());
        assertFalse(rule.isDaily());
        assertEquals("20991231", rule.getEndDate());
        List<TimeRange> stored = TimeRange.getTimeRangeList(rule.getTimeRangeJsonString());
        assertEquals(1, stored.size());
        assertEquals(8, stored.get(0).getTimeFromHour());
        assertEquals(5, stored.get(0).getTimeFromMin());
        assertEquals(17, stored.get(0).getTimeToHour());
        assertEquals(30, stored.get(0).getTimeToMin());
    }

    @Test
    public void aSecondRuleOfAnUnlicensedUserLeadsToTheVipUpsellAndIsNotSaved() {
        storedSmsRule("13800000001");
        MainActivity main = startMain().get();
        EditTimingRuleActivity edit = addRule(main, R.id.rbRuleSmsAutoReply);
        type(edit, R.id.et_targets, "13800000002");
        type(edit, R.id.et_rule_content, "second");
        click(edit, R.id.btn_save_rule);
        AlertDialog upsell = latestAlert();
        assertEquals(edit.getString(R.string.dialog_message_vip_required), shadowOf(upsell).getMessage().toString());
        press(upsell, DialogInterface.BUTTON_POSITIVE);
        assertEquals(EditVIPActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, rules.countAll(app));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void harmlessMistakesShowTheirMessageAndSaveNothing() {
        MainActivity main = startMain().get();
        EditTimingRuleActivity edit = addRule(main, R.id.rbRuleSmsAutoReply);
        // No content, then no target, then a start second out of range.
        type(edit, R.id.et_targets, "13800000001");
        click(edit, R.id.btn_save_rule);
        assertEquals(edit.getString(R.string.info_notice_content_err), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_targets, " ");
        type(edit, R.id.et_rule_content, "hello");
        click(edit, R.id.btn_save_rule);
        assertEquals(edit.getString(R.string.info_target_phone_err), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_targets, "13800000001");
        type(edit, R.id.et_start_time_seconds, "75");
        click(edit, R.id.btn_save_rule);
        assertEquals(edit.getString(R.string.info_second_err), ShadowToast.getTextOfLatestToast());
        // A one-off time already past: the editor asks, and cancelling keeps it unsaved.
        type(edit, R.id.et_start_time_seconds, "0");
        type(edit, R.id.et_start_date, "2020-01-01");
        click(edit, R.id.btn_save_rule);
        AlertDialog ask = latestAlert();
        assertEquals(edit.getString(R.string.dialog_message_rule_not_executed), shadowOf(ask).getMessage().toString());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, rules.countAll(app));
        assertEquals(0, ruleAlarms());
        assertFalse(edit.isFinishing());

        // An e-mail rule with an address that isn't one.
        edit = addRule(main, R.id.rbRuleRobotSms);
        type(edit, R.id.et_email_targets, "not-an-address");
        type(edit, R.id.et_email_title, "Report");
        type(edit, R.id.et_rule_content, "hello");
        click(edit, R.id.btn_save_rule);
        assertEquals(edit.getString(R.string.info_rule_email_targets), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rules.countAll(app));
    }
}
